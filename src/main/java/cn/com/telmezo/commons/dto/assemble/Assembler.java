package cn.com.telmezo.commons.dto.assemble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Hibernate;

@Deprecated
public class Assembler {
	public static Assembler get() {
		return new Assembler();
	}
	
	public <S, D> D assemble(S src, Class<D> clazz) {
		if (src == null) {
			return null;
		}
		// Hibernate.getClass resolves a proxy to its entity class, so the strategy is looked up
		// for the real type.
		IAssembleStrategy<S, D> strategy = AssembleStrategyFactory.get().getStrategy(Hibernate.getClass(src), clazz);
		return strategy.convert(src);
	}
	
	public <D> List<D> assembleList(Collection collection, Class<D> clazz) {
		if (collection == null || collection.size() == 0) {
			return new ArrayList<>(0);
		}
		// The first non-null element's class, with any proxy resolved to its entity class, picks
		// one strategy for the whole collection. All-null input yields an empty list.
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
		IAssembleStrategy strategy = AssembleStrategyFactory.get().getStrategy(clazzS, clazz);
		return strategy.convert(collection);
	}
	
}
