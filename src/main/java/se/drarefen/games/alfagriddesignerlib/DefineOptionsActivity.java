/*
 * Edits the puzzle options on one screen and returns them as two ints. The first is a bit set
 * built from five check boxes; the second is a count of visible letters, where -1 means all
 * letters are revealed. onCreate fills the controls from saved state, else from the launching
 * intent's extras, else from defaults. collectOptions reads the controls back into the flags and
 * letterCount fields, which onSaveInstanceState and onBackPressed then store under the same two
 * keys. The radio listener only enables, disables and refills the count field.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

public class DefineOptionsActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	protected CheckBox allowBackwardsBox;
	protected CheckBox allowDiagonalBox;
	protected CheckBox showStartBox;
	protected CheckBox includeSpacesBox;
	protected CheckBox switchLanguagesBox;

	protected RadioButton revealAllButton;
	protected RadioButton visibleLettersButton;

	protected EditText visibleLettersEdit;

	/**
	 * Bit set: 1 backwards, 2 diagonal, 4 show start, 8 include spaces, 16 switch languages.
	 */
	protected int flags;
	/**
	 * -1 means reveal all letters; any value from 0 up is what the edit field shows.
	 */
	protected int letterCount;

	/**
	 * Null or empty text counts as 0, and so does a number too large for an int. Otherwise the
	 * whole text is parsed as a decimal integer.
	 */
	private static int parseLetterCount(final EditText editText)
	{
		final Editable value = editText.getText();
		if (value == null) return 0;
		if (value.length() <= 0) return 0;
		try
		{
			// Integer.parseInt also accepts a leading minus sign, so the text "-3" yields -3 here
			// rather than 0.
			return Integer.parseInt(value.toString());
		}
		catch (final NumberFormatException e)
		{
			return 0;
		}
	}

	private void collectOptions()
	{
		final boolean allowBackwards = allowBackwardsBox.isChecked();
		final boolean allowDiagonal = allowDiagonalBox.isChecked();
		final boolean showStart = showStartBox.isChecked();
		final boolean includeSpaces = includeSpacesBox.isChecked();
		final boolean switchLanguages = switchLanguagesBox.isChecked();

		// The reveal-all choice overrides whatever the edit field still holds.
		if (revealAllButton.isChecked())
		{
			letterCount = -1;
		}
		else
		{
			letterCount = parseLetterCount(visibleLettersEdit);
		}

		// Example: backwards, diagonal and switch languages checked give 1 | 2 | 16 = 19.
		flags = ((allowBackwards ? 1 : 0)
			  | (allowDiagonal ? 2 : 0)
			  | (showStart ? 4 : 0)
			  | (includeSpaces ? 8 : 0)
			  | (switchLanguages ? 16 : 0));
	}

	@Override
	public void onBackPressed()
	{
		final Intent intent = new Intent();

		collectOptions();

		// The result uses the same keys onCreate reads from its extras, so the returned values can
		// be passed straight back in on the next launch.
		intent.putExtra("se.drarefen.options_flags", flags);
		intent.putExtra("se.drarefen.options_lettercount", letterCount);
		setResult(Activity.RESULT_OK, intent);
		// setResult has to come before super.onBackPressed, which finishes the activity and
		// delivers the result.
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// Checked changes the user did not press, such as the setChecked calls in onCreate, are
		// ignored here.
		if (!buttonView.isPressed()) return;

		if (buttonView.getId() == R.id.radioButton_revealAll)
		{
			// The typed count is kept in letterCount before the field is cleared, so choosing
			// visible letters again can put it back.
			letterCount = parseLetterCount(visibleLettersEdit);
			visibleLettersEdit.setText("");
			visibleLettersEdit.setEnabled(false);
		}
		else
		{
			// A negative count, meaning reveal all, leaves the field empty.
			if (letterCount >= 0)
			{
				visibleLettersEdit.setText(String.valueOf(letterCount));
			}
			visibleLettersEdit.setEnabled(true);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.define_options);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		allowBackwardsBox = (CheckBox)findViewById(R.id.checkedTextView_allowBackwardsText);
		allowDiagonalBox =  (CheckBox)findViewById(R.id.checkedTextView_allowDiagonalText);
		showStartBox =      (CheckBox)findViewById(R.id.checkedTextView_showStart);
		includeSpacesBox =  (CheckBox)findViewById(R.id.checkedTextView_includeSpaces);
		switchLanguagesBox= (CheckBox)findViewById(R.id.checkedTextView_switchLanguages);

		revealAllButton = (RadioButton)findViewById(R.id.radioButton_revealAll);
		revealAllButton.setOnCheckedChangeListener(this);
		visibleLettersButton = (RadioButton)findViewById(R.id.radioButton_visibleLetters);
		visibleLettersButton.setOnCheckedChangeListener(this);

		visibleLettersEdit =  (EditText)findViewById(R.id.editText_visibleLetters);


		boolean allowBackwards;
		boolean allowDiagonal;
		boolean showStart;
		boolean includeSpaces;
		boolean switchLanguages;

		// Saved instance state wins over the launching intent's extras, which win over the
		// defaults.
		if (savedInstanceState != null)
		{
			flags = savedInstanceState.getInt("se.drarefen.options_flags");
			letterCount = savedInstanceState.getInt("se.drarefen.options_lettercount");
		}
		else
		{
			final Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				flags = extras.getInt("se.drarefen.options_flags");
				letterCount = extras.getInt("se.drarefen.options_lettercount");
			}
			else
			{
				// Default 11 = 1 + 2 + 8: backwards, diagonal and spaces on; show start and switch
				// languages off.
				flags = 11;
				letterCount = -1;
			}
		}

		allowBackwards = (flags & 1) != 0;
		allowDiagonal = (flags & 2) != 0;
		showStart = (flags & 4) != 0;
		includeSpaces = (flags & 8) != 0;
		switchLanguages = (flags & 0x10) != 0;

		allowBackwardsBox.setChecked(allowBackwards);
		allowDiagonalBox.setChecked(allowDiagonal);
		showStartBox.setChecked(showStart);
		includeSpacesBox.setChecked(includeSpaces);
		switchLanguagesBox.setChecked(switchLanguages);

		// The sign of the count picks the radio button; the field is disabled and empty while all
		// letters are revealed.
		if (letterCount >= 0)
		{
			revealAllButton.setChecked(false);
			visibleLettersButton.setChecked(true);
			visibleLettersEdit.setText(String.valueOf(letterCount));
			visibleLettersEdit.setEnabled(true);
		}
		else
		{
			revealAllButton.setChecked(true);
			visibleLettersButton.setChecked(false);
			visibleLettersEdit.setText("");
			visibleLettersEdit.setEnabled(false);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.define_options_activity, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		allowBackwardsBox = null;
		allowDiagonalBox = null;
		showStartBox = null;
		includeSpacesBox = null;
		switchLanguagesBox = null;

		if (revealAllButton != null)
		{
			revealAllButton.setOnCheckedChangeListener(null);
			revealAllButton = null;
		}

		if (visibleLettersButton != null)
		{
			visibleLettersButton.setOnCheckedChangeListener(null);
			visibleLettersButton = null;
		}

		visibleLettersEdit = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.menuitem_help)
		{
			GameApp app = (GameApp)getApplication();
			// If no activity resolves the help intent, or starting it throws, a toast is shown
			// instead and the item still counts as handled.
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, app.getHelpUri(10));
			if (browserIntent.resolveActivity(getPackageManager()) != null)
			{
				try
				{
					startActivity(browserIntent);
					return true;
				}
				catch (final ActivityNotFoundException e)
				{
					// fall through to the message below
				}
			}
			Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Options are collected from the controls first, so a recreated activity restores what is
		// on screen rather than the values from the launching intent.
		collectOptions();

		outState.putInt("se.drarefen.options_flags", flags);
		outState.putInt("se.drarefen.options_lettercount", letterCount);
	}
}
