/*
 * Runs one word-grid game on screen. onCreate opens a game session from the launching options, or
 * from a resumed game's bundle, then links the board to this activity as listener and to MainView
 * for drawing, and fills an embedded word list when the layout has one. The board then calls back
 * through onProgress, onReset, onMessage, onComplete and onIndex, which refresh the score title,
 * the word list and short messages. Child screens use request codes 2 (completed), 4 (word list),
 * 5 (speech setup) and 6 (settings), and onActivityResult routes each one back, passing any other
 * code to the download helper.
 */
package se.drarefen.games.alfagrid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadListener;
import se.drarefen.base.downloadbase.DownloadManager;

public class AlfagridActivity extends Activity implements AdapterView.OnItemClickListener, MainView.Listener, GameBoard.GameBoardListener {

    protected String appTitle, activityTitle, shortActivityTitle;

    protected MainView mainView;

    protected Toast toast = null;
    protected WordListActivity.TranslateToast translateToast = null;
    protected long lastToastTime = 0;

    protected GameListActivity.GameOptions gameListArgs = null;

    protected final StringBuilder titleBuilder = new StringBuilder();
    /**
     * Filled by the board's readScore with three scores, which replace markers d1, d2 and d3 in
     * the title.
     */
    protected final int[] scoreCounts = new int[3];

    protected GameBoard gameController = null;
    protected GameApplication.SpeechHelper speechController;

    /**
     * -1 means not yet measured. onMessage computes it on first use, and a configuration change
     * resets it.
     */
    protected int toastYOffset = -1;
    protected ListView wordListView = null;
    protected WordListActivity.EmbeddedWordAdapter wordListAdapter = null;

    protected int displayWidth = 0;
    protected int displayHeight = 0;

    protected int titleWidth = 0;

    protected WordGame gameHolder = null;
    protected DownloadListener downloadHelper = null;

    /**
     * Index of the word whose hint cell is shown, or -1. It survives restarts under the hwi key.
     */
    protected int hintWordIndex = -1;
    protected boolean pickMode = false;

    /**
     * Returns true only when a word exists at wordIndex and claimHint gives a non-negative cell,
     * which the cursor then moves to. A negative index or no open game returns false without any
     * call.
     */
    private boolean tryHighlightWord(final int wordIndex) {

        boolean result = false;
        int h = -1;
        WordEntry e = (wordIndex < 0 || gameHolder == null) ? null : gameHolder.wordList.wordAt(wordIndex);
        if (e != null) {
            h = e.claimHint();
            if (h >= 0) {
                mainView.moveCursorTo(h);
                result = true;
            }
        }
        return result;
    }

    /**
     * Picks the full title when titleWidth is below the display width and the short one otherwise.
     * It then replaces the first occurrence of d1, d2 and d3 with the three scores and of s1 with
     * the app name. A marker missing from the template leaves that part unchanged.
     */
    private String buildTitle() {
        titleBuilder.setLength(0);
        if (titleWidth < displayWidth) {
            titleBuilder.append(activityTitle);
        } else {
            titleBuilder.append(shortActivityTitle);
        }
        DownloadBaseUtils.replaceWithInt(titleBuilder, "d1", scoreCounts[0]);
        DownloadBaseUtils.replaceWithInt(titleBuilder, "d2", scoreCounts[1]);
        DownloadBaseUtils.replaceWithString(titleBuilder, "s1", appTitle);
        DownloadBaseUtils.replaceWithInt(titleBuilder, "d3", scoreCounts[2]);
        return titleBuilder.toString();
    }

    private void updateTitle() {

        // readScore must fill scoreCounts before buildTitle reads them.
        gameController.readScore(scoreCounts);

        setTitle(buildTitle());

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updateDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        // Below API 13 only the older width and height getters exist. Newer systems fill a Point
        // through getSize instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        } else {
            final Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        }
    }

    @Override
    public final void onReset() {
        updateTitle();
        if (wordListAdapter != null) {
            wordListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final int getBottomInset() {

        // Starts from the top of the visible window frame and uses the content view's top instead
        // when that view is found. onMessage places toasts at half this value.
        final Rect r = new Rect();
        final Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        int result = r.top;

        final View v = w.findViewById(android.R.id.content);
        if (v != null) { result = v.getTop(); }

        return result;
    }

    @Override
    public final void onIndex(final int points) {
        final GameApplication ga = (GameApplication) getApplication();
        ga.saveHighscore(points);
        // Started with request code 2, and that result makes onActivityResult finish this activity
        // as well.
        final Intent i = new Intent(this, CompletedActivity.class);

        final WordList2 wl = gameHolder.wordList;

        i.putExtra("se.drarefen.alfagrid.noOfWordFound", wl.foundCount);
        i.putExtra("se.drarefen.alfagrid.points", wl.points);

        final WordGameConfig wgc = (WordGameConfig) gameHolder.config;
        // Picture extras are added only when the config names an alternative image.
        if (wgc.altImageInfo.imageName != null) {
            i.putExtra("se.drarefen.alfagrid.image", wgc.altImageInfo.imageName);
            // The zip path is sent only for a downloaded group; built-in pictures are in the assets.
            if (!wgc.gameGroup.isBuiltIn()) {
                i.putExtra("se.drarefen.alfagrid.image_zip", wgc.gameGroup.getFileName());
            }
            final WordGameConfig.GameOptions go = (WordGameConfig.GameOptions) wgc.findVariant(getString(R.string.languagecode));
            if (go != null) {
                final WordGameConfig.GameOptions.ArtCredit ac = go.templateArt;

                // The art search text is sent only when the language variant has an art name and
                // the built text is not null.
                if (ac.hasArtName()) {
                    final String artFlash = ShowImageActivity.buildArtSearchText(getString(R.string.art_flash), ac.artName, ac.artistName);
                    if (artFlash != null) {
                        i.putExtra("se.drarefen.alfagrid.artflash", artFlash);
                    }
                }

            }
        }

        startActivityForResult(i, 2);
    }

    @Override
    public final void onMessage(final String message) {

        final Context ctx = getApplicationContext();
        final long currTime = SystemClock.uptimeMillis();
        final long diff = currTime - lastToastTime;

        // A new toast is made when none exists or when at least 2000 ms have passed since the last
        // new one. Otherwise the visible toast only gets the new text. Messages at 1000, 2500 and
        // 3100 ms give a new toast, a text update (1500 ms gap) and another new toast (2100 ms
        // gap). Only new toasts are spoken, and only when the message is longer than one
        // character.
        if (toast == null || diff >= 2000) {
            if (toastYOffset == -1) {
                toastYOffset = (getBottomInset() / 2);
            }
            toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP|Gravity.LEFT, 0, toastYOffset);
            toast.show();
            lastToastTime = currTime;

            if (message.length() > 1 && speechController != null) {
                speechController.speak(message);
            }

        } else {
            toast.setText(message);
        }

    }

    @Override
    public final void onComplete() {

        mainView.hintCurrent();

    }

    @Override
    public final void onProgress(final int wordIndex) {

        updateTitle();

        if (wordListAdapter != null) {
            // Scrolls only for a valid word index whose position in the list is found.
            if (wordIndex >= 0 && wordListView != null) {
                final int l = wordListAdapter.positionOf(wordIndex);
                if (l >= 0) {
                    wordListView.smoothScrollToPosition(l);
                }
            }
            wordListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request code 2 is the completed screen. The game is over, so this activity closes too,
        // with result 0.
        if (requestCode == 2) {

            setResult(0);
            finish();

        } else if (requestCode == 4) {

            // Request code 4 returns the word list's state. The returned hint index is kept only
            // if that word can still be highlighted, and otherwise it becomes -1.
            final Bundle extras = data.getExtras();
            if (extras != null) {
                gameHolder.wordList.restoreState(extras);
                hintWordIndex = extras.getInt("se.drarefen.alfagrid.hwi", -1);

                if (hintWordIndex != -1) {
                    boolean hiliteResult = tryHighlightWord(hintWordIndex);
                    hintWordIndex = (hiliteResult) ? hintWordIndex : -1;
                } else {
                    hintWordIndex = -1;
                }
            }

        } else if (requestCode == 5) {

            // Request code 5 comes from speech setup, and the helper gets the result code to
            // finish initialising.
            if (speechController != null) {
                speechController.initTts(this, resultCode);
            }

        } else if (requestCode == 6) {

            if (resultCode == Activity.RESULT_OK) {
                final Bundle extras = data.getExtras();
                if (extras != null) {
                    final GameApplication ga = ((GameApplication) getApplication());
                    final boolean enabled = extras.getBoolean("se.drarefen.alfagrid.enable_tts");
                    // Switching on creates a helper only if speech was off, and switching off
                    // drops it only if speech was on, so repeating the current setting changes
                    // nothing.
                    if (enabled) {
                        if (!ga.isSpeechEnabled(this)) {
                            ga.setSpeechEnabled(this, enabled);
                            speechController = ga.obtainSpeechHelper(this, gameHolder.getGameName(), 5);
                        }
                    } else if (ga.speechEnabled) {
                        ga.setSpeechEnabled(this, enabled);
                        speechController = null;
                    }
                }
            }

        } else {

            if (downloadHelper != null) {
                downloadHelper.onProgress(requestCode, resultCode);
            }

        }

    }

    @Override
    public void onBackPressed() {
        // The result carries the board state and game options in one bundle, the same two parts
        // onCreate reads from an old_game bundle when resuming.
        final Bundle b = new Bundle();
        gameController.saveState(b);
        final Intent result = new Intent();
        gameListArgs.writeToBundle(b);
        result.putExtras(b);
        setResult(Activity.RESULT_OK, result);

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size changed. The toast offset is recomputed on the next message, and the
        // title choice is made against the new width.
        toastYOffset = -1;
        updateDisplaySize();
        updateTitle();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return (wordListView == null) ? false :
                WordListActivity.handleContextItem(this, gameHolder, wordListView, wordListAdapter, item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);

        final GameApplication ga = (GameApplication) getApplication();
        ga.initLanguage(this);

        toastYOffset = -1;

        final Bundle extras = this.getIntent().getExtras();
        // When resuming, the previous game's bundle supplies the options. If there is no saved
        // instance state, the bundle also stands in for it, so the board and hint index come back
        // from it.
        final boolean subsequent = extras.getBoolean("se.drarefen.alfagrid.resume_game", false);
        final Bundle previous = (subsequent) ? extras.getBundle("se.drarefen.alfagrid.old_game") : null;

        if (subsequent) {
            final Bundle b = previous;
            gameListArgs = new GameListActivity.GameOptions(b);
            if (savedInstanceState == null) {
                savedInstanceState = b;
            }
        } else {
            gameListArgs = new GameListActivity.GameOptions(extras);
        }

        if (savedInstanceState != null) {
            hintWordIndex = savedInstanceState.getInt("se.drarefen.alfagrid.hwi", -1);
        } else if (extras != null) {
            hintWordIndex = extras.getInt("se.drarefen.alfagrid.hwi", -1);
        }

        mainView = (MainView) findViewById(R.id.SurfaceView01);

        gameController = null;

        if (mainView != null) {

            // The game session and board are created only when the layout holds MainView.
            gameHolder = (WordGame) ga.openSession(new GameListItem(gameListArgs), savedInstanceState);
            gameController = gameHolder.board;

            gameController.setListener(this);

            mainView.attach(gameController, gameHolder, this);

            final DownloadManager.ColorValue s = ((WordGameConfig) gameHolder.config).markColor;
            if (s != null) {
                mainView.setMarkColor(s.argb);
            }

        }

        appTitle = getString(R.string.app_name);
        activityTitle = getString(R.string.activity_title);
        shortActivityTitle = getString(R.string.activity_title_short);

        updateDisplaySize();

        appTitle = getString(R.string.app_name);

        final Paint paint1 = new Paint();
        // 17 scaled by the display density, plus 0.5. At density 2.0 this is 34.5.
        paint1.setTextSize(17 * getResources().getDisplayMetrics().density + 0.5f);

        final float iconWidth = getResources().getDrawable(R.mipmap.ic_launcher).getMinimumWidth();
        // titleWidth is still 0 and the scores are still zero here, so buildTitle picks the full
        // title whenever the display width is positive. That text's width, plus twice the launcher
        // icon width, is what buildTitle later compares with the screen width.
        titleWidth = (int) (paint1.measureText(buildTitle()) + iconWidth * 2);

        translateToast = new WordListActivity.TranslateToast(this);

        wordListView = (ListView) findViewById(R.id.wordlist);
        // The word list exists only when the layout has it, and the callbacks check for null
        // before using it.
        if (wordListView != null) {

            final int bgColor = mainView.getBackgroundColor();
            if (bgColor != 0) {
                wordListView.setBackgroundColor(bgColor);
            }

            wordListAdapter = new WordListActivity.EmbeddedWordAdapter(this, gameHolder.wordList, gameHolder.imageLoader);
            // pickMode lets a tap on a word move the grid cursor to one of that word's hint cells.
            pickMode = ((WordGameConfig) gameHolder.config).isFlagSet();
            wordListView.setAdapter(wordListAdapter);

            registerForContextMenu(wordListView);

            wordListView.setOnItemClickListener(this);

        }

        updateTitle();

        // Request codes this helper uses are answered in the last branch of onActivityResult. Its
        // state is restored from the same bundle the board uses.
        downloadHelper = ga.createDialog(1, this, 7);
        if (downloadHelper != null) {
            downloadHelper.restoreState(savedInstanceState);
        }

        if (gameListArgs.tts) {
            // Request code 5 matches the onActivityResult branch that finishes speech setup.
            speechController = ga.obtainSpeechHelper(this, gameHolder.getGameName(), 5);

        }

        // A restored hint index is shown again, and it is cleared if the word no longer yields a
        // hint cell.
        if (hintWordIndex >= 0) {

            final boolean result = tryHighlightWord(hintWordIndex);

            hintWordIndex = (result) ? hintWordIndex : -1;

        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.wordlist && menuInfo != null) {
            WordListActivity.buildContextMenu(this, wordListAdapter, menu, menuInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.alfagridactivitymenu, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        // The board is detached from this listener before the session is released at the end of
        // the method.
        if (gameController != null) {
            gameController.setListener(null);
            gameController = null;
        }

        translateToast = null;

        if (wordListAdapter != null) {
            wordListAdapter.release();
            wordListAdapter = null;
        }

        if (mainView != null) {
            mainView.release();
            mainView = null;
        }

        if (wordListView != null) {
            wordListView.setOnItemClickListener(null);
            wordListView.setAdapter(null);
            wordListView.invalidateViews();
            unregisterForContextMenu(wordListView);
            wordListView = null;
        }

        if (downloadHelper != null) {
            downloadHelper.onFinish();
            downloadHelper = null;
        }

        final GameApplication ga = (GameApplication) getApplication();
        ga.releaseSession(gameHolder, true);

        super.onDestroy();

    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long l) {

        if (wordListView != null) {

            // Every tap shows the word's toast. In pickMode the tap also moves the cursor to a
            // hint cell of the tapped word.
            WordListActivity.showWordToast(wordListAdapter, gameHolder.hints, index, translateToast, speechController);

            if (pickMode) {
                final WordEntry e = (WordEntry) wordListAdapter.getItem(index);
                final int h = e.claimHint();
                if (h >= 0) {
                    mainView.moveCursorTo(h);
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;

        final int itemId = item.getItemId();

        if (itemId == R.id.menuitem_help) {

            final Intent i = new Intent(this, HelpActivity.class);
            boolean allowDiagonal = false;
            boolean allowReverse = false;

            if (gameHolder != null) {
                allowDiagonal = gameHolder.isDiagonalAllowed();
                allowReverse = gameHolder.isReverseAllowed();
            }

            final WordGameConfig.GameOptions op = (WordGameConfig.GameOptions) gameHolder.config.findVariant(this.getString(R.string.languagecode));

            if (op != null) {
                i.putExtra("se.drarefen.alfagrid.helpdesc", op.describe(this));
            }

            // The helpdiagonal key carries isDiagonalAllowed and helpbackwards carries
            // isReverseAllowed. Both stay false when no game is open.
            i.putExtra("se.drarefen.alfagrid.helpdiagonal", allowDiagonal);
            i.putExtra("se.drarefen.alfagrid.helpbackwards", allowReverse);

            startActivity(i);

            result = true;

        } else if (itemId == R.id.menuitem_showimage) {

            // Options are rebuilt from the launching intent's extras, not taken from gameListArgs.
            final GameListActivity.GameOptions args = new GameListActivity.GameOptions(getIntent().getExtras());
            final Intent i = new Intent(this, ShowImageActivity.class);
            args.writeToIntent(i);
            startActivity(i);

            result = true;

        } else if (itemId == R.id.menuitem_available_words) {

            final GameListActivity.GameOptions args = new GameListActivity.GameOptions(this.getIntent().getExtras());
            final Intent i = new Intent(this, WordListActivity.class);
            args.writeToIntent(i);
            final WordList2 wordState = gameHolder.wordList;
            final Bundle b = new Bundle();
            wordState.saveState(b);
            i.putExtras(b);
            // The word list gets the current word state and answers under request code 4, which
            // restores it here.
            startActivityForResult(i, 4);

            result = true;

        } else if (itemId == R.id.menuitem_hint) {

            mainView.hintCurrent();

            result = true;

        } else if (itemId == R.id.menuitem_settings) {

            // Request code 6. onActivityResult switches speech on or off.
            final Intent i = new Intent(this, SettingsActivity.class);
            i.putExtra("se.drarefen.alfagrid.enable_tts", ((GameApplication) getApplication()).isSpeechEnabled(this));
            startActivityForResult(i, 6);

            result = true;

        }

        // Items not handled above fall back to the default menu handling.
        if (!result) { result = super.onOptionsItemSelected(item); }

        return result;
    }

    @Override
    public void onPause() {
        if (mainView != null) {
            mainView.stop();
        }
        if (downloadHelper != null) {
            downloadHelper.onStart();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mainView != null) {
            MainView.noop();
        }

        if (wordListView != null) { wordListView.invalidateViews(); }

        if (downloadHelper != null) {
            downloadHelper.onStop();
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {

        // The hint index is stored under the key onCreate reads back. Board and download state
        // follow in the same bundle.
        savedInstanceState.putInt("se.drarefen.alfagrid.hwi", hintWordIndex);

        super.onSaveInstanceState(savedInstanceState);
        if (gameController != null) {
            gameController.saveState(savedInstanceState);
        }

        if (downloadHelper != null) {
            downloadHelper.saveState(savedInstanceState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
