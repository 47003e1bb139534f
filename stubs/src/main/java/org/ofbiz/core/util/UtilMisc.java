// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilMisc {
    public static <T> List<T> toList(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
