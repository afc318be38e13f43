/*
 * Sends service calls through a Jersey client and works out which service URL a method name maps
 * to, using servlet init parameters. queryServiceURI and initContext both pass configured
 * addresses through makeFullUrl, which fills in scheme, host and port from the current request.
 * get and post both delegate to submit. submit takes a client from the subclass's getClient,
 * attaches the system query parameters and an MD5 signature of the payload, sends the call, and
 * hands the client back through releaseClient in a finally block. checkValid computes the payload
 * digest and logs the parameters but sends nothing.
 */
package com.calnotor.omd.common.util;

import com.calnotor.omd.common.component.BasicComponent;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URLEncoder;
import java.util.NoSuchElementException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public abstract class BaseWebRequester extends BasicComponent {
	// 日志
	protected Logger logger = null;
	// 认证地址
	protected String authenticationURL = "";

	// 获取当前操作的记录器
	@Override
	public Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(this.getClass().getName());
		}
		return logger;
	}

	/**
	 * 读取配置文件
	 *
	 * @param method
	 *            指定对应Method名
	 * @param request
	 *            HttpServletRequest 对象
	 * @param sc
	 *            ServletContext 对象
	 * @return
	 */
	public String queryServiceURI(String method, HttpServletRequest request, ServletContext sc) {
		String servicePath = "";
		String curservice = method;
		// Walks from the exact method name to ever broader wildcard keys and stops at the first
		// non-empty init parameter: for "a.b.c" it tries "a.b.c", then "a.b.*", then "a.*", then
		// "*". An empty method skips the loop entirely.
		while (!curservice.equals("")) {
			// 读取服务
			String url = sc.getInitParameter(curservice);
			if (url != null && !url.equals("")) {
				servicePath = url;
				break;
			}
			if (curservice.equals("*")) {
				break;
			}
			// A wildcard key is first cut back to its prefix, so "a.b.*" becomes "a.b" before the
			// next step swaps its last segment for ".*".
			if (curservice.endsWith(".*")) {
				curservice = curservice.substring(0, curservice.lastIndexOf("."));
			}
			int n = curservice.lastIndexOf(".");
			if (n > 0) {
				curservice = curservice.substring(0, n) + ".*";
			} else {
				curservice = "*";
			}
		}
		// When no key matches, the full URL of the current request is returned as the service
		// address.
		if (servicePath == null || servicePath.equals("")) {
			return request.getRequestURL().toString();
		} else {
			return makeFullUrl(servicePath, request);
		}
	}

	/**
	 * 构造完整的URL地址
	 *
	 * @param url
	 * @param request
	 * @return
	 */
	public String makeFullUrl(String url, HttpServletRequest request) {
		if (url.startsWith("//")) {
			url = request.getScheme() + ":" + url;
		} else if (url.startsWith("/")) {
			url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + url;
		}
		return url;
	}

	/**
	 * 初始化上下文信息
	 */
	public void initContext(HttpServletRequest request, ServletContext servletContext) {
		// 初始化认证地址
		String remoteURL = servletContext.getInitParameter("authURL");
		// authURL may be relative, so it is resolved against whichever request is passed in,
		// taking that request's host and port.
		authenticationURL = makeFullUrl(remoteURL, request);

		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("Component:[%1$s] initContext:{AuthenticationURL:%2$s}",
					getClass().getCanonicalName(), authenticationURL));
		}

	}

	/**
	 * 获取远程请求
	 *
	 * @return
	 */
	public abstract Client getClient() throws NoSuchElementException, IllegalStateException, Exception;

	/**
	 * 释放远程请求
	 */
	public abstract void releaseClient(Client client);

	/**
	 * 验证参数
	 *
	 * @param serviceURL
	 * @param method
	 * @param appKey
	 * @param version
	 * @param signMethod
	 * @param sign
	 * @param params
	 * @throws Exception
	 */
	public void checkValid(String serviceURL, String method, String token, String appKey, String version,
			String signMethod, String sign, String params) throws Exception {
		// 认证
		if (!StringUtils.isEmpty(sign) && !StringUtils.isEmpty(params)) {
			String encryptKey = MD5Utils.MD5(params);
			System.out.println(encryptKey);
		}

		// 输出系统参数
		if (getLogger().isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			if (!StringUtils.isEmpty(serviceURL)) {
				builder.append(String.format(" RemoteURL:%1$s\r\n", serviceURL));
			}
			if (!StringUtils.isEmpty(method)) {
				builder.append(String.format("    Method:%1$s\r\n", method));
			}
			if (!StringUtils.isEmpty(token)) {
				// The token is logged as asterisks, never as its value.
				builder.append(String.format("     Token:%1$s\r\n", "******"));
			}
			if (!StringUtils.isEmpty(appKey)) {
				builder.append(String.format("    AppKey:%1$s\r\n", appKey));
			}
			if (!StringUtils.isEmpty(version)) {
				builder.append(String.format("   Version:%1$s\r\n", version));
			}
			if (!StringUtils.isEmpty(signMethod)) {
				builder.append(String.format("SignMethod:%1$s\r\n", signMethod));
			}
			if (!StringUtils.isEmpty(sign)) {
				builder.append(String.format("      Sign:%1$s\r\n", sign));
			}
			if (!StringUtils.isEmpty(params)) {
				builder.append(String.format("    Params:%1$s\r\n", params));
			}
			getLogger().debug(String.format("Component:[%1$s] checkValid:{\r\n%2$s}",
					getClass().getCanonicalName(), builder.toString()));
		}
	}

	/**
	 * 采用get方法发动请求
	 *
	 * @param serviceURL
	 *            地址
	 * @param method
	 *            服务ID方法
	 * @param tokenID
	 *            授权码
	 * @param appKey
	 *            授权key
	 * @param version
	 *            版本号
	 * @param signMethod
	 *            签名方法
	 * @param params
	 *            参数集
	 */
	public String get(String serviceURL, String method, String tokenID, String appKey, String version,
			String signMethod, String params) throws Exception {
		return submit("GET", serviceURL, method, tokenID, appKey, version, signMethod, params);
	}

	/**
	 * 采用POST方法发送请求
	 *
	 * @param serviceURL
	 *            地址
	 * @param method
	 *            服务ID方法
	 * @param tokenID
	 *            授权码
	 * @param appKey
	 *            授权key
	 * @param version
	 *            版本号
	 * @param signMethod
	 *            签名方法
	 * @param params
	 *            参数集
	 */
	public String post(String serviceURL, String method, String tokenID, String appKey, String version,
			String signMethod, String params) throws Exception {
		return submit("POST", serviceURL, method, tokenID, appKey, version, signMethod, params);
	}

	/**
	 * 发送请求
	 *
	 * @param httpMethod
	 *            请求类型(GET/POST)
	 * @param serviceURL
	 *            地址
	 * @param method
	 *            服务ID方法
	 * @param token
	 *            授权码
	 * @param appKey
	 *            授权key
	 * @param version
	 *            版本号
	 * @param signMethod
	 *            签名方法
	 * @param params
	 *            参数集
	 */
	protected String submit(String httpMethod, String serviceURL, String method, String token, String appKey,
			String version, String signMethod, String params) throws Exception {
		String responseData = "";
		// The client is acquired before the try block. If getClient throws, nothing is released;
		// every later failure, including an unknown HTTP method, still reaches releaseClient in
		// finally.
		Client client = getClient();
		try {
			// 校验
			if (StringUtils.isEmpty(token)) {
				// A missing token is sent as "none", so the check below always adds the token
				// parameter.
				token = "none";
			}

			// 提交参数
			MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
			if (!StringUtils.isEmpty(method)) {
				queryParams.add("method", method);
			}
			if (!StringUtils.isEmpty(token)) {
				queryParams.add("token", token);
			}
			// Formats the current time as year-month-day hour:minute:second in the JVM's default
			// time zone.
			queryParams.add("timestamp",
					String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", System.currentTimeMillis())); // 时间戳

			queryParams.add("format", "json");
			queryParams.add("app_key", appKey);
			queryParams.add("ver", version); // 版本管理
			queryParams.add("sign_method", signMethod); // 校验方法
			if (!StringUtils.isEmpty(params)) {
				// The sign is MD5Utils.MD5 applied to the raw params string, and it is left out
				// when params is null or empty.
				queryParams.add("sign", MD5Utils.MD5(params)); // 签名
			}

			WebResource webResource = client.resource(serviceURL);
			// POST sends params as the request body, with the system parameters in the query
			// string. GET instead puts params into the query string as "param".
			if ("POST".equalsIgnoreCase(httpMethod)) {
				webResource = webResource.queryParams(queryParams);
				responseData = webResource.post(String.class, params);
			} else if ("GET".equalsIgnoreCase(httpMethod)) {
				// URLEncoder turns spaces into "+", so they are rewritten to "%20" to keep them as
				// spaces on decoding.
				queryParams.add("param", params == null ? null : URLEncoder.encode(params, "UTF-8").replace("+", "%20")); // 参数, 编码后Jersey不再视{}为模板
				webResource = webResource.queryParams(queryParams);
				responseData = webResource.get(String.class);
			} else {
				// HTTP method names match case-insensitively; anything other than GET or POST,
				// null included, fails here.
				throw new Exception("请求类型错误:" + (httpMethod == null ? "请求类型为空" : httpMethod));
			}

			// 调试信息
			StringBuilder builder = new StringBuilder();
			builder.append(String.format("  Request:%1$s\r\n", httpMethod));
			builder.append(String.format("RemoteURI:%1$s\r\n", webResource.getURI()));
			builder.append(String.format(" PostData:%1$s\r\n", params));
			builder.append(String.format(" Response:%1$s\r\n", responseData));
			System.out.println(builder.toString());
		} finally {
			releaseClient(client);
		}
		return responseData;
	}

}
