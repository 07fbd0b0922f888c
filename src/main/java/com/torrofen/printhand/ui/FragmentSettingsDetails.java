/*
 * Base class for a settings section's detail fragment. It reads the section key and the
 * system-print-service flag back from its arguments, and a factory picks the subclass for a given
 * key.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class FragmentSettingsDetails extends Fragment {
    public String getType() {
        return getArguments().getString("type");
    }

    public boolean isSystemPrintService() {
        // Returns true when the argument is absent.
        return getArguments().getBoolean("is_system_print_service", true);
    }

    /**
     * Chooses the subclass by key and stores both values as arguments, so getType and
     * isSystemPrintService return them even after recreation. For example, ("cloud", false) yields
     * a FragmentSettingsDetailsCloud whose getType() is "cloud".
     */
    public static Fragment createForType(String type, boolean isSystemPrintService) {
        Fragment fragment = null;

        if ("printers".equals(type)) fragment = new FragmentSettingsDetailsPrinters();
        else if ("menu".equals(type)) fragment = new FragmentSettingsDetailsMenu();
        else if ("buttonsList".equals(type)) fragment = new FragmentSettingsDetailsLibraries();
        else if ("cloud".equals(type)) fragment = new FragmentSettingsDetailsCloud();
        else if ("dialog".equals(type)) fragment = new FragmentSettingsDetailsDialogs();
        else if ("advanced".equals(type)) fragment = new FragmentSettingsDetailsAdvanced();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_system_print_service", isSystemPrintService);
        fragment.setArguments(args);

        return fragment;
    }
}
