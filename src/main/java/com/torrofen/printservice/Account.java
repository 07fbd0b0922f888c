/*
 * Immutable value for one account found on a print server: its domain, login and display title.
 */
package com.torrofen.printservice;

/** An account a search by address finds on a print server; the user picks one and gives its password. */
public class Account {

	private final String domain;
	private final String login;
	private final String title;

	public Account(String domain, String login, String title) {
		this.domain = domain;
		this.login = login;
		this.title = title;
	}

	public String getDomain() {
		return domain;
	}

	public String getLogin() {
		return login;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// Lists show the title, or the login when the account has no title.
		return title != null ? title : login;
	}
}
