package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.games.alfagrid.WordGameConfig;

/**
 * <h1>Activities with language menus</h1>
 * <p>
 * Base class for activities with a language menu and a help item.
 * Methods updateLanguageMenu() and handleLanguageItem()
 * are available separately.
 * </p>
 */
public class LanguageMenuActivity extends Activity
{
	final int helpPage;
	
	public LanguageMenuActivity(int helpPage)
	{
		this.helpPage = helpPage;
	}
	
	/**
	 * Updates chosen language menu item, creates
	 * items for the session's languages when needed.
	 * @param activity Calling activity
	 * @param app Application of the Activity
	 * @param menu Menu data from callback
	 */
	public static void updateLanguageMenu(Activity activity, GameApp app, Menu menu)
	{
		// menuLanguage is a template, and its "s1" placeholder is replaced by the current language
		// name.
		StringBuilder sb = new StringBuilder(app.menuLanguage);
		
		String lang = app.appLanguage;
		// Falls back to the language code from resources when the app has none set.
		if (lang == null)
			lang = activity.getString(R.string.languagecode);
		
		int id = WordGameConfig.languageIdFor(lang);
		String langName = null;
		// For an unknown code, langName stays null when it is substituted.
		if (id >= 0)
			langName = activity.getString(id);
		
		DownloadBaseUtils.replaceWithString(sb, "s1", langName);
		String name = sb.toString();
		MenuItem chosenItem = menu.findItem(R.string.menu_chosen_language);
		// The menu is rebuilt only when the title changes, since onPrepareOptionsMenu runs every
		// time the menu opens.
		if (chosenItem == null || !chosenItem.getTitle().toString().equals(name))
		{
			//Always remove and add when new
			menu.removeItem(R.string.menu_chosen_language);
			menu.add(Menu.NONE, R.string.menu_chosen_language, Menu.NONE, sb.toString());
			//Add menu entry for each language
			if (app.session2 != null)
			{
				Iterable<String> langCodes = app.session2.getLanguages();
				for (String langCode: langCodes)
				if (langCode != null)
				{
					id = WordGameConfig.languageIdFor(langCode);
					if (id >= 0)
					{
						// Removing before adding keeps each language item from appearing twice.
						menu.removeItem(id);
						menu.add(Menu.NONE, id, Menu.NONE, activity.getString(id));
					}
				}
			}
		} //if language changed
	} //updateLanguageMenu()
	
	/**
	 * Handle selectable language item. Not a UI function,
	 * returns not null iff user clicked a language menu entry.
	 * @param requester Calling activity
	 * @param id 'itemId' of MenuItem
	 * @param lang Internally stored current language, e.g. from GameApp.appLanguage
	 * @return Language code if a language was selected, else null
	 */
	public static String handleLanguageItem(Activity requester, int id, String lang)
	{
		String res = null;
		// The string resource ID doubles as the menu item ID.
		if (id == R.string.menu_chosen_language) //same as in updateLanguageMenu()
		{
			Intent langIntent = new Intent(requester, ChooseLangActivity.class);
			langIntent.putExtra("se.drarefen.alfagrid.lang", lang);
			requester.startActivityForResult(langIntent, 0);
		}
		else
		{
			// Any other item is mapped through languageCodeFor; callers treat null as no language
			// chosen.
			res = WordGameConfig.languageCodeFor(id);
		}
		return res;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.define_words_activity);
		((GameApp) getApplication()).initialize(this, savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.define_words_activity, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        GameApp app = ((GameApp) getApplication());
        boolean handled = false;
        if (id == R.id.menuitem_help)
        {
    		Intent intent = new Intent(Intent.ACTION_VIEW, GameApp.getHelpUri(helpPage));
    		// Without a resolvable viewer, or if starting it fails, handled stays false and the
    		// toast is shown.
    		if (intent.resolveActivity(getPackageManager()) != null)
    		{
        		try
        		{
        			startActivity(intent);
        			handled = true;
        		}
        		catch (ActivityNotFoundException e)
        		{
        		}
    		}
    		if (!handled)
    			Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
        }
        else
        {
        	String langCode = LanguageMenuActivity.handleLanguageItem(this, id, app.appLanguage);
        	if (langCode != null)
        	{
        		Intent data = new Intent();
        		data.putExtra("se.drarefen.alfagrid.lang", langCode);
        		// A language picked from the menu is delivered like a ChooseLangActivity result
        		// for request 0, with result code 1.
        		onActivityResult(0, 1, data);
        	}
        }
	    
		// Always true, so the superclass never handles these items.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		LanguageMenuActivity.updateLanguageMenu(this, ((GameApp) getApplication()), menu);
		return super.onPrepareOptionsMenu(menu);
	}
}
