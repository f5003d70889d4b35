/*
 * Shows a puzzle design as a list of numbered rows (group, name, quest, art, grid size, color,
 * template, words, options, placement, completed art), each backed by an Item subclass that
 * renders its value and opens an editor activity. Every editor is started with
 * startActivityForResult and its own request code; onActivityResult reads the returned extras into
 * the shared PuzzleSettings held in the application as session2, re-validates it, and redraws the
 * list. Validation goes through checkState with the ItemRegistry as listener, which routes error
 * codes to the four checked rows so they can show error text. Pressing back writes every part of
 * the settings into the result intent only when validation passes or toggleChanged allows leaving;
 * otherwise it scrolls to the failing row.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.games.alfagrid.ShowImageActivity;
import se.drarefen.games.alfagrid.WordGameConfig;

public class GameDesignActivity extends ListActivity {
    /**
     * Cached from getListView in onCreate and nulled in onDestroy; onBackPressed uses it to scroll
     * to a row with an error.
     */
    protected ListView listView;
    /**
     * Adapter over the items list; callers run notifyDataSetChanged after every state change so
     * rows rebind from session2.
     */
    protected BaseAdapter adapter = null;
    /**
     * Rows in display order, built once in onCreate; positions here are the adapter positions and
     * the ones used when scrolling to an error.
     */
    protected ArrayList<Item> items = null;
    /**
     * Created after the rows exist and passed to every checkState call so validation results reach
     * the group, name, quest and words rows.
     */
    protected ItemRegistry registry = null;

    /**
     * Shows the text and makes the view visible, or hides it with GONE when the text is null. Only
     * the GONE and VISIBLE states are switched, so a view set to INVISIBLE is made visible again
     * only by this method if it was GONE.
     */
    public static boolean setTextOrHide(TextView view, String text) {
        if (text != null) {
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
            }
            view.setText(text);

            return false;
        } else {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }

            return false;
        }
    }

    /**
     * Builds the quest text from the task's type: 0 appends the language's own description, 1 a
     * fixed visualized text, 2 and 3 a shared template whose "s1" placeholder is replaced by the
     * name or the description. Any other type appends nothing, which leaves the builder unchanged.
     */
    final void appendDescription(StringBuilder builder, TaskData task, String language) {
        switch (task.type) {
        case 0: // Custom description
            builder.append(task.getDesc(language));
            break;

        case 1: // Visualized
            builder.append(getString(R.string.game_desc_visualized));
            break;

        case 2: { // Template with name
            builder.append(getString(R.string.game_desc_templ));
            String name = task.getName(language);
            // A missing name becomes an empty string, so the "s1" placeholder is removed rather
            // than filled with null.
            DownloadBaseUtils.replaceWithString(builder, "s1", name == null ? "" : name);
            break;
        }

        case 3: // Template with description
            builder.append(getString(R.string.game_desc_templ));
            DownloadBaseUtils.replaceWithString(builder, "s1", task.getDesc(language));
            break;

        default:
            break;
        }
    }

    /**
     * Each request code matches one editor started by an Item's openEditor, or code 0, which
     * onOptionsItemSelected sends itself. Most branches read the extras into session2, restore
     * languages, rerun checkState so row errors are refreshed, then redraw the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Do something with the result according to request code
        GameApp app = (GameApp)getApplication();
        PuzzleSettings state = app.session2;

        switch (requestCode) {
        case 0: // Change language
            // Code 0 checks for result code 1, not RESULT_OK, because that is the value
            // onOptionsItemSelected passes when a language menu item is chosen.
            if (resultCode == 1) {
                String newLang = data.getExtras().getString("se.drarefen.alfagrid.lang");
                // Nothing is redone when the chosen language equals the current one.
                if (!newLang.equals(app.appLanguage)) {
                    app.appLanguage = newLang;
                    // Change flags are cleared before re-validating in the new language, and the
                    // options menu is invalidated so onPrepareOptionsMenu rebuilds the language
                    // items.
                    state.clearChanged();
                    state.checkState(app.store, registry, true, app.appLanguage);
                    adapter.notifyDataSetChanged();
                    CompatReflect.invalidateMenu(this);
                }
            }
            break;

        case 2: // Pick main grid design
            if (resultCode == RESULT_OK) {
                // Reload grid
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The grid sheet and languages are read before checkState so validation runs
                    // against the newly picked design.
                    state.readGridSheet(extras, null);
                    app.restoreLanguages(extras);
                    state.checkState(app.store, registry, true, app.appLanguage);
                    adapter.notifyDataSetChanged();
                }
            }
            break;

        // Name, quest and group editors all return the word store; the inner switch turns the
        // request code into the change kind passed to readWordStore, so for example request 7 from
        // the name row yields change 1 and request 8 from the group row yields change 2.
        case 7: // Change name
        case 1: // Change word store
        case 8: // Change puzzle group
            if (resultCode == RESULT_OK) {
                // Reload word sources
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int change = 0;

                    switch (requestCode) {
                    case 1:
                        change = 3;
                        break;

                    case 7:
                        change = 1;
                        break;

                    case 8:
                        change = 2;
                        break;
                    }

                    // Reads the word store first, then languages, then validates, so the name,
                    // quest and group rows show errors for the returned data.
                    state.readWordStore(extras, change, null);
                    app.restoreLanguages(extras);
                    state.checkState(app.store, registry, true, app.appLanguage);
                    adapter.notifyDataSetChanged();
                }
            }
            break;

        case 6: // Design words
            if (resultCode == RESULT_OK) {
                // Reload words
                Bundle extras = data.getExtras();
                if (extras != null) {
                    state.readWordLists(extras, null);
                    app.restoreLanguages(extras);
                    state.checkState(app.store, registry, true, app.appLanguage);
                    adapter.notifyDataSetChanged();
                }
            }
            break;

         // Options are copied into session2 only when the flags or the revealed letter count
         // differ, so an unchanged result avoids a redraw; no re-validation is done here.
         case 10: // Options
             if (resultCode == RESULT_OK) {
                 // Read options
                 Bundle extras = data.getExtras();
                 int newFlags = extras.getInt("se.drarefen.options_flags");
                 int newRevealed = extras.getInt("se.drarefen.options_lettercount");

                 if ((newFlags != state.optionFlags) || (newRevealed != state.revealedLetters)) {
                     state.optionFlags = newFlags;
                     state.revealedLetters = newRevealed;
                     adapter.notifyDataSetChanged();
                 }
            }
            break;

        // The chosen color is stored and the list redrawn only when it differs from the current
        // one.
        case 9: // Colors dialog
            if (resultCode == RESULT_OK) {
                int color = data.getExtras().getInt("se.drarefen.color");
                if (color != state.selectColor) {
                    state.selectColor = color;
                    adapter.notifyDataSetChanged();
                }
            }
            break;

        case 3: // Pick columns
            if (resultCode == RESULT_OK) {
                // Reload columns
                state.columns = data.getIntExtra("se.drarefen.number", state.columns);
                state.checkState(app.store, registry, true, app.appLanguage);
                adapter.notifyDataSetChanged();
            }
            break;

        case 4: // Pick rows
            if (resultCode == RESULT_OK) {
                // Reload rows
                state.rows = data.getIntExtra("se.drarefen.number", state.rows);
                state.checkState(app.store, registry, true, app.appLanguage);
                adapter.notifyDataSetChanged();
            }
            break;

        case 5: // Pick template design
            if (resultCode == RESULT_OK) {
                // Get template
                state.template = data.getStringExtra("property_template");
                state.templateWidth = state.columns;

                state.checkState(app.store, registry, true, app.appLanguage);
                adapter.notifyDataSetChanged();
            }
            break;

        // Placement results restore languages and random seeds only; nothing is re-validated or
        // redrawn here.
        case 11: // Placement
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    app.restoreLanguages(extras);
                    state.readRandomSeeds(extras, null);
                }
            }
            break;

        case 12: // Pick completed design
            if (resultCode == RESULT_OK) {
                // Reload grid
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The completed art comes back as the mark sheet, handled like the main grid
                    // sheet but in readMarkSheet.
                    state.readMarkSheet(extras, null);
                    app.restoreLanguages(extras);
                    state.checkState(app.store, registry, true, app.appLanguage);
                    adapter.notifyDataSetChanged();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Validates with the reporting flag set to false; a zero result means no errors. When errors
     * remain, toggleChanged decides whether the screen may close anyway, and the press_back_again
     * toast tells the user to press back again.
     */
    @Override
    public void onBackPressed() {
        // Prepare data intent
        Intent result = new Intent();

        GameApp app = (GameApp)getApplication();
        PuzzleSettings state = app.session2;
        int errorItemId = state.checkState(app.store, registry, false, app.appLanguage);

        if ((errorItemId == 0) || state.toggleChanged()) {
            // Signal success
            state.writeLangToIntent(result);
            state.writeSettingsToIntent(result);
            state.writeGridSheetToIntent(result);
            state.writeWordStoreToIntent(result);
            state.writeWordListsToIntent(result);
            state.writeOptions(result);
            state.writeRandomSeeds(result);
            state.writeMarkSheetToIntent(result);

            setResult(RESULT_OK, result);

            super.onBackPressed();
        } else {
            // Redraw errors
            adapter.notifyDataSetChanged();

            // Scroll to the displayed error
            int errorItemIndex = items.indexOf(registry.itemAt(errorItemId));

            if (errorItemIndex >= 0) {
                listView.smoothScrollToPosition(errorItemIndex);
            }

            // Signal error
            Toast notify = Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_LONG);

            notify.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gamedesign);

        GameApp app = (GameApp)getApplication();

        // Application state must be set up, or restored from the saved bundle, before session2 is
        // read below.
        app.initialize(this, savedInstanceState);

        // Check for incoming intent
        Intent intent = getIntent();

        Bundle arguments = intent.getExtras();
        String extIdGroup = null, extIdName = null;

        if (arguments != null) {
            extIdGroup = arguments.getString("se.drarefen.gamegroup");
            extIdName = arguments.getString("se.drarefen.gamename");

            // An incoming group id means an existing design is being edited, so the title changes
            // and the group row is left out below.
            if (extIdGroup != null) {
                setTitle(R.string.edit);
            }

            // Check for recreated view
            if (savedInstanceState == null) {
                // Loading from the archive only on a fresh start keeps the state restored by
                // app.initialize when the activity is recreated.
                app.session2 = app.session2.fromArchiveIfNew(app.store, extIdGroup, extIdName);
            }
        }

        // Build tasks
        items = new ArrayList<Item>(12);
        // Row numbers start at 1 and count only the rows added, so without the group row the name
        // row is shown as "1" and the last row as "11" instead of "12".
        int idx = 1;
        GroupItem groupTask = null;

        if (extIdGroup == null) {
            groupTask = new GroupItem(this, String.valueOf(idx++));
            items.add(groupTask);
        }

        NameItem namesTask = new NameItem(this, String.valueOf(idx++));
        items.add(namesTask);

        QuestItem questTask = new QuestItem(this, String.valueOf(idx++));
        items.add(questTask);

        items.add(new ArtItem(this, String.valueOf(idx++), false));

        items.add(new ColumnsItem(this, String.valueOf(idx++)));
        items.add(new RowsItem(this, String.valueOf(idx++)));
        items.add(new ColorItem(this, String.valueOf(idx++)));
        items.add(new TemplateItem(this, String.valueOf(idx++)));

        DesignWordsItem wordsTask = new DesignWordsItem(this, String.valueOf(idx++));
        items.add(wordsTask);

        items.add(new OptionsItem(this, String.valueOf(idx++)));
        items.add(new PlacementItem(this, String.valueOf(idx++)));
        // The second ArtItem, with completed set to true, is the optional completed art row and
        // comes last.
        items.add(new ArtItem(this, String.valueOf(idx++), true));

        adapter = new ItemAdapter(this);
        setListAdapter(adapter);

        listView = getListView();
        // Rows hold only TextViews, so the list handles clicks and focus itself and
        // onListItemClick fires.
        listView.setItemsCanFocus(false);

        // groupTask is null when editing an existing group; the registry checks for null before
        // using any slot.
        registry = new ItemRegistry(groupTask, namesTask, questTask, wordsTask);

        // Clear change flags
        app.session2.clearChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.gamedesignactivity, menu);

        return true;
    }

    /**
     * Invalidates and detaches the adapter and drops the list view before the activity is torn
     * down.
     */
    @Override
    public void onDestroy() {
        // Clean up the adapter
        adapter.notifyDataSetInvalidated();
        adapter = null;
        listView.setAdapter(null);
        listView = null;

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions match the items list, so the clicked object is always an Item; its onClick
        // opens that row's editor.
        Item item = (Item)l.getItemAtPosition(position);
        item.onClick();
    }

    /**
     * Handles help and language items and returns true in every case, including when help cannot
     * be shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        GameApp app = (GameApp)getApplication();

        if (id == R.id.menuitem_help) {
            Intent helpIntent = new Intent(Intent.ACTION_VIEW, GameApp.getHelpUri(-1));

            // Verify that the intent will resolve to an activity
            if (helpIntent.resolveActivity(getPackageManager()) != null) {
                // Run the help activity
                try {
                    startActivity(helpIntent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    // Ignore failed launch
                }
            }

            // No viewer found
            Toast notify = Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG);
            notify.show();
        } else {
            // Any other item is passed to the language menu helper; a non-null result is a new
            // language code.
            String newLang = LanguageMenuActivity.handleLanguageItem(this, id, app.appLanguage);

            if (newLang != null) {
                Intent dataIntent = new Intent();

                dataIntent.putExtra("se.drarefen.alfagrid.lang", newLang);

                // Reuses the language branch of onActivityResult with request code 0 and result
                // code 1, under the same extra key an editor would return.
                onActivityResult(0, 1, dataIntent);
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the language items from the application state each time the menu is shown,
        // which picks up a language change after invalidateMenu.
        LanguageMenuActivity.updateLanguageMenu(this, (GameApp)getApplication(), menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState
        GameApp app = (GameApp)getApplication();
        // Application state, including session2, is written into the bundle before the framework
        // saves its own state.
        app.saveState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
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
     * Presents items to the ListView; item ids are just positions, and each row's content comes
     * from that Item's bind.
     */
    protected final class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public ItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view holder pattern: new rows are inflated and their four TextViews cached in
         * the tag, recycled rows reuse the cached views.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.gamedesignitem, parent, false);

                TextView valueView = (TextView)convertView.findViewById(R.id.textViewValue);

                holder = new ViewHolder(
                    (TextView)convertView.findViewById(R.id.textViewIndex),
                    (TextView)convertView.findViewById(R.id.textViewTitle),
                    valueView,
                    (TextView)convertView.findViewById(R.id.textViewError)
                );

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
                // Reset color
                holder.valueView.setBackgroundColor(Color.TRANSPARENT);
            }

            Item item = items.get(position);
            item.bind(holder);

            return convertView;
        }
    }

    /**
     * Caches the index, title, value and error text views of one row so getView does not look them
     * up on every bind.
     */
    protected static final class ViewHolder {
        public final TextView indexView;
        public final TextView titleView;
        public final TextView valueView;
        public final TextView errorView;

        public ViewHolder(TextView indexView, TextView titleView, TextView valueView, TextView errorView) {
            this.indexView = indexView;
            this.titleView = titleView;
            this.valueView = valueView;
            this.errorView = errorView;
        }
    }

    /**
     * Base of all rows: holds the resolved title, the row number text and the current error text,
     * and reaches the activity only through a weak reference. Subclasses supply bindView and
     * openEditor and may override checkError and isOptional.
     */
    protected abstract static class Item {
        /**
         * A WeakReference does not keep the activity reachable; bind, onClick and applyResult skip
         * their work once it has been collected.
         */
        protected final WeakReference<GameDesignActivity> activityRef;
        protected final String title;
        protected final int titleRes;
        /**
         * Null means no error. It is set by checkError and cleared by applyResult with code 0;
         * ItemRegistry.isEnabled reports whether it is set.
         */
        protected String error;
        protected final String indexText;

        public Item(GameDesignActivity activity, int title, String indexText) {
            this.activityRef = new WeakReference<GameDesignActivity>(activity);
            this.title = activity.getString(title);
            this.titleRes = title;
            this.error = null;
            this.indexText = indexText;
        }

        /**
         * Appends a space and the display name of the language when the code maps to a known
         * language id; a null or unknown language appends nothing.
         */
        static void appendLabel(GameDesignActivity self, StringBuilder msg, String lang) {
            if (lang != null) {
                int languageId = WordGameConfig.languageIdFor(lang);

                if (languageId >= 0) {
                    msg.append(' ');
                    msg.append(self.getString(languageId));
                }
            }
        }

        /**
         * Replaces the named placeholder with the language's display name; for an unknown language
         * the placeholder stays in the message.
         */
        static void appendNamedLabel(GameDesignActivity self, StringBuilder msg, String name, String lang) {
            int languageId = WordGameConfig.languageIdFor(lang);

            if (languageId >= 0) {
                DownloadBaseUtils.replaceWithString(msg, name, self.getString(languageId));
            }
        }

        public void checkError(GameDesignActivity context, int errorCode, String language) {
            // Default is no error check here
        }

        /**
         * Code 0 clears the error; any other code asks checkError to build the message. The base
         * checkError does nothing, so rows that don't override it keep their previous error.
         */
        public final void applyResult(int errorCode, String language) {
            if (errorCode == 0) {
                error = null;
            } else {
                GameDesignActivity self = activityRef.get();

                if (self != null) {
                    checkError(self, errorCode, language);
                }
            }
        }

        public abstract void bindView(ViewHolder viewHolder, GameDesignActivity context);

        /**
         * Sets the index and title, then lets the subclass fill the value and shows the error text
         * or hides the error view.
         */
        public final void bind(ViewHolder viewHolder) {
            if (viewHolder.indexView != null) {
                // Mark the index of required items
                if (isOptional()) {
                    viewHolder.indexView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // Required rows (isOptional false) get an opaque green index background;
                    // optional rows stay transparent.
                    viewHolder.indexView.setBackgroundColor(0xff00ff00);
                }

                viewHolder.indexView.setText(indexText);
            }

            viewHolder.titleView.setText(title);

            GameDesignActivity self = activityRef.get();
            if (self != null) {
                bindView(viewHolder, self);
                // Runs after bindView so the error view reflects the error set by the latest
                // checkState.
                setTextOrHide(viewHolder.errorView, error);
            }
        }

        public boolean isOptional() {
            return true;
        }

        public final void onClick() {
            GameDesignActivity self = activityRef.get();

            if (self != null) {
                openEditor(self);
            }
        }

        public abstract void openEditor(GameDesignActivity context);
    }

    /**
     * Row for the game group the design belongs to; it is required, is validated for a missing
     * value, and its editor returns with request code 8.
     */
    protected final static class GroupItem extends Item {
        public GroupItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.gamegroup, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;
            TaskData groupData = state.wordStore;
            String groupName = groupData.getGroup(app.appLanguage);

            // Protect against empty text
            if (groupName == null) {
                // A single space keeps the value line from collapsing to zero height when no group
                // name exists.
                groupName = " ";
            }

            viewHolder.valueView.setText(groupName);
        }

        @Override
        public final void checkError(GameDesignActivity context, int errorCode, String language) {
            // Only code 1 builds a message, for example "s1" in the template replaced by the
            // title, then a space and the language name appended.
            StringBuilder msg = new StringBuilder();

            switch (errorCode) {
            case 1: // Needs a value
                msg.append(context.getString(R.string.s1_needs_to_be_filled));
                DownloadBaseUtils.replaceWithString(msg, "s1", title);
                appendLabel(context, msg, language);
                error = msg.toString();
                break;
            }
        }

        @Override
        public final boolean isOptional() {
            return false;
        }

        /**
         * Picks the group editor: when some known game is hidden and the current group is not
         * missing its name, the select screen is shown; otherwise the define screen is used.
         */
        @Override
        public final void openEditor(GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            DownloadManager manager = app.store;
            PuzzleSettings state = app.session2;
            TaskData groupData = state.wordStore;
            String extIdGroup = groupData.groupId;
            Game game = null;
            boolean nameOnly = false;
            Intent intent;

            // Fetch the incoming group, if any
            if (extIdGroup != null) {
                game = manager.games.get(extIdGroup);

                if (game != null) {
                    String existingGroup = game.getNameOrNull(app.appLanguage);
                    // nameOnly is true when the existing group has no name, or an empty one, in
                    // the app language, which sends the user to the define screen to supply it.
                    nameOnly = (existingGroup == null) || (existingGroup.length() == 0);
                }
            }

            boolean haveHidden = false;

            for (Game check : manager.games.values()) {
                if (check.isHidden()) {
                    haveHidden = true;
                    break;
                }
            }

            if (haveHidden && !nameOnly) {
                intent = new Intent(context, SelectGameGroupActivity.class);

                if (extIdGroup != null) {
                    intent.putExtra("se.drarefen.gamegroup", extIdGroup);
                }
            } else {
                intent = new Intent(context, DefineGameGroupActivity.class);

                if (extIdGroup != null) {
                    if (game != null) {
                        // Copies the existing group's data into the word store first, so the
                        // define screen starts from the stored values.
                        groupData.loadFrom(game);
                    }

                    intent.putExtra("se.drarefen.editgamegroup", extIdGroup);
                }
            }

            context.startActivityForResult(intent, 8);
        }
    }

    /**
     * Required row for the game name; its editor returns the word store under request code 7.
     */
    protected final static class NameItem extends Item {
        public NameItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.name, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;
            TaskData groupData = state.wordStore;
            String gameName = groupData.getName(app.appLanguage);

            // Protect against empty text
            if (gameName == null) {
                gameName = " ";
            }

            viewHolder.valueView.setText(gameName);
        }

        @Override
        public final void checkError(GameDesignActivity context, int errorCode, String language) {
            // Code 1 means missing, code 2 means the name is not unique within the package, and
            // code 3 means the word list is missing in that language; other codes leave the error
            // unchanged.
            StringBuilder msg = new StringBuilder();

            switch (errorCode) {
            case 1: // Needs a value
                msg.append(context.getString(R.string.s1_needs_to_be_filled));
                DownloadBaseUtils.replaceWithString(msg, "s1", title);
                appendLabel(context, msg, language);
                error = msg.toString();
                break;

            case 2: // Must be unique within the package
                msg.append(context.getString(R.string.s1_needs_to_be_unique_within_package));
                DownloadBaseUtils.replaceWithString(msg, "s1", title);
                appendLabel(context, msg, language);
                error = msg.toString();
                break;

            case 3: // Needs the word list in the same language
                // Fills "s1provided" with the words row title and "s2lang" with the language name,
                // pointing the user to the words row.
                msg.append(context.getString(R.string.s1provided_set_in_s2lang));
                DownloadBaseUtils.replaceWithString(msg, "s1provided", context.getString(R.string.design_words));
                appendNamedLabel(context, msg, "s2lang", language);
                error = msg.toString();
                break;
            }
        }

        @Override
        public final boolean isOptional() {
            return false;
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, DefineGameNameActivity.class);

            context.startActivityForResult(intent, 7);
        }
    }

    /**
     * Required row for the quest; the value is the text built by appendDescription in the system
     * language.
     */
    protected final static class QuestItem extends Item {
        public QuestItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.quest, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            StringBuilder msg = new StringBuilder();
            // Uses systemLanguage rather than appLanguage, so the quest preview follows the device
            // language.
            context.appendDescription(msg, app.session2.wordStore, app.systemLanguage);
            viewHolder.valueView.setText(msg.toString());
        }

        @Override
        public final void checkError(GameDesignActivity context, int errorCode, String language) {
            StringBuilder msg = new StringBuilder();

            switch (errorCode) {
            case 1: // Needs a value
                msg.append(context.getString(R.string.s1_needs_to_be_filled));
                DownloadBaseUtils.replaceWithString(msg, "s1", title);
                appendLabel(context, msg, language);
                error = msg.toString();
                break;
            }
        }

        @Override
        public final boolean isOptional() {
            return false;
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, DefineTaskActivity.class);

            // Request code 1 makes onActivityResult read the word store with change kind 3.
            context.startActivityForResult(intent, 1);
        }
    }

    /**
     * One class serves two rows: completed false is the required grid art, edited with request
     * code 2; completed true is the optional completed art, edited with request code 12 and the
     * intent_for_result extra.
     */
    protected final static class ArtItem extends Item {
        protected final boolean completed;

        public ArtItem(GameDesignActivity activity, String indexText, boolean completed) {
            super(activity, completed ? R.string.completed_art : R.string.header_art_info, indexText);

            this.completed = completed;
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            ArtDefinition artSheet;

            if (completed) {
                artSheet = app.session2.markSheet;
            } else {
                artSheet = app.session2.gridSheet;
            }

            String artName = artSheet.getName(app.appLanguage);
            String artAuthor = artSheet.getArtistName(app.appLanguage);
            String artSearch;

            // A missing or empty art name shows an empty value; otherwise the text is built from
            // the flash label, the art name and the artist.
            if ((artName == null) || (artName.length() == 0)) {
                artSearch = "";
            } else {
                artSearch = ShowImageActivity.buildArtSearchText(context.getString(R.string.art_flash), artName, artAuthor);
            }

            viewHolder.valueView.setText(artSearch);
        }

        @Override
        public final boolean isOptional() {
            return this.completed;
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, DefineArtActivity.class);

            if (completed) {
                intent.putExtra("intent_for_result", true);
                context.startActivityForResult(intent, 12);
            } else {
                context.startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Row for the grid column count; the chooser is given the current value and a range of 10 to
     * 40, and the result comes back under request code 3.
     */
    protected final static class ColumnsItem extends Item {
        public ColumnsItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.design_columns, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;
            viewHolder.valueView.setText(String.valueOf(state.getColumns()));
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;

            Intent intent = new Intent(context, ChooseNumberActivity.class);
            intent.putExtra("se.drarefen.title", title);
            intent.putExtra("se.drarefen.number", state.getColumns());
            intent.putExtra("se.drarefen.number_min", 10);
            intent.putExtra("se.drarefen.number_max", 40);

            context.startActivityForResult(intent, 3);
        }
    }

    /**
     * Row for the grid row count, using the same chooser and 10 to 40 range as columns, with
     * request code 4.
     */
    protected final static class RowsItem extends Item {
        public RowsItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.design_rows, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;
            viewHolder.valueView.setText(String.valueOf(state.getRows()));
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;

            Intent intent = new Intent(context, ChooseNumberActivity.class);

            intent.putExtra("se.drarefen.title", title);
            intent.putExtra("se.drarefen.number", state.getRows());
            intent.putExtra("se.drarefen.number_min", 10);
            intent.putExtra("se.drarefen.number_max", 40);

            context.startActivityForResult(intent, 4);
        }
    }

    /**
     * Row that shows the selected mark color as the value background; the chooser returns under
     * request code 9.
     */
    protected final static class ColorItem extends Item {
        public ColorItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.color, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            // Erase any old text before setting the background color
            viewHolder.valueView.setText(" ");
            viewHolder.valueView.setBackgroundColor(app.session2.selectColor);
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;

            Intent intent = new Intent(context, ChooseColorActivity.class);
            intent.putExtra("se.drarefen.color", state.selectColor);

            context.startActivityForResult(intent, 9);
        }
    }

    /**
     * Row for the placement template; it shows a fixed star marker when a template exists and a
     * blank otherwise.
     */
    protected final static class TemplateItem extends Item {
        public TemplateItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.design_template, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;

            if (state.getTemplate() != null) {
                viewHolder.valueView.setText("* * * *");
            } else {
                viewHolder.valueView.setText(" ");
            }
        }

        /**
         * Gives the template designer the grid size, the background image when one exists, the
         * current template with its stored width, and the mark color; the result returns under
         * request code 5.
         */
        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, AlfagridDesignTemplateActivity.class);
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;

            intent.putExtra("property_columns", state.getColumns());
            intent.putExtra("property_rows", state.getRows());

            Uri gridUri = state.getGridUri();

            if (gridUri != null) {
                intent.putExtra("property_background", gridUri.toString());
            }

            intent.putExtra("property_template", state.getTemplate());
            intent.putExtra("property_template_width", state.getTemplateWidth());
            intent.putExtra("property_markcolor", state.selectColor);

            context.startActivityForResult(intent, 5);
        }
    }

    /**
     * Required row for the word list in the app language, previewing its start; its editor returns
     * under request code 6.
     */
    protected final static class DesignWordsItem extends Item {
        public DesignWordsItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.design_words, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            GameApp app = (GameApp)context.getApplication();
            PuzzleSettings state = app.session2;
            // Show the start of the word list
            WordList wordList = state.words.get(app.appLanguage);

            if (wordList != null) {
                // Capacity 23 holds a 20-character prefix plus the three dots appended when
                // appendPrefix returns true.
                StringBuilder wordText = new StringBuilder(23);

                if (wordList.appendPrefix(wordText, 20)) {
                    wordText.append("...");
                }

                viewHolder.valueView.setText(wordText.toString());
            } else {
                viewHolder.valueView.setText(" ");
            }
        }

        @Override
        public final void checkError(GameDesignActivity context, int errorCode, String language) {
            StringBuilder msg = new StringBuilder();

            // Code 1 means no words in that language; code 3 means the name is missing in that
            // language and points the user to the name row.
            switch (errorCode) {
            case 1: // Needs a value
                msg.append(context.getString(R.string.s1_needs_to_be_filled));
                DownloadBaseUtils.replaceWithString(msg, "s1", title);
                appendLabel(context, msg, language);
                error = msg.toString();
                break;

            case 3: // Needs the name in the same language
                msg.append(context.getString(R.string.s1provided_set_in_s2lang));
                DownloadBaseUtils.replaceWithString(msg, "s1provided", context.getString(R.string.name));
                appendNamedLabel(context, msg, "s2lang", language);
                error = msg.toString();
                break;
            }
        }

        @Override
        public final boolean isOptional() {
            return false;
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, DefineWordsActivity.class);

            context.startActivityForResult(intent, 6);
        }
    }

    /**
     * Row for game options; it shows no value, and its editor receives the flags and revealed
     * letter count and returns them under request code 10.
     */
    protected final static class OptionsItem extends Item {
        public OptionsItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.options, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            viewHolder.valueView.setText(" ");
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, DefineOptionsActivity.class);
            GameApp app = (GameApp)context.getApplication();

            intent.putExtra("se.drarefen.options_flags", app.session2.optionFlags);
            intent.putExtra("se.drarefen.options_lettercount", app.session2.revealedLetters);

            context.startActivityForResult(intent, 10);
        }
    }

    /**
     * Row for word placement; it shows no value and its editor returns under request code 11.
     */
    protected final static class PlacementItem extends Item {
        public PlacementItem(GameDesignActivity activity, String indexText) {
            super(activity, R.string.placement, indexText);
        }

        @Override
        public final void bindView(ViewHolder viewHolder, GameDesignActivity context) {
            viewHolder.valueView.setText(" ");
        }

        @Override
        public final void openEditor(GameDesignActivity context) {
            Intent intent = new Intent(context, DefinePlacementActivity.class);
            context.startActivityForResult(intent, 11);
        }
    }

    /**
     * Validation listener that maps ids 1 to 4 onto the group, name, quest and words rows at index
     * id - 1. The group slot is null while editing an existing group, which isEnabled and setState
     * handle; ids outside 1 to 4 would go past the array.
     */
    public final class ItemRegistry implements PuzzleSettings.StateListener {
        protected final Item []items;

        public ItemRegistry(Item group, Item name, Item quest, Item words) {
            items = new Item[4];
            items[0] = group;
            items[1] = name;
            items[2] = quest;
            items[3] = words;
        }

        @Override
        public final boolean isEnabled(int which) {
            // True only when the row exists and currently has an error text.
            Item item = items[which - 1];

            return (item != null) && (item.error != null);
        }

        @Override
        public final boolean setState(int which, int errorCode, String language) {
            // Returns false when the target row does not exist, so a result for the absent group
            // row is dropped.
            Item item = items[which - 1];

            if (item != null) {
                item.applyResult(errorCode, language);
                return true;
            }

            return false;
        }

        /**
         * Returns the row for an error id as given by checkState, or null for the absent group
         * row; onBackPressed calls it only for a nonzero id.
         */
        public final Item itemAt(int id) {
            return items[id - 1];
        }
    }
}
