package cn.com.telmezo.commons.dto.assemble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DTO/VO的装配策略，通过参数来指定需要的目标类型
 *
 * @param <S> 源，data source
 * @param <D> 目标，data destination
 */
public interface IAssembleStrategy2<S, D> {

    /**
     * 表明该装配实现能否接受使用clazz作为参数进行装配
     */
    boolean accept(Class clazz);

    /**
     * 指明参数类型的class
     */
    Class parameterType();

    /**
     * 源对象到目标对象
     *
     * @param requireClazz 需要的目标类型
     * @param source 源对象
     */
    D convert(Class requireClazz, S source);

    /**
     * 源对象集合，到目标对象集合，跳过为null的源对象和结果
     *
     * @param requireClazz 需要的目标类型
     * @param collection 源对象集合
     */
    default List<D> convert(Class requireClazz, Collection<S> collection) {
        // Null sources and null results are dropped, so the list can be shorter than the input.
        // The remaining elements keep their order, and a null collection throws
        // NullPointerException.
        List<D> ls = new ArrayList<>();
        for (S s : collection) {
            if (s == null) continue;
            D d = convert(requireClazz, s);
            if (d != null) {
                ls.add(d);
            }
        }
        return ls;
    }
}
