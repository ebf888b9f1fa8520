/*
 * Gson-mapped artist entry holding a name and an id.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

public class artists {
    @SerializedName("name")
    public String name;
    @SerializedName("id")
    public String id;
}
