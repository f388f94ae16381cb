package jp.co.velralio.initilize;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
