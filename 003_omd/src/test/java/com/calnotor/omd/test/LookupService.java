package com.calnotor.omd.test;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.rest.entity.UrlConfigBean;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.intf.AnnotationBeanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The AnnotationBeanService that Item's @RefCheck names: answers a label for the queried code. */
public class LookupService extends UrlConfigBean implements AnnotationBeanService {
	/** The queried codes, one per call. */
	public final List<String> calls = new ArrayList<String>();
	/** When set, the lookup finds no data. */
	public boolean empty;

	@Override
	public Map<String, Object> onBeanAction(String method, JSONObject param) {
		return null;
	}

	@Override
	public Map<String, Object> onBeanAction(ServiceSession session, String method, JSONObject param, boolean ignore) {
		calls.add(param.getString("code"));
		if (empty) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("label", method + ":" + param.getString("code"));
		return map;
	}
}
