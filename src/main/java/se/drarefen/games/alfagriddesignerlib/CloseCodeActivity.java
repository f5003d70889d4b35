/*
 * Asks for a code and uses it to change whether a game group stored in the app's DownloadManager
 * is closed. onCreate takes the group id from the intent, reads the game's hidden flag into
 * closed, and labels the button close when it is set and open otherwise. A click passes the group
 * id, the typed code and that flag to store.closeGame; success finishes with RESULT_OK, a rejected
 * code shows an alert and keeps the screen open, and an IOException shows its message followed by
 * a CodeBuilder's text.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import se.drarefen.base.downloadbase.CodeBuilder;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;

public class CloseCodeActivity extends Activity implements View.OnClickListener {
    /**
     * Copied from Game.isHidden in onCreate; stays false when there are no extras or the group's
     * game is not found.
     */
    public boolean closed;
    protected String groupId;
    protected Button actionButton;
    protected EditText codeField;

    public CloseCodeActivity() {
        super();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Editable ed = codeField.getText();
        // A null Editable gives a null code, which is passed on as is.
        String code = (ed != null) ? ed.toString() : null;
        // Without a group id from the intent a click does nothing.
        if(groupId != null) {
            DownloadManager store = ((GameApp)getApplication()).store;
            boolean ok;
            try {
                ok = store.closeGame(groupId, code, closed);
                if(ok) {
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(R.string.error));
                    alert.setMessage(R.string.error_wrong_code);
                    alert.create().show();
                }
            }
            catch (IOException e) {
                CodeBuilder code_builder = new CodeBuilder(13);
                String msg = e.getMessage();
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                // An exception with no message gives an empty first line, followed by the
                // CodeBuilder's text on the next line.
                StringBuilder builder = new StringBuilder(msg != null ? msg : "").append('\n').append(code_builder);

                alert.setTitle(getString(R.string.error));
                alert.setMessage(builder.toString());
                alert.create().show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close_code_activity);

        DownloadManager store = ((GameApp)getApplication()).store;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            groupId = extras.getString("se.drarefen.gamegroup");
            Game g = store.getGame(groupId);
            if(g != null)
                closed = g.isHidden();
        }

        actionButton = (Button)findViewById(R.id.button);
        if(closed)
            actionButton.setText(R.string.close);
        else
            actionButton.setText(R.string.open);
        actionButton.setOnClickListener(this);

        codeField = (EditText)findViewById(R.id.editText_code);
    }

    @Override
    public void onDestroy() {
        // Drops the click listener so the button no longer refers to this activity.
        actionButton.setOnClickListener(null);
        actionButton = null;
        codeField = null;
        super.onDestroy();
    }
}
