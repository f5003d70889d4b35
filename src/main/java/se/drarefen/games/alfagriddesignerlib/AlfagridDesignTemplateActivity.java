/*
 * Edits a cell mask over a grid and returns it as a bit string. onCreate reads the grid size,
 * template width, mark color, an optional background image URI and the initial mask from the
 * intent; a mask in the saved state wins over the intent's. It builds a MaskGrid and attaches it
 * to the DesignerMainView, with any background wrapped in BitmapSource. Menu items clear or fill
 * the mask and redraw. Back returns the mask under "property_template" with RESULT_OK. A
 * DownloadListener from the application for request 1 follows the lifecycle: it restores and saves
 * state, gets onStart on pause, onStop on resume, onProgress for request-1 results and onFinish on
 * destroy.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import se.drarefen.base.downloadbase.DownloadListener;
import se.drarefen.games.alfagrid.GameInfo;

public class AlfagridDesignTemplateActivity extends Activity {

    /**
     * A GameInfo that carries only an image for the designer view. Columns, rows and hint are all
     * -1, it is never complete and it scores 0 points.
     */
    protected static final class BitmapSource implements GameInfo {

        final Bitmap bitmap;

        public BitmapSource(final Bitmap bitmap) {
            super();
            this.bitmap = bitmap;
        }

        @Override
        public final Bitmap getImage() {
            return this.bitmap;
        }

        @Override
        public final int getImageCols() {
            return -1;
        }

        @Override
        public final int getImageRows() {
            return -1;
        }

        @Override
        public final int nextHint() {
            return -1;
        }

        @Override
        public final boolean isComplete() {
            return false;
        }

        @Override
        public final int getPoints() {
            return 0;
        }

    }

    /**
     * Built in onCreate and read by back, the menu and save-state; it is null again after
     * onDestroy.
     */
    protected MaskGrid template = null;

    protected DesignerMainView designerView = null;

    /**
     * Stays null if the application returns no helper, which is why every use is null-checked.
     */
    protected DownloadListener activityHelper = null;

    /**
     * Forwards results of request 1 to the activity helper.
     * 
     * @param requestCode
     *            activity request code
     * @param resultCode
     *            activity result code
     * @param data
     *            activity result intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results for any other request code are dropped.
        if (requestCode == 1) {
            if (this.activityHelper != null) {
                this.activityHelper.onProgress(requestCode, resultCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Intent data = new Intent();
        // The mask is serialized the same way as in onSaveInstanceState, so the caller and a
        // recreated activity read one format.
        data.putExtra("property_template", this.template.toBitString());
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.designerView != null) {
            this.designerView.reset(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.designermain);
        final GameApp app = (GameApp) getApplication();
        final Intent activityIntent = getIntent();
        Bundle extras = activityIntent.getExtras();
        // Defaults: a 10 by 10 grid, a template width equal to the column count, and mark color 0,
        // which leaves the view's own color in place.
        int columns = extras.getInt("property_columns", 10);
        int rows = extras.getInt("property_rows", 10);
        // The template width defaults to the value read into columns.
        int maskWidth = extras.getInt("property_template_width", columns);
        int markcolor = extras.getInt("property_markcolor", 0);
        String background = extras.getString("property_background");
        String bitMask = extras.getString("property_template");
        // On recreation the saved mask replaces the intent's, so edits made before a rotation are
        // kept.
        if (savedInstanceState != null) {
            String savedMask = savedInstanceState.getString("property_template");
            if (savedMask != null) {
                bitMask = savedMask;
            }
        }
        this.designerView = (DesignerMainView) findViewById(R.id.DesignerView01);
        this.template = new MaskGrid(columns, rows, bitMask, maskWidth);
        if (this.designerView != null) {
            Bitmap img = null;
            if (background != null) {
                // If the image cannot be loaded, img stays null. The view is then attached without
                // a background source.
                img = app.loadImage(this, Uri.parse(background));
            }
            BitmapSource bitmapSource = img != null ? new BitmapSource(img) : null;
            this.designerView.attach(this.template, bitmapSource, null);
            // A mark color of 0 means none was passed, so the view keeps its own.
            if (markcolor != 0) {
                this.designerView.setMarkColor(markcolor);
            }
        }
        // Request code 1 matches the check in onActivityResult, so results for this helper are
        // forwarded to it.
        this.activityHelper = app.createDialog(1, this, 1);
        if (this.activityHelper != null) {
            // savedInstanceState is null on a first start and goes to the helper as is.
            this.activityHelper.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.design_template, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The view is released and the helper is finished before the references are dropped.
        if (this.designerView != null) {
            this.designerView.release();
            this.designerView = null;
        }
        if (this.template != null) {
            this.template = null;
        }
        if (this.activityHelper != null) {
            this.activityHelper.onFinish();
            this.activityHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_clear_template) {
            // Clear and fill change the model only; invalidate is needed so the view redraws the
            // new mask.
            this.template.clearMask();
            this.designerView.invalidate();
            return true;
        }
        else if (itemId == R.id.menu_fill_template) {
            this.template.fillAll();
            this.designerView.invalidate();
            return true;
        }
        else if (itemId == R.id.menuitem_help) {
            getApplication();
            // Help opens page 5 in an external viewer, or shows a long toast if none can handle
            // it.
            final Intent intent = new Intent(Intent.ACTION_VIEW, GameApp.getHelpUri(5));
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException ignore) {
                    Toast.makeText(AlfagridDesignTemplateActivity.this, R.string.app_not_available, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(AlfagridDesignTemplateActivity.this, R.string.app_not_available, Toast.LENGTH_LONG)
                        .show();
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /* ********************************************************************* */
    /* (non-Javadoc)
     * @see android.app.Activity#onPause() */
    @Override
    public void onPause() {
        if (this.designerView != null) {
            // Drawing in the designer view stops while the activity is not in the foreground.
            this.designerView.stop();
        }
        if (this.activityHelper != null) {
            this.activityHelper.onStart();
        }
        super.onPause();
    }

    /* ********************************************************************* */
    /* (non-Javadoc)
     * @see android.app.Activity#onResume() */
    @Override
    public void onResume() {
        if (this.designerView != null) {
            DesignerMainView.noop();
        }
        if (this.activityHelper != null) {
            this.activityHelper.onStop();
        }
        super.onResume();
    }

    /**
     * Save the state
     * 
     * @param outState bundle location
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.template != null) {
            // The mask saved here is what onCreate prefers over the intent extra when the activity
            // is recreated.
            outState.putString("property_template", this.template.toBitString());
        }
        if (this.activityHelper != null) {
            this.activityHelper.saveState(outState);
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
