/*
 * Exercises ServiceMethodReflect, which resolves a "bean.method" name against the test context and
 * invokes that method with a JSON session string and a body. The tests check four things: the
 * method part matches regardless of case; service failures come back as response codes; the
 * list-parameter variant passes its prefix and files through; and unknown names and thrown
 * exceptions reach the caller.
 */
package com.calnotor.common.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.FileImportObject;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.omd.test.Item;
import com.calnotor.omd.test.OmdTestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ServiceMethodReflectTest extends OmdTestContext {
	private final ServiceMethodReflect reflect = new ServiceMethodReflect();
	private final String session = JSON.toJSONString(session(11));

	@Test
	public void dispatchesToTheBeanMethodWithTheSessionAndBody() throws Exception {
		ServiceResponse added = (ServiceResponse) reflect.executeClassMethod("test.item.ADD", session, "{\"code\":\"R1\"}");
		assertEquals("0", added.getReturncode());
		long iid = ((JSONObject) added.getData()).getLongValue("iid");

		ServiceResponse got = (ServiceResponse) reflect.executeClassMethod("test.item.get", session, "{\"iid\":" + iid + "}");
		assertEquals("R1", ((Item) ((JSONObject) got.getData()).get("item")).getCode());
		// A null session is reported as a 50001 response rather than thrown.
		assertEquals("50001", ((ServiceResponse) reflect.executeClassMethod("test.item.add", null, "{}")).getReturncode());

		List<FileImportObject> files = new ArrayList<FileImportObject>();
		files.add(new FileImportObject());
		files.get(0).setFilename("a.txt");
		// The list form receives the prefix and the file list, and the result here is "p:"
		// followed by the filename.
		assertEquals("p:a.txt", reflect.executeClassMethodForListParam("test.item.importFiles", session, "p", files));
	}

	@Test
	public void unknownMethodsAndThrownExceptionsReachTheCaller() throws Exception {
		try {
			reflect.executeClassMethodForListParam("test.item.importFiles", session, "p", Collections.emptyList());
			fail();
		} catch (ServiceException e) {
			assertEquals("no file", e.getMessage());
		}
		// Covers an unknown method on a known bean, an unknown bean, and a name with no bean part;
		// each error message names the call in 【】 brackets.
		for (String method : new String[] { "test.item.nothing", "no.such.add", "add" }) {
			try {
				reflect.executeClassMethod(method, session, "{}");
				fail(method);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("【" + method + "】"));
			}
		}
	}
}
