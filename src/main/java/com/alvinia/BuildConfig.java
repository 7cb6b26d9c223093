package com.alvinia;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
