/*
 * Deprecated singleton registry holding one IAssembleStrategy per pair of source class and
 * destination class in a static two-level map. register adds a pair and rejects one already
 * present, and getStrategy looks the pair up and throws a SystemException when either level is
 * missing, so it never returns null.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.exception.SystemException;

import java.util.HashMap;
import java.util.Map;

/**
 * 装载DTO策略注册类
 *
 */
@Deprecated
public class AssembleStrategyFactory {

    private AssembleStrategyFactory() {

    }

    /**
     * Outer key is the source class, inner key the destination class.
     */
    private static final Map<Class, Map<Class, IAssembleStrategy>> STRATEGY_HOLDER = new HashMap<>();
    private static AssembleStrategyFactory factory = new AssembleStrategyFactory();

    public static AssembleStrategyFactory get() {
        return factory;
    }

    @SuppressWarnings("unchecked")
    public synchronized <S, D> AssembleStrategyFactory register(Class<S> clazzS, Class<D> clazzD, IAssembleStrategy<S, D> strategy) {
        Map<Class, IAssembleStrategy> map = STRATEGY_HOLDER.get(clazzS);
        if (map == null) {
            map = new HashMap<>();
            STRATEGY_HOLDER.put(clazzS, map);
        }

        IAssembleStrategy<S, D> assembleStrategy = map.get(clazzD);
        // A second registration of a pair throws even for the same strategy object, and the first
        // registration stays in place.
        if (assembleStrategy != null) {
            throw new SystemException("重复注册：" + clazzS.getName() + "/" + clazzD.getName() + "/" + strategy.getClass().getName());
        }

        map.put(clazzD, strategy);

        return factory;
    }


    @SuppressWarnings("unchecked")
    public <S, D> IAssembleStrategy<S, D> getStrategy(Class<S> clazzS, Class<D> clazzD) {
        Map<Class, IAssembleStrategy> map = STRATEGY_HOLDER.get(clazzS);
        // The first message names only the source class, the second names the pair, so the two
        // failures can be told apart.
        if (map == null) {
            throw new SystemException("未注册：" + clazzS.getName());
        }

        IAssembleStrategy<S, D> assembleStrategy = map.get(clazzD);
        if (assembleStrategy == null) {
            throw new SystemException("未注册：" + clazzS.getName() + "/" + clazzD.getName());
        }

        return assembleStrategy;
    }
}
