/*
 * Holds a default locale read from a classpath properties file. It is configured through its
 * setters and then read through static methods. setLanguageSettingFile loads the file and
 * registers this instance as the static one, so it must run before any static call. The locale is
 * parsed on first use and cached, so the key setter only matters before then.
 */
package cn.com.telmezo.commons.i18n;

import cn.com.telmezo.commons.core.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * 国际化配置，从语言配置文件中读取默认语言，语言国别下标为"_"，比如zh_CN。
 */
public class I18nConfiguation {

	private static I18nConfiguation conf;
	
	private Locale defaultLanguage;
	private String languageSettingFile;
	private String defaultLanguageKey;
	private Properties props = new Properties();
	
	public void setLanguageSettingFile(String languageSettingFile) {
		this.languageSettingFile = languageSettingFile;
		conf = this;
		
		// An empty path falls back to config/i18n/language_setting.properties. A missing resource
		// leaves props empty, so the locale becomes zh_CN.
		InputStream is = I18nConfiguation.class.getClassLoader().getResourceAsStream(
				StringUtils.isEmpty(this.languageSettingFile) ? "config/i18n/language_setting.properties" : this.languageSettingFile);
		try {
			if(is != null) {
				props.load(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setDefaultLanguageKey(String defaultLanguageKey) {
		this.defaultLanguageKey = defaultLanguageKey;
	}
	
	private void initDefaultLanguage() {
		if(defaultLanguage == null) {
			String defaultLanguageString = props.getProperty(
							StringUtils.isEmpty(defaultLanguageKey) ? "default_language" : defaultLanguageKey, "zh_CN");
			// "zh_CN" becomes language zh with country CN. "en", or a trailing "en_", gives a
			// language-only locale built from the whole string.
			int index = defaultLanguageString.indexOf("_");
			if(index == -1 || index == defaultLanguageString.length() - 1) {
				defaultLanguage = new Locale(defaultLanguageString);
			} else {
				defaultLanguage = new Locale(defaultLanguageString.substring(0, index), defaultLanguageString.substring(index + 1));
			}
		}
	}
	
	public static boolean isDefaultLanguage(Locale locale) {
		conf.initDefaultLanguage();
		return conf.defaultLanguage.equals(locale);
	}
	
	public static Locale getDefaultLanguage() {
		conf.initDefaultLanguage();
		return conf.defaultLanguage;
	}
	
}
