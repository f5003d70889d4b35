/*
 * Shows the downloadable game groups as an expandable list whose children are the variants
 * available in the current language, and drives their downloads through DownloadService.
 * activeDownloads maps a group id to a DownloadTracker. The same map is handed to the adapter, so
 * whether a tracker exists decides how a group row is drawn and what its button does. Download
 * callbacks are queued on downloadController, and handle then applies each command by type,
 * updating trackers, reloading the list or asking for an upgrade. Clicking a child builds
 * GameOptions and opens GameOptionsActivity, and the choices come back through onActivityResult.
 * onResume starts the controller and registers the activity as the application's listener, and
 * onPause undoes both.
 */
package se.drarefen.games.alfagrid;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.CodeBuilder;
import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadListener;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.DownloadService;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.base.downloadbase.GameVariant;
import se.drarefen.base.downloadbase.MembersOnlyActivity;

/**
 * Acts as the click listener for group buttons and children, as the application's download
 * listener, and as the host that runs the controller's commands.
 */
public class GameListActivity extends ExpandableListActivity implements OnClickListener,
	OnChildClickListener, DownloadApplication.DownloadListener, DownloadController.ServiceHost {
	/**
	 * Set once in onCreate from the intent or saved language, falling back to the
	 * R.string.languagecode resource. Later language changes only update language.
	 */
	protected String languageCode;
	protected String language;
	/**
	 * Template holding an "s1" placeholder, which onPrepareOptionsMenu fills with the current
	 * language's name.
	 */
	protected String chosenLanguageTitle;
	protected GameListAdapter adapter;
	protected final DownloadController downloadController = new DownloadController();
	/**
	 * Keyed by group id, and shared with the adapter as its downloads map. A key is added when a
	 * download starts or its first callback arrives, and removed when handleBroadcast reports a
	 * finish.
	 */
	protected final HashMap<String, DownloadTracker> activeDownloads =
		new HashMap<String, DownloadTracker>();
	/**
	 * Last difficulty chosen in the options screen. It is reused for the next non-fixed game and
	 * saved in onSaveInstanceState.
	 */
	protected int difficultyLevel = 1;
	protected int placement = 1;
	protected boolean ttsEnabled = false;
	/**
	 * Created by the application in onCreate and may be null. Results for request code 3 are
	 * forwarded to it.
	 */
	protected DownloadListener downloadHelper = null;


	/**
	 * Carries the launch parameters of one game. writeToIntent and writeToBundle use the same keys
	 * that the Bundle constructor reads. When hasFlags is false, OptionFlags and LettersRevealed
	 * are left out entirely, so a reader sees the -1 default and skips the switches.
	 */
	public static final class GameOptions {
		public int lettersRevealed;
		public boolean hints;
		public boolean reverse;
		public boolean diagonal;
		public boolean tts;
		public boolean hasFlags;
		public String groupId = null;
		public String gameName = null;
		public int placement = 0;
		public String lang = null;
		
		/**
		 * Bit layout: 1 reverse, 2 diagonal, 4 hints, 0x20 tts. Difficulty 3 with TTS gives
		 * 1|2|4|0x20 = 0x27, and difficulty 2 without TTS gives 3.
		 */
		private int buildFlags() {
			int flags =
				(reverse ? 1 : 0) |
				(diagonal ? 2 : 0) |
				(hints ? 4 : 0) |
				(tts ? 0x20 : 0)
		;
			return flags;
		}

		/**
		 * Leaves every switch false and hasFlags false, so the writers emit only group, name,
		 * placement, language and TTS.
		 */
		public GameOptions() {
		}

		/**
		 * Used for fixed-level games. hasFlags stays false, so no option flags or letter count
		 * reach the receiving screen.
		 */
		public GameOptions(String groupId, String gameName, int placement, String lang, boolean tts) {
			this.groupId = groupId;
			this.gameName = gameName;
			this.placement = placement;
			this.lang = lang;
			hasFlags = false;
			this.tts = tts;
		}

		/**
		 * Difficulty turns on switches cumulatively: 0 sets none, 1 sets reverse, 2 adds diagonal
		 * and 3 adds hints. Levels 0 and 1 get lettersRevealed 300, and higher levels get 0.
		 */
		public GameOptions(String groupId, String gameName, int difficultyLevel, int placement, String lang, boolean tts) {
			this.groupId = groupId;
			this.gameName = gameName;
			this.placement = placement;
			this.lang = lang;
			// Example with level 1 and TTS on: reverse is true, diagonal and hints are false, and
			// lettersRevealed is 300. buildFlags then gives 1|0x20 = 0x21.
			diagonal = (difficultyLevel > 1);
			reverse = (difficultyLevel > 0);
			hints = (difficultyLevel == 3);
			lettersRevealed = difficultyLevel <= 1 ? 300 : 0;
			this.tts = tts;
			hasFlags = true;
		}

		/**
		 * A missing OptionFlags key reads as -1, which marks a bundle written without flags. The
		 * bits are decoded with the same masks that buildFlags sets.
		 */
		public GameOptions(Bundle savedInstanceState) {
			groupId = savedInstanceState.getString("se.drarefen.alfagrid.GameGroup");
			gameName = savedInstanceState.getString("se.drarefen.alfagrid.GameName");
			placement = savedInstanceState.getInt("se.drarefen.alfagrid.Placement");
			lang = savedInstanceState.getString("se.drarefen.alfagrid.Lang");
			int flags = savedInstanceState.getInt("se.drarefen.alfagrid.OptionFlags", -1);
			hasFlags = flags != -1;
			if (hasFlags) {
				reverse = ((flags & 1) != 0);
				diagonal = ((flags & 2) != 0);
				hints = ((flags & 4) != 0);
				tts = ((flags & 0x20) != 0);
				// Only read when flags are present. A missing key gives 0.
				lettersRevealed = savedInstanceState.getInt("se.drarefen.alfagrid.LettersRevealed");
			}
			// Runs after the flag decoding, so the boolean TTS key always decides tts, and a
			// missing key gives false.
			tts = savedInstanceState.getBoolean("se.drarefen.alfagrid.TTS");
		}

		/**
		 * Writes group, name, placement, language and TTS every time. The packed flags and
		 * lettersRevealed are added only when hasFlags is true.
		 */
		public final void writeToIntent(Intent intent) {
			intent.putExtra("se.drarefen.alfagrid.GameGroup", groupId);
			intent.putExtra("se.drarefen.alfagrid.GameName", gameName);
			intent.putExtra("se.drarefen.alfagrid.Placement", placement);
			intent.putExtra("se.drarefen.alfagrid.Lang", lang);
			intent.putExtra("se.drarefen.alfagrid.TTS", tts);
			if (hasFlags) {
				intent.putExtra("se.drarefen.alfagrid.OptionFlags", buildFlags());
				intent.putExtra("se.drarefen.alfagrid.LettersRevealed", lettersRevealed);
			}
		}

		/**
		 * Bundle twin of writeToIntent. Feeding the result to the Bundle constructor restores the
		 * same fields, including hasFlags.
		 */
		public final void writeToBundle(Bundle bundle) {
			bundle.putString("se.drarefen.alfagrid.GameGroup", groupId);
			bundle.putString("se.drarefen.alfagrid.GameName", gameName);
			bundle.putInt("se.drarefen.alfagrid.Placement", placement);
			bundle.putString("se.drarefen.alfagrid.Lang", lang);
			bundle.putBoolean("se.drarefen.alfagrid.TTS", tts);
			if (hasFlags) {
				bundle.putInt("se.drarefen.alfagrid.OptionFlags", buildFlags());
				bundle.putInt("se.drarefen.alfagrid.LettersRevealed", lettersRevealed);
			}
		}
	}

	
	/**
	 * Stored as the tag of a group row. progressBar is non-null only in progress rows (type 2),
	 * and button is null only in plain available rows (type 0).
	 */
	protected static final class GroupViewHolder {
		public final TextView titleView;
		public final ProgressBar progressBar;
		public final ImageButton button;

		public GroupViewHolder(TextView titleView, ProgressBar progressBar, ImageButton button) {
			this.titleView = titleView;
			this.progressBar = progressBar;
			this.button = button;
		}
	}

	protected static final class ChildViewHolder {
		public final TextView textView;

		public ChildViewHolder(TextView textView) {
			this.textView = textView;
		}
	}
	
	/**
	 * Per-group download state that outlives the rows showing it. holder is the row currently
	 * displaying this download, or null when none is attached. The activity is held weakly, so a
	 * pending tracker does not keep it reachable.
	 */
	protected static final class DownloadTracker {
		protected GroupViewHolder holder;
		protected int groupIndex;
		protected int receivedBytes, totalBytes;
		protected boolean paused;
		protected boolean succeeded;
		protected Uri resultUri;
		protected final WeakReference<GameListActivity> activityRef;
		
		public DownloadTracker(GameListActivity activity) {
			activityRef = new WeakReference<GameListActivity>(activity);
			holder = null;
			groupIndex = -1;
			receivedBytes = 0;
			totalBytes = 0;
			paused = false;
			succeeded = false;
		}


		/**
		 * Stores the byte counts in any case. It returns 1 when no row is attached, so only the
		 * numbers are kept, and 0 when the bar was redrawn.
		 */
		public final int updateProgress(int receivedBytes, int totalBytes) {
			int result = 0;
			this.receivedBytes = receivedBytes;
			this.totalBytes = totalBytes;
			if (holder != null)
				holder.progressBar.setProgress(getPercent());
			else
				result = 1;
			return result;
		}


		/**
		 * Return codes: 0 means progress was drawn or the action was not recognised, 1 means
		 * progress was stored with no row attached, and 2 means the download finished. handle
		 * removes the tracker on 2.
		 */
		public final int handleBroadcast(String groupId, Intent intent, Bundle bundle) {
			int result = 0;

			String broadcastAction = intent.getAction();
			if (broadcastAction.equals("maskfot.games.alfagrid.Download.progress")) {
				receivedBytes = bundle.getInt("se.drarefen.alfagrid.received_bytes");
				totalBytes = bundle.getInt("se.drarefen.alfagrid.total_bytes");
				if (holder != null)
					holder.progressBar.setProgress(getPercent());
				else
					result = 1;
			}
			else if (broadcastAction.equals("maskfot.games.alfagrid.Download.finish")) {
				// If the activity is gone, the finish result is dropped, but 2 is still returned
				// so the tracker gets removed.
				GameListActivity activity = activityRef.get();
				if (activity != null) {
					resultUri = intent.getData();
					succeeded = bundle.getBoolean("se.drarefen.alfagrid.result");
					int exceptionCategory = bundle.getInt("se.drarefen.alfagrid.actionCode");
					String exceptionMessage = bundle.getString("se.drarefen.alfagrid.exception");
	
					if (succeeded)
					{
						// The list-download id is not a group in the adapter, so on success only
						// real groups get their children reloaded.
						if (!groupId.equals("se.drarefen.alfagrid.LIST"))
							activity.refreshGroup(groupId, groupIndex);
					}
					else if (exceptionCategory != 20) {
						CodeBuilder cb = new CodeBuilder(2);
						cb.append(exceptionCategory);
	
						activity.showError(exceptionMessage != null ? exceptionMessage : "", cb);
					}
				}
				result = 2;
			}
			return result;
		}


		/**
		 * Called from getGroupView. The recorded groupIndex becomes the first guess for
		 * reloadGroup when this download succeeds.
		 */
		public final void attach(GroupViewHolder holder, int groupIndex) {
			this.holder = holder;
			this.groupIndex = groupIndex;
		}


		/**
		 * Multiplying by 100L avoids int overflow. For example, 30,000,000 × 100 would exceed the
		 * int range, while 512 of 2048 bytes gives 25. A total of 0 yields 0, and a finished
		 * success always shows 100.
		 */
		public final int getPercent() {
			if (succeeded)
				return 100;
			return totalBytes > 0 ? (int)((receivedBytes * 100L) / totalBytes) : 0;
		}
	}
	
	
	/**
	 * Holds the groups as Game objects and their children as WordGameConfig arrays for one
	 * language. Row layouts come from each group's availability and the shared downloads map.
	 */
	protected static final class GameListAdapter extends BaseExpandableListAdapter {

		//game groups
		Object[] groups;
		/**
		 * children[i] belongs to groups[i]. Both arrays are always replaced together in loadGroups
		 * and clearGroups.
		 */
		Object[][] children;
		protected String language;
		protected final LayoutInflater inflater;
		protected final WeakReference<GameListActivity> activityRef;
		protected final boolean isMember;
		protected final String downloadLabel;
		protected final String membersOnlyLabel;
		/**
		 * The activity's activeDownloads map itself. The adapter reads it and reattaches trackers
		 * to rows, but never adds or removes entries.
		 */
		protected final Map<String, DownloadTracker> downloads;

		public GameListAdapter(GameListActivity activity, String lang,
			boolean isMember, Map<String, DownloadTracker> downloads) {
			this.inflater = LayoutInflater.from(activity);
			this.activityRef = new WeakReference<GameListActivity>(activity);

			this.groups = null;
			this.children =  null;
			this.language = lang;
			this.isMember = isMember;
			downloadLabel = activity.getString(R.string.download);
			membersOnlyLabel = activity.getString(R.string.members_only);
			this.downloads = downloads;
		}


		/**
		 * Linear search by id, giving -1 when absent. It needs groups to be non-null, which holds
		 * after loadGroups or clearGroups.
		 */
		protected final int indexOfGroup(String groupId) {
			int result;
			for (result = 0; result < groups.length; result++)
				if (groupId.equals(((Game)groups[result]).getId()))
					return result;
			return -1;
		}


		/**
		 * Replaces the arrays with empty ones, so getGroupCount returns 0 instead of failing.
		 * Array.newInstance with dimensions {0, 0} yields an Object[0][0].
		 */
		public final void clearGroups() {
			groups = new Object[0];
			int[] dims = new int[] { 0, 0 };
			children = (Object[][])Array.newInstance(Object.class, dims);
		}


		/**
		 * Keeps only games that have a name in the language. Unavailable games stay even with no
		 * variants, so they can still be offered for download. Groups appear in the iteration
		 * order of store.games.
		 */
		protected final void loadGroups(DownloadManager store, String groupLanguage) {
			language = groupLanguage;
			final String lang = language;
			List<DownloadManager.GameEntry> entries = new ArrayList<DownloadManager.GameEntry>();
			for (Game game : store.games.values()) {
				if (game.hasLocalizedName(lang)) {
					List<GameVariant> variants = new ArrayList<GameVariant>();
					game.collectVariantsForLang(lang, variants);
					// skip available groups without any game in this language
					if (variants.isEmpty() && game.isAvailable())
						continue;
					// GameEntry is an inner class of DownloadManager, so it is created against the
					// store instance.
					entries.add(store.new GameEntry(game, variants));
				}
			}
			this.groups = new Game[entries.size()];
			this.children = new WordGameConfig[entries.size()][];
			int index = 0;
			for (DownloadManager.GameEntry entry : entries) {
				this.groups[index] = entry.game;
				this.children[index] = new WordGameConfig[entry.variants.size()];
				entry.variants.toArray(this.children[index]);
				++index;
			}
		}


		/**
		 * Reloads only the children of one group, using the adapter's current language. The group
		 * itself is left as is. An id that is not in the list changes nothing.
		 */
		public final void reloadGroup(DownloadManager store, String groupId, int groupIndex) {
			Game group = store.getGame(groupId);

			int index = -1;
			// The hinted index is trusted only if the group there still has the same id.
			// Otherwise, for example with the -1 of a tracker that was never attached, the search
			// is used.
			if (groupIndex >= 0 && groups.length > groupIndex && groupId.equals(((Game)groups[groupIndex]).getId()))
				index = groupIndex;
			if (index < 0)
				index = indexOfGroup(groupId);
			if (index >= 0) {
				List<GameVariant> configs = new ArrayList<GameVariant>(group.getVariants().size());
				group.collectVariantsForLang(language, configs);
				this.children[index] = new WordGameConfig[configs.size()];
				configs.toArray(this.children[index]);
			}
		}


		@Override
		public final Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}


		@Override
		public final long getChildId(int groupPosition, int childPosition) {
			// Positions serve as ids because hasStableIds returns false.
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
		public final View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
			View result;
			final ChildViewHolder holder;

			// Recycling: a new row gets a ChildViewHolder in its tag, and a reused row takes its
			// holder back from the tag.
			if (convertView == null) {
				result = inflater.inflate(R.layout.gamelist_element, parent, false);

				holder = new ChildViewHolder((TextView)result.findViewById(R.id.new_game_text));
				holder.textView.setClickable(false);
				result.setTag(holder);
			}
			else {
				result = convertView;
				holder = (ChildViewHolder)result.getTag();
			}
			final WordGameConfig child = (WordGameConfig)children[groupPosition][childPosition];
			if (child != null) {
				// The label comes from the variant matching the adapter's language. A null child
				// leaves the recycled row's old text.
				final WordGameConfig.GameOptions text = (WordGameConfig.GameOptions)child.findVariant(language);
				holder.textView.setText(text.getName());
			}
			return result;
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


		/**
		 * Type 0 is an available group. Type 1 is unavailable with no tracker and shows a download
		 * button. Type 2 is unavailable with an active tracker and shows progress. The value must
		 * stay below getGroupTypeCount so recycled rows keep the right layout.
		 */
		@Override
		public final int getGroupType(int groupPosition) {
			int result;
			final Game currentGroup = (Game)groups[groupPosition];
			final DownloadTracker dt = currentGroup != null ? downloads.get(currentGroup.getId()) : null;
			final boolean hasDownload = dt != null;
			if (currentGroup.isAvailable())
				result = 0;
			else
				result = hasDownload ? 2 : 1;
			return result;
		}


		@Override
		public final int getGroupTypeCount() {
			// One count for each of the three layouts chosen in getGroupView.
			return 3;
		}


		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
			// The list recycles only rows of the same type, so a reused holder always has the bar
			// and button that this type needs.
			final int groupType = getGroupType(groupPosition);
			int layout;
			switch (groupType) {
				case 0:
					layout = R.layout.gamelist_group;
					break;
				case 1:
					layout = R.layout.gamelist_group_for_download;
					break;
				case 2:
					layout = R.layout.gamelist_group_progress;
					break;
				default:
					layout = -1;
			}
			View result;
			GroupViewHolder holder;

			if (convertView == null) {
				result = inflater.inflate(layout, parent, false);

				final TextView titleView = (TextView)result.findViewById(R.id.new_gamegroup_text);

				// make the view non-clickable
				titleView.setClickable(false);
				titleView.setFocusable(false);

				// Only the progress layout is searched for a bar. Other types keep null, which
				// later steps test for.
				final ProgressBar progressBar =
					groupType == 2 ?
						(ProgressBar)result.findViewById(R.id.progress_bar)
					: null
				;
				final ImageButton button;
				// Both download and progress rows carry a button. Its listener is the activity,
				// whose onClick reads the row position from the tag set below.
				if (groupType == 2 || groupType == 1) {
					button = (ImageButton)result.findViewById(R.id.button);
					GameListActivity activity = activityRef.get();
					if (activity != null)
						button.setOnClickListener(activity);
				}
				else
					button = null;
				holder = new GroupViewHolder(titleView, progressBar, button);
				result.setTag(holder);
			}
			else {
				result = convertView;
				holder = (GroupViewHolder)result.getTag();
			}
			final Game g = (Game)groups[groupPosition];
			holder.titleView.setText(g.localizedName(language));
			if (groupType == 2 || groupType == 1) {
				if (holder.progressBar != null) {
					DownloadTracker dt = downloads.get(g.getId());
					// A recycled row leaves the tracker of the group it showed before.
					for (DownloadTracker other : downloads.values())
						if (other.holder == holder) other.holder = null;
					// dt exists here because a non-null bar means type 2, and type 2 requires a
					// tracker in downloads for this group.
					dt.attach(holder, groupPosition);
					holder.progressBar.setProgress(dt.getPercent());
				}
				if (holder.button != null) {
					// The position tag is reset on every bind, because a recycled row may have
					// belonged to another group.
					holder.button.setTag(groupPosition);
					if (groupType == 1) {
						ImageButton button = holder.button;
						// isMember was fixed when the adapter was built, while onClick checks the
						// application's current hasCurrentFile when the button is pressed.
						if (isMember || !g.isOutdated()) {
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
			return result;
		}


		@Override
		public final boolean hasStableIds() {
			return false;
		}


		/**
		 * Children of unavailable groups are not selectable.
		 */
		@Override
		public final boolean isChildSelectable(int groupPosition, int childPosition) {
			Game g = (Game)groups[groupPosition];
			return g.isAvailable();
		}
	}


	/**
	 * Returns true when there is no active network and shows a centered toast. Callers go on only
	 * when it returns false.
	 */
	private boolean checkNoNetwork() {
		boolean result = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null;
		if (result) {
			// no network connectivity at the moment
			final Toast toast =
				Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return result;
	}


	/**
	 * Command types: 1 is a download broadcast, 2 is a progress update, 3 reloads the list and 4
	 * asks for an upgrade. The result is the tracker's code, or 0.
	 */
	@Override
	public final int handle(DownloadController.CommandThread.Command command) {
		int result = 0;

		if (command.type == 1) {
			// download broadcast
			Intent intent = command.intent;
			final Bundle bundle = intent.getExtras();
			final String groupId = bundle.getString("se.drarefen.alfagrid.ID");

			DownloadTracker tracker = activeDownloads.get(groupId);

			// A broadcast for an id with no tracker creates one, so downloads started before this
			// activity existed are tracked. A finishing broadcast then removes it again right
			// away.
			if (tracker == null) {
				tracker = new DownloadTracker(this);
				result = tracker.handleBroadcast(groupId, intent, bundle);
				activeDownloads.put(groupId, tracker);
			}
			else
				result = tracker.handleBroadcast(groupId, intent, bundle);

			if (result == 2) {
				activeDownloads.remove(groupId);
			}
		}
		else if (command.type == 2) {
			// download progress update (with params)
			final DownloadTracker tracker = activeDownloads.get(command.path);

			// The tracker made here stays in the map until a finish broadcast for the same key
			// removes it.
			if (tracker == null) {
				DownloadTracker dt = new DownloadTracker(this);
				result = dt.updateProgress(command.position, command.size);
				activeDownloads.put(command.path, dt);
			}
			else
				result = tracker.updateProgress(command.position, command.size);
		}
		else if (command.type == 3) {
			// reload the group list

			// clear download trackers
			activeDownloads.clear();
			// Empties the adapter and invalidates before reloading, so the list drops its old rows
			// instead of binding them to new data.
			adapter.clearGroups();
			adapter.notifyDataSetInvalidated();

			final GameListActivity activity = this;
			final DownloadManager store = ((GameApplication)getApplication()).store;
			// Uses the activity's language, which a language change may have updated before the
			// list download finished.
			adapter.loadGroups(store, activity.language);
			adapter.notifyDataSetChanged();
		}
		else if (command.type == 4) {
			// an app upgrade is needed

			// clear download trackers
			activeDownloads.clear();
			adapter.notifyDataSetChanged();

			String yesLabel = getString(R.string.yes);
			String noLabel = getString(R.string.no);
			String message = getString(R.string.upgrade_neccessary);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
				   .setCancelable(false)
				   .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   GameListActivity activity = GameListActivity.this;

				    	   String uriText = ((GameApplication)activity.getApplication()).getMarketUrl();
				    	   Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));

				    	   // If nothing can open the market URL, or starting it fails, the method
				    	   // falls through to the toast.
				    	   if (marketIntent.resolveActivity(activity.getPackageManager()) != null)
				    		   try {
				    			   activity.startActivity(marketIntent);
				    			   return;
				    		   }
				    		   catch (ActivityNotFoundException anf) {
				    			   // just eat it
				    		   }

				    	   Toast.makeText(activity, R.string.app_not_available, Toast.LENGTH_LONG).show();
				       }
				   })
				   .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
				       public void onClick(final DialogInterface dialog, final int id) {
				    	   dialog.cancel();
				       }
				   })
			;
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return result;
	}


	@Override
	public final void finishAll() {
		downloadController.finishAll();
	}


	@Override
	public final void onIntentResult(Intent intent) {
		// Intents reported by the application are queued on the controller rather than processed
		// on this call.
		downloadController.enqueue(intent);
	}


	/**
	 * Called by a tracker after a successful download. The adapter's data changes here, and the
	 * rows redraw at the next notifyDataSetChanged, such as the one in onIdle.
	 */
	public final void refreshGroup(String groupId, int groupIndex) {
		final DownloadManager store = ((GameApplication)getApplication()).store;
		adapter.reloadGroup(store, groupId, groupIndex);
	}

	
	/** download methods **/
	
	@Override
	public final void onProgress(String key, int position, int size) {
		// The key, position and size are queued for the controller. The matching type 2 command
		// uses them as group id and byte counts.
		downloadController.enqueueDownload(key, position, size);
	}


	/**
	 * A null message becomes empty, and the CodeBuilder's text follows on a new line.
	 */
	protected final void showError(String message, CodeBuilder codeBuilder) {
		String title = getString(R.string.error);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		message = new StringBuilder(message != null ? message : "").append('\n').append(codeBuilder).toString();
		builder.setTitle(title)
			   .setMessage(message)
		;
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	@Override
	public final void cancelAll() {
		downloadController.cancelAll();
	}


	@Override
	public final void onIdle() {
		// refresh the buttons
		adapter.notifyDataSetChanged();
	}


	/**
	 * Does nothing without a network. The list is written to a new temp file in the cache dir, and
	 * the list id lets handleBroadcast skip the group refresh on finish. An IOException from
	 * creating the file shows error code 4.
	 */
	public final void startListDownload() {
		if (!checkNoNetwork()) {
			final Intent intent = new Intent(this, DownloadService.class);

			try {
				final GameApplication application = ((GameApplication)getApplication());
				final int concurrency = application.getConcurrency();
				final File temp = File.createTempFile("list", ".txt", getCacheDir());

				intent.setData(DownloadManager.buildGetpUri(application.getBaseUrl(), language));
				intent.putExtra("se.drarefen.alfagrid.ID", "se.drarefen.alfagrid.LIST");
				intent.putExtra("se.drarefen.alfagrid.filename", temp.getAbsolutePath());
				// Operation 0 starts a download. onClick sends operation 1 for a group that
				// already has a tracker.
				intent.putExtra("se.drarefen.alfagrid.operation", 0);
				intent.putExtra("se.drarefen.alfagrid.lang", language);
				intent.putExtra("se.drarefen.alfagrid.akke", concurrency);

				startService(intent);
				String connectingLabel = getString(R.string.connecting);
				final Toast toast = Toast.makeText(this, connectingLabel, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			catch (final IOException ioe) {
				final CodeBuilder cb = new CodeBuilder(4);
				showError(ioe.toString(), cb);
			}
		}
	}


	/** activity methods **/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes: 0 language choice, 1 members-only screen, 2 game options, 3 passed on to
		// downloadHelper.
		if (requestCode == 0) {
			// resultCode 1 means a language was picked. Picking the current language does nothing.
			if (resultCode == 1) {
				Bundle extras = intent.getExtras();
				String newLanguageCode = extras.getString("se.drarefen.alfagrid.lang");
				if (!newLanguageCode.equals(language)) {
					language = newLanguageCode;
					final DownloadManager store = ((GameApplication)getApplication()).store;
					boolean hasLanguage = false;
					// If any cached game already has names in the new language, the list is
					// rebuilt locally and the menu title refreshed. Otherwise a list download is
					// started. language has already changed in both cases.
					for (Game game : store.games.values()) {
						if (game.hasLocalizedName(language)) {
							hasLanguage = true;
							break;
						}
					}
					if (hasLanguage) {
						adapter.loadGroups(store, language);
						adapter.notifyDataSetChanged();
						CompatReflect.invalidateMenu(this);
						return;
					}
					startListDownload();
				}
			}
		}
		else if (requestCode == 1) {
			// resultCode 1 carries a user name, which is checked by downloading a check URL under
			// the list id, so its finish does not refresh any group. A temp-file failure shows
			// error code 5.
			if (resultCode == 1) {
				Bundle extras = intent.getExtras();
				String user = extras.getString("se.drarefen.alfagrid.username");
				final GameApplication application = ((GameApplication)getApplication());
				// check username
				final Intent downloadIntent = new Intent(this, DownloadService.class);
				try {
					final File temp = File.createTempFile("check", ".txt", getCacheDir());
	
					downloadIntent.setData(Uri.parse(application.getBaseUrl() + "checku.php?user=" + Uri.encode(user)));
					downloadIntent.putExtra("se.drarefen.alfagrid.ID", "se.drarefen.alfagrid.LIST");
					downloadIntent.putExtra("se.drarefen.alfagrid.filename", temp.getAbsolutePath());
					downloadIntent.putExtra("se.drarefen.alfagrid.operation", 0);
					downloadIntent.putExtra("se.drarefen.alfagrid.lang", language);
					downloadIntent.putExtra("se.drarefen.alfagrid.akke", application.getConcurrency());
	
					startService(downloadIntent);
				}
				catch (final IOException ioe) {
					final CodeBuilder cb = new CodeBuilder(5);
					showError(ioe.toString(), cb);
				}
			}
		}
		else if (requestCode == 2) {
			// The difficulty keeps its old value when the key is absent, and a null language is
			// ignored. Placement and TTS fall back to 0 and false when missing.
			if (resultCode != RESULT_CANCELED) {
				Bundle extras = intent.getExtras();
				difficultyLevel = extras.getInt("se.drarefen.alfagrid.DifficultyLevel", difficultyLevel);
				String lang = extras.getString("se.drarefen.alfagrid.Lang");
				if (lang != null)
					language = lang;
				placement = extras.getInt("se.drarefen.alfagrid.Placement");
				ttsEnabled = extras.getBoolean("se.drarefen.alfagrid.TTS");
			}
		}
		else if (requestCode == 3) {
			// Request code 3 is the code given to createDialog in onCreate, so these results
			// belong to downloadHelper.
			if (downloadHelper != null)
				downloadHelper.onProgress(requestCode, resultCode);
		}
	}


	@Override
	public void onBackPressed() {
		finish();
	}


	// listener for clicks on children
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
		int groupPosition, int childPosition, long id) {
		// The child's gameGroup decides availability. Unavailable groups do nothing, but the click
		// is still reported as handled.
		final WordGameConfig child = (WordGameConfig)adapter.getChild(groupPosition, childPosition);
		final String lang = language;

		final Game game = child.gameGroup;
		// First check if it is available
		if (game.isAvailable()) {
			final GameListActivity activity = this;
			// launch options activity
			Intent intent = new Intent(activity, GameOptionsActivity.class);
			GameOptions options;
			// Check if the game is a fixed level game
			final boolean isFixedLevel = child.optionFlags != -1;
			if (isFixedLevel) {
				options =
					new GameOptions(child.getGroupName(), child.name, 1, lang, ttsEnabled);
				intent.putExtra("se.drarefen.alfagrid.can_select_diff_level", false);
			}
			else {
				// start options for this game or use last values
				options =
					new GameOptions(child.getGroupName(), child.name, activity.difficultyLevel, activity.placement, lang, ttsEnabled);
			}
			options.writeToIntent(intent);
			// The current difficulty is sent in every case, including fixed-level games.
			intent.putExtra("se.drarefen.alfagrid.DifficultyLevel", activity.difficultyLevel);
			startActivityForResult(intent, 2);
		}
		return true;
	}


	@Override
	public void onClick(View view) {
		// The tag is the group position set in getGroupView, and a view without a tag is ignored.
		final Integer groupPosition = (Integer)view.getTag();
		if (groupPosition != null)
		{
			final Game group = (Game)adapter.getGroup(groupPosition);
			// A group with a tracker is already downloading, so the press sends operation 1 for
			// its id instead of starting again.
			if (activeDownloads.containsKey(group.getId()))
			{
				final Intent intent = new Intent(this, DownloadService.class);
				intent.putExtra("se.drarefen.alfagrid.ID", group.getId());
				intent.putExtra("se.drarefen.alfagrid.operation", 1);
				startService(intent);
			}
			else if (!checkNoNetwork()) {
				// download
				if (((GameApplication)getApplication()).hasCurrentFile() || !group.isOutdated()) {
					DownloadTracker dt = new DownloadTracker(this);
					// The tracker is added and the list refreshed before the service starts, so
					// the row switches to the progress layout at once.
					this.activeDownloads.put(group.getId(), dt);
					this.adapter.notifyDataSetChanged();
					final Intent intent = new Intent(this, DownloadService.class);
					intent.setData(group.getUri());
					GameApplication application = (GameApplication)getApplication();
					String fileName = application.store.getPath(group);
					intent.putExtra("se.drarefen.alfagrid.ID", group.getId());
					intent.putExtra("se.drarefen.alfagrid.filename", fileName);
					intent.putExtra("se.drarefen.alfagrid.operation", 0);
					intent.putExtra("se.drarefen.alfagrid.lang", language);
					intent.putExtra("se.drarefen.alfagrid.akke", application.getConcurrency());

					startService(intent);
				}
				else
					startActivityForResult(new Intent(this, MembersOnlyActivity.class), 1);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
		boolean result;

		// Child items return false. For group items, the menu id is the string resource id that
		// onCreateContextMenu used for the cache entry.
		final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			final int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
			result = false;
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			result = true;
			final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			final int groupMenuId = item.getItemId();
			if (groupMenuId == R.string.menu_empty_cache) {
				DownloadApplication application = (GameApplication)getApplication();
				try {
					final Game group = (Game)this.adapter.getGroup(groupPosition);
					DownloadManager store = application.store;
					// The index is saved right after clearing, and the group is collapsed so its
					// old children are not left open. An IOException shows error code 3.
					store.clearCache(group);
					store.saveIndex();
					this.adapter.notifyDataSetChanged();
					(getExpandableListView()).collapseGroup(groupPosition);
				}
				catch (IOException e) {
					CodeBuilder cb = new CodeBuilder(3);
					showError(e.getMessage(), cb);
				}
			}
		}
		else
			result = super.onContextItemSelected(item);
		return result;
	}


	@Override
	public void onCreate(Bundle savedState) {
		// Settings come from the launching intent first, then a saved state overrides them. The
		// language falls back to the resource default when neither supplies one.
		super.onCreate(savedState);
		setContentView(R.layout.gamelist);
		GameApplication application = (GameApplication)getApplication();
		String gameGroup = null;
		String lang = null;
		Bundle params = getIntent().getExtras();
		ttsEnabled = application.isSpeechEnabled(this);
		if (params != null) {
			gameGroup = params.getString("se.drarefen.alfagrid.GameGroup");
			difficultyLevel = params.getInt("se.drarefen.alfagrid.DifficultyLevel", 1);
			lang = params.getString("se.drarefen.alfagrid.Lang");
			ttsEnabled = params.getBoolean("se.drarefen.alfagrid.TTS", ttsEnabled);
			placement = params.getInt("se.drarefen.alfagrid.Placement", placement);
		}
		if (savedState != null) {
			difficultyLevel = savedState.getInt("se.drarefen.alfagrid.DifficultyLevel", difficultyLevel);
			String restoredLang = savedState.getString("se.drarefen.alfagrid.Lang");
			if (restoredLang != null)
				lang = restoredLang;
			ttsEnabled = savedState.getBoolean("se.drarefen.alfagrid.TTS", ttsEnabled);
			placement = savedState.getInt("se.drarefen.alfagrid.Placement", placement);
		}
		if (lang != null)
			languageCode = lang;
		else
			languageCode = getString(R.string.languagecode);
		language = languageCode;
		chosenLanguageTitle = getString(R.string.menu_chosen_language);
		// Built before initLanguage and the adapter. Its saved state is restored from the same
		// bundle, which may be null.
		downloadHelper = application.createDialog(1, this, 3);
		if (downloadHelper != null)
			downloadHelper.restoreState(savedState);
		application.initLanguage(this);
		DownloadManager store = application.store;
		// Whether the user counts as a member is captured here as application.hasCurrentFile() and
		// stays fixed for the adapter's life.
		adapter = new GameListAdapter(this, language, application.hasCurrentFile(), activeDownloads); 
		adapter.loadGroups(store, language);
		ExpandableListView expandableListView = getExpandableListView();
		registerForContextMenu(expandableListView);
		expandableListView.setOnChildClickListener(this);
		expandableListView.setItemsCanFocus(true);
		setListAdapter(adapter);
		// The group named by the intent is expanded only if it exists in this language and is
		// available.
		if (gameGroup != null) {
			int groupIndex = adapter.indexOfGroup(gameGroup);
			if (groupIndex >= 0) {
				Game group = (Game)adapter.getGroup(groupIndex);
				if (group.isAvailable())
					expandableListView.expandGroup(groupIndex);
			}
		}
		// If the store has not been scanned, the user is asked whether to download the list. The
		// placeholders in the message are filled with the app name and the refresh label first.
		if (!store.isScanned()) {
			// refresh the menu tree
			String yesLabel = getString(R.string.yes);
			String noLabel = getString(R.string.no);

			StringBuilder message_sb = new StringBuilder(getString(R.string.retrieve_list));
			String appName = getString(R.string.app_name);
			String updateLabel = getString(R.string.refresh);

			DownloadBaseUtils.replaceWithString(message_sb, "1app_name1", appName);
			DownloadBaseUtils.replaceWithString(message_sb, "2update2", updateLabel);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message_sb.toString())
				   .setCancelable(false)
				   .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   startListDownload();
				       }
				   })
				   .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
				       public void onClick(final DialogInterface dialog, final int id) {
				    	   dialog.cancel();
				       }
				   })
			;
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		// The cache entry is offered only for group rows of the main list whose game is available
		// and not built in.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menuInfo != null) {
			final ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;

			final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				if (view.getId() == android.R.id.list) {
					final Game group = (Game)adapter.getGroup(groupPosition);
					if (!group.isBuiltIn() && group.isAvailable()) {
						menu.setHeaderTitle(group.localizedName(language));
						menu.add(0, R.string.menu_empty_cache, 0, R.string.menu_empty_cache);
					}
				}
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gamelistactivitymenu, menu);
		return true;
	}


	@Override
	public void onDestroy() {
		// Context-menu registration is undone and the controller released before the adapter is
		// emptied and detached. downloadHelper gets onFinish last, before the superclass.
		final ExpandableListView expandableListView = getExpandableListView();
		if (expandableListView != null) {
			unregisterForContextMenu(expandableListView);
			expandableListView.invalidateViews();
		}
		downloadController.release();
		if (adapter != null) {
			adapter.clearGroups();
			adapter.notifyDataSetInvalidated();
			if (expandableListView != null)
				expandableListView.setAdapter((ExpandableListAdapter)null);
			adapter = null;
		}
		if (downloadHelper != null) {
			downloadHelper.onFinish();
			downloadHelper = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The language item uses the string resource id as its menu id, matching the item added in
		// onPrepareOptionsMenu. Every item reports as handled.
		int id = item.getItemId();

		if (id == R.string.menu_chosen_language) {
			Intent chooseIntent = new Intent(this, ChooseLangActivity.class);
			chooseIntent.putExtra("se.drarefen.alfagrid.lang", language);
			startActivityForResult(chooseIntent, 0);
		}
		else if (id == R.id.menu_gamelist_refresh) {
			startListDownload();
		}
		return true;
	}


	@Override
	public void onPause() {
		((GameApplication)getApplication()).setListener(null);
		// The activity stops being the application's listener before the controller shuts down.
		// downloadHelper receives onStart here, and onResume calls its onStop.
		downloadController.shutdown();
		if (downloadHelper != null)
			downloadHelper.onStart();
		super.onPause();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The language item is removed and added again on each preparation, so its title follows
		// the current language. When languageIdFor returns a negative value, the placeholder is
		// replaced with null.
		menu.removeItem(R.string.menu_chosen_language);
		menu.removeItem(R.string.difficulty_level);
		final StringBuilder chosenLanguageText = new StringBuilder(chosenLanguageTitle);
		int resource = WordGameConfig.languageIdFor(language);
		DownloadBaseUtils.replaceWithString(chosenLanguageText, "s1", resource >= 0 ? getString(resource) : null);
		menu.add(0, R.string.menu_chosen_language, 0, chosenLanguageText.toString());


		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onResume() {
		// Reverses the order of onPause: the controller starts before the activity registers as
		// the application's listener.
		downloadController.start(this);
		((GameApplication)getApplication()).setListener(this);
		if (downloadHelper != null)
			downloadHelper.onStop();
		super.onResume();
	}


	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// These keys are the ones onCreate reads from a saved state. The language saved is the
		// current one, not languageCode.
		bundle.putInt("se.drarefen.alfagrid.DifficultyLevel", difficultyLevel);
		bundle.putString("se.drarefen.alfagrid.Lang", language);
		bundle.putBoolean("se.drarefen.alfagrid.TTS", ttsEnabled);
		bundle.putInt("se.drarefen.alfagrid.Placement", placement);

		if (downloadHelper != null)
			downloadHelper.saveState(bundle);
	}


	@Override
	public void onStart() {
		// Only delegates to the superclass. Download work is tied to onResume and onPause instead.
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}
	
}
