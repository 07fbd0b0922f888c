/*
 * Hosts the settings dashboard: launch starts it with a flag saying whether it was opened from the
 * system print service, and onCreate reads that flag (true when it is missing), inflates the
 * layout and sets the title.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hammermill.premium.R;

public class ActivitySettings extends HostActivity {

    public boolean systemPrintService;

    public static void launch(Activity context, boolean fromSystemPrintService) {
        Intent intent = new Intent(context, ActivitySettings.class);
        intent.putExtra("is_system_print_service", fromSystemPrintService);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as coming from the system print service.
        systemPrintService = getIntent().getBooleanExtra("is_system_print_service", true);

        setContentView(R.layout.activity_settings);
        // The layout is shared with SettingsActivity, so the dashboard is added here, not declared in it.
        if (savedInstanceState == null) {
            // The dashboard is added only on first creation; after recreation the fragment manager
            // restores it, so adding it again would stack a duplicate.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new FragmentSettingsDashboard()).commit();
        }

        getTitleBar().setTitle(getString(R.string.settings));
    }
}
