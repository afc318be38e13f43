/*
 * A fastjson PropertyFilter that decides, for each serialized property, whether it is written;
 * returning false drops it. Names are lowercased both when added and when checked, so matching
 * ignores case. The ignore list removes the names it lists. A non-empty filter list keeps only its
 * own names, and with both lists empty every property is kept.
 */
package com.calnotor.omd.common.util;

import com.alibaba.fastjson.serializer.PropertyFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class SimplePropertyFilter implements PropertyFilter {
	// 日志
	protected Logger logger = null;
	// 忽略列表
	private List<String> ignoreList = null;
	// 过滤列表
	private List<String> filterList = null;

	// 获取当前操作的记录器
	public Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(this.getClass().getName());
		}
		return logger;
	}

	/**
	 * 构造函数
	 */
	public SimplePropertyFilter(String... fields) {
		ignoreList = new ArrayList<String>();
		filterList = new ArrayList<String>();

		addFilterFields(fields);
	}

	/**
	 * 清空过滤字段
	 */
	public void clearFilterFields() {
		filterList.clear();
	}

	/**
	 * 清空忽略字段
	 */
	public void clearIgnoreFields() {
		ignoreList.clear();
	}

	/**
	 * 增加过滤字段
	 * 
	 * @param fields
	 */
	public void addFilterFields(String... fields) {
		if (fields != null && fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				String fieldname = fields[i];
				if (!StringUtils.isEmpty(fieldname)) {
					filterList.add(fieldname.toLowerCase());
				}
			}
		}
	}

	/**
	 * 增加忽略字段
	 * 
	 * @param fields
	 */
	public void addIgnoreFields(String... fields) {
		if (fields != null && fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				String fieldname = fields[i];
				if (!StringUtils.isEmpty(fieldname)) {
					ignoreList.add(fieldname.toLowerCase());
				}
			}
		}
	}

	/**
	 * 应用到json.tojsonstring中
	 */
	@Override
	public boolean apply(Object object, String name, Object value) {

		if (this.getLogger().isDebugEnabled()) {
			this.getLogger().debug(String.format("Bean:[%1$s] apply:{Object:%2$s,Name%3$s,Value:%4$s}",
					getClass().getCanonicalName(), object.toString(), (StringUtils.isEmpty(name) ? "" : name),
					(value == null ? "" : value.toString())));
		}

		// 忽略字段
		if (!StringUtils.isEmpty(name)) {
			String fieldname = name.toLowerCase();
			if (ignoreList.contains(fieldname)) {
				return false;
			}
			// For example, the filter list [id, name] keeps "Name" and drops "age".
			if (filterList.size() > 0 && !filterList.contains(fieldname)) {
				return false;
			}
		}
		return true;
	}
}
