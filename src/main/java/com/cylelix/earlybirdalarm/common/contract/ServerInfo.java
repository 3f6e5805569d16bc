package com.cylelix.earlybirdalarm.common.contract;

/**
 * URL_LATEST_VERSION is formed by joining PROTOCOL, the site host and the path "/version".
 */
public class ServerInfo {
	public static final String PROTOCOL = "http://";
	public static final String URL_SITE = PROTOCOL + "app-site.example";
	public static final String URL_LATEST_VERSION = URL_SITE + "/version";
}
