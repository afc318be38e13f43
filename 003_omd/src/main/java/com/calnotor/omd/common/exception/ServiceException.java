/*
 * Checked exception carrying an error code and format arguments beside its message; the message is
 * stored unformatted and the arguments are kept separately so they can be applied later.
 */
package com.calnotor.omd.common.exception;

/**
 * 服务异常：错误代码、信息（MessageFormat 格式）及其参数
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private String errorCode;

	private Object[] errorArgs;

	public ServiceException(String code, String message, Object... args) {
		super(message);
		this.errorCode = code;
		this.errorArgs = args;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getErrorArgs() {
		return errorArgs;
	}
}
