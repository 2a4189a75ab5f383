package cn.com.telmezo.commons.dto.assemble;

import java.util.Collection;
import java.util.List;

/**
 * DTO/VO的装配策略
 *
 * @param <S> 源，data source
 * @param <D> 目标，data destination
 */
@Deprecated
public interface IAssembleStrategy<S, D> {

    /**
     * 源对象到目标对象
     */
    D convert(S source);

    /**
     * 源对象集合，到目标对象集合
     */
    List<D> convert(Collection<S> sources);
}
