/*
 * Declares a bean contract whose onBeanAction turns a method name and fastjson parameters,
 * optionally with a session and ignore flag, into a map, beside a remote URL accessor.
 */
package com.calnotor.omd.common.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceSession;

import java.util.Map;

public interface AnnotationBeanService {

	public Map<String, Object> onBeanAction(String method, JSONObject param) throws Exception;
	
	public Map<String, Object> onBeanAction(ServiceSession session, String method, JSONObject param, boolean ignore) throws Exception;

	public String getRemoteURL();

	public void setRemoteURL(String remoteURL);

}
