/*
 * Fetches a URL with a one-off Apache HttpClient GET and returns the response body as text, a
 * timeout marker, or null. Each call builds its own connection manager, with timeouts read from
 * BuddyPreferences and schemes for http on 80 and https on 443, then shuts it down in finally, so
 * calls share no connection state. Only a 200 response whose content type does not contain "html"
 * yields a body.
 */
package com.CalviTia.Networking;

import com.CalviTia.Utils.BuddyPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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

public class GetHttpCon
{
	final static Logger LOG = LoggerFactory.getLogger(GetHttpCon.class);
	
	public GetHttpCon() {
	}
	
	public static String executeAliveConnection(String srUrl) {
		LOG.trace(String.format("executeAliveConnection started,  url: %s", srUrl) );
		String sxResult = null;
		BufferedReader bxIn = null;
		ClientConnectionManager sxClientConnectionManager = null;
		try {
			
			HttpParams paramsAC = new BasicHttpParams();
			// Both timeouts are in milliseconds; parseInt throws NumberFormatException on a
			// non-numeric preference, which no catch below handles, so it reaches the caller.
			HttpConnectionParams.setConnectionTimeout(paramsAC, Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));
			HttpConnectionParams.setSoTimeout(paramsAC,  Integer.parseInt(BuddyPreferences.getSoTimeOut()));
			SchemeRegistry sxSchemeRegistry = new SchemeRegistry();
			sxSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sxSchemeRegistry.register(new Scheme("https", sf, 443));
			sxClientConnectionManager = new ThreadSafeClientConnManager(paramsAC, sxSchemeRegistry);
            HttpClient httpClient = new DefaultHttpClient(sxClientConnectionManager, paramsAC);
			HttpGet request = new HttpGet(srUrl);
			LOG.debug( String.format("executing request: %s", request.getRequestLine().toString() ) );
			HttpResponse response;
			response = httpClient.execute(request);
			LOG.debug( String.format("URL: %s, response status: %s", srUrl, response.getStatusLine().toString() ) );
			// Logs only the media type before the first ';', so "application/json; charset=UTF-8"
			// is logged as "application/json".
			LOG.debug( String.format("content type: %s", response.getEntity().getContentType() != null
					? response.getEntity().getContentType().getValue().split(";")[0].trim() : null ) );
			if (response.getStatusLine().getStatusCode() == 200) {
				// A substring test, so "text/html" and "application/xhtml+xml" both return null
				// here, while a response with no Content-Type header goes on to be read.
				if (response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html"))
				{
					LOG.error("content-type header is html");
					return sxResult;
				}
				// No charset is given, so the bytes are decoded with the platform default charset.
				bxIn = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sxStringBuffer = new StringBuffer("");
				String sxLineSeparator = System.getProperty("line.separator");
				String line;
				while ((line = bxIn.readLine()) != null) {
					// Every line gets the system separator, including the last: a body "a\nb"
					// returns "a" + sep + "b" + sep, and an empty body returns "".
					sxStringBuffer.append(line + sxLineSeparator);
				}
				bxIn.close();
				sxResult = sxStringBuffer.toString();
				LOG.debug( String.format("URL: %s, result: %s", srUrl, sxResult) );
			} else {
				// Any other status, even 204 or 301, gives null.
				return null;
			}
		} catch (SocketTimeoutException e) {
			sxResult = String.valueOf(DigestHttpCon.TIME_OUT_ERROR);
			LOG.warn("warning, REQUEST TIMEOUT : ", e);
			return sxResult;
		} catch (ConnectTimeoutException e) {
			LOG.warn("warning, REQUEST TIMEOUT : ", e);
			sxResult = String.valueOf(DigestHttpCon.TIME_OUT_ERROR);
			return sxResult;
		} catch (UnknownHostException e) {
			sxResult = null;
			LOG.warn("UnknownHostException warning : ", e);
			return sxResult;
		} catch (UnsupportedEncodingException e) {
			sxResult = null;
			LOG.warn("UnsupportedEncodingException warning : ", e);
			return sxResult;
		} catch (ClientProtocolException e) {
			sxResult = null;
			LOG.warn("ClientProtocolException warning : ", e);
			return sxResult;
		} catch (IOException e) {
			sxResult = null;
			LOG.warn("IOException warning : ", e);
			return sxResult;
		} finally {
			if (bxIn != null) {
				try {
					bxIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (sxClientConnectionManager != null) {
				sxClientConnectionManager.shutdown();
			}
		}
		// Reached only after a 200, non-html response has been read.
		LOG.trace( String.format("result : %s", sxResult) );
		return sxResult;
	}

}
