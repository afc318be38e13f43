/*
 * Base for stored entities: it carries the enterprise, status, language and creator/modifier audit
 * fields shared by every subclass. Callers stamp these fields with one of the
 * initInsertMember/initUpdateMember overloads before validating and writing the bean, taking the
 * values either from the caller's ServiceSession or from another entity. The static reflection
 * helpers resolve a class's table from its @Document annotation, look fields up by name, and list
 * instance field names from the subclass up through this base class.
 */
package com.calnotor.omd.common.entity;

import com.calnotor.common.util.ValidatorUtils;
import com.calnotor.omd.common.exception.BeanValidateException;
import com.calnotor.omd.common.util.JSONPaser;
import com.calnotor.omd.common.util.QueryUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 实体类基类：企业、状态、语言及创建、修改信息；子类以 @Document 指定所在的表，
 * 以静态字段 ID_KEY、UNIQUE_KEYS、DEPENDENCY、MASTER_SLAVE_KEY 描述主键、唯一键、依赖及主从关系
 */
public abstract class AbstractEntityBean {
	/**
	 * Left at the default 0, this fails validation, so an init method or setter must supply the
	 * enterprise before validateBean is called.
	 */
	@Min(value = 1, message = "ent_id is empty")
	protected long ent_id;

	protected String status;

	protected String lang;

	protected long creator_id;

	protected String creator;

	protected Date create_date;

	protected long modifier_id;

	protected String modifier;

	protected Date timestamp;

	/**
	 * 新增时初始化：企业、创建人、修改人取自会话，时间为当前，语言取会话的 locale，状态为正常
	 */
	public void initInsertMember(ServiceSession session) {
		ent_id = session.getEnt_id();
		creator_id = modifier_id = session.getUser_id();
		creator = modifier = session.getUser_name();
		// create_date and timestamp are given the same Date object, so a new record starts with
		// equal creation and modification times.
		create_date = timestamp = new Date();
		lang = session.getLocale();
		status = BeanConstant.Status.NORMAL;
	}

	/**
	 * 新增时初始化：企业、创建人、修改人及语言取自另一实体，时间为当前，状态为正常
	 */
	public void initInsertMember(AbstractEntityBean bean) {
		// Creator and modifier are copied from the source bean, not taken from a session, so a
		// derived record keeps the source record's audit identity while its dates are new.
		ent_id = bean.ent_id;
		creator_id = bean.creator_id;
		creator = bean.creator;
		modifier_id = bean.modifier_id;
		modifier = bean.modifier;
		create_date = timestamp = new Date();
		lang = bean.lang;
		status = BeanConstant.Status.NORMAL;
	}

	/**
	 * 更新时初始化：企业、修改人取自会话，修改时间为当前
	 */
	public void initUpdateMember(ServiceSession session) {
		// Only the enterprise, modifier and timestamp change; creator, create_date, status and
		// lang keep whatever the bean already holds.
		ent_id = session.getEnt_id();
		modifier_id = session.getUser_id();
		modifier = session.getUser_name();
		timestamp = new Date();
	}

	/**
	 * 更新时初始化：企业、修改人取自另一实体，修改时间为当前
	 */
	public void initUpdateMember(AbstractEntityBean bean) {
		ent_id = bean.ent_id;
		modifier_id = bean.modifier_id;
		modifier = bean.modifier;
		timestamp = new Date();
	}

	/**
	 * 验证全部字段，有无效字段时抛出 BeanValidateException
	 */
	public void validateBean() throws BeanValidateException {
		List<String> flds = new ArrayList<String>();
		// Collects the property path of each constraint violation, so only fields that failed a
		// javax.validation check are handed to the detailed check below.
		for (ConstraintViolation<Object> cv : ValidatorUtils.validate(this)) {
			flds.add(cv.getPropertyPath().toString());
		}
		validateBeanForSpecified(flds.toArray(new String[flds.size()]));
	}

	/**
	 * 只验证指定的字段
	 */
	public void validateBeanForSpecified(String... flds) throws BeanValidateException {
		QueryUtils.getInstance().validateBeanForSpecified(this, flds);
	}

	/**
	 * 在本类及父类中查找字段，未找到时返回 null
	 */
	public Field fetchDeclaredField(String name) {
		return fetchDeclaredField(getClass(), name);
	}

	/**
	 * 在类及其父类中查找字段（含静态字段），未找到时返回 null
	 */
	public static Field fetchDeclaredField(Class<?> cl, String name) {
		return JSONPaser.getDeclaredField(cl, name);
	}

	/**
	 * 实体所在的表
	 */
	public String fetchAnnotationTableName() {
		return fetchAnnotationTableName(getClass());
	}

	/**
	 * 类的 @Document 注解指定的表，无注解时返回 null
	 */
	public static String fetchAnnotationTableName(Class<?> cl) {
		// Returns the collection attribute, e.g. "operation_log" for OperationLogBean; a class
		// without @Document yields null rather than an exception.
		Document document = cl.getAnnotation(Document.class);
		return document == null ? null : document.collection();
	}

	/**
	 * 以逗号分隔追加本实体全部非静态字段名
	 */
	public void fetchAllDeclaredField(StringBuffer sb) {
		fetchAllDeclaredField(getClass(), sb);
	}

	/**
	 * 以逗号分隔追加类及其父类的全部非静态字段名
	 */
	public static void fetchAllDeclaredField(Class<?> cl, StringBuffer sb) {
		// Starts at the concrete class and climbs to, but not including, Object, so a subclass's
		// own fields come before ent_id, status and the other base fields; within one class the
		// order is whatever getDeclaredFields returns.
		for (Class<?> c = cl; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Static descriptors such as ID_KEY or UNIQUE_KEYS and compiler-generated
				// synthetic fields are not data columns, so they are left out.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				// The separator depends on the buffer's current length, so any text already in sb
				// is joined to the new names with a comma.
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(field.getName());
			}
		}
	}

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public long getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(long creator_id) {
		this.creator_id = creator_id;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreate_date() {
		return create_date;
	}

	public void setCreate_date(Date create_date) {
		this.create_date = create_date;
	}

	public long getModifier_id() {
		return modifier_id;
	}

	public void setModifier_id(long modifier_id) {
		this.modifier_id = modifier_id;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
