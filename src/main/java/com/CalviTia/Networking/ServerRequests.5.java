package com.CalviTia.Networking;

import android.content.Context;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Feed;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Wrappers.AnnotationsWrapper;
import com.CalviTia.Wrappers.ContentWrapper;
import com.CalviTia.Wrappers.FeedsWrapper;
import com.CalviTia.Wrappers.ServerResponseWrapper;
import com.CalviTia.Wrappers.SpaceWrapper;
import com.CalviTia.Wrappers.UserQuizWrapper;
import com.CalviTia.Wrappers.UsersWrapper;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the server's REST calls. Each method builds its URL from the base address in
 * BuddyPreferences and turns the answer into entities. Most methods log failures and return null
 * or an empty list rather than throwing.
 */
public class ServerRequests {

	private static final int SERVER_CALL_FAILED = 20;
	final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);
	
	/**
	 * Shared by every request method, and most of them overwrite it along with url. One instance
	 * should therefore run one request at a time, or a call may see another call's response.
	 */
	private String result = null;
	private String url;
	private DigestHttpCon dc;
	private Navigator nav;
	private Context ctx;
	private FileManager fm;


	
	public List<Space> getUserRecentSpaces (){
		List<Space> spacesList = new ArrayList<Space>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUserRecentSpaces/")
												 .concat(BuddyPreferences.getUserID());
		LOG.trace(String.format("getUserRecentSpaces started, url: %s", url));
		result = dc.excuteConn(url);
		// A missing answer and the literal text "null" are both treated as "no spaces", so the
		// caller gets an empty list rather than null.
		if (result != null && !result.equals("null")) {
			if(result.trim().equals(SERVER_CALL_FAILED)) return null;
		try {
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				Space space = SpaceWrapper.wrapSpace(jobj);
				spacesList.add(space);
			}
		} catch (JSONException e) {
			LOG.warn("warning",e);
		}
		}
		LOG.trace(String.format("getUserRecentSpaces ended, result spacesList: %s",spacesList.toString()));
		return spacesList;
	}
	
	public List<Content> getUserRecentContent (String spaceId){
		List<Content> contentsList = new ArrayList<Content>();
		List<AnnotationEntity> annots = new ArrayList<AnnotationEntity>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUserRecentContent/")
												 .concat(BuddyPreferences.getUserID())	
												 .concat("/")
												 .concat(spaceId);
		LOG.trace(String.format("getUserRecentContent started, url: %s", url));
		result = dc.excuteConn(url);
		// As with spaces, a missing answer, the text "null" or a parse failure gives an empty or
		// partial list.
		if (result != null && !result.equals("null")) {
			if(result.trim().equals(SERVER_CALL_FAILED)) return null;
			try {
				JSONArray arr = new JSONArray(result);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					Content dto = ContentWrapper.wrapContent(jobj);
					contentsList.add(dto);
				}
			} catch (JSONException e) {
				LOG.warn("warning", e);
			}
		}
		LOG.trace(String.format("getUserRecentContent ended, result contentslist: %s",contentsList.toString()));
		return contentsList;
	}
	
	/**
	 * Unlike the other requests, read and parse errors reach the caller here. The local file at
	 * path is deleted only when the upload and parse finish without an exception.
	 */
	public Space addSpaceImage (String path, String userId , String serverSpaceId) throws IOException, JSONException 
	{
		
		
		MultipartEntity reqEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		InputStream is = new FileInputStream( path );
		byte[] bytedata = readBytes( is );
	    // The part is always named "img1" and labelled "image.png", whatever format the file at
	    // path has.
	    reqEntity.addPart("img1", new ByteArrayBody( bytedata, "image.png" ));
		url = BuddyPreferences.getBaseURL().concat("api/spaces/EditSpaceThumbnail/")
												 .concat(userId)
												 .concat("/")
												 .concat(serverSpaceId);
		LOG.trace(String.format("addSpaceImage started, url: %s",url));
		String result = dc.excuteMultiPartPostConn(url,reqEntity);
		Space space = null;
		// A null answer leaves space null, but the local file is still deleted below.
		if (result != null ) {
				JSONObject jObj = new JSONObject(result);
				LOG.trace(String.format(" addSpaceImage ended, result: %s",jObj.toString()));
				space = SpaceWrapper.wrapSpace(jObj);	
		} 
		// Runs after the upload whether or not the server returned a space. The returned flag is
		// only logged.
		boolean deleteDone =fm.deleteCertainFile(path);
		LOG.debug(String.format("delete done: %b",deleteDone));
		return space;
	}
	
	public boolean downloadSpaceImage (String serverSpaceId)
	{
		boolean success = false;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/DownloadSpaceThumbnail/")
												 .concat(serverSpaceId);
		LOG.trace(String.format("downloadSpaceImage started, url: %s",url));
		if(serverSpaceId != null)
		{	
			Space space=nav.getSpaceByServerID(serverSpaceId.trim());
			if(space != null)
			{
				FileManager fm = FileManager.getInstance(nav, ctx);
				// The file name comes from the local id, so local space 7 is stored as "img7".
				String imageName = "img" + space.getLocalSpaceId();
				success = fm.downlodThumbnail(url,imageName,1);
			}
		}
		return success;
	}
	
	public boolean downloadContentImage (Content content)
	{ 
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/DownloadContentThumbnail/")
												 .concat(content.getServerContentID());
		LOG.trace(String.format("downloadContentImage started, url: %s",url));
		FileManager fm = FileManager.getInstance(nav, ctx);
		// The name joins the content name and its local id, so "Lesson" with id 3 becomes
		// "Lesson3".
		String imageName = content.getName() + content.getLocalContentId();
		return fm.downlodThumbnail(url,imageName,2);

	}
	
	public ArrayList<Feed> getFeedsOnSpace (String spaceID , String pageNo , String lastID){
		result = null;
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		url = BuddyPreferences.getBaseURL().concat("api/Users/GetUserActionLogs/")
				.concat(spaceID)
				.concat("/")
				.concat(pageNo)
				.concat("/")
				.concat(lastID)
				.concat("/")
				.concat(BuddyPreferences.getUserID());
		
		LOG.trace(String.format("getFeedsOnSpace started, url: %s",url));

		// A null answer makes trim() throw, and the catch turns this into an empty list. Feeds
		// parsed before a failure are kept.
		try {
			result = dc.excuteConn(url);
			JSONArray resultArray = new JSONArray(result.trim());
			for (int i = 0; i <resultArray.length(); i++) {
				JSONObject jobj = resultArray.getJSONObject(i);
				Feed feed = FeedsWrapper.wrapNewFeeds(jobj);
				feeds.add(feed);
			}
		} catch (Exception e) {
			LOG.warn("getFeedsOnSpace warning", e);;
		}
		
		LOG.trace(String.format("getFeedsOnSpace ended, result: %s",result));
		return feeds;
	}
	
	public AnnotationEntity getAnnotationByID (String annotationID)
	{
		AnnotationEntity anE = null;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationById/")
				.concat(annotationID);
		LOG.trace(String.format("getAnnotationByID started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			// Returns null both when the server has no such annotation and when the answer cannot
			// be parsed.
			if(result != null && !result.trim().equals("null"))
			{
				 JSONObject jObj = new JSONObject(result);
				 anE =  AnnotationsWrapper.wrapAnnotation(jObj);
				 LOG.trace(String.format("getAnnotationByID ended with annot %s",anE.toString()));
			}
			
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return anE;

		
	}

	public ServerResponse editContentLabel ( String userID, String spaceID, String contentId, String newLabel )
	{
		result = null;
		ServerResponse serverResponse = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/EditContentLabel");
		LOG.trace(String.format("editContentLabel started, url: %s",url));
		JSONObject json = new JSONObject();
		// The three ids must be decimal integers. A non-numeric id throws before any request is
		// sent, and the method returns null.
		try {
			json.put("ContentId", Integer.parseInt(contentId));
			json.put("SpaceId",Integer.parseInt(spaceID));
			json.put("UserId", Integer.parseInt(userID));
			json.put("Label", newLabel);
			result = dc.excuteJsonPostConn(url, json);
			if (result != null && !result.equals("null")) {
				JSONObject jsonResponse = new JSONObject(result);
				serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
			}
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("editContentLabel ended, result: %s",result));
		return serverResponse;
	}
	
	/**
	 * Returns the server's raw text, or null when the call throws, so callers must read the answer
	 * themselves.
	 */
	public String addContentToFavs ( String userID, String spaceContentId )
	{
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/AddContentToFavorites/")
												 .concat(userID)
												 .concat("/")											 
												 .concat(spaceContentId);
		LOG.trace(String.format("addContentToFavs started, url: %s",url));
		try {
			result = dc.excuteConn(url);
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("addContentToFavs ended, result: %s",result));
		return result;
	}
	
	/**
	 * Returns the raw answer, or null on failure, the same as addContentToFavs.
	 */
	public String removeContentFromFavs (String userID, String spaceContentId)
	{
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/RemoveContnentFromFavorites/")
				 						   .concat(userID)
				 						   .concat("/")											 
				 						   .concat(spaceContentId);
		LOG.trace(String.format("removeContentFromFavs started, url: %s",url));
		try {
			result = dc.excuteConn(url);
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("removeContentFromFavs ended, result: %s",result));
		return result;
	}
	
	/**
	 * Returns the server's raw answer about the group and the organization of a certain user.
	 */
	public String getUserGroupAndOrganization(String userID) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserGroupAndOrganization/")
				 						   .concat(userID);
		LOG.trace(String.format("getUserGroupAndOrganization started, url: %s",url));
		try {
			result = dc.excuteConn(url);
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("getUserGroupAndOrganization ended, result: %s",result));
		return result;
	}
	

	/**
	 * The URL always uses the stored user id, not a parameter, followed by contentID and then
	 * spaceID.
	 */
	public Content getContentInfoById (String contentID, String spaceID)
	{
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/GetContentInfoById/").
									    concat(BuddyPreferences.getUserID()).concat("/")
									   .concat(contentID).concat("/").concat(spaceID);
		LOG.trace(String.format("getContentInfoById started, url: %s",url));
		Content content = null;
		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				LOG.trace(String.format("getContentInfoById result: %s",result));
				JSONObject json = new JSONObject(result);
				content = ContentWrapper.wrapContent(json);
			}
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("getContentInfoById ended, result: %s",result));
		return content;


	}
		
	public boolean uploadContentThumbnail(String contentID, String spaceID, String bitmapPath) 
	{
		boolean uploaded = false;
		url = BuddyPreferences.getBaseURL().concat("api/Contents/EditContentThumbnail/")
				.concat(BuddyPreferences.getUserID())								
				.concat("/")
				.concat(contentID)
				.concat("/")
				.concat(spaceID);
		
		MultipartEntity reqEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// If the file cannot be read, the error is only printed and the request still goes out
		// without the "img1" part.
		try{
		InputStream is = new FileInputStream( bitmapPath );
		byte[] bytedata = readBytes( is );
	    reqEntity.addPart("img1", new ByteArrayBody( bytedata, "image.png" ));
		} catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
		
		LOG.trace(String.format("addContentImage started, url: %s",url));
		String result = dc.excuteMultiPartPostConn(url,reqEntity);
		// Any non-null answer counts as an upload, whatever the server put in it.
		if (result != null ) {
				uploaded = true;
				LOG.trace(String.format(" addContentImage ended, result: %s",result));
		} 
		
		return uploaded;
	}
	
	
	/**
	 * Copies a certain content from one space to another..
	 */
	public ServerResponse copyContent ( String userId , String contentId, String oldSpaceId, String newSpaceId ) 
	{
		
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Contents/CopyContent/")
				.concat(userId)
				.concat("/")
				.concat(contentId)
				.concat("/")
				.concat(oldSpaceId)
				.concat("/")
				.concat(newSpaceId);
		LOG.trace(String.format("copyContent started, url: %s",url));
		ServerResponse response = null;
		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				JSONObject json = new JSONObject(result);
				response = ServerResponseWrapper.wrapResponse(json);
			}
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("copyContent ended, result: %s",result));
		return response;
	
	}
	
	public ServerResponse changeSpaceType ( String userID, String spaceID, String newType ) 
	{
		result = null;
		ServerResponse serverResponse = null;
		// newType goes into the path as given, with no check that it is a valid type.
		url = BuddyPreferences.getBaseURL().concat("api/Spaces/ChangeSpaceType/").concat(userID).concat("/").concat(spaceID).concat("/").concat(newType);
		LOG.trace(String.format("changeSpaceType started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			if ( result != null && !result.equals("null")) 
			{
				JSONObject jsonResponse = new JSONObject(result);
				serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
			}
			
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ChangeSpaceType ended, result: %s",result));
		return serverResponse;
	}
	
	/**
	 * Returns null, not an empty list, when the server gives no answer or the request fails before
	 * parsing. A failure partway through the array returns the entities parsed so far.
	 */
	public List<CommunityEntity> getUserOrGroupByNameQuery (String query, int pageNo, int pageSize, String serverSpaceId)
	{
	
		List<CommunityEntity> usersAndGroups = null;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserOrGroupByNameQuery");
		LOG.trace(String.format("getUserOrGroupByNameQuery started, url: %s",url));

		JSONObject json = new JSONObject();
		try {
			json.put("Query", query);
			json.put("PageNo", pageNo);
			json.put("PageSize",pageSize);
			// serverSpaceId must be a decimal integer, or the method returns null without calling
			// the server. The user id is sent as a string, unlike SpaceId.
			json.put("SpaceId", Integer.parseInt(serverSpaceId));
			json.put("userId", BuddyPreferences.getUserID());
			result = dc.excuteJsonPostConn(url, json);
			if (result != null && !result.equals("null")) {
				JSONArray arr = new JSONArray(result);
				usersAndGroups = new ArrayList<CommunityEntity>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					CommunityEntity entity = new CommunityEntity();
					// Every listed field is required, and a missing one ends parsing at this
					// element.
					entity.setId(jobj.getInt("Id"));
					entity.setName(jobj.getString("Name"));
					entity.setType(jobj.getInt("Type"));
					entity.setShared(jobj.getBoolean("IsShared"));
					entity.setUserClass(jobj.getString("Class"));
					entity.setMembersNo(jobj.getString("MembersNo"));
					entity.setSchool(jobj.getString("School"));
					if(jobj.getString("Username") != null)
						entity.setUserName(jobj.getString("Username"));
					else
						entity.setUserName("");
					usersAndGroups.add(entity);
				}
			}
		}
		catch (Exception e){ LOG.warn("warning", e); }
		
		return usersAndGroups;
		
	}
	
	/**
	 * Same contract as getUserOrGroupByNameQuery, but without a space, so the search is not tied
	 * to one space.
	 */
	public List<CommunityEntity> searchForUserOrGroup (String query, int pageNo, int pageSize)
	{
	
		List<CommunityEntity> usersAndGroups = null;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/users/SearchForUserOrGroup");
		LOG.trace(String.format("SearchForUserOrGroup started, url: %s",url));
		JSONObject json = new JSONObject();
		try {
			json.put("Query", query);
			json.put("PageNo", pageNo);
			json.put("PageSize",pageSize);
			json.put("userId", BuddyPreferences.getUserID());
			result = dc.excuteJsonPostConn(url, json);
			if (result != null && !result.equals("null")) {
				JSONArray arr = new JSONArray(result);
				usersAndGroups = new ArrayList<CommunityEntity>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					CommunityEntity entity = new CommunityEntity();
					entity.setId(jobj.getInt("Id"));
					entity.setName(jobj.getString("Name"));
					entity.setType(jobj.getInt("Type"));
					entity.setShared(jobj.getBoolean("IsShared"));
					entity.setUserClass(jobj.getString("Class"));
					entity.setMembersNo(jobj.getString("MembersNo"));
					entity.setSchool(jobj.getString("School"));
					if(jobj.getString("Username") != null)
						entity.setUserName(jobj.getString("Username"));
					else
						entity.setUserName("");
					usersAndGroups.add(entity);
				}
			}
		}
		catch (Exception e){ LOG.warn("warning", e); }
		
		return usersAndGroups;
		
	}
	public ServerResponse shareSpaceToUserOrGroup (String userID, int userOrGroupId, String spaceID, long permissionSet,  boolean isUser)
	{
		result = null;
		ServerResponse response = null;
		// Only the viewer set is changed. Every other permission set is sent exactly as passed.
		if(permissionSet == Permissions.VIEWER)
		{	// the viewer permission set is sent incremented by one
			permissionSet ++;
			LOG.debug(String.format("ShareSpace: permissionSet: Viewer %d , after incrementing: %d", Permissions.VIEWER, permissionSet));
		}
		url = BuddyPreferences.getBaseURL().concat("api/spaces/ShareSpaceToUserOrGroup/")
												.concat(userID).concat("/")
												.concat(userOrGroupId+"").concat("/")
												.concat(spaceID).concat("/")
												.concat(permissionSet+"").concat("/")
												.concat(isUser+"");
		LOG.trace(String.format("shareSpaceToUserOrGroup started, url: %s",url));

		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				response = ServerResponseWrapper.wrapResponse(new JSONObject(result));
			}
			
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("shareSpaceToUserOrGroup ended, result: %s",result));
		return response;

	}
	
	/**
	 * No permission set is sent. The share is identified by user, target and space alone.
	 */
	public ServerResponse unShareSpaceToUserOrGroup (String userID, int userOrGroupId, String spaceID, boolean isUser)
	{
		result = null;
		ServerResponse response = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/UnShareSpaceToUserOrGroup/")
				.concat(userID).concat("/")
				.concat(userOrGroupId+"").concat("/")
				.concat(spaceID).concat("/")
				.concat(isUser+"");
		LOG.trace(String.format("unShareSpaceToUserOrGroup started, url: %s",url));

		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
				response = ServerResponseWrapper.wrapResponse(new JSONObject(result));
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("unShareSpaceToUserOrGroup ended, result: %s",result));
		return response;
	}

	
	public ArrayList<User> getSpaceOwners (String serverSpaceId) {
		// This local variable hides the field, so this call leaves the shared result unchanged.
		String result = null;
		ArrayList<User> users = new ArrayList<User>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpaceOwners/")
				 						   .concat(serverSpaceId);
		LOG.trace(String.format("getSpaceOwners started, url: %s",url));
		try {
			// A null or non-array answer is caught below and gives an empty list. Owners parsed
			// before a failure are kept.
			result = dc.excuteConn(url);
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				User user = UsersWrapper.wrapUser(jobj);
				users.add(user);
			}
		} catch (Exception e) { LOG.warn("warning", e); }
		LOG.trace(String.format("getSpaceOwners ended, result: %s",result));
		return users;
	}
	
	public ArrayList<UserQuiz> getUserProgressOnQuiz(String quizID, String userId)
	{
		ArrayList<UserQuiz> userquizzes = new ArrayList<UserQuiz>();
		result = null;
		// The path takes userId before quizID, the reverse of the parameter order.
		url = BuddyPreferences.getBaseURL().concat("api/quizs/GetUserProgressOnQuize/").concat(userId).concat("/").concat(quizID);
		LOG.trace(String.format("GetUserProgressOnQuiz started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			// A null answer makes trim() throw, and the catch returns an empty or partial list.
			JSONArray resultArray = new JSONArray(result.trim());
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject jobj = resultArray.getJSONObject(i);
				UserQuiz uq = UserQuizWrapper.wrapQuiz(jobj);
				userquizzes.add(uq); 
			}
			
		} catch (Exception e) { LOG.warn("warning", e);  }
		LOG.trace(String.format("GetUserProgressOnQuiz ended, result: %s",result));
		return userquizzes; 
	}
	
	}
