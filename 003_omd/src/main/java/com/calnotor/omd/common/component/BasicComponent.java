/*
 * Provides the MongoDB add, update, delete and search operations shared by entity services. Each
 * public operation fetches the storage bean from the Spring context, runs a validation hook,
 * builds a Criteria query scoped to the bean's ent_id, performs the write or read, and calls
 * destroy on the storage in a finally block. Before writing, the on*Valid hooks check field
 * formats and duplicate unique keys and return the stored original record. Update and delete pass
 * that original to createOperationLog and insert the resulting log into the same storage. Every
 * search overload ends in doGet, which turns a JSON parameter object into a Query and fills a
 * caller's StringBuffer with the total count.
 */
package com.calnotor.omd.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.component.BaseService;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.entity.BeanConstant;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.common.language.MessageSourceHelper;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.omd.common.util.UniqueID;
import com.calnotor.common.util.Utils;
import com.calnotor.omd.common.entity.OperationLogBean;
import com.calnotor.omd.common.exception.AlreadyExistException;
import com.calnotor.omd.common.util.StorageUtils;
import com.calnotor.omd.common.language.ResponseCode;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 提供基于Bean的基础操作功能
 */
public class BasicComponent extends BaseService {
	/**
	 * Set only by the constructors and passed to StorageUtils.createQueryFormJson on every search;
	 * it is also printed in trace output.
	 */
	private boolean useStringRegex = false;

	/**
	 * When true, doGet prints each query to standard output, tagged with traceIdentify.
	 */
	private boolean traceState;

	private String traceIdentify = "#";

	public BasicComponent() {
		this.useStringRegex = false;
	}

	public BasicComponent(boolean useStringRegex) {
		this.useStringRegex = useStringRegex;
	}

	public FStorageOperations getStorageOperations() {
		return getStorageOperations("StorageOperation");
	}

	/**
	 * Looks the storage bean up by name in the Spring context; every caller in this class calls
	 * destroy on it in a finally block when done.
	 */
	public FStorageOperations getStorageOperations(String dbname) {
		return (FStorageOperations) SpringBeanFactory.getBean(dbname);
	}

	protected MongoTemplate getTemplate() {
		return getTemplate("StorageOperation");
	}

	protected MongoTemplate getTemplate(String dbname) {
		// The named storage bean must also be a MongoTemplate, or the cast throws
		// ClassCastException.
		return (MongoTemplate) getStorageOperations(dbname);
	}

	/**
	 * @return the traceState
	 */
	public boolean hasTrace() {
		return traceState;
	}

	/**
	 * @param traceState
	 *            the traceState to set
	 */
	public void setTrace(final boolean traceState, final String traceIdentify) {
		this.traceState = traceState;
		this.traceIdentify = traceIdentify;
	}

	/**
	 * @return the traceIdentify
	 */
	public String getTraceIdentify() {
		return traceIdentify;
	}

	/**
	 * Each entry in uniques is a comma-separated list of field names forming one composite unique
	 * key, e.g. "code" or "name,type". A key is a duplicate when a record of the same ent_id holds
	 * equal values in every non-empty field of that key, and then AlreadyExistException is thrown.
	 * With a null storage only validateBean runs.
	 */
	protected void onAddValid(final FStorageOperations storage, final AbstractEntityBean bean, final String id,
			final String... uniques) throws Exception {
		// 验证所有字段有效性
		bean.validateBean();
		if (storage != null) {
			// 验证唯一键重复
			for (int i = 0; (uniques != null) && (i < uniques.length); i++) {
				// A spec made only of commas splits to an empty array and is skipped.
				String uks[] = uniques[i].split(",");
				if (uks.length > 0) {
					String code = null;

					Field fld = null;
					boolean valued = false;
					Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
					for (String k : uks) {
						code = k.trim();
						fld = bean.fetchDeclaredField(code);

						Object obj = fld.get(bean);
						// Empty values are left out of the filter, so they take no part in the
						// duplicate match; a spec whose values are all empty is not checked.
						if (!StringUtils.isEmpty(obj)) {
							criteria = criteria.and(code).is(obj);
							valued = true;
						}
					}
					if (!valued) {
						continue;
					}
					Query query = new Query(criteria);

					printDebug(String.format("Bean:[%1$s] Operate:[doAdd(%2$s) valid dup] MongoSyntax:[%3$s]",
							this.getClass().getCanonicalName(), bean.fetchAnnotationTableName(), query));
					// Any match counts as a clash, since the record being added is not stored yet.
					Object existbean = storage.selectOne(query, bean.getClass());
					if (existbean != null) {
						// The message reports the last field of the composite key and that field's
						// value.
						throw new AlreadyExistException(ResponseCode.Failure.ALREADY_EXISTS, "{0} {1} [{2}] already exists",
								MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(), bean.getLang()), code,
								fld.get(bean));
					}
				}
			}
		}
	}

	/**
	 * Validates and inserts the bean and returns its id; the id field must be a primitive that
	 * Field.getLong can read (long, int, short, byte or char), or reflection throws.
	 */
	public long doAdd(final AbstractEntityBean bean, final String id, final String... uniques) throws Exception {
		FStorageOperations storage = null;
		try {
			Field idfld = bean.fetchDeclaredField(id);
			// An id of zero or below gets a fresh UniqueID, while a positive id such as 42 is
			// kept, so a caller can insert with a chosen id.
			if (idfld.getLong(bean) <= 0) {
				idfld.set(bean, UniqueID.getUniqueID());
			}

			// 获取数据库
			storage = getStorageOperations();

			// 添加前操作验证
			onAddValid(storage, bean, id, uniques);

			printDebug(String.format("Bean:[%1$s] Operate:[doAdd(%2$s)] MongoSyntax:[%3$s->%4$20d]", this.getClass()
					.getCanonicalName(), bean.fetchAnnotationTableName(), bean.getEnt_id(), idfld.getLong(bean)));

			// 插入新记录
			storage.insert(bean);

			return idfld.getLong(bean);
		}
		finally {
			if (storage != null) {
				// Runs even when validation or the insert throws, so the storage is always
				// released once obtained.
				storage.destroy();
			}
		}
	}

	/**
	 * No-op hook; an override can compare the stored original with the incoming bean and throw to
	 * stop the update.
	 */
	protected void onOriginalUpdateValid(final AbstractEntityBean original, final AbstractEntityBean bean,
			final Set<String> keys, final String id, final String... uniques) throws Exception {
		return;
	}

	/**
	 * Validates only ent_id, the id field and the changed keys, loads the stored original by
	 * ent_id and id, and checks each touched unique key for a clash with another record. Returns
	 * the original, or null when none matched or storage is null. keys must be non-null when
	 * uniques has entries; execUpdate always passes a set.
	 */
	protected AbstractEntityBean onUpdateValid(final FStorageOperations storage, final AbstractEntityBean bean,
			final Set<String> keys, final String id, final String... uniques) throws Exception {
		// 验证变更字段格式
		List<String> vk = new ArrayList<String>();
		// When id is ent_id itself it is not added twice, and ent_id alone identifies the record.
		if (!id.equals("ent_id")) {
			vk.add("ent_id");
			vk.add(id);
		}
		if (keys != null) {
			for (String k : keys) {
				vk.add(k);
			}
		}
		bean.validateBeanForSpecified(vk.toArray(new String[vk.size()]));
		AbstractEntityBean original = null;

		if (storage != null) {
			Field idfld = bean.fetchDeclaredField(id);

			Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id());
			if (!id.equals("ent_id")) {
				criteria = criteria.and(id).is(idfld.get(bean));
			}
			Query query = new Query(criteria);

			// 查询原记录
			original = storage.selectOne(query, bean.getClass());
			if (original != null) {
				onOriginalUpdateValid(original, bean, keys, id, uniques);
			}

			// 验证唯一性字段重复
			for (int i = 0; (uniques != null) && (i < uniques.length); i++) {
				String uks[] = uniques[i].split(",");
				if (uks.length > 0) {
					String code = uks[uks.length - 1].trim();
					// A key spec is checked only when its last field is among the changed keys.
					// For example, "name,type" is checked when type changes but not when only name
					// changes.
					if (keys.contains(code) == true) {
						Field fld = null;
						boolean valued = false;
						// When id is ent_id the filter starts empty, ent_id fields are skipped
						// below, and the record's own ent_id is excluded further down, so the
						// clash is searched across other ent_ids.
						if (!id.equals("ent_id")) {
							criteria = Criteria.where("ent_id").is(bean.getEnt_id());
						}
						else {
							criteria = new Criteria();
						}
						for (String k : uks) {
							code = k.trim();
							fld = bean.fetchDeclaredField(code);

							Object obj = null;
							// Unchanged fields of the key take the stored value from the original,
							// because the incoming bean may not carry them; changed fields take
							// the new value. With "name,type" and only type changed, name comes
							// from the original and type from the bean.
							if ((keys.contains(code) == false) && (original != null)) {
								obj = fld.get(original);
							}
							else {
								obj = fld.get(bean);
							}

							// Empty values are left out of the filter, and ent_id is left out
							// because it is already in the base criteria or deliberately excluded.
							if (!StringUtils.isEmpty(obj) && !"ent_id".equals(code)) {
								criteria = criteria.and(code).is(obj);
								valued = true;
							}
						}
						if (!valued) {
							continue;
						}

						// Excludes the record being updated so it does not count as its own
						// duplicate; when id is ent_id that record is the one of this ent_id.
						if (!"ent_id".equals(id)) {
							criteria = criteria.and(id).ne(bean.fetchDeclaredField(id).get(bean));
						}
						else {
							criteria = criteria.and("ent_id").ne(bean.getEnt_id());
						}
						query = new Query(criteria);

						printDebug(String.format("Bean:[%1$s] Operate:[doUpdate(%2$s) valid dup] MongoSyntax:[%3$s]",
								this.getClass().getCanonicalName(), bean.fetchAnnotationTableName(), query));
						Object existbean = storage.selectOne(query, bean.getClass());
						if (existbean != null) {
							throw new AlreadyExistException(ResponseCode.Failure.ALREADY_EXISTS, "{0} {1} [{2}] already exists",
									MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(), bean.getLang()),
									code, fld.get(bean));
						}
					}
				}
			}
		}

		return original;
	}

	/**
	 * Returns the id read from the stored original, or 0 when no original was loaded.
	 */
	public long doUpdate(final AbstractEntityBean bean, final Set<String> keys, final String id,
			final String... uniques) throws Exception {
		AbstractEntityBean original = execUpdate(bean, keys, id, uniques);
		if (original != null) {
			Field fld = bean.fetchDeclaredField(id);
			return fld.getLong(original);
		}
		else {
			return 0;
		}
	}

	/**
	 * With null keys every declared field is written. Otherwise the given keys are written along
	 * with timestamp, modifier_id and modifier, so the audit fields always go into the update.
	 * Throws ServiceException NOT_EXIST when the update matches no record, and writes an operation
	 * log only when an original was found.
	 */
	public AbstractEntityBean execUpdate(final AbstractEntityBean bean, final Set<String> keys, final String id,
			final String... uniques) throws Exception {
		FStorageOperations storage = null;
		try {
			Set<String> keyset = keys;
			if (keyset == null) {
				keyset = new HashSet<String>();
				StringBuffer sb = new StringBuffer();
				// The buffer is read back as comma-separated field names.
				bean.fetchAllDeclaredField(sb);
				String ss[] = sb.toString().split(",");
				for (int i = 0; i < ss.length; i++) {
					keyset.add(ss[i]);
				}
			}
			else {
				// A set that is not a HashSet is copied before the audit names are added, so an
				// unmodifiable set does not fail; a caller's HashSet is added to in place.
				if ((keyset instanceof HashSet) == false) {
					keyset = new HashSet<String>(keyset);
				}
				if (keyset.contains("timestamp") == false) {
					keyset.add("timestamp");
				}
				if (keyset.contains("modifier_id") == false) {
					keyset.add("modifier_id");
				}
				if (keyset.contains("modifier") == false) {
					keyset.add("modifier");
				}
			}

			// 获取数据库
			storage = getStorageOperations();

			// 更新前操作验证
			AbstractEntityBean original = onUpdateValid(storage, bean, keyset, id, uniques);

			Field fld = bean.fetchDeclaredField(id);

			Query query = null;
			if ("ent_id".equals(id)) {
				query = new Query(Criteria.where("ent_id").is(bean.getEnt_id()));
			}
			else {
				query = new Query(Criteria.where("ent_id").is(bean.getEnt_id()).and(id).is(fld.get(bean)));
			}

			// The update is built from the bean's values for the fields in keyset only.
			final Update upt = StorageUtils.createUpdateFormBean(bean, keyset);

			printDebug(String.format("Bean:[%1$s] Operate:[doUpdate(%2$s)/update] MongoSyntax:[%3$s]", this.getClass()
					.getCanonicalName(), bean.fetchAnnotationTableName(), query));
			// update returns the number of matched records, so zero means no record has this
			// ent_id and id.
			if (storage.update(query, upt, bean.getClass()) <= 0) {
				throw new ServiceException(ResponseCode.Failure.NOT_EXIST, "{0} {1} [{2}] does not exist", new Object[] {
						MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(), bean.getLang()), id,
						fld.get(bean) });
			}

			// 创建修改记录
			if (original != null) {
				// The written keys are passed so that the log records only the fields whose values
				// actually differ.
				String[] ks = new String[keyset.size()];
				OperationLogBean log = createOperationLog("UPDATE",
						"用户 [" + bean.getModifier() + "] 更新 " + id + " = [" + fld.get(bean) + "] 的数据", original,
						bean, keyset.toArray(ks));
				if (log != null) {
					// 插入到操作记录表
					storage.insert(log);
				}
			}

			return original;
		}
		finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	protected void onOriginalDeleteValid(final AbstractEntityBean original, final AbstractEntityBean bean,
			final String id, final String... keys) throws Exception {
		// Stops deletion of a record whose stored status equals PUBLISH, ignoring case; a null
		// status passes.
		if (BeanConstant.Status.PUBLISH.equalsIgnoreCase(original.getStatus())) {
			Field idfld = bean.fetchDeclaredField(id);
			throw new ServiceException(ResponseCode.Failure.ALREADY_PUBLISH, "{0} {1} [{2}] already publish,can not delete", new Object[] {
					MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(), bean.getLang()), id,
					idfld.get(bean) });
		}
	}

	/**
	 * Here keys are extra filter fields, not changed fields. The original must match ent_id, the
	 * id and each key's current value in the bean, and these same fields are validated.
	 */
	public AbstractEntityBean onDeleteValid(final FStorageOperations storage, final AbstractEntityBean bean,
			final String id, final String... keys) throws Exception {
		// 验证变更字段格式
		List<String> vk = new ArrayList<String>();
		vk.add("ent_id");
		vk.add(id);
		if (keys != null) {
			for (String k : keys) {
				vk.add(k);
			}
		}
		bean.validateBeanForSpecified(vk.toArray(new String[vk.size()]));

		AbstractEntityBean original = null;

		if (storage != null) {
			// 依据主键及关联字段查询
			Field idfld = bean.fetchDeclaredField(id);

			Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(id).is(idfld.get(bean));
			if (keys != null) {
				for (String k : keys) {
					Field fd = bean.fetchDeclaredField(k);
					criteria = criteria.and(k).is(fd.get(bean));
				}
			}
			Query query = new Query(criteria);

			// 查询原记录
			original = storage.selectOne(query, bean.getClass());

			if (original != null) {
				onOriginalDeleteValid(original, bean, id, keys);
			}
		}

		return original;
	}

	/**
	 * Returns the id read from the deleted original, or 0 when none was found.
	 */
	public long doDelete(final AbstractEntityBean bean, final String id, final String... keys) throws Exception {
		AbstractEntityBean original = execDelete(bean, id, keys);
		if (original != null) {
			Field fld = bean.fetchDeclaredField(id);
			return fld.getLong(original);
		}
		else {
			return 0;
		}
	}

	/**
	 * The delete runs even when onDeleteValid found no original, and its result is not checked, so
	 * a missing record returns null without error; the log is written only when an original was
	 * found.
	 */
	public AbstractEntityBean execDelete(final AbstractEntityBean bean, final String id, final String... keys)
			throws Exception {
		FStorageOperations storage = null;
		try {
			// 获取数据库
			storage = getStorageOperations();

			AbstractEntityBean original = onDeleteValid(storage, bean, id, keys);

			Field fld = bean.fetchDeclaredField(id);

			Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(id).is(fld.get(bean));
			if (keys != null) {
				for (String k : keys) {
					Field fd = bean.fetchDeclaredField(k);
					criteria = criteria.and(k).is(fd.get(bean));
				}
			}
			Query query = new Query(criteria);

			printDebug(String.format("Bean:[%1$s] Operate:[doDelete(%2$s)] MongoSyntax:[%3$s]", this.getClass()
					.getCanonicalName(), bean.fetchAnnotationTableName(), query));
			storage.delete(query, bean.getClass());

			// 创建修改记录
			if (original != null) {
				OperationLogBean log = createOperationLog("DELETE", "用户 [" + bean.getModifier() + "] 删除 " + id + " = ["
						+ fld.get(bean) + "] 的数据", original, bean, keys);
				if (log != null) {
					// 插入到操作记录表
					storage.insert(log);
				}
			}

			return original;
		}
		finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * Takes an OperationLogBean from the Spring context and reads the entity class's static ID_KEY
	 * and optional UNIQUE_KEYS. original_value gets every unique-key field of the original except
	 * the id key, and for UPDATE it also gets the old value of each changed key, while new_value
	 * gets the new values. Returns null when no log bean exists or any step throws, so a logging
	 * failure never fails the caller's write.
	 */
	protected OperationLogBean createOperationLog(String oper, String message, AbstractEntityBean originalbean,
			AbstractEntityBean newbean, String... keys) {
		try {
			// 创建修改记录
			OperationLogBean operlog = SpringBeanFactory.getBean("OperationLog", OperationLogBean.class);
			if (operlog == null) {
				return null;
			}

			/*
			 * 初始化更新成员信息
			 */
			if (newbean != null) {
				operlog.initUpdateMember(newbean);
			}
			else
				operlog.initUpdateMember(originalbean);

			/*
			 * 通过反射获取字段 ID_KEY UNIQUE_KEYS
			 */
			String[] uniquekeys = null;

			// get(null) reads a static field, so ID_KEY must be a static String on the entity
			// class.
			String idkey = (String) AbstractEntityBean.fetchDeclaredField(originalbean.getClass(), "ID_KEY").get(null);
			Field uniquefld = AbstractEntityBean.fetchDeclaredField(originalbean.getClass(), "UNIQUE_KEYS");
			if (uniquefld != null) {
				uniquekeys = (String[]) uniquefld.get(null);
			}

			operlog.setOper(oper);
			operlog.setMessage(message);
			operlog.setTable(AbstractEntityBean.fetchAnnotationTableName(originalbean.getClass()));

			operlog.setDataid(AbstractEntityBean.fetchDeclaredField(originalbean.getClass(), idkey)
					.getLong(originalbean));
			Map<String, Object> map = new HashMap<String, Object>();

			if (uniquekeys != null) {
				for (String key : uniquekeys) {
					// Composite specs such as "name,type" add each field separately to the map.
					String[] uks = key.split(",");
					if (uks.length > 0) {
						String k = null;
						for (String k2 : uks) {
							k = k2.trim();
							Field fld = originalbean.fetchDeclaredField(k);
							if ((fld != null) && (idkey.equalsIgnoreCase(k) == false))
								map.put(k, fld.get(originalbean));
						}
					}
				}
			}

			// UPDATE时监控变更
			if ((keys != null) && ("UPDATE".equalsIgnoreCase(oper))) {
				Map<String, Object> newmap = new HashMap<String, Object>();
				for (String k : keys) {
					k = k.trim();
					// The audit fields change on every update, so they are never logged as
					// changes.
					if ("timestamp".equalsIgnoreCase(k) || "modifier_id".equalsIgnoreCase(k)
							|| "modifier".equalsIgnoreCase(k)) {
						// 过滤掉此字段
						continue;
					}

					// 检查忽略内容
					Map<String, Object> ignoreMap = operlog.getIgnore();
					// The ignore map is keyed by table name: "*" skips every field, and a comma
					// list skips the listed ones, matched case-insensitively.
					if ((ignoreMap != null) && ignoreMap.containsKey(operlog.getTable())) {
						String ignore = ignoreMap.get(operlog.getTable()).toString();
						if ("*".equals(ignore) || (Utils.stringArrayContainsKey(ignore.split(","), k, true))) {
							continue;
						}
					}

					// 检查指定内容
					Map<String, Object> assignMap = operlog.getAssign();
					if ((assignMap != null) && assignMap.containsKey(operlog.getTable())) {
						String assign = assignMap.get(operlog.getTable()).toString();
						// When a table has an assign entry, only the listed fields (or all of them
						// with "*") and the unique-key fields are tracked.
						if ((!"*".equals(assign)) && (!Utils.stringArrayContainsKey(assign.split(","), k, true))
								&& (!Utils.stringArrayContainsKey(uniquekeys, k, true))) {
							continue;
						}
					}

					Field fld = originalbean.fetchDeclaredField(k);
					if ((fld != null) && (idkey.equalsIgnoreCase(k) == false)) {
						Object originalobj = fld.get(originalbean);
						Object newobj = fld.get(newbean);
						// Values are compared by their string form, so a null and the string
						// "null" count as equal, as do Integer 5 and Long 5.
						if (!String.valueOf(originalobj).equals(String.valueOf(newobj))) {
							map.put(k, originalobj);
							newmap.put(k, newobj);
						}
					}
				}
				if (newmap.size() > 0) {
					operlog.setNew_value(newmap);
				}
			}

			if (map.size() > 0) {
				operlog.setOriginal_value(map);
			}

			return operlog;
		}
		catch (Exception ex) {
			// 创建失败时不记录操作日志
		}

		return null;
	}

	/**
	 * 使用jsonparam中的参数进行查询，返回Map列表；jsonparam中未指定fields时输出全部字段
	 */
	public List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
			throws Exception {
		return doSearchForMap(jsonparam, objClass, null, total);
	}

	/**
	 * 参数参照doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
	 */
	public List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass, String idxName,
			StringBuffer total) throws Exception {
		return doSearchForMap(jsonparam, objClass, idxName, true, total);
	}

	/**
	 * 参数参照doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
	 */
	public List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass, String idxName,
			boolean withCount, StringBuffer total) throws Exception {
		// Without fields, every declared field is requested, which sends doGet down the map path
		// so rows come back as maps, not beans.
		if (jsonparam.containsKey("fields") == false) {
			StringBuffer sb = new StringBuffer();
			AbstractEntityBean.fetchAllDeclaredField(objClass, sb);
			jsonparam.put("fields", sb.toString());
		}

		return (List<Map<String, Object>>) doGet(jsonparam, objClass, idxName, withCount, total);
	}

	/**
	 * 参数参照doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
	 */
	public Map<String, Object> doSearchOneForMap(JSONObject jsonparam, Class<?> objClass) throws Exception {
		// Mutates the caller's jsonparam; the null total also skips counting in doGet.
		jsonparam.put("page_size", 1);
		List<Map<String, Object>> list = doSearchForMap(jsonparam, objClass, null);
		if ((list != null) && (list.size() > 0)) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 使用jsonparam中的参数进行查询，返回objClass类型的对象列表
	 */
	public <T> List<T> doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total) throws Exception {
		return doSearch(jsonparam, objClass, null, total);
	}

	/**
	 * 参数参照doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total)
	 */
	public <T> List<T> doSearch(JSONObject jsonparam, Class<T> objClass, String idxName, StringBuffer total)
			throws Exception {
		return doSearch(jsonparam, objClass, idxName, true, total);
	}

	/**
	 * 参数参照doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total)
	 */
	public <T> List<T> doSearch(JSONObject jsonparam, Class<T> objClass, String idxName, boolean withCount,
			StringBuffer total) throws Exception {
		// Removing fields makes doGet select typed beans instead of maps.
		jsonparam.remove("fields");

		return (List<T>) doGet(jsonparam, objClass, idxName, withCount, total);
	}

	/**
	 * 参数参照doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total)
	 */
	public <T> T doSearchOne(JSONObject jsonparam, Class<T> objClass) throws Exception {
		jsonparam.put("page_size", 1);
		List<T> list = doSearch(jsonparam, objClass, null);
		if ((list != null) && (list.size() > 0)) {
			return list.get(0);
		}
		return null;
	}

	protected void onBeforeGet(JSONObject jsonparam) {
		return;
	}

	protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception {
		return doGet(jsonparam, objClass, null, total);
	}

	protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, String idxName, StringBuffer total)
			throws Exception {
		return doGet(jsonparam, objClass, idxName, true, total);
	}

	/**
	 * With no total buffer and no page_size, the query is built through the createQueryFormJson
	 * overload that takes an extra false argument; otherwise the shorter overload is used.
	 */
	protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, String idxName, boolean withCount,
			StringBuffer total) throws Exception {
		FStorageOperations storage = null;
		try {
			// 获取数据库
			storage = getStorageOperations();

			// 在查询前进行预处理
			onBeforeGet(jsonparam);

			Query query = null;
			if ((total == null) && (jsonparam.containsKey("page_size") == false)) {
				query = StorageUtils.createQueryFormJson(jsonparam, objClass, false, useStringRegex);
			}
			else {
				query = StorageUtils.createQueryFormJson(jsonparam, objClass, useStringRegex);
			}

			if (StringUtils.isEmpty(idxName) == false) {
				query.withHint(idxName);
			}

			// 设置日志打印
			if (hasTrace()) {
				System.out.println(String.format("Identify:%1$s Query:%2$s RegexState:%3$b", this.getTraceIdentify(),
						query.toString(), this.useStringRegex));
			}

			List<?> list = null;
			// A non-empty fields value selects raw maps by table name; otherwise rows are mapped
			// to objClass.
			if (jsonparam.containsKey("fields") && (StringUtils.isEmpty(jsonparam.get("fields")) == false)) {
				printDebug(String.format("Bean:[%1$s] Operate:[doGet(%2$s)Map] MongoSyntax:[%3$s]", this.getClass()
						.getCanonicalName(), AbstractEntityBean.fetchAnnotationTableName(objClass), query));
				list = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(objClass));
			}
			else {
				printDebug(String.format("Bean:[%1$s] Operate:[doGet(%2$s)Bean] MongoSyntax:[%3$s]", this.getClass()
						.getCanonicalName(), AbstractEntityBean.fetchAnnotationTableName(objClass), query));
				list = storage.select(query, objClass);
			}

			// For a paged query (limit above 0) the total is a separate count of every match when
			// withCount is set, else "0". An unpaged query uses the list size, and an empty result
			// gives "0". Example: page_size 10 with 35 matches gives a list of 10 and a total of
			// "35".
			if (total != null) {
				total.delete(0, total.length());
				if ((list != null) && (list.size() > 0)) {
					if (query.getLimit() > 0) {
						if (withCount) {
							total.append(storage.count(query, objClass));
						}
						else {
							total.append("0");
						}
					}
					else {
						total.append(list.size());
					}
				}
				else {
					total.append("0");
				}
			}

			return list;
		}
		finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}
}
