/*
 * Checks how DBUtil.getInConditionList splits ids into IN conditions of at most 1000 values each,
 * joined by OR. The pieces must keep the ids in their original order, and no empty list may appear
 * at the end.
 */
package com.obsavan.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;

public class DBUtilTest {

    @Test
    public void idsAreSplitIntoInListsOfAtMostAThousandJoinedByOr() {
        List<Long> ids = new ArrayList<Long>();
        // 2500 ids give lists of 1000, 1000 and 500. Joined together, the pieces must equal the
        // input in order.
        for (long id = 0; id < 2500; id++) {
            ids.add(id);
        }
        EntityConditionList conditions = DBUtil.getInConditionList("group", ids);
        assertEquals(EntityOperator.OR, conditions.getOperator());
        assertEquals(3, conditions.getConditionListSize());
        List<Object> all = new ArrayList<Object>();
        int[] sizes = {1000, 1000, 500};
        for (int i = 0; i < 3; i++) {
            List<?> chunk = (List<?>) ((EntityExpr) conditions.getCondition(i)).getRhs();
            assertEquals(sizes[i], chunk.size());
            all.addAll(chunk);
        }
        assertEquals(ids, all);
    }

    @Test
    public void anExactMultipleOfAThousandGivesNoEmptyInList() {
        List<Long> ids = new ArrayList<Long>();
        // 2000 ids give exactly two full lists and no empty third one.
        for (long id = 0; id < 2000; id++) {
            ids.add(id);
        }
        EntityConditionList conditions = DBUtil.getInConditionList("group", ids);
        assertEquals(2, conditions.getConditionListSize());
        assertEquals(1000, ((List<?>) ((EntityExpr) conditions.getCondition(1)).getRhs()).size());
    }
}
