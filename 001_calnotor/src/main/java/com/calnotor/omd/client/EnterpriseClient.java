/*
 * Fetches one enterprise record by its id from the service behind the omd.enterpriseclient bean
 * and returns the first row of the enterprise array as a map. The query filters on ent_id, and the
 * session uses that same id as its enterprise, with a fixed system user.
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

public class EnterpriseClient extends BaseClient {
	
	public static Map<String, Object> getEnterpriseByID(long entID, String... fields) throws Exception {
		EnterpriseClient client = (EnterpriseClient) SpringBeanFactory.getBean("omd.enterpriseclient");
		String serviceURL = client.getRemoteURL();
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("主数据中心");
		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "tenant.enterprise.search");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));
		OmdParameter op = new OmdParameter();
		// An empty fields array skips setQueryFields, leaving the default field selection.
		if (fields.length > 0) {
			op.setQueryFields(fields);
		}
		op.addFilter("ent_id", entID);
		JSONObject params = op.parseObject(false);
		try {
			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, params.toString());
			JSONArray array = response.getJSONArray("enterprise");
			if (array != null && array.size() > 0) {
				return array.getObject(0, Map.class);
			} else {
				// Long.toString fills the %1$s slot, so id 42 gives a message naming 【42】. This
				// exception is caught below and wrapped once more with the outer prefix.
				throw new Exception(String.format("获取企业ID【%1$s】不存在.", Long.toString(entID)));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new Exception("获取企业ID异常【" + e.getMessage() + "】");
		}
	}
}
