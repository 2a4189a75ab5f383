/*
 * Runs HQL through the repository with the bitand, bitor and group_concat functions, checked
 * against the order rows of I3DataTestBase.
 */
package cn.com.telmezo.commons.hibernate.dialect;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.hibernate.I3DataTestBase;

import java.util.Arrays;

import org.junit.Test;

public class YYTXMySQL5InnoDBDialectTest extends I3DataTestBase {
	@Test
	public void bitFunctionsAndGroupConcat() {
		String from = " from " + Order.class.getName() + " e ";
		Object[] bits = (Object[]) repository.getByHQL("select bitand(e.flags, 6), bitor(e.flags, 8)" + from + "where e.id = 'o1'", null);
		// Any flags value of 5 or 13 gives these results. For example, 5 & 6 = 4 and 5 | 8 = 13.
		assertEquals("[4, 13]", Arrays.toString(bits));
		assertEquals("[b, c]", repository.findByHQL("select e.name" + from + "where bitand(e.flags, 2) > 0 order by e.id", null, null).toString());
		assertEquals("a,b", repository.getByHQL("select group_concat(e.name)" + from + "where e.tenant.value = 't1'", null));
	}
}
