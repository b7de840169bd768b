/*
 * Base for DWR endpoints. The constructor takes the current HTTP request from DWR's WebContext and
 * resolves the session and logged-in account through SessionValidator, so every remote method can
 * use them. Outside a DWR call the request is null.
 */
package jp.co.fenritia.insuite.common.dwr;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * 直接通信系（DWR）
 *
 */
public abstract class HibikiDirectWebRemoting {
	protected final HttpServletRequest request;
	protected final Account account;
	protected final Session session;
	protected HibikiDirectWebRemoting() {
		WebContext webContext = WebContextFactory.get();
		this.request = webContext != null ? webContext.getHttpServletRequest() : null;
		this.session = SessionValidator.getSession(request);
		this.account = SessionValidator.getAccount(request);
	}
}
