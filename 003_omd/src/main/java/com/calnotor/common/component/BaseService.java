/*
 * Base for service components, giving each one a log4j logger named after its runtime class and a
 * guarded debug helper.
 */
package com.calnotor.common.component;

import org.apache.log4j.Logger;

/**
 * 服务组件基类：日志
 */
public class BaseService {
	/**
	 * 以运行时类命名的日志记录器
	 */
	public Logger getLogger() {
		return Logger.getLogger(getClass().getName());
	}

	/**
	 * 输出调试信息
	 */
	protected void printDebug(String text) {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(text);
		}
	}
}
