/*
 * Declares a runtime-retained field annotation whose six elements have no defaults, so every use
 * must give the ignore flag, bean id, service name, query, set action and execution time.
 */
package com.calnotor.omd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets handlers read it reflectively from a Field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented

public @interface RefCheck {

    /**
     * 是否忽略
     */
    boolean ignore();

    /**
     * 服务执行Bean名
     */
    String beanId();

    /**
     * 服务名
     */
    String serviceName();

    /**
     * 检索条件
     */
    String query();

    /**
     * 执行动作
     */
    String set();

    /**
     * 执行时间
     */
    String executionTime();
}
