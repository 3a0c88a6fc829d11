// Stand-in for Confluence's ConfluenceActionSupport: only the member the plug-in calls.
package com.atlassian.confluence.core;

public class ConfluenceActionSupport {

    public String doDefault() throws Exception {
        return "input";
    }
}
