/*
 * Singleton registry that maps column codes to Chinese column names taken from @ColumnComment
 * fields. register loads each named class and stores each annotation's columnCode and
 * columnChineseName in a static map. getChineseColumnName then looks a code up and returns null
 * when the code is unknown.
 */
package cn.com.telmezo.commons.hibernate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableColumnCommentHolder {
	private final static Map<String, String> columnMap = new HashMap<>();
	private static final Logger LOGGER = LoggerFactory.getLogger(TableColumnCommentHolder.class);
	private static TableColumnCommentHolder tableColumnCommentHolder = new TableColumnCommentHolder();
	private TableColumnCommentHolder() {};

	public static TableColumnCommentHolder get() {
		return tableColumnCommentHolder;
	}

	public void register(List<String> classNames) {
		for (String className : classNames) {
			try {
				List<Field> fieldList = new ArrayList<>();
				Class<?> clazz = Class.forName(className);
				// Walks up to Object so that annotated fields inherited from superclasses are
				// registered too.
				while (clazz != null) {
					fieldList.addAll(Arrays.asList(clazz.getDeclaredFields()));
					clazz = clazz.getSuperclass();
				}
				for (Field field : fieldList) {
					if (field.isAnnotationPresent(ColumnComment.class)) {
						ColumnComment columnComment = field.getAnnotation(ColumnComment.class);
						// When a code appears twice, the name registered last overwrites the
						// earlier one.
						columnMap.put(columnComment.columnCode(), columnComment.columnChineseName());
					}
				}
			} catch (ClassNotFoundException e) {
				// An unknown class name is printed and skipped, and the loop goes on with the next
				// name.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取类属性的中文
	 */
	public String getChineseColumnName(String columnCode) {
		return TableColumnCommentHolder.columnMap.get(columnCode);
	}
}
