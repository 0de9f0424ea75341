package com.pririrex.diabetes.mymedtronicconnect;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
