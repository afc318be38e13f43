/*
 * Declares sign-in, sign-out and state-check calls, each taking the caller's session and a JSON
 * string.
 */
package com.calnotor.amp.auth.intf;

import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;

public interface AuthenticationService {

	public ServiceResponse signIn(ServiceSession session, String jsonData) throws Exception;

	public ServiceResponse signOut(ServiceSession session, String jsonData) throws Exception;

	public ServiceResponse checkState(ServiceSession session, String jsonData) throws Exception;

	/**
	 * Same signature as AccountService.changePassword, so one class implementing both needs only
	 * one method.
	 */
	public ServiceResponse changePassword(ServiceSession session, String jsonData) throws Exception;
}
