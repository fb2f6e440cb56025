/*
 * Sends an HTTP DELETE to a URL and returns the response body as text. It returns null for a
 * non-200 status, an HTML response or an I/O failure, and the string form of
 * DigestHttpCon.TIME_OUT_ERROR on connect or read timeouts. Each call builds its own client, with
 * timeouts read from BuddyPreferences and schemes for http on port 80 and https on port 443, and
 * shuts its connection manager down in finally.
 */
package com.CalviTia.Networking;

import com.CalviTia.Utils.BuddyPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteHttpCon {

	static final Logger LOG = LoggerFactory.getLogger(DeleteHttpCon.class);

	public static String executeHttpDelete(String url) {
		LOG.trace(String.format("executeHttpDelete started,  url: %s", url));
		BufferedReader in = null;
		ClientConnectionManager ccm = null;
		String result = null;
		try {

			HttpParams params = new BasicHttpParams();
			// The preference values are strings, and a non-numeric one throws
			// NumberFormatException, which propagates to the caller.
			HttpConnectionParams.setConnectionTimeout(params,
					Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));
			HttpConnectionParams.setSoTimeout(params,
					Integer.parseInt(BuddyPreferences.getSoTimeOut()));

			SchemeRegistry registry = new SchemeRegistry();

			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			registry.register(new Scheme("https", sslFactory, 443));
			
			// The manager is created per call and released in finally, so no connections outlive
			// the request.
			ccm = new ThreadSafeClientConnManager(
					params, registry);

			HttpClient client = new DefaultHttpClient(ccm, params);

			HttpDelete request = new HttpDelete(url);
			request.setHeader("Content-Type", "text/plain");

			LOG.debug(String.format("executing request: %s", request
					.getRequestLine().toString()));
			HttpResponse response = client.execute(request);
			LOG.debug(String.format("response status: %s", response
					.getStatusLine().toString()));
			// Any other status, including 204 or 201, yields null even if a body is present.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return result;
			if (response.getEntity().getContentType() != null) {
				LOG.debug(String.format("content type: %s", response
						.getEntity().getContentType().getValue().split(";")[0]
						.trim()));
				// This is a substring test on the whole header, so "text/html; charset=utf-8"
				// returns null. A response without a Content-Type header is read normally.
				if (response.getEntity().getContentType().getValue()
						.contains("html")) {
					LOG.error("content-type header is html");
					return result;
				}
			}

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			// The platform line separator is appended after every line, so a non-empty result
			// always ends with one.
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			result = sb.toString();
			LOG.debug(String.format("result: %s", result));
		} catch (SocketTimeoutException e) {
			LOG.warn("warning, REQUEST TIMEOUT", e);
			// Callers can tell a timeout apart from other failures, which return null.
			return String.valueOf(DigestHttpCon.TIME_OUT_ERROR);
		} catch (ConnectTimeoutException e) {
			LOG.warn("warning, REQUEST TIMEOUT", e);
			return String.valueOf(DigestHttpCon.TIME_OUT_ERROR);
		} catch (UnsupportedEncodingException e) {
			LOG.warn("warning", e);
			return result;
		} catch (ClientProtocolException e) {
			LOG.warn("warning", e);
			return result;
		} catch (IOException e) {
			LOG.warn("warning", e);
			return result;
		} finally {
			// This covers early exits. Closing a BufferedReader that was already closed on the
			// success path has no effect.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ccm != null) {
				ccm.shutdown();
			}
		}
		LOG.trace(String.format("result: %s", result));
		return result;

	}

}
