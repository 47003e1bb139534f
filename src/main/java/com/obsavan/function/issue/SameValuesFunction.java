package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManagerImpl;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.opensymphony.util.TextUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * This Class is used to implement the method for jql function to get
 * the issues if the query combines 2 or more fields and the fields
 * combined have same values
 */
public class SameValuesFunction extends AbstractJqlFunction {

    /** Database field type name for which the schema prefix is added to table names */
    private static final String MSSQL = "mssql";

    /** Logger. */
    private static final Logger log = Logger.getLogger(SameValuesFunction.class);

    /**
     * CustomFieldManager provides access to all of the custom fields in the
     * system
     */
    private final CustomFieldManager customFieldManager;

    /**
     * This is to access the Search Service Provider for running a JQL Query
     */
    private final SearchService searchService;

    /** JQLCacheManager manages the cache of the JQL functions */
    private final JQLCacheManagerImpl jqlCacheManager;

    /**
     * ActiveObjects - Used for persisting the Functions to the Database
     */
    private final ActiveObjects ao;

    /**
     * This list contains the Fields which are UnSupported in our implementation
     * of the Function. Eg: Summary, Description and text custom fields
     */
    private List<String> unSupportedFields;

    /**
     * This list contains the fields which are of Type Version. Eg:
     * AffectedVersion, FixVersion
     */
    private List<String> versionFields;

    /**
     * This list contains the fields which are of User Type. Eg: Reporter,
     * Assignee
     */
    private List<String> userFields;

    /**
     * This list contains the fields which are of Date type. Eg: Due Date,
     * Created, Updated
     */
    private List<String> dateFields;

    /**
     * This list contains the custom fields which are of Number type
     */
    private List<String> longFields;

    /**
     * This list contains the fields which are of Time type. Eg: Total Estimated
     * Time, Estimate Time
     */
    private List<String> timeFields;

    /**
     * This normalTypes holds the list of Custom Fields whose types are not
     * classified in any of the other lists
     */
    private List<String> normalTypes;

    /**
     * Initializes the instance variables of SameValuesFunction
     * 
     * @param customFieldManager
     *            DefaultCustomFieldManager which is used to access all the
     *            Custom Fields in JIRA.
     */
    public SameValuesFunction(CustomFieldManager customFieldManager, SearchService searchService, ActiveObjects ao) {
        this.customFieldManager = customFieldManager;
        this.searchService = searchService;
        this.ao = ao;
        // This class creates its own cache manager; entries are still looked up by function name
        // and ao, as in getValues.
        this.jqlCacheManager = new JQLCacheManagerImpl();
    }

    /**
     * This method classifies the Fields in JIRA based on the Field Type. This
     * includes both System Fields present in JIRA and the Custom Fields that are
     * added by the user. This Method has to be called when the Validate method
     * of the Class is run. If it is called in the constructor, The fields
     * created will not be reflected here. getValues and validate are
     * synchronized, since both rebuild and then read these shared lists.
     */
    private void classifyFields() {
        // Initialize Unsupported Fields
        unSupportedFields = new ArrayList<String>();
        // Every call rebuilds each list from scratch. Repeated calls therefore never duplicate
        // entries, and renamed or new custom fields are picked up.
        unSupportedFields.add("summary");
        unSupportedFields.add("description");

        // Initialize Version Fields
        versionFields = new ArrayList<String>();
        versionFields.add("affectedVersion");
        versionFields.add("fixVersion");

        // Initialize User Fields
        userFields = new ArrayList<String>();
        userFields.add("assignee");
        userFields.add("reporter");

        // Initialize Date Fields
        dateFields = new ArrayList<String>();
        dateFields.add("created");
        dateFields.add("updated");
        dateFields.add("duedate");
        dateFields.add("resolutiondate");

        // Initialize Long Fields
        longFields = new ArrayList<String>();

        // Initialize Time Fields
        timeFields = new ArrayList<String>();
        timeFields.add("timeoriginalestimate");
        timeFields.add("timeestimate");
        timeFields.add("timespent");

        // Initialize Normal Fields
        normalTypes = new ArrayList<String>();

        // Process and Classify the CustomFields
        processCustomFields();
    }

    /**
     * This method adds the custom fields to the above classified variables.
     */
    private void processCustomFields() {
        // Get All the Custom Fields
        List<CustomField> fields = customFieldManager.getCustomFieldObjects();

        // Process Each of the Fields and Classify them to different Type
        for (CustomField customField : fields) {
            // The order of the instanceof checks decides the list. A type matching more than one
            // check lands in the first. Text types become unsupported, and any other unmatched
            // type falls into normalTypes. Fields are recorded by name, so two custom fields with
            // the same name give two equal entries.
            CustomFieldType customFieldType = customField.getCustomFieldType();
            if (customFieldType instanceof UserCFType) {
                userFields.add(customField.getName());
            } else if (customFieldType instanceof VersionCFType) {
                versionFields.add(customField.getName());
            } else if (customFieldType instanceof DateCFType) {
                dateFields.add(customField.getName());
            } else if (customFieldType instanceof NumberCFType) {
                longFields.add(customField.getName());
            } else if (!(customFieldType instanceof GenericTextCFType)) {
                normalTypes.add(customField.getName());
            } else {
                unSupportedFields.add(customField.getName());
            }
        }
    }

    /**
     * @return JiraDataType associated with the function IE return the data type
     *         of the arguments for the function ex. LexiconDataType.NUMBER
     */
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * @return Minimum number of arguments expected by the function
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Two is the minimum; validate rejects fewer with its own message.
        return 2;
    }

    /**
     * @param functionOperand
     *            FunctionOperand containing the names of the fields to compare
     * @return A list of query literals with the ids of the issues where all
     *         the given fields have the same value
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        log.debug("Running the function..");
        List<String> args = functionOperand.getArgs();
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        // If valid licence
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            // The cached list is used only when caching is on for this function and an entry for
            // this user, operand and override flag exists.
            if (Helper.lookInCache(getFunctionName(), ao) && cachedLiterals != null) {
                // in cache
                log.debug("Loading from Cache");
                literals.addAll(cachedLiterals);
            } else {
                log.debug("Not in cache");
                // Not in cache
                this.classifyFields(); // Needs to be classifed here. If it is
                // called in Constructor, It will have
                // Initial States of the fields. Field
                // Added after this will not reflect.
                if (isComparable(args)) {
                    processFields(args, literals, functionOperand, queryCreationContext.getUser());
                    log.debug("Adding to Cache");
                    // Only comparable field sets reach the cache, so a rejected argument list is
                    // re-checked on every run.
                    jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
                }
            }
        }
        return literals;
    }

    /**
     * Executes the JQL Query and gets the issues
     * 
     * @param user
     * @param jqlQuery
     * @return
     */
    private List<Issue> executeQuery(User user, StringBuffer jqlQuery) {

        // A parse failure ends in an empty list; a search error fails the search. The unlimited
        // pager returns every matching issue, not one page.
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jqlQuery.toString());
        if (parseResult.isValid()) {
            SearchResults results;
            try {
                results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                // It should be valid search result.
                return results.getIssues();
            } catch (SearchException e) {
                // shouldn't happen - already checked validity
                log.error("Error running search", e);
                throw new RuntimeException(e);
            }
        } else {
            log.warn("Error parsing jqlQuery: " + parseResult.getErrors());
        }

        return Collections.emptyList();

    }

    /**
     * Processing the fields provided by the Search built by the user and then
     * frame JQL query and execute
     * 
     * @param fields
     * @param literals
     * @param operand
     * @param user
     */
    private void processFields(List<String> fields, List<QueryLiteral> literals, FunctionOperand operand, User user) {

        // On MS SQL Server the schema name is prefixed to each table. For a schema named jira,
        // jiraissue becomes jira.jiraissue. Other databases use bare table names.
        DatasourceInfo datasourceInfo = (new DefaultOfBizConnectionFactory()).getDatasourceInfo();
        String schema = "";

        if (MSSQL.equals(datasourceInfo.getFieldTypeName())) {
            schema = datasourceInfo.getSchemaName() + ".";
        }

        // Candidate values are gathered from the first field only. The remaining fields are
        // matched against those values in the JQL, so the list this field falls into decides the
        // whole comparison.
        String firstField = fields.get(0); // Get the First Field from the List
        // Field name with quotes escaped for use inside SQL string literals
        String sqlFieldName = firstField.replace("'", "''");

        // The branches are checked in this order: user, version, date, time, number, then anything
        // not unsupported. An unsupported first field adds no literals.
        if (userFields.contains(firstField)) { // Check if the First Field is of
            // User Type
            Set<String> vals = new HashSet<String>(); // Stores the unique
            // values in the fields
            // Form the relevant SQL Statement depending on the Field
            String query = "";
            // System user fields are read from jiraissue columns. Custom user fields are read from
            // customfieldvalue, found by field name.
            if (firstField.equals("assignee")) { // Field is assignee
                query = "select distinct assignee from " + schema + "jiraissue";
            } else if (firstField.equals("reporter")) { // Field is reporter
                query = "select distinct reporter from " + schema + "jiraissue";
            } else { // Field is a CustomField
                // If more than one custom field has this name, the subquery returns several rows
                // and the statement fails, and with it the search.
                query = "select distinct stringvalue from " + schema + "customfieldvalue where customfield = (select id from " + schema
                    + "customfield where cfname ='" + sqlFieldName + "')";
            }

            // Execute the Query only if the string is not empty
            if (!query.equals("")) {
                // Get the values present in the database
                List<Object> values = getValObjects(query);
                // Iterate through the values and add to the Set
                for (Object object : values) {
                    // Null column values were already dropped by getValObjects.
                    vals.add((String) object);
                }
            }

            processTextFields(fields, literals, operand, vals, user); // Call the
            // helper
            // which
            // creates
            // and
            // executes
            // JQL
        } else if (versionFields.contains(firstField)) {
            // Form the relevant SQL Statement depending on the Field
            String query = "";
            if (firstField.equals("fixVersion")) { // Field is FixVersion
                // This query has no distinct; duplicates collapse because getValMap collects into
                // a set.
                query = "select sink_node_id from " + schema + "nodeassociation "
                    + "where sink_node_entity = 'Version' " + "and source_node_entity = 'Issue' and association_type = 'IssueFixVersion'";
            } else if (firstField.equals("affectedVersion")) { // Field is
                // AffectedVersion
                query = "select sink_node_id from " + schema + "nodeassociation "
                    + "where sink_node_entity = 'Version' " + "and source_node_entity = 'Issue' and association_type = 'IssueVersion'";
            } else {
                // Custom version fields keep the version id in stringvalue; getValMap reads it
                // with getLong.
                query = "select stringvalue from " + schema + "customfieldvalue where customfield = (select id from " + schema
                    + "customfield where cfname ='" + sqlFieldName + "')";
            }
            // Execute the SQL 
            if (!query.equals("")) {
                // Each returned id becomes one OR group in processVersionFields.
                Set<Long> values = getValMap(query);
                processVersionFields(fields, literals, operand, values, user);
            
            }
        } else if (dateFields.contains(firstField)) { // Date Field
            Set<Date> vals = new HashSet<Date>(); // Stores the Unique Values

            // Form the SQL Query
            String query = "";
            if (firstField.equals("created")) {
                query = "select distinct created from " + schema + "jiraissue";
            } else if (firstField.equals("updated")) {
                query = "select distinct updated from " + schema + "jiraissue";
            } else if (firstField.equals("duedate")) {
                query = "select distinct duedate from " + schema + "jiraissue";
            } else if (firstField.equals("resolutiondate")) {
                query = "select distinct resolutiondate from " + schema + "jiraissue";
            } else {
                query = "select distinct datevalue from " + schema + "customfieldvalue where customfield = (select id from " + schema
                    + "customfield where cfname ='" + sqlFieldName + "')";
            }

            // Execute the SQL
            if (!query.equals("")) {
                List<Object> values = getValObjects(query);
                for (Object object : values) {

                    // The time of day is kept here, but processDateFields matches on the whole
                    // day. Two timestamps on the same day give two identical groups.
                    Timestamp time = (Timestamp) object;
                    Date date = new Date(time.getTime());
                    vals.add(date);
                }
            }

            processDateFields(fields, literals, operand, vals, user); // The
            // Unique
            // Values
            // will
            // be
            // processed
            // to
            // form
            // JQL
        } else if (timeFields.contains(firstField)) {
            Set<String> vals = new HashSet<String>(); // Stores the unique
            // values in the fields
            // Form the relevant SQL Statement depending on the Field
            String query = "";
            if (firstField.equals("timeoriginalestimate")) { // Field is
                // timeoriginalestimate
                query = "select distinct timeoriginalestimate from " + schema + "jiraissue";
            } else if (firstField.equals("timeestimate")) { // Field is
                // timeestimate
                query = "select distinct timeestimate from " + schema + "jiraissue";
            } else if (firstField.equals("timespent")) { // Field is timespent
                query = "select distinct timespent from " + schema + "jiraissue";
            }

            // Execute the Query only if the string is not empty
            if (!query.equals("")) {
                // Get the values present in the database
                List<Object> values = getValObjects(query);

                // Iterate through the values and add to the Set
                for (Object object : values) {
                    // Stored values are seconds, and integer division truncates to whole minutes.
                    // For example, 5400 becomes 90 and 90 becomes 1.
                    Long val = ((Number) object).longValue();
                    val = val / 60; // Convert to Minutes
                    vals.add(val.toString());
                }
            }

            processTextFields(fields, literals, operand, vals, user); // Call
            // the
            // helper
            // which
            // creates
            // and
            // executes
            // JQL
        } else if (longFields.contains(firstField)) {
            Set<String> vals = new HashSet<String>(); // Stores the unique
            // values in the fields
            // Form the relevant SQL Statement depending on the Field

            String query = "select distinct numbervalue from " + schema + "customfieldvalue where customfield = (select id from " + schema
                + "customfield where cfname ='" + sqlFieldName + "')";

            // Execute the Query only if the string is not empty
            if (!query.equals("")) {
                // Get the values present in the database
                List<Object> values = getValObjects(query);

                // Iterate through the values and add to the Set
                for (Object object : values) {
                    // The number is rendered with the driver's toString. For example, a Double 5.0
                    // becomes "5.0", and that text is what the JQL compares.
                    vals.add(object.toString());
                }
            }

            processTextFields(fields, literals, operand, vals, user); // Call
            // the
            // helper
            // which
            // creates
            // and
            // executes
            // JQL
        } else if (!unSupportedFields.contains(firstField)) { // All Normal
            // Fields which
            // are stored in
            // the database
            Set<String> vals = new HashSet<String>(); // Stores the unique
            // values in the fields

            // Form the relevant SQL Statement depending on the Field
            String query = "select distinct stringvalue from " + schema + "customfieldvalue where customfield = (select id from " + schema
                + "customfield where cfname ='" + sqlFieldName + "')";

            // Execute the Query only if the string is not empty
            if (!query.equals("")) {
                // Get the values present in the database
                List<Object> values = getValObjects(query);
                // Iterate through the values and add to the Set
                for (Object object : values) {
                    // isComparable only passes a field here when all arguments share one custom
                    // field type, so stringvalue holds the comparable value.
                    vals.add((String) object);
                }
            }

            processTextFields(fields, literals, operand, vals, user); // Call
            // the
            // helper
            // which
            // creates
            // and
            // executes
            // JQL

        }

    }

    /**
     * Processes the Version Fields and runs the frame and run the JQL
     * 
     * @param fields
     * @param literals
     * @param operand
     * @param vals
     * @param user
     */
    private void processVersionFields(List<String> fields, List<QueryLiteral> literals, FunctionOperand operand, Set<Long> vals, User user) {
        // This builds one group per candidate id, with the fields joined by AND and the groups
        // joined by OR. For ids 10 and 20: ('fixVersion' = '10' AND 'affectedVersion' = '10') OR
        // ('fixVersion' = '20' AND 'affectedVersion' = '20'). An empty set gives an empty query.
        StringBuffer jqlQuery = new StringBuffer();
        // Iterate throuh the Version Values
        int cnt1 = 0;
        for (Long version : vals) {
            int cnt2 = 0;
            jqlQuery.append("(");
            // Iterate through the list of fields to be matched
            for (String field : fields) {
                jqlQuery.append("'" + field + "' " + "=" + " '" + version.toString() + "'");
                cnt2++;
                if (cnt2 < fields.size()) {
                    jqlQuery.append(" AND ");
                } else {
                    jqlQuery.append(")");
                }
            }
            cnt1++;
            // Comparing against the set size keeps a trailing OR from being written after the last
            // group.
            if (cnt1 < vals.size()) {
                jqlQuery.append(" OR ");
            }
        }

        // The query is passed through Helper before it is parsed and run.
        jqlQuery = Helper.getModifiedQuery(jqlQuery, getFunctionName(), ao); // Get Modified Query
        List<Issue> validIssues = executeQuery(user, jqlQuery); // Run the JQL
        // and get the matching issues
        addToLiterals(literals, validIssues, operand); // Add the results from
        // the JQL to Literals
    }

    /**
     * Handles fields compared by their text value and executes JQL
     * 
     * @param fields
     * @param literals
     * @param operand
     * @param vals
     * @param user
     */
    private void processTextFields(List<String> fields, List<QueryLiteral> literals, FunctionOperand operand, Set<String> vals, User user) {
        // This builds the same shape as the version query, one AND group per distinct value. For
        // values a and b with fields x and y: ( 'x' = 'a' AND 'y' = 'a' )  OR ( 'x' = 'b' AND 'y'
        // = 'b' ).
        StringBuffer jqlQuery = new StringBuffer();
        // Iterate through each of the Unique values
        int cnt1 = 0;
        for (String val : vals) {
            // Quotes and backslashes in a value are escaped to stay inside the JQL string.
            String jqlVal = val.replace("\\", "\\\\").replace("'", "\\'");
            jqlQuery.append("( ");
            // Iterate through the list of fields to be matched
            int cnt2 = 0;
            for (String field : fields) {
                jqlQuery.append("'" + field + "' " + "=" + " '" + jqlVal + "'");
                cnt2++;
                if (cnt2 < fields.size()) { // IF not the last field append AND
                    // operator
                    jqlQuery.append(" AND ");
                } else {
                    // If the last field Close the first , (cnt1) bracket
                    jqlQuery.append(" ) ");
                }
            }
            cnt1++;
            // Comparing against the set size keeps a trailing OR from being written.
            if (cnt1 < vals.size()) {
                jqlQuery.append(" OR ");
            }
        }

        jqlQuery = Helper.getModifiedQuery(jqlQuery, getFunctionName(), ao); // Get Modified Query
        List<Issue> validIssues = executeQuery(user, jqlQuery); // Run the JQL
        // and get the matching issues
        addToLiterals(literals, validIssues, operand); // Add the results from
        // the JQL to Literals

    }

    /**
     * Handles Date fields and executes JQL
     * 
     * @param fields
     * @param literals
     * @param operand
     * @param vals
     * @param user
     */
    private void processDateFields(List<String> fields, List<QueryLiteral> literals, FunctionOperand operand, Set<Date> vals, User user) {
        // The pattern formats dates in the JVM default time zone. Each candidate day D is matched
        // as the half-open range from D up to, but not including, D plus one day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd"); // Format
        StringBuffer jqlQuery = new StringBuffer();
        // Itereate through all the dates obtained from the Database
        int cnt1 = 0;
        for (Date val : vals) {
            // Get the Next Day
            Date endDate = DateUtils.addDays(val, 1);
            // Add it to JQL Query
            jqlQuery.append("( ");
            // Iterate through the list of fields to be matched
            int cnt2 = 0;
            for (String field : fields) {
                // Every field must fall on the same calendar day, not at the same instant. Because
                // the upper bound is exclusive, a value at midnight of the next day belongs only
                // to the next day's group.
                jqlQuery.append("('" + field + "' >= '" + format.format(val) + "' AND " + "'" + field + "' < '" + format.format(endDate) + "')");
                cnt2++;
                if (cnt2 < fields.size()) {
                    jqlQuery.append(" AND ");
                } else {
                    jqlQuery.append(" ) ");
                }
            }
            cnt1++;
            if (cnt1 < vals.size()) {
                jqlQuery.append(" OR ");
            }
        }

        jqlQuery = Helper.getModifiedQuery(jqlQuery, getFunctionName(), ao);
        
        List<Issue> validIssues = executeQuery(user, jqlQuery); // Run the JQL
        // and get the matching issues
        addToLiterals(literals, validIssues, operand); // Add the results from
        // the JQL to Literals
    }

    /**
     * @param literals
     * @param validIssues
     * @param operand
     */
    private void addToLiterals(List<QueryLiteral> literals, List<Issue> validIssues, FunctionOperand operand) {
        // Iterate through all the issues in the result
        for (Issue issue : validIssues) {
            // The literal carries the numeric issue id, not the key.
            literals.add(new QueryLiteral(operand, issue.getId()));
        }
    }

    /**
     * This function is responsible for validating if a user has permission to
     * use the function. It also checks that the arugments passed to the
     * function are correct.
     * 
     * @param user
     *            User
     * @param functionOperand
     *            FunctionOperand (contains the arguments passed to the JQL
     *            Function)
     * @param terminalClause
     *            TerminalClause
     * @return Returns MessageSet which contains the Validation Messages (Error
     *         and Warning) raised by the user.
     */
    @Override
    public synchronized MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        log.debug("Validating the arguments..");
        List<String> args = functionOperand.getArgs(); // Get the List of
        // Arguments passed to
        // the Function

        MessageSet messages = new MessageSetImpl();
        // Checking if valid license
        if (!LicenseUtils.isValid()) {
            log.debug("No Valid license!");
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");

        } else if (Helper.isValidUser(user, getFunctionName(), ao)) {
            // The lists are filled before isComparable, which reads them; they are null until
            // classifyFields has run once.
            classifyFields();
            // Validating the Number of Arguments
            if (args != null && args.size() < 2) {
                // The count check runs before the type check, so fewer than two arguments gives
                // only this message.
                messages.addErrorMessage("No of arguments cannot be less than two for " + getFunctionName());
            } else if (!isComparable(args)) { // Check if all the passed
                // Fields are Comparable
                // eg: Time and Version cannot be compared
                log.debug("Not comparable!");
                messages.addErrorMessage("The arguments either do not match or not Searchable in " + getFunctionName());
            }
        } else {
            log.debug("No Permission for the user!");
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        }

        return messages;
    }

    /**
     * Checks if the passed fields can be compared
     * 
     * @param fields
     * @return
     */
    private boolean isComparable(List<String> fields) {
        log.debug("Comparing Fields!");
        // Check if all the fields are present in the same classified List
        if (versionFields.containsAll(fields)) { // Version Fileds
            return true;
        } else if (dateFields.containsAll(fields)) {// Date Fields
            return true;
        } else if (userFields.containsAll(fields)) { // User Fields
            return true;
        } else if (longFields.containsAll(fields)) { // Long Fields
            return true;
        } else if (timeFields.containsAll(fields)) { // Time Fields
            return true;
        } else if (normalTypes.containsAll(fields)) { // Custom fields of
            // other types
            
            String cfField = fields.get(0); // Get First CF Field Name
            
            // normalTypes mixes many custom field types, so in addition every field must have
            // exactly the CustomFieldType of the first.
            if (TextUtils.stringSet(cfField)) {
                CustomFieldType cfType = getCFType(cfField); // Get the
                // CustomFieldType
                // of the First
                // Field
                if (cfType != null) {
                    // Iterate the List of Fields and Match with the Type
                    for (String field : fields) {
                        // If the types does not match return False, else
                        // return true if nothing happens
                        if (!cfType.equals(getCFType(field))) {
                            log.debug("Field " + field + " has a different type, not matching with " + cfField);
                            return false;
                        }
                    }
                    return true;
                } 
            }      
        }
        return false;
    }

    /**
     * Returns the CustomField Type of the field passed
     * 
     * @param field
     * @return
     */
    private CustomFieldType getCFType(String field) {
        // The lookup is by name; when no field has that name, null is returned.
        CustomField cField = customFieldManager.getCustomFieldObjectByName(field);
        if (cField != null) {
            return cField.getCustomFieldType();
        } else {
            return null;
        }
    }

    /**
     * Used to fetch a single column of multiple records from the database
     * 
     * @param query
     *            String : SQL Query to get the multiple records present in the
     *            database
     * @return List<Object> : The Column values are returned as a List of Objects
     */
    private List<Object> getValObjects(String query) {
        List<Object> valObjects = new ArrayList<Object>(); // Stores the values
        // from the Statement
        Object valObject; // One Column from the Table
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            // Get a Database Connection and Access the required column and
            // insert into a list of objects
            connection = (new DefaultOfBizConnectionFactory()).getConnection();
            // Scroll-insensitive is needed because the loop starts with first(), which
            // forward-only result sets do not support.
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            statement.execute(query); // Execute the Query
            resultSet = statement.getResultSet();

            // Iterate through the RecordResult Set and add it to List
            for (boolean has_data = resultSet.first(); has_data; has_data = resultSet.next()) {
                // Only the first column is read, and SQL NULLs are skipped.
                valObject = resultSet.getObject(1);
                if (valObject != null) {
                    valObjects.add(valObject);
                }
            }

        } catch (Exception e) {
            // Any failure fails the search, so no partial list of values is used or cached.
            throw new RuntimeException(e);
        } finally {
            // Resources are closed in reverse order of opening, and each close failure is caught
            // so the remaining ones still close.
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

        // Return the Results in the List
        return valObjects;
    }

    /**
     * Used to fetch a single column of long values of multiple records from
     * the database
     * 
     * @param query
     *            String : SQL Query to get the multiple records present in the
     *            database
     * @return Set<Long>: The unique values of the first column of the query
     */
    private Set<Long> getValMap(String query) {
        Set<Long> versions = new HashSet<Long>(); // Stores the values from the
                                           // Statement
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            // Get a Database Connection and Access the required column and
            // insert into a set of values
            connection = (new DefaultOfBizConnectionFactory()).getConnection();
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            statement.execute(query); // Execute the Query
            resultSet = statement.getResultSet();

            // Iterate through the RecordResult Set and add it to the Set
            for (boolean has_data = resultSet.first(); has_data; has_data = resultSet.next()) {
                // getLong reads SQL NULL as 0, so 0 can appear among the candidate ids.
                versions.add(resultSet.getLong(1));
            }

        } catch (Exception e) {
            // Any failure fails the search, so no partial set of ids is used or cached.
            throw new RuntimeException(e);
        } finally {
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

        // Return the Results in the Set
        return versions;
    }

}
