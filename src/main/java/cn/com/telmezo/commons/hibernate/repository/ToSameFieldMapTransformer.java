/*
 * Hibernate result transformer that keeps rows as raw Object[] and then groups the second column
 * under the first in one map of lists, skipping values already present for that key. Rows ["a",1],
 * ["a",1], ["a",2] give [{a=[1, 2]}], with values in first-seen order. The duplicate check scans
 * the list linearly. Rows need at least two columns, and null or empty input comes back unchanged.
 */
package cn.com.telmezo.commons.hibernate.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class ToSameFieldMapTransformer implements ResultTransformer{
	
	private static final long serialVersionUID = 1L;

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		return tuple;
	}

	@Override
	@SuppressWarnings({"rawtypes"})
	public List transformList(List collection) {
		if (null != collection && collection.size() > 0){
			List<Map> maps = new ArrayList<Map>();
			Map map = new HashMap();
			for (Object object : collection) {
				Object[] objects = (Object[]) object;
				if (map.containsKey(objects[0])) {
					List subList = (List) map.get(objects[0]);
					if (!subList.contains(objects[1])) {
						subList.add(objects[1]);
					}
				} else {
					List subList = new ArrayList();
					subList.add(objects[1]);
					map.put(objects[0], subList);
				}
			}
			maps.add(map);
			return maps;
		}else{
			return collection;
		}
	}
}
