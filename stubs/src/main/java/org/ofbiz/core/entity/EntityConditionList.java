// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined by one operator. */
public class EntityConditionList extends EntityCondition {
    private final List<EntityCondition> conditions;
    private final EntityOperator operator;

    public EntityConditionList(List<? extends EntityCondition> conditions, EntityOperator operator) {
        this.conditions = new ArrayList<EntityCondition>(conditions);
        this.operator = operator;
    }

    public EntityCondition getCondition(int index) {
        return conditions.get(index);
    }

    public int getConditionListSize() {
        return conditions.size();
    }

    public EntityOperator getOperator() {
        return operator;
    }
}
