package com.zenrevan.adshift.sdk.models;

public class Informations {
	/**
	 * SDK Version
	 */
	public final static int version = 3;

	/**
	 * SDK Version Code
	 */
	public final static String versionCode = "2.2";

	/**
	 * API Version
	 */
	public final static int apiVersion = 2;
}
