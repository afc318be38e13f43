/*
 * Read-only report service base for entity type T. Each entry point writes ent_id into the JSON
 * parameters, then runs onBeforeGet, the inherited doSearch or doSearchForMap, and onAfterGet.
 * getResponse chooses the map or bean search by whether fields is present, wraps the list and
 * total count in a ServiceResponse, and turns a ServiceException into a failure response.
 */
package com.calnotor.omd.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.omd.common.language.ResponseCode;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class DefaultReportServiceImpl<T extends AbstractEntityBean> extends
		BasicComponentService<T> {
	public String getTableName() {
		return getBeanTable();
	}

	public List<T> getBeanList(final Long entID, final JSONObject jsonparam, final StringBuffer total)
			throws Exception {
		// Overwrites any ent_id in jsonparam with the caller's value, so the parameters cannot
		// widen the search.
		jsonparam.put("ent_id", entID);

		onBeforeGet(jsonparam);

		List<T> list = doSearch(jsonparam, getBeanClass(), total);

		onAfterGet(list);

		return list;
	}

	public List<Map<String, Object>> getMapList(final Long entID, final JSONObject jsonparam,
			final StringBuffer total) throws Exception {
		jsonparam.put("ent_id", entID);

		onBeforeGet(jsonparam);

		List<Map<String, Object>> list = doSearchForMap(jsonparam, getBeanClass(), total);

		onAfterGet(list);

		return list;
	}

	@Override
	protected void onBeforeGet(JSONObject jsonparam) {
		return;
	}

	/**
	 * No-op hook that receives the result list of each search, whether beans or maps.
	 */
	protected void onAfterGet(List<?> list) {
		return;
	}

	public ServiceResponse getResponse(final ServiceSession session, final JSONObject jsonparam)
			throws Exception {
		try {
			/*
			 * 进行session和jsonparam的基本验证：session不能为空且jsonparam不能为空
			 */
			if (session == null) {
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.SESSION_IS_EMPTY);
			}

			// For a JSONObject this catches only null.
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, ResponseCode.Exception.PARAM_IS_EMPTY);
			}
			// ent_id comes from the session and overrides any supplied value.
			jsonparam.put("ent_id", session.getEnt_id());

			StringBuffer total = new StringBuffer();

			List<?> list = null;
			if (jsonparam.containsKey("fields") == false) {
				onBeforeGet(jsonparam);

				list = doSearch(jsonparam, getBeanClass(), total);

				onAfterGet(list);
			}
			else {
				onBeforeGet(jsonparam);

				list = doSearchForMap(jsonparam, getBeanClass(), total);

				onAfterGet(list);
			}

			JSONObject respdata = new JSONObject();
			// A buffer is always passed, so the search has filled total with a number that parses.
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(AbstractEntityBean.fetchAnnotationTableName(getBeanClass()), list);

			return ServiceResponse.buildSuccess(respdata);
		}
		catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);

	    	return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
}
