/*
 * Lists the game groups from the app's DownloadManager whose isHidden() is true and lets the user
 * pick, edit, delete or create one. A pick loads the group into the session's word store and
 * returns it with the word store and language extras. Edit (request 1) and add (request 2) open
 * DefineGameGroupActivity; its result is read back into the session word store, which is saved
 * into the matching game, and a new group gets a temporary zip file in the store directory before
 * it is added to the store and the list. Request 0 picks the app language, which the row labels
 * and the options menu follow. All of this works through the shared GameApp session2 and store.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.CodeBuilder;
import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.games.alfagrid.WordGameConfig;

public class SelectGameGroupActivity extends ListActivity {
    
    /**
     * Template for the language menu entry, filled in by onPrepareOptionsMenu.
     */
    protected String chosenLanguageLabel;
    protected ArrayAdapter<GroupItem> groupAdapter = null;
    
    /**
     * List row for one group; the ArrayAdapter shows whatever toString returns.
     */
    protected static final class GroupItem {
        /**
         * Held weakly; once the source is gone, toString yields an empty label.
         */
        protected final WeakReference<GroupLabelSource> labelSourceRef;
        protected final Game group;

        public GroupItem(final GroupLabelSource ls,
            final Game group) {
        
            this.labelSourceRef= new WeakReference<GroupLabelSource>(ls);
            this.group= group;
        }
        
        /**
         * Label order: the name in the chosen language, else in the default language, else the
         * group's first language code shown as its localized name followed by that language's
         * label in parentheses, as in "name (label)". The default language is tried only when the
         * chosen one gives null, while the first-code fallback also covers an empty name; an
         * unknown code gives "name ()" and an empty code set gives "".
         */
        @Override
        public final String toString() {
            final GroupLabelSource ls= this.labelSourceRef.get();
            String n= "";
            
            if (ls != null) {
                n= group.getNameOrNull(ls.getChosenLanguage());
                if (n == null) n= group.getNameOrNull(ls.getDefaultLanguage());

                if (n == null || n.length() == 0) {
                    //choose first available language
                    Set<String> codes= group.getLanguageCodes();
                    if (codes != null) {
                        Iterator<String> it= codes.iterator();
                        if (it.hasNext()) {
                            String code= it.next();
                            StringBuilder b= new StringBuilder();
                            b.append(group.localizedName(code));
                            b.append(" (");
                            int languageId= WordGameConfig.languageIdFor(code);
                            if (languageId >= 0) {
                                b.append(ls.getLabelFor(languageId));
                            }
                            b.append(')');
                            n= b.toString();
                        } else {
                            n= "";
                        }
                    }
                }
            }
            return n;
        }
	}
	
    /**
     * Supplies the languages and labels for GroupItem; the application object is passed in as the
     * source when rows are built.
     */
    public static interface GroupLabelSource {
        public String getDefaultLanguage();
        public String getChosenLanguage();
        public String getLabelFor(int labelIdx);
    }

    /**
     * Shows an error alert with the message, or an empty line if it is null, followed by the code
     * text on the next line.
     */
    private static void showErrorDialog(final Activity a,
        final String msg,
        final CodeBuilder code) {
        final AlertDialog.Builder alert= new AlertDialog.Builder(a);
        final StringBuilder b= new StringBuilder(msg != null ? msg : "");
        b.append('\n').append(code);
        
        alert
        .setTitle(a.getString(R.string.error))
        .setMessage(b.toString());
        
        alert.create().show();
    }
    
    /**
     * Context actions for a row; the menu item ids are the string resource ids added in
     * onCreateContextMenu. Always reports the item as handled.
     */
    private static boolean handleContextItem(
        final Activity parent,
        final ArrayAdapter<GroupItem> groupAdapter,
        final MenuItem item) {
        
        AdapterView.AdapterContextMenuInfo info=
            ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo());
        final int position= (int)info.position;

        int mi= item.getItemId();
        if (mi == R.string.edit) {
            final GroupItem gi= groupAdapter.getItem(position);
            
            final String groupId= gi.group.getId();

            GameApp application= (GameApp)parent.getApplication();
            DownloadManager dm= application.store;

            final Game game= dm.getGame(groupId);
            PuzzleSettings session2= application.session2;
            Intent i= new Intent(parent, DefineGameGroupActivity.class);
            
            // Only a group still in the store is loaded into the word store and named in the
            // extra; otherwise the editor opens without a group id.
            if (game != null) {
                session2.wordStore.loadFrom(game);
                i.putExtra("se.drarefen.editgamegroup", groupId);
            }
            
            // Request 1: the result is handled as an edit in onActivityResult.
            parent.startActivityForResult(i, 1);

        } else if (mi == R.string.delete) {
            final GroupItem rgi= groupAdapter.getItem(position);
            
            GameApp application= (GameApp)parent.getApplication();
            
            DownloadManager dm= application.store;
            
            try {
                // The row is removed only after the store removal succeeds, so a failure leaves
                // the list unchanged and shows an error.
                dm.removeGame(rgi.group);
                
                groupAdapter.remove(rgi);
            } catch (IOException e0) {
                CodeBuilder code= new CodeBuilder(11);
                showErrorDialog(parent, e0.getMessage(), code);
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode,
        final int resultCode, final Intent data) {
        GameApp applic= (GameApp)getApplication();
        PuzzleSettings session2= applic.session2;

        switch (requestCode) {
        case 0:
        	// Result code 1 carries the new language; notifyDataSetChanged makes rows rebuild
        	// their labels in that language and the menu is rebuilt to show it.
        	if (resultCode == 1) {
            	Bundle extras= data.getExtras();
            	String cl= extras.getString("se.drarefen.alfagrid.lang");
            	if (!cl.equals(applic.appLanguage)) {
            		applic.appLanguage= cl;

            		this.groupAdapter.notifyDataSetChanged();

            		CompatReflect.invalidateMenu(SelectGameGroupActivity.this);
            	}
        	}
        	break;
        case 1:
        case 2:
        	if (resultCode == Activity.RESULT_OK) {
            	Bundle extras= data.getExtras();
            	
            	if (extras != null) {
                    String groupId= extras.getString("se.drarefen.editgamegroup");
                    // The returned word store and languages replace the session's before anything
                    // is saved.
                    session2.readWordStore(extras, 2, null);
                    applic.restoreLanguages(extras);

                    DownloadManager dm= applic.store;
                    
                    Game game;
                    // Request 2 creates a group: a temporary ".zip" file in the store directory, a
                    // Game named after the file's base name, the word store saved into it, then
                    // the game added to the store.
                    if (requestCode == 2) {
                    //Create file
                    //Add to store
                        game= null;
                        try {
                            File tempFile= null;
                            tempFile= File.createTempFile("ggg", ".zip", dm.getDirectory());
                            
                            game=
                            new Game(PuzzleSettings.baseName(tempFile),
                                null, tempFile.getName(), false,
                                12, -1, null);

                            session2.wordStore.groupId= game.getId();
                            session2.wordStore.saveTo(game);
                            
                            try {
                                // If adding to the store fails, the file is deleted and game
                                // becomes null, so nothing below runs.
                                dm.addGame(game);
                            } catch (IOException e0) {
                                
                                tempFile.delete();
                                game= null;
                                
                                CodeBuilder code=
                                    new CodeBuilder(10);
                                showErrorDialog(this, e0.getMessage(), code);
                                
                            }
                        } catch (IOException e0) {
                            // A failure while creating the file also leaves game null.
                            CodeBuilder code=
                                new CodeBuilder(9);
                            showErrorDialog(this, e0.getMessage(), code);
                        }
                    } else {
                        game= dm.getGame(groupId);
                    }
                    
                    // The word store is saved into the game here for both new and edited groups;
                    // only an edited group, whose returned id is not null, is written back through
                    // saveGame.
                    if (game != null) {
                        session2.wordStore.groupId= game.getId();
                        session2.wordStore.saveTo(game);
                        // An edited group keeps its slot; its new names are written to the store.
                        if (groupId != null) {
                            try {
                                dm.saveGame(game);
                            } catch (IOException e0) {
                                showErrorDialog(this, e0.getMessage(), new CodeBuilder(10));
                            }
                        }
                        
                        // A new group becomes a list row and is then selected and checked by
                        // matching its id.
                        if (groupId == null) {
                            GroupItem item=
                                new GroupItem(applic, game);
                                
                            this.groupAdapter.add(item);
                        }
                        groupAdapter.notifyDataSetChanged();
                        
                        if (groupId == null) {
                            //highlight
                            int count= groupAdapter.getCount();
                            for (int i= 0; i < count; ++i) {
                                GroupItem item= groupAdapter.getItem(i);
                                if (item.group.getId().equals(game.getId())) {
                                    ListView lv= getListView();
                                    lv.setSelection(i);
                                    lv.setItemChecked(i, true);
                                    break;
                                }
                            }
                        }
                   }
                }
            }
        	break;
        }
    }
    
    @Override
    public void onBackPressed() {
        GameApp applic= (GameApp)getApplication();
        // Leaving without a pick still returns the session's word store and language extras.
        Intent res= new Intent();

        PuzzleSettings session2= applic.session2;
        session2.writeWordStoreToIntent(res);
        applic.putLanguageExtras(res);
        
        setResult(Activity.RESULT_OK, res);
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        getListView();
        return handleContextItem(this, this.groupAdapter, item);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        
        GameApp application= (GameApp)getApplication();
        DownloadManager dm= application.store;
        
        // Session state is restored before the list is built.
        application.restoreSession(bundle, 3);
        
        chosenLanguageLabel= getString(R.string.menu_chosen_language);
        
        int currentIdx= -1;
        Intent intent= getIntent();
        Bundle b= intent.getExtras();
        String groupId= null;
        if (b != null) {
            // Id of the group to preselect, if the caller passed one.
            groupId= b.getString("se.drarefen.gamegroup");
        }
        
        Set<String> ids= dm.games.keySet();
        int sz= ids.size();
        ArrayList<GroupItem> al= new ArrayList<GroupItem>(sz + 1);

	    // sz is reused as the index of the next row in the filtered list, so currentIdx matches
	    // the adapter position. Example: ids x (not hidden), y and z (hidden) with group "z" gives
	    // rows [y, z] and currentIdx 1.
	    sz= 0;
        for (String k : ids) {
            Game game= dm.getGame(k);
            if (game.isHidden()) {
                al.add(new GroupItem(application, game));
                if (currentIdx < 0 && groupId != null && groupId.equals(k)) {
                    currentIdx= sz;
                }
                ++sz;
            }
        }

        ListView lv= getListView();    
       
        this.groupAdapter= new ArrayAdapter<GroupItem>(this, android.R.layout.simple_list_item_single_choice, al);
            
        // Single choice mode lets setItemChecked mark the current group.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(groupAdapter);
        if (currentIdx >= 0) {
            lv.setSelection(currentIdx);
            lv.setItemChecked(currentIdx, true);
        }
        
        registerForContextMenu(lv);
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
        final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        
        int id= v.getId();
        if (id == android.R.id.list) {
            ArrayAdapter<GroupItem> groupAdapter= this.groupAdapter;
            final int position=
                (int)((AdapterView.AdapterContextMenuInfo)menuInfo).position;

            // Edit is always offered; delete only for a group with no variants. Using the string
            // ids as item ids ties these entries to handleContextItem.
            menu.add(0, R.string.edit, 0, R.string.edit);
            if (groupAdapter.getItem(position).group.hasNoVariants()) {
                menu.add(0, R.string.delete, 0, R.string.delete);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater mi= getMenuInflater();
        mi.inflate(R.menu.select_gamegroup_activity_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Invalidates and drops the adapter, then detaches it from the list and unregisters the
        // context menu.
        groupAdapter.notifyDataSetInvalidated();
        groupAdapter= null;
        
        ListView lv= getListView();
        lv.setAdapter(null);
        unregisterForContextMenu(lv);

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v,
        final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        
        GameApp applic= (GameApp)getApplication();
        
        PuzzleSettings session2= applic.session2;
        
        // Picking a row loads that group into the word store and returns its id with the word
        // store and language extras, then closes.
        GroupItem gi= (GroupItem)l.getItemAtPosition(position);
            
        Game wg= gi.group;
        session2.wordStore.loadFrom(wg);

        Intent res= new Intent();
        res.putExtra("se.drarefen.gamegroup", wg.getId());

        session2.writeWordStoreToIntent(res);
            
        applic.putLanguageExtras(res);

        setResult(RESULT_OK, res);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int i= item.getItemId();
        if (i == R.string.menu_chosen_language) {
            // Opens the language chooser with the current language; its result returns as request
            // 0.
            Intent intent=
                new Intent(this, ChooseLangActivity.class);
            
            GameApp application= (GameApp)getApplication();
            intent.putExtra("se.drarefen.alfagrid.lang", application.appLanguage);
        
        	startActivityForResult(intent, 0);
            
        } else if (i == R.id.menuitem_add) {
            // Opens an empty group editor as request 2, which onActivityResult treats as a new
            // group.
            startActivityForResult(new Intent(this, DefineGameGroupActivity.class), 2);
        }
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // The language entry is removed and added again each time the menu is prepared, with the
        // "s1" placeholder in its label replaced by the current language's name when the language
        // id is known.
        menu.removeItem(R.string.menu_chosen_language);
        StringBuilder b= new StringBuilder(chosenLanguageLabel);
        GameApp applic= (GameApp)getApplication();

        int languageId= WordGameConfig.languageIdFor(applic.appLanguage);
        DownloadBaseUtils.replaceWithString(b, "s1", (languageId >= 0) ? getString(languageId) : null);
        menu.add(0, R.string.menu_chosen_language, 0, b.toString());
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        GameApp applic= (GameApp)getApplication();
        PuzzleSettings session2= applic.session2;
        // Stores the session's word store so it survives recreation.
        session2.writeWordStoreBundle(bundle);
        
        super.onSaveInstanceState(bundle);
    }
}
