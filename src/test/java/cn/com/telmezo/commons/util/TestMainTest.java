/*
 * Builds two databases on a local server, fills them with process variables and serialized
 * amounts, runs util.Test.main against them and checks what it prints. createTables drops and
 * recreates both databases before each test, and dropDatabases removes them after it, so every run
 * starts from the same rows. The test passes the program its connection through the jdbc.url,
 * jdbc.user and jdbc.password system properties. It captures System.out while main runs.
 */
package cn.com.telmezo.commons.util;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.core.util.Functions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** util/Test.main reads tour_affair_db.act_ru_variable and the act_ge_bytearray of its URL's database. */
public class TestMainTest {
	/**
	 * Server URL with no database, so one connection can create both databases and write to their
	 * tables by qualified name.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/";

	@Before
	public void createTables() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			for (String db : new String[] { "tour_affair_db", "i3_affair" }) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
			}
			s.execute("create table tour_affair_db.act_ru_variable (ID_ varchar(64), NAME_ varchar(64), PROC_INST_ID_ varchar(16), TEXT_ varchar(64), BYTEARRAY_ID_ varchar(16))");
			s.execute("create table i3_affair.act_ge_bytearray (ID_ varchar(16), BYTES_ longblob)");
			PreparedStatement v = c.prepareStatement("insert into tour_affair_db.act_ru_variable values (?, ?, ?, ?, ?)");
			PreparedStatement b = c.prepareStatement("insert into i3_affair.act_ge_bytearray values (?, ?)");
			// Each row holds a process id, its order id and its amount as text. "12.50" keeps its
			// two decimals and "3" has none, and the expected output shows both unchanged.
			Object[][] rows = { { "101", "ORD1", "12.50" }, { "102", "ORD2", "3" } };
			for (Object[] row : rows) {
				String proc = (String) row[0];
				// Each process gets three variables. orderId carries the order in TEXT_.
				// debookMoneyForChannel points through BYTEARRAY_ID_ to the blob "b" plus the
				// process id. "other" must not show in the output. For process 101 the ID_ values
				// are 101orderId, 101debookMoneyForChannel and 101other.
				for (Object[] var : new Object[][] { { "orderId", row[1], null }, { "debookMoneyForChannel", null, "b" + proc }, { "other", "x", null } }) {
					v.setString(1, proc + var[0]);
					v.setString(2, (String) var[0]);
					v.setString(3, proc);
					v.setString(4, (String) var[1]);
					v.setString(5, (String) var[2]);
					v.executeUpdate();
				}
				b.setString(1, "b" + proc);
				// The amount is stored as the bytes of Functions.serialize over a BigDecimal,
				// which main has to turn back into the printed number.
				b.setBytes(2, Functions.serialize(new BigDecimal((String) row[2])));
				b.executeUpdate();
			}
		}
	}

	@After
	public void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database tour_affair_db");
			s.execute("drop database i3_affair");
		}
	}

	@Test
	public void mainPrintsEachOrderProcessAndAmount() throws Exception {
		// Only i3_affair is named in the program's URL; the class comment states that main also
		// reads tour_affair_db on the same server.
		System.setProperty("jdbc.url", "jdbc:mysql://127.0.0.1:3306/i3_affair?useSSL=false&allowPublicKeyRetrieval=true");
		System.setProperty("jdbc.user", "root");
		System.setProperty("jdbc.password", "");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		// The finally block restores System.out and clears the three properties even when main
		// throws, so later tests see neither the capture nor the settings.
		try {
			cn.com.telmezo.commons.util.Test.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("jdbc.url");
			System.clearProperty("jdbc.user");
			System.clearProperty("jdbc.password");
		}
		String printed = buf.toString();
		assertTrue(printed, printed.contains("=====ORD1==101==12.50=====\n") && printed.contains("=====ORD2==102==3=====\n"));
		// Exactly two lines, one per process, so neither the "other" variables nor anything else
		// may be printed.
		assertEquals(printed, 2, printed.split("\n").length);
	}
}
