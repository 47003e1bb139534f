// Stand-in for JIRA's API: only what the plugin calls.
package com.opensymphony.user;

public class EntityNotFoundException extends Exception {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
