/*
 * Fetches the latest account-modification point from a REST endpoint and returns it as a string,
 * or null when it cannot be obtained. The public overloads work out the endpoint: from
 * InsuiteApiConfig when one exists, otherwise from the ItsukushimaConfig base URL plus a fixed
 * path. They then build the query URL, adding msid when it is given. The private overload makes
 * one authenticated JSON GET, maps the body into the nested holder and returns the later of its
 * group and user values. Null is returned when no endpoint can be built, on 304 or any other
 * non-200 status, and on a nonzero errCode.
 */
package jp.co.fenritia.insuite.common.client;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * RESTAPIクライアントのUtil
 */
public class InsuiteApiUtil {
    /**
     * ロガーオブジェクト
     */
    private static final Log log = LogFactory.getLog(InsuiteApiUtil.class);

    /**
     * 取得したJSONレスポンスを格納
     */
    static class LastModifiedAccountEntries {

        /**
         * Jackson fills these fields through the setters; either one may be absent from the body
         * and so stay null.
         */
        static class AccountTimestampEntries {

            // グループ
            private String group;
            // ユーザ
            private String user;

            String getGroup() {
                return group;
            }

            void setGroup(String group) {
                this.group = group;
            }

            String getUser() {
                return user;
            }

            void setUser(String user) {
                this.user = user;
            }
        }

        // アカウント更新時刻情報
        private AccountTimestampEntries commonInfo;
        // エラーコード
        private int errCode;
        // エラーメッセージ
        private String errMessage;

        AccountTimestampEntries getCommonInfo() {
            return commonInfo;
        }

        void setCommonInfo(AccountTimestampEntries commonInfo) {
            this.commonInfo = commonInfo;
        }

        int getErrCode() {
            return errCode;
        }

        void setErrCode(int errCode) {
            this.errCode = errCode;
        }

        String getErrMessage() {
            return errMessage;
        }

        void setErrMessage(String errMessage) {
            this.errMessage = errMessage;
        }
    }

    /**
     * InsuiteＡＣのアカウント情報更新時点を取得する
     * @return InsuiteＡＣのアカウント情報更新時点
     */
    public static String getInsuiteAccountLastModified() {
        // Without msid, the query URL carries no msid parameter.
        return getInsuiteAccountLastModified(null);
    }

    /**
     * InsuiteＡＣのアカウント情報更新時点を取得する
     * @param msid masterServerId
     * @return InsuiteＡＣのアカウント情報更新時点
     */
    public static String getInsuiteAccountLastModified(Integer msid) {
        String apiuser = null;
        String apipass = null;

        InsuiteApiConfig iac = Application.getHibikiApplication().getConfigurations().getInsuiteApiConfig();
        String endPoint;
        // When InsuiteApiConfig is present, its endpoint is used on its own; a blank endpoint
        // returns null rather than falling back to the Itsukushima base URL.
        if (iac != null) {
            // INSUITE RESTAPI処理に利用するエンドポイント、設定されている場合はこのエンドポイントを使用する
            endPoint = iac.getEndPoint();
            if (!StringUtils.isNotBlank(endPoint)) {
                log.info("INSUITE RESTAPI endPoint not defined, Accounts will never be expired.");
                return null;
            }
            // A trailing slash is added so that the operation name appended below joins as a path
            // segment.
            if (!endPoint.endsWith("/")) {
                endPoint = endPoint + "/";
            }
            apiuser = iac.getUser();
            apipass = iac.getPassword();
        } else {
            // Itsukushima設定のベースURLからエンドポイントを構成する
            ItsukushimaConfig ic = Application.getHibikiApplication().getConfigurations().getItsukushimaConfig();
            String baseUrl = ic.getBaseUrl();
            if (baseUrl != null && baseUrl.length() > 0) {
                // The base URL is used as given, so a base URL ending in "/" yields a double slash
                // before "restapi".
                endPoint = baseUrl + "/restapi/Common/";
                log.info("Setting of INSUITE RESTAPI endPoint not found, use default: "+endPoint);
            } else {
                log.info("INSUITE RESTAPI default to null, Accounts will never be expired!");
                return null;
            }
        }
        // Fixed fallback credentials apply on both branches whenever the configured user or
        // password is blank, including the Itsukushima branch, which sets neither.
        if (StringUtils.isBlank(apiuser)) {
            apiuser = "insuite";
        }
        if (StringUtils.isBlank(apipass)) {
            apipass = "API_PASSWORD_PLACEHOLDER";
        }

        // For example, msid 3 makes the URL end in "retrieveLastModify?output_format=json&msid=3".
        String url = endPoint + "retrieveLastModify?output_format=json";
        if (msid != null) {
            url += "&msid=" + msid;
        }

        // タイムアウト(ミリ秒)
        int connectTimeout = 5000;
        // Both timeouts are in milliseconds: 5 s to connect and 10 s to read.
        int readTimeout = 10000;

        return getInsuiteAccountLastModified(url, apiuser, apipass, connectTimeout, readTimeout);
    }

    /**
     * InsuiteＡＣのアカウント情報更新時点を取得する
     * @param url リクエストのURL
     * @param apiuser WEB-APIのログインユーザ
     * @param apipass WEB-APIのログインユーザのパスワード
     * @return InsuiteＡＣのアカウント情報更新時点
     */
    private static String getInsuiteAccountLastModified(String url, String apiuser, String apipass, int connectTimeout, int readTimeout) {
        final long t1 = System.currentTimeMillis();
        // Basic authentication is attached to every request made by this client. Each call builds
        // a new client and closes it in the finally block.
        HttpAuthenticationFeature basicFeature = HttpAuthenticationFeature.basic(apiuser, apipass);
        Client client = ClientBuilder.newClient()
                .register(JacksonJsonProvider.class)  // OUTPUT_FORMATをJSONの場合に利用
                .register(basicFeature);
        Response response = null;
        try {
            client.property(ClientProperties.CONNECT_TIMEOUT, connectTimeout);
            client.property(ClientProperties.READ_TIMEOUT, readTimeout);
            WebTarget target = client.target(url);

            Invocation.Builder builder = target.request().accept(MediaType.APPLICATION_JSON);
            response = builder.get(Response.class);
            // A 304 response is read as "nothing changed", and the caller gets null just as it
            // would on failure.
            if (response.getStatus() == Response.Status.NOT_MODIFIED.getStatusCode()) {
                // 未更新の場合
                log.info("RESTAPI tells not modified, ignore.");
                return null;
            } else if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                // HttpStatusCodeが正常以外の場合
                log.error(String.format("Call RESTAPI failed: http status=%d, ignore.", response.getStatus()));
                return null;
            }

            // The body is read only after a 200 status; the JSON provider registered above maps it
            // onto the holder.
            LastModifiedAccountEntries output = response.readEntity(LastModifiedAccountEntries.class);
            // A 200 response can still carry an application error; any nonzero errCode is logged
            // with the URL and turned into null.
            if (output.getErrCode() != 0) {
                log.warn(String.format("Call RESTAPI failed: URL=%s, errcode=%d, errmsg=%s, ignore.", url
                        , output.getErrCode()
                        , output.getErrMessage()));
                return null;
            } else {
                String group = output.getCommonInfo().getGroup();
                String user = output.getCommonInfo().getUser();
                String lastModified = null;
                // If only one of the two values is present, it is returned; if both are null, the
                // result is null.
                if (group == null) {
                    lastModified = user;
                } else {
                    // When both are present, the lexically larger string wins and ties go to
                    // group. For example, group "0002" and user "0001" gives "0002".
                    if (user == null) {
                        lastModified = group;
                    } else {
                        // 文字列比較なら、後ろの時点の方が大きい
                        lastModified = group.compareTo(user) >= 0 ? group : user;
                    }
                }
                // The elapsed time includes building the client, so the logged figure covers the
                // whole call.
                long t2 = System.currentTimeMillis();
                log.info(String.format("Called RESTAPI %s, lastModified=%s, took %d ms", url, lastModified, t2 - t1));
                return lastModified;
            }
        } finally {
            // The response and client are closed on every path, including the early returns and
            // any exception thrown by the request.
            if (response != null) {
                response.close();
            }
            client.close();
        }
    }

}
