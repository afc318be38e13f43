/*
 * Collects result fields and search conditions and converts them to and from the JSON object sent
 * to the platform services. parseObject(boolean) writes "fields" first as a comma list, then the
 * conditions in the order they were added. parseObject(JSONObject) does the reverse, splitting
 * "fields" and taking every other key as a condition.
 */
package com.future.omni.client.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 开发平台服务的请求参数：fields 为结果字段（逗号分隔），其他键为检索条件
 */
public class OmdParameter {
	private String[] fields;

	/**
	 * LinkedHashMap keeps insertion order, and the JSONObject built with true keeps it too; adding
	 * the same key again replaces its value.
	 */
	private Map<String, Object> filters = new LinkedHashMap<String, Object>();

	/**
	 * 设置结果字段
	 */
	public void setQueryFields(String[] fields) {
		this.fields = fields;
	}

	/**
	 * 增加检索条件
	 */
	public void addFilter(String key, Object value) {
		filters.put(key, value);
	}

	/**
	 * 请求参数的 JSON 对象
	 * 
	 * @param withEmpty
	 *            为 false 时不含值为 null 或空串的条件
	 */
	public JSONObject parseObject(boolean withEmpty) {
		JSONObject json = new JSONObject(true);
		if (fields != null && fields.length > 0) {
			json.put("fields", StringUtils.arrayToCommaDelimitedString(fields));
		}
		for (Map.Entry<String, Object> entry : filters.entrySet()) {
			// StringUtils.isEmpty is true for null and "", so with withEmpty false, the conditions
			// {ent_id=1, code=""} and the fields {code,name} yield
			// {"fields":"code,name","ent_id":1}.
			if (withEmpty || !StringUtils.isEmpty(entry.getValue())) {
				json.put(entry.getKey(), entry.getValue());
			}
		}
		return json;
	}

	/**
	 * 请求参数的 JSON 对象，含全部条件
	 */
	public JSONObject parseObject() {
		return parseObject(true);
	}

	/**
	 * 从请求参数的 JSON 对象读入结果字段及检索条件
	 */
	public void parseObject(JSONObject params) {
		for (String key : params.keySet()) {
			if ("fields".equals(key)) {
				// The split does not trim, so "code, name" gives " name" with a leading space.
				fields = StringUtils.commaDelimitedListToStringArray(params.getString(key));
			} else {
				filters.put(key, params.get(key));
			}
		}
	}
}
