/*
 * Serializable response envelope holding a success flag, message, error code, typed payload and
 * version.
 */
package cn.com.telmezo.commons.json;

import java.io.Serializable;

/**
 * JSON返回结果:ret为成功标志,msg为消息,errcode为错误码,data为数据,ver为版本
 */
public class JSONResultModel<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean ret;

	private String msg;

	private String errcode;

	private T data;

	/**
	 * ver is a primitive int, so an unset version reads as 0; ret likewise reads as false until
	 * set.
	 */
	private int ver;

	public boolean isRet() {
		return ret;
	}

	public void setRet(boolean ret) {
		this.ret = ret;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}
}
