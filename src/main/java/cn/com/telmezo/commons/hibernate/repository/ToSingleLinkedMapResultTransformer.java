/*
 * Hibernate result transformer that turns two-column rows into a single LinkedHashMap from first
 * column to second, returned as a one-element list. Keys keep the order in which they first
 * appear; a repeated key takes the later value but stays in its original position. Null or empty
 * input is returned as is.
 */
package cn.com.telmezo.commons.hibernate.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class ToSingleLinkedMapResultTransformer implements ResultTransformer {

	private static final long serialVersionUID = 4354129851732553784L;

	@Override
	@SuppressWarnings("rawtypes")
	public List<?> transformList(List list) {
		if (null != list && list.size() > 0) {
			List<Map> ls = new ArrayList<Map>();
			Map map = new LinkedHashMap();
			ls.add(map);
			for (Object object : list) {
				Object[] objects = (Object[]) object;
				map.put(objects[0], objects[1]);
			}
			return ls;
		} else {
			return list;
		}
	}

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		return tuple;
	}
}
