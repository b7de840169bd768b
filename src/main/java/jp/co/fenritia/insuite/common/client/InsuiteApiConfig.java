package jp.co.fenritia.insuite.common.client;

/**
 * The {@code <insuiteApi>} section of hibiki.xml: where and as whom InsuiteApiUtil calls the host
 * groupware's REST API.
 */
public class InsuiteApiConfig {

    /** Base URL of the REST API; the method name is appended to it. */
    private String endPoint;
    private String user;
    private String password;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
