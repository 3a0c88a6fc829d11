// Stand-in for Confluence's AuthenticatedUserThreadLocal: the user of the current request.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    public static void set(ConfluenceUser confluenceUser) {
        user.set(confluenceUser);
    }

    public static ConfluenceUser getUser() {
        return user.get();
    }

    public static String getUsername() {
        return user.get() == null ? null : user.get().getName();
    }
}
