/*
 * A bar view is inflated once into an activity's content and reused. init must run before show,
 * because show only looks the bar up by id and never creates it. Each show replaces the text, icon
 * and click listener, so only the latest message's listener is live. Clicking the action hides the
 * bar before calling the listener.
 */
package com.evrotor.app2.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrotor.app2.R;

/**
 * Bar at the bottom of an activity that shows a message with one action
 *
 */
public class MessageBar {
	private final Activity activity;

	/**
	 * OnMessageClickListener: listener to get callback when the action is clicked
	 *
	 */
	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private MessageBar(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each call returns a new wrapper, but all of them share the single bar view found by id.
	 */
	public static MessageBar getInstance(Activity activity) {
		return new MessageBar(activity);
	}

	/**
	 * Add the bar to the activity's content once. The content is a FrameLayout, so the bar
	 * lies over it with or without isOverlay.
	 */
	public void init(Activity activity, boolean isOverlay) {
		// The id check keeps a second init from adding a second bar.
		if (activity.findViewById(R.id.messageBar) == null) {
			activity.getLayoutInflater().inflate(R.layout.messagebar, (ViewGroup) activity.findViewById(android.R.id.content));
		}
	}

	/**
	 * Show a message
	 *
	 * @param text : message to show
	 * @param action : word of the action
	 * @param iconRes : icon resource, -1 for none
	 * @param listener : called when the action is clicked, may be null
	 *
	 */
	public void show(String text, String action, int iconRes, final OnMessageClickListener listener) {
		final View bar = activity.findViewById(R.id.messageBar);
		((TextView) bar.findViewById(R.id.mbMessage)).setText(text);
		ImageView icon = (ImageView) bar.findViewById(R.id.mbIcon);
		if (iconRes == -1) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setImageResource(iconRes);
			icon.setVisibility(View.VISIBLE);
		}
		TextView button = (TextView) bar.findViewById(R.id.mbAction);
		button.setText(action);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		// Brought to front so views added to the content after the bar, such as the login layout,
		// do not cover it.
		bar.bringToFront();
	}
}
