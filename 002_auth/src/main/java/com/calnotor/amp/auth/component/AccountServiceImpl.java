/*
 * Implements account create, update, delete, single lookup, listing, counting and password change,
 * built on the inherited doAdd/doUpdate/doDelete/doSearch helpers, plus static salted password
 * hashing that sign-in also uses. Each service method first checks the session and the parameter,
 * then parses the JSON input and wraps the outcome in a ServiceResponse. A ServiceException is
 * logged and turned into a failure response; any other exception propagates to the caller.
 * Passwords are hashed in add and changePassword, and update drops the password key so it cannot
 * overwrite the stored hash. When no aid is given, update and delete first find the aid by
 * enterprise id plus code.
 */
package com.calnotor.amp.auth.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.amp.auth.base.AuthBasicComponent;
import com.calnotor.amp.auth.entity.AccountBean;
import com.calnotor.amp.auth.intf.AccountService;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.omd.common.util.QueryUtils;
import com.calnotor.omd.common.util.UniqueID;
import com.calnotor.omd.common.language.ResponseCode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.springframework.util.StringUtils;

/**
 * 用户服务实现
 * <p>
 * 功能描述：用户服务实现
 * 
 * 
 */
public class AccountServiceImpl extends AuthBasicComponent implements AccountService {

	/**
	 * 密码散列的前缀及迭代次数
	 */
	private static final String PASSWORD_PREFIX = "pbkdf2$";
	/**
	 * Every new hash records this count, and checkPassword reads the count back from the stored
	 * string, so changing it affects only hashes made afterwards.
	 */
	private static final int PASSWORD_ITERATIONS = 100000;

	/**
	 * 密码加盐散列，保存为 pbkdf2$迭代次数$盐$散列（PBKDF2WithHmacSHA256，Base64）
	 * 
	 * @param password
	 *            明文密码
	 * @return
	 * @throws Exception
	 */
	public static String hashPassword(String password) throws Exception {
		// Each call gets 16 fresh random bytes of salt, so hashing the same password twice gives
		// different strings.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hashPassword(password, salt, PASSWORD_ITERATIONS);
	}

	/**
	 * checkPassword reuses this with the salt and count parsed from a stored value, so the whole
	 * formatted string can be compared with the stored one.
	 */
	private static String hashPassword(String password, byte[] salt, int iterations) throws Exception {
		// The key length is in bits: 256 bits is a 32-byte hash, which Base64 turns into 44
		// characters, while the 16-byte salt becomes 24 characters.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		// For example, with 100000 iterations the result reads pbkdf2$100000$ then 24 salt
		// characters, a dollar sign and 44 hash characters; splitting on the dollar sign gives the
		// count at index 1, the salt at 2 and the hash at 3.
		return PASSWORD_PREFIX + iterations + "$" + Base64.getEncoder().encodeToString(salt) + "$"
				+ Base64.getEncoder().encodeToString(hash);
	}

	/**
	 * 校验密码；早先以明文保存的密码按原文比较
	 * 
	 * @param password
	 *            明文密码
	 * @param stored
	 *            保存的密码
	 * @return
	 * @throws Exception
	 */
	public static boolean checkPassword(String password, String stored) throws Exception {
		// A null stored value, or one without the prefix, takes the plain comparison; a null
		// stored value then gives false for any non-null password.
		if (stored == null || !stored.startsWith(PASSWORD_PREFIX)) {
			return password.equals(stored);
		}
		// The dollar sign is escaped because split takes a regular expression; Base64 output never
		// contains it, so the salt and hash stay whole.
		String[] parts = stored.split("\\$");
		// Re-hashing with the stored salt and count reproduces the stored string exactly when the
		// password matches.
		String hash = hashPassword(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
		// MessageDigest.isEqual compares the two byte arrays without stopping at the first
		// difference.
		return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 新增账户
	 * 
	 * @param session
	 *            用户会话
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse add(ServiceSession session, String param) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY, null, new Object[] {});
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			AccountBean account = JSON.parseObject(param, AccountBean.class);

			// 校验密码不能为空
			if (StringUtils.isEmpty(account.getPassword()))
				return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, "account password is empty", new Object[] {});
			// The hash replaces the plain password before the bean reaches doAdd.
			account.setPassword(hashPassword(account.getPassword()));

			// The aid is generated here, replacing any aid sent in the input.
			account.setAid(UniqueID.getUniqueID());
			account.initInsertMember(session);

			// The value doAdd returns is what the response reports as aid.
			long aid = doAdd(account, "aid", "code");
			JSONObject respdata = new JSONObject();
			respdata.put("aid", aid);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 修改账户
	 * 
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse update(ServiceSession session, String param) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			AccountBean accountBean = JSON.parseObject(param, AccountBean.class);
			accountBean.initUpdateMember(session);
			// The key set of the raw JSON, not the bean, decides which fields go to doUpdate, so
			// fields left out of the input are not passed.
			Set<String> updateFields = JSON.parseObject(param).keySet();
			// With password removed, this method never changes the stored password even if one is
			// sent; changePassword handles that.
			updateFields.remove("password");

			// Without an aid key, both ent_id and code must be set; the account found by them
			// supplies the aid for doUpdate.
			if (!updateFields.contains("aid")) {
				try {
					accountBean.validateBeanForSpecified(new String[] { "ent_id", "code" });
				} catch (Exception e) {
					return ServiceResponse.buildFailure(session, "入口参数必须含帐号参数(或企业+工号参数)");
				}
				// Builds a query selecting aid, code and name, filtered by the bean's ent_id and
				// code.
				String query = QueryUtils.getInstance().getQuery(accountBean, "aid,code,name", "ent_id,code");
				JSONObject jsonparam = JSON.parseObject(query);
				AccountBean accountOne = doSearchOne(jsonparam, AccountBean.class);
				// This is a plain Exception, not a ServiceException, so the catch below does not
				// turn it into a response and it reaches the caller.
				if (accountOne == null)
					throw new Exception("需要修改的账户资料不存在!");
				accountBean.setAid(accountOne.getAid());
			}

			long aid = doUpdate(accountBean, updateFields, "aid", "code");
			JSONObject respdata = new JSONObject();
			respdata.put("aid", aid);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 删除帐户
	 * 
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse delete(ServiceSession session, String param) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			AccountBean accountBean = JSON.parseObject(param, AccountBean.class);
			// ent_id always comes from the session, overriding the input, so the code-based lookup
			// below uses the caller's enterprise.
			accountBean.setEnt_id(session.getEnt_id());
			Set<String> filterFields = JSON.parseObject(param).keySet();

			// Only the presence of the aid key is checked here, not its value.
			if (!filterFields.contains("aid")) {
				try {
					accountBean.validateBeanForSpecified(new String[] { "ent_id", "code" });
				} catch (Exception e) {
					return ServiceResponse.buildFailure(session, "入口参数必须含帐号参数(或企业+工号参数)");
				}
				String query = QueryUtils.getInstance().getQuery(accountBean, "aid,code,name", "ent_id,code");
				JSONObject jsonparam = JSON.parseObject(query);
				AccountBean accountOne = doSearchOne(jsonparam, AccountBean.class);
				if (accountOne == null)
					throw new Exception("需要删除的账户资料不存在!");
				accountBean.setAid(accountOne.getAid());
			}

			// The delete is keyed on aid alone, which the input supplies or the lookup above fills
			// in.
			long aid = doDelete(accountBean, "aid");
			JSONObject respdata = new JSONObject();
			respdata.put("aid", aid);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 查询单一账户
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			String id = "aid";
			// An absent or null aid fails with a message naming the table and the field, read as
			// the table name followed by "aid is empty".
			if (!jsonparam.containsKey(id) || StringUtils.isEmpty(jsonparam.getLong(id))) {
				return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, "{0} {1} is empty",
						new Object[] { AbstractEntityBean.fetchAnnotationTableName(AccountBean.class), id });
			}
			// The session's enterprise replaces any ent_id the caller sent.
			jsonparam.put("ent_id", session.getEnt_id());

			Object obj = null;
			// With a fields key the map-returning search is used, so the response holds a map
			// rather than an AccountBean.
			if (!jsonparam.containsKey("fields"))
				obj = doSearchOne(jsonparam, AccountBean.class);
			else
				obj = doSearchOneForMap(jsonparam, AccountBean.class);

			if (obj == null) {
				return ServiceResponse.buildFailure(session, ResponseCode.FAILURE, "{0} {1} [{2}] does not exist",
						new Object[] { AbstractEntityBean.fetchAnnotationTableName(AccountBean.class), id,
								jsonparam.getLong(id) });
			}
			JSONObject respdata = new JSONObject();
			respdata.put("account", obj);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 查询账户列表
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			// The search helpers write the overall match count into this buffer as text, which is
			// parsed into total_results.
			StringBuffer total = new StringBuffer();
			List<?> list = null;
			if (!jsonparam.containsKey("fields"))
				list = doSearch(jsonparam, AccountBean.class, total);
			else
				list = doSearchForMap(jsonparam, AccountBean.class, total);

			JSONObject respdata = new JSONObject();
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put("account", list);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 账户总数
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Override
	public long count(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Runs a full search only to read total_results; -1 means the search failed or returned no
		// count, which callers must tell apart from a real zero.
		ServiceResponse serviceResponse = search(session, jsonparam);
		if (serviceResponse != null && ResponseCode.SUCCESS.equalsIgnoreCase(serviceResponse.getReturncode())) {
			if (serviceResponse.getData() != null) {
				JSONObject responseData = (JSONObject) serviceResponse.getData();
				if (responseData.containsKey("total_results")) {
					return responseData.getLongValue("total_results");
				}
			}
		}
		return -1;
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
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			if (StringUtils.isEmpty(param))
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);

			JSONObject jsonParam = JSON.parseObject(param);
			JSONObject findParam = new JSONObject();
			// The account is found by the session's enterprise and the input code; any aid in the
			// input is ignored.
			findParam.put("ent_id", session.getEnt_id());
			findParam.put("code", jsonParam.getString("code"));
			StringBuffer total = new StringBuffer();
			List<AccountBean> list = doSearch(findParam, AccountBean.class, total);

			// No match fails as invalid user data; otherwise the first match is the account
			// updated.
			if (list != null && list.size() < 1) {
				return ServiceResponse.buildFailure(session, ResponseCode.EXCEPTION, "非法用户资料", new Object[] {});
			}

			AccountBean accountBean = list.get(0);
			String password = jsonParam.getString("password");
			// A non-empty password is hashed before storing; an empty or missing one is stored as
			// given.
			accountBean.setPassword(StringUtils.isEmpty(password) ? password : hashPassword(password));
			accountBean.initUpdateMember(session);
			// Only the password field is written, with aid and code passed as key fields.
			Set<String> updateFields = new HashSet<String>();
			updateFields.add("password");

			long aid = doUpdate(accountBean, updateFields, "aid", "code");
			JSONObject respdata = new JSONObject();
			respdata.put("aid", aid);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

}
