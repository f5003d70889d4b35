/*
 * Edits the speech setting: the checkbox starts from the enable_tts extra, and back returns its
 * state under the same key with RESULT_OK. The extras must be present, and a missing flag starts
 * the box unchecked.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

public class SettingsActivity extends Activity {
	protected CheckBox ttsCheckBox;
	protected boolean ttsEnabled;

	@Override
	public void onBackPressed() {
		// The result is set before super finishes, so the caller receives it.
		ttsEnabled = ttsCheckBox.isChecked();
		Intent result = new Intent();
		result.putExtra("se.drarefen.alfagrid.enable_tts", ttsEnabled);
		setResult(Activity.RESULT_OK, result);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		Bundle extras = getIntent().getExtras();
		this.ttsCheckBox = (CheckBox) findViewById(R.id.checkbox_enable_tts);
		this.ttsEnabled = extras.getBoolean("se.drarefen.alfagrid.enable_tts");
		this.ttsCheckBox.setChecked(ttsEnabled);
	}

	@Override
	public void onDestroy() {
		ttsCheckBox = null;
		super.onDestroy();
	}
}
