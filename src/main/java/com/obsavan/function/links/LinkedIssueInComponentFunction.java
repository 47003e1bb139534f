/*
 * Resolves a JQL function that takes a numeric component id and an optional link type. It returns
 * the ids of issues linked to any issue in that component, excluding issues that are themselves in
 * it. validate checks the licence, the user's permission, that there are one or two arguments,
 * that the id parses and names a component, and that the link type matches a link type
 * description. getValues searches the component's issues, runs a linkedIssues search for each one,
 * and can restrict hits to the projects mapped to this function. Computed lists are cached per
 * user, operand and security-override flag, and ActiveObjects backs the per-function cache,
 * permission and mapping settings.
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

public class LinkedIssueInComponentFunction extends AbstractJqlFunction
{

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final ProjectComponentManager projectComponentManager;
	private final JQLCacheManager jqlCacheManager;
	/**
	 * Handed to the cache, permission and mapping helpers together with getFunctionName(), which
	 * keys each of them.
	 */
	private final ActiveObjects ao;
	
	public LinkedIssueInComponentFunction(IssueLinkTypeManager issueLinkTypeManager,SearchService searchService,
			ProjectComponentManager projectComponentManager,JQLCacheManager jqlCacheManager,ActiveObjects ao)
	{
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.projectComponentManager = projectComponentManager;
		this.jqlCacheManager = jqlCacheManager;
		this.ao = ao;
	}
	@Override
	public JiraDataType getDataType()
	{
		// getValues emits issue ids, so the function applies wherever issues are expected.
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments()
	{
		// One argument, the component id, is required; validate rejects a third.
		return 1;
	}
	
	 /*******************************************************************************************/
	/**********************************GET VALUES methods***************************************/

	/**********************************************************************************************/
	
	@Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
	{
		
		 List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
		// Without a valid licence the list stays empty and the query matches nothing.
		if(LicenseUtils.isValid())
		{
			// User, operand and security-override flag together form the key, so a different user
			// or argument list never reuses another entry.
			JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(),operand,context.isSecurityOverriden()); 
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey,getFunctionName(),ao);
			
			// Recomputes when caching is off for this function or the entry is missing.
			if(! Helper.lookInCache(getFunctionName(),ao) || cachedLiterals == null)
			{
				
			
			Set<Issue> validIssues = new HashSet<Issue>();
			
			List args = operand.getArgs();
			
			User user = context.getUser();
			
			// Parsed outside the try, so a non-numeric id throws NumberFormatException directly
			// instead of the wrapped RuntimeException.
			Long component = new Long((String) args.get(0));
			String linkType = null;
			
			//check if linkType is there.
			
			if(args.size() == 2)
			{
				// With only one argument linkType stays null, and getLinkedIssues then follows
				// every link type.
				linkType = (String)args.get(1);
			}
		
			
			try 
			{
			// A null result for this id leaves the list empty, and that empty list is still
			// cached.
			ProjectComponent componentObj = projectComponentManager.find(component);
			if(componentObj != null)
			{
				List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(),ao);
				int projectSize = mappedProjects.size();
				// The array length equals the mapped-project count; a length of zero tells
				// getLinkedIssues to skip the project clause.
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
				List<Issue> issues = getIssuesForComponent(component,user);
				// The component search uses the raw id that find resolved. Each of its issues then
				// costs one more search, so a component with 5 issues gives 6 searches, and the
				// set merges issues reached through several of them.
				for(Issue issue : issues)
				{
					validIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType,pids));
				}
				for(Issue issue : validIssues)
				{
					//skip issues that are themselves in the component
					if(! issue.getComponentObjects().contains(componentObj))
						literals.add(new QueryLiteral(operand, issue.getId()));
				}
				
			}
			}catch (Exception e) {
				// An exception fails the query, so nothing partial is cached or returned.
				throw new RuntimeException(e);
			}
			
			// Empty results are cached like any other.
			jqlCacheManager.addToCache(cacheKey,literals,getFunctionName(),ao); 
		}
			else
			{
				// Copies the cached entries, so callers get this new list and not the cached one.
				literals.addAll(cachedLiterals);
			}
		}
	
		return literals;
		
	}


	


	
    @Override
    public MessageSet validate(User user, FunctionOperand operand,TerminalClause clause)
    {
    
    	MessageSet messageSet = new MessageSetImpl();
    	// Licence and permission are checked before any argument, and each returns with a single
    	// message.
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
    	//check if atleast one argument has been passed.
    	
    	if(args != null && args.size() >= 1)
    	{
    		//check if more than 2 arguments have been passed.
    		
    		if(args.size() > 2)
	    	{
	    		messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
	    		return messageSet;
	    	}
	    	
	    	
	    	// With one argument only the component is checked.
	    	if(args.size() == 1)
	    	{
	    		String component = (String) args.get(0);
	    		//validate if the component id is valid.
	    		validateComponent(component,messageSet);
	    		return messageSet;
	    	}
	    	
	    	if(args.size()==2)
	    	{
	    		
	    		String component = (String) args.get(0);
		    	String linkType = (String)args.get(1);
		    	//validate if the component id is valid.
	    		validateComponent(component,messageSet);    		
		    	// A null or blank link type in the second position is reported, not ignored; a
		    	// component error may already be present.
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
    		messageSet.addErrorMessage("Minimum One argument expected for " + getFunctionName());
    		return messageSet;
    	}
    	
    
    	return messageSet;
    }

    /**
     * A non-numeric id yields two messages, "not a valid Id" followed by "Invalid Component",
     * because componentObj stays null. Any other lookup exception is printed and ends in the same
     * invalid-component message.
     */
    private void validateComponent(String component, MessageSet messageSet)
    {
    	ProjectComponent componentObj = null;
	    
	    try 
	    {
	    	Long componentId = new Long(component);
	    	componentObj = projectComponentManager.find(componentId);
	    
	    }
	    catch (NumberFormatException e)
	    {
			messageSet.addErrorMessage("Component " + component + " in " + getFunctionName() + " is not a valid Id");
			
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	    if(componentObj == null)
	    {
	    	messageSet.addErrorMessage("Invalid Component " + component + " in " + getFunctionName());
	    }

    }
    
    private void validateLinkType(String linkType, MessageSet messageSet)
    {
    
    	// Accepts the link type if it matches an inward description, or failing that an outward
    	// one.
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
    	 * Searches by component id with no paging limit, as the given user, so only issues that
    	 * user may see are returned.
    	 */
    	private List<Issue> getIssuesForComponent(Long component,User user) throws SearchException
    	{
    	  JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
  		builder.where().component(component);
  		Query query = builder.buildQuery();
  		 
  		SearchResults results = searchService.search(user,query,PagerFilter.getUnlimitedFilter());
  		 return results.getIssues();
    	}
    	  
    
    	 /**
    	  * The four branches call linkedIssues with or without the link type, each with or without
    	  * an added project clause over pids.
    	  */
    	 public List<Issue> getLinkedIssues(User remoteUser, String issueKey,String linkType, Long pids[]) throws SearchException
	    {
		 JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		
		 if(pids.length == 0)
		 {
			if(linkType  == null)
			{
				builder.where().issue().inFunc("linkedIssues", issueKey);
			}
			else
			{
				builder.where().issue().inFunc("linkedIssues", issueKey,linkType);
			}
		 }
		 else
		 {
			if(linkType  == null)
			{
				builder.where().issue().inFunc("linkedIssues", issueKey).and().project(pids);
			}
			else
			{
				builder.where().issue().inFunc("linkedIssues", issueKey,linkType).and().project(pids);
			}
		 }
			Query query = builder.buildQuery();
			 
			// All linked issues come back in one unlimited page; a SearchException reaches
			// getValues and is wrapped there.
			SearchResults results = searchService.search(remoteUser,query,PagerFilter.getUnlimitedFilter());
			 return results.getIssues();
	    }
}
