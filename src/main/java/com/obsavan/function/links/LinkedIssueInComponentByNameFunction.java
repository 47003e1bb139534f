/*
 * Resolves a JQL function whose arguments are a project name, a component name in that project and
 * an optional link type. It returns the ids of issues linked to the component's issues, leaving
 * out issues that are themselves in that component. validate checks the licence, the user's
 * permission, the argument count, and that the project, component and link type exist. getValues
 * then runs one search for the component's issues and one linkedIssues search per issue,
 * optionally limited to the projects mapped to this function. Computed lists are cached per user,
 * operand and security-override flag through JQLCacheManager, and ActiveObjects supplies the
 * per-function settings.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LinkedIssueInComponentByNameFunction extends AbstractJqlFunction
{

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final ProjectComponentManager projectComponentManager;
	private final JQLCacheManager jqlCacheManager;
	private final ProjectManager projectManager;
	/**
	 * Passed to every cache, permission and project-mapping lookup, each of which is keyed by
	 * getFunctionName().
	 */
	private final ActiveObjects ao;
	
	public LinkedIssueInComponentByNameFunction(IssueLinkTypeManager issueLinkTypeManager,SearchService searchService,
			ProjectComponentManager projectComponentManager,JQLCacheManager jqlCacheManager,ProjectManager projectManager,ActiveObjects ao)
	{
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.projectComponentManager = projectComponentManager;
		this.jqlCacheManager = jqlCacheManager;
		this.projectManager = projectManager;
		this.ao = ao;
	}
	/**
	 * Each literal built by getValues holds an issue id, so the function is used where issues are
	 * expected.
	 */
	@Override
	public JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}

	/**
	 * Two arguments are required; validate rejects more than three.
	 */
	@Override
	public int getMinimumNumberOfExpectedArguments()
	{
		return 2;
	}
	
	 /*******************************************************************************************/
	/**********************************GET VALUES methods***************************************/

	/**********************************************************************************************/
	
	@Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
	{
		
		 // Stays empty when the licence check fails, so an unlicensed instance matches no issues
		 // instead of failing the query.
		 List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		if(LicenseUtils.isValid())
		{
			// The key combines the searching user, the operand with its arguments and the
			// security-override flag, so different users or argument lists get separate entries.
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(),operand,context.isSecurityOverriden()); 
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey,getFunctionName(),ao);
			
			// Recomputes when caching is switched off for this function or no entry exists; the
			// cache is read first even when its result will be ignored.
			if(!Helper.lookInCache(getFunctionName(),ao) || cachedLiterals == null)
			{
				Set<Issue> validIssues = new HashSet<Issue>();
			
				List args = operand.getArgs();
				User user = context.getUser();
				String projectName = (String)args.get(0);
				String component = (String)args.get(1);
				// Null means no link type, which later selects the one-argument form of
				// linkedIssues.
				String linkType = null;
				//check if linkType is there.
			
				if(args.size() == 3)
				{
					linkType = (String)args.get(2);
				}
			
				// An unknown project name skips all searching, and the still-empty list is cached
				// below.
				Project project = projectManager.getProjectObjByName(projectName);
			
				if(project != null)
				{
					try 
					{
						// The name is looked up only within the named project, so a component with
						// the same name in another project is not matched.
						ProjectComponent componentObj = projectComponentManager.findByComponentName(project.getId(),component);
			
						if(componentObj != null)
						{
							// Copies the mapped project ids into an array for a project clause.
							// For example, mappings 10000 and 10001 give pids of length 2, while
							// no mappings give a zero-length array, and getLinkedIssues then adds
							// no project restriction.
							List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(),ao);
							int projectSize = mappedProjects.size();
							Long pids[] = new Long[projectSize];
							if(projectSize > 0)
							{
								int cnt = 0;
								for(Long mappedProject : mappedProjects)
								{
									pids[cnt++] = mappedProject;
								}
					
							}
				
						
						//get ids of issues then create multiple linkedIssues query
							List<Issue> issues = getIssuesForComponent(componentObj,user);
							for(Issue issue : issues)
							{
								// One extra search per component issue: a component with 3 issues
								// costs 4 searches in all. Hits are merged in a HashSet, so an
								// issue reached through several component issues is kept once, as
								// far as Issue equality goes.
								validIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType,pids));
							}
								for(Issue issue : validIssues)
								{
								//skip issues that are themselves in the component
									if(!issue.getComponentObjects().contains(componentObj))
								literals.add(new QueryLiteral(operand, issue.getId()));
								}
				
						}
					} 
				catch (Exception e) 
					{
					// An exception fails the query, so nothing partial is cached or returned.
					throw new RuntimeException(e);
					}
				}
			// Reached whether or not the project and component were found, so the stored list may
			// be empty.
			jqlCacheManager.addToCache(cacheKey,literals,getFunctionName(),ao);
		}
			else
			{
				// Copies the cached literals into the fresh list, so the caller receives literals
				// rather than the cached list object.
				literals.addAll(cachedLiterals);
			}
		}
	
		return literals;
		
	}


	


	
    @Override
    public MessageSet validate(User user, FunctionOperand operand,TerminalClause clause)
    {
    
    	// Licence and permission failures return before any argument is looked at.
    	MessageSet messageSet = new MessageSetImpl();
    	
    	if(!LicenseUtils.isValid())
    	{
    		messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
    		return messageSet;
    	}
    	
    	if(! Helper.isValidUser(user,getFunctionName(),ao))
    	{
    		messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    		return messageSet;
    	}
    	
    	List args = operand.getArgs();
    	//check if at least two arguments have been passed.
    	
    	if(args != null && args.size() >= 2)
    	{
    		//check if more than 3 arguments have been passed.
    		
    		if(args.size() > 3)
	    	{
	    		messageSet.addErrorMessage("Cannot have more than 3 arguments for " + getFunctionName());
	    		return messageSet;
	    	}
	    	
	    	
	    	// With exactly two arguments only the project and component are checked, and getValues
	    	// then follows every link type.
	    	if(args.size() == 2)
	    	{
	    		String project = (String)args.get(0);
	    		String component = (String) args.get(1);
	    		//validate if the project name and component are valid.
	    		validateComponent(project,component,messageSet);
	    		return messageSet;
	    	}
	    	
	    	if(args.size()==3)
	    	{
	    		String project = (String)args.get(0);
	    		String component = (String) args.get(1);
		    	String linkType = (String)args.get(2);
		    	//validate if the project name and component are valid.
	    		validateComponent(project,component,messageSet);    		
		    	// A null or blank third argument is an error rather than being treated as absent.
		    	// A component error may already be in the set, so both messages can be reported
		    	// together.
		    	if(TextUtils.stringSet(linkType))
		    	{
		    		//validate LinkType
		    		validateLinkType(linkType,messageSet);
		    		return messageSet;
		    	}
		    	
		    	else
		    	{
		    		messageSet.addErrorMessage("Linktype not given in " + getFunctionName());
		    		return messageSet;
		    	}
	    	
	    	}
    	}
    	
    	else
    	{
    		messageSet.addErrorMessage("Minimum Two arguments expected for " + getFunctionName());
    		return messageSet;
    	}
    	
    
    	return messageSet;
    }

    /**
     * Adds at most one message: an unknown project stops before the component lookup, so a bad
     * project name never also reports a bad component.
     */
    private void validateComponent(String projectName,String component, MessageSet messageSet)
    {
    	Project project = projectManager.getProjectObjByName(projectName);
    	    
	    if(project != null)
	    {
	    	ProjectComponent componentObj = projectComponentManager.findByComponentName(project.getId(),component);
	    	if(componentObj == null)
	    	{
	    		messageSet.addErrorMessage("Invalid Component " + component + " in " + getFunctionName());
	    	}
	    	
	   
	    }
	    else
	    {
	    	messageSet.addErrorMessage("Invalid Project " + projectName + " in " + getFunctionName());
	    }
    }
    
    private void validateLinkType(String linkType, MessageSet messageSet)
    {
    
    	// Accepts the text if it matches the inward description of any link type, or, only when
    	// none does, an outward description.
    	Collection inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
    	if(inwardLinkTypes.isEmpty())
    	{
    		Collection outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
    		if(outwardLinkTypes.isEmpty())
    		{
    			messageSet.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
    	    	
    		}
    	}
    

    	

    }
    
    
    	/**
    	 * Searches as the given user with no paging limit, so the list holds every issue in the
    	 * component that this user is permitted to see.
    	 */
    	private List<Issue> getIssuesForComponent(ProjectComponent component,User user) throws SearchException
    	{
    	  JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
  		builder.where().component(component.getId());
  		Query query = builder.buildQuery();
  		 
  		SearchResults results = searchService.search(user,query,PagerFilter.getUnlimitedFilter());
  		 return results.getIssues();
    	}
    	  
    
    	 /**
    	  * Builds issue in linkedIssues(key) or linkedIssues(key, linkType), and appends a project
    	  * clause over pids when the array is non-empty. The four branches cover each combination
    	  * of a link type being present and a project restriction being present.
    	  */
    	 public List<Issue> getLinkedIssues(User remoteUser, String issueKey,String linkType, Long pids[]) throws SearchException
	    {
		  JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
			if(pids.length == 0)
			{
				if(linkType  == null)
					builder.where().issue().inFunc("linkedIssues", issueKey);
				else
					builder.where().issue().inFunc("linkedIssues", issueKey,linkType);
			}
			else
			{
				if(linkType  == null)
					builder.where().issue().inFunc("linkedIssues", issueKey).and().project(pids);
				else
					builder.where().issue().inFunc("linkedIssues", issueKey,linkType).and().project(pids);
			}
			Query query = builder.buildQuery();
			 
			// Unlimited paging returns all matches in one call; a SearchException propagates to
			// getValues, which wraps it.
			SearchResults results = searchService.search(remoteUser,query,PagerFilter.getUnlimitedFilter());
			 return results.getIssues();
	    }
}
