/*
 * Gson-mapped holder for the host, path, ts and s string fields of a JSON response.
 */
package com.belrabex.savedtracks;

import com.google.gson.annotations.SerializedName;

public class DownloadInfo {
    @SerializedName("host")
     public String host;
    @SerializedName("path")
    public String path;
    @SerializedName("ts")
    public String ts;
    @SerializedName("s")
    public String s;
}
