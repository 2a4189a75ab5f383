/*
 * Builds HQL through QLBuilder's chain of clauses and runs it against the rows that I3DataTestBase
 * provides. DeletedQLbuilderPlugin is registered before each test, so queries built here are
 * expected to leave out rows flagged deleted. The tests check several things: the generated text,
 * the parameter count, the rows returned, how a list build and a count build from one builder
 * differ, the static main's printed output, and the SystemException thrown for a clause called out
 * of order.
 */
package cn.com.telmezo.commons.hibernate.condition.builder;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.I3DataTestBase;
import cn.com.telmezo.commons.hibernate.condition.builder.plugins.DeletedQLbuilderPlugin;
import cn.com.telmezo.commons.iam.IamEntity;
import cn.com.telmezo.commons.vo.IDeleted;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class QLBuilderTest extends I3DataTestBase {
	@Before
	public void register() {
		// Registered through the static register before every test, so each builder in this class
		// is built with the plugin.
		QLBuilder.register(new DeletedQLbuilderPlugin());
	}

	@Test
	public void buildsAndRunsQueriesWithoutDeletedRows() {
		// These calls carry five named values: :min, :max, :a, :b and :n. The :x item gets an
		// empty string and is dropped, and the join condition's null value names no parameter. The
		// build must add two more pairs to reach the seven asserted below.
		QLResult ql = new QLBuilder().select("e.name, count(i.id)", "e").from(Order.class, "e")
				.innerJoin(Item.class, "i").on().eq("i.orderId", "e.id", null).between("e.flags", ":min", ":max", 1, 9).end()
				.where().eq("e.name", ":a", "a").or().eq("e.name", ":b", "b").or().eq("e.name", ":x", "").end()
				.groupBy("e.name").having().gt("count(i.id)", ":n", 0L).end()
				.orderBy("e.name").build();
		// An item whose value is an empty string is left out entirely, so its placeholder never
		// reaches the query.
		assertFalse(ql.getQL().contains(":x"));
		assertEquals(7, ql.getParamPair().size());
		// o2 ("b") is deleted, and so is o1's item i2
		List<?> rows = repository.findByHQL(ql, null);
		// Only name "a" remains, and its count is 1 because its deleted item is not joined in.
		assertEquals("[[a, 1]]", Arrays.deepToString(rows.toArray()));

		// like() gets null, so only the brackets around it are left. countBuild puts the
		// selectCount expression first and drops the orderBy.
		QLResult count = new QLBuilder().selectCount("count(*)", "e").from(Order.class, "e")
				.where().eq("e.tenant.value", ":t", "t1").leftBracket().like("e.name", null).rightBracket().end()
				.orderBy("e.name").countBuild();
		// The query text is passed as the failure message so a mismatch shows what was built.
		assertTrue(count.getQL(), count.getQL().startsWith(" select count(*)  from") && !count.getQL().contains("order by"));
		assertEquals(1L, repository.getByHQL(count));
	}

	@Test
	public void anIgnoredItemBetweenTwoOrsMatchesNothing() {
		QLResult ql = new QLBuilder().select("e.name", "e").from(Order.class, "e")
				.where().eq("e.tenant.value", ":t", "t1").eq("e.name", ":a", "a").or().eq("e.name", ":x", null).or().eq("e.name", ":d", "d").end()
				.build();
		assertEquals("[a]", repository.findByHQL(ql, null).toString());
	}

	@Test
	public void aQueryWithoutWhereStillLeavesOutDeletedRows() {
		// No where() call is made, yet the built query gets a where clause and the deleted order
		// "b" is left out.
		QLResult ql = new QLBuilder().select("e.name", "e").from(Order.class, "e").build();
		assertTrue(ql.getQL(), ql.getQL().contains(" where "));
		assertEquals("[a, c]", repository.findByHQL(ql, null).toString());
	}

	@Test
	public void onlyTheListQueryHasTheOrderByWhateverTheOrderOfTheBuilds() {
		// One builder serves both builds. Flags descending puts "c" before "a", and the count
		// result must not depend on whether build or countBuild runs first.
		QLBuilder countFirst = new QLBuilder().select("e.name", "e").selectCount("count(*)", "e").from(Order.class, "e").orderBy("e.flags desc");
		assertEquals(2L, repository.getByHQL(countFirst.countBuild()));
		assertEquals("[c, a]", repository.findByHQL(countFirst.build(), null).toString());
		QLBuilder listFirst = new QLBuilder().select("e.name", "e").selectCount("count(*)", "e").from(Order.class, "e").orderBy("e.flags desc");
		assertEquals("[c, a]", repository.findByHQL(listFirst.build(), null).toString());
		assertFalse(listFirst.countBuild().getQL().contains("order by"));
	}

	@Test
	public void mainPrintsQueryAndParameters() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			QLBuilder.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main prints the query on the first line and the parameter map on the second.
		String[] lines = buf.toString().trim().split("\n");
		assertTrue(lines[0], lines[0].matches("select a\\.name,b\\.tel .* right join .* on .* where .* between .* group by a\\.ddd,b\\.ccc  having .* order by b\\.nnn "));
		assertTrue(lines[1], lines[1].matches("\\{.*param1_\\w+=5.*\\}"));
	}

	@Test
	public void clausesOutOfOrderAreRejected() {
		// Each misplaced clause throws at the call itself: innerJoin before from, on without a
		// join, having without groupBy, and groupBy after orderBy.
		assertThrows(SystemException.class, () -> new QLBuilder().innerJoin(Order.class, "e"));
		assertThrows(SystemException.class, () -> new QLBuilder().from(Order.class, "e").on());
		assertThrows(SystemException.class, () -> new QLBuilder().from(Order.class, "e").having());
		assertThrows(SystemException.class, () -> new QLBuilder().from(Order.class, "e").orderBy("e.id").groupBy("e.id"));
		// an IDeleted entity needs exactly one Deleted field
		assertThrows(SystemException.class, () -> new QLBuilder().select("e").from(NoFlag.class, "e").where().end().build());
	}

	/**
	 * Declares no fields at all, so the last case above expects the build to fail.
	 */
	static class NoFlag implements IamEntity, IDeleted {
		public boolean isDeleted() {
			return false;
		}

		public void doDelete() {
		}
	}
}
