/*
 * Builds a listing entry for a remote item from a JSON object. It fills the id, title, a type
 * string, an icon from RES_IDS, a download URL and the ids of non-root parents. Any JSON error is
 * printed and swallowed, leaving every later field at its default.
 */
package com.torrofen.printhand;

import com.torrofen.printhand.util.UIUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XEntry {

	public static final int FOLDER = 0;
	public static final int FILE = 1;
	public static final int IMAGE = 2;
	public static final int PDF = 3;
	public static final int WORD = 4;
	public static final int EXCEL = 5;
	public static final int TXT = 6;
	public static final int POWERPOINT = 7;
	
	/**
	 * Indexed by the int constants above, so the order must match them.
	 */
	public static final int[] RES_IDS = new int[] { R.drawable.icon_folder, R.drawable.icon_file_unknown,
		R.drawable.icon_file_image, R.drawable.icon_file_pdf, R.drawable.icon_file_word,
		R.drawable.icon_file_excel, R.drawable.icon_file_txt, R.drawable.icon_file_ppt };
	
	public String id;
	
	public String type;
	public String url;
	public String title;
	public int type_rid;
	
	public Vector<String> folder_ids;

	public XEntry(String id, String type, String title) {
		super();
		this.id = id;
		this.type = type;
		this.title = title;
		// In this constructor, only the exact type "folder" gets the folder icon; everything else
		// shows as unknown.
		this.type_rid = "folder".equals(type) ? RES_IDS[FOLDER] : RES_IDS[FILE];
	}	
	
	public XEntry(JSONObject object) {
		super();
		try {
			id = object.getString("id");
			title = object.getString("title");

			String _type = object.getString("mimeType");
			if (_type == null || _type.length() == 0) {
				type = "file";
				type_rid = RES_IDS[FILE];
			} else if ("application/vnd.google-apps.folder".equals(_type)) {
				type = "folder";
				type_rid = RES_IDS[FOLDER];
			} else if ("application/pdf".equals(_type)) {
				type = "pdf";
				type_rid = RES_IDS[PDF];
			} else if ("application/msword".equals(_type) 
					|| (_type.indexOf("document")>=0 && _type.indexOf("sheet")<0 && _type.indexOf("presentation")<0)
					) {
				type = "document";
				type_rid = RES_IDS[WORD];
			} else if ("application/vnd.ms-excel".equals(_type)
					|| "application/vnd.google-apps.form".equals(_type)
					|| _type.indexOf("sheet")>=0
					) {
				type = "spreadsheet";
				type_rid = RES_IDS[EXCEL];
			} else if ("text/plain".equals(_type)) {
				type = "text";
				type_rid = RES_IDS[TXT];
			} else if ("application/vnd.ms-powerpoint".equals(_type)
					|| _type.indexOf("presentation")>=0
					) {
				type = "presentation";
				type_rid = RES_IDS[POWERPOINT];
			} else if ("application/vnd.google-apps.drawing".equals(_type)
					|| "application/vnd.google-apps.photo".equals(_type)
					|| _type.indexOf("image")>=0
					) {
				type = "image";
				type_rid = RES_IDS[IMAGE];
			} else {
				type = "file";
				type_rid = RES_IDS[FILE];
			}

			// This is a substring test against "folder|file": "file" is found, so it gets no URL,
			// while "pdf" gives -1 and fetches one.
			if ("folder|file".indexOf(type)<0) {
				try {
					url = object.getString("downloadUrl");
				} catch (JSONException e) {
					// The fallback is exportLinks, using PDF by default and JPEG for images. If
					// that fails, url is null and the icon becomes unknown, but type is kept.
					String uri = "application/pdf";
					try {
						if (type.indexOf("image")>=0) uri = "image/jpeg";
						JSONObject links = object.getJSONObject("exportLinks");
						url = links.getString(uri);
					} catch (JSONException e2) {
						url = null;
						type_rid = RES_IDS[FILE];
					}
				}
			}
			// Before Froyo, everything except folders and images collapses to "file" with no URL.
			if (!UIUtils.isFroyo() && "folder|image".indexOf(type)<0) {
				type = "file";
				type_rid = RES_IDS[FILE];
				url = null;
			}
			
			// A missing "parents" array throws into the outer catch and leaves folder_ids null.
			// Only parents whose isRoot is the string "false" are collected.
			JSONArray array = object.getJSONArray("parents");
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				if ("false".equals(obj.getString("isRoot"))){
					if (folder_ids == null) {
						folder_ids = new Vector<String>();
					}
					folder_ids.add(obj.getString("id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
