/*
 * Looks up one goods item by code within a channel for an enterprise through the service behind
 * the omd.itemclient bean. It returns the first row of the item array as a map. The session and
 * the channel-plus-code filter are built as in the category lookup; only the method name and reply
 * key differ.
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

public class ItemClient extends BaseClient {
	/**
	 * 获取商品编码
	 * 
	 * @param entID
	 * @param channel
	 * @param code
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> getItemByCode(Long entID, String channel, String code, String... fields)
			throws Exception {
		ItemClient client = (ItemClient) SpringBeanFactory.getBean("omd.itemclient");
		String serviceURL = client.getRemoteURL();
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("订单中心");
		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "omd.goods.item.search");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));
		OmdParameter op = new OmdParameter();
		if (fields.length > 0) {
			op.setQueryFields(fields);
		}
		op.addFilter("channel_keyword", channel);
		op.addFilter("code", code);
		JSONObject params = op.parseObject(false);
		try {
			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, params.toString());
			JSONArray array = response.getJSONArray("item");
			// Several matches still yield only the first row. No match, or a missing array, raises
			// a not-found message; for code I9, enterprise 1001 and channel web it reads
			// 获取商品【I9】在企业【1001】的渠道【web】下不存在.
			if (array != null && array.size() > 0) {
				return array.getObject(0, Map.class);
			} else {
				throw new Exception(String.format("获取商品【%1$s】在企业【%2$d】的渠道【%3$s】下不存在.", code, entID, channel));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// Every failure leaves as one exception with this prefix around the original message,
			// including the not-found case above.
			throw new Exception("获取商品异常【" + e.getMessage() + "】");
		}

	}

}
