/*
 * Inner join item; the join kind is carried by the type alone.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-inner join
 * @ClassName: BuildItemInnerJoin
 */
public class BuildItemInnerJoin extends BuildItemJoin {

	private static final long serialVersionUID = 1L;

}
