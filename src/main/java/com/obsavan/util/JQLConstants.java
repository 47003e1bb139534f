/*
 * Shared string constants: comparison operators, entity and column names, JIRA field names, the
 * date pattern DateUtil parses with, and the lists of supported function names.
 */
package com.obsavan.util;

/**
 * Constants used across classes.
 */
public class JQLConstants {
    /**
     * ">=" and "<=" begin with ">" and "<", and ">=", "<=" and "!=" all contain "=", so code that
     * recognises an operator by startsWith or contains must test the two-character forms first, or
     * ">=" would be taken as ">".
     */
    public static final String GREATER_THAN_OR_EQUALS = ">=";
    public static final String GREATER_THAN = ">";
    public static final String LESS_THAN_OR_EQUALS = "<=";
    public static final String LESS_THAN = "<";
    public static final String NOT_EQUALS = "!=";
    public static final String EQUALS = "=";

    // Entities
    public static final String CHANGE_ITEM_ENTITY = "ChangeItem";
    /**
     * Entity and column names are plain strings, so a spelling error in one is not caught at
     * compile time.
     */
    public static final String CHANGE_GROUP_ENTITY = "ChangeGroup";
    public static final String ISSUE_LINK_ENTITY = "IssueLink";
    public static final String WORKLOG_ENTITY = "Worklog";
    public static final String ACTION_ENTITY = "Action";
    public static final String ATTACHMENT_ENTITY = "FileAttachment";
    public static final String CFVAL_ENTITY = "CustomFieldValue";
    public static final String USER_ENTITY = "User";

    // Table columns
    public static final String FIELD_FIELD = "field";
    public static final String FIELDTYPE_FIELD = "fieldtype";
    public static final String GROUP_FIELD = "group";
    public static final String AUTHOR_FIELD = "author";
    public static final String ISSUE_FIELD = "issue";
    public static final String ID_FIELD = "id";
    public static final String NEWSTRING_FIELD = "newstring";
    public static final String OLDSTRING_FIELD = "oldstring";
    public static final String OLDVALUE_FIELD = "oldvalue";
    public static final String SOURCE_FIELD = "source";
    public static final String DEST_FIELD = "destination";
    public static final String LINKTYPE_FIELD = "linktype";
    public static final String STARTDATE_FIELD = "startdate";
    public static final String CREATED_FIELD = "created";
    public static final String UPDATED_FIELD = "updated";
    public static final String TYPE_FIELD = "type";
    public static final String CF_FIELD = "customfield";
    public static final String NUMBER_FIELD = "numbervalue";
    public static final String ACTIVE_FIELD = "active";
    public static final String USERNAME_FIELD = "userName";

    /**
     * hasLinks also appears in FUNCTIONS and ISSUE_FUNCTIONS, while linkedIssues appears in
     * neither; the arrays hold longer names such as linkedAllIssues instead.
     */
    public static final String LINKED_ISSUES_FUNCTION = "linkedIssues";
    public static final String HAS_LINKS_FUNCTION = "hasLinks";

    public static final String ZERO = "0";
    public static final String KEY = "Key";
    public static final String JIRA = "jira";


    // JIRA Constants
    public static final String STATUS = "status";
    public static final String RESOLUTION = "resolution";
    public static final String FIX_VERSION = "fixVersion";
    public static final String AFFECTED_VERSION = "affectedVersion";
    /**
     * Four-digit year, two-digit month and two-digit day separated by slashes; DateUtil builds a
     * new SimpleDateFormat from it on each call.
     */
    public static final String YYYY_MM_DD = "yyyy/MM/dd";

    /**
     * Every supported function name, spelled exactly; where names are compared with equals, as
     * PropertyUtil does with mapping names, case and spelling must match.
     */
    public static final String[] FUNCTIONS = {"hasAttachments", "hasSameValues", "hasSameVersions", "commentedByUser",
            "commentedOnDate", "attachedByUser", "componentsFromProject", "hasSubtasks", "linkedAllIssues", "hasLinks",
            "linkedIssuesInProject", "linkedIssuesInVersion", "linkedIssuesInVersionByName",
            "linkedIssuesInComponent", "linkedIssuesInComponentByName", "linkedIssuesHasStatus", "workLoggedOn",
            "workLoggedBetween", "workUpdatedOn", "workStartedOn", "recentProjects", "projectWithUserInRole",
            "membersOfGroups", "projectLeads", "usersInRole", "inactiveUsers", "usersInTimezone", "projectLead",
            "userMatches", "groupsOfUser", "groupMatches", "commentedAfterDate", "parent", "subtask", "dueVersions",
            "currentVersionsBySeq", "currentVersionsByDate", "versionsAfterDate", "releasedOn", "versionsAfter",
            "versionsBefore", "versionMatches", "componentMatches", "linkedIssuesByDepth", "linkedIssuesInQuery",
            "linkedIssuesInFilter", "workLoggedAfter", "movedIssues", "lastLoginOf"};

    /**
     * Every entry here also appears in FUNCTIONS, which additionally holds names such as
     * recentProjects, usersInRole, versionMatches and lastLoginOf. hasSameVersions comes last here
     * but third in FUNCTIONS, so the two arrays cannot be matched by position.
     */
    public static final String[] ISSUE_FUNCTIONS = {"hasAttachments", "hasSameValues", "commentedByUser",
            "commentedOnDate", "attachedByUser", "componentsFromProject", "hasSubtasks", "linkedAllIssues", "hasLinks",
            "linkedIssuesInProject", "linkedIssuesInVersion", "linkedIssuesInVersionByName",
            "linkedIssuesInComponent", "linkedIssuesInComponentByName", "linkedIssuesHasStatus", "workLoggedOn",
            "workLoggedBetween", "workUpdatedOn", "workStartedOn", "commentedAfterDate", "parent", "subtask",
            "linkedIssuesByDepth", "linkedIssuesInQuery", "linkedIssuesInFilter", "workLoggedAfter", "movedIssues",
            "hasSameVersions"};

    /** Link type subtask*/
    public static final String SUBTASK_LINKTYPE = "jira_subtask_link";
}
