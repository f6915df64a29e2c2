/*
 * Builds the request prefix for a domain, with spaces around the domain trimmed off.
 */
package com.dravenix.app;

public class BCL {

    // The server's address on a domain (host:port); callers add "&name=value" pairs.
    public String getUrl(String domain) {
        return "http://" + domain.trim() + "/app?";
    }
}
