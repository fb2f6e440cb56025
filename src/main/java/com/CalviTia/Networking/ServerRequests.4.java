package com.CalviTia.Networking;

import android.content.Context;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Question;
import com.CalviTia.Entities.Quiz;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Wrappers.AnnotationsWrapper;
import com.CalviTia.Wrappers.QuestionWrapper;
import com.CalviTia.Wrappers.QuizWrapper;
import com.CalviTia.Wrappers.ServerResponseWrapper;
import com.CalviTia.Wrappers.SpaceContentDTOWrapper;
import com.CalviTia.Wrappers.SpaceWrapper;
import com.CalviTia.Wrappers.UserQuizWrapper;
import com.CalviTia.Wrappers.UsersAchievementsWrapper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every request method rebuilds the URL from BuddyPreferences.getBaseURL() plus path segments. The
 * result and url fields are overwritten at the start of each call, so they only ever hold the
 * latest request's values.
 */
public class ServerRequests {
	final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);
	private String result = null;
	private Navigator nav;
	private Context ctx;
	private String url;
	private DigestHttpCon dc;
    public String getSpaceAchievements(String userId, String spaceID)
    {
    	result = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetSpaceAchievements/")+userId+"/"+spaceID;
    	LOG.trace(String.format("getSpaceAchievements started, url: %s",url));
    	try{result = dc.excuteConn(url);}
		catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("getSpaceAchievements ended, result: %s",result));
		return result;
    }
    
    /**
     * Returns scores of all members of the specified space in which userId is a member of.
     */
    public ArrayList<UserAchievements> getUsersProgressOnSpace(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<UserAchievements> users = new ArrayList<UserAchievements>();
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUsersProgressOnSpace/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getUsersProgressOnSpace started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		// If the request fails, result is null, trim throws, and the empty list is returned.
    		// This method never returns null.
    		JSONArray resultArray = new JSONArray(result.trim());
    		for(int i=0;i<resultArray.length();i++)
    		{
    			JSONObject jobj = resultArray.getJSONObject(i);
    			UserAchievements ua = UsersAchievementsWrapper.wrapUserAchievements(jobj);
    			users.add(ua);
    		}
    	}
    	catch(Exception ex){LOG.warn("warning",ex);}
    	
    	LOG.trace(String.format("getUsersProgressOnSpace ended, result: %s",result));
    	return users;
    }
    
    public ArrayList<CommunityEntity> getAllUsersOnSpaceByUserId(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<CommunityEntity> users = new ArrayList<CommunityEntity>();
    	url = BuddyPreferences.getBaseURL().concat("api/Users/GetAllUsersOnSpaceByUserId/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getAllUsersOnSpaceByUserId started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		// A null body yields an empty list without attempting a parse.
    		if(result != null)
    		{
    			JSONArray resultArray = new JSONArray(result.trim());
    			for(int i=0;i<resultArray.length();i++)
    			{
    				JSONObject jobj = resultArray.getJSONObject(i);
    				CommunityEntity user = new CommunityEntity();
    				user.setId(jobj.getInt("Id"));
    				user.setName(jobj.getString("Name"));
    				user.setType(jobj.getInt("Type"));
    				user.setShared(jobj.getBoolean("IsShared"));
    				user.setUserClass(jobj.getString("Class"));
    				user.setMembersNo(jobj.getString("MembersNo"));
    				user.setSchool(jobj.getString("School"));
    				// org.json's getString throws on a missing key. That ends the loop, and the
    				// users collected so far are returned.
    				if(jobj.getString("Username") != null)
    				{
    					user.setUserName(jobj.getString("Username"));
    				}
    				else
    				{
    					user.setUserName("");
    				}
    				
    				users.add(user);
    			}
    			LOG.trace(String.format("getAllUsersOnSpaceByUserId ended, result: %s",result));
    		}
    	}
    	catch(Exception ex){LOG.warn("getAllUsersOnSpaceByUserId warning",ex);}
    	
    	return users;
    }
    
    public ArrayList<UserAchievements> getSpaceCommunity(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<UserAchievements> users = new ArrayList<UserAchievements>();
    	url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpaceCommunity/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getSpaceCommunity started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		// On any failure the users parsed so far are returned, possibly none.
    		JSONArray resultArray = new JSONArray(result.trim());
    		for(int i=0;i<resultArray.length();i++)
    		{
    			JSONObject jobj = resultArray.getJSONObject(i);
    			UserAchievements ua = UsersAchievementsWrapper.wrapUserAchievements(jobj);
    			users.add(ua);
    		}
    	}
    	catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("getSpaceCommunity ended, result: %s",result));
    	return users;
    }
    
    public ArrayList<Quiz> getQuizzesProgressOnSpace(String userId, String spaceID)
    {
    	result = null;
    	// quizzes stays null if the request or the top-level parse fails. An empty list means the
    	// server returned an empty array. A failing element leaves a partial list.
    	ArrayList<Quiz> quizzes = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetQuizzesProgressOnSpace/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getQuizzesProgressOnSpace  started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		JSONArray resultArray = new JSONArray(result.trim());
			// The list is created only after the array parses, which is what separates null from
			// empty for the caller.
			quizzes = new ArrayList<Quiz>();
    		for(int i=0;i<resultArray.length();i++)
    		{
    			JSONObject jobj = resultArray.getJSONObject(i);
    			Quiz ua = QuizWrapper.wrapQuiz(jobj);
    			quizzes.add(ua);
    		}
    	}
    	catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("getQuizzesProgressOnSpace ended, result: %s",result));
    	return quizzes;
    }
    
    public String answerQuiz(String quizID, String userID, String score, String startDate, String endDate, String questionsJSON, String noOfUngradedQuestions, String passed)
    {
    	// passed is read before the try block, so a null value throws to the caller. Only the
    	// exact trimmed text "true" sends "1"; "True" or "yes" send "0".
    	String s = passed.trim().equals("true")? "1" : "0";
		result = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/AnswerQuiz");
    	LOG.trace(String.format("answerQuiz started, url: %s",url));
    	JSONObject json = new JSONObject();
    	try
    	{
    		// If any numeric string fails to parse, no request is sent and the method returns
    		// null.
    		json.put("QuizId", Integer.valueOf(quizID));		    		
    		json.put("UserId",Integer.valueOf(userID));
    		json.put("Score", Double.valueOf(score));
    		json.put("StartDate", startDate);		    		
    		json.put("EndDate", endDate);		    		        		
    		json.put("DetailedAnswer", questionsJSON);
    		json.put("NumOfUnGradedQuestions", Integer.parseInt(noOfUngradedQuestions));		    		
    		json.put("PassedQuiz", s);		    		
    		result = dc.excuteJsonPostConn(url,json);	    		
    	}
		catch(Exception ex){LOG.warn("warning",ex);}		    	
    	// The JSON is logged after the try block, so a parse failure shows only the fields put
    	// before it.
    	LOG.debug(String.format("json: %s",json.toString()));
    	LOG.trace(String.format("answerQuiz ended, result: %s",result));
		return result;
    }
    
    public ArrayList<UserQuiz> getUserProgressOnSpace(String spaceID,String UserID)
	{
			ArrayList<UserQuiz> userquizzes = new ArrayList<UserQuiz>();
			result = null;
			url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserProgressOnQuizzes/").concat(UserID).concat("/").concat(spaceID);
	    	LOG.trace(String.format("GetUserProgressOnQuizzes started, url: %s",url));
	    	try
	    	{	    		
	    		result = dc.excuteConn(url);
	    		// The method signature takes spaceID first, but the URL puts UserID first.
	    		JSONArray resultArray = new JSONArray(result.trim());
	    		for(int i=0;i<resultArray.length();i++)
	    		{
	    			JSONObject jobj = resultArray.getJSONObject(i);
	    			UserQuiz uq = UserQuizWrapper.wrapQuiz(jobj);
	    			userquizzes.add(uq);
	    		}
	    	}
	    	catch(Exception ex){LOG.warn("warning",ex);}	
	    	LOG.trace(String.format("GetUserProgressOnQuizzes ended, result: %s",result));
	    	return userquizzes;		
	}
    
    public String getUserTotalScoresOnSpace(String spaceID,String UserID)
	{		
			// This method uses a local variable and leaves the result field untouched.
			String score = null;
			url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserTotalScoresOnSpace/").concat(UserID).concat("/").concat(spaceID);
			LOG.trace(String.format("getUserTotalScoresOnSpace started, url: %s",url));
	    	try
	    	{
	    		score = dc.excuteConn(url);	
	    	}
			catch(Exception ex){LOG.warn("warning",ex);}	    	
	    	LOG.trace(String.format("getUserTotalScoresOnSpace ended, result: %s",score));
	    	
			return score;		
	}
    
    public String getUserScoreOnQuiz(String quizID,String userID)
	{		
			result = null;
	    	// The method signature takes quizID first, but the URL puts userID first.
	    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserScoreOnQuiz/").concat(userID).concat("/").concat(quizID);
	    	LOG.trace(String.format("getUserScoreOnQuiz started, url: %s",url));
	    	try
	    	{
	    		result = dc.excuteConn(url);    		
	    	}
	    	catch(Exception ex){LOG.warn("warning",ex);}
	    	LOG.trace(String.format("getUserScoreOnQuiz ended, result: %s",result));
	    	
			return result;		
	}
    
    public String addAnnotationToFavorite(String annotationId)
    {
        // This local shadows the field. It returns the trimmed body, or null if the POST fails,
        // because trim on a null res throws into the outer catch.
        String  result=null;
        try {

                this.result=null;
                url = BuddyPreferences.getBaseURL().concat("api/annotations/AddAnnotationToFavorite/").concat(BuddyPreferences.getUserID())
                                .concat("/").concat(annotationId);
                LOG.trace(String.format("started, url: %s", url));
                String res = null;
                try {
                        res = dc.excutePostConn(url);
                } catch (Exception ex) {
                        LOG.warn("warning", ex);
                }
                LOG.trace(String.format("ended, result: %s", res));
                // res is null when the POST failed; the resulting exception is swallowed below and
                // null is returned.
                result = res.trim();

        } catch (Exception e) {
        }
        return result;
    }
    
    public ArrayList<AnnotationEntity> getUserFavoriteAnnotationsOnContent(String contentId, String pageNo, String pageSize, int localSpaceId)
    {
            // Nothing here is wrapped in a try block. Any runtime exception from the content
            // lookup or the request reaches the caller.
            Content content = nav.getContentByServerIDAndLocalSpaceId(contentId,localSpaceId);
            ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();
            url = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserFavoriteAnnotationsOnContent/").concat(BuddyPreferences.getUserID()).concat("/").
                            concat(content.getSpaceContentID()).concat("/").concat(pageNo).concat("/").concat(String.valueOf(pageSize));
            LOG.trace(String.format("started, url: %s",url));
            result=null;
            result = dc.excuteConn(url);
            // The body "null" is treated the same as no response and yields an empty list.
            if(result != null && !result.equals("null"))
            {
                    try
                    {
                    JSONArray arr = new JSONArray(result);
                    for(int i=0; i<arr.length(); i++)
                    {
                            JSONObject jobj = arr.getJSONObject(i);
                            AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                            // Each annotation's content ID is replaced with the local content ID,
                            // so it points at the local record rather than the server's.
                            annot.setContentID(String.valueOf(content.getLocalContentId()));
                            annotations.add(annot);
                    }


                    }
                    catch(JSONException e){annotations = new ArrayList<AnnotationEntity>(); LOG.warn("warning",e);}
                    catch(Exception ex){LOG.warn("warning", ex);}
                    LOG.trace(String.format("ended, annotations: %s",annotations.toString()));
            }
            else
                    annotations = new ArrayList<AnnotationEntity>();

            return annotations;
    }
    
    public String deleteFavoriteAnnotation(String annotID){
        String result=null;
        try {

                this.result=null;
                url = BuddyPreferences.getBaseURL().concat("api/annotations/DeleteFavoriteAnnotation/").concat(BuddyPreferences.getUserID())
                                .concat("/").concat(annotID);
                LOG.trace(String.format("deleteFavoriteAnnotation started, url: %s", url));
                String res = null;
                try {
                        res = dc.excutePostConn(url);
                } catch (Exception ex) {
                        LOG.warn("warning", ex);
                }
                LOG.trace(String.format("deleteFavoriteAnnotation ended, result: %s", res));
                // Same rule as addAnnotationToFavorite: a failed POST leaves res null and the
                // method returns null.
                result = res.trim();

        } catch (Exception e) {
        }
        return result;
    }
    
    public List<Question> getUserAnswerOnQuiz(String userID, String quizID)
	{
    	result = null;
    	
    	new BuddyPreferences(ctx);
    	url = BuddyPreferences.getBaseURL().concat("/api/Quizs/GetUserAnswerOnQuiz/").concat(userID).concat("/").concat(quizID);
	    LOG.trace(String.format("GetUserAnswerOnQuiz started, url: %s",url));
	    try
	    {
			result = dc.excuteConn(url);
	    		
	    }
	    catch(Exception ex){LOG.warn("warning",ex);}
	    LOG.trace(String.format("GetUserAnswerOnQuiz ended, result: %s",result));
	    List<Question> questions = new ArrayList<Question>();
    	try {
    		 // DetailedAnswer holds a JSON array encoded as a string, the same form answerQuiz
    		 // sends, so it is parsed a second time into a JSONArray.
    		 JSONObject json = new JSONObject(result);
			 JSONArray arr = new JSONArray(json.getString("DetailedAnswer"));
			 for(int i=0;i<arr.length();i++)
			 {
				 Question ques = new Question();
				 ques = QuestionWrapper.wrapQuestions(arr.getJSONObject(i));
				 questions.add(ques);
			 }
	    	 
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		return questions;		
	}
	
    public String gradeQuiz(String quizID, String userID, String score, String startDate, String endDate, String questionsJSON, String noOfUngradedQuestions)
    {
    	result = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GradeQuiz");
    	LOG.trace(String.format("gradeQuiz started, url: %s",url));
    	JSONObject json = new JSONObject();
    	try
    	{
    		// Unlike answerQuiz, the IDs and the score are sent as strings and no PassedQuiz field
    		// is included. Only NumOfUnGradedQuestions is parsed, and if that fails the request is
    		// skipped.
    		json.put("QuizId", quizID);		    		
    		json.put("UserId",userID);
    		json.put("Score", score);
    		json.put("StartDate", startDate);		    		
    		json.put("EndDate", endDate);		    		        		
    		json.put("DetailedAnswer", questionsJSON);
    		json.put("NumOfUnGradedQuestions", Integer.parseInt(noOfUngradedQuestions));
    		result = dc.excuteJsonPostConn(url,json);	    		
    	}
		catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("gradeQuiz ended, result: %s",result));
		return result;
    }
    
    public String getMyPinCodeByDeviceUUID(String uuid)
    {       	
    	 
         result = null;           
         // All exceptions are dropped without logging; the caller sees null.
         url = BuddyPreferences.getBaseURL().concat("api/Users/GetMyPinCodeByDeviceUUID/").concat(uuid);
         LOG.trace(String.format("started, url: %s",url));
         try {          	
         	result = dc.excuteConn(url);
         	
         	// Only whether a value arrived is logged, so the pin code itself never appears in the
         	// log.
         	LOG.debug(String.format("getMyPinCodeByDeviceUUID: result received: %s", result != null));
         	if(result != null)
         		result = result.replace("\"", "");
         } catch (Exception e) {
         }
    	
    	
    	return result;
    	  
    }
    
    public ArrayList<SpaceContentDTO> getSpacesInfoByParentID(String spaceID){
        LOG.debug(String.format("spaceID: %s",spaceID));
            ArrayList<SpaceContentDTO> dtoList = new ArrayList<SpaceContentDTO>();
            // The stored user ID is used here, not one passed in by the caller.
            url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpacesInfoByParentSpaceId/").concat(BuddyPreferences.getUserID()).concat("/")
                            .concat(spaceID);     
            LOG.trace(String.format("getSpacesInfoByParentID started, url: %s",url));
            // This request is outside any try block, so a runtime exception from it reaches the
            // caller instead of being logged.
            result = dc.excuteConn(url);
            if(result != null && !result.equals("null"))
            {
            	// Only the literal body "null" and a null result are treated as no data; anything
            	// else goes to the array parser.
            	if(result.trim().equals(20))
            		return null;
            	try
                    {
                    JSONArray arr = new JSONArray(result);
                    for(int i=0; i<arr.length(); i++)
                    {
                            JSONObject jobj = arr.getJSONObject(i);
                            SpaceContentDTO dto = SpaceContentDTOWrapper.wrapDTO(jobj);
                            // The space for spaceID must exist locally. Only JSONException is
                            // caught in this block, so any other exception reaches the caller.
                            // Children of the space named "Shared With Me" get spaceID as their
                            // parent.
                            if(nav.getSpaceByServerID(spaceID).getName().trim().equals("Shared With Me"))
                            		dto.setParentSpaceId(spaceID);
                            dtoList.add(dto);
                    }
                    }
                    catch(JSONException e){LOG.warn("warning", e);}                 
            }
            LOG.trace(String.format("getSpacesInfoByParentID ended, result dtoList: %s",dtoList.toString()));
            return dtoList;
    }
    
    public Space getSpaceInfoById(String userID,String spaceID){
        result=null;
        Space space=null;
        url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpaceInfoById/").concat(userID).concat("/").concat(spaceID);
        LOG.trace(String.format("getSpaceInfoById started, url: %s",url));
        try
        {
                result = dc.excuteConn(url);
                // A null body leaves space null, and a parse error is caught, so null covers both
                // cases.
                if(result!=null){
                        JSONObject json = new JSONObject(result);
                        space=SpaceWrapper.wrapSpace(json);
                }
             
        }
        catch(Exception ex){LOG.warn("warning",ex);}        
        LOG.trace(String.format("getSpaceInfoById ended, result: %s",result));
        return space;
    }

    public String addSpaceToFavs(String userID, String spaceID){
        result = null;
        url = BuddyPreferences.getBaseURL().concat("api/spaces/AddSpaceToFavorites/").concat(userID).concat("/").concat(spaceID);
        LOG.trace(String.format("addSpaceToFavs started, url: %s",url));
        // Adding and removing a space favorite go through excuteConn, while annotation favorites
        // use excutePostConn.
        try{ result = dc.excuteConn(url);}
            catch(Exception ex){LOG.warn("warning",ex);}
        LOG.trace(String.format("addSpaceToFavs ended, result: %s",result));
        return result;
    }
    
    public String removeSpaceFromFavs(String userID, String spaceID){
        result = null;
        url = BuddyPreferences.getBaseURL().concat("api/spaces/RemoveSpaceFromFavorites/").concat(userID).concat("/").concat(spaceID);
        LOG.trace(String.format("removeSpaceFromFavs started, url: %s",url));
        try{ result = dc.excuteConn(url);}
            catch(Exception ex){LOG.warn("warning",ex);}
        LOG.trace(String.format("removeSpaceFromFavs ended, result: %s",result));
        return result;
    }
    
    public ServerResponse editSpaceLabel(String userID,String spaceID,String newLabel){
        result=null;
        ServerResponse serverResponse=null;
        url=BuddyPreferences.getBaseURL().concat("api/spaces/EditSpaceLabel");
        LOG.trace(String.format("editSpaceLabel started, url: %s",url));
        JSONObject json = new JSONObject();
        try {
                // The new label is sent under the "Objective" key, the same key editSpaceObjective
                // uses, but to the EditSpaceLabel endpoint.
                json.put("Objective", newLabel);
                // A non-numeric spaceID or userID skips the request, and the method returns null.
                json.put("SpaceId", Integer.parseInt(spaceID));
                json.put("UserId", Integer.parseInt(userID));
                result=dc.excuteJsonPostConn(url, json);
                // serverResponse stays null when the body is missing, the literal "null", or
                // unparseable.
                if(result!=null && !result.equals("null")){
                        JSONObject jsonResponse = new JSONObject(result);
                        serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
                }
        } catch (Exception e) {
                LOG.warn("warning", e);
        }
        LOG.trace(String.format("editSpaceLabel ended, result: %s",result));
        return serverResponse;
    }
    
    /**
     * The parameter order here is spaceID then userID, the reverse of editSpaceLabel.
     */
    public ServerResponse editSpaceObjective(String spaceID, String userID, String obj){
        result=null;
        ServerResponse serverResponse=null;
        url=BuddyPreferences.getBaseURL().concat("api/spaces/ChangeSpaceObjective");
        LOG.trace(String.format("editSpaceObjective started, url: %s",url));
        JSONObject json = new JSONObject();
        try {
                json.put("Objective", obj);
                json.put("SpaceId", Integer.parseInt(spaceID));
                json.put("UserId", Integer.parseInt(userID));
                result=dc.excuteJsonPostConn(url, json);
                if(result!=null && !result.equals("null")){
                        JSONObject jsonResponse = new JSONObject(result);
                        serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
                }
        } catch (Exception e) {
                LOG.warn("warning", e);
        }
        LOG.trace(String.format("editSpaceObjective ended, result: %s",result));
        return serverResponse;
    }
        
    public String createSpaceWithLabel(String spaceName,String spaceSize,String parentSpaceID,String userID,String isDefault,String obj,String label,int type){
        result=null;
        url=BuddyPreferences.getBaseURL().concat("api/spaces/CreateSpaceWithLabel");
        LOG.trace(String.format("createSpaceWithLabel started, url: %s",url));
        JSONObject json = new JSONObject();
        try {
                json.put("LabelName", label);
                json.put("Objective", obj);
                json.put("SpaceName", spaceName);
                json.put("Size", spaceSize);
                // parentSpaceID must be a bare integer, while userID may carry surrounding
                // whitespace because it is trimmed. Size and IsDefault are sent as strings.
                json.put("Parent_Space_Id", Integer.parseInt(parentSpaceID));
                json.put("UserId", Integer.parseInt(userID.trim()));
                json.put("IsDefault", isDefault);
                json.put("type", type);
                result=dc.excuteJsonPostConn(url, json);
                if(result!=null){
                        // The trimmed body is returned, or null if parsing or the request failed.
                        result=result.trim();
                }
        } catch (Exception e) {
                LOG.warn("warning", e);
        }
        LOG.trace(String.format("createSpaceWithLabel ended, result: %s",result));
        return result;
    }
}
