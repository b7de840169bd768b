package jp.co.fenritia.insuite.system.message.impl.http;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.fenritia.insuite.system.message.SendableMessage;
import jp.co.fenritia.insuite.system.message.impl.MessageType;

/**
 * An outgoing HTTP request, queued by SimpleMessageQueue and sent by HttpMessageSender.
 * Serializable, so the header map is kept as a LinkedHashMap copy (insertion order).
 */
public class HttpMessage implements SendableMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * HTTP method. Only POST and PUT carry a Content-Type and a body.
	 */
	public enum Method {
		GET, POST, PUT, DELETE
	}

	private Method method = Method.GET;

	private String url;

	private boolean basicAuth = false;

	private String username;

	private String password;

	private final LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();

	private String contentType;

	private String body;

	@Override
	public String getType() {
		return MessageType.HTTP.toString();
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isBasicAuth() {
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the live map of extra request headers.
	 */
	public Map<String, String> getHeader() {
		return header;
	}

	/**
	 * Copies the given headers; null clears them.
	 */
	public void setHeader(Map<String, String> header) {
		this.header.clear();
		if (header != null) {
			this.header.putAll(header);
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
