/*
 * Lists the language codes from a string-array resource as checkable rows, with the row matching
 * the current configuration locale checked. Tapping a row stores that code under the "locale"
 * preference and passes it to PrintHand.setLocale. It then finishes the current activity and
 * starts ActivityMain with the "recreate" action, so the interface is rebuilt in the new language.
 * The adapter keeps the locale read when the view was created.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import widget.CheckRowView;
import com.hammermill.premium.R;

import java.util.Locale;

public class FragmentSettingsDetailsLanguage extends FragmentSettingsDetails {

    /**
     * Each row shows a language's name written in that same language, with a check mark when it
     * matches the locale given at construction.
     */
    public class LanguageAdapter extends BaseAdapter {

        private Context context;
        private String[] languages;
        private Locale locale;

        public LanguageAdapter(Context context, String[] languages, Locale locale) {
            this.context = context;
            this.languages = languages;
            this.locale = locale;
        }

        @Override
        public int getCount() {
            return languages.length;
        }

        @Override
        public String getItem(int position) {
            return languages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String language = languages[position];

            Locale languageLocale;
            // Codes that start with "zh" and end with "TW" map to the traditional Chinese locale.
            // Any other code, such as "fr", is used whole as the language of a new Locale.
            if (language.startsWith("zh") && language.endsWith("TW"))
                languageLocale = Locale.TRADITIONAL_CHINESE;
            else
                languageLocale = new Locale(language);

            // Naming each language in its own locale shows "fr" as the French word for French
            // rather than the current UI's word for it.
            String name = languageLocale.getDisplayLanguage(languageLocale);

            // Chinese entries are told apart by their script
            if (language.startsWith("zh"))
                if (language.endsWith("TW"))
                    name += "(繁體)";
                else
                    name += "(简体)";

            // Both Chinese entries share the language "zh", so the region decides. With a
            // traditional Chinese current locale only the "TW" entry is checked; with any other
            // "zh" locale only the non-"TW" entry is checked. Other entries compare language codes
            // only, so a current locale of en_GB checks an "en" entry.
            boolean isLanguage;
            if (language.startsWith("zh")) {
                if (locale.equals(Locale.TRADITIONAL_CHINESE))
                    isLanguage = language.endsWith("TW");
                else
                    isLanguage = locale.getLanguage().equals("zh") && !language.endsWith("TW");
            }
            else
                isLanguage = languageLocale.getLanguage().equals(locale.getLanguage());

            CheckRowView viewItem;

            // Recycled rows are updated in place rather than rebuilt, which relies on every row
            // view here being a CheckRowView.
            if (convertView == null) {
                viewItem = new CheckRowView(context, name, isLanguage);
            } else {
                viewItem = (CheckRowView) convertView;
                viewItem.setName(name);
                viewItem.setChecked(isLanguage);
            }

            return viewItem;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.fragment_settings_details_language, container, false);
        String[] languages = getResources().getStringArray(R.array.languages);
        Locale locale = getResources().getConfiguration().locale;
        view.setAdapter(new LanguageAdapter(requireContext(), languages, locale));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguageAdapter languageAdapter = (LanguageAdapter) parent.getAdapter();
                // getItem returns the code string itself, so the tapped code goes straight to
                // switchLanguage.
                switchLanguage(languageAdapter.getItem(position));
            }

        });
        return view;
    }

    /**
     * apply updates the in-memory preferences at once, so the restarted ActivityMain reads the new
     * "locale" value even if the disk write is still pending.
     */
    private void switchLanguage(String language) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putString("locale", language).apply();
        PrintHand.setLocale(language);
        requireActivity().finish();
        Intent intent = new Intent(getActivity(), ActivityMain.class);
        intent.setAction("recreate");
        startActivity(intent);
    }

}
