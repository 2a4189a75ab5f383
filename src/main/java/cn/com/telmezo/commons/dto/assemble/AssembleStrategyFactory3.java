/*
 * Keeps one shared registry recording, for each registered class, which source class and source
 * attribute feed each DTO attribute. The entries come from the class's AssembleConfigs annotation:
 * register fills them, and getAssembleSrcInfo later reads them. Both levels of the nested map are
 * concurrent maps, and each map is created under double-checked locking.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfig;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfigs;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssembleStrategyFactory3 {
	
	/**
	 * One configured source for a DTO attribute. Equality and hash use only className, so two
	 * entries naming the same class under one dtoAttr clash even when their srcAttr differs.
	 */
	public static class AssembleSrcInfo {
		public String className;
		public String dtoAttr;
		public String srcAttr;
		@Override
		public int hashCode() {
			return className.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof AssembleSrcInfo)) {
				return false;
			}
			AssembleSrcInfo other = (AssembleSrcInfo)obj;
			if (other.className == null || className == null) {
				return false;
			}
			return className.equals(other.className);
		}
	}
	
	/**
	 * Keys are the registered class, then the DTO attribute name; values are the sources
	 * configured for that attribute.
	 */
	private static final Map<Class, Map<String, List<AssembleSrcInfo>>> HOLDER = new ConcurrentHashMap<>(2000, 0.75F, 1000);

	private static final AssembleStrategyFactory3 factory = new AssembleStrategyFactory3();
	
	private AssembleStrategyFactory3() {
		
	}
	
	public static AssembleStrategyFactory3 get() {
		return factory;
	}
	
	/**
	 * Adds one entry per AssembleConfig. A class without the annotation still gets an empty map.
	 * Because entries persist, registering a configured class a second time throws on the
	 * duplicate check.
	 */
	public synchronized <S, D> AssembleStrategyFactory3 register(Class<?> clazz) {
		Map<String, List<AssembleSrcInfo>> map = HOLDER.get(clazz);
		if (map == null) {
			synchronized(HOLDER) {
				map = HOLDER.get(clazz);
				if (map == null) {
					map = new ConcurrentHashMap<>(2000, 0.75F, 1000);
					HOLDER.put(clazz, map);
				}
			}
		}
		AssembleConfigs assembleConfigsAnnotation = clazz.getAnnotation(AssembleConfigs.class);
		if (assembleConfigsAnnotation != null) {
			AssembleConfig[] assembleConfigList = assembleConfigsAnnotation.value();
			if (assembleConfigList != null && assembleConfigList.length > 0) {
				for (AssembleConfig assembleConfig : assembleConfigList) {
					String className = assembleConfig.className();
					String dtoAttr = assembleConfig.dtoAttr();
					String srcAttr = assembleConfig.srcAttr();
					
					// Throwing here aborts the loop midway, but entries added from earlier configs
					// of the same class stay registered.
					if (StringUtils.isEmpty(dtoAttr)) {
						throw new SystemException("dtoAttr不能为空");
					}
					// An empty srcAttr means the source attribute has the same name, e.g. dtoAttr
					// "name" with no srcAttr reads "name".
					if (StringUtils.isEmpty(srcAttr)) {
						srcAttr = dtoAttr;
					}
					if (StringUtils.isNotEmpty(dtoAttr)) {
						List<AssembleSrcInfo> assembleSrcInfos = map.get(dtoAttr);
						if (assembleSrcInfos == null) {
							synchronized(map) {
								assembleSrcInfos = map.get(dtoAttr);
								if (assembleSrcInfos == null) {
									assembleSrcInfos = new ArrayList<>();
									map.put(dtoAttr, assembleSrcInfos);
								}
							}
						}
						
						AssembleSrcInfo assembleSrcInfo = new AssembleSrcInfo();
						assembleSrcInfo.className = className;
						assembleSrcInfo.dtoAttr = dtoAttr;
						assembleSrcInfo.srcAttr = srcAttr;
						
						// contains relies on the className-only equals, so a second config naming
						// the same source class for this dtoAttr throws.
						if (assembleSrcInfos.contains(assembleSrcInfo)) {
							throw new SystemException("重复注册：type("+assembleSrcInfo.className+"), dtoAttr("+dtoAttr+"), srcAttr("+srcAttr+")");
						}
						
						assembleSrcInfos.add(assembleSrcInfo);
					}
				}
			}
		}
		return factory;
	}
	
	/**
	 * Returns the registered list itself. Throws when the class was never registered or when no
	 * config named this dtoAttr.
	 */
	public List<AssembleSrcInfo> getAssembleSrcInfo(Class clazz, String dtoAttr) {
		Map<String, List<AssembleSrcInfo>> map = HOLDER.get(clazz);
		if (map == null) {
			throw new SystemException("找不到DTO装配配置：type("+clazz.getName()+"), dtoAttr("+dtoAttr+")");
		}
		List<AssembleSrcInfo> assembleSrcInfos = map.get(dtoAttr);
		if (assembleSrcInfos == null) {
			throw new SystemException("找不到DTO装配配置：type("+clazz.getName()+"), dtoAttr("+dtoAttr+")");
		}
		return assembleSrcInfos;
	}
}
