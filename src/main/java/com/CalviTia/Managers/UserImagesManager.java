/*
 * Static helpers for user, space and content images: resolving a media URI to a file path, queuing
 * a profile photo upload as a task on a bound service, launching an external crop activity, and
 * showing space or content images on an ImageView. The two image loaders share one pattern: build
 * a per-user path under external storage, decode the file directly if it exists, and otherwise
 * start a worker thread that asks ServerRequests to download it and posts the File to a Handler,
 * which decodes it and updates the view. Because each Handler is created on the calling thread,
 * these loaders should be called from a thread with a Looper, normally the UI thread.
 */
package com.CalviTia.Managers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserImagesManager {
	static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(UserImagesManager.class);

	/**
	 * Runs a managed query for the DATA column, so ctx must be an Activity. Returns null when no
	 * cursor comes back, and an empty string if reading the column throws.
	 */
	public static String getRealPathFromURI(Uri contentUri, Context ctx) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = ((Activity) ctx).managedQuery(contentUri, proj, null,
				null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read.
			cursor.moveToFirst();
			res = "";
			try {
				res = cursor.getString(column_index);
			} catch (Exception e) {
				LOG.error("Error", e);
			}
		}
		return res;
	}

	/**
	 * Measures the file with available() and rejects anything over 4 * 1024 * 1024 = 4,194,304
	 * bytes with a toast. Otherwise it queues a Task whose link is the path and whose type depends
	 * on isCreateProf. A missing file is only logged, with no toast.
	 */
	public static void uploadPhoto(String url, Context ctx,
			boolean isCreateProf) {

		LOG.trace(String.format("uploadPhoto started with path: %s", url));
		InputStream is;

		try {
			is = new FileInputStream(url);
			LOG.debug(String.format("Upload: is.available(): %d",
					is.available()));
			if (is.available() > 1024 * 1024 * 4) {
				Toast.makeText(
						ctx,
						"The file you selected exceed the 4MB attachment limit. Please select smaller file.",
						Toast.LENGTH_LONG).show();
			} else {

				Task task = new Task();

				task.setLink(url);
				if (isCreateProf)
					task.setType("AddUserImage");
				else
					task.setType("EditUserImage");
				// The current time in milliseconds, as a string, serves as the task priority.
				task.setPriority(String.valueOf(System.currentTimeMillis()));
				// If the service is not bound, the task is silently dropped.
				if (ExecuteBind.mBoundService != null) {
					ExecuteBind.mBoundService.addTask(task);
				}
			}
			// close inputStream
			is.close();
		} catch (java.io.FileNotFoundException e) {
			LOG.warn("Warning", e);
		} catch (java.io.IOException e) {
			LOG.warn("Warning", e);
		}

	}

	/**
	 * handel the crop performed on the image
	 */
	public static void doCrop(Activity act, Uri mImageCaptureUri) {
		// The activity that handles the crop result must check for this request code, 2.
		final int CROP_FROM_CAMERA = 2;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		// Checks whether any installed activity handles the crop action; with none, the user gets
		// a toast and nothing starts.
		List<ResolveInfo> list = act.getPackageManager().queryIntentActivities(
				intent, 0);

		int size = list.size();

		if (size == 0) {
			Toast.makeText(act, "Can not find image crop app",
					Toast.LENGTH_SHORT).show();

			return;
		} else {
			intent.setData(mImageCaptureUri);

			// Asks for a 200x200 output at a 1:1 aspect ratio, with the result returned in the
			// reply intent.
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			// try selecting any aspect ratio if crop don't work
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			Intent i = new Intent(intent);
			// The first matching activity is targeted explicitly by its package and class name.
			ResolveInfo res = list.get(0);

			i.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));

			act.startActivityForResult(i, CROP_FROM_CAMERA);

		}
	}

	/***
	 * set the space image in starting of app load
	 * 
	 * @param ctx
	 * @param spaceId
	 */
	public static void downloadSpaceImages(final Context ctx, int spaceId,
			final ImageView imageView) {
		Navigator nav = Navigator.getInstance(ctx);
		final Space space = nav.getSpaceByLocalID(spaceId);

		// For spaceId 7 this gives <storage>/<app_name>/<user>/SpaceImages/img7.png. After a
		// successful download, the handler decodes this same path.
		final String imageUrl = Environment.getExternalStorageDirectory()
				.toString()
				+ "/"
				+ ctx.getString(R.string.app_name)
				+ "/"
				+ BuddyPreferences.getUserName()
				+ "/"
				+ "SpaceImages/img" + String.valueOf(spaceId) + ".png";

		File imgFile = new File(imageUrl);

		if (!imgFile.exists()) {
			// Runs on the thread that called this method. A bitmap that fails to decode leaves the
			// view unchanged.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					LOG.debug(((File) message.obj).getAbsolutePath());
					Bitmap thumbnail = BitmapFactory.decodeFile(((File) message.obj)
							.getAbsolutePath());
					if (thumbnail != null)
						imageView.setImageBitmap(thumbnail);
				}
			};

			Thread thread = new Thread() {
				public void run() {
					ServerRequests sr = new ServerRequests(ctx);
					// Without a server id, nothing is downloaded and the view keeps its current
					// image.
					if (space.getServerSpaceId() != null
							&& !space.getServerSpaceId().isEmpty()) {
						if (sr.downloadSpaceImage(space.getServerSpaceId())) {
							if (imageView != null) {
								File newFile = new File(imageUrl);
								Message message = handler.obtainMessage(1,
										newFile);
								handler.sendMessage(message);
							}
						}
					}
				}
			};
			thread.start();
		} else {
			// A cached file is decoded synchronously on the caller's thread.
			if (imageView != null) {
				Bitmap thumbnail = BitmapFactory.decodeFile(imageUrl);
				imageView.setImageBitmap(thumbnail);
			}
		}

	}

	/**
	 * set the content images on starting of app
	 * */
	public static void downloadContentImages(final Context ctx, int contentId,
			final ImageView imageView) {
		Navigator nav = Navigator.getInstance(ctx);
		final Content content = nav.getContentByLocalID(contentId);

		// An unknown local id does nothing.
		if (content != null) {
			// The trimmed content name is followed directly by the id, so the name "Notes " with
			// id 12 gives ContentImages/Notes12.png.
			final String imageUrl = Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ ctx.getString(R.string.app_name)
					+ "/"
					+ BuddyPreferences.getUserName()
					+ "/"
					+ "ContentImages/"
					+ content.getName().trim()
					+ String.valueOf(contentId) + ".png";

			File imgFile = new File(imageUrl);

			if (!imgFile.exists()) {
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						LOG.debug(((File) message.obj).getAbsolutePath());
						Bitmap thumbnail = BitmapFactory
								.decodeFile(((File) message.obj)
										.getAbsolutePath());
						Drawable d = new BitmapDrawable(ctx.getResources(),
								thumbnail);
						imageView.setBackgroundDrawable(d);
						FrameLayout.LayoutParams params;
						// A device width of exactly 600 gets a 120x177 pixel frame with small top
						// and right margins; every other width gets 140x197.
						if (DeviceManager.getDeviceWidth(ctx) == 600) {
							params = new FrameLayout.LayoutParams(120, 177);
							params.setMargins(0, 2, 2, 0);
						} else {
							params = new FrameLayout.LayoutParams(140, 197);
						}

						params.gravity = Gravity.CENTER;

						imageView.setLayoutParams(params);
					}
				};

				Thread thread = new Thread() {
					public void run() {
						ServerRequests sr = new ServerRequests(ctx);
						if (content.getServerContentID() != null
								&& !content.getServerContentID().isEmpty()) {
							if (sr.downloadContentImage(content)) {
								if (imageView != null) {
									File newFile = new File(imageUrl);
									Message message = handler.obtainMessage(1,
											newFile);
									handler.sendMessage(message);
								}
							}
						}
					}
				};
				thread.start();

			} else {
				if (imageView != null) {
					Bitmap thumbnail = BitmapFactory.decodeFile(imageUrl);
					Drawable d = new BitmapDrawable(ctx.getResources(),
							thumbnail);
					imageView.setBackgroundDrawable(d);
					FrameLayout.LayoutParams params;
					if (DeviceManager.getDeviceWidth(ctx) == 600) {
						params = new FrameLayout.LayoutParams(120, 177);
						params.setMargins(0, 2, 2, 0);
					} else {
						params = new FrameLayout.LayoutParams(140, 197);
					}

					params.gravity = Gravity.CENTER;

					imageView.setLayoutParams(params);
				}
			}
		}
	}
}
