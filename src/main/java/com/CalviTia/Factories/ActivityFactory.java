/*
 * Builds the Intent that opens one piece of content in a viewer screen chosen by its application
 * type. createIntent first decrypts content the current user does not own, unless it is a link or
 * quiz. It then works out the local path of the entry point, and finally picks the target activity
 * and fills in its extras. Assignment content is routed by file extension to the PDF or image
 * viewer, and also writes the shared static DrawingActivity.mode. PDFs opened during a session get
 * lock and session-mode extras from the bound service.
 */
package com.CalviTia.Factories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.Activities.ImageActivity;
import com.CalviTia.Activities.LinkActivity;
import com.CalviTia.Activities.VideoActivity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Conceal;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFActivity;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFactory {
	final Logger LOG = LoggerFactory.getLogger(ActivityFactory.class);
	/**
	 * Set once by the constructor; used for file directories, string resources and as the source
	 * of every intent built here.
	 */
	Context ctx;
	/**
	 * Static, so one value is shared by all factories; it is copied only into assignment intents,
	 * so callers must set it before createIntent for it to take effect.
	 */
	public static boolean isPreviewMode = false;

	/**
	 * MODE_ASSIGNMENT is used when the current user owns the assignment, MODE_ASSIGNMENT_STUDENT
	 * otherwise; each is sent as the "mode" extra and stored in DrawingActivity.mode.
	 */
	private static final int MODE_ASSIGNMENT = 1;
	private static final int MODE_ASSIGNMENT_STUDENT = 2;

	public ActivityFactory(Context context) {
		ctx = context;
	}

	/**
	 * Creates the intent.
	 * 
	 * @param content
	 *            the content
	 * @param parentSpaceID
	 *            the parent space ID
	 * @return the intent
	 */
	public Intent createIntent(Content content, String parentSpaceID,
			String annotationServerID, boolean showComments, int page) {
		// content.toString() runs here first, so a null content throws before any decryption or
		// path work.
		LOG.trace(String.format(
				"createIntent started, content: %s, parentSpaceID: %s",
				content.toString(), parentSpaceID));
		LOG.info(String.format("set proper activity for content"));

		// Content the current user does not own, and that is not a link or quiz, is decrypted
		// first. Non-HTML content is given the app folder on external storage under the user
		// name. HTML uses its own recursive decryptor and goes into the app's private files
		// directory.
		if (!(content.getContentOwner().trim().equals(BuddyPreferences
				.getUserID()))
				&& !(content.getApplicationType().trim()
						.contains("Link"))
				&& !(content.getApplicationType().trim()
						.contains("quiz"))) {
			if (content.getApplicationType().trim()
					.contains("html")) {

				// Elapsed nanoseconds are divided by 1,000,000 with integer division, so 2,500,000
				// ns prints as 2 ms.
				long startTime = System.nanoTime();

				// The decryptor writes beside its source, so it runs on a copy in the private
				// files directory.
				File htmlCopy = new File(ctx.getFilesDir(), content.getName().trim()
						.concat(String.valueOf(content.getLocalContentId())).concat("unzipped"));
				// A failed copy is only logged; decryption still runs on whatever htmlCopy holds,
				// and the intent is still built.
				try {
					FileManager.getInstance(Navigator.getInstance(ctx), ctx).copyDirectory(
							new File(content.getFilePath()), htmlCopy);
				} catch (IOException e) {
					LOG.error("copying html content failed", e);
				}
				Conceal.decryptHtmlFilesRecursive(htmlCopy, ctx, ctx.getFilesDir()
						.toString().concat("/"));

				long elapsedTime = System.nanoTime() - startTime;
				System.out
						.println("Total execution time to decrypt html file in millis: "
								+ elapsedTime / 1000000);

			} else {
				Conceal.decryptFilesRecursive(new File(content.getFilePath()),
						ctx, String.valueOf(
								Environment.getExternalStorageDirectory())
								.concat("/")
								.concat(ctx.getString(R.string.app_name))
								.concat("/")
								.concat(BuddyPreferences.getUserName())
								.concat("/"));
			}
		}

		// Owned, link and quiz content is read from its own file path. Other content is read from
		// a copy named name + local ID + "unzipped". All copies live in the app's private files
		// directory.
		String destDirectory = "";
		// With an entry point starting with "/", owned content joins file path "/a/b/" and entry
		// "/index.html" into "/a/b/index.html". Unowned content joins the copy name directly:
		// files dir "/data/files", name "Book", id 7 gives "/data/files/Book7unzipped/index.html".
		if (content.getEntryPoString().startsWith("/")) {
			if (content.getContentOwner().trim()
					.equals(BuddyPreferences.getUserID())
					|| (content.getApplicationType().trim().toLowerCase()
							.equals("link"))
					|| (content.getApplicationType().trim().toLowerCase()
							.equals("quiz"))) {
				// drop the trailing separator of a non-empty file path
				if (content.getFilePath().length() > 0)
					destDirectory = content.getFilePath().substring(0,
							content.getFilePath().length() - 1);
				destDirectory += content.getEntryPoString();
			} else {
				if (content.getApplicationType().trim()
						.contains("html")) {
					destDirectory = ctx.getFilesDir().toString().concat("/")
							.concat(content.getName().trim())
							.concat(String.valueOf(content.getLocalContentId()))
							.concat("unzipped").concat(content.getEntryPoString());
				} else {
					destDirectory = ctx.getFilesDir().toString().concat("/")
							.concat(content.getName().trim())
							.concat(String.valueOf(content.getLocalContentId()))
							.concat("unzipped").concat(content.getEntryPoString());

				}
			}
		} else {

			// Without a leading "/", owned content appends the entry point straight to the file
			// path, so that path must already end in a separator. Unowned copies insert
			// "unzipped/", for example ".../Book7unzipped/index.html".
			if (content.getContentOwner().trim()
					.equals(BuddyPreferences.getUserID())
					|| (content.getApplicationType().trim()
							.contains("Link"))
					|| (content.getApplicationType().trim()
							.contains("quiz"))) {
				destDirectory = content.getFilePath().concat(
						content.getEntryPoString());
			} else {
				if (content.getApplicationType().trim()
						.contains("html")) {
					destDirectory = ctx.getFilesDir().toString().concat("/")
							.concat(content.getName().trim())
							.concat(String.valueOf(content.getLocalContentId()))
							.concat("unzipped/")
							.concat(content.getEntryPoString());
				} else {
					destDirectory = ctx.getFilesDir().toString().concat("/")
							.concat(content.getName().trim())
							.concat(String.valueOf(content.getLocalContentId()))
							.concat("unzipped/")
							.concat(content.getEntryPoString());

				}

			}

		}

		// HTML, video and audio receive this file URL; PDF and image viewers receive the plain
		// path instead.
		String url = "file:///" + destDirectory;

		Intent i = null;

		LOG.debug(String.format("createIntent started, contentType: %s",
				content.getApplicationType()));
		String contentType = content.getApplicationType();
		// Types are matched by substring in this order, so the first branch that matches wins. A
		// type matching none of them leaves i null, and null is returned.
		if (contentType.contains("html")) {

			i = new Intent(ctx, LinkActivity.class);
			i.putExtra("link", url);
			i.putExtra("contentLocalID",
					String.valueOf(content.getLocalContentId()));
			i.putExtra("orientation", content.getOreStringaion());

		} else if (contentType.contains("pdf")) {
			Uri uri = Uri.parse(destDirectory);

			i = new Intent(ctx, MuPDFActivity.class);
			i.putExtra("contentLocalID",
					String.valueOf(content.getLocalContentId()));
			i.putExtra("name", content.getName().trim());
			i.putExtra("orientation", content.getOreStringaion());
			i.putExtra("annotationServerID", annotationServerID);
			i.putExtra("showComments", showComments);
			i.putExtra("page", page);
			i.setAction(Intent.ACTION_VIEW);
			i.setData(uri);
			// Session extras are added only for the plain PDF branch, not for PDF assignments.
			if (XMPPService.currentlyInASession) {
				i = setSessionMode(i);
			}
		}

		else if (contentType.contains("video")) {
			i = new Intent(ctx, VideoActivity.class);
			i.putExtra("url", url);
			i.putExtra("annotationServerID", annotationServerID);
			i.putExtra("showComments", showComments);
			i.putExtra("orientation", content.getOreStringaion());
			i.putExtra("contentLocalID",
					String.valueOf(content.getLocalContentId()));
			i.putExtra("isAudio", false);

		}

		else if (contentType.contains("image")) {
			i = new Intent(ctx, ImageActivity.class);
			i.putExtra("url", destDirectory);
			i.putExtra("orientation", content.getOreStringaion());
			i.putExtra("annotationServerID", annotationServerID);
			i.putExtra("showComments", showComments);
			i.putExtra("contentLocalID",
					String.valueOf(content.getLocalContentId()));
		}

		else if (contentType.contains("Link")) {
			i = new Intent(ctx, LinkActivity.class);
			// Links pass the raw entry point, not the built path, so the entry point itself is the
			// address to open.
			i.putExtra("link", content.getEntryPoString());
			i.putExtra("contentLocalID",
					String.valueOf(content.getLocalContentId()));
			i.putExtra("orientation", content.getOreStringaion());

		} else if (contentType.contains("audio")) {
			i = new Intent(ctx, VideoActivity.class);

			i.putExtra("url", url);
			i.putExtra("annotationServerID", annotationServerID);
			i.putExtra("showComments", showComments);
			i.putExtra("orientation", content.getOreStringaion());
			i.putExtra("contentLocalID",
					String.valueOf(content.getLocalContentId()));
			i.putExtra("isAudio", true);
		} else if (contentType.contains("quiz")) {

			// parentSpaceID is used only here, handed to QuizManager together with the local ID
			// and label to build the quiz intent.
			QuizManager quizMngr = new QuizManager(ctx);
			i = quizMngr.openQuiz(String.valueOf(content.getLocalContentId()),
					parentSpaceID, content.getContentLabel());
		}

		else if (contentType
				.equalsIgnoreCase("assignment")) {

			// Takes the text after the last dot; with no dot, lastIndexOf gives -1, so "notes"
			// yields "notes", which matches neither branch and leaves i null.
			String extension = content
					.getEntryPoString()
					.substring(
							content.getEntryPoString().lastIndexOf(".") + 1);
			if (extension.equalsIgnoreCase("pdf")) {
				Uri uri = Uri.parse(destDirectory);
				i = new Intent(ctx, MuPDFActivity.class);
				i.putExtra("contentLocalID",
						String.valueOf(content.getLocalContentId()));
				i.putExtra("name", content.getName().trim());
				i.putExtra("orientation", content.getOreStringaion());
				i.putExtra("annotationServerID", annotationServerID);
				i.putExtra("showComments", showComments);
				i.putExtra("isPreviewMode", isPreviewMode);
				i.setAction(Intent.ACTION_VIEW);
				i.setData(uri);
				// The owner check here ignores case and does not trim, unlike the trimmed,
				// case-sensitive check used for decryption.
				if (content.getContentOwner().equalsIgnoreCase(
						BuddyPreferences.getUserID())) {
					i.putExtra("mode", MODE_ASSIGNMENT);
					// DrawingActivity.mode is static, so it keeps the mode of the last assignment
					// opened until another one changes it.
					DrawingActivity.mode = MODE_ASSIGNMENT;
				} else {
					i.putExtra("mode", MODE_ASSIGNMENT_STUDENT);
					DrawingActivity.mode = MODE_ASSIGNMENT_STUDENT;
				}

			} else if (extension.equalsIgnoreCase("png")
					|| extension.equalsIgnoreCase("gif")
					|| extension.equalsIgnoreCase("bmp")
					|| extension.equalsIgnoreCase("webp")
					|| extension.equalsIgnoreCase("jpeg")
					|| extension.equalsIgnoreCase("jpg")) {
				i = new Intent(ctx, ImageActivity.class);
				i.putExtra("url", destDirectory);
				i.putExtra("orientation", content.getOreStringaion());
				i.putExtra("annotationServerID", annotationServerID);
				i.putExtra("showComments", showComments);
				i.putExtra("contentLocalID",
						String.valueOf(content.getLocalContentId()));
				i.putExtra("isPreviewMode", isPreviewMode);
				if (content.getContentOwner().equalsIgnoreCase(
						BuddyPreferences.getUserID())) {
					i.putExtra("mode", MODE_ASSIGNMENT);
					DrawingActivity.mode = MODE_ASSIGNMENT;
				} else {
					i.putExtra("mode", MODE_ASSIGNMENT_STUDENT);
					DrawingActivity.mode = MODE_ASSIGNMENT_STUDENT;
				}
			}
		}
		return i;
	}

	/**
	 * Adds "lock" only when the service is bound. It sets sessionMode 1 when the user's own MUC
	 * exists, and 2 when only another's exists; with neither, only the lock is added. The same
	 * intent is returned.
	 */
	private Intent setSessionMode(Intent intent) {
		if (ExecuteBind.mBoundXMPPService != null) {
			intent.putExtra("lock", true);
			if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
				intent.putExtra("sessionMode", 1);
			} else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
				intent.putExtra("sessionMode", 2);
			}
		}

		return intent;
	}

}
