package com.CalviTia.Networking;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Feed;
import com.CalviTia.Entities.Grade;
import com.CalviTia.Entities.MessageThread;
import com.CalviTia.Entities.PrivateMessage;
import com.CalviTia.Entities.User;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Wrappers.AnnotationsWrapper;
import com.CalviTia.Wrappers.FeedsWrapper;
import com.CalviTia.Wrappers.MessageThreadWrapper;
import com.CalviTia.Wrappers.PrivateMessageWrapper;
import com.CalviTia.Wrappers.UsersWrapper;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to manage all the request that will be sent to cloud server API
 */
public class ServerRequests
{
    /**
     * url and result are instance fields shared by every method, and each call overwrites them.
     * After a request they hold only that request's values, and two calls running at once on the
     * same instance share them.
     */
    private String url;
    final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);
    private String result = null;

    private Navigator nav;

    private DigestHttpCon dc;


    /**
     * This method request and get the count of annotations on a given page number
     * @param userID
     * @param spaceContentID
     * @param pageNo
     * @return the count as an integer
     */
    public int getAnnotationCountOnPage(String userID, String spaceContentID, int pageNo)
    {
        result = null;
        int annotsNo = 0;
        // With user 7, content 12 and page 3, the path ends in "GetAnnotationCountOnPage/7/12/3".
        url = BuddyPreferences.getBaseURL()
                .concat("api/Annotations/GetAnnotationCountOnPage/")
                .concat(userID)
                .concat("/")
                .concat(spaceContentID)
                .concat("/")
                .concat(String.valueOf(pageNo));

        LOG.trace(String.format("getAnnotationCountOnPage started, url: %s", url));

        try {
            result = dc.excuteConn(url);
        } catch (Exception e) {
            LOG.warn("warning", e);

        }


        // A failed request or an empty body skips parsing and returns 0, which the caller cannot
        // tell apart from a page with no annotations.
        if (result != null && !result.isEmpty())
        {


            LOG.trace(String.format("getAnnotationCountOnPage ended, result: %s", result));
            result = result.replaceAll("\r\n","");
            // parseInt runs outside the try block. A body that is still not a plain integer after
            // removing CRLF pairs and trimming throws NumberFormatException to the caller.
            annotsNo = Integer.parseInt(result.trim());

        }

        return annotsNo;
    }


    /**
     * This method is responsible to perform a request to get a feeds by post Type
     * @param spaceID
     * @param pageNo
     * @param lastID
     * @param type
     * */

    public ArrayList<Feed> getFeedsOnSpaceByType(String spaceID, String pageNo, String lastID,String type) {

        result = null;
        ArrayList<Feed> feeds = new ArrayList<>();
        // Path order is space, page, last id, current user, type. For example, space 5, page 2,
        // last id 0 and type 1 give ".../GetUserActionLogsWithType/5/2/0/<current user>/1".
        url = BuddyPreferences.getBaseURL()
                .concat("api/Users/GetUserActionLogsWithType/")
                .concat(spaceID)
                .concat("/")
                .concat(pageNo)
                .concat("/")
                .concat(lastID)
                .concat("/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(type);

        LOG.trace(String.format("getFeedsOnSpaceByType started, url: %s", url));
        try {
            result = dc.excuteConn(url);
            // A null body makes trim throw, which the catch below handles, so a failed request
            // yields an empty list. Feeds wrapped before a parse error stay in the returned list.
            JSONArray resultArray = new JSONArray(result.trim());

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jobj = resultArray.getJSONObject(i);

                Feed feed = FeedsWrapper.wrapNewFeeds(jobj);
                feeds.add(feed);
            }
        } catch (Exception e) {
            LOG.warn("getFeedsOnSpaceByType warning", e);
        }

        LOG.trace(String.format("getFeedsOnSpaceByType ended, result: %s", result));
        return feeds;
    }


    /**
     * This method is responsible to perform a request to get all the organization groups
     * according to the pin code of the organization
     *
     * @param pinCode
     * @return the list of the groups as Grade objects.
     */
    public ArrayList<Grade> getAllOrganizationGroups(String pinCode, int type) {
        result = null;
        ArrayList<Grade> groups = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/GetAllOrganizationGroups/")
                .concat(pinCode)
                .concat("/")
                .concat(String.valueOf(type));

        LOG.trace(String.format("getAllOrganizationGroups started, url: %s", url));

        try {
            result = GetHttpCon.executeAliveConnection(url);


            if (result != null) {
                // Every element must carry an integer "Id" and a string "Name". A missing key
                // throws, and the list keeps only the groups read before it.
                JSONArray resultArray = new JSONArray(result.trim());

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject jobj = resultArray.getJSONObject(i);

                    Grade grade = new Grade();
                    grade.setGroupId(jobj.getInt("Id"));
                    grade.setGroupName(jobj.getString("Name"));
                    groups.add(grade);
                }
            }

        } catch (Exception e) {
            LOG.warn("getAllOrganizationGroups warning", e);
        }

        LOG.trace(String.format("getAllOrganizationGroups ended, result: %s", result));

        return groups;
    }


    /**
     * This method is responsible to perform a request to get all the organization groups
     * for a specific user
     *
     * @param userId
     * @return the list of the groups as Grade objects.
     */
    public ArrayList<Grade> getAllOrganizationGroupsByUserId(String userId, int type) {
        result = null;
        ArrayList<Grade> groups = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/GetAllOrganizationGroupsByUserId/")
                .concat(userId)
                .concat("/")
                .concat(String.valueOf(type));

        LOG.trace(String.format("GetAllOrganizationGroupsByUserId started, url: %s", url));

        try {
            result = dc.excuteConn(url);

            if (result != null) {
                // The same "Id" and "Name" rule applies. A failure partway returns the groups read
                // so far.
                JSONArray resultArray = new JSONArray(result.trim());

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject jobj = resultArray.getJSONObject(i);

                    Grade grade = new Grade();
                    grade.setGroupId(jobj.getInt("Id"));
                    grade.setGroupName(jobj.getString("Name"));
                    LOG.trace(String.format("Grade %s,  %s", grade.getGroupId(), grade.getGroupName()));
                    groups.add(grade);
                }
            }

        } catch (Exception e) {
            LOG.warn("GetAllOrganizationGroupsByUserId warning", e);
        }

        LOG.trace(String.format("GetAllOrganizationGroupsByUserId ended, result: %s", result));
        return groups;
    }


    /**
     * This method is responsible to perform a request to change the user group
     *
     * @param userId
     * @param newGroupId
     * @return the result of the request.
     */
    public String changeUserGroup(int userId, int newGroupId, int oldGroupId) {
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/ChangeUserGroup/")
                .concat(String.valueOf(userId))
                .concat("/")
                .concat(String.valueOf(newGroupId))
                .concat("/")
                .concat(String.valueOf(oldGroupId));

        LOG.trace(String.format("ChangeUserGroup started, url: %s", url));

        try {
            // The raw response body is returned unchanged. A null return means the request threw.
            result = dc.excuteConn(url);

        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        LOG.trace(String.format("changeUserGroup ended, result: %s", result));
        return result;
    }


    /**
     * This method is responsible to perform a request to leave the space
     *
     * @param userId
     * @param serverSpaceId
     * @return the result of the request.
     */
    public String leaveSpace(int userId, int serverSpaceId) {
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/spaces/LeaveSpace/")
                .concat(String.valueOf(userId))
                .concat("/")
                .concat(String.valueOf(serverSpaceId));

        LOG.trace(String.format("leaveSpace started, url: %s", url));

        try {
            // The ids travel in the path, and the POST body is an empty parameter list.
            result = dc.excutePostConn(url, new ArrayList());

        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        LOG.trace(String.format("leaveSpace ended, result: %s", result));
        return result;
    }


    /**
     * This method is responsible to perform a request to unregister the user from the cloud
     *
     * @param userId
     * @return the result of the request
     */
    public String unregisterCloudId(String userId) {
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/unregisterCloudId/")
                .concat(userId);

        LOG.trace(String.format("unregisterCloudId started, url: %s", url));

        try {
            // The raw body is returned as is, and it is null if the request threw.
            result = dc.excuteConn(url);


        } catch (Exception e) {
            LOG.warn("unregisterCloudId warning", e);
        }

        LOG.trace(String.format("unregisterCloudId ended, result: %s", result));

        return result;
    }


    /**
     * This method is responsible to perform a request to get all the users on a given assignment
     *
     * @param spaceID
     * @return the users on the assignment
     */
    public ArrayList<User> getUsersOnAssignment(String spaceID, String contentId) {
        result = null;
        ArrayList<User> users = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/Users/GetUsersOnAssignment/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(spaceID)
                .concat("/")
                .concat(contentId);

        LOG.trace(String.format("GetUsersOnAssignment started, url: %s", url));

        try {
            result = dc.excuteConn(url);
            // A null body makes trim throw, and the catch leaves an empty or partial user list.
            JSONArray resultArray = new JSONArray(result.trim());

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jobj = resultArray.getJSONObject(i);

                User user = UsersWrapper.wrapUser(jobj);
                users.add(user);
            }
        } catch (Exception e) {
            LOG.warn("GetUsersOnAssignment warning", e);
        }

        LOG.trace(String.format("GetUsersOnAssignment ended, result: %s", result));
        return users;
    }


    /**
     * This method is responsible to perform a request to get all annotations of a user on specific content
     *
     * @param userId
     * @param contentId
     * @return all the annotations of a user
     */
    public ArrayList<AnnotationEntity> getUserAnnotaionsOnAssignment(String userId, String contentId) {
        // The content is looked up before the request so its local id can be set on each
        // annotation. If the lookup returns null, the failure only shows up inside the parse loop
        // below.
        Content content = nav.getContentByServerSpaceContentId(contentId);

        result = null;
        ArrayList<AnnotationEntity> annotations = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/annotations/GetUserAnnotaionsOnContent/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(userId)
                .concat("/")
                .concat(contentId);

        LOG.trace(String.format("getUserAnnotaionsOnAssignment started, url: %s", url));

        try {
            result = dc.excuteConn(url);
        } catch (Exception e)
        {
            LOG.warn("getUserAnnotaionsOnAssignment warning", e);
        }

        // A JSON null arrives as the text "null" and is treated like no response. A JSONException
        // discards everything parsed so far.
        if (result != null && !result.equals("null"))
        {
            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                    annot.setContentID(String.valueOf(content.getLocalContentId()));
                    annotations.add(annot);

                }
            } catch (JSONException e) {
                annotations = new ArrayList<>();
                LOG.warn("warning", e);
            } catch (Exception e) {
                // Any other exception, such as a null content, keeps the annotations added before
                // the failure, unlike the JSONException branch above.
                LOG.warn("warning", e);
            }


            LOG.trace(String.format("getUserAnnotaionsOnAssignment ended, result: %s", result));
        } else {
            annotations = new ArrayList<>();
        }


        return annotations;

    }


    /**
     * This method is responsible to perform a request to get all annotations of a given user
     * that mention the current user
     *
     * @param userId
     * @param contentId
     * @return all the annotations of the given user with mention to the current user
     */
    public ArrayList<AnnotationEntity> getAnnotationsMentionedToUserByUserId(String userId, String contentId) {
        Content content = nav.getContentByServerSpaceContentId(contentId);
        result = null;
        ArrayList<AnnotationEntity> annotations = new ArrayList<>();
        // The mentioning user comes first in this path and the current user second, the reverse of
        // the order in getUserAnnotaionsOnAssignment.
        url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationsMentionedToUserByUserId/")
                .concat(userId)
                .concat("/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(contentId);

        LOG.trace(String.format("GetAnnotationsMentionedToUserByUserId started, url: %s", url));

        try {
            result = dc.excuteConn(url);
        } catch (Exception e) {
            LOG.warn("GetAnnotationsMentionedToUserByUserId warning", e);
        }


        if (result != null && !result.equals("null")) {
            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                    annot.setContentID(String.valueOf(content.getLocalContentId()));
                    annotations.add(annot);
                }
            } catch (JSONException e) {
                annotations = new ArrayList<>();
                LOG.warn("warning", e);
            } catch (Exception e) {

                LOG.warn("warning", e);
            }

            LOG.trace(String.format("GetAnnotationsMentionedToUserByUserId ended, result: %s", result));

        } else {
            annotations = new ArrayList<>();
        }

        return annotations;

    }


    /**
     * Requests one page of annotations on a content item and sets the local content id on each. A
     * parse failure returns an empty list rather than a partial one.
     */
    public ArrayList<AnnotationEntity> getAnnotationsOnContentPaged(String contentID, String page, String pageSize)
    {
        Content content = nav.getContentByServerSpaceContentId(contentID);
        ArrayList<AnnotationEntity> annotations = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/annotations/GetAnnotationsOnContentPaged/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(contentID)
                .concat("/")
                .concat(page)
                .concat("/")
                .concat(pageSize);

        LOG.trace(String.format("GetAnnotationsOnContentPaged started, url: %s", url));


        result = null;

            // This request is not inside a try block, so an exception thrown by excuteConn reaches
            // the caller instead of producing an empty list.
            result = dc.excuteConn(url);


        if (result == null)
        {
            annotations = new ArrayList<>();
        } else {

            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                    annot.setContentID(String.valueOf(content.getLocalContentId()));
                    annotations.add(annot);
                }
            } catch (Exception e) {
                // Here any exception, including one caused by a null content from the lookup,
                // discards the partly built list, so the caller gets either every annotation on
                // the page or none.
                annotations = new ArrayList<>();
                LOG.warn("warning", e);
            }

            LOG.trace(String.format("GetAnnotationsOnContentPaged ended, result annotations: %s", annotations.toString()));

        }

        return annotations;
    }


    /**
     * Posts the annotation JSON with the mentioned user's id in the path and returns the trimmed
     * response body. Any failure returns null, including a null body, which makes trim throw.
     */
    public String addAnnotationWithMention(String mentionedUserId, JSONObject jsonObj)
    {
        try {
            result = null;

            url = BuddyPreferences.getBaseURL()
                    .concat("api/annotations/AddAnnotationWithMention/")
                    .concat(mentionedUserId);

            LOG.trace(String.format("AddAnnotationWithMention started, url: %s", url));
            result = dc.excuteJsonPostConn(url, jsonObj);
            LOG.trace(String.format("AddAnnotationWithMention ended, result: %s", result));
            return result.trim();

        } catch (Exception e) {
            LOG.warn("warning", e);
        }

        return null;
    }


    /**
     * This method is responsible to perform a request to get all the groups on a given space
     *
     * @param serverSpaceId
     * @return all the groups
     */
    public ArrayList<Grade> getGroupsOnSpace(String serverSpaceId) {
        ArrayList<Grade> groups = new ArrayList<>();
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/Spaces/GetGroupsOnSpace/")
                .concat(serverSpaceId);


        LOG.trace(String.format("GetGroupsOnSpace started, url: %s", url));

        try {
            result = dc.excuteConn(url);
            // Only a null body is skipped here. A malformed body throws, and the groups read
            // before the error are returned.
            if (result != null) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    Grade grade = new Grade();
                    grade.setGroupId(jobj.getInt("Id"));
                    grade.setGroupName(jobj.getString("Name"));
                    groups.add(grade);
                }
            }
        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        LOG.trace(String.format("GetGroupsOnSpace ended, result: %s", result));
        return groups;
    }


    /**
     * This method is responsible to perform a request to get messages of a chat thread
     *
     * @param threadId
     * @param pageSize
     * @param timeStamp
     * @param up
     * @return all the messages on a thread
     */
    public ArrayList<PrivateMessage> getThreadHistory(String threadId, int pageSize, long timeStamp, boolean up) {
        ArrayList<PrivateMessage> messages = null;
        result = null;
        // With threadId "abc", pageSize 20, timeStamp 0 and up false, the path is
        // "sessions/abc/privatemessages/20/0/false". The boolean is written as "true" or "false".
        url = BuddyPreferences.getNewBackEndUrl()
                .concat("sessions/")
                .concat(threadId)
                .concat("/privatemessages/")
                .concat(String.valueOf(pageSize)
                        .concat("/")
                        .concat(String.valueOf(timeStamp)
                                .concat("/")
                                .concat(String.valueOf(up))));


        LOG.trace(String.format("getThreadHistory  started, url: %s", url));

        try {

                result = GetHttpCon.executeAliveConnection(url);
                if (result != null) {
                    JSONArray arr = new JSONArray(result);
                    // The list is created only once a body arrives. A failed request returns null,
                    // an empty array returns an empty list, and a parse error partway returns the
                    // messages read before it.
                    messages = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jobj = arr.getJSONObject(i);

                        PrivateMessage msg = new PrivateMessage();
                        msg = PrivateMessageWrapper.wrapPrivateMessage(jobj);
                        msg.setThreadId(threadId);
                        messages.add(msg);
                    }

                    LOG.trace(String.format("getThreadHistory ended, result: %s", result));


                }


        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        return messages;
    }


    /**
     * This method is responsible to perform a request to create a chat session
     *
     * @param creatorId
     * @param creatorName
     * @param creatorGroup
     * @param userId
     * @param userName
     * @param userGroup
     * @param childId
     * @return the created session
     */
    public MessageThread createMessageThread(int creatorId, String creatorName, String creatorGroup, int userId, String userName, String userGroup, String childId) {
        result = null;
        MessageThread thread = null;
        url = BuddyPreferences.getNewBackEndUrl().concat("sessions");

        LOG.trace(String.format("createMessageThread started, url: %s", url));

        // The request body describes the creator at the top level and lists exactly one other
        // member under "members".
        JSONObject json = new JSONObject();
        try {
            json.put("userId", creatorId);
            json.put("username", creatorName);
            json.put("groupName", creatorGroup);
            json.put("studentId", childId);

            JSONArray members = new JSONArray();
            JSONObject member = new JSONObject();
            // Members are sent with the key "Id", while the response below is read with "id".
            member.put("Id", userId);
            member.put("name", userName);
            member.put("group", userGroup);
            members.put(member);

            json.put("members", members);

            result = PostHttpCon.executeJSONHttpPost(json, url);

            // An absent, "null" or empty body returns null, meaning no thread was built.
            if (result != null && !result.equals("null") && !result.isEmpty() ) {
                JSONObject jsonResponse = new JSONObject(result);
                thread = new MessageThread();
                // From here on the thread object exists. If a required creator field is missing,
                // the outer catch returns a thread holding only its id rather than null.
                thread.setThreadId(jsonResponse.getString("id").trim());

                JSONObject creator = jsonResponse.getJSONObject("creator");
                thread.setCreatorId(creator.getInt("id"));
                thread.setCreatorName(creator.getString("name"));
                // groupName is optional in the response. A missing value becomes an empty string
                // instead of failing the whole thread.
                try {
                    thread.setCreatorGroup(creator.getString("groupName"));
                } catch (Exception e) {
                    thread.setCreatorGroup("");
                }

                try {
                    JSONArray sessionUsers = jsonResponse.getJSONArray("users");
                    // Only the first session user is read, matching the single member sent in the
                    // request. If the users array is missing or malformed, the thread is returned
                    // with creator data only.
                    if (sessionUsers.length() > 0) {
                        JSONObject user = sessionUsers.getJSONObject(0);

                        thread.setUserName(user.getString("name"));
                        thread.setUserId(user.getInt("id"));
                        try {
                            thread.setUserGroup(user.getString("groupName"));
                        } catch (Exception e) {
                            thread.setUserGroup("");
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("warning", e);
                    return thread;
                }


            } else {
                return thread;
            }

            LOG.trace(String.format("createMessageThread ended, result: %s", result));
        } catch (Exception e) {
            LOG.warn("warning", e);
        }

        return thread;
    }


    /**
     * This method is responsible to perform a request to send a message
     *
     * @param message
     * @return the sent message as returned by the server, or null on failure
     */
    public PrivateMessage sendMessage(final PrivateMessage message) {
        result = null;
        url = BuddyPreferences.getNewBackEndUrl().concat("privatemessages");

        LOG.trace(String.format("sendMessage started, url: %s", url));

        JSONObject json = new JSONObject();

        PrivateMessage msg = null;

        // The thread id is captured from the outgoing message so the returned message can be tied
        // to the same thread.
        final String threadId = message.getThreadId();
        try {
            json.put("userId", message.getSenderId());
            json.put("username", message.getSenderName());
            json.put("message", message.getMessage());
            json.put("sessionId", message.getThreadId());
            result = PostHttpCon.executeJSONHttpPost(json, url);



            // An absent, "null" or empty body leaves msg null, the same result as a thrown
            // exception.
            if (result != null && !result.equals("null") && !result.isEmpty() ) {
                JSONObject jsonResponse = new JSONObject(result);
                msg = PrivateMessageWrapper.wrapPrivateMessage(jsonResponse);
                // The thread id sent with the request replaces whatever the wrapper set, so the
                // returned message always carries the caller's thread id.
                msg.setThreadId(threadId);
                LOG.trace(String.format("sendMessage ended, result: %s", result));
            } else {
                LOG.error("failed to send message ", message.getMessage());
            }
        } catch (Exception e) {
            LOG.warn("warning", e);
            msg = null;
        }
        return msg;
    }


    /**
     * This method is responsible to perform a request to get all the threads of a given user
     *
     * @param userId
     * @param lastUpdateDate
     * @param all
     * @return all the sessions for the user
     */
    public ArrayList<MessageThread> getUserThreads(String userId, long lastUpdateDate, boolean all) {
        ArrayList<MessageThread> threads = null;
        result = null;
        // With lastUpdateDate 0 and all true, the path is "sessions/user/<userId>/0/true".
        url = BuddyPreferences.getNewBackEndUrl()
                .concat("sessions/user/")
                .concat(userId)
                .concat("/")
                .concat(String.valueOf(lastUpdateDate).concat("/")
                        .concat(String.valueOf(all)));


        LOG.trace(String.format("getUserThreads  started, url: %s", url));

        try {
            result = GetHttpCon.executeAliveConnection(url);

            if (result != null) {
                JSONArray arr = new JSONArray(result);
                // As in getThreadHistory, this returns null when the request fails, an empty list
                // for an empty array, and a partial list if a later element fails to parse.
                threads = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    MessageThread thread = new MessageThread();
                    thread = MessageThreadWrapper.wrapMessageThread(jobj);
                    threads.add(thread);
                }

                LOG.trace(String.format("getUserThreads ended, result: %s", result));
            }

        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        return threads;
    }

}
