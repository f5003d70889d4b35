/*
 * Edits the art details of one of two sheets in app.session2: the mark sheet when launched with
 * intent_for_result set, the grid sheet otherwise. resultMode picks the sheet, the preview bitmap
 * key and which sheet is written to the result intent. onCreate starts the session, fills the type
 * spinner, loads the fields and shows a preview. Tapping the image opens a picker (request 1),
 * tapping the agreement text opens AgreementActivity (request 2), and a language result (request
 * 0) swaps the localized name and artist. Fields go back into the sheet on back and when state is
 * saved.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.drarefen.base.downloadbase.CompatReflect;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.games.alfagrid.AboutArtActivity;

public class DefineArtActivity extends LanguageMenuActivity implements View.OnClickListener {
    protected boolean resultMode;
    protected ArrayAdapter<ArtTypeItem> artTypeAdapter;
    protected ImageView artImage = null;
    protected EditText nameField = null;
    protected EditText widthField = null;
    protected EditText heightField = null;
    protected EditText createdField = null;
    protected Spinner artTypeSpinner = null;
    protected EditText artistField = null;
    protected LabelView widthLabel;
    protected LabelView heightLabel;
    protected LabelView createdLabel;
    protected CheckBox agreeBox;
    protected TextView agreeText;
    /**
     * Measured once, on the first preview that has an image, and reused for every later load.
     */
    Point previewSize = null;

    public DefineArtActivity() {
        super(2);
    }

    /**
     * An empty field reads as 0, and so does text that Float.valueOf cannot parse, such as ".".
     */
    private static float readFloat(EditText field) {
        String value = field.getText().toString();
        try {
            return (value.length() > 0) ? Float.valueOf(value) : 0;
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }

    private void saveFields(final GameApp app) {
        // Name and artist are stored under the current appLanguage only.
        ArtDefinition artdef = resultMode ? app.session2.markSheet : app.session2.gridSheet;
        artdef.setName(app.appLanguage, nameField.getText().toString());
        artdef.artWidth = readFloat(widthField);
        artdef.artHeight = readFloat(heightField);
        String create = createdField.getText().toString();
        // An empty year, or one too large for an int, is stored as 0.
        try {
            artdef.created = (create.length() > 0) ? Integer.parseInt(create) : 0;
        }
        catch(NumberFormatException e) {
            artdef.created = 0;
        }
        // The last spinner entry carries typeId -1.
        artdef.type = ((ArtTypeItem)artTypeSpinner.getSelectedItem()).typeId;
        artdef.setArtistName(app.appLanguage, artistField.getText().toString());
    }

    private void applyAgreement(ArtDefinition artdef) {
        agreeBox.setChecked(artdef.isLicensed());
    }

    private void loadFields(final GameApp app) {
        ArtDefinition artdef = resultMode ? app.session2.markSheet : app.session2.gridSheet;

        nameField.setText(artdef.getName(app.appLanguage));
        // Numbers are shown through String.valueOf, so a width of 30 shows as 30.0 and an unset
        // year as 0.
        widthField.setText(String.valueOf(artdef.artWidth));
        heightField.setText(String.valueOf(artdef.artHeight));
        createdField.setText(String.valueOf(artdef.created));

        int artTypeId = artdef.type;
        int n = artTypeAdapter.getCount();
        int pos;
        // A linear search for the stored type; when none matches, pos ends at n and the spinner
        // keeps its current choice.
        for(pos = 0; pos < n; ++pos)
            if(artTypeAdapter.getItem(pos).typeId == artTypeId)
                break;
        // Position 0 is not set either, since it is the adapter's first entry.
        if((pos > 0) && (pos < n))
            artTypeSpinner.setSelection(pos);

        applyAgreement(artdef);

        artistField.setText(artdef.getArtistName(app.appLanguage));
    }

    private void updatePreview(final GameApp app) {
        // With no image Uri the built-in drawable is shown instead.
        final Uri backgroundImage = resultMode ? app.session2.getMarkUri() : app.session2.getGridUri();
        String key = resultMode ? "PREVIEWRESULT" : "PREVIEW";
        if(backgroundImage != null) {
            if(previewSize == null) {
                previewSize = new Point();
                DownloadBaseUtils.measureView(artImage, previewSize);
            }

            // The key separates the grid and mark previews; a null bitmap leaves the previous
            // image in place.
            Bitmap bmp = app.loadBitmap(this, key, backgroundImage, previewSize.x, previewSize.y, false);
            if(bmp != null)
                artImage.setImageBitmap(bmp);
        }
        else
            artImage.setImageResource(R.drawable.ic_housegut);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameApp app = (GameApp)getApplication();
        switch(requestCode) {
            case 0:
                // A language choice arrives as request 0 with result code 1 and the language under
                // the lang key.
                if(resultCode == 1) {
                    String lang = data.getExtras().getString("se.drarefen.alfagrid.lang");
                    if(!lang.equals(app.appLanguage)) {
                        // The text in the fields is first stored under the old language, then the
                        // fields are reloaded for the new one.
                        ArtDefinition artdef = resultMode ? app.session2.markSheet : app.session2.gridSheet;
                        artdef.setName(app.appLanguage, nameField.getText().toString());
                        artdef.setArtistName(app.appLanguage, artistField.getText().toString());

                        nameField.setText(artdef.getName(lang));
                        artistField.setText(artdef.getArtistName(lang));

                        app.appLanguage = lang;
                        CompatReflect.invalidateMenu(this);
                    }
                }
                break;

            case 1:
                if(resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String key = resultMode ? "PREVIEWRESULT" : "PREVIEW";
                    ArtDefinition artdef = resultMode ? app.session2.markSheet : app.session2.gridSheet;
                    // When the sheet already has an image, a null pick or the same Uri changes
                    // nothing and keeps the loaded bitmaps.
                    if(artdef.backgroundImage != null) {
                        if((uri == null) || artdef.backgroundImage.equals(uri))
                            break;
                    }
                    // The old preview bitmap is released before the Uri changes; in grid mode the
                    // IMAGE bitmap goes too, since it comes from the grid image.
                    app.releaseBitmap(key);
                    if(!resultMode)
                        app.releaseBitmap("IMAGE");
                    artdef.backgroundImage = uri;
                    updatePreview(app);
                }
                break;

            case 2:
                if(resultCode == RESULT_OK) {
                    ArtDefinition artdef = resultMode ? app.session2.markSheet : app.session2.gridSheet;
                    // Reads the rights returned by AgreementActivity into the sheet, then syncs
                    // the checkbox with the new license state.
                    artdef.readRightsFromBundle(data.getExtras(), ArtDefinition.newKeyBuilder(), null);
                    applyAgreement(artdef);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // There is no cancel path: back always saves the fields and returns RESULT_OK with the
        // edited sheet and language extras.
        Intent intent = new Intent();
        GameApp app = (GameApp)getApplication();
        saveFields(app);
        if(resultMode)
            app.session2.writeMarkSheetToIntent(intent);
        else
            app.session2.writeGridSheetToIntent(intent);
        app.putLanguageExtras(intent);

        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The image view opens the picker; the only other view given this listener is the
        // agreement text.
        if(v.getId() == R.id.imageView1) {
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Checking resolveActivity first avoids starting an intent no installed app can
            // handle; a toast is shown instead.
            if(pickImageIntent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(pickImageIntent, 1);
            else
                Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(this, AgreementActivity.class);
            // Passes on the mode flag under the same key this activity reads in onCreate.
            intent.putExtra("intent_for_result", resultMode);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.define_art_activity);

        Bundle b = getIntent().getExtras();
        if(b != null)
            resultMode = b.getBoolean("intent_for_result", false);
        else
            resultMode = false;

        GameApp app = (GameApp)getApplication();
        // The session must be started before loadFields and updatePreview, which both read
        // app.session2.
        app.startSession(resultMode, savedInstanceState);

        artImage = (ImageView)findViewById(R.id.imageView1);
        nameField = (EditText)findViewById(R.id.editText_name);
        widthField = (EditText)findViewById(R.id.editText_width);
        heightField = (EditText)findViewById(R.id.editText_height);
        createdField = (EditText)findViewById(R.id.editText_created);
        artistField = (EditText)findViewById(R.id.editText_artistName);
        widthLabel = new LabelView((TextView)findViewById(R.id.textView_width));
        heightLabel = new LabelView((TextView)findViewById(R.id.textView_height));
        createdLabel = new LabelView((TextView)findViewById(R.id.textView_created));

        agreeBox = (CheckBox)findViewById(R.id.checkBox_i_agree);
        agreeText = (TextView)findViewById(R.id.textView_i_agree);
        // Blue and underlined so the text reads as a link.
        agreeText.setTextColor(0xff0000ff);
        agreeText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        artTypeSpinner = (Spinner)findViewById(R.id.spinnerArtType);
        // The list holds one item per technique code plus a final -1 item, n + 1 in all.
        int n = AboutArtActivity.techniqueCodes.length;
        ArrayList<ArtTypeItem> typeList = new ArrayList<ArtTypeItem>(n + 1);
        for(int i = 0; i < n; ++i)
            typeList.add(new ArtTypeItem(this, AboutArtActivity.techniqueCodes[i]));
        typeList.add(new ArtTypeItem(this, -1));
        artTypeAdapter = new ArrayAdapter<ArtTypeItem>(this, android.R.layout.simple_spinner_item, typeList);
        artTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        artTypeSpinner.setAdapter(artTypeAdapter);

        // Must follow setAdapter, because loadFields searches the adapter for the stored type.
        loadFields(app);

        updatePreview(app);

        artImage.setOnClickListener(this);
        agreeText.setOnClickListener(this);

        // Size units follow app.metricUnits: centimetres when true, inches otherwise.
        String unit = getString(app.metricUnits ? R.string.unit_cm : R.string.unit_inch);
        widthLabel.setUnit(unit);
        heightLabel.setUnit(unit);
        createdLabel.setUnit(getString(R.string.year));
    }

    @Override
    public void onDestroy() {
        artImage.setOnClickListener(null);

        artImage = null;
        nameField = null;
        widthField = null;
        heightField = null;
        createdField = null;
        artistField = null;
        widthLabel = null;
        heightLabel = null;
        createdLabel = null;
        agreeBox = null;
        agreeText.setOnClickListener(null);
        agreeText = null;

        // Empties the adapter and detaches it from the spinner before the references are dropped.
        artTypeAdapter.clear();
        artTypeAdapter.notifyDataSetInvalidated();
        artTypeAdapter = null;
        artTypeSpinner.setAdapter(null);
        artTypeSpinner = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameApp app = (GameApp)getApplication();
        // The fields are saved first so the session holds the current edits when
        // handleSessionResult writes it into outState.
        saveFields(app);
        app.handleSessionResult(resultMode, outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds its Context weakly; toString looks up the technique name on each call and returns an
     * empty string once the Context is gone.
     */
    protected static final class ArtTypeItem {
        protected final WeakReference<Context> context;
        protected final int typeId;

        public ArtTypeItem(Context context, int typeId) {
            this.context = new WeakReference<>(context);
            this.typeId = typeId;
        }

        @Override
        public final String toString() {
            Context current = context.get();
            return (current != null) ? current.getString(AboutArtActivity.getTechniqueNameId(typeId)) : "";
        }
    }

    /**
     * Keeps the label's text from construction so that setUnit, called more than once, does not
     * stack units: a width label with unit cm reads as the label text followed by (cm).
     */
    public static final class LabelView {
        public final CharSequence originalText;
        public final TextView view;

        public LabelView(TextView tv) {
            this.view = tv;
            this.originalText = tv.getText();
        }

        protected final void setUnit(String unit) {
            StringBuilder builder = new StringBuilder(100);
            builder.append(originalText).append(' ').append('(').append(unit).append(')');
            view.setText(builder.toString());
        }
    }
}
