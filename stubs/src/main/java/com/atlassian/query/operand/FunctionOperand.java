// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.query.operand;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A function call in a query, such as userMatches("adm.*"). Equal by name and arguments. */
public class FunctionOperand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = Collections.unmodifiableList(args);
    }

    public FunctionOperand(String name, String... args) {
        this(name, Arrays.asList(args));
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public boolean equals(Object o) {
        return o instanceof FunctionOperand && name.equals(((FunctionOperand) o).name)
                && args.equals(((FunctionOperand) o).args);
    }

    public int hashCode() {
        return name.hashCode() * 31 + args.hashCode();
    }

    public String toString() {
        return name + args;
    }
}
