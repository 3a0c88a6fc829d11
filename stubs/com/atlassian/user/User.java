// Stand-in for the host's User: only the member that is called.
package com.atlassian.user;

public interface User {

    String getName();
}
