/*
 * Checks that DynamicDataSource sends each query to the target named by the key in
 * DynamicDataSourceHolder. A @DataSource method on the Names bean switches the key for the call
 * and restores the previous key afterwards, even when the method throws. Before the tests, two
 * databases are created, each with one row holding its own letter, so every query's result shows
 * which database served it. Both databases are dropped after the tests.
 */
package cn.com.telmezo.commons.datasource;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.annotation.Transactional;

@RunWith(SpringRunner.class)
@ContextConfiguration
public class DynamicDataSourceTest {
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/";

	/**
	 * Builds the routing source with targets a and b, then a JdbcTemplate, a transaction manager
	 * and the Names bean on top of it, plus beans from the imported XML.
	 */
	@Configuration
	@ImportResource("classpath:cn/com/telmezo/commons/datasource/transactional-names.xml")
	static class Config {
		@Bean
		public DynamicDataSource dataSource() {
			DynamicDataSource ds = new DynamicDataSource();
			Map<Object, Object> targets = new HashMap<>();
			targets.put("a", new DriverManagerDataSource(URL + "i3_ds_a", "root", ""));
			targets.put("b", new DriverManagerDataSource(URL + "i3_ds_b", "root", ""));
			ds.setTargetDataSources(targets);
			// When no key is set, routing falls back to target a.
			ds.setDefaultTargetDataSource(targets.get("a"));
			return ds;
		}

		@Bean
		public JdbcTemplate jdbcTemplate(DynamicDataSource dataSource) {
			return new JdbcTemplate(dataSource);
		}

		@Bean
		public DataSourceTransactionManager transactionManager(DynamicDataSource dataSource) {
			return new DataSourceTransactionManager(dataSource);
		}

		@Bean
		public Names names(JdbcTemplate jdbcTemplate) {
			return new NamesImpl(jdbcTemplate);
		}
	}

	public interface Names {
		String fromB();

		String fromDefault();

		String failOnB();
	}

	@Transactional(readOnly = true)
	public static class NamesImpl implements Names {
		private final JdbcTemplate jdbc;

		NamesImpl(JdbcTemplate jdbc) {
			this.jdbc = jdbc;
		}

		@DataSource("b")
		public String fromB() {
			return jdbc.queryForObject("select name from i3_ds", String.class);
		}

		public String fromDefault() {
			return jdbc.queryForObject("select name from i3_ds", String.class);
		}

		@DataSource("b")
		public String failOnB() {
			// The inner call goes straight to this object, not through the proxy, so it reads
			// under b's key and the message becomes b.
			throw new IllegalStateException(fromDefault());
		}
	}

	@Autowired
	Names names;

	@Autowired
	JdbcTemplate jdbc;

	/**
	 * Connects to the server without choosing a database, because the databases are created and
	 * dropped through this method.
	 */
	static void sql(String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			for (String st : statements) {
				s.execute(st);
			}
		}
	}

	@BeforeClass
	public static void createDatabases() throws SQLException {
		for (String db : new String[] { "a", "b" }) {
			// Each database gets table i3_ds with one row holding its own letter.
			sql("drop database if exists i3_ds_" + db, "create database i3_ds_" + db,
					"create table i3_ds_" + db + ".i3_ds (name varchar(8))", "insert into i3_ds_" + db + ".i3_ds values ('" + db + "')");
		}
	}

	@AfterClass
	public static void dropDatabases() throws SQLException {
		sql("drop database i3_ds_a", "drop database i3_ds_b");
	}

	String name() {
		return jdbc.queryForObject("select name from i3_ds", String.class);
	}

	@Test
	public void routesByTheThreadsKey() {
		assertEquals("a", name());
		// The key is cleared in finally so that later tests start with no key on this thread.
		DynamicDataSourceHolder.setDataSouce("b");
		try {
			assertEquals("b", name());
		} finally {
			DynamicDataSourceHolder.clearDataSouce();
		}
		assertEquals("a", name());
	}

	@Test
	public void anAnnotatedMethodReadsItsDatabaseAndPutsTheKeyBack() {
		// After the annotated call the holder is empty again, so the method's key does not outlive
		// the call.
		assertEquals("b", names.fromB());
		assertNull(DynamicDataSourceHolder.getDataSouce());
		assertEquals("a", names.fromDefault());
		// With a set beforehand, the failing b call must put a back rather than clear the key.
		DynamicDataSourceHolder.setDataSouce("a");
		try {
			names.failOnB();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("b", e.getMessage());
			assertEquals("a", DynamicDataSourceHolder.getDataSouce());
		} finally {
			DynamicDataSourceHolder.clearDataSouce();
		}
	}
}
