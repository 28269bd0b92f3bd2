package com.obromex.businessandme;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
