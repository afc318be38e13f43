/*
 * Builds MongoDB Query and Update objects and entity instances from the JSON parameters of a
 * service call. createQueryFormJson hands every non-control key to BaseStorageUtils for criteria,
 * then applies field projection, sort and paging from the control keys. splitFields is shared with
 * parseChildParamKeyFields, so grouped child fields stay intact, and instanceField limits written
 * and extracted keys to non-static fields of the bean class.
 */
package com.calnotor.omd.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.BeanConstant.QueryField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 服务的 JSON 参数与检索、更新对象及实体之间的转换
 * <p>
 * 控制键：fields（结果字段，逗号分隔；name(...) 为从表字段组）、order_field/order_direction（按位置配对，缺省 asc）、
 * page_no（从1开始）/page_size；其他键均为检索条件，见 BaseStorageUtils
 */
public class StorageUtils {
	/**
	 * 由 JSON 参数创建分页的检索对象
	 */
	public static Query createQueryFormJson(JSONObject json, Class<?> beanClass, boolean useStringRegex) {
		return createQueryFormJson(json, beanClass, true, useStringRegex);
	}

	/**
	 * 由 JSON 参数创建检索对象
	 * 
	 * @param paging
	 *            为 false 时不设置 page_no/page_size
	 */
	public static Query createQueryFormJson(JSONObject json, Class<?> beanClass, boolean paging,
			boolean useStringRegex) {
		BaseStorageUtils utils = new BaseStorageUtils(useStringRegex);
		Query query = new Query();
		for (String key : json.keySet()) {
			// Control keys are skipped here so they never turn into conditions on a field of the
			// same name.
			if (QueryField.PARAMKEY_FIELDS.equals(key) || QueryField.PARAMKEY_ORDERFLD.equals(key)
					|| QueryField.PARAMKEY_ORDERDIR.equals(key) || QueryField.PARAMKEY_PAGENO.equals(key)
					|| QueryField.PARAMKEY_PAGESIZE.equals(key)) {
				continue;
			}
			for (Criteria criteria : utils.baseBuildCriteriaList(key, json.get(key), beanClass)) {
				query.addCriteria(criteria);
			}
		}

		String fields = json.getString(QueryField.PARAMKEY_FIELDS);
		if (!StringUtils.isEmpty(fields)) {
			for (String field : splitFields(fields)) {
				// Empty entries left by stray commas, and child groups such as details(item,qty),
				// are not projected on this query; the groups are read separately through
				// parseChildParamKeyFields.
				if (field.length() > 0 && field.indexOf('(') < 0) {
					query.fields().include(field);
				}
			}
		}

		String orders = json.getString(QueryField.PARAMKEY_ORDERFLD);
		if (!StringUtils.isEmpty(orders)) {
			String[] flds = orders.split(",");
			String[] dirs = StringUtils.isEmpty(json.getString(QueryField.PARAMKEY_ORDERDIR)) ? new String[0]
					: json.getString(QueryField.PARAMKEY_ORDERDIR).split(",");
			List<Sort.Order> list = new ArrayList<Sort.Order>();
			for (int i = 0; i < flds.length; i++) {
				// Directions pair with fields by position and default to ascending, so order_field
				// "qty,code" with order_direction "desc" sorts qty descending, then code
				// ascending.
				boolean desc = i < dirs.length && "desc".equalsIgnoreCase(dirs[i].trim());
				list.add(desc ? Sort.Order.desc(flds[i].trim()) : Sort.Order.asc(flds[i].trim()));
			}
			query.with(Sort.by(list));
		}

		int pageSize = json.getIntValue(QueryField.PARAMKEY_PAGESIZE);
		// A missing or non-positive page_size reads as 0 and disables paging, as does
		// paging=false; projection and sort still apply.
		if (paging && pageSize > 0) {
			// A page_no below 1, or a missing one, counts as 1; the offset is computed in long, so
			// page 3 of size 20 skips 40 rows and takes 20 without int overflow.
			int pageNo = Math.max(json.getIntValue(QueryField.PARAMKEY_PAGENO), 1);
			query.skip((long) (pageNo - 1) * pageSize).limit(pageSize);
		}
		return query;
	}

	/**
	 * 逗号分隔的字段，括号内的逗号不拆分
	 */
	private static List<String> splitFields(String fields) {
		List<String> list = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		// Running one step past the end with a sentinel comma flushes the last entry:
		// "code,details(item,qty)" gives "code" and "details(item,qty)", and an empty string gives
		// one empty entry.
		for (int i = 0; i <= fields.length(); i++) {
			char ch = i < fields.length() ? fields.charAt(i) : ',';
			if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (ch == ',' && depth == 0) {
				list.add(fields.substring(start, i).trim());
				start = i + 1;
			}
		}
		return list;
	}

	/**
	 * 从字段列表中取出从表字段组的内容，如 ("code,details(item,qty)", "details") 得 "item,qty"；无此组时为空串
	 */
	public static String parseChildParamKeyFields(String fields, String key) {
		for (String field : splitFields(fields)) {
			if (field.startsWith(key + "(") && field.endsWith(")")) {
				return field.substring(key.length() + 1, field.length() - 1);
			}
		}
		return "";
	}

	/**
	 * 创建更新对象：keys 中属于实体字段的，设为实体中的值
	 */
	public static Update createUpdateFormBean(Object bean, Set<String> keys) throws IllegalAccessException {
		Update update = new Update();
		for (String key : keys) {
			Field field = instanceField(bean.getClass(), key);
			if (field != null) {
				// Keys that are not instance fields of the bean are skipped, and each kept key is
				// set to the bean's current value, null included.
				update.set(key, field.get(bean));
			}
		}
		return update;
	}

	/**
	 * 由 JSON 参数（字符串或 JSONObject）读取实体
	 */
	public static <T> T parseBeanObject(Object param, Class<T> beanClass) {
		return parseBeanObject(param, beanClass, null, false);
	}

	/**
	 * 由 JSON 参数（字符串或 JSONObject）读取实体
	 * 
	 * @param newParam
	 *            不为 null 时写入参数中属于实体字段的部分（JSON），更新时即要写的字段
	 * @param isUpdate
	 *            是否为更新参数
	 */
	public static <T> T parseBeanObject(Object param, Class<T> beanClass, StringBuffer newParam, boolean isUpdate) {
		// Any parameter that is not a JSONObject is parsed from its toString, so a malformed
		// string throws from fastjson here.
		JSONObject json = param instanceof JSONObject ? (JSONObject) param : JSON.parseObject(param.toString());
		if (newParam != null) {
			JSONObject fields = new JSONObject();
			for (String key : json.keySet()) {
				// Only keys that are instance fields of the bean class are copied into newParam;
				// unknown keys and static descriptors are dropped.
				if (instanceField(beanClass, key) != null) {
					fields.put(key, json.get(key));
				}
			}
			newParam.append(fields.toJSONString());
		}
		return json.toJavaObject(beanClass);
	}

	/**
	 * Map 列表转为实体列表
	 */
	public static <T> List<T> toJavaObject(List<?> list, Class<T> beanClass) {
		List<T> response = new ArrayList<T>();
		for (Object row : list) {
			// Each row is serialized to JSON and parsed back, so maps become entity instances
			// through fastjson's field mapping.
			response.add(JSON.parseObject(JSON.toJSONString(row), beanClass));
		}
		return response;
	}

	private static Field instanceField(Class<?> beanClass, String key) {
		Field field = JSONPaser.getDeclaredField(beanClass, key);
		return field == null || Modifier.isStatic(field.getModifiers()) ? null : field;
	}
}
