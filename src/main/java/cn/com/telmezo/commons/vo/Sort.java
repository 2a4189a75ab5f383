/*
 * Holds an integer position in column sort_ that entities use for ordering; positions move by
 * being swapped with a neighbouring Sort.
 */
package cn.com.telmezo.commons.vo;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.iam.IamValueObject;


import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class Sort implements IamValueObject {

	private static final long serialVersionUID = 0L;

	@Column(name = "sort_", nullable = false)
	private Integer value;

	public Sort() {
		super();
	}

	public Sort(Sort sort) {
		super();
		this.value = sort.value;
	}

	/**
	 * 提到最上面
	 * @return
	 */
	public Sort doTop() {
		throw new SystemException("未支持该方法");
	}

	/**
	 * 上移一级
	 * @return
	 */
	public Sort doUp(Sort prevSort) {
		// Swaps positions with the neighbour passed in and mutates both objects: if this is 5 and
		// prevSort is 4, this becomes 4 and prevSort becomes 5, so the caller must save both.
		Integer prev = prevSort.value;
		prevSort.value = this.value;
		this.value = prev;
		return this;
	}

	/**
	 * 放置到最下面
	 * @return
	 */
	public Sort doBottom() {
		throw new SystemException("未支持该方法");
	}

	/**
	 * 下移一级
	 * @return
	 */
	public Sort doDown(Sort lastSort) {
		// Performs the same swap as doUp; the direction comes only from which neighbour the caller
		// passes.
		Integer last = lastSort.value;
		lastSort.value = this.value;
		this.value = last;
		return this;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof Sort)) {
			return false;
		}

		Sort pk = (Sort) obj;

		// Two unset positions compare equal.
		if (value == null && pk.value != null
				|| value != null && (!value.equals(pk.value))) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 17;

		if (value != null) {
			hash = hash * prime + value.hashCode();
		}
		return hash;
	}

}
