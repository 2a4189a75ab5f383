/*
 * Right join item; the join kind is carried by the type alone.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

/**
 * 构建项-right join
 * @ClassName: BuildItemRightJoin
 */
public class BuildItemRightJoin extends BuildItemJoin {

	private static final long serialVersionUID = 1L;

}
