/*
 * Converts text to java.util.Date and back for data binding. Blank text becomes null first when
 * allowEmpty is set. Otherwise text goes to DateUtils when no DateFormat is given, or to the given
 * DateFormat. Formatting uses the DateFormat, or yyyy-MM-dd HH:mm:ss without one.
 */
package cn.com.telmezo.commons.web.propertyeditors;

import cn.com.telmezo.commons.core.util.DateUtils;
import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.exception.SystemException;

import java.beans.PropertyEditorSupport;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * java.util.Date的属性编辑器<br/>
 * dateFormat为null时按DateUtils.formatDate解析(yyyy-MM-dd或yyyy-MM-dd HH:mm:ss,空白为null),
 * 否则按dateFormat解析;allowEmpty为true时空白转为null
 */
public class CustomDateEditor extends PropertyEditorSupport {

	private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private final DateFormat dateFormat;

	private final boolean allowEmpty;

	public CustomDateEditor(DateFormat dateFormat, boolean allowEmpty) {
		this.dateFormat = dateFormat;
		this.allowEmpty = allowEmpty;
	}

	/**
	 * A text that cannot be parsed gives IllegalArgumentException, which the data binder records
	 * as a type mismatch of the field.
	 */
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		// Only with allowEmpty set; without it, blank text still reaches the parser, so with a
		// DateFormat it fails as a ParseException.
		if (allowEmpty && StringUtils.isEmpty(StringUtils.trim(text))) {
			setValue(null);
		} else if (dateFormat == null) {
			try {
				setValue(DateUtils.formatDate(text));
			} catch (SystemException e) {
				// The parse error is rethrown as IllegalArgumentException so the binder treats it
				// as a bad value instead of a system error.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		} else {
			try {
				// DateFormat.parse reads a leading match only, so trailing characters after a
				// valid date are ignored.
				setValue(dateFormat.parse(text));
			} catch (ParseException e) {
				throw new IllegalArgumentException("日期格式错误: " + text, e);
			}
		}
	}

	@Override
	public String getAsText() {
		Date value = (Date) getValue();
		if (value == null) {
			// A null value gives an empty string, matching allowEmpty parsing of blank text to
			// null.
			return "";
		}
		return dateFormat == null ? DateUtils.formatDateString(value, PATTERN_DATE_TIME) : dateFormat.format(value);
	}
}
