/*
 * Like the linked variant, but it collects the pairs into a HashMap, so the keys come back in no
 * defined order. Rows ["k",1] and ["k",2] give [{k=2}]. Null or empty input is returned unchanged.
 */
package cn.com.telmezo.commons.hibernate.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class ToSingleMapResultTransformer implements ResultTransformer {

	private static final long serialVersionUID = -7323271826780916880L;

	@Override
	@SuppressWarnings("rawtypes")
	public List<?> transformList(List list) {
		if (null != list && list.size() > 0) {
			List<Map> ls = new ArrayList<Map>();
			Map map = new HashMap();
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
