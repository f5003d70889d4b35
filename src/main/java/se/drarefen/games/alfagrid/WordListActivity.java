/*
 * Lists the placed words of a word game session in alphabetical order. Each row shows the word's
 * revealed prefix, strikes through solved words and attaches an icon from the session's bitmap
 * loader. A WordIndex maps list rows to word-list indices, and the adapters and row holders read
 * entries through it. Tapping a row shows its translation in a toast and speaks its clue; in pick
 * mode the tap also ends the activity and returns the word's index. Context and options menus
 * reveal letters or search the web, and the word list's state goes back to the caller in the
 * result extras on back press or pick.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.GameVariant;
import se.drarefen.games.alfagrid.GameApplication.SpeechHelper;
import se.drarefen.games.alfagrid.GameListActivity.GameOptions;

public class WordListActivity extends ListActivity
{
	protected WordGame game = null;
	/**
	 * Word list state of the session, restored in onCreate and saved into both the result and the
	 * instance state.
	 */
	protected WordList2 wordState;
	protected WordList hints;
	protected WordAdapter wordAdapter;
	protected TranslateToast translateToast;
	protected SpeechHelper speechHelper;
	/**
	 * Read from the config flag in onCreate. When true, tapping a word returns it to the caller
	 * and closes the list.
	 */
	protected boolean pickMode = false;
	
	/**
	 * Shows the first visibleLength letters, or all of them once the word is solved, followed by
	 * one " _" per hidden letter. For example, CAT with visibleLength 1 and unsolved gives "C _
	 * _".
	 */
	public static String formatWordLabel(WordEntry entry)
	{
		StringBuilder builder = new StringBuilder();
		
		String word = entry.word;
		int labelDisplayIndex = 0;
		
		boolean solved = entry.solved;
		int shownLength = solved ? word.length() : entry.visibleLength;
		
		// The end argument is evaluated after the start, so this appends word[0, shownLength) and
		// leaves labelDisplayIndex at shownLength for the loop below.
		builder.append(word, labelDisplayIndex, labelDisplayIndex += shownLength);
		
		while (labelDisplayIndex < word.length())
		{
			builder.append(" _");
			labelDisplayIndex++;
		}
		return builder.toString();
	}
	
    /**
     * The adapter position maps through the sorted index, so the header shows the same label as
     * the row. The search item reuses the R.string.search resource id as its item id, which
     * handleContextItem checks for.
     */
    public static void buildContextMenu(Activity parentActivity, WordAdapter wordAdapter,
    		 ContextMenu contextMenu, ContextMenuInfo contextInfo)
    {
        AdapterContextMenuInfo adapterInfo = (AdapterContextMenuInfo)contextInfo; 
        WordEntry selectedWord = wordAdapter.index.wordAt(adapterInfo.position);
        String labelText = formatWordLabel(selectedWord);
        
       	contextMenu.setHeaderTitle(labelText);
       	
       	parentActivity.getMenuInflater().inflate(R.menu.wordlistactivitymenu, contextMenu);
       	// The search entry is added only for a non-empty label, with the label substituted for the
       	// s1 placeholder.
       	if (labelText.length() != 0)
       	{
           	StringBuilder searchBuilder = new StringBuilder(parentActivity.getString(R.string.search_s1));
           	
           	DownloadBaseUtils.replaceWithString(searchBuilder, "s1", labelText);
           	contextMenu.add(Menu.NONE, R.string.search, Menu.NONE, searchBuilder.toString());
       	}
    }
    
    /**
     * Static, so other activities can share it. The translation toast appears only when hints
     * exist and hold a translation for the entry. The clue is spoken separately from that, and
     * speak does nothing until the engine is ready.
     */
    public static void showWordToast(WordAdapter wordAdapter, WordList hints, 
    		int selectedPosition, TranslateToast translateToast, SpeechHelper speechHelper)
    {
        WordEntry selectedWord = wordAdapter.index.wordAt(selectedPosition);
        if (selectedWord != null)
        {
        	if (hints != null)
        	{
	        	String translation = hints.wordAt(selectedWord);
	        	if (translation != null)
	        	{
	        		TextView textView = translateToast.textView;
					textView.setText(translation);
					Toast toast = translateToast.toast;
					toast.setView(translateToast.view);
					toast.show();
	        	}
        	}
			if (speechHelper != null)
			{
				String hint = selectedWord.clue;
				if (hint != null) speechHelper.speak(hint);
			}
        }
    }

    /**
     * Returns true for every item, including ids it does not handle, so no other handler sees
     * them.
     */
    public static boolean handleContextItem(Activity parentActivity, WordGame game, 
    		 ListView listView, WordAdapter wordAdapter, MenuItem menuItem)
    {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
        WordEntry selectedWord;
        
        int itemId = menuItem.getItemId();
    	if (itemId == R.id.menu_reveal_letter)
    	{
    		selectedWord = wordAdapter.index.wordAt(info.position);
    		
    		// Reveal actions change the entry itself; invalidateViews redraws the rows so the
    		// label and strikethrough reflect the change.
    		selectedWord.revealNext();
			listView.invalidateViews();
    	}
    	else if (itemId == R.id.menu_reveal_all)
    	{
    		selectedWord = wordAdapter.index.wordAt(info.position);
    		
    		selectedWord.revealAll();
			listView.invalidateViews();
    	}
    	else if (itemId == R.string.search)
    	{
        	Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
	    	if (intent.resolveActivity(parentActivity.getPackageManager()) != null)
	    	{
		    	String labelText = formatWordLabel(wordAdapter.index.wordAt(info.position));
				// The query is the quoted label, followed by the quoted name of the variant that
				// matches the game name when one exists.
				StringBuilder query = new StringBuilder(200);
		
				DownloadBaseUtils.appendQuoted(query, labelText);
				String gameName = game.getGameName();
				GameVariant.Variant variant = game.config.findVariant(gameName);
				if (variant != null)
				{
					query.append(' ');
					DownloadBaseUtils.appendQuoted(query, variant.getName());
				}
		    	if (query.length() > 0)
		    	{
					intent.putExtra(SearchManager.QUERY, query.toString());
					parentActivity.startActivity(intent);
		    	}
	    	}
	    	else
	    	{
	    		Toast.makeText(parentActivity, R.string.app_not_available, Toast.LENGTH_LONG).show();
	    	}
    	}
    	return true;
    }
    
    /**
     * Binds rows the same way as WordAdapter.getView but inflates the embedded row layout. Reusing
     * convertView depends on its tag holding a WordViewHolder.
     */
    protected static final class EmbeddedWordAdapter extends WordAdapter
    {
    	public EmbeddedWordAdapter(Activity parentActivity, WordList2 wordState, BitmapCaches.BitmapProvider bitmapCallback)
    	{
    		super(parentActivity, wordState, bitmapCallback);
    	}

    	@Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
    		final WordViewHolder viewHolder;
    		View view;
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.wordlistelement_embed, parent, false);
                
                viewHolder = new WordViewHolder((CheckBox)view.findViewById(R.id.wordlist_checkbox), 
                		(TextView)view.findViewById(R.id.wordlist_text));
            
            	view.setTag(viewHolder);
            }
            else
            {
                 viewHolder = (WordViewHolder)convertView.getTag();
                 view = convertView;
            }
       		WordEntry entry = index.wordAt(position);
       		if (entry != null)
       		{
	        	TextView label = viewHolder.label;
	        	label.setText(formatWordLabel(entry));
	        	setStrikethrough(label, entry.solved);
	        	bindRow(callbackSession, viewHolder, entry);
       		}
            return view;
        }
    }
    
    /**
     * Adapter over the sorted WordIndex. Each instance opens its own resource usage on the bitmap
     * provider; every row request uses it, and release closes it.
     */
    protected static class WordAdapter extends BaseAdapter
    {
    	/**
    	 * Shared empty array that clear installs, so count drops to zero without any null checks.
    	 */
    	public static final int[] EMPTY_INDICES = new int[0];
    	protected LayoutInflater inflater;
    	protected final BitmapCaches.BitmapProvider callback;
    	protected final BitmapCaches.ResourceUsage callbackSession;
    	protected final WordIndex index;
    	
    	public WordAdapter(Activity parentActivity, WordList2 wordState, BitmapCaches.BitmapProvider bitmapCallback) 
    	{
    		inflater = LayoutInflater.from(parentActivity);
    		index = new WordIndex(wordState);
    		callback = bitmapCallback;
    		if (callback != null)
    		{
    			callbackSession = callback.createUsage(parentActivity.getResources());
    		}
    		else
    		{
    			callbackSession = null;
    		}
    	}

		/**
		 * Sets or clears only the strikethrough bit and keeps the other paint flags.
		 */
		public static void setStrikethrough(TextView textView, boolean strike)
		{
			int flags = textView.getPaintFlags();
			flags = strike
					? flags | Paint.STRIKE_THRU_TEXT_FLAG 
					: flags & ~Paint.STRIKE_THRU_TEXT_FLAG;
			textView.setPaintFlags(flags);
		}
		
		/**
		 * In-place bubble sort. newn is the position of the last swap in a pass, and everything
		 * from there on is already final, so the next pass stops there; a pass with no swap ends
		 * the loop. Only strictly greater pairs swap, so equal words keep their order. Example:
		 * words b, c, a at indices 0, 1, 2 give [0,2,1] after the first pass (newn 2) and [2,0,1]
		 * after the second (newn 1), and then the loop ends.
		 */
		public static void sortIndices(int[] indices, IntComparator comparator) 
		{
			int n = indices.length;
			while (true)
			{
				int newn = 0;
				for (int i=1; i <= n-1; i++)
				{
					if (comparator.compare(indices[i-1], indices[i]) > 0)
					{
						int tmp = indices[i];
						indices[i] = indices[i-1];
						indices[i-1] = tmp;
						newn = i;
					}
				}
				if (newn == 0) break;
				n = newn;
			}
		}
    	
    	/**
    	 * Converts a word-list index into the row that shows it, or -1 when that word is not
    	 * listed.
    	 */
    	public final int positionOf(int reference)
    	{
    		return index.positionOf(reference);
    	}
		
    	/**
    	 * Empties the index before notifying, so the list sees zero rows, and then closes the
    	 * bitmap usage. The adapter must not bind rows afterwards because its inflater is gone.
    	 */
    	public final void release()
    	{
    		index.clear();
			notifyDataSetInvalidated();
    		inflater = null;
    		if (callback != null)
    		{
				callback.release(callbackSession);
    		}
    	}
    	
    	/**
    	 * Asks the provider for the word's bitmap, passing this adapter's usage, the holder as the
    	 * slot owner and entry.index as the request's key.
    	 */
    	public final void bindRow(BitmapCaches.ResourceUsage callbackSession, WordViewHolder viewHolder, WordEntry entry)
    	{
    		if (callback != null)
    		{
        		callback.request(callbackSession, viewHolder, entry.index);
    		}
    	}
    
		/**
		 * Holds the row's views plus two icon tokens: shownToken names the drawable on screen and
		 * requestedToken the one last asked for, with -1 meaning none. The fields are volatile, so
		 * a write on one thread is seen by reads on another.
		 */
		protected static final class WordViewHolder implements BitmapCaches.SlotOwner
		{
	        public final CheckBox checkBox;
	        public final TextView label;
	        public volatile int shownToken;
	        public volatile int requestedToken;
	   
	        public WordViewHolder(CheckBox checkbox, TextView label) 
	        {
	        	this.checkBox = checkbox;
	            this.label = label;
	            shownToken = -1;
	            requestedToken = -1;
	        }

			/**
			 * Shows the bitmap as the label's left drawable, or removes the drawable when bitmap
			 * is null. It then records encoding as shown and returns the token it replaced.
			 */
			@Override
			public final int allocate(Resources resources, int encoding, Bitmap bitmap)
			{
				final int displaced = shownToken;

				BitmapDrawable drawable = (bitmap != null) ? new BitmapDrawable(resources, bitmap) : null;
				label.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				shownToken = encoding;
				
				return displaced;
			}
			@Override
			public final boolean contains(int token) { return requestedToken != token; }
			
			/**
			 * A token that is neither shown nor pending clears the icon, becomes the pending
			 * request and returns the token that was shown; otherwise the token itself comes back.
			 * Example: with 5 shown, requesting 7 returns 5 and leaves shown -1 and requested 7;
			 * asking for 7 again returns 7.
			 */
			@Override
			public final int slotOf(int token)
			{
				if (shownToken != token && requestedToken != token)
				{
					final int displaced = shownToken;
					shownToken = -1;
					
					label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					requestedToken = token;

					return displaced;
				}
				return token;
			}
		}
	        
		/**
		 * Row of the first unsolved word in sorted order, or -1 when every word is solved.
		 */
		public final int firstHiddenPosition()
		{
			return index.firstUnrevealed();
		}
        
		@Override
		public int getCount() 
    	{
    		return index.count();
    	}

		@Override
    	public Object getItem(int position) 
    	{
    		return index.wordAt(position);
    	}

		@Override
    	public long getItemId(int position) 
    	{
    		return position;
    	}

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	final WordViewHolder viewHolder;
        	View view;
            // Rows are recycled. A new view stores its holder in the tag and a reused view takes
            // its holder back, so findViewById runs once per view.
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.wordlistelement, parent, false);
                
                viewHolder = new WordViewHolder((CheckBox)view.findViewById(R.id.wordlist_checkbox), 
                		(TextView)view.findViewById(R.id.wordlist_text));
            
            	view.setTag(viewHolder);
            }
            else
            {
                 viewHolder = (WordViewHolder)convertView.getTag();
                 view = convertView;
            }
       		WordEntry entry = index.wordAt(position);
       		// A null entry leaves a recycled row showing its previous content.
       		if (entry != null)
       		{
	        	TextView label = viewHolder.label;
	        	label.setText(formatWordLabel(entry));
	        	setStrikethrough(label, entry.solved);
	        	bindRow(callbackSession, viewHolder, entry);
       		}
            return view;
        }

        public interface IntComparator { int compare(int a, int b); }

        /**
         * Holds the word-list indices of the placed words, sorted by word, so row position i shows
         * state.wordAt(indices[i]).
         */
        public static final class WordIndex 
        {
        	protected final WordList2 state;
        	protected int[] indices;
        	
        	public WordIndex(WordList2 state) 
        	{
        		this.state = state;
        		buildIndices();
			}
        
    		protected static final class AlphabeticalComparator implements IntComparator
    		{
    			final WordList2 state;
    			public AlphabeticalComparator(WordList2 state) { this.state = state; }
    			@Override
    			public final int compare(int leftIndex, int rightIndex)
    			{
    				WordEntry left = state.wordAt(leftIndex);
    				WordEntry right = state.wordAt(rightIndex);
    				// String.compareTo orders by UTF-16 code units, so case matters and uppercase
    				// letters sort before lowercase ones.
    				return left.word.compareTo(right.word);
    			}
    		}
    
    		/**
    		 * The array is sized from placedCount, so placedCount must equal the number of entries
    		 * with placed set. More would overflow the array, and fewer would leave trailing zeros
    		 * pointing at word 0.
    		 */
    		private void buildIndices()
    		{
    			int no_of_words = state.words.size();
   				indices = new int[state.placedCount];
       			int i=0;
    			for (int idx=0; idx < no_of_words; idx++)
    			{
    				WordEntry w = state.wordAt(idx);
    				
	    			if (w.placed) indices[i++] = idx;
    			}
    			
    			sortIndices(indices, new AlphabeticalComparator(state));
    		}
    		
			/** returns position or -1 if all words have been found. */
			public final int firstUnrevealed()
			{
				int words_in_list = indices.length;
				for (int i=0; i < words_in_list; i++)
	            {
	                int idx = indices[i];
	                WordEntry reference = state.wordAt(idx);
					if (!reference.solved)
	                {
						return i;
	                }
	            }
				return -1;
			}

			/**
			 * Position is a row in sorted order; a position outside 0..count()-1 throws from the
			 * array access.
			 */
			public final WordEntry wordAt(int position)
			{
                return state.wordAt(indices[position]);
			}

			public final int count() { return indices.length; }

			/**
			 * Linear scan over the rows; null indices also give -1.
			 */
			public final int positionOf(int reference) 
			{
				final int[] indicesRef = indices;
				if (indicesRef != null)
				{
					int length = indicesRef.length;
					for (int i=0; i < length; i++)
					{
						if (indicesRef[i] == reference) return i;
					}
				}
				return -1;
			}
			
			/**
			 * Drops the rows without touching the words, so later calls to count() return 0.
			 */
			public final void clear()
			{
				indices = EMPTY_INDICES;
			}
        }
    }
	
	/**
	 * One toast with a custom view, reused for every translation, so each tap only replaces the
	 * text.
	 */
	public static final class TranslateToast
	{
		final Toast toast;
		final View view;
		final TextView textView;
		
		public TranslateToast(Activity parentActivity)
		{
			this.toast = new Toast(parentActivity.getApplicationContext());
			view = parentActivity.getLayoutInflater()
    				.inflate(R.layout.toast_translate, (ViewGroup) parentActivity.findViewById(R.id.toast_translate_layout));
			toast.setGravity(Gravity.CENTER, 0, 0);
			textView = (TextView) view.findViewById(R.id.text);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Request code 1 is the one passed to obtainSpeechHelper in onCreate, so this branch
		// receives the voice-data check's result and starts the engine.
		case 1:
			if (speechHelper != null)
			{
				speechHelper.initTts(this, resultCode);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Saves the word list's progress into the result so the calling activity gets it on a
		// normal back press. setResult must come before super, which finishes the activity.
		Bundle savedArgs = new Bundle();
		if (wordState != null)
		{
			wordState.saveState(savedArgs);
		}
		Intent intent = new Intent();
		intent.putExtras(savedArgs);
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
		return handleContextItem(this, game, getListView(), wordAdapter, menuItem);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wordlist);
        
        GameApplication app = (GameApplication)getApplication();
        Bundle intentArgs = getIntent().getExtras();
        GameOptions options = new GameOptions(intentArgs);
        
        this.game = (WordGame)app.getSession(this, new GameListItem(options));
        pickMode = ((WordGameConfig)this.game.config).isFlagSet();
        this.wordState = this.game.wordList;
        
        // A recreated activity restores from its own saved state, written by onSaveInstanceState,
        // rather than from the original intent extras.
        Bundle initArgs = (savedInstanceState == null) ? intentArgs : savedInstanceState;
        wordState.restoreState(initArgs);
        
        TextView counterView = (TextView) findViewById(R.id.wordlist_no_of_words);
        hints = this.game.hints;
        translateToast = new TranslateToast(this);
        
        if (counterView != null)
        {
            StringBuilder text = new StringBuilder(getText(R.string.total_words));
            
            // Fills the d1 placeholder with the found count and d2 with the placed count.
            DownloadBaseUtils.replaceWithInt(text, "d1", wordState.foundCount);
            DownloadBaseUtils.replaceWithInt(text, "d2", wordState.placedCount);
            counterView.setText(text.toString());
        }
        // The session's imageLoader serves as the bitmap provider; a null loader gives rows
        // without icons.
        wordAdapter = new WordAdapter(this, wordState, this.game.imageLoader);
        setListAdapter(wordAdapter);
        ListView listView = getListView();
        registerForContextMenu(listView);

        int hiddenIndex = wordAdapter.firstHiddenPosition();
        // Scrolls to the first unsolved word. A value of 0 is already at the top and -1 means
        // every word is solved, so neither moves the list.
        if (hiddenIndex > 0) listView.setSelection(hiddenIndex);

    	// Speech is set up only when the options ask for it, using request code 1 to match
    	// onActivityResult.
    	if (options.tts)
    	{
    		speechHelper = app.obtainSpeechHelper(this, this.game.getGameName(), 1);
    	}
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View targetView, ContextMenuInfo contextInfo)
    {
    	super.onCreateContextMenu(contextMenu, targetView, contextInfo);
    	// Only the word list gets the word menu.
    	if (targetView.getId() == android.R.id.list)
    	{
    		buildContextMenu(this, wordAdapter, contextMenu, contextInfo);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Uses the same menu resource as the context menu, but here the items act on the whole
		// game through revealMore and resetReveal.
		getMenuInflater().inflate(R.menu.wordlistactivitymenu, menu);
        return true;
    }
	
    @Override
    public void onDestroy()
    {
    	// The adapter is released and detached before the session is handed back to the
    	// application.
    	ListView listView = getListView();
    	
    	unregisterForContextMenu(listView);
    	if (wordAdapter != null)
    	{
    		listView.invalidateViews();
    		wordAdapter.release();
    		listView.setAdapter(null);
    		wordAdapter = null;
    	}
    	translateToast = null;
    	
    	GameApplication gameApplication = (GameApplication)getApplication();
        if (game != null)
        {
        	gameApplication.releaseSession(game, false);
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// The toast and the speech happen on every tap, including in pick mode just before the
    	// activity closes.
    	showWordToast(wordAdapter, hints, position, translateToast, speechHelper);
    	if (pickMode)
    	{
    		int wordIndex = -1;
    		Bundle savedArgs = new Bundle();
			if (wordState != null)
			{
				// wordIndex is the word's index in wordState.words, or -1 when wordState is null.
				// It is returned under the "se.drarefen.alfagrid.hwi" extra together with the saved
				// state.
				WordEntry selectedWord = (WordEntry)wordAdapter.getItem(position);
				wordIndex = wordState.words.indexOf(selectedWord);
				wordState.saveState(savedArgs);
			}
			Intent intent = new Intent();
			intent.putExtras(savedArgs);
			
			intent.putExtra("se.drarefen.alfagrid.hwi", wordIndex);
			setResult(Activity.RESULT_OK, intent);
			// finish hands the result to the caller; the super call below still runs afterwards.
			finish();
    	}
    	
    	super.onListItemClick(l, v, position, id);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_reveal_letter)
		{
			game.revealMore();
		}
		else if (itemId == R.id.menu_reveal_all)
		{
			game.resetReveal();
		}
        // Redraws every row after any item, handled or not, and always reports the item as
        // consumed.
        getListView().invalidateViews();
        return true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		if (wordState != null)
		{
			// Written here and read back in onCreate when the activity is recreated.
			wordState.saveState(outState);
		}
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
