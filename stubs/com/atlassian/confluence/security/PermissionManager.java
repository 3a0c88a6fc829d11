// Stand-in for Confluence's PermissionManager: only the member the plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {

    boolean isConfluenceAdministrator(User user);
}
