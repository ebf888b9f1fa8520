/*
 * Gson-mapped lyrics response: a lyric list plus track metadata.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Textparse {
    @SerializedName("lyric")
   public List<Lyric> lyric;
    @SerializedName("track")
    public Tracktext track;
    /**
     * Returns the first lyric's full text only when the track reports lyrics as available,
     * otherwise an empty string.
     */
    public String lyrics()
    {
        if (track.lyricsAvailable)
            return lyric.get(0).fullLyrics;
        return "";
    }
}
