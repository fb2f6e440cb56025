/*
 * Sends GET, form POST, JSON POST and multipart POST requests to a backend through one Apache
 * HttpClient held in a static field, and returns each response body as a String. Every request
 * method first calls setCredentials to register "username;deviceUuid" and the stored password for
 * the base URL's host and port. It then executes the request, maps 403 to DIFFERENT_UUID, reads
 * the body line by line, and turns other outcomes into codes, null or an empty string, depending
 * on the method. The constructor builds the client, its thread-safe connection manager and the
 * 60-second timeouts, and getInstance keeps one instance built on the application context.
 */
package com.CalviTia.Networking;

import android.content.Context;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error codes come back in place of a response body, as decimal strings; the int codes go through
 * String.valueOf, so TIME_OUT_ERROR is returned as "20" and DIFFERENT_UUID as "30", and callers
 * compare the result against these strings.
 */
public class DigestHttpCon {
	
	final Logger LOG = LoggerFactory.getLogger(DigestHttpCon.class);
	
	BuddyPreferences dp;
	/**
	 * Supplies the device UUID that is appended after a semicolon to every username sent to the
	 * server.
	 */
	DeviceUuidFactory uid;
	/**
	 * Holds the application context when the instance comes from getInstance;
	 * excuteAuthenticatedConn passes it to the network availability check.
	 */
	Context ctx;
     
    /**
     * 1000 * 60 = 60000 ms, used by the constructor as both the connect timeout and the socket
     * read timeout.
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 1000 * 60;    
    
    /**
     * Static, so the latest chunk upload's response and reader stay referenced after the call
     * returns and are shared by every instance.
     */
    static HttpResponse uploadResponse = null;
    static BufferedReader brUp = null;
    /**
     * Shared by every instance. Each constructor run and each excuteAuthenticatedConn call
     * replaces it, and all request methods use whichever client was stored last.
     */
    static DefaultHttpClient httpclient;
    static BufferedReader br = null;
    
    /***
	 * Code 1: indicates that there was a problem while 
	 * authenticating with backend url, in most cases it 
	 * is just mean that incorrect user name and/or password
	 */
	final public static String AUTHENTICATION_ERROR = "1";
	
	
	/***
	 * Code 2: indicates that there is network error occurred, 
	 * something like connection error, unable to reach the server.. etc
	 */
	final public static   String NETWORK_ERROR 		=	"2";
	
	
	/***
	 * Code 3: indicates that user trial has expired
	 */
	final public static   String LICENSE_EXPIRED		=	"3";
	
	/**
	 * Code 20: indicates that a time occurred with http request or response
	 */
	public static final int TIME_OUT_ERROR = 20;
	
	/**
	 * Code 30: indicates that call failed due to different uuid from activation code
	 */
	public static final int DIFFERENT_UUID = 30;
	
	/**
	 * Code 40: indicates that call failed to commit last chunk 
	 */
	public static final int REUPLOAD_LAST_CHUNK = 40;
	
    /**
     * Holds the single instance that getInstance creates on its first call.
     */
    private static DigestHttpCon mInstance= null;

    /**
     * Building an instance directly, instead of through getInstance, still overwrites the static
     * client that every instance uses. The credentials are registered last, because setCredentials
     * writes into the client's credentials provider.
     */
    public DigestHttpCon(Context ctx){

    	this.ctx = ctx;
		
    	dp = new BuddyPreferences(ctx);
    	uid =new DeviceUuidFactory(ctx);
    	
    	
    	// setup Client params.
        HttpParams params = new BasicHttpParams();
        // With expect-continue, requests that carry a body send "Expect: 100-continue" and wait
        // for the server's interim reply before sending the body. A rejected or challenged upload
        // therefore does not transmit the whole multipart entity first.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // ISO-8859-1 is the default charset for entities that do not name one; the JSON methods
        // instead turn their text into UTF-8 bytes themselves.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        // With stale checking off, pooled connections are reused without a test read before each
        // request, which saves that blocking read every time.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Both limits are 60 seconds: connecting, and waiting for data on an open socket.
        // Exceeding them raises ConnectTimeoutException and SocketTimeoutException, which the
        // request methods catch.
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        
        //create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain sockets serve http on port 80. URLs with any scheme other than http or https have
        // no registered socket factory.
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        // The platform's default SSL socket factory serves https on 443. The client built below
        // uses a ThreadSafeClientConnManager so that pooled connections can be used from several
        // threads.
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        
        
        //create a ThreadSafeClientConnManager
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
         
        //create an HttpClient with the ThreadSafeClientConnManager.
        httpclient = new DefaultHttpClient(cm, params);
    	
        // set auth
        setCredentials();
    }
    
    /**
     * Creates the shared instance on the first call and ignores the context on every later call.
     * The application context is stored, so the instance does not keep an Activity alive.
     */
    public static DigestHttpCon getInstance(Context ctx) {
        if(mInstance == null)
        {
            mInstance = new DigestHttpCon(ctx.getApplicationContext());
        }
        return mInstance;
    }
    
    private void setCredentials(){
    	URI aURL = null;
		try {
			aURL = new URI(BuddyPreferences.getBaseURL());
		} catch (URISyntaxException e) {
			
			e.printStackTrace();
		}
		// With user name "user" and device UUID "1234", the username sent is "user;1234".
		String deviceID = uid.getDeviceUuid();
    	httpclient.getCredentialsProvider().setCredentials(
		        new AuthScope(aURL.getHost(), aURL.getPort()),
		        new UsernamePasswordCredentials(BuddyPreferences.getUserName()+";"+deviceID, BuddyPreferences.getPassword()));
    }
    
	/**
	 * GETs url and returns the body. It returns "30" for 403 and "20" for a connect or read
	 * timeout. It returns null for any other non-200 status, for an HTML content type, or after a
	 * logged protocol or I/O error.
	 */
	public String excuteConn(String url) {
		
		// Credentials are registered again before each request, because excuteAuthenticatedConn
		// may have left the shared client holding its caller's credentials for the same scope.
		setCredentials();
		String result = null;
		HttpGet httpget = new HttpGet(url);
		
		LOG.debug(String.format("executing request: %s", httpget.getRequestLine().toString()));
		try {
			
			// Authentication challenges are answered inside execute from the registered
			// credentials, so a 401 that reaches the checks below means the server rejected them.
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
			// The entity is consumed before every early return so that the pooled connection goes
			// back to the connection manager; an unconsumed response keeps its connection leased.
			if(response.getStatusLine().getStatusCode() != 200) {
				EntityUtils.consume(entity);
				if(response.getStatusLine().getStatusCode() == 403) {
					LOG.warn("API CALLED WITH DIFFERENT UUID");
					result = String.valueOf(DIFFERENT_UUID); 
					return result;

				} else if(response.getStatusLine().getStatusCode() == 401) {
					LOG.warn("UNAUTHORIZED: credentials: username: " + BuddyPreferences.getUserName() +";"+uid.getDeviceUuid());
				}
				return null;
			}
			// An HTML content type counts as a failure even with status 200 and returns null. A
			// response with no Content-Type header skips this check, and its body is read.
			if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
				LOG.error("content-type header is html");
				EntityUtils.consume(entity);
				return null;
			}
			if(response.getEntity().getContentType() != null) {
				LOG.debug("content type value: " + response.getEntity().getContentType().getValue());
			}
			
			// Reads the body line by line in the platform default charset and appends the line
			// separator after each line. A body "a\r\nb" becomes "a\nb\n" where the separator is
			// "\n", and an empty body gives "".
			BufferedReader br = new BufferedReader(
			 new InputStreamReader(response.getEntity().getContent()));
			 String line = null;
			 StringBuffer sb = new StringBuffer("");
			 String NL = System.getProperty("line.separator");
			 while((line=br.readLine())!=null) 
			 { 
			    sb.append(line+NL); 
			 } 
			 br.close();
			
			result = sb.toString();		
			if (entity != null) {
				LOG.debug(String.format("Response content length: %d ",entity.getContentLength()));
			}
			if (entity != null) {
				entity.consumeContent();
			}
		}
			
		catch (SocketTimeoutException ste)
			{
				// SocketTimeoutException is a read timeout and ConnectTimeoutException a connect
				// timeout, and both return "20". Both are IOException subclasses, so these catches
				// must stay ahead of the IOException catch.
				LOG.warn("warning, REQUEST TIMEOUT",ste);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
			}	
		catch (ConnectTimeoutException e) {
				LOG.warn("warning, REQUEST TIMEOUT",e);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
				}
		catch (ClientProtocolException e) {
				LOG.warn("warning",e);
				}
		catch (IOException e) {
				// Other protocol and I/O failures are only logged and fall through. result is
				// still null unless the failure came after the body was stored.
				LOG.warn("warning",e);
				}
		
		LOG.debug(String.format("result: %s", result));
		return result;
	}
	
	/**
	 * Follows the same flow and returns the same values as excuteConn. It also registers the same
	 * username and password for the new backend URL's host and port, so a challenge from either
	 * server can be answered.
	 */
	public String excuteConnNewBackEndUrl(String url) {
		
		setCredentials();
	
		String result = null;
		HttpGet httpget = new HttpGet(url);
		
		LOG.debug(String.format("executing request: %s", httpget.getRequestLine().toString()));
		try {
			
			// This entry is added after setCredentials, so the client holds credentials for both
			// scopes. If both URLs share host and port, it replaces the first entry with identical
			// values.
			URI aURL = null;
			try {
				aURL = new URI(BuddyPreferences.getNewBackEndUrl());
			} catch (URISyntaxException e) {
				
				e.printStackTrace();
			}
			String deviceID = uid.getDeviceUuid();
			httpclient.getCredentialsProvider().setCredentials(
			        new AuthScope(aURL.getHost(), aURL.getPort()),
			        new UsernamePasswordCredentials(BuddyPreferences.getUserName()+";"+deviceID, BuddyPreferences.getPassword()));
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
			if(response.getStatusLine().getStatusCode() != 200) {
				EntityUtils.consume(entity);
				if(response.getStatusLine().getStatusCode() == 403) {
					LOG.warn("API CALLED WITH DIFFERENT UUID");
					result = String.valueOf(DIFFERENT_UUID); 
					return result;

				} else if(response.getStatusLine().getStatusCode() == 401) {
					LOG.warn("UNAUTHORIZED: credentials: username: " + BuddyPreferences.getUserName() +";"+uid.getDeviceUuid());
				}
				// 401 and every other non-200 status except 403 return null; only 403 has its own
				// code.
				return null;
			}
			if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
				LOG.error("content-type header is html");
				EntityUtils.consume(entity);
				return null;
			}
			if(response.getEntity().getContentType() != null) {
				LOG.debug("content type value: " + response.getEntity().getContentType().getValue());
			}
			
			BufferedReader br = new BufferedReader(
			 new InputStreamReader(response.getEntity().getContent()));
			 String line = null;
			 StringBuffer sb = new StringBuffer("");
			 String NL = System.getProperty("line.separator");
			 while((line=br.readLine())!=null) 
			 { 
			    sb.append(line+NL); 
			 } 
			 br.close();
			
			result = sb.toString();		
			if (entity != null) {
				LOG.debug(String.format("Response content length: %d ",entity.getContentLength()));
			}
			if (entity != null) {
				entity.consumeContent();
			}
		}
				
		catch (SocketTimeoutException ste)
			{
				LOG.warn("warning, REQUEST TIMEOUT",ste);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
			}	
		catch (ConnectTimeoutException e) {
				LOG.warn("warning, REQUEST TIMEOUT",e);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
				}
		catch (ClientProtocolException e) {
				LOG.warn("warning",e);
				}
		catch (IOException e) {
				LOG.warn("warning",e);
				}
		
		LOG.debug(String.format("result: %s", result));
		return result;
	}
	
	/**
	 * GETs url with the caller's userName and password instead of the stored ones. It returns the
	 * body, "30" for 403, "1" for another failed status while the network is available, "20" for
	 * timeouts or an HTML content type, and "2" for protocol or I/O errors.
	 */
	public String excuteAuthenticatedConn(String url, String userName, String password) {
		
		// The stored credentials land on the client that is replaced just below, so this request
		// uses only the supplied credentials. The next call of any other method puts the stored
		// credentials back onto the new client.
		setCredentials();
		
		LOG.trace(String.format("started,  url: %s, userName: %s", url, userName));
		// This replaces the shared static client with one on the same connection manager and
		// params, so every later call on any instance uses it, keeping the constructor's timeouts
		// and connection manager.
		httpclient = new DefaultHttpClient(httpclient.getConnectionManager(), httpclient.getParams());
		
		URI aURL = null;
		try {
			aURL = new URI(BuddyPreferences.getBaseURL());
		} catch (URISyntaxException e) {
			
			e.printStackTrace();
		}
		String deviceID = uid.getDeviceUuid();
    	// The device UUID is appended to the supplied userName with a semicolon, the same way
    	// setCredentials does it.
    	httpclient.getCredentialsProvider().setCredentials(
		        new AuthScope(aURL.getHost(), aURL.getPort()),
		        new UsernamePasswordCredentials(userName+";"+deviceID, password));
    	
		LOG.debug(String.format("userName: %s", userName));
		String result = null;
		HttpGet httpget = new HttpGet(url);
		
		LOG.debug(String.format("executing request: %s", httpget.getRequestLine().toString()));
		try {
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
			if(response.getStatusLine().getStatusCode() != 200) {
				if(response.getStatusLine().getStatusCode() == 403) {
					LOG.warn("API CALLED WITH DIFFERENT UUID");
					EntityUtils.consume(entity);
					result = String.valueOf(DIFFERENT_UUID); 
					return result;

				}
				// When the status failed and no network is reported, "1" is not returned. Control
				// falls through to the content type check and the body read, so the error
				// response's body becomes the result.
				if(Networking.isNetworkAvailable(ctx)){
					EntityUtils.consume(entity);
					return AUTHENTICATION_ERROR;
				}
			}
			if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
				LOG.error("content-type header is html");
				EntityUtils.consume(entity);
				// Here an HTML content type comes back as "20", whereas excuteConn returns null
				// for it.
				result = String.valueOf(TIME_OUT_ERROR);
				return result;
			}
			BufferedReader br = new BufferedReader(
			 new InputStreamReader(response.getEntity().getContent()));
			 String line = null;
			 StringBuffer sb = new StringBuffer("");
			 String NL = System.getProperty("line.separator");
			 while((line=br.readLine())!=null) 
			 { 
			    sb.append(line+NL); 
			 } 
			 br.close();
			
			result = sb.toString();
			
			LOG.debug(String.format("result: %s", result));
			if (entity != null) {
				LOG.debug(String.format("Response content length: %d", entity.getContentLength()));
			}
			if (entity != null) {
				entity.consumeContent();
			}
		} 
		
			
		catch (SocketTimeoutException ste)
			{
				LOG.warn("warning, REQUEST TIMEOUT",ste);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
			}	
		catch (ConnectTimeoutException e)
			{
				LOG.warn("warning, REQUEST TIMEOUT",e);
				result = String.valueOf(TIME_OUT_ERROR);
				return result;
			} 
		catch (ClientProtocolException e) {
				LOG.warn("warning",e);
				// Unlike excuteConn, protocol and I/O failures return NETWORK_ERROR ("2") instead
				// of null.
				return NETWORK_ERROR;
			}
		catch (IOException e) {
				LOG.warn("warning",e);
				return NETWORK_ERROR;
			}
		
		LOG.trace(String.format("result: %s", result));
		return result;
	}
	
	/**
	 * POSTs with no body. Only 403 is checked, so any other status, including 4xx and 5xx, returns
	 * its body. An HTML content type or a timeout gives "20", and other protocol or I/O failures
	 * give null.
	 */
	public String excutePostConn(String url) {
		
		setCredentials();
		
		String result = null;
		HttpPost request = new HttpPost(url);
		
		LOG.debug(String.format("executing request: %s", request.getRequestLine().toString()));
		try {
			HttpResponse response = httpclient.execute(request);
			if(response.getStatusLine().getStatusCode() == 403) {
				LOG.warn("API CALLED WITH DIFFERENT UUID");
				EntityUtils.consume(response.getEntity());
				result = String.valueOf(DIFFERENT_UUID); 
				return result;

			}
			HttpEntity entity = response.getEntity();
			LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
			if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
				EntityUtils.consume(entity);
				result = String.valueOf(TIME_OUT_ERROR);
				return result;
			}
			BufferedReader br = new BufferedReader(
			 new InputStreamReader(response.getEntity().getContent()));
			 String line = null;
			 StringBuffer sb = new StringBuffer("");
			 String NL = System.getProperty("line.separator");
			 while((line=br.readLine())!=null) 
			 { 
			    sb.append(line+NL); 
			 } 
			 br.close();
			
			result = sb.toString();		
			
			LOG.debug(String.format("result: %s", result));
			if (entity != null) {
				LOG.debug(String.format("Response content length: %d", entity.getContentLength()));
			}
			if (entity != null) {
				entity.consumeContent();
			}
		} 
		
			catch (SocketTimeoutException ste)
			{
				LOG.warn("warning, REQUEST TIMEOUT",ste);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
			}
			catch (ConnectTimeoutException e) {
				LOG.warn("warning, REQUEST TIMEOUT",e);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
				}
			catch (ClientProtocolException e) {
				LOG.warn("warning",e);
				}
			catch (IOException e) {
				LOG.warn("warning",e);
				}
		
		LOG.trace(String.format("result: %s", result));
		return result;
	}
	
	/**
	 * Works like excutePostConn(String) but sends postParameters as a URL-encoded form body. For
	 * example, name "a b" and id "7" become "name=a+b&id=7".
	 */
	public String excutePostConn(String url, List<NameValuePair> postParameters) {
		
		setCredentials();
		
		String result = null;
		HttpPost request = new HttpPost(url);
		
		UrlEncodedFormEntity formEntity;
		try {
			// If the encoding is unsupported, the failure is only logged and the POST goes out
			// with no body.
			formEntity = new UrlEncodedFormEntity(postParameters);
			request.setEntity(formEntity);
		} catch (UnsupportedEncodingException e1) {
			
			LOG.warn("warning",e1);
		}
			
		LOG.debug(String.format("executing request: %s", request.getRequestLine().toString()));
			try {
				HttpResponse response = httpclient.execute(request);
				if(response.getStatusLine().getStatusCode() == 403) {
					LOG.warn("API CALLED WITH DIFFERENT UUID");
					EntityUtils.consume(response.getEntity());
					result = String.valueOf(DIFFERENT_UUID); 
					return result;

				}
				HttpEntity entity = response.getEntity();
				LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
				if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
					LOG.error("content-type header is html");
					EntityUtils.consume(entity);
					result = String.valueOf(TIME_OUT_ERROR);
					return result;
				}
				BufferedReader br = new BufferedReader(
				 new InputStreamReader(response.getEntity().getContent()));
				 String line = null;
				 StringBuffer sb = new StringBuffer("");
				 String NL = System.getProperty("line.separator");
				 while((line=br.readLine())!=null) 
				 { 
				    sb.append(line+NL); 
				 } 
				 br.close();
				
				result = sb.toString();
				
				LOG.debug(String.format("result: %s", result));
				if (entity != null) {
					LOG.debug(String.format("Response content length: %d", entity.getContentLength()));
				}
				if (entity != null) {
					entity.consumeContent();
				}
			} 
			
			catch (SocketTimeoutException ste)
			{
				LOG.warn("warning, REQUEST TIMEOUT",ste);
				result = String.valueOf(TIME_OUT_ERROR);
				
				return result;
			}
			catch (ConnectTimeoutException e) {
				LOG.warn("warning, REQUEST TIMEOUT",e);
				result = String.valueOf(TIME_OUT_ERROR);
				return result;
				}
			catch (ClientProtocolException e) {
				LOG.warn("warning",e);
			}
				catch (IOException e) {
					LOG.warn("warning",e);
				}
				
			LOG.trace(String.format("result: %s", result));
			return result;
		}
	
	/**
	 * POSTs json as UTF-8 bytes. It returns the body only for 200, "30" for 403, and null for any
	 * other status or an HTML content type. Timeouts give "20", and protocol or I/O errors give
	 * "2".
	 */
	public String excuteJsonPostConn(String url, JSONObject json) {

		
		setCredentials();
		
		LOG.trace(String.format("excuteJsonPostConn started,  url: %s, json: %s", url, json.toString()));
		String result = null;
		HttpPost request = new HttpPost(url);
		// The Content-Type header is set on the request because the ByteArrayEntity built below
		// carries no content type of its own.
		request.setHeader("Content-Type", "application/json");
		try {
			request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		} catch (UnsupportedEncodingException e1) {
			
			LOG.warn("warning",e1);
		}
		LOG.debug(String.format("OKSR- DHC- eJP- executing request: %s", request.getRequestLine().toString()));
			try {
				HttpResponse response = httpclient.execute(request);
				if(response.getStatusLine().getStatusCode() == 403) {
					LOG.warn("OKSR- DHC- eJP- API CALLED WITH DIFFERENT UUID");
					EntityUtils.consume(response.getEntity());
					result = String.valueOf(DIFFERENT_UUID); 
					return result;

				}
				HttpEntity entity = response.getEntity();
				LOG.debug(String.format("OKSR- DHC- eJP- response status: %s", response.getStatusLine().toString()));
				if(response.getStatusLine().getStatusCode() != 200) {
										
					EntityUtils.consume(entity);
					return null;
				}
				if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
					LOG.error("content-type header is html");
					EntityUtils.consume(entity);
					return null;
				}
				
				BufferedReader br = new BufferedReader(
				 new InputStreamReader(response.getEntity().getContent()));
				 String line = null;
				 StringBuffer sb = new StringBuffer("");
				 String NL = System.getProperty("line.separator");
				 while((line=br.readLine())!=null) 
				 { 
				    sb.append(line+NL); 
				 } 
				 br.close();
				
				result = sb.toString();		
				if (entity != null) {
					LOG.debug(String.format("OKSR- DHC- eJP- Response content length: %d", entity.getContentLength()));
				}
				if (entity != null) {
					entity.consumeContent();
				}
			}
			catch (SocketTimeoutException ste)
				{	
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST SocketTimeoutException");
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST SocketTimeoutException : ",ste);
					result = String.valueOf(TIME_OUT_ERROR);
					return result;
				}	
			catch (ConnectTimeoutException e) {
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST ConnectTimeoutException : ");
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST ConnectTimeoutException : ",e);
					result = String.valueOf(TIME_OUT_ERROR);
					return result;
					}
			catch (ClientProtocolException e) {
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST ClientProtocolException : ");
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST ClientProtocolException : ",e);
					return NETWORK_ERROR;
					}
				catch (IOException e) {
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST IOException : ");
					LOG.warn("warning, OKSR- DHC- eJP- REQUEST IOException : ",e);
					return NETWORK_ERROR;
					}
				
			LOG.trace(String.format("OKSR- DHC- eJP- result: %s", result));
			LOG.trace("OKSR- DHC- excuteJsonPostConn() ---END/FIN---");
			return result;
						
		}		
	
	/**
	 * Sends a JSONArray the same way as the JSONObject overload but with excutePostConn's status
	 * handling. Only 403 is checked and other statuses return their body. An HTML content type
	 * gives "20", and protocol or I/O failures return null.
	 */
	public String excuteJsonPostConn(String url, JSONArray json) {
			
			setCredentials();
			
			LOG.trace(String.format("started,  url: %s, json: %s", url, json.toString()));
			String result = null;
			HttpPost request = new HttpPost(url);
			request.setHeader("Content-Type", "application/json");
			try {
				request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
			} catch (UnsupportedEncodingException e1) {
				
				// An encoding failure only prints its stack trace, and the request then goes out
				// with no body.
				e1.printStackTrace();
			}
			LOG.debug(String.format("executing request: %s", request.getRequestLine().toString()));
				try {
					HttpResponse response = httpclient.execute(request);
					if(response.getStatusLine().getStatusCode() == 403) {
						LOG.warn("API CALLED WITH DIFFERENT UUID");
						EntityUtils.consume(response.getEntity());
						result = String.valueOf(DIFFERENT_UUID); 
						return result;

					}
					HttpEntity entity = response.getEntity();
					LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
					if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
						LOG.error("content-type header is html");
						EntityUtils.consume(entity);
						result = String.valueOf(TIME_OUT_ERROR);
						return result;
					}
					BufferedReader br = new BufferedReader(
					 new InputStreamReader(response.getEntity().getContent()));
					 String line = null;
					 StringBuffer sb = new StringBuffer("");
					 String NL = System.getProperty("line.separator");
					 while((line=br.readLine())!=null) 
					 { 
					    sb.append(line+NL); 
					 } 
					 br.close();
					
					result = sb.toString();		
				
					LOG.debug(String.format("result: %s", result));
					if (entity != null) {
						LOG.debug(String.format("Response content length: %d", entity.getContentLength()));
					}
					if (entity != null) {
						entity.consumeContent();
					}
				}
					catch (SocketTimeoutException ste)
					{
						LOG.warn("warning, REQUEST TIMEOUT",ste);
						result = String.valueOf(TIME_OUT_ERROR);
						
						return result;
					}
					catch (ConnectTimeoutException e){
						LOG.warn("warning, REQUEST TIMEOUT",e);
						result = String.valueOf(TIME_OUT_ERROR);
						return result;
						} 
					catch (ClientProtocolException e) 
						{
							LOG.warn("warning",e);
						}
					catch (IOException e) 
						{
							LOG.warn("warning",e);		
						}
				
				LOG.trace(String.format("result: %s", result));
				return result;
	}	
	
	
	/**
	 * POSTs partEntity as given, with excutePostConn(String)'s handling: 403 gives "30", an HTML
	 * content type or a timeout gives "20", protocol or I/O errors give null, and any other status
	 * returns its body.
	 */
	public String excuteMultiPartPostConn(String url, MultipartEntity partEntity) {
		
		
		setCredentials();
		
		LOG.trace(String.format("started,  url: %s, partEntity: %s", url, partEntity.toString()));
		String result = null;
		HttpPost request = new HttpPost(url);
		
		request.setEntity(partEntity);
		
		LOG.debug(String.format("excuteMultiPartPostConn executing request: %s", request.getRequestLine().toString()));
		try {
			HttpResponse response = httpclient.execute(request);
			if(response.getStatusLine().getStatusCode() == 403) {
				LOG.warn("API CALLED WITH DIFFERENT UUID");
				EntityUtils.consume(response.getEntity());
				result = String.valueOf(DIFFERENT_UUID); 
				return result;

			}
			HttpEntity entity = response.getEntity();
			LOG.debug(String.format("response status: %s", response.getStatusLine().toString()));
			if(response.getEntity().getContentType() != null && response.getEntity().getContentType().getValue().contains("html")) {
				LOG.error("content-type header is html");
				EntityUtils.consume(entity);
				result = String.valueOf(TIME_OUT_ERROR);
				return result;
			}
			BufferedReader br = new BufferedReader(
			 new InputStreamReader(response.getEntity().getContent()));
			 String line = null;
			 StringBuffer sb = new StringBuffer("");
			 String NL = System.getProperty("line.separator");
			 while((line=br.readLine())!=null) 
			 { 
			    sb.append(line+NL); 
			 } 
			 br.close();
			
			result = sb.toString();		
			LOG.debug(String.format("result: %s", result));
			if (entity != null) {
				LOG.debug(String.format("Response content length: %d", entity.getContentLength()));
				entity.consumeContent();
			}	
		}
			catch (SocketTimeoutException ste)
				{
					LOG.warn("warning, REQUEST TIMEOUT",ste);
					result = String.valueOf(TIME_OUT_ERROR);
					
					return result;
				}
			catch (ConnectTimeoutException e) {
					LOG.warn("warning, REQUEST TIMEOUT",e);
					result = String.valueOf(TIME_OUT_ERROR);
					
					return result;
					}
			catch (ClientProtocolException e) {
					LOG.warn("warning",e);
					
					}
			catch (IOException e) {
					LOG.warn("warning",e);
					
				}
		LOG.trace(String.format("result: %s", result));
		return result;	}
	
	
	/**
	 * Sends one chunk of a file upload as a multipart POST, identified through request headers,
	 * and returns the response body, or "30" for 403. Any timeout, protocol, illegal state or I/O
	 * failure returns an empty string, not "20" as in the other methods.
	 */
	public  String excuteNewUploadMultiPartPostConnChunks(String uploadMultipartURL,String mUploadSessionId,String mcn, MultipartEntity partEntity
			, String file_checkSum, String file_name, String lngth,
			int chunkNum, int chunkSize, long totalChunks,String sByts) {
		setCredentials();
		
		LOG.trace("OkSr- DHC- excuteNewMultiPartPostConnChunks +++ STARTED ++++");

		// Starts empty, so an empty response body and every failure path give the same value "".
		String resultUp = "";
		HttpPost requestNup = new HttpPost(uploadMultipartURL);
		
		
		LOG.debug("OkSr- DHC- request : "+requestNup);
		// The session token, chunk number and checksum travel as request headers rather than as
		// parts of the multipart body.
		requestNup.addHeader("upload_Token", mUploadSessionId);
		LOG.debug("OkSr- DHC- upload_Token/mUploadSessionId : "+mUploadSessionId);
		
		requestNup.addHeader("chunk_number", mcn);
		
		LOG.debug("OkSr- DHC- mcn : "+mcn);
		
		requestNup.addHeader("checksum", file_checkSum);
				
		LOG.debug("OkSr- DHC- file_checkSum : "+file_checkSum);
				
		LOG.debug("OkSr- DHC- file_name : "+file_name);	
		try {
			// The file name is URL-encoded as UTF-8 so that spaces and non-ASCII characters fit in
			// a header value; "my file.txt" becomes "my+file.txt". If encoding throws, the header
			// is left out and the upload still proceeds.
			requestNup.addHeader("file_name", URLEncoder.encode(file_name,"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			
			e1.printStackTrace();
		}
		LOG.debug("OkSr- DHC- sByts : "+sByts);	
				
		requestNup.setEntity(partEntity);
				
		LOG.debug("OkSr- DHC- partEntity : "+partEntity.toString());
		
		LOG.debug("OkSr- DHC- request : "+requestNup);
		
		LOG.debug(String.format("executing request: %s", requestNup.getRequestLine().toString()));
		
		if(requestNup!=null){
			try{
				LOG.trace("OkSr- DHC- DigestHttpCon *<try>* ***START***: ");
				// The response goes into the static uploadResponse, so it stays referenced after
				// this method returns.
				uploadResponse = httpclient.execute(requestNup);
				LOG.debug("OkSr- DHC- response : "+uploadResponse);
				
				if(uploadResponse.getStatusLine().getStatusCode() == 403) {
					LOG.warn("API CALLED WITH DIFFERENT UUID");
					EntityUtils.consume(uploadResponse.getEntity());
					resultUp = String.valueOf(DIFFERENT_UUID); 
					return resultUp;

				}
				
				final HttpEntity entityUp = uploadResponse.getEntity();
				LOG.debug("OkSr- DHC- HttpEntity entity =  : "+entityUp);
				
				LOG.debug(String.format("response status: %s", uploadResponse.getStatusLine().toString()));
				LOG.debug("OkSr- DHC- response.getStatusLine()  : "+uploadResponse.getStatusLine().toString());
				
				// Apart from 403, the status is never checked, so the body of any status,
				// including errors, is returned for the caller to interpret.
				brUp = new BufferedReader(new InputStreamReader(uploadResponse.getEntity().getContent()));
				 String lineUp = null;
				 StringBuffer sbUp = new StringBuffer("");
				 String NLup = System.getProperty("line.separator");
				 while((lineUp=brUp.readLine())!=null) 
				 { 
				    sbUp.append(lineUp+NLup); 
				 } 
				 
			
				resultUp = sbUp.toString();	
			    // Closing has its own try, so a close failure only prints its trace and the body
			    // already read is still returned.
			    try {
			    	brUp.close();
	           } catch (Exception e)   
	           {
	            	e.printStackTrace();
	           }
							
				LOG.info("OkSr- DHC- upload chunks - executeMultiPartchunks result : "+resultUp.toString());
				if (entityUp != null) {
					LOG.debug("OkSr- DHC- Response content length : "+ entityUp.getContentLength());
					entityUp.consumeContent();
				}
				
			}catch (SocketTimeoutException ste){
						
						LOG.warn("OkSr- DHC- warning, SocketTimeoutException");
						LOG.warn("OkSr- DHC- warning, SocketTimeoutException Cause : "+ste.getCause());
						LOG.warn("OkSr- DHC- warning, SocketTimeoutException Message : "+ste.getMessage());
						LOG.warn("OkSr- DHC- warning, SocketTimeoutException Trace : "+ste);
						
						return "";
					}
			catch (ConnectTimeoutException e) {
				
						LOG.warn("OkSr- DHC- warning, ConnectTimeoutException");
						LOG.warn("OkSr- DHC- warning, ConnectTimeoutException Cause : "+e.getCause());						
						LOG.warn("OkSr- DHC- warning, ConnectTimeoutException Message : "+e.getMessage());						
						LOG.warn("OkSr- DHC- warning, ConnectTimeoutException Trace : "+e);
					
						return "";
						}
			catch (ClientProtocolException e) {
				
						LOG.warn("OkSr- DHC- warning, ClientProtocolException");
						LOG.warn("OkSr- DHC- warning, ClientProtocolException Cause : "+e.getCause());						
						LOG.warn("OkSr- DHC- warning, ClientProtocolException Message : "+e.getMessage());						
						LOG.warn("OkSr- DHC- warning, ClientProtocolException Trace : "+e);
						
						return "";
					}
			catch (IllegalStateException e) {
				
				// IllegalStateException is caught because getContent throws it when the content
				// stream cannot be created. It maps to the empty string like the other failures.
				LOG.warn("OkSr- DHC- warning, IllegalStateException");
				LOG.warn("OkSr- DHC- warning, IllegalStateException Cause : "+e.getCause());						
				LOG.warn("OkSr- DHC- warning, IllegalStateException Message : "+e.getMessage());						
				LOG.warn("OkSr- DHC- warning, IllegalStateException Trace : "+e);
				
				return "";
			}
			catch (IOException e) {
					
						LOG.warn("OkSr- DHC- warning, IOException");
						LOG.warn("OkSr- DHC- warning, IOException Cause : "+e.getCause());						
						LOG.warn("OkSr- DHC- warning, IOException Message : "+e.getMessage());						
						LOG.warn("OkSr- DHC- warning, IOException Trace : "+e);
						e.printStackTrace();
						return "";
						}
						
					}		
			
		LOG.debug("OkSr- DHC- upload chunks - executeMultiPartchunks result-2- : "+resultUp);	
			
		LOG.trace("OkSr- DHC- excuteNewMultiPartPostConnChunks ----FIN/END/FINISH/----");
			
		// Returns the chunk response body as read, or "" when the server sent an empty body.
		return resultUp;	
	}
}
