package com.cylelix.earlybirdalarm.common.contract;

/**
 * URL_LATEST_VERSION is formed by joining PROTOCOL, the site host and the path "/version".
 * The site's address may be given by the system property "earlybird.site" (runs and tests point
 * it at the site's stand-in on this machine); the app's own site is the default.
 */
public class ServerInfo {
	public static final String PROTOCOL = "http://";
	public static final String URL_SITE = System.getProperty("earlybird.site", PROTOCOL + "app-site.example");
	public static final String URL_LATEST_VERSION = URL_SITE + "/version";
	public static final String URL_WEATHER = URL_SITE + "/weather";
}
