/*
 * Base activity for screens that show one HTML page in a WebView; it hides the loading text once
 * content is handed over. A subclass calls the two-argument onCreate. It then either lets that
 * method load an asset named by the intent data, or reads an id with detailId and passes its own
 * markup to showDetail. showDetail wraps the markup with the stylesheet and resolves it against
 * the asset folder.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.util.Utils;

/**
 * Base of the screens that show one HTML page.
 */
public class HtmlViewActivity extends Activity implements Constants {
	private WebView webVw;
	private TextView loadingMsg;

	/**
	 * @param fromIntent the page is the asset that the intent's data names, as in
	 *            content://info/help_home.html
	 */
	protected void onCreate(Bundle savedInstanceState, boolean fromIntent) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		webVw = (WebView) findViewById(R.id.web_view);
		loadingMsg = (TextView) findViewById(android.R.id.empty);
		Uri page = getIntent().getData();
		if (fromIntent && page != null) {
			loadResourceFile(page.getLastPathSegment());
		}
	}

	public void loadHtmlDataWithBasePath(String html, String path) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}

	/** The id parameter of the intent's data, or -1. */
	protected int detailId() {
		Uri detailUri = getIntent().getData();
		String idString = detailUri != null ? detailUri.getQueryParameter("id") : null;
		// For example, ?id=42 gives 42. A non-numeric id throws NumberFormatException from
		// Integer.parseInt.
		return idString != null ? Integer.parseInt(idString) : -1;
	}

	/** Shows a titled page, or the load-failed message when the title is null. */
	protected void showDetail(String title, String bodyHtml) {
		if (title != null) {
			setTitle(title);
		} else {
			bodyHtml = "<p><strong>" + getString(R.string.html_load_failed) + "</strong></p>";
		}
		// The asset base URL lets relative references in the markup, such as the stylesheet,
		// resolve to files in the assets.
		loadHtmlDataWithBasePath(Utils.webViewContent(bodyHtml, "transit.css"), "file:///android_asset/");
	}

	/** Shows a page from the assets. */
	public void loadResourceFile(String asset) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadUrl("file:///android_asset/" + asset);
	}
}
