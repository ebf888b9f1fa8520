package com.belrabex.savedtracks;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
