/*
 * Shows the picture of a word game session and offers ways to learn about the artwork behind it.
 * The per-language options that match the app's languagecode string supply an art credit. onCreate
 * flashes that credit in a toast, and onCreateOptionsMenu turns the artist and art names into menu
 * items plus a search item. onOptionsItemSelected either starts a web search or opens
 * AboutArtActivity with the credit and image details as extras. Without an image the activity
 * finishes at once, and the session taken in onCreate is handed back to the application in
 * onDestroy.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.games.alfagrid.GameListActivity.GameOptions;
import se.drarefen.games.alfagrid.WordGameConfig.GameOptions.ArtCredit;

public class ShowImageActivity extends Activity
{
	protected WordGame artGameState = null;
	protected String searchLabel;
	
	/**
	 * With a non-empty artist, fills the pattern's artistname and artname placeholders, and an art
	 * name such as Sunflowers is inserted with double quotes around it. Without an artist the
	 * pattern is unused and the bare art name is returned, which may be null.
	 */
	public static String buildArtSearchText(String searchTextPattern, String artName, String artistName)
	{
		if (artistName != null && artistName.length() != 0)
		{
			StringBuilder searchText = new StringBuilder(searchTextPattern);
			DownloadBaseUtils.replaceWithString(searchText, "artistname", artistName);
			
			artName = new StringBuilder(artName).insert(0, '"').append('"').toString();
			DownloadBaseUtils.replaceWithString(searchText, "artname", artName);
			
			return searchText.toString();
		}
		else
		{
			return artName;
		}
	}
	
	/**
	 * Skips null values, so no extra is stored for a credit field that is absent.
	 */
	private static void putExtraIfNotNull(Intent intent, String name, String value)
	{
		if (value != null) intent.putExtra(name, value);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showimage);
        GameApplication app = (GameApplication)getApplication();
        
        Bundle args = getIntent().getExtras();
        GameOptions gameOptions = new GameOptions(args);
        GameListItem game = new GameListItem(gameOptions);
        
        artGameState = (WordGame)app.getSession(this, game);
        searchLabel = getString(R.string.search);
        ImageView imageView = (ImageView)findViewById(R.id.image_view);
        
        // A session without an image has nothing to show, so the else branch closes the activity.
        Bitmap image = artGameState.getImage();
        if (image != null)
        {
        	imageView.setImageBitmap(image);
        	String languageCode = getString(R.string.languagecode);
        	
        	WordGameConfig config = (WordGameConfig)artGameState.config;
        	WordGameConfig.GameOptions langGame = config.findGame(languageCode);
        	
        	String strippedArtName = null;
        	String artistName = null;
        	// The toast appears only when this language has a credit that reports an art name;
        	// otherwise the image is shown silently.
        	ArtCredit credit = (langGame != null) ? langGame.primaryArt : null;
        	if (credit != null && credit.hasArtName())
        	{ 
        		strippedArtName = credit.artName;
        		artistName = credit.artistName;
        		
        		String artQuery = buildArtSearchText(getString(R.string.art_flash), strippedArtName, artistName);
    			Toast toast = Toast.makeText(this, artQuery, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    			toast.show();
        	}
        }
        else
        {
        	finish();
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		WordGameConfig config = (WordGameConfig)artGameState.config;
		String languageCode = getString(R.string.languagecode);
		WordGameConfig.GameOptions langGame = config.findGame(languageCode);
		
		// The artist is added before the art name, so the menu lists artist first. The search item
		// is added only when at least one name exists, and returning true shows the menu even if
		// it stays empty.
		boolean hasSearchable = false;
		if (langGame != null)
		{
			ArtCredit credit = langGame.primaryArt;
			String strippedArtName = credit.artName;
			String artistName = credit.artistName;
			
			// item ids: 1 art name, 2 artist name, 3 web search
			if (artistName != null)
			{
				hasSearchable = true;
				menu.add(Menu.NONE, 2, Menu.NONE, artistName);
			}
			if (strippedArtName != null)
			{
				hasSearchable = true;
				menu.add(Menu.NONE, 1, Menu.NONE, strippedArtName);
			}
			if (hasSearchable)
			{
				menu.add(Menu.NONE, 3, Menu.NONE, R.string.search);
			}
        }
        
        return true;
    }
	
	@Override
    public void onDestroy()
    {
    	if (artGameState != null)
    	{
    		GameApplication gameApplication = (GameApplication)getApplication();
    		gameApplication.releaseSession(artGameState, false);
    	}
        super.onDestroy();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		WordGameConfig config;
		// Item 3 searches the web. Every other id, which means the two name items, opens the
		// details screen.
		if (item.getItemId() == 3)
		{
			config = (WordGameConfig)artGameState.config;
			String languageCode = getString(R.string.languagecode);
			WordGameConfig.GameOptions langGame = config.findGame(languageCode);
			
			// The query is the artist and then the art name, each added through appendQuoted and
			// separated by one space. With no language options the query stays empty.
			StringBuilder query = new StringBuilder();
			if (langGame != null)
			{
				ArtCredit credit = langGame.primaryArt;
				String strippedArtName = credit.artName;
				String artistName = credit.artistName;
				if (artistName != null)
				{
					DownloadBaseUtils.appendQuoted(query, artistName);
				}
				if (strippedArtName != null)
				{
					if (query.length() != 0) query.append(' ');
					DownloadBaseUtils.appendQuoted(query, strippedArtName);
				}
			}
			
			// Checking resolveActivity first avoids starting an intent that no installed app
			// handles; the toast informs the user instead.
			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
	    	if (intent.resolveActivity(getPackageManager()) != null)
	    	{
	    		intent.putExtra(SearchManager.QUERY, query.toString());
		    	startActivity(intent);
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
	    	}
		}
		else
		{
			Intent intent = new Intent(this, AboutArtActivity.class);

			config = (WordGameConfig)artGameState.config;
			String languageCode = getString(R.string.languagecode);
			WordGameConfig.GameOptions langGame = config.findGame(languageCode);
			
			WordGameConfig.ImageInfo imageInfo = config.imageInfo;
			
			ArtCredit artCredit = langGame.primaryArt;
			
			putExtraIfNotNull(intent, "se.drarefen.alfagrid.art_name", artCredit.artName);
			putExtraIfNotNull(intent, "se.drarefen.alfagrid.artist_name", artCredit.artistName);

			// The creation date is optional, while technique, height and width are always put,
			// whatever their values.
			putExtraIfNotNull(intent, "se.drarefen.alfagrid.art_created", imageInfo.created);
			intent.putExtra("se.drarefen.alfagrid.art_tec", imageInfo.technique);
			intent.putExtra("se.drarefen.alfagrid.art_height", imageInfo.height);
			intent.putExtra("se.drarefen.alfagrid.art_width", imageInfo.width);
			
			startActivity(intent);
		}
		return true;
	}
}
