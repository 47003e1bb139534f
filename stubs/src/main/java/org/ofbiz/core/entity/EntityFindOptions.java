// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity;

import java.sql.ResultSet;

public class EntityFindOptions {
    public static final int TYPE_SCROLL_INSENSITIVE = ResultSet.TYPE_SCROLL_INSENSITIVE;
    public static final int CONCUR_READ_ONLY = ResultSet.CONCUR_READ_ONLY;

    /**
     * Both constructors drop their arguments, unlike OfBiz, which keeps them.
     */
    public EntityFindOptions(boolean specifyTypeAndConcur, int resultSetType, int resultSetConcurrency,
            boolean distinct) {
    }

    public EntityFindOptions(boolean specifyTypeAndConcur, int resultSetType, int resultSetConcurrency,
            boolean distinct, int maxResults) {
    }
}
