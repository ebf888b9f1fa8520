/*
 * Gson fills this from JSON: a text string plus a nested tracks object.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

public class SearchResult {
     @SerializedName("text")
     public String text;
     @SerializedName("tracks")
     public tracks tracks;
}
