/*
 * Account entity mapped to the MongoDB collection account, holding the numeric id aid, the login
 * code, the user name and the password. Bean Validation annotations require an aid of at least 1
 * and a non-empty code, name and password.
 */
package com.calnotor.amp.auth.entity;

import com.calnotor.omd.common.entity.AbstractEntityBean;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 帐户，存于表 account；帐号 code 在企业内唯一
 */
@Document(collection = "account")
public class AccountBean extends AbstractEntityBean {
	/**
	 * 主键字段，操作记录据此记录数据ID
	 */
	public static final String ID_KEY = "aid";

	/**
	 * A long defaults to 0, so an account whose aid has not been assigned fails this check.
	 */
	@Min(value = 1, message = "帐户ID为空异常")
	protected long aid;

	@NotEmpty(message = "code is empty")
	protected String code; // 帐号

	@NotEmpty(message = "name is empty")
	protected String name; // 用户名

	@NotEmpty(message = "password is empty")
	protected String password;

	public long getAid() {
		return aid;
	}

	public void setAid(long aid) {
		this.aid = aid;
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
}
