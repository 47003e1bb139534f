package com.obsavan.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;

/**
 * A Utility class to help data base operations.
 * 
 */
public class DBUtil {

    /**
     * Construct the entity condition list with Entity in condition.
     */
    
    public static EntityConditionList getInConditionList(String field, List<Long> issueIds) {
        int size = issueIds.size();
        // Ids are split into chunks of at most 1000 each. For example, 2500 ids give splitSize 3
        // and mod 500, so the chunks hold 1000, 1000 and 500 ids; 2000 ids give two full chunks.
        int splitSize = (size + 999) / 1000;
        int mod = size - (splitSize - 1) * 1000;

        // create lists
        List[] idLists = new List[splitSize];
        // next() is called exactly size times in total, so the iterator must yield as many ids as
        // size() reported.
        Iterator iterator = issueIds.iterator();
        for (int i = 0; i < splitSize; i++) {
            List ids = new ArrayList();
            if (i != splitSize - 1) {
                for (int j = 0; j < 1000; j++) {
                    ids.add(iterator.next());
                }
            } else {
                for (int j = 0; j < mod; j++) {
                    ids.add(iterator.next());
                }
            }
            idLists[i] = ids;
        }

        // IN expressions, combined with OR
        List<EntityExpr> expressions = new ArrayList<EntityExpr>();
        for (List list : idLists) {
            EntityExpr expr = new EntityExpr(field, EntityOperator.IN, list);
            expressions.add(expr);
        }
        // An id matches if it is in any chunk, so OR-ing the IN expressions covers the whole input
        // list.
        return new EntityConditionList(expressions, EntityOperator.OR);
    }
}
