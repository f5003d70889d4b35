/*
 * Lets the user set the rights choice and the no-violence flag on one ArtDefinition held in the
 * application's session2. onCreate selects markSheet or gridSheet and checks the matching radio
 * button and the checkbox. onBackPressed writes the controls back into that same object, copies
 * its rights into the result intent and returns RESULT_OK. onSaveInstanceState stores the rights
 * of the selected sheet in the saved bundle. The options menu only opens a help page.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Edits the rights choice and the no-violence agreement of the session's markSheet or gridSheet.
 * The "intent_for_result" extra picks which one.
 */
public class AgreementActivity extends Activity {

    @Override
    public void onBackPressed() {
        final Intent data = new Intent();
        final GameApp app = (GameApp) getApplication();
        ArtDefinition real = this.forResult ? app.session2.markSheet : app.session2.gridSheet;
        // copy is chosen by the same expression as real, so both name one object. Writing real
        // below changes what copy later puts into the intent.
        final ArtDefinition copy = this.forResult ? app.session2.markSheet : app.session2.gridSheet;
        final int checkedRadio = this.radioGroup.getCheckedRadioButtonId();
        // Starting from the stored value means that when no radio button is checked (id -1), none
        // of the branches match and the rights stay unchanged.
        int rightsId = copy.rights;
        // This id-to-number mapping (0 to 3) must stay the inverse of the switch in onCreate.
        // Otherwise a round trip would move the selection.
        if (checkedRadio == R.id.radioButtonForPersonalUseOnly) {
            rightsId = 0;
        }
        else if (checkedRadio == R.id.radioButtonIMadeThisWork) {
            rightsId = 1;
        }
        else if (checkedRadio == R.id.radioButtonIHaveAskedArtist) {
            rightsId = 2;
        }
        else if (checkedRadio == R.id.radioButtonArtistLongDead) {
            rightsId = 3;
        }
        final boolean agreed = this.noViolenceCheckBox.isChecked();
        // Fields are assigned only when the value differs, so an unchanged screen leaves the sheet
        // untouched.
        if (agreed != real.agreed) {
            real.agreed = agreed;
        }
        if (rightsId != real.rights) {
            real.rights = rightsId;
        }
        copy.putRightsToIntent(data, ArtDefinition.newKeyBuilder());
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        AgreementActivity.this.setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    protected RadioGroup radioGroup;

    protected RadioButton personalUseButton;

    protected RadioButton madeThisWorkButton;

    protected RadioButton askedArtistButton;

    protected RadioButton artistLongDeadButton;

    protected CheckBox noViolenceCheckBox;

    /**
     * true edits session2.markSheet and false edits session2.gridSheet. It is read in onCreate and
     * used by every later lookup of the sheet.
     */
    protected boolean forResult;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.agreement_activity);
        this.radioGroup = (RadioGroup) findViewById(R.id.radioGroupAgreement);
        this.personalUseButton = (RadioButton) findViewById(R.id.radioButtonForPersonalUseOnly);
        this.madeThisWorkButton = (RadioButton) findViewById(R.id.radioButtonIMadeThisWork);
        this.askedArtistButton = (RadioButton) findViewById(R.id.radioButtonIHaveAskedArtist);
        this.artistLongDeadButton = (RadioButton) findViewById(R.id.radioButtonArtistLongDead);
        this.noViolenceCheckBox = (CheckBox) findViewById(R.id.checkBoxNoViolence);
        final Bundle extras = getIntent().getExtras();
        // Without extras, or without the key, the activity edits gridSheet.
        if (extras != null) {
            this.forResult = extras.getBoolean("intent_for_result", false);
        }
        else {
            this.forResult = false;
        }
        final GameApp app = (GameApp) getApplication();
        // The saved-state bundle goes to the application before the sheet is read. It is null on a
        // fresh start.
        app.exportSummary(bundle);
        ArtDefinition real = this.forResult ? app.session2.markSheet : app.session2.gridSheet;
        // Any rights value outside 0 to 3 falls to default, so no radio button starts checked.
        switch (real.rights) {
            case 0:
                this.personalUseButton.setChecked(true);
                break;
            case 1:
                this.madeThisWorkButton.setChecked(true);
                break;
            case 2:
                this.askedArtistButton.setChecked(true);
                break;
            case 3:
                this.artistLongDeadButton.setChecked(true);
                break;
            default:
                break;
        }
        this.noViolenceCheckBox.setChecked(real.agreed);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.agreement_activity, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        this.radioGroup = null;
        this.personalUseButton = null;
        this.madeThisWorkButton = null;
        this.askedArtistButton = null;
        this.artistLongDeadButton = null;
        this.noViolenceCheckBox = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        getApplication();
        // Help opens page 13 in an external viewer. When no activity resolves the intent, or
        // starting it throws, a long toast is shown instead.
        if (itemId == R.id.menuitem_help) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, GameApp.getHelpUri(13));
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException ignore) {
                    Toast.makeText(AgreementActivity.this, R.string.app_not_available, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(AgreementActivity.this, R.string.app_not_available, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final GameApp app = (GameApp) getApplication();
        ArtDefinition real = this.forResult ? app.session2.markSheet : app.session2.gridSheet;
        // Only the rights of the selected sheet go into the bundle, under keys from a fresh key
        // builder.
        real.putRightsToBundle(outState, ArtDefinition.newKeyBuilder());
    }

}
