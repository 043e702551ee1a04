/*
 * Collects note text and, on save, stores it HTML-encoded in the premium database under the type
 * and id from the intent data, then closes. The activity always finishes on save. RESULT_OK is set
 * only when the database opened, so a caller reading the result can tell whether the note was
 * written.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;

/**
 * Writes a note on an attendee or a sponsor: content://note/save_note?type=T&id=N. Saving
 * returns RESULT_OK. The detail screens show notes as HTML, so the text is stored encoded.
 */
public class NoteActivity extends Activity implements Constants {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_entry);
		final EditText noteText = (EditText) findViewById(R.id.entry_text);
		noteText.setHint(R.string.note_hint);
		Button saveButton = (Button) findViewById(R.id.send_button);
		saveButton.setText(R.string.save_note);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri noteUri = getIntent().getData();
				DataManager dMgr = new DataManager(NoteActivity.this);
				if (dMgr.openPremiumDB()) {
					dMgr.saveNote(noteUri.getQueryParameter("type"),
							Integer.parseInt(noteUri.getQueryParameter("id")),
							TextUtils.htmlEncode(noteText.getText().toString()));
					dMgr.cleanUp();
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}
}
