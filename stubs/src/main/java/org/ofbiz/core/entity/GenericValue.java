// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity;

import java.util.HashMap;

/** One row of an entity, by field name. */
public class GenericValue extends HashMap<String, Object> {
    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        return (Long) get(field);
    }
}
