/*
 * Shows a color chooser and a preview and returns the chosen color. onCreate takes the starting
 * color from the saved state if there is one, otherwise from the intent extra. When neither exists
 * it stays opaque red. The color is pushed into both views, and wheel selections arrive through
 * onSegmentSelected, which updates selectedColor and the preview. onSaveInstanceState keeps the
 * color across recreation, and onBackPressed returns it.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Returns the chosen color under "se.drarefen.color" when back is pressed. The result is always
 * RESULT_OK, even if nothing changed.
 */
public class ChooseColorActivity extends Activity implements ColorWheel.SelectionListener {

    /**
     * The single value that is saved, restored and returned. It is ARGB as used by the views.
     */
    public int selectedColor;

    public ChooseColorView colorChooser;

    public ColorView colorPreview;

    @Override
    public final void onSegmentSelected(final int color) {
        if (this.colorPreview != null) {
            this.selectedColor = color;
            this.colorPreview.setColor(this.selectedColor);
        }
    }

    @Override
    public void onBackPressed() {
        final Intent data = new Intent();
        data.putExtra("se.drarefen.color", this.selectedColor);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_color);
        // Opaque red (ARGB 0xFFFF0000) is the starting value. If extras exist but lack the key,
        // getInt returns 0 and replaces it with fully transparent black.
        this.selectedColor = 0xFFFF0000;
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.selectedColor = extras.getInt("se.drarefen.color");
            }
        }
        else {
            // A recreated activity ignores the intent and keeps the color chosen before
            // recreation.
            this.selectedColor = savedInstanceState.getInt("se.drarefen.color");
        }
        this.colorChooser = (ChooseColorView) findViewById(R.id.ChooseColorView01);
        if (this.colorChooser != null) {
            // The activity registers itself as the chooser's listener. onDestroy unregisters it,
            // so the view keeps no reference to a finished activity.
            this.colorChooser.setColorListener(this);
            this.colorChooser.setColor(this.selectedColor);
            this.colorChooser.invalidate();
        }
        this.colorPreview = (ColorView) findViewById(R.id.ColorView01);
        if (this.colorPreview != null) {
            this.colorPreview.setColor(this.selectedColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.choose_color_activity, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (this.colorChooser != null) {
            this.colorChooser.setColorListener(null);
            this.colorChooser = null;
        }
        this.colorPreview = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        getApplication();
        if (itemId == R.id.menuitem_help) {
            // Help opens page 9 in an external viewer, or shows a long toast when nothing can open
            // it.
            final Intent intent = new Intent(Intent.ACTION_VIEW, GameApp.getHelpUri(9));
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException ignore) {
                    Toast.makeText(ChooseColorActivity.this, R.string.app_not_available, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(ChooseColorActivity.this, R.string.app_not_available, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("se.drarefen.color", this.selectedColor);
    }

}
