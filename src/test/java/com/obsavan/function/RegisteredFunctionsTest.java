/*
 * Starts the host and checks the full set of JQL functions it has registered, and how each behaves
 * with no licence installed. Each function must report its own name, return no values, and answer
 * a query with the licence error. The one exception is inactiveUsers, which rejects the argument
 * before the licence is checked.
 */
package com.obsavan.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.util.JQLConstants;

import host.JiraHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RegisteredFunctionsTest {

    private static final String LICENCE_ERROR = "error: No Valid license installed for JQL Tricks plugin\n";

    @Test
    public void everyFunctionIsRegisteredUnderItsNameAndRefusedWithoutALicence() throws Exception {
        JiraHost host = JiraHost.start(JiraHost.DEFAULT_DATA);
        host.setUser("admin");
        Map<String, AbstractJqlFunction> functions = host.getFunctions();

        // The expected names are JQLConstants.FUNCTIONS plus nine more. Both lists are sorted, so
        // order does not matter, but a missing, extra or duplicated name fails.
        List<String> expected = new ArrayList<String>(Arrays.asList(JQLConstants.FUNCTIONS));
        expected.addAll(Arrays.asList("hasNumberValue", "movedToStatusByUser", "resolvedByUser", "watcherCount",
                "unlinkedIssues", "parentAssignedTo", "parentStatus", "subtaskAssignedTo", "subtaskStatus"));
        List<String> registered = new ArrayList<String>(functions.keySet());
        Collections.sort(expected);
        Collections.sort(registered);
        assertEquals(expected, registered);

        for (Map.Entry<String, AbstractJqlFunction> function : functions.entrySet()) {
            String name = function.getKey();
            assertEquals(name, function.getValue().getFunctionName());
            // Called with a null user and a null clause, getValues still returns an empty result.
            assertTrue(function.getValue().getValues(null, new FunctionOperand(name, "x"), null).isEmpty());
            if (!name.equals("inactiveUsers")) {
                assertEquals(name, LICENCE_ERROR, host.call(name + "(x)"));
            }
        }
        // inactiveUsers takes no arguments, so its argument-count error is reported instead of the
        // licence error.
        assertEquals("error: Function 'inactiveUsers' expected 0 argument(s) but received 1.\n",
                host.call("inactiveUsers(x)"));
    }
}
