// Stand-in for JIRA's API: only what the plugin calls.
package com.opensymphony.user;

/** The host's user: the older user class, which is also a crowd User. Equal by name. */
public class User implements com.atlassian.crowd.embedded.api.User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof User && name.equals(((User) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
