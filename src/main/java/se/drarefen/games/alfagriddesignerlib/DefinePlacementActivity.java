/*
 * Previews a word grid built from the session's settings and words, and lets the user reroll the
 * random seed or keep it for the current language. onCreate builds a StaticGrid from the session's
 * size, template and option bits, fills a WordList2 with the language's unflagged words, and
 * places them with the seed. It then attaches the grid and an optional background image to the
 * designer view. Choosing another language rebuilds alphabet, words and seed and calls regenerate,
 * as does rerolling. On back, the language extras and the session's per-language seeds go back to
 * the caller.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.games.alfagrid.Alphabet;
import se.drarefen.games.alfagrid.GameInfo;
import se.drarefen.games.alfagrid.WordList2;

public class DefinePlacementActivity extends LanguageMenuActivity
{
	protected StaticGrid placer = null;
	protected DesignerMainView designerView = null;
	protected WordList2 placementState;
	protected Alphabet alphabet;
	/**
	 * Seed for the grid on screen; it reaches the session's per-language seeds only through the
	 * set-seed menu item.
	 */
	protected long seed;
	protected StringBuilder titleBuilder;
	protected String placedWordsLabel;

	public DefinePlacementActivity()
	{
		super(11);
	}

	/**
	 * Supplies the background image to the designer preview.
	 *
	 */
	protected static final class PreviewBitmapSource implements GameInfo
	{
		final Bitmap bitmap;
		public PreviewBitmapSource(final Bitmap bmp)
		{
			bitmap = bmp;
		}
		@Override
		public final Bitmap getImage()
		{
			return bitmap;
		}
		/**
		 * The remaining members return fixed values: -1 for rows, columns and hint, 0 points, and
		 * never complete. Only the image comes from the constructor.
		 */
		@Override
		public final int getImageRows()
		{
			return -1;
		}
		@Override
		public final int getImageCols()
		{
			return -1;
		}
		@Override
		public final int nextHint()
		{
			return -1;
		}
		@Override
		public final int getPoints()
		{
			return 0;
		}
		@Override
		public final boolean isComplete()
		{
			return false;
		}

	}

	private void updateTitle()
	{
		// The label is copied fresh each time; then the placed count is passed for the "d1" token
		// and the list size for "d2".
		titleBuilder.setLength(0);
		titleBuilder.append(placedWordsLabel);
		DownloadBaseUtils.replaceWithInt(titleBuilder, "d1", placementState.placedCount);
		DownloadBaseUtils.replaceWithInt(titleBuilder, "d2", placementState.size());
		setTitle(titleBuilder.toString());
	}

	private static void applyPlacement(final StaticGrid placer, final WordList2 placementState, final long seed, final Alphabet alphabet)
	{
		placer.populate(placementState, seed);
		placer.fillBlanks(alphabet);
	}

	private void regenerate()
	{
		// Both the grid and its letters are cleared before the word list is reset and placed again
		// with the current seed.
		placer.clearAll();
		placer.clearLetters();
		int neededLetters = ((GameApp)getApplication()).session2.revealedLetters;
		// A negative revealed-letter count is replaced by 300 before the word list is reset.
		if (neededLetters < 0)
		{
			neededLetters = 300;
		}
		placementState.reset(neededLetters);
		applyPlacement(placer, placementState, seed, alphabet);
		// The view is reset and invalidated so it redraws the new grid; then the title picks up
		// the new placed count.
		designerView.reset(false);
		designerView.invalidate();
		updateTitle();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Request 0 with result 1 carries a chosen language. data and its "se.drarefen.alfagrid.lang"
		// extra are used without null checks.
		if ((requestCode == 0) && (resultCode == 1))
		{
			final GameApp app = (GameApp)getApplication();
			final String newLanguage = data.getExtras().getString("se.drarefen.alfagrid.lang");
			if (!newLanguage.equals(app.appLanguage))
			{
				final PuzzleSettings settings = app.session2;
				WordList words = settings.words.get(newLanguage);
				alphabet = new Alphabet(newLanguage);
				placementState = new WordList2(alphabet);
				if (words != null)
				{
					final List<String> strs = new ArrayList<String>(words.size());
					for (LabeledFlag lf : words.words)
					{
						// Only entries whose flag is false are placed.
						if (!lf.getFlag()) strs.add(lf.label);
					}
					placementState.setWords(strs);
				}
				// The seed is the new language's stored seed, or the global one if none is stored.
				final Long storedSeed = settings.randomSeeds.get(newLanguage);
				if (storedSeed != null)
				{
					seed = storedSeed;
				}
				else
				{
					seed = settings.seed;
				}
				// regenerate runs while appLanguage still names the old language. appLanguage is
				// switched afterwards, and invalidateMenu lets onPrepareOptionsMenu rebuild the
				// language menu against the new value.
				regenerate();
				app.appLanguage = newLanguage;
				CompatReflect.invalidateMenu(this);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		final Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		final GameApp app = (GameApp)getApplication();
		app.putLanguageExtras(intent);
		// The seed field itself is not put in the intent; only the session's stored seeds are
		// written.
		app.session2.writeRandomSeeds(intent);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (designerView != null)
		{
			// The view is reset without rebuilding the grid or changing the seed.
			designerView.reset(false);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.designermain);

		placedWordsLabel = getString(R.string.placed_words);
		titleBuilder = new StringBuilder();

		final GameApp app = (GameApp)getApplication();
		// session2 is read only after initialize has been given the saved state.
		app.initialize(this, savedInstanceState);
		final PuzzleSettings settings = app.session2;

		// Seed order: saved instance state first, then this language's stored seed, then the
		// session's global seed.
		if (savedInstanceState != null)
		{
			seed = savedInstanceState.getLong("se.drarefen.seed");
		}
		else
		{
			final Long storedSeed = settings.randomSeeds.get(app.appLanguage);
			if (storedSeed != null)
			{
				seed = storedSeed;
			}
			else
			{
				seed = settings.seed;
			}
		}

		designerView = (DesignerMainView)findViewById(R.id.DesignerView01);

		// Bits 2, 1 and 8 are read for diagonal, backwards and spaces; no other bit is passed to
		// the grid.
		final int options = settings.optionFlags;
		final boolean allowDiagonal = (options & 2) != 0;
		final boolean allowBackwards = (options & 1) != 0;
		final boolean includeSpaces = (options & 8) != 0;
		// The grid is built even without a designer view, but words, placement, title and view
		// setup happen only when the view exists.
		placer = new StaticGrid(settings.columns, settings.rows, settings.template, settings.templateWidth, allowDiagonal, allowBackwards, includeSpaces);
		placer.showPlacedPaths();
		if (designerView != null)
		{
			final String wordLanguage = app.appLanguage;
			WordList words = settings.words.get(wordLanguage);
			alphabet = new Alphabet(wordLanguage);
			placementState = new WordList2(alphabet);
			if (words != null)
			{
				final List<String> strs = new ArrayList<String>(words.size());
				for (LabeledFlag lf : words.words)
				{
					if (!lf.getFlag()) strs.add(lf.label);
				}
				placementState.setWords(strs);
			}

			final Uri imageUri = settings.getGridUri();
			// With no grid URI, or a null loaded image, bitmapSource stays null and the view is
			// attached without an image.
			final Bitmap displayImage = (imageUri != null ? app.loadImage(this, imageUri) : null);
			PreviewBitmapSource bitmapSource = (displayImage != null ? (new PreviewBitmapSource(displayImage)) : null);

			applyPlacement(placer, placementState, seed, alphabet);
			updateTitle();
			designerView.attach(placer, bitmapSource, null);

			// A select colour of 0 keeps the view's own mark colour.
			if (settings.selectColor != 0)
				designerView.setMarkColor(settings.selectColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.define_placement_activity, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		if (designerView != null)
		{
			designerView.release();
			designerView = null;
		}
		if (placer != null)
		{
			placer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_gamelist_refresh)
		{
			// A fresh random seed replaces the current one for this screen only; it is not stored
			// until the set-seed item is used.
			seed = ((GameApp)getApplication()).random.nextLong();
			regenerate();
		}
		else if (itemId == R.id.menu_set_seed)
		{
			final GameApp app = (GameApp)getApplication();
			final PuzzleSettings settings = app.session2;
			// A seed equal to the global seed is not stored, so any existing per-language entry
			// stays as it is and no toast appears.
			if (seed != settings.seed)
			{
				settings.randomSeeds.put(app.appLanguage, seed);
				Toast.makeText(this, R.string.placement_has_been_updated, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		if (designerView != null)
		{
			designerView.stop();
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		updateLanguageMenu(this, (GameApp)getApplication(), menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		if (designerView != null)
		{
			DesignerMainView.noop();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		((GameApp)getApplication()).saveState(outState);
		// Saving the seed lets a recreated activity rebuild the same placement from it.
		outState.putLong("se.drarefen.seed", seed);
	}
}
