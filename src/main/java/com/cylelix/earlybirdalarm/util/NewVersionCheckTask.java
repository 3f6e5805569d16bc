/*
 * Checks in the background whether the server offers a newer build than the installed one and, if
 * so, shows a toast. doInBackground runs the blocking check, comparing the installed versionCode
 * with the integer read from the server's XML. onPostExecute, on the UI thread, stores the result
 * and shows the notice. The task arguments are ignored.
 */
package com.cylelix.earlybirdalarm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.Settings;
import com.cylelix.earlybirdalarm.common.contract.ServerInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewVersionCheckTask extends AsyncTask<String, Void, Boolean> {
	private Context context;
	private boolean newVersionExist = false;

	public NewVersionCheckTask(Context ctx) {
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(String... params) {
		return checkNewVersion();
	}

	@Override
	protected void onPostExecute(Boolean hasNewVersion) {
		newVersionExist = hasNewVersion;
		if (newVersionExist) {
			Toast.makeText(context, R.string.new_version_exists, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Check whether new version exists.
	 * 
	 * @return true if new version exists, or false.
	 */
	private boolean checkNewVersion() {
		boolean hasNewVersion = false;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int currentVersion = packageInfo.versionCode;
			int latestVersion = this.getLatestVersion();
			// getLatestVersion answers 0 on any failure, so an unreachable server never triggers
			// the notice. For example, installed 12 against server 13 gives true.
			if (latestVersion > currentVersion) {
				hasNewVersion = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("EarlyBirdAlarm", e);
		}
		return hasNewVersion;
	}

	private int getLatestVersion() {
		int latestVersion = 0;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not expand entity references from the downloaded document
		dbf.setExpandEntityReferences(false);
		HttpURLConnection urlconn = null;
		try {
			// The query names this package and its distribution type, read from Settings through
			// the PACKAGE_TYPE index.
			String s_url = ServerInfo.URL_LATEST_VERSION + "?package=" + context.getPackageName() + "&type="
					+ Settings.PACKAGE_TYPE_NAMES[Settings.PACKAGE_TYPE];
			URL url = new URL(s_url);
			urlconn = (HttpURLConnection) url.openConnection();
			// One-second connect and read timeouts keep a slow server from holding the background
			// thread for long.
			urlconn.setConnectTimeout(1000);
			urlconn.setReadTimeout(1000);
			urlconn.connect();
			if (urlconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = urlconn.getInputStream();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(is);
				// Only the first version element's first child is read, and it is expected to be
				// text holding a plain integer. A missing child or non-numeric text throws into
				// the catch, leaving 0.
				NodeList nodelist = doc.getElementsByTagName("version");
				if (nodelist.getLength() > 0) {
					Node node = nodelist.item(0);
					node = node.getFirstChild();
					String versionStr = node.getNodeValue();
					latestVersion = Integer.parseInt(versionStr);
				}
			}
		} catch (Exception e) {
			Log.w("EarlyBirdAlarm", e.toString());
		} finally {
			// Also closes the response stream and releases the socket.
			if (urlconn != null) {
				urlconn.disconnect();
			}
		}
		return latestVersion;
	}

}
