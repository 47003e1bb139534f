// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.ofbiz.core.entity.config.DatasourceInfo;

/** JDBC connections to the host's database, an in-memory HSQLDB with none of the host's tables. */
public class DefaultOfBizConnectionFactory {
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:hsqldb:mem:jiradb", "sa", "");
    }

    public DatasourceInfo getDatasourceInfo() {
        return new DatasourceInfo();
    }
}
