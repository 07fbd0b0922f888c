/*
 * Holds one printing profile of a shared printer as a serializable bean. Name, type, price and
 * printer id are fixed by the constructor; the id, currency, spot and the paper and resolution
 * data are filled in afterwards through setters and stay null, or 0 for the id, until then.
 */
package com.torrofen.printservice;

import java.io.Serializable;
import java.util.List;

/** A printing profile a shared printer offers: its price and the paper and resolution it prints with; the list of its values is not kept. */
public class Profile implements Serializable {

	/**
	 * Stays 0 until setId is called, since the constructor does not take it.
	 */
	private int id;
	private String name;
	private int type;
	private String price;
	private String priceCurrency;
	private String printerId;
	private String spotId;
	private String dataDpi;
	private String dataPaper;

	public Profile(String name, int type, String price, String printerId, List<?> values) {
		this.name = name;
		this.type = type;
		this.price = price;
		this.printerId = printerId;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public int getType() { return type; }
	public String getPrice() { return price; }
	public String getPriceCurrency() { return priceCurrency; }
	public void setPriceCurrency(String priceCurrency) { this.priceCurrency = priceCurrency; }
	public String getPrinterId() { return printerId; }
	public String getSpotId() { return spotId; }
	public void setSpotId(String spotId) { this.spotId = spotId; }
	public String getDataDpi() { return dataDpi; }
	public void setDataDpi(String dataDpi) { this.dataDpi = dataDpi; }
	public String getDataPaper() { return dataPaper; }
	public void setDataPaper(String dataPaper) { this.dataPaper = dataPaper; }
}
