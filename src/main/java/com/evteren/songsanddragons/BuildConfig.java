package com.evteren.songsanddragons;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
