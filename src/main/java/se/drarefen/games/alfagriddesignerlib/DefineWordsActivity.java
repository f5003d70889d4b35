/*
 * Lets the user edit the word list of the app's current language inside the shared session held by
 * GameApp. updateCurrentGroup picks that list as the dictionary and a second list as the paired
 * group, whose word at each index is served to the list adapter through getLabel. A row tap loads
 * the entry into the editor and switches to apply mode, the add button appends new words in add
 * mode, and the context menu removes words from both the adapter and the session. A language
 * chosen through request 0 rebuilds the list, while back press and saved state hand the session
 * on.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import se.drarefen.base.downloadbase.CompatReflect;

public class DefineWordsActivity extends LanguageMenuActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener, CheckableTextAdapter.LabelProvider
{
    protected EditText wordInput;
    protected CheckBox learnedCheckBox;
    protected Button applyButton;
    protected Button addButton = null;
    protected ListView wordList = null;
    protected CheckableTextAdapter wordAdapter = null;
    protected WordList dictionary = null;
    /**
     * Paired word list shown beside the dictionary; null when the session has no suitable second
     * language, in which case getLabel returns null for every row.
     */
    protected WordList currentGroup = null;
    /**
     * -1 means add mode; otherwise it is the adapter position loaded by onItemClick, which the
     * apply path of onClick writes back to.
     */
    protected int selectedIndex = -1;
    /**
     * One shared filter instance, installed on wordInput in onCreate.
     */
    protected final LetterFilter letterFilter = new LetterFilter();
    protected ImageView imagePicker = null;
    final Point emptyPoint = null;

    public DefineWordsActivity() {
        super(6);
    }
    
    protected static final class LetterFilter
    implements InputFilter
    {
        public LetterFilter() {
        }

        /**
         * Keeps only letters and space characters. A SpannableStringBuilder source is edited in
         * place from end down to start, so deleting a character never shifts the indexes still to
         * be visited; any other source is copied into a new String. Either way the returned text
         * replaces what was typed, e.g. pasting "ab1 c" yields "ab c".
         */
        @Override
        public final CharSequence filter(CharSequence s,
            int start, int end,
            Spanned dest, int dstart, int dend)
        {
            if (s instanceof SpannableStringBuilder) {
                final SpannableStringBuilder spannable= (SpannableStringBuilder)s;
                for (int x= end-1; x >= start; --x) {
                    char c= s.charAt(x);
                    if (!Character.isLetter(c) && !Character.isSpaceChar(c)) {
                        spannable.delete(x, x+1);
                    }
                }
            } else {
                final StringBuilder b= new StringBuilder();
                for (int x= 0; x < end; ++x) {
                    char c= s.charAt(x);
                    if (Character.isLetter(c) || Character.isSpaceChar(c)) b.append(c);
                }
                s= b.toString();
            }
            return s;
        }
    }
    
    /**
     * Returns the paired group's word at the same index as the row; updateCurrentGroup sizes the
     * dictionary to at least the paired group's length so both lists share indexes.
     */
    @Override
    public final String getLabel(final int idx) {
        return (currentGroup != null) ? currentGroup.getWord(idx) : null;
    }

    /**
     * When code is the system language, the paired group is the first other language met while
     * iterating the session's word map; otherwise it is the system language's list. Example:
     * system "sv" with lists sv and en, so editing sv pairs with en and editing en pairs with sv.
     * With only one language the pair is null and the dictionary's own size is passed on.
     */
    private void updateCurrentGroup(final PuzzleSettings session2,
        final String code) {

        WordList pairedGroup= null;
        
        if (code.equals(session2.systemLang)) {
            final String systemLang= session2.systemLang;
            for (String lang : session2.words.keySet()) {
                if (!lang.equals(systemLang)) {
                    pairedGroup= session2.getWords(lang);
                    break;
                }
            }
        } else {
            pairedGroup= session2.getWords(session2.systemLang);
        }
        
      	currentGroup= pairedGroup;

        // currentGroup must be set before this line because pairedSize reads it. Example: paired
        // 10 words and dictionary 7 gives ensureSize(10); paired 4 and dictionary 7 gives
        // ensureSize(7).
        int pairedSize= ((currentGroup != null) ? currentGroup.size() : 0);
      	dictionary= session2.getWords(code);
        dictionary.ensureSize(Math.max(pairedSize, dictionary.size()));
    }
    
    @Override
    protected void onActivityResult(final int requestCode,
        final int resultCode, final Intent resultIntent) {
        
        GameApp application= (GameApp)getApplication();
        
        // Request 0 with result code 1 carries the newly chosen language in the
        // "se.drarefen.alfagrid.lang" extra.
        if (requestCode == 0 && resultCode == 1) {
        	String lang= resultIntent.getExtras().getString("se.drarefen.alfagrid.lang");
        	// Only a real change does work; choosing the same language again leaves the list and
        	// the selection untouched.
        	if (!lang.equals(application.appLanguage)) {
                // A dictionary without any text is cleared before it is swapped out for the new
                // language's list.
                if (!this.dictionary.hasText()) {
                    this.dictionary.clear();
                }

                final PuzzleSettings session2= application.session2;
                
                // Reassigns dictionary and currentGroup, so the adapter below is refilled from the
                // new language's words.
                updateCurrentGroup(session2, lang);
                application.appLanguage= lang;
            	
                this.wordAdapter.setItems(new ArrayList<LabeledFlag>(
                    this.dictionary.words));
            	this.wordAdapter.notifyDataSetChanged();
            	// A row selected in the old language's list is dropped; the screen returns to add mode.
            	this.selectedIndex= -1;
            	toggleButtons(true);
            	
            	// Asks for the options menu to be rebuilt after the language change.
            	CompatReflect.invalidateMenu(DefineWordsActivity.this);
        	}
        }
    }
    
    @Override
    public void onBackPressed() {
        // Same cleanup as on a language change: a dictionary with no text is cleared before the
        // lists are written out.
        if (!this.dictionary.hasText()) {
            this.dictionary.clear();
        }

        Intent res= new Intent();
        GameApp app= (GameApp)getApplication();
        
        // The result carries the session's word lists plus the language extras; setResult must
        // come before super.onBackPressed, which finishes the activity.
        app.session2.writeWordListsToIntent(res);
        app.putLanguageExtras(res);
        
        setResult(Activity.RESULT_OK, res);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        int id= v.getId();
        // The image view opens a gallery picker as request 1, or shows a toast when no installed
        // app can handle the pick.
        if (id == R.id.imageView1) {
            Intent images= new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            
            if (images.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(images, 1);
            } else {
                Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
            }
            
            return;
        }
        
        String word= wordInput.getText().toString();
        boolean learned= learnedCheckBox.isChecked();
        
        if (id == R.id.addButton) {
        	// Add only acts in add mode with non-empty text; findOrAdd may hand back an existing
        	// entry, and a null result leaves the screen unchanged.
        	if (selectedIndex < 0 && word.length() > 0) {
            	LabeledFlag entry= dictionary.findOrAdd(word);
            	if (entry != null) {
                	entry.setFlag(learned);
                	
                	wordAdapter.addItem(entry);
                	wordAdapter.notifyDataSetChanged();
                	
                	wordInput.setText("");
                	
                	// in case it already existed
                	learnedCheckBox.setChecked(entry.getFlag());
            	}
        	}
            return;
        }
        
        // Any other id is the apply button, visible only in apply mode, so selectedIndex holds the
        // row chosen in onItemClick. The adapter's entry is changed in place, then the editor is
        // reset to add mode.
        LabeledFlag wordAt= (LabeledFlag)wordAdapter.getItem(this.selectedIndex);
        wordAt.setLabel(word);
        wordAt.setFlag(learned);
        
        this.wordInput.setText("");
        this.selectedIndex= -1;
        this.learnedCheckBox.setChecked(false);
        this.toggleButtons(true);

    	wordAdapter.notifyDataSetChanged();
        return;
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        ContextMenu.ContextMenuInfo menuInfo= item.getMenuInfo();
        int position= ((AdapterView.AdapterContextMenuInfo)menuInfo).position;

        // The adapter entry is removed first; its index in the dictionary is then looked up and
        // that word is removed from the session.
        if (item.getItemId() == R.id.menuitem_remove) {
            LabeledFlag removed= this.wordAdapter.removeItem(position);
            if (removed != null) {
                GameApp app= (GameApp)getApplication();
                PuzzleSettings session2= app.session2;

                session2.removeWordAt(this.dictionary.indexOf(removed));

	        	this.wordAdapter.notifyDataSetChanged();
                
            	// Rows after the removed one shift position, so any selection is dropped and the
            	// screen returns to add mode.
            	this.selectedIndex= -1;
            	toggleButtons(true);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle sis) {
        super.onCreate(sis);
        
        setContentView(R.layout.define_words_activity);
        
        this.imagePicker= (ImageView)findViewById(R.id.imageView1);
        this.wordInput= (EditText)findViewById(R.id.editText1);
    	
    	// setText also passes through the filter, so restored text below is cleaned the same way
    	// as typed text.
    	wordInput.setFilters(new InputFilter[] { this.letterFilter });
    	
        this.learnedCheckBox= (CheckBox)findViewById(R.id.checkBox1);
        this.addButton= (Button)findViewById(R.id.addButton);
        this.applyButton= (Button)findViewById(R.id.applyButton);
        
        this.wordList= (ListView)findViewById(android.R.id.list);
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(wordList);
        
        this.wordList.setOnItemClickListener(this);
        
        imagePicker.setOnClickListener(this);
        
        final GameApp application = (GameApp)getApplication();
        // After recreation the editor text, the checkbox and the session are restored from the
        // keys written in onSaveInstanceState.
        if (sis != null) {
            wordInput.setText(sis.getString("se.drarefen.edit_word"));
            
            learnedCheckBox.setChecked(sis.getBoolean("se.drarefen.is_checked"));
            
            application.resumeSession(sis);
        }

        // Must run after the session is resumed, since it reads the session's word lists, and
        // before the adapter is built from dictionary.
        updateCurrentGroup(application.session2, application.appLanguage);

        // The adapter gets its own list copy of the dictionary's words, and this activity serves
        // as its label provider.
        this.wordAdapter= new CheckableTextAdapter(this, this,
            new ArrayList<LabeledFlag>(dictionary.words));
        
        this.wordList.setAdapter(wordAdapter);
        addButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
        final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        
        super.onCreateContextMenu(menu, view, menuInfo);
        
        getMenuInflater().inflate(R.menu.define_words_activity_context, menu);
    }
    
    @Override
    public void onDestroy() {
        // Detaches listeners and the adapter and drops view and list references before the base
        // teardown.
        this.imagePicker.setOnClickListener(null);
        this.imagePicker= null;
        if (this.wordInput != null) {
            this.wordInput= null;
        }
        this.learnedCheckBox= null;
        addButton.setOnClickListener(null);
        addButton= null;
        this.applyButton.setOnClickListener(null);
        this.applyButton= null;
        wordAdapter.notifyDataSetInvalidated();
        wordAdapter= null;
        this.wordList.setAdapter(null);
        unregisterForContextMenu(wordList);
        wordList.setOnItemClickListener(null);
        wordList= null;
        dictionary= null;
        super.onDestroy();
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, final View v,
        final int position, final long id) {
        // Loads the row into the editor and switches to apply mode; the next apply click writes to
        // this position.
        LabeledFlag item= (LabeledFlag)this.wordAdapter.getItem(position);
        this.wordInput.setText(item.getLabel());
        this.learnedCheckBox.setChecked(item.flag);
        this.selectedIndex= position;
        this.toggleButtons(false);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outBundle) {
        GameApp app= (GameApp)getApplication();
        outBundle.putString("se.drarefen.edit_word",
            this.wordInput.getText().toString());
        outBundle.putBoolean("se.drarefen.is_checked",
            this.learnedCheckBox.isChecked());
        // stopSession stores the session in the bundle; onCreate brings it back with
        // resumeSession.
        app.stopSession(outBundle);
        super.onSaveInstanceState(outBundle);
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
     * true shows add and hides apply, false the reverse; INVISIBLE keeps each button's layout
     * space, so swapping them does not move other views.
     */
    private void toggleButtons(boolean add) {
        if (add) {
            addButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.INVISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        }
    }
    
}
