/*
 * Maps a source platform's payment code to this system's payment code for a channel by searching
 * channel relations through the service behind the omd.payconvertclient bean. This lookup never
 * reports not found. When no relation row or no channel_value comes back, it returns the bean's
 * default code, and only failures in the post or in reading the reply throw.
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

public class PayConvertClient extends BaseClient {
	/**
	 * Fallback code that getOfflinePayCode returns; while it is unset, that fallback is null.
	 */
	private String defaultPayCode;

	public String getDefaultPayCode() {
		return defaultPayCode;
	}

	public void setDefaultPayCode(String defaultPayCode) {
		this.defaultPayCode = defaultPayCode;
	}

	/**
	 * 获取线下对账支付方式
	 * 
	 * @param entID
	 * @param channel
	 * @param platformCode
	 * @return 支付方式代码
	 * @throws Exception
	 */
	public static String getOfflinePayCode(Long entID, String channel, String platformCode) throws Exception {
		PayConvertClient client = (PayConvertClient) SpringBeanFactory.getBean("omd.payconvertclient");
		String serviceURL = client.getRemoteURL();

		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("订单中心");

		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "omd.dict.channelrelation.search");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));

		OmdParameter op = new OmdParameter();
		// Only channel_value is requested, since that single column is the result.
		op.setQueryFields(new String[] { "channel_value" });
		// 只查支付渠道
		op.addFilter("relation_type_code", "1");
		// 只查所给渠道（线下对账为 offline）
		op.addFilter("channel_keyword", channel);
		// 源平台
		op.addFilter("platform_value", platformCode);
		JSONObject params = op.parseObject(false);
		try {
			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, params.toString());
			JSONArray array = response.getJSONArray("channel_relation");
			if (array != null && array.size() > 0) {
				Map<String, Object> row = (Map<String, Object>) array.getObject(0, Map.class);
				// A row lacking the key falls back to the default. A present value is converted
				// with toString, so a numeric code comes back as text.
				return row.containsKey("channel_value") ? row.get("channel_value").toString()
						: client.getDefaultPayCode();

			} else {
				return client.getDefaultPayCode();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new Exception("获取SKU异常【" + e.getMessage() + "】");
		}

	}
}
