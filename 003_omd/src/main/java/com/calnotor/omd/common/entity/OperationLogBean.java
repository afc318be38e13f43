/*
 * Audit record of one operation, stored in the operation_log collection: it holds the operation
 * name, a message, the table, the affected record's numeric id, and the before and after field
 * values as maps. The ignore and assign maps are marked @Transient, so Spring Data leaves them out
 * when the record is written and they only carry settings in memory.
 */
package com.calnotor.omd.common.entity;

import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 操作记录：更新、删除时由 BasicComponent 写入；ignore、assign 为各表不记录、只记录的字段（逗号分隔，"*" 为全部），
 * 在 Spring 中的 OperationLog 定义里配置，不保存
 */
@Document(collection = "operation_log")
public class OperationLogBean extends AbstractEntityBean {
	private String oper;

	private String message;

	private String table;

	/**
	 * Numeric id of the changed record; the service tests find log entries by matching this
	 * against an item's iid.
	 */
	private long dataid;

	private Map<String, Object> original_value;

	private Map<String, Object> new_value;

	@Transient
	private Map<String, Object> ignore;

	@Transient
	private Map<String, Object> assign;

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public long getDataid() {
		return dataid;
	}

	public void setDataid(long dataid) {
		this.dataid = dataid;
	}

	public Map<String, Object> getOriginal_value() {
		return original_value;
	}

	public void setOriginal_value(Map<String, Object> original_value) {
		this.original_value = original_value;
	}

	public Map<String, Object> getNew_value() {
		return new_value;
	}

	public void setNew_value(Map<String, Object> new_value) {
		this.new_value = new_value;
	}

	public Map<String, Object> getIgnore() {
		return ignore;
	}

	public void setIgnore(Map<String, Object> ignore) {
		this.ignore = ignore;
	}

	public Map<String, Object> getAssign() {
		return assign;
	}

	public void setAssign(Map<String, Object> assign) {
		this.assign = assign;
	}
}
