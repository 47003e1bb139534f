package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * This function returns all issues which belongs to components that are linked to a certain project.
 * </p>
 */
public class ComponentsFromProjectFunction extends AbstractJqlFunction {
    private static final Logger log = Logger.getLogger(ComponentsFromProjectFunction.class);

    private final ProjectManager projectManager;
    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;
    

    /**
     * Constructor.
     *
     * @param projectManager to retrieve projects
     * @param searchService to search for issues
     * @param jqlCacheManager to cache the results
     * @param ao to read the plugin configuration
     */
    public ComponentsFromProjectFunction(final ProjectManager projectManager, SearchService searchService, 
    		JQLCacheManager jqlCacheManager, ActiveObjects ao) {
        this.projectManager = projectManager;
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    /**
     * Returns {@link com.atlassian.jira.JiraDataTypes#ISSUE}.
     *
     * @return {@link com.atlassian.jira.JiraDataTypes#ISSUE}
     */
    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Returns <code>1</code> indicating that a project key must be provided.
     *
     * @return <code>1</code>
     */
    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }

    /**
     * Returns the issues with the components which belong to the project derived from the value of {@link FunctionOperand#getArgs()}.
     *
     * @param queryCreationContext the context in which the query is being created
     * @param operand the operand that is being used
     * @param terminalClause the clause that contains the operand
     * @return a list of query literals, one per issue found in the components of the project.
     * An empty list otherwise.
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) 
    {
    	List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
    	// Without a valid licence the list is empty and nothing is cached.
    	if (LicenseUtils.isValid()) {
	    	// The key combines the querying user, the operand with its arguments, and the
	    	// security-override flag, so each combination gets its own entry.
	    	JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), 
	    			operand, queryCreationContext.isSecurityOverriden());
	        List<QueryLiteral> cachedLiterals = (List<QueryLiteral>)
	        	jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
	        // A cached list is used only when caching is enabled for this function and an entry
	        // exists for this key.
	        if (Helper.lookInCache(getFunctionName(), ao) && 
	        		cachedLiterals != null) {
	            literals.addAll(cachedLiterals);
	        } else {
		        List<String> args = operand.getArgs();
		        User currentUser = queryCreationContext.getUser();
		
		        // The minimum of one argument means args.get(0) is present. A null project simply
		        // yields no literals.
		        Project proj = projectManager.getProjectObjByKey(args.get(0));
		        if (proj != null) {
		            Collection<ProjectComponent> components = proj.getProjectComponents();
		            // With no components there is nothing to search, so the list stays empty.
		            if (components.size() > 0) {
		            	try {
		            		List<Issue> issues = getIssues(components, currentUser);
		            		for (Issue issue:issues) {
		            			literals.add(new QueryLiteral(operand, issue.getId()));
		            		}
		            	} catch (SearchException e) {
		            		// The exception comes from getIssues; the search fails rather than
		            		// returning an empty list.
		            		log.error("Erro during search:"+e.getMessage(), e);
		            		throw new RuntimeException(e);
		            	}
		            }
		        }
		        // This also runs for an unknown project or a project without components. Those empty
		        // results are cached too.
		        jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
	        }
    	}
        return literals;
    }
    
    /**
     * This will get all issues belong to specified components
     * @param components The list of components for searching for issues
     * @param user The current logged in user
     * @return The list of issues belonging to specified components
     * @throws com.atlassian.jira.issue.search.SearchException When any errors occur
     */
    private List<Issue> getIssues(Collection<ProjectComponent> components, User user) throws SearchException {
    	JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
    	// The array is sized from the collection, so every component name fills one slot in
    	// iteration order.
    	String[] componentNames = new String[components.size()];
    	int cnt = 0;
    	for (ProjectComponent component : components) {
    		componentNames[cnt++] = component.getName();
    	}
    	builder
		   .where().component(componentNames);
		Query query = builder.buildQuery();
		// The search runs as the current user, so only issues that user can see come back. The
		// unlimited filter returns every match in one page.
		SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return results.getIssues();
    }

    /**
     * Will return a {@link MessageSet} which will contain any errors that have have arisen due to the provided operand's
     * arguments, the licence or the user's permission.
     *
     * @param user to validate against
     * @param operand the operand to validate
     * @param terminalClause the clause that contains the operand.
     * @return a MessageSet populated with error messages if the operand's argument is
     * not a valid project. An empty MessageSet otherwise.
     */
    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
		     messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		 } else {
    		// A permission failure returns at once, so argument errors are not reported with it.
    		if (!Helper.isValidUser(user, getFunctionName(), ao)) {
    			messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    			return messageSet;
    		}
	        // The set returned here replaces the one created above. Project errors are then added
	        // to it, so both kinds of error are reported together. With no argument there is no
	        // project to check.
	        messageSet = validateNumberOfArgs(operand, 1);
	        if (!operand.getArgs().isEmpty())
	            validateProject(operand.getArgs().get(0), messageSet);
		 }
        return messageSet;
    }
    
    /**
     * Will validate project in the jql, it makes sure the project exists and checks it against the mapped projects
     * @param project The project key in the jql
     * @param messageSet The messageSet to add any errors
     */
    private void validateProject(String project, MessageSet messageSet) {
    	Project proj = null;
        // A blank or null key skips the lookup and is reported as an invalid project.
        if (TextUtils.stringSet(project))
        {
            proj = projectManager.getProjectObjByKey(project);
        }
        if (proj==null) 
        {
        	messageSet.addErrorMessage("Invalid Project " + project + " in " + getFunctionName());
        	// There is no project id to compare with the mapped list, so the mapping check is
        	// skipped.
        	return;
        }
        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);
        if (mappedProjects.contains(proj.getId())) {
        	messageSet.addErrorMessage("The Project " + project + " is not configured to use JQL Tricks Plugin");
        }
    }
}
