package com.adobe.creativesdk.foundation.adobeinternal.cloud;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public class AdobeCloudException extends AdobeCSDKException {

    private final c_2 errorCode;
    private final String message;

    /**
     * @param code Error code
     * @param message Error message
     * @param info Extra information carried with the error.
     * @param cause Underlying exception. This may be null.
     */
    public AdobeCloudException(c_2 code, String message, HashMap<String, Object> info, Exception cause) {
        // Info and cause go to the superclass; code and message are kept here.
        super(info, cause);
        this.errorCode = code;
        this.message = message;
    }

    /**
     * @param code Error code
     * @param message Error message
     * @param cause Underlying exception. This may be null.
     */
    public AdobeCloudException(c_2 code, String message, Exception cause) {
        // Same as the four-argument form with no info map.
        this(code, message, null, cause);
    }

    public c_2 getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
