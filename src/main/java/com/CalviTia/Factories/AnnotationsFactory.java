/*
 * Turns bookmarks and drawn PDF shapes into AnnotationEntity records, stores them through the
 * Navigator, and queues Task objects for a bound background service to upload or update them. For
 * shapes, setAnnotEntity builds the record and calls setParametersByType to serialize the shape's
 * geometry into a JSON string. After the insert, the returned row id becomes the local id. That id
 * is written back into the shape's AnnotaionInfo through AnnotationManager, and only then is the
 * task queued. Edits find the stored row by that local id, overwrite it with editAnnotEntity and
 * queue an update. Every queueing path adds nothing when ExecuteBind.mBoundService is null; it
 * only logs.
 */
package com.CalviTia.Factories;

import android.content.Context;

import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.fenranix.annotation.AnnotaionInfo;
import com.fenranix.annotation.AnnotationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Circle;
import jalvovel.training.android.androidpaint.FreeHand;
import jalvovel.training.android.androidpaint.HighLight;
import jalvovel.training.android.androidpaint.Line;
import jalvovel.training.android.androidpaint.Oval;
import jalvovel.training.android.androidpaint.Rectangle;
import jalvovel.training.android.androidpaint.Shape;
import jalvovel.training.android.androidpaint.StickyNote;
import jalvovel.training.android.androidpaint.TextNote;
import jalvovel.training.android.androidpaint.VoiceNote;

public class AnnotationsFactory {
	/**
	 * The logger is created with Navigator.class, so this class's output appears under Navigator's
	 * logger name.
	 */
	final Logger LOG = LoggerFactory.getLogger(Navigator.class);
	Context ctx;
	Navigator nav;

	/**
	 * The Navigator fetched here is used for every insert, lookup and update in this class.
	 */
	public AnnotationsFactory(Context ctx) {
		this.ctx = ctx;
		nav = Navigator.getInstance(ctx);
	}

	/**
	 * Stores a bookmark row and queues it as "uploadSingleAnnot". pageNum is already a String, so
	 * String.valueOf passes it through, except that a null pageNum is stored as the text "null".
	 */
	public void saveBookMark(String description, String contentID,
			String privacy, String pageNum) {
		LOG.trace(String.format(
				"saveBookMark started, description: %s, contentID: %s, privacy: %s, pageNum: %s",
				description, contentID, privacy, pageNum));

		AnnotationEntity annotationE = new AnnotationEntity();

		annotationE.setUserID(BuddyPreferences.getUserID());
		annotationE.setType("Bookmark");
		annotationE.setPageNum(String.valueOf(pageNum));
		annotationE.setContentID(contentID);
		annotationE.setDescription(description);
		// Bookmarks start with serverID "0", while setAnnotEntity gives shape records an empty
		// serverID, so code reading this field meets both forms.
		annotationE.setServerID("0");
		annotationE.setUserName(BuddyPreferences.getUserName());
		// The date is stored as epoch milliseconds in decimal text.
		annotationE.setDate(String.valueOf(System.currentTimeMillis()));
		annotationE.setText("");
		annotationE.setParameters("");
		annotationE.setPrivacy(privacy);

		// The returned row id is the only link between the stored record and the queued task,
		// because the task carries this id rather than the entity.
		long rowID = nav.addAnnotation(annotationE);
		LOG.debug(String.format("annotations add id: %d", rowID));
		String annotLocalID = String.valueOf(rowID);

		addAnnotationTaskToQueue(annotLocalID, "uploadSingleAnnot");
	}

	/**
	 * Order matters here. The entity is inserted first so its row id exists. The id is then copied
	 * into the shape's info so that a later editAnnotation can find the row through getLocalID.
	 * Only then is the upload queued.
	 */
	public AnnotationEntity saveMuPDFAnnots(Shape shape, String contentIDLocal,
			String objectID) {

		LOG.trace(String
				.format("saveMuPDFAnnots started, contentIDLocal: %s, objectID: %s",
						contentIDLocal, objectID));

		AnnotationEntity annotE;
		AnnotaionInfo annotInfo = shape.getInfo();
		annotE = setAnnotEntity(annotInfo, shape, contentIDLocal, objectID);

		long rowID = nav.addAnnotation(annotE);

		LOG.debug(String.format("started, annotations add id: %d", rowID));
		String annotLocalID = String.valueOf(rowID);
		// Putting the local id on the returned entity lets callers refer to the stored row
		// directly.
		annotE.setId(annotLocalID);
		annotInfo.setLocalID(annotLocalID);
		annotInfo.setUserName(BuddyPreferences.getUserName());

		// Pushes the updated info (local id and user name) back to AnnotationManager. The shape's
		// position is found by searching that page's annotation list for this exact shape.
		AnnotationManager
		.getInstance(ctx)
		.setCurrentInfoWithoutUpdate(annotInfo,
				AnnotationManager.getInstance(ctx).getAnnotationsByPage(shape.getPageNo()).indexOf(shape), shape.getPageNo());
		addAnnotationTaskToQueue(annotLocalID, "uploadSingleAnnot");
		return annotE;

	}

	/**
	 * Builds a Task whose contentID field holds the annotation's local row id, not a document
	 * content id. The priority is the current time in milliseconds as text. When the service is
	 * not bound, the task is discarded after logging and nothing here retries it.
	 */
	private void addAnnotationTaskToQueue(String annotLocalID, String type) {
		LOG.trace(String.format("started, annotLocalID: %s, type: %s",
				annotLocalID, type));

		LOG.info("annotation adding to queue");
		Task task = new Task();
		task.setType(type);
		task.setContentID(annotLocalID);
		task.setPriority(String.valueOf(System.currentTimeMillis()));
		LOG.debug("------------------- i should add task to queue no --------------------");
		if (ExecuteBind.mBoundService != null) {
			LOG.debug("------------------- ExecuteBind.mBoundService != null --------------------");
			ExecuteBind.mBoundService.addTask(task);
		} else {
			LOG.debug("-------------------ExecuteBind.mBoundService == null --------------------");

		}
	}

	/**
	 * Works like saveMuPDFAnnots, except that the note is forced private before the entity is
	 * built, so its privacy is always "Private". It is queued as "uploadAssignmentAnnot" with the
	 * mentioned user id attached.
	 */
	public AnnotationEntity saveAssignmentAnnots(Shape shape, String contentIDLocal,
			String objectID, String mentionedUserId) {

		LOG.trace(String
				.format("saveAssignmentAnnots started, contentIDLocal: %s, objectID: %s",
						contentIDLocal, objectID));

		AnnotationEntity annotE;
		AnnotaionInfo annotInfo = shape.getInfo();
		// This must come before setAnnotEntity, because the privacy text is derived from
		// isPublicNote there.
		annotInfo.setPublicNote(false);
		annotE = setAnnotEntity(annotInfo, shape, contentIDLocal, objectID);		

		long rowID = nav.addAnnotation(annotE);

		LOG.debug(String.format("started,Assignment annotations add id: %d", rowID));
		String annotLocalID = String.valueOf(rowID);
		annotInfo.setLocalID(annotLocalID);
		annotInfo.setUserName(BuddyPreferences.getUserName());
		AnnotationManager
		.getInstance(ctx)
		.setCurrentInfoWithoutUpdate(annotInfo,
				AnnotationManager.getInstance(ctx).getAnnotationsByPage(shape.getPageNo()).indexOf(shape), shape.getPageNo());		
		addAssignmentAnnotationTaskToQueue(annotLocalID, "uploadAssignmentAnnot",mentionedUserId);
		return annotE;

	}

	/**
	 * Same record as saveBookMark. The task type stays "uploadSingleAnnot", but it goes through
	 * the assignment queue helper, so mentionedUserId travels with it.
	 */
	public void saveBookMarkInAssignment(String description, String contentID,
			String privacy, String pageNum, String mentionedUserId) {
		LOG.trace(String
				.format("saveBookMark started, description: %s, contentID: %s, privacy: %s, pageNum: %s",
						description, contentID, privacy, pageNum));

		AnnotationEntity annotationE = new AnnotationEntity();

		annotationE.setUserID(BuddyPreferences.getUserID());
		annotationE.setType("Bookmark");
		annotationE.setPageNum(String.valueOf(pageNum));
		annotationE.setContentID(contentID);
		annotationE.setDescription(description);
		annotationE.setServerID("0");
		annotationE.setUserName(BuddyPreferences.getUserName());
		annotationE.setDate(String.valueOf(System.currentTimeMillis()));
		annotationE.setText("");
		annotationE.setParameters("");
		annotationE.setPrivacy(privacy);

		long rowID = nav.addAnnotation(annotationE);
		LOG.debug(String.format("annotations add id: %d", rowID));
		String annotLocalID = String.valueOf(rowID);

		addAssignmentAnnotationTaskToQueue(annotLocalID, "uploadSingleAnnot",
				mentionedUserId);
	}

	/**
	 * Identical to addAnnotationTaskToQueue, plus the mentioned user id carried in the task's link
	 * field.
	 */
	private void addAssignmentAnnotationTaskToQueue(String annotLocalID,
			String type, String mentionedUserId) {
		LOG.trace(String.format("started, annotLocalID: %s, type: %s",
				annotLocalID, type));		

		LOG.info("Assignment annotation adding to queue");
		Task task = new Task();
		task.setType(type);		
		task.setContentID(annotLocalID);
		task.setLink(mentionedUserId);
		task.setPriority(String.valueOf(System.currentTimeMillis()));
		LOG.debug("------------------- i should add task to queue no --------------------");
		if (ExecuteBind.mBoundService != null) {
			LOG.debug("------------------- ExecuteBind.mBoundService != null --------------------");
			ExecuteBind.mBoundService.addTask(task);
		} else {
			LOG.debug("-------------------ExecuteBind.mBoundService == null --------------------");

		}
	}

	/**
	 * Builds a fresh, unsaved entity from the shape's info. shapeID is only logged. The parameters
	 * field is null when setParametersByType cannot serialize the shape.
	 */
	public AnnotationEntity setAnnotEntity(AnnotaionInfo annotInfo, Shape shape,
			String contentIDLocal, String shapeID) {
		LOG.trace(String
				.format("setAnnotEntity started, annotInfo: %s, contentIDLocal: %s, shapeID: %s",
						annotInfo.toString(), contentIDLocal, shapeID));

		AnnotationEntity annotE = new AnnotationEntity();
		annotE.setContentID(contentIDLocal);
		annotE.setDate(String.valueOf(System.currentTimeMillis()));
		annotE.setDescription(annotInfo.getContent());
		annotE.setPageNum(String.valueOf(shape.getPageNo()));
		annotE.setParameters(setParametersByType(annotInfo, shape));
		// isPublicNote maps to exactly two privacy strings, "Public" or "Private".
		if (annotInfo.isPublicNote()) {
			annotE.setPrivacy("Public");
		} else {
			annotE.setPrivacy("Private");
		}
		annotE.setServerID("");

		// Type 7 is treated as a highlight, so a shape with that type must be a HighLight instance
		// or the cast throws ClassCastException. Only highlights store text; every other type gets
		// "".
		if (annotInfo.getType() == 7) {
			String text = ((HighLight) shape).getHighlightedText();
			annotE.setText(text);
		} else {
			annotE.setText("");
		}
		LOG.trace(String.format("started, type: %s", annotInfo.getSubject()));
		// The stored type is the info's subject text, not the numeric type used for the switch in
		// setParametersByType.
		annotE.setType(annotInfo.getSubject());
		annotE.setUserID(BuddyPreferences.getUserID());
		annotE.setUserName(BuddyPreferences.getUserName());
		annotE.setUserImage(null);
		annotE.setVisiblityStatus("drawn");
		return annotE;
	}

	/**
	 * Mutates the entity passed in and returns that same object. Its id and serverID are left
	 * untouched, so the stored row's identity survives the edit.
	 */
	public AnnotationEntity editAnnotEntity(AnnotationEntity annotE,
			Shape shape, String contentIDLocal, String shapeID) {
		LOG.trace(String.format(
				"started, contentIDLocal: %s, shapeID: %s", contentIDLocal,
				shapeID));
		AnnotaionInfo annotInfo = shape.getInfo();
		annotE.setContentID(contentIDLocal);
		annotE.setDate(String.valueOf(System.currentTimeMillis()));
		annotE.setDescription(annotInfo.getContent());
		annotE.setPageNum(String.valueOf(shape.getPageNo()));
		annotE.setParameters(setParametersByType(annotInfo, shape));
		if (annotInfo.isPublicNote()) {

			annotE.setPrivacy("Public");
		} else {
			annotE.setPrivacy("Private");

		}

		if (annotInfo.getType() == 7) {
			String text = ((HighLight) shape).getHighlightedText();
			annotE.setText(text);
		} else {
			annotE.setText("");
		}
		annotE.setType(annotInfo.getSubject());
		annotE.setUserID(BuddyPreferences.getUserID());
		annotE.setUserName(BuddyPreferences.getUserName());
		annotE.setUserImage(null);
		annotE.setVisiblityStatus("drawn");
		return annotE;
	}

	/**
	 * Any exception raised while fetching, rebuilding or saving is logged as a warning. In that
	 * case the "updateSingleAnnot" task is not queued, because queueing is the last step.
	 */
	public void editAnnotation(Shape shape, String contentIDLocal,
			String objectID) {
		LOG.trace(String
				.format("editAnnotation started, contentIDLocal: %s, objectID: %s",
						contentIDLocal, objectID));
		try {
			AnnotaionInfo annotInfo = shape.getInfo();
			LOG.debug("annotation infooooooo " + shape.getInfo());
			AnnotationEntity anE = nav
					.getAnnotationByID(annotInfo.getLocalID());
			AnnotationEntity newAnE = editAnnotEntity(anE, shape,
					contentIDLocal, objectID);
			nav.updateAnnotationByID(annotInfo.getLocalID(), newAnE);
			addAnnotationTaskToQueue(annotInfo.getLocalID(),
					"updateSingleAnnot");
		} catch (Exception e) {
			LOG.warn("warning: ", e);
		}
	}

	/**
	 * For shapes with no local row: nothing is written to the database. The shape's own id becomes
	 * the serverID. The whole annotation, serialized by AnnotationsManager into JSON, is carried
	 * in the task's fileName field under type "updateSingleAnnotWithoutLocalID".
	 */
	public void editAnnotationWithoutLocalContentID(Shape shape,
			String contentIDLocal, String objectID) {
		LOG.trace(String
				.format("editAnnotationWithoutLocalContentID started, contentIDLocal: %s, objectID: %s",
						contentIDLocal, objectID));
		try {
			AnnotaionInfo annotInfo = shape.getInfo();
			AnnotationEntity anE = setAnnotEntity(annotInfo, shape,
					contentIDLocal, String.valueOf(shape.getId()));
			anE.setServerID(String.valueOf(shape.getId()));

			LOG.info("annotation adding to queue");
			AnnotationsManager manager = new AnnotationsManager(ctx, nav);
			JSONObject annotJson = manager.constructAnnotJSON(anE);
			Task task = new Task();
			task.setType("updateSingleAnnotWithoutLocalID");
			task.setfileName(annotJson.toString());
			task.setPriority(String.valueOf(System.currentTimeMillis()));
			LOG.debug("------------------- i should add task to queue no --------------------");
			if (ExecuteBind.mBoundService != null) {
				LOG.debug("------------------- ExecuteBind.mBoundService != null --------------------");
				ExecuteBind.mBoundService.addTask(task);
			} else {
				LOG.debug("-------------------ExecuteBind.mBoundService == null --------------------");

			}

		} catch (Exception e) {
			LOG.warn("warning: ", e);
		}
	}

	/**
	 * Chooses a JSON layout by the info's numeric type and casts the shape to the matching class.
	 * For a line with rgb {255,0,0}, the result holds Thickness, Color [255,0,0], BeginPoint and
	 * EndPoint. Types 6, 10 to 14 and anything above 15 fall to default and return null.
	 */
	public String setParametersByType(AnnotaionInfo annotInfo, Shape shape) {
		JSONObject jso;
		JSONObject jsoParams;
		JSONArray colors;
		String parameters = null;
		int type = annotInfo.getType();
		LOG.trace(String.format(
				"setParametersByType started, annotInfo: %s,",
				annotInfo.toString()));
		try {
			jso = new JSONObject();
			switch (type) {
			case 1:
				jso.put("Thickness", annotInfo.getStrokeThickness());
				colors = new JSONArray();
				colors.put(0, annotInfo.getrgb()[0]);
				colors.put(1, annotInfo.getrgb()[1]);
				colors.put(2, annotInfo.getrgb()[2]);
				jso.put("Color", colors);
				jsoParams = new JSONObject(
						((Line) shape).getDrawingParameters());
				// JSONObject.get throws when a key is missing from the drawing parameters. The
				// catch below then makes the whole result null, even though jso was partly filled.
				jso.put("BeginPoint", jsoParams.get("BeginPoint"));
				jso.put("EndPoint", jsoParams.get("EndPoint"));
				parameters = jso.toString();
				break;

			case 2:
				jso.put("Thickness", annotInfo.getStrokeThickness());
				colors = new JSONArray();
				colors.put(0, annotInfo.getrgb()[0]);
				colors.put(1, annotInfo.getrgb()[1]);
				colors.put(2, annotInfo.getrgb()[2]);
				jso.put("Color", colors);
				jsoParams = new JSONObject(
						((Rectangle) shape).getDrawingParameters());
				jso.put("Points", jsoParams.get("Points"));
				parameters = jso.toString();
				break;

			case 3:
				colors = new JSONArray();
				colors.put(0, annotInfo.getrgb()[0]);
				colors.put(1, annotInfo.getrgb()[1]);
				colors.put(2, annotInfo.getrgb()[2]);
				jso.put("Thickness", annotInfo.getStrokeThickness());
				jso.put("Color", colors);
				jsoParams = new JSONObject(
						((Circle) shape).getDrawingParameters());
				// The colors variable is reused here to build Origin as [centerX, centerY] after
				// Color has already been stored.
				colors = new JSONArray();
				colors.put(0, jsoParams.get("centerX"));
				colors.put(1, jsoParams.get("centerY"));
				jso.put("Origin", colors);
				jso.put("Radius", jsoParams.get("radius"));
				parameters = jso.toString();
				break;

			case 4:
				jso.put("Thickness", annotInfo.getStrokeThickness());
				colors = new JSONArray();
				colors.put(0, annotInfo.getrgb()[0]);
				colors.put(1, annotInfo.getrgb()[1]);
				colors.put(2, annotInfo.getrgb()[2]);
				jso.put("Color", colors);
				jsoParams = new JSONObject(
						((Oval) shape).getDrawingParameters());
				jso.put("Points", jsoParams.get("Points"));
				parameters = jso.toString();
				break;

			case 5:
				jsoParams = new JSONObject(
						((FreeHand) shape).getDrawingParameters());
				// The bitmap string is renamed from StringBitmap to StringBM in the output.
				// Freehand stores no color or thickness.
				jso.put("StringBM", jsoParams.get("StringBitmap"));
				jso.put("Points", jsoParams.get("Points"));
				parameters = jso.toString();
				break;
			case 7: // HighLight
				jso.put("Thickness", annotInfo.getStrokeThickness());
				colors = new JSONArray();
				colors.put(0, annotInfo.getrgb()[0]);
				colors.put(1, annotInfo.getrgb()[1]);
				colors.put(2, annotInfo.getrgb()[2]);
				jso.put("Color", colors);
				jsoParams = new JSONObject(
						((HighLight) shape).getDrawingParameters());
				jso.put("RectArray", jsoParams.get("RectArray"));
				jso.put("Points", jsoParams.get("Points"));
				// Highlights also copy RectArray and the drawing's own Type value alongside the
				// points.
				jso.put("Type", jsoParams.get("Type"));
				parameters = jso.toString();
				break;

			case 8: // Sticky Note
				// Sticky notes store only their anchor Point, with no color or thickness.
				jso.put("Point", new JSONObject(
						((StickyNote) shape).getDrawingParameters())
				.get("Point"));
				parameters = jso.toString();
				break;

			case 9: // Text Note

				jso.put("Thickness", annotInfo.getStrokeThickness());
				colors = new JSONArray();
				colors.put(0, annotInfo.getrgb()[0]);
				colors.put(1, annotInfo.getrgb()[1]);
				colors.put(2, annotInfo.getrgb()[2]);
				jso.put("Color", colors);
				jso.put("Points", new JSONObject(
						((TextNote) shape).getDrawingParameters())
				.get("Points"));
				parameters = jso.toString();
				break;

			case 15: // Voice Note

				// Voice notes copy the Point and the encoded audio string as given by the shape.
				jsoParams = new JSONObject(
						((VoiceNote) shape).getDrawingParameters());
				jso.put("Point", jsoParams.get("Point"));
				jso.put("VoiceEncoded", jsoParams.get("VoiceEncoded"));
				parameters = jso.toString();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			// Errors are printed rather than logged, and the caller receives null.
			e.printStackTrace();
		}
		return parameters;
	}
}
