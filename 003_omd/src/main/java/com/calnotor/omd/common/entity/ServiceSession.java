/*
 * Caller context of enterprise id, user id, user name and locale; AbstractEntityBean copies these
 * into its audit fields, and ServiceResponse uses the locale to pick failure messages.
 */
package com.calnotor.omd.common.entity;

/**
 * 开发平台会话：调用者所属企业、用户及语言，以 JSON {"ent_id":..,"user_id":..,"user_name":..,"locale":..} 传递
 */
public class ServiceSession {
	private long ent_id;

	private long user_id;

	private String user_name;

	private String locale;

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
