package cn.com.telmezo.commons.hibernate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 给数据库列增加中文名称
 * @ClassName: ColumnComment
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnComment {

	/**
	 * 列名
	 */
	String columnCode();

	/**
	 * 列中文名
	 */
	String columnChineseName();

}
