/*
 * Shows a frameless, transparent, full-screen immersive dialog over VideoViewActivity that passes
 * every touch to the host and offers a close control. onCreate stores the host activity, so the
 * fragment must be attached to a VideoViewActivity before onCreateView wires the touch listener to
 * it. The close control calls the help fragment's exit, which also removes this fragment when it
 * is added.
 */
package com.eltadex.drjocko;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class GestureFragment extends DialogFragment {

	private VideoViewActivity parentActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		parentActivity = (VideoViewActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.empty_fragment, container, false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getDecorView().setSystemUiVisibility
			(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		v.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				parentActivity.onTouchEvent(event);
				// Returning true consumes the event here once the activity has handled it.
				return true;
			}
		});
		v.findViewById(R.id.closeHelp).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				parentActivity.mHelpFragment.exit();				
			}
		});
		return v;
	}
}
