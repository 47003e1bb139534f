// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    void delete(RawEntity<?>... entities);
}
