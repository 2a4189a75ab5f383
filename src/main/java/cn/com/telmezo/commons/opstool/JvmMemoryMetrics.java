package cn.com.telmezo.commons.opstool;

import java.lang.management.MemoryUsage;

/**
 * One sample of the JVM's non-heap and heap memory, in bytes. JvmMetricsCollect writes every field
 * declared here as an entry of the "memory-monitor" log item.
 */
public class JvmMemoryMetrics {

    private long nonHeapInit;
    private long nonHeapUsed;
    private long nonHeapCommitted;
    private long nonHeapMax;
    private long heapInit;
    private long heapUsed;
    private long heapCommitted;
    private long heapMax;

    public JvmMemoryMetrics(MemoryUsage nonHeap, MemoryUsage heap) {
        this.nonHeapInit = nonHeap.getInit();
        this.nonHeapUsed = nonHeap.getUsed();
        this.nonHeapCommitted = nonHeap.getCommitted();
        this.nonHeapMax = nonHeap.getMax();
        this.heapInit = heap.getInit();
        this.heapUsed = heap.getUsed();
        this.heapCommitted = heap.getCommitted();
        this.heapMax = heap.getMax();
    }
}
