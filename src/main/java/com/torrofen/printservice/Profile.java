/*
 * Holds one print profile. The printer id, type, name, price and option list are fixed by the
 * constructor and have no setters. Currency, spot id, numeric id, paper data and dpi data stay
 * unset until their setters run. Paper data is kept as JSON text and parsed only when getPaperJson
 * is called.
 */
package com.torrofen.printservice;

import com.torrofen.printservice.core.printerparameters.PrinterOption;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable {

	private String printerId;
	private int type;
	private String name;
	private String price;
	private String priceCurrency;
	private String spotId;
	private List<PrinterOption> printerOptions;
	private int id;
	/**
	 * Raw JSON text; getPaperJson parses a fresh object from it on every call.
	 */
	private String dataPaper;
	private String dataDpi;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Profile(String name, int type, String price, String printerId, List<PrinterOption> printerOptions) {
		this.printerId = printerId;
		this.name = name;
		this.type = type;
		this.price = price;
		this.printerOptions = printerOptions;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public int getType() {
		return type;
	}

	public void setSpotId(String spotId) {
		this.spotId = spotId;
	}

	public String getPrinterId() {
		return printerId;
	}

	public void setDataDpi(String dataDpi) {
		this.dataDpi = dataDpi;
	}

	public String getName() {
		return name;
	}

	public void setDataPaper(String dataPaper) {
		this.dataPaper = dataPaper;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public String getSpotId() {
		return spotId;
	}

	public String getDataDpi() {
		return dataDpi;
	}

	/**
	 * Prints the stack trace and returns null when the stored text is not valid JSON, so callers
	 * must check the result.
	 */
	public JSONObject getPaperJson() {
		try {
			return new JSONObject(dataPaper);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
