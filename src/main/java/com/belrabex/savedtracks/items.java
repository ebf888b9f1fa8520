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
     * Truncates to whole seconds; for example 215999 ms gives "3:35".
     */
    public String tracktime()
    {
        String timeStr="";
        int sec=durationMs/1000;
        int m=sec/60;
        int s=sec%60;
        timeStr=String.valueOf(m)+":"+String.format("%02d", s);
        return timeStr;
    }
    /**
     * Joins artist names with ", " and cuts the trailing separator; an empty list gives "".
     */
    public String singers2()
    {
        StringBuilder singers1 = new StringBuilder();
        
        for (artists arty:artists)
        {
        	singers1.append(arty.name);
        	singers1.append(", ");
        }
        if (singers1.length() > 0) {
        	singers1.setLength(singers1.length() - 2);
        }
        return singers1.toString();
    }
}
