package com.CalviTia.Networking;

import android.content.Context;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Comment;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.GroupEntity;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.User;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Wrappers.AnnotationsWrapper;
import com.CalviTia.Wrappers.CommentsWrapper;
import com.CalviTia.Wrappers.GroupWrapper;
import com.CalviTia.Wrappers.ServerResponseWrapper;
import com.CalviTia.Wrappers.UsersWrapper;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ============================================================================
// api annotations 

 /*
 
 Space ID  - local db ==LocalSpaceId- of the space where the content resides
 Content ID - local -  local db == LocalContentId - of the content
              ( the space & content IDs were sent to the class from the activity )

 */

public class ServerRequests {

	final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);

	private Context ctx;

	private Navigator nav;

	/**
	 * result and url are shared by every request method, and each call resets them at its start.
	 * One instance must therefore run only one request at a time, or one call's URL and response
	 * can overwrite another's.
	 */
	private String result = null;

	
	private DigestHttpCon dc;
	private String url;
 


  
	/*
	 * * Delete Content from Space (Database and Disk) -
	 * api/Contents/DeleteContentFromSpace/userId/contentId /spaceId
	 * 
	 * Move content to another Space ( MoveContent )( move content from one
	 * space to another ) api/Contents/MoveContent/userId/contentId
	 * /oldParentSpaceId/newParentSpaceId
	 * 
	 * user id and space id are server ids -- server login id
	 * 
	 * spaces ( get server ids from db )
	 */
	public String deleteContent(String userID, String contentID, String spaceID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/Contents/DeleteContentFromSpace/")
				.concat(userID).concat("/").concat(contentID).concat("/")
				.concat(spaceID);

		LOG.trace("DeleteContentFromSpace started, url: {}", url);

		try {
			// The request is a POST with an empty parameter list. All identifiers travel in the
			// path, in the order user, content, space.
			result = dc.excutePostConn(url,
					new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning ", e);
		}

		LOG.trace("DeleteContentFromSpace ended, result: {}", result);

		if (result != null) {
			result.trim();
		}

		return result;

	}// method

	public String moveContent(String userID, String contentID,
			String oldParentSpaceId, String newParentSpaceID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/Contents/MoveContent/").concat(userID).concat("/")
				.concat(contentID).concat("/").concat(oldParentSpaceId)
				.concat("/").concat(newParentSpaceID);

		LOG.trace("moveContent started, url: {}", url);

		try {
			// Moving uses excuteConn, not the POST call that deleteContent uses. The path carries
			// the old parent space, then the new one.
			result = dc.excuteConn(url);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("moveContent ended, result: {}", result);

		return result;

	}// method

     // ===========================================================================================================
	// /{userId}/{contentId}/{pageNumber}/{pageSize}/{type}
	// contentID is the server id and space id is the local id (local of content)
	public ArrayList<AnnotationEntity> getAnnotationsOnContentByType(
			String contentID, int page, String num, String type,
			String localSpaceId) {

		// localSpaceId must be numeric, and a matching local content must exist. The parse and the
		// later getSpaceContentID call run outside any try, so a bad id or a missing row throws to
		// the caller before any request is made.
		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

		ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationsOnContentPagedByType/")
				.concat(BuddyPreferences.getUserID()).concat("/").concat(content.getSpaceContentID())
				.concat("/").concat(String.valueOf(page)).concat("/").concat(num)
				.concat("/").concat(type);

		LOG.trace("started, url: {}", url);

		result = null;

		result = dc.excuteConn(url);

		// A missing body and the literal "null" both mean no annotations and give an empty list.
		if (result == null || result.equals("null")) {
			annotations = new ArrayList<AnnotationEntity>();
			return annotations;
		}

		try {

			JSONArray arr = new JSONArray(result);

			for (int i = 0; i < arr.length(); i++) {

				JSONObject jobj = arr.getJSONObject(i);

				AnnotationEntity annot = AnnotationsWrapper
						.wrapAnnotation(jobj);

				// The server's content id is replaced with the local content id, so the
				// annotations link to the local database row rather than the server record.
				annot.setContentID( String.valueOf (content.getLocalContentId()));

				annotations.add(annot);
			} // for

		} catch (Exception e) {
			// On any parse failure the partly filled list is dropped and an empty list is
			// returned.
			annotations = new ArrayList<AnnotationEntity>();
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result annotations: {}", annotations.toString());

		return annotations;

	}// mehtod

  // ===================================================================================  

	// Delete Annotation from content
	// api/annotations/DeleteAnnotationById/{id}

	public boolean deleteAnnotation(String annotationID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/annotations/DeleteAnnotationById/")
				.concat(annotationID);

		LOG.trace("started, url: {}", url);

		try {
			result = dc.excuteConn(url);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		// Returns true whatever the server answers or throws, so callers cannot tell whether the
		// annotation was deleted.
		return true;
	}// method

	// ================================================================================= 

	/*
	 * Annotations on content updates -- POST :
	 * api/annotations/CheckContentUpdates
	 * 
	 * { "UserId":"1", "ContentId":"5", "TimeStamp":"..." }
	 */
	public String checkUpdatesForAnnots(String contentID, String TimeStamp) {

		try {
			result = null;

			url = BuddyPreferences.getBaseURL().concat("api/annotations/CheckContentUpdates/");

			LOG.trace("started, url: {}", url);

			JSONObject json = new JSONObject();

			try {

				json.put("UserId", BuddyPreferences.getUserID());
				json.put("ContentId", contentID);
				json.put("TimeStamp", TimeStamp);

				LOG.debug("json: {}", json.toString());

				// If no body arrives, trim throws. The catch below then leaves result null, so
				// null means the check failed.
				result = dc.excuteJsonPostConn(url, json).trim();

			} catch (Exception e) {
				LOG.warn("warning", e);
			}

			LOG.trace("ended, result: {}", result);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return result;

	} // method

	// =================================================================================

	/*
	 * ANNOTATION COMMENTS
	 */

	// -- GET :
	// /api/annotations/GetAnnotationComments/{annotationId}/{pageNumber}/{pageSize}
	public ArrayList<Comment> getAnnotationsComments(String annotID,
			String pageNo, String pageSize) {
		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationComments/").concat(annotID)
				.concat("/").concat(pageNo).concat("/").concat(pageSize);

		LOG.trace("started, url: {}", url);

		result = dc.excuteConn(url);

		ArrayList<Comment> comments = new ArrayList<Comment>();

		// A parse failure keeps the comments already read, so a partial page can be returned.
		try {
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				Comment comment = CommentsWrapper.wrapComment(jobj);
				comments.add(comment);
			}
		} catch (JSONException e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return comments;
	}// method

	// ================================================================================

	/*
	 * * Comment on Annotation POST : api/annotations/CommentOnAnnotation
	 * 
	 * { "Annotation_Id":"5", "User_Id":"1", "CommentText":"Some text" }
	 */
	public Comment commentOnAnnot(String annotID, String userID,
			String commentText) {

		url = BuddyPreferences.getBaseURL().concat("api/annotations/CommentOnAnnotation");

		LOG.trace("commentOnAnnot started, url: {}", url);

		JSONObject json = new JSONObject();

		Comment comment = null;

		try {
			json.put("Annotation_Id", annotID);
			json.put("User_Id", BuddyPreferences.getUserID());
			json.put("CommentText", commentText);

			LOG.debug("json: {}", json.toString());

			// Returns null unless the response parses as a JSON object. Any failure is logged and
			// swallowed.
			result = dc.excuteJsonPostConn(url, json).trim();

			if (result != null && (!result.trim().equals(20))) {

				JSONObject jobj = new JSONObject(result);

				comment = new Comment();

				comment = CommentsWrapper.wrapComment(jobj);

			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("commentonAnnot ended, result: {}", result);

		return comment;
	}

  // ===========================================================================================================
	// return the user's group, quotes stripped
	public String getUserGroupById(String userID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserGroupById/").concat(userID);

		LOG.trace("started, url: {}", url);

		try {

			result = dc.excuteConn(url);

			// All double quotes are removed, not just the outer pair, so a JSON string body
			// "\"abc\"" becomes abc. If no body arrives, the replace throws, the error is caught,
			// and null is returned.
			result = result.replace("\"", "");

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return result;
	}// mehtod

	/*
	 * Check if there is a successful connection
	 */
	public boolean isAlive() {

		// Only reads the flag kept by NetworkStateMonitor and makes no request, so it reflects the
		// last known state rather than a live check.
		return NetworkStateMonitor.mintConnected;

	}// method

	// =================================================================================

	/*
	 * - Occurs when a user rename his space
	 * 
	 * POST : api/spaces/RenameSpace/{userId}
	 * 
	 * { "SpaceId":"5", "SpaceName":"Space 90" }
	 */
	public ServerResponse renameSpace(String spaceID, String spaceName,
			String userID) {

		result = null;

		ServerResponse serverResponse = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/RenameSpace/").concat(userID);

		LOG.trace("started, url: {}", url);

		JSONObject json = new JSONObject();

		try {
			// spaceID is sent as a JSON number, so it must parse as an int. A non-numeric id is
			// caught and gives a null response without sending anything.
			json.put("SpaceId", Integer.parseInt(spaceID));
			json.put("SpaceName", spaceName);

			result = dc.excuteJsonPostConn(url, json);

			// Null is returned for a missing body, the literal "null", or unparsable JSON.
			if (result != null && (!result.equals("null"))) {

				JSONObject jsonResponse = new JSONObject(result);

				serverResponse = ServerResponseWrapper
						.wrapResponse(jsonResponse);

			}

		} catch (Exception e) {

			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return serverResponse;

	}// method

	// =================================================================================

	// GET
	// /api/annotations/GetUserAnnotationsOnContentPaged/{userId}/{contentId}/{pageNumber}/{pageSize}
	public ArrayList<AnnotationEntity> getUserAnnotationsOnContent(
			String contentID, String userID, int page, String numberOfAnnots,
			String localSpaceId) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

		ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserAnnotationsOnContentPaged/")
				.concat(userID.trim()).concat("/").concat(content.getSpaceContentID())
				.concat("/").concat(String.valueOf(page)).concat("/")
				.concat(numberOfAnnots);

		LOG.trace("getUserAnnotationsOnContent started, url: {}", url);

		result = null;

		result = dc.excuteConn(url);

		LOG.trace(" result: {}", result);

		// This method returns null, not an empty list, when the body is missing or the literal
		// "null", and also on a parse failure (456). Callers must null-check it, unlike
		// getAnnotationsOnContentByType, which returns an empty list in the same cases.
		if (result == null || result.equals("null")) {
			annotations = null;
		}
		if (annotations != null) {

			try {
				JSONArray arr = new JSONArray(result);

				for (int i = 0; i < arr.length(); i++) {

					JSONObject jobj = arr.getJSONObject(i);

					AnnotationEntity annot = AnnotationsWrapper
							.wrapAnnotation(jobj);

					annot.setContentID(String.valueOf (content.getLocalContentId()));

					annotations.add(annot);
				}

				LOG.trace("getUserAnnotationsOnContent ended, annotations: {}", annotations.toString());

			} catch (Exception e) {
				annotations = null;
				LOG.warn("warning", e);
			}

		}

		return annotations;
	}// method

	// =================================================================================
	// GET
	// /api/annotations/GetUserPublicAnnotationsOnContentPaged/{user_Id}/{content_Id}/{pageNumber}/{pageSize}
	public ArrayList<AnnotationEntity> getUserPublicAnnotationsOnContentPaged(
			String contentID, String userID, int page, String numberOfAnnots,
			String localSpaceId ) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

    	ArrayList<AnnotationEntity> annotations=null;

		String newUrl = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserPublicAnnotationsOnContentPaged/")
				.concat(userID.trim()).concat("/")
				.concat(content.getSpaceContentID()).concat("/")
				.concat(String.valueOf(page)).concat("/")
				.concat(numberOfAnnots);

		LOG.trace("started, url: {}", newUrl);

		result = null;

		result = dc.excuteConn(newUrl);
		
		// Returns null when the body is missing, the literal "null", or unparsable. A non-null
		// result is always a fully parsed list.
		if(result!=null){
			if(!result.equals("null")){
				annotations = new ArrayList<AnnotationEntity>();
	    	try {
			JSONArray arr = new JSONArray(result);

			for (int i = 0; i < arr.length(); i++) {

				JSONObject jobj = arr.getJSONObject(i);

				AnnotationEntity annot = AnnotationsWrapper
						.wrapAnnotation(jobj);
				
				annot.setContentID(String.valueOf (content.getLocalContentId()));

				annotations.add(annot);
			} // for
		} catch (Exception e) {
			annotations = null;
			LOG.warn("warning", e);
		}

		if (annotations != null)
			LOG.trace("getUserPublicAnnotationsOnContentPaged ended, annotations: {}", annotations.toString());
		else
			LOG.trace("getUserPublicAnnotationsOnContentPaged ended with null");

			}
		}
		return annotations;

	}// mehtod

	// ================================================================================

	public String changePassword(String userID, String oldPassword,
			String newPassword) {

		result = null;

		// /api/users/ChangePassword
		url = BuddyPreferences.getBaseURL().concat("api/users/ChangePassword");

		LOG.trace("started, url: {}", url);

		JSONObject json = new JSONObject();

		try {
			json.put("UserId", Integer.parseInt(userID));// int -- gets user id
															// - as int
			json.put("OldPassword", oldPassword);
			json.put("NewPassword", newPassword);

			result = dc.excuteJsonPostConn(url, json);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("changePassword ended, result: {}", result);

		return result;

	}// method

	// =================================================================================

	public String resetPassword(String userEmail) {

		result = null;

		// api/users/ResetPassword
		url = BuddyPreferences.getBaseURL() + "api/users/ResetPassword";
		LOG.trace("started, url: {}", url);
		JSONObject json = new JSONObject();
		try {
			json.put("Email", userEmail);

			// Uses the static PostHttpCon rather than dc, so it does not go through the connection
			// object the other requests share.
			result = PostHttpCon.executeJSONHttpPost(json, url);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("resetPassword ended, result: {}", result);
		return result;

	}// method

	// =================================================================================

	/*
	 * User images
	 * 
	 * The image is sent as multipart part "img1":
	 * api/users/AddUserThumbnail/{deviceUuid}
	 */

	public JSONObject addUserImage(String path) throws IOException,
			JSONException {

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		// The whole file is read into memory and sent as part "img1" named "image.png", whatever
		// the actual file format.
		InputStream is = new FileInputStream(path);

		byte[] bytedata = readBytes(is);

		reqEntity.addPart("img1", new ByteArrayBody(bytedata, "image.png"));

		DeviceUuidFactory duf = new DeviceUuidFactory(ctx);
		String deviceID = duf.getDeviceUuid();

		// The upload is keyed by the device UUID from DeviceUuidFactory, while editUserImage keys
		// by the stored user id.
		url = BuddyPreferences.getBaseURL().concat("api/users/AddUserThumbnail/").concat(deviceID);

		LOG.trace("started, url: {}", url);

		String result = dc.excuteMultiPartPostConn(url, reqEntity);

		// An unparsable response throws JSONException to the caller instead of being logged.
		JSONObject jObj = new JSONObject(result);
		LOG.trace("addUserImage ended, result: {}", jObj.toString());
		return jObj;

	}// method

	// ================================================================================
	public JSONObject editUserImage(String path) throws IOException,
			JSONException {

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		InputStream is = new FileInputStream(path);

		byte[] bytedata = readBytes(is);

		reqEntity.addPart("img1", new ByteArrayBody(bytedata, "image.png"));

		url = BuddyPreferences.getBaseURL().concat("api/users/EditUserThumbnail/").concat(BuddyPreferences.getUserID());

		LOG.trace("started, url: {}", url);

		String result = dc.excuteMultiPartPostConn(url, reqEntity);

		JSONObject jObj = null;
		// Null is returned when no body arrives. A malformed body still throws JSONException to
		// the caller.
		if (result != null) {
			jObj = new JSONObject(result);
			LOG.trace("editUserImage ended, result: {}", jObj.toString());

		}

		return jObj;

	}// method

	// =================================================================================

	public boolean downloadUserImage(String userID) {
		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(userID);

		LOG.trace("downloadUserImage started, url: {}", url);

		FileManager fm = FileManager.getInstance(nav, ctx);

		// The local file name is "img" plus the user id, so user 42 is stored as img42.
		String imageName = "img" + userID;

		return fm.downlodThumbnail(url, imageName, 0);

	}// method

	// =================================================================================

	/*
	 * api/spaces/GetUsersAndGroupsList/{userId}/{spaceId}
	 * 
	 * spaceID --server space id
	 */
	public ArrayList<GroupEntity> getUsersAndGroupsList(String userID,
			String spaceID) {
		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUsersAndGroupsList/").concat(userID)
				.concat("/").concat(spaceID);

		LOG.trace("started, url: {}", url);
		result=dc.excuteConn(url);
		// groups starts empty, so a missing or unparsable body returns an empty list. A parse
		// failure part way keeps the groups read before it.
		ArrayList<GroupEntity> groups = new ArrayList<GroupEntity>();
		
		if(result !=null){
		if(result.equals(20))
		{
			groups=null;
		}
		else{
		JSONArray arr;
		try {
			arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				GroupEntity group = GroupWrapper.wrapGroup(jobj);
				groups.add(group);
			}
		} catch (JSONException e) {
			LOG.warn("warning", e);
		}
		}
		}
		 return groups;
	} // method

	// ==================================================================================

	/*
	 * POST : api/spaces/ShareSpacesWithUsers
	 */

	public ServerResponse shareSpacesWithUsers(JSONArray arr) {

		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/ShareSpacesWithUsers");

		LOG.trace("started, url: {}", url);

		ServerResponse response = null;

		try {
			// The JSON array is posted as the body. A null response or unparsable JSON leaves the
			// result null.
			result = dc.excuteJsonPostConn(url, arr);

			if ((result != null) && (!result.trim().equals(20))) {

				JSONObject json = new JSONObject(result);

				response = ServerResponseWrapper.wrapResponse(json);
			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return response;
	}// method

	// ==========================================================================================

	/*
	 * wrapper for api/annotations/GetAnnotationsOnPage/{userId}/{page}/{contentId}/{pageNumber}/{pageSize}
	 * (contentID is the server content id of the viewed content)
	 */
	public ArrayList<AnnotationEntity> getAnnotationsOnPage(String contentID,
			int page, String userID,
			int pageNum,
			int pageSize, String localSpaceId) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

		ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();

		// The path order is userId, document page, server content id, then paging number and size.
		// Here page selects the page of the content, while pageNum and pageSize page through its
		// annotations.
		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationsOnPage/")
				.concat(BuddyPreferences.getUserID()).concat("/").concat(String.valueOf(page)).concat("/")
				.concat(content.getSpaceContentID()).concat("/")
				.concat(String.valueOf(pageNum)).concat("/")
				.concat(String.valueOf(pageSize));

		LOG.trace("started, url: {}", url);

		result = null;

		result = dc.excuteConn(url);

		if ((result == null) || (result.equals("null"))) {
			annotations = new ArrayList<AnnotationEntity>();
			return annotations;
		}

		try {

			JSONArray arr = new JSONArray(result);

			for (int i = 0; i < arr.length(); i++) {

				JSONObject jobj = arr.getJSONObject(i);

				AnnotationEntity annot = AnnotationsWrapper
						.wrapAnnotation(jobj);

				annot.setContentID(String.valueOf (content.getLocalContentId()));

				annotations.add(annot);
			} // for

		} catch (JSONException e) {
			annotations = new ArrayList<AnnotationEntity>();
			LOG.warn("warning", e);
		} catch (Exception e) {
			// Only a JSONException empties the list. Any other failure, such as a throw inside
			// wrapAnnotation, keeps the annotations added before it, so a partial page can be
			// returned.
			LOG.warn("warning", e);
		}

		LOG.trace("ended, annotations: {}", annotations.toString());

		return annotations;

	}// method

	// ==============================================================================================

	// for group and user settings managment

	/*
	 * GET : api/users/GetUserById/{userId}
	 */
	public User getUserByID(String userID) {

		result = null;
		User user = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserById/").concat(userID);

		LOG.trace("started, url: {}", url);

		try {

			result = dc.excuteConn(url);

			// A missing body or the literal "null" gives a null user, and so does a parse failure.
			if (result != null && (!result.trim().equals("null"))) {

				JSONObject jObj = new JSONObject(result);

				user = UsersWrapper.wrapUser(jObj);
			}
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return user;

	}// method

	// =================================================================================

	// for group and user settings managment

	// "api/users/GetUserGroupTypeById/{userId}"
	public String getUserGroupType(String userID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserGroupTypeById/").concat(userID);

		LOG.trace("started, url: {}", url);

		try {

			// The raw body is returned as is, without the quote stripping done in
			// getUserGroupById.
			result = dc.excuteConn(url);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return result;
	}// mehtod

	// ===================================================================================

	// user login

	// api/users/LogInInfo
	public String signInWithEmail(String email, String password, String cloudId,
			String uuid) {

		// Starts as "" rather than null, so a failure thrown by the post returns "". A null or
		// "null" answer returns "1" instead. For example, the body "\"null\"" is unquoted to
		// "null", then mapped to "1".
		result = "";
		url = BuddyPreferences.getBaseURL().concat("api/users/LogInInfo");

		LOG.trace("signInWithEmail started, url: {}", url);

		JSONObject json = new JSONObject();

		try {

			json.put("UserNameOrEmail", email);
			json.put("Password", password);
			json.put("cloudId", cloudId);
			json.put("deviceUUID", uuid);

			LOG.trace("CloudId : {}", cloudId);
			LOG.trace("device uuid : {}", uuid);
			LOG.trace("UserName or Email : {}", email);

		} catch (JSONException e1) {
			LOG.warn("warning", e1);
		}

		try {

			result = PostHttpCon.executeAuthenticatedJSONHttpPost(json, url,
					ctx);

			// a quoted "null" is unquoted before the check below
			if (result != null) {
				if (result.trim().equals("\"null\"")) {
					result = result.replace("\"", "");
				}
			}

			// Callers see "1" for a missing or null login answer. Any other value is the raw
			// response.
			if ((result == null) || result.trim().equals("null")) {
				result = "1";
			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);
		return result;

	}// method

	// =================================================================================

	// delete comment form annotation

	// /api/annotations/DeleteCommentById/{id}
	// id = server id of the comment
	public String deleteCommentByID(String commentID) {

		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/annotations/DeleteCommentById/").concat(commentID);

		LOG.trace("deleteCommentByID started, url: {}", url);

		try {
			// Like deleteContent, this is a POST with an empty parameter list. It returns the raw
			// body, or null on failure.
			result = dc.excutePostConn(url,
					new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return result;

	}// method

} // class
