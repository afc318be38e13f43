/*
 * Fetches data-dictionary entries for one or more group codes from the service behind the
 * omd.goodsClient bean. It returns every row of the dict array as a list of string maps. The
 * session carries only the enterprise id, with no user id or name set, which differs from the
 * sibling lookups.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class GoodsClient extends BaseClient{	
	/**
	 * 根据数据字典组编号获取字典数据
	 *  @param entID
	 *  @param groupCodes : 字典组编号，支持多组编号同时传入，采用“,”分割
	 *  @param fields 
	 *  @throws Exception
	 */
	public static List<Map<String,String>> getDictBeanByGroupCode(Long entID,String groupCodes, String... fields) throws Exception {
		GoodsClient client = (GoodsClient) SpringBeanFactory.getBean("omd.goodsClient");
		String serviceURL = client.getRemoteURL();
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		MultivaluedMap<String,String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method","omd.dict.getbymultidictgroupcode");
		urlParams.add("session",URLEncoder.encode(JSON.toJSONString(session),"UTF-8"));
		OmdParameter op = new OmdParameter();
		if(fields.length > 0) {
			op.setQueryFields(fields);
		}
		// The comma-separated codes go through unchanged as one filter value, such as "A,B"; the
		// code does not split them.
		op.addFilter("dict_group_code",groupCodes);
		JSONObject params = op.parseObject(false);
		try {
			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, params.toString());
			JSONArray array = response.getJSONArray("dict");
			if(array == null || array.size() <= 0) {
				throw new Exception(String.format("获取字典数据不存在."));
			}
			List<Map<String,String>> result = new ArrayList<Map<String,String>>();
			for(int i = 0;i < array.size();i++) {
				// Each element is cast without checking its entry types, and the list keeps the
				// reply's order. An empty or missing array throws above, and the catch rewraps
				// that exception like any post failure.
				Map<String,String> tmp = (Map<String, String>) array.get(i);
				result.add(tmp);
			}
			return result; 
		}catch(Exception e) {
			e.printStackTrace();
			throw new Exception("获取字典数据异常.【"+e.getMessage()+"】");
		}
	}

}
