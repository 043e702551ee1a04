/*
 * Lets the user edit a tweet's text in the shared text-entry layout. The send button opens
 * Twitter's tweet page in the browser with that text, then closes this screen.
 */
package com.lormefen.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormefen.aaps_nbc.R;

/**
 * Edits a tweet (the intent's data is its text) and hands it to Twitter's tweet page in the
 * browser, where the user signs in and posts it.
 */
public class TwitterStatusActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_entry);
		final EditText tweetText = (EditText) findViewById(R.id.entry_text);
		// Without data in the intent, the field starts empty.
		if (getIntent().getData() != null) {
			tweetText.setText(getIntent().getData().toString());
		}
		Button tweetButton = (Button) findViewById(R.id.send_button);
		tweetButton.setText(R.string.tweet);
		tweetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uri.encode escapes spaces, &, # and the like, so the whole text reaches the text
				// parameter intact.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text="
						+ Uri.encode(tweetText.getText().toString()))));
				// Finishing right after handing off means Back from the browser skips this screen.
				finish();
			}
		});
	}
}
