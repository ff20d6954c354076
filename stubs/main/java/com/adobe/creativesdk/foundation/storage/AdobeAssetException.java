// Stand-in for the Adobe Creative SDK's asset exception (the SDK is not served): the one SDK class
// that the app's copy of ParsingDataException names.
package com.adobe.creativesdk.foundation.storage;

public class AdobeAssetException extends Exception {
}
