/*
 * Generic CRUD service for one MongoDB-backed entity type T, exposed as session-checked operations
 * that return ServiceResponse objects (export returns a string or byte stream). Each public
 * operation validates the session and parameter, runs an overridable onBefore hook, runs the
 * plugins flagged for that phase, delegates storage to inherited
 * doAdd/doUpdate/doDelete/doSearch-style methods, runs the after-phase plugins and hook, and
 * builds the response. Entity metadata comes from static ID_KEY, UNIQUE_KEYS and DEPENDENCY fields
 * read by reflection; checkDependency uses DEPENDENCY to confirm referenced records exist and to
 * copy their values back into the bean. When DEPENDENCY has a parent_id entry, add, update and
 * delete also recompute the parent record's is_parent flag. A ServiceException becomes a failure
 * response, while other exceptions reach the caller.
 */
package com.calnotor.omd.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.common.language.MessageSourceHelper;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.omd.common.util.UniqueID;
import com.calnotor.omd.annotation.RefCheck;
import com.calnotor.omd.common.intf.AnnotationActionService;
import com.calnotor.omd.common.intf.AnnotationBeanService;
import com.calnotor.omd.common.util.StorageUtils;
import com.calnotor.omd.common.language.ResponseCode;
import com.calnotor.omd.storage.FStorageOperations;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * Subclasses must fix T in their extends clause; beanClass is resolved from the runtime class, so
 * getBeanClass, getBeanTable and getIdKey only work when that type argument can be resolved.
 */
public class BasicComponentService<T extends AbstractEntityBean> extends BasicComponent
{
	/**
	 * Field name that marks a tree-shaped entity: having it as a key in DEPENDENCY turns on
	 * is_parent maintenance in add, update and delete, and getchildren queries by it.
	 */
	protected static final String PARENT_ID_KEY = "parent_id";

	// 插件集合
	protected List<AnnotationActionService> plugins;

	/**
	 * 当前服务对应的实体类类型，由泛型参数解析得到
	 */
	final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(
		getClass(), BasicComponentService.class);

	/**
	 * 默认构造函数
	 */
	public BasicComponentService()
	{
		// Delegates with useStringRegex set to false.
		this(false);
	}

	/**
	 * 默认构造函数
	 * @param useStringRegex 查询条件属性值是否用模糊查询
	 */
	public BasicComponentService(boolean useStringRegex)
	{
		super(useStringRegex);
	}

	public List<AnnotationActionService> getPlugins()
	{
		// Lazy creation means getPlugins never returns null, even after setPlugins(null), so the
		// plugin loops in every operation can iterate without a null check.
		if (plugins == null)
		{
			plugins = new ArrayList<AnnotationActionService>();
		}
		return plugins;
	}

	public void setPlugins(List<AnnotationActionService> plugins)
	{
		// Stores the caller's list itself, so addPlugins and later changes by the caller act on
		// the same list; plugins run in list order.
		this.plugins = plugins;
	}

	public void addPlugins(AnnotationActionService plugin)
	{
		getPlugins().add(plugin);
	}

	/**
	 * 获取当前服务对应的实体类类型
	 * @return
	 */
	protected Class<T> getBeanClass()
	{
		return beanClass;
	}

	/**
	 * 获取当前服务对应的实体类对应的mongoDB表
	 * @return
	 */
	protected String getBeanTable()
	{
		// The table name also keys the result in get/search/getchildren responses and the batch
		// array that save and formatData look for.
		return AbstractEntityBean.fetchAnnotationTableName(getBeanClass());
	}

	/**
	 * 获取当前服务对应实体类的ID字段
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected String getIdKey() throws IllegalArgumentException, IllegalAccessException
	{
		return getIdKey(null);
	}

	/**
	 * 获取当前服务对应实体类的ID字段
	 * @param cl 实体类类型
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected String getIdKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException
	{
		// ID_KEY must be a static String field; get(null) reads it without an instance. A null
		// class means this service's own entity.
		return (String) AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "ID_KEY").get(null);
	}

	/**
	 * 获取当前服务对应实体类的业务唯一字段
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected String[] getUniqueKeys() throws IllegalArgumentException, IllegalAccessException
	{
		return getUniqueKeys(null);
	}

	/**
	 * 获取当前服务对应实体类的业务唯一字段
	 * @param cl 实体类类型
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected String[] getUniqueKeys(Class<?> cl) throws IllegalArgumentException, IllegalAccessException
	{
		// UNIQUE_KEYS is optional; when the entity does not declare it, null is returned and
		// passed on to doAdd/doUpdate as the unique key list.
		Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "UNIQUE_KEYS");
		if (fld == null)
			return null;
		return (String[]) fld.get(null);
	}

	/**
	 * 获取当前服务对应实体类的依赖关系描述对象
	 * @param cl 实体类类型
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected Map<String, Object> getDependency(Class<?> cl) throws IllegalArgumentException, IllegalAccessException
	{
		// DEPENDENCY maps a bean field name (or a key starting with "$set") to either a
		// "table:idkey,col=value,..." string, an entity Class, or a JSON rule string for $set
		// entries.
		Field fld = AbstractEntityBean.fetchDeclaredField(cl == null ? getBeanClass() : cl, "DEPENDENCY");
		if (fld == null)
			return null;
		return (Map<String, Object>) fld.get(null);
	}

	/**
	 * 获取当前服务对应实体类的ID字段对象
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	protected Field getIdField() throws IllegalArgumentException, IllegalAccessException
	{
		// Looks the ID field up by the name stored in ID_KEY, so the static ID_KEY value must
		// match a declared field name.
		return AbstractEntityBean.fetchDeclaredField(getBeanClass(), getIdKey());
	}

	/**
	 * 检测依赖字段数据有效性
	 * @param storage
	 * @param bean
	 * @param keys
	 * @throws Exception
	 */
	protected void checkDependency(FStorageOperations storage, AbstractEntityBean bean, Set<String> keys)
		throws Exception
	{
		// Without storage there is nothing to look records up in, so validation is skipped
		// entirely.
		if (storage == null)
			return;
		// Uses the bean's runtime class rather than T, so beans of other entity types passed in by
		// the inherited validation use their own DEPENDENCY map.
		Map<String, Object> dependencys = this.getDependency(bean.getClass());
		if (dependencys == null)
			return;
		Set<String> depkeys = dependencys.keySet();
		for (String key : depkeys)
		{
			Object depobj = dependencys.get(key);
			if (depobj == null)
				continue;
			// A $set entry is a JSON rule {table, query, set, ignore, ignoreEnt}: query values are
			// literals or "$field" references into the bean, and set maps bean fields to columns
			// of the found record to copy back.
			if (key.startsWith("$set"))
			{
				boolean toNext = false;
				JSONObject params = JSON.parseObject(depobj.toString());
				boolean ignore = false;
				if (params.containsKey("ignore") && params.getBooleanValue("ignore"))
					ignore = true;
				boolean ignoreEnt = false;
				if (params.containsKey("ignoreEnt") && params.getBooleanValue("ignoreEnt"))
					ignoreEnt = true;
				String tabname = params.getString("table");
				Map<String, Object> mapSet = params.getObject("set", Map.class);
				Map<String, Object> mapQuery = params.getObject("query", Map.class);
				Criteria criteria = null;
				// With ignoreEnt set, the lookup starts with an ent_id equal to the bean's ent_id.
				if (ignoreEnt)
					criteria = Criteria.where("ent_id").is(bean.getEnt_id());

				// The rule must contain a "query" object; each entry adds one equality condition.
				Set<String> querySet = mapQuery.keySet();
				for (String keyname : querySet)
				{
					String keyvalue = mapQuery.get(keyname).toString();
					// Values without a leading "$" are compared as strings, e.g. {"type":"1"} adds
					// type = "1".
					if (!keyvalue.startsWith("$"))
					{
						if (criteria == null)
							criteria = Criteria.where(keyname).is(keyvalue);
						else
							criteria.and(keyname).is(keyvalue);
					}
					else
					{
						// "$parent_id" reads the bean's parent_id field; if the bean has no such
						// field the condition is dropped.
						Field refField = AbstractEntityBean.fetchDeclaredField(bean.getClass(), keyvalue.substring(1));
						if (refField != null)
						{
							Object refValue = refField.get(bean);
							// A numeric reference of zero or less means no related record: the
							// field is normalised to 0 and the whole $set rule is skipped through
							// toNext, so no lookup or copy happens.
							if ((refValue instanceof Long || refValue instanceof Integer)
								&& Long.parseLong(refValue.toString()) <= 0)
							{
								refField.set(bean, 0);
								toNext = true;

								break;
							}
							if (criteria == null)
								criteria = Criteria.where(keyname).is(refValue);
							else
								criteria.and(keyname).is(refValue);
						}
					}
				}
				if (toNext)
					continue;
				// With no conditions at all the query matches any record of the table.
				Query query = null;
				if (criteria != null)
					query = new Query(criteria);
				else
					query = new Query();
				Set<String> setSet = mapSet.keySet();
				for (String keyname : setSet)
				{
					// Only the source columns named in the set map are fetched.
					query.fields().include(mapSet.get(keyname).toString());
				}
				Map<String, Object> depbean = storage.selectOne(query, tabname);
				// A missing related record fails with DEPENDENCY_NOT_EXIST unless the rule sets
				// ignore, in which case the bean is left unchanged.
				if (depbean == null && !ignore)
				{
					throw new ServiceException(ResponseCode.Failure.DEPENDENCY_NOT_EXIST, "relation {0} does not exist with {1} ",
						new Object[] { query.toString(), MessageSourceHelper.getMessage(tabname, bean.getLang()) });
				}
				if (depbean != null)
				{
					// Copies each mapped column into the bean field of the same name as the set
					// key; on update the name is added to keys so the copied value is written too.
					for (String keyname : setSet)
					{
						Field relationField = AbstractEntityBean.fetchDeclaredField(bean.getClass(), keyname);
						if (relationField != null)
						{
							// 记录被回写的字段
							if (keys != null && !keys.contains(keyname))
							{
								keys.add(keyname);
							}
							relationField.set(bean, depbean.get(mapSet.get(keyname).toString()));
						}
					}
				}
				continue;
			}

			// On update keys holds the fields being changed, so only dependencies whose field was
			// sent are checked; on add keys is null and every dependency is checked.
			if (keys != null && !keys.contains(key))
				continue;
			Field depfld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), key);
			Object depval = depfld.get(bean);
			// Empty values mean no reference and are not looked up.
			if (StringUtils.isEmpty(depval))
				continue;
			// Numeric references of zero or less are normalised to 0 and not looked up, so 0 or a
			// negative id means "no link".
			if ((depval instanceof Long || depval instanceof Integer) && Long.parseLong(depval.toString()) <= 0)
			{
				depfld.set(bean, 0);
				continue;
			}

			String deptable = null;
			String idkey = null;
			String ohkey[] = null;
			// String form "table:idkey,col=value": for "dept:dept_id,status=1" the table is dept,
			// the record must have dept_id equal to the bean value and status equal to the string
			// "1". A Class form takes table and id key from that entity class.
			if (depobj instanceof String)
			{
				String ss[] = ((String) depobj).split(":");
				if (ss.length > 0)
					deptable = ss[0].trim();

				if (ss.length > 1)
				{
					ohkey = ss[1].split(",");
					idkey = ohkey[0].trim();
				}
			}
			else if (depobj instanceof Class)
			{
				idkey = (String) AbstractEntityBean.fetchDeclaredField((Class<?>) depobj, "ID_KEY").get(null);
				deptable = AbstractEntityBean.fetchAnnotationTableName((Class<?>) depobj);
			}
			// A string without ":idkey" leaves idkey empty, which is rejected as
			// DEPENDENCY_IS_ILLEGAL.
			if (StringUtils.isEmpty(idkey))
			{
				throw new ServiceException(ResponseCode.Failure.DEPENDENCY_IS_ILLEGAL, "{0} 's dependency {1} is illegal key in {2}", new Object[] { key,
					idkey, MessageSourceHelper.getMessage(deptable, bean.getLang()) });
			}
			Criteria criteria = Criteria.where(idkey).is(depval);
			if (ohkey != null && ohkey.length > 1)
			{
				for (int i = 1; i < ohkey.length; i++)
				{
					String[] ss = ohkey[i].split("=");
					// Extra items without "=" add no condition.
					if (ss.length > 1)
						criteria = criteria.and(ss[0].trim()).is(ss[1].trim());
				}
			}
			Query query = new Query(criteria);
			query.fields().include(idkey);
			// For fields ending in "_id", code and name are fetched as well so they can be copied
			// into the bean.
			if (key.endsWith("_id"))
			{
				query.fields().include("code");
				query.fields().include("name");
			}
			Map<String, Object> depbean = storage.selectOne(query, deptable);
			if (depbean == null)
			{
				throw new ServiceException(ResponseCode.Failure.DEPENDENCY_NOT_EXIST, "{0} [{1}] does not exist with {2} of {3}", new Object[] { key,
					depval, idkey, MessageSourceHelper.getMessage(deptable, bean.getLang()) });
			}
			// Copies the related record's code into "<prefix>_code" and its name into
			// "<prefix>_name", or into "<prefix>" when no _name field exists; for dept_id that is
			// dept_code, dept_name or dept. Each written field is added to keys so an update
			// persists it.
			if (key.endsWith("_id"))
			{
				if (!StringUtils.isEmpty(depbean.get("code")))
				{
					String codekey = key.replace("_id", "_code");
					Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
					if (codefld != null)
					{
						codefld.set(bean, depbean.get("code"));
						// 记录被回写的字段
						if (keys != null && !keys.contains(codekey))
						{
							keys.add(codekey);
						}
					}
				}
				if (!StringUtils.isEmpty(depbean.get("name")))
				{
					String codekey = key.replace("_id", "_name");
					Field codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
					if (codefld != null)
					{
						codefld.set(bean, depbean.get("name"));
						// 记录被回写的字段
						if (keys != null && !keys.contains(codekey))
						{
							keys.add(codekey);
						}
					}
					else
					{
						// Fallback target for the name when the bean has no "_name" field.
						codekey = key.replace("_id", "");
						codefld = AbstractEntityBean.fetchDeclaredField(bean.getClass(), codekey);
						if (codefld != null)
						{
							codefld.set(bean, depbean.get("name"));
							// 记录被回写的字段
							if (keys != null && !keys.contains(codekey))
							{
								keys.add(codekey);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only when this service's own entity declares a parent_id dependency; gates all tree
	 * maintenance.
	 */
	protected boolean haveParentDependency() throws IllegalArgumentException, IllegalAccessException
	{
		Map<String, Object> dependencys = getDependency(null);
		if (dependencys != null && dependencys.keySet().contains(PARENT_ID_KEY))
			return true;
		return false;
	}

	/**
	 * 执行新增实体类对象前回调函数
	 * @param param JSON请求参数字符串
	 * @throws Exception
	 */
	protected void onBeforeAdd(ServiceSession session, String param) throws Exception
	{
	}

	/**
	 * 执行更新实体类对象前回调函数
	 * @param param JSON请求参数字符串
	 * @throws Exception
	 */
	protected void onBeforeUpdate(ServiceSession session, String param) throws Exception
	{
	}

	/**
	 * 执行保存（新增、更新）实体类对象前回调函数
	 * @param param JSON请求参数字符串
	 * @throws Exception
	 */
	protected void onBeforeSave(ServiceSession session, String param) throws Exception
	{
	}

	/**
	 * 执行删除实体类对象前回调函数
	 * @param param JSON请求参数字符串
	 * @throws Exception
	 */
	protected void onBeforeDelete(ServiceSession session, String param) throws Exception
	{
	}

	/**
	 * 读取实体类对象前回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onBeforeGet(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 读取实体类对象所属子对象前回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onBeforeGetChildren(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 查询实体类对象前回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onBeforeSearch(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 导出实体类对象前回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onBeforeExport(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 新增实体类对象后回调函数
	 * @param bean 当前服务对应实体类对象
	 * @throws Exception
	 */
	protected void onAfterAdd(ServiceSession session, T bean) throws Exception
	{
	}

	/**
	 * 更新实体类对象后回调函数
	 * @param bean 当前服务对应实体类对象
	 * @throws Exception
	 */
	protected void onAfterUpdate(ServiceSession session, T bean) throws Exception
	{
	}

	/**
	 * 保存（新增、更新）实体类对象后回调函数
	 * @param param JSON请求参数字符串
	 * @throws Exception
	 */
	protected void onAfterSave(ServiceSession session, String param) throws Exception
	{
	}

	/**
	 * 删除实体类对象后回调函数
	 * @param bean 当前服务对应实体类对象
	 * @throws Exception
	 */
	protected void onAfterDelete(ServiceSession session, T bean) throws Exception
	{
	}

	/**
	 * 读取实体类对象后回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onAfterGet(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 读取实体类对象所属子对象后回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onAfterGetChildren(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 查询实体类对象后回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onAfterSearch(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * 导出实体类对象后回调函数
	 * @param jsonparam 请求参数JSON对象
	 * @throws Exception
	 */
	protected void onAfterExport(ServiceSession session, JSONObject jsonparam) throws Exception
	{
	}

	/**
	 * Runs the inherited validation first, then checks every dependency, since keys is null on
	 * add.
	 */
	@Override
	protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques)
		throws Exception
	{
		super.onAddValid(storage, bean, id, uniques);
		checkDependency(storage, bean, null);
	}

	/**
	 * 添加实体类对象
	 * @param session 开发平台会话对象
	 * @param param JSON请求参数字符串
	 * @return 开发平台响应对象
	 * @throws Exception
	 */
	public ServiceResponse add(ServiceSession session, String param) throws Exception
	{
		// Only ServiceException is converted into a failure response; any other exception
		// propagates to the caller.
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			// isEmpty treats both null and "" as empty.
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);
			// 新增前回调函数
			this.onBeforeAdd(session, param);

			// The request is parsed before the ID is assigned, so any ID in the request is
			// replaced by a newly generated one.
			T bean = StorageUtils.parseBeanObject(param, getBeanClass(), null, false);
			// The new ID is set before the plugins and RefCheck run, so they already see it.
			this.onSetNewID(bean);
			bean.initInsertMember(session);
			JSONObject paramJson = JSON.parseObject(param);
			// A non-empty status in the request is applied after initInsertMember, so it wins over
			// anything that call sets.
			if (!StringUtils.isEmpty(paramJson.getString("status")))
			{
				bean.setStatus(paramJson.getString("status"));
			}

			// 执行插件
			List<AnnotationActionService> tagPlugins = getPlugins();
			// Plugins run in list order and may change the bean before it is stored.
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isBeforeAdd())
					plugin.onAction(bean, getBeanClass());
			}
			//执行check
			List<Annotation> checkAnnotation = this.getCheckAnnotations(bean);
			// Runs the RefCheck annotations whose executionTime lists "beforeAdd"; they may fill
			// bean fields from a remote service or throw before anything is stored.
			this.executCheck(session, bean, checkAnnotation, "beforeAdd");

			// 添加实体类对象
			String idkey = getIdKey();
			// doAdd returns the stored ID as a long, which becomes the only field of the response.
			long id = doAdd(bean, idkey, getUniqueKeys());

			// 更新上级支类对象
			updateIsParent(bean);

			// 执行插件
			for (AnnotationActionService plugin : tagPlugins)
			{
				// After-add plugins see the stored bean including the parent update.
				if (plugin.isAfterAdd())
					plugin.onAction(bean, getBeanClass());
			}
			// 执行after check
			this.executCheck(session, bean, checkAnnotation, "afterAdd");

			// The response is {idKey: id}, for example {"dept_id": 1001}.
			JSONObject respdata = new JSONObject();
			respdata.put(idkey, id);

			// 新增后回调函数
			this.onAfterAdd(session, bean);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	protected AbstractEntityBean onUpdateValid(FStorageOperations storage, AbstractEntityBean bean, Set<String> keys,
		String id, String... uniques) throws Exception
	{
		// The inherited validation returns the stored record; then only the changed dependency
		// fields are checked, and copied code/name fields are added to keys.
		AbstractEntityBean original = super.onUpdateValid(storage, bean, keys, id, uniques);
		checkDependency(storage, bean, keys);
		return original;
	}

	/**
	 * 更新表实体类对象
	 * @param session 开发平台会话对象
	 * @param param JSON请求参数字符串
	 * @return 开发平台响应对象
	 * @throws Exception
	 */
	public ServiceResponse update(ServiceSession session, String param) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 更新前回调函数
			this.onBeforeUpdate(session, param);

			StringBuffer newParam = new StringBuffer();
			// parseBeanObject fills newParam with the request JSON it used, and its key set
			// becomes the list of fields to update.
			T bean = StorageUtils.parseBeanObject(param, getBeanClass(), newParam, true);
			bean.initUpdateMember(session);
			// Copied into a mutable HashSet because checkDependency adds the names of fields it
			// copies back.
			Set<String> keys = new HashSet<String>(JSON.parseObject(newParam.toString()).keySet());

			// 更新实体类对象
			String idkey = getIdKey();
			long id = 0;

			// 执行插件
			List<AnnotationActionService> tagPlugins = getPlugins();
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isBeforeUpdate())
					plugin.onAction(bean, getBeanClass());
			}

			// Only when the entity is a tree and parent_id is being changed: execUpdate returns
			// the record as it was before the update, so both the new parent and the old parent
			// get is_parent recomputed, since the node may have moved away from the old one.
			if (this.haveParentDependency() && keys.contains(PARENT_ID_KEY))
			{
				AbstractEntityBean original = execUpdate(bean, keys, idkey, getUniqueKeys());
				// 更新上级支类对象
				updateIsParent(bean);

				// 更新上级支类对象
				if (original != null)
				{
					updateIsParent(original);

					// getLong needs the ID field to be a primitive numeric type that widens to
					// long; if execUpdate returned null the response ID stays 0.
					Field fld = bean.fetchDeclaredField(idkey);
					id = fld.getLong(original);
				}
			}
			else
			{
				// Other updates go straight to doUpdate, which returns the ID.
				id = doUpdate(bean, keys, idkey, getUniqueKeys());
			}

			// 执行插件
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isAfterUpdate())
					plugin.onAction(bean, getBeanClass());
			}

			JSONObject respdata = new JSONObject();
			respdata.put(idkey, id);

			// 更新后回调函数
			this.onAfterUpdate(session, bean);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public AbstractEntityBean onDeleteValid(FStorageOperations storage, AbstractEntityBean bean, String id,
		String... keys) throws Exception
	{
		// Runs the inherited validation first; only tree entities get the extra check.
		AbstractEntityBean original = super.onDeleteValid(storage, bean, id, keys);
		if (storage == null)
			return original;
		Map<String, Object> dependencys = this.getDependency(bean.getClass());
		// Entities without a parent_id dependency are deleted without the child check.
		if (dependencys == null || !dependencys.keySet().contains(PARENT_ID_KEY))
			return original;
		if (original != null)
		{
			// Here id holds the ID field name passed in, not a value; the field is used only to
			// put the bean's ID in the error message.
			Field idfld = bean.fetchDeclaredField(id);
			// A stored record whose is_parent is true still has children and cannot be deleted;
			// the entity must declare a boolean is_parent field.
			if (bean.fetchDeclaredField("is_parent").getBoolean(original))
				throw new ServiceException(ResponseCode.Failure.IS_PARENT, "{0} {1} [{2}] is parent,can not delete", new Object[] {
					MessageSourceHelper.getMessage(bean.fetchAnnotationTableName(), bean.getLang()), id,
					idfld.get(bean) });
		}
		return original;
	}

	/**
	 * 删除表实体类对象
	 * @param session 开发平台会话对象
	 * @param param JSON请求参数字符串
	 * @return 开发平台响应对象
	 * @throws Exception
	 */
	public ServiceResponse delete(ServiceSession session, String param) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 删除前回调函数
			this.onBeforeDelete(session, param);

			// The request only needs enough fields to identify the record; initUpdateMember stamps
			// the session onto it.
			T bean = StorageUtils.parseBeanObject(param, getBeanClass(), null, false);
			bean.initUpdateMember(session);

			// 删除实体类对象
			String idkey = getIdKey();
			long id = 0;

			// 执行插件
			List<AnnotationActionService> tagPlugins = getPlugins();
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isBeforeDelete())
					plugin.onAction(bean, getBeanClass());
			}
			// For tree entities execDelete returns the deleted record so its parent can be checked
			// again, since it may just have lost its last child.
			if (this.haveParentDependency())
			{
				AbstractEntityBean original = execDelete(bean, idkey);
				// 更新上级支类对象
				if (original != null)
				{
					updateIsParent(original);

					Field fld = bean.fetchDeclaredField(idkey);
					id = fld.getLong(original);
				}
			}
			else
			{
				// Non-tree entities use doDelete, which returns the ID.
				id = doDelete(bean, idkey);
			}
			JSONObject respdata = new JSONObject();
			respdata.put(idkey, id);
			// 执行插件
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isAfterDelete())
					plugin.onAction(bean, getBeanClass());
			}

			// 删除后回调函数
			this.onAfterDelete(session, bean);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 更新上级支类对象
	 * @param bean
	 * @throws Exception
	 */
	protected void updateIsParent(AbstractEntityBean bean) throws Exception
	{
		String idkey = getIdKey();
		// Returns before touching parent_id for entities that are not trees, so those entities
		// need no parent_id field.
		if (!haveParentDependency())
			return;

		// 检查上级支类对象
		Object parent_id = bean.fetchDeclaredField(PARENT_ID_KEY).get(bean);
		// Top-level nodes have parent_id zero or less (numeric) or empty (string) and have no
		// parent to update.
		if ((parent_id instanceof Long || parent_id instanceof Integer)
			&& Long.parseLong(parent_id.toString()) <= 0)
		{
			return;
		}
		if (parent_id instanceof String && StringUtils.isEmpty(parent_id))
		{
			return;
		}

		// Looks for any record in the same ent_id whose parent_id is this parent; the caller has
		// already stored its change, so the search sees the new state. Deleting the last child of
		// node 5 finds nothing and sets node 5's is_parent to false.
		JSONObject json = new JSONObject();
		json.put("ent_id", bean.getEnt_id());
		json.put(PARENT_ID_KEY, parent_id);
		T childbean = this.doSearchOne(json, getBeanClass());

		json.clear();
		json.put("ent_id", bean.getEnt_id());
		json.put(idkey, parent_id);
		json.put("is_parent", childbean != null);

		// A partial update of just ent_id, the ID and is_parent, built from the JSON so only those
		// three keys are written; no unique keys are checked.
		doUpdate(JSON.toJavaObject(json, getBeanClass()), json.keySet(), idkey);
	}

	/**
	 * 保存（新增、更新、删除）实体类对象
	 * @param session 开发平台会话对象
	 * @param param JSON请求参数字符串 ，格式为[{"flag":"","field":""}]，flag字段标识当前操作,I[Insert]为新增，U[Update]为更新，D[Delete]为删除
	 * @return 开发平台响应对象
	 * @throws Exception
	 */
	public ServiceResponse save(ServiceSession session, String param) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 保存前回调函数
			this.onBeforeSave(session, param);

			// 解析保存JSON请求参数
			JSONArray jsonarray = null;
			// Accepts a JSON array, an object holding an array under the table name (e.g.
			// {"dept":[...]} for table dept), or a single object treated as a one-element batch;
			// any other JSON value fails as PARAM_IS_EMPTY.
			Object obj = JSON.parse(param);
			if (obj instanceof JSONArray)
			{
				jsonarray = (JSONArray) obj;
			}
			else
				if (obj instanceof JSONObject)
				{
					// 优先取对应表名的数组，否则使用此单一对象进行保存
					jsonarray = ((JSONObject) obj).getJSONArray(this.getBeanTable());
					if (jsonarray == null)
					{
						jsonarray = new JSONArray();
						jsonarray.add(obj);
					}
				}
			if (jsonarray == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 执行新增、更新和删除
			JSONArray returnarray = doSave(session, jsonarray);

			// 保存后回调函数
			this.onAfterSave(session, param);

			// 返回数据
			return ServiceResponse.buildSuccess(returnarray);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 设置新增实体类对象ID
	 * @param bean 新增实体类对象
	 * @throws Exception
	 */
	protected void onSetNewID(T bean) throws Exception
	{
		// Subclasses can override this to assign IDs differently; add and doSave both call it for
		// inserts.
		this.getIdField().set(bean, UniqueID.getUniqueID());
	}

	/**
	 * 执行新增、更新和删除，格式为[{"flag":"","field":""}]，flag字段标识当前操作 ，I[Insert]为新增，U[Update]为更新，D[Delete]为删除
	 * @param session 开发平台会话
	 * @param jsonarray 包含新增、更新和删除的数组
	 * @return
	 * @throws Exception
	 */
	protected JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception
	{
		// 返回数据
		JSONArray returnarray = new JSONArray();
		String flag = "flag";
		String idkey = getIdKey();
		// Unlike add/update/delete, no plugins, RefCheck checks, dependency-free hooks or tree
		// maintenance run per element here, only the storage calls.
		for (int i = 0; i < jsonarray.size(); i++)
		{
			JSONObject json = jsonarray.getJSONObject(i);
			// An element without a flag yields null at its position; a flag other than I, U or D
			// adds no entry at all.
			if (!json.containsKey(flag))
			{
				returnarray.add(null);
			}
			else
			{
				T bean = StorageUtils.parseBeanObject(json, getBeanClass(), null, false);
				if ("I".equalsIgnoreCase(json.getString(flag)))
				{
					this.onSetNewID(bean);
					bean.initInsertMember(session);
					// Inserts get a new ID and insert stamps; the returned ID goes into the result
					// array.
					returnarray.add(doAdd(bean, idkey, getUniqueKeys()));
				}
				else
					if ("U".equalsIgnoreCase(json.getString(flag)))
					{
						bean.initUpdateMember(session);
						// The update key set is the element's own JSON keys, flag included.
						returnarray.add(doUpdate(bean, json.keySet(), idkey, getUniqueKeys()));
					}
					else
						if ("D".equalsIgnoreCase(json.getString(flag)))
						{
							bean.initUpdateMember(session);
							returnarray.add(doDelete(bean, idkey));
						}
			}
		}
		return returnarray;
	}

	/**
	 * 读取实体类对象
	 * @param session 开发平台会话对象
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 读取前回调函数
			this.onBeforeGet(session, jsonparam);

			// 读取实体类对象
			String idkey = getIdKey();
			String table = getBeanTable();
			// A non-empty ID is required; the NOT_EXIST message later reads it with getLong.
			if (!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey)))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SPECDATA_IS_EMPTY, "{0} {1} is empty", new Object[] { table,
					idkey });

			// ent_id is overwritten from the session, so reads are limited to the caller's
			// enterprise whatever the request says.
			jsonparam.put("ent_id", session.getEnt_id());

			// 执行插件
			List<AnnotationActionService> tagPlugins = getPlugins();
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isBeforeGet())
				{
					// Each before-get plugin receives the session's ent_id before acting on the
					// query JSON.
					plugin.setEnt_id(session.getEnt_id());
					plugin.onAction(jsonparam, getBeanClass());
				}
			}
			Object obj = null;
			// A "fields" key switches to a projected lookup that returns a map instead of an
			// entity bean.
			if (!jsonparam.containsKey("fields"))
				obj = doSearchOne(jsonparam, getBeanClass());
			else
				obj = doSearchOneForMap(jsonparam, getBeanClass());
			// A missing record is a failure response, not an exception; the message shows the
			// table, ID key and requested ID.
			if (obj == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Failure.NOT_EXIST, "{0} {1} [{2}] does not exist", new Object[] {
					table, idkey, jsonparam.getLong(idkey) });
			// 执行插件
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isAfterGet())
				{
					plugin.setEnt_id(session.getEnt_id());
					plugin.onAction(obj, getBeanClass());
				}
			}
			JSONObject respdata = new JSONObject();
			// The response is {table: record}.
			respdata.put(table, obj);

			// 读取后回调函数
			this.onAfterGet(session, jsonparam);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * Same as get, but the request is not rewritten with the session ent_id and no plugins run, so
	 * ent_id scoping comes only from what the request itself contains.
	 */
	public ServiceResponse getWithOutEnt(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 读取前回调函数
			this.onBeforeGet(session, jsonparam);

			// 读取实体类对象
			String idkey = getIdKey();
			String table = getBeanTable();
			if (!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey)))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SPECDATA_IS_EMPTY, "{0} {1} is empty", new Object[] { table,
					idkey });

			Object obj = null;
			if (!jsonparam.containsKey("fields"))
				obj = doSearchOne(jsonparam, getBeanClass());
			else
				obj = doSearchOneForMap(jsonparam, getBeanClass());

			if (obj == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Failure.NOT_EXIST, "{0} {1} [{2}] does not exist", new Object[] {
					table, idkey, jsonparam.getLong(idkey) });
			JSONObject respdata = new JSONObject();
			respdata.put(table, obj);

			// 读取后回调函数
			this.onAfterGet(session, jsonparam);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 查询多个实体类对象
	 * @param session 开发平台会话对象
	 * @param jsonparam JSON请求参数对象
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		// Searches without an index hint and with a total count.
		return this.searchWithHint(session, jsonparam, null);
	}

	public ServiceResponse searchWithHint(ServiceSession session, JSONObject jsonparam, String idxName)
		throws Exception
	{
		// Defaults withCount to true, so the total is counted.
		return this.searchWithHint(session, jsonparam, idxName, true);
	}

	/**
	 * 查询多个实体类对象
	 * @param session 开发平台会话对象
	 * @param jsonparam JSON请求参数对象
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse searchWithHint(ServiceSession session, JSONObject jsonparam, String idxName,
		boolean withCount) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 查询前回调函数
			this.onBeforeSearch(session, jsonparam);

			// ent_id from the session is forced into the criteria before the plugins see them.
			jsonparam.put("ent_id", session.getEnt_id());

			// 执行插件
			List<AnnotationActionService> tagPlugins = getPlugins();
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isBeforeQuery())
				{
					plugin.setEnt_id(session.getEnt_id());
					plugin.onAction(jsonparam, getBeanClass());
				}
			}
			// 读取数据
			StringBuffer total = new StringBuffer();
			List<?> list = null;
			// Without "fields" the rows are entity beans; with it they are maps of the listed
			// fields. doSearch writes the total count into total.
			if (!jsonparam.containsKey("fields"))
				list = doSearch(jsonparam, getBeanClass(), idxName, withCount, total);
			else
				list = doSearchForMap(jsonparam, getBeanClass(), idxName, withCount, total);
			// 执行插件
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isAfterQuery())
				{
					// After-query plugins act on each row in turn, after all rows are read.
					for (Object bean : list)
					{
						plugin.setEnt_id(session.getEnt_id());
						plugin.onAction(bean, getBeanClass());
					}
				}
			}

			JSONObject respdata = new JSONObject();
			// parseLong needs the search to have written a number into total.
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(this.getBeanTable(), list);

			// 查询后回调函数
			this.onAfterSearch(session, jsonparam);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * Like searchWithHint but without ent_id injection, hint or count flag, and plugins are not
	 * given an ent_id.
	 */
	public ServiceResponse searchWithOutEnt(ServiceSession session, JSONObject jsonparam) throws Exception
	{

		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 查询前回调函数
			this.onBeforeSearch(session, jsonparam);

			//query前置
			List<AnnotationActionService> tagPlugins = getPlugins();
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isBeforeQuery())
					plugin.onAction(jsonparam, getBeanClass());
			}

			// 读取数据
			StringBuffer total = new StringBuffer();
			List<?> list = null;
			if (!jsonparam.containsKey("fields"))
				list = doSearch(jsonparam, getBeanClass(), total);
			else
				list = doSearchForMap(jsonparam, getBeanClass(), total);

			// The response holds the same list object the after-query plugins change next, so
			// their edits still appear in it.
			JSONObject respdata = new JSONObject();
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(this.getBeanTable(), list);

			//query后置
			for (AnnotationActionService plugin : tagPlugins)
			{
				if (plugin.isAfterQuery())
				{
					for (Object bean : list)
					{
						plugin.onAction(bean, getBeanClass());
					}
				}
			}

			// 查询后回调函数
			this.onAfterSearch(session, jsonparam);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 查询实体类对象的子对象
	 * @param session 开发平台会话对象
	 * @param jsonparam JSON请求参数对象
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse getchildren(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 读取子对象前回调函数
			this.onBeforeGetChildren(session, jsonparam);

			// 读取实体类对象
			String idkey = getIdKey();
			String table = getBeanTable();
			// The ID names the parent whose direct children are wanted.
			if (!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey)))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SPECDATA_IS_EMPTY, "{0} {1} is empty", new Object[] { table,
					idkey });

			jsonparam.put("ent_id", session.getEnt_id());
			// The ID is moved to parent_id and removed, so {dept_id:5} becomes a search for
			// parent_id 5 in the session's ent_id.
			jsonparam.put(PARENT_ID_KEY, jsonparam.get(idkey));
			jsonparam.remove(idkey);

			// 读取数据
			List<?> list = null;
			// The third argument is null, so no total is collected and the response holds only the
			// list.
			if (!jsonparam.containsKey("fields"))
				list = doSearch(jsonparam, getBeanClass(), null);
			else
				list = doSearchForMap(jsonparam, getBeanClass(), null);

			JSONObject respdata = new JSONObject();
			respdata.put(table, list);

			// 读取子对象后回调函数
			this.onAfterGetChildren(session, jsonparam);

			// 返回数据
			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 集合数据导出到Excel
	 * 
	 * @param session 开发平台会话对象
	 * @param jsonparam json对象
	 * @return
	 * @throws Exception
	 */
	public String export(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		// Export type 1 gives the HTML table form as a string.
		return this.export(session, jsonparam, null, null, "", 1, getBeanClass()).toString();
	}

	/**
	 * 集合数据导出到CSV
	 * 
	 * @param session 开发平台会话对象
	 * @param jsonparam json对象，fields格式为 field1:显示名称1,field2:显示名称2
	 * @return
	 * @throws Exception 
	 */
	public Object exportcsv(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		return this.exportcsv(session, jsonparam, getBeanClass());
	}
	
	/**
	 * 集合数据导出到CSV
	 * 
	 * @param session 开发平台会话对象
	 * @param jsonparam json对象
	 * @param beanClass entity类
	 * @return
	 * @throws Exception
	 */
	public Object exportcsv(ServiceSession session, JSONObject jsonparam, Class beanClass) throws Exception
	{
		// Keys starting with "ddw_" carry value lookups for one column: columnfield names the
		// column, ddwcol the match and display column names, ddwtab the lookup rows.
		JSONObject dropdownwindows = new JSONObject();
		JSONObject dropdownwindowscols = new JSONObject();
		List<String> removekeys = new ArrayList<String>();
		for (Map.Entry<String, Object> set : jsonparam.entrySet())
		{
			if (!set.getKey().startsWith("ddw_"))
				continue;
			// Every ddw_ key is removed, even incomplete ones, so none of them reach the search;
			// removal is done after the loop to avoid changing the map while iterating it.
			removekeys.add(set.getKey());
			JSONObject ddw = jsonparam.getJSONObject(set.getKey());
			if (!ddw.containsKey("columnfield") || !ddw.containsKey("ddwcol") || !ddw.containsKey("ddwtab"))
				continue;
			String columnfield = ddw.getString("columnfield");
			JSONArray ddwcolArray = ddw.getJSONArray("ddwcol");
			JSONArray ddwtabArray = ddw.getJSONArray("ddwtab");
			dropdownwindowscols.put(columnfield, ddwcolArray);
			dropdownwindows.put(columnfield, ddwtabArray);
		}

		for (int i = 0; i < removekeys.size(); i++)
		{
			jsonparam.remove(removekeys.get(i));
		}

		// With no complete lookups both maps become null and no value translation is done.
		if (dropdownwindows.size() == 0 || dropdownwindowscols.size() == 0)
		{
			dropdownwindows = null;
			dropdownwindowscols = null;
		}
		
		// Export type 2 returns a ByteArrayOutputStream on success, or a JSON failure string.
		return this.export(session, jsonparam, dropdownwindows, dropdownwindowscols, "", 2, beanClass);
	}
	

	/**
	 * 集合数据导出到Excel
	 * @param session 开发平台会话对象
	 * @param jsonparam json对象
	 * @param dropdownwindows Json对象，键（field）    值 Json数组（下拉窗口JsonArra）
	 * @param dropdownwindowscols Json对象，键（field）    值 Json数组（下拉窗口字段，列1=字段1，列2=字段2，列3=字段3）
	 * @return
	 * @throws Exception
	 */

	public String export(ServiceSession session, JSONObject jsonparam, JSONObject dropdownwindows,
		JSONObject dropdownwindowscols) throws Exception
	{
		return this.export(session, jsonparam, dropdownwindows, dropdownwindowscols, "", 1, getBeanClass())
			.toString();
	}

	/**
	 * 集合数据导出到xlm,csv excel
	 * @param session 开发平台会话对象
	 * @param jsonparam json对象
	 * @param ddw Json对象，键（field）       值 Json数组（下拉窗口JsonArra）
	 * @param ddwcol Json对象，键（field）    值 Json数组（下拉窗口字段，列1=字段1，列2=字段2，列3=字段3）
	 * @param hint 检索索引
	 * @param exportType 导出类型,1:excel,2:csv
	 * @param beanClass 数据实体类
	 * @return xml excel封装在StringBuffer中，csv封装在ByteArrayOutputStream中
	 * @throws Exception
	 */
	public Object export(ServiceSession session, JSONObject jsonparam, JSONObject ddw, JSONObject ddwcol,
		String hint, int exportType, Class beanClass)
		throws Exception
	{
		// Failures are returned as JSON strings of a ServiceResponse rather than a
		// ServiceResponse, so callers must check the returned type.
		try
		{
			// 验证参数有效性
			if (session == null)
			{
				return JSON.toJSONString(ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY));
			}
			if (StringUtils.isEmpty(jsonparam))
			{
				return JSON.toJSONString(ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY));
			}

			// "fields" is required because it decides both the projection and the output columns.
			if (!jsonparam.containsKey("fields") || StringUtils.isEmpty(jsonparam.get("fields")))
			{
				return JSON.toJSONString(ServiceResponse.buildFailure(session, ResponseCode.Exception.SPECDATA_IS_EMPTY, "{0} {1} is empty",
					new Object[] {
						getBeanTable(), "fields" }));
			}

			// 导出前回调
			this.onBeforeExport(session, jsonparam);

			// Each item is "field:header:format", with ";" standing for "," in the format:
			// "amount:Amount:#;##0.00" gives field amount, header Amount, format "#,##0.00". An
			// item without a header uses the field name.
			String[] fields = jsonparam.getString("fields").split(",");
			StringBuffer flds = new StringBuffer();
			List<String> fldlst = new ArrayList<String>();
			Map<String, String> disps = new HashMap<String, String>();
			Map<String, String> fmts = new HashMap<String, String>();
			for (String s : fields)
			{
				String[] ss = s.split(":");
				flds.append(ss[0].trim() + ",");
				fldlst.add(ss[0].trim());
				if (ss.length > 1)
				{
					disps.put(ss[0].trim(), ss[1].trim());
					if (ss.length > 2)
						fmts.put(ss[0].trim(), ss[2].trim().replace(";", ","));
				}
				else
					disps.put(ss[0].trim(), ss[0].trim());
			}
			// The spec is replaced by the bare field list, e.g. "amount,name,", for the map
			// search.
			jsonparam.put("fields", flds.toString());

			StringBuffer total = null;
			// A negative page_size or page_no means export everything: paging is removed and total
			// stays null so no count is made.
			if (jsonparam.containsKey("page_size") && jsonparam.getInteger("page_size") < 0
				|| jsonparam.containsKey("page_no") && jsonparam.getInteger("page_no") < 0)
			{
				// 导出所有数据时，忽略分页信息
				jsonparam.remove("page_size");
				jsonparam.remove("page_no");
			}
			else
			{
				total = new StringBuffer();
			}

			Object retObj = null;
			if (exportType == 1)
			{
				// The Excel form reads all matching rows in one search.
				List<Map<String, Object>> list = doSearchForMap(jsonparam, beanClass, hint, total);
				retObj = export2XmlExcel(ddw, ddwcol, fldlst, disps, fmts, list);
			}
			else
			{
				UUID uuid = UUID.randomUUID();
				// A random file name in the working directory keeps parallel exports from sharing
				// a file.
				String fileName = uuid + "_excel.csv";
				File file = new File(fileName);
				FileOutputStream fos = null;
				BufferedWriter bw = null;
				FileInputStream fis = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try
				{
					fos = new FileOutputStream(file);
					// GBK is used for both header and rows.
					bw = new BufferedWriter(new OutputStreamWriter(fos, "GBK"));

					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < fldlst.size(); i++)
					{
						String disp = disps.get(fldlst.get(i));
						// Headers containing a quote or comma are quoted with inner quotes
						// doubled: Name,"x" becomes "Name,""x""".
						if (disp.indexOf('\"') >= 0 || disp.indexOf(',') >= 0)
						{
							sb.append("\"");
							if (disp.indexOf('\"') >= 0)
							{
								String escaped = disp.replaceAll("\"", "\"\"");
								sb.append(escaped);
							}
							else
							{
								sb.append(disp);
							}
							sb.append("\"");
						}
						else
						{
							sb.append(disp);
						}
						if (i != fldlst.size() - 1)
						{
							sb.append(",");
						}
					}
					bw.write(sb.toString());
					// The CSV path always pages, overwriting page_size and page_no, in pages of
					// 10000 until a page comes back short: 25000 rows take pages of 10000, 10000
					// and 5000; exactly 20000 rows take a third, empty query.
					int pageno = 0;
					int pagesize = 10000;
					List<Map<String, Object>> list = null;
					while (true)
					{
						pageno++;
						jsonparam.put("page_size", pagesize);
						jsonparam.put("page_no", pageno);
						list = doSearchForMap(jsonparam, beanClass, hint, total);
						if (list != null && list.size() > 0)
						{
							export2CsvExcel(ddw, ddwcol, fldlst, disps, fmts, list, "GBK", bw);
						}
						if (list != null && list.size() > 0 && list.size() == pagesize)
						{
							// 本页已满，继续读取下一页
							continue;
						}
						// list大小为0或不等于pageSize,表明没有数据了，则跳出循环
						break;
					}
					// Flushed before the file is read back, so all written rows are in it.
					bw.flush();
					fos.flush();
					// The whole file is copied into memory, so the returned stream holds the
					// complete CSV after the file is deleted.
					fis = new FileInputStream(file);
					byte[] buffer = new byte[128];
					int iLength = 0;
					while ((iLength = fis.read(buffer)) != -1)
					{
						baos.write(buffer, 0, iLength);
					}
					retObj = baos;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					throw e;
				}
				finally
				{
					// Closing the writer also closes the file stream under it; close errors are
					// only logged.
					try
					{
						if (fis != null)
						{
							fis.close();
							fis = null;
						}
						if (bw != null)
						{
							bw.flush();
							bw.close();
							bw = null;
						}
						if (fos != null)
						{
							fos.flush();
							fos.close();
							fos = null;
						}
					}
					catch (IOException e)
					{
						this.getLogger().error(String.format("导出csvexcel出错,%s", e.getMessage()));
						e.printStackTrace();
					}
					finally
					{
						try
						{
							// Runs even when closing fails, so the temporary file is deleted after
							// every export.
							file.delete();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

				}
			}

			// 导出后回调
			this.onAfterExport(session, jsonparam);
			// 返回数据
			return retObj;
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return JSON.toJSONString(ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
				ex.getErrorArgs()));
		}
	}

	/**
	 * 导出xml/Excel
	 * @param ddw
	 * @param ddwcol
	 * @param fldlst
	 * @param disps
	 * @param fmts
	 * @param list
	 * @return
	 */
	private StringBuffer export2XmlExcel(JSONObject ddw, JSONObject ddwcol, List<String> fldlst,
		Map<String, String> disps, Map<String, String> fmts, List<Map<String, Object>> list)
	{
		// Builds an HTML table that spreadsheet programs open as a sheet; each cell carries a
		// number format style.
		StringBuffer sb = new StringBuffer();
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n");
		sb.append("<table cellspacing=\"0\" cellpadding=\"5\" rules=\"all\" border=\"1\">\r\n");
		// 表头
		sb.append("<tr style=\"font-weight: bold; color:red; white-space: nowrap;\">\r\n");
		for (String s : fldlst)
		{
			sb.append(String.format("<td>%1$s</td>\r\n", disps.get(s)));
		}
		sb.append("</tr>\r\n");
		// 表体
		System.out.println();
		for (Map<String, Object> map : list)
		{
			sb.append("<tr>\r\n");
			for (String s : fldlst)
			{
				Object obj = map.get(s);

				// Translates a value through the column's lookup: with ddwcol ["code","label"] and
				// ddw [{"code":"1","label":"Active"}], value 1 prints Active. The first matching
				// row wins, unmatched values print as they are, and a row that throws is printed
				// and skipped.
				if (ddw != null && ddw.containsKey(s) && ddwcol != null && ddwcol.containsKey(s) && obj != null)
				{
					JSONArray array = ddw.getJSONArray(s);

					for (int i = 0; i < array.size(); i++)
					{
						try
						{
							if (array.getJSONObject(i).getString(ddwcol.getJSONArray(s).getString(0))
								.equals(obj.toString()))
							{
								obj = array.getJSONObject(i).get(ddwcol.getJSONArray(s).getString(1));
								break;
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}

				// Null values become empty text cells.
				if (obj == null)
				{
					sb.append(String.format("<td style=\"vnd.ms-excel.numberformat:@\">%1$s</td>\r\n", ""));
					continue;
				}

				String style = fmts.get(s);
				if (obj instanceof Date)
				{
					if (StringUtils.isEmpty(style))
					{
						style = "yyyy-mm-dd";
					}
					long time = ((Date) obj).getTime();
					// Converts a Date to a spreadsheet day serial: local-time milliseconds divided
					// by a day's milliseconds counts days since 1970-01-01, and 25569 is that
					// date's serial in the spreadsheet date system, so 1970-01-02 gives 25570.
					// Integer division drops the time of day.
					long date = (time + TimeZone.getDefault().getOffset(time)) / 86400000 + 25569;
					sb.append(String.format("<td style=\"vnd.ms-excel.numberformat:" + style + "\">%1$s</td>\r\n",
						date));
				}
				else
				{
					if (StringUtils.isEmpty(style))
					{
						// Without a given format, integer types show as whole numbers,
						// Double/Float with thousands separators and two decimals, and everything
						// else as text.
						if (obj instanceof Integer || obj instanceof Long || obj instanceof Short)
							style = "0";
						else
							if (obj instanceof Double || obj instanceof Float)
								style = "#,##0.00";
							else
								style = "@";
					}
					sb.append(String.format("<td style=\"vnd.ms-excel.numberformat:" + style + "\">%1$s</td>\r\n", obj));
				}
			}
			sb.append("</tr>\r\n");
		}
		sb.append("</table>\r\n");

		return sb;
	}

	/**
	 * 导csv出excel
	 * @param ddw
	 * @param ddwcol
	 * @param fldlst
	 * @param disps
	 * @param fmts
	 * @param list
	 * @param chartset
	 * @throws Exception 
	 */
	private void export2CsvExcel(JSONObject ddw, JSONObject ddwcol, List<String> fldlst, Map<String, String> disps,
		Map<String, String> fmts, List<Map<String, Object>> list, String chartset, BufferedWriter bw) throws Exception
	{
		// Each row starts with a line break, which ends the header line written without one.
		char tab = '\t';
		StringBuilder sb = new StringBuilder();
		// 表体
		for (Map<String, Object> map : list)
		{
			sb = new StringBuilder();
			bw.newLine();
			for (String s : fldlst)
			{
				Object obj = map.get(s);

				// Same lookup translation as the HTML export.
				if (ddw != null && ddw.containsKey(s) && ddwcol != null && ddwcol.containsKey(s) && obj != null)
				{
					JSONArray array = ddw.getJSONArray(s);

					for (int i = 0; i < array.size(); i++)
					{
						try
						{
							if (array.getJSONObject(i).getString(ddwcol.getJSONArray(s).getString(0))
								.equals(obj.toString()))
							{
								obj = array.getJSONObject(i).get(ddwcol.getJSONArray(s).getString(1));
								break;
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}

				// A null value leaves the field empty.
				if (obj == null)
				{
					sb.append(",");
					continue;
				}

				String style = fmts.get(s);
				if (obj instanceof Date)
				{
					// Dates are always written as yyyy-MM-dd HH:mm:ss; fmts does not affect CSV
					// output.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date = sdf.format(obj);
					sb.append(date);
				}
				else
				{
					if (obj instanceof String)
					{
						String tempStr = obj.toString().trim();
						// Strings are trimmed; those with a quote or comma are quoted with inner
						// quotes doubled, e.g. a,"b" becomes "a,""b""".
						if (tempStr.indexOf('\"') >= 0 || tempStr.indexOf(',') >= 0)//字符串中含有,号，整个字段看为一个整体
						{
							sb.append("\"");
							if (tempStr.startsWith("0"))
							{
								sb.append(tab);
							}
							if (tempStr.indexOf('\"') >= 0)
							{
								tempStr = tempStr.replaceAll("\"", "\"\"");
								sb.append(tempStr);
							}
							else
							{
								sb.append(tempStr);
							}
							sb.append("\"");
						}
						else
						{
							// Strings starting with 0 are quoted with a leading tab so a
							// spreadsheet keeps them as text with leading zeros: 007 becomes a
							// quoted tab followed by 007.
							if (tempStr.startsWith("0"))//字符串以0开头
							{
								sb.append("\"");
								sb.append(tab);//以\"  \t  XXX\"  进行转义
							}
							sb.append(tempStr);
							if (tempStr.startsWith("0"))
							{
								sb.append("\"");
							}
						}
					}
					else
					{
						// Numbers and other non-strings are written with toString and never
						// quoted.
						sb.append(obj);
					}
				}
				sb.append(",");
			}
			// 去掉行末的逗号
			bw.write(sb.substring(0, sb.length() - 1));
		}
	}

	/**
	 * 格式化数据
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse formatData(ServiceSession session, String param) throws Exception
	{
		try
		{
			// 验证参数有效性
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 解析JSON请求参数
			JSONArray jsonarray = null;
			// Accepts the same three input shapes as save.
			Object obj = JSON.parse(param);
			if (obj instanceof JSONArray)
			{
				jsonarray = (JSONArray) obj;
			}
			else
				if (obj instanceof JSONObject)
				{
					// 优先取对应表名的数组，否则使用此单一对象
					jsonarray = ((JSONObject) obj).getJSONArray(this.getBeanTable());
					if (jsonarray == null)
					{
						jsonarray = new JSONArray();
						jsonarray.add(obj);
					}
				}
			if (jsonarray == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// 执行格式化
			JSONArray returnarray = doFormatData(jsonarray);

			// 返回数据
			return ServiceResponse.buildSuccess(returnarray);
		}
		catch (ServiceException ex)
		{
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 格式化数据，未重写时原样返回
	 * @param jsonarray 请求的数据
	 * @return
	 * @throws Exception
	 */
	protected JSONArray doFormatData(JSONArray jsonarray) throws Exception
	{
		// Subclasses override this to change the records; the default returns the input unchanged.
		return jsonarray;
	}

	protected List<Annotation> getCheckAnnotations(T bean) throws Exception
	{
		List<Annotation> rtn = new ArrayList<Annotation>();
		// Only fields declared on the bean's own class are scanned, not inherited ones.
		Field[] flds = bean.getClass().getDeclaredFields();
		for (Field field : flds)
		{
			Annotation[] annotations = field.getAnnotations();
			for (Annotation annotation : annotations)
			{
				if (annotation instanceof RefCheck)
				{
					rtn.add(annotation);
				}
			}
		}
		return rtn;
	}

	protected void executCheck(ServiceSession session, T bean, List<Annotation> annotations, String execTime)
		throws Exception
	{
		for (Annotation annotation : annotations)
		{
			if (annotation instanceof RefCheck)
			{
				// executionTime is a comma list such as "beforeAdd,afterAdd", matched
				// case-insensitively without trimming, so items must not contain spaces.
				String[] executionTime = ((RefCheck) annotation).executionTime().split(",");
				for (String s : executionTime)
				{
					if (execTime.equalsIgnoreCase(s))
						this.executCheckAnnotations(session, bean, (RefCheck) annotation);
				}
			}
		}
	}

	protected void executCheckAnnotations(ServiceSession session, T bean, RefCheck refcheck) throws Exception
	{
		String beanId = refcheck.beanId();
		boolean ignore = refcheck.ignore();
		String queryStr = refcheck.query();
		String setStr = refcheck.set();
		String serviceName = refcheck.serviceName();
		// "$field" values in the query are first replaced by the bean's property values.
		JSONObject qry_json = parseString2Json(bean, queryStr);
		JSONObject set_json = null;
		if (!StringUtils.isEmpty(setStr))
		{
			set_json = JSONObject.parseObject(setStr);
		}
		// The annotation's beanId names a Spring bean of type AnnotationBeanService that performs
		// the lookup.
		AnnotationBeanService service = SpringBeanFactory.getBean(beanId, AnnotationBeanService.class);
		Map<String, Object> map = service.onBeanAction(session, serviceName, qry_json, ignore);
		// An empty result throws a plain Exception, not a ServiceException, so it propagates out
		// of add instead of becoming a failure response; with ignore set it is accepted.
		if (map == null && !ignore)
		{
			throw new Exception(String.format("访问【%1$s】【%2$s】获得数据为空!请求参数：【%3$s】", service.getRemoteURL(),
				serviceName, qry_json.toJSONString()));
		}
		if (map != null && set_json != null && set_json.size() > 0)
		{
			Set<String> set_key = set_json.keySet();
			for (String key : set_key)
			{
				// set maps a bean property to a key of the result: {"dept_name":"name"} copies the
				// result's name into dept_name, with BeanUtils converting the type.
				BeanUtils.setProperty(bean, key, map.get(set_json.get(key)));
			}
		}
	}

	private JSONObject parseString2Json(T bean, String str) throws Exception
	{
		JSONObject params = null;
		try
		{
			// Any parse or property failure, including a null or empty string, is rethrown as an
			// Exception naming the query string without the original cause.
			params = JSON.parseObject(str);
			Set<String> qryKey = params.keySet();
			String valueStr = null;
			for (String key : qryKey)
			{
				valueStr = params.getString(key);
				System.out.println(key);
				System.out.println(valueStr);
				// BeanUtils.getProperty returns a string, so {"dept_id":"$dept_id"} with dept_id 7
				// becomes {"dept_id":"7"}.
				if (valueStr.startsWith("$"))
				{
					valueStr = valueStr.substring(1);
					params.put(key, BeanUtils.getProperty(bean, valueStr));
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception(String.format("解析查询JSON【%1$s】异常，请检查格式是否正常!", str));
		}
		return params;
	}

	/**
	 * 验证请求参数
	 * @param session 开发平台会话对象
	 * @param param 请求参数
	 * @param keyNames 验证的key
	 * @return
	 * @throws Exception 
	 */
	protected JSONObject validateRequestParam(ServiceSession session, String param, String... keyNames)
		throws Exception
	{
		// With no session there is no locale, so the message is looked up in "zh".
		if (session == null)
			throw new ServiceException(ResponseCode.Exception.SESSION_IS_EMPTY,
				MessageSourceHelper.getMessage(ResponseCode.Exception.SESSION_IS_EMPTY, "zh"), new Object[0]);

		if (StringUtils.isEmpty(param))
			throw new ServiceException(ResponseCode.Exception.PARAM_IS_EMPTY,
				MessageSourceHelper.getMessage(ResponseCode.Exception.PARAM_IS_EMPTY, session.getLocale()), new Object[0]);
		try
		{
			JSONObject paramJson = JSON.parseObject(param);

			for (String key : keyNames)
			{
				// "items.qty" checks that every element of the items array has a non-null qty;
				// elements must be JSON objects. Keys with more than one dot are checked as plain
				// top-level keys.
				String[] tmp = key.split("\\.");
				if (tmp.length == 2)
				{
					JSONArray jsonArray = paramJson.getJSONArray(tmp[0]);
					if (jsonArray != null)
					{
						Iterator<Object> it = jsonArray.iterator();
						while (it.hasNext())
						{
							JSONObject tmp_JSONObject = (JSONObject) it.next();
							if (!tmp_JSONObject.containsKey(tmp[1]) || tmp_JSONObject.get(tmp[1]) == null)
							{
								throw new ServiceException(ResponseCode.EXCEPTION, key + "不能为空", new Object[0]);
							}
						}
					}
					else
					{
						// When the array is absent, the full dotted key is checked at the top
						// level instead.
						if (!paramJson.containsKey(key)
							|| paramJson.get(key) == null
							|| (paramJson.get(key) instanceof String && StringUtils
								.isEmpty(paramJson.getString(key).trim())))
						{
							throw new ServiceException(ResponseCode.EXCEPTION, key + "不能为空", new Object[0]);
						}
					}
				}
				else
				{
					// A plain key must be present and non-null, and a string value must not be
					// blank after trimming.
					if (!paramJson.containsKey(key)
						|| paramJson.get(key) == null
						|| (paramJson.get(key) instanceof String && StringUtils
							.isEmpty(paramJson.getString(key).trim())))
					{
						throw new ServiceException(ResponseCode.EXCEPTION, key + "不能为空", new Object[0]);
					}
				}
			}
			// Returns the parsed JSON so callers can use it without parsing again.
			return paramJson;
		}
		catch (Exception ex)
		{
			// Rethrows unchanged, so ServiceException and parse errors reach the caller as they
			// are.
			throw ex;
		}

	}
}
