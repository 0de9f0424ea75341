/*
 * Adds a close button to the standard media controller that finishes the hosting activity.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.pririrex.diabetes.mymedtronicconnect.R;

/**
 * Additional close action for video playback activity
 */
public class CustomMediaController extends MediaController {

	private final Activity activity;

	public CustomMediaController(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
	}

	@Override
	public void setAnchorView(final View view) {
		super.setAnchorView(view);

		// Inflated into this controller after the base class has set up its anchor, so
		// findViewById below can find the close button.
		activity.getLayoutInflater()
				.inflate(R.layout.media_close, this);

		ImageButton closeVideoBtn = (ImageButton) findViewById(R.id.custom_close);
		closeVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
