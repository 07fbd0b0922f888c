/*
 * Lets the user choose a theme from a string-array resource, with the choice kept as the integer
 * "theme" preference. That value counts as dark only when it equals 1. The list checks position 1
 * when dark and position 0 otherwise. Tapping a different position saves that position as the
 * theme value and restarts ActivityMain with the "recreate" action so the theme takes effect.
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

import widget.CheckRowView;
import com.hammermill.premium.R;

public class FragmentSettingsDetailsTheme extends FragmentSettingsDetails {

    public class ThemeAdapter extends BaseAdapter {

        private Context context;
        private String[] themes;
        private String selectedTheme;

        /**
         * index must be a valid position in themes; onCreateView passes only 0 or 1, so the array
         * needs at least two entries.
         */
        public ThemeAdapter(Context context, String[] themes, int index) {
            this.context = context;
            this.themes = themes;
            this.selectedTheme = themes[index];
        }

        @Override
        public int getCount() {
            return themes.length;
        }

        @Override
        public Object getItem(int position) {
            return themes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String theme = themes[position];

            CheckRowView viewItem;

            if (convertView == null) {
                // Selection is matched by text, so two entries with equal text would both be
                // checked.
                viewItem = new CheckRowView(context, theme, theme.equals(selectedTheme));
            } else {
                viewItem = (CheckRowView) convertView;
                viewItem.setName(theme);
                viewItem.setChecked(theme.equals(selectedTheme));
            }

            return viewItem;
        }

    }

    /**
     * Unset defaults to 0, and any value other than 1, such as 2, also returns false.
     */
    public static boolean isDarkTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int theme = preferences.getInt("theme", 0);
        return theme == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.fragment_settings_details_theme, container, false);
        String[] themes = getResources().getStringArray(R.array.themes);
        view.setAdapter(new ThemeAdapter(requireContext(), themes, isDarkTheme(requireContext()) ? 1 : 0));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the position that is already checked does nothing, which avoids a
                // needless restart. Any position above 1 always counts as a change, because the
                // current value is read back only as 0 or 1.
                if (position != (isDarkTheme(requireContext()) ? 1 : 0))
                    applyTheme(position);
            }
        });
        return view;
    }

    /**
     * The list position itself becomes the stored theme value, so the order of the resource array
     * decides which entry means dark.
     */
    private void applyTheme(int theme) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefs.edit().putInt("theme", theme).apply();
        getActivity().finish();
        Intent intent = new Intent(getActivity(), ActivityMain.class);
        intent.setAction("recreate");
        startActivity(intent);
    }

}
