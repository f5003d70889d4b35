/*
 * Builds the after-game screen once in onCreate: it reads the game's results and image locations
 * from the intent extras, fills in the summary text, draws up to five high-score rows, and starts
 * an asynchronous artwork load whose listener swaps the bitmap into the image view. The bitmap
 * field holds the single bitmap currently shown. The loader listener replaces it, and onDestroy
 * recycles it. The options menu wipes the high scores, both in the list the application returns
 * and in the file it keeps them in.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;

import se.drarefen.base.downloadbase.DownloadBaseUtils;

/**
 * Result screen shown after a game. It shows the found word count and the points, the top five scores
 * and an image that BitmapCaches.ArtworkLoader loads from the image path or zip path given in the extras.
 */
public class CompletedActivity extends Activity implements View.OnClickListener {
	protected String imagePath;
	protected String zipPath;
	protected ImageView imageView;
	protected Bitmap bitmap;
	protected Point imageSize;

	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity, so the caller sees a cancel
		// rather than whatever result was set before.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Blanks one row's place, date and score views so that an unused row shows nothing.
	 */
	private static void clearStats(TextView p_view, TextView d_view,
			TextView s_view) {
		p_view.setText("");
		d_view.setText("");
		s_view.setText("");
	}

	/**
	 * Writes the date and then the time of the same timestamp into one buffer, separated by a
	 * space. The FieldPosition is only there because the format method requires one; its field is
	 * not read afterwards. The score column shows the entry's elapsed value.
	 */
	private static void showEntry(DateFormat df, DateFormat tf, int place,
			TimedValue tv, TextView p_view, TextView d_view, TextView s_view) {
		p_view.setText(String.valueOf(place));
		StringBuffer buffer = new StringBuffer();
		df.format(tv.timestamp, buffer, new FieldPosition(0));
		buffer.append(" ");
		tf.format(tv.timestamp, buffer, new FieldPosition(0));
		d_view.setText(buffer.toString());
		s_view.setText(String.valueOf(tv.elapsed));
	}

	/**
	 * Fills the five fixed rows from the first five list entries. Equal scores share a place, and
	 * the next different score takes the following place number with no gap (dense ranking). For
	 * example, elapsed values 50, 50, 40, 40, 30 are shown as places 1, 1, 2, 2, 3. Rows past the
	 * end of the list are cleared, and an empty list clears all five.
	 */
	private void showHighScores(ArrayList<TimedValue> hg) {
		int place = 1;
		java.text.DateFormat df = android.text.format.DateFormat
				.getDateFormat(this);
		java.text.DateFormat tf = android.text.format.DateFormat
				.getTimeFormat(this);
		TextView p_view;
		TextView d_view;
		TextView s_view;
		TimedValue tv;
		// Only compared from the second row on, because the first row always gets place 1.
		long lastScore = 0;
		p_view = (TextView) findViewById(R.id.completed_p1);
		d_view = (TextView) findViewById(R.id.completed_d1);
		s_view = (TextView) findViewById(R.id.completed_s1);
		if (0 < hg.size()) {
			tv = hg.get(0);
			showEntry(df, tf, place, tv, p_view, d_view, s_view);
			lastScore = tv.elapsed;
		} else {
			clearStats(p_view, d_view, s_view);
		}

		p_view = (TextView) findViewById(R.id.completed_p2);
		d_view = (TextView) findViewById(R.id.completed_d2);
		s_view = (TextView) findViewById(R.id.completed_s2);
		if (1 < hg.size()) {
			tv = hg.get(1);
			// For the second row this sets place to 2 rather than incrementing it, which is the
			// same thing because place is still 1 here.
			if (lastScore != tv.elapsed) {
				place = 2;
			}
			showEntry(df, tf, place, tv, p_view, d_view, s_view);
			lastScore = tv.elapsed;
		} else {
			clearStats(p_view, d_view, s_view);
		}

		p_view = (TextView) findViewById(R.id.completed_p3);
		d_view = (TextView) findViewById(R.id.completed_d3);
		s_view = (TextView) findViewById(R.id.completed_s3);
		if (2 < hg.size()) {
			tv = hg.get(2);
			if (lastScore != tv.elapsed) {
				place += 1;
			}
			showEntry(df, tf, place, tv, p_view, d_view, s_view);
			lastScore = tv.elapsed;
		} else {
			clearStats(p_view, d_view, s_view);
		}

		p_view = (TextView) findViewById(R.id.completed_p4);
		d_view = (TextView) findViewById(R.id.completed_d4);
		s_view = (TextView) findViewById(R.id.completed_s4);
		if (3 < hg.size()) {
			tv = hg.get(3);
			if (lastScore != tv.elapsed) {
				place += 1;
			}
			showEntry(df, tf, place, tv, p_view, d_view, s_view);
			lastScore = tv.elapsed;
		} else {
			clearStats(p_view, d_view, s_view);
		}

		p_view = (TextView) findViewById(R.id.completed_p5);
		d_view = (TextView) findViewById(R.id.completed_d5);
		s_view = (TextView) findViewById(R.id.completed_s5);
		if (4 < hg.size()) {
			tv = hg.get(4);
			if (lastScore != tv.elapsed) {
				place += 1;
			}
			showEntry(df, tf, place, tv, p_view, d_view, s_view);
		} else {
			clearStats(p_view, d_view, s_view);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only taps on the artwork react. The toast shows the content description that onCreate
		// set from the art-flash extra, and nothing is shown when none was set.
		if (id != R.id.imageview) {
			return;
		}
		CharSequence description = v.getContentDescription();
		if (description != null) {
			Toast toast = Toast.makeText(this, description, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
					0, 0);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.completed);
		// Without extras the paths stay null, and the found count and points stay 0.
		bitmap = null;
		TextView view = (TextView) findViewById(R.id.infoview);
		imageView = (ImageView) findViewById(R.id.imageview);
		imageView.setOnClickListener(this);
		int noOfWordFound = 0;
		int points = 0;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			imagePath = extras.getString("se.drarefen.alfagrid.image");
			zipPath = extras.getString("se.drarefen.alfagrid.image_zip");
			noOfWordFound = extras.getInt("se.drarefen.alfagrid.noOfWordFound");
			points = extras.getInt("se.drarefen.alfagrid.points");
			String artFlash = extras.getString("se.drarefen.alfagrid.artflash");
			if (artFlash != null) {
				imageView.setContentDescription(artFlash);
			}
		} else {
			this.imagePath = null;
			this.zipPath = null;
		}

		// The summary text is built after the extras are read, so a missing bundle shows zeros.
		StringBuilder sb = new StringBuilder(getText(R.string.completed_text));
		// The "d1" and "d2" markers in the completed text are replaced by the found count and the
		// points.
		DownloadBaseUtils.replaceWithInt(sb, "d1", noOfWordFound);
		DownloadBaseUtils.replaceWithInt(sb, "d2", points);
		view.setText(sb.toString());
		GameApplication application = (GameApplication) getApplication();
		ArrayList<TimedValue> hg = application.loadHighscores().getItems();
		showHighScores(hg);
		AssetManager assets = getAssets();
		final Resources resources = getResources();
		final int resId = R.drawable.ic_completed_tulip;
		// The tulip drawable id is given to the loader, which passes it back to getPlaceholder and
		// onFailed. imageSize is never measured in this activity, so getSize returns null until
		// the loader calls setSize.
		BitmapCaches.ArtworkLoader task = new BitmapCaches.ArtworkLoader(this, assets,
				application, resId,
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
						// The previous bitmap is recycled before the new one is stored, so this
						// activity holds at most one loaded bitmap.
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.completedactivitymenu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// The click listener is removed and the bitmap recycled here, because the image view and
		// loader callbacks can outlive the screen.
		if (imageView != null) {
			imageView.setOnClickListener(null);
			imageView = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection lands here and clears the scores. The list is emptied and the rows
		// are redrawn blank, then the "highscore" file in the app's files directory is deleted.
		ArrayList<TimedValue> hg = ((GameApplication) getApplication()).loadHighscores().getItems();
		hg.clear();
		showHighScores(hg);
		new File(getFilesDir(), "highscore").delete();
		return true;
	}
}
