/*
 * Looks up one region-specific SKU for an enterprise through the service behind the
 * omd.itemregionclient bean and returns the first row of the item_region array as a map. The query
 * filters on channel, region id and region item code under a fixed system session.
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

public class ItemRegionClient extends BaseClient {
	/**
	 * 获取SKU编码
	 * 
	 * @param entID
	 * @param channel
	 * @param regionID
	 * @param code
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> getItemRegionByCode(Long entID, String channel, Long regionID, String code,
			String... fields) throws Exception {
		ItemRegionClient client = (ItemRegionClient) SpringBeanFactory.getBean("omd.itemregionclient");
		String serviceURL = client.getRemoteURL();
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("订单中心");
		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "omd.goods.item.region.search");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));
		OmdParameter op = new OmdParameter();
		if (fields.length > 0) {
			op.setQueryFields(fields);
		}
		op.addFilter("channel_keyword", channel);
		op.addFilter("region_id", regionID);
		op.addFilter("region_item_code", code);
		JSONObject params = op.parseObject(false);
		try {
			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, params.toString());
			JSONArray array = response.getJSONArray("item_region");
			// Only the first match is returned. With none, the message names all four inputs: code
			// S1, enterprise 1001, channel web and region 7 fill slots 1 to 4 in that order, with
			// %d taking the two Long ids.
			if (array != null && array.size() > 0) {
				return array.getObject(0, Map.class);
			} else {
				throw new Exception(
						String.format("获取SKU【%1$s】在企业【%2$d】的渠道【%3$s】对应区域【%4$d】下不存在.", code, entID, channel, regionID));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// The not-found exception also lands here and is wrapped with this prefix, so callers
			// never see it bare.
			throw new Exception("获取SKU异常【" + e.getMessage() + "】");
		}

	}

}
