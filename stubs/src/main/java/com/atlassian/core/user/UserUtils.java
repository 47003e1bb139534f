// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.core.user;

import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.User;

import host.Directory;

/** The host's users, from its directory, as the older user class. */
public class UserUtils {
    public static boolean existsUser(String userName) {
        return Directory.get().getUser(userName) != null;
    }

    public static User getUser(String userName) throws EntityNotFoundException {
        User user = Directory.get().getUser(userName);
        if (user == null) {
            throw new EntityNotFoundException("No user " + userName);
        }
        return user;
    }
}
