/*
 * Drives VideoViewActivity under Robolectric against ApiStub, an HTTP server started once for the
 * class. It uses Start's helpers to launch the activity, touch cells, click tutorial controls and
 * describe the screen as text. Each test launches a fresh activity through Start.start, which
 * writes the API root into preferences before launching. The expected strings name movies, states,
 * questions and symbols from api.json, so they must follow that data.
 */
package com.eltadex.drjocko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

	/**
	 * The root URL is shared by every test, and its server runs for the whole class.
	 */
	private static String api;

	@BeforeClass
	public static void startApi() throws Exception {
		api = ApiStub.start();
	}

	/**
	 * Settling lets page animations finish before the screen is read.
	 */
	private static void click(VideoViewActivity activity, int id) {
		activity.mHelpFragment.getView().findViewById(id).performClick();
		Start.settle();
	}

	private static void tap(int x, int y) {
		Start.touch(x, y);
		Start.settle();
	}

	@Test
	public void startShowsTheRestingMovieUnderTheTutorial() {
		VideoViewActivity activity = Start.start(api);
		assertEquals("tutorial help_1 page_indicator_1", Start.screen(activity));
		assertTrue(activity.mGestureFragment.isAdded());
		click(activity, R.id.closeHelp);
		assertEquals("playing movies/resting_1.mp4, resting state 1", Start.screen(activity));
	}

	@Test
	public void touchesInACellPlayItsGesturesInOrderThenWrap() {
		VideoViewActivity activity = Start.start(api);
		click(activity, R.id.closeHelp);
		tap(0, 1);
		assertEquals("playing movies/wave.mp4, resting state 1", Start.screen(activity));
		tap(0, 1);
		assertEquals("playing movies/jump.mp4, resting state 2", Start.screen(activity));
		// Invoking the listener with a null player acts as the movie ending. The activity never
		// reads that argument.
		shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
		assertEquals("playing movies/resting_2.mp4, resting state 2", Start.screen(activity));
		tap(0, 1);
		assertEquals("playing movies/wave.mp4, resting state 1", Start.screen(activity));
	}

	@Test
	public void touchesTurnTheTutorialPagesAndTheCloseButtonEndsIt() {
		VideoViewActivity activity = Start.start(api);
		tap(1, 1);
		assertEquals("tutorial help_2 page_indicator_2", Start.screen(activity));
		tap(1, 1);
		assertEquals("tutorial help_3 page_indicator_3", Start.screen(activity));
		tap(1, 1);
		assertEquals("tutorial help_4 page_indicator_4, close button, show at start check_box_startup_checked", Start.screen(activity));
		click(activity, R.id.closeButton);
		assertFalse(activity.mHelpFragment.isAdded());
		assertFalse(activity.mGestureFragment.isAdded());
	}

	@Test
	public void closeHelpRemovesBothFragmentsAndTouchesPlayMovies() {
		VideoViewActivity activity = Start.start(api);
		activity.mGestureFragment.getView().findViewById(R.id.closeHelp).performClick();
		Start.settle();
		assertFalse(activity.mHelpFragment.isAdded());
		assertFalse(activity.mGestureFragment.isAdded());
		tap(0, 0);
		assertEquals("playing movies/laugh.mp4, resting state 1", Start.screen(activity));
		activity.abortAnim();
		assertEquals("playing movies/resting_1.mp4, resting state 1", Start.screen(activity));
	}

	@Test
	public void theShowAtStartBoxDecidesTheNextStart() {
		VideoViewActivity activity = Start.start(api);
		tap(1, 1);
		tap(1, 1);
		tap(1, 1);
		click(activity, R.id.pref_auto_start);
		assertEquals("tutorial help_4 page_indicator_4, close button, show at start check_box_startup", Start.screen(activity));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tutorial_on_start_enabled", true));
		click(activity, R.id.closeButton);
		// The second launch reads false and creates no fragments.
		assertNull(Start.start(api).mHelpFragment);
	}

	@Test
	public void cellsWithNoPlayableGestureKeepTheCharacterResting() {
		VideoViewActivity activity = Start.start(api);
		click(activity, R.id.closeHelp);
		tap(2, 2);
		assertEquals("playing movies/resting_1.mp4, resting state 1", Start.screen(activity));
		// cell (1, 1) has a gesture whose movie_id is 0
		tap(1, 1);
		assertEquals("playing movies/resting_1.mp4, resting state 1", Start.screen(activity));
	}

	@Test
	public void aRestingStatesGesturesQuestionsAndSymbolsAreFetchedOnce() {
		VideoViewActivity activity = Start.start(api);
		click(activity, R.id.closeHelp);
		List<VideoWorkflow.Gesture> gestures = activity.workflow.currentGestures;
		List<VideoWorkflow.Question> questions = activity.workflow.currentQuestions;
		List<VideoWorkflow.Symbol> symbols = activity.workflow.currentSymbols;
		tap(0, 1);
		tap(0, 1);
		// After the second tap (jump), these belong to resting state 2.
		assertEquals("Can you jump?", activity.workflow.currentQuestions.get(0).name);
		assertEquals("\uf102", activity.workflow.currentSymbols.get(0).icon);
		assertNull(activity.workflow.currentRestingState.sound_url);
		tap(0, 1);
		assertSame(gestures, activity.workflow.currentGestures);
		assertSame(questions, activity.workflow.currentQuestions);
		assertSame(symbols, activity.workflow.currentSymbols);
	}

	@Test
	public void apiRowsAreReadWithTheirFallbacks() {
		VideoWorkflow workflow = Start.start(api).workflow;
		assertEquals("resting_1.mp4", workflow.movies_by_id.get(1).name);
		assertEquals("Resting, arms crossed", workflow.movies_by_id.get(2).name);
		assertEquals("(No name)", workflow.movies_by_id.get(5).name);
		assertNull(workflow.currentRestingState.sound_url);
		assertEquals("\uf101", workflow.currentSymbols.get(0).icon);
	}

	@Test
	public void theLastPageAndAPointerUpTurnNoPage() {
		VideoViewActivity activity = Start.start(api);
		// Calling onTouchEvent directly skips window dispatch. A pointer-up reaches the tutorial
		// check but turns no page.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 0, 0, 0));
		Start.settle();
		assertEquals("tutorial help_1 page_indicator_1", Start.screen(activity));
		// The fourth tap lands on the last page and leaves it unchanged.
		tap(1, 1);
		tap(1, 1);
		tap(1, 1);
		tap(1, 1);
		assertEquals("tutorial help_4 page_indicator_4, close button, show at start check_box_startup_checked", Start.screen(activity));
	}

	@Test
	public void anApiThatCantBeReachedOrIsSilentThrowsItsErrorAndLeavesTheAppOpen() throws Exception {
		// Port 1 on loopback refuses the connection. onCreate catches this, so workflow stays
		// null.
		VideoViewActivity activity = Start.start("http://127.0.0.1:1/");
		assertNull(activity.workflow);
		assertThrows(IOException.class, () -> new VideoWorkflow(activity));
		// Port 0 picks a free port. The server never accepts, so a connection gets no reply and
		// the read has to time out.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// closes the server if the client would wait for it without end
			new Thread(() -> { try { Thread.sleep(10000); silent.close(); } catch (Exception e) { } }).start();
			// Building a new VideoWorkflow reads this root from the activity's preferences.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_root_uri", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
			assertThrows(SocketTimeoutException.class, () -> new VideoWorkflow(activity));
		}
		// With a null workflow, the tap's exception is caught in onTouchEvent, so the activity
		// does not finish.
		click(activity, R.id.closeHelp);
		tap(0, 1);
		assertFalse(activity.isFinishing());
	}
}
