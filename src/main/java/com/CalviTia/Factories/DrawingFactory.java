/*
 * Turns stored annotation records into shape objects and registers each one with the page
 * annotation manager. DrawAnnotation fills one AnnotaionInfo with the owner, privacy and local id,
 * maps the record's type string onto the private AnnotTypes enum, and passes both to the helper
 * for that type. Each helper parses the record's JSON parameter string and copies the geometry,
 * colour and thickness fields its type uses into the shape and the info. It then sets the server
 * id when one is present and adds the shape to its page as its last step. The navigator then marks
 * the record as drawn, and each helper catches and logs its own failures.
 */
package com.CalviTia.Factories;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.buddy.R;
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
import jalvovel.training.android.androidpaint.PaintPoint;
import jalvovel.training.android.androidpaint.Rectangle;
import jalvovel.training.android.androidpaint.StickyNote;
import jalvovel.training.android.androidpaint.TextNote;
import jalvovel.training.android.androidpaint.VoiceNote;

public class DrawingFactory {

	static final Logger LOG = LoggerFactory.getLogger(DrawingFactory.class);

	/**
	 * Entry point for one record. The info built here is only partly filled; the chosen helper
	 * adds the stroke thickness, colour and type code before attaching it to the shape.
	 */
	public static void DrawAnnotation(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy) {
		// This runs before the try block, so a null record throws here and reaches the caller
		// instead of being caught.
		LOG.trace(String.format("DrawAnnotation started, annotationEntitiy: %s", annotationEntitiy.toString()));
		LOG.info("DrawAnnotation started, factory draws the annotation according to type");
		// Also fetched outside the try, so a failure in getInstance propagates to the caller while
		// everything below is only printed.
		Navigator nav = Navigator.getInstance(ctx);
		try {

			AnnotaionInfo info = new AnnotaionInfo();
			info.setContent(annotationEntitiy.getDescription());
			// Only the exact, case-sensitive text Public makes the note public; any other value,
			// such as public or an empty string, makes it private. A null privacy throws and is
			// caught below, so nothing is drawn.
			if (annotationEntitiy.getPrivacy().equals("Public")) {
				info.setPublicNote(true);
			} else {
				info.setPublicNote(false);
			}
			// Both ids are trimmed before storing; a null user id or name throws and skips drawing
			// and the status update.
			info.setUserID(annotationEntitiy.getUserID().trim());
			info.setUserName(annotationEntitiy.getUserName().trim());
			// Records without a local id get the text -1 in the info; the record itself is left
			// unchanged.
			if (annotationEntitiy.getId() != null) {
				info.setLocalID(annotationEntitiy.getId());
			} else {
				info.setLocalID("-1");
			}

			// valueOf needs an exact, case-sensitive match with a constant name; an unknown type
			// string throws IllegalArgumentException, which the catch below handles, so no shape
			// is drawn and the status is not updated.
			AnnotTypes annotTypes = AnnotTypes.valueOf(annotationEntitiy.getType());
			// Every AnnotTypes constant has a case, so each valid type reaches exactly one helper.
			switch (annotTypes) {
			case StickyNote:
				drawStickyNote(ctx, mDocView, annotationEntitiy, info);
				break;
			case VoiceNote:
				drawVoiceNote(ctx, mDocView, annotationEntitiy, info);
				break;
			case Line:
				drawLine(ctx, mDocView, annotationEntitiy, info);
				break;
			case Circle:
				drawCircle(ctx, mDocView, annotationEntitiy, info);
				break;
			case Rectangle:
				drawRectangle(ctx, mDocView, annotationEntitiy, info);
				break;
			case Oval:
				drawOval(ctx, mDocView, annotationEntitiy, info);
				break;
			case TextNote:
				drawTextNote(ctx, mDocView, annotationEntitiy, info);
				break;
			case HighLight:
				drawHighLight(ctx, mDocView, annotationEntitiy, info);
				break;
			case FreeHand:
				drawFreeHand(ctx, mDocView, annotationEntitiy, info);
				break;
			}

			// Runs once the helper returns, including when that helper logged and swallowed its
			// own parse error. It passes the record's raw id, which may be null, not the -1 placed
			// in the info.
			nav.updateAnnotationVisiblityStatus(annotationEntitiy.getId(), "drawn");
		} catch (Exception e) {
			// Failures here go to the standard error stream rather than to LOG.
			e.printStackTrace();
		}

	}

	/**
	 * Expects parameters such as {"Point":["12.5","40"]}; the note is placed at that point with
	 * stroke thickness 0 and no colour set.
	 */
	private static void drawStickyNote(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {

		StickyNote stickyShape = new StickyNote(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray point = jso.getJSONArray("Point");

			info.setStrokeThickness(0);
			info.setType(8);
			stickyShape.setInfo(info);
			stickyShape.setContentLocalID(annotationEntitiy.getContentID());
			// The page number is parsed from trimmed text, so " 3 " gives page 3; non-numeric text
			// throws NumberFormatException, which is logged, and the shape is never added.
			stickyShape.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));

			// getString also converts JSON numbers to text, so both [12.5,40] and ["12.5","40"]
			// give the point (12.5, 40).
			PaintPoint p = new PaintPoint(Float.valueOf(point.getString(0)), Float.valueOf(point.getString(1)));
			stickyShape.setStickyNotePoint(p);
			stickyShape.setDialogShown(false);
			stickyShape.setVisiable(true);
			// the server id may arrive as the literal text "null"
			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				stickyShape.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}

			// Registering with the manager is the last step, so any failure above leaves the page
			// without a half-built note.
			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), stickyShape);
		} catch (Exception e) {
			LOG.error("failed in drawing sticky note: ", e);
		}

	}

	/**
	 * Same flow as the sticky note, plus the encoded audio from the VoiceEncoded key and a fixed
	 * play-button image from the app resources.
	 */
	private static void drawVoiceNote(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {

		LOG.debug("draw voice note");
		VoiceNote voiceNoteShape = new VoiceNote(ctx, mDocView);
		LOG.debug("annotations entity parameters" + annotationEntitiy.getParameters());
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray point = jso.getJSONArray("Point");

			info.setStrokeThickness(0);
			info.setType(15);
			voiceNoteShape.setInfo(info);
			voiceNoteShape.setVoiceNoteImage(R.drawable.voice_note_play_button);
			voiceNoteShape.setContentLocalID(annotationEntitiy.getContentID());
			voiceNoteShape.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));

			PaintPoint p = new PaintPoint(Float.valueOf(point.getString(0)), Float.valueOf(point.getString(1)));
			voiceNoteShape.setVoiceNotePoint(p);
			voiceNoteShape.setDialogShown(false);
			voiceNoteShape.setVisiable(true);
			// A missing VoiceEncoded key throws JSONException, which is logged, and the note is
			// not added.
			voiceNoteShape.setVoiceNoteEncoded((jso.getString("VoiceEncoded")));

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				voiceNoteShape.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}

			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), voiceNoteShape);
		} catch (Exception e) {
			LOG.error("failed in drawing voice note: ", e);
		}

	}

	/**
	 * Expects Thickness, Color as three entries, and BeginPoint and EndPoint as [x, y] pairs.
	 */
	private static void drawLine(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {
		LOG.trace("drawing a line ");
		Line line = new Line(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();
		try {
			JSONObject jso = new JSONObject(parameters);
			String thickness = jso.getString("Thickness");

			// Integer.valueOf accepts only whole numbers, so "3" gives 3 while "2.5" throws and
			// the line is not added.
			info.setStrokeThickness(Integer.valueOf(thickness));
			line.setContentLocalID(annotationEntitiy.getContentID());
			JSONArray colors = jso.getJSONArray("Color");
			// Entries 0, 1 and 2 are read as red, green and blue; a shorter array throws, and
			// values are passed on without any range check.
			info.setrgb(Integer.valueOf(colors.getString(0)), Integer.valueOf(colors.getString(1)), Integer.valueOf(colors.getString(2)));
			info.setType(1);
			line.setInfo(info);
			line.setVisiable(true);
			line.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));
			JSONArray beginPoint = jso.getJSONArray("BeginPoint");
			PointF beign = new PointF();
			beign.x = Float.valueOf(beginPoint.getString(0));
			beign.y = Float.valueOf(beginPoint.getString(1));
			JSONArray endPoint = jso.getJSONArray("EndPoint");
			PointF end = new PointF();
			end.x = Float.valueOf(endPoint.getString(0));
			end.y = Float.valueOf(endPoint.getString(1));
			line.setBegin(beign);
			line.setEnd(end);
			line.setDialogShown(false);

			// The server id must be plain integer text: "42" sets id 42, while "abc" throws
			// NumberFormatException before the add below, so the shape is dropped and the error
			// logged. Null, empty and the text null leave the id unset.
			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				line.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}
			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), line);
		} catch (Exception e) {
			LOG.error("failed in drawing line: ", e);
		}
	}

	/**
	 * Expects Color, Thickness, Origin as the [x, y] centre, and Radius.
	 */
	private static void drawCircle(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {

		Circle circle = new Circle(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray colors = jso.getJSONArray("Color");
			info.setrgb(Integer.valueOf(colors.getString(0)), Integer.valueOf(colors.getString(1)), Integer.valueOf(colors.getString(2)));
			String thickness = jso.getString("Thickness");
			info.setStrokeThickness(Integer.valueOf(thickness));
			info.setType(3);

			JSONArray origin = jso.getJSONArray("Origin");
			// These casts need the values stored as JSON strings; unlike getString, a numeric
			// value such as 40 throws ClassCastException, which is logged, and the circle is not
			// added. Radius has the same requirement.
			String centerX = (String) origin.get(0);
			String centerY = (String) origin.get(1);
			String radius = (String) jso.get("Radius");
			circle.setInfo(info);
			circle.setVisiable(true);
			circle.setContentLocalID(annotationEntitiy.getContentID());
			circle.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));
			circle.setCenterX(Float.valueOf(centerX));
			circle.setCenterY(Float.valueOf(centerY));
			circle.setReadius(Float.valueOf(radius));
			circle.setDialogShown(false);

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				circle.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}

			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), circle);

		} catch (Exception e) {
			LOG.error("failed in drawing cirlce: ", e);
		}

	}

	/**
	 * Expects Color, Thickness and a four-entry Points array describing the box.
	 */
	private static void drawRectangle(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {

		Rectangle rectangle = new Rectangle(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray colors = jso.getJSONArray("Color");
			info.setrgb(Integer.valueOf(colors.getString(0)), Integer.valueOf(colors.getString(1)), Integer.valueOf(colors.getString(2)));
			info.setType(2);
			String thickness = jso.getString("Thickness");
			info.setStrokeThickness(Integer.valueOf(thickness));
			rectangle.setContentLocalID(annotationEntitiy.getContentID());
			rectangle.setInfo(info);
			rectangle.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));
			rectangle.setVisiable(true);
			// Points is ordered left, right, top, bottom, not left, top, right, bottom:
			// ["10","50","20","80"] gives left 10, right 50, top 20, bottom 80.
			JSONArray points = jso.getJSONArray("Points");
			rectangle.setLeft(Float.valueOf(points.getString(0)));
			rectangle.setRight(Float.valueOf(points.getString(1)));
			rectangle.setTop(Float.valueOf(points.getString(2)));
			rectangle.setBottom(Float.valueOf(points.getString(3)));

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				rectangle.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}
			rectangle.setDialogShown(false);

			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), rectangle);

		} catch (Exception e) {
			LOG.error("failed in drawing rectangle: ", e);
		}

	}

	/**
	 * The oval is described by the rectangle that contains it, read from the same four-entry
	 * Points layout as the rectangle.
	 */
	private static void drawOval(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {

		Oval oval = new Oval(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray colors = jso.getJSONArray("Color");
			info.setrgb(Integer.valueOf(colors.getString(0)), Integer.valueOf(colors.getString(1)), Integer.valueOf(colors.getString(2)));
			String thickness = jso.getString("Thickness");
			info.setStrokeThickness(Integer.valueOf(thickness));
			info.setType(4);
			oval.setContentLocalID(annotationEntitiy.getContentID());

			JSONArray points = jso.getJSONArray("Points");
			oval.setInfo(info);
			oval.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));

			// Fields are filled in the same left, right, top, bottom order as the Points array.
			RectF rectf = new RectF();
			rectf.left = Float.valueOf(points.getString(0));
			rectf.right = Float.valueOf(points.getString(1));
			rectf.top = Float.valueOf(points.getString(2));
			rectf.bottom = Float.valueOf(points.getString(3));
			oval.setContainedRect(rectf);
			oval.setDialogShown(false);
			oval.setVisiable(true);

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				oval.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}
			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), oval);

		} catch (Exception e) {
			LOG.error("failed in drawing oval: ", e);
		}

	}

	/**
	 * Same parameter layout and Points order as the rectangle, with a different type code and
	 * shape class.
	 */
	private static void drawTextNote(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info)

	{

		TextNote textNote = new TextNote(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray colors = jso.getJSONArray("Color");
			info.setrgb(Integer.valueOf(colors.getString(0)), Integer.valueOf(colors.getString(1)), Integer.valueOf(colors.getString(2)));
			String thickness = jso.getString("Thickness");
			info.setStrokeThickness(Integer.valueOf(thickness));
			info.setType(9);
			textNote.setContentLocalID(annotationEntitiy.getContentID());
			JSONArray points = jso.getJSONArray("Points");
			textNote.setInfo(info);
			textNote.setVisiable(true);
			textNote.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));
			textNote.setLeft(Float.valueOf(points.getString(0)));
			textNote.setRight(Float.valueOf(points.getString(1)));
			textNote.setTop(Float.valueOf(points.getString(2)));
			textNote.setBottom(Float.valueOf(points.getString(3)));

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				textNote.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}
			textNote.setDialogShown(false);
			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), textNote);

		} catch (Exception e) {
			LOG.error("failed in drawing text note: ", e);
		}

	}

	/**
	 * Reads two pieces of geometry: the overall bounds from Points and one rectangle per covered
	 * piece from RectArray.
	 */
	private static void drawHighLight(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info)

	{

		HighLight highLight = new HighLight(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();

		try {
			JSONObject jso = new JSONObject(parameters);
			JSONArray colors = jso.getJSONArray("Color");
			info.setrgb(Integer.valueOf(colors.getString(0)), Integer.valueOf(colors.getString(1)), Integer.valueOf(colors.getString(2)));
			String thickness = jso.getString("Thickness");
			info.setStrokeThickness(Integer.valueOf(thickness));
			info.setType(7);
			highLight.setContentLocalID(annotationEntitiy.getContentID());
			JSONArray jArr = jso.getJSONArray("RectArray");
			// Sized from the entry count, so an empty RectArray yields a zero-length array, which
			// is still passed to the shape.
			RectF[] containedArray = new RectF[jArr.length()];
			// each entry is "left:right:top:bottom"
			for (int i = 0; i < jArr.length(); i++) {

				// Each entry must be a JSON string; "10:50:20:80" gives left 10, right 50, top 20,
				// bottom 80. Fewer than four parts throws ArrayIndexOutOfBoundsException, and
				// parts beyond the fourth are ignored.
				String point = (String) jArr.get(i);
				String[] pointsArr = point.split(":");
				RectF rectF = new RectF();
				rectF.left = Float.valueOf(pointsArr[0]);
				rectF.right = Float.valueOf(pointsArr[1]);
				rectF.top = Float.valueOf(pointsArr[2]);
				rectF.bottom = Float.valueOf(pointsArr[3]);
				containedArray[i] = rectF;
			}
			JSONArray points = jso.getJSONArray("Points");
			highLight.setLeft(Float.valueOf(points.getString(0)));
			highLight.setRight(Float.valueOf(points.getString(1)));
			highLight.setTop(Float.valueOf(points.getString(2)));
			highLight.setBottom(Float.valueOf(points.getString(3)));
			// The JSON Type value is a separate integer handed to the highlight, not the type code
			// set on the info above.
			highLight.setHighlightType(Integer.parseInt(jso.getString("Type")));
			// The highlighted text comes from the record itself, not from the parameter JSON.
			highLight.setHighlightedText(annotationEntitiy.getText());
			highLight.setContainedRect(containedArray);
			highLight.setVisiable(true);
			highLight.setInfo(info);
			highLight.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				highLight.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			} else {
				LOG.debug("==========annotation server id is empty!!=============");
			}
			highLight.setDialogShown(false);
			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), highLight);
		} catch (Exception e) {
			LOG.error("failed in drawing highlight: ", e);
		}

	}

	/**
	 * The stroke is restored from the encoded image in StringBM plus its Points bounds. Only the
	 * type code is set on the info here; no colour or thickness is read.
	 */
	private static void drawFreeHand(final Context ctx, View mDocView, AnnotationEntity annotationEntitiy, AnnotaionInfo info) {

		FreeHand freehand = new FreeHand(ctx, mDocView);
		String parameters = annotationEntitiy.getParameters();
		try {
			JSONObject jso = new JSONObject(parameters);
			info.setType(5);
			freehand.setContentLocalID(annotationEntitiy.getContentID());
			freehand.setBitmapEncoded(jso.getString("StringBM"));
			JSONArray points = jso.getJSONArray("Points");
			// The bounds are written straight to the shape's fields in the same left, right, top,
			// bottom order used by the other shapes.
			freehand.left = Float.valueOf(points.getString(0));
			freehand.right = Float.valueOf(points.getString(1));
			freehand.top = Float.valueOf(points.getString(2));
			freehand.bottom = Float.valueOf(points.getString(3));

			freehand.setInfo(info);
			freehand.setVisiable(true);

			if (annotationEntitiy.getServerID() != null && !annotationEntitiy.getServerID().isEmpty() && !annotationEntitiy.getServerID().equals("null")) {
				freehand.setId(Integer.parseInt(annotationEntitiy.getServerID()));
			}

			freehand.setPageNo(Integer.parseInt(annotationEntitiy.getPageNum().trim()));

			freehand.setDialogShown(false);

			AnnotationManager.getInstance(ctx).addAnnotationsToPage(Integer.parseInt(annotationEntitiy.getPageNum().trim()), freehand);

		} catch (Exception e) {
			LOG.error("failed in drawing free hand: ", e);

		}
	}


	/**
	 * Constant names must match the record's type strings exactly, because DrawAnnotation looks
	 * them up by name; renaming a constant changes which records are accepted, while reordering
	 * has no effect.
	 */
	private enum AnnotTypes {
		StickyNote, Line, Circle, Rectangle, Oval, TextNote, HighLight, FreeHand,VoiceNote		
	}
}
