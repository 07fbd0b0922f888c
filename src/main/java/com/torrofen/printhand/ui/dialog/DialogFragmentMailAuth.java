/*
 * Builds the form in code, as a vertical layout inside a ScrollView, from two helpers: field adds
 * an EditText and choices adds a horizontal RadioGroup. The buttons of each group get the ids 1,
 * 2, 3 in label order, and the first one is checked. On OK the listener reads those ids back to
 * choose protocol and security and builds an Account. connect then tests the account on a new
 * thread and posts the outcome to the handler through send.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.hammermill.premium.R;
import com.torrofen.printhand.ui.HostActivity;

import logging.ErrorLogger;
import mailclient.Account;

/**
 * Adds a mail account to the older e-mail screen: asks for the user name (the e-mail address),
 * password, server, port, protocol (IMAP or POP3) and security (SSL, STARTTLS or none), then
 * connects in the background by listing the account's folders. The handler set with
 * {@link #setHandler} hears the end: what 2 with the new account as obj when it connected, what 3
 * (arg1 0, obj the message) when it failed.
 */
public class DialogFragmentMailAuth extends DialogFragment {

	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Returns the view so that the OK listener can read its text later.
	 */
	private EditText field(Context context, LinearLayout layout, int hint, int inputType) {
		EditText field = new EditText(context);
		field.setHint(hint);
		field.setInputType(inputType);
		layout.addView(field);
		return field;
	}

	private RadioGroup choices(Context context, LinearLayout layout, int... labels) {
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < labels.length; i++) {
			RadioButton button = new RadioButton(context);
			// Ids start at 1 so none is -1, the id RadioGroup reports when nothing is checked;
			// onClick maps them back by position.
			button.setId(i + 1);
			button.setText(labels[i]);
			group.addView(button);
		}
		// The defaults are the first options, IMAP and SSL.
		group.check(1);
		layout.addView(group);
		return group;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireActivity();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels; for example, a density of 2.0 gives 32 px. The bottom gets no padding.
		int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, 0);
		final EditText username = field(context, layout, R.string.accounts_email_address,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText password = field(context, layout, R.string.accounts_password,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText host = field(context, layout, R.string.accounts_host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		final EditText port = field(context, layout, R.string.accounts_port, InputType.TYPE_CLASS_NUMBER);
		final RadioGroup protocol = choices(context, layout, R.string.accounts_imap, R.string.accounts_pop3);
		final RadioGroup security = choices(context, layout, R.string.accounts_security_ssl,
				R.string.accounts_security_starttls, R.string.accounts_security_none);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);

		return new AlertDialog.Builder(context)
				.setTitle(R.string.add_account)
				.setView(scroll)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Account account = new Account();
						String user = username.getText().toString().trim();
						account.setUsername(user);
						account.setPassword(password.getText().toString());
						String server = host.getText().toString().trim();
						String portText = port.getText().toString().trim();
						// The port is folded into the host: "srv" and "993" give "srv:993", and an
						// empty port leaves the host as typed.
						account.setHost(portText.length() > 0 ? server + ":" + portText : server);
						// Id 2 is the second button, POP3; anything else means IMAP.
						account.setProtocol(protocol.getCheckedRadioButtonId() == 2 ? "pop3" : "imap");
						int securityId = security.getCheckedRadioButtonId();
						// 2 is STARTTLS, 3 is none, and anything else means SSL.
						account.setSecurity(securityId == 2 ? "starttls" : securityId == 3 ? "none" : "ssl");
						account.setDisplayName(user);
						connect(account);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void send(int what, Object obj) {
		if (handler != null) {
			// arg1 is always 0; the message runs on the handler's looper even though it is sent
			// from the connect thread.
			handler.sendMessage(Message.obtain(handler, what, 0, 0, obj));
		}
	}

	private void connect(final Account account) {
		if (getActivity() instanceof HostActivity) {
			((HostActivity) getActivity()).showProgress();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// Listing the folders is the connection test; any exception, not only an I/O
					// one, counts as a failure.
					account.getStore().listFolders(false);
					send(2, account);
				} catch (Exception e) {
					ErrorLogger.log(e);
					// getMessage may be null, and toString then gives at least the exception's
					// class.
					send(3, e.getMessage() != null ? e.getMessage() : e.toString());
				}
			}
		}.start();
	}
}
