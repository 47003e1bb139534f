// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

public class EasyMap {
    /** A map of the given keys and values, taken in pairs. */
    public static Map<String, Object> build(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
