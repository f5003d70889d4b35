/*
 * Starts the player and the designer under Robolectric with native graphics, each at its first
 * screen. show idles the main looper so that work the screen posted on start has run. It then
 * hands save the screen's window, any dialog still showing and any screen it started at once. save
 * draws a view tree into a bitmap of its size and writes it as a PNG under target/. It prints the
 * title and the path, and through print every visible non-empty text in the tree.
 */
package se.drarefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.GameListActivity;
import se.drarefen.games.alfagriddesignerlib.ConstructedGamesActivity;

/**
 * Starts each program under Robolectric (README: "Start"), not part of the test run:
 * its first screen is saved as a picture under target/ and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** The player: GameApplication, first screen GameListActivity. */
	@Test
	@Config(application = GameApplication.class)
	public void player() throws Exception {
		show("player", Robolectric.buildActivity(GameListActivity.class).setup().get());
	}

	/** The designer: the manifest's AdAlfagridDesignerApp, first screen ConstructedGamesActivity. */
	@Test
	public void designer() throws Exception {
		show("designer", Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get());
	}

	private static void show(String name, Activity first) throws Exception {
		// Runs the messages queued during setup, so that a dialog or a started screen exists
		// before anything is drawn.
		ShadowLooper.idleMainLooper();
		save(name, first.getTitle(), first.getWindow().getDecorView());
		// The latest dialog may already be dismissed, so only one that is still showing is saved.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			save(name + "-dialog", "dialog", dialog.getWindow().getDecorView());
		// A screen that the first one opens at once (the designer's first run) is shown too.
		Intent started = Shadows.shadowOf(first).getNextStartedActivity();
		if (started != null) {
			// The class comes from the intent's component name; asSubclass throws a
			// ClassCastException if it is not an Activity.
			Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			// Built from the started intent itself, so its extras reach the second screen.
			Activity second = Robolectric.buildActivity(type, started).setup().get();
			ShadowLooper.idleMainLooper();
			save(name + "-next", second.getTitle(), second.getWindow().getDecorView());
		}
	}

	private static void save(String name, CharSequence title, View root) throws Exception {
		// A view that has not been laid out reports 0 by 0, and createBitmap rejects a zero size,
		// hence the floor of 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the stream cannot be opened unless
		// target/ already exists.
		File file = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (" + title + "): " + file.getAbsolutePath());
		print(root);
	}

	private static void print(View view) {
		// A hidden or gone view skips its whole subtree, so no text inside it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
