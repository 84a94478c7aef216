package com.en.oniontech.CDGAutoGuide;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
