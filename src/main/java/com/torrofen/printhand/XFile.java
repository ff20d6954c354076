/*
 * Describes one row of a file browser: path, name, an integer type, an icon and optional details
 * or title. An XFile can be built from a local name by extension, from remote JSON by mimeType, or
 * from a Parcel. type indexes RES_IDS to pick the icon. The Parcelable support lets instances pass
 * between Android components; the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class XFile implements Parcelable {

    public static final int FOLDER = 0;
    public static final int FILE = 1;
    public static final int IMAGE = 2;
    public static final int PDF = 3;
    public static final int WORD = 4;
    public static final int EXCEL = 5;
    public static final int TXT = 6;
    public static final int POWERPOINT = 7;
    public static final int HWP = 8;
    public static final int UP = 9;
    public static final int EN = 10;
    public static final int ES = 11;
    public static final int ENB = 12;
    public static final int ENBS = 13;

    /**
     * RES_IDS has 14 entries (indexes 0 to 13), so 99 is not a valid icon index.
     */
    public static final int NODOCUMENT = 99;

    /**
     * Position n holds the icon for the type constant with value n. EN through ENBS map to the
     * notes and notepad icons.
     */
    public static final int[] RES_IDS = new int[] { R.drawable.icon_folder, R.drawable.icon_file_unknown,
        R.drawable.icon_file_image, R.drawable.icon_file_pdf, R.drawable.icon_file_word,
        R.drawable.icon_file_excel, R.drawable.icon_file_txt, R.drawable.icon_file_ppt,
        R.drawable.icon_file_hwp, R.drawable.icon_up,
        R.drawable.icon_notes, R.drawable.icon_notepads,
        R.drawable.icon_notepad, R.drawable.icon_notepad };

    /**
     * The int-type constructors copy their type into this field, so it can hold values other than
     * FOLDER or FILE, such as PDF.
     */
    public int isFile;
    public String name;
    public String path;
    public int type;
    public int iconId;
    public String details;
    public String title;

    public XFile(String path, String name, int type) {
        this.isFile = type;
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public XFile(String path, String name, int type, String details) {
        this.isFile = type;
        this.name = name;
        this.path = path;
        this.type = type;
        this.details = details;
    }

    public XFile(String path, String name, int type, int iconId) {
        super();
        this.isFile = type;
        this.name = name;
        this.path = path;
        this.type = type;
        this.iconId = iconId;
    }

    public XFile(String path, String name, String title) {
        super();
        isFile = FILE;
        this.name = name;
        this.path = path;
        this.type = parseType(name);
        this.title = title;
    }

    /**
     * isFile comes from the argument, but type comes from the name's extension. details reads like
     * "1.2 MB • <modified>".
     */
    public XFile(String path, String name, int type, long size, String modified) {
        super();
        isFile = type;
        this.name = name;
        this.path = path;
        this.type = parseType(name);
        this.details = Utils.formatSize(size) + " \u2022 " + modified;
    }

    /**
     * The name comes from "title". A folder's path is its id; a document's path is its download
     * URL.
     */
    public XFile(JSONObject object) {
        super();
        try {
            name = object.getString("title");

            String _type = object.getString("mimeType");
            if (_type == null || _type.length() == 0) {
                type = FILE;
                isFile = FILE;
            } else if ("application/vnd.google-apps.folder".equals(_type)) {
                type = FOLDER;
                isFile = FOLDER;
                path = object.getString("id");
            } else {
                if ("application/pdf".equals(_type)) {
                    type = PDF;
                } else if ("application/msword".equals(_type)
                        || _type.indexOf(".document")>=0
                        ) {
                    type = WORD;
                } else if ("application/vnd.ms-excel".equals(_type)
                        || "application/vnd.google-apps.form".equals(_type)
                        || _type.indexOf("sheet")>=0
                        ) {
                    type = EXCEL;
                } else if ("text/plain".equals(_type)) {
                    type = TXT;
                } else if ("application/vnd.ms-powerpoint".equals(_type)
                        || _type.indexOf("presentation")>=0
                        ) {
                    type = POWERPOINT;
                } else if ("application/vnd.google-apps.drawing".equals(_type)
                        || "application/vnd.google-apps.photo".equals(_type)
                        || _type.indexOf("image")>=0
                        ) {
                    type = IMAGE;
                } else {
                    type = FILE;
                }
                isFile = FILE;
            }

            // Values above 1 are concrete document types. FOLDER keeps its id as path, and FILE
            // keeps a null path.
            if (type>1) {
                try {
                    path = object.getString("downloadUrl");
                } catch (JSONException e) {
                    // The fallback is exportLinks, PDF by default and JPEG for images. If neither
                    // link exists, path is null.
                    String uri = "application/pdf";
                    try {
                        if (type==IMAGE) uri = "image/jpeg";
                        JSONObject links = object.getJSONObject("exportLinks");
                        path = links.getString(uri);
                    } catch (JSONException e2) {
                        path = null;
                    }
                }
            }
            // Before Froyo, only folders and images keep their type; everything else becomes a
            // plain file with no path.
            if (!UIUtils.isFroyo() && type!=FOLDER && type!=IMAGE) {
                type = FILE;
                isFile = FILE;
                path = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the lowercased text after the last dot. Document types are recognised only on Froyo
     * and later, while images are recognised always. "Report.PDF" gives PDF on Froyo and FILE
     * before it. "photo.jpeg" gives IMAGE. A name with no dot, such as "notes", gives FILE.
     */
    public static int parseType(String path) {
        if (path!=null) {
            int i = path.lastIndexOf('.');
            if (i>=0) {
                String ext = path.substring(++i).toLowerCase();

                if (UIUtils.isFroyo()) {
                    if ("pdf".equals(ext)) {
                        return PDF;
                    } else if ("doc".equals(ext) || "docx".equals(ext)) {
                        return WORD;
                    } else if ("xls".equals(ext) || "xlsx".equals(ext)) {
                        return EXCEL;
                    } else if ("txt".equals(ext)) {
                        return TXT;
                    } else if ("ppt".equals(ext) || "pptx".equals(ext)) {
                        return POWERPOINT;
                    } else if ("hwp".equals(ext)) {
                        return HWP;
                    }
                }

                if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) return IMAGE;

            }
        }
        return FILE;
    }

    /**
     * Equality uses type and name only, so same-named files in different folders compare equal.
     */
    public boolean equals(Object file) {
        return type == ((XFile) file).type && name.equals(((XFile) file).name);
    }

    /**
     * Must read fields in the same order writeToParcel writes them, or the fields will be shifted.
     */
    public XFile(Parcel parcel) {
        this.isFile = parcel.readInt();
        this.type = parcel.readInt();
        this.name = parcel.readString();
        this.path = parcel.readString();
        this.details = parcel.readString();
        this.title = parcel.readString();
        this.iconId = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isFile);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(details);
        dest.writeString(title);
        dest.writeInt(iconId);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild XFile instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<XFile> CREATOR = new Parcelable.Creator<XFile>() {
        public XFile createFromParcel(Parcel in) {
            return new XFile(in);
        }

        public XFile[] newArray(int size) {
            return new XFile[size];
        }
    };
}
