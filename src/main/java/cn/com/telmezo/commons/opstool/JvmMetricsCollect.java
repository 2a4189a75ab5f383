/*
 * Samples JVM heap, non-heap and garbage-collector statistics every ten seconds and sends them as
 * log items to an Aliyun Log Service project. init runs after construction and again on every
 * Apollo change to the application namespace; it starts or stops a single-thread scheduler
 * according to the customized.ops.statistics.mem.on property. The scheduled task creates the
 * producer on its first run and builds one memory item plus one item per collector. Each item is
 * tagged with application, host, environment and timestamp, and the task sends them to the
 * memory-monitor and gc-monitor stores. Once any exception sets onError, every later init call
 * returns at once.
 */
package cn.com.telmezo.commons.opstool;

import com.aliyun.openservices.aliyun.log.producer.Callback;
import com.aliyun.openservices.aliyun.log.producer.LogProducer;
import com.aliyun.openservices.aliyun.log.producer.Producer;
import com.aliyun.openservices.aliyun.log.producer.ProducerConfig;
import com.aliyun.openservices.aliyun.log.producer.ProjectConfig;
import com.aliyun.openservices.aliyun.log.producer.ProjectConfigs;
import com.aliyun.openservices.aliyun.log.producer.Result;
import com.aliyun.openservices.log.common.LogItem;
import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfig;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;
import com.ctrip.framework.foundation.Foundation;
import com.ctrip.framework.foundation.internals.NetworkInterfaceManager;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public class JvmMetricsCollect {

    private static final Logger logger = Logger.getLogger(JvmMetricsCollect.class);
    /**
     * Read once at class load from Apollo's Foundation, then shared by every item that any
     * instance sends.
     */
    private static String envType = Foundation.server().getEnvType();
    private static String application = Foundation.app().getAppId();
    private static String hostAddress = NetworkInterfaceManager.INSTANCE.getLocalHostAddress();
    private static String hostName = NetworkInterfaceManager.INSTANCE.getLocalHostName();

    /**
     * Volatile because the scheduler thread creates it and destroy reads it on the container's
     * thread.
     */
    private volatile Producer producer;
    /**
     * Used only to build the producer's single project config on the first scheduled run.
     */
    private String project = "tour-business-system";
    private String endpoint = "cn-shenzhen.log.aliyuncs.com";
    private String accessKeyId = "YOUR_ACCESS_KEY_ID";
    private String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    /**
     * running records whether a schedule is active. onError is never reset here, so after one
     * failure init ignores all later configuration changes.
     */
    private volatile boolean running = false;
    private volatile boolean onError = false;

    private JvmMemoryMetrics jvmMemoryMetrics;
    /**
     * Shared across runs: each run overwrites it, and the memory send's callback sets it back to
     * null.
     */
    private LogItem memoryLogItem;
    /**
     * Replaced in init whenever a previous shutdownNow has left it unusable.
     */
    private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    @ApolloConfig("application")
    private Config config;

    @PostConstruct
    private void init() {
        if (onError) {
            return;
        }

        try {
            Set<String> propertyNames = config.getPropertyNames();
            // The match is a substring test, so a name such as a.customized.ops.statistics.mem.on
            // counts too; the exact key may then still be absent, giving a null value below.
            boolean hasPropertyKey = propertyNames.stream()
                    .anyMatch(s -> s.contains("customized.ops.statistics.mem.on"));

            // Removing the property stops a running schedule, the same as setting it to false.
            if (!hasPropertyKey) {
                if (running) {
                    service.shutdownNow();
                    logger.info("停止收集jvm信息");
                    running = false;
                }
                return;
            }

            // Only the exact strings true and false act; any other value, or null, leaves the
            // current state unchanged.
            String value = config.getProperty("customized.ops.statistics.mem.on", null);
            if ("false".equals(value) && running) {
                service.shutdownNow();
                logger.info("停止收集jvm信息");
                running = false;
                return;
            }

            if ("true".equals(value) && !running) {
                // An executor closed by shutdownNow rejects new tasks, so a fresh one is created
                // before scheduling again.
                if (service.isShutdown()) {
                    service = Executors.newSingleThreadScheduledExecutor();
                }
                // The first sample runs ten seconds after enabling, then every ten seconds. The
                // Thread object is only used as a Runnable and is never started itself.
                service.scheduleAtFixedRate(thread, 10, 10, TimeUnit.SECONDS);
                running = true;
                logger.info("开始收集jvm信息");
            }
        } catch (Exception e) {
            onError = true;//抛错管控
            logger.error("准备过程监控数据失败", e);
        }
    }

    /**
     * Stops the sampling and closes the producer when the bean is destroyed.
     */
    @PreDestroy
    private void destroy() throws Exception {
        // Interrupts a sample that is in progress and cancels the remaining runs.
        service.shutdownNow();
        if (producer != null) {
            producer.close();
        }
    }

    @ApolloConfigChangeListener("application")
    private void apolloConfigChangeListener(ConfigChangeEvent changeEvent) {
        // Re-evaluates the whole switch, whichever key in the namespace changed.
        init();
    }

    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            // The producer is built lazily on the executor thread, so nothing connects to the log
            // service until a first run happens.
            if (producer == null) {
                ProjectConfigs projectConfigs = new ProjectConfigs();
                projectConfigs.put(new ProjectConfig(project, endpoint, accessKeyId, accessKeySecret));
                ProducerConfig producerConfig = new ProducerConfig(projectConfigs);
                producer = new LogProducer(producerConfig);
            }

            // One timestamp taken at the start of the run is stamped on every item of that run,
            // both memory and GC.
            long startMills = System.currentTimeMillis();

            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

            MemoryUsage nonHeapMem = memoryMXBean.getNonHeapMemoryUsage();
            MemoryUsage heapMem = memoryMXBean.getHeapMemoryUsage();
            jvmMemoryMetrics = new JvmMemoryMetrics(nonHeapMem, heapMem);

            List<GarbageCollectorMXBean> garbageCollectorMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
            // Each run has its own list, so a completing send of an earlier run never touches it.
            List<LogItem> gcLogItems = new ArrayList<>(10);
            // One item per collector; the count and time are cumulative totals since JVM start,
            // not deltas since the previous run.
            for (GarbageCollectorMXBean bean : garbageCollectorMxBeans) {
                LogItem logItem = new LogItem();
                logItem.PushBack("gcName", bean.getName());
                logItem.PushBack("collectCount", String.valueOf(bean.getCollectionCount()));
                logItem.PushBack("collectTime", String.valueOf(bean.getCollectionTime()));

                logItem.PushBack("application", application);
                logItem.PushBack("hostAddress", hostAddress);
                logItem.PushBack("hostName", hostName);
                logItem.PushBack("envType", envType);
                logItem.PushBack("timeStamp", String.valueOf(startMills));

                gcLogItems.add(logItem);
            }

            try {
                // Every declared field of the metrics object becomes one key/value pair; see
                // objectToLogItem.
                memoryLogItem = objectToLogItem(jvmMemoryMetrics);
                memoryLogItem.PushBack("application", application);
                memoryLogItem.PushBack("hostAddress", hostAddress);
                memoryLogItem.PushBack("hostName", hostName);
                memoryLogItem.PushBack("envType", envType);
                memoryLogItem.PushBack("timeStamp", String.valueOf(startMills));
            } catch (Exception e) {
                // Setting onError here blocks later init calls, but the schedule already running
                // continues.
                onError = true;
                logger.error("装配内存监控数据失败", e);
            }

            try {
                producer.send(project, "memory-monitor", memoryLogItem, new Callback() {
                    @Override
                    public void onCompletion(Result result) {
                        // Clears the shared fields when the send completes, whether or not it
                        // succeeded.
                        jvmMemoryMetrics = null;
                        memoryLogItem = null;
                    }
                });
            } catch (Exception e) {
                onError = true;
                logger.error("发送内存监控数据失败", e);
            }

            try {
                producer.send(project, "gc-monitor", gcLogItems, new Callback() {
                    @Override
                    public void onCompletion(Result result) {
                        // Empties this run's list once the batch completes, regardless of the
                        // result.
                        gcLogItems.removeAll(gcLogItems);
                    }
                });
            } catch (Exception e) {
                onError = true;
                logger.error("发送gc监控数据失败", e);
            }

        }
    });

    /**
     * Converts each declared field, static ones included, into a key holding its toString value; a
     * null field value throws, and the caller catches that.
     */
    private LogItem objectToLogItem(Object o) throws Exception {
        LogItem logItem = new LogItem();
        Field[] fields = o.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            logItem.PushBack(f.getName(), f.get(o).toString());
        }
        return logItem;
    }

    public String getApplication() {
        return application;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Changes only the flag, not the executor; init then decides whether to start or stop based on
     * this value.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
}
