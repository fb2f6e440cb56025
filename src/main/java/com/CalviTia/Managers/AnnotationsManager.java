/*
 * Annotation upkeep against the server. The class downloads a user's annotations for a content
 * item, deletes them, and pushes local annotations up as JSON. It reads local records through the
 * shared Navigator and writes server replies back through it. constructAnnotJSON builds the
 * request body for both sync methods, and a null return from it aborts the sync. After a
 * successful public upload, syncAnnotation also sends the new annotation to the current XMPP
 * session room. openCommentsDialog opens the comments screen only for annotations that already
 * have a server ID.
 */
package com.CalviTia.Managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.Activities.AllCommentsActivity;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotationManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationsManager {

    final Logger LOG = LoggerFactory.getLogger(AnnotationsManager.class);

    Context ctx;
    Navigator nav;

    /**
     * Type codes passed to syncAnnotation and syncAssignmentAnnotation. UPLOADANNOT selects an add
     * request and UPDATEANNOT selects an edit request. Any other value sends nothing, so the sync
     * returns false.
     */
    public static final int UPLOADANNOT = 1;
    public static final int UPDATEANNOT = 2;

    /**
     * Created once per manager from the same context and used for every server call below.
     */
    private ServerRequests serverReq;

    public AnnotationsManager(Context context, Navigator navigator) {
        this.ctx = context;
        this.nav = navigator;
        serverReq = new ServerRequests(context);
    }

    /**
     * Returns true whenever the server call yields a list, even an empty one, in which case an
     * empty list is handed to the Navigator. Returns false only when the request returns null.
     */
    public boolean downloadAnnotations(String contentID, String localSpaceId) {
        boolean result = false;
        LOG.trace(String.format("downloadAnnotations started, contentID: %s", contentID));

        // The stored user ID is trimmed before it is sent. The fixed 0 and "1000" arguments are
        // passed as given.
        ArrayList<AnnotationEntity> downloadedAnnotations = serverReq.getUserAnnotationsOnContent(
                contentID, BuddyPreferences.getUserID().trim(), 0, "1000", localSpaceId);

        if (downloadedAnnotations != null) {

            nav.addAnnotations(downloadedAnnotations);
            LOG.info("annotations downloaded");
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Passes the server call's boolean straight through. Nothing is removed locally here.
     */
    public boolean deleteAnnotation(String serverAnnotationID) {

        LOG.trace(String.format("deleteAnnotation started, annotationID: %s", serverAnnotationID));
        boolean result = serverReq.deleteAnnotation(serverAnnotationID);
        LOG.trace(String.format("deleteAnnotation started, result: %s", result));
        return result;
    }

    /**
     * annotE's page number and content ID must parse as integers, otherwise a
     * NumberFormatException leaves the method. The null check above guards only the trace line,
     * and every later getter is called on annotE directly.
     */
    public JSONObject constructAnnotJSON(AnnotationEntity annotE) throws JSONException {
        if (annotE != null) {
            LOG.trace(String.format("started, annotE: %s", annotE.toString()));
        }
        JSONObject json = new JSONObject();
        json.put("User_Id", BuddyPreferences.getUserID());
        json.put("Type", annotE.getType());
        json.put("PageNumber", Integer.parseInt(annotE.getPageNum()));
        json.put("Text", annotE.getText());

        // The content needs both a server content ID and a space content ID. Only the space
        // content ID is sent as "Content_Id".
        if (nav.getContentByLocalID(Integer.parseInt(annotE.getContentID())).getServerContentID() != null
                && nav.getContentByLocalID(
                Integer.parseInt(annotE.getContentID())).getSpaceContentID() != null) {

            json.put("Content_Id", Integer.parseInt(nav.getContentByLocalID(
                            Integer.parseInt(annotE.getContentID())).getSpaceContentID()));

        } else {
            LOG.error("no server id or spaceContentIdfor content");
            // A null return makes both sync methods report false without contacting the server.
            return null;
        }

        json.put("Parameters", annotE.getParameters());
        json.put("Description", annotE.getDescription());
        json.put("Date", "");
        json.put("Id", annotE.getServerID());
        json.put("LocalId", annotE.getId());
        json.put("UserName", annotE.getUserName());
        // Privacy is matched after trimming and ignoring case, so "public " and "PUBLIC" give
        // IsPrivate false. Any other value, such as "Private" or "", gives true.
        if (annotE.getPrivacy().trim().equalsIgnoreCase("Public")) {
            json.put("IsPrivate", false);
        } else {
            json.put("IsPrivate", true);
        }
        return json;
    }

    /**
     * Returns true only when the server answers with a usable JSON reply. Every exception,
     * including a missing "Id", "LocalId" or "TimeStamp" key in the reply, is caught and turned
     * into false.
     */
    public boolean syncAnnotation(int type, final String annotLocalID) {

        boolean result = true;
        try {
            LOG.trace(String.format("syncAnnotation started, type: %d, annotLocalID: %s", type, annotLocalID));

            AnnotationEntity annotE = nav.getAnnotationByID(annotLocalID);

            JSONObject json = constructAnnotJSON(annotE);
            if (json == null) {
                result = false;
            } else {
                String responseJson = null;
                switch (type) {
                    case UPLOADANNOT:
                        responseJson = serverReq.addAnnotation(json);
                        LOG.debug(String.format("uplaoad annotation result %s", responseJson));
                        break;
                    case UPDATEANNOT:
                        responseJson = serverReq.editAnnotation(json);
                        break;
                }

                // The literal string "null" counts as a failed reply, just like a Java null.
                if (responseJson != null && !responseJson.equals("null")) {
                    JSONObject obj = new JSONObject(responseJson);
                    String annotServerID = obj.getString("Id");
                    LOG.trace(String.format("synched, annotServerID: %s", annotServerID));
                    LOG.info("annotation synched with server");
                    // The local record is matched by the "LocalId" the server echoes back. That
                    // value is trimmed, then the record receives the server ID and timestamp.
                    nav.updateAnnotation(obj.getString("LocalId").trim(), obj.getString("Id"), obj.getString("TimeStamp"));

                    // Broadcasting happens only for new uploads, never for edits. The privacy test
                    // here is case-sensitive, so only a value that is exactly "Public" after
                    // trimming is sent to the session.
                    if (type == AnnotationsManager.UPLOADANNOT) {
                        if (annotE.getPrivacy().trim().equals("Public")) {
                            /**
                             * Send annotation to connected users on session
                             */
                            if (ExecuteBind.mBoundXMPPService != null
                                    && XMPPService.currentlyInASession) {
                                // Sending needs a bound XMPP service, an active session flag and a
                                // joined room. If any of them is missing, the upload still counts
                                // as a success.
                                if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
                                    Content currentContent = nav.getContentByLocalID(
                                                    Integer.parseInt(annotE.getContentID()));
                                    SessionMessage message = new SessionMessage();
                                    // Command 4 carries the annotation's server ID and the
                                    // content's space content ID. Both are parsed as integers, and
                                    // a parse failure is caught below and turns the result to
                                    // false.
                                    message.setCommand(4);
                                    message.setEnableMultiAnnotaion(
                                            AnnotationManager.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION);
                                    message.setAnnotId(Integer.parseInt(annotServerID.trim()));
                                    message.setObjectId(Integer.parseInt(currentContent.getSpaceContentID()));
                                    LOG.debug("oooooooooo msage :ENABLE_MULTI_ANNOTATION_IN_SESSION  " + AnnotationManager.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION);

                                    String messageString = SessionMessageWrapper
                                            .wrapMessageToJson(message);
                                    ExecuteBind.mBoundXMPPService.sendMessage(
                                            ExecuteBind.mBoundXMPPService.getMyMUC(),
                                            messageString);
                                }
                            }
                        }
                    }

                } else {
                    result = false;

                }
            }
        } catch (Exception e) {
            // The server may already have stored the annotation by the time the exception occurs.
            // The method still returns false.
            LOG.warn("warning", e);
            e.printStackTrace();
            result = false;
        }
        return result;

    }

    /**
     * Follows the same flow as syncAnnotation, but an upload also passes userIds to the
     * mention-aware add request. No session broadcast is sent afterwards.
     */
    public boolean syncAssignmentAnnotation(int type, final String annotLocalID, String userIds) {

        boolean result = true;
        try {
            LOG.trace(String.format("syncAssignmentAnnotation started, type: %d, annotLocalID: %s", type, annotLocalID));

            AnnotationEntity annotE = nav.getAnnotationByID(annotLocalID);

            JSONObject json = constructAnnotJSON(annotE);
            if (json == null) {
                result = false;
            } else {
                String responseJson = null;
                switch (type) {
                    case UPLOADANNOT:
                        responseJson = serverReq.addAnnotationWithMention(userIds, json);
                        break;
                    case UPDATEANNOT:
                        responseJson = serverReq.editAnnotation(json);
                        break;
                }

                // On success, the local record gets its server ID and timestamp in the same way as
                // in syncAnnotation.
                if (responseJson != null && !responseJson.equals("null")) {
                    JSONObject obj = new JSONObject(responseJson);
                    String annotServerID = obj.getString("Id");
                    LOG.trace(String.format("synched, annotServerID: %s", annotServerID));
                    LOG.info("annotation synched with server");
                    nav.updateAnnotation(obj.getString("LocalId").trim(), obj.getString("Id"), obj.getString("TimeStamp"));

                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            LOG.warn("warning", e);
            e.printStackTrace();
            result = false;
        }
        return result;

    }

    /**
     * Opens the comments activity for the annotation, or shows an alert if it isn't synced yet.
     */
    public void openCommentsDialog(AnnotationEntity anE) {
        // The intent is built before the sync check, but it is started only when a server ID
        // exists.
        Intent i = new Intent(ctx, AllCommentsActivity.class);

        LOG.trace(String.format("Annotations serverID: %s", anE.getServerID()));

        i.putExtra("annotID", anE.getServerID());
        i.putExtra("contentID", anE.getContentID());

        // SINGLE_TOP reuses the comments activity if it is already on top instead of stacking a
        // new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A null or empty server ID means the annotation has not been uploaded yet. In that case
        // ctx must be an Activity for the cast below, and the alert is skipped if that activity is
        // finishing.
        if (anE.getServerID() != null && !anE.getServerID().isEmpty()) {
            ctx.startActivity(i);
        } else {
            if (!((Activity) ctx).isFinishing())
                AlertBuilder.displayAlert(ctx.getString(R.string.error),
                        ctx.getString(R.string.contentMustBeSyncedComments), ctx);

        }

    }


}
