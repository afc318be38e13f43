/*
 * Tests the clients wired by calnotor-clients.xml against RemoteServicesStandIn, started once per
 * class on a free port. start points the system property remote.url at that port before building
 * the context, and stop closes the context and then the server. All tests share that one context,
 * so a bean whose URL a test swaps must be put back. failure turns an expected exception into its
 * message for comparison.
 */
package com.calnotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.stubs.RemoteServicesStandIn;
import com.calnotor.tag.client.RegionServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The clients as calnotor-clients.xml wires them, against the remote-services stand-in on a free port.
 */
public class ClientsTest {
	private static RemoteServicesStandIn standIn;
	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new RemoteServicesStandIn();
		// start(0) asks for any free port and returns the one it got. The property is set before
		// the context is created, so wiring that reads remote.url sees it.
		System.setProperty("remote.url", "http://127.0.0.1:" + standIn.start(0));
		context = new ClassPathXmlApplicationContext("calnotor-clients.xml");
	}

	@AfterClass
	public static void stop() {
		context.close();
		standIn.stop();
	}

	/**
	 * Returns the message of the exception the call throws. If the call returns normally, fail()
	 * ends the test, so the trailing return null only satisfies the compiler.
	 */
	private static String failure(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (Exception e) {
			return e.getMessage();
		}
		fail();
		return null;
	}

	private static ServiceSession session(long entId) {
		ServiceSession session = new ServiceSession();
		session.setEnt_id(entId);
		return session;
	}

	@Test
	public void categoryByCodeWithinTheEnterprise() throws Exception {
		assertEquals("Fruit", CategoryClient.getCategoryByCode(1L, "online", "C01").get("name"));
		// With the field "name" only that field comes back, and enterprise 2 holds a different
		// category under the same code C01.
		assertEquals("{\"name\":\"Tools\"}", CategoryClient.getCategoryByCode(2L, "online", "C01", "name").toString());
		// The message nests the service's own text inside the client's, each part in 【】 brackets.
		assertEquals("获取类别编号异常【获取类别编号【C09】在企业【1】的渠道【online】下不存在.】",
				failure(() -> CategoryClient.getCategoryByCode(1L, "online", "C09")));
	}

	@Test
	public void enterpriseAndDictGroups() throws Exception {
		assertEquals("{\"name\":\"Second Shop\"}", EnterpriseClient.getEnterpriseByID(2L, "name").toString());
		// The comma-separated groups region and pay_type come back as one list, R01 and R02
		// followed by CASH.
		assertEquals("[{\"code\":\"R01\"}, {\"code\":\"R02\"}, {\"code\":\"CASH\"}]",
				GoodsClient.getDictBeanByGroupCode(1L, "region,pay_type", "code").toString());
		assertEquals("获取字典数据异常.【获取字典数据不存在.】", failure(() -> GoodsClient.getDictBeanByGroupCode(1L, "none")));
	}

	@Test
	public void itemAndItemRegion() throws Exception {
		assertEquals("Apple", ItemClient.getItemByCode(1L, "online", "I001").get("name"));
		assertEquals(6.0, ((Number) ItemRegionClient.getItemRegionByCode(1L, "online", 2L, "SKU01").get("price")).doubleValue(), 0);
		// With 3 as the third argument there is no entry for SKU01, so the client throws with a
		// message starting 获取SKU异常.
		assertTrue(failure(() -> ItemRegionClient.getItemRegionByCode(1L, "online", 3L, "SKU01")).startsWith("获取SKU异常"));
	}

	@Test
	public void offlinePayCodeFallsBackToTheDefault() throws Exception {
		// wechat maps to WX in channel offline and to WXS in channel shop, while the unmapped
		// unionpay falls back to CASH.
		assertEquals("WX", PayConvertClient.getOfflinePayCode(1L, "offline", "wechat"));
		assertEquals("WXS", PayConvertClient.getOfflinePayCode(1L, "shop", "wechat"));
		assertEquals("CASH", PayConvertClient.getOfflinePayCode(1L, "offline", "unionpay"));
	}

	@Test
	public void regionsTerritoriesAndChildren() throws Exception {
		assertEquals("West", RegionClient.getRegionByCode(1L, "R02").get("name"));
		assertEquals("Shanghai", RegionClient.getIsTerritoryByCode(1L, "310000").get("name"));
		// R01 is a region code but not a territory code, so the territory lookup fails.
		assertTrue(failure(() -> RegionClient.getIsTerritoryByCode(1L, "R01")).startsWith("获取区域编号异常."));
		RegionClient client = (RegionClient) SpringBeanFactory.getBean("omd.regionclient");
		// The instance method returns the children of id 3 under the key "dict", narrowed here to
		// the code field.
		assertEquals("{\"dict\":[{\"code\":\"310100\"},{\"code\":\"310200\"}]}", client.getchildrenByDid(1L, 3L, "code").toJSONString());
	}

	@Test
	public void pushTasksAreAddedSearchedAndReset() throws Exception {
		assertTrue(AmpClient.pushTask(7L, new PushTaskBean()));
		ServiceResponse found = AmpClient.search(session(7), JSON.parseObject("{\"push_state\":\"0\"}"));
		assertEquals("0", found.getReturncode());
		assertEquals(1, ((JSONObject) found.getData()).getJSONArray("push_task").size());
		// After the one task pushed for enterprise 7, the reset answers a count of 1.
		assertTrue(AmpClient.pushStateReset(session(7), "{}").contains("\"count\":1"));
		found = AmpClient.searchDetail(session(1), JSON.parseObject("{\"task_id\":1}"));
		assertEquals("sent", ((JSONObject) found.getData()).getJSONArray("push_task_detail").getJSONObject(0).get("message"));

		// the server's own failure, then no server at all
		assertEquals("50001", AmpClient.search(null, new JSONObject()).getReturncode());
		AmpClient client = (AmpClient) SpringBeanFactory.getBean("amp.ampclient");
		String url = client.getRemoteURL();
		// Port 1 has no listener, so pushTask answers false and searchDetail answers 50000 rather
		// than throwing. The original URL is restored in finally because the bean comes from the
		// context the other tests share.
		client.setRemoteURL("http://127.0.0.1:1/rest");
		try {
			assertFalse(AmpClient.pushTask(7L, new PushTaskBean()));
			assertEquals("50000", AmpClient.searchDetail(session(1), new JSONObject()).getReturncode());
		} finally {
			client.setRemoteURL(url);
		}
	}

	@Test
	public void sheetNumbersCarryTodaysPrefix() throws Exception {
		String first = SheetSerialClient.getSheetno("SO", 4);
		String second = SheetSerialClient.getSheetno("SO", 4);
		// The expected number is today's date as yyMMdd followed by four digits, matching the
		// length 4 passed in. Two numbers drawn in a row must differ.
		String prefix = new SimpleDateFormat("yyMMdd").format(new Date());
		assertTrue(first, first.matches(prefix + "\\d{4}"));
		assertTrue(second, second.matches(prefix + "\\d{4}"));
		assertNotEquals(first, second);
	}

	@Test
	public void regionServiceClientSendsTheParamsOn() throws Exception {
		RegionServiceClient client = (RegionServiceClient) SpringBeanFactory.getBean("tag.regionserviceclient");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The result shows up in printed output, not in the returned value, so standard output is
		// swapped for a UTF-8 buffer and put back in finally even when the assertion fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertTrue(client.onBeanAction("region", JSON.parseObject("{\"region_code\":\"R01\",\"fields\":\"name\"}")).isEmpty());
		} finally {
			System.setOut(out);
		}
		// trim drops any trailing line break from the printed text.
		assertEquals("{\"channel_region\":[{\"name\":\"East online\"}]}", printed.toString("UTF-8").trim());
	}
}
