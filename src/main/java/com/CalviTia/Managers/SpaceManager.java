/*
 * Keeps the local space and content tree in step with server data and user actions, and queues
 * work on the bound background services in ExecuteBind. The static methods take parsed
 * SpaceContentDTO rows, store new spaces and contents through the Navigator, link each content to
 * its parent space, and queue chunked download tasks. They then push the newest child timestamp up
 * to the parent space. The instance methods walk the tree by parent id to delete, search, build
 * breadcrumbs, toggle favourites, publish or download content, and cancel a sync. Status strings
 * such as "false", "true", "waiting" and "inProgress" are shared between these methods.
 */
package com.CalviTia.Managers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.UpdateQuizStatus;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per Context; the static methods take a Navigator and Context as arguments instead
 * and need no instance.
 */
public class SpaceManager {

    static final Logger LOG = LoggerFactory.getLogger(SpaceManager.class);

    /**
     * Set once in the constructor; navigator and fm come from getInstance calls tied to this
     * context.
     */
    Context             ctx;
    Navigator           navigator;
    FileManager         fm;

    public SpaceManager(Context ctx)
    {
        this.ctx = ctx;
        navigator = Navigator.getInstance(ctx);
        fm = FileManager.getInstance(navigator,ctx);
    }

    /**
     * Each row is either a space or a content. A space row has contentId "0" and contentName equal
     * to the text "null"; a content row has spaceName equal to the text "null". A row matching
     * neither is ignored. Spaces are stored before the loop moves on, so a later row in the same
     * list can name one of them as its parent. A null list adds nothing, and the timestamp pass
     * below is then skipped.
     */
    public static void manageSpaceContentDTO(ArrayList<SpaceContentDTO> dtoList, Navigator nav , Context ctx) {

        // Collects only the spaces and contents created by this call; the timestamp pass at the
        // end reads these lists.
        ArrayList<Space> spaces = new ArrayList<>();
        ArrayList<Content> contents = new ArrayList<>();

        if (dtoList != null) {

            LOG.trace(String.format("manageSpaceContentDTO started with dtoList: %s" ,dtoList.toString()));

            for (int i = 0; i < dtoList.size(); i++) {
                SpaceContentDTO dto = dtoList.get(i);

                // The DTO fields are compared with the literal string "null", not with a Java
                // null.
                if (dto.getContentId().equals("0") && dto.getContentName().equals("null")) {

                    // A result of null is treated as "not stored yet"; rows for spaces already
                    // present are skipped, so repeating a sync does not create duplicates.
                    if (nav.getSpaceByServerID(dto.getSpaceId().trim()) == null) {

                        if (BuddyPreferences.getDeletedSpaces() != null)
                            LOG.trace(String.format("Deleted Spaces: %s" ,BuddyPreferences.getDeletedSpaces().toString()));

                        // Spaces the user deleted locally are remembered by server id in
                        // preferences, so the server listing them again does not bring them back.
                        if (!BuddyPreferences.getDeletedSpaces().contains(dto.getSpaceId().trim())) {

                            LOG.trace(String.format("dto.getSpaceId(): %s" ,dto.getSpaceId()));

                            // The "false" argument and the two trailing true flags are fixed for
                            // every space created from the server.
                            Space space = new Space(dto.getSpaceId(), dto.getSpaceName(), dto.getSpaceSize(), dto.getParentSpaceId(), dto.getSpaceTimeStamp()
                                    , dto.getSpaceUUID(), "false", dto.getSpacePermission(), dto.isFavorite(), dto.getSpaceLabel(), dto.getSpaceOwner()
                                    , dto.isShared(),dto.getSpaceOwnerUsername(), dto.getImageURL(),dto.getObjective(),dto.getSpaceType(),true,true);

                            // The parent is looked up by its server id to get its local id. The
                            // parent must already be stored, either from an earlier sync or from
                            // an earlier row in this list.
                            String parentSpaceId = String.valueOf(nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId());
                            space.setLocalParentSpaceId(parentSpaceId);

                            spaces.add(space);
                            // Saved before the next row is read, so the check above finds it if
                            // the list holds the same space twice.
                            nav.addSpace(space);

                        } else
                            LOG.debug("SPACE WAS MARKED AS DELETED");

                    } else
                        LOG.debug("SPACE ALREADY FOUND");

                } else if (dto.getSpaceName().equals("null")) {

                    // A content counts as existing only within its parent space: the same server
                    // content id under another space is stored again as a separate row.
                    if (nav.getContentByServerIDAndLocalSpaceId(dto.getContentId(), nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId()) == null) {

                        if(BuddyPreferences.getDeletedContents() != null)
                            LOG.trace(String.format("Deleted contents: %s" , BuddyPreferences.getDeletedContents().toString()));

                        if (!BuddyPreferences.getDeletedContents().contains(dto.getContentId().trim())) {

                            // New contents start with status "inProgress", because this path
                            // queues a download at once. manageContent starts them at "false"
                            // instead.
                            Content content = new Content(0, dto.getContentName(), dto.getDescription(), dto.getImageURL(), dto.getKeyWords(), dto.getCurrentVersion(), dto.getApplicationType(), dto.getOreStringaion(), dto.getFullscreen(), dto.getWidth(), dto.getHeight(), dto.getEntryPoString(), dto.getCategory(), dto.getForceDownload(), dto.getPrice(), dto.getRating(), dto.getNoOfRates(), dto.getAnimation(), "inProgress", dto.getContentId(), dto.getContentTimeStamp(), dto.getContentOwner(), dto.getContentPermission(), "true", dto.getSpaceLabel(), dto.isFavorite(), "", "", dto.getFileSize(), dto.getSpaceOwnerUsername(),dto.getSpaceContentID());

                            // saveContent returns a long local id. Going through String and
                            // Integer.parseInt throws NumberFormatException if the id exceeds the
                            // int range.
                            long contentLocalID = nav.saveContent(content);
                            content.setLocalContentId(Integer.parseInt(String.valueOf(contentLocalID)));

                            // Quiz content owned by someone else starts an UpdateQuizStatus task
                            // with this context; the user's own quizzes skip it.
                            if (content.getApplicationType().trim().equals("quiz") && !content.getContentOwner().trim().equals(BuddyPreferences.getUserID())) {
                                new UpdateQuizStatus(content, ctx).execute();
                            }
                            
                            // The content-to-space relation is what getContentsByLocalParentId and
                            // deleteRelationBySpaceId read later.
                            nav.saveRelationsByLocalIDs(String.valueOf(content.getLocalContentId()), String.valueOf(nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId()));

                            contents.add(content);

                            // Link contents have no file to fetch, so they are marked "true" at
                            // once instead of being queued.
                            if (!content.getApplicationType().equals("Link")) {

                                // The download URL is base URL +
                                // "api/Contents/ChunkDownloadContent/" + user id + "/" + parent
                                // server space id + "/" + server content id. For example, user 5,
                                // space 9 and content 31 give
                                // ".../api/Contents/ChunkDownloadContent/5/9/31".
                                Task task = new Task("download", BuddyPreferences.getBaseURL().concat("api/Contents/ChunkDownloadContent/").concat(BuddyPreferences.getUserID()).concat("/").concat(dto.getParentSpaceId()).concat("/").concat(content.getServerContentID()), content.getName(), content.getServerContentID());
                                task.setSpaceID(String.valueOf(nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId()));
                                // The current time in milliseconds, as a string, is used as the
                                // task priority.
                                task.setPriority(String.valueOf(System.currentTimeMillis()));

                                if (ExecuteBind.mBoundDownloadService != null)
                                    ExecuteBind.mBoundDownloadService.addTask(task);
                                else {
                                    // With no bound download service, the task is dropped and the
                                    // status goes back to "false". syncSpaceContent queues
                                    // contents in that state again later.
                                    LOG.error("*****************mBoundDownloadService is null*************");
                                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "false");
                                }

                            } else {
                                // The content row is read back by server id and local space id to
                                // get its local id. This is the same id just saved above.
                                nav.updateContentStatusWithLocalID(nav.getContentByServerIDAndLocalSpaceId(content.getServerContentID(), nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId()).getLocalContentId(), "true");
                            }
                        } else
                            LOG.debug("CONTENT WAS MARKED AS DELETED");
                    } else
                        LOG.debug("CONTENT ALREADY FOUND");
                }
            }
        }

        // Only runs when this call created something. Index 0 of each sorted list is then used as
        // the newest entry.
        if (spaces.size() != 0 || contents.size() != 0) {

            Collections.sort(spaces, Space.spaceComparator);
            Collections.sort(contents, Content.contentComparator);

            LOG.info("Sorting Spaces and contents by latest timeStamp");
            LOG.debug(String.format("spaces size: %d" ,spaces.size()));
            LOG.debug(String.format("contents size: %d" ,contents.size()));

            // Only contents were added. Their parent is taken from the first DTO row, so every row
            // in the list is assumed to share one parent space.
            if (spaces.size() == 0) {

                Space parentSpace = nav.getSpaceByServerID(dtoList.get(0).getParentSpaceId());

                // Timestamps are trimmed and parsed as longs; a non-numeric value throws
                // NumberFormatException, which this method does not catch. The parent timestamp
                // only ever moves forward.
                if (Long.parseLong(parentSpace.getSpaceTimeStamp().trim()) < Long.parseLong(contents.get(0).getContentTimeStamp().trim())) {
                    LOG.debug(String.format("update parent Space: %s , with latest content timestamp: %s" , dtoList.get(0).getParentSpaceId() ,contents.get(0).getContentTimeStamp()));
                    nav.updateSpaceTimeStampByLocalId(parentSpace.getLocalSpaceId(), contents.get(0).getContentTimeStamp());
                }else
                    LOG.debug("Parent Space timestamp is greater than latest content timestamp");

            } else if (contents.size() == 0) {

                // Only spaces were added, so the parent of the newest new space gets its
                // timestamp.
                Space parentSpace = nav.getSpaceByServerID(spaces.get(0).getParentId());
                LOG.trace(String.format("parent space timestamp: %s" ,parentSpace.getSpaceTimeStamp()));

                if (Long.parseLong(parentSpace.getSpaceTimeStamp().trim()) < Long.parseLong(spaces.get(0).getSpaceTimeStamp().trim())) {
                    LOG.debug(String.format("update parent Space: %s , with latest space timestamp: %s" ,spaces.get(0).getParentId() , spaces.get(0).getSpaceTimeStamp()));
                    nav.updateSpaceTimeStampByLocalId(parentSpace.getLocalSpaceId(), spaces.get(0).getSpaceTimeStamp());
                } else
                    LOG.debug("parent Space timestamp is greater than latest space timestamp");

            } else {

                // Both kinds were added. The parent of the newest space gets whichever is later,
                // the newest space or the newest content. For example, with parent 100, space 150
                // and content 200, the test below fails and the parent becomes 200.
                Space space = nav.getSpaceByServerID(spaces.get(0).getParentId());

                if (Long.valueOf(spaces.get(0).getSpaceTimeStamp().trim()) > Long.valueOf(contents.get(0).getContentTimeStamp().trim())) {

                    if (Long.parseLong(space.getSpaceTimeStamp().trim()) < Long.parseLong(spaces.get(0).getSpaceTimeStamp().trim())) {
                        LOG.debug(String.format("update parent Space: %s , with latest space timestamp: %s" ,spaces.get(0).getParentId() , spaces.get(0).getSpaceTimeStamp()));
                        nav.updateSpaceTimeStampByLocalId(space.getLocalSpaceId(), spaces.get(0).getSpaceTimeStamp());
                    } else
                        LOG.debug("parent Space timestamp is greater than latest space timestamp");

                } else if (Long.parseLong(space.getSpaceTimeStamp().trim()) < Long.parseLong(contents.get(0).getContentTimeStamp().trim())) {
                    LOG.debug(String.format("update parent Space: %s , with latest content timestamp: %s" ,spaces.get(0).getParentId() ,contents.get(0).getContentTimeStamp()));
                    nav.updateSpaceTimeStampByLocalId(space.getLocalSpaceId(), contents.get(0).getContentTimeStamp());
                } else
                    LOG.debug("parent Space timestamp is greater than latest content timestamp");

            }
        }
    }

    /**
     * Like manageSpaceContentDTO, but only content rows (spaceName equal to "null") are handled.
     * Every content is placed under the parent space of the first row. Downloads are queued only
     * when that parent space has downloadAutomatically set to "true".
     */
    public static void manageContent(List<SpaceContentDTO> dtoList, Navigator nav , Context ctx) {

        ArrayList<Content> contentsList = new ArrayList<>();

        if (dtoList != null) {
            for (int i = 0; i < dtoList.size(); i++) {
                // The parent is always read from row 0, not from row i, so all rows are placed
                // under that one space.
                Space parentSpace = nav.getSpaceByServerID(dtoList.get(0).getParentSpaceId());
                SpaceContentDTO dto = new SpaceContentDTO();
                dto = dtoList.get(i);

                if (dto.getSpaceName().equals("null")) {

                    // Content already stored under this parent space is skipped.
                    if (nav.getContentByServerIDAndLocalSpaceId(dto.getContentId(), parentSpace.getLocalSpaceId()) == null) {

                        if (BuddyPreferences.getDeletedContents() != null)
                            LOG.trace(String.format("Deleted contents: %s" , BuddyPreferences.getDeletedContents().toString()));

                        if (!BuddyPreferences.getDeletedContents().contains(dto.getContentId().trim())) {

                            // Starts at status "false", meaning not downloaded. Only Link contents
                            // are switched to "true" below, since they have nothing to fetch.
                            Content content = new Content(0, dto.getContentName(), dto.getDescription(), dto.getImageURL(), dto.getKeyWords(), dto.getCurrentVersion(), dto.getApplicationType(), dto.getOreStringaion(), dto.getFullscreen(), dto.getWidth(), dto.getHeight(), dto.getEntryPoString(), dto.getCategory(), dto.getForceDownload(), dto.getPrice(), dto.getRating(), dto.getNoOfRates(), dto.getAnimation(), "false", dto.getContentId(), dto.getContentTimeStamp(), dto.getContentOwner(), dto.getContentPermission(), "true", dto.getSpaceLabel(), dto.isFavorite(), "", "", dto.getFileSize(),dto.getSpaceOwnerUsername(),dto.getSpaceContentID());

                            if (content.getApplicationType().equals("Link"))
                                content.setContentStatus("true");

                            long contentLocalID = nav.saveContent(content);
                            content.setLocalContentId(Integer.parseInt(String.valueOf(contentLocalID)));

                            contentsList.add(content);

                            if (content.getApplicationType().trim().equals("quiz") && !content.getContentOwner().trim().equals(BuddyPreferences.getUserID())) {
                                new UpdateQuizStatus(content, ctx).execute();
                            }

                            nav.saveRelationsByLocalIDs(String.valueOf(content.getLocalContentId()), String.valueOf(nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId()));

                            // Auto-download parents get each new non-Link content marked "waiting"
                            // before its download task is queued.
                            if(parentSpace.getDownloadAutomatically().equals("true") && !content.getApplicationType().equals("Link")) {

                                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "waiting");

                                Task task = new Task("download", BuddyPreferences.getBaseURL().concat("api/Contents/ChunkDownloadContent/").concat(BuddyPreferences.getUserID()).concat("/").concat(dto.getParentSpaceId()).concat("/").concat(content.getServerContentID()), content.getName(), content.getServerContentID());
                                task.setSpaceID(String.valueOf(nav.getSpaceByServerID(dto.getParentSpaceId()).getLocalSpaceId()));
                                task.setPriority(String.valueOf(System.currentTimeMillis()));

                                if (ExecuteBind.mBoundDownloadService != null)
                                    ExecuteBind.mBoundDownloadService.addTask(task);
                                else {
                                    LOG.error("UPLOAD/DOWNLOAD QUEUE SERVICE IS NULL");
                                    // With no download service bound, the task is dropped and the
                                    // status goes back to "false", so the content waits for
                                    // syncSpaceContent.
                                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "false");
                                }
                            }
                        } else
                            LOG.debug("CONTENT WAS MARKED AS DELETED");
                    } else
                        LOG.debug("CONTENT ALREADY FOUND");
                }
            }
        }

        // Unlike manageSpaceContentDTO, the parent timestamp is overwritten with the newest
        // content timestamp without first checking that it is later.
        if (contentsList.size() != 0) {

            Collections.sort(contentsList, Content.contentComparator);
            LOG.info("Sorting content by latest timeStamp");
            LOG.debug(String.format("contentsList size: %d" , contentsList.size()));

            if (dtoList.size() > 0) {
                Space parentSpace = nav.getSpaceByServerID(dtoList.get(0).getParentSpaceId());

                LOG.debug(String.format("update parent Space: %s , with latest content timestamp: %s" ,dtoList.get(0).getParentSpaceId() , contentsList.get(0).getContentTimeStamp()));
                nav.updateSpaceTimeStampByLocalId(parentSpace.getLocalSpaceId(), contentsList.get(0).getContentTimeStamp());
            }
        }
    }

    /**
     * Reports a failed sync step. A non-null failedContent only triggers a "downloadFailed"
     * broadcast. A space with status 2, the value syncSpaceContent and cancelSpaceSync treat as
     * syncing, is reset to 0 in both the database and the passed object, and an "updateUI"
     * broadcast follows. Either argument may be null.
     */
    public static void handleSyncErrors(Context ctx,Content failedContent,Space syncingSpace)
    {
        Intent downloadFailure = new Intent();
        downloadFailure.setAction("downloadFailed");

        Navigator navigator = Navigator.getInstance(ctx);

        if(failedContent != null)
        {
            ctx.sendBroadcast(downloadFailure);
        }

        if(syncingSpace != null)
        {
            if(syncingSpace.getSpaceStatus() == 2) {
                navigator.updateSpaceStatusByLocalID(syncingSpace.getLocalSpaceId(), 0);
                syncingSpace.setSpaceStatus(0);
                Intent updateUI = new Intent();
                updateUI.setAction("updateUI");
                ctx.sendBroadcast(updateUI);
            }
        }
    }

    /**
     * Queues a "CheckUpdates" task carrying the space's current timestamp. If mBoundService is
     * null, the task is silently dropped. localSpaceId must parse as an int, or
     * NumberFormatException is thrown.
     */
    public static void addCheckUpdatesForSpace(String localSpaceId, Context ctx)
    {
        Navigator nav = Navigator.getInstance(ctx);
        Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

        LOG.trace(String.format("Adding CheckUpdates task for  space: %s with timeStamp: %s" , space.getName() , space.getSpaceTimeStamp()));

        Task t = new Task();
        t.setType("CheckUpdates");
        t.setSpaceID(String.valueOf(space.getLocalSpaceId()));
        t.setSpaceTimeStamp(space.getSpaceTimeStamp());
        t.setPriority(String.valueOf(System.currentTimeMillis()));

        if (ExecuteBind.mBoundService != null)
            ExecuteBind.mBoundService.addTask(t);

    }

    /**
     * Deletes a space by server id, depth first. Child spaces go first, then this space's
     * contents, relations, files and image, then the space row. Any exception is logged and
     * swallowed. Because each child call catches its own errors, a failure in one subtree does not
     * stop its siblings or parent, and deletions already done stay done.
     */
    public void deleteSpacesRecursive(String spaceID) {

        LOG.trace(String.format("deleteSpacesRecursive started with server spaceID: %s" ,spaceID));

        try {

            List<Space> spaces = navigator.getSpacesByParentId(spaceID);

            for (int i = 0; i < spaces.size(); i++) {
                deleteSpacesRecursive(spaces.get(i).getServerSpaceId());
            }

            // The contents are read before their relations are removed, because the relation
            // delete would otherwise drop them from this lookup.
            List<Content> contents = navigator.getContentsByParentId(spaceID);
            navigator.deleteRelationBySpaceId(navigator.getSpaceByServerID(spaceID).getLocalSpaceId());

            for (int j = 0; j < contents.size(); j++) {

                LOG.trace(String.format("Deleting Content: %s From DB with ID: %s" ,contents.get(j).getName() , contents.get(j).getServerContentID()));
                // The content row is deleted before the file-path check below, so that check only
                // finds other contents that still use the same files.
                navigator.deleteContentByLocalId(contents.get(j).getLocalContentId());
                navigator.deleteAnnotationsForContent(String.valueOf(contents.get(j).getLocalContentId()));
                navigator.deleteFavAnnotationsForContent(String.valueOf(contents.get(j).getLocalContentId()));

                LOG.trace(String.format("Deleting Content: %s From FileSystem with ID: %s" ,contents.get(j).getName() , contents.get(j).getServerContentID()));
                String unzippedContent = contents.get(j).getFilePath();
                LOG.error("unzippedContent" + unzippedContent);

                // Files are kept while any other content row points at the same path, so shared
                // files survive until the last user is deleted.
                if(navigator.getContentByFilePath(contents.get(j).getFilePath()) == null) {
                    fm.deleteRecursive(new File(unzippedContent));
                    fm.deleteContentThumbnail(contents.get(j));
                }
            }

            // The image path is built from the local id, so the space row must still exist here.
            // It is deleted on the next line.
            deleteSpaceImage(navigator.getSpaceByServerID(spaceID));
            navigator.deleteSpace(spaceID);

            LOG.trace(String.format("Deleting Space: %s "  ,spaceID));

        } catch (Exception e) {
            LOG.info(String.format("Deleting Space %s failed"  ,spaceID));
            LOG.warn("Error deleting space ", e);
        }
    }

    /**
     * Same deletion as deleteSpacesRecursive, but walks the tree by local ids. This works for
     * spaces with no server id. Here the relation rows are removed after the space row, since the
     * contents were found by local parent id.
     */
    public void deleteSpacesRecursiveByLocalId(int localSpaceID) {

        LOG.trace(String.format("deleteSpacesRecursiveByLocalId started with server spaceID: %d" ,localSpaceID));

        try {

            List<Space> spaces = navigator.getSpacesByLocalParentId(String.valueOf(localSpaceID));

            for (int i = 0; i < spaces.size(); i++) {
                deleteSpacesRecursiveByLocalId(spaces.get(i).getLocalSpaceId());
            }

            List<Content> contents = navigator.getContentsByLocalParentId(String.valueOf(localSpaceID));

            for (int j = 0; j < contents.size(); j++) {

                LOG.trace(String.format("Deleting Content: %s From DB with localID: %d" ,contents.get(j).getName() , contents.get(j).getLocalContentId()));
                navigator.deleteContentByLocalId(contents.get(j).getLocalContentId());
                navigator.deleteAnnotationsForContent(String.valueOf(contents.get(j).getLocalContentId()));
                navigator.deleteFavAnnotationsForContent(String.valueOf(contents.get(j).getLocalContentId()));

                LOG.trace(String.format("Deleting Content: %s From FileSystem with localID: %d" , contents.get(j).getName() , contents.get(j).getLocalContentId()));

                String unzippedContent = contents.get(j).getFilePath();

                if(navigator.getContentByFilePath(contents.get(j).getFilePath()) == null) {
                    fm.deleteRecursive(new File(unzippedContent));
                    fm.deleteContentThumbnail(contents.get(j));
                }
            }

            deleteSpaceImage(navigator.getSpaceByLocalID(localSpaceID));
            navigator.deleteSpaceByLocalId(localSpaceID);
            navigator.deleteRelationBySpaceId(localSpaceID);

            LOG.trace(String.format("Deleting Space: %d "  ,localSpaceID));

        } catch (Exception e) {
            LOG.info(String.format("Deleting Space %d failed"  ,localSpaceID));
            LOG.warn("Error deleting space ", e);
        }
    }

    /**
     * Depth-first search, true when childID is rootID or anywhere below it. For example, in tree 1
     * > 4 > 9, find(1, 9) recurses into 4, then 9, where rootID equals childID, and true is
     * returned up the chain. The search stops at the first match.
     */
    public boolean find(int rootID, int childID) {
        boolean found = false;

        List<Space> childSpaces = navigator.getSpacesByLocalParentId(String.valueOf(rootID));

        for (int i = 0; i < childSpaces.size(); i++) {
            found = find(childSpaces.get(i).getLocalSpaceId(), childID);

            if (found)
                return true;
        }

        LOG.trace(String.format("find started with rootID: %d , and childID: %d " , rootID , childID));
        LOG.trace(String.format("Found: %b " , found));

        // Checked after the children, so a match at the root is still found when no child matches.
        if (rootID == childID)
            found = true;

        return found;
    }

    /**
     * Fills path with the names of the ancestors of childID, outermost first, leaving out the
     * child itself. The walk stops once it adds the default space. For example, with Default > A >
     * B, calling on B gives [Default, A]. The recursion adds names only on the way back, which
     * puts them in outer-to-inner order. A space with no parent row throws.
     */
    public void getSpacePath(int childID, ArrayList<String> path) {

        LOG.trace(String.format("getSpacePath started with childID: %d , and path: %s "  ,childID , path.toString()));

        Space childSpace = navigator.getSpaceByLocalID(childID);

        LOG.trace(String.format("ChildSpace: %s "  ,childSpace.getName()));

        // The local parent id is stored as a string and must parse as an int.
        Space parentSpace = navigator.getSpaceByLocalID(Integer.parseInt(childSpace.getLocalParentSpaceId()));

        if (!String.valueOf(parentSpace.getLocalSpaceId()).equals(BuddyPreferences.getDefaultSpaceID())) {
            getSpacePath(parentSpace.getLocalSpaceId(), path);
        }

        path.add(parentSpace.getName());
    }

    /**
     * Fills up to three breadcrumb views. Title1 and title2 hold the last one or two ancestor
     * names and the last filled view holds the space itself. Long names are cut to fit: with one
     * ancestor, names over 14 characters keep 12 plus "..". Otherwise names over 11 keep 9 plus
     * "..", so "Physics Lab Notes" shows as "Physics L..". With no ancestors nothing is changed,
     * and this method only ever makes views visible.
     */
    public void showBreadcrumps(Space localDefaultSpace, TextView tvDefaultSpaceTitle1, TextView tvDefaultSpaceTitle2, TextView tvDefaultSpaceTitle3, ImageView arrow2)
    {
        LOG.trace(String.format("showBreadcrumps started for Space: %s" ,localDefaultSpace.getName()));

        String spaceTitle = localDefaultSpace.getName();
        ArrayList<String> spacePath = new ArrayList<>();
        SpaceManager sm = new SpaceManager(ctx);

        sm.getSpacePath(localDefaultSpace.getLocalSpaceId(), spacePath);

        LOG.trace(String.format("SpacePath: %s" ,spacePath.toString()));

        // An empty path would mean the space has no stored parent, but getSpacePath throws in that
        // case before this point.
        if (spacePath.size() > 0)
        {
            tvDefaultSpaceTitle2.setVisibility(View.VISIBLE);
            String nameModified = "";

            switch (spacePath.size())
            {
                case 1:

                    if (!spacePath.get(0).isEmpty() && spacePath.get(0).length() > 14) {
                        nameModified = spacePath.get(0).substring(0, 12);
                        tvDefaultSpaceTitle1.setText(nameModified.concat(".."));
                    } else
                        tvDefaultSpaceTitle1.setText(spacePath.get(0));

                    tvDefaultSpaceTitle2.setText(spaceTitle);
                    break;

                case 2:

                    tvDefaultSpaceTitle3.setVisibility(View.VISIBLE);
                    arrow2.setVisibility(View.VISIBLE);

                    if (!spacePath.get(0).isEmpty() && spacePath.get(0).length() > 11) {
                        nameModified = spacePath.get(0).substring(0, 9);
                        tvDefaultSpaceTitle1.setText(nameModified.concat(".."));
                    } else
                        tvDefaultSpaceTitle1.setText(spacePath.get(0));

                    if (!spacePath.get(1).isEmpty() && spacePath.get(1).length() > 11) {
                        nameModified = spacePath.get(1).substring(0, 9);
                        tvDefaultSpaceTitle2.setText(nameModified.concat(".."));
                    } else
                        tvDefaultSpaceTitle2.setText(spacePath.get(1));

                    tvDefaultSpaceTitle3.setText(spaceTitle);
                    break;

                // Three or more ancestors: only the last two are shown, so the outer ones drop off
                // the left.
                default:

                    tvDefaultSpaceTitle3.setVisibility(View.VISIBLE);
                    arrow2.setVisibility(View.VISIBLE);

                    if (!spacePath.get(spacePath.size() - 2).isEmpty() && spacePath.get(spacePath.size() - 2).length() > 11) {
                        nameModified = spacePath.get(spacePath.size() - 2).substring(0, 9);
                        tvDefaultSpaceTitle1.setText(nameModified.concat(".."));
                    } else
                        tvDefaultSpaceTitle1.setText(spacePath.get(spacePath.size() - 2));

                    if (!spacePath.get(spacePath.size() - 1).isEmpty() && spacePath.get(spacePath.size() - 1).length() > 11) {
                        nameModified = spacePath.get(spacePath.size() - 1).substring(0, 9);
                        tvDefaultSpaceTitle2.setText(nameModified.concat(".."));
                    } else
                        tvDefaultSpaceTitle2.setText(spacePath.get(spacePath.size() - 1));

                    tvDefaultSpaceTitle3.setText(spaceTitle);
                    break;
            }
        }
    }

    /**
     * Reads the stored row by local id so the decision uses the database state, not the possibly
     * stale object passed in. Nothing happens if the row is missing or already a favourite.
     */
    public void addSpaceToFavs(Space space) {

        Space spaceByLocalID = navigator.getSpaceByLocalID(space.getLocalSpaceId());

        if (spaceByLocalID != null) {

            LOG.trace(String.format("addSpaceToFavs started with space isFav: %b" , spaceByLocalID.isFavorite()));

            if (!spaceByLocalID.isFavorite()) {

                navigator.updateSpaceIsFavoriteByLocalID(spaceByLocalID.getLocalSpaceId(), "true");

                // The server is told only when the space has a server id that is non-null, not the
                // text "null" and not empty. Spaces that exist only locally change locally. The
                // task carries the local id.
                if(spaceByLocalID.getServerSpaceId() != null && !spaceByLocalID.getServerSpaceId().equals("null") && !spaceByLocalID.getServerSpaceId().isEmpty()) {

                    Task t = new Task();
                    t.setType("addSpaceToFavs");
                    t.setSpaceID(String.valueOf(spaceByLocalID.getLocalSpaceId()));
                    t.setPriority(String.valueOf(System.currentTimeMillis()));

                    if (ExecuteBind.mBoundService != null)
                        ExecuteBind.mBoundService.addTask(t);
                }
            }
        }
    }

    /**
     * Mirror of addSpaceToFavs: only acts when the stored row is a favourite, and queues
     * "removeSpaceFromFavs" only for spaces known to the server.
     */
    public void removeSpaceFromFavs(Space space) {

        Space spaceByLocalID = navigator.getSpaceByLocalID(space.getLocalSpaceId());

        if (spaceByLocalID != null) {

            LOG.trace(String.format("removeSpaceFromFavs started with space isFav: %b" , spaceByLocalID.isFavorite()));

            if (spaceByLocalID.isFavorite()) {

                navigator.updateSpaceIsFavoriteByLocalID(spaceByLocalID.getLocalSpaceId(), "false");

                if(spaceByLocalID.getServerSpaceId() != null && !spaceByLocalID.getServerSpaceId().equals("null") && !spaceByLocalID.getServerSpaceId().isEmpty()) {

                    Task t = new Task();
                    t.setType("removeSpaceFromFavs");
                    t.setSpaceID(String.valueOf(spaceByLocalID.getLocalSpaceId()));
                    t.setPriority(String.valueOf(System.currentTimeMillis()));

                    if (ExecuteBind.mBoundService != null)
                        ExecuteBind.mBoundService.addTask(t);
                }
            }
        }
    }

    /**
     * Same pattern as addSpaceToFavs, for contents. The task carries the local content id in its
     * contentID field.
     */
    public void addContentToFavs(Content content) {

        Content contentByLocalID = navigator.getContentByLocalID(content.getLocalContentId());

        if (contentByLocalID != null) {

            LOG.trace(String.format("addContentToFavs started with content isFav: %b" , contentByLocalID.isFavorite()));

            if (!contentByLocalID.isFavorite()) {

                navigator.updateContentIsFavoriteByLocalID(contentByLocalID.getLocalContentId(), "true");

                if(contentByLocalID.getServerContentID() != null && !contentByLocalID.getServerContentID().equals("null") && !contentByLocalID.getServerContentID().isEmpty()) {

                    Task t = new Task();

                    t.setType("addContentToFavs");
                    t.setContentID(String.valueOf(contentByLocalID.getLocalContentId()));
                    t.setPriority(String.valueOf(System.currentTimeMillis()));

                    if (ExecuteBind.mBoundService != null)
                        ExecuteBind.mBoundService.addTask(t);
                }
            }
        }
    }

    /**
     * Mirror of addContentToFavs: only acts when the stored content is a favourite, and informs
     * the server only if it has a server id.
     */
    public void removeContentFromFavs(Content content) {

        Content contentByLocalID = navigator.getContentByLocalID(content.getLocalContentId());

        if (contentByLocalID != null) {

            LOG.trace(String.format("removeContentFromFavs started with content isFav: %b" , contentByLocalID.isFavorite()));

            if (contentByLocalID.isFavorite()) {

                navigator.updateContentIsFavoriteByLocalID(contentByLocalID.getLocalContentId(), "false");

                if(contentByLocalID.getServerContentID() != null && !contentByLocalID.getServerContentID().equals("null") && !contentByLocalID.getServerContentID().isEmpty()) {

                    Task t = new Task();

                    t.setType("removeContentFromFavs");
                    t.setContentID(String.valueOf(contentByLocalID.getLocalContentId()));
                    t.setPriority(String.valueOf(System.currentTimeMillis()));

                    if (ExecuteBind.mBoundService != null)
                        ExecuteBind.mBoundService.addTask(t);
                }
            }
        }
    }


    /**
     * Does nothing while the space has status 2. Otherwise, server contents with status "false"
     * are queued for download, and local-only contents (no server id) are published. Contents
     * already "inProgress" or "waiting" are left alone, which keeps a second call from queuing
     * them twice.
     */
    public void syncSpaceContent(Space space)
    {
        List<Content> contentsList = navigator.getContentsByLocalParentId(String.valueOf(space.getLocalSpaceId()));

        if (space.getSpaceStatus() != 2) {

            for (int j = 0; j < contentsList.size(); j++) {

                // A blank server id, after trimming, counts as missing. Such contents exist only
                // locally and go to the publish branch below.
                if(contentsList.get(j).getServerContentID() != null && !contentsList.get(j).getServerContentID().trim().isEmpty()) {

                    if (contentsList.get(j).getContentStatus().trim().equals("false")) {

                        if (!contentsList.get(j).getApplicationType().equals("Link")) {
                            // The Download direction and "waiting" status are set before the task
                            // is queued. If the service is missing, the status is set back to
                            // "false" below.
                            navigator.updateContentDownloadUploadStatus(contentsList.get(j).getLocalContentId(), "Download");
                            navigator.updateContentStatusWithLocalID(contentsList.get(j).getLocalContentId(), "waiting");

                            Task task = new Task("download", BuddyPreferences.getBaseURL().concat("api/Contents/ChunkDownloadContent/").concat(BuddyPreferences.getUserID()).concat("/").concat(space.getServerSpaceId()).concat("/").concat(contentsList.get(j).getServerContentID()), contentsList.get(j).getName(), contentsList.get(j).getServerContentID());
                            task.setSpaceID(String.valueOf(space.getLocalSpaceId()));
                            task.setPriority(String.valueOf(System.currentTimeMillis()));

                            if (ExecuteBind.mBoundDownloadService != null)
                                ExecuteBind.mBoundDownloadService.addTask(task);
                            else {
                                LOG.error("*****************mBoundDownloadService is null*************");
                                navigator.updateContentStatusWithLocalID(contentsList.get(j).getLocalContentId(), "false");
                            }
                        }
                    }
                } else {

                    // The "waiting" test ignores case but the "inProgress" test does not.
                    if (!contentsList.get(j).getContentStatus().trim().equals("inProgress") && !contentsList.get(j).getContentStatus().trim().toLowerCase().equals("waiting")) {

                        // Quizzes are published through QuizManager with their trimmed label and a
                        // false flag; every other type goes through navigator.publishContent.
                        if (!contentsList.get(j).getApplicationType().trim().equals("quiz"))
                            navigator.publishContent(contentsList.get(j), String.valueOf(space.getLocalSpaceId()));
                        else {

                            Content content = contentsList.get(j);
                            QuizManager quizMngr = new QuizManager(ctx);
                            quizMngr.publishQuiz(String.valueOf(space.getLocalSpaceId()), String.valueOf(content.getLocalContentId()), content.getContentLabel().trim(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the space's cached image at external storage/app name/user
     * name/SpaceImages/img<localId>.png; for local id 7 the file is img7.png. A null space is
     * logged and ignored.
     */
    public void deleteSpaceImage(Space space)
    {
        LOG.trace(String.format("deleteSpaceImage started with space: %s" ,space != null ? space.getName() : null));

        if(space != null) {

            String spaceImagePath = Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName())
                    .concat("/").concat("SpaceImages/").concat("img").concat(String.valueOf(space.getLocalSpaceId())).concat(".png");

            fm.deleteCertainFile(spaceImagePath);
        }
    }

    /**
     * Cancels everything tied to one space, but only while the download service is bound;
     * otherwise nothing changes. Queued tasks for the space are removed and their contents given a
     * settled status. The transfer in progress is then stopped and cleaned up, the status 2 is
     * reset to 0 and "updateUI" is broadcast.
     */
    public void cancelSpaceSync(Space space)
    {
        if (ExecuteBind.mBoundDownloadService != null) {

            //Remove Upload/Download tasks from queue
            Iterator<Task> i = ExecuteBind.mBoundDownloadService.getQueue().iterator();

            while (i.hasNext()) {

                Task task = i.next();

                // Queue tasks are matched on the local space id as a string.
                if (task.getSpaceID().trim().equals(String.valueOf(space.getLocalSpaceId()))) {

                    LOG.error("task: " + task.toString());

                    // An unknown task type makes valueOf throw IllegalArgumentException.
                    switch (UploadDownloadQueue.TasksTypes.valueOf(task.getType())) {

                        case uploadLink:
                        case upload:
                            // Upload tasks carry the local content id; the content goes back to
                            // "true", which marks it as present on the device.
                            navigator.updateContentStatusWithLocalID(Integer.parseInt(task.getContentID()) , "true");
                            break;

                        case download:
                            // Download tasks carry the server content id, so the content is found
                            // by server id plus local space id and reset to "false", not
                            // downloaded.
                            Content content = navigator.getContentByServerIDAndLocalSpaceId(task.getContentID(), Integer.parseInt(task.getSpaceID()));
                            navigator.updateContentStatusWithLocalID(content.getLocalContentId(),"false");
                            break;

                        default:
                            break;
                    }

                    boolean done = ExecuteBind.mBoundDownloadService.getQueue().remove(task);
                    LOG.error(String.format("task type: %s ,done: %b" , task.getType() , done));
                }
            }

            //Get Current Upload/Download in progress if any
            List<Content> contentList = navigator.getContentsByLocalParentId(String.valueOf(space.getLocalSpaceId()));

            for (int i1 = 0; i1 < contentList.size(); i1++)
            {
                // Only contents marked "inProgress" are transfers currently running. Those just
                // dequeued above were "waiting" and are no longer touched.
                if(contentList.get(i1).getContentStatus().trim().equals("inProgress"))
                {
                    // A value of "Download" in this field is taken to mean the running transfer is
                    // a download; anything else is handled as an upload.
                    if(contentList.get(i1).getFullscreen().equals("Download"))
                    {

                        LOG.debug("========================CANCELLING CURRENTLY IN PROGRESS DOWNLOAD==================");
                        fm.pauseDownload(contentList.get(i1).getLocalContentId());
                        navigator.updateContentStatusWithLocalID(contentList.get(i1).getLocalContentId(),"false");
                        // Partial files sit under the user's folder, named content name + local
                        // id. Name "Intro" and id 12 give "Intro12unzipped/" and "Intro12.zip".
                        // Both are deleted if present.
                        String unzippedContent = Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName())
                                .concat("/").concat(contentList.get(i1).getName()).concat(String.valueOf(contentList.get(i1).getLocalContentId())).concat("unzipped/");

                        String zippedContent = Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName())
                                .concat("/").concat(contentList.get(i1).getName()).concat(String.valueOf(contentList.get(i1).getLocalContentId())).concat(".zip");

                        if(new File(zippedContent).exists())
                            fm.deleteCertainFile(zippedContent);

                        if(new File(unzippedContent).exists())
                            fm.deleteRecursive(new File(unzippedContent));
                    } else
                    {
                        LOG.debug("========================CANCELLING CURRENTLY IN PROGRESS UPLOAD==================");

                        // A cancelled upload is rolled back: the server is asked to delete the
                        // partial content, and the server id and last chunk are cleared. The
                        // status "true" then makes the content local-only again, so
                        // syncSpaceContent would publish it afresh.
                        fm.pauseUpload(contentList.get(i1).getLocalContentId());

                        Task t = new Task();
                        t.setContentID(contentList.get(i1).getServerContentID());
                        t.setSpaceID(space.getServerSpaceId());
                        t.setType("DeleteContent");
                        t.setPriority(String.valueOf(System.currentTimeMillis()));

                        if (ExecuteBind.mBoundService != null)
                            ExecuteBind.mBoundService.addTask(t);

                        navigator.updateServerContentIdByLocalId(contentList.get(i1).getLocalContentId() , "");
                        navigator.updateContentStatusWithLocalID(contentList.get(i1).getLocalContentId(),"true");
                        navigator.updateContentLastChunck(contentList.get(i1).getLocalContentId() , "");
                    }
                }
            }

            // Status 2 is cleared in the database and on the passed object, so later calls see the
            // space as idle.
            if(space.getSpaceStatus() == 2) {
                navigator.updateSpaceStatusByLocalID(space.getLocalSpaceId(), 0);
                space.setSpaceStatus(0);
            }

            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
        }
    }
}
