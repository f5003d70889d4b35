/*
 * Shows a single-choice list of language codes and hands the tapped one back to the caller. The
 * list comes from the first source that applies: the language keys of a game variant named by the
 * gamegroup and game extras, then a comma-separated langs extra, then the built-in language code
 * table. If an item equals the lang extra, it is scrolled to and checked. Each row displays the
 * localized language name looked up from its code.
 */
package se.drarefen.base.downloadbase;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Lists language choices and returns the picked code in the "se.drarefen.alfagrid.lang" extra with
 * RESULT_FIRST_USER. Pressing back returns RESULT_CANCELED with no data.
 */
public class ChooseLangActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resources2.LayoutRes.choose_activity);
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the Intent carries no extras, so this activity expects to
        // be started with at least one extra.
        String lang = extras.getString("se.drarefen.alfagrid.lang");
        String gameGroup = extras.getString("se.drarefen.alfagrid.gamegroup");
        String game = extras.getString("se.drarefen.alfagrid.game");
        String langs = extras.getString("se.drarefen.alfagrid.langs");
        int preselect = -1;

        LangItem[] items;

        if (gameGroup != null && game != null) {
            DownloadApplication app = (DownloadApplication) this.getApplication();
            // Both ids are needed for the lookup; the variant's language keys become the items, in
            // the Set's iteration order.
            GameVariant variant = app.store.getVariant(gameGroup, game);
            Set<String> variantNames = variant.getVariantNames();
            items = new LangItem[variantNames.size()];
            int index = 0;
            for (String v : variantNames) {
                if ((lang != null) && lang.equals(v))
                    preselect = index;
                items[index++] = new LangItem(this, v);
            }
        }
        else if (langs != null) {
            // Entries are used exactly as split, with no trimming, so an entry is preselected only
            // if it equals lang character for character.
            String[] langArray = langs.split(",");
            items = new LangItem[langArray.length];
            int index = 0;
            for (String langStr : langArray) {
                if ((lang != null) && lang.equals(langStr))
                    preselect = index;
                items[index++] = new LangItem(this, langStr);
            }
        }
        else {
            String[] langArray = GameVariant.langCodes;
            // Sized from langResIds but filled from langCodes; the two tables are parallel, with
            // 11 entries each.
            items = new LangItem[GameVariant.langResIds.length];
            int index = 0;
            for (String langStr : langArray) {
                if ((lang != null) && lang.equals(langStr))
                    preselect = index;
                items[index++] = new LangItem(this, langStr);
            }
        }
        ListView listview = getListView();
        ArrayAdapter<LangItem> adapter = new ArrayAdapter<LangItem>(this, android.R.layout.simple_list_item_single_choice, items);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(adapter);
        // preselect stays -1 when lang is null or not among the items, so nothing is checked.
        if (preselect >= 0) {
            listview.setSelection(preselect);
            listview.setItemChecked(preselect, true);
        }
    }

    protected static final class LangItem {
        /**
         * The context is held weakly so list items do not keep the activity alive; toString yields
         * null once it has been collected.
         */
        protected final WeakReference<Context> contextRef;
        protected final String langCode;

        public LangItem(Context context, String langCode) {
            contextRef = new WeakReference<Context>(context);
            this.langCode = langCode;
        }

        public final @Override String toString() {
            Context context = contextRef.get();
            // The adapter displays this text; the code is mapped to a string resource by its
            // position in GameVariant.langCodes.
            return context != null ? context.getString(GameVariant.resIdForLang(langCode)) : null;
        }
    }

    protected @Override void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        LangItem item = (LangItem) l.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("se.drarefen.alfagrid.lang", item.langCode);
        // finish() follows setResult directly, so one tap both checks and confirms the choice.
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    public @Override void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
