package org.curiouscreature.android.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Stand-in for the HttpManager helper: hands each request on to Apache HttpClient 4.3.6, which
 * honours the http.proxyHost and http.proxyPort system properties.
 */
public class HttpManager {
	private static HttpClient client;

	private static synchronized HttpClient client() {
		if (client == null) {
			client = HttpClientBuilder.create().useSystemProperties().build();
		}
		return client;
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return client().execute(request);
	}
}
