/*
 * Describes one stored authentication record: numeric ids, account code, user name, password,
 * login token and free-form extension data, mapped to a MongoDB document with Bean Validation
 * rules on which fields must be set.
 */
package com.calnotor.amp.auth.entity;

import com.calnotor.omd.common.entity.AbstractEntityBean;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data MongoDB stores instances in the named authentication collection rather than one
 * derived from the class name.
 */
@Document(collection = "authentication")
public class AuthenticationBean extends AbstractEntityBean {
	/**
	 * Min(1) rejects zero and negatives, and a long defaults to 0, so a bean whose serialno was
	 * never set fails validation.
	 */
	@Min(value = 1, message = "帐号ID为空异常")
	protected long serialno;

	@Min(value = 1, message = "authid is null")
	protected long authid;

	/**
	 * NotEmpty rejects null and a zero-length string, but a string of spaces passes.
	 */
	@NotEmpty(message = "code is empty")
	protected String code; // 帐号

	@NotEmpty(message = "name is empty")
	protected String name; // 用户名

	@NotEmpty(message = "password is empty")
	protected String password;

	@NotEmpty(message = "token is empty")
	protected String token; // 登录凭证

	/**
	 * No constraint here, so extData may be null or empty.
	 */
	protected String extData; // 用户扩展信息

	public long getSerialno() {
		return serialno;
	}

	public void setSerialno(long serialno) {
		this.serialno = serialno;
	}

	public long getAuthid() {
		return authid;
	}

	public void setAuthid(long authid) {
		this.authid = authid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExtData() {
		return extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}
}
