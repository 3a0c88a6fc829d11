// Stand-in for Confluence's UserAccessor: only the members the plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface UserAccessor {

    ConfluenceUser getUserByName(String name);

    boolean isDeactivated(User user);
}
