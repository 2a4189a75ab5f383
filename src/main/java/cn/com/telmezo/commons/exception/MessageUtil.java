/*
 * Resolves exception messages. When a Spring ApplicationContext is reachable, the key is looked up
 * in the current locale, with the locally formatted text as the fallback. Otherwise the text is
 * formatted with MessageFormat when parameters are given.
 */
package cn.com.telmezo.commons.exception;

import cn.com.telmezo.commons.spring.SpringServiceFactory;

import java.text.MessageFormat;
import org.springframework.context.i18n.LocaleContextHolder;

import org.springframework.context.ApplicationContext;

/**
 * 异常消息,有Spring的MessageSource时按key取消息,否则把文本本身填入参数
 */
public class MessageUtil {

	public static String getMessage(String keyOrText, Object... params) {
		if (keyOrText == null) {
			return null;
		}
		SpringServiceFactory factory = SpringServiceFactory.get();
		// A missing factory or context both lead to plain local formatting.
		ApplicationContext context = factory == null ? null : factory.getApplicationContext();
		if (context != null) {
			// The fallback is computed before the lookup, so MessageFormat runs even when the key
			// resolves.
			return context.getMessage(keyOrText, params, format(keyOrText, params), LocaleContextHolder.getLocale());
		}
		return format(keyOrText, params);
	}

	private static String format(String text, Object... params) {
		if (params == null || params.length == 0) {
			return text;
		}
		// Example: "limit {0}" with params [5] gives "limit 5"; single quotes in the text act as
		// MessageFormat escapes.
		return MessageFormat.format(text, params);
	}
}
