/*
 * Holds the owner details of a shared printer, filled from an XML owner element that has one child
 * per field.
 */
package com.torrofen.printservice.util;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Element;

import java.io.Serializable;

/** The owner of a shared printer, as the printer servers describe it. */
public class User implements Serializable {

	public String id;
	public String login;
	public String password;
	public String name;
	public String nick;
	public String email;
	public String phone;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;

	/** Reads an <owner> element: one child per field, named as the field. */
	public void readFromXml(Element element) {
		// Every field is overwritten on each call with whatever getChildText returns for its
		// child, so reading a second element leaves nothing of the first.
		id = XmlUtils.getChildText(element, "id");
		login = XmlUtils.getChildText(element, "login");
		password = XmlUtils.getChildText(element, "password");
		name = XmlUtils.getChildText(element, "name");
		nick = XmlUtils.getChildText(element, "nick");
		email = XmlUtils.getChildText(element, "email");
		phone = XmlUtils.getChildText(element, "phone");
		address = XmlUtils.getChildText(element, "address");
		city = XmlUtils.getChildText(element, "city");
		state = XmlUtils.getChildText(element, "state");
		zip = XmlUtils.getChildText(element, "zip");
		country = XmlUtils.getChildText(element, "country");
	}
}
