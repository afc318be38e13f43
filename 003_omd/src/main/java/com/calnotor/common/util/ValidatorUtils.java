/*
 * Validates objects against their Bean Validation annotations with one Validator, built when the
 * class loads and shared by all calls. An empty set means the object passed.
 */
package com.calnotor.common.util;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Bean Validation 验证
 */
public class ValidatorUtils {
	private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

	/**
	 * 验证对象，返回全部违反的约束
	 */
	public static Set<ConstraintViolation<Object>> validate(Object object, Class<?>... groups) {
		return validator.validate(object, groups);
	}
}
