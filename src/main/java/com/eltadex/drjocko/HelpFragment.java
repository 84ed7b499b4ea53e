/*
 * Runs a four-page tutorial dialog over VideoViewActivity, where isGestureCorrect or the next
 * button turns the page. A page turn hides the dialog through a fragment transaction and
 * increments currentGestureIndex. onCreateAnimator then attaches the listener for the page just
 * left, and that listener's end callback loads the next image, shows the dialog again and updates
 * the page indicator. The last listener ends the tutorial through exit, which removes this
 * fragment and the gesture overlay. Touches anywhere on the dialog are forwarded to the host
 * activity.
 */
package com.eltadex.drjocko;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HelpFragment extends DialogFragment {
	
	/**
	 * Zero-based page number; minus one, it selects the animation listener, and it drives the
	 * indicator image. exit pushes it past the page count.
	 */
	public int currentGestureIndex = 0;
	private boolean isGestureAllowed = true;
	private boolean isVideoPlaying = false;
	private boolean isWaitingForNotification = false;
	
	private boolean pref_state;
	
	private static final int NONE = -2;
	private static final int ANY = -1;
	private static final int ANY_TAP = -3;
	private VideoViewActivity parentActivity;
	
	/**
	 * Per-page expected gesture: cell column, cell row and MotionEvent action, where ANY matches
	 * any action. The arrays are static and refilled by each onCreate, and only the array length
	 * is read in this file, which bounds page turns at four.
	 */
	private static class Gestures {
		public static int[] x;
		public static int[] y;
		public static int[] kind;
	}
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		parentActivity = (VideoViewActivity) getActivity();
		
		// Tutorial gestures, one per page
		Gestures.x = new int[] {0, 0, 0, 0};
		Gestures.y = new int[] {1, 1, 1, 1}; // MIDDLE ROW
		Gestures.kind = new int[] {
				ANY,
				MotionEvent.ACTION_UP,
				MotionEvent.ACTION_POINTER_UP,
				ANY};
		
		setUpAnimationListeners();
	}
	
	/**
	 * Last image set by changeImage, or -1 before any page turn; onCreateView reapplies it so a
	 * recreated view keeps the current page.
	 */
	private int currentImgId = -1;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help_fragment, container, false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getDecorView().setSystemUiVisibility
			(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		v.findViewById(R.id.closeHelp).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		v.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				parentActivity.onTouchEvent(event);
				return true;
			}
		});
		if (currentImgId != -1) {
			ImageView img = (ImageView) v.findViewById(R.id.image);
			img.setImageResource(currentImgId);
		}
		
		// The next button and the startup checkbox stay hidden until the listener for the third
		// page reveals them on the last page.
		View btn = v.findViewById(R.id.closeButton);
		btn.setVisibility(View.GONE);
		
		ImageView pageIndicator = (ImageView) v.findViewById(R.id.pageIndicator);
		pageIndicator.setVisibility(View.GONE);
		
		ImageView box = (ImageView) v.findViewById(R.id.pref_auto_start);
		box.setVisibility(View.GONE);
		
		SharedPreferences currentPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to true, so the tutorial-on-start box starts checked when the key has never
		// been written.
		pref_state = currentPrefs.getBoolean("tutorial_on_start_enabled", true);
		
        if (pref_state) {
        	box.setImageResource(R.drawable.check_box_startup_checked);
        } else {
        	box.setImageResource(R.drawable.check_box_startup);
        }
		
		box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView box = (ImageView) v;
				pref_state = !pref_state;
				if (pref_state) {
	        		box.setImageResource(R.drawable.check_box_startup_checked);
	        	} else {
	        		box.setImageResource(R.drawable.check_box_startup);
	        	}
				
				SharedPreferences currentPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// commit writes synchronously, so the new value is stored before the click handler
				// returns.
				currentPrefs.edit().putBoolean("tutorial_on_start_enabled", pref_state).commit();
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				advanceNextLayer();
			}
		});
		
		// Kept in a field so the indicator methods can reach it later; showIndicator and
		// hideIndicator check for null because they may run before this line.
		indicator = (ImageView) v.findViewById(R.id.pageIndicator);
		indicator.setVisibility(View.VISIBLE);
		return v;
	}
	
	/**
	 * While a video plays, closing only asks the activity to abort its animation. Otherwise the
	 * tutorial is disabled, and this fragment, plus the gesture overlay if it is added, is removed
	 * in one transaction.
	 */
	public void exit() {
		if (isVideoPlaying)
			parentActivity.abortAnim();
		else {
			parentActivity.disableTutorial();
			// Setting the index to the listener array length (six) lifts it above the four-page
			// bound, so advanceNextLayer can no longer turn a page.
			currentGestureIndex = animationListeners.length;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(this);
			if (parentActivity.mGestureFragment.isAdded())
				transaction.remove(parentActivity.mGestureFragment);
			transaction.commit();
		}
	}

	/**
	 * The cell coordinates are ignored. On pages 0 to 2, any action other than ACTION_OUTSIDE or
	 * ACTION_POINTER_UP turns the page; for example, an ACTION_UP on page 1 advances to page 2.
	 * The result is false in every case.
	 */
	public boolean isGestureCorrect(int x, int y, int kind) {
		// the last page and gesture kinds ACTION_OUTSIDE and ACTION_POINTER_UP don't turn the page
		if (currentGestureIndex == 3
				|| kind == MotionEvent.ACTION_OUTSIDE
				|| kind == MotionEvent.ACTION_POINTER_UP) {
			return false;
		}
		
		advanceNextLayer();
		
		return false;
	
	}

	/**
	 * Does nothing once the index reaches four. commit only schedules the hide, so the increment
	 * that follows runs before the transaction does, and onCreateAnimator sees the new index.
	 */
	private void advanceNextLayer() {
		if (currentGestureIndex < Gestures.x.length) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.hide(this);		
			transaction.commit();
			currentGestureIndex++;
			isGestureAllowed = false;
		}
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		Animator anim;
	    if (enter) {
	        anim = AnimatorInflater.loadAnimator(getActivity(), R.anim.enter_from_right);
	    } else {
	        anim = AnimatorInflater.loadAnimator(getActivity(), R.anim.exit_to_left);
	    }
	    // Uses the listener of the page just left: after turning from page 0 the index is 1, so
	    // listener 0 runs and loads the second help image.
	    anim.addListener(animationListeners[currentGestureIndex - 1]);
	    return anim;
	}
	
	private void changeImage(int imageId) {
		ImageView img = (ImageView) this.getView().findViewById(R.id.image);
		img.setImageResource(imageId);
		currentImgId = imageId;
	}
	
	private ImageView indicator;
	
	public void showIndicator() {
		if (indicator != null)
			indicator.setVisibility(View.VISIBLE);
	}
	
	public void hideIndicator() {
		if (indicator != null)
			indicator.setVisibility(View.GONE);
	}
	
	/**
	 * Maps index 0 to 3 onto the four indicator images, and any other value leaves the image
	 * unchanged. It runs after the index was incremented, so turning from page 0 selects the
	 * second image.
	 */
	public void advancePageIndicator() {
		int i = parentActivity.mHelpFragment.currentGestureIndex;
		if (i == 0) {
			indicator.setImageResource(R.drawable.page_indicator_1);
		} else if (i == 1) {
			indicator.setImageResource(R.drawable.page_indicator_2);
		} else if (i == 2) {
			indicator.setImageResource(R.drawable.page_indicator_3);
		} else if (i == 3) {
			indicator.setImageResource(R.drawable.page_indicator_4);
		}
	}
	
	// Listen to animation end, we advance to the next help layer from there
	private void setUpAnimationListeners() {
		// Slots 0 to 3 are filled, one per page transition; slot 3 ends the tutorial instead of
		// loading a page.
		animationListeners = new Animator.AnimatorListener[6];
		animationListeners[0] = new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Each page listener swaps the image first, then shows the dialog again and
				// re-enables gestures once the animation ends.
				changeImage(R.drawable.help_2);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.show(HelpFragment.this);			
				transaction.commit();
				isGestureAllowed = true;
				showIndicator();
				advancePageIndicator();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {

			}
		};
		animationListeners[1] = new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				changeImage(R.drawable.help_3);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.show(HelpFragment.this);			
				transaction.commit();
				isGestureAllowed = true;
				showIndicator();
				advancePageIndicator();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {

			}
		};
		animationListeners[2] = new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				changeImage(R.drawable.help_4);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.show(HelpFragment.this);			
				transaction.commit();
				isGestureAllowed = true;
				showIndicator();
				advancePageIndicator();
				// Entering the last page reveals the next button and the startup checkbox that
				// onCreateView hid.
				getView().findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.pref_auto_start).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		};
		animationListeners[3] = new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {	
				// Runs after leaving the last page; exit then removes the dialog unless a video is
				// playing.
				parentActivity.disableTutorial();
				exit();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		};
	}
	
	Animator.AnimatorListener[] animationListeners = null;
	
}
