/*
 * Checks the two screens that the player's list opens for a result: the language chooser and the
 * members-only notice. Each test starts GameListActivity and takes the intent it started for a
 * result. It builds that screen from the intent, acts on it, and reads back the result code and
 * extra that the screen set.
 */
package se.drarefen.base.downloadbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.GameListActivity;
import se.drarefen.games.alfagrid.R;

/** The language and members-only screens as the player's list screen starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class DownloadBaseScreensTest {

	@Test
	public void chooseLanguageReturnsThePickedCode() {
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		// The menu item's id is the string resource id, which is the id clickMenuItem looks up.
		shadowOf(list).clickMenuItem(R.string.menu_chosen_language);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// Request code 0 marks the language choice; the members-only screen below is started with
		// 1.
		assertEquals(0, started.requestCode);
		Activity choose = Robolectric.buildActivity(ChooseLangActivity.class, started.intent).setup().get();
		ListView languages = ((ChooseLangActivity) choose).getListView();
		assertEquals(GameVariant.langCodes.length, languages.getCount());
		// The first row starts checked; picking row 1 must finish with RESULT_FIRST_USER and its
		// code in the lang extra.
		assertEquals(0, languages.getCheckedItemPosition());
		assertEquals("Swedish", languages.getItemAtPosition(1).toString());
		shadowOf(languages).performItemClick(1);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(choose).getResultCode());
		assertEquals("sv", shadowOf(choose).getResultIntent().getStringExtra("se.drarefen.alfagrid.lang"));
	}

	@Test
	public void membersOnlyShowsTheNoticeAndReturnsANewAddress() throws Exception {
		// A members-only group (flag 1) that is not downloaded: its row shows the padlock.
		try (FileOutputStream out = new FileOutputStream(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "main.properties"))) {
			// Written before the list is built, so that setup reads this one group from
			// main.properties.
			out.write("count=1\ngamegroupid_1=club\ngamegroupflags_club=1\ngamegroup_club=Club\n".getBytes("ISO-8859-1"));
		}
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		ExpandableListView view = list.getExpandableListView();
		// A fresh group view built by the adapter with no view to reuse; clicking its button still
		// starts the members-only screen from the list.
		View row = view.getExpandableListAdapter().getGroupView(0, false, null, view);
		row.findViewById(R.id.button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(MembersOnlyActivity.class.getName(), started.intent.getComponent().getClassName());

		// Each call builds a new screen from the same intent. An empty address and one with
		// nothing before the @ are both refused with RESULT_CANCELED; a full one comes back as the
		// username extra.
		assertBack(started.intent, "", Activity.RESULT_CANCELED, null);
		assertBack(started.intent, "@example.org", Activity.RESULT_CANCELED, null);
		String html = assertBack(started.intent, "me@example.org", Activity.RESULT_FIRST_USER, "me@example.org");
		String base = ((DownloadApplication) RuntimeEnvironment.getApplication()).getBaseUrl();
		// The page's HTML is the failure message; the link must point at subscribe.php under the
		// application's base URL.
		assertTrue(html, html.contains("<a href=\"" + base + "subscribe.php\">Become a member</a>"));
	}

	/**
	 * Fills the address field of a new members-only screen, presses Back, and checks the result
	 * code and the returned address, then returns the HTML the screen's WebView loaded.
	 */
	private static String assertBack(Intent intent, String address, int result, String returned) {
		ActivityController<MembersOnlyActivity> controller = Robolectric.buildActivity(MembersOnlyActivity.class, intent).setup();
		MembersOnlyActivity screen = controller.get();
		EditText field = screen.findViewById(Resources2.IdRes.username);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
		field.setText(address);
		// No button is pressed: Back alone must set the result read below.
		screen.onBackPressed();
		assertEquals(result, shadowOf(screen).getResultCode());
		Intent data = shadowOf(screen).getResultIntent();
		// A refused address may leave no result intent at all or one without the username extra;
		// both pass.
		if (returned == null)
			assertTrue(data == null || data.getStringExtra("se.drarefen.alfagrid.username") == null);
		else
			assertEquals(returned, data.getStringExtra("se.drarefen.alfagrid.username"));
		return shadowOf((android.webkit.WebView) screen.findViewById(Resources2.IdRes.members_only_webview)).getLastLoadDataWithBaseURL().data;
	}
}
