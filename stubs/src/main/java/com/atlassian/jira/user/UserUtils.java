// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import host.Directory;

import java.util.ArrayList;
import java.util.Collection;

/** The host's users, from its directory. */
public class UserUtils {
    public static boolean userExists(String userName) {
        return getUser(userName) != null;
    }

    public static User getUser(String userName) {
        return Directory.get().getUser(userName);
    }

    public static Collection<User> getAllUsers() {
        return new ArrayList<User>(Directory.get().getUsers());
    }
}
