/*
 * Lets the player set language, word placement, difficulty and speech before a game, and then
 * starts or resumes it. The values come from the intent extras, or from the saved state after a
 * recreation. Each option row opens a chooser activity: request 1 for language, 2 for difficulty,
 * 3 for placement. onActivityResult stores the chooser's answer and redraws the rows. The start
 * and continue buttons launch the game with request 5; an OK result keeps the finished game's
 * extras in savedGame, and that bundle is what makes the continue button visible. An optional
 * helper from the application receives lifecycle calls and request 6 results, and when present it
 * launches the game instead of this activity.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadListener;

public class GameOptionsActivity extends Activity implements View.OnClickListener {
	/**
	 * Indexes difficultyNames, so it is expected to stay between 0 and 3.
	 */
	protected int difficultyLevel;
	/**
	 * Indexes placementNames: 0 is previous, 1 is default, 2 is random.
	 */
	protected int placement;
	protected String language;
	protected String languageCode;
	protected String gameGroup;
	protected String gameName;
	protected String difficultyLabel;
	protected String[] difficultyNames;
	protected String[] placementNames;
	protected boolean canChooseDifficulty;
	protected Button startButton;
	protected Button continueButton;
	protected CheckBox ttsCheckBox;
	protected ImageView imageView;
	protected Bitmap bitmap;
	protected Point imageSize;
	protected OptionRow languageOption;
	protected OptionRow placementOption;
	protected OptionRow difficultyOption;
	protected boolean ttsEnabled;
	protected DownloadListener helper;

	/**
	 * Extras returned by the game activity with RESULT_OK. When not null, the continue button is
	 * visible and can hand this bundle back to a resumed game.
	 */
	protected Bundle savedGame;

	public GameOptionsActivity() {
		super();
		this.difficultyLevel = 1;
		this.placement = 1;
		this.gameGroup = null;
		this.gameName = null;
		this.savedGame = null;
		this.startButton = null;
		this.continueButton = null;
		this.imageSize = null;
		this.languageOption = null;
		this.placementOption = null;
		this.difficultyOption = null;
		this.ttsEnabled = false;
		this.helper = null;
	}

	protected final String getDifficultyName() {
		return difficultyNames[difficultyLevel];
	}

	protected final String getPlacementName() {
		return placementNames[placement];
	}

	/**
	 * Returns null when languageIdFor gives a negative id, and the language row then shows no
	 * value.
	 */
	protected final String getLanguageName() {
		int idx = WordGameConfig.languageIdFor(language);
		if (0 <= idx) {
			return getString(idx);
		}
		return null;
	}

	/**
	 * Called before every screen change, so the speech choice is copied into the field and into
	 * the application setting before the player leaves.
	 */
	public final void readTtsCheckBox() {
		ttsEnabled = ttsCheckBox.isChecked();
		((GameApplication) getApplication()).setSpeechEnabled(this, ttsEnabled);
	}

	/**
	 * When the difficulty row is hidden, difficultyOption is null and the options are built
	 * without a difficulty level.
	 */
	private GameListActivity.GameOptions buildGameOptions() {
		if (null == difficultyOption) {
			return new GameListActivity.GameOptions(gameGroup, gameName,
					placement, language, ttsEnabled);
		}
		return new GameListActivity.GameOptions(gameGroup, gameName,
				difficultyLevel, placement, language, ttsEnabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// The chooser activities answer with result code 1 rather than RESULT_OK. Rows are
			// redrawn only when the value actually changed.
			if (1 == resultCode) {
				Bundle extras = data.getExtras();
				String lang = extras
						.getString("se.drarefen.alfagrid.lang");
				if (!lang.equals(this.language)) {
					this.language = lang;
					refreshOptionViews();
				}
			}
			break;

		case 2:
			if (1 == resultCode) {
				Bundle extras = data.getExtras();
				// The current level is the default, so a result without this key leaves the level
				// unchanged.
				int level = extras.getInt(
						"se.drarefen.alfagrid.difficulty_level",
						difficultyLevel);
				if (level != this.difficultyLevel) {
					this.difficultyLevel = level;
					refreshOptionViews();
				}
			}
			break;

		case 3:
			if (1 == resultCode) {
				Bundle extras = data.getExtras();
				int newPlacement = extras.getInt(
						"se.drarefen.alfagrid.placement",
						placement);
				if (newPlacement != this.placement) {
					placement = newPlacement;
					refreshOptionViews();
				}
			}
			break;

		case 5:
			// Any other result keeps the previous saved game. The button is still updated either
			// way.
			if (Activity.RESULT_OK == resultCode) {
				savedGame = data.getExtras();
			}
			updateContinueButton();
			break;

		case 6:
			// Request 6 is the code the helper was created with in onCreate, so its results go
			// back to it.
			if (null != helper) {
				helper.onProgress(requestCode, resultCode);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The chosen options go back to the list, which keeps them for the next game.
		readTtsCheckBox();
		Intent data = new Intent();
		buildGameOptions().writeToIntent(data);
		// The difficulty level is also put under its own key, including when buildGameOptions left
		// it out because the row is hidden.
		data.putExtra("se.drarefen.alfagrid.DifficultyLevel", difficultyLevel);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		// any button other than the start button continues the saved game
		boolean resumeGame = (R.id.button != v.getId());
		readTtsCheckBox();
		Intent intent = new Intent(this, AlfagridActivity.class);
		GameListActivity.GameOptions go = buildGameOptions();
		// Resuming needs both a non-start button and a saved game. The saved bundle gets the
		// current speech choice, and it is cleared once handed over so it cannot be resumed twice.
		// After the start button, the bundle is kept.
		if (resumeGame && (null != savedGame)) {
			intent.putExtra("se.drarefen.alfagrid.resume_game", true);
			savedGame.putBoolean("se.drarefen.alfagrid.TTS", ttsEnabled);
			intent.putExtra("se.drarefen.alfagrid.old_game", savedGame);
			savedGame = null;
		}
		go.writeToIntent(intent);
		// A helper, when present, takes the intent and request code 5 instead of this activity
		// starting the game.
		if (null != helper) {
			helper.onIntentResult(intent, 5);
		} else {
			startActivityForResult(intent, 5);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gameoptions2);
		GameApplication application = (GameApplication) getApplication();
		// The helper reports through request code 6, which onActivityResult forwards to it.
		helper = application.createDialog(2, this, 6);
		if (null != helper) {
			helper.restoreState(savedInstanceState);
		}
		application.initLanguage(this);
		// The saved game survives recreation through the saved state, not through the intent.
		if (savedInstanceState != null) {
			savedGame = savedInstanceState
					.getBundle("se.drarefen.alfagrid.old_game");
		}
		// Extras must be present. Missing values default to difficulty 1, placement 1, a
		// selectable difficulty and the application's speech setting. After a recreation the
		// options come from the saved state.
		Bundle extras = (null != savedInstanceState) ? savedInstanceState : getIntent().getExtras();
		gameGroup = extras.getString("se.drarefen.alfagrid.GameGroup");
		gameName = extras.getString("se.drarefen.alfagrid.GameName");
		difficultyLevel = extras.getInt("se.drarefen.alfagrid.DifficultyLevel",
				1);
		placement = extras.getInt(
				"se.drarefen.alfagrid.Placement",
				1);
		canChooseDifficulty = extras.getBoolean(
				"se.drarefen.alfagrid.can_select_diff_level", true);
		ttsEnabled = extras.getBoolean("se.drarefen.alfagrid.TTS",
				application.isSpeechEnabled(this));
		String lang = extras
				.getString("se.drarefen.alfagrid.Lang");
		if (lang != null) {
			languageCode = lang;
		} else {
			// Without a language extra, the app's own language code resource is used.
			languageCode = getString(R.string.languagecode);
		}
		language = languageCode;
		difficultyLabel = getString(R.string.difficulty_level);
		difficultyNames = new String[4];
		difficultyNames[0] = getString(R.string.easy);
		difficultyNames[1] = getString(R.string.medium);
		difficultyNames[2] = getString(R.string.hard);
		difficultyNames[3] = getString(R.string.hard_but_i_like_to_cheat);
		// The names are stored by placement index, not in the order they are filled.
		placementNames = new String[3];
		placementNames[1] = getString(R.string.placement_default);
		placementNames[2] = getString(R.string.placement_random);
		placementNames[0] = getString(R.string.placement_previous);
		imageView = (ImageView) findViewById(R.id.imageview_game);
		GameApplication gameApp = (GameApplication) getApplication();
		WordGameConfig wgc = (WordGameConfig) gameApp.store.getVariant(
				gameGroup, gameName);
		// The game description is looked up by the app's language code resource, not by the
		// language chosen on this screen.
		WordGameConfig.GameOptions go =
				wgc.findGame(getString(R.string.languagecode));
		String imagePath = wgc.imageInfo.imageName;
		// Built-in groups load their image without a zip path. Other groups pass their file name,
		// so the loader reads from that archive.
		String zipPath = wgc.gameGroup.isBuiltIn() ? null : wgc.gameGroup.getFileName();
		// The image view is measured once, before the loader runs, so that getSize gives the
		// loader a target size from the start.
		if (imageSize == null) {
			imageSize = new Point();
			DownloadBaseUtils.measureView(imageView, imageSize);
		}
		AssetManager assets = getAssets();
		final Resources resources = getResources();
		BitmapCaches.ArtworkLoader task = new BitmapCaches.ArtworkLoader(this, assets,
				gameApp, R.mipmap.ic_launcher,
				new BitmapCaches.ArtworkLoader.Listener() {
					@Override
					public Point getSize() {
						return imageSize;
					}

					@Override
					public Drawable getPlaceholder(int idx) {
						return resources.getDrawable(idx);
					}

					@Override
					public void onLoaded(Bitmap bitmap2) {
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						}
						imageView.setImageBitmap(bitmap2);
						bitmap = bitmap2;
					}

					@Override
					public void setSize(Point size) {
						imageSize = size;
					}

					@Override
					public void onFailed(int idx) {
						imageView.setImageResource(idx);
					}
				});
		task.execute(imagePath, zipPath);
		if (null != go) {
			setTitle(go.getName());
			TextView view = (TextView)
					findViewById(R.id.helpdescview);
			final String desc = go.describe(this);
			if (null != desc) {
				view.setText(desc);
			}
			WordGameConfig.GameOptions.ArtCredit ac =
					go.primaryArt;
			// The art search text becomes the image's content description only when the credit has
			// an art name and the built text is not null.
			if (ac.hasArtName()) {
				String flash = ShowImageActivity.buildArtSearchText(
						getString(R.string.art_flash), ac.artName, ac.artistName);
				if (null != flash) {
					imageView.setContentDescription(flash);
				}
			}
		}
		// If the game has no variant in the chosen language, the first language from the config is
		// used instead; when that is null too, the language is left as it was.
		if (!wgc.hasVariant(language)) {
			String firstLang = wgc.firstLang;
			if (null != firstLang) {
				language = firstLang;
			}
		}
		startButton = (Button) findViewById(R.id.button);
		startButton.setOnClickListener(this);
		continueButton = (Button) findViewById(R.id.button_continue);
		continueButton.setOnClickListener(this);
		ttsCheckBox = (CheckBox) findViewById(R.id.checkbox_enable_tts);
		ViewGroup languageRow = (ViewGroup)
				findViewById(R.id.gameoptions_language);
		TextView languageTitle = (TextView)
				findViewById(R.id.textViewTitleLanguage);
		TextView languageValue = (TextView)
				findViewById(R.id.textViewValueLanguage);
		OptionViews lang_views = new OptionViews(languageRow,
				languageTitle, languageValue);
		this.languageOption = new LanguageOption(this, lang_views);
		languageOption.attachListener();
		ViewGroup placementRow = (ViewGroup)
				findViewById(R.id.gameoptions_placement);
		TextView placementTitle = (TextView)
				findViewById(R.id.textViewTitlePlacement);
		TextView placementValue = (TextView)
				findViewById(R.id.textViewValuePlacement);
		OptionViews plac_views = new OptionViews(placementRow,
				placementTitle, placementValue);
		this.placementOption = new PlacementOption(this, plac_views);
		placementOption.attachListener();
		ViewGroup difficultyRow = (ViewGroup)
				findViewById(R.id.gameoptions_difflevel);
		// Hiding this row also leaves difficultyOption null, which changes what buildGameOptions
		// produces.
		if (canChooseDifficulty) {
			difficultyRow.setVisibility(View.VISIBLE);
			TextView difficultyTitle = (TextView)
					findViewById(R.id.textViewTitleDiffLevel);
			TextView difficultyValue = (TextView)
					findViewById(R.id.textViewValueDiffLevel);
			OptionViews levels_views = new OptionViews(
					difficultyRow, difficultyTitle, difficultyValue);
			this.difficultyOption = new DifficultyOption(
					this, levels_views);
			difficultyOption.attachListener();
		} else {
			difficultyRow.setVisibility(View.GONE);
		}
		// These run last because they need the continue button, the checkbox and the option rows
		// built above.
		updateContinueButton();
		refreshOptionViews();
	}

	@Override
	public void onDestroy() {
		if (imageView != null) {
			imageView = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (startButton != null) {
			startButton.setOnClickListener(null);
			startButton = null;
		}
		if (continueButton != null) {
			continueButton.setOnClickListener(null);
			continueButton = null;
		}
		if (ttsCheckBox != null) {
			ttsCheckBox = null;
		}
		if (languageOption != null) {
			languageOption.detachListener();
			languageOption = null;
		}
		if (placementOption != null) {
			placementOption.detachListener();
			placementOption = null;
		}
		if (difficultyOption != null) {
			difficultyOption.detachListener();
			difficultyOption = null;
		}
		if (helper != null) {
			helper.onFinish();
			helper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		if (null != helper) {
			helper.onLowMemory();
		}
	}

	@Override
	public void onPause() {
		if (null != helper) {
			helper.onStart();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// The continue button is refreshed on every return, because savedGame may have changed
		// while another screen was in front.
		updateContinueButton();
		if (null != helper) {
			helper.onStop();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		buildGameOptions().writeToBundle(savedInstanceState);
		savedInstanceState.putInt("se.drarefen.alfagrid.DifficultyLevel", difficultyLevel);
		savedInstanceState.putBoolean("se.drarefen.alfagrid.can_select_diff_level", canChooseDifficulty);
		if (savedGame != null) {
			savedInstanceState.putBundle("se.drarefen.alfagrid.old_game", savedGame);
		}
		if (null != helper) {
			helper.saveState(savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout when there is no saved
	 * game.
	 */
	private void updateContinueButton() {
		final int visibility;
		if (savedGame != null) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.INVISIBLE;
		}
		continueButton.setVisibility(visibility);
	}

	/**
	 * Row checks are needed because the difficulty row is absent when it cannot be chosen. The
	 * checkbox is also reset from ttsEnabled, which readTtsCheckBox keeps current.
	 */
	private void refreshOptionViews() {
		if (this.languageOption != null) {
			languageOption.refresh();
		}
		if (this.placementOption != null) {
			placementOption.refresh();
		}
		if (this.difficultyOption != null) {
			difficultyOption.refresh();
		}
		ttsCheckBox.setChecked(ttsEnabled);
	}

	/**
	 * The clickable row container and its title and value texts for one option.
	 */
	final protected static class OptionViews {
		public final TextView titleView;
		public final TextView valueView;
		public final ViewGroup container;

		public OptionViews(ViewGroup c, TextView tv, TextView vv) {
			container = c;
			titleView = tv;
			valueView = vv;
		}
	}

	/**
	 * Base for one tappable option row. Subclasses supply how the value is shown and which chooser
	 * opens. The activity is held weakly so that a row, reachable from its view's listener, does
	 * not keep the activity alive. Each chooser's answer returns through the activity's
	 * onActivityResult.
	 */
	abstract protected static class OptionRow
			implements View.OnClickListener {
		protected final OptionViews views;
		protected final WeakReference<GameOptionsActivity> activityRef;
		protected final String label;
		protected final int labelResId;

		public OptionRow(GameOptionsActivity activity,
				OptionViews _views, int res_id) {
			super();
			views = _views;
			activityRef = new WeakReference<>(activity);
			label = activity.getString(res_id);
			labelResId = res_id;
		}

		abstract public void updateValue(OptionViews views,
				GameOptionsActivity activity);

		abstract public void launchEditor(GameOptionsActivity activity);

		/**
		 * The title is always set. The value is set only while the activity still exists.
		 */
		public final void refresh() {
			views.titleView.setText(label);
			GameOptionsActivity activity = activityRef.get();
			if (null != activity) {
				updateValue(views, activity);
			}
		}

		@Override
		public void onClick(View v) {
			// The speech checkbox is saved first, so a recreation while the chooser is open does
			// not lose it.
			GameOptionsActivity activity = activityRef.get();
			if (null != activity) {
				activity.readTtsCheckBox();
				launchEditor(activity);
			}
		}

		public final void attachListener() {
			views.container.setOnClickListener(this);
		}

		public final void detachListener() {
			views.container.setOnClickListener(null);
		}
	}

	protected final static class LanguageOption
			extends OptionRow {
		public LanguageOption(GameOptionsActivity activity,
				OptionViews _views) {
			super(activity, _views, R.string.language);
		}

		@Override
		public final void updateValue(OptionViews views,
				GameOptionsActivity activity) {
			CharSequence value = activity.getLanguageName();
			views.valueView.setText(value);
		}

		@Override
		public final void launchEditor(GameOptionsActivity activity) {
			Intent choose_lang_intent = new Intent(activity,
					ChooseLangActivity.class);
			// Request code 1 matches the language case in onActivityResult. The group and game
			// names tell the chooser which game's languages to list.
			choose_lang_intent.putExtra("se.drarefen.alfagrid.lang", activity.language);
			choose_lang_intent.putExtra("se.drarefen.alfagrid.gamegroup", activity.gameGroup);
			choose_lang_intent.putExtra("se.drarefen.alfagrid.game", activity.gameName);
			activity.startActivityForResult(choose_lang_intent, 1);
		}
	}

	protected final static class PlacementOption
			extends OptionRow {
		public PlacementOption(GameOptionsActivity activity,
				OptionViews _views) {
			super(activity, _views, R.string.placement);
		}

		@Override
		public final void updateValue(OptionViews views,
				GameOptionsActivity activity) {
			CharSequence value = activity.getPlacementName();
			views.valueView.setText(value);
		}

		@Override
		public final void launchEditor(GameOptionsActivity activity) {
			Intent placement_intent = new Intent(activity,
					ChoosePlacementActivity.class);
			placement_intent.putExtra("se.drarefen.alfagrid.placement",
					activity.placement);
			WordGameConfig wgc = (WordGameConfig) ((GameApplication) activity.getApplication()).store
					.getVariant(activity.gameGroup, activity.gameName);
			// Tells the chooser whether the game config holds a previous seed. Request code 3
			// matches the placement case.
			placement_intent.putExtra("se.drarefen.alfagrid.has_run_game_once", null != wgc.previousSeed);
			activity.startActivityForResult(placement_intent, 3);
		}
	}

	protected final static class DifficultyOption
			extends OptionRow {
		public DifficultyOption(GameOptionsActivity activity,
				OptionViews _views) {
			super(activity, _views, R.string.difficulty_level);
		}

		@Override
		public final void updateValue(OptionViews views,
				GameOptionsActivity activity) {
			CharSequence value = activity.getDifficultyName();
			views.valueView.setText(value);
		}

		@Override
		public final void launchEditor(GameOptionsActivity activity) {
			Intent difficulty_level_intent = new Intent(activity,
					ChooseDifficultyLevelActivity.class);
			difficulty_level_intent.putExtra("se.drarefen.alfagrid.difficulty_level", activity.difficultyLevel);
			// Request code 2 matches the difficulty case in onActivityResult.
			activity.startActivityForResult(difficulty_level_intent,
					2);
		}
	}
}
