package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for file or folder in cloud storage
 */
public class CloudFile implements Parcelable {

    /**
     * Type of cloud entry
     */
    public static enum Type {
        /**
         * UNKNOWN and a null type both make isFile() and isFolder() return false.
         */
        FILE, FOLDER, UNKNOWN
    }

    private String fileId;

    private String fileName;

    private Type type;

    /**
     * Both overrides delegate to the typed helpers below.
     */
    public static final Creator<CloudFile> CREATOR = new Creator() {
        public CloudFile createFile(Parcel parcel) {
            return new CloudFile(parcel);
        }

        public CloudFile[] createArray(int size) {
            return new CloudFile[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createFile(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }
    };

    protected CloudFile() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CloudFile(String fileId, String fileName, Type type) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.type = type;
    }

    /**
     * This must read in the same order as writeToParcel: id, name, then type ordinal.
     */
    protected CloudFile(Parcel parcel) {
        this.fileId = parcel.readString();
        this.fileName = parcel.readString();
        // -1 encodes a null type. Reordering Type constants changes what a written ordinal decodes
        // to.
        int n = parcel.readInt();
        this.type = n == -1 ? null : Type.values()[n];

    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.fileId);
        parcel.writeString(this.fileName);
        parcel.writeInt(this.type == null ? -1 : this.type.ordinal());
    }

    /**
     * Get file id
     *
     * @return file id
     */
    public String getFileId() {
        return fileId;
    }


    /**
     * Get file name
     *
     * @return file name
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * Return true if cloud file is of type FILE
     *
     * @return true if cloud file is of type FILE
     */
    public boolean isFile() {
        return type == Type.FILE;
    }

    /**
     * Return true if cloud file is of type FOLDER
     *
     * @return true if cloud file is of type FOLDER
     */
    public boolean isFolder() {
        return type == Type.FOLDER;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CloudFile))
            return false;
        CloudFile other = (CloudFile) o;
        // This object's fileId and fileName must be non-null, or equals throws
        // NullPointerException.
        return this.fileId.equals(other.fileId) &&
                this.fileName.equals(other.fileName) &&
                this.type == other.type;
    }

    @Override
    public int hashCode() {
        int result = fileId == null ? 0 : fileId.hashCode();
        result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }
}
