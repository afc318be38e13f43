/*
 * Looks up region dictionary entries on a remote OMD service over REST. Each method gets the
 * service URL from the Spring bean "omd.regionclient" and builds a session with the caller's
 * enterprise id and a fixed user. It sends the remote method name and the encoded session as URL
 * parameters, and posts a filter JSON built by OmdParameter. The two code lookups differ only in
 * the dictionary group filter and return the first match as a map. The children lookup returns the
 * raw response, and all failures are printed, then rethrown wrapped.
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

public class RegionClient extends BaseClient {
	
    /**
     * 根据编码获取区域信息
     */
    public static Map<String,Object> getRegionByCode(Long entID,String code,String... fields) throws Exception {
        //获取地址
    	RegionClient client=(RegionClient)SpringBeanFactory.getBean("omd.regionclient");
        // The static methods have no instance, so the URL comes from the Spring-managed bean,
        // whose configuration supplies the remote address.
        String serviceURL=client.getRemoteURL();
        //设置session信息
		ServiceSession session=new ServiceSession();
		session.setEnt_id(entID);
		// Every request runs under user id 1 with a fixed user name; only the enterprise id varies
		// per call.
		session.setUser_id(1L);
		session.setUser_name("订单中心");
		//设置其他参数列表
		MultivaluedMap<String,String> urlParams=new MultivaluedMapImpl();
		urlParams.add("method","omd.dict.search");
		// The session travels as a URL parameter, so it is serialized to JSON and then URL-encoded
		// as UTF-8.
		urlParams.add("session",URLEncoder.encode(JSON.toJSONString(session),"UTF-8"));
		OmdParameter op=new OmdParameter();		
		// A call with no field names passes an empty array, so the query field list is left as
		// OmdParameter builds it by default.
		if(fields.length>0) {
			op.setQueryFields(fields);
		}
		op.addFilter("dict_group_code", "region");
		op.addFilter("code", code);
		JSONObject params=op.parseObject(false);
        try {
        	JSONObject response=OmdRestUtils.doPost(serviceURL,urlParams,params.toString());
        	//解析返回信息
        	JSONArray array=response.getJSONArray("dict");
        	// A response with no "dict" key and one with an empty array are both treated as "code
        	// not found".
        	if(array==null || array.size()<=0) {
        		throw new Exception(String.format("获取区域编号【%1$s】在企业【%2$d】下不存在.", code,entID));
        	}
        	// Only the first entry is returned even if several match, converted to a Map by
        	// fastjson.
        	return array.getObject(0, Map.class);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw new Exception("获取区域编号异常."+"【"+e.getMessage()+"】");
        }
    }
    
    /**
     * 根据行政编码获取区域信息
     */
	public static Map<String,Object> getIsTerritoryByCode(Long entID,String code,String... fields) throws Exception {
        //获取地址
    	RegionClient client=(RegionClient)SpringBeanFactory.getBean("omd.regionclient");
        String serviceURL=client.getRemoteURL();
        //设置session信息
 		ServiceSession session=new ServiceSession();
 		session.setEnt_id(entID);
 		session.setUser_id(1L);
 		session.setUser_name("订单中心");
 		//设置其他参数列表
 		MultivaluedMap<String,String> urlParams=new MultivaluedMapImpl();
 		urlParams.add("method","omd.dict.search");
 		urlParams.add("session",URLEncoder.encode(JSON.toJSONString(session),"UTF-8"));
 		OmdParameter op=new OmdParameter();		
 		if(fields.length>0) {
 			op.setQueryFields(fields);
 		}
 		// Same request as getRegionByCode except that entries are taken from the "admin_region"
 		// dictionary group.
 		op.addFilter("dict_group_code", "admin_region");
 		op.addFilter("code", code);
 		JSONObject params=op.parseObject(false);
         try {
         	JSONObject response=OmdRestUtils.doPost(serviceURL,urlParams,params.toString());
         	//解析返回信息
         	JSONArray array=response.getJSONArray("dict");
         	if(array==null || array.size()<=0) {
         		throw new Exception(String.format("获取区域编号【%1$s】在企业【%2$d】下不存在.", code,entID));
         	}
         	return array.getObject(0, Map.class);
         } catch (Exception e) {
             System.out.println(e.getMessage());
             e.printStackTrace();
             throw new Exception("获取区域编号异常."+"【"+e.getMessage()+"】");
         }
	}
	
	/**
     * 根据did获取下级区域
     */
	public JSONObject getchildrenByDid(Long entID,Long did,String... fields) throws Exception {
        //获取地址
    	RegionClient client=(RegionClient)SpringBeanFactory.getBean("omd.regionclient");
        // Although this is an instance method, the URL still comes from the Spring bean, not from
        // this object.
        String serviceURL=client.getRemoteURL();
        //设置session信息
		ServiceSession session=new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("订单中心");
		//设置其他参数列表
		MultivaluedMap<String,String> urlParams=new MultivaluedMapImpl();
		// A different remote method is called, and the only filter is the parent did, with no
		// dictionary group.
		urlParams.add("method","omd.dict.getchildren");
		urlParams.add("session",URLEncoder.encode(JSON.toJSONString(session),"UTF-8"));
		OmdParameter op=new OmdParameter();		
		if(fields.length>0) {
			op.setQueryFields(fields);
		}
		op.addFilter("did", did);
		JSONObject params=op.parseObject(false);
        try {
        	// The response is returned unparsed with no emptiness check, so an empty result
        	// reaches the caller as-is.
        	return OmdRestUtils.doPost(serviceURL,urlParams,params.toString());
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw new Exception("获取区域编号异常."+"【"+e.getMessage()+"】");
        }
	}
	
}
