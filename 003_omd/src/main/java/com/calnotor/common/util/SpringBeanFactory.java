/*
 * Gives static code access to Spring beans by keeping, in a static field, the application context
 * that Spring hands to this bean.
 */
package com.calnotor.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 取 Spring 中定义的 Bean；本类须作为 Bean 定义在各自的 Spring 配置中
 */
public class SpringBeanFactory implements ApplicationContextAware {
	/**
	 * Shared across the class loader, so when several contexts define this bean, the last one
	 * created wins.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * 按名称取 Bean，不存在时返回 null
	 */
	public static Object getBean(String name) {
		// Answers null before any context is set and for unknown names, instead of throwing.
		return context != null && context.containsBean(name) ? context.getBean(name) : null;
	}

	/**
	 * 按名称及类型取 Bean，不存在时返回 null
	 */
	public static <T> T getBean(String name, Class<T> type) {
		return context != null && context.containsBean(name) ? context.getBean(name, type) : null;
	}
}
