package com.torranor.scanpay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
