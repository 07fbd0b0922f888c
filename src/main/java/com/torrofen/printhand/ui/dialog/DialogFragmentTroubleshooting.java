/*
 * Shows a troubleshooting dialog for an error, with advice chosen from the English error text and
 * a button that builds a support email. newInstance stores both the localized and the English
 * title and description in the arguments. onCreateDialog reads them, picks the advice with
 * getSolutionText, and calls sendReport when the user asks to contact support. sendReport gathers
 * the app version and premium state, the ready printer's details if there is one, and recent
 * logcat output written to a file in the external cache directory. It then opens an email chooser
 * with all of this.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printservice.PrinterBase;
import logging.ErrorLogger;

import com.torrofen.printhand.App;
import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printservice.PrintersManager;
import com.hammermill.premium.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DialogFragmentTroubleshooting extends DialogFragment {

    /**
     * Each check looks for a substring in either the title or the description, testing them top to
     * bottom so the first hit wins. Text containing both "ECONNRESET" and "EPIPE" gets the
     * ECONNRESET advice. Matching is case-sensitive, text matching nothing gets the generic
     * troubleshoot_text, and both arguments must be non-null because contains is called on each.
     */
    private String getSolutionText(String errTitle, String errDescription) {
        String text;

        if (errTitle.contains("ECONNREFUSED") || errDescription.contains("ECONNREFUSED")) {
            text = getString(R.string.troubleshoot_ECONNREFUSED_text);
        }
        else if (errTitle.contains("ECONNRESET") || errDescription.contains("ECONNRESET")) {
            text = getString(R.string.troubleshoot_ECONNRESET_text);
        }
        else if (errTitle.contains("EPIPE") || errDescription.contains("EPIPE")) {
            text = getString(R.string.troubleshoot_EPIPE_text);
        }
        else if (errTitle.contains("Access is denied") || errDescription.contains("Access is denied")) {
            text = getString(R.string.troubleshoot_access_denied_text);
        }
        else if (errTitle.contains("Out of memory") || errDescription.contains("Out of memory")) {
            text = getString(R.string.troubleshoot_out_of_memory_text);
        }
        else if (errTitle.contains("Go to the Outlook.com options page to enable POP") || errDescription.contains("Go to the Outlook.com options page to enable POP")) {
            String appName = getString(R.string.app_name);
            // Unlike the other advice strings, this one takes the app name as a format argument.
            text = getString(R.string.troubleshoot_outlook_pop_text, appName);
        }
        else if (errTitle.contains("Library not found") || errDescription.contains("Library not found")) {
            text = getString(R.string.troubleshoot_library_not_found_text);
        }
        else if (errTitle.contains("Library pack installation error") || errDescription.contains("Library pack installation error")) {
            text = getString(R.string.troubleshoot_library_installation_error_text);
        }
        else if (errTitle.contains("failed to connect to") || errDescription.contains("failed to connect to")) {
            text = getString(R.string.troubleshoot_failed_to_connect_text);
        }
        else if (errTitle.contains("read failed, socket might closed") || errDescription.contains("read failed, socket might closed")) {
            text = getString(R.string.troubleshoot_bluetooth_read_failed_text);
        }
        else if (errTitle.contains("EADDRNOTAVAIL") || errDescription.contains("EADDRNOTAVAIL")) {
            text = getString(R.string.troubleshoot_EADDRNOTAVAIL_text);
        }
        else if (errTitle.contains("only position independent executables (PIE) are supported") || errDescription.contains("only position independent executables (PIE) are supported")) {
            text = getString(R.string.troubleshoot_PIE_text);
        }
        else if (errTitle.contains("Printer is off") || errDescription.contains("Printer is off")) {
            text = getString(R.string.troubleshoot_printer_off_text);
        }
        else if (errTitle.contains("EHOSTUNREACH") || errDescription.contains("EHOSTUNREACH")) {
            text = getString(R.string.troubleshoot_EHOSTUNREACH_text);
        }
        else {
            text = getString(R.string.troubleshoot_text);
        }

        return text;
    }

    /**
     * The localized texts go into the report as the user saw them. The English texts drive advice
     * matching and are added to the report for non-English locales.
     */
    public static DialogFragmentTroubleshooting newInstance(String errTitle, String errDescription, String errEngTitle, String errEngDescription) {
        DialogFragmentTroubleshooting frag = new DialogFragmentTroubleshooting();
        Bundle args = new Bundle();
        args.putString("err_title", errTitle);
        args.putString("err_description", errDescription);
        args.putString("err_eng_title", errEngTitle);
        args.putString("err_eng_description", errEngDescription);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String errTitle = requireArguments().getString("err_title");
        final String errDescription = requireArguments().getString("err_description");
        final String errEngTitle = requireArguments().getString("err_eng_title");
        final String errEngDescription = requireArguments().getString("err_eng_description");

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_troubleshooting, null);
        TextView solutionView = (TextView) view.findViewById(R.id.solution);
        // Matching uses the English texts, so the same advice is found whatever the UI language.
        String solution = getSolutionText(errEngTitle, errEngDescription);
        solutionView.setText(solution);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // OK sits in the negative button slot and only closes the dialog.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        // Contact support sends all four captured texts to sendReport before closing.
        builder.setPositiveButton(R.string.contact_support, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendReport(errTitle, errDescription, errEngTitle, errEngDescription);
                dismiss();
            }
        });
        builder.setView(view);
        builder.setTitle(R.string.troubleshooting);
        builder.setIcon(R.drawable.ic_dialog_troubleshooting);

        return builder.create();
    }

    /**
     * Any exception along the way, from the logcat process to the file or the chooser, is caught,
     * printed and logged through ErrorLogger, and no email is opened then.
     */
    public void sendReport(String title, String description, String engTitle, String engDescription) {
        try {
            StringBuilder sbProps = new StringBuilder();
            // Formats the app_version string resource with a fixed label, then appends " Premium"
            // when BillingManager reports premium.
            String version = String.format(getResources().getString(R.string.app_version), "13.2.0-SampleApp-google");
            sbProps.append(version);
            sbProps.append(BillingManager.of(requireContext()).isPremium() ? " Premium" : "");

            String printerInfo = "";
            // getReadyPrinter may return null, in which case printerInfo stays empty and no
            // printer section is added.
            PrinterBase printer = ((App) requireContext().getApplicationContext()).getPrintersManager().getReadyPrinter();
            if (printer != null)
                printerInfo = "Printer:\n\tName: " + printer.getTitle() + "\n\tDescription: " + printer.getDescription() + "\n\tDriver name: " + printer.getDriverReadableName() + "\n\n";

            // The -d flag makes logcat dump its current buffer and exit, so the read loop ends at
            // end of stream instead of waiting for new lines.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            List<String> logList = new ArrayList<>();
            String line = "";
            while ((line = bufferedReader.readLine()) != null)
                logList.add(line);

            // The ddMMyyyyHHmmss pattern gives a 14-digit stamp with one-second resolution, so two
            // reports in the same second share a file name.
            String filename = "report" + new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()) + ".txt";
            File file = new File(requireContext().getExternalCacheDir(), filename);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Only the last 1000 log lines go into the report
            for (int i = logList.size() >= 1000 ? logList.size() - 1000 : 0; i < logList.size(); i++)
                fileOutputStream.write((logList.get(i) + "\n").getBytes());
            fileOutputStream.close();

            String email = getResources().getString(R.string.support_email);
            // The installation id in the subject lets a report be tied to one installation.
            String subject = "Error report " + PrintersManager.getInstallationId();
            StringBuilder sbContent = new StringBuilder();
            sbContent.append(title + "\n\n");
            sbContent.append(description + "\n\n");
            // The English copies are added only when the UI language is not English, so English
            // users get each text once.
            if (!getResources().getConfiguration().locale.getLanguage().equals("en")) {
                sbContent.append(engTitle + "\n\n");
                sbContent.append(engDescription + "\n\n");
            }
            sbContent.append("Application: " + sbProps.toString() + "\n");
            sbContent.append("Android: " + Build.VERSION.RELEASE + "\n");
            sbContent.append("Device: " + Build.MODEL + "\n\n");
            // printerInfo is already empty when printer is null, and the null check keeps that
            // case explicit.
            String content = sbContent.toString() + (printer == null ? "" : printerInfo);
            String chooserTitle = getResources().getString(R.string.choose_email_application);

            Uri uri = Uri.fromFile(file);
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The log file is
            // attached as EXTRA_STREAM through a file URI.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "", e);
        }
    }

}
