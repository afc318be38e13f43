/*
 * Runs count, distinct, find, insert, update, delete and delete-then-insert save operations
 * against named collections. JSON condition objects are turned into Spring Data Criteria through
 * BaseStorageUtils. The count, distinct and find methods always start from an ent_id equality on
 * the given number. Update, delete and save build their queries only from the conditions passed
 * in. Every method gets a storage handle from the inherited getStorageOperations and destroys it
 * in a finally block, so each call uses its own handle. getInstance lazily creates one shared
 * instance with the no-argument constructor.
 */
package com.calnotor.omd.common.util.db;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.component.BasicComponentService;
import com.calnotor.omd.common.util.BaseStorageUtils;
import com.calnotor.omd.storage.FMongoTemplate;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.InvalidMongoDbApiUsageException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public class DBUtils extends BasicComponentService<AbstractEntityBean> {
	/**
	 * volatile so that a thread skipping the lock in getInstance sees a fully constructed
	 * instance.
	 */
	private static volatile DBUtils instance = null;

	private static synchronized void initInstance() {
		if (instance == null) {
			instance = new DBUtils();
		}
	}

	public static DBUtils getInstance() {
		if (instance == null) {
			initInstance();
		}

		return instance;
	}

	private BaseStorageUtils utils = null;

	/**
	 * 构造函数
	 */
	public DBUtils() {
		// Equivalent to DBUtils(false); this is the form getInstance uses for the shared instance.
		this.utils = new BaseStorageUtils(false);
	}

	/**
	 * 构造函数
	 * 
	 * @param useStringRegex
	 *            {true: 使用LIKE模糊查询; false:采用Partern模糊查询}
	 */
	public DBUtils(boolean useStringRegex) {
		super();

		this.utils = new BaseStorageUtils(useStringRegex);
	}
	
	/**
	 * 获取符合条件的记录数
	 * 
	 * @param entID
	 * @param tableName
	 * @return
	 */
	public long getRowCount(long entID, String tableName) {
		// With no condition object, every document whose ent_id equals entID is counted.
		return getRowCount(entID, tableName, null);

	}
	
	/**
	 * 获取符合条件的记录数
	 * 
	 * @param entID
	 * @param tableName
	 * @param jsonParams
	 * @return
	 */
	public long getRowCount(long entID, String tableName, JSONObject jsonParams) {
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			// 文档条件
			Criteria criteria = Criteria.where("ent_id").is(entID);
			// 检索条件
			Query query = new Query(criteria);

			// 追加检索条件
			if (jsonParams != null) {
				// Each key can yield several criteria from baseBuildCriteriaList, and all of them
				// go into the same query, so conditions on different keys must all hold.
				Iterator<String> iterator = jsonParams.keySet().iterator();
				while (iterator.hasNext()) {
					String keyCode = iterator.next();
					Object keyData = jsonParams.get(keyCode);

					// 创建条件
					List<Criteria> criteriaChilds = utils.baseBuildCriteriaList(keyCode, keyData, null);

					// Query.addCriteria rejects a second criterion on a key it already holds, for
					// example a condition key named ent_id. The exception is caught per key and
					// printed, the rest of that key's criteria are skipped, and the query still
					// runs without them.
					try {
						for (Criteria current : criteriaChilds) {
							query.addCriteria(current);
						}
					} catch (InvalidMongoDbApiUsageException imdaue) {
						System.out.println(String.format("添加条件[%1$s]时发生异常:%2$s", keyCode, imdaue.getMessage()));
					}
				}
			}

			// 在指定集合进行查询
			return storage.count(query, tableName);
		} finally {
			// Runs even when building or running the query throws, so the handle is released on
			// every path.
			if (storage != null) {
				storage.destroy();
			}
		}
	}
	
	/**
	 * 获取唯一性数据
	 * 
	 * @param entID
	 *            集团号
	 * @param tableName
	 *            集合名称
	 * @param fieldName
	 *            字段名称
	 * @return 字段的唯一值列表
	 */
	public List<?> getDistinct(long entID, String tableName, String fieldName) {
		return getDistinct(entID, tableName, fieldName, null);
	}

	/**
	 * 获取唯一性数据
	 * 
	 * @param entID
	 *            集团号
	 * @param tableName
	 *            集合名称
	 * @param fieldName
	 *            字段名称
	 * @param jsonParams
	 *            过滤条件
	 * @return 字段的唯一值列表
	 */
	public List<?> getDistinct(long entID, String tableName, String fieldName, JSONObject jsonParams) {
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			// 文档条件
			Criteria criteria = Criteria.where("ent_id").is(entID);
			// 检索条件
			Query query = new Query(criteria);

			// 追加检索条件
			if (jsonParams != null) {
				Iterator<String> iterator = jsonParams.keySet().iterator();
				while (iterator.hasNext()) {
					String keyCode = iterator.next();
					Object keyData = jsonParams.get(keyCode);

					// 创建条件
					List<Criteria> criteriaChilds = utils.baseBuildCriteriaList(keyCode, keyData, null);

					try {
						for (Criteria current : criteriaChilds) {
							query.addCriteria(current);
						}
					} catch (InvalidMongoDbApiUsageException imdaue) {
						System.out.println(String.format("添加条件[%1$s]时发生异常:%2$s", keyCode, imdaue.getMessage()));
					}
				}
			}

			// 在指定集合进行查询
			if (!(storage instanceof FMongoTemplate)) {
				// findDistinct needs the underlying MongoTemplate, so any other storage
				// implementation fails here; the finally block still destroys the handle.
				throw new RuntimeException("storage 未实现 MongoTemplate 的继承!");
			}
			MongoTemplate template = ((FMongoTemplate) storage).getMongoTemplate();
			// Returns one plain Object for each distinct value of fieldName among the matching
			// documents.
			return template.findDistinct(query, fieldName, tableName, Object.class);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 获取指定表中的结果
	 * 
	 * @param entID
	 *            集团号,作为 ent_id 检索条件之一
	 * @param tableName
	 *            集合名称
	 * @param fieldList
	 *            过滤字段
	 * @return 结果行列表
	 */
	public List<Map<String, Object>> getResult(long entID, String tableName, String fieldList) {
		return getResult(entID, tableName, fieldList, null);
	}

	/**
	 * 获取指定表中的结果
	 * 
	 * @param entID
	 *            集团号,作为 ent_id 检索条件之一
	 * @param tableName
	 *            集合名称
	 * @param fieldList
	 *            过滤字段
	 * @param jsonParams
	 *            过滤条件
	 * @return 结果行列表
	 */
	public List<Map<String, Object>> getResult(long entID, String tableName, String fieldList, JSONObject jsonParams) {
		// Passes no sort fields and no in-list, so only ent_id and jsonParams filter the rows.
		return getResult(entID, tableName, fieldList, null, null, null, jsonParams);
	}

	/**
	 * 获取指定表中的结果
	 * 
	 * @param entID
	 *            集团号
	 * @param tableName
	 *            集合名称
	 * @param fieldList
	 *            过滤字段
	 * @param orderList
	 *            排序字段
	 * @param fieldName
	 *            过滤条件字段
	 * @param paraList
	 *            过滤条件字段列表
	 * @param jsonParams
	 *            过滤条件
	 * @return 结果行列表
	 */
	public List<Map<String, Object>> getResult(long entID, String tableName, String fieldList, String orderList, String fieldName, List<?> paraList, JSONObject jsonParams) {
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			// 文档条件
			Criteria criteria = Criteria.where("ent_id").is(entID);
			// 检索条件
			Query query = new Query(criteria);

			// 如指定了某个字段
			if (!StringUtils.isEmpty(fieldName) && paraList != null && paraList.size() > 0) {
				// in 检索
				Criteria criteriaInList = Criteria.where(fieldName).in(paraList.toArray(new Object[paraList.size()]));
				// Added only when both a field name and a non-empty list are given; for example,
				// fieldName "code" with [1, 2] matches documents whose code is 1 or 2.
				query.addCriteria(criteriaInList);
			}

			// 追加检索条件
			if (jsonParams != null) {
				Iterator<String> iterator = jsonParams.keySet().iterator();
				while (iterator.hasNext()) {
					String keyCode = iterator.next();
					Object keyData = jsonParams.get(keyCode);

					// 创建条件
					List<Criteria> criteriaChilds = utils.baseBuildCriteriaList(keyCode, keyData, null);

					try {
						for (Criteria current : criteriaChilds) {
							query.addCriteria(current);
						}
					} catch (InvalidMongoDbApiUsageException imdaue) {
						System.out.println(String.format("添加条件[%1$s]时发生异常:%2$s", keyCode, imdaue.getMessage()));
					}
				}
			}

			// 对于查询结果进行字段过滤
			if (!StringUtils.isEmpty(fieldList)) {
				// {field1,field2,field3}
				String[] fields = fieldList.split(",");
				// Empty pieces from repeated commas are skipped: "a,,b" includes only a and b in
				// the returned fields.
				for (String field : fields) {
					if (!StringUtils.isEmpty(field)) {
						query.fields().include(field);
					}
				}
			}

			if (!StringUtils.isEmpty(orderList)) {
				// {field1,desc;field2,asc}
				String[] orderFields = orderList.split(";");
				List<Sort.Order> lst = new ArrayList<Sort.Order>();
				for (int i = 0; i < orderFields.length; i++) {
					String[] strs = orderFields[i].split(",");
					if (strs.length > 1) {
						// For example, "a,desc;b" sorts by a descending and then b ascending.
						// Sort.Direction.fromString accepts the direction in any case and throws
						// on any other text.
						lst.add(new Sort.Order(Sort.Direction.fromString(strs[1]), strs[0]));// desc,asc
					} else {
						// A name without a direction sorts ascending.
						lst.add(Sort.Order.by(strs[0]));// 默认是升序
					}
				}
				Sort order = Sort.by(lst);
				query.with(order);
			}

			// 在指定集合进行查询
			return storage.select(query, tableName);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 使用javabean对象插入数据到表中中
	 * 
	 * @param data
	 *            数据
	 * @param tableName
	 *            集合名称
	 */
	public void insertData(Object data, String tableName) {
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			// The object is handed to storage as given; no ent_id or timestamp is added here.
			storage.insert(data, tableName);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 更新数据
	 * 
	 * @param queryParams
	 *            查询参数
	 * @param updateParams
	 *            更新参数
	 * @param tableName
	 *            集合名称
	 */
	public int updateData(JSONObject queryParams, JSONObject updateParams, String tableName) throws Exception {
		FStorageOperations storage = null;
		int updateCount = 0;
		try {
			storage = this.getStorageOperations();
			// Checked after the handle is obtained, so the finally block still releases it when
			// this throws.
			if (updateParams == null || updateParams.isEmpty()) {
				throw new Exception("更新字段必须有设置");
			}
			// Unlike the read methods, there is no ent_id condition; with null or empty
			// queryParams the query has no condition at all and matches every document in the
			// collection.
			Query query = new Query();

			// 查询条件
			if (queryParams != null && !queryParams.isEmpty()) {
				Iterator<String> iterator = queryParams.keySet().iterator();
				while (iterator.hasNext()) {
					String keyCode = iterator.next();
					Object keyData = queryParams.get(keyCode);

					// 创建条件
					List<Criteria> criteriaChilds = utils.baseBuildCriteriaList(keyCode, keyData, null);

					try {
						for (Criteria current : criteriaChilds) {
							query.addCriteria(current);
						}
					} catch (InvalidMongoDbApiUsageException imdaue) {
						System.out.println(String.format("添加条件[%1$s]时发生异常:%2$s", keyCode, imdaue.getMessage()));
					}
				}
			}

			// 更新字段
			Update update = new Update();
			Iterator<String> iterator = updateParams.keySet().iterator();
			while (iterator.hasNext()) {
				String keyCode = iterator.next();
				Object keyData = updateParams.get(keyCode);

				// Each key is set to its value as a whole, so an object value replaces the stored
				// field instead of merging into it.
				update.set(keyCode, keyData);
			}

			// The returned count comes from storage.update and is passed back to the caller
			// unchanged.
			updateCount = storage.update(query, update, tableName);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return updateCount;
	}

	/**
	 * 删除数据
	 * 
	 * @param params
	 *            删除条件
	 * @param tableName
	 *            集合名称
	 */
	public void deleteData(JSONObject params, String tableName) {
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			Query query = new Query();
			// With null or empty params the query has no condition and matches every document, all
			// of which are handed to storage.delete.
			if (params != null && !params.isEmpty()) {
				Iterator<String> iterator = params.keySet().iterator();
				while (iterator.hasNext()) {
					String keyCode = iterator.next();
					Object keyData = params.get(keyCode);

					// 创建条件
					List<Criteria> criteriaChilds = utils.baseBuildCriteriaList(keyCode, keyData, null);

					try {
						for (Criteria current : criteriaChilds) {
							query.addCriteria(current);
						}
					} catch (InvalidMongoDbApiUsageException imdaue) {
						System.out.println(String.format("添加条件[%1$s]时发生异常:%2$s", keyCode, imdaue.getMessage()));
					}
				}
			}

			// As in the other writes, no ent_id condition is added, so only params limits what is
			// deleted.
			storage.delete(query, tableName);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 保存数据
	 * 
	 * @param jsonParams
	 *            参数
	 * @param keyList
	 *            关键字段
	 * @param tableName
	 *            集合名称
	 */
	public void saveData(JSONObject jsonParams, String keyList, String tableName) {
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			// keyList is a comma-separated list of key fields such as "code,shop"; the document
			// carrying those values replaces the stored one.
			String[] keys = keyList.split(",");

			Query query = new Query();
			boolean flagDelete = true;
			// 联合主键查询
			for (String field : keys) {
				// Key conditions go through baseBuildCriteriaList, the same way other conditions
				// are built, so a key value is matched the same way as in the read methods.
				if (jsonParams.containsKey(field)) {
					// 创建条件
					List<Criteria> criteriaChilds = utils.baseBuildCriteriaList(field, jsonParams.get(field), null);

					try {
						for (Criteria current : criteriaChilds) {
							query.addCriteria(current);
						}
					} catch (InvalidMongoDbApiUsageException imdaue) {
						System.out.println(String.format("添加条件[%1$s]时发生异常:%2$s", field, imdaue.getMessage()));
					}
				} else {
					// If any key field is missing, nothing is deleted, and the insert below can
					// add a second document with the same partial key.
					flagDelete = false;
				}
			}
			if (flagDelete) {
				// The old document is removed before the new one is inserted, so the record
				// briefly does not exist between the two calls.
				storage.delete(query, tableName);
			}

			// 增加一个时间戳字段来标识数据最后插入的时间
			jsonParams.put("timestamp", new Date());
			// 增加一个标识字段来标识数据是否被处理过
			jsonParams.put("processed", false);// 该字段默认设置为false,false标识没有被处理过

			// The caller's JSONObject is changed: timestamp and processed=false are written into
			// it before the insert, replacing any values it already had.
			storage.insert(jsonParams, tableName);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 保存数据
	 * 
	 * @param data
	 *            数据
	 * @param keyList
	 *            关键字段
	 * @param tableName
	 *            集合名称
	 */
	public void saveData(List<Map<String, Object>> data, String keyList, String tableName) {
		FStorageOperations storage = null;
		try {
			// One handle serves the whole list. Maps are processed in order, so a later map with
			// the same key values deletes the document just inserted for an earlier one and leaves
			// only the last.
			storage = this.getStorageOperations();
			String[] keys = keyList.split(",");
			for (Map<String, Object> current : data) {
				Query query = new Query();

				boolean flagDelete = true;
				// 联合主键查询
				for (String field : keys) {
					if (current.containsKey(field)) {
						// 添加条件
						Criteria criteria = Criteria.where(field).is(current.get(field));
						query.addCriteria(criteria);
					} else {
						flagDelete = false;
					}
				}
				if (flagDelete) {
					// A map missing any key field is inserted without removing an older document.
					storage.delete(query, tableName);
				}

				// 增加一个时间戳字段来标识数据最后插入的时间
				current.put("timestamp", new Date());
				// Only timestamp is added to each map, with no processed flag, unlike the
				// JSONObject overload; the caller's maps are changed in place.
				storage.insert(current, tableName);
			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}
}
