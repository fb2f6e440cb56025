/*
 * Acts as the shared entry point the rest of the app calls for local data and background work. It
 * forwards space, content, relation, annotation, favourite, message-thread, user and announcement
 * operations to the content, annotations and favourites repositories. It also turns higher-level
 * actions (open, publish, delete, roll back, sync) into ordered sequences of those repository
 * calls. Network work either runs inline through ServerRequests (update checks, favourite sync,
 * thumbnail upload) or is queued as Task objects on the services held by ExecuteBind, and it is
 * skipped silently when a service is not bound. Several methods share rules: the current user
 * comes from BuddyPreferences, content opens only when its status string is "true", and files are
 * deleted only when no remaining content row points at the same path.
 */
package com.CalviTia.Navigator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.CalviTia.DAL.AnnotationsRepository;
import com.CalviTia.DAL.ContentRepository;
import com.CalviTia.DAL.FavoritesRepository;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Announcement;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.MessageThread;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Entities.User;
import com.CalviTia.Factories.ActivityFactory;
import com.CalviTia.Managers.CommandsManager;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.OutlineActivityData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from getInstance because the constructor is private, so every caller shares
 * one set of repository handles and one stored context.
 */
public class Navigator {
	/**
	 * Set on the first getInstance call and never reset in this class, so the first instance is
	 * reused for as long as the class stays loaded.
	 */
	private static Navigator sharedInstance = null;

	final Logger LOG = LoggerFactory.getLogger(Navigator.class);

	ContentRepository contentRepository;
	AnnotationsRepository annotsRepo;
	FavoritesRepository favsRepo;
	/**
	 * fm is given this Navigator as well as the context. deleteContentFromBuddy and
	 * rollBackPreviouselyDownloadedContent use it to remove content folders and thumbnails.
	 */
	FileManager fm;
	/**
	 * Used to build ServerRequests, to send the updateUI broadcasts in publishContent and to read
	 * the app-name string used in thumbnail paths.
	 */
	Context ctx;
	ActivityFactory factory;
	DeviceUuidFactory uid;

	/**
	 * The three repositories are obtained through their own getInstance methods, while
	 * ActivityFactory and DeviceUuidFactory are new objects created for this Navigator.
	 */
	private Navigator(Context context) {
		LOG.debug("Navigator Constructor");
		this.ctx = context;
		String dbIdentifier = "";
		contentRepository = ContentRepository.getInstance(context,
				dbIdentifier); // call DB constructor
		annotsRepo = AnnotationsRepository.getInstance(context);
		favsRepo = FavoritesRepository.getInstance(context);
		fm = FileManager.getInstance(this,context);
		factory = new ActivityFactory(context);
		uid = new DeviceUuidFactory(context);
	}

	/**
	 * The first call builds the instance with the context it receives. Every later call returns
	 * that same instance, so the context argument on later calls has no effect.
	 */
	public static Navigator getInstance(Context context) { // this method returns
															// an object from
															// this class
		// in case there is no object created for this class; create a new one
		// otherwise return the existing object
		if (sharedInstance == null)
			sharedInstance = new Navigator(context);
		return sharedInstance;
	}

	/**
	 * Annotations are keyed by the content's local ID in string form; deleteContentFromBuddy and
	 * the rollback pass String.valueOf(getLocalContentId()).
	 */
	public void deleteAnnotationsForContent(String contentID) {
		LOG.trace(String.format(
				"deleteAnnotationsForContent(String) started, contentID: %s",
				contentID));
		annotsRepo.deleteAnnotationsForContent(contentID);
	}

	/**
	 * The null check only guards the trace log; the annotation is handed to the repository as
	 * given.
	 */
	public void updateAnnotationByID(String id, AnnotationEntity annot) {
		if (annot != null) {
			LOG.trace(String.format(
					"updateAnnotationByID started, annotationID: %s, annotation: %s",
					id, annot.toString()));
		}
		annotsRepo.updateAnnotationByID(id, annot);
	}

	/**
	 * Returns the repository's long result for the insert. addAnnotations calls the repository
	 * directly and does not collect these results.
	 */
	public long addAnnotation(AnnotationEntity annot) {
		if (annot != null) {
			LOG.trace(String.format("started, annot: %s", annot.toString()));
		}
		return annotsRepo.addAnnotation(annot);
	}

	/**
	 * Favourite annotations live in a separate store from annotsRepo. Deleting here leaves the
	 * ordinary annotation rows alone, and the reverse holds for deleteAnnotationsForContent.
	 */
	public void deleteFavAnnotationsForContent(String contentID) {
		LOG.trace(String.format(
				"deleteFavAnnotationsForContent started, contentID: %s",
				contentID));
		favsRepo.deleteFavAnnotationsForContent(contentID);
	}

	public void updateAnnotationVisiblityStatus(String id, String visiblity) {
		LOG.trace(String
				.format("updateAnnotationVisiblityStatus started, annotationID: %s, visiblity: %s",
						id, visiblity));
		annotsRepo.updateAnnotationVisiblityStatus(id, visiblity);
	}

	/**
	 * Favourites can be removed by server ID or by local ID. These match the two lookups
	 * addAnnotationtoFavs uses for shared and own annotations.
	 */
	public void deleteAnnotationFromFavsByServerID(String serverID) {
		LOG.trace(String.format("started, serverID: %s", serverID));
		favsRepo.deleteAnnotationFromFavsByServerID(serverID);
	}

	public void deleteAnnotationFromFavsByLocalID(String localID) {
		LOG.trace(String.format(
				"deleteAnnotationFromFavsByLocalID started, localID: %s",
				localID));
		favsRepo.deleteAnnotationFromFavsByLocalID(localID);
	}

	public AnnotationEntity getAnnotationByID(String id) {
		LOG.trace(String.format("getAnnotationByID started, id: %s", id));
		AnnotationEntity annotation = annotsRepo.getAnnotByID(id);
		return annotation;
	}

	public AnnotationEntity getAnnotationByServerID(String serverId) {
		LOG.trace(String.format("getAnnotationByServerID started, id: %s",
				serverId));
		AnnotationEntity annotation = annotsRepo.getAnnotByServerID(serverId);
		return annotation;
	}

	/**
	 * Filters by content, page and the current user, whose ID from BuddyPreferences is trimmed
	 * first. The returned list must be non-null because its size is logged before it is returned.
	 */
	public List<AnnotationEntity> getAnnotationByPageNum(String contentID,
			String pageNum) {
		LOG.trace(String.format(
				"getAnnotationByPageNum started, contentID: %s, pageNum: %s",
				contentID, pageNum));
		List<AnnotationEntity> annotations = annotsRepo.getAnnotsByPageNum(
				contentID, pageNum, BuddyPreferences.getUserID().trim());
		LOG.debug("annotations sizee " + annotations.size());
		return annotations;
	}

	/**
	 * No user ID is passed, unlike getAnnotationByContentIDForUser, so annotations stored for the
	 * content are not narrowed to the current user.
	 */
	public List<AnnotationEntity> getAnnotationByContentID(String contentID) {
		LOG.trace(String.format(
				"getAnnotationByContentID started, contentID: %s", contentID));
		List<AnnotationEntity> annotations = annotsRepo
				.getAnnotsByContentID(contentID);
		return annotations;
	}

	/**
	 * get annotations for the current user for specific content
	 * 
	 * @param contentID
	 * @return
	 */
	public List<AnnotationEntity> getAnnotationByContentIDForUser(
			String contentID) {
		// Same content query as getAnnotationByContentID, narrowed to the trimmed current user ID.
		LOG.trace(String.format(
				"getAnnotationByContentIDForUser started, contentID: %s",
				contentID));
		List<AnnotationEntity> annotations = annotsRepo
				.getAnnotsByContentIDForUser(contentID, BuddyPreferences
						.getUserID().trim());
		return annotations;
	}

	public List<AnnotationEntity> getAnnotationByContentIDForUserByType(
			String contentID, String type) {
		// Adds a type filter on top of the per-user filter; the log line records only the content
		// ID, not the type.
		LOG.trace(String.format(
				"getAnnotsByContentIDForUserByType started, contentID: %s",
				contentID));
		List<AnnotationEntity> annotations = annotsRepo
				.getAnnotsByContentIDForUserByType(contentID, BuddyPreferences
						.getUserID().trim(), type);
		return annotations;
	}

	public List<AnnotationEntity> getAnnotationByType(String contentID,
			String type) {
		// Type filter without a user filter, in contrast to getAnnotationByContentIDForUserByType.
		LOG.trace(String.format(
				"getAnnotationByType started, contentID: %s, type: %s",
				contentID, type));
		List<AnnotationEntity> annotations = annotsRepo.getAnnotsByType(
				contentID, type);
		return annotations;
	}

	public void updateAnnotationVisiblityStatusForContent(String contentID,
			String visiblity) {
		// Sets one visibility value for the content as a whole, where
		// updateAnnotationVisiblityStatus targets a single annotation ID.
		LOG.trace(String.format(
				"started, contentID: %s, visiblity: %s", contentID, visiblity));
		annotsRepo.updateAnnotationVisiblityStatusForContent(contentID,
				visiblity);
	}

	/**
	 * Returns the single entity the repository finds for that page, not a list.
	 */
	public AnnotationEntity getBookMarkOnPage(String contentID, String pageNum) {
		LOG.trace(String.format(
				"started, contentID: %s, pageNum: %s", contentID,pageNum));
		return annotsRepo.getBookMarksOnPage(contentID, pageNum);
	}
	/**
	 * Reads from the favourites store, so results reflect what addAnnotationtoFavs and
	 * downloadFavAnnotsForConetnt stored, not the annotations table.
	 */
	public List<AnnotationEntity> getAllAnnotationsFromFavsForContent(
			String contentID) {
		LOG.trace(String
				.format("getAllAnnotationsFromFavsForContent started, contentID: %s",
						contentID));
		return favsRepo.getAnnotsByContentID(contentID);
	}

	/**
	 * Returns null when content is null or its trimmed status is anything but "true", for example
	 * "false" after a rollback or "waiting" while publishing. Otherwise the new-content flag is
	 * cleared before the viewer intent is built, and -1 fills the last factory argument.
	 */
	public Intent openContentWithID(Content content, String parentSpaceID) {
		if (content != null) {
			LOG.trace(String.format(
					"openContentWithID started, parentSpaceID: %s, content: %s",
					parentSpaceID, content.toString()));

			LOG.debug(String.format("contentstatus: %s", content.getContentStatus().trim()));
		}
		Intent intent = null;
		if (content != null && content.getContentStatus().trim().equals("true")) {

			// The flag is written before the intent is returned, so the content stops showing as
			// new even if the caller never starts the activity.
			if (content.getIsNewContent().trim().equals("true")) {
				LOG.trace(String.format("new content"));
				// update new content flag
				contentRepository.updateIsNewContentByLocalID(
						content.getLocalContentId(), "false");
			}
			// open content in full screen
			intent = factory.createIntent(content, parentSpaceID, null, false,-1);
		}

		return intent;
	}
	/**
	 * open content from feeds, optionally targeting an annotation and comments
	 * @param content
	 * @param parentSpaceID
	 * @param annotationServerId
	 * @param commentsMode
	 * @return
	 */
	public Intent openContentWithIDFromFeeds(Content content, String parentSpaceID,String annotationServerId,boolean commentsMode) {
		// Uses the same status and new-flag handling as openContentWithID. It also passes the
		// annotation server ID and commentsMode on to the factory, with -1 in the last slot. A
		// null content returns null without logging.
		if (content != null) {
			LOG.trace(String
					.format("openContentWithIDFromFeeds started, parentSpaceID: %s, content: %s",
							parentSpaceID, content.toString()));

			LOG.debug(String.format("contentstatus: %s", content
					.getContentStatus().trim()));
			Intent intent = null;
			if (content.getContentStatus().trim().equals("true")) {

				if (content.getIsNewContent().trim().equals("true")) {
					LOG.trace(String.format("new content"));
					// update new content flag
					contentRepository.updateIsNewContentByLocalID(
							content.getLocalContentId(), "false");
				}
				// open content in full screen
				intent = factory.createIntent(content, parentSpaceID,annotationServerId,commentsMode,-1);
			}

			return intent;
		} else {
			return null;
		}
	}

	public Intent openContentOnPage(Content content, String parentSpaceID,
			int page) {
		// Passes page in the last factory argument where the other open methods pass -1, with no
		// annotation ID and commentsMode false. Null or non-"true" content still yields null.
		if (content != null) {
			LOG.trace(String
					.format("openContentOnPage started, parentSpaceID: %s, content: %s , page: %d",
							parentSpaceID, content.toString(), page));

			LOG.debug(String.format("contentstatus: %s", content
					.getContentStatus().trim()));
		}
		Intent intent = null;
		if (content != null && content.getContentStatus().trim().equals("true")) {

			if (content.getIsNewContent().trim().equals("true")) {
				LOG.trace(String.format("new content"));
				// update new content flag
				contentRepository.updateIsNewContentByLocalID(
						content.getLocalContentId(), "false");
			}
			// open content in full screen
			intent = factory.createIntent(content, parentSpaceID, null, false,page);
		}

		return intent;
	}

	/**
	 * Returns the repository's long result for the insert; the null check only covers logging.
	 */
	public long saveContent(Content content) {
		if (content != null) {
			LOG.trace(String.format("started, content: %s", content.toString()));
		}
		return contentRepository.addContent(content);

	}

	/**
	 * The status values this class writes are "true", "false" and "waiting". The open methods
	 * treat only "true" as openable.
	 */
	public void updateContentStatusWithLocalID(int localContentID,
			String contentStatus) {
		LOG.trace(String.format(
				"started, localContentID: %d, contentStatus: %s",
				localContentID, contentStatus));
		contentRepository.updateContentStatusWithLocalID(localContentID,
				contentStatus);
	}

	public void updateSpaceContentIdWithLocalID(int localContentID,
			String spaceContentId) {
		LOG.trace(String
				.format("updateSpaceContentIdWithLocalID started, localContentID: %d, spaceContentId: %s",
						localContentID, spaceContentId));
		contentRepository.updateSpaceContentIDByLocalId(localContentID,
				spaceContentId);
	}

	/**
	 * Stores the count as given on the row with this local ID; no arithmetic is done here, so
	 * callers pass the final total.
	 */
	public void updateSpaceCommentsNumber(int localContentID, int commentsCount) {
		LOG.trace(String
				.format("updateSpaceCommentsNumber started, localContentID: %d, commentsCount: %d",
						localContentID, commentsCount));
		contentRepository.updateSpaceCommentsNoByLocalId(localContentID,
				commentsCount);
	}

	public void updateSpaceContentsNumber(int localContentID, int contentsCount) {
		LOG.trace(String
				.format("updateSpaceContentsNumber started, localContentID: %d, contentsCount: %d",
						localContentID, contentsCount));
		contentRepository.updateSpaceContentsNoByLocalId(localContentID,
				contentsCount);
	}

	public void updateSpaceQuizsNumber(int localContentID, int quizsCount) {
		LOG.trace(String
				.format("updateSpaceQuizsNumber started, localContentID: %d, quizsCount: %d",
						localContentID, quizsCount));
		contentRepository
				.updateSpaceQuizsNoByLocalId(localContentID, quizsCount);
	}

	public void updateSpaceAnnouncementsNumber(int localContentID,
			int announcementsCount) {
		LOG.trace(String
				.format("updateSpaceAnnouncementsNumber started, localContentID: %d, announcementsCount: %d",
						localContentID, announcementsCount));
		contentRepository.updateSpaceAnnouncementsNoByLocalId(localContentID,
				announcementsCount);
	}

	/**
	 * Clears only the content store. Annotations and favourites are cleared separately by
	 * deleteAnnotsDatabase and deleteFavsDatabase, so all three are needed for a full wipe.
	 */
	public void deleteContentDatabase() {
		LOG.trace(String.format("started, delete all content"));
		contentRepository.deleteAll();
	}

	public void deleteAnnotsDatabase() {
		LOG.trace(String.format("started, delete all annotations"));
		annotsRepo.deleteAll();
	}

	public void deleteFavsDatabase() {
		LOG.trace(String.format("started, delete all favorites"));
		favsRepo.deleteAll();
	}

	/**
	 * Returns the repository's long result for the new space row.
	 */
	public long addSpace(Space space) {
		if (space != null) {
			LOG.trace(String.format("addSpace started, space: %s",
					space.toString()));
		}
		return contentRepository.addSpace(space);

	}

	/**
	 * Deletes by server space ID; deleteSpaceByLocalId is the variant for rows keyed by local ID.
	 */
	public void deleteSpace(String spaceId) {
		LOG.trace(String.format("started, spaceId: %s", spaceId));
		contentRepository.deleteSpace(spaceId);
	}

	public void deleteSpaceByLocalId(int localSpaceId) {
		LOG.trace(String.format("started, localSpaceId: %d", localSpaceId));
		contentRepository.deleteSpaceByLocalId(localSpaceId);
	}

	/**
	 * The move variants differ only in which IDs are server or local, and each returns the
	 * repository's int result unchanged.
	 */
	public int moveSpace(String spaceId, String parentSpaceId) {
		LOG.trace(String.format("started, spaceId: %s, parentSpaceId: %s",
				spaceId, parentSpaceId));
		return contentRepository.moveSpace(spaceId, parentSpaceId);
	}

	public int moveSpaceByLocalId(int localSpaceId, String parentSpaceId) {
		LOG.trace(String.format(
				"started, localSpaceId: %d, parentSpaceId: %s", localSpaceId,
				parentSpaceId));
		return contentRepository.moveSpaceByLocalID(localSpaceId, parentSpaceId);
	}

	public int moveSpaceByLocalIdAndLocalParent(int localSpaceId,
			String localParentSpaceId) {
		LOG.trace(String.format(
				"started, localSpaceId: %d, localParentSpaceId: %s",
				localSpaceId, localParentSpaceId));
		return contentRepository.moveSpaceByLocalIdAndLocalParent(localSpaceId,
				localParentSpaceId);
	}

	/**
	 * The argument order flips, because addRelations takes the space ID first. Both strings go
	 * through Integer.parseInt, so "12" for content and "3" for space become addRelations(3, 12),
	 * and a non-numeric or empty value throws NumberFormatException.
	 */
	public void saveRelationsByLocalIDs(String localContentID,
			String localSpaceID) {
		LOG.trace(String
				.format("started, localContentID: %s, localSpaceID: %s",
						localContentID, localSpaceID));
		contentRepository.addRelations(Integer.parseInt(localSpaceID),
				Integer.parseInt(localContentID));
	}

	/**
	 * getContentByServerIDAndLocalSpaceId
	 * 
	 * @param contenSererId
	 * @param localSpaceId
	 * @return
	 */
	public Content getContentByServerIDAndLocalSpaceId(String contenSererId,
			int localSpaceId) {
		
		// The local space ID arrives as an int and is passed to the repository as its decimal
		// string, so 5 becomes "5".
		LOG.trace(String
				.format("getContentByServerIDAndLocalSpaceId started, content serverid: %s , and localSpaceId: %d",
						contenSererId, localSpaceId));
		Content content = contentRepository.getContentByServerIDAndLocalSpaceId(
				contenSererId, String.valueOf(localSpaceId));
		return content;
	}

	/**
	 * getContentByServerSpaceContentId
	 * 
	 * @param serverSpaceContentId
	 * @return
	 */
	public Content getContentByServerSpaceContentId(
			String serverSpaceContentId) {
		LOG.trace(String
				.format("getContentByServerSpaceContentId started,  serverSpaceContentId: %s",
						 serverSpaceContentId));
		Content content = contentRepository
				.getContentByServerSpaceContentId(serverSpaceContentId);
		return content;
	}

	/**
	 * getContentByLocalID
	 * 
	 * @param localId
	 */

	public Content getContentByLocalID(int localId) {
		// Logged at info level, unlike most lookups here. syncContentAnnotationsAfterPublish,
		// syncContentFavAndLabel, syncContentLabel and extractAndUploadContnetThumbnail all load
		// their content row through it.
		LOG.info(String.format("getContentByLocalID started, localId: %d", localId));
		return contentRepository.getContentByLocalID(localId);
	}

	/**
	 * getSpaceByServerID
	 * 
	 * @param id
	 *            spaceServerID
	 */

	public Space getSpaceByServerID(String id) {
		// Looks up by server space ID; getSpaceByLocalID covers the local key.
		LOG.trace(String.format("getSpaceByServerID started, id: %s", id));
		Space space = contentRepository.getSpaceByServerId(id);
		return space;
	}

	/**
	 * getSpaceByLocalID
	 * 
	 * @param localId
	 *            spaceLocalID
	 */

	public Space getSpaceByLocalID(int localId) {
		LOG.trace(String.format("getSpaceByLocalID started, localId: %d",
				localId));
		Space space = contentRepository.getSpaceByLocalId(localId);
		return space;
	}

	/**
	 * getSpacesByParentId
	 * 
	 * @param parentSpaceId
	 *            parentSpaceId
	 */
	public List<Space> getSpacesByParentId(String parentSpaceId) {
		LOG.trace(String.format("getSpacesByParentId started, parentSpaceId: %s", parentSpaceId));
		List<Space> spaces = contentRepository.getSpacesByParentId(parentSpaceId);
		return spaces;
	}
	/**
	 * getSpacesByLocalParentId
	 * 
	 * @param localParentSpaceId
	 */
	public List<Space> getSpacesByLocalParentId(String localParentSpaceId) {
		LOG.trace(String.format("getSpacesByLocalParentId started, localParentSpaceId: %s", localParentSpaceId));
		List<Space> spaces = contentRepository.getSpacesByLocalParentId(localParentSpaceId);
		// Each non-null entry is logged. Null entries stay in the returned list rather than being
		// removed.
		for (int i = 0; i < spaces.size(); i++) {
			if (spaces.get(i) != null) {
				LOG.debug(String.format("Space: %s", spaces.get(i).toString()));
			}
		}
		return spaces;
	}
	
	/**
	 * getOwnerSpaces
	 */
	public List<Space> getOwnerSpaces() {
		// Owner, collaborator and favourite space lists each come from their own repository query,
		// with no filtering done here.
		LOG.info("getting owner spaces");
		List<Space> spaces = contentRepository.getOwnerSpaces();
		return spaces;
	}
	
	/**
	 * getCollaboratorSpaces
	 */
	public List<Space> getCollaboratorSpaces() {
		LOG.info("getting collaborator spaces");
		List<Space> spaces = contentRepository.getCollaboratorSpaces();
		return spaces;
	}
	/**
	 * getFavoriteSpaces
	 */
	public List<Space> getFavoriteSpaces() {
		LOG.info("getting favorite spaces");
		
		List<Space> spaces = contentRepository.getFavoriteSpaces();
		return spaces;
	}
	/**
	 * getFavoriteContents
	 * @param localparentSpaceId
	 * @return the favorite contents of that space
	 */
	public List<Content> getFavoriteContents(String localparentSpaceId) {
		LOG.info("getting favorite contents");		
		List<Content> contents = new ArrayList<Content>();
		// Loads every content row under the local parent space and keeps those whose isFavorite is
		// true. The filter runs in memory, so an empty or unmatched space yields a new empty list,
		// and the repository list must be non-null.
		for (Content content : contentRepository.getContentByLocalParentSpaceID(localparentSpaceId))
			if (content.isFavorite())
				contents.add(content);
		return contents;
	}
	/**
	 * getContentsByParentId
	 * 
	 * @param parentSpaceId
	 */
	public List<Content> getContentsByParentId(String parentSpaceId) {
		LOG.trace(String.format("started, parentContentId: %s", parentSpaceId));
		// Keyed by the server parent space ID; getContentsByLocalParentId is the local-key
		// variant.
		List<Content> contents = contentRepository.getContentByParentSpaceID(parentSpaceId);
		return contents;
	}
	/**
	 * getContentsByLocalParentId
	 * @param localparentSpaceId
	 */
	public List<Content> getContentsByLocalParentId(String localparentSpaceId) {
		LOG.trace(String.format("getContentsByLocalParentId started, localparentSpaceId: %s", localparentSpaceId));
		List<Content> contents = contentRepository.getContentByLocalParentSpaceID(localparentSpaceId);
		return contents;
	}
	/**
	 * updateSpaceTimeStamp
	 * @param spaceID
	 * @param spaceTimeStamp
	 */
	public void updateSpaceTimeStamp(String spaceID, String spaceTimeStamp) {
		// Updates by server space ID, while updateSpaceTimeStampByLocalId updates the row matched
		// by its local ID.
		LOG.trace(String.format("started, spaceID: %s,spaceTimeStamp %s",
				spaceID, spaceTimeStamp));
		contentRepository.updateSpaceTimeStamp(spaceID, spaceTimeStamp);
	}
	/**
	 * updateSpaceTimeStampByLocalId
	 * 
	 * @param localSpaceID
	 * @param spaceTimeStamp
	 */

	public void updateSpaceTimeStampByLocalId(int localSpaceID,
			String spaceTimeStamp) {
		LOG.trace(String.format(
				"started, localSpaceID: %d, spaceTimeStamp: %s", localSpaceID,
				spaceTimeStamp));
		contentRepository.updateSpaceTimeStampByLocalID(localSpaceID,
				spaceTimeStamp);
	}

	/**
	 * updateContentTimeStampByLocalId
	 * 
	 * @param localContentID
	 * @param contentTimeStamp
	 */
	public void updateContentTimeStampByLocalId(int localContentID,
			String contentTimeStamp) {
		LOG.trace(String.format(
				"started, localContentID: %d, contentTimeStamp: %s",
				localContentID, contentTimeStamp));
		contentRepository.updateContentTimeStampByLocalID(localContentID,
				contentTimeStamp);
	}

	public boolean checkSpaceUpdates(String serverSpaceID,
			String spaceTimeStamp) {
		LOG.trace(String
				.format("checkSpaceUpdates started, serverSpaceID: %s, spaceTimeStamp: %s",
						serverSpaceID, spaceTimeStamp));
		// Stays false for every response filtered out below, including a null result.
		boolean taskDone = false;
		ServerRequests sr = new ServerRequests(ctx);
		String s;
		// Newlines are removed only when they remain after trimming. "12345\n" trims to "12345",
		// which has no newline, so the string is sent unchanged with its trailing newline, while
		// "123\n45" becomes "12345".
		if (spaceTimeStamp.trim().contains("\n"))
			s = spaceTimeStamp.replace("\n", "");
		else
			s = spaceTimeStamp;
		// Here the user ID is sent untrimmed, unlike the annotation queries above, which trim it.
		String result = sr.checkSpaceUpdates(BuddyPreferences.getUserID(),
				serverSpaceID, s);
		// Logged at error level for every response, whether or not it carries commands.
		LOG.error("task checkSpaceUpdates result : " + result);
		// empty, "null" and the status codes 20 and 2 carry no commands
		if (result != null && !result.isEmpty() && !result.trim().equals("\"\"")
				&& !result.trim().equals("null")
				&& !result.trim().equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))
				&& !result.trim().equals(String.valueOf("2"))) {
			// taskDone only reports that the response passed the filter and was handed to
			// CommandsManager. It says nothing about whether those commands succeeded.
			taskDone = true;
			// A new CommandsManager is built for each response and given this Navigator and the
			// server space ID.
			CommandsManager cmdMng = new CommandsManager(this, serverSpaceID);
			cmdMng.manageCommands(result);
		}

		return taskDone;
	}

	/**
	 * delete Content
	 * 
	 * @param localContentID
	 */

	public void deleteContentByLocalId(int localContentID) {
		// Removes only the content row. Relations, annotations, favourites and files are handled
		// by deleteContentFromBuddy, which calls this as one of its steps.
		LOG.trace(String.format("started, localContentID: %d", localContentID));
		contentRepository.deleteContentByLocalId(localContentID);
	}

	/**
	 * get all Spaces
	 */
	public ArrayList<Space> getAllSpaces() {
		LOG.trace(String.format("started, getting all spaces"));
		return contentRepository.getAllSpaces();
	}

	/**
	 * move Content
	 */

	public int moveContentByLocalID(int contentID, int newSpaceID) {
		// Both IDs are local; returns the repository's int result.
		LOG.trace(String.format("started, contentID: %d, newSpaceID: %d",
				contentID, newSpaceID));
		return contentRepository.moveContentByLocalID(contentID, newSpaceID);
	}

	/**
	 * Removes space relations by content; deleteRelationBySpaceId removes them by space.
	 */
	public void deleteRelationByContentId(int localcontentID) {
		LOG.trace(String
				.format("started, localcontentID: %d", localcontentID));
		contentRepository.deleteRelationByContentId(localcontentID);
	}

	public void deleteRelationBySpaceId(int localspaceID) {
		LOG.trace(String.format("started, localspaceID: %d", localspaceID));
		contentRepository.deleteRelationBySpaceId(localspaceID);
	}

	/**
	 * get Annotations by contentID
	 * 
	 * @param contentId
	 */
	public List<AnnotationEntity> getAnnotationsByContentID(String contentId) {
		// Same unfiltered query as getAnnotationByContentID, except the size is logged, so a null
		// list throws here.
		LOG.trace(String.format(
				"getAnnotationsByContentID started, contentId: %s", contentId));
		List<AnnotationEntity> annotations = annotsRepo
				.getAnnotsByContentID(contentId);
		LOG.debug(String.format("annotations size: %d", annotations.size()));
		return annotations;
	}

	/**
	 * add a list of annotations to db
	 */
	public void addAnnotations(ArrayList<AnnotationEntity> annotations) {
		// Rows are inserted one at a time and the per-row results are dropped. An empty list logs
		// size 0 and inserts nothing, and a null list throws at the size call.
		LOG.trace(String
				.format("started, annotations size: %d", annotations.size()));
		for (int i = 0; i < annotations.size(); i++) {
			annotsRepo.addAnnotation(annotations.get(i));
		}
	}

	/**
	 * udate annotation with its server/remote/unique ID
	 */
	public void updateAnnotation(String id, String uniqueID, String date) {
		// The server ID is written to both the annotations store and the favourites store, so the
		// favourites copy gets the same server ID as the annotation. The date is then updated in
		// the annotations store only.
		LOG.trace(String
				.format("updateAnnotation started, id: %s, uniqueID: %s, date: %s",
						id, uniqueID, date));
		annotsRepo.updateAnnotationServerID(id, uniqueID);
		favsRepo.updateAnnotationFavServerID(id, uniqueID);
		annotsRepo.updateAnnotationsDate(id, date);
	}
	/**
	 * downloadAnnotationsforContent
	 * @param contnetID
	 * @param localSpaceId
	 */
	public void downloadAnnotationsforContent(String contnetID,
			String localSpaceId) {
		LOG.trace(String.format(
				"downloadAnnotationsforContent started, contnetID: %s",
				contnetID));	
		// contnetID is a server content ID here. It is paired with the local space ID to find the
		// row, and the row's local ID is then used for the annotation lookup. The row must exist,
		// because getApplicationType is called on it directly.
		Content content = contentRepository
				.getContentByServerIDAndLocalSpaceId(contnetID,localSpaceId);	

		// The test is a lower-cased substring match, so "application/pdf" or "Video/mp4" qualify.
		// Other types never queue a download.
		if (content.getApplicationType().toLowerCase().trim().contains("pdf")
				|| content.getApplicationType().toLowerCase().trim()
						.contains("image")
				|| content.getApplicationType().toLowerCase().trim()
						.contains("video")
				|| content.getApplicationType().toLowerCase().trim()
						.contains("audio")||content.getApplicationType().toLowerCase().trim()
						.contains("assignment")) {

			List<AnnotationEntity> annotations = annotsRepo
					.getAnnotsByContentID(String.valueOf(content.getLocalContentId()));

			// A task is queued only when no annotations are stored locally, so content that
			// already has annotations is not fetched again. The task carries the server content
			// ID, the local space ID and the current time in milliseconds as priority. If the
			// service is unbound, nothing is queued and nothing is reported.
			if (annotations.size() == 0) {
				Task task = new Task();
				task.setType("downloadAnnots");
				task.setContentID(contnetID);
				task.setSpaceID(localSpaceId);
				task.setPriority(String.valueOf(System.currentTimeMillis()));
				if (ExecuteBind.mBoundService != null)
					ExecuteBind.mBoundService.addTask(task);
			} else {
				LOG.debug("content has annotations");
			}
		}

	}

	/**
	 * deleteAnnotFromDB
	 */
	public void deleteAnnotFromDB(String annotationID) {
		LOG.trace(String.format("started, annotationID: %s", annotationID));
		// The ID is trimmed before the delete, so " 42 " removes the same row as "42"; a null ID
		// throws.
		annotsRepo.deleteAnnotationByID(annotationID.trim());
	}

	/**
	 * getSpaceByName
	 */

	public Space getSpaceByName(String spaceName) {
		LOG.trace(String.format("started, spaceName: %s", spaceName));
		// Returns the single space the repository matches by name.
		return contentRepository.getSpaceByName(spaceName);
	}

	/**
	 * updateServerSpaceIdByLocalId
	 */
	public void updateServerSpaceIdByLocalId(int localSpaceID, String serverId) {
		LOG.trace(String.format(
				"started, localSpaceID: %d, serverId: %s", localSpaceID,
				serverId));
		contentRepository.updateServerSpaceIdByLocalId(localSpaceID, serverId);
	}

	/**
	 * updateSpaceNameByLocalID
	 */

	public int updateSpaceNameByLocalID(int spaceID, String newSpaceName) {
		LOG.trace(String.format(
				"started, spaceID: %d, newSpaceName: %s", spaceID,
				newSpaceName));
		return contentRepository.updateSpaceNameByLocalID(spaceID, newSpaceName);
	}

	public int updateSpaceNameByServerID(String spaceID, String newSpaceName) {
		LOG.trace(String.format(
				"started, spaceID: %s, newSpaceName: %s", spaceID,
				newSpaceName));
		return contentRepository.updateSpaceNameByServerID(spaceID, newSpaceName);
	}

	public int updateSpaceObjByLocalID(int spaceID, String spaceObj) {
		LOG.trace(String.format(
				"updateSpaceObjByLocalID started, spaceID: %d, spaceObj: %s",
				spaceID, spaceObj));

		return contentRepository.updateSpaceObjByLocalID(spaceID, spaceObj);
	}

	public int updateSpaceLabelByLocalID(int spaceID, String label) {

		LOG.trace(String.format(
				"updateSpaceLabelByLocalID started, spaceID: %d, label: %s",
				spaceID, label));
		return contentRepository.updateSpaceLabelByLocalID(spaceID, label);
	}

	public int updateSpaceTypeByLocalID(int spaceID, int type) {

		LOG.trace(String.format(
				"updateSpaceTypeByLocalID started, spaceID: %d, type: %d",
				spaceID, type));
		return contentRepository.updateSpaceTypeByLocalID(spaceID, type);
	}

	public int updateSpaceUUIDByLocalID(int spaceID, String uuid) {

		LOG.trace(String.format(
				"updateSpaceUUIDByLocalID started, spaceID: %d, uuid: %s",
				spaceID, uuid));
		return contentRepository.updateSpaceUUIDByLocalID(spaceID, uuid);
	}

	public int updateSpaceSizeByLocalID(int spaceID, String size) {
		LOG.trace(String.format(
				"updateSpaceSizeByLocalID started, spaceID: %d, size: %s",
				spaceID, size));
		return contentRepository.updateSpaceSizeByLocalID(spaceID, size);
	}

	public int updateSpaceImageUrlByLocalID(int spaceID, String imgUrl) {

		LOG.trace(String.format(
				"updateSpaceImageUrlByLocalID started, spaceID: %d, imgUrl: %s",
				spaceID, imgUrl));
		return contentRepository.updateSpaceImageUrlByLocalID(spaceID, imgUrl);
	}

	public int updateSpaceDownloadAutomaticallyByLocalID(int spaceID,
			boolean downloadAuto) {
		LOG.trace(String
				.format("updateSpaceDownloadAutomaticallyByLocalID started, spaceID: %d, downloadAuto: %b",
						spaceID, downloadAuto));
		// The boolean is stored as the string "true" or "false" through String.valueOf.
		return contentRepository.updateSpaceDownloadAutomaticallyByLocalID(spaceID,
				String.valueOf(downloadAuto));
	}

	public int updateSpaceEnablePushNotifByLocalID(int spaceID,
			boolean enableNotif) {
		LOG.trace(String
				.format("updateSpaceEnablePushNotif started, spaceID: %d, downloadAuto: %b",
						spaceID, enableNotif));
		// Unlike the download flag, the push setting is passed to the repository as a boolean, and
		// the repository decides how it is stored.
		return contentRepository.updateSpaceEnablePushNotif(spaceID,
				enableNotif);
	}

	public int updateSpaceStatusByLocalID(int spaceID, int status) {
		LOG.trace(String.format(
				"updateSpaceStatusByLocalID started, spaceID: %d, status: %d",
				spaceID, status));
		return contentRepository.updateSpaceStatusByLocalID(spaceID, status);
	}

	public int updateSpaceIsSharedByLocalID(int spaceID, String isShared) {
		LOG.trace(String
				.format("updateSpaceIsSharedByLocalID started, spaceID: %d, isShared: %s",
						spaceID, isShared));
		return contentRepository
				.updateSpaceIsSharedByLocalID(spaceID, isShared);

	}

	public int updateSpaceIsFavoriteByLocalID(int localSpaceId,
			String isFavorite) {
		LOG.trace(String
				.format("updateSpaceIsFavoriteByLocalID started, local spaceID: %d, isFav: %s",
						localSpaceId, isFavorite));
		return contentRepository.updateSpaceIsFavoriteByLocalID(localSpaceId,
				isFavorite);

	}

	public int updateSpaceIsNewByLocalID(int localSpaceId, boolean isNewSpace) {

		LOG.trace(String
				.format("updateSpaceIsNewByLocalID started, local spaceID: %d, isNewSpace: %b",
						localSpaceId, isNewSpace));
		// Stored as "true" or "false", like the download-automatically flag.
		return contentRepository.updateSpaceIsNewByLocalID(localSpaceId,
				String.valueOf(isNewSpace));
	}
	/**
	 * updateDownloadContentByLocalSpaceId
	 * @param localSpaceId
	 * @param downloadContent
	 * @return
	 */
	public int updateDownloadContentByLocalSpaceId(int localSpaceId,
			boolean downloadContent) {
		LOG.trace(String
				.format("updateDownloadContentByLocalSpaceId started, local spaceID: %d, isNewSpace: %b",
						localSpaceId, downloadContent));
		// Returns the repository's int result unchanged.
		int id=contentRepository
				.updateDownloadContentByLocalSpaceId(localSpaceId, downloadContent);
		
		return id;

	}
	/**
	 * updateSpacePermissionByLocalID
	 * @param localSpaceId
	 * @param permission
	 * @return
	 */
	public int updateSpacePermissionByLocalID(int localSpaceId,
			long permission) {
		LOG.trace(String
				.format("updateSpacePermissionByLocalID started, local spaceID: %d, permission: %d",
						localSpaceId, permission));
		// The long permission is stored as its decimal string, so 7L becomes "7".
		return contentRepository.updateSpacePermissionByLocalID(localSpaceId,
				String.valueOf(permission));
	}

	public void updateServerContentIdByLocalId(int localContentID,
			String serverId) {
		LOG.trace(String.format(
				"updateServerContentIdByLocalId started, localContentID: %d, serverId: %s", localContentID,
				serverId));
		contentRepository.updateServerContentIdByLocalId(localContentID,
				serverId);
	}

	public int updateContentLabelByLocalID(int contentId, String label) {
		LOG.trace(String.format(
				"updateContentLabelByLocalID started, contentId: %d, label: %s", contentId,
				label));
		return contentRepository.updateContentLabelWithLocalID(contentId, label);
	}

	public int updateContentIsFavoriteByLocalID(int contentId,
			String isFavorite) {
		LOG.trace(String
				.format("updateContentIsFavoriteByLocalID started, contentId: %d, isFavorite: %s",
						contentId, isFavorite));
		// The flag is passed as a string. getFavoriteContents later reads it back through
		// Content.isFavorite.
		return contentRepository.updateContentIsFavoriteWithLocalID(contentId,
				isFavorite);
	}

	public int updateContentFilePathByLocalId(int contentId, String filePath) {
		LOG.trace(String
				.format("updateContentFilePathByLocalId started, contentId: %d, filePath: %s",
						contentId, filePath));
		return contentRepository.updateContentFilePathByLocalId(contentId,
				filePath);
	}

	public void updateContentAnimationIDByLocalID(int localContentID,
			String animId) {
		LOG.trace(String
				.format("started, localContentID: %d, animId: %s", localContentID, animId));
		contentRepository.updateContentAnimationIDByLocalID(localContentID, animId);
	}
	/**
	 * try to synchronize adding annotation to favorites to server
	 * @param annotID
	 * @return true if added to server
	 */
	public boolean syncFavAnnotWithServer(String annotID) {
		// Calls the server synchronously with no queue. It returns true only when the response is
		// exactly "2" or "5"; any other text, including those values with surrounding whitespace,
		// gives false.
		ServerRequests sr = new ServerRequests(ctx);
		String result = sr.addAnnotationToFavorite(annotID);

		if (result != null && (result.equals("2") || result.equals("5")))
			return true;
		else
		return false;
	}
	
	public boolean addAnnotationtoFavs(AnnotationEntity annot) {
		// annot must be non-null, because it is logged and dereferenced without a check.
		LOG.trace(String.format("addAnnotationtoFavs started, annot: %s", annot.toString()));
		
		boolean done = false;
		// Ownership decides the duplicate check: the current user's own annotations are matched by
		// local ID, and shared ones by server ID. An existing match leaves done false and stores
		// nothing.
		if (annot.getUserID().equals(
				BuddyPreferences.getUserID().trim())) {
			if (favsRepo.getAnnotByID(annot.getId()) == null) {
				favsRepo.addAnnotation(annot);
				done = true;
			} else {
				done = false;
			}
		} else {
			// Annotation is a shared.
			if (favsRepo.getAnnotByServerID(annot.getServerID()) == null) {
				favsRepo.addAnnotation(annot);
				done = true;
			} else {
				done = false;
			}
		}	
		// then add to server
		if(done&&annot.getServerID()!=null){
			LOG.trace("adding annot to favs in server");
			Task task = new Task();
			task.setType("addAnnotToFav");
			task.setContentID(annot.getServerID());
			task.setPriority(String.valueOf(System.currentTimeMillis()));
			if (ExecuteBind.mBoundService != null)
				ExecuteBind.mBoundService.addTask(task);
		}
	return done;
	}

	public boolean checkIfFavAnnot(AnnotationEntity annot) {
		// Returns true when the annotation is not yet in favourites and false when it is. It uses
		// the same ownership split as addAnnotationtoFavs, so it predicts whether that method
		// would add the annotation.
		LOG.trace(String.format("checkIfFavAnnot started, annot: %s", annot.toString()));
		boolean done = false;
		if (annot.getUserID().equals(BuddyPreferences.getUserID().trim())) {
			if (favsRepo.getAnnotByID(annot.getId()) == null) {
				done = true;
			} else {
				done = false;
			}
		} else {
			// Annotation is a shared.
			if (favsRepo.getAnnotByServerID(annot.getServerID()) == null) {
				
				done = true;
			} else {
				done = false;
			}
		}
		LOG.trace(String.format("checkIfFavAnnot ended with result: %b", done));
		return done;
	}
	/**
	 * download Fav Annotation from server
	 * @param contentID
	 * @param localSpaceId
	 */
	public void downloadFavAnnotsForConetnt(String contentID,int localSpaceId) {
		// Fetched synchronously, then each entry is inserted without the lookups
		// addAnnotationtoFavs makes first. The returned list must be non-null because its size is
		// logged.
		ArrayList<AnnotationEntity> annotations = new ServerRequests(ctx)
				.getUserFavoriteAnnotationsOnContent(contentID, "0", "1000",localSpaceId);
		LOG.debug(String.format("FAV Annotations size : %s", annotations.size()));
		for (int i = 0; i < annotations.size(); i++) {
			favsRepo.addAnnotation(annotations.get(i));
		}
	}
	
	/**
	 * delete Annotation from fav in server side.
	 * @param annotID
	 * @return true if it was deleted from server
	 */
	public boolean deleteAnnotFromFavServer(String annotID) {
		ServerRequests sr = new ServerRequests(ctx);
		String result = sr.deleteFavoriteAnnotation(annotID);

		// Only a trimmed "2" counts as deleted, so " 2\n" passes here although
		// syncFavAnnotWithServer would reject it.
		return result != null && result.trim().equals("2");
	}

	public void getAllRelations() {
		LOG.trace(String.format("started"));
		contentRepository.getAllRelations();
	}

	public void updateIsNewContentByLocalId(int localContentID,
			String isNewContent) {
		LOG.trace(String.format(
				"started, localContentID: %d, isNewContent: %s",
				localContentID, isNewContent));
		contentRepository.updateIsNewContentByLocalID(localContentID,
				isNewContent);

	}

	/**
	 * Returns one content row for the status string, not a list.
	 */
	public Content getContentByContentStatus(String contentStatus) {
		LOG.trace(String.format("getContentByContentStatus started, contentStatus: %s,", contentStatus));
		return contentRepository.getContentByContentStatus(contentStatus);

	}

	/**
	 * Serves as the sharing test before file deletion: a non-null result means some row still
	 * points at that path.
	 */
	public Content getContentByFilePath(String filePath) {
		LOG.trace(String.format("getContentByFilePath started, filePath: %s,", filePath));
		return contentRepository.getContentByFilePath(filePath);
	}

	public void updateContentEntryPointByLocalId(int localContentID,
			String entryPoint) {
		LOG.trace(String.format("updateContentEntryPointByLocalId started, localContentID: %d, entryPoint: %s",
				localContentID, entryPoint));
		contentRepository.updateContentEntryPointByLocalID(localContentID,
				entryPoint);
	}

	public void updateContentRatingByLocalID(int localContentID, String rating) {
		LOG.trace(String.format("updateContentRatingByLocalID started, localContentID: %d, rating: %s",
				localContentID, rating));
		contentRepository.updateContentRatingByLocalID(localContentID, rating);
	}
	public void updateContentNameByLocalID(int localContentID, String contentName) {
		LOG.trace(String.format("started, localContentID: %d, entryPoint: %s",
				localContentID, contentName));
		contentRepository.updateContentNameByLocalID(localContentID,contentName);
	}

	public void deleteContentFromBuddy(Content content) {
		// content must be non-null. The check only guards the log, and the lines below call
		// getLocalContentId on it.
		if (content != null) {
			LOG.trace(String.format("deleteContentFromBuddy started, content: %s",
					content.toString()));
		}
		// Rows go first: relations, the content row, annotations, then favourites. Removing the
		// content row before the path check means it no longer counts, so getContentByFilePath can
		// only find other rows.
		deleteRelationByContentId(content.getLocalContentId());
		deleteContentByLocalId(content.getLocalContentId());
		deleteAnnotationsForContent(String.valueOf(content
				.getLocalContentId()));
		deleteFavAnnotationsForContent(String.valueOf(content
				.getLocalContentId()));

		String unzippedContent = content.getFilePath();
		// only remove files no other content entry still points to
		if (getContentByFilePath(content.getFilePath()) == null) {
			// When another row shares the path, both the folder tree and the thumbnail are kept.
			fm.deleteRecursive(new File(unzippedContent));
			fm.deleteContentThumbnail(content);
		}
	}

	/**
	 * Undoes a download but keeps the content row and its space relations. Files are removed
	 * only when no other entry shares the path. A null content does nothing.
	 */
	public void rollBackPreviouselyDownloadedContent(Content content) {
		if (content != null) {
			LOG.trace(String.format("rollBackPreviouselyDownloadedContent started, content: %s",
					content.toString()));
			deleteAnnotationsForContent(String.valueOf(content
					.getLocalContentId()));
			deleteFavAnnotationsForContent(String.valueOf(content
					.getLocalContentId()));
		
			String unzippedContent = content.getFilePath();
			LOG.info("deleting previousely downloaded content");
			// clear this entry's path first so only other entries count as users of the files
			updateContentFilePathByLocalId(content.getLocalContentId(), "");
			// The thumbnail is removed even when the files are shared, unlike
			// deleteContentFromBuddy, which keeps it in that case.
			if (getContentByFilePath(unzippedContent) == null)
				fm.deleteRecursive(new File(unzippedContent));
			fm.deleteContentThumbnail(content);
			// setting content status to false
			updateContentStatusWithLocalID(content.getLocalContentId(), "false");
		}
	}
	/**
	 * The label-list getters forward straight to the repository and add no filtering or logging.
	 */
	public List<String> getAllSpaceLabels(){
		return contentRepository.getAllSpaceLabels();
	}
	public List<String> getFavoriteSpacesLabels(){
		return contentRepository.getFavoriteSpacesLabels();
	}
	public List<String> getMySpacesLabels(){
		return contentRepository.getMySpacesLabels();
	}
	public List<String> getSharedSpacesLabels(){
		return contentRepository.getSharedSpacesLabels();
	}
	public List<String> getOwnerSpacesLabels(){
		return contentRepository.getOwnerSpacesLabels();
	}
	public List<String> getCollaboratorSpacesLabels(){
		return contentRepository.getCollaboratorSpacesLabels();
	}
	/**
	 * getContentLabelsByLocalSpaceId
	 */
	public List<String> getContentLabelsByLocalSpaceId(int localSpaceId){
		

		// The local space ID is converted to its decimal string for the repository query.
		List<String> headers = contentRepository
				.getContentLabelsByLocalSpaceId(String.valueOf(localSpaceId));
		return headers;
	}
	public List<String> getContentLabelsForOwnerSpaces(){
		List<String> headers = contentRepository
				.getContentLabelsForOwnerSpaces();
		return headers;
	}
	public List<String> getContentLabelsForCollaboratorSpaces(){
		List<String> headers = contentRepository
				.getContentLabelsForCollaboratorSpaces();
		return headers;
	}
	public List<String> getFavContentLabelsByLocalSpaceId(int localSpaceId){
		
		
		// Favourite content labels for one local space, passed as a string in the same way as
		// getContentLabelsByLocalSpaceId.
		return contentRepository
				.getFavContentLabelsByLocalSpaceId(String.valueOf(localSpaceId));
		
	}
	
	/**
	 * sync Annotation of content after publish
	 * @param localContentID
	 */
	public void syncContentAnnotationsAfterPublish(String localContentID){
		// localContentID must parse as an int and name an existing row. Nothing is queued until
		// the content has a server content ID.
		Content content=getContentByLocalID(Integer.parseInt(localContentID));
		if(content.getServerContentID()!=null){
			//get annotations for content
			List<AnnotationEntity> contentAnnotations = getAnnotationByContentID(localContentID);
			for(int i=0;i<contentAnnotations.size();i++){
				// Only annotations with a null or empty server ID are queued, so annotations
				// already on the server are not sent again. Each uploadSingleAnnot task carries
				// the annotation's local ID in its contentID field and the current time in
				// milliseconds as priority.
				if(contentAnnotations.get(i).getServerID()==null||contentAnnotations.get(i).getServerID().isEmpty()){
					LOG.trace(String.format("started, annotLocalID: %s, type: %s",contentAnnotations.get(i).getId(),"uploadSingleAnnot" ));
					LOG.info("annotation adding to queue");
					//uploadSingleAnnot
					Task task = new Task();
					task.setType("uploadSingleAnnot");
					task.setContentID(contentAnnotations.get(i).getId());
					task.setPriority(String.valueOf(System.currentTimeMillis()));
					 LOG.debug("------------------- i should add task to queue no --------------------");
					if (ExecuteBind.mBoundService != null){
					LOG.debug("------------------- ExecuteBind.mBoundService != null --------------------");
						ExecuteBind.mBoundService.addTask(task);
					}else{
						LOG.debug("-------------------ExecuteBind.mBoundService == null --------------------");
					
					}
				}
			}
		}
		
		
	}

	public boolean publishContent(Content content,String localSpaceId) { 
		// Marks the row "Upload" and "waiting" and broadcasts updateUI so lists can refresh,
		// before building the task. While the status is "waiting", the open methods return null
		// for this content.
		LOG.info(String.format("**********PUBLISHING CONTENT: %s ********",content.getName()));
		//update content download upload status
		updateContentDownloadUploadStatus(content.getLocalContentId(),"Upload");
		//update content status in database as waiting
		updateContentStatusWithLocalID(content.getLocalContentId(), "waiting");
    	//setting broadcast to update UI
    	Intent intent = new Intent();
		intent.setAction("updateUI");
		ctx.sendBroadcast(intent);
		
		String pathSlcted;
		Task task = new Task();
		task.setfileName(content.getName());
		task.setPriority(String.valueOf(System.currentTimeMillis()));
		task.setContentID(String.valueOf(content.getLocalContentId()));
		task.setSpaceID(localSpaceId);
		
		// A case-sensitive "Link" match sends the entry point as the link. Lower-cased "html"
		// sends the folder path alone. Anything else sends folder plus entry point, so
		// "/storage/c12/" with "index.pdf" gives "/storage/c12/index.pdf".
		if(content.getApplicationType().contains("Link")){//web link
		task.setType("uploadLink");
		pathSlcted=content.getEntryPoString();
		}else{
		task.setType("upload");
		if(content.getApplicationType().trim().toLowerCase().equals("html"))
			pathSlcted=content.getFilePath();
		else pathSlcted = content.getFilePath().concat(content.getEntryPoString());
		}
		task.setLink(pathSlcted);
		// Uses mBoundDownloadService, while the other queueing methods here use mBoundService. If
		// it is unbound, the status goes back to "true" with a second updateUI broadcast and false
		// is returned; the "Upload" marker set earlier is left as is.
		if (ExecuteBind.mBoundDownloadService != null){
			ExecuteBind.mBoundDownloadService.addTask(task);
		return true;
		}else{
		//set status in Local DB to true
			LOG.error("UPLOAD/DOWNLOAD QUEUE SERVICE IS NULL");
		updateContentStatusWithLocalID(content.getLocalContentId(), "true");
		//creating Broadcast to update UI
		Intent intent1 = new Intent();
		intent1.setAction("updateUI");
		ctx.sendBroadcast(intent1);
		return false;
	}
	}
	/**
	 * sync Content Fav and Label
	 * @param contentLocalID
	 */
	public void syncContentFavAndLabel(String contentLocalID,String localspaceID) {
		// The content row must exist. The current favourite state is sent as either an add or a
		// remove task, then the label goes in a second task through the Task's fileName field.
		// Each priority is its own currentTimeMillis read, so the two values may be equal or a few
		// milliseconds apart.
		Content content=getContentByLocalID(Integer.parseInt(contentLocalID));
		String type;
		if(content.isFavorite())
			type="addContentToFavs";
		else
			type="removeContentFromFavs";
		//favorite
		Task t = new Task();
		t.setType(type);
		t.setContentID(contentLocalID);
		t.setPriority(String.valueOf(System.currentTimeMillis()));
		if (ExecuteBind.mBoundService != null)
			ExecuteBind.mBoundService.addTask(t);
		//Label
		Task labelTask = new Task();
		labelTask.setSpaceID(localspaceID);
		labelTask.setContentID(String.valueOf(content.getLocalContentId()));
		labelTask.setfileName(content.getContentLabel());
		labelTask.setType("EditContentLabel");
		labelTask.setPriority(String.valueOf(System.currentTimeMillis()));
		if (ExecuteBind.mBoundService != null)
		ExecuteBind.mBoundService.addTask(labelTask);
		}
	/**
	 * sync Content Label
	 * @param contentLocalID
	 */
	public void syncContentLabel(String contentLocalID,String localspaceID) {
		// Queues only the label task that syncContentFavAndLabel also sends, with the same fields.
		// Nothing is queued when the service is unbound.
		Content content=getContentByLocalID(Integer.parseInt(contentLocalID));
		
		//Label
		Task labelTask = new Task();
		labelTask.setSpaceID(localspaceID);
		labelTask.setContentID(String.valueOf(content.getLocalContentId()));
		labelTask.setfileName(content.getContentLabel());
		labelTask.setType("EditContentLabel");
		labelTask.setPriority(String.valueOf(System.currentTimeMillis()));
		if (ExecuteBind.mBoundService != null)
		ExecuteBind.mBoundService.addTask(labelTask);
		}
	public void updateContentDownloadUploadStatus(int localContentID,
			String status) {
		LOG.info(String.format(
				"updateContentDownloadUploadStatus started, localContentID: %d, status: %s",
				localContentID, status));
		// publishContent writes "Upload" here before queueing; the value is stored as given.
		contentRepository.updateContentUploadDownloadStatusByLocalID(localContentID,
				status);
	}

	public void updateContentLastChunck(int localContentID,
			String lastChunck) {
		// The last chunk is stored as a string on the content row, as given by the caller.
		LOG.trace(String.format(
				"updateContentLastChunck started, localContentID: %d, lastChunck: %s",
				localContentID, lastChunck));
		contentRepository.updateContentLastChunckWithLocalID(localContentID,
				lastChunck);
	}
	public String extractContentThumbnail(Content content) {
		
		// Get bitmap from content file "extract thumbnail"
		Bitmap contentBitmap = null;
		// Types are matched by case-sensitive substring, so "application/pdf" takes the PDF path.
		// A type containing none of pdf, image or video leaves the bitmap null.
		String contentPath = content.getFilePath().concat(
				content.getEntryPoString());

		if (content.getApplicationType().contains("pdf")) {
			contentBitmap = getPDFThumb(content);
		} else if (content.getApplicationType().contains("image")) {
			LOG.debug("Getting image thumbnail");
			contentBitmap = getImageTnumbnail(contentPath);
		} else if (content.getApplicationType().contains("video")) {
			contentBitmap = getVideoThumbnail(contentPath);
		}
		String bitmapPath = "";

		// bitmapPath is the user's base folder, not the PNG path, and it is what the method
		// returns. extractAndUploadContnetThumbnail ignores the return value and builds the PNG
		// path itself.
		bitmapPath = Environment.getExternalStorageDirectory() + "/"
				+ ctx.getString(R.string.app_name) + "/"
				+ BuddyPreferences.getUserName()
				+ "/";

		// set thmbnails dir
		File thumbsDirectory = new File(Environment.getExternalStorageDirectory()
				+ "/" + ctx.getString(R.string.app_name) + "/"
				+ BuddyPreferences.getUserName()
				+ "/" + "ContentImages" + "/");
		if (!thumbsDirectory.exists()) {// create dirs

			thumbsDirectory.mkdirs();
		}

		// Set path
		File file = new File(thumbsDirectory, content.getName()
				+ String.valueOf(content.getLocalContentId()) + ".png");
		// The file name is the content name followed by the local ID, so "Intro.pdf" with ID 7
		// gives "Intro.pdf7.png", and rows with the same name still get separate files.
		try {
			OutputStream fOut = null;

			fOut = new FileOutputStream(file);
			// With no bitmap, the stream is still opened, flushed and closed, which leaves an
			// empty file at that path. The quality value of 85 is ignored by the lossless PNG
			// format.
			if (contentBitmap != null)
				contentBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			// Failures are only printed, not rethrown, so callers get the folder path either way.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmapPath;
	}
	public void extractAndUploadContnetThumbnail(int localContentID,
			String spaceLocalID) {
		LOG.trace("start extract and uploading thumbnail for content");

		Content content = getContentByLocalID(localContentID);
		// This must build the same folder and file name as extractContentThumbnail, so that the
		// existence check and the upload refer to the file that method writes.
		File thumbsDirectory = new File(Environment.getExternalStorageDirectory()
				+ "/" + ctx.getString(R.string.app_name) + "/"
				+ BuddyPreferences.getUserName()
				+ "/" + "ContentImages" + "/");
		if (!thumbsDirectory.exists()) {
			// create dirs

			thumbsDirectory.mkdirs();
		}

		File file = new File(thumbsDirectory, content.getName()
				+ String.valueOf(content.getLocalContentId()) + ".png");
		String bitmapPath = file.getAbsolutePath();
		// An existing PNG is reused as is; extraction runs only when the file is missing.
		if (!file.exists()) {

			extractContentThumbnail(content);
		}
		LOG.debug("start uploading thumbnail for content");
		ServerRequests sr = new ServerRequests(ctx);

		LOG.debug(String.format(
				"extractAndUploadContnetThumbnail: content serverID: %s",
				content.getServerContentID()));

		// spaceLocalID must parse as an int and name an existing space, because its server ID is
		// read directly.
		Space space=getSpaceByLocalID(Integer.parseInt(spaceLocalID));
		// The path is sent even if extraction could not write the file.
		sr.uploadContentThumbnail(content.getServerContentID(),
				space.getServerSpaceId(), bitmapPath);

	}

	/**
	 * getVideoThumbnail
	 * 
	 * @param contentPath
	 * @return
	 */
	public Bitmap getVideoThumbnail(String contentPath) {
		// createVideoThumbnail returns null when no frame can be read, and createScaledBitmap then
		// throws. That exception is caught and logged, so the method returns null. A successful
		// result is exactly 150 by 220 and is stretched if the frame's aspect ratio differs.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(contentPath,
				MediaStore.Video.Thumbnails.MINI_KIND);

		Bitmap resizedThumb = null;
		try {
			resizedThumb = Bitmap.createScaledBitmap(thumb, 150, 220, true);
		} catch (Exception e) {
			LOG.warn("failed to get video thumbnail: ",e);
		}
		return resizedThumb;

	}

	/**
	 * get image Thumbnail
	 */
	public Bitmap getImageTnumbnail(String path) {
		LOG.trace(String.format("getImageTnumbnail started with path: %s", path));
		// decodeFile returns null for a missing or undecodable file. extractThumbnail centre-crops
		// to 150 by 220 while keeping the aspect ratio.
		Bitmap ThumbImage = ThumbnailUtils
				.extractThumbnail(BitmapFactory.decodeFile(path), 150, 220);
		return ThumbImage;
	}

	/**
	 * Get pdf thumbnail
	 */
	public Bitmap getPDFThumb(Content content) {
		LOG.trace("getPDFThumb started");
		// Page 0 is rendered, so the thumbnail always shows the first page.
		int position = 0;
		Bitmap pdfThumb = null;
		MuPDFCore mCore = null;
		try {

			String destDirectory = content.getFilePath().concat(
					content.getEntryPoString());

			Uri uri = Uri.parse(destDirectory);

			// Decoding turns percent escapes back into characters, so "/data/My%20Notes.pdf"
			// becomes "/data/My Notes.pdf" before MuPDF opens it.
			mCore = openFile(Uri.decode(uri.getEncodedPath()));
			mCore.countPages();
			pdfThumb = Bitmap.createBitmap(150, 220,
					Bitmap.Config.ARGB_8888);
			mCore.gotoPage(position);
			pdfThumb = mCore.drawPage(position, 150, 220, 0, 0, 150, 220);

		} catch (NullPointerException ne) {

			// If openFile returned null, countPages throws a NullPointerException that is caught
			// here, and null is returned.
			LOG.error("NullPointerException Error extracting PDF thumbnail", ne);
		} catch (Exception e) {

			LOG.error("Exception Error extracting PDF thumbnail", e);
		} finally {
			// The core is released in finally whether rendering succeeded or not; a null core has
			// nothing to release.
			if (mCore != null)
				mCore.onDestroy();
		}

		return pdfThumb;

	}

	private MuPDFCore openFile(String path) {
		MuPDFCore core = null;
		try {
			LOG.debug("MuPDFCore openFile path : " + path);
			// The outline data is cleared only after the core opens, so a failed open leaves it
			// untouched and returns null.
			core = new MuPDFCore(path);
			// New file: drop the old outline data
			OutlineActivityData.set(null);

		} catch (Exception e) {
			LOG.error("Exception MuPDFCore openFile(String path) : " + e);
		}
		return core;
	}
	
	public List<Content> getMyContent(){
		LOG.trace("getMyContent started");
		// Returns the repository's own-content list with no filtering here.
		return contentRepository.getMyContent();
	}
	/**
	 * getContentParentSpace
	 * @param localContentId
	 * @return
	 */
	public Space getContentParentSpace(String localContentId){
		// The local content ID is passed as a string; the repository resolves the owning space.
		return contentRepository.getContentParentSpace(localContentId);
	}
	/**
	 * get annots count per page
	 * @param localContentId
	 * @param pageNum
	 * @return
	 */
	public int getAnnotsCountPerPage(String localContentId, int pageNum){
		// Counts annotations for one page of a content, with the page as an int, unlike
		// getAnnotationByPageNum, which takes a string.
		return annotsRepo.getAnnotsCountPerPage(localContentId, pageNum);
	}
	/**
	 * get All Message Threads
	 * @return
	 */
	public ArrayList<MessageThread> getAllMessageThreads(){
		LOG.trace("getAllMessageThreads started");
		return contentRepository.getAllMessageThreads();
	}
	/**
	 * add Message Thread
	 * @param thread
	 * @return
	 */
	public long addMessageThread(MessageThread thread){
		// Returns the repository's long result for the inserted thread.
		return contentRepository.addMessageThread(thread);
	}
	public int updateThreadsLastTimeStamp(String threadId, long timeStamp){
		// The timestamp is a long, matching the long returned by getMessagesHighestTimeStamp.
		return contentRepository.updateThreadsLastTimeStamp(threadId, timeStamp);
	}
	/**
	 * get Message thread by threadId
	 * @param threadId
	 * @return
	 */
	public MessageThread getMessageThreadByServerThreadId(String threadId){
		LOG.trace(String.format("getMessageThreadByServerThreadId started with threadId: %s", threadId));
		// Looks up by the server thread ID; the thread must already have been stored through
		// addMessageThread.
		return contentRepository.getMessageThreadByServerThreadId(threadId);
	}
	/**
	 * get messages highest timeStamp
	 * @return
	 */
	public long getMessagesHighestTimeStamp(){
		return contentRepository.getMessagesHighestTimeStamp();
	}
	public int updateThreadIsSeen(String threadId, boolean isSeen){
		// The seen flag is passed to the repository as a boolean.
		return contentRepository.updateThreadIsSeen(threadId, isSeen);
	}
	/**
	 * get All Users
	 * @return
	 */
	public ArrayList<User> getAllUsers(){
		LOG.trace("getAllUsers started");
		return contentRepository.getAllUsers();
	}
	public long addUser(User user){
		// Returns the repository's long result for the inserted user.
		return contentRepository.addUser(user);
	}
	/**
	 * getUserByUserId
	 * @param userId
	 * @return
	 */
	public User getUserByUserId(String userId){
		LOG.trace("getUserByUserId started");
		// Looks up a stored user by user ID; users are added through addUser.
		return contentRepository.getUserByUserId(userId);
	}
	/**
	 * add announcemet
	 * @param announcement
	 * @return
	 */
	public long addAnnouncement(Announcement announcement){
		// Returns the repository's long result for the inserted announcement.
		return contentRepository.addAnnouncement(announcement);
	}
	/**
	 * getSchoolAnnouncements
	 * @return
	 */
	public ArrayList<Announcement> getSchoolAnnouncements(String spaceId){
		// Forwards the space ID to getAnnouncements, so the result is filtered by that space.
		return contentRepository.getAnnouncements(spaceId);
	}
	/**
	 * updateAnnouncementReadColumn
	 * @param localId
	 * @param isRead
	 * @return
	 */
	public int updateAnnouncementReadColumn(String localId, boolean isRead){
		// Read state is passed as a boolean for the announcement with this local ID.
		return contentRepository.updateAnnouncementReadColumn(localId, isRead);
	}
}
