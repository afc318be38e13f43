/*
 * Posts through RestUtils and unwraps the platform's reply envelope, returning its data object or
 * failing with the raw reply text.
 */
package com.future.omni.client.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.future.common.rest.utils.RestUtils;
import com.calnotor.omd.common.language.ResponseCode;

import javax.ws.rs.core.MultivaluedMap;

/**
 * 调用开发平台服务，应答为 {"returncode":..,"data":..}
 */
public class OmdRestUtils {
	/**
	 * POST 请求，returncode 为 "0" 时返回 data；否则抛出异常，其信息为应答文本
	 */
	public static JSONObject doPost(String url, MultivaluedMap<String, String> params, String body) throws Exception {
		String answer = RestUtils.doPost(url, params, body);
		JSONObject response = null;
		try {
			// fastjson reports malformed text with a RuntimeException, and the reply itself
			// becomes the message so callers can show what the server said. An empty reply parses
			// to null and fails at the next check.
			response = JSON.parseObject(answer);
		} catch (RuntimeException e) {
			throw new Exception(answer);
		}
		if (response == null || !ResponseCode.SUCCESS.equals(response.getString("returncode"))) {
			throw new Exception(answer);
		}
		return response.getJSONObject("data");
	}
}
