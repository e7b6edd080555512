package com.twotoasters.hoot2tweet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
