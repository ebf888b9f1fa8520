/*
 * Gson-mapped track entry that can format its own duration and join its artist names into strings.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class items {
    @SerializedName("durationMs")
    public int durationMs;
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    public List<artists> artists;
    @SerializedName("storageDir")
    public String storageDir;
    /**
     * Truncates milliseconds to whole seconds, then formats minutes and zero-padded seconds; for
     * example, 185500 ms gives 185 s, which is "3:05".
     */
    public String tracktime()
    {
        int sec=durationMs/1000;
        int m=sec/60;
        int s=sec%60;
        return String.valueOf(m)+":"+String.format("%02d", s);
    }
    public String singers()
    {
        StringBuilder singers = new StringBuilder();
        
        for (artists artist:artists)
        {
        	singers.append(artist.name);
        	singers.append(", ");
        }
        // Drops the trailing ", " after the last name; with no artists the result stays empty.
        if (singers.length() > 0) {
        	singers.setLength(singers.length() - 2);
        }
        return singers.toString();
    }
}
