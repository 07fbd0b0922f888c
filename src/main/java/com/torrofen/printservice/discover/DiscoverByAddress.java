/*
 * Collects the hosts to ask, lists each host's printer shares one by one with the current login,
 * and turns each share into a manual printer. After every host the callback gets a copy of all
 * printers found so far. The hosts that need a login go to the callback once, at the end, and
 * onFinish always follows.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.Account;
import com.torrofen.printservice.DiscoverHandle;
import com.torrofen.printservice.ManualDiscoverCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeSMB;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.printer.discovery.PrinterDiscovery;
import jcifs.smb.NtlmPasswordAuthenticator;
import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Finds the printers shared by Windows hosts (SMB), through the built share search: the hosts of
 * the printers looked for (ids "smb://HOST/SHARE"), else the host given with
 * {@link #setCredentials}, else every host the network browse finds. Each share becomes a manual
 * printer (type 3) with id "smb://HOST/SHARE". A host that refuses an anonymous login is offered
 * as an {@link Account} to log in to; a host that refuses the given login asks the callback for
 * another password.
 */
public class DiscoverByAddress extends DiscoverThread implements DiscoverHandle {

	private final ManualDiscoverCallback callback;
	/**
	 * Set by setCredentials before start, and run reads them with no lock; a password the callback
	 * supplies replaces the stored one for every later host.
	 */
	private String domain;
	private String login;
	private String password;
	private String title;

	public DiscoverByAddress(Context context, int timeout, ManualDiscoverCallback callback, Set<String> search) {
		super(context, timeout, null, search);
		this.callback = callback;
	}

	/** The login for the host {@code title}: Windows domain, user and password. */
	public void setCredentials(String domain, String login, String password, String title) {
		this.domain = domain;
		this.login = login;
		this.password = password;
		this.title = title;
	}

	private NtlmPasswordAuthenticator credentials() {
		// With no login the share search is given null credentials; a login with no password gets
		// an empty one.
		return login != null ? new NtlmPasswordAuthenticator(domain, login, password != null ? password : "") : null;
	}

	@Override
	public void run() {
		super.run();
		callback.onStart();
		Result result = Result.OK;
		List<PrinterBase> printers = new ArrayList<PrinterBase>();
		List<Account> accounts = new ArrayList<Account>();
		try {
			Set<String> hosts = new LinkedHashSet<String>();
			if (search != null) {
				for (String id : search) {
					if (id.startsWith("smb://")) {
						String rest = id.substring("smb://".length());
						hosts.add(rest.indexOf('/') >= 0 ? rest.substring(0, rest.indexOf('/')) : rest);
					}
				}
			}
			if (hosts.isEmpty() && title != null) {
				hosts.add(title);
			}
			if (hosts.isEmpty()) {
				PrinterDiscovery.DiscoveryResult browsed = (PrinterDiscovery.DiscoveryResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
						(scope, continuation) -> PrinterDiscovery.INSTANCE.listPrinters(continuation));
				if (browsed.getFoundPrinters() != null) {
					hosts.addAll(browsed.getFoundPrinters());
				}
			}
			for (final String host : hosts) {
				if (destroyed) {
					break;
				}
				PrinterDiscovery.ShareListResult shares = list(host);
				// Only with a login is the callback asked again. Its answer replaces the password
				// and the host is tried once more, while a null answer skips the host.
				if (shares.isAuthError() && login != null) {
					String other = callback.onAuthRequired();
					if (other == null) {
						continue;
					}
					password = other;
					shares = list(host);
				}
				// A host that still refuses is offered as an account only when no login was given;
				// with a login it is just skipped.
				if (shares.isAuthError()) {
					if (login == null) {
						accounts.add(new Account(domain, null, host));
					}
					continue;
				}
				if (shares.getPrinters() == null) {
					MemoryUtils.log(getName(), host + ": " + shares.getError());
					continue;
				}
				for (PrinterDiscovery.SharedPrinter share : shares.getPrinters()) {
					Printer printer = NetworkPrinters.newPrinter(3, share.getName(), share.getModel() != null ? share.getModel() : share.getName());
					printer.description = "\\\\" + host + "\\" + share.getName();
					NetworkPrinters.add(printer, new TransportTypeSMB("smb://" + host + "/" + share.getName(), domain, login, password));
					if (isSearched(printer)) {
						printers.add(printer);
					}
				}
				// A fresh copy each time, so the list the callback got does not change when later
				// hosts add to the running list.
				callback.onPrintersFound(new ArrayList<PrinterBase>(printers));
			}
			if (!accounts.isEmpty()) {
				callback.onAccountsFound(accounts);
			}
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
			result = failure(ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE, e);
		} finally {
			callback.onFinish(result);
		}
	}

	private PrinterDiscovery.ShareListResult list(String host) throws InterruptedException {
		final NtlmPasswordAuthenticator credentials = credentials();
		// Credentials are built at call time so that a retry uses the password just supplied; the
		// same credentials answer for any host the search asks about.
		return (PrinterDiscovery.ShareListResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
				(scope, continuation) -> PrinterDiscovery.INSTANCE.listPrintersForHost(host, h -> credentials, continuation));
	}

	@Override
	public void cancel() {
	}
}
