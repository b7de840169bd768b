/*
 * Lets code add servlet filters at runtime and runs them ahead of the container's own chain, in
 * list order. The registration methods append to, or insert into, one static copy-on-write list
 * shared by every AddOnFilter instance. For each request, doFilter copies that list and hands it
 * to an AddOnFilterChain, which calls each filter in turn and then the container chain. Once the
 * request is done, whichever way it ends, the thread's session values are cleared. destroy calls
 * destroy on every registered filter but leaves them in the list.
 */
package jp.co.fenritia.insuite.system.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the filters registered at runtime in front of the container's filter chain.
 * <p/>
 * When a Filter is registered by class name, we use Java reflection to create an instance of that class - as a
 * consequence, the class must be instantiable using the default constructor.
 */
public class AddOnFilter implements Filter {

    private static final Log log = LogFactory.getLog(AddOnFilter.class);


    /**
     * Copy-on-write, so a registration from another thread never breaks a loop over the list that
     * is already running; static, so every instance of this filter sees the same registrations.
     */
    private static List<Filter> registeredFilters = new CopyOnWriteArrayList<>();


    public void init(FilterConfig config) throws ServletException {
// do nothing here
}

    public void destroy() {
// destroy all registered filters
        for (Filter f : registeredFilters) {
            try {
                // Each filter is destroyed inside its own try, so one failure is logged and the
                // rest are still destroyed.
                f.destroy();
            } catch (Exception e) {
                log.warn("failed to destroy AddOnFilter " + f, e);
            }
        }
    }

    public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        try {
            if (registeredFilters != null && registeredFilters.size() > 0) {
                // The per-request copy fixes the filter order for this request even if a filter is
                // registered while it runs, and each chain object keeps its own position.
                AddOnFilterChain addOnFilterChain = new AddOnFilterChain(chain, new ArrayList<>(registeredFilters));
                addOnFilterChain.doFilter(request, response);
            } else {
                chain.doFilter(request, response);
            }
        } finally {
            // the session bound to this thread must not serve the thread's next request
            SessionValidator.clearThreadLocalValues();
        }
    }


    /**
     * Loads the class by name and builds it with its no-argument constructor, then adds it without
     * calling init; a failing lookup or constructor throws before anything is added.
     */
    public static void registFilter (String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class c = Class.forName(className);
        Filter f = (Filter) c.newInstance();
        registeredFilters.add(f);
        if (log.isInfoEnabled()) {
            log.info("Successfully registered Filter class: "+className);
        }
    }

    public static void registFilter (String className, FilterConfig config) throws ClassNotFoundException, InstantiationException, IllegalAccessException, ServletException {
        Class c = Class.forName(className);
        Filter f = (Filter) c.newInstance();
        // init runs before the add, so a filter whose init throws is never registered.
        f.init(config);
        registeredFilters.add(f);
        if (log.isInfoEnabled()) {
            log.info("Successfully registered Filter class: "+className);
        }
    }

    public static void registFilter (Filter filter) {
        if (filter != null) {
            registeredFilters.add(filter);
        } else {
            throw new IllegalArgumentException("filter is null");
        }
    }

    /**
     * Inserts the filter just before the first registered filter whose class name equals
     * beforeThisClass, e.g. [A, B] with B's class name becomes [A, filter, B]; with no match the
     * filter goes at the end.
     */
    public static void registFilter (Filter filter, String beforeThisClass) {
        if (filter != null && beforeThisClass != null) {
            boolean append = false;
            for (int i = 0; i < registeredFilters.size(); i ++) {
                if (registeredFilters.get(i).getClass().getName().equals(beforeThisClass)) {
                    registeredFilters.add(i, filter);
                    append = true;
                    break;
                }
            }
            if (!append) { // did not find the class
                registeredFilters.add(filter);
            }
        } else {
            throw new IllegalArgumentException("filter or beforeThisClass is null.");
        }
    }

    /**
     * Each call to doFilter takes the next filter and passes this object as that filter's chain,
     * so a filter that returns without calling chain.doFilter stops the remaining filters and the
     * container chain.
     */
    public static class AddOnFilterChain implements FilterChain {

        private FilterChain containerChain = null;
        private List<Filter> registeredFilters = null;
        int idx = 0;

        private AddOnFilterChain (FilterChain containerChain, List<Filter> registeredFilters) {
            this.containerChain = containerChain;
            this.registeredFilters = registeredFilters;
            this.idx = 0;
        }

        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            Filter filter = getNext();
            if (filter != null) {
                filter.doFilter(request, response, this);
            } else {
                containerChain.doFilter(request, response);
            }
        }

        /**
         * Returns the filter at idx and moves past it, or null once all are used; with two filters
         * the calls give the first, the second, then null, which sends the request to the
         * container chain.
         */
        private synchronized Filter getNext () {
            if (registeredFilters != null && registeredFilters.size() > (idx)) {
                return registeredFilters.get(idx ++);
            }
            return null;
        }
    }
}
