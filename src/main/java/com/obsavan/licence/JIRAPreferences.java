/*
 * Backs java.util.prefs with JIRA's application property set. Each get, put and remove maps a
 * preference key to a text property named by a fixed prefix, the node's absolute path, a double
 * slash and the key. The property set is looked up on first use and then reused. Child nodes are
 * created on demand. Listing, flushing, syncing and node removal do nothing in the store.
 */
package com.obsavan.licence;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JIRAPreferences extends AbstractPreferences {

    private static final String PREFIX = "java.util.prefs.jqlt:";
    private PropertiesManager propertiesManager;

    protected JIRAPreferences() {
        // A null parent with an empty name is how AbstractPreferences marks the root node.
        super(null, "");
    }

    protected JIRAPreferences(AbstractPreferences parent, String name) {
        super(parent, name);
    }

    public Preferences nodeForPackage(Class<?> cls) {
        // For com.obsavan.licence.LicenseUtils the path is /com/obsavan/licence; a class with no
        // package gives /<unnamed>.
        StringBuffer path = new StringBuffer("/");
        String classname = cls.getName();
        int lastDot = classname.lastIndexOf('.');
        if (lastDot == -1) {
            // in the unnamed package
            path.append("<unnamed>");
        } else {
            // turn all "." into "/" to path-ify the name
            path.append(classname.substring(0, lastDot).replaceAll("\\.", "/"));
        }
        return node(path.toString());
    }

    protected AbstractPreferences childSpi(String name) {
        return new JIRAPreferences(this,name);
    }

    protected String[] childrenNamesSpi() throws BackingStoreException {
        // Child and key names are not tracked in the store, so null is returned instead of a list.
        return null;
    }

    protected void flushSpi() throws BackingStoreException {
    }

    protected String getSpi(String key) {
        return getPropertySet().getText(getFullPath(key));
    }

    protected String[] keysSpi() throws BackingStoreException {
        return null;
    }

    protected void putSpi(String key, String value) {
        getPropertySet().setText(getFullPath(key),value);
    }

    protected void removeNodeSpi() throws BackingStoreException {
    }

    protected void removeSpi(String key) {
        // Removing writes a null text value under the same full key.
        getPropertySet().setText(getFullPath(key),null);
    }

    protected void syncSpi() throws BackingStoreException {
    }

    private String getFullPath(String key) {
        // Key k on node /com/obsavan gives java.util.prefs.jqlt:/com/obsavan//k.
        return PREFIX+absolutePath()+"//"+key;
    }

    private PropertySet getPropertySet() {
        // Resolved on first use and kept for later calls.
        if(propertiesManager == null){
            propertiesManager = (PropertiesManager) ComponentManager.getComponent(PropertiesManager.class);
        }
        return propertiesManager.getPropertySet();
    }
}
