/*
 * Sends one form-encoded POST and parses the reply body as a JSON object. Each call builds its own
 * client over a single-connection manager and closes it on the way out, so nothing carries over
 * between calls. Failures to connect, read or parse reach the caller as exceptions.
 */
package com.obtalor.PaymentSdkV2.Logic;

import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClientUtil {

	/**
	 * Posts the params form-encoded in UTF-8 and gives the answer's body as JSON. The client speaks
	 * plain http alone, as the pay server does: Android's own legacy org.apache.http.conn.ssl classes
	 * stand before httpclient's, so its default SSL socket factory can't load there.
	 */
	public static JSONObject postJSON(String url, List<BasicNameValuePair> params) throws Exception {
		// Only the "http" scheme is registered, so an https URL fails because no socket factory is
		// registered for that scheme.
		Registry<ConnectionSocketFactory> http = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		try (CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(http)).build()) {
			// The status code is not checked, so an error page is parsed like any answer. A body
			// that is not a JSON object throws.
			return new JSONObject(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
		}
	}
}
