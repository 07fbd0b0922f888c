/*
 * Exception that carries an error type of kind b_2 with the optional info map and inner exception
 * passed to AdobeCSDKException. The shorter constructors pass null for whatever they leave out.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public final class AdobeAssetException extends AdobeCSDKException {
    private final b_2 L;

    public AdobeAssetException(b_2 errorType) {
        this(errorType, null, null);
    }

    /**
     * Returns the error type given at construction, which cannot change afterwards.
     */
    public b_2 b() {
        return this.L;
    }

    public AdobeAssetException(b_2 errorType, HashMap<String, Object> info, Exception innerException) {
        super(info, innerException);
        this.L = errorType;
    }

    public AdobeAssetException(b_2 errorType, HashMap<String, Object> info) {
        this(errorType, info, null);
    }
}
