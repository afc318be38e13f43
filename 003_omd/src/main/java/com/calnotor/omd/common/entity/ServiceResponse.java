/*
 * Uniform result of a service call: a return-code string plus a payload, built through static
 * factories either for success with data or for failure with a message.
 */
package com.calnotor.omd.common.entity;

import com.calnotor.common.language.MessageSourceHelper;
import com.calnotor.omd.common.language.ResponseCode;

import java.text.MessageFormat;

/**
 * 开发平台响应对象：returncode 为 "0" 时成功，data 为返回数据；失败时 data 为错误信息
 */
public class ServiceResponse {
	private String returncode;

	private Object data;

	/**
	 * 成功响应
	 */
	public static ServiceResponse buildSuccess(Object data) {
		ServiceResponse response = new ServiceResponse();
		response.setReturncode(ResponseCode.SUCCESS);
		response.setData(data);
		return response;
	}

	/**
	 * 失败响应，信息取自语言资源中 code 对应的文字
	 */
	public static ServiceResponse buildFailure(ServiceSession session, String code) {
		return buildFailure(session, code, null);
	}

	/**
	 * 失败响应，信息为 message 以 args 格式化后的文字；message 为空时取语言资源中 code 对应的文字
	 */
	public static ServiceResponse buildFailure(ServiceSession session, String code, String message, Object... args) {
		ServiceResponse response = new ServiceResponse();
		response.setReturncode(code);
		// A null message means the text comes from the message source keyed by the code, using the
		// session's locale, or a null locale when there is no session.
		if (message == null) {
			response.setData(MessageSourceHelper.getMessage(code, session == null ? null : session.getLocale()));
		} else if (args == null || args.length == 0) {
			response.setData(message);
		} else {
			response.setData(MessageFormat.format(message, args));
		}
		return response;
	}

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
