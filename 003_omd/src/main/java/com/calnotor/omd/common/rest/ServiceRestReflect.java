/*
 * Exposes reflective service calls over HTTP: a method name, a session JSON string and a parameter
 * string go to one shared ServiceMethodReflect, and its result is returned as text, JSON or a CSV
 * download. Most endpoints delegate to callRestService, which builds a session from ent_id,
 * user_id, user_name and locale when no session string is sent. callImportService gathers uploaded
 * file streams into FileImportObjects for the call and closes them afterwards. Failures come back
 * as a serialized failure ServiceResponse in the body rather than as an exception. Separate
 * endpoints echo the request URI, hand out a unique ID and read the first line of version.dat.
 */
package com.calnotor.omd.common.rest;

import com.alibaba.fastjson.JSON;
import com.calnotor.common.entity.FileImportObject;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.common.rest.ServiceMethodReflect;
import com.calnotor.omd.common.util.UniqueID;
import com.calnotor.omd.common.language.ResponseCode;
import com.calnotor.common.util.Utils;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.springframework.util.StringUtils;

@Path("/")
public class ServiceRestReflect {

	/**
	 * Injected by the container for the current request; getVersion and callImportService read it.
	 */
	@Context
	HttpServletRequest request;

	/**
	 * Injected response that callExportService writes its download headers to.
	 */
	@Context
	HttpServletResponse response;

	/**
	 * Static, so every request shares this one dispatcher instance.
	 */
	private static ServiceMethodReflect methodReflect = new ServiceMethodReflect();

	@GET
	@Produces(MediaType.TEXT_HTML + ";charset=UTF-8")
	@Path("/")
	public String test() {
		return request.getRequestURI() + " success";
	}

	@GET
	@Produces(MediaType.TEXT_HTML + ";charset=UTF-8")
	@Path("/hostUniqueID")
	public String getUniqueID() {
		return Long.toString(UniqueID.getUniqueID());
	}		
	
	@GET
	@Produces(MediaType.TEXT_HTML + ";charset=UTF-8")
	@Path("/version.dat")
	public String getVersion() throws IOException {
		
		// The servlet container returns null here when it cannot map the path to disk, which sends
		// control to the class-loader branch.
		String filename = request.getSession().getServletContext().getRealPath("/WEB-INF");
		
		if (!StringUtils.isEmpty(filename)) {
			filename += "/classes/version.dat";
		} else {
			
			// Root of the class path as a URL string, used as the folder that should hold
			// version.dat.
			filename = Thread.currentThread().getContextClassLoader().getResource("").toString();
			
			if (StringUtils.isEmpty(filename)) {
				return "获取版本文件路径失败!";
			}
			
			// For example, "file:/C:/app/classes/" becomes "/C:/app/classes/", then on Windows
			// "C:/app/classes/", and finally "C:/app/classes/version.dat".
			filename = filename.replace("file:", "");
			// 仅 Windows 路径（/C:/...）去掉开头的斜杠
			if (File.separatorChar == '\\') {
				filename = filename.substring(1);
			}
			filename += "version.dat";
		}
		
		// Returned unchanged when the file is absent, so the caller sees which path was tried.
		String versionData = String.format("未找到版本文件:【%1$s】", filename);
		
		File file = new File(filename);
		
		if (file.exists() && file.isFile()) {
			FileReader reader = new FileReader(file);
			BufferedReader b = new BufferedReader(reader);
			// Only the first line is read; on an empty file readLine gives null and the method
			// returns "null".
			versionData = b.readLine();			
			b.close();	
		}
		
		return String.format("%1$s", versionData);
	}

	@POST
	@Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
	@Path("/rest")
	public String callRestService(@QueryParam("method") String method, @QueryParam("session") String session,
			String param, @QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale) {

		try {
			
			// A session is built only when none was sent but ent_id was. A non-numeric ent_id or
			// user_id throws NumberFormatException, which the catch below turns into a failure
			// response.
			if (StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)) {			
				ServiceSession ss = new ServiceSession();
				if (!StringUtils.isEmpty(ent_id)) {
					ss.setEnt_id(Long.parseLong(ent_id));
				}
				if (!StringUtils.isEmpty(user_id)) {
					ss.setUser_id(Long.parseLong(user_id));
				}
				ss.setUser_name(user_name);
				ss.setLocale(locale);	
				
				session = JSON.toJSONString(ss);
			}	

			// The method name selects the target, and session and param are passed through as raw
			// strings.
			Object retdata = methodReflect.executeClassMethod(method, session, param);
			if (retdata == null) {
				// A null result is sent as an empty body.
				return "";
			}

			if (retdata instanceof String) {
				return (String) retdata;
			} else {
				// Non-string results are normalized by Utils before fastjson serializes them.
				return JSON.toJSONString(Utils.toNormalJSONObject(retdata));
			}

		} catch (Exception ex) {
			ex.printStackTrace();

			// The error goes back as the method's normal string result, so clients must inspect
			// the JSON to detect a failure.
			return JSON
					.toJSONString(ServiceResponse.buildFailure(null, ResponseCode.FAILURE, Utils.getLastExceptionMessage(ex)));
		}	
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
	@Path("/rest")
	public String callRestServiceByGET(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("param") String param, @QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale) {
		// Same flow as the POST form, but param comes from the query string instead of the body.
		return callRestService(method, session, param, ent_id, user_id, user_name, locale);
	}

	@POST
	@Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
	@Path("/rest/js")
	public String callRestServiceByPost(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("param") String param, @QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale) {
		// This POST form also reads param from the query string, leaving the request body unused.
		return callRestService(method, session, param, ent_id, user_id, user_name, locale);
	}

	@POST
	@Path("/import")
	@Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String callImportService(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("param") String param, FormDataMultiPart form, @QueryParam("ent_id") String ent_id, 
			@QueryParam("user_id") String user_id, @QueryParam("user_name") String user_name, 
			@QueryParam("locale") String locale) {

		// Declared outside the try so that the finally block can close every stream collected.
		List<FileImportObject> list = new ArrayList<FileImportObject>();

		try {

			// Maps each form field name to the list of body parts sent under it.
			Map<String, ?> mapFormData = form.getFields();
			Set<String> sets = mapFormData.keySet();			

			if (StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)) {			
				ServiceSession ss = new ServiceSession();
				if (!StringUtils.isEmpty(ent_id)) {
					ss.setEnt_id(Long.parseLong(ent_id));
				}
				if (!StringUtils.isEmpty(user_id)) {
					ss.setUser_id(Long.parseLong(user_id));
				}
				ss.setUser_name(user_name);
				ss.setLocale(locale);				
				session = JSON.toJSONString(ss);
			}	
			
			for (String key : sets) {

				List<?> parts = (List<?>) mapFormData.get(key);
				for (int i = 0; i < parts.size(); i++) {

					FormDataBodyPart part = (FormDataBodyPart) parts.get(i);
					String filename = part.getContentDisposition().getFileName();

					System.out.println(key + ":" + filename);

					// Only parts that carry a file name count as uploads, so plain form fields are
					// skipped.
					if (!StringUtils.isEmpty(filename)) {
						FileImportObject fio = new FileImportObject();
						fio.setFilename(filename);
						// The stream stays open through the service call and is closed only in the
						// finally block.
						fio.setStream(part.getValueAs(InputStream.class));
						fio.setServletrequest(request);

						list.add(fio);
					}
				}
			}

			Object retdata = methodReflect.executeClassMethodForListParam(method, session, param, list);
			if (retdata == null) {
				return "";
			}

			if (retdata instanceof String) {
				return (String) retdata;
			} else {
				return JSON.toJSONString(Utils.toNormalJSONObject(retdata));
			}

		} catch (Exception ex) {
			ex.printStackTrace();

			return JSON
					.toJSONString(ServiceResponse.buildFailure(null, ResponseCode.FAILURE, Utils.getLastExceptionMessage(ex)));
		} finally {
			// Each stream is closed in its own try, so one failed close does not stop the others
			// from closing.
			for (FileImportObject fio : list) {
				try {
					InputStream in = fio.getStream();
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
	@Path("/export")
	public String callExportServiceByGET(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("param") String param, @QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale,
			@QueryParam("filename") String filename, @Context HttpHeaders headers) {
		// GET entry point into the same Excel export as the POST form.
		return callExportService(method, session, param, ent_id, user_id, user_name, locale, filename, headers);
	}

	@GET
	@Path("/export/csv")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response callExportCsvServiceByGET(@QueryParam("method") String method, @QueryParam("session") String session,
			@QueryParam("param") String param, @QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale,
			@QueryParam("filename") String filename, @Context HttpHeaders headers) {
		// Kept outside the try so the finally block can close it.
		ByteArrayOutputStream os = null;

		ResponseBuilder builder = null;

		try {
			
			if (StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)) {			
				ServiceSession ss = new ServiceSession();
				if (!StringUtils.isEmpty(ent_id)) {
					ss.setEnt_id(Long.parseLong(ent_id));
				}
				if (!StringUtils.isEmpty(user_id)) {
					ss.setUser_id(Long.parseLong(user_id));
				}
				ss.setUser_name(user_name);
				ss.setLocale(locale);		
				session = JSON.toJSONString(ss);
			}
			
			Object retdata = methodReflect.executeClassMethod(method, session, param);
			if (retdata == null) {
				return null;
			}

			// Only a ByteArrayOutputStream result becomes a file download; its bytes are copied
			// into an input stream for the response entity.
			if (retdata instanceof ByteArrayOutputStream) {
				os = (ByteArrayOutputStream) retdata;
				InputStream in = new ByteArrayInputStream(os.toByteArray());

				builder = Response.ok(in);

				// Examples: null becomes "export.csv", "report" becomes "report.csv", and
				// "Data.CSV" is kept because the check ignores case.
				if (filename == null) {
					filename = "export.csv";
				} else {
					if (!filename.toLowerCase().endsWith(".csv")) {
						filename = filename + ".csv";
					}
                }

				builder.header("Content-Disposition", "attachment; filename=" + filename);

				builder.type(MediaType.APPLICATION_OCTET_STREAM);
			} else {
				// Any other result is sent as plain text through toString.
				return Response.ok(retdata.toString()).build();
			}

			return builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			// The failure JSON is kept in builder and is built only after the finally block has
			// run.
			builder = Response.ok(JSON.toJSONString(ServiceResponse.buildFailure(null, ResponseCode.FAILURE,
					Utils.getLastExceptionMessage(e))));
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (builder != null) {
			return builder.build();
		}
		return null;
	}

	@POST
	@Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
	@Path("/export")
	public String callExportService(@QueryParam("method") String method, @QueryParam("session") String session,
			String param, @QueryParam("ent_id") String ent_id, @QueryParam("user_id") String user_id,
			@QueryParam("user_name") String user_name, @QueryParam("locale") String locale,
			@QueryParam("filename") String filename, @Context HttpHeaders headers) {

		try {

			// Reuses the plain REST flow, so a failure also arrives here as JSON text and still
			// gets the download headers below.
			String data = callRestService(method, session, param, ent_id, user_id, user_name, locale);
			if (!StringUtils.isEmpty(data)) {
				// These three headers stop browsers and proxies from caching the export.
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "No-cache");
				response.setDateHeader("Expires", 0);
				response.setCharacterEncoding("UTF-8");
				// The string body is labelled as an Excel file, so the browser saves it as a
				// spreadsheet.
				response.setContentType("application/ms-excel");

				if (StringUtils.isEmpty(filename)) {
					filename = "export.xls";
				}

				// Utils builds the header value from the request headers and the file name.
				response.setHeader("Content-Disposition",
						Utils.builderContentDispositionFileName(headers, filename));
			}

			return data;
		} catch (Exception ex) {
			ex.printStackTrace();

			return JSON
					.toJSONString(ServiceResponse.buildFailure(null, ResponseCode.FAILURE, Utils.getLastExceptionMessage(ex)));
		}
	}
}
