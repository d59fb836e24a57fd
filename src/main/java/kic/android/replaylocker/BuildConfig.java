package kic.android.replaylocker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
