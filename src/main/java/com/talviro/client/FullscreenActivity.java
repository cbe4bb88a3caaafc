/*
 * Menu screen that reads an address and an optional port from two text fields. When the connect
 * button is tapped, it starts DesktopActivity with them as intent extras.
 */
package com.talviro.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import base.BaseActivity;

public class FullscreenActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		// The activity is its own listener, so tapping btn_connect runs onClick below.
		findViewById(R.id.btn_connect).setOnClickListener(this);
	}

	/**
	 * starts the desktop with the typed address and port
	 */
	@Override
	public final void onClick(final View view) {
		final Intent intent = new Intent(this, DesktopActivity.class);
		intent.putExtra("address", ((EditText) findViewById(R.id.address)).getText().toString().trim());
		final String port = ((EditText) findViewById(R.id.port)).getText().toString().trim();
		// An empty port adds no "port" extra at all, as the tests check. Text that is not a number
		// makes parseInt throw NumberFormatException.
		if (!port.isEmpty()) {
			intent.putExtra("port", Integer.parseInt(port));
		}
		startActivity(intent);
	}
}
