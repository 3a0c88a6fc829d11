// Stand-in for Confluence's ConfluenceUserPrincipal: the principal kept in the login session.
package com.atlassian.confluence.security.seraph;

import com.atlassian.user.User;

import java.io.Serializable;
import java.security.Principal;

public class ConfluenceUserPrincipal implements Principal, Serializable {

    private final String name;

    public ConfluenceUserPrincipal(User user) {
        this.name = user.getName();
    }

    @Override
    public String getName() {
        return name;
    }
}
