/*
 * Keeps two independent per-thread depth counters, the invoke level and the local invoke level,
 * under the same rules: the first increase sets 0, each further one adds 1, and a decrease at 0
 * removes the value. For example, three nested calls see 0, 1 and 2, and after unwinding the
 * thread holds no value. So isFirst and isFirstLocal are true both outside any call and in the
 * outermost one.
 */
package cn.com.telmezo.commons.interceptor;

/**
 * 调用信息
 */
public class InvokeInfoHolder {
	
	private static final ThreadLocal<Integer> invokeLevelThreadLocal = new ThreadLocal<Integer>();
	
	private static final ThreadLocal<Integer> localInvokeLevelThreadLocal = new ThreadLocal<Integer>();
	
	public static boolean isFirst(){
		Integer level = invokeLevelThreadLocal.get() ;
		return level == null || level == 0 ;
	}
	
	public static boolean isFirstLocal(){
		Integer level = localInvokeLevelThreadLocal.get() ;
		return level == null || level == 0 ;
	}
	
	public static Integer get(){
		return invokeLevelThreadLocal.get() ;
	}
	
	public static Integer getLocal(){
		return localInvokeLevelThreadLocal.get() ;
	}
	
	public static void set(Integer level){
		invokeLevelThreadLocal.set(level) ;
	}
	
	public static void increase(){
		Integer level = invokeLevelThreadLocal.get() ;
		if(level == null){
			invokeLevelThreadLocal.set(0) ;
		}else{
			invokeLevelThreadLocal.set(++level) ;
		}
	}
	
	public static void increaseLocal(){
		Integer level = localInvokeLevelThreadLocal.get() ;
		if(level == null){
			localInvokeLevelThreadLocal.set(0) ;
		}else{
			localInvokeLevelThreadLocal.set(++level) ;
		}
	}
	
	public static void decrease(){
		Integer level = invokeLevelThreadLocal.get() ;
		// Must follow a matching increase.
		if(level == 0){
			invokeLevelThreadLocal.remove() ;
		}else{
			invokeLevelThreadLocal.set(--level) ;
		}
	}
	
	public static void decreaseLocal(){
		Integer level = localInvokeLevelThreadLocal.get() ;
		if(level == 0){
			localInvokeLevelThreadLocal.remove() ;
		}else{
			localInvokeLevelThreadLocal.set(--level) ;
		}
	}
}
