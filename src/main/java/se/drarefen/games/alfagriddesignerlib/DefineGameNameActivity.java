/*
 * Edits the game's name in app.session2.wordStore for the current app language. Unlike the group
 * screen, no change is tracked: back always saves the name and returns RESULT_OK with the word
 * store and language extras. A language result stores the name under the old language, then loads
 * the name for the new one.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import se.drarefen.base.downloadbase.CompatReflect;

public class DefineGameNameActivity extends LanguageMenuActivity {
    protected EditText nameField;

    public DefineGameNameActivity() {
        super(7);
    }

    private void saveName(final GameApp app) {
        TaskData wordStore = app.session2.wordStore;
        wordStore.setName(app.appLanguage, nameField.getText().toString());
    }

    private void loadName(final GameApp app) {
        final TaskData wordStore = app.session2.wordStore;
        nameField.setText(wordStore.getName(app.appLanguage));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 0:
                if(resultCode == 1) {
                    GameApp app = (GameApp)getApplication();
                    String lang = data.getExtras().getString("se.drarefen.alfagrid.lang");
                    if(!lang.equals(app.appLanguage)) {
                        // Saved before appLanguage changes so the text is kept under the language
                        // it was typed in.
                        saveName(app);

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
        GameApp app = (GameApp) getApplication();
        // The current text is stored before the word store is written to the result.
        saveName(app);
        app.session2.writeWordStoreToIntent(intent);
        app.putLanguageExtras(intent);

        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.define_game_name_activity);

        GameApp app = (GameApp)getApplication();
        // The session is restored before loadName, which reads app.session2.
        app.restoreSession(savedInstanceState, 1);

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
        // Saved before pauseSession so outState holds the text as it is now.
        saveName(app);
        app.pauseSession(outState);

        super.onSaveInstanceState(outState);
    }
}
