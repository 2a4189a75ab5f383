/*
 * Resolves a message key through the Spring application context, using the current client's locale
 * when ClientInfoHolder has one and a null locale otherwise.
 */
package cn.com.telmezo.commons.i18n;

import cn.com.telmezo.commons.spring.SpringServiceFactory;
import cn.com.telmezo.commons.web.client.ClientInfoHolder;

import java.util.Locale;

public class I18NUtil {
	
	public static String getMessage(String key, Object... params) {
		Locale locale = null;
		if(ClientInfoHolder.get() != null) {
			locale = ClientInfoHolder.get().getLocale();
		}
		return SpringServiceFactory.get().getApplicationContext().getMessage(key, params, locale);
	}
	
	public static String getMessage(String key) {
		return getMessage(key, (Object[]) null);
	}
}
