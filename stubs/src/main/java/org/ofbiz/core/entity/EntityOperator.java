// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity;

public class EntityOperator {
    /**
     * These operators carry no SQL code, unlike OfBiz's, which each hold one.
     */
    public static final EntityOperator EQUALS = new EntityOperator();
    public static final EntityOperator NOT_EQUAL = new EntityOperator();
    public static final EntityOperator LESS_THAN = new EntityOperator();
    public static final EntityOperator LESS_THAN_EQUAL_TO = new EntityOperator();
    public static final EntityOperator GREATER_THAN = new EntityOperator();
    public static final EntityOperator GREATER_THAN_EQUAL_TO = new EntityOperator();
    public static final EntityOperator IN = new EntityOperator();
    public static final EntityOperator AND = new EntityOperator();
    public static final EntityOperator OR = new EntityOperator();
}
