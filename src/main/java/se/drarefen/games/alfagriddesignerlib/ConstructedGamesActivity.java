/*
 * Shows downloadable and locally designed games for the current app language as an expandable
 * list, with each Game as a group row and its GameVariant entries as child rows. From its menus
 * and buttons it starts editors, downloads, uploads and deletions. Download traffic arrives
 * through the DownloadApplication listener callbacks, is queued on a DownloadController and comes
 * back to handle as numbered commands, which keep one DownloadProgress per id in activeDownloads.
 * The adapter reads that same map to choose each group's layout, and a DownloadProgress bound to a
 * row's view holder moves that row's progress bar itself. Before an editor starts, the shared
 * session2 settings are copied into pendingDesign, which onActivityResult consumes and
 * onSaveInstanceState carries across recreation.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.drarefen.base.downloadbase.CodeBuilder;
import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.DownloadService;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.base.downloadbase.GameVariant;
import se.drarefen.base.downloadbase.MembersOnlyActivity;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.GameOptionsActivity;
import se.drarefen.games.alfagrid.PackArchiver;

/**
 * Group rows come from GameListAdapter. A group's action button is handled by onClick, which uses
 * the Integer position stored in the button's tag, and child row clicks are handled by
 * onChildClick.
 */
public class ConstructedGamesActivity extends ExpandableListActivity
    implements View.OnClickListener, ExpandableListView.OnChildClickListener,
    DownloadApplication.DownloadListener, DownloadController.ServiceHost {

    public ConstructedGamesActivity() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamelist);
        // The BackupManager is kept so that each successful save or delete can call dataChanged;
        // onDestroy drops it.
        backupManager = new BackupManager(this);
        GameApp application = (GameApp)getApplication();
        // The helper may be null. When it exists, it also takes part in saving state, in the
        // resume and pause calls and in destruction, and it receives the results for request code
        // 7.
        lifecycleHelper = application.createDialog(1, this, 7);
        if(lifecycleHelper != null)
            lifecycleHelper.restoreState(savedInstanceState);
        // initialize reports whether the new-game editor should open at once. A restored instance
        // forces this to false, so recreating the activity, for example after a rotation, does not
        // open the editor a second time.
        boolean newGame = application.initialize(this, savedInstanceState);
        pendingDesign = null;
        if(savedInstanceState != null) {       
            newGame = false;
            // restore possible old document if orientation has changed or
            // we are being reinitialized.
            boolean prev = savedInstanceState.getBoolean("se.drarefen.OldDoc", false);
            if(prev != false) {
                // The flag is set only when a design was pending at save time, so a fresh
                // PuzzleSettings is created and filled from the same bundle. If create returns
                // null, nothing is restored and pendingDesign stays null.
                pendingDesign = PuzzleSettings.create(application.random, application.appLanguage);
                if(pendingDesign != null)
                    pendingDesign.restoreFromBundle(savedInstanceState, null);
            }
        }
        DownloadManager gameStore = application.store;
        // The adapter gets the activeDownloads map object itself, so rows see download states as
        // soon as handle or startGameDownload changes the map. hasCurrentFile becomes the
        // adapter's isMember, which decides between a download icon and a padlock.
        gameAdapter = new GameListAdapter(this, application.appLanguage,
            application.hasCurrentFile(), activeDownloads);
        // loadGroups must run before setListAdapter, because the adapter's groups and children
        // arrays are null until it does and every count method reads them.
        gameAdapter.loadGroups(gameStore);
        final ExpandableListView gameListView = getExpandableListView();
        // Context menus for both group and child rows are built in onCreateContextMenu and handled
        // in onContextItemSelected.
        registerForContextMenu(gameListView);
        gameListView.setOnChildClickListener(this);
        // Items stay unfocusable so that clicks fall through to the list and reach onChildClick;
        // the group buttons get their own listener in getGroupView.
        gameListView.setItemsCanFocus(false);
        setListAdapter(gameAdapter);
        // startNewGame opens the design editor with request code 3, and its result is handled in
        // onActivityResult.
        if(newGame)
            startNewGame();
    }
    
    /**
     * "se.drarefen.OldDoc" is written only when a design is pending. onCreate rebuilds pendingDesign
     * from the same bundle when it finds the flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GameApp application = (GameApp) getApplication();
        // The app-wide language choices go into the same bundle that onCreate later passes to
        // application.initialize.
        application.saveLanguages(outState);
        if(pendingDesign != null) {
            outState.putBoolean("se.drarefen.OldDoc", true);
            pendingDesign.saveToBundle(outState);
        }
        if(lifecycleHelper != null)
            lifecycleHelper.saveState(outState);
    }
    
    @Override
    public void onResume() {
        // The controller is started before the application listener is set, so the first event
        // enqueued by onIntentResult or onProgress finds a running controller.
        downloadController.start(this);
        ((GameApplication)getApplication()).setListener(this);
        if(lifecycleHelper != null)
            lifecycleHelper.onStop();
        super.onResume();        
    }
    
    @Override
    public void onStart() {
        super.onStart();        
    }
    
    @Override
    public void onStop() {
        super.onStop();        
    }

    @Override
    public void onPause() {
        ((GameApplication)getApplication()).setListener(null);
        downloadController.shutdown();
        if(lifecycleHelper != null)
            lifecycleHelper.onStart();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        ExpandableListView gameListView = getExpandableListView();
        if(gameListView != null) {
            // This removes the list's context-menu link to the activity before the list is
            // cleared.
            unregisterForContextMenu(gameListView);
            gameListView.invalidateViews();
        }
        downloadController.release();
        if(gameAdapter != null) {
            // resetData leaves zero-length arrays, so any count the list asks for while
            // invalidating is zero rather than read from old games. The adapter is then detached
            // and dropped.
            gameAdapter.resetData();
            gameAdapter.notifyDataSetInvalidated();
            if(gameListView != null)
                gameListView.setAdapter((ExpandableListAdapter)null);
            gameAdapter = null;
        }
        if(backupManager != null) {
            backupManager = null;
        }
        if(lifecycleHelper != null) {
            getApplication();
            // onFinish is the helper's last call, and the field is cleared after it so later
            // lifecycle calls skip the helper.
            lifecycleHelper.onFinish();
            lifecycleHelper = null;
        }
        super.onDestroy();
    }
    
    /**
     * Serves groups and children from two arrays indexed by position that loadGroups builds:
     * groups[i] is a Game and children[i] holds that game's GameVariant entries for lang. It keeps
     * only a weak reference to the activity, and it reads the shared downloadStates map to choose
     * each group's layout.
     */
    protected static final class GameListAdapter extends BaseExpandableListAdapter {

        /**
         * isMember is final, so a change in membership shows only in a new adapter. The button
         * labels are resolved once here and used as content descriptions.
         */
        public GameListAdapter(ConstructedGamesActivity activity, String lang,
            boolean isMember, Map<String, DownloadProgress> downloadStates) {
            inflater = LayoutInflater.from(activity);
            activityRef = new WeakReference<>(activity);
            this.groups = null;
            this.children = null;
            this.lang = lang;
            this.isMember = isMember;
            downloadLabel = activity.getString(R.string.download);
            membersOnlyLabel = activity.getString(R.string.members_only);
            publishLabel = activity.getString(R.string.publish);
            this.downloadStates = downloadStates;
        }
        
        /**
         * Used by onDestroy and refreshGameList before invalidation. Afterwards getGroupCount
         * returns 0 until loadGroups runs again.
         */
        public final void resetData() {
            groups = new Object[0];
            children = new Object[0][0];
        }
        
        /**
         * Rebuilds both arrays from the store for the app's current language and replaces the old
         * arrays whole. It does not notify the list, so callers that already show the list follow
         * it with notifyDataSetChanged.
         */
        protected final void loadGroups(DownloadManager store) {
            ConstructedGamesActivity activity = activityRef.get();
            if(activity != null) {
                GameApp app = (GameApp)activity.getApplication();
                // language could have changed.
                if(!lang.equals(app.appLanguage))
                    lang = app.appLanguage;
            }
            final String appLanguage = lang;
            List<DownloadManager.GameEntry> entries = new ArrayList<>();
            for(Game game : store.games.values()) {
                List<GameVariant> variants = new ArrayList<>();
                game.collectVariantsForLang(appLanguage, variants);
                // A game is listed when it has at least one variant in this language or when
                // isAvailable is false; an available game with no variant in the language is left
                // out. For example, with three games where only the first has variants for
                // appLanguage and only the third is unavailable, the list gets the first and the
                // third.
                if(!variants.isEmpty() || !game.isAvailable())
                    entries.add(store.new GameEntry(game, variants));
            }
            // Entries are collected first so that both arrays can be sized exactly. Row order
            // follows the iteration order of store.games.values().
            int numGroups = entries.size();
            groups = new Game[numGroups];
            children = new GameVariant[numGroups][];
            int i = 0;
            for(DownloadManager.GameEntry entry : entries) {
                groups[i] = entry.game;
                children[i] = new GameVariant[entry.variants.size()];
                // toArray fills the pre-sized array in place, so children[i] keeps the order of
                // the collected variant list.
                entry.variants.toArray(children[i]);
                ++i;
            }
        }
        
        /**
         * Replaces the children of one group from the store. groupPosition is only a hint: if it is
         * out of range or names another group, the group is searched by id, and if it is still not
         * found nothing changes.
         */
        public final void refreshGroupChildren(DownloadManager store, String groupId,
            int groupPosition) {
            Game game = store.getGame(groupId);
            int iFound = groupPosition;
            // For example, after a row above was removed, a stale position 4 may point at another
            // game. Its id check fails, and the linear search below then finds the game at 3.
            if(iFound < 0 || groups.length <= iFound || !groupId.equals(((Game)groups[iFound]).getId()))
                iFound = -1;
            if(iFound < 0) {
                for(int i = 0; i < groups.length; ++i) {
                    if(groupId.equals(((Game)groups[i]).getId())) {
                        iFound = i;
                        break;
                    }
                }
            }
            if(iFound >= 0) {
                // The variant count is only a capacity hint. The list collects just the variants
                // in lang, using the adapter's stored lang rather than reading the app language
                // again. No notification is sent here.
                List<GameVariant> variants = new ArrayList<>(game.getVariantCount());
                game.collectVariantsForLang(lang, variants);
                children[iFound] = new GameVariant[variants.size()];
                variants.toArray(children[iFound]);
            }
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and hasStableIds returns false, so the list does not rely on
            // ids to track rows across a reload.
            return childPosition;
        }

        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public final int getChildTypeCount() {
            return 1;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
            View outv = null;
            ChildViewHolder holder;
            // The holder keeps the TextView in the row's tag, so a recycled convertView needs no
            // lookup. There is only one child type, so any recycled child view carries this
            // holder.
            if(convertView == null) {
                outv = inflater.inflate(R.layout.gamelist_element, parent, false);
                TextView tv = (TextView) outv.findViewById(R.id.new_game_text);
                // pass clicks through so that they go to our click handler.
                tv.setClickable(false);
                holder = new ChildViewHolder(tv);
                outv.setTag(holder);
            }
            else {
                outv = convertView;
                holder = (ChildViewHolder)outv.getTag();
            }
            GameVariant variant = (GameVariant)children[groupPosition][childPosition];
            if(variant != null) {
                // The label is the name of the variant's entry for lang. Both loadGroups and
                // refreshGroupChildren fill children only with variants collected for that
                // language.
                GameVariant.Variant langVariant = variant.findVariant(lang);
                holder.label.setText(langVariant.getName());
            }
            return outv;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        @Override
        public final int getGroupCount() {
            return groups.length;
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // 2: downloading, 1: installed, 3: available for download, 0: other.
        @Override
        public final int getGroupType(int groupPosition) {
            // The checks run in order: an entry in downloadStates wins over everything, then
            // installed, then failed or available both give 0, and only a group that matches none
            // of these gets 3. For example, an installed game that is being uploaded has a map
            // entry and so reports 2, not 1.
            Object o = groups[groupPosition];
            Game group = o != null ? (Game)o : null;
            DownloadProgress progress = group != null ? downloadStates.get(group.getId()) : null;
            boolean isDownloading = progress != null;
            return isDownloading ? 2 : group.isInstalled() ? 1 : group.isFailed() || group.isAvailable() ? 0 : 3;
        }

        @Override
        public final int getGroupTypeCount() {
            // The four view types match the values 0 to 3, so the list hands getGroupView only a
            // convertView built for the same type, and the holder's progress bar and button fields
            // fit that layout.
            return 4;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
            View outv = null;
            GroupViewHolder holder;
            int groupType = getGroupType(groupPosition);
            int viewId = -1;
            // The type picks the layout: 0 and 1 share the plain group layout, 2 has a progress
            // bar and a button, and 3 has a download button.
            switch(groupType) {
                case 0:
                case 1: {
                    viewId = R.layout.gamelist_group;
                }
                break;
                case 2: {
                    viewId = R.layout.gamelist_group_progress;
                }
                break;
                case 3: {
                    viewId = R.layout.gamelist_group_for_download;
                }
                break;
            }            
            if(convertView == null) {
                outv = inflater.inflate(viewId, parent, false);
                TextView label = (TextView)outv.findViewById(R.id.new_gamegroup_text);
                // pass clicks through so that they go to our click handler.
                label.setClickable(false);
                label.setFocusable(false);
                // Only the layouts for types 2 and 3 have a button, and only type 2 has a progress
                // bar. The other holder fields stay null, and the code below checks for that.
                ProgressBar pBar = groupType == 2 ? (ProgressBar)outv.findViewById(R.id.progress_bar) : null;
                ImageButton aButton = groupType == 3 || groupType == 2 ?
                    (ImageButton)outv.findViewById(R.id.button) : null;
                if(groupType == 3 || groupType == 2) {
                    ConstructedGamesActivity activity = activityRef.get();
                    // The activity becomes the button's click listener, and onClick reads the
                    // Integer position that is set as the button's tag below. If the activity is
                    // already gone, the button gets no listener.
                    if(activity != null)
                        aButton.setOnClickListener(activity);
                }
                holder = new GroupViewHolder(label, pBar, aButton);
                outv.setTag(holder);
            }
            else {
                outv = convertView;
                holder = (GroupViewHolder)outv.getTag();
            }
            Game group = (Game)groups[groupPosition];
            holder.title.setText(group.localizedName(lang));
            if(groupType == 3 || groupType == 2) {
                ProgressBar progressBar = holder.progressBar;
                if(progressBar != null) {
                    DownloadProgress state = downloadStates.get(group.getId());
                    // A progress bar exists only for type 2, and type 2 means downloadStates holds
                    // an entry for this id, so state is present here. bind points that
                    // DownloadProgress at this row's holder and position, so later events move the
                    // bar without a list refresh and a finished download refreshes the right
                    // group.
                    state.bind(holder, groupPosition);
                    progressBar.setProgress(state.getPercent());
                }
                ImageButton button = holder.actionButton;
                if(button != null) {
                    // The position tag is rewritten on every bind, because a recycled button may
                    // have belonged to another group.
                    button.setTag(groupPosition);
                    if(groupType == 3) {
                        // display a padlock for members-only groups when not a member.
                        if(isMember || !group.isOutdated()) {
                            button.setImageResource(R.drawable.ic_download);
                            button.setContentDescription(downloadLabel);
                        }
                        else {
                            button.setImageResource(R.drawable.ic_padlock);
                            button.setContentDescription(membersOnlyLabel);
                        }
                    }
                }
            }
            return outv;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            Game gameGroup = (Game)groups[groupPosition];
            // Children of groups whose isAvailable is false cannot be selected; onChildClick makes
            // a similar isAvailable check before it opens the options screen.
            return gameGroup.isAvailable();
        }

        protected final LayoutInflater inflater;
        protected final WeakReference<ConstructedGamesActivity> activityRef;
        /**
         * groups and children run in parallel: children[i] holds the variants of groups[i]. Both
         * are null until loadGroups or resetData runs.
         */
        Object[] groups;
        Object[][] children;
        protected String lang;
        protected final boolean isMember;
        protected final String downloadLabel;
        protected final String membersOnlyLabel;
        protected final String publishLabel;
        /**
         * This is the activity's activeDownloads map itself, keyed by group id; the adapter only
         * reads it.
         */
        protected final Map<String, DownloadProgress> downloadStates;
    }

    /**
     * Cached views of one group row. progressBar and actionButton are null in layouts that lack
     * them.
     */
    protected static final class GroupViewHolder {
        public final TextView title;
        public final ProgressBar progressBar;
        public final ImageButton actionButton;

        public GroupViewHolder(TextView title, ProgressBar progressBar, ImageButton actionButton) {
            this.title = title;
            this.progressBar = progressBar;
            this.actionButton = actionButton;
        }
    }

    /**
     * Holds the label of one child row and is stored in that row view's tag.
     */
    protected static final class ChildViewHolder {
        public final TextView label;

        public ChildViewHolder(TextView label) {
            this.label = label;
        }
    }

    /**
     * State of one running transfer: the byte counts from progress events, the final outcome and a
     * link to the row that shows it. It stays unbound (no holder, position -1) until getGroupView
     * binds it. It holds the activity weakly, so a finish event that arrives after the activity is
     * gone only reports completion.
     */
    protected final static class DownloadProgress {

        public DownloadProgress(ConstructedGamesActivity activity) {
            activityRef = new WeakReference<>(activity);
            holder = null;
            groupPosition = -1;
            receivedBytes = 0;
            totalBytes = 0;
            active = false;
            succeeded = false;
        }
        
        public final int getPercent() {
            // A succeeded download reads 100 whatever the counts are. Otherwise the percentage
            // uses integer division, and an unknown total of 0 reads 0. For example, 1536 of 4096
            // bytes gives 153600 / 4096 = 37.
            return succeeded ? 100 : totalBytes > 0 ? receivedBytes * 100 / totalBytes : 0;
        }
        
        /**
         * Returns 1 when no row is bound yet, so no bar can move, and 0 when a row is bound. The
         * counts are stored either way, so getPercent is correct once a row binds.
         */
        public final int updateProgress(int bytesReceived, int totalBytes) {
            int result = 0;
            this.receivedBytes = bytesReceived;
            this.totalBytes = totalBytes;
            GroupViewHolder holder2 = holder;
            if(holder2 != null)
                holder2.progressBar.setProgress(getPercent());
            else
                result = 1;
            return result;
        }
        
        /**
         * Returns the codes that handle acts on: 0 for handled, 1 when progress was recorded but
         * no row is bound, and 2 when the transfer finished and the entry should be dropped.
         */
        public final int onDownloadEvent(String groupId, Intent intent, Bundle extras) {
            int result = 0;
            if(intent.getAction().equals("maskfot.games.alfagrid.Download.progress")) {
                // Progress extras replace both counts rather than adding to them.
                receivedBytes = extras.getInt("se.drarefen.alfagrid.received_bytes");
                totalBytes = extras.getInt("se.drarefen.alfagrid.total_bytes");
                GroupViewHolder holder2 = holder;
                if(holder2 != null)
                    holder2.progressBar.setProgress(getPercent());
                else
                    result = 1;
            }
            else if(intent.getAction().equals("maskfot.games.alfagrid.Download.finish")) {
                ConstructedGamesActivity activity = activityRef.get();
                if(activity != null) {
                    resultUri = intent.getData();
                    succeeded = extras.getBoolean("se.drarefen.alfagrid.result");
                    int actionCode = extras.getInt("se.drarefen.alfagrid.actionCode");
                    String message = extras.getString("se.drarefen.alfagrid.exception");
                    if(succeeded) {
                        // The list id is used for list fetches and user checks, which have no
                        // group row, so a successful finish under it refreshes nothing. Any other
                        // id reloads that group's children.
                        if(!groupId.equals("se.drarefen.alfagrid.LIST"))
                            activity.refreshGroup(groupId, groupPosition);
                    }
                    else if(actionCode != 20) {
                        CodeBuilder errorCode = new CodeBuilder(2);
                        errorCode.append(actionCode);
                        activity.showErrorDialog(message != null ? message : "", errorCode);
                    }
                }
                // 2 is returned even when the activity is gone, so handle still drops the entry.
                result = 2;
            }
            return result;
        }
        
        /**
         * Called from getGroupView each time a progress row is drawn, so the most recently drawn
         * row is the one updated.
         */
        public final void bind(GroupViewHolder holder, int groupPosition) {
            this.holder = holder;
            this.groupPosition = groupPosition;
        }

        protected final WeakReference<ConstructedGamesActivity> activityRef;
        protected GroupViewHolder holder;
        protected int groupPosition;
        protected int receivedBytes;
        protected int totalBytes;
        protected boolean active;
        protected boolean succeeded;
        protected Uri resultUri;
    }

    /**
     * Processes one queued command and returns a code to the controller: the DownloadProgress
     * result for types 1 and 2, and 0 otherwise. Type 1 carries a service intent, type 2 a byte
     * count, type 3 asks for a full list reload, and type 4 brings up the upgrade question.
     */
    @Override
    public final int handle(DownloadController.CommandThread.Command command) {
        int action = 0;
        if(command.type == 1) {
            Intent intent = command.intent;
            Bundle extras = intent.getExtras();
            // Intent events are keyed by the id extra the service was started with: a group id, or
            // the list id used for list fetches and user checks.
            String id = extras.getString("se.drarefen.alfagrid.ID");
            DownloadProgress state = activeDownloads.get(id);
            if(state == null) {
                // An event for an unknown id creates its state first. If that first event is
                // already a finish, the entry put here is removed again below, so the refresh or
                // error dialog still happens but the map keeps no entry.
                state = new DownloadProgress(this);
                action = state.onDownloadEvent(id, intent, extras);
                activeDownloads.put(id, state);
            }
            else
                action = state.onDownloadEvent(id, intent, extras);
            // Dropping the entry switches the row back from the progress layout on its next
            // redraw.
            if(action == 2)
                activeDownloads.remove(id);
        }
        else if(command.type == 2) {
            // Progress commands are keyed by command.path and carry the position and size in
            // bytes. A state created here is bound only if a row looks it up under the same key.
            DownloadProgress state = activeDownloads.get(command.path);
            if(state == null) {
                state = new DownloadProgress(this);
                action = state.updateProgress(command.position, command.size);
                activeDownloads.put(command.path, state);
            }
            else
                action = state.updateProgress(command.position, command.size);
        }
        // force refresh game list
        else if(command.type == 3) {
            refreshGameList();
        }
        else if(command.type == 4) {
            // All download states are dropped and the list is redrawn before the upgrade question
            // appears.
            activeDownloads.clear();
            gameAdapter.notifyDataSetChanged();
            final String yesLabel = getString(R.string.yes);
            final String noLabel = getString(R.string.no);
            final String question = getString(R.string.upgrade_neccessary);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be dismissed with Back. The positive button opens the market URL
            // from GameApplication, and the negative button only closes the dialog.
            builder.setMessage(question)
                .setCancelable(false)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Uri uri = Uri.parse(((GameApplication)getApplication()).getMarketUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // resolveActivity is checked first, and ActivityNotFoundException is
                            // caught as well. Either failure falls through to the toast, while a
                            // successful start returns before it.
                            if(intent.resolveActivity(getPackageManager()) != null) {
                                try {
                                    startActivity(intent);
                                    return;
                                }
                                catch(ActivityNotFoundException e) {
                                }
                            }
                            Toast.makeText(ConstructedGamesActivity.this,
                                           R.string.app_not_available, Toast.LENGTH_LONG).show();
                        }
                    })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return action;
    }

    @Override
    public final void onIntentResult(Intent intent) {
        // Service results are queued here rather than handled directly, so they reach handle in
        // order with the progress commands from onProgress.
        downloadController.enqueue(intent);
    }

    @Override
    public final void onProgress(String gameGroup, int groupPosition, int commandType) {
        downloadController.enqueueDownload(gameGroup, groupPosition, commandType);
    }

    @Override
    public final void finishAll() {
        downloadController.finishAll();
    }

    @Override
    public final void onIdle() {
        // Redraws the list so that rows pick up types that changed while commands were handled.
        gameAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GameApp application = (GameApp)getApplication();
        // Request codes: 0 is a language choice (also called directly from onOptionsItemSelected),
        // 1 the members-only screen, 3 a new design, 4 an edited variant, 5 an edited group, 6
        // opening or closing for updates, and 7 is forwarded to lifecycleHelper. Code 2 from
        // onChildClick and any other code fall to default and are ignored.
        switch(requestCode) {
            case 0: {
                if(resultCode == RESULT_FIRST_USER) {
                    Bundle extras = data.getExtras();
                    String lang = extras.getString("se.drarefen.alfagrid.lang");
                    // Picking the language already in use changes nothing.
                    if(!lang.equals(application.appLanguage)) {
                        application.appLanguage = lang;
                        // Groups are reloaded because the list holds only games that have variants
                        // in the chosen language. The menu is then invalidated so that
                        // onPrepareOptionsMenu rebuilds the language items.
                        gameAdapter.loadGroups(((GameApp)getApplication()).store);
                        gameAdapter.notifyDataSetChanged();
                        CompatReflect.invalidateMenu(this);
                    }
                }    
            }
            break;
            case 1: {
                if(resultCode == RESULT_FIRST_USER) {
                    Bundle data2 = data.getExtras();
                    String userName = data2.getString("se.drarefen.alfagrid.username");
                    GameApp application2 = (GameApp)getApplication();
                    // The entered user name is sent as a check request through DownloadService
                    // under the list id, so its finish skips the group refresh in
                    // DownloadProgress. The reply goes to a temp file in the cache directory.
                    Intent intent = new Intent(this, DownloadService.class);
                    try {
                        String baseUrl = DownloadApplication.serverUrl("http://www.gamesite.example/it/games/alfagriddesigner/checku.php?");
                        File outFile = File.createTempFile("check", ".txt", getCacheDir());
                        // Uri.encode escapes the name, so characters such as & or spaces cannot
                        // break the query string.
                        String query = "user=" + Uri.encode(userName);
                        intent.setData(Uri.parse(baseUrl + query));
                        intent.putExtra("se.drarefen.alfagrid.ID", "se.drarefen.alfagrid.LIST");
                        intent.putExtra("se.drarefen.alfagrid.filename", outFile.getAbsolutePath());
                        intent.putExtra("se.drarefen.alfagrid.operation", 0);
                        intent.putExtra("se.drarefen.alfagrid.lang", application2.appLanguage);
                        intent.putExtra("se.drarefen.alfagrid.akke", application2.getConcurrency());
                        startService(intent);
                    }
                    catch (IOException e3) {
                        CodeBuilder errorCode = new CodeBuilder(5);
                        showErrorDialog(e3.toString(), errorCode);
                    }
                }
            }
            break;
            case 3:
            case 4: {
                // Bitmaps are cleared for every result with these two codes, cancellations
                // included.
                application.clearBitmaps();
                if(resultCode != RESULT_CANCELED) {
                    Bundle extras = data.getExtras();
                    if(extras != null) {
                        PuzzleSettings design = application.session2;
                        // pendingDesign, the copy made before the editor started, is preferred
                        // over session2. It is consumed here, so a later onSaveInstanceState does
                        // not carry it again.
                        if(pendingDesign != null) {
                            design = pendingDesign;
                            pendingDesign = null;
                        }
                        boolean changed[] = new boolean[1];
                        // changed[0] comes back true only if the bundle altered the design. With
                        // no change, neither the store nor the list is touched.
                        design.restoreFromBundle(extras, changed);
                        if(changed[0]) {
                            PuzzleSettings.StateListener listener =
                                requestCode == 3 ? acceptAllListener : restrictListener;
                            int issues =
                                design.checkState(application.store, listener, false, application.appLanguage);
                            // Only a design with zero reported issues is saved. With issues, the
                            // list is still refreshed but nothing is written.
                            if(issues == 0) {
                                // changed[0] is reset so that the value saveArchive leaves in it,
                                // not the earlier bundle change, is what reaches setInstalled
                                // below.
                                changed[0] = false;
                                String gameName = 
                                    design.saveArchive(application, application.store, changed);
                                // A null name means no archive was written, and the store and its
                                // index stay as they were.
                                if(gameName != null) {
                                    DownloadManager store = application.store;
                                    store.addDownloadEntry(design.wordStore.groupId, gameName, design.systemLang);
                                    Game group = store.getGame(design.wordStore.groupId);
                                    if(group != null) {
                                        design.wordStore.saveTo(group);
                                        group.setInstalled(changed[0]);
                                        // store.index is changed under DownloadManager.LOCK, the
                                        // same lock held around removeFromZip in renameOrDeleteGame.
                                        synchronized(DownloadManager.LOCK) {
                                            store.index.add(group);
                                        }
                                    }
                                    try {
                                        // The index is saved even when getGame returned null after
                                        // addDownloadEntry. The backup is notified only when
                                        // saving succeeds.
                                        store.saveIndex();
                                        if(backupManager != null)
                                            backupManager.dataChanged();
                                    }
                                    catch (IOException e) {
                                        CodeBuilder errorCode = new CodeBuilder(8);
                                        showErrorDialog(e.getMessage(), errorCode);
                                    }
                                }
                            }
                            refreshGameList();
                        }
                    }
                }    
            }
            break;
            case 5: {
                if(resultCode != RESULT_CANCELED) {
                    Bundle bundle = data.getExtras();
                    if(bundle != null) {
                        // The edited group's id comes back in the extras under the same key the
                        // edit intent used.
                        String groupId = bundle.getString("se.drarefen.editgamegroup");
                        boolean changed[] = new boolean[1];
                        // restoreLanguages runs before the word store is read, whether or not
                        // anything changed.
                        application.restoreLanguages(bundle);
                        if(pendingDesign != null) {
                            // Without a pendingDesign, for example after clone failed when the
                            // edit started, the edited word store is discarded. pendingDesign is
                            // not cleared here.
                            pendingDesign.readWordStore(bundle, 2, changed);
                            if(changed[0]) {
                                PuzzleSettings design2 = pendingDesign;
                                DownloadManager store = application.store;
                                Game group = store.getGame(groupId);
                                if(group != null) {
                                    design2.wordStore.saveTo(group);
                                    try {
                                        // saveGame writes only this group. The list is refreshed
                                        // and the backup notified only after it succeeds.
                                        store.saveGame(group);
                                        if(backupManager != null)
                                            backupManager.dataChanged();
                                        refreshGameList();
                                    }
                                    catch (IOException e) {
                                        CodeBuilder errorCode = new CodeBuilder(7);
                                        showErrorDialog(e.getMessage(), errorCode);
                                    }
                                }
                            }
                        }
                    }
                }    
            }
            break;
            case 6: {
                // Only RESULT_OK counts as a change that needs a backup notice.
                if(resultCode == RESULT_OK && backupManager != null)
                    backupManager.dataChanged();
            }
            break;
            case 7: {
                if(lifecycleHelper != null)
                    lifecycleHelper.onProgress(requestCode, resultCode);
            }
            break;
            default:
            break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
        int childPosition, long id) {
        // Clicks on children of unavailable games are consumed but open nothing, since the method
        // returns true in both cases.
        GameVariant variant = (GameVariant)gameAdapter.getChild(groupPosition, childPosition);
        String lang = ((GameApp)getApplication()).appLanguage;
        if(variant.gameGroup.isAvailable()) {
            Intent intent = new Intent(this, GameOptionsActivity.class);
            intent.
            putExtra("se.drarefen.alfagrid.GameGroup", variant.getGroupName());
            intent.
                putExtra("se.drarefen.alfagrid.GameName", variant.name);
            intent.putExtra("se.drarefen.alfagrid.can_select_diff_level", false);
            intent.putExtra("se.drarefen.alfagrid.Lang", lang);
            // Request code 2 has no case in onActivityResult, so this activity ignores the options
            // screen's result.
            startActivityForResult(intent, 2);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the group row buttons carry an Integer tag here, and a view without a tag is
        // ignored.
        Integer groupPosition = (Integer)v.getTag();
        if(groupPosition != null) {
            Game group = (Game)gameAdapter.getGroup(groupPosition);
            // The type is read again at click time, and any type other than 1 requests a download.
            // An id already in activeDownloads makes startGameDownload send only that id instead
            // of starting a new transfer.
            boolean fileInstalled = gameAdapter.getGroupType(groupPosition) == 1;
            String groupId = group.getId();
            boolean active = activeDownloads.containsKey(groupId);
            boolean forDownload = !fileInstalled;
            startGameDownload(group, active, forDownload);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item ids are the string resource ids used as titles in onCreateContextMenu, so the
        // same constants identify the chosen action here.
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
        GameApp application = (GameApp)getApplication();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int id = item.getItemId();
        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int childPos =
                ExpandableListView.getPackedPositionChild(info.packedPosition);
            int groupPos =
                ExpandableListView.getPackedPositionGroup(info.packedPosition);
            if(groupPos >= 0) {
                Game group = (Game)gameAdapter.getGroup(groupPos);
                GameVariant variant = (GameVariant)gameAdapter.getChild(groupPos, childPos);
                // The variant is loaded from its archive into session2, and a copy is kept as
                // pendingDesign, which the code 4 result restores and checks with
                // restrictListener. If clone fails, pendingDesign keeps its previous value.
                if(id == R.string.edit) {
                    Intent editIntent = new Intent(this, GameDesignActivity.class);
                    String gameGroup = variant.getGroupName();
                    String gameName = variant.name;
                    application.session2 = PuzzleSettings.fromArchive(application.store,
                        gameGroup, gameName);
                    try {
                        pendingDesign = (PuzzleSettings)application.session2.clone();
                    }
                    catch(CloneNotSupportedException e) {
                    }
                    editIntent.putExtra("se.drarefen.gamegroup", gameGroup);
                    editIntent.putExtra("se.drarefen.gamename", gameName);
                    startActivityForResult(editIntent, 4);
                }
                else if(id == R.string.delete)
                    confirmDelete(group.getId(), variant.name);
            }
            // The child branch returns false even when it handled the item.
            result = false;
        }
        else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            int groupPos =
                ExpandableListView.getPackedPositionGroup(info.packedPosition);
            if(id == R.string.menu_empty_cache) {
                try {
                    Game group = (Game)gameAdapter.getGroup(groupPos);
                    ExpandableListView listView = getExpandableListView();
                    DownloadManager store = application.store;
                    // clearCache and saveIndex both run before the row is collapsed. An
                    // IOException from either skips the redraw and shows error code 3.
                    store.clearCache(group);
                    store.saveIndex();
                    gameAdapter.notifyDataSetChanged();
                    listView.collapseGroup(groupPos);
                }
                catch (IOException e) {
                    CodeBuilder errorCode = new CodeBuilder(3);
                    showErrorDialog(e.getMessage(), errorCode);
                }            
            }
            else if(id == R.string.delete)
                confirmDelete(((Game)gameAdapter.getGroup(groupPos)).getId(), null);
            else if(id == R.string.edit) {
                Game group = (Game)gameAdapter.getGroup(groupPos);
                Intent editIntent = new Intent(this, DefineGameGroupActivity.class);
                // The group's word store is loaded into session2 before copying, so the copy
                // passed on as pendingDesign starts from the group's current words. A failed clone
                // clears pendingDesign, and the code 5 result is then discarded.
                application.session2.wordStore.loadFrom(group);
                try {
                    pendingDesign = (PuzzleSettings)application.session2.clone();
                }
                catch(CloneNotSupportedException e) {
                    pendingDesign = null;
                }
                editIntent.putExtra("se.drarefen.editgamegroup", group.getId());
                startActivityForResult(editIntent, 5);
            }
            else if(id == R.string.publish) {
                Game group = (Game)gameAdapter.getGroup(groupPos);
                String groupId = group.getId();
                boolean active = activeDownloads.containsKey(groupId);
                // Passing false selects the upload path of startGameDownload: the group is packed
                // into a zip and posted, unless its id is already active.
                startGameDownload(group, active, false);
            }
            else if(id == R.string.open_for_updates ||
                    id == R.string.close_for_updates) {
                Game group = (Game)gameAdapter.getGroup(groupPos);
                // Opening and closing both use the same activity. Its RESULT_OK causes a backup
                // notice under request code 6.
                Intent intent = new Intent(this, CloseCodeActivity.class);
                intent.putExtra("se.drarefen.gamegroup", group.getId());
                startActivityForResult(intent, 6);
            }
            result = true;
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // A null menuInfo means the menu was not opened on a list row, so no items are added.
        if(menuInfo == null)
            return;
        GameApp application = (GameApp)getApplication();
        if(view.getId() == android.R.id.list) {
            ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
            int type =
                ExpandableListView.getPackedPositionType(info.packedPosition);
            int groupPos =
                ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos =
                ExpandableListView.getPackedPositionChild(info.packedPosition);
            if(groupPos >= 0) {
                Game group = (Game)gameAdapter.getGroup(groupPos);
                // Group items follow the game's flags. Downloadable adds empty cache; hidden adds
                // edit, delete and close for updates; otherwise failed adds open for updates; and
                // installed adds publish. A group with none of these flags gets a header and no
                // items.
                if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    menu.setHeaderTitle(group.localizedName(application.appLanguage));
                    if(group.isDownloadable())
                        menu.add(0, R.string.menu_empty_cache, 0, R.string.menu_empty_cache);
                    if(group.isHidden()) {
                        menu.add(0, R.string.edit, 0, R.string.edit);
                        menu.add(0, R.string.delete, 0, R.string.delete);
                        menu.add(0, R.string.close_for_updates, 0, R.string.close_for_updates);
                    }
                    else if(group.isFailed())
                        menu.add(0, R.string.open_for_updates, 0, R.string.open_for_updates);
                    if(group.isInstalled())
                        menu.add(0, R.string.publish, 0, R.string.publish);
                }
                else if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD &&
                    childPos >= 0 && group.isHidden()) {
                    GameVariant variant = (GameVariant)gameAdapter.getChild(groupPos, childPos);
                    menu.setHeaderTitle(variant.findVariant(application.appLanguage).getName());
                    menu.add(0, R.string.edit, 0, R.string.edit);
                    menu.add(0, R.string.delete, 0, R.string.delete);
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.constructedgamesactivitymenu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_gamelist_refresh) {
            // isOffline shows its own toast, so an offline refresh simply ends.
            boolean connected = !isOffline();
            // games list refresh - reread games from web.
            if(connected) {
                // The list is fetched under the list id, so its finish in DownloadProgress can
                // show an error but refreshes no single group.
                Intent intent = new Intent(this, DownloadService.class);
                try {
                    GameApp application = (GameApp)getApplication();
                    int concurrency = application.getConcurrency();
                    File outFile = File.createTempFile("list", ".txt", getCacheDir());
                    intent.setData(DownloadManager.buildGetpUri(DownloadApplication.serverUrl("http://www.gamesite.example/it/games/alfagriddesigner/"),
                        application.appLanguage));
                    intent.putExtra("se.drarefen.alfagrid.ID", "se.drarefen.alfagrid.LIST");
                    intent.putExtra("se.drarefen.alfagrid.filename", outFile.getAbsolutePath());
                    intent.putExtra("se.drarefen.alfagrid.operation", 0);
                    intent.putExtra("se.drarefen.alfagrid.lang", application.appLanguage);
                    intent.putExtra("se.drarefen.alfagrid.akke", concurrency);
                    startService(intent);
                    Toast toast = Toast.makeText(this, getString(R.string.connecting), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                catch(IOException e) {
                    CodeBuilder errorCode = new CodeBuilder(4);
                    showErrorDialog(e.toString(), errorCode);
                }
            }
        }
        else if(id == R.id.menuitem_add)
            startNewGame();
        else {
            // Any other item is tried as a language choice. A non-null language is passed to
            // onActivityResult as a code 0 result, so menu picks and activity results share one
            // path.
            String lang = LanguageMenuActivity.handleLanguageItem(this, id, ((GameApp)getApplication()).appLanguage);
            if(lang != null) {
                Intent data = new Intent();
                data.putExtra("se.drarefen.alfagrid.lang", lang);
                onActivityResult(0, RESULT_FIRST_USER, data);
            }
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LanguageMenuActivity.updateLanguageMenu(this, (GameApp)getApplication(), menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Queues service intents and progress reports and hands them back to handle. It is started in
     * onResume, shut down in onPause and released in onDestroy.
     */
    protected final DownloadController downloadController = new DownloadController();

    /**
     * Download states keyed by group id, or by command path for progress commands. The same map
     * object is given to the adapter, so a change here changes the row type the adapter reports.
     */
    protected final Map<String, DownloadProgress> activeDownloads = new HashMap<>();
    /**
     * Created in onCreate by the application and possibly null, so every use is guarded.
     */
    protected se.drarefen.base.downloadbase.DownloadListener lifecycleHelper = null;
    protected GameListAdapter gameAdapter;
    /**
     * Copy of session2 taken just before an editor starts. onActivityResult reads it for codes 3,
     * 4 and 5, and onSaveInstanceState keeps it across recreation.
     */
    protected PuzzleSettings pendingDesign;
    protected BackupManager backupManager;
    
    /**
     * Accepts every state change and reports no query as enabled.
     */
    protected final PuzzleSettings.StateListener acceptAllListener = new PuzzleSettings.StateListener() {
        public final boolean isEnabled(int query) {
            return false;
        }
        
        public final boolean setState(int query, int newState, String langCode) {
            return true;
        }
    };
    /**
     * Refuses query 1 and accepts any other query. It reports no query as enabled.
     */
    protected final PuzzleSettings.StateListener restrictListener = new PuzzleSettings.StateListener() {
        public final boolean isEnabled(int query) {
            return false;
        }
        
        public final boolean setState(int query, int newState, String langCode) {
            return query != 1;
        }
    };
    
    /**
     * A fresh design replaces session2, and its clone becomes pendingDesign before the editor
     * opens with request code 3, whose result is checked with acceptAllListener. If clone fails,
     * pendingDesign keeps whatever value it had.
     */
    private void startNewGame() {
        Intent gameEdit = new Intent(this, GameDesignActivity.class);
        GameApp application = (GameApp)getApplication();
        application.session2 = PuzzleSettings.create(application.random, application.appLanguage);                 
        try {
            pendingDesign = (PuzzleSettings)application.session2.clone();
        }
        catch(CloneNotSupportedException e) {
        }
        startActivityForResult(gameEdit, 3);        
    }
    
    /**
     * There are three paths. An id already in activeDownloads gets only that id sent with
     * operation 1. Otherwise, when online, downloading true fetches the game to its store path
     * with operation 0, and downloading false packs the group and posts it with operation 2.
     */
    private void startGameDownload(Game group, boolean active, boolean downloading) {
        if(active) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("se.drarefen.alfagrid.ID", group.getId());
            intent.putExtra("se.drarefen.alfagrid.operation", 1);
            startService(intent);
        }
        else {
            boolean online = !isOffline();
            if(online) {
                GameApp application = (GameApp)getApplication();
                if(downloading) {
                    // A user without a current file who asks for an outdated game is sent to
                    // MembersOnlyActivity instead, matching the padlock that getGroupView shows;
                    // its result arrives under request code 1.
                    if(!application.hasCurrentFile() && group.isOutdated()) {
                        Intent purchaseIntent = new Intent(this, MembersOnlyActivity.class);
                        startActivityForResult(purchaseIntent, 1);
                    }
                    else {
                        DownloadProgress state = new DownloadProgress(this);
                        // The state is added and the list redrawn before the service starts, so
                        // the row switches to the progress layout before the service reports
                        // anything.
                        activeDownloads.put(group.getId(), state);
                        gameAdapter.notifyDataSetChanged();
                        Intent intent = new Intent(this, DownloadService.class);
                        intent.setData(group.getUri());
                        String fileName = ((GameApplication)getApplication()).store.getPath(group);
                        intent.putExtra("se.drarefen.alfagrid.ID", group.getId());
                        intent.putExtra("se.drarefen.alfagrid.filename", fileName);
                        intent.putExtra("se.drarefen.alfagrid.operation", 0);
                        intent.putExtra("se.drarefen.alfagrid.lang", application.appLanguage);
                        intent.putExtra("se.drarefen.alfagrid.akke", application.getConcurrency());
                        startService(intent);
                    }
                }
                else {
                    DownloadProgress state = new DownloadProgress(this);
                    String groupId = group.getId();
                    activeDownloads.put(groupId, state);
                    gameAdapter.notifyDataSetChanged();
                    String zipName = null;
                    try {
                        // The zip is built in the application cache. A false return from
                        // packArchive leaves zipName null, so no upload starts.
                        File outFile = File.createTempFile("ggg", ".zip", application.getCacheDir());
                        boolean ok = PackArchiver.packArchive(application, application.store, group, outFile);
                        if(ok)
                            zipName = outFile.getAbsolutePath();
                    }
                    catch (IOException e) {
                        CodeBuilder errorCode = new CodeBuilder(14);
                        showErrorDialog(e.getMessage(), errorCode);
                    }
                    if(zipName != null) {
                        File finalFile = new File(zipName);
                        int concurrency = application.getConcurrency();
                        File outFile = null;
                        try {
                            outFile = File.createTempFile("result", ".txt", getCacheDir());
                            String baseUrl = DownloadApplication.serverUrl("http://www.gamesite.example/it/games/alfagriddesigner/");                    
                            Intent intent = new Intent(this, DownloadService.class);
                            intent.setData(DownloadManager.buildPostUri(baseUrl, GameApp.getUniqueId(this), groupId));
                            intent.putExtra("se.drarefen.alfagrid.ID", groupId);
                            intent.putExtra("se.drarefen.alfagrid.filename", outFile.getAbsolutePath());
                            intent.putExtra("se.drarefen.alfagrid.operation", 2);
                            intent.putExtra("se.drarefen.alfagrid.akke", concurrency);
                            // postfilename carries the path of the zip that the service is to
                            // send.
                            intent.putExtra("se.drarefen.alfagrid.postfilename", zipName);
                            intent.putExtra("se.drarefen.alfagrid.delpo", true);
                            startService(intent);
                            Toast toast = Toast.makeText(this, getString(R.string.connecting), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        catch(IOException iox) {
                            CodeBuilder errorCode = new CodeBuilder(9);
                            showErrorDialog(iox.getMessage(), errorCode);
                            // If the reply file cannot be created, the zip is deleted here, since
                            // no service was started to use it.
                            finalFile.delete();
                            zipName = null;
                        }
                    }
                    // Nothing was sent, so the row leaves the progress layout again.
                    if(zipName == null) {
                        activeDownloads.remove(groupId);
                        gameAdapter.notifyDataSetChanged();
                    }
                }
            }
        }        
    }
    
    /**
     * Offline means there is no active network. The toast is a side effect, so each caller calls
     * this only once per action.
     */
    private boolean isOffline() {
        // display a toast if there is no connectivity
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = connMgr.getActiveNetworkInfo() != null;
        if(!connected) {
            Toast toast = Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return !connected;
    }
    
    /**
     * A null name deletes the whole group; otherwise only that variant is removed.
     * setCancelable(false) leaves the two buttons as the only way to close the dialog.
     */
    private void confirmDelete(final String group, final String name) {
        final String yesLabel = getString(R.string.yes);
        final String noLabel = getString(R.string.no);
        final String question = getString(R.string.really_delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
            .setCancelable(false)
            .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    renameOrDeleteGame(group, name);
                }
            })
            .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Clears every download state, including transfers still running, then rebuilds the adapter
     * from the store. resetData and notifyDataSetInvalidated run first, so the list drops its old
     * rows before the new arrays arrive.
     */
    private void refreshGameList() {
        activeDownloads.clear();
        gameAdapter.resetData();
        gameAdapter.notifyDataSetInvalidated();
        DownloadManager store = ((GameApp)getApplication()).store;
        gameAdapter.loadGroups(store);
        gameAdapter.notifyDataSetChanged();        
    }
    
    /**
     * Called when a group's download finishes. It replaces only that group's children and does not
     * notify the adapter, so the list shows them on its next redraw, such as the one onIdle
     * triggers.
     */
    public void refreshGroup(String groupId, int groupPosition) {
        DownloadManager store = ((GameApp)getApplication()).store;
        gameAdapter.refreshGroupChildren(store, groupId, groupPosition);
    }
    
    /**
     * With a name, the variant is renamed and removed under DownloadManager.LOCK. Without one, the
     * group is removed and the store saved. The list is refreshed and the backup notified only
     * after success, and an unknown group id does nothing.
     */
    public void renameOrDeleteGame(String groupId, String name) {
        DownloadApplication application = (GameApp)getApplication();
        DownloadManager store = application.store;
        try {
            Game group = store.getGame(groupId);
            if(group != null) {
                if(name != null)
                    synchronized(DownloadManager.LOCK) {
                        store.removeFromZip(application, group, name);
                        group.removeVariant(name);
                    }
                else {
                    store.removeGame(group);
                    store.saveIndex();
                }
                refreshGameList();
                if(backupManager != null)
                    backupManager.dataChanged();
            }
        }
        catch (IOException e) {
            // The error code separates the two paths: 6 for a variant and 11 for a group.
            CodeBuilder errorCode = new CodeBuilder(name != null ? 6 : 11);
            showErrorDialog(e.getMessage(), errorCode);
        }
    }
    
    /**
     * A null message becomes empty. The code builder is appended on its own line through
     * StringBuilder.append(Object), so its toString is what the user sees.
     */
    protected final void showErrorDialog(String errorMessage, CodeBuilder errorCode) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        StringBuilder textBuilder = new StringBuilder(errorMessage != null ? errorMessage : "");
        textBuilder.append('\n').append(errorCode);
        alertDialog.setTitle(getString(R.string.error)).setMessage(textBuilder.toString());
        AlertDialog alert = alertDialog.create();
        alert.show();
    }    
    
    @Override
    public final void cancelAll() {
        downloadController.cancelAll();
    }
}
