/*
 * Gson target that holds a song's full lyrics from the "fullLyrics" JSON field.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

public class Lyric {
    @SerializedName("fullLyrics")
    public String fullLyrics;
}
