/*
 * Plain cookie record with name, value, domain, path and a long expiry value.
 */
package com.belrabex.savedtracks;

public class mcookie {
    public String name;
    public String value;
    public String domain;
    public String path;
    public long expiresAt;
}
