/*
 * Holds an account's or a printer owner's contact and login details as plain public fields that
 * loadFromElement fills from an XML element. Each field takes the text of the child element with
 * the same name. Being Serializable, the whole object can be written out and read back as it is.
 */
package com.torrofen.printservice.util;

import com.torrofen.printhandutils.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/** The owner of a printer, or the account a print server knows. */
public class User implements Serializable {
    public String address;
    public String city;
    public String country;
    public String email;
    public String id;
    public String login;
    public String name;
    public String nick;
    public String password;
    public String phone;
    public String state;
    public String zip;

    /** Reads the owner's fields from the child elements of the same names. */
    public void loadFromElement(Element element) {
        // Every field is assigned on each call, so loading from a second element replaces all
        // twelve values rather than merging them with the earlier ones.
        address = XmlUtils.getChildText(element, "address");
        city = XmlUtils.getChildText(element, "city");
        country = XmlUtils.getChildText(element, "country");
        email = XmlUtils.getChildText(element, "email");
        id = XmlUtils.getChildText(element, "id");
        login = XmlUtils.getChildText(element, "login");
        name = XmlUtils.getChildText(element, "name");
        nick = XmlUtils.getChildText(element, "nick");
        password = XmlUtils.getChildText(element, "password");
        phone = XmlUtils.getChildText(element, "phone");
        state = XmlUtils.getChildText(element, "state");
        zip = XmlUtils.getChildText(element, "zip");
    }
}
