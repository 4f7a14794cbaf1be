/*
 * Builds a form body from the subclass's field map. getPostBody returns null for a null or empty
 * map. Otherwise it encodes each key and value with URLEncoder in UTF-8, joins each pair with '=',
 * ends it with '&' and returns the UTF-8 bytes. handleResult and handleException only forward to
 * the abstract callbacks, so a subclass supplies its fields and the two callbacks.
 */
package com.elnebex.android.client.communicate.httptask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A task that posts a form. The subclass gives the form fields in getPostParams and writes
 * getPostBody to the request; the result goes to onResultReady, a failure to onFail.
 */
public abstract class BetterHttpPostTask<ResultT> extends BetterHttpBaseTask<ResultT, Object> {

    private static final String DEFAULT_POST_PARAMS_CHAR_ENCODING = "UTF-8";
    /**
     * States the same UTF-8 form encoding that getPostBody produces.
     */
    protected static final String DEFAULT_POST_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    protected BetterHttpPostTask() {
        super(null);
    }

    abstract public void onResultReady(ResultT result);

    abstract public void onFail(Exception e);

    protected abstract Map<String, String> getPostParams();

    @Override
    protected void handleResult(ResultT result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public byte[] getPostBody() throws Exception {
        Map<String, String> postParams = getPostParams();
        if (postParams != null && postParams.size() > 0) {
            return encodePostParameters(postParams, DEFAULT_POST_PARAMS_CHAR_ENCODING);
        }
        // No fields gives no body at all, not an empty array.
        return null;
    }

    private static byte[] encodePostParameters(Map<String, String> postParams, String postParamsEncoding) throws Exception {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Pairs follow the map's iteration order, so a HashMap gives no fixed field order.
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), postParamsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), postParamsEncoding));
                // Every pair, the last one too, ends with '&': {a=1, b=x y} becomes "a=1&b=x+y&",
                // since URLEncoder turns a space into '+'.
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(postParamsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new Exception("Encoding not supported: " + postParamsEncoding, uee);
        }
    }
}
