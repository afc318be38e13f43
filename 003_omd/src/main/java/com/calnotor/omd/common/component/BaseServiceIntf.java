/*
 * Declares the service contract for an entity: session-scoped calls that take JSON text or a
 * parameter object and return a ServiceResponse, paired with lower-level do* operations that act
 * on entity beans by key field and return a count or array. Each of add, update, delete and save
 * has such a do* counterpart, while get, search, getchildren and export are read calls with no
 * counterpart here.
 */
package com.calnotor.omd.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;

import java.util.Set;

public interface BaseServiceIntf {

    /** add **/
    ServiceResponse add(ServiceSession session, String jsondata) throws Exception;

    long doAdd(AbstractEntityBean inserted, String keyfield, String... uniquekeyfields) throws Exception;

    /** update **/
    ServiceResponse update(ServiceSession session, String jsondata) throws Exception;

    /**
     * The field set chooses which properties are written; MasterSlaveComponent passes the keys
     * present in each incoming child JSON object.
     */
    long doUpdate(AbstractEntityBean updated, Set<String> fields, String keyfield, String... uniquekeyfields)
            throws Exception;

    /** delete **/
    ServiceResponse delete(ServiceSession session, String jsondata) throws Exception;

    long doDelete(AbstractEntityBean deleted, String keyfield, String... keyvalues) throws Exception;

    /** save **/
    ServiceResponse save(ServiceSession session, String jsondata) throws Exception;

    JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception;

    /** get **/
    ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception;

    ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception;

    ServiceResponse getchildren(ServiceSession session, JSONObject jsonparam) throws Exception;

    Object export(ServiceSession session, JSONObject jsonparam) throws Exception;
}
