/*
 * Declares the account operations, each given the caller's session: add, update, delete and
 * password change take the request as a raw JSON string, while get, search and count take an
 * already parsed fastjson condition object.
 */
package com.calnotor.amp.auth.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;

public interface AccountService {
	public ServiceResponse add(ServiceSession session, String jsonparam) throws Exception;

	public ServiceResponse update(ServiceSession session, String jsonparam) throws Exception;

	public ServiceResponse delete(ServiceSession session, String jsonparam) throws Exception;

	public ServiceResponse get(ServiceSession session, JSONObject jsonCond) throws Exception;

	public ServiceResponse search(ServiceSession session, JSONObject jsonCond) throws Exception;

	/**
	 * Unlike the other methods, count returns a bare number rather than a ServiceResponse.
	 */
	public long count(ServiceSession session, JSONObject jsonCond) throws Exception;

	public ServiceResponse changePassword(ServiceSession session, String jsonData) throws Exception;
}
