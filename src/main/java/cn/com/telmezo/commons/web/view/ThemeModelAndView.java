/*
 * Builds views whose names are prefixed with the current thread's theme from ThemeHolder. For
 * example, view "user/list" under theme "blue" becomes "blue/user/list". Constructors taking a
 * View object pass it through unchanged.
 */
package cn.com.telmezo.commons.web.view;

import cn.com.telmezo.commons.web.util.ThemeHolder;

import java.util.Map;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * 主题模型和视图
 *
 */
public class ThemeModelAndView extends ModelAndView {

	public ThemeModelAndView() {
		super();
	}
	
	public ThemeModelAndView(String viewName, Map<String, ?> model) {
		super(getModelAndViewFullPath(viewName), model);
	}
	
	public ThemeModelAndView(String viewName, String modelName, Object modelObject) {
		super(getModelAndViewFullPath(viewName), modelName, modelObject);
	}
	
	public ThemeModelAndView(String viewName) {
		super(getModelAndViewFullPath(viewName));
	}
	
	public ThemeModelAndView(View view, Map<String, ?> model) {
		super(view, model);
	}
	
	public ThemeModelAndView(View view, String modelName, Object modelObject) {
		super(view, modelName, modelObject);
	}
	
	public ThemeModelAndView(View view) {
		super(view);
	}
	
	@Override
	public void setViewName(String viewName) {
		// Unlike the constructors, this always inserts a slash between the theme and the name,
		// whatever either side already contains.
		super.setViewName(ThemeHolder.get() + "/" + viewName);
	}
	
	private static String getModelAndViewFullPath(String viewName) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(ThemeHolder.get());
		
		// A slash is added only when neither side supplies one: theme "default" with "index" gives
		// "default/index", and with "/index" it also gives "default/index".
		if (!ThemeHolder.get().endsWith("/") && !viewName.startsWith("/")) {
			sb.append("/");
		}
		
		sb.append(viewName);
		
		return sb.toString();
	}
	

}
