package cn.com.telmezo.commons.security.session.manager;

/**
 * 
 * 获取token策略
 *
 */
public interface ITokenGetter {

	/**
	 * 获取token令牌
	 * @return token
	 */
	public String getToken();
}
