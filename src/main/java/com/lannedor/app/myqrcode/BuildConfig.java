package com.lannedor.app.myqrcode;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
