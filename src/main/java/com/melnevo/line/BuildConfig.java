package com.melnevo.line;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
