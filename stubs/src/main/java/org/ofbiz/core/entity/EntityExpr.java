// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity;

/** A comparison of one field with a value. */
public class EntityExpr extends EntityCondition {
    private final Object value;

    public EntityExpr(String field, EntityOperator operator, Object value) {
        this.value = value;
    }

    public Object getRhs() {
        return value;
    }
}
