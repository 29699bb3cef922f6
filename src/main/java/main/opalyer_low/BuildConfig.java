package main.opalyer_low;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
