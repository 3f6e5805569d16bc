package com.cylelix.earlybirdalarm.util;

import android.util.Log;

import com.cylelix.earlybirdalarm.common.contract.ServerInfo;
import com.cylelix.earlybirdalarm.model.Weather;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Asks the app's web site for the weather at a place.
 */
public class GeoToWeather {

	/**
	 * @return the weather, or null when the site can't be reached or answers with an error.
	 */
	public Weather getWeather(double lat, double lon) {
		Weather weather = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		HttpURLConnection urlconn = null;
		try {
			URL url = new URL(ServerInfo.URL_WEATHER + "?lat=" + lat + "&lon=" + lon);
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setConnectTimeout(3000);
			urlconn.setReadTimeout(3000);
			urlconn.connect();
			if (urlconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = urlconn.getInputStream();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(is);
				weather = new Weather();
				weather.m_sRegion = text(doc, "region");
				weather.m_sCurrentState = text(doc, "condition");
				weather.m_nTempC = Integer.parseInt(text(doc, "temp_c"));
				weather.m_nTempF = Integer.parseInt(text(doc, "temp_f"));
			}
		} catch (Exception e) {
			Log.w("EarlyBirdAlarm", e.toString());
			weather = null;
		} finally {
			// Also closes the response stream and releases the socket.
			if (urlconn != null) {
				urlconn.disconnect();
			}
		}
		return weather;
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
