/*
 * Sends push-task requests to the remote service behind the bean named amp.ampclient, whose
 * getRemoteURL supplies the endpoint. Each method builds the same two URL parameters, then posts a
 * JSON body: a method name that picks the remote operation, and the session serialized to JSON and
 * URL-encoded. The methods differ in how they report failure. pushTask turns a post error into
 * false, and pushStateReset lets errors propagate and returns the raw reply text. The two search
 * methods turn post errors into a ServiceResponse instead of throwing.
 */
package com.calnotor.amp.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.entity.PushTaskBean;
import com.calnotor.omd.common.language.ResponseCode;
import com.future.common.rest.utils.RestUtils;
import com.future.omni.client.component.BaseClient;
import com.future.omni.client.utils.OmdRestUtils;
import com.calnotor.common.util.SpringBeanFactory;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLEncoder;

import javax.ws.rs.core.MultivaluedMap;

public class AmpClient extends BaseClient {

	/**
	 * 新增推送消息表任务
	 * 
	 * @param entID
	 * @param pushTaskBean
	 * @return
	 * @throws Exception
	 */
	public static boolean pushTask(Long entID, PushTaskBean pushTaskBean) throws Exception {
		// The bean is serialized with fastjson and handed to the String overload, so its fields
		// become the JSON keys of the body.
		String params = JSON.toJSONString(pushTaskBean);
		return pushTask(entID, params);
	}

	public static boolean pushTask(Long entID, String params) throws Exception {
		AmpClient client = (AmpClient) SpringBeanFactory.getBean("amp.ampclient");
		String serviceURL = client.getRemoteURL();

		// Tasks are posted under a fixed system identity, user id 1 with a fixed user name, and
		// carry only the caller's enterprise id.
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entID);
		session.setUser_id(1L);
		session.setUser_name("订单中心");

		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "amp.push.task.add");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));

		// Only the post is guarded, so bean lookup or encoding failures above still throw. The
		// reply body is ignored, so true means only that the post did not throw.
		try {
			OmdRestUtils.doPost(serviceURL, urlParams, params);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * @param session
	 * @param params
	 *            Json格式数据，消息表中的字段
	 * @return
	 * @throws Exception
	 */
	public static String pushStateReset(ServiceSession session, String params) throws Exception {
		AmpClient client = (AmpClient) SpringBeanFactory.getBean("amp.ampclient");
		String serviceURL = client.getRemoteURL();
		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();
		urlParams.add("method", "amp.push.task.reset");
		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));
		// This method uses RestUtils and has no catch, so errors reach the caller and the reply
		// comes back as a plain string.
		return RestUtils.doPost(serviceURL, urlParams, params, String.class);
	}

	/**
	 * 查询任务表数据
	 * 
	 * @param session
	 * @param paramjson
	 * @return
	 * @throws Exception
	 */
	public static ServiceResponse search(ServiceSession session, JSONObject paramjson) throws Exception {

		AmpClient client = (AmpClient) SpringBeanFactory.getBean("amp.ampclient");

		String serviceURL = client.getRemoteURL();

		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();

		urlParams.add("method", "amp.push.task.search");

		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));

		try {

			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, paramjson.toJSONString());

			return ServiceResponse.buildSuccess(response);

		} catch (Exception e) {
			// The remote error is read from the exception message. If that message parses as JSON
			// into a ServiceResponse, the object is returned unchanged, so the caller sees the
			// server's own code and text. A parse failure is swallowed.
			String exception = e.getMessage();
			try {
				ServiceResponse error = JSON.parseObject(exception, ServiceResponse.class);
				if (error != null) {
					return error;
				}
			} catch (Exception e1) {
			}
			// If the message is not a ServiceResponse, or there is none, a failure is built with
			// code 50000 and the raw message.
			return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, exception);
		}
	}

	/**
	 * 查询详情表数据
	 * 
	 * @param session
	 * @param paramjson
	 * @return
	 * @throws Exception
	 */
	public static ServiceResponse searchDetail(ServiceSession session, JSONObject paramjson) throws Exception {

		AmpClient client = (AmpClient) SpringBeanFactory.getBean("amp.ampclient");

		String serviceURL = client.getRemoteURL();

		MultivaluedMap<String, String> urlParams = new MultivaluedMapImpl();

		urlParams.add("method", "amp.push.task.searchDetail");

		urlParams.add("session", URLEncoder.encode(JSON.toJSONString(session), "UTF-8"));

		try {

			JSONObject response = OmdRestUtils.doPost(serviceURL, urlParams, paramjson.toJSONString());

			return ServiceResponse.buildSuccess(response);

		} catch (Exception e) {
			// Same error mapping as search: a message that parses into a ServiceResponse is
			// returned, and otherwise a failure is built from the raw message.
			String exception = e.getMessage();
			try {
				ServiceResponse error = JSON.parseObject(exception, ServiceResponse.class);
				if (error != null) {
					return error;
				}
			} catch (Exception e1) {
			}
			return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, exception);
		}
	}

}
