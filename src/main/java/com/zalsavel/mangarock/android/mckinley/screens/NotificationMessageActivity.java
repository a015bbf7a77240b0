/*
 * Shows a push's two texts in a vertical LinearLayout built in code, one TextView per extra; a
 * missing extra leaves its TextView empty.
 */
package com.zalsavel.mangarock.android.mckinley.screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a push message: its "alert" extra above its "message" extra.
 */
public class NotificationMessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The array's order fixes the layout: "alert" becomes child 0 and "message" child 1, which
		// is what PushTest reads back.
		for (String extra : new String[] { "alert", "message" }) {
			TextView view = new TextView(this);
			view.setText(getIntent().getStringExtra(extra));
			layout.addView(view);
		}
		setContentView(layout);
	}
}
