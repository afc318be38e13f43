/*
 * Holds the settings shared by annotation-driven actions: ten before/after flags for add, get,
 * update, delete and query phases, a configuration id and the target class. Each flag has a plain
 * getter and setter, and the getters implement AnnotationActionService. Nothing here reads the
 * flags; they are only exposed for whoever decides when to run the action. The one-argument
 * onAction forwards to the two-argument onAction, which is declared by the interface and left to
 * subclasses.
 */
package com.calnotor.omd.common.component;

import com.calnotor.omd.common.intf.AnnotationActionService;

/**
 * Abstract because the two-argument onAction required by the interface has no body here.
 */
abstract public class AbstractAnnotationBase implements AnnotationActionService {

    /**
     * 动作目标类
     */
    private Class<?> beanClass;

    /**
     * 是否新建前
     */
    private boolean beforeAddState;

    /**
     * 是否查询前
     */
    private boolean beforeGetState;

    /**
     * 是否更新前
     */
    private boolean beforeUpdateState;

    /**
     * 是否删除前
     */
    private boolean beforeDeleteState;

    /**
     * 是否列表前
     */
    private boolean beforeQueryState;

    /**
     * 是否新建后
     */
    private boolean afterAddState;

    /**
     * 是否查询后
     */
    private boolean afterGetState;

    /**
     * 是否更新后
     */
    private boolean afterUpdateState;

    /**
     * 是否删除后
     */
    private boolean afterDeleteState;

    /**
     * 是否列表后
     */
    private boolean afterQueryState;

    /**
     * 配置的id
     */
    private long ent_id;

    /**
     * Defaults to 0 until setEnt_id is called.
     */
    @Override
    public long getEnt_id() {
        return ent_id;
    }

    /**
     * 配置的id
     */
    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    /**
     * Null until setBeanClass is called; subclasses set it when they start scanning a class.
     */
    public Class<?> getBeanClass() {
        return beanClass;
    }

    public void setBeanClass(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    /**
     * 是否新建前
     */
    @Override
    public boolean isBeforeAdd() {
        return beforeAddState;
    }

    /**
     * The setters are not interface overrides, so code holding only the interface type can read
     * the phase flags but not change them.
     */
    public void setBeforeAdd(boolean beforeAddState) {
        this.beforeAddState = beforeAddState;
    }

    /**
     * 是否查询前 过滤器
     */
    @Override
    public boolean isBeforeGet() {
        return beforeGetState;
    }

    public void setBeforeGet(boolean beforeGetState) {
        this.beforeGetState = beforeGetState;
    }

    /**
     * 是否更新前
     */
    @Override
    public boolean isBeforeUpdate() {
        return beforeUpdateState;
    }

    public void setBeforeUpdate(boolean beforeUpdateState) {
        this.beforeUpdateState = beforeUpdateState;
    }

    /**
     * 是否删除前
     */
    @Override
    public boolean isBeforeDelete() {
        return beforeDeleteState;
    }

    public void setBeforeDelete(boolean beforeDeleteState) {
        this.beforeDeleteState = beforeDeleteState;
    }

    /**
     * 是否列表前
     */
    @Override
    public boolean isBeforeQuery() {
        return beforeQueryState;
    }

    public void setBeforeQuery(boolean beforeQueryState) {
        this.beforeQueryState = beforeQueryState;
    }

    /**
     * 是否新建后 过滤器
     */
    @Override
    public boolean isAfterAdd() {
        return afterAddState;
    }

    public void setAfterAdd(boolean afterAddState) {
        this.afterAddState = afterAddState;
    }

    /**
     * 是否查询后 过滤器
     */
    @Override
    public boolean isAfterGet() {
        return afterGetState;
    }

    public void setAfterGet(boolean afterGetState) {
        this.afterGetState = afterGetState;
    }

    /**
     * 是否更新后
     */
    @Override
    public boolean isAfterUpdate() {
        return afterUpdateState;
    }

    public void setAfterUpdate(boolean afterUpdateState) {
        this.afterUpdateState = afterUpdateState;
    }

    /**
     * 是否删除后
     */
    @Override
    public boolean isAfterDelete() {
        return afterDeleteState;
    }

    public void setAfterDelete(boolean afterDeleteState) {
        this.afterDeleteState = afterDeleteState;
    }

    /**
     * 是否列表后
     */
    @Override
    public boolean isAfterQuery() {
        return afterQueryState;
    }

    public void setAfterQuery(boolean afterQueryState) {
        this.afterQueryState = afterQueryState;
    }

    /**
     * 执行动作
     *
     * @param targetObject
     * @throws Exception
     */
    public void onAction(Object targetObject) throws Exception {
        // Uses the runtime class, so a subclass instance is scanned as its own class; a null
        // targetObject throws NullPointerException here.
        onAction(targetObject, targetObject.getClass());
    }

}
