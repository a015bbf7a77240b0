/*
 * Launcher screen that shows only the app's name string, in a TextView built in code and set as
 * the whole content.
 */
package com.zalsavel.mangarock.android.mckinley.screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalsavel.mangarock.android.mckinley.R;

/**
 * The launcher screen.
 */
public class MangaRockMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		setContentView(name);
	}
}
