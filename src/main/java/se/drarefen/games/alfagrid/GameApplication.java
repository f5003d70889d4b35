/*
 * Supplies the word game's session and configuration objects to the download framework, keeps a
 * lazily loaded top-score list saved in the private file "highscore", and holds one text-to-speech
 * helper shared by the activities. Speech starts in stages. obtainSpeechHelper creates the helper
 * and launches the voice-data check. The calling activity passes the check's result code to
 * initTts. The engine's onInit then marks the helper ready and applies the language stored
 * meanwhile. Until then, speak does nothing and setLanguage only stores the requested language.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import se.drarefen.base.downloadbase.ArchiveTask;
import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.base.downloadbase.GameVariant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

public class GameApplication extends DownloadApplication
{
	/**
	 * Cached score list, where null means it has not yet been read from storage. onCreate resets
	 * it so that the first loadHighscores reads the file.
	 */
	protected TopScoreList highscores = null;
	protected SpeechHelper speech = null;
	public boolean speechEnabled = false;
	
	@Override
	public final ArchiveTask createSession() { return new WordGame(); }

	@Override
	public final GameVariant createStore(Game game) { return new WordGameConfig(game); }
	
	/**
	 * Reuses one helper across activities. Only the first call launches the data check, so only
	 * that caller's onActivityResult receives requestCode. Later calls just switch the language,
	 * which is stored as pending while the engine is not ready.
	 */
	public final SpeechHelper obtainSpeechHelper(Activity parentActivity, String gameName, int requestCode)
	{
		SpeechHelper speech = this.speech;
		/*
		 * If currently there is no speech helper, create a new and kick off the check.
		 */
		if (speech == null)
		{
			speech = new SpeechHelper();
			speech.setLanguage(gameName);
			SpeechHelper.launchTtsCheck(parentActivity, requestCode);
			this.speech = speech;
		}
		else
		{
			speech.setLanguage(gameName);
		}
		return speech;
	}
	
	/**
	 * Inserts the score with the current time and rewrites the whole file only when insertSorted
	 * returns a non-negative index; a negative result leaves storage untouched. Write errors are
	 * printed and otherwise ignored.
	 */
	public final void saveHighscore(long points)
	{
        Date timeStamp = new Date();

        TimedValue highscore;
        
        // Makes sure highscores is non-null and holds any stored scores before the insert.
        loadHighscores();
		highscore = new TimedValue(timeStamp, points);
		
    	int scoreIndex = highscores.insertSorted(highscore);
    	if (scoreIndex >= 0)
    	{
        	OutputStream output = null;
	        try
	        {
	        	output = openFileOutput("highscore", Context.MODE_PRIVATE);
	            highscores.save(output);
	        }
	        catch (IOException e)
	        {
	            System.out.println(e.getMessage());
	            e.printStackTrace();
	        }
	        finally
	        {
	        	try
	        	{
	        		if (output != null) output.close();
	        	}
	        	catch (IOException e)	{}
	        }
    	}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		highscores = null;
	}

	public void setSpeechEnabled(Context context, boolean _speechEnabled) 
	{
		this.speechEnabled = _speechEnabled;
	}

	public boolean isSpeechEnabled(Context context) 
	{
		return speechEnabled;
	}

	@Override
	public String getBaseUrl()
	{
		return serverUrl("http://www.gamehost.example/it/games/alfagrid/");
	}
	
	/**
	 * Reads the file at most once while the field stays set. A missing file leaves an empty list.
	 * After a read or class error, the list object is kept as the failed load left it and is not
	 * read again.
	 */
	public final TopScoreList loadHighscores() 
	{
		if (highscores == null)
		{
			highscores = new TopScoreList();
			InputStream input = null;
			try
			{
				input = openFileInput("highscore");
			    if (input != null) highscores.load(input);
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
			}
			finally
			{
				try
				{
					if (input != null) input.close();
				}
				catch (IOException cause)
				{
				}
			}
		}
		return highscores;
	}
	
	public static final class SpeechHelper implements OnInitListener
	{
		protected String pendingLanguage;
		protected TextToSpeech tts;
		protected boolean ready;
		
		public static void launchTtsCheck(Activity parentActivity, int requestCode)
		{
			// The check starts only if some app handles it; otherwise no result ever arrives for
			// requestCode.
			final Intent intent = new Intent(Engine.ACTION_CHECK_TTS_DATA);
        	if (intent.resolveActivity(parentActivity.getPackageManager()) != null)
        	{
            	parentActivity.startActivityForResult(intent, requestCode);
        	}
		}

		/**
		 * Queues after any speech already playing. Text is dropped silently while the engine is
		 * missing or not ready.
		 */
		public final void speak(String hint)
		{
			TextToSpeech tts = this.tts;
			if (tts != null && ready)
			{
				tts.speak(hint, TextToSpeech.QUEUE_ADD, null);
			}
		}

		public synchronized final void initTts(Activity parentActivity, int resultCode)
		{
			// When voice data is present, the engine is created with this helper as listener, so
			// onInit runs once it is initialised. Otherwise the user is sent to the install screen
			// if one exists, and no engine is created.
			if (resultCode == Engine.CHECK_VOICE_DATA_PASS)
			{
				tts = new TextToSpeech(parentActivity.getApplicationContext(), this);
			}
			else
			{
				final Intent intent = new Intent(Engine.ACTION_INSTALL_TTS_DATA);
	        	if (intent.resolveActivity(parentActivity.getPackageManager()) != null)
	        	{
	            	parentActivity.startActivity(intent);
	        	}
			}
		}

		public synchronized final void setLanguage(String languageCode)
		{
			TextToSpeech tts = this.tts;
			if (tts != null && ready)
			{
				// When the mapped tag matches the device language, the full default locale is kept
				// along with its country; for example, a default of sv_SE and a game mapping to sv
				// keeps sv_SE rather than plain sv.
				Locale locale = Locale.getDefault();
				String defaultCode = locale.getLanguage();
				if (languageCode != null)
				{
					languageCode = WordGameConfig.languageTagFor(languageCode);
					if (!languageCode.equalsIgnoreCase(defaultCode))
					{
						locale = new Locale(languageCode);
					}
				}
				// Calls into the engine only when the language actually changes.
				if (!locale.equals(tts.getLanguage()))
				{
					tts.setLanguage(locale);
				}
			}
			else
			{
				// remembered until the engine has initialised
				pendingLanguage = languageCode;
			}
		}

		@Override
		public synchronized final void onInit(int status) 
		{
			// A failed initialisation leaves ready false, so speak and setLanguage stay inert.
			if (status == TextToSpeech.SUCCESS)
			{
				ready = true;
				setLanguage(pendingLanguage);
			}
		}
	}
}
