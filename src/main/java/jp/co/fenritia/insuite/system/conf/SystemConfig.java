package jp.co.fenritia.insuite.system.conf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@code <system>} section of hibiki.xml.
 */
public class SystemConfig {
    private static Log log = LogFactory.getLog(SystemConfig.class);

    /** Absolute URL of the web application, ending with "/". */
    private String contextUrl;

    /**
     * Class name of the NoSessionAction.StartSessionHandler; null (element absent) means the
     * host groupware's RedirectToRefrector, an empty value means none (NoSession shows the local
     * login page).
     */
    private String startSessionHandlerClass;

    /** Host names or addresses of the machines allowed to call web services and admin dumps. */
    private final List<String> webServiceHosts = new ArrayList<String>();

    /** Addresses of webServiceHosts, resolved on first use. */
    private volatile Set<InetAddress> webServiceAddresses;

    public String getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

    public String getStartSessionHandlerClass() {
        return startSessionHandlerClass;
    }

    public void setStartSessionHandlerClass(String startSessionHandlerClass) {
        this.startSessionHandlerClass = startSessionHandlerClass;
    }

    public void addWebServiceHost(String host) {
        if (StringUtils.isNotBlank(host)) {
            webServiceHosts.add(host.trim());
            webServiceAddresses = null;
        }
    }

    /**
     * Whether the request comes from one of the web-service hosts: its remote address equals
     * an entry, or its address is one that an entry resolves to (so "localhost" also
     * covers ::1).
     */
    public boolean isWebServiceHost(HttpServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        for (String host : webServiceHosts) {
            if (host.equalsIgnoreCase(remoteAddr)) {
                return true;
            }
        }
        if (remoteAddr == null) {
            return false;
        }
        try {
            // a literal address is parsed, not looked up
            return getWebServiceAddresses().contains(InetAddress.getByName(remoteAddr));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private Set<InetAddress> getWebServiceAddresses() {
        Set<InetAddress> addresses = webServiceAddresses;
        if (addresses == null) {
            addresses = new HashSet<InetAddress>();
            for (String host : webServiceHosts) {
                try {
                    for (InetAddress address : InetAddress.getAllByName(host)) {
                        addresses.add(address);
                    }
                } catch (UnknownHostException e) {
                    log.warn("cannot resolve web service host '" + host + "'");
                }
            }
            webServiceAddresses = addresses;
        }
        return addresses;
    }
}
