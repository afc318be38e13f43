/*
 * Small helpers: an array lookup that trims entries, a JSON round trip without $ref markers, the
 * innermost exception message and a download header.
 */
package com.calnotor.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.core.HttpHeaders;

/**
 * 通用工具
 */
public class Utils {
	/**
	 * 数组中是否有 key；数组为 null 时为 false
	 */
	public static boolean stringArrayContainsKey(String[] array, String key, boolean ignoreCase) {
		// Entries are trimmed and a null entry never matches. key must not be null, since it is
		// the receiver of equals.
		for (int i = 0; array != null && i < array.length; i++) {
			String s = array[i] == null ? null : array[i].trim();
			if (ignoreCase ? key.equalsIgnoreCase(s) : key.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 转为不含循环引用标记（$ref）的 JSON 对象
	 */
	public static Object toNormalJSONObject(Object object) {
		// DisableCircularReferenceDetect writes an object met twice in full instead of as $ref,
		// and parsing back yields plain JSONObject and JSONArray values.
		return JSON.parse(JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect));
	}

	/**
	 * 最内层异常的信息
	 */
	public static String getLastExceptionMessage(Throwable ex) {
		Throwable last = ex;
		// The self-cause check stops at an exception that names itself as its cause. For
		// Exception("a", new IOException("b")) the answer is b.
		while (last.getCause() != null && last.getCause() != last) {
			last = last.getCause();
		}
		return last.getMessage() != null ? last.getMessage() : last.toString();
	}

	/**
	 * 下载文件的 Content-Disposition 头，文件名以 UTF-8 URL 编码
	 */
	public static String builderContentDispositionFileName(HttpHeaders headers, String filename)
			throws UnsupportedEncodingException {
		// URLEncoder writes spaces as +, so they are turned into %20. "my list.xls" then appears
		// as my%20list.xls in both the filename and the filename* forms.
		String name = URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
		return String.format("attachment; filename=\"%1$s\"; filename*=UTF-8''%1$s", name);
	}
}
