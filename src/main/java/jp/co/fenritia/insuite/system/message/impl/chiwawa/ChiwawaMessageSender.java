/*
 * Sends Chiwawa messages over HTTP as a single shared instance. For each message it checks
 * ChiwawaConfig, serialises the message once, and signs that exact string with HMAC-SHA256 using
 * the configured secret key. It then posts the string to the message's endpoint, retrying on I/O
 * failures with a 30-second pause. A new HTTP client, optionally going through the configured
 * proxy, is built and closed for every attempt. Failures are logged, never thrown, to the caller.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenritia.insuite.system.message.ChiwawaBaseMessage;
import jp.co.fenritia.insuite.system.message.MessageSender;
import jp.co.fenritia.insuite.system.message.SendableMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.util.EntityUtils;

public class ChiwawaMessageSender implements MessageSender {
    private static final Log log = LogFactory.getLog(ChiwawaMessageSender.class);

    private static final String ALGORITHM = "HmacSHA256";
    private static final String CHARSET = "UTF-8";
    private static final String AUTH_PREFIX = "Chiwawa SDB:";

    public static final ChiwawaMessageSender instance = new ChiwawaMessageSender();

    private ChiwawaMessageSender() {}

    @Override
    public void send(SendableMessage message) {
        try {
            // A message that is not a ChiwawaBaseMessage fails this cast, and the
            // ClassCastException is only logged like any other error.
            _send((ChiwawaBaseMessage) message);
        } catch (Exception e) {
            log.error("Failed to send message.", e);
        }
    }

    private void _send(ChiwawaBaseMessage message) throws Exception {
        // This call also triggers ChiwawaConfig.init, so the settings below are the freshly loaded
        // ones.
        if (!ChiwawaConfig.isChiwawaEnabled()) {
            log.info("Chiwawa is not enabled. Skip.");
            return;
        }

        // The body is serialised once and the same string is both signed and posted. Signing a
        // second serialisation could produce different bytes, and the signature would then not
        // match the body.
        String jsonString = message.toJSON().toString();

        // In log mode the message is only logged and nothing is sent over the network.
        if (ChiwawaConfig.isSendToLog()) {
            log.info("Successfully sent a chiwawa message to log: " + jsonString);
            return;
        }

        String signature = createSignature(jsonString);
        String authHeader = AUTH_PREFIX + signature;

        String endPoint = message.getEndPoint();
        if (log.isTraceEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Begin to send chiwawa mesage: ");
            builder.append("\n    jsonBody: ").append(jsonString);
            builder.append("\n    endPoint: ").append(endPoint);
            log.trace(builder.toString());
        }

        // retry policy
        int maxTry = ChiwawaConfig.getMaxTry();
        int _try = 0;
        int interval = 30; //second
        String summary = message.toSummaryString();
        // With the default maxTry of 3, tries 1 and 2 are each followed by a 30-second pause, and
        // a failure on try 3 is logged as final, so up to 60 seconds are spent waiting. A maxTry
        // of 0 or less still allows exactly one try.
        while (true) {
            _try++;
            try {
                // Only exceptions lead to a retry. A non-200 HTTP status is logged inside doSend
                // and counts as done.
                doSend(jsonString, authHeader, endPoint, summary);
                break;
            } catch (Exception e) {
                if (_try < maxTry) {
                    log.error(String.format("Failed to send a chiwawa message. (try=%d/%d) Retry after %d s. Message summary: %s", _try, maxTry, interval, summary), e);
                    try {
                        Thread.sleep(1000 * interval);
                    } catch (InterruptedException ie) {
                        // interrupted while waiting: keep the flag and stop retrying
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    log.error(String.format("Failed to send a chiwawa message. (try=%d/%d) Message summary: %s ", _try, maxTry, summary), e);
                    break;
                }
            }
        }
    }

    private void doSend(String jsonString, String authHeader, String endPoint, String summaryString) throws IOException {
        long t1 = System.currentTimeMillis();
        HttpPost post = new HttpPost(endPoint);
        post.setHeader("Authorization", authHeader);
        post.setHeader("Content-Type", "application/json;charset=" + CHARSET);
        post.setHeader("Accept", "application/json");
        StringEntity postBody = new StringEntity(jsonString, CHARSET);
        post.setEntity(postBody);

        int connectTimeout = ChiwawaConfig.getConnectTimeout();
        int socketTimeout = ChiwawaConfig.getSocketTimeout();
        // The settings are in seconds and RequestConfig takes milliseconds, so the default 20 and
        // 100 become 20000 and 100000.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout * 1000)
                .setSocketTimeout(socketTimeout * 1000)
                .build();
        post.setConfig(requestConfig);

        // A new client is built for every attempt and closed when the block ends, so proxy
        // settings reloaded by the config take effect on the next try.
        try (CloseableHttpClient http = createChiwawaHttpClient()) {
            HttpResponse response = http.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                long t2 = System.currentTimeMillis();
                log.info(String.format("Successfully sent a chiwawa message. Cost time: %d ms. Message summary: %s", (t2 - t1), summaryString));
            } else {
                String errorMessage = null;
                // For 401, the reason is taken from the WWW-Authenticate header, and it stays null
                // when that header is missing. For any other status the response body is read as
                // the reason.
                if (statusCode == 401) {
                    Header h = response.getFirstHeader("WWW-Authenticate");
                    if (h != null) {
                        errorMessage = h.getValue();
                    }
                } else {
                    errorMessage = EntityUtils.toString(response.getEntity(), CHARSET);
                }
                log.error(String.format("Failed to send chiwawa message. statusCode=%s, error=%s. Message summary: %s", statusCode, errorMessage, summaryString));
            }
        }
    }

    /**
     * Create signature using SecretKey, and then encode base64.
     * And then, use the encoded signature to authorize.
     *
     * @param jsonString the request body to sign
     * @return Signature which is encoded base64 form.
     */
    private String createSignature(String jsonString) throws Exception {
        // The key material is the UTF-8 bytes of the configured secret string. A null secret
        // throws a NullPointerException here, which ends the send.
        SecretKey sk = new SecretKeySpec(ChiwawaConfig.getSecretKey().getBytes(CHARSET), ALGORITHM);
        Mac mac = Mac.getInstance(sk.getAlgorithm());
        mac.init(sk);
        byte[] bytes = mac.doFinal(jsonString.getBytes(CHARSET));
        // HMAC-SHA256 yields 32 bytes, which Base64 encodes as 44 characters.
        String signature = new String(Base64.encodeBase64(bytes));
        return signature;
    }

    private CloseableHttpClient createChiwawaHttpClient() {
        String proxyHost = ChiwawaConfig.getProxyHost();
        // A blank proxy host means a direct connection using the library's default client.
        if (StringUtils.isBlank(proxyHost)) {
            return HttpClients.createDefault();
        }

        int proxyPort = ChiwawaConfig.getProxyPort();
        // A port of 0, including a SQL NULL read as 0, becomes -1, which HttpHost treats as "use
        // the scheme's default port".
        if (proxyPort == 0) {
            proxyPort = -1;
        }
        String proxyProtocol = ChiwawaConfig.getProxyProtocol();
        HttpHost proxy;
        if (StringUtils.isNotBlank(proxyProtocol)) {
            proxy = new HttpHost(proxyHost, proxyPort, proxyProtocol);
        } else {
            // Without a protocol, HttpHost uses its default scheme of http.
            proxy = new HttpHost(proxyHost, proxyPort);
        }

        String proxyUser = ChiwawaConfig.getProxyUserId();
        String proxyPasswd = ChiwawaConfig.getProxyPasswd();
        // Without a proxy user, the proxy is used without authentication and the password is
        // ignored.
        if (StringUtils.isBlank(proxyUser)) {
            return HttpClientBuilder.create().setProxy(proxy).build();
        }

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // The credentials apply only to this proxy host and port, so they are offered to the proxy
        // and not to the target server.
        credsProvider.setCredentials(
                new AuthScope(proxyHost, proxyPort),
                new UsernamePasswordCredentials(proxyUser, proxyPasswd));

        CloseableHttpClient httpClient = HttpClientBuilder.create().setProxy(proxy)
                .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
                .setDefaultCredentialsProvider(credsProvider).build();
        return httpClient;
    }
}
