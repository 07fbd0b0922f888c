/*
 * Receives numbered progress messages for FragmentSettingsDetailsPrinters and turns them into UI
 * changes. Depending on the code, it hides or updates the host activity's progress, rebuilds the
 * printer list, or shows an error or result. Another code raises a dialog that offers to install a
 * driver. A confirmed install calls connectPrinter with the ActivityPrinter static selections and
 * the fragment's own callback, so later messages come back here.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import com.torrofen.intentapi.Result;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.torrofen.printservice.PrintersManager;

class PrinterHandler extends Handler {

    public PrinterHandler(FragmentSettingsDetailsPrinters printers) { this.printers= printers; }

    // ---------- final ----------------------------------------------------------------

    final FragmentSettingsDetailsPrinters printers;

    // ---------- static ----------------------------------------------------------------

    public static void onInstallConfirmed(
        PrinterHandler fragment,
        HostActivity activity,
        DialogInterface dialog,
        int which) {
        // This static bridge lets outside code reach the private installDriver on a given handler
        // instance.
        fragment.installDriver(activity, dialog, which);
    }

    // ---------- private ----------------------------------------------------------------

    private void installDriver(
        HostActivity activity,
        DialogInterface dialog,
        int which) {

        // close the dialog
        dialog.cancel();

        // mask the UI with a wait spinner
        activity.showProgress(printers.getString(R.string.processing));

        // get a handle to the account manager
        PrintersManager accountManager= ((App)printers.requireContext().getApplicationContext()).getPrintersManager();

        // force download and driver installation
        accountManager.connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, true, printers.handler);

    }

    //--------- O V E R R I D D E N -----------------------------------------------------

    @Override
    public void handleMessage(Message msg) {

      // Messages that arrive after the fragment is detached are dropped, since requireActivity and
      // getString would throw then.
      if (printers.getActivity() == null || printers.getActivity().isFinishing() || !printers.isAdded()) {
          return;
      }

      HostActivity activity= (HostActivity)printers.requireActivity();

      switch (msg.what) {
        case 10:
        case 14:
            activity.hideProgress();
            printers.refreshPrinters();
            break;
        case 15:
            activity.hideProgress();
            if (printers.adapter != null) {
                printers.adapter.notifyDataSetChanged();
            }
            // A Result object is shown as it is; otherwise the text under "message" in the data
            // bundle follows the generic error text.
            if (msg.obj instanceof Result) {
                activity.showResult((Result) msg.obj);
            } else {
                activity.showMessage(printers.getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message"));
            }
            break;
        case 11:
        {
            AlertDialog.Builder dialog;

            // construct the dialog-builder
            dialog= new InstallDriverDialogBuilder(
                activity,
                printers.getString(R.string.ask_install_driver_text),
                R.string.install,
                new InstallDriverClickListener(this, activity),
                R.string.cancel);

            // The dialog can't be dismissed by back or an outside tap, so it closes only through
            // its buttons.
            dialog.setCancelable(false);
            dialog.show();
            // The spinner is hidden while the dialog waits for an answer.
            activity.hideProgress();
        }
            break;
        case 12:
            // Code 12 carries the percentage in the data bundle under "percent".
            activity.updateProgress(msg.getData().getInt("percent"));
            break;
        case 13:
            activity.showProgress(printers.getString(R.string.processing));
            break;
      }
    }
}
