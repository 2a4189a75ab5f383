/*
 * Reads columns of the test schema through plain JDBC to check how Order and Lang are stored,
 * including the id length and the tenant and lang columns. It also checks that Lang rejects codes
 * outside its list and that TableColumnCommentHolder finds a column comment after entity class
 * names are registered.
 */
package cn.com.telmezo.commons.hibernate.entity;

import static org.junit.Assert.*;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.I3DataTestBase;
import cn.com.telmezo.commons.hibernate.TableColumnCommentHolder;

import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class EntityBasesTest extends I3DataTestBase {
	@Autowired
	DataSource dataSource;

	@Test
	public void tenantAndLangEntitiesAreStoredWithTheirColumns() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The id_ column of i3_order is expected to be 27 characters long.
		assertEquals(Integer.valueOf(27), jdbc.queryForObject("select character_maximum_length from information_schema.columns"
				+ " where table_schema = 'test' and table_name = 'i3_order' and column_name = 'id_'", Integer.class));
		assertEquals("t2", jdbc.queryForObject("select tenant_ from i3_order where id_ = 'o3'", String.class));
		Lang lang = new Lang();
		lang.setId("l1");
		lang.setLang("zh_CN");
		tx.execute(status -> factory.create(lang));
		assertEquals("zh_CN", jdbc.queryForObject("select lang_ from i3_lang where id_ = 'l1'", String.class));

		// An unknown class name is listed next to SubOrder. The lookup afterwards must still find
		// the comment that SubOrder inherits from Order.
		TableColumnCommentHolder.get().register(Arrays.asList("no.such.Entity", SubOrder.class.getName()));
		assertEquals("名称", TableColumnCommentHolder.get().getChineseColumnName("i3_name"));
	}

	@Test
	public void langOutsideTheListIsRejected() {
		Lang lang = new Lang();
		lang.setLang("en_US");
		// Both rejections leave the earlier value in place, as the next assertion checks.
		assertThrows(SystemException.class, () -> lang.setLang("en-US"));
		assertThrows(SystemException.class, () -> lang.setLang(null));
		assertEquals("en_US", lang.getLang());
	}

	@Test
	public void thePlainAzerbaijaniCodeIsAccepted() {
		Lang lang = new Lang();
		lang.setLang("az");
		assertEquals("az", lang.getLang());
	}

	/**
	 * Adds nothing to Order, so registering it shows that inherited mappings are read.
	 */
	static class SubOrder extends Order {
	}
}
