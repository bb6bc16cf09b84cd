package com.ixmevex.server;

import java.io.Serializable;

/**
 * Extends Serializable, so any field an implementation holds must be serializable too.
 */
public interface WEMXServerCallback extends Serializable {

    /**
     * Called with the server response, or an empty string when the request failed.
     *
     * @param result response body
     */
    public void onResult(String result);

}
