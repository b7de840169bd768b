/*
 * Sends an HttpMessage as a single HTTP request, with retries. The entry point is send, which
 * casts the message to HttpMessage and logs any exception instead of throwing it. _send stops at
 * once when HTTP messaging is disabled, and in send-to-log mode it only logs the request, with the
 * password masked. Otherwise it runs a retry loop around doSend, which builds the request from the
 * message fields and HttpConfig and executes it with a fresh client.
 */
package jp.co.fenritia.insuite.system.message.impl.http;

import java.io.IOException;
import java.util.Map;

import jp.co.fenritia.insuite.system.message.MessageSender;
import jp.co.fenritia.insuite.system.message.SendableMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpMessageSender implements MessageSender {
	private static final Log log = LogFactory.getLog(HttpMessageSender.class);
	private static final String CHARSET = "UTF-8";

	/**
	 * A single shared instance, since the constructor is private.
	 */
	public static final HttpMessageSender instance = new HttpMessageSender();

	private HttpMessageSender() {
	}

	@Override
	public void send(SendableMessage message) {
		try {
			// A message of any other type fails the cast, and that failure is logged by the catch
			// below.
			_send((HttpMessage) message);
		} catch (Exception e) {
			log.error("Failed to send message.", e);
		}
	}

	private void _send(HttpMessage message) {
		if (!HttpConfig.isHttpMessageEnabled()) {
			log.info("Http message is not enabled. Skip.");
			return;
		}
		if (HttpConfig.isSendToLog()) {
			StringBuilder builder = new StringBuilder();
			builder.append("\n     Method: ").append(message.getMethod());
			builder.append("\n        Url: ").append(message.getUrl());
			if (message.isBasicAuth()) {
				builder.append("\n  BasicAuth: ").append(message.isBasicAuth());
				builder.append("\n   Username: ").append(message.getUsername());
				builder.append("\n   Password: ").append("********");
			}
			Map<String, String> header = message.getHeader();
			if (header != null && !header.isEmpty()) {
				builder.append("\n     Header: ").append(header.toString());
			}
			builder.append("\n    ContentType: ").append(message.getContentType());
			if (!StringUtils.isEmpty(message.getBody())) {
				builder.append("\n       Body: ").append(message.getBody());
			}
			log.info("Successfully sent a http message to log: " + builder.toString());
			return;
		}
		// The loop always makes at least one attempt. With maxTry 3, attempt 1 fails and waits 30
		// s, attempt 2 fails and waits 30 s, and attempt 3 fails, is logged and ends the loop.
		// With maxTry 0 or below, the first failure ends it.
		int maxTry = HttpConfig.getMaxTry();
		int tryCount = 0;
		int interval = 30;
		while (true) {
			tryCount++;
			try {
				doSend(message);
			} catch (Exception e) {
				if (tryCount < maxTry) {
					log.error(String.format("Failed to send a http message. (try=%d/%d) Retry after %d s.",
							tryCount, maxTry, interval), e);
					try {
						Thread.sleep(1000 * interval);
					} catch (InterruptedException ie) {
						// interrupted while waiting: keep the flag and stop retrying
						Thread.currentThread().interrupt();
						return;
					}
					continue;
				} else {
					log.error(String.format("Failed to send a http message. (try=%d/%d)",
							tryCount, maxTry), e);
					break;
				}
			}
			// Reached only when doSend returned without an exception.
			break;
		}
	}

	/**
	 * Only an exception thrown here causes a retry. A response other than 200, including 201 or
	 * 204, is logged as an error but returns normally, so it is never retried.
	 */
	private void doSend(HttpMessage message) throws IOException, ClientProtocolException {
		// Taken before the request is built, so the logged cost includes setup as well as the
		// network round trip.
		long startTime = System.currentTimeMillis();

		// URL
		Object request = null;
		switch (message.getMethod()) {
			case GET:
				request = new HttpGet(message.getUrl());
				break;
			case POST:
				request = new HttpPost(message.getUrl());
				break;
			case PUT:
				request = new HttpPut(message.getUrl());
				break;
			case DELETE:
				request = new HttpDelete(message.getUrl());
				break;
		}
		int connectTimeout = HttpConfig.getConnectTimeout();
		int socketTimeout = HttpConfig.getSocketTimeout();
		((HttpRequestBase) request).setConfig(RequestConfig.custom()
				.setConnectTimeout(connectTimeout * 1000)
				.setSocketTimeout(socketTimeout * 1000).build());
		
		// ContentType
		String contentType = message.getContentType();
		// Content-Type is set only for POST and PUT, and falls back to UTF-8 form encoding when
		// the message gives none.
		if (HttpMessage.Method.POST.equals(message.getMethod())
				|| HttpMessage.Method.PUT.equals(message.getMethod())) {
			if (StringUtils.isEmpty(contentType)) {
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			}
			((HttpRequestBase) request).setHeader("Content-Type", contentType);
		}

		// Auth
		if (message.isBasicAuth()) {
			// Basic認証
			String headerValue = message.getUsername() + ":" + message.getPassword();
			headerValue = Base64.encodeBase64String(headerValue.getBytes());
			String headerBasic = "Basic " + headerValue;
			((HttpRequestBase) request).setHeader("Authorization", headerBasic);
		}
		
		// Header
		Map<String, String> header = message.getHeader();
		// Runs after Content-Type and Authorization are set, and setHeader replaces same-named
		// headers, so a custom header map can override both.
		if (header != null && !header.isEmpty()) {
			for (String key : header.keySet()) {
				((HttpRequestBase) request).setHeader(key, header.get(key));
			}
		}

		// Body
		if (HttpMessage.Method.POST.equals(message.getMethod())
				|| HttpMessage.Method.PUT.equals(message.getMethod())) {
			// The body is trimmed before sending and is attached only for POST and PUT. Any body
			// on GET or DELETE is ignored.
			if (StringUtils.isNotEmpty(message.getBody())) {
				HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
				entityRequest.setEntity(new StringEntity(message.getBody().trim(), CHARSET));
			}
		}

		
		// A new client is created for each attempt and closed when the block ends.
		try (CloseableHttpClient http = HttpClients.createDefault()) {
			HttpResponse response = http.execute((HttpUriRequest) request);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				long endTime = System.currentTimeMillis();
				log.info("Successfully sent a http message. Cost time: "
						+ (endTime - startTime) + "ms");
				if (log.isDebugEnabled()) {
					log.debug("http response: " + EntityUtils.toString(response.getEntity(), CHARSET));
				}
			} else {
				String errorMsg = EntityUtils.toString(response.getEntity(), CHARSET);
				log.error(String.format("Failed to send http message. statusCode=%s, error=%s",
						statusCode, errorMsg));
			}
		}
	}

}
