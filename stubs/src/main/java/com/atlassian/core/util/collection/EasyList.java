// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyList {
    public static <T> List<T> build(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
