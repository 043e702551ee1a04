/*
 * Posts a message form to the event server's messages.json on a background thread and reports the
 * outcome on the UI thread. The type query parameter picks the hint. Together with the sponsor id,
 * the signed-in username and the typed text, it also forms the request body. The send button stays
 * disabled while one request runs and is re-enabled afterwards. The screen closes only on an HTTP
 * 200 answer; any other outcome leaves the text in place for another try.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.curiouscreature.android.util.HttpManager;

/**
 * Sends the signed-in user's meeting or literature request to a sponsor through the event's
 * server: content://message/send_msg?type=req_meeting|req_literature&id=N
 */
public class SendMessageActivity extends Activity implements Constants {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_entry);
		final Uri msgUri = getIntent().getData();
		final EditText msgText = (EditText) findViewById(R.id.entry_text);
		msgText.setHint("req_meeting".equals(msgUri.getQueryParameter("type"))
				? R.string.req_meeting_hint : R.string.req_literature_hint);
		final Button sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setText(R.string.send_message);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendButton.setEnabled(false);
				// The form is built on the UI thread, where the EditText is read; the worker
				// thread only sends it.
				final List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("type", msgUri.getQueryParameter("type")));
				form.add(new BasicNameValuePair("sponsor_id", msgUri.getQueryParameter("id")));
				form.add(new BasicNameValuePair("username", EventDataManager.username(SendMessageActivity.this, -1)));
				form.add(new BasicNameValuePair("message", msgText.getText().toString()));
				new Thread() {
					public void run() {
						boolean sent = false;
						try {
							HttpPost post = new HttpPost(AsyncUpdater.SERVER_URL + "messages.json");
							post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
							HttpResponse resp = HttpManager.execute(post);
							// The response body is read to its end so the connection is released
							// before the status is checked.
							EntityUtils.consume(resp.getEntity());
							// Any status other than 200, such as 201 or 500, counts as a failure.
							sent = resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
						} catch (Exception e) {
							Log.e("AAPSNBC", "message not sent: " + e);
						}
						final boolean done = sent;
						// Widgets and toasts must be touched on the UI thread, so the result is
						// handed over through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								sendButton.setEnabled(true);
								Toast.makeText(SendMessageActivity.this,
										done ? R.string.message_sent_msg : R.string.request_failed_msg,
										Toast.LENGTH_LONG).show();
								if (done) {
									finish();
								}
							}
						});
					}
				}.start();
			}
		});
	}
}
