/*
 * Hibernate result transformer that leaves each row as its raw Object[] and then folds all rows
 * into one nested map keyed by the first column, whose values map the second column to the third.
 * Rows ["a","x",1] and ["a","y",2] give [{a={x=1, y=2}}]; a repeated first/second pair keeps the
 * later value. Rows need at least three columns, and null or empty input is returned unchanged.
 */
package cn.com.telmezo.commons.hibernate.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class ToMultiSameFieldTransformer implements ResultTransformer{
	
	private static final long serialVersionUID = 1L;

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		return tuple;
	}

	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public List transformList(List collection) {
		if (null != collection && collection.size() > 0){
			List<Map> result = new ArrayList<Map>();
			Map map = new HashMap();
			for (Object object : collection) {
				Object[] objects = (Object[]) object;
				if (map.containsKey(objects[0])) {
					Map subMap = (Map) map.get(objects[0]);
					subMap.put(objects[1], objects[2]);
				} else {
					Map subMap = new HashMap();
					subMap.put(objects[1], objects[2]);
					map.put(objects[0], subMap);
				}
			}
			result.add(map);
			return result;
		}else{
			return collection;
		}
	}

}
