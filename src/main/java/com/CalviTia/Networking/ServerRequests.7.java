package com.CalviTia.Networking;

import android.content.Context;
import android.os.AsyncTask;
import com.CalviTia.Entities.Announcement;
import com.CalviTia.Entities.User;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.Wrappers.AnnouncementWrapper;
import com.CalviTia.buddy.R;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.time.TimeTCPClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRequests {
    
    
	/**
	 * Static, so shared by every instance; it becomes true only after a non-null time reply and
	 * nothing here sets it back to false.
	 */
	private static boolean InternetClockChecked = false;
    private static boolean gettingInternetClock ;

    private DigestHttpCon dc ;
    private Context ctx ;
    final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);
    private String url ;
    private static long timeTCP  = 0 ;
    private static Date dateTCP ;
    private MintTimeUtils mintTimeUtils;
    private TimeTCPClient timeTCPclient ;
    boolean liveServer = false;

    /**
     * Shared by every request method, so each one resets it to null first; otherwise a failed call
     * could return the previous call's response.
     */
    private String result = null;

    /**
     * Returns null if the response is null or the array can't be parsed, and an empty list for
     * "[]".
     */
    public ArrayList<User> getChildParents(String childId,String childUserName) {
    	ArrayList<User>parents = null;
        result = null;
        url =BuddyPreferences.getNewBackEndUrl()
                .concat("parent/child/")
                .concat(childId);
        LOG.trace(String.format("getChildParents  started, url: %s", url));
        try {		
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null){
                JSONArray arr = new JSONArray(result);
                parents = new ArrayList<>();

                // The list exists before the loop, so a bad element returns what was parsed so
                // far: with 3 elements where the second has no "id", the result holds only the
                // first parent.
                for ( int i = 0; i < arr.length(); i++ ) {
                	JSONObject jobj = arr.getJSONObject(i);
                	User parent = new User();
                	// getInt throws if "id" is missing or not numeric; the catch below then stops
                	// the loop.
                	parent.setUserID(String.valueOf(jobj.getInt("id")));
                	parent.setFirstName(jobj.getString("fullName"));
                	parent.setUserName(jobj.getString("username"));
                	// Built from two localized strings and the child's user name, separated by
                	// single spaces.
                	parent.setUserClass(ctx.getString(R.string.parent)+" "+ctx.getString(R.string.of)+" "+childUserName);
                	parents.add(parent);
                }
                LOG.trace(String.format("getChildParents ended, result: %s", result));
            }
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return parents;    	
    }    
    
    public ArrayList<User> getMessagingGroupOrOrgUsers(String userID, int groupID) {
        ArrayList<User> users = null;
        result=null;
        url =BuddyPreferences.getNewBackEndUrl()
                .concat("groups/")
                .concat(String.valueOf(groupID))
                .concat("/users/")
                .concat(userID);
        LOG.trace(String.format("getMessagingGroupOrOrgUsers  started, url: %s", url));
        try {
            result = GetHttpCon.executeAliveConnection(url);

            if(result != null){
                JSONArray arr = new JSONArray(result);
                users = new ArrayList<>();
                
                for ( int i = 0; i < arr.length(); i++ ) {
                	JSONObject jobj = arr.getJSONObject(i);
                	User user = new User();
                	user.setUserID(String.valueOf(jobj.getInt("id")));
                	user.setFirstName(jobj.getString("fullName"));
                    user.setUserClass(jobj.getString("name"));
                	user.setUserName(jobj.getString("username"));
                	users.add(user);
                }
                LOG.trace(String.format("getMessagingGroupOrOrgUsers ended, result: %s", result));                
            }            
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return users;
    }

    /**
     * Same null and partial-list rules as getMessagingGroupOrOrgUsers.
     */
    public ArrayList<User> searchMessagingGroupOrOrgUsers(String userID, int groupID, String query) {
        try{
            // Encoded because the query becomes a path segment and characters such as '/' would
            // split it; if UTF-8 is unsupported the raw query is used.
            query = URLEncoder.encode(query,"UTF-8");
        }catch (UnsupportedEncodingException e){
            LOG.error("failed to encode search query",e);
        }
        ArrayList<User> users = null;
        result=null;
        url =BuddyPreferences.getNewBackEndUrl()
                .concat("organization/groups/")
                .concat(String.valueOf(groupID))
                .concat("/users/")
                .concat(userID)
                .concat("/search/")
                .concat(query);

        LOG.trace(String.format("searchMessagingGroupOrOrgUsers  started, url: %s", url));
        try {
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null){
                JSONArray arr = new JSONArray(result);
                users = new ArrayList<>();

                for ( int i = 0; i < arr.length(); i++ ) {
                    JSONObject jobj = arr.getJSONObject(i);
                    User user = new User();
                    user.setUserID(String.valueOf(jobj.getInt("id")));
                    user.setFirstName(jobj.getString("fullName"));
                    user.setUserClass(jobj.getString("name"));
                    user.setUserName(jobj.getString("username"));
                    users.add(user);
                }
                LOG.trace(String.format("searchMessagingGroupOrOrgUsers ended, result: %s", result));
            }

        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return users;
    }


    /**
     * A null response makes trim throw; the catch then leaves done null, so callers see null for
     * both failure and no reply.
     */
    public String resetMessagesCounter() {
        String done=null;
        try { 
            result=null;
            url = BuddyPreferences.getNewBackEndUrl()
            		.concat("notifications/user/")
            		.concat(BuddyPreferences.getUserID())
            		.concat("/messages");
            LOG.trace(String.format("resetMessagesCounter started, url: %s", url));
            result = DeleteHttpCon.executeHttpDelete(url);
            LOG.trace(String.format("resetMessagesCounter ended, result: %s", result));
            done =  result.trim();
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return done; 
    }
    
    /**
     * Never returns null: on failure or a null response the caller gets an empty JSONObject.
     */
    public JSONObject getNewAnnouncementsAndMessagesCount() {
        result = null;
        url = BuddyPreferences.getNewBackEndUrl().concat("notifications/user/").concat(BuddyPreferences.getUserID());
        LOG.trace(String.format("getNewAnnouncementsAndMessagesCount started, url: %s", url));
        JSONObject jObj = new JSONObject();
        try {		
            result = GetHttpCon.executeAliveConnection(url);
            LOG.debug(String.format("result: %s", result));
            if(result != null){
                 jObj = new JSONObject(result);
                LOG.debug("Count Json: " + jObj.toString());
            }
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getNewAnnouncementsAndMessagesCount ended, result: %s", result));
        return jObj;
    }
    
    /**
     * Unlike the user lookups, this returns an empty list on failure; a bad element still leaves
     * the elements read before it in the list.
     */
    public ArrayList<Announcement> getAdminAnnouncements(int pageSize, String deliveryTime,boolean flag) {
        result = null;
        
        // deliveryTime is concatenated without encoding, so it must not contain '/'; pageSize 20
        // and flag true give ".../<deliveryTime>/20/true".
        url = BuddyPreferences.getNewBackEndUrl().concat("announcements/user/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(deliveryTime)
                .concat("/")
                .concat(String.valueOf(pageSize))
                .concat("/")
                .concat(String.valueOf(flag));
        LOG.trace(String.format("getAdminAnnouncements started, url: %s", url));
        ArrayList<Announcement> announcementArrayList = new ArrayList<>();
        try{
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);
                    announcementArrayList.add(AnnouncementWrapper.wrapAdminJSONToAnnouncement(jobj));
                }
            }
        }catch (Exception e){
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getAdminAnnouncements ended, result: %s", result));
        return  announcementArrayList;
    }
    
    /**
     * spaceIdentifier and deliveryTime go into the path unencoded; failures return an empty or
     * partial list, as in getAdminAnnouncements.
     */
    public ArrayList<Announcement> getSpaceAnnouncements(String spaceIdentifier, int pageSize, String deliveryTime,boolean flag) {
        result = null;

        url = BuddyPreferences.getNewBackEndUrl().concat("announcements/space/")
                .concat(spaceIdentifier)
                .concat("/")
                .concat(deliveryTime)
                .concat("/")
                .concat(String.valueOf(pageSize))              
                .concat("/")
                .concat(String.valueOf(flag));

        LOG.trace(String.format("getSpaceAnnouncements started, url: %s", url));
        ArrayList<Announcement> announcementArrayList = new ArrayList<>();
        try{
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);
                    announcementArrayList.add(AnnouncementWrapper.wrapJSONToAnnouncement(jobj));
                }
            }
        }catch (Exception e){
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getSpaceAnnouncements ended, result: %s", result));
        return  announcementArrayList;
    }


    public String addAnnouncement(Announcement announcement) {
        String addAnnouncement = null;
        try { 
            result=null;
            url = BuddyPreferences.getNewBackEndUrl().concat("announcements/space");
            LOG.trace(String.format("AddAnnouncement started, url: %s", url));
            result = PostHttpCon.executeJSONHttpPost(AnnouncementWrapper.wrapAnnouncementToJson(announcement),url);
            LOG.trace(String.format("AddAnnouncement ended, result: %s", result));
            // Any non-null reply counts as success and is replaced by "true"; a null reply returns
            // null.
            if (result != null ) {
                result = "true";
            }
            addAnnouncement = result;

        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return addAnnouncement;
    }
    
    /**
     * Same null rule as resetMessagesCounter: a null response or any exception returns null.
     */
    public String resetAnnouncementCounter() {
        String done = null;
        try { 
            result=null;
            url = BuddyPreferences.getNewBackEndUrl()
            		.concat("notifications/user/")
            		.concat(BuddyPreferences.getUserID())
            		.concat("/announcement");
            LOG.trace(String.format("resetAnnouncementCounter started, url: %s", url));            
            result = DeleteHttpCon.executeHttpDelete(url);
            LOG.trace(String.format("resetAnnouncementCounter ended, result: %s", result));
            done = result.trim();
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return done;
    }
    
  
    
    /**
     * Returns the raw response, or null on any exception.
     */
    public String getUserLicenseInfo(String userID) {
        result = null;
        url = BuddyPreferences.getBaseURL().concat("api/users/GetUserLicenseInfo/").concat(userID);
        LOG.trace(String.format("getUserLicenseInfo started, url: %s", url)); 
        try {
            result = dc.excuteConn(url);
        }catch (Exception e){
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getUserLicenseInfo ended, result: %s", result)); 
        return result;
    }

    /**
     * Returns the raw POST response, or null if building the body or the request throws.
     */
    public String signUpForFreeTrial(String UUID) {
        try {
            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/users/SignUpTrial");
            LOG.trace(String.format("signUpForFreeTrial started, url: %s", url));
            JSONObject obj = new JSONObject();
            obj.put("DeviceUUID", UUID);
            result = PostHttpCon.executeJSONHttpPost(obj,url);
            LOG.trace(String.format("signUpForFreeTrial ended, result: %s", result));
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return result;
    }

    /**
     * If the reply is not JSON or lacks "chargeOperationStatus", the exception leaves result as
     * the raw response body, so callers can get the status, the raw body or null.
     */
    public String upgradeLicense(String promoCode) {
        result = null;
        url = BuddyPreferences.getNewBackEndUrl()
                .concat("charge/")
                .concat(promoCode);

        // promoCode goes into the path unencoded.
        LOG.trace(String.format("chargeLicense started, url: %s", url));
        try {
            result = dc.excuteConnNewBackEndUrl(url);
            if(result != null){
                JSONObject jObj = new JSONObject(result);
                result = jObj.getString("chargeOperationStatus");
                LOG.trace(String.format("chargeLicense ended, result: %s", result));
            }
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return result;
    }

    /**
     * Returns the raw POST response, or null on any exception.
     */
    public String signUpForFreeTrialWithCountry(String UUID, String Country) {
        try {
            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/users/SignUpTrialWithCountry");
            LOG.trace(String.format("signUpForFreeTrialWithCountry started, url: %s", url));
            JSONObject obj = new JSONObject();
            obj.put("DeviceUUID", UUID);
            obj.put("Country", Country);
            result = PostHttpCon.executeJSONHttpPost(obj,url);
            LOG.trace(String.format("signUpForFreeTrialWithCountry ended, result: %s", result));
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return result;
    }

    /**
     * Only one clock request runs at a time: the static flag is set in onPreExecute and cleared in
     * onPostExecute, and while it is set further calls only log and return.
     */
    private synchronized void getInternetClock() {
        if (!gettingInternetClock) {
            try {
                // The task is stored through setInternetClockAsync before execute so onPostExecute
                // can clear the same reference.
                setInternetClockAsync(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        gettingInternetClock = true;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        if(isAlive()){
                            String TIME_SERVER = "time.nist.gov";
                            try {
                                // Set to the device time before connecting, so if connect or
                                // getDate throws, the shared static holds the local time, not the
                                // last internet time.
                                dateTCP = new Date();
                                timeTCPclient = new TimeTCPClient();
                                try { 
                                    // We want to timeout if a response takes longer than 30 seconds
                                    timeTCPclient.setDefaultTimeout(30000);
                                    timeTCPclient.connect(TIME_SERVER);
                                    
                                    dateTCP = timeTCPclient.getDate();
                                    
                                    if(dateTCP != null){
                                        
                                        timeTCP = dateTCP.getTime();
                                        InternetClockChecked = true;
                                        
                                        LOG.debug("@ServerReq InternetClock oclient.getDate() : " 
                                        		+ String.valueOf(dateTCP));
                                        LOG.debug("@ServerReq InternetClock date.getTime() : " 
                                        		+ timeTCP);

                                    }
                                    
                                    if (dateTCP != null && InternetClockChecked == true) {

                                        setInternetDate(dateTCP);
                                        LOG.debug("@ServerReq InternetClock onPostExecute oclient.getInternetDate() : " 
                                        		+ getInternetDate());

                                        // A value of 0 means no time was received, so the stored
                                        // preferences are only overwritten with a real reading.
                                        if (timeTCP != 0) {
                                            setInternetTime(timeTCP);
                                            LOG.debug("@ServerReq InternetClock onPostExecute oclient.getInternetTime() : " 
                                            		+ getInternetTime());

                                            BuddyPreferences.setNetCalMills(timeTCP);
                                            BuddyPreferences.setNetUTC_Latest_DailyUpdate(timeTCP);

                                        }
                                        // now with network information
                                        // to return internet time or local time
                                        mintTimeUtils.netCalendar();
                                        
                                        LOG.debug("MintTimeUtils.internetCalendar() : " 
                                        		+ MintTimeUtils.getInternetCalendar());
                                    }
                                } finally {
                                    // Runs whether the reply was read or an exception was thrown,
                                    // so the socket is released on every path.
                                    timeTCPclient.disconnect();
                                }
                            } catch (UnknownHostException ux) {
                                LOG.error("@ServerReq InternetClock UnknownHostException() Message : " 
                                		+ ux.getMessage());
                                LOG.error("@ServerReq InternetClock UnknownHostException() Cause : " 
                                		+ ux.getCause());
                                LOG.error("@ServerReq InternetClock UnknownHostException()" + ux);
                            } catch (EOFException eox) {
                                LOG.error("@ServerReq InternetClock EOFException() Message : " 
                                		+ eox.getMessage());
                                LOG.error("@ServerReq InternetClock EOFException() Cause : " 
                                		+ eox.getCause());
                                LOG.error("@ServerReq InternetClock EOFException()" + eox);
                            } catch (NullPointerException nx) {
                                LOG.error("@ServerReq InternetClock NullPointerException() Message : " 
                                		+ nx.getMessage());
                                LOG.error("@ServerReq InternetClock NullPointerException() Cause : " 
                                		+ nx.getCause());
                                LOG.error("@ServerReq InternetClock NullPointerException()" + nx);
                            }catch (IOException iox) {
                                LOG.error("@ServerReq InternetClock IOException() Message : " 
                                		+ iox.getMessage());
                                LOG.error("@ServerReq InternetClock IOException() Cause : " 
                                		+ iox.getCause());
                                LOG.error("@ServerReq InternetClock IOException()" + iox);
                            } catch (Exception x) {
                                LOG.error("@ServerReq InternetClock Exception() Message : " 
                                		+ x.getMessage());
                                LOG.error("@ServerReq InternetClock Exception() Cause : " 
                                		+ x.getCause());
                                LOG.error("@ServerReq InternetClock Exception()" + x);
                            }
                        }else{
                            LOG.error("isAlive Server Checked Failed" 
                                     + " , @ @ServerReq InternetClock Async");	
                            // Marks the server as not live for this instance.
                            liveServer = false;

                            // With the server unreachable, the calendar is rebuilt only if an
                            // earlier run stored a non-zero network time.
                            if( BuddyPreferences.getNetCalMills() != 0 ){
                                mintTimeUtils.netCalendar();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        LOG.debug("@ServerReq InternetClock onPostExecute()");
                        // Clearing the flag and dropping the task lets the next call build a new
                        // AsyncTask, because an AsyncTask instance can be executed only once.
                        gettingInternetClock = false;
                        setInternetClockAsync(null);
                    }
                });
                // Runs inside the synchronized block, and onPreExecute runs on this thread before
                // execute returns, so the flag is already set when the lock is released.
                getInternetClockAsync().execute(null, null, null);
            } catch (Exception x) {
            	LOG.warn("@ServerReq InternetClock General Exception() Message : " 
                		+ x.getMessage());
                LOG.warn("@ServerReq InternetClock General Exception() Cause : " 
                		+ x.getCause());
                LOG.warn("@ServerReq InternetClock General Exception()" + x);
            }
        } else {
        	LOG.debug("@ServerReq InternetClock can't get it now" 
            		+ " another get request is in progress -2-");
        }
    }

}
