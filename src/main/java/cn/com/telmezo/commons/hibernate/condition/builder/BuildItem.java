/*
 * Base of all query build items, each keeping its clause text in a StringBuilder.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import java.io.Serializable;

/**
 * 构建项-所有构建项基类
 * @ClassName: BuildItem
 */
public abstract class BuildItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 构建项的内容
	 */
	StringBuilder itemContent = new StringBuilder(1 << 7);
	
}
