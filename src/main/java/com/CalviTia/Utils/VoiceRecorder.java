package com.CalviTia.Utils;

import android.media.MediaRecorder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the microphone as AMR into one file, for at most maxDurationMs, and hands the recording
 * back Base64-encoded so it can travel inside the annotation.
 */
public class VoiceRecorder {

	private static final Logger LOG = LoggerFactory.getLogger(VoiceRecorder.class);

	private final String filePath;
	private final int maxDurationMs;
	private MediaRecorder recorder;

	public VoiceRecorder(String filePath, int maxDurationMs) {
		this.filePath = filePath;
		this.maxDurationMs = maxDurationMs;
	}

	/** Starts a new recording, replacing the file. A failure is logged and leaves no recorder. */
	public void startRecording() {
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(filePath);
			recorder.setMaxDuration(maxDurationMs);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LOG.error("could not start recording to " + filePath, e);
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Stops the recording and answers the file's bytes Base64-encoded, or null when nothing was
	 * recorded.
	 */
	public String stopRecording() {
		if (recorder == null) {
			return null;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when no audio was captured; the file is then unusable
			LOG.warn("recording stopped without data", e);
			recorder.release();
			recorder = null;
			return null;
		}
		recorder.release();
		recorder = null;

		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LOG.error("could not read recording " + filePath, e);
			return null;
		}
	}
}
