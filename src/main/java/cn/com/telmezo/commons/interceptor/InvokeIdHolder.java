/*
 * Keeps per-thread invocation ids, one for each invoke level read from InvokeInfoHolder, so code
 * at any depth can read the id of its own level. enter stores a newly generated id under the
 * current level. exit removes that id and drops the thread's map once it is empty. set stores a
 * given id under a given level.
 */
package cn.com.telmezo.commons.interceptor;

import cn.com.telmezo.commons.core.util.StringUtils;
import cn.com.telmezo.commons.core.util.UUIDGenerator;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.HashMap;
import java.util.Map;

public class InvokeIdHolder {
	public static final ThreadLocal<Map<Integer,String>> INVOKE_ID_HOLDER = new ThreadLocal<Map<Integer,String>>() ;

	public static String getInvokeId(){
		Map<Integer,String> map = INVOKE_ID_HOLDER.get() ;
		if(map == null){
			return null ;
		}
		// With no map the thread never entered, so null is returned; with a map but no id for the
		// current level, it throws instead.
		String invokeId = map.get(InvokeInfoHolder.get()) ;
		if(StringUtils.isEmpty(invokeId)){
			throw new SystemException("未正确设置调用ID") ;
		}
		return invokeId ;
	}
	
	public static void enter(){
		Map<Integer,String> map = INVOKE_ID_HOLDER.get() ;
		if(map == null){
			map = new HashMap<Integer, String>() ;
			INVOKE_ID_HOLDER.set(map) ;
		}
		map.put(InvokeInfoHolder.get(), UUIDGenerator.generate(null)) ;
	}
	
	public static void exit(){
		Map<Integer,String> map = INVOKE_ID_HOLDER.get() ;
		if(map != null){
			map.remove(InvokeInfoHolder.get()) ;
			if(map.size() == 0){
				INVOKE_ID_HOLDER.remove();
			}
		}
	}
	
	public static void set(Integer invokeLevel,String invokeId){
		Map<Integer,String> map = INVOKE_ID_HOLDER.get() ;
		if(map == null){
			map = new HashMap<Integer, String>() ;
			INVOKE_ID_HOLDER.set(map) ;
		}
		map.put(invokeLevel, invokeId) ;
	}
	
}
