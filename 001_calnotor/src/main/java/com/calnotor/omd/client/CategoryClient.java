/*
 * Looks up one goods category by code within a channel for an enterprise and returns the first
 * matching row as a map. It posts a search to the service behind the omd.categoryclient bean under
 * a fixed system session, and the query filters on channel and code.
 */
package com.calnotor.omd.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceSession;
import com.future.omni.client.component.BaseClient;
import com.future.omni.client.utils.OmdParameter;
import com.future.omni.client.utils.OmdRestUtils;
import com.calnotor.common.util.SpringBeanFactory;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLEncoder;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class CategoryClient extends BaseClient {
	/**
	 * 获取类别编码
	 * 
	 * @param entID
	 * @param channel
	 * @param code
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> getCategoryByCode(Long entID, String channel, String code, String... fields)
			throws Exception {
		CategoryClient client = (CategoryClient) SpringBeanFactory.getBean("omd.categoryclient");
		String serviceURL = client.getRemoteURL();
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("订单中心");
		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "omd.goods.cat.search");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));
		OmdParameter op = new OmdParameter();
		// With no fields given, the query field list is left as OmdParameter builds it by default.
		if (fields.length > 0) {
			op.setQueryFields(fields);
		}
		op.addFilter("channel_keyword", channel);
		op.addFilter("code", code);
		JSONObject params = op.parseObject(false);
		try {
			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, params.toString());
			JSONArray array = response.getJSONArray("category");
			// Only the first row is returned even when several match. An absent or empty category
			// array counts as not found.
			if (array != null && array.size() > 0) {
				return array.getObject(0, Map.class);
			} else {
				throw new Exception(String.format("获取类别编号【%1$s】在企业【%2$d】的渠道【%3$s】下不存在.", code, entID, channel));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// The not-found exception is thrown inside the try, so it is caught here and wrapped
			// again. Callers always get this outer prefix around the inner text.
			throw new Exception("获取类别编号异常【" + e.getMessage() + "】");
		}

	}
}
