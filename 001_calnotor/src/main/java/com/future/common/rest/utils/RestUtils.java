/*
 * Sends a text POST through a Jersey client and reads the reply as a given type, appending the
 * query parameters to the URL itself. The overload without a type reads the reply as a String.
 */
package com.future.common.rest.utils;

import com.sun.jersey.api.client.Client;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * 以 Jersey 客户端发送 REST 请求
 */
public class RestUtils {
	/**
	 * POST 请求，返回应答文本
	 */
	public static String doPost(String url, MultivaluedMap<String, String> params, String body) throws Exception {
		return doPost(url, params, body, String.class);
	}

	/**
	 * POST 请求：params 为已 URL 编码的查询参数（原样发送），body 为请求文本；应答按 type 读取
	 */
	public static <T> T doPost(String url, MultivaluedMap<String, String> params, String body, Class<T> type)
			throws Exception {
		StringBuilder uri = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			for (String value : entry.getValue()) {
				uri.append(sep).append(entry.getKey()).append('=').append(value);
				sep = '&';
			}
		}
		// A new client is made for each request and destroyed in finally, so nothing is shared
		// between calls.
		Client client = Client.create();
		try {
			return client.resource(new URI(uri.toString())).type(MediaType.TEXT_PLAIN + ";charset=UTF-8")
					.post(type, body);
		} finally {
			client.destroy();
		}
	}
}
