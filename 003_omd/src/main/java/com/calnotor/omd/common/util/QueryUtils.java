/*
 * Builds JSON strings for queries, inserts, updates and deletes from bean objects, optionally
 * limiting serialization to named properties through SimplePropertyFilter. It also checks bean
 * validation results for chosen properties. getInstance creates one shared instance lazily. Its
 * logger is also created on first use, and each builder logs the resulting string at debug level.
 * getQuery serializes the bean and then adds paging keys and optional result-field and sort keys.
 */
package com.calnotor.omd.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.calnotor.omd.common.exception.BeanValidateException;
import com.calnotor.omd.common.util.SimplePropertyFilter;
import com.calnotor.common.util.ValidatorUtils;

import java.util.Iterator;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class QueryUtils {
	/**
	 * Assigned by init while holding the class lock; the unlocked null check in getInstance avoids
	 * taking that lock once the instance exists.
	 */
	private static QueryUtils instance = null;

	private static synchronized void init() {
		// Checked again inside the lock so that two threads that both saw null create only one
		// instance.
		if (instance == null) {
			instance = new QueryUtils();
		}
	}

	public static QueryUtils getInstance() {
		if (instance == null) {
			init();
		}

		return instance;
	}

	/**
	 * 日志记录器
	 */
	protected Logger logger = null;

	/**
	 * 获取日志记录器
	 * 
	 * @return 日志记录器
	 */
	public Logger getLogger() {
		// Named after the runtime class, so a subclass logs under its own class name.
		if (this.logger == null)
			this.logger = Logger.getLogger(this.getClass().getName());
		return this.logger;
	}

	/**
	 * 格式化信息
	 * 
	 * @param cv
	 * @return
	 */
	private static String formatValidateMessage(ConstraintViolation<?> cv) {
		StringBuffer msg = new StringBuffer();
		// The annotation's simple name, such as NotNull, is only printed to standard output and
		// does not appear in the returned message.
		String type = cv.getConstraintDescriptor().getAnnotation().annotationType().getSimpleName();
		System.out.println("Validate: " + type);
		msg.append(cv.getPropertyPath().toString());
		// Produces text like "name is [null]," followed directly by the constraint's message, with
		// no space after the comma.
		msg.append(" is [" + cv.getInvalidValue() + "],");
		msg.append(cv.getMessage());
		return msg.toString();
	}

	/**
	 * 指定的实体中是否包含某些无效的字段
	 * 
	 * @param object
	 *            实体数据
	 * @param specflds
	 *            指定的类字段
	 * @throws BeanValidateException
	 */
	public void validateBeanForSpecified(Object object, String... specflds) throws BeanValidateException {
		// Passes an empty group array to ValidatorUtils; the violations it returns are then
		// filtered down to the named properties.
		Set<ConstraintViolation<Object>> msgs = ValidatorUtils.validate(object, new Class<?>[] {});

		if (msgs != null && msgs.size() > 0) {
			Iterator<ConstraintViolation<Object>> it = msgs.iterator();
			while (it.hasNext()) {
				ConstraintViolation<Object> cv = it.next();
				String key = cv.getPropertyPath().toString();
				boolean exist = false;
				// Property paths are compared ignoring case. When specflds is null or empty,
				// nothing matches and the method returns without throwing.
				for (int i = 0; specflds != null && i < specflds.length; i++) {
					if (key.equalsIgnoreCase(specflds[i])) {
						exist = true;
						break;
					}
				}

				// Throws on the first matching violation in the set's iteration order, so each
				// call reports at most one problem.
				if (exist)
					throw new BeanValidateException(key, formatValidateMessage(cv));

			}
		}
	}

	/**
	 * 根据对象及对象内部变量过滤条件处理对应的数据结果
	 * 
	 * @param object
	 *            对象
	 * @param filterFields
	 *            过滤变量
	 * @return
	 */
	public String getQuery(Object object, String filterFields) {
		return getQuery(object, null, filterFields);
	}

	/**
	 * 根据对象及对象内部变量过滤条件处理对应的数据结果
	 * 
	 * @param object
	 *            对象
	 * @param listFields
	 *            查询变量
	 * @param filterFields
	 *            过滤变量
	 * @return
	 */
	public String getQuery(Object object, String listFields, String filterFields) {
		// The shorter overloads use no sort and page 1 of size 1, so their queries always carry
		// page_no 1 and page_size 1.
		return getQuery(object, listFields, null, 1, 1, filterFields);
	}

	public String getQuery(Object object, String listFields, String orderFields, int pageNo, int pageSize, String filterFields) {
		String jsonParam = "";
		// With no filter list the whole bean is serialized; otherwise the comma-separated names,
		// such as "name,code", are handed to SimplePropertyFilter.
		if (StringUtils.isEmpty(filterFields)) {
			jsonParam = JSON.toJSONString(object);
		} else {
			String[] filters = filterFields.split(",");
			SerializeFilter filter = new SimplePropertyFilter(filters);
			jsonParam = JSON.toJSONString(object, filter);
		}

		// Parsed back into a JSONObject so that extra keys can be added alongside the bean's own
		// properties.
		JSONObject query = JSON.parseObject(jsonParam);

		// 是否有包含结果字段
		if (!StringUtils.isEmpty(listFields)) {
			// Written after serialization, so it replaces any bean property that is also named
			// fields.
			query.put("fields", listFields);
		}

		// 是否有排序条件
		if (!StringUtils.isEmpty(orderFields)) {
			String fields = "";
			String direct = "";
			// Entries are separated by ";" and a name is separated from its direction by ",":
			// "a,desc;b" gives order_field "a,b" and order_direction "desc,asc", because an entry
			// without a direction defaults to asc.
			String[] orders = orderFields.split(";");
			for (int i = 0; i < orders.length; i++) {
				String[] orderSet = orders[i].split(",");
				if (orderSet.length > 1) {
					fields += ("," + orderSet[0]);
					direct += ("," + orderSet[1]);
				} else {
					fields += ("," + orderSet[0]);
					direct += ",asc";
				}
			}

			if (!StringUtils.isEmpty(fields)) {
				// substring(1) removes the leading comma that the loop adds before every entry.
				query.put("order_field", fields.substring(1));
			}

			if (!StringUtils.isEmpty(direct)) {
				query.put("order_direction", direct.substring(1));
			}
		}

		// 页码
		query.put("page_no", pageNo);
		// 页面大小
		query.put("page_size", pageSize);

		String response = query.toJSONString();
		if (this.getLogger().isDebugEnabled()) {
			this.getLogger().debug(String.format("Component:[%1$s] getQuery:%2$s", getClass().getCanonicalName(), response));
		}
		return response;
	}

	/**
	 * 根据bean对象组装为插入信息的字符串
	 * 
	 * @param object
	 *            实体数据
	 * @param fields
	 *            过滤变量
	 * @return
	 */
	public String getInsert(Object object, String... fields) {
		String response = "";
		// Unlike getUpdate and getDelete, the names arrive already split as varargs; null or zero
		// arguments serialize the whole bean.
		if (fields == null || fields.length < 1) {
			// 没有过滤字段
			response = JSON.toJSONString(object);
		} else {
			SerializeFilter filter = new SimplePropertyFilter(fields);

			response = JSON.toJSONString(object, filter);
		}

		if (this.getLogger().isDebugEnabled()) {
			this.getLogger().debug(String.format("Component:[%1$s] getInsert:%2$s", getClass().getCanonicalName(), response));
		}

		return response;
	}

	/**
	 * 根据bean对象组装为更新信息的字符串
	 * 
	 * @param object
	 *            实体数据
	 * @param fields
	 *            过滤变量
	 * @return
	 */
	public String getUpdate(Object object, String fields) {
		String response = "";
		if (StringUtils.isEmpty(fields)) {
			// 没有过滤字段
			response = JSON.toJSONString(object);
		} else {
			// Here fields is a single comma-separated string, so it is split before the filter is
			// built.
			String[] filters = fields.split(",");
			SerializeFilter filter = new SimplePropertyFilter(filters);
			response = JSON.toJSONString(object, filter);
		}

		if (this.getLogger().isDebugEnabled()) {
			this.getLogger().debug(String.format("Component:[%1$s] getUpdate:%2$s", getClass().getCanonicalName(), response));
		}
		return response;
	}

	/***
	 * 根据bean对象组装为删除信息的字符串
	 * 
	 * @param object
	 *            实体数据
	 * @param filterFields
	 *            过滤变量
	 * @return
	 */
	public String getDelete(Object object, String filterFields) {
		String response = "";
		if (StringUtils.isEmpty(filterFields)) {
			// 没有过滤字段
			response = JSON.toJSONString(object);
		} else {
			// Same splitting as getUpdate; the only difference is the label in the debug log.
			String[] filters = filterFields.split(",");
			SerializeFilter filter = new SimplePropertyFilter(filters);
			response = JSON.toJSONString(object, filter);
		}

		if (this.getLogger().isDebugEnabled()) {
			this.getLogger().debug(String.format("Component:[%1$s] getDelete:%2$s", getClass().getCanonicalName(), response));
		}
		return response;
	}

}
