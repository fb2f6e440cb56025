package com.CalviTia.Managers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.PostHttpCon;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Conceal;
import com.CalviTia.Utils.Unzipper;
import com.CalviTia.Wrappers.ServerResponseWrapper;
import com.CalviTia.Wrappers.UsersWrapper;
import com.CalviTia.buddy.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files of the signed-in user and the transfers of the upload/download queue.
 *
 * Download protocol (chunkDownload; the server must serve it so):
 *   GET {BaseURL}api/Contents/ChunkDownloadContent/{userId}/{serverSpaceId}/{serverContentId}
 *   with the Basic credentials DigestHttpCon sends ("<userName>;<deviceUUID>" / password, after
 *   a 401 challenge) and the header "Range: bytes=<offset>-<offset + 524287>", where offset is
 *   the size of the partial <name><localContentId>.zip already on disk (0 at the start).
 *   Reply 206, body = those bytes of the content's zip (the zip its chunked upload committed),
 *   header "Content-Range: bytes <first>-<last>/<total zip length>"; 416 when offset is already
 *   at the end. Any other status fails the attempt and the queue retries it.
 *   The zip is kept at <ext>/<app_name>/<userName>/<name><localContentId>.zip, so a paused
 *   download goes on from its size; unZipApp then unpacks it to <name><localContentId>unzipped/
 *   and deletes it. Each chunk sends "updateProgress" {progress %, serverContentID} and, while
 *   the space syncs (status 2), "updateSpaceProgress" {progress = bytes, localSpaceId}.
 *
 * Every upload starts with ServerRequests.addContent, which must answer a ServerResponse JSON
 * {ErrorCode: 2, ObjectId: the content's server id, SpaceContentId, TimeStamp: the space's}.
 */
public class FileManager {

	final Logger LOG = LoggerFactory.getLogger(FileManager.class);

	/**
	 * Set by the pause (and cancel) of a download, docx or pptx conversion; the queue clears each
	 * before it starts that kind of task.
	 */
	public static volatile boolean pauseDownload = false;
	public static boolean pauseUploadDocx = false;
	public static boolean pauseUploadPptx = false;

	private static boolean pauseUpload = false;
	private static boolean resumeUpload = false;
	private static boolean cancelUpload = false;
	private static int numberOfPausedFiles = 0;

	private static final int DOWNLOAD_CHUNK_SIZE = 512 * 1024;

	private static FileManager mInstance = null;

	private Navigator nav;
	private Context ctx;
	/**
	 * The one ServerRequests that runs this manager's uploads, so that a pause reaches the file
	 * the running upload reads. Made on first use: Navigator builds this manager inside its own
	 * constructor, before a ServerRequests could be made.
	 */
	private ServerRequests sr;
	private boolean uploadMechanismInProgress = false;

	private FileManager(Navigator nav, Context ctx) {
		this.nav = nav;
		this.ctx = ctx;
	}

	/**
	 * The first call keeps the navigator and the application context; later calls ignore both.
	 */
	public static synchronized FileManager getInstance(Navigator nav, Context ctx) {
		if (mInstance == null) {
			mInstance = new FileManager(nav, ctx.getApplicationContext());
		}
		return mInstance;
	}

	private synchronized ServerRequests getSr() {
		if (sr == null) {
			sr = new ServerRequests(ctx);
		}
		return sr;
	}

	// ------------------------------------------------------------------ flags

	public static boolean isPauseUpload() {
		return pauseUpload;
	}

	public static void setPauseUpload(boolean pauseUpload) {
		FileManager.pauseUpload = pauseUpload;
	}

	public static boolean isResumeUpload() {
		return resumeUpload;
	}

	public static void setResumeUpload(boolean resumeUpload) {
		FileManager.resumeUpload = resumeUpload;
	}

	public static boolean isCancelUpload() {
		return cancelUpload;
	}

	public static void setCancelUpload(boolean cancelUpload) {
		FileManager.cancelUpload = cancelUpload;
	}

	public static int getNumberOfPausedFiles() {
		return numberOfPausedFiles;
	}

	public static void setNumberOfPausedFiles(int numberOfPausedFiles) {
		FileManager.numberOfPausedFiles = numberOfPausedFiles;
	}

	/**
	 * True while uploadContent runs (or a tile marks a quick pause/resume of the same file).
	 */
	public boolean isUploadMechanismInProgress() {
		return uploadMechanismInProgress;
	}

	public void setUploadMechanismInProgress(boolean uploadMechanismInProgress) {
		this.uploadMechanismInProgress = uploadMechanismInProgress;
	}

	// ------------------------------------------------------------------ pause / resume

	/**
	 * Stops the running download before its next chunk; the partial zip stays for a resume.
	 */
	public void pauseDownload(int localContentID) {
		LOG.debug(String.format("pauseDownload, localContentID: %d", localContentID));
		pauseDownload = true;
		nav.updateContentStatusWithLocalID(localContentID, "paused");
		sendUpdateUI();
	}

	/**
	 * A pause that starts while no pause is set counts one more paused file. The chunked upload
	 * stops at its next check; the last chunk is recorded and the file closed.
	 */
	public void pauseUpload(int localContentID) {
		LOG.debug(String.format("pauseUpload, localContentID: %d", localContentID));
		if (!isPauseUpload()) {
			numberOfPausedFiles++;
		}
		setPauseUpload(true);
		setResumeUpload(false);
		getSr().pauseUpload(localContentID);
		nav.updateContentStatusWithLocalID(localContentID, "paused");
		sendUpdateUI();
	}

	public void pauseUploadDocx(int localContentID) {
		pauseUploadDocx = true;
		getSr().pauseUploadDocx(localContentID);
	}

	public void pauseUploadPptx(int localContentID) {
		pauseUploadPptx = true;
		getSr().pauseUploadPptx(localContentID);
	}

	public void pauseUploadQuiz(int localContentID) {
		getSr().pauseUploadQuiz(localContentID);
	}

	/**
	 * Reads the resume point (local upload record and server) for the paused upload; the tile
	 * queues the upload task again itself.
	 */
	public void resumeUpload(int localContentID) {
		LOG.debug(String.format("resumeUpload, localContentID: %d", localContentID));
		getSr().resumeUpload(localContentID);
	}

	// ------------------------------------------------------------------ transfers

	/**
	 * Downloads the content's zip chunk by chunk (protocol at the top of this class) and unpacks
	 * it. False when a request fails, or when a pause stopped it (pauseDownload is then set).
	 */
	public boolean chunkDownload(String url, String name, String serverContentId, String localSpaceId) {
		LOG.trace(String.format("chunkDownload started, url: %s, name: %s, serverContentId: %s, localSpaceId: %s",
				url, name, serverContentId, localSpaceId));
		Content content = nav.getContentByServerIDAndLocalSpaceId(serverContentId, Integer.parseInt(localSpaceId));
		Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
		File zip = new File(getUserDirectory(), name + content.getLocalContentId() + ".zip");
		zip.getParentFile().mkdirs();

		nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
		sendUpdateUI();

		DefaultHttpClient client = PostHttpCon.newAuthenticatedClient(BuddyPreferences.getUuID());
		long offset = zip.length();
		long total = -1;
		int lastProgress = -1;
		OutputStream out = null;
		try {
			out = new FileOutputStream(zip, true);
			while (total < 0 || offset < total) {
				if (pauseDownload) {
					LOG.debug(String.format("download paused at %d bytes", offset));
					return false;
				}
				HttpGet request = new HttpGet(url);
				request.setHeader("Range", "bytes=" + offset + "-" + (offset + DOWNLOAD_CHUNK_SIZE - 1));
				HttpResponse response = client.execute(request);
				int status = response.getStatusLine().getStatusCode();
				if (status == 416) {
					EntityUtils.consume(response.getEntity());
					break;
				}
				if (status != 206) {
					LOG.warn(String.format("chunk at %d refused: %s", offset, response.getStatusLine()));
					EntityUtils.consume(response.getEntity());
					return false;
				}
				String range = response.getFirstHeader("Content-Range").getValue();
				total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());

				long chunkBytes = copy(response.getEntity().getContent(), out);
				out.flush();
				if (chunkBytes == 0) {
					LOG.warn(String.format("empty chunk at %d of %d", offset, total));
					return false;
				}
				offset += chunkBytes;

				int progress = (int) (offset * 100 / total);
				if (progress != lastProgress) {
					lastProgress = progress;
					Intent updateProgress = new Intent();
					updateProgress.setAction("updateProgress");
					updateProgress.putExtra("progress", progress);
					updateProgress.putExtra("serverContentID", serverContentId);
					ctx.sendBroadcast(updateProgress);
				}
				if (space.getSpaceStatus() == 2) {
					Intent spaceProgress = new Intent();
					spaceProgress.setAction("updateSpaceProgress");
					spaceProgress.putExtra("progress", (int) chunkBytes);
					spaceProgress.putExtra("localSpaceId", localSpaceId);
					spaceProgress.putExtra("serverContentID", serverContentId);
					ctx.sendBroadcast(spaceProgress);
				}
			}
		} catch (IOException e) {
			LOG.warn("chunkDownload failed", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.warn("warning", e);
				}
			}
			client.getConnectionManager().shutdown();
		}
		return unZipApp(name, serverContentId, localSpaceId);
	}

	/**
	 * Unpacks <name><localContentId>.zip of the user's folder into <name><localContentId>unzipped/,
	 * deletes the zip and marks the content present ("true", file path = that folder). Content of
	 * other owners, except links and quizzes, is then kept encrypted: ActivityFactory decrypts it
	 * when it opens it.
	 */
	public boolean unZipApp(String name, String serverContentId, String localSpaceId) {
		LOG.trace(String.format("unZipApp started, name: %s, serverContentId: %s, localSpaceId: %s",
				name, serverContentId, localSpaceId));
		Content content = nav.getContentByServerIDAndLocalSpaceId(serverContentId, Integer.parseInt(localSpaceId));
		File zip = new File(getUserDirectory(), name + content.getLocalContentId() + ".zip");
		File dest = new File(getUserDirectory(), name + content.getLocalContentId() + "unzipped");
		if (!new Unzipper().unzip(zip.getPath(), dest.getPath())) {
			return false;
		}
		zip.delete();

		String type = content.getApplicationType().trim();
		if (!content.getContentOwner().trim().equals(BuddyPreferences.getUserID())
				&& !type.contains("Link") && !type.contains("quiz")) {
			if (type.contains("html"))
				Conceal.encryptHtmlFilesRecursive(dest, ctx);
			else
				Conceal.encryptFilesRecursive(dest, ctx);
		}

		nav.updateContentFilePathByLocalId(content.getLocalContentId(), dest.getAbsolutePath() + "/");
		nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
		sendUpdateUI();
		return true;
	}

	/**
	 * Publishes a file (or an html folder): creates the content on the server, keeps its ids,
	 * then sends the file in chunks and, once committed, its thumbnail, favourite, label and
	 * annotations. A resumed upload goes on under the server id it already has.
	 */
	public boolean uploadContent(String path, String localSpaceId, String localContentId) {
		LOG.trace(String.format("uploadContent started, path: %s, localSpaceId: %s, localContentId: %s",
				path, localSpaceId, localContentId));
		setUploadMechanismInProgress(true);
		try {
			Content content = nav.getContentByLocalID(Integer.parseInt(localContentId));
			Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
			boolean resumed = isResumeUpload() && content.getServerContentID() != null
					&& !content.getServerContentID().trim().isEmpty();
			if (!resumed && !addContentOnServer(content, space, path)) {
				return false;
			}
			content = nav.getContentByLocalID(Integer.parseInt(localContentId));

			JSONObject committed = getSr().uploadContentDataChunks(path, content.getServerContentID().trim(), localSpaceId);
			if (committed == null || !getSr().isUploadedCorrectlty()) {
				return false;
			}
			nav.extractAndUploadContnetThumbnail(content.getLocalContentId(), localSpaceId);
			nav.syncContentFavAndLabel(localContentId, localSpaceId);
			nav.syncContentAnnotationsAfterPublish(localContentId);
			return true;
		} catch (Exception e) {
			LOG.warn("uploadContent failed", e);
			return false;
		} finally {
			setUploadMechanismInProgress(false);
		}
	}

	/**
	 * A link has no file: creating it on the server publishes it.
	 */
	public boolean uploadLink(String link, String localSpaceId, String localContentId, String fileName) {
		LOG.trace(String.format("uploadLink started, link: %s, name: %s", link, fileName));
		try {
			Content content = nav.getContentByLocalID(Integer.parseInt(localContentId));
			Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
			if (!addContentOnServer(content, space, link)) {
				return false;
			}
			nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
			sendUpdateUI();
			nav.syncContentFavAndLabel(localContentId, localSpaceId);
			nav.syncContentAnnotationsAfterPublish(localContentId);
			return true;
		} catch (Exception e) {
			LOG.warn("uploadLink failed", e);
			return false;
		}
	}

	/**
	 * Creates the content on the server, then has the server turn the docx into the content's
	 * PDF (ServerRequests.uploadDocxContentData, which unpacks the reply through unZipApp).
	 */
	public boolean uploadDocx(String path, String localSpaceId, String localContentId) {
		return uploadForConversion(path, localSpaceId, localContentId, false);
	}

	/**
	 * As uploadDocx, for a pptx.
	 */
	public boolean uploadPptx(String path, String localSpaceId, String localContentId) {
		return uploadForConversion(path, localSpaceId, localContentId, true);
	}

	private boolean uploadForConversion(String path, String localSpaceId, String localContentId, boolean pptx) {
		LOG.trace(String.format("uploadForConversion started, path: %s, pptx: %b", path, pptx));
		try {
			Content content = nav.getContentByLocalID(Integer.parseInt(localContentId));
			Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
			if (!addContentOnServer(content, space, path) || (pptx ? pauseUploadPptx : pauseUploadDocx)) {
				return false;
			}
			boolean done = pptx ? getSr().uploadPptxContentData(localContentId, path)
					: getSr().uploadDocxContentData(localContentId, path);
			if (done) {
				nav.syncContentFavAndLabel(localContentId, localSpaceId);
			}
			return done;
		} catch (Exception e) {
			LOG.warn("upload for conversion failed", e);
			return false;
		}
	}

	/**
	 * AddContent answers a ServerResponse; ErrorCode "2" gives the content's server id
	 * (ObjectId), its SpaceContentId and the space's new TimeStamp, all stored here.
	 */
	private boolean addContentOnServer(Content content, Space space, String path) throws Exception {
		String reply = getSr().addContent(path, content.getApplicationType(), space.getServerSpaceId(),
				content.getName(), content.getEntryPoString());
		if (reply == null) {
			return false;
		}
		ServerResponse response = ServerResponseWrapper.wrapResponse(new JSONObject(reply));
		if (!"2".equals(response.getErrorCode())) {
			LOG.warn(String.format("AddContent refused: %s", reply));
			return false;
		}
		nav.updateServerContentIdByLocalId(content.getLocalContentId(), response.getObjectId());
		nav.updateSpaceContentIdWithLocalID(content.getLocalContentId(), response.getSpaceContentId());
		nav.updateSpaceTimeStamp(space.getServerSpaceId(), response.getTimeStamp());
		return true;
	}

	/**
	 * Saves an image the server sends: kind 1 a space image (SpaceImages/<name>.png), 2 a content
	 * image (ContentImages/<name>.png), any other a user image (UserImages/<name>.png<app_name>),
	 * all in the user's folder. False, and no file, when it fails.
	 */
	public boolean downlodThumbnail(String url, String imageName, int kind) {
		LOG.trace(String.format("downlodThumbnail started, url: %s, imageName: %s, kind: %d", url, imageName, kind));
		File image;
		if (kind == 1)
			image = new File(getUserDirectory(), "SpaceImages/" + imageName + ".png");
		else if (kind == 2)
			image = new File(getUserDirectory(), "ContentImages/" + imageName + ".png");
		else
			image = new File(getUserDirectory(), "UserImages/" + imageName + ".png" + ctx.getString(R.string.app_name));
		image.getParentFile().mkdirs();
		DefaultHttpClient client = PostHttpCon.newAuthenticatedClient(BuddyPreferences.getUuID());
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				LOG.warn(String.format("image refused: %s", response.getStatusLine()));
				EntityUtils.consume(response.getEntity());
				return false;
			}
			OutputStream out = new FileOutputStream(image);
			try {
				copy(response.getEntity().getContent(), out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			LOG.warn("downlodThumbnail failed", e);
			image.delete();
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// ------------------------------------------------------------------ user images

	/**
	 * Sends the new user's photo; the server answers the user. Null on failure.
	 */
	public User uploadUserImage(String path) {
		try {
			JSONObject json = getSr().addUserImage(path);
			return UsersWrapper.wrapUser(json);
		} catch (Exception e) {
			LOG.warn("uploadUserImage failed", e);
			return null;
		}
	}

	/**
	 * Replaces the signed-in user's photo; the server answers the user. Null on failure.
	 */
	public User editUserImage(String path) {
		try {
			JSONObject json = getSr().editUserImage(path);
			if (json == null)
				return null;
			return UsersWrapper.wrapUser(json);
		} catch (Exception e) {
			LOG.warn("editUserImage failed", e);
			return null;
		}
	}

	// ------------------------------------------------------------------ files

	public boolean deleteCertainFile(String path) {
		boolean deleted = new File(path).delete();
		LOG.trace(String.format("deleteCertainFile %s: %b", path, deleted));
		return deleted;
	}

	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null)
				for (File child : children)
					deleteRecursive(child);
		}
		fileOrDirectory.delete();
	}

	/**
	 * Deletes ContentImages/<name><localContentId>.png, the thumbnail Navigator writes.
	 */
	public void deleteContentThumbnail(Content content) {
		new File(getUserDirectory(), "ContentImages/" + content.getName()
				+ String.valueOf(content.getLocalContentId()) + ".png").delete();
	}

	/**
	 * Copies a folder with everything in it, or a single file, to target (parents made as needed).
	 */
	public void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			targetLocation.mkdirs();
			String[] children = sourceLocation.list();
			for (String child : children) {
				copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
			}
		} else {
			copyFile(sourceLocation, targetLocation);
		}
	}

	public void copyFile(File src, File dst) throws IOException {
		if (dst.getParentFile() != null)
			dst.getParentFile().mkdirs();
		InputStream in = new FileInputStream(src);
		OutputStream out;
		try {
			out = new FileOutputStream(dst);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Bytes of a file, or of every file under a folder.
	 */
	public long dirSize(File dir) {
		if (!dir.isDirectory())
			return dir.length();
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children)
				size += dirSize(child);
		return size;
	}

	/**
	 * The file's text, its lines joined with "\n"; what was read before an error.
	 */
	public String getStringFromFile(String filePath) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			LOG.warn("getStringFromFile failed", e);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * <external storage>/<app_name>/<user name>/
	 */
	private File getUserDirectory() {
		return new File(Environment.getExternalStorageDirectory() + "/" + ctx.getString(R.string.app_name) + "/"
				+ BuddyPreferences.getUserName() + "/");
	}

	private void sendUpdateUI() {
		Intent intent = new Intent();
		intent.setAction("updateUI");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Copies in to out and closes in; answers the number of bytes.
	 */
	private static long copy(InputStream in, OutputStream out) throws IOException {
		long count = 0;
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
			}
		} finally {
			in.close();
		}
		return count;
	}
}
