/*
 * Dispatches a dotted method name to a public method of a Spring bean found through
 * SpringBeanFactory. The arguments are built from a session JSON text, the parameter text and, for
 * imports, a file list. Both public entry points run the same lookup and differ only in the
 * parameter count they require, 2 or 3. The target's exceptions reach the caller unwrapped.
 */
package com.calnotor.common.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.entity.FileImportObject;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.omd.common.entity.ServiceSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 按方法名调用服务：method 最后一个点之前为 Spring Bean 名，之后为其公开方法名（不分大小写），
 * 如 amp.account.add 调用 Bean amp.account 的 add(ServiceSession, 参数)
 */
public class ServiceMethodReflect {
	/**
	 * 调用服务方法 (session, param)，param 按方法声明传入字符串或 JSONObject
	 */
	public Object executeClassMethod(String method, String session, String param) throws Exception {
		return execute(method, session, param, null, 2);
	}

	/**
	 * 调用导入服务方法 (session, param, files)
	 */
	public Object executeClassMethodForListParam(String method, String session, String param,
			List<FileImportObject> files) throws Exception {
		return execute(method, session, param, files, 3);
	}

	private Object execute(String method, String session, String param, List<FileImportObject> files, int count)
			throws Exception {
		// "amp.account.add" gives n = 11, the bean "amp.account" and the method "add". A null
		// name, a name without a dot, or one starting with a dot leaves bean null, so nothing
		// matches and the not-found exception is thrown.
		int n = method == null ? -1 : method.lastIndexOf('.');
		Object bean = n > 0 ? SpringBeanFactory.getBean(method.substring(0, n)) : null;
		Method target = null;
		for (Method m : bean == null ? new Method[0] : bean.getClass().getMethods()) {
			// The first public method, inherited ones included, that has the name in any letter
			// case, the given parameter count and ServiceSession first is taken. getMethods has no
			// set order, so among overloads that all match, any one may be chosen.
			if (m.getName().equalsIgnoreCase(method.substring(n + 1)) && m.getParameterCount() == count
					&& m.getParameterTypes()[0] == ServiceSession.class) {
				target = m;
				break;
			}
		}
		if (target == null) {
			throw new Exception(String.format("服务方法【%1$s】不存在", method));
		}

		Object[] args = new Object[count];
		// An empty session text is passed as null, leaving each service to decide how to answer a
		// call without a session.
		args[0] = StringUtils.isEmpty(session) ? null : JSON.parseObject(session, ServiceSession.class);
		// A parameter declared as JSONObject, or as a subclass of it, gets the parsed text; any
		// other declared type gets the raw string.
		args[1] = JSONObject.class.isAssignableFrom(target.getParameterTypes()[1]) ? JSON.parseObject(param) : param;
		if (count > 2) {
			args[2] = files;
		}
		try {
			return target.invoke(bean, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets callers see the service's own exception and message rather than the
			// reflection wrapper.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw (Error) e.getCause();
		}
	}
}
