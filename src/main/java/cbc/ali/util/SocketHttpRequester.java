/*
 * Sends GET, URL-encoded POST and multipart POST requests over HttpURLConnection. Each one builds
 * a connection through open and writes its body. It then hands the connection to readBody, which
 * reads a 200 answer as UTF-8 text and disconnects. Connecting times out after 10 s and reading
 * after 30 s.
 */
package cbc.ali.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP requests to the backend. get and the form post answer "" on any failure, so callers can
 * treat an empty answer as "no network"; the multipart post throws instead.
 */
public class SocketHttpRequester {
	private static final String CHARSET = "UTF-8";

	public static String get(String path) {
		try {
			HttpURLConnection conn = open(path, "GET");
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			// readBody also gives an empty string for a non-200 status, so both cases look the
			// same to the caller.
			return "";
		}
	}

	/**
	 * Posts the params as application/x-www-form-urlencoded.
	 */
	public static String post(String path, Map<String, Object> params) {
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// The ampersand goes only between pairs. For example, entries a=1 and b="x y"
					// give a=1&b=x+y, in the map's iteration order.
					if (sb.length() > 0) {
						sb.append('&');
					}
					// String.valueOf turns a null value into the text "null".
					sb.append(StringUtil.encodeUrl(entry.getKey())).append('=')
							.append(StringUtil.encodeUrl(String.valueOf(entry.getValue())));
				}
			}
			HttpURLConnection conn = open(path, "POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			// The body has to be written before readBody asks for the response code, since that
			// call sends the request.
			conn.getOutputStream().write(sb.toString().getBytes(CHARSET));
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Posts the params and files as multipart/form-data, one part per field and per file.
	 */
	public static String post(String path, Map<String, Object> params, List<FormFile> files) throws Exception {
		// Every part starts with "--" plus this boundary, and the body ends with the same line
		// followed by "--".
		String boundary = "----FormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = open(path, "POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Field values are written unencoded through string concatenation, and a null
				// value is written as "null".
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(CHARSET));
			}
		}
		if (files != null) {
			for (FormFile formFile : files) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + formFile.getParameterName()
						+ "\"; filename=\"" + formFile.getFile().getName() + "\"\r\nContent-Type: "
						+ formFile.getContentType() + "\r\n\r\n").getBytes(CHARSET));
				// The file is streamed in 8 KB chunks rather than loaded whole. A missing file
				// throws and ends the upload.
				InputStream in = new FileInputStream(formFile.getFile());
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				// This CRLF ends the file's bytes before the next boundary line.
				out.write("\r\n".getBytes(CHARSET));
			}
		}
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		out.flush();
		return readBody(conn);
	}

	private static HttpURLConnection open(String path, String method) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(30 * 1000);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * The body of a 200 answer; any other status gives "".
	 */
	private static String readBody(HttpURLConnection conn) throws Exception {
		try {
			// Any other status, including other 2xx codes such as 201, gives an empty string.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString(CHARSET);
		} finally {
			// Runs on every path, including the early return and exceptions.
			conn.disconnect();
		}
	}
}
