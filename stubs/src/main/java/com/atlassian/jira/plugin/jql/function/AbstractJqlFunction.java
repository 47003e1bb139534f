// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

/** A JQL function: the host hands it its module descriptor, then validates and runs calls. */
public abstract class AbstractJqlFunction {
    private JqlFunctionModuleDescriptor moduleDescriptor;

    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    public String getFunctionName() {
        return moduleDescriptor.getFunctionName();
    }

    /** An error unless the call has exactly the expected number of arguments. */
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected) {
        MessageSet messages = new MessageSetImpl();
        int actual = operand.getArgs().size();
        if (actual != expected) {
            messages.addErrorMessage("Function '" + getFunctionName() + "' expected " + expected
                    + " argument(s) but received " + actual + ".");
        }
        return messages;
    }

    public abstract MessageSet validate(User searcher, FunctionOperand operand, TerminalClause terminalClause);

    public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
            TerminalClause terminalClause);

    public abstract int getMinimumNumberOfExpectedArguments();

    public abstract JiraDataType getDataType();
}
