/*
 * Forwards tag query parameters to the remote region search method
 * "omd.dict.channel.region.search". It uses a fixed sample session and the URL configured on this
 * bean itself, not a Spring lookup. The service response is printed, and the caller gets an empty
 * map.
 */
package com.calnotor.tag.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.common.rest.entity.UrlConfigBean;
import com.calnotor.omd.common.intf.AnnotationBeanService;
import com.future.omni.client.utils.OmdParameter;
import com.future.omni.client.utils.OmdRestUtils;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class RegionServiceClient extends UrlConfigBean implements AnnotationBeanService{

	/**
	 * The incoming params are loaded into an OmdParameter and serialized back to JSON as the
	 * request body. The tagname argument plays no part in the request.
	 */
	@SuppressWarnings("static-access")
	@Override
	public Map<String, Object> onBeanAction(String tagname, JSONObject params) throws Exception {	
		
		OmdParameter op=new OmdParameter();
		op.parseObject(params);		
		//设置session信息
 		ServiceSession session=new ServiceSession();
 		session.setEnt_id(0L);
 		session.setUser_id(0L);
 		session.setUser_name("示例用户");
 		//设置其他参数列表
 		MultivaluedMap<String,String> paraMap=new MultivaluedMapImpl();
 		paraMap.add("method","omd.dict.channel.region.search");
 		paraMap.add("session",URLEncoder.encode(JSON.toJSONString(session),"UTF-8"));
 		
 		String value=op.parseObject().toJSONString();	
 		// getRemoteURL is inherited from UrlConfigBean, so the address comes from this bean's own
 		// configuration.
 		JSONObject result=OmdRestUtils.doPost(getRemoteURL(), paraMap, value);
 		System.out.println(result);
 		// Whatever the service returns, callers receive a new empty mutable map.
 		return new HashMap<>();
	}

	/**
	 * This overload returns null for every input, so callers must handle null.
	 */
	@Override
	public Map<String, Object> onBeanAction(ServiceSession session, String serviceName, JSONObject qry_json, boolean ignore)
			throws Exception {
		return null;
	}
	
}
