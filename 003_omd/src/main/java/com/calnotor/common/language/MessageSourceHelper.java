/*
 * Looks up a message text by key in the messages bundle for a language, returning the key itself
 * when no text is found.
 */
package com.calnotor.common.language;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 语言资源：com/calnotor/common/language/messages*.properties
 */
public class MessageSourceHelper {
	private static final String BUNDLE = "com.calnotor.common.language.messages";

	/**
	 * 取 key 在语言 lang（如 zh_CN，可为空）下的文字，没有时返回 key 本身
	 */
	public static String getMessage(String key, String lang) {
		if (key == null) {
			return null;
		}
		try {
			// zh_CN becomes the tag zh-CN, and a null language uses the root bundle. A missing
			// bundle or key throws MissingResourceException, which is turned into the key below.
			Locale locale = lang == null ? Locale.ROOT : Locale.forLanguageTag(lang.replace('_', '-'));
			return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
