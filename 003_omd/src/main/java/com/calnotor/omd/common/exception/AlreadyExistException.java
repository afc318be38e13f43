/*
 * Checked ServiceException subtype that signals a duplicate record, passing its code, message and
 * arguments straight to the parent.
 */
package com.calnotor.omd.common.exception;

/**
 * 数据已经存在
 */
public class AlreadyExistException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public AlreadyExistException(String code, String message, Object... args) {
		super(code, message, args);
	}
}
