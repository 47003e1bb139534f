// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.util.collect;

import java.util.Collections;
import java.util.Map;

public class MapBuilder {
    public static <K, V> Map<K, V> build(K key, V value) {
        return Collections.singletonMap(key, value);
    }
}
