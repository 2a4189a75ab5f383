/*
 * Runs one select over all orders, newest id first, with a chosen ResultTransformer set through
 * the query callback. Each transformer folds every row into one map, which comes back as the first
 * list element.
 */
package cn.com.telmezo.commons.hibernate.repository;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.hibernate.I3DataTestBase;

import java.util.Map;
import java.util.TreeMap;

import org.hibernate.transform.ResultTransformer;
import org.junit.Test;

public class ResultTransformersTest extends I3DataTestBase {
	Map<?, ?> query(String select, ResultTransformer transformer) {
		String hql = "select " + select + " from " + Order.class.getName() + " e order by e.id desc";
		return (Map<?, ?>) repository.findByHQL(hql, null, null, (session, query) -> query.setResultTransformer(transformer)).get(0);
	}

	@Test
	public void rowsFoldIntoMaps() {
		// A TreeMap sorts the keys so the printed form does not depend on map order. The linked
		// variant keeps row order o3, o2, o1.
		assertEquals("{o1=a, o2=b, o3=c}", new TreeMap<>(query("e.id, e.name", new ToSingleMapResultTransformer())).toString());
		assertEquals("{o3=c, o2=b, o1=a}", query("e.id, e.name", new ToSingleLinkedMapResultTransformer()).toString());
		// Rows are grouped by tenant and names are kept in row order, so t1 lists b before a.
		assertEquals("{t1=[b, a], t2=[c]}", new TreeMap<>(query("e.tenant.value, e.name", new ToSameFieldMapTransformer())).toString());
		// With three columns the first is the outer key, and the other two form a nested
		// id-to-name map.
		Map<?, ?> multi = query("e.tenant.value, e.id, e.name", new ToMultiSameFieldTransformer());
		assertEquals("{o1=a, o2=b}", new TreeMap<>((Map<?, ?>) multi.get("t1")).toString());
		assertEquals("{o3=c}", multi.get("t2").toString());
	}
}
