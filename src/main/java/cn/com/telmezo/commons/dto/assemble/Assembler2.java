/*
 * Converts an entity, or a collection of entities, into the requested DTO type. It uses a strategy
 * looked up by source and target class from AssembleStrategyFactory2 and hands that strategy the
 * requireClazz stored with it. Each get call returns a new instance that holds no state.
 */
package cn.com.telmezo.commons.dto.assemble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Hibernate;

public class Assembler2 {
	
	public static Assembler2 get() {
		return new Assembler2();
	}
	
	public <S, D> D assemble(S src, Class<D> clazzD) {
		if (src == null) {
			return null;
		}
		// Hibernate.getClass unwraps a lazy proxy, so the lookup keys on the entity class rather
		// than the proxy class.
		AssembleStrategyFactory2.AssembleStrategyInfo assembleStrategyInfo = AssembleStrategyFactory2.get().getStrategy(Hibernate.getClass(src), clazzD);
		if (assembleStrategyInfo.strategy == null) {
			return null;
		}
		return (D) assembleStrategyInfo.strategy.convert(assembleStrategyInfo.requireClazz, src);
	}
	
	public <D> List<D> assembleList(Collection collection, Class<D> clazzD) {
		if (collection == null || collection.size() == 0) {
			return new ArrayList<>(0);
		}
		// Only the first non-null element decides the source class, and the single strategy found
		// for it converts every element.
		Class clazzS = null;
		Iterator itr = collection.iterator();
		while (clazzS == null && itr.hasNext()) {
			Object s = itr.next();
			if (s != null)
				clazzS = Hibernate.getClass(s);
		}
		if (clazzS == null) {
			return new ArrayList<>(0);
		}
		AssembleStrategyFactory2.AssembleStrategyInfo assembleStrategyInfo = AssembleStrategyFactory2.get().getStrategy(clazzS, clazzD);
		// When no strategy is found the result is an empty list rather than null.
		if (assembleStrategyInfo.strategy == null) {
			return new ArrayList<>(0);
		}
		return assembleStrategyInfo.strategy.convert(assembleStrategyInfo.requireClazz, collection);
	}
	
}
