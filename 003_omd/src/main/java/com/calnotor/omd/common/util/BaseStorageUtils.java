/*
 * Translates one key of a JSON query into Spring Data MongoDB Criteria. $and/$or keys recurse over
 * an array of condition objects and merge each object's criteria into one Document. Any other key
 * looks up the bean field of that name, so values can be cast to the field's declared type. An
 * object value becomes a chain of operators on one Criteria, an array becomes in, and a plain
 * value becomes equality, or a regex match for strings when useStringRegex is set.
 */
package com.calnotor.omd.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * 将 JSON 查询条件转换为 MongoDB 检索条件
 * <p>
 * 普通值为等于（useStringRegex 为 true 时字符串按正则匹配），数组为 in，对象为 {操作符:值}，
 * $and/$or 为对象数组；值按实体类声明的字段类型转换
 */
public class BaseStorageUtils {
	/**
	 * 字符串条件是否按正则匹配
	 */
	protected boolean useStringRegex;

	/**
	 * 构造函数
	 * 
	 * @param useStringRegex
	 *            字符串条件是否按正则匹配
	 */
	public BaseStorageUtils(boolean useStringRegex) {
		this.useStringRegex = useStringRegex;
	}

	/**
	 * 创建一个条件键的检索条件：每个字段一个 Criteria，其操作符链在一起
	 * 
	 * @param key
	 *            字段名，或 $and、$or
	 * @param value
	 *            条件值
	 * @param beanClass
	 *            实体类，为 null 时不转换类型
	 * @return 检索条件列表
	 */
	public List<Criteria> baseBuildCriteriaList(String key, Object value, Class<?> beanClass) {
		List<Criteria> list = new ArrayList<Criteria>();
		// The key is matched ignoring case and is written lower-cased, so "$OR" is stored as $or.
		if ("$and".equalsIgnoreCase(key) || "$or".equalsIgnoreCase(key)) {
			List<Document> docs = new ArrayList<Document>();
			// The value must be a JSONArray of JSONObjects, otherwise the cast throws; e.g.
			// [{"code":"K1"},{"qty":{"$gt":"4"}}] yields the documents {code:"K1"} and
			// {qty:{$gt:4}} when qty is a numeric field.
			for (Object obj : (JSONArray) value) {
				Document doc = new Document();
				JSONObject json = (JSONObject) obj;
				for (String k : json.keySet()) {
					for (Criteria c : baseBuildCriteriaList(k, json.get(k), beanClass)) {
						doc.putAll(c.getCriteriaObject());
					}
				}
				docs.add(doc);
			}
			list.add(Criteria.where(key.toLowerCase()).is(docs));
			return list;
		}

		// With no bean class, or when the field is not found, field stays null and convert passes
		// values through unchanged.
		Field field = beanClass == null ? null : JSONPaser.getDeclaredField(beanClass, key);
		Criteria criteria = Criteria.where(key);
		if (value instanceof JSONObject) {
			JSONObject ops = (JSONObject) value;
			// Each entry adds another operator to the same Criteria, so {">=":2,"<":9} becomes
			// {$gte:2,$lt:9} on one field.
			for (Map.Entry<String, Object> op : ops.entrySet()) {
				addOperator(criteria, op.getKey(), op.getValue(), field);
			}
		} else if (value instanceof Collection) {
			criteria.in(convertList(value, field));
		} else if (useStringRegex && value instanceof String) {
			criteria.regex((String) value);
		} else {
			criteria.is(convert(value, field));
		}
		list.add(criteria);
		return list;
	}

	private void addOperator(Criteria criteria, String op, Object value, Field field) {
		// Names are compared lower-cased, so the $ forms, the SQL-style symbols and words such as
		// IN or Like are all accepted; anything else raises IllegalArgumentException.
		String name = op.toLowerCase();
		if ("$in".equals(name) || "in".equals(name)) {
			criteria.in(convertList(value, field));
		} else if ("$nin".equals(name) || "notin".equals(name)) {
			criteria.nin(convertList(value, field));
		} else if ("$is".equals(name) || "==".equals(name) || "=".equals(name)) {
			criteria.is(convert(value, field));
		} else if ("$ne".equals(name) || "<>".equals(name) || "!=".equals(name)) {
			criteria.ne(convert(value, field));
		} else if ("$gt".equals(name) || ">".equals(name)) {
			criteria.gt(convert(value, field));
		} else if ("$gte".equals(name) || ">=".equals(name)) {
			criteria.gte(convert(value, field));
		} else if ("$lt".equals(name) || "<".equals(name)) {
			criteria.lt(convert(value, field));
		} else if ("$lte".equals(name) || "<=".equals(name)) {
			criteria.lte(convert(value, field));
		} else if ("like".equals(name)) {
			criteria.regex(likeToRegex(String.valueOf(value)));
		} else {
			throw new IllegalArgumentException(String.format("不支持的条件操作符[%1$s]", op));
		}
	}

	/**
	 * SQL 的 LIKE 模式转为正则：% 为任意串，_ 为单个字符
	 */
	private static String likeToRegex(String like) {
		// Anchored at both ends, the pattern must cover the whole value; each literal character is
		// quoted, so "K%" becomes ^\QK\E.*$ and a dot in the pattern matches only a dot.
		StringBuilder sb = new StringBuilder("^");
		for (char ch : like.toCharArray()) {
			if (ch == '%') {
				sb.append(".*");
			} else if (ch == '_') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return sb.append('$').toString();
	}

	/**
	 * in/notin 的值：数组逐个转换，字符串按逗号拆分
	 */
	private static List<Object> convertList(Object value, Field field) {
		Collection<?> items;
		if (value instanceof Collection) {
			items = (Collection<?>) value;
		} else if (value instanceof String) {
			// A string is split on commas, so "K2,K3" gives K2 and K3, and the items are trimmed
			// below; any other single value becomes a one-element list.
			items = Arrays.asList(((String) value).split(","));
		} else {
			items = Arrays.asList(value);
		}
		List<Object> list = new ArrayList<Object>();
		for (Object item : items) {
			list.add(convert(item instanceof String ? ((String) item).trim() : item, field));
		}
		return list;
	}

	/**
	 * 按字段声明的类型转换值（数字、字符串、布尔、日期），不能转换时保持原值
	 */
	protected static Object convert(Object value, Field field) {
		if (value == null || field == null) {
			return value;
		}
		Class<?> type = field.getType();
		// Only scalar and date types are cast through fastjson's TypeUtils; other types keep the
		// raw value, and so does any cast that throws, so an unconvertible value reaches the query
		// unchanged.
		if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class
				|| type == Boolean.class || Date.class.isAssignableFrom(type)) {
			try {
				return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
			} catch (RuntimeException e) {
				return value;
			}
		}
		return value;
	}
}
