/*
 * Gson-mapped track metadata: whether lyrics exist, plus an image string.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

public class Tracktext {
     @SerializedName("lyricsAvailable")
     public boolean lyricsAvailable;
     @SerializedName("ogImage")
     public String ogImage;
}
