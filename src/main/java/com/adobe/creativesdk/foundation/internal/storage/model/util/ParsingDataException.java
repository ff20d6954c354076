/*
 * Wraps an AdobeAssetException as a checked exception; a() returns the stored exception.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;

public class ParsingDataException extends Exception {

    private AdobeAssetException K;

    public ParsingDataException(AdobeAssetException assetException) {
        super();
        this.K = assetException;
    }

    public AdobeAssetException a() {
        return K;
    }
}
