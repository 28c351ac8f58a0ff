/*
 * Sends POST requests and hands back the raw reply. dopost encodes a map as a UTF-8 form body, and
 * uploadMulSubmit writes text fields and whole files as one multipart body. Both get a fresh
 * connection from open, which sets the method, the timeouts and body output. Each then writes its
 * body, closes the output and calls read. read collects the reply bytes and disconnects, so no
 * connection outlives a call.
 */
package com.cj.app.cg.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP calls to the shop server: form posts and multipart uploads.
 */
public class MyHttpService {
	/**
	 * Each part opens with "--" and this value. The body closes with "--", this value and "--", as
	 * multipart/form-data requires.
	 */
	private static final String BOUNDARY = "----cgFormBoundary7MA4YWxkTrZu0gW";

	/** POSTs params as a UTF-8 form (a null value is sent empty) and returns the reply body. */
	public static byte[] dopost(String url, HashMap<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// An ampersand goes only between pairs, so {a=1, b=2} becomes a=1&b=2, in the
			// HashMap's iteration order. A null map throws NullPointerException at entrySet.
			if (body.length() > 0) {
				body.append('&');
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			// Key and value are both percent-encoded as UTF-8. URLEncoder turns a space into + and
			// a CJK character into three %XX bytes.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Closing the stream ends the request body. The reply is only fetched later, in read.
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	/** POSTs the fields and files as multipart/form-data (files as file0, file1...) and returns the reply. */
	public static String uploadMulSubmit(String url, Map<String, String> params, ArrayList<File> files) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A null value is still sent, as an empty field, rather than skipped.
				String value = entry.getValue() == null ? "" : entry.getValue();
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
			}
		}
		if (files != null) {
			// Files are named by their list index, so the server sees file0, file1 in list order.
			// A null list sends the fields only.
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// The file is copied in 4096-byte chunks, so its size does not decide how much
				// memory is held.
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				// The CRLF ends this part's data before the next boundary line.
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The closing boundary is always written, so with no fields and no files the body is just
		// this line.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		// The reply is decoded as UTF-8 whatever charset the server declares.
		return new String(read(conn), "UTF-8");
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting may take at most 10 s and each read 30 s; past those limits the call throws.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		// setDoOutput must be set before callers ask for getOutputStream, or they cannot write a
		// body.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws Exception {
		// HttpURLConnection throws from getInputStream on a code of 400 or more, so for those
		// codes the error body is read instead. It is returned to the caller like a normal reply.
		// A null error stream gives an empty array.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while (in != null && (len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		conn.disconnect();
		return bytes.toByteArray();
	}
}
