/*
 * Wraps a request that TokenFilter has already authenticated by token, so code further down the
 * chain sees no Authorization header and finds os_authstatus already set to success.
 */
package com.zensavia.confluence.tokens.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoveAuthHeaderRequestWrapper extends HttpServletRequestWrapper {

    public RemoveAuthHeaderRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getHeader(String name) {
        // The name match ignores case, as HTTP header names are case-insensitive; every other
        // header passes through unchanged.
        if ("Authorization".equalsIgnoreCase(name)) {
            return null;
        } else {
            return super.getHeader(name);
        }
    }

    @Override
    public Object getAttribute(String name) {
        // Report the request as already authenticated
        if ("os_authstatus".equals(name)) {
            return "success";
        }

        return super.getAttribute(name);
    }
}
