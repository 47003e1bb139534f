// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity.config;

/** The host's database: the in-memory HSQLDB of DefaultOfBizConnectionFactory. */
public class DatasourceInfo {
    public String getSchemaName() {
        return "PUBLIC";
    }

    public String getFieldTypeName() {
        return "hsql";
    }
}
