/*
 * Tracks, per thread, a stack of required target class names for each call level, with the level
 * taken from InvokeInfoHolder. requireType pushes onto the level below the current one (key
 * level+1, or 0 when no level is set), while requireTypeOnThisLevel pushes onto the current level
 * (or the null key). get and getOnNextLevel load the top name of the current or next level. remove
 * and removeNextLevel pop those same stacks, and removeAll drops the thread's whole state.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.interceptor.InvokeInfoHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssembleTypeHolder {
	
	/**
	 * Keys are call levels, plus a null key for calls made with no level; the last element of each
	 * list is the active type.
	 */
	private static final ThreadLocal<Map<Integer, List<String>>> HOLDER = new ThreadLocal<>();

	public static Class get(){
		if (HOLDER.get() == null) {
			return null;
		}

		List<String> ls = null;
		// With no level set this reads the null key written by requireTypeOnThisLevel, not key 0
		// used by requireType.
		if (InvokeInfoHolder.get() == null) {
			ls = HOLDER.get().get(null);
		} else {
			ls = HOLDER.get().get(InvokeInfoHolder.get());
		}

		if (ls == null || ls.size() == 0) {
			return null;
		} else {
			// A name that cannot be loaded is logged together with the whole level map and then
			// treated as no type.
			try {
				return Class.forName(ls.get(ls.size() - 1));
			} catch (ClassNotFoundException e) {
				System.out.println("========================================================================");
				System.out.println("【get】调用层次信息："+HOLDER.get()+", 当前调用层次："+InvokeInfoHolder.get());
				System.out.println("========================================================================");
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public static Class getOnNextLevel() {
		if (HOLDER.get() == null) {
			return null;
		}
		List<String> ls = null;
		if (InvokeInfoHolder.get() == null) {
			ls = HOLDER.get().get(0);
		} else {
			// Example: at level 2, a type pushed by requireType sits under key 3 and is found
			// here.
			ls = HOLDER.get().get(InvokeInfoHolder.get() + 1);
		}

		if (ls == null || ls.size() == 0) {
			return null;
		} else {
			try {
				return Class.forName(ls.get(ls.size() - 1));
			} catch (ClassNotFoundException e) {
				System.out.println("========================================================================");
				System.out.println("【getOnNextLevel】调用层次信息："+HOLDER.get()+", 当前调用层次："+InvokeInfoHolder.get());
				System.out.println("========================================================================");
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public static void requireType(String clazzName) {
		Map<Integer, List<String>> map = HOLDER.get();
		if (map == null) {
			map = new HashMap<>();
			HOLDER.set(map);
		}

		Integer level = InvokeInfoHolder.get();
		if (level == null) {
			List<String> ls = map.get(0);
			if (ls == null) {
				ls = new ArrayList<>();
				map.put(0, ls);
			}
			ls.add(clazzName);
		} else {
			List<String> ls = map.get(level + 1);
			if (ls == null) {
				ls = new ArrayList<>();
				map.put(level + 1, ls);
			}
			ls.add(clazzName);
		}
	}
	
	public static void requireType(Class clazz) {
		requireType(clazz.getName());
	}
	
	public static void requireTypeOnThisLevel(Class clazz){
		requireTypeOnThisLevel(clazz.getName());
	}
	
	public static void requireTypeOnThisLevel(String clazzName){
		Map<Integer, List<String>> map = HOLDER.get();
		if (map == null) {
			map = new HashMap<>();
			HOLDER.set(map);
		}

		Integer level = InvokeInfoHolder.get();
		if (level == null) {
			List<String> ls = map.get(null);
			if (ls == null) {
				ls = new ArrayList<>();
				map.put(null, ls);
			}
			ls.add(clazzName);
		} else {
			List<String> ls = map.get(level);
			if (ls == null) {
				ls = new ArrayList<>();
				map.put(level, ls);
			}
			ls.add(clazzName);
		}
	}
	
	/**
	 * Pops the top of the current level, using the null key when no level is set; an empty or
	 * absent stack is left alone.
	 */
	public static void remove(){
		Map<Integer, List<String>> map = HOLDER.get();
		if (map != null) {
			List<String> ls = map.get(InvokeInfoHolder.get());
			if (ls != null && ls.size() > 0) {
				ls.remove(ls.size() - 1);
			}
		}
	}
	
	public static void removeAll(){
		// Because the state lives in a ThreadLocal, anything not removed here stays with the
		// thread for its next use.
		HOLDER.remove();
	}

	/**
	 * 删除下一级请求的值
	 */
	public static void removeNextLevel() {
		Map<Integer, List<String>> map = HOLDER.get();
		if (map != null) {
			Integer level = InvokeInfoHolder.get();
			// Uses the same keys as requireType (0 without a level, level+1 otherwise), so each
			// call undoes one such push.
			if (level == null) {
				level = 0;
			} else {
				level += 1;
			}
			List<String> ls = map.get(level);
			if (ls != null && ls.size() > 0) {
				ls.remove(ls.size() - 1);
			}
		}
	}
}
