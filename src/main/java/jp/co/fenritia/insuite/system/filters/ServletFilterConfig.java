/*
 * Supplies a FilterConfig built from a ServletContext, a Properties set of init parameters and an
 * optional name, so a filter's init can be handed parameters from code.
 */
package jp.co.fenritia.insuite.system.filters;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * Implements the <code>FilterConfig</code> interface for a filter.
 */
public class ServletFilterConfig implements FilterConfig {
    /**
     * The ServletContext of this filter.
     */
    protected ServletContext servletContext;
    protected String filterName;

    /**
     * Only the one-argument constructor keeps this empty default; the other constructors use the
     * caller's Properties object, so setInitParameter writes into that same object.
     */
    protected Properties props = new Properties();

    public ServletFilterConfig(ServletContext servletContext, Properties props, String filterName) {
        super();
        this.servletContext = servletContext;
        this.props = props;
        this.filterName = filterName;
    }
    public ServletFilterConfig(ServletContext servletContext, Properties props) {
        super();
        this.servletContext = servletContext;
        this.props = props;
    }
    public ServletFilterConfig(ServletContext servletContext) {
        super();
        this.servletContext = servletContext;
    }

    public String getFilterName() {
        // With no name set, returns the simple class name of this config object, e.g.
        // "ServletFilterConfig", not the filter's own name.
        return (filterName == null ? getClass().getSimpleName() : filterName);
    }
    public void setFilterName (String filterName) {
        this.filterName = filterName;
    }

    public String getInitParameter(String key) {
        return props.getProperty(key);
    }

    public void setInitParameter (String key, String value) {
        props.setProperty(key, value);
    }

    public Enumeration getInitParameterNames() {
        // Keys come straight from the Properties table, in no set order.
        return props.keys();
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext (ServletContext servletContext) {
        this.servletContext = servletContext;
    }



}
