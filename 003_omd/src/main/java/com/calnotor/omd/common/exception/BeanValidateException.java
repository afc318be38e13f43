/*
 * Service exception that always carries the EXCEPTION response code plus the name of the field
 * that failed validation, read back through getValidateField.
 */
package com.calnotor.omd.common.exception;

import com.calnotor.omd.common.language.ResponseCode;

public class BeanValidateException extends ServiceException {
	private static final long serialVersionUID = 1L;

	private String field;

	public BeanValidateException(String field, String message) {
		super(ResponseCode.EXCEPTION, message);
		this.field = field;
	}

	public String getValidateField() {
		return field;
	}
}
