/*
 * Serves TccMonitorTest and TccTransactionCoordinatorTest, whose waits are sized to the short
 * timeouts set here. These are a txIdGetTimeout of 1, flag reads every 100 ms and a transaction
 * timeout of 3, which the coordinator test sees as a rollback a few seconds after work that has no
 * votes.
 */
package cn.com.telmezo.commons.zk.tx;

import cn.com.telmezo.commons.interceptor.InvokeInfoInterceptor;
import cn.com.telmezo.commons.zk.EmbeddedZooKeeper;

import java.util.UUID;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * The TCC beans as an application wires them: an embedded ZooKeeper, the coordinator with its
 * configs and id getter, and a participant service whose JDBC work goes through
 * TccTransactionLazyConnectionDataSourceProxy over MariaDB.
 */
@Configuration
public class TccTestConfig {

	/** Where the id getter takes its ids from; tests swap it to make the getter fail. */
	static volatile Supplier<String> ids = () -> "i5-" + UUID.randomUUID();

	/** The participant's service: one insert into i5_tcc in a Spring transaction. */
	public static class Participant {
		private final JdbcTemplate jdbc;

		Participant(DataSource dataSource) {
			this.jdbc = new JdbcTemplate(dataSource);
		}

		@Transactional
		public void insert(String id) {
			jdbc.update("insert into i5_tcc (id) values (?)", id);
		}
	}

	@Bean(destroyMethod = "stop")
	EmbeddedZooKeeper zooKeeper() {
		return new EmbeddedZooKeeper().start();
	}

	@Bean
	DistributedTransactionConfig tccConfig(EmbeddedZooKeeper zooKeeper) {
		DistributedTransactionConfig config = new DistributedTransactionConfig();
		config.setAddressList(zooKeeper.getAddress());
		config.setStartTcc(true);
		config.setTxIdGetTimeout(1);
		config.setReadCommitFlagInterval(100);
		config.setTransactionTimeout(3);
		config.setSessionTimeout(10000);
		config.setConnectionTimeout(5000);
		return config;
	}

	@Bean
	ReadTXFlagExecutorConfig readTXFlagExecutorConfig() {
		ReadTXFlagExecutorConfig config = new ReadTXFlagExecutorConfig();
		config.setCorePoolSize(2);
		config.setMaximumPoolSize(8);
		config.setKeepAliveSeconds(10);
		config.setWorkQueueCount(20);
		return config;
	}

	@Bean
	TccTransactionCoordinator coordinator(DistributedTransactionConfig tccConfig, ReadTXFlagExecutorConfig readTXFlagExecutorConfig) {
		TccTransactionCoordinator coordinator = new TccTransactionCoordinator();
		coordinator.setConfig(tccConfig);
		coordinator.setExecutorConfig(readTXFlagExecutorConfig);
		// The lambda reads ids on every call, so a test that swaps the static field changes the
		// getter without rebuilding the coordinator.
		coordinator.setDistributedTransactionIdGetter(() -> ids.get());
		return coordinator;
	}

	@Bean
	TccTransactionLazyConnectionDataSourceProxy dataSource() {
		DriverManagerDataSource mariaDb = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		new JdbcTemplate(mariaDb).execute("create table if not exists i5_tcc (id varchar(64) primary key) engine=InnoDB");
		return new TccTransactionLazyConnectionDataSourceProxy(mariaDb);
	}

	@Bean
	DataSourceTransactionManager transactionManager(DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	Participant participant(DataSource dataSource, DataSourceTransactionManager transactionManager) {
		// A class proxy, since Participant has no interface. Advice runs in the order added, so
		// InvokeInfoInterceptor wraps the transaction. @Transactional on insert takes effect only
		// through this TransactionInterceptor with its annotation attribute source.
		ProxyFactory proxyFactory = new ProxyFactory(new Participant(dataSource));
		proxyFactory.setProxyTargetClass(true);
		proxyFactory.addAdvice(new InvokeInfoInterceptor());
		proxyFactory.addAdvice(new TransactionInterceptor(transactionManager, new AnnotationTransactionAttributeSource()));
		return (Participant) proxyFactory.getProxy();
	}
}
