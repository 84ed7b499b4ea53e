/*
 * Plays a full-screen looping movie picked by a VideoWorkflow and turns each touch into a cell of
 * a 3×3 grid over the screen. While the tutorial flag is set, lifted fingers go to the help
 * fragment's gesture check. Otherwise, each ACTION_UP asks the workflow for a movie and plays it.
 * Each movie's end, and abortAnim, go back to the movie of the workflow's current resting state.
 * If building the workflow throws, onCreate logs the error and workflow stays null.
 */
package com.eltadex.drjocko;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.VideoView;

public class VideoViewActivity extends Activity {

	public HelpFragment mHelpFragment;
	public GestureFragment mGestureFragment;
	VideoWorkflow workflow;
	VideoView videoView;
	private boolean isTutorialOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the workflow reads its API on this thread
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		videoView = new VideoView(this);
		setContentView(videoView);
		// A gesture can change the resting state, so this can play a different resting movie than
		// before. In the tests, after jump the next end plays resting_2.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp) {
				playRestingState();
			}
		});
		try {
			workflow = new VideoWorkflow(this);
			playRestingState();
		} catch (Throwable t) {
			Log.e("debug", "Could not load the video workflow", t);
		}

		// The default of true shows the tutorial on first start. The help page's show-at-start box
		// writes false here.
		isTutorialOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tutorial_on_start_enabled", true);
		if (isTutorialOn) {
			mGestureFragment = new GestureFragment();
			mGestureFragment.show(getFragmentManager(), "gestures");
			mHelpFragment = new HelpFragment();
			mHelpFragment.show(getFragmentManager(), "help");
		}
	}

	private void play(VideoWorkflow.Movie m) {
		videoView.setVideoURI(Uri.parse(m.uri));
		videoView.start();
	}

	private void playRestingState() {
		// The resting state's movie field is an id, looked up in movies_by_id.
		play(workflow.movies_by_id.get(workflow.currentRestingState.movie));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		DisplayMetrics screen = getResources().getDisplayMetrics();
		// This maps to columns 0 to 2. For example, x=700 on a 1080-pixel-wide screen gives
		// 3*700/1080=1.94, which truncates to 1.
		int x = (int) (3 * event.getX() / screen.widthPixels);
		int y = (int) (3 * event.getY() / screen.heightPixels);
		int action = event.getActionMasked();
		// While the tutorial is on, no touch reaches the workflow.
		if (isTutorialOn) {
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_OUTSIDE) {
				mHelpFragment.isGestureCorrect(x, y, action);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			try {
				VideoWorkflow.Movie m = workflow.applyGesture(x, y);
				// A null result means no movie is played, so whatever is playing keeps going.
				if (m != null) {
					play(m);
				}
			} catch (Throwable t) {
				Log.e("debug", "Could not apply the gesture", t);
			}
		}
		// Every event is consumed, ACTION_DOWN included, so the rest of the gesture keeps
		// arriving.
		return true;
	}

	public void abortAnim() {
		videoView.stopPlayback();
		playRestingState();
	}

	/**
	 * This only clears the flag and dismisses no fragment. From then on, ACTION_UP goes to the
	 * workflow.
	 */
	public void disableTutorial() {
		isTutorialOn = false;
	}
}
