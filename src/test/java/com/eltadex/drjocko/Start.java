/* The start command's host part: Robolectric stands in for the phone. It starts the stand-in API
 * (stubs/), points the app at it, launches VideoViewActivity, delivers the steps of -Dsteps as the
 * screen would and prints what the screen shows after each. Steps: "touch:X,Y" (a touch in that
 * cell), "skip" (the close control), "done" (the last page's close button), "box" (the show-at-start
 * box), "end" (the playing movie ends). */
package com.eltadex.drjocko;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUiAutomation;
import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		VideoViewActivity activity = start(ApiStub.start());
		System.out.println("start: " + screen(activity));
		// With no -Dsteps the split gives one empty step, which only settles and prints a line
		// headed ": ".
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.startsWith("touch:")) {
				String[] cell = step.substring(6).split(",");
				touch(Integer.parseInt(cell[0]), Integer.parseInt(cell[1]));
			} else if (step.equals("end")) {
				// Calls the listener directly; the activity's listener ignores the null player.
				shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
			} else if (!step.isEmpty()) {
				// Any word other than skip or done clicks the show-at-start box.
				int id = step.equals("skip") ? R.id.closeHelp : step.equals("done") ? R.id.closeButton : R.id.pref_auto_start;
				activity.mHelpFragment.getView().findViewById(id).performClick();
			}
			settle();
			System.out.println(step + ": " + screen(activity));
		}
	}

	static VideoViewActivity start(String apiRoot) {
		// Written before launch because onCreate builds the workflow, which reads this root.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_root_uri", apiRoot).commit();
		return Robolectric.setupActivity(VideoViewActivity.class);
	}

	/* A finger put down and lifted in the middle of cell (x, y), given to the window on top. */
	static void touch(int x, int y) {
		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// Cell middle: x = 1 on a 480-pixel width gives 3 * 480 / 6 = 240, which the activity maps
		// to 3 * 240 / 480 = 1.5, cell 1.
		float px = (2 * x + 1) * screen.widthPixels / 6f, py = (2 * y + 1) * screen.heightPixels / 6f;
		long now = SystemClock.uptimeMillis();
		ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
	}

	/* Lets the page animations run to their end. */
	static void settle() {
		// Runs the main looper's clock forward; anything lasting longer than two seconds is left
		// unfinished.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
	}

	static String screen(VideoViewActivity activity) {
		HelpFragment help = activity.mHelpFragment;
		// While the help fragment is attached, the tutorial is reported, not the movie.
		if (help != null && help.isAdded()) {
			View page = help.getView();
			String shown = "tutorial " + image(page, R.id.image) + " " + image(page, R.id.pageIndicator);
			if (page.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE) {
				shown += ", close button, show at start " + image(page, R.id.pref_auto_start);
			}
			return shown;
		}
		return "playing " + shadowOf(activity.videoView).getVideoURIString() + ", resting state " + activity.workflow.currentRestingState.id;
	}

	static String image(View page, int id) {
		int resId = shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
		return page.getResources().getResourceEntryName(resId);
	}
}
