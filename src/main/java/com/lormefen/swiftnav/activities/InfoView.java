/*
 * Shows the asset named by the last path segment of the intent data, using the loading in
 * HtmlViewActivity.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;

/**
 * Shows a help page from the assets: content://info/<asset>.html
 */
public class InfoView extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
	}
}
