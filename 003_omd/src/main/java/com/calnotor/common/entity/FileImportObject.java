/*
 * Holds one uploaded file for an import call: its name, its content stream and the servlet request
 * it arrived with. A list of these is what ServiceMethodReflect passes as the third argument of an
 * import method.
 */
package com.calnotor.common.entity;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 导入的文件：文件名、内容及所属请求
 */
public class FileImportObject {
	private String filename;

	private InputStream stream;

	private HttpServletRequest servletrequest;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public HttpServletRequest getServletrequest() {
		return servletrequest;
	}

	public void setServletrequest(HttpServletRequest servletrequest) {
		this.servletrequest = servletrequest;
	}
}
