/*
 * Holds state shared between threads around a TCC transaction: a needTcc flag, two thread
 * references, the result or exception, three one-shot latches, and a TccTransactionInfo per invoke
 * level. Levels that opened a new transaction are marked in newTransactionInvokeLevelSet.
 * Nearest-level lookups start from InvokeInfoHolder.getLocal() unless a level is given, and walk
 * down to the closest marked level. revertTccTransactionInfo seeds level 0 before any local level
 * exists, so the nearest get and set methods can then reach it.
 */
package cn.com.telmezo.commons.dubbo.dispatcher;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;
import cn.com.telmezo.commons.zk.tx.TccTransactionInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class TccTransactionThreadInfo {

    private volatile boolean needTcc;
    /**
     * Each latch has a count of one, so a single countDown releases every thread waiting on it,
     * and it can never be reset.
     */
    private final CountDownLatch needTccCountDownLatch = new CountDownLatch(1);
    private volatile Thread tccTransactionThread;
    private volatile Thread tccResultThreadThread;
    private final CountDownLatch threadCountDownLatch = new CountDownLatch(1);
    private final CountDownLatch resultCountDownLatch = new CountDownLatch(1);
    
    private volatile Object result;
    private volatile Throwable exception;

    /**
     * Keyed by invoke level. Only levels that are also in newTransactionInvokeLevelSet can be
     * reached through the nearest-level lookups.
     */
    private volatile Map<Integer, TccTransactionInfo> tccTransactionInfoMap = new HashMap<>();
    
    // 以调用层级作为标记, 用于获取最近的新事务
    private volatile Set<Integer> newTransactionInvokeLevelSet = new HashSet<>();

    public boolean isNeedTcc() {
        return needTcc;
    }

    public void setNeedTcc(boolean needTcc) {
        this.needTcc = needTcc;
    }

    public CountDownLatch getNeedTccCountDownLatch() {
        return needTccCountDownLatch;
    }

    public Thread getTccTransactionThread() {
        return tccTransactionThread;
    }

    public Thread getTccResultThreadThread() {
        return tccResultThreadThread;
    }

    public CountDownLatch getThreadCountDownLatch() {
        return threadCountDownLatch;
    }

    public CountDownLatch getResultCountDownLatch() { return resultCountDownLatch; }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public TccTransactionInfo getTccTransactionInfo(Integer invokeLevel) {
        return tccTransactionInfoMap.get(invokeLevel);
    }

    /**
     * Returns null instead of throwing when no marked level exists at or below the current one. A
     * null local level still throws from the level lookup.
     */
    public TccTransactionInfo getNearestNewTccTransactionInfo() {
        Integer nearestNewTransactionInvokeLevel = getNearestNewTransactionInvokeLevelWidthoutException();
        if(nearestNewTransactionInvokeLevel == null || nearestNewTransactionInvokeLevel < 0) {
        	return null;
        }
        return tccTransactionInfoMap.get(nearestNewTransactionInvokeLevel);
    }

    public Integer getNearestNewTransactionInvokeLevel() {
        Integer invokeLevel = InvokeInfoHolder.getLocal();
        return getNearestNewTransactionInvokeLevel(invokeLevel);
    }
    
    public Integer getNearestNewTransactionInvokeLevelWidthoutException() {
        Integer invokeLevel = InvokeInfoHolder.getLocal();
        return getNearestNewTransactionInvokeLevelWidthoutException(invokeLevel);
    }
    
    /**
     * Runs the same downward walk as the variant below, but turns a missing level into a
     * SystemException instead of null.
     */
    public Integer getNearestNewTransactionInvokeLevel(Integer invokeLevel) {
        Integer nearestNewTransactionInvokeLevel = getNearestNewTransactionInvokeLevelWidthoutException(invokeLevel);
        if(nearestNewTransactionInvokeLevel == null || nearestNewTransactionInvokeLevel < 0) {
        	throw new SystemException("找不到存在新事务的调用层级");
        }
        return nearestNewTransactionInvokeLevel;
    }
    
    /**
     * Walks down from invokeLevel to the nearest level in newTransactionInvokeLevelSet. For
     * example, with the set {0, 2}, level 3 gives 2 and level 1 gives 0. With an empty set, level
     * 1 steps down to -1 and returns null. A null or negative start level throws.
     */
    public Integer getNearestNewTransactionInvokeLevelWidthoutException(Integer invokeLevel) {
    	if(invokeLevel == null || invokeLevel < 0) {
    		throw new SystemException("非法的调用层级");
    	}
    	
        while(!newTransactionInvokeLevelSet.contains(invokeLevel) 
        		&& invokeLevel >= 0) {
            invokeLevel--;
        }
        
        if(invokeLevel < 0) {
        	return null;
        }
        return invokeLevel;
    }

    /**
     * Valid only while no local invoke level is set, and only once per instance. It stores the
     * info at level 0 and marks 0, so a later nearest lookup from any level can fall back to it.
     */
    public void revertTccTransactionInfo(TccTransactionInfo tccTransactionInfo) {
        if(InvokeInfoHolder.getLocal() != null) {
            throw new SystemException("只能在TccTransactionProviderDubboFilter中调用这个方法");
        }
        if(tccTransactionInfoMap.get(0) != null) {
        	throw new SystemException("调用层级【" + 0 + "】已经存在TccTransactionInfo, 请检查代码");
        }
        tccTransactionInfoMap.put(0, tccTransactionInfo);
        newTransactionInvokeLevelSet.add(0);
    }

    /**
     * Overwrites the entry at the nearest marked level. It throws if no level is marked, so a
     * level such as 0 must be marked first.
     */
    public void setNearestNewTccTransactionInfo(TccTransactionInfo tccTransactionInfo) {
        Integer level = getNearestNewTransactionInvokeLevel();
        tccTransactionInfoMap.put(level, tccTransactionInfo);
    }

    /**
     * Does not mark invokeLevel, so the nearest-level lookups skip this entry unless that level is
     * marked elsewhere.
     */
    public void setTccTransactionInfo(Integer invokeLevel, TccTransactionInfo tccTransactionInfo) {
        tccTransactionInfoMap.put(invokeLevel, tccTransactionInfo);
    }

    public void setTccTransactionThread(Thread tccTransactionThread) {
        this.tccTransactionThread = tccTransactionThread;
    }

    public void setTccResultThreadThread(Thread tccResultThreadThread) {
        this.tccResultThreadThread = tccResultThreadThread;
    }

	public Set<Integer> getNewTransactionInvokeLevelSet() {
		return newTransactionInvokeLevelSet;
	}

	public void setNewTransactionInvokeLevelSet(Set<Integer> newTransactionInvokeLevelSet) {
		this.newTransactionInvokeLevelSet = newTransactionInvokeLevelSet;
	}

	/**
	 * Prints only the exception's message, and leaves out both thread references and
	 * newTransactionInvokeLevelSet.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("needTcc:").append(needTcc);
		sb.append(",needTccCountDownLatch:").append(needTccCountDownLatch);
		sb.append(",threadCountDownLatch:").append(threadCountDownLatch);
		sb.append(",resultCountDownLatch:").append(resultCountDownLatch);
		sb.append(",result:").append(result);
		sb.append(",exception:");
		if(exception == null) {
			sb.append("null");
		}else {
			sb.append(exception.getMessage());
		}
		sb.append(",tccTransactionInfoMap:").append(tccTransactionInfoMap);
		sb.append("}");
		return sb.toString(); 
	}

}
