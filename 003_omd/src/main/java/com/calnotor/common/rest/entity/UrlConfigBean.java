/*
 * Holds the remote service address, set through Spring and read by client subclasses.
 */
package com.calnotor.common.rest.entity;

/**
 * 远程服务地址配置
 */
public class UrlConfigBean {
	private String remoteURL;

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}
}
