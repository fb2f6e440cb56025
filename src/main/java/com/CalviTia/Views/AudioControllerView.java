package com.CalviTia.Views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotationManager;

import java.util.Locale;

import jalvovel.training.android.androidpaint.VoiceNote;

/**
 * A play/pause button, the elapsed time, a seek bar and the length, for a voice note played by a
 * MediaPlayerControl. It is placed inside an anchor view and stays there; while shown it refreshes
 * the time and the bar every second.
 */
public class AudioControllerView extends FrameLayout {

	/**
	 * The player the bar drives, in the form of android.widget.MediaController's control.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}

	private static final int PROGRESS_MAX = 1000;
	private static final long REFRESH_MS = 1000;

	private MediaPlayerControl player;
	private ViewGroup anchor;
	private VoiceNote voiceNote;
	private boolean showing = false;
	private boolean dragging = false;
	/**
	 * What the voice note's icon shows now; null before the first update.
	 */
	private Boolean noteShowsPlaying = null;

	private ImageButton pauseButton;
	private SeekBar progress;
	private TextView timeCurrent, timeEnd;

	private final Handler handler = new Handler();
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (!dragging)
				setProgress();
			updatePausePlay();
			if (showing)
				handler.postDelayed(this, REFRESH_MS);
		}
	};

	public AudioControllerView(Context context) {
		super(context);
	}

	/**
	 * The bar is built into this view and placed inside anchor on show().
	 */
	public void setAnchorView(ViewGroup anchor) {
		this.anchor = anchor;
		removeAllViews();
		View bar = LayoutInflater.from(getContext()).inflate(R.layout.audio_controller, this, false);
		addView(bar);

		pauseButton = (ImageButton) bar.findViewById(R.id.audioControllerPause);
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
			}
		});
		timeCurrent = (TextView) bar.findViewById(R.id.audioControllerTimeCurrent);
		timeEnd = (TextView) bar.findViewById(R.id.audioControllerTimeEnd);
		progress = (SeekBar) bar.findViewById(R.id.audioControllerProgress);
		progress.setMax(PROGRESS_MAX);
		progress.setOnSeekBarChangeListener(seekListener);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		setProgress();
		updatePausePlay();
	}

	/**
	 * The voice note on the page that this bar plays; its icon shows whether it is playing.
	 */
	public void setVoiceNote(VoiceNote voiceNote) {
		this.voiceNote = voiceNote;
	}

	public void show() {
		if (!showing && anchor != null) {
			anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			showing = true;
		}
		setProgress();
		updatePausePlay();
		handler.removeCallbacks(refresh);
		handler.post(refresh);
	}

	@Override
	protected void onDetachedFromWindow() {
		showing = false;
		handler.removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	private void doPauseResume() {
		if (player == null)
			return;
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		updatePausePlay();
	}

	private void updatePausePlay() {
		if (pauseButton == null)
			return;
		boolean playing = player != null && player.isPlaying();
		pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		pauseButton.setEnabled(player != null && (!playing || player.canPause()));
		if (voiceNote != null && !Boolean.valueOf(playing).equals(noteShowsPlaying)) {
			noteShowsPlaying = playing;
			voiceNote.setVoiceNoteImage(playing ? R.drawable.voicenote_grey : R.drawable.voice_note_play_button);
			AnnotationManager manager = AnnotationManager.getInstance(getContext());
			if (manager.updateListner != null)
				manager.updateListner.onAnnotationUpdate();
		}
	}

	private void setProgress() {
		if (player == null || progress == null || dragging)
			return;
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (duration > 0)
			progress.setProgress((int) (PROGRESS_MAX * (long) position / duration));
		progress.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_MAX / 100);
		progress.setEnabled(player.canSeekBackward() || player.canSeekForward());
		timeEnd.setText(stringForTime(duration));
		timeCurrent.setText(stringForTime(position));
	}

	/**
	 * For example 65000 ms gives "1:05" and 3725000 ms "1:02:05".
	 */
	private static String stringForTime(int timeMs) {
		int totalSeconds = Math.max(timeMs, 0) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			dragging = true;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
			if (!fromUser || player == null)
				return;
			int position = (int) ((long) player.getDuration() * value / PROGRESS_MAX);
			player.seekTo(position);
			timeCurrent.setText(stringForTime(position));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			dragging = false;
			setProgress();
			updatePausePlay();
		}
	};
}
