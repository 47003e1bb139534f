// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira;

import com.atlassian.jira.config.ConstantsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** The host's registry of components, filled by the host when it starts. */
public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();
    private static final Map<Class<?>, Object> components = new LinkedHashMap<Class<?>, Object>();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    /** The host registers each component under the type it serves. */
    public static <T> void register(Class<T> type, T component) {
        components.put(type, component);
    }

    public static <T> T getComponentInstanceOfType(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static <T> T getComponent(Class<T> type) {
        return getComponentInstanceOfType(type);
    }

    public ConstantsManager getConstantsManager() {
        return getComponentInstanceOfType(ConstantsManager.class);
    }
}
