package com.pribebex.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
