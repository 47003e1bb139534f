/*
 * Provides a JQL user function that takes one timezone id and returns the users whose timezone is
 * that id. getValues checks the licence, then either reuses a cached literal list for this
 * searcher, operand and security flag, or calls getUsersInTimezone, keeps only names that
 * UserUtils still knows, and caches that list. getUsersInTimezone reads each stored user timezone
 * property straight from the database over JDBC, then adds users with no stored zone when the
 * requested id is the system default. validate checks licence, the caller's permission, the single
 * argument and that the id names a real zone.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class UserInTimezoneFunction extends AbstractJqlFunction {
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;
    private final ApplicationProperties applicationProperties;

    /**
     * Compared with the datasource field type name; only for this value are the table names
     * prefixed with the schema name.
     */
    private final static String MSSQL = "mssql";

    public UserInTimezoneFunction(JQLCacheManager jqlCacheManager, ActiveObjects ao, ApplicationProperties applicationProperties) {
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<>();

        if (LicenseUtils.isValid()) {
            // The key combines the searching user, the whole operand with its argument and the
            // security-override flag, so the same timezone searched by another user or with
            // overriding on gets its own cache entry.
            JQLCacheKey jqlCacheKey = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
            List<QueryLiteral> literalsFromCache = (List) jqlCacheManager.getElementFromCache(jqlCacheKey, getFunctionName(), ao);
            // The cached list is used only when an entry exists and Helper.lookInCache allows
            // cache reads for this function; otherwise the list is rebuilt and written back.
            if (Helper.lookInCache(getFunctionName(), ao) && (literalsFromCache != null)) {
                literals.addAll(literalsFromCache);
            } else {
                if (operand.getArgs().size() == 1) {
                    List<String> users = getUsersInTimezone(operand.getArgs().get(0));
                    for (String user : users) {

                        // Names come from raw property rows, so a name with no existing user is
                        // dropped here rather than turned into a literal.
                        if (UserUtils.userExists(user)) {
                            literals.add(new QueryLiteral(operand, user));
                        }
                    }
                }
                // Runs even when the argument count is not one, so an empty result is cached as
                // well.
                jqlCacheManager.addToCache(jqlCacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }

    private List<String> getUsersInTimezone(String timezoneId) {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        List<String> usersInTimezone = new ArrayList<String>();
        List<String> userWithTimezone = new ArrayList<String>();

        TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
        if (timeZone != null) {

            try {
                DefaultOfBizConnectionFactory ofBiz = new DefaultOfBizConnectionFactory();
                DatasourceInfo dbInfo = ofBiz.getDatasourceInfo();
                connection = new DefaultOfBizConnectionFactory().getConnection();
                // A scroll-insensitive result set is requested because the loop below starts with
                // first(), which a forward-only result set does not allow.
                statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                String schema = "";
                if (MSSQL.equals(dbInfo.getFieldTypeName()))
                    schema = dbInfo.getSchemaName() + ".";
                // Reads the timezone property stored for each user
                StringBuffer query = new StringBuffer();
                // Joins each string property value to its entry and to the entity row holding the
                // user name; the timezone id is column 1 and the user name column 2.
                query.append("select PS.propertyvalue, EE.NAME from " + schema + "propertystring PS inner join " + schema +
                        "propertyentry PE on PS.ID=PE.ID  inner join " + schema +
                        "external_entities EE on PE.ENTITY_ID=EE.ID where PROPERTY_KEY='jira.user.timezone'");
                statement.execute(query.toString());
                resultSet = statement.getResultSet();
                boolean has_data = resultSet.first();
                while (has_data) {
                    // Every row's user goes into userWithTimezone whatever its zone, so the
                    // default-zone step below can tell who has an own setting; only exact id
                    // matches go into the result.
                    if (timezoneId.equals(resultSet.getString(1)))
                        usersInTimezone.add(resultSet.getString(2));
                    userWithTimezone.add(resultSet.getString(2));
                    has_data = resultSet.next();
                }
                // Users without their own timezone use the system default one
                String systemDefaultTimeZoneId = applicationProperties.getString("jira.default.timezone");
                // With no configured default, the JVM default zone id is used instead.
                if (systemDefaultTimeZoneId == null)
                    systemDefaultTimeZoneId = TimeZone.getDefault().getID();
                // Example: default Europe/Paris, user a stored Asia/Tokyo, user b nothing stored;
                // a search for Europe/Paris returns b, and one for Asia/Tokyo returns a.
                if (timezoneId.equals(systemDefaultTimeZoneId)) {
                    Collection<User> users = UserUtils.getAllUsers();
                    for (User user : users)
                        if (!userWithTimezone.contains(user.getName()))
                            usersInTimezone.add(user.getName());
                }
            } catch (Exception ex) {
                // Any SQL or lookup failure is rethrown unchecked, so the search fails instead of
                // returning a partial list; the finally block still closes the JDBC objects.
                throw new RuntimeException(ex);
            } finally {
                // Closes result set, statement and connection in reverse order of opening; a
                // failing close is only printed, so the others still get closed and the outcome of
                // the try is kept.
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }


        }
        return usersInTimezone;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();

        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if(!Helper.isValidUser(user, getFunctionName(), ao)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else{
            // Reached only when licence and permission checks pass, so at most one of those two
            // errors is reported; exactly one argument is required here.
            messages = validateNumberOfArgs(functionOperand, 1);

            if (!messages.hasAnyErrors()) {
                String timezone = functionOperand.getArgs().get(0);

                TimeZone timeZone = TimeZone.getTimeZone(timezone);
                if (!timeZone.getID().equals(timezone)) { // unknown ids fall back to GMT
                    messages.addErrorMessage("Invalid timezone in " + getFunctionName());
                }
            }
        }
        return messages;
    }
}
