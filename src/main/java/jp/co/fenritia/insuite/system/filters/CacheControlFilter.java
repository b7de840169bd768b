/*
 * Marks a GET response as publicly cacheable for one hour when its query string is exactly "r="
 * followed by the current build-number hash, and leaves the headers alone otherwise. The revision
 * string and the on/off setting are both worked out on the first request and kept in volatile
 * fields. Every request then goes on down the chain.
 */
package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

/**
 * CacheControlFilter,
 *
 * Lets the browser cache GET requests whose query string is the current build revision.
 */
public class CacheControlFilter implements Filter {
    private volatile Boolean useCache;
    private volatile String  revNumber;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        // If the settings lookup throws, useCache stays null, so both values are worked out again
        // on the next request.
        if (this.useCache == null) {
            HtmlTool htmlTool = new HtmlTool();
            int buildNumberHash = htmlTool.getBuildNumberHash();
            this.revNumber = "r="+buildNumberHash;
            try {
                this.useCache = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.debug.js-cache", Boolean.valueOf(true));
            } catch (Exception e) {
                // ignore
            }
        }
        if (Boolean.TRUE.equals(this.useCache)) {
            if (servletRequest instanceof HttpServletRequest) {
                HttpServletRequest request = (HttpServletRequest) servletRequest;
                // The whole query string must match, so with a hash of 123 "r=123" gets the header
                // but "r=123&x=1" does not.
                if (this.revNumber.equals(request.getQueryString()) && "GET".equals(request.getMethod())) {
                    HttpServletResponse response = (HttpServletResponse) servletResponse;
                    response.setHeader("Cache-Control", "public, max-age=3600");
                }
            }
        }

        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
