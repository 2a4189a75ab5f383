/*
 * Paging window with public start and limit fields.
 */
package cn.com.telmezo.commons.query;

import java.io.Serializable;

/**
 * 分页信息,start为起始行,limit为每页行数
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer start;

	public Integer limit;

	public boolean isPaging() {
		// Paging applies only when both fields are set and limit is positive; for example, limit 0
		// means no paging.
		return start != null && limit != null && limit > 0;
	}
}
