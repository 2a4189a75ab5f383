/*
 * Singleton registry that keeps, per destination DTO class, a list of IAssembleStrategy2
 * candidates. register appends a strategy unless one of the same concrete class is already listed.
 * getStrategy reads and clears the class left in AssembleTypeHolder, returns without a strategy
 * when that class is an interface, and otherwise picks the first candidate in registration order
 * that accepts the class and whose parameterType can take the given parameter type.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.exception.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 装载DTO策略注册类
 *
 */
public class AssembleStrategyFactory2 {

    private AssembleStrategyFactory2() {

    }

    /**
     * Keyed by destination DTO class; each list keeps registration order, which decides priority
     * in getStrategy.
     */
    private static final Map<Class /*dto*/, List<IAssembleStrategy2>> STRATEGY_HOLDER = new ConcurrentHashMap<>(2000, 0.75f, 1000);
    private static AssembleStrategyFactory2 factory = new AssembleStrategyFactory2();

    public static AssembleStrategyFactory2 get() {
        return factory;
    }

    public synchronized <S, D> AssembleStrategyFactory2 register(Class<D> clazzD, IAssembleStrategy2 strategy) {
        List<IAssembleStrategy2> list = STRATEGY_HOLDER.get(clazzD);
        if (list == null) {
            list = new ArrayList<>();
            STRATEGY_HOLDER.put(clazzD, list);
        }

        for (IAssembleStrategy2 registered : list) {
            // Duplicates are found by concrete class, not instance, so two objects of one strategy
            // class cannot both be registered for a DTO.
            if (registered.getClass().equals(strategy.getClass())) {
                throw new SystemException("重复注册：" + clazzD.getName() + "/" + strategy.getClass().getName());
            }
        }
        list.add(strategy);

        return factory;
    }


    @SuppressWarnings("unchecked")
    public <D> AssembleStrategyInfo getStrategy(Class parameterType, Class<D> clazzD) {
        List<IAssembleStrategy2> list = STRATEGY_HOLDER.get(clazzD);
        // An empty list is treated like no registration; this throw happens before the holder is
        // read, so its value is not cleared in that case.
        if (list == null || list.size() == 0) {
            throw new SystemException("未注册：" + clazzD.getName());
        }

        AssembleStrategyInfo strategyInfo = new AssembleStrategyInfo();

        // Removed right after reading, so one holder value serves one getStrategy call, including
        // calls that then return without a strategy.
        strategyInfo.requireClazz = AssembleTypeHolder.get();
        AssembleTypeHolder.remove();

        // 接口类型不查找策略
        if (strategyInfo.requireClazz != null && strategyInfo.requireClazz.isInterface()) {
            return strategyInfo;
        }

        IAssembleStrategy2 assembleStrategy = null;
        // Example: a candidate accepting Foo with parameterType Object matches any parameterType
        // when requireClazz is Foo; a null requireClazz is passed to accept as is.
        for (IAssembleStrategy2 candidate : list) {
            if (candidate.accept(strategyInfo.requireClazz) &&
                    candidate.parameterType().isAssignableFrom(parameterType)) {
                assembleStrategy = candidate;
                break;
            }
        }
        // Null when no candidate matched, so a returned info does not imply a strategy.
        strategyInfo.strategy = assembleStrategy;

        return strategyInfo;
    }

    /**
     * Result holder: strategy may be null, and requireClazz is whatever was taken from
     * AssembleTypeHolder, possibly null.
     */
    public static class AssembleStrategyInfo {
        public IAssembleStrategy2 strategy;
        public Class requireClazz;
    }
}
