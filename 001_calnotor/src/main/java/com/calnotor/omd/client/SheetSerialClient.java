/*
 * Requests a new document number from a remote serial service and returns the response text.
 * Today's date as yyMMdd becomes a URL path segment and also the prefix field. It is sent along
 * with the requested length and a fixed entid in a form-style body, while the session goes as an
 * encoded URL parameter.
 */
package com.calnotor.omd.client;

import com.alibaba.fastjson.JSON;
import com.calnotor.omd.common.entity.ServiceSession;
import com.future.common.rest.utils.RestUtils;
import com.future.omni.client.component.BaseClient;
import com.calnotor.common.util.SpringBeanFactory;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.ws.rs.core.MultivaluedMap;

public class SheetSerialClient extends BaseClient {
	
	/**
	 * 生成单据编号，以当天日期(yyMMdd)为前缀
	 * @param type 单据类型
	 * @param length 编号长度
	 * @return 生成单号
	 * @throws Exception
	 */
	public static String getSheetno(String type,int length) throws Exception {
		SheetSerialClient client=(SheetSerialClient)SpringBeanFactory.getBean("omni.sheetserialservice");
		String serviceURL=client.getRemoteURL();
		DateFormat df=new SimpleDateFormat("yyMMdd", Locale.CHINESE);
		// The prefix is always six digits: two each for year, month and day in the JVM's default
		// time zone.
		String prefix=df.format(new Date());
		// This keeps exactly one slash: a base ending in "serial" becomes "serial/<prefix>", and
		// one ending in "serial/" becomes "serial/<prefix>".
		if((serviceURL.endsWith("/"))==false) {
			serviceURL=String.format("%1$s/%2$s",serviceURL,prefix);
		}else {
			serviceURL=String.format("%1$s%2$s",serviceURL,prefix);
		}
		StringBuffer buffer=new StringBuffer();
		buffer.append(String.format("entid=%1$s", "1"));
		buffer.append(String.format("&prefix=%1$s", prefix));
		// The length is sent unchecked, so zero or negative values go to the service as written.
		buffer.append(String.format("&length=%1$s", Integer.toString(length)));
		try {
			MultivaluedMap<String,String> params=new MultivaluedMapImpl();
			ServiceSession session = new ServiceSession();
			// The session uses enterprise 0, while the body sends entid "1"; both are fixed
			// values.
			session.setEnt_id(0L);
			session.setUser_id(1L);
			session.setUser_name("单号请求");
			params.add("session",URLEncoder.encode(JSON.toJSONString(session),"UTF-8"));
			return RestUtils.doPost(serviceURL, params,buffer.toString());
		}catch(Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new Exception("生成单据编号异常.");
		}
	}
}
