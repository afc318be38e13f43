package com.future.omni.client.component;

import com.calnotor.common.rest.entity.UrlConfigBean;

/**
 * 远程服务客户端基类：远程地址 remoteURL 在 Spring 中配置
 */
public class BaseClient extends UrlConfigBean {
}
