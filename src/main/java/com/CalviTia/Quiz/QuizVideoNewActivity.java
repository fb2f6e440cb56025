/*
 * Plays one video from a quiz's unzipped content folder on external storage, in a window that dims
 * the screen behind it. onCreate reads the content id and media link from the intent extras and
 * looks up the content through the Navigator to build the file path. It then pins a media
 * controller to the video view and registers listeners. Playback starts once the player is
 * prepared, and tapping the video toggles between pause and play.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.buddy.R;

public class QuizVideoNewActivity extends Activity {
	Context ctx;
	// Media controller that stays attached to the anchor given at construction
	public class ConstantAnchorMediaController extends MediaController {
	    public ConstantAnchorMediaController(Context context, View anchor) {
	        super(context);
	        super.setAnchorView(anchor);
	    }

	    /**
	     * Ignoring every later anchor keeps the one set in the constructor, including when
	     * VideoView re-anchors the controller inside setMediaController.
	     */
	    @Override
	    public void setAnchorView(View view) {
	        // Do nothing
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=QuizVideoNewActivity.this;
		DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx);
		LayoutInflater factory = LayoutInflater.from(ctx);
		View view = factory.inflate(R.layout.quiz_question_video, null);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Half-strength dimming behind the window; assigning flags replaces any window flags set
		// earlier instead of adding to them.
		lp.dimAmount = (float) 0.5;
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		setContentView(view, lp);
		// A touch outside this activity's window finishes it.
		setFinishOnTouchOutside(true);
		final VideoView video = (VideoView) view.findViewById(R.id.quizVideoView);
		// The intent must carry both string extras, and localContentId must parse as an integer,
		// or the lookup below throws.
		String localContentId=getIntent().getExtras().getString("localContentId");
		String mediaLink =  getIntent().getExtras().getString("mediaLink");
		String videoPath;
		Navigator nav=Navigator.getInstance(ctx);
		Content quizContent =  nav.getContentByLocalID(Integer.parseInt(localContentId));
		// No separator goes between name and id or before mediaLink, so content "Quiz" with id 7
		// and link "/a.mp4" gives ".../Quiz7unzipped/a.mp4".
		videoPath = Environment
				.getExternalStorageDirectory().toString()
				.concat("/")
				.concat(ctx.getString(R.string.app_name))
				.concat("/")
				.concat(BuddyPreferences.getUserName())
				.concat("/")
				.concat(quizContent.getName())
				.concat(String.valueOf(quizContent.getLocalContentId()))
				.concat("unzipped")
				.concat(mediaLink);
		
		MediaController mediaController=new ConstantAnchorMediaController(ctx, video);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.MATCH_PARENT, 
		        FrameLayout.LayoutParams.WRAP_CONTENT);	
		mediaController.setLayoutParams(params);
		
		Uri videoUri = Uri.parse(videoPath);
		video.setVideoURI(videoUri);
		// Draws the video surface above the window so other views do not cover it.
		video.setZOrderOnTop(true);

		View viewNew=findViewById(R.id.viewNew);
		
		// The overridden setAnchorView ignores this call, so the controller stays anchored to the
		// video view.
		mediaController.setAnchorView(viewNew);

		mediaController.setMediaPlayer(video);
		video.setMediaController(mediaController);
		video.requestFocus();
		// Playback begins automatically as soon as the file is prepared.
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				video.start();

			}

		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false leaves the error to VideoView's default handling.
				return false;
			}

		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
			}

		});

		// listener for any touch on the videoView
		video.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((VideoView) v).requestFocus();
				// Each tap flips the state: a playing video pauses, a paused or stopped one
				// starts.
				if (((VideoView) v).isPlaying()) {
					((VideoView) v).pause();
				} else {
					((VideoView) v).start();
				}
				// Not consuming the event lets the VideoView's own touch handling still run.
				return false;
			}
		});
	}
}
