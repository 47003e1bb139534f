// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.ofbiz;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityFindOptions;
import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator {
    List<GenericValue> findByAnd(String entityName, Map<String, ?> fields);

    OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition whereCondition,
            EntityCondition havingCondition, Collection<String> fieldsToSelect, List<String> orderBy,
            EntityFindOptions findOptions);
}
