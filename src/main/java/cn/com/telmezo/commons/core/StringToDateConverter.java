/*
 * Spring Converter that turns a String into a Date, delegating the whole parse to
 * DateUtils.formatDate.
 */
package cn.com.telmezo.commons.core;

import cn.com.telmezo.commons.core.util.DateUtils;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;

public class StringToDateConverter implements Converter<String, Date> {

	@Override
	public Date convert(String dateString) {
		return DateUtils.formatDate(dateString);
	}

}
