package org.lantenia.ticktock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
