package com.tordalia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
