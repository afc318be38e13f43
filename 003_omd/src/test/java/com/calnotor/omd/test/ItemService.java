/*
 * Generic service over Item with two extra entry points: an import that returns the param and the
 * first file name, and a check that validates code and details.item in the request.
 */
package com.calnotor.omd.test;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.FileImportObject;
import com.calnotor.omd.common.component.BasicComponentService;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;

import java.util.List;

/** The generic service over Item, with an import method and the request check. */
public class ItemService extends BasicComponentService<Item> {
	public String importFiles(ServiceSession session, String param, List<FileImportObject> files) throws Exception {
		// An empty file list fails with code 50003 before index 0 is read.
		if (files.isEmpty()) {
			throw new ServiceException("50003", "no file");
		}
		return param + ":" + files.get(0).getFilename();
	}

	public JSONObject check(ServiceSession session, String param) throws Exception {
		return validateRequestParam(session, param, "code", "details.item");
	}
}
