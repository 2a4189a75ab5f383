/*
 * Data-layer test base: a Spring context on the MariaDB database "test", with a Hibernate session
 * factory over three entities. Their tables are created when the factory starts and dropped when
 * it closes. Before each test, reset closes any session this thread still holds and rewrites every
 * row in one transaction. Subclasses use inTx to run work in a transaction, so
 * sf.getCurrentSession is bound to it. Order and Item soft-delete through an embedded Deleted, and
 * OrderRepository queries them with HQL.
 */
package cn.com.telmezo.commons.hibernate;

import cn.com.telmezo.commons.domain.entity.BaseTenantEntity;
import cn.com.telmezo.commons.hibernate.dialect.YYTXMySQL5InnoDBDialect;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainFactoryImpl;
import cn.com.telmezo.commons.hibernate.domain.impl.BaseDomainRepositoryImpl;
import cn.com.telmezo.commons.hibernate.entity.BaseLangEntity;
import cn.com.telmezo.commons.hibernate.repository.impl.BaseLogicDeleteHibernateRepository;
import cn.com.telmezo.commons.query.param.QueryParam;
import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.vo.Deleted;
import cn.com.telmezo.commons.vo.IDeleted;
import cn.com.telmezo.commons.vo.Tenant;

import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Base of the data-layer tests: a Spring context on MariaDB database test, tables i3_*. */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = I3DataTestBase.Beans.class)
public abstract class I3DataTestBase {
	/**
	 * The URL has no database name; dataSource appends "test".
	 */
	public static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
	@Autowired
	protected TransactionTemplate tx;
	@Autowired
	protected SessionFactory sf;
	@Autowired
	protected BaseDomainRepositoryImpl repository;
	@Autowired
	protected BaseDomainFactoryImpl factory;

	/**
	 * Returns the supplier's value; anything it reads through sf.getCurrentSession belongs to this
	 * transaction.
	 */
	protected <T> T inTx(Supplier<T> s) {
		return tx.execute(status -> s.get());
	}

	@Configuration
	public static class Beans {
		@Bean
		public DataSource dataSource() {
			return new DriverManagerDataSource(URL + "test", "root", "");
		}

		@Bean
		public LocalSessionFactoryBean sessionFactory() {
			LocalSessionFactoryBean f = new LocalSessionFactoryBean();
			f.setDataSource(dataSource());
			// Only these three classes are mapped; Order is also the source type in AssemblerTest.
			f.setAnnotatedClasses(Order.class, Item.class, Lang.class);
			Properties p = new Properties();
			p.setProperty("hibernate.dialect", YYTXMySQL5InnoDBDialect.class.getName());
			// create-drop builds the schema when the factory starts and drops it when the factory
			// closes.
			p.setProperty("hibernate.hbm2ddl.auto", "create-drop");
			f.setHibernateProperties(p);
			return f;
		}

		@Bean
		public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
			return new HibernateTransactionManager(sessionFactory);
		}

		@Bean
		public TransactionTemplate transactionTemplate(PlatformTransactionManager transactionManager) {
			return new TransactionTemplate(transactionManager);
		}

		@Bean
		public SpringServiceFactory springServiceFactory() {
			return new SpringServiceFactory();
		}

		@Bean
		public BaseDomainRepositoryImpl domainRepository() {
			return new BaseDomainRepositoryImpl();
		}

		@Bean
		public BaseDomainFactoryImpl domainFactory() {
			return new BaseDomainFactoryImpl();
		}

		@Bean
		public OrderRepository orderRepository() {
			return new OrderRepository();
		}
	}

	/** A caller's repository. */
	public static class OrderRepository extends BaseLogicDeleteHibernateRepository {
		public Order getByName(String name) {
			// The condition refers to the entity as e and binds :n to the name.
			return getByHQL(Order.class, "e.name = :n", ParamPair.put("n", name));
		}

		public List<Order> findByTenant(String tenant, QueryParam queryParam) {
			// Filters by the tenant's value and orders by id so that pages come out in a stable
			// order.
			return findByHQL(Order.class, "e.tenant.value = :t order by e.id", queryParam, ParamPair.put("t", tenant));
		}

		public List<?> findNames(QueryParam queryParam) {
			// A complete query rather than a condition; it selects names only, hence List<?>.
			return findByHQL("select e.name from " + Order.class.getName() + " e order by e.id", queryParam, null);
		}
	}

	@Entity
	@Table(name = "i3_order")
	public static class Order extends BaseTenantEntity implements IDeleted {
		@ColumnComment(columnCode = "i3_name", columnChineseName = "名称")
		private String name;
		private Integer flags;
		@Embedded
		private Deleted deleted = new Deleted().doNotDeleted();

		public Order() {
		}

		public Order(String id, String tenant, String name, Integer flags) {
			setId(id);
			setTenant(new Tenant(tenant));
			this.name = name;
			this.flags = flags;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isDeleted() {
			return deleted.isDeleted();
		}

		public void doDelete() {
			deleted.doDeleted();
		}
	}

	@Entity
	@Table(name = "i3_item")
	public static class Item extends BaseTenantEntity implements IDeleted {
		private String orderId;
		@Embedded
		private Deleted deleted = new Deleted().doNotDeleted();

		public Item() {
		}

		public Item(String id, String orderId) {
			setId(id);
			this.orderId = orderId;
		}

		public boolean isDeleted() {
			return deleted.isDeleted();
		}

		public void doDelete() {
			deleted.doDeleted();
		}
	}

	@Entity
	@Table(name = "i3_lang")
	public static class Lang extends BaseLangEntity {
	}

	/**
	 * Closes this thread's session from reads outside a transaction, then makes the rows: orders
	 * o1 (t1, a, flags 5), o2 (t1, b, 3, deleted), o3 (t2, c, 6); items i1 and i2 (deleted) of o1,
	 * i3 of o2.
	 */
	@Before
	public void reset() {
		// Closes a session left open on this thread by reads outside a transaction, so that
		// entities loaded earlier are not reused in the next test.
		Session held = HibernateSessionHolder.getCurrentSession();
		if (held != null && held.isOpen()) {
			held.close();
		}
		tx.execute(s -> {
			Session session = sf.getCurrentSession();
			for (Class<?> c : new Class<?>[] { Order.class, Item.class, Lang.class }) {
				// Bulk HQL deletes clear all three tables before the fixtures are written again.
				session.createQuery("delete from " + c.getName()).executeUpdate();
			}
			Order o2 = new Order("o2", "t1", "b", 3);
			// Marked deleted before save, so the row is stored already deleted; i2 below is
			// handled the same way.
			o2.doDelete();
			Item i2 = new Item("i2", "o1");
			i2.doDelete();
			// Orders are saved first, then items; i1 and i2 belong to o1 and i3 to o2.
			for (Object o : new Object[] { new Order("o1", "t1", "a", 5), o2, new Order("o3", "t2", "c", 6),
					new Item("i1", "o1"), i2, new Item("i3", "o2") }) {
				session.save(o);
			}
			return null;
		});
	}
}
