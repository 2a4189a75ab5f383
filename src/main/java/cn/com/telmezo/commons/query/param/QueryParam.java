/*
 * Query parameters carrying a Page plus total-count settings. The total field doubles as a request
 * flag: it holds -1 when a count is wanted. totalQL, sql, replaceSelect and scroll record how the
 * count should be obtained.
 */
package cn.com.telmezo.commons.query.param;

import cn.com.telmezo.commons.iam.IamQueryParam;
import cn.com.telmezo.commons.query.Page;

/**
 * 查询参数,带分页和总数。total为-1时需要查询总数,总数方式默认替换select部分
 */
public class QueryParam extends Param implements IamQueryParam {

	private static final long serialVersionUID = 1L;

	/**
	 * Matched with equals, so any Integer equal to -1 counts, not only this instance.
	 */
	private static final Integer NEED_TOTAL = Integer.valueOf(-1);

	/**
	 * There is no setter for page, so getStart and getLimit always read the same Page that getPage
	 * returns.
	 */
	private Page page = new Page();

	/**
	 * null means no count is requested; setNeedTotal and setNotNeedTotal switch between -1 and
	 * null.
	 */
	private Integer total;

	private boolean hasNextPage;

	private String totalQL;

	private boolean sql;

	/**
	 * Starts as true, so select replacement is the counting method unless it is turned off.
	 */
	private boolean replaceSelect = true;

	private boolean scroll;

	public Page getPage() {
		return page;
	}

	public Integer getStart() {
		return page.start;
	}

	public Integer getLimit() {
		return page.limit;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public boolean needTotal() {
		// Example: total -1 gives true, while null or 42 give false.
		return NEED_TOTAL.equals(total);
	}

	public void setNeedTotal() {
		this.total = NEED_TOTAL;
	}

	public void setNotNeedTotal() {
		this.total = null;
	}

	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}

	public String getTotalQL() {
		return totalQL;
	}

	public void setTotalQL(String totalQL) {
		this.totalQL = totalQL;
	}

	/**
	 * 自定义总数语句是否为原生SQL
	 */
	public boolean isSql() {
		return sql;
	}

	public void setSql(boolean sql) {
		this.sql = sql;
	}

	/**
	 * 是否把查询语句的select部分替换为select count(*)得到总数
	 */
	public boolean ifReplaceSelect() {
		return replaceSelect;
	}

	public void setReplaceSelect(boolean replaceSelect) {
		this.replaceSelect = replaceSelect;
	}

	/**
	 * 是否滚动游标到最后一行得到总数
	 */
	public boolean ifScroll() {
		return scroll;
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}
}
