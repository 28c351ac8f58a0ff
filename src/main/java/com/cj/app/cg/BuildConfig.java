package com.cj.app.cg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
