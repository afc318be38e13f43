/*
 * Builds the Spring context from calnotor-clients.xml and calls each remote-service client once
 * with fixed sample arguments, printing every answer to standard output. Most calls go through
 * static client methods. The region children lookup and the channel region action instead fetch
 * their client by bean name from SpringBeanFactory and call it as an instance. One ServiceSession,
 * for enterprise 1 and user 1, is shared by the AmpClient search, detail and reset calls, and
 * print writes each answer after a label.
 */
package com.calnotor.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.amp.client.AmpClient;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.omd.client.CategoryClient;
import com.calnotor.omd.client.EnterpriseClient;
import com.calnotor.omd.client.GoodsClient;
import com.calnotor.omd.client.ItemClient;
import com.calnotor.omd.client.ItemRegionClient;
import com.calnotor.omd.client.PayConvertClient;
import com.calnotor.omd.client.RegionClient;
import com.calnotor.omd.client.SheetSerialClient;
import com.calnotor.omd.common.entity.PushTaskBean;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.tag.client.RegionServiceClient;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：载入 calnotor-clients.xml，各客户端调用一次远程服务并输出结果
 */
public class ClientExample {
	public static void main(String[] args) throws Exception {
		// Try-with-resources closes the context after the last call, even when a call throws.
		// Every lookup runs inside it, because SpringBeanFactory.getBean answers null until a
		// context has handed itself over.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("calnotor-clients.xml")) {
			ServiceSession session = new ServiceSession();
			session.setEnt_id(1);
			session.setUser_id(1);
			session.setUser_name("example");
			print("category", CategoryClient.getCategoryByCode(1L, "online", "C01"));
			print("enterprise", EnterpriseClient.getEnterpriseByID(1L, "ent_id", "name"));
			print("dict", GoodsClient.getDictBeanByGroupCode(1L, "region,pay_type"));
			print("item", ItemClient.getItemByCode(1L, "online", "I001"));
			print("item region", ItemRegionClient.getItemRegionByCode(1L, "online", 1L, "SKU01"));
			print("pay code", PayConvertClient.getOfflinePayCode(1L, "offline", "alipay"));
			print("region", RegionClient.getRegionByCode(1L, "R01"));
			print("territory", RegionClient.getIsTerritoryByCode(1L, "310000"));
			// The lookup returns null if the XML defines no bean of that name, and the
			// cast-and-call then fails with a NullPointerException.
			print("children", ((RegionClient) SpringBeanFactory.getBean("omd.regionclient")).getchildrenByDid(1L, 3L));
			print("push task", AmpClient.pushTask(1L, new PushTaskBean()));
			print("push tasks", AmpClient.search(session, new JSONObject()));
			print("push details", AmpClient.searchDetail(session, new JSONObject()));
			print("push reset", AmpClient.pushStateReset(session, "{\"task_id\":1}"));
			print("sheet no", SheetSerialClient.getSheetno("SO", 4));
			print("channel region", ((RegionServiceClient) SpringBeanFactory.getBean("tag.regionserviceclient"))
					.onBeanAction("region", JSON.parseObject("{\"region_code\":\"R01\"}")));
		}
	}

	private static void print(String what, Object answer) {
		// Strings are printed as they are, so a returned code such as a pay code is not wrapped in
		// quotes; any other answer goes through JSON.toJSONString.
		System.out.println(what + ": " + (answer instanceof String ? answer : JSON.toJSONString(answer)));
	}
}
