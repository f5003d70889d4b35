/*
 * Lets the user pick a task type and edit a per-language task description, storing both in the
 * session's word store. Selection changes and language switches write the current screen into the
 * store through saveTaskType. restoreTaskType copies the store back into the radio buttons and
 * edit field for the current appLanguage. On back, the word store and language extras become the
 * activity result.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadBaseUtils;

public class DefineTaskActivity extends LanguageMenuActivity implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Pairs a radio button with a label template read from the button's text when constructed;
	 * with needReplace the template first goes through replaceWithString for "s1". setLabelText
	 * always starts from the stored template, so repeated calls do not build on text already
	 * substituted into the button.
	 */
	public static final class AssociatedOption
	{
		public final RadioButton button;
		public final CharSequence label;

		public AssociatedOption(final RadioButton button, final boolean needReplace)
		{
			this.button = button;
			if (needReplace)
			{
				final StringBuilder sb = new StringBuilder(100);
				sb.append(button.getText());
				DownloadBaseUtils.replaceWithString(sb, "s1", "\"s1\"");
				label = sb.toString();
			}
			else
			{
				label = button.getText();
			}
		}

		public final void check() { button.setChecked(true);; }

		public final void setLabelText(final String label)
		{
			final StringBuilder sb = new StringBuilder(100);
			sb.append(this.label);
			DownloadBaseUtils.replaceWithString(sb, "s1", label != null ? label : "");
			DownloadBaseUtils.replaceWithString(sb, "s1", label);
			button.setText(sb.toString());
		}
	}

	protected RadioGroup taskTypeGroup;
	protected RadioButton visualizedButton;
	protected AssociatedOption nameAssociatedOption;
	protected AssociatedOption customAssociatedOption;
	protected RadioButton freeButton;

	protected EditText taskEditText;

	public DefineTaskActivity()
	{
		super(1);
	}

	private void saveTaskType(final GameApp app)
	{
		//Save state
		final TaskData task = app.session2.wordStore;
		final int checkedId = taskTypeGroup.getCheckedRadioButtonId();
		final int taskType;
		// Mapping: visualized 1, name associated 2, custom associated 3; anything else, including
		// no selection, is 0.
		if (checkedId == R.id.radioButtonVisualized)
		{
			taskType = 1;
		}
		else if (checkedId == R.id.radioButtonNameAssociated)
		{
			taskType = 2;
		}
		else if (checkedId == R.id.radioButtonCustomAssociated)
		{
			taskType = 3;
		}
		else
		{
			taskType = 0;
		}
		if (taskType != task.type)
		{
			task.type = taskType;
		}
		// The description is stored under the current appLanguage, so it must be saved before that
		// language changes.
		task.setDesc(app.appLanguage, taskEditText.getText().toString());
	}

	private void restoreTaskType(final GameApp app)
	{
		final TaskData task = app.session2.wordStore;

		// An unknown type leaves the radio buttons as they were.
		switch (task.type)
		{
			case 0:
				freeButton.setChecked(true);
				break;
			case 1:
				visualizedButton.setChecked(true);
				break;
			case 2:
				nameAssociatedOption.check();
				break;
			case 3:
				customAssociatedOption.check();
				break;
			default:
				break;
		}

		// The name option's label is refilled with this language's task name.
		final String name = task.getName(app.appLanguage);
		nameAssociatedOption.setLabelText(name);

		final String desc = task.getDesc(app.appLanguage);
		taskEditText.setText(desc);

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if ((requestCode == 0) && (resultCode == 1))
		{
			final GameApp app = (GameApp)getApplication();
			final String newLanguage = data.getExtras().getString("se.drarefen.alfagrid.lang");
			if (!newLanguage.equals(app.appLanguage))
			{
				// The screen is saved under the old language, then appLanguage changes, and only
				// then are the new language's values loaded.
				saveTaskType(app);

				//Make the new language active
				app.appLanguage = newLanguage;

				//Restore state for new language
				restoreTaskType(app);

				CompatReflect.invalidateMenu(this);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		final Intent intent = new Intent();

		final GameApp app = (GameApp)getApplication();
		// The current screen is saved first, so the word store written into the intent matches
		// what is shown.
		saveTaskType(app);

		//Save the task type and descriptions
		app.session2.writeWordStoreToIntent(intent);

		app.putLanguageExtras(intent);
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId)
	{
		// RadioGroup reports -1 when its selection is cleared; only a real selection is saved.
		if (checkedId > 0)
		{
			saveTaskType((GameApp)getApplication());
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.define_task_activity);

		final GameApp app = (GameApp)getApplication();

		app.restoreSession(savedInstanceState, 3);

		taskTypeGroup = (RadioGroup)findViewById(R.id.radioGroupTaskType);

		visualizedButton = (RadioButton)findViewById(R.id.radioButtonVisualized);
		nameAssociatedOption = new AssociatedOption((RadioButton)findViewById(R.id.radioButtonNameAssociated), true);
		customAssociatedOption = new AssociatedOption((RadioButton)findViewById(R.id.radioButtonCustomAssociated), false);
		freeButton = (RadioButton)findViewById(R.id.radioButtonFree);

		taskEditText = (EditText)findViewById(R.id.editText_task);

		// The controls are filled before the group listener is attached, so restoring them does
		// not call saveTaskType.
		restoreTaskType(app);
		String customLabel = getString(R.string.custom_below);
		// The custom option's label is filled from the custom_below string.
		customAssociatedOption.setLabelText(customLabel);

		taskTypeGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onDestroy()
	{
		taskTypeGroup.setOnCheckedChangeListener(null);
		taskTypeGroup = null;
		visualizedButton = null;
		nameAssociatedOption = null;
		customAssociatedOption = null;
		freeButton = null;
		taskEditText = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		final GameApp app = (GameApp)getApplication();
		// The session is written into outState before the superclass saves the view state.
		app.pauseSession(outState);
		super.onSaveInstanceState(outState);
	}
}
