package com.taltarix.wenjin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
