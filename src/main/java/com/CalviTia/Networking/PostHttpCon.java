package com.CalviTia.Networking;

import android.content.Context;

import com.CalviTia.Utils.BuddyPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a JSON body (UTF-8, "application/json") and returns the reply body as text, every line
 * ending with the platform separator, so callers trim it. Two forms:
 * executeJSONHttpPost sends no credentials; it returns the body on 200, "20" on a timeout and
 * null otherwise. executeAuthenticatedJSONHttpPost is DigestHttpCon.excuteJsonPostConn, with its
 * codes: "30" on 403, null on another status or an HTML reply, "20" on a timeout, "2" on other
 * I/O errors.
 */
public class PostHttpCon {

	static final Logger LOG = LoggerFactory.getLogger(PostHttpCon.class);

	public static String executeJSONHttpPost(JSONObject json, String url) {
		LOG.trace(String.format("executeJSONHttpPost started,  url: %s, json: %s", url, json.toString()));
		String result = null;
		DefaultHttpClient client = newClient();
		try {
			HttpResponse response = client.execute(newRequest(json, url));
			LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			if (response.getEntity().getContentType() != null
					&& response.getEntity().getContentType().getValue().contains("html")) {
				LOG.error("content-type header is html");
				return null;
			}
			result = readBody(response);
		} catch (SocketTimeoutException e) {
			LOG.warn("warning, REQUEST TIMEOUT", e);
			return String.valueOf(DigestHttpCon.TIME_OUT_ERROR);
		} catch (ConnectTimeoutException e) {
			LOG.warn("warning, REQUEST TIMEOUT", e);
			return String.valueOf(DigestHttpCon.TIME_OUT_ERROR);
		} catch (IOException e) {
			LOG.warn("warning", e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		LOG.trace(String.format("executeJSONHttpPost ended, result: %s", result));
		return result;
	}

	public static String executeAuthenticatedJSONHttpPost(JSONObject json, String url, Context ctx) {
		return DigestHttpCon.getInstance(ctx).excuteJsonPostConn(url, json);
	}

	/**
	 * A new client for each call, with the connect and read timeouts of the preferences (in ms).
	 */
	private static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));
		HttpConnectionParams.setSoTimeout(params, Integer.parseInt(BuddyPreferences.getSoTimeOut()));
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(ccm, params);
	}

	/**
	 * A new client with the preference timeouts and the credentials DigestHttpCon uses,
	 * "<stored user name>;<device UUID>" and the stored password, for the base URL's host and port.
	 */
	public static DefaultHttpClient newAuthenticatedClient(String deviceUuid) {
		DefaultHttpClient client = newClient();
		URI base = URI.create(BuddyPreferences.getBaseURL());
		client.getCredentialsProvider().setCredentials(new AuthScope(base.getHost(), base.getPort()),
				new UsernamePasswordCredentials(BuddyPreferences.getUserName() + ";" + deviceUuid,
						BuddyPreferences.getPassword()));
		return client;
	}

	private static HttpPost newRequest(JSONObject json, String url) throws IOException {
		HttpPost request = new HttpPost(url);
		request.setHeader("Content-Type", "application/json");
		request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF-8")));
		LOG.debug(String.format("executing request: %s", request.getRequestLine().toString()));
		return request;
	}

	private static String readBody(HttpResponse response) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		StringBuffer sb = new StringBuffer("");
		String NL = System.getProperty("line.separator");
		String line;
		try {
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}
}
