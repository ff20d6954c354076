/*
 * Holds the metadata of one stored binary file and fetches page data for it through the connector
 * object that e() returns. Fields are filled either from a resource object plus its parent's href
 * at construction, or from a stream by readExternal in the same order writeExternal uses. The page
 * fetch wraps the caller's callback in an anonymous handler that forwards progress, splits
 * cancellation from other errors, and clears the stored request handle once a result arrives. That
 * handle, c_3, is what g() hands back to the connector, so g() reaches only the most recently
 * started request. h() rebuilds the resource object from the identity fields when none is held,
 * such as after readExternal, which never sets b.
 */
package com.adobe.creativesdk.foundation.storage;

import android.util.Log;

import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class represents a reference to an underlying binary file stored as an asset.
 *
 */

public class AdobeAssetFile extends a_2 implements Externalizable {
    protected static final c d_3 = new c(250.0F, 250.0F);

    protected boolean pendingRendRequestCancellation;

    /**
     * Handle returned by the connector when a page request starts; g() passes it back to the
     * connector, and a successful result resets it to null. It is not written by writeExternal, so
     * it does not survive serialization.
     */
    protected transient com.adobe.creativesdk.foundation.internal.net.e c_3;

    protected String type;
    protected long fileSize;

    protected String md5Hash;

    protected int currentVersion;
    protected JSONObject optionalMetadata;

    /**
     * Resource this file was built from, or the one h() creates on demand; readExternal never
     * restores it, so it is null after deserialization until h() runs.
     */
    protected transient com.adobe.creativesdk.foundation.internal.storage.model.resources.c b;

    protected AdobeAssetFile() {
        pendingRendRequestCancellation = false;
    }

    /**
     * Both arguments must be non-null, since their fields are read directly; only the href of
     * parentFileElements is kept, as parentHref.
     */
    protected AdobeAssetFile(com.adobe.creativesdk.foundation.internal.storage.model.resources.c resource, com.adobe.creativesdk.foundation.internal.storage.model.resources.b parentFileElements) {
        super();

        this.b = resource;

        this.GUID = resource.a;
        this.href = resource.b_3;
        this.etag = resource.e;
        this.name = resource.c_3;
        this.mCloud = resource.a();
        this.parentHref = parentFileElements.b_3;

        this.creationDate = com.adobe.creativesdk.foundation.internal.storage.model.util.d.b(resource.f);
        this.modificationDate = com.adobe.creativesdk.foundation.internal.storage.model.util.d.b(resource.g);

        this.type = resource.d_3;
        pendingRendRequestCancellation = false;
        // When the declared type starts with the generic file+json media type and the metadata
        // carries a content-type, that content-type replaces it, so
        // "application/vnd.adobe.file+json" becomes the value under "content-type"; a longer type
        // with a suffix is replaced too, after a warning. If getString fails, type keeps its
        // declared value.
        if(null != type && type.startsWith("application/vnd.adobe.file+json")){
            if(resource.e().has("content-type")){
                if(!type.equals("application/vnd.adobe.file+json")){
                    com.adobe.creativesdk.foundation.internal.utils.logging.a_2.a(Level.WARN, "AdobeAssetFile", "Ignoring additional information in type: " + this.type);
                }
                try{
                    type = resource.e().getString("content-type");
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }

        // fileSize stays 0 when resource.f() is null.
        if (resource.f() != null) this.fileSize = resource.f().intValue();
        this.md5Hash = resource.d();
        // The same metadata object consulted for content-type is kept and later written by
        // writeExternal as JSON text.
        this.optionalMetadata = resource.e();

    }


    /**
     *
     * Retrieves a specified page within the asset file
     *
     * \param page - the index of the page, used in the log messages
     * \param completion - a callback to report the results and errors for this operation
     *
     */
    public void a(URI url, int page, final f<Boolean, AdobeAssetException> completion) {
        // Adapts the storage layer's callback shape to the caller's f callback; a null result
        // clears the handle but reports nothing to completion.
        com.adobe.creativesdk.foundation.internal.storage.model.a.c pageCompletion = new com.adobe.creativesdk.foundation.internal.storage.model.a.c() {

        public void a(com.adobe.creativesdk.foundation.internal.storage.model.resources.c result){
                AdobeAssetFile.this.c_3 = null;
                if (null != result) {
                    completion.a(true);
                }
            }

            public void a(double progress) {
                completion.a(progress);
            }

            public void a(AdobeAssetException error) {
                // Cancellation goes to completion.a() with no error, any other non-null error goes
                // to completion.b, and a null error is ignored.
                if (error != null && error.a() == AdobeAssetErrorCode.AdobeAssetErrorCancelled) {
                    String logMessage = "Data Request for page " + page + " in " + href + "has been cancelled";
                    com.adobe.creativesdk.foundation.internal.utils.logging.a_2.a(Level.INFO, "AssetFile.getPage", logMessage);
                    completion.a();
                } else if (error != null){
                    String logMessage = "Data Request for page " + page + " in " + href + "ended in error";
                    com.adobe.creativesdk.foundation.internal.utils.logging.a_2.a(Level.INFO, "AssetFile.getPage", logMessage, error);
                    completion.b(error);
                }

            }

            @Override
            public void b(Object error) {
                // Generic error entry point; it casts to AdobeAssetException, so an error of any
                // other type throws ClassCastException here.
                a((AdobeAssetException) error);
            }
        };
        com.adobe.creativesdk.foundation.internal.storage.model.a.a_2 connector = e();
        // Without a connector the request is never started and completion is never called.
        if (null == connector) {
            return;
        }
        // Only the URL's path is passed, so its scheme, host and query are not used; the returned
        // handle replaces any earlier one.
        c_3 = connector.a(h(), pageCompletion, url.getPath());
    }

    public void a(URI url, final f<Boolean, AdobeAssetException> completion) {
        // Passes page 0; the page index feeds only the log messages.
        a(url, 0, completion);
    }


    /**
     * Two AdobeAssetFile objects are equal when AdobeAssetFile's superclass considers them equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof AdobeAssetFile) {
            return super.equals(other);
        } else {
            return false;
        }
    }

    /**
     * Returns the current file size of this file
     */
    public long f() {
        return fileSize;
    }

    /**
     *
     * Cancels the pending request for this AdobeAssetFile through its connector
     *
     */
    public void g() {
        // With no connector this does nothing; c_3 may be null when no request was started or the
        // last one already returned a result, and it is passed as it is.
        com.adobe.creativesdk.foundation.internal.storage.model.a.a_2 connector = e();
        if (null == connector) {
            return;
        }

        connector.a(c_3);

    }

    protected com.adobe.creativesdk.foundation.internal.storage.model.resources.c h() {
        // Creates the resource from href and copies name, etag, GUID and md5Hash into it; type,
        // size, dates and metadata are not copied. The same instance is returned on later calls,
        // so field changes made afterwards do not reach it.
        if (b == null) {
            b = com.adobe.creativesdk.foundation.internal.storage.model.resources.c.a(this.href);
            b.c_3 = this.name;
            b.e = this.etag;
            b.a = this.GUID;
            b.c(this.md5Hash);
        }
        return b;
    }

    public int hashCode() {
        // Defers to the superclass just as equals does, so equal files hash alike.
        return super.hashCode();
    }

    // Serialization
    //==========================================

    @Override
    @Deprecated
    public void readExternal(ObjectInput input) throws ClassNotFoundException{
        // Fields must be read in exactly the order writeExternal writes them, or every later field
        // is misread. An IOException partway is only logged, leaving the fields read so far set
        // and the rest unchanged.
        try {
            GUID = (String) input.readObject();
            href = (URI) input.readObject();
            parentHref = (URI) input.readObject();
            etag = (String) input.readObject();
            name = (String) input.readObject();
            creationDate = (Date) input.readObject();
            modificationDate = (Date) input.readObject();
            type = (String) input.readObject();
            md5Hash = (String) input.readObject();
            fileSize = input.readLong();
            currentVersion = (int) input.readInt();
            String metadataString = (String) input.readObject();
            // A null or unparseable metadata string leaves optionalMetadata unchanged; a parse
            // error is only printed.
            if(null != metadataString){
                try {
                    optionalMetadata = new JSONObject(metadataString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }catch (IOException e){
            Log.d("Parcel Adobe", " " + e);
        }
    }

    @Override
    @Deprecated
    public void writeExternal(ObjectOutput output){
        // IOExceptions are logged and not rethrown, so the caller gets no signal of a failed
        // write.
        try {
            output.writeObject(GUID);
            output.writeObject(href);
            output.writeObject(parentHref);
            output.writeObject(etag);
            output.writeObject(name);
            output.writeObject(creationDate);
            output.writeObject(modificationDate);
            output.writeObject(type);
            output.writeObject(md5Hash);
            output.writeLong((long)fileSize);
            output.writeInt((int)currentVersion);
            if(optionalMetadata != null){
                output.writeObject(optionalMetadata.toString());
            }

        }catch (IOException e){
            Log.d("Parcel Adobe", "" + e);
        }
    }


}
