/*
 * Describes a Windows-shared printer whose address serves as id and connection string;
 * createTransport passes it with the stored domain, login and password to a new TransportSMB. The
 * login fields are not part of equals.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.TransportSMB;

/**
 * A printer shared by a Windows host. The id and the connection string are "smb://HOST/SHARE";
 * the login (domain, user, password; none for an anonymous login) is kept with it.
 */
public class TransportTypeSMB extends TransportType {

	public String domain;
	public String login;
	public String password;

	public TransportTypeSMB(String address, String domain, String login, String password) {
		super(address, address);
		name = "SMB";
		this.domain = domain;
		this.login = login;
		this.password = password;
	}

	@Override
	public Transport createTransport() {
		return new TransportSMB(id, connectionString, domain, login, password);
	}
}
