package com.belvalix.directtextbookscan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
