package com.CalviTia.Quiz;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A picture attached to a question. It is read from a Uri and halved in size until its JPEG form
 * fits in MAX_IMG_BYTES, so it can travel inside the quiz JSON as a Base64 string. The number of
 * halvings is kept so a large preview can scale it back to about its first size.
 */
public class QuestionPicture {

	static final Logger LOG = LoggerFactory.getLogger(QuestionPicture.class);

	private static final int MAX_IMG_BYTES = 100 * 1024;
	private static final int JPEG_QUALITY = 80;

	private Bitmap bitmap;
	private String imgStringRepresentation;
	private int downSamplingIterationsCount = 0;

	/**
	 * Reads the picture behind uri. Throws IOException when it cannot be opened or decoded.
	 */
	public QuestionPicture(Uri uri, ContentResolver resolver) throws IOException {
		byte[] jpeg;
		while (true) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1 << downSamplingIterationsCount;
			InputStream in = resolver.openInputStream(uri);
			if (in == null)
				throw new IOException("cannot open " + uri);
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			if (bitmap == null)
				throw new IOException("not a picture: " + uri);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			jpeg = out.toByteArray();
			// Stops at the size limit, or when the picture is already a few pixels wide.
			if (jpeg.length <= MAX_IMG_BYTES || bitmap.getWidth() <= 16 || bitmap.getHeight() <= 16)
				break;
			bitmap.recycle();
			downSamplingIterationsCount++;
		}
		imgStringRepresentation = Base64.encodeToString(jpeg, Base64.NO_WRAP);
		LOG.debug(String.format("picture %s: %dx%d, %d bytes, %d halvings", uri, bitmap.getWidth(),
				bitmap.getHeight(), jpeg.length, downSamplingIterationsCount));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getImgStringRepresentation() {
		return imgStringRepresentation;
	}

	public int getDownSamplingIterationsCount() {
		return downSamplingIterationsCount;
	}

	/**
	 * Decodes a picture string as stored. Returns null for a string that is not a picture.
	 */
	public static Bitmap getBitmapFromString(String imgString) {
		try {
			byte[] bytes = Base64.decode(imgString, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			LOG.warn("cannot decode question picture", e);
			return null;
		}
	}

	/**
	 * Decodes a picture string and doubles its size once per halving it went through, for a large
	 * preview.
	 */
	public static Bitmap getBitmapFromString(String imgString, int downSamplingIterationsCount) {
		Bitmap small = getBitmapFromString(imgString);
		if (small == null || downSamplingIterationsCount <= 0)
			return small;
		int scale = 1 << downSamplingIterationsCount;
		return Bitmap.createScaledBitmap(small, small.getWidth() * scale, small.getHeight() * scale, true);
	}
}
