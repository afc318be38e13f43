/*
 * Manages token-based sign-in records. signIn checks a code and password against the account table
 * and, on success, saves an authentication row holding a newly generated token. signOut deletes
 * the row found by that token, and checkState returns selected fields of it. Accounts are read
 * through a new AccountServiceImpl instance, and its static checkPassword does the password check,
 * so both hashed and plain stored passwords are accepted. changePassword passes straight through
 * to AccountServiceImpl.
 */
package com.calnotor.amp.auth.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.calnotor.amp.auth.base.AuthBasicComponent;
import com.calnotor.amp.auth.entity.AccountBean;
import com.calnotor.amp.auth.entity.AuthenticationBean;
import com.calnotor.amp.auth.intf.AuthenticationService;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.omd.common.util.SimplePropertyFilter;
import com.calnotor.omd.common.util.UniqueID;
import com.calnotor.omd.common.language.ResponseCode;

import org.springframework.util.StringUtils;

/**
 * AuthenticationServiceImpl实现
 * <p>
 * 功能描述：AuthenticationServiceImpl实现
 * 
 */
public class AuthenticationServiceImpl extends AuthBasicComponent implements AuthenticationService {

	/**
	 * 签入认证服务
	 * 
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse signIn(ServiceSession session, String param) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY, null, new Object[] {});
		if (StringUtils.isEmpty(param))
			return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

		if (StringUtils.isEmpty(param))
			param = "{}";

		AuthenticationBean authentication = JSON.parseObject(param, AuthenticationBean.class);

		// An ent_id in the input becomes the session's enterprise; otherwise the session's ent_id
		// is copied into the bean.
		try {
			authentication.validateBeanForSpecified(new String[] { "ent_id" });
			session.setEnt_id(authentication.getEnt_id());
		} catch (Exception e) {
			authentication.setEnt_id(session.getEnt_id());
		}

		// The token is a new unique id written as a decimal string; signOut and checkState look
		// records up by it.
		authentication.setToken(Long.toString(UniqueID.getUniqueID()));
		authentication.initInsertMember(session);

		// 密码为空时以"#"代替
		if (StringUtils.isEmpty(authentication.getPassword()))
			authentication.setPassword("#");
		
		String password = authentication.getPassword();


		AccountServiceImpl accountService = new AccountServiceImpl();

		// Asks for a single row by enterprise and code, including the stored password so it can be
		// checked below.
		JSONObject query = new JSONObject();
		query.put("fields", "aid,code,name,password");
		query.put("order_field", "code");
		query.put("order_direction", "desc");
		query.put("page_no", 1);
		query.put("page_size", 1);
		query.put("ent_id", authentication.getEnt_id());
		query.put("code", authentication.getCode());

		try {
			AccountBean accountBean = accountService.doSearchOne(query, AccountBean.class);
			// 密码以散列保存，取出后校验
			if (accountBean == null || !AccountServiceImpl.checkPassword(password, accountBean.getPassword())) {
				// A missing account and a wrong password give the same message, so the response
				// does not reveal which check failed.
				return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, "authentication code or password faiure",
						new Object[] {});
			}

			authentication.setAuthid(accountBean.getAid());
			authentication.setCode(accountBean.getCode());
			authentication.setName(accountBean.getName());
			// The stored password value replaces the entered one before the record is saved, so
			// the entered text is not written to the authentication row.
			authentication.setPassword(accountBean.getPassword());
			authentication.initInsertMember(session);
			doAdd(authentication, "serialno");

			JSONObject response = new JSONObject();
			response.put("token", authentication.getToken());
			response.put("extData", authentication.getExtData());
			return ServiceResponse.buildSuccess(response);
		} catch (ServiceException ex) {
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 签出认证服务
	 * 
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse signOut(ServiceSession session, String param) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY, null, new Object[] {});
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			if (StringUtils.isEmpty(param))
				param = "{}";

			AuthenticationBean authenticationBean = JSON.parseObject(param, AuthenticationBean.class);
			// A request without a token fails validation before any lookup.
			authenticationBean.validateBeanForSpecified(new String[] { "token" });

			JSONObject query = new JSONObject();
			query.put("fields", "authid,code,name,password");
			query.put("order_field", "code");
			query.put("order_direction", "desc");
			query.put("page_no", 1);
			query.put("page_size", 1);
			query.put("token", authenticationBean.getToken());

			// The stored row replaces the parsed bean, so the token returned below comes from that
			// row.
			authenticationBean = doSearchOne(query, AuthenticationBean.class);
			if (authenticationBean != null) {
				doDelete(authenticationBean, "serialno");
			} else
				return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, "authentication token is invalid",
						new Object[] {});

			JSONObject response = new JSONObject();
			response.put("token", authenticationBean.getToken());

			return ServiceResponse.buildSuccess(response);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 检查获取登陆信息服务
	 * 
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse checkState(ServiceSession session, String param) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY, null, new Object[] {});
			// Only null is rejected here; an empty string becomes {} and then fails the token
			// check.
			if (param == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY, null, new Object[] {});

			if (StringUtils.isEmpty(param))
				param = "{}";

			AuthenticationBean authenticationBean = JSON.parseObject(param, AuthenticationBean.class);
			authenticationBean.validateBeanForSpecified(new String[] { "token" });

			JSONObject query = new JSONObject();
			query.put("fields", "authid,code,name,ent_id,extData");
			query.put("order_field", "code");
			query.put("order_direction", "desc");
			query.put("page_no", 1);
			query.put("page_size", 1);
			query.put("token", authenticationBean.getToken());

			authenticationBean = doSearchOne(query, AuthenticationBean.class);
			if (authenticationBean == null) {
				return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, "authentication token is invalid",
						new Object[] {});
			}

			SerializeFilter filter = new SimplePropertyFilter("token", "authid", "code", "name", "ent_id", "extData");
			// 只序列化以上字段，即过滤掉多余的字段
			String jsonParam = JSON.toJSONString(authenticationBean, filter);
			// The filtered JSON text is parsed back, so the response data is a JSON structure
			// rather than a string.
			return ServiceResponse.buildSuccess(JSON.parse(jsonParam));

		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 更改指定用户的登录密码
	 * 
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse changePassword(ServiceSession session, String param) throws Exception {
		// Each call makes a new AccountServiceImpl, which does the account lookup and update with
		// the same session.
		return new AccountServiceImpl().changePassword(session, param);
	}

}
