/*
 * Exercises the static helpers of the util package: conversion, de-duplication, deep cloning and
 * age in Functions, key checks in EntityUtil, boolean text in JSONUtil, annotation lookups in
 * NullableColumnCache, and ids from UUIDGenerator. The last test runs UUIDGenerator.main on a
 * small JSON area list and captures what it prints. It then executes the printed SQL on a local
 * MariaDB server and checks the rows that result.
 */
package cn.com.telmezo.commons.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.persistence.Column;
import javax.validation.constraints.NotNull;

import org.junit.Test;
import org.springframework.util.FileSystemUtils;

public class UtilitiesTest {

	static class Parent {
		@Column(nullable = false)
		String code;
	}

	static class Child extends Parent {
		@NotNull
		@Column
		String name;
		String remark;
	}

	@Test
	public void staticUtilities() {
		// secureCast converts a number to the requested type, and null becomes 0 for Integer.
		assertEquals(Long.valueOf(5), Functions.secureCast(Long.class, 5));
		assertEquals(Integer.valueOf(0), Functions.secureCast(Integer.class, null));
		assertEquals(new BigDecimal(7), Functions.secureCast(BigDecimal.class, 7L));
		// noRepeat keeps each element's first occurrence in order, so a, b, a, c gives a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), Functions.noRepeat(new ArrayList<>(Arrays.asList("a", "b", "a", "c"))));
		HashMap<String, Object> map = new HashMap<>();
		map.put("k", new ArrayList<>(Arrays.asList(1, 2)));
		HashMap<String, Object> clone = Functions.deepClone(map);
		assertEquals(map, clone);
		// The clone holds a different list object from the original, so copying reaches below the
		// map itself.
		assertNotSame(map.get("k"), clone.get("k"));

		// 1L counts as a primary key, while 0 and the empty string do not.
		assertTrue(EntityUtil.isPrimaryKey(1L));
		assertTrue(EntityUtil.isNotPrimaryKey(0));
		assertFalse(EntityUtil.isPrimaryKey(""));
		// Yes reads as true and the empty string as false; unknown text throws, as a later test
		// shows.
		assertTrue(JSONUtil.toBoolean("Yes"));
		assertFalse(JSONUtil.toBoolean(""));

		// code is not nullable through the inherited @Column(nullable = false) and name through
		// @NotNull. remark has neither and is nullable, and a field name that does not exist also
		// reports nullable.
		assertFalse(NullableColumnCache.nullable(Child.class, "code"));
		assertFalse(NullableColumnCache.nullable(Child.class, "name"));
		assertTrue(NullableColumnCache.nullable(Child.class, "remark"));
		assertTrue(NullableColumnCache.nullable(Child.class, "unknown"));

		// With a null prefix the id is 32 lower-case hex digits. With a prefix and true, it is the
		// prefix, a dash and a dashed UUID form.
		String id = UUIDGenerator.generate(null);
		assertTrue(id.matches("[0-9a-f]{32}"));
		assertTrue(UUIDGenerator.generate("p", true).matches("p-[0-9a-f]{8}-[0-9a-f]{4}-.{4}-.{4}-[0-9a-f]{12}"));
	}

	@Test
	public void ageCountsAWholeYearOnTheBirthdayAfterALeapYearFebruary() {
		// One whole year is counted exactly on the birthday a year later, with a leap-year
		// February in between, and none on the day before.
		Calendar birthday = new GregorianCalendar(2000, Calendar.MARCH, 15);
		assertEquals(1, Functions.calculateAge(birthday.getTime(), new GregorianCalendar(2001, Calendar.MARCH, 15).getTime()));
		assertEquals(0, Functions.calculateAge(birthday.getTime(), new GregorianCalendar(2001, Calendar.MARCH, 14).getTime()));
	}

	@Test(expected = RuntimeException.class)
	public void narrowingOutsideIntRangeFails() {
		// 3000000000 exceeds Integer.MAX_VALUE, so narrowing to Integer throws instead of wrapping
		// around.
		Functions.secureCast(Integer.class, 3000000000L);
	}

	@Test(expected = SystemException.class)
	public void cloneOfNonSerializableFails() {
		// A plain Object is not Serializable, so deep cloning fails with SystemException.
		Functions.deepClone(new Object());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownBooleanTextFails() {
		JSONUtil.toBoolean("maybe");
	}

	@Test
	public void areaJsonBecomesValidInsertStatements() throws Exception {
		// main takes its input from temp.json in this folder, which is why the file is written
		// there before the call.
		File dir = new File("d:");
		dir.mkdirs();
		// Five areas: a root, a child, one whose parent list names an area missing from the list,
		// a grandchild whose parent list has a space after the comma, and one with an empty
		// parent.
		Files.write(new File(dir, "temp.json").toPath(), ("[{\"id\":\"1\",\"name\":\"中国\"},{\"id\":\"2\",\"name\":\"浙江\",\"parent\":\"中国\"},"
				+ "{\"id\":\"4\",\"name\":\"西湖\",\"parent\":\"中国,亚特兰蒂斯\"},{\"id\":\"3\",\"name\":\"杭州\",\"parent\":\"中国, 浙江\"},"
				+ "{\"id\":\"5\",\"name\":\"海洋\",\"parent\":\"\"}]\n").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output goes to a buffer so the printed lines can be checked; the finally block
		// restores it and removes the folder even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			UUIDGenerator.main(new String[0]);
		} finally {
			System.setOut(stdout);
			FileSystemUtils.deleteRecursively(dir);
		}
		String[] lines = out.toString("UTF-8").trim().split("\n");
		// The first line names the area whose parent is missing from the list, as area:missing
		// parent; the second line is the SQL.
		assertEquals("西湖:亚特兰蒂斯", lines[0]);
		String sql = lines[1];
		// All rows go into a single INSERT statement.
		assertEquals(1, sql.split("INSERT INTO").length - 1);
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				Statement st = conn.createStatement()) {
			st.execute("CREATE DATABASE IF NOT EXISTS tour_basic_db");
			try {
				// The table is created with the columns the generated statement fills, so
				// executing it checks that the SQL is valid.
				st.execute("CREATE TABLE tour_basic_db.tour_basic_area_link (id_ varchar(32), version_ int, tenant_ varchar(32),"
						+ " created_ datetime, created_millisecond bigint, creator_ varchar(32), creator_business_unit_dpt_fullpath varchar(64),"
						+ " creator_business_unit_dpt_id varchar(32), creator_dpt_fullpath varchar(64), creator_dpt_id varchar(32),"
						+ " fullpath_ varchar(255), link_type int, owner_area_name varchar(64), self_area_id varchar(32),"
						+ " self_area_name varchar(64), owner_area_id varchar(32))");
				st.execute(sql);
				ResultSet rs = st.executeQuery("SELECT fullpath_, owner_area_id FROM tour_basic_db.tour_basic_area_link WHERE self_area_id = '3'");
				assertTrue(rs.next());
				// Area 3 gets the ids of its ancestors, each followed by a slash, as its full
				// path, and its direct parent 2 as owner.
				assertEquals("1/2/", rs.getString(1));
				assertEquals("2", rs.getString(2));
				rs = st.executeQuery("SELECT count(*) FROM tour_basic_db.tour_basic_area_link");
				assertTrue(rs.next());
				// The five areas yield only two link rows.
				assertEquals(2, rs.getInt(1));
			} finally {
				// Dropping the database in finally leaves no table behind when an assertion fails.
				st.execute("DROP DATABASE tour_basic_db");
			}
		}
	}
}
