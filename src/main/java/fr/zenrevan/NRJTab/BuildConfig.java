package fr.zenrevan.NRJTab;

/** Automatically generated file. DO NOT MODIFY. */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
