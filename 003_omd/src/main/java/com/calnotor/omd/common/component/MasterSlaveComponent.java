/*
 * Extends the basic component service so that writes and reads on a master entity also cover its
 * child (slave) entity lists. A class takes part when it declares a static MASTER_SLAVE_KEY whose
 * value names the linking field; getSlaveFields finds, on the master, each generic field whose
 * first type argument declares a non-empty such key. doAdd and doSave write the master through the
 * superclass and then the children, doDelete removes the children first and then the master, and
 * each runs under a required transaction with the master's link value copied into each child's
 * link field. doGet rewrites child-table filters into subquery conditions on the master key, runs
 * the master query, then fills each result's child lists by a per-row search.
 */
package com.calnotor.omd.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.AbstractEntityBean;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.omd.common.util.StorageUtils;
import com.calnotor.omd.common.language.ResponseCode;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 主从表增删改处理
 *
 */
public class MasterSlaveComponent<T extends AbstractEntityBean> extends BasicComponentService<T> implements BaseServiceIntf {

    /**
     * Returns only the master insert's result; the child inserts' results are not added to it.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {

        long masterid = super.doAdd(bean, id, uniques);

        Field fld = getMasterSlaveField(bean.getClass());
        if (fld == null) {
            return masterid;
        }

        // Reading with a null target relies on MASTER_SLAVE_KEY being static; its value names the
        // master field whose value is copied into every child.
        String masterkey = (String) fld.get(null);
        if (StringUtils.isEmpty(masterkey)) {
            return masterid;
        }
        // Read after the superclass insert, so any key value that insert writes into the bean is
        // the one copied to the children.
        Object masterval = AbstractEntityBean.fetchDeclaredField(bean.getClass(), masterkey).get(bean);

        Map<String, Class<?>> flds = getSlaveFields(bean.getClass());
        for (String key : flds.keySet()) {
            // fld is reused here and from now on holds the child list field, not the marker field.
            fld = bean.fetchDeclaredField(key);
            fld.setAccessible(true);
            Object obj = fld.get(bean);
            if (obj == null) {
                continue;
            }
            Class<?> clazz = flds.get(key);
            // getSlaveFields only maps classes with a non-empty MASTER_SLAVE_KEY, so this lookup
            // finds the child's link field name.
            String slavekey = (String) getMasterSlaveField(clazz).get(null);

            List<AbstractEntityBean> detlist = (List<AbstractEntityBean>) obj;
            for (AbstractEntityBean slaveBean : detlist) {
                // Each child's id is set to 0 before insertion, discarding any id it carried, and
                // initInsertMember receives the master bean rather than a session.
                slaveBean.fetchDeclaredField(getIdKey(clazz)).set(slaveBean, 0);
                slaveBean.fetchDeclaredField(slavekey).set(slaveBean, masterval);
                slaveBean.initInsertMember(bean);
                super.doAdd(slaveBean, getIdKey(clazz), getUniqueKeys(clazz));
            }
        }
        return masterid;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {

        JSONArray returnarray = super.doSave(session, jsonarray);

        Field fld = getMasterSlaveField(getBeanClass());
        if (fld == null) {
            return returnarray;
        }

        String masterkey = (String) fld.get(null);
        if (StringUtils.isEmpty(masterkey)) {
            return returnarray;
        }

        String flag = "flag";
        Map<String, Class<?>> flds = getSlaveFields(getBeanClass());
        // Iterates the submitted array rather than returnarray, so the link value is taken from
        // the submitted JSON of each master row.
        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject json = jsonarray.getJSONObject(i);
            if ("U".equalsIgnoreCase(json.getString(flag))) {

                for (String key : flds.keySet()) {
                    if (!json.containsKey(key)) {
                        continue;
                    }

                    JSONArray slaveArray = json.getJSONArray(key);
                    for (int j = 0; slaveArray != null && j < slaveArray.size(); j++) {
                        JSONObject slavejson = slaveArray.getJSONObject(j);
                        if (!slavejson.containsKey(flag)) {
                            continue;
                        }
                        Class<?> clazz = flds.get(key);
                        String slavekey = (String) getMasterSlaveField(clazz).get(null);
                        AbstractEntityBean slaveBean = (AbstractEntityBean) StorageUtils.parseBeanObject(slavejson, clazz);
                        // If the master row lacks the master key field, json.get returns null and
                        // null is written into the child's link field.
                        slaveBean.fetchDeclaredField(slavekey).set(slaveBean, json.get(masterkey));

                        if ("I".equalsIgnoreCase(slavejson.getString(flag))) {
                            AbstractEntityBean.fetchDeclaredField(clazz, getIdKey(clazz)).set(slaveBean, 0);
                            slaveBean.initInsertMember(session);
                            super.doAdd(slaveBean, getIdKey(clazz), getUniqueKeys(clazz));
                        } else if ("U".equalsIgnoreCase(slavejson.getString(flag))) {
                            slaveBean.initUpdateMember(session);
                            // The field set is exactly the keys the client sent for this child,
                            // flag included.
                            super.doUpdate(slaveBean, slavejson.keySet(), getIdKey(clazz), getUniqueKeys(clazz));
                        } else if ("D".equalsIgnoreCase(slavejson.getString(flag))) {
                            // Update members are stamped from the session before the delete, which
                            // goes by the child's id key with no extra key values.
                            slaveBean.initUpdateMember(session);
                            super.doDelete(slaveBean, getIdKey(clazz));
                        }

                    }
                }
            }
        }
        return returnarray;
    }

    /**
     * With a non-empty MASTER_SLAVE_KEY, every row of each child class whose ent_id equals the
     * bean's and whose link field equals the master's value is deleted first, and only then the
     * master itself. Without the marker field, or with an empty value, this is a plain superclass
     * delete.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {

        Field fld = getMasterSlaveField(bean.getClass());
        if (fld == null) {

            return super.doDelete(bean, id, keys);
        }

        String masterkey = (String) fld.get(null);
        if (StringUtils.isEmpty(masterkey)) {

            return super.doDelete(bean, id, keys);
        }
        Object masterval = AbstractEntityBean.fetchDeclaredField(bean.getClass(), masterkey).get(bean);
        // An empty master value ends the call with SPECDATA_IS_EMPTY before any child or master
        // row is removed, instead of building the child criteria on that empty value.
        if (StringUtils.isEmpty(masterval)) {

            throw new ServiceException(ResponseCode.Exception.SPECDATA_IS_EMPTY, "{0} {1} is empty", bean.fetchAnnotationTableName(), masterkey);
        }

        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();

            Map<String, Class<?>> flds = getSlaveFields(bean.getClass());
            for (String key : flds.keySet()) {

                Class<?> clazz = flds.get(key);
                String slavekey = (String) getMasterSlaveField(clazz).get(null);
                // One query per child class removes every child of this master in that class,
                // matched by the master bean's ent_id and the link value.
                Criteria criteria = Criteria.where("ent_id").is(bean.getEnt_id()).and(slavekey).is(masterval);
                Query query = new Query(criteria);

                storage.delete(query, clazz);
            }

        } finally {
            // The storage handle is destroyed even when a child delete throws, and before the
            // master delete runs.
            if (storage != null) {
                storage.destroy();
            }
        }

        return super.doDelete(bean, id, keys);
    }

    /**
     * Works around the superclass query in two steps: before it, each parameter key of the form
     * table:field becomes a condition on the master key built from a subquery on that child table;
     * after it, the child list fields of each master row are filled. Without a non-empty
     * MASTER_SLAVE_KEY neither step runs and the superclass result is returned unchanged.
     */
    @Override
    protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, String idxName, boolean withCount,
            StringBuffer total) throws Exception {

        String masterkey = null;
        Field fld = getMasterSlaveField(objClass);
        if (fld != null) {
            masterkey = (String) fld.get(null);
        }

        //替换 slaveTable:slaveField --> masterkey in (select masterkey from slaveTable where ...)
        if (jsonparam != null && !StringUtils.isEmpty(masterkey)) {
            List<String> removekeys = new ArrayList<String>();
            for (String qkey : jsonparam.keySet()) {
                // indexOf <= 0 skips keys with no colon and keys starting with one. Keys are
                // gathered first because jsonparam is changed while they are processed.
                if (qkey.indexOf(":") <= 0) {
                    continue;
                }
                removekeys.add(qkey);
            }
            for (String qkey : removekeys) {
                // Only the first two colon-separated parts are used as child table and child
                // field.
                String[] ss = qkey.split(":");
                String slvtable = ss[0];
                String slvfield = ss[1];

                StringBuffer sb = new StringBuffer();
                // The subquery is tied to the master table through masterkey; for key items:sku
                // with value A, master key order_no and master table orders it becomes (select
                // order_no from items where ent_id = E and order_no = orders.order_no and sku =
                // 'A'), with E the request's ent_id as given.
                sb.append("(select " + masterkey + " from " + slvtable + " where ent_id = " + jsonparam.get("ent_id") + " and "
                        + masterkey + " = " + AbstractEntityBean.fetchAnnotationTableName(objClass) + "." + masterkey);
                Object slvobj = jsonparam.get(qkey);
                // A JSONObject value maps operators to operands; each entry adds one condition
                // joined by and, with the operator passed through convertOperator.
                if (slvobj instanceof JSONObject) {
                    JSONObject jo = (JSONObject) slvobj;
                    for (String s : jo.keySet()) {
                        String op = convertOperator(s);
                        sb.append(" and " + slvfield);
                        sb.append(" " + op + " ");
                        // For in and not in the operand becomes a parenthesised list: array
                        // elements and comma-separated string parts are single-quoted unless they
                        // already start with a quote, so "a,'b'" gives ('a','b'); any other value
                        // is appended once, unquoted.
                        if (op.equalsIgnoreCase("in") || op.equalsIgnoreCase("not in")) {
                            sb.append("(");
                            Object o = jo.get(s);
                            if (o instanceof JSONArray) {
                                JSONArray array = (JSONArray) o;
                                for (int i = 0; i < array.size(); i++) {

                                    if (array.get(i) instanceof String && !((String) array.get(i)).startsWith("'")) {
                                        sb.append("'" + array.get(i) + "',");
                                    } else {
                                        sb.append(array.get(i) + ",");
                                    }
                                }
                            } else if (o instanceof String) {
                                String[] os = ((String) o).split(",");
                                for (String sk : os) {
                                    if (!sk.startsWith("'")) {
                                        sb.append("'" + sk + "',");
                                    } else {
                                        sb.append(sk + ",");
                                    }
                                }
                            } else {

                                sb.append(o + ",");
                            }
                            // Drops the trailing comma left by the list loop; an empty array
                            // leaves none, giving ().
                            if (sb.charAt(sb.length() - 1) == ',') {
                                sb.setLength(sb.length() - 1);
                            }
                            sb.append(")");
                        } else {
                            Object o = jo.get(s);
                            // Single-valued operators quote a string operand unless it already
                            // starts with a quote; numbers and other values go in unquoted.
                            if (o instanceof String && !((String) o).startsWith("'")) {
                                sb.append("'" + o + "'");
                            } else {
                                sb.append(o);
                            }
                        }
                    }

                } else if (slvobj instanceof JSONArray) {
                    // A bare array is read as an in list, using the same quoting rule as above.
                    JSONArray array = (JSONArray) slvobj;
                    sb.append(" and " + slvfield + " in (");
                    for (int i = 0; i < array.size(); i++) {
                        Object o = array.get(i);
                        if (o instanceof String && !((String) o).startsWith("'")) {
                            sb.append("'" + o + "',");
                        } else {
                            sb.append(o + ",");
                        }
                    }
                    if (sb.charAt(sb.length() - 1) == ',') {
                        sb.setLength(sb.length() - 1);
                    }
                    sb.append(")");
                } else {
                    // Any other value becomes an equality test, quoted when it is a string not
                    // already starting with a quote.
                    sb.append(" and " + slvfield);
                    if (slvobj instanceof String && !((String) slvobj).startsWith("'")) {

                        sb.append(" = '" + slvobj + "'");
                    } else {

                        sb.append(" = " + slvobj);
                    }
                }
                sb.append(")");

                // The table:field key is removed so the superclass query never receives it.
                jsonparam.remove(qkey);

                String instr = sb.toString();
                // Merging with an existing master key condition: if none, the subquery goes in as
                // {$in: subquery}; an existing JSONObject condition and the new one are moved into
                // $and (appended if $and already exists); a plain value stays under = beside $in
                // in one object.
                if (!jsonparam.containsKey(masterkey)) {
                    JSONObject json = new JSONObject();
                    json.put("$in", instr);
                    jsonparam.put(masterkey, json);
                } else {
                    Object obj = jsonparam.get(masterkey);
                    if (obj instanceof JSONObject) {
                        JSONArray array = new JSONArray();
                        JSONObject json = new JSONObject();
                        json.put("$in", instr);
                        JSONObject jsn = new JSONObject();
                        jsn.put(masterkey, json);
                        array.add(jsn);
                        jsn = new JSONObject();
                        jsn.put(masterkey, obj);
                        array.add(jsn);
                        JSONArray ary = jsonparam.getJSONArray("$and");
                        if (ary == null) {
                            jsonparam.put("$and", array);
                        } else {
                            ary.addAll(array);
                        }
                        jsonparam.remove(masterkey);
                    } else {
                        JSONObject json = new JSONObject();
                        json.put("$in", instr);
                        json.put("=", obj);
                        jsonparam.put(masterkey, json);
                    }
                }
            }
        }

        //主表信息
        List<?> masterList = super.doGet(jsonparam, objClass, idxName, withCount, total);
        if (masterList == null || masterList.size() <= 0) {
            return masterList;
        }

        //未指定从表的主键
        if (StringUtils.isEmpty(masterkey)) {
            return masterList;
        }

        // Each bean row's link value is read from this field when its children are searched.
        Field masterFld = AbstractEntityBean.fetchDeclaredField(objClass, masterkey);
        Map<String, Class<?>> flds = getSlaveFields(objClass);
        for (String key : flds.keySet()) {
            int page_no = -1;
            int page_size = -1;
            String slaveField = null;

            // With a fields parameter, a child list is filled only if its name occurs in the
            // fields text (a substring test), and parseChildParamKeyFields extracts that child's
            // own field list, from which page_no=N and page_size=N are taken out as paging
            // options.
            if (!StringUtils.isEmpty(jsonparam.get("fields"))) {
                if (jsonparam.getString("fields").indexOf(key) < 0) {
                    continue;
                }
                slaveField = StorageUtils.parseChildParamKeyFields(jsonparam.getString("fields"), key);
                if (!StringUtils.isEmpty(slaveField)) {

                    StringBuffer sb = new StringBuffer();
                    String[] ss = slaveField.split(",");
                    for (int i = 0; i < ss.length; i++) {
                        if (ss[i].toLowerCase().startsWith("page_no=")) {
                            page_no = Integer.parseInt(ss[i].split("=")[1]);
                        } else if (ss[i].toLowerCase().startsWith("page_size=")) {
                            page_size = Integer.parseInt(ss[i].split("=")[1]);
                        } else {
                            sb.append(ss[i] + ",");
                        }
                    }
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }
                    slaveField = sb.toString();
                    // A page size without a positive page number starts at page 1; page_size=10
                    // alone gives the first 10 child rows.
                    if (page_size > 0 && page_no <= 0) {
                        page_no = 1;
                    }
                }
            } else {
                // Without a fields parameter, children are skipped whenever a total buffer is
                // passed; otherwise every child list is filled.
                if (total != null) {
                    continue;
                }
            }

            Class<?> clazz = flds.get(key);
            String slavekey = (String) getMasterSlaveField(clazz).get(null);

            Field slavefld = AbstractEntityBean.fetchDeclaredField(objClass, key);
            slavefld.setAccessible(true);
            for (Object obj : masterList) {
                StringBuffer sbtotal = null;
                JSONObject json = new JSONObject();
                // Paging, and the child total buffer, are used only when both values are positive.
                if (page_no > 0 && page_size > 0) {
                    json.put("page_no", page_no);
                    json.put("page_size", page_size);
                    sbtotal = new StringBuffer();
                }
                // Children are always ordered by their id key.
                json.put("order_field", getIdKey(clazz));
                if (!StringUtils.isEmpty(slaveField)) {
                    json.put("fields", slaveField);
                }

                // Bean rows supply ent_id and link value from the bean; with a child field list
                // the search returns maps that are converted to child objects, otherwise child
                // objects are set directly. Rows of any other type than bean or Map are left
                // unchanged.
                if (obj instanceof AbstractEntityBean) {
                    AbstractEntityBean bean = (AbstractEntityBean) obj;
                    Object masterval = masterFld.get(bean);
                    json.put("ent_id", bean.getEnt_id());
                    json.put(slavekey, masterval);

                    if (!StringUtils.isEmpty(slaveField)) {
                        List<?> lst = super.doSearchForMap(json, clazz, sbtotal);
                        if (lst != null) {
                            slavefld.set(bean, StorageUtils.toJavaObject(lst, clazz));
                        }
                    } else {
                        List<?> lst = super.doSearch(json, clazz, sbtotal);
                        slavefld.set(bean, lst);
                    }
                } else if (obj instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    // Map rows use their own ent_id if present, else the request's, and, when
                    // paged, also receive the child total under key:total_results, e.g.
                    // items:total_results.
                    json.put("ent_id", map.containsKey("ent_id") ? map.get("ent_id") : jsonparam.get("ent_id"));
                    json.put(slavekey, map.get(masterkey));

                    List<?> lst = super.doSearchForMap(json, clazz, sbtotal);
                    map.put(key, lst);
                    if (sbtotal != null) {
                        map.put(key + ":total_results", Long.parseLong(sbtotal.toString()));
                    }
                }
            }
        }
        return masterList;
    }

    /**
     * Maps Mongo-style and symbolic operator names, ignoring case, to SQL operators for the
     * subquery; $nin and notin both give not in, $gte gives >=. Names not listed are returned
     * unchanged.
     */
    protected String convertOperator(String s) {
        if ("$in".equalsIgnoreCase(s) || "in".equalsIgnoreCase(s)) {
            return "in";
        } else if ("$nin".equalsIgnoreCase(s) || "notin".equalsIgnoreCase(s)) {
            return "not in";
        } else if ("$is".equalsIgnoreCase(s) || "==".equalsIgnoreCase(s) || "=".equalsIgnoreCase(s)) {
            return "=";
        } else if ("$ne".equalsIgnoreCase(s) || "<>".equalsIgnoreCase(s) || "!=".equalsIgnoreCase(s)) {
            return "<>";
        } else if ("like".equalsIgnoreCase(s)) {
            return "like";
        } else if ("$gt".equalsIgnoreCase(s) || ">".equalsIgnoreCase(s)) {
            return ">";
        } else if ("$gte".equalsIgnoreCase(s) || ">=".equalsIgnoreCase(s)) {
            return ">=";
        } else if ("$lt".equalsIgnoreCase(s) || "<".equalsIgnoreCase(s)) {
            return "<";
        } else if ("$lte".equalsIgnoreCase(s) || "<=".equalsIgnoreCase(s)) {
            return "<=";
        } else {
            return s;
        }
    }

    /**
     * Callers treat a null result as a class outside the master/slave scheme. The static value
     * names the linking field: on a master the field holding the key, on a child the field that
     * receives it.
     */
    protected Field getMasterSlaveField(Class<?> cl) {
        return AbstractEntityBean.fetchDeclaredField(cl, "MASTER_SLAVE_KEY");
    }

    /**
     * Scans only fields declared on the class itself, not inherited ones, keeping each
     * parameterised field whose first type argument declares a non-empty MASTER_SLAVE_KEY, keyed
     * by field name; a List<Item> items field, with Item declaring the key, maps items to Item.
     * The map is a HashMap, so the order in which child classes are processed is unspecified.
     */
    protected Map<String, Class<?>> getSlaveFields(Class<?> masterClazz) throws Exception {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        Field[] fields = masterClazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Type type = field.getGenericType();
            if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                type = parameterizedType.getActualTypeArguments()[0];

                Field fld = getMasterSlaveField((Class<?>) type);
                if (fld != null) {
                    String slavekey = (String) fld.get(null);
                    if (!StringUtils.isEmpty(slavekey)) {
                        map.put(field.getName(), (Class<?>) type);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Removes fields from the caller's own parameter object before delegating, so a search through
     * this class carries no field selection and the caller's object is changed.
     */
    @Override
    public <T> List<T> doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total) throws Exception {

        jsonparam.remove("fields");

        return (List<T>) doGet(jsonparam, objClass, total);
    }
}
