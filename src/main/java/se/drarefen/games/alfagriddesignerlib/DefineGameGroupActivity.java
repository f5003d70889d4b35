/*
 * Edits the game group's name in app.session2.wordStore for the current app language. onCreate
 * restores the session and loads the name; a language result saves the name under the old language
 * before loading it in the new one. nameChanged collects whether any setGroup call reported a
 * change, across language switches and recreation, where it is kept under the groupchanged key.
 * Back returns the word store, language extras and the group being edited only when something
 * changed, and RESULT_CANCELED otherwise.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import se.drarefen.base.downloadbase.CompatReflect;

public class DefineGameGroupActivity extends LanguageMenuActivity {
    /**
     * Taken from the launching intent and returned unchanged in the result, so the caller learns
     * which group was edited.
     */
    protected String editGroupName;
    protected EditText nameField;
    /** Set when a language switch or state saving stored a changed name. */
    protected boolean nameChanged;

    public DefineGameGroupActivity() {
        super(8);
        editGroupName = null;
    }

    /**
     * Returns whether wordStore accepted the name as a change. The language switch and state
     * saving keep this result in nameChanged for onBackPressed.
     */
    private boolean trySaveName(final GameApp app) {
        final TaskData wordStore = app.session2.wordStore;
        String groupName = nameField.getText().toString();
        return wordStore.setGroup(app.appLanguage, groupName);
    }

    private void loadName(final GameApp app) {
        final TaskData wordStore = app.session2.wordStore;
        nameField.setText(wordStore.getGroup(app.appLanguage));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 0:
                if(resultCode == 1) {
                    GameApp app = (GameApp)getApplication();
                    String lang = data.getExtras().getString("se.drarefen.alfagrid.lang");
                    if(!lang.equals(app.appLanguage)) {
                        // The name is stored under the old language before switching.
                        nameChanged |= trySaveName(app);

                        // Change language and load corresponding data
                        app.appLanguage = lang;
                        loadName(app);
                        CompatReflect.invalidateMenu(this);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        GameApp app = (GameApp)getApplication();
        // With no name changed in any language, the edit cancels and nothing is returned.
        if(trySaveName(app) || nameChanged) {
            app.session2.writeWordStoreToIntent(intent);
            app.putLanguageExtras(intent);

            // Without a group from the intent, the result carries no group name.
            if(editGroupName != null)
                intent.putExtra("se.drarefen.editgamegroup", editGroupName);

            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.define_game_group_activity);

        GameApp app = (GameApp)getApplication();
        app.restoreSession(savedInstanceState, 2);
        // Restores the change flag saved before recreation, so earlier changes still count on
        // back.
        if(savedInstanceState != null)
            nameChanged = savedInstanceState.getBoolean("se.drarefen.groupchanged");

        Bundle b = getIntent().getExtras();
        if(b != null)
            editGroupName = b.getString("se.drarefen.editgamegroup");

        nameField = (EditText)findViewById(R.id.editText_name);
        loadName(app);
    }

    @Override
    public void onDestroy() {
        nameField = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameApp app = (GameApp)getApplication();
        // Saved into the word store before pauseSession, so the outState holds the latest text.
        nameChanged |= trySaveName(app);
        outState.putBoolean("se.drarefen.groupchanged", nameChanged);
        app.pauseSession(outState);

        super.onSaveInstanceState(outState);
    }
}
