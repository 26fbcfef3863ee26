package com.alnolia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
