/*
 * Answers a JQL function that returns the issues linked to any issue currently in one of the given
 * statuses, optionally only through one link type. getValues splits the arguments into status
 * names and an optional trailing link type. It runs one search for issues in those statuses, then
 * one linkedIssues search per found issue, limited to the projects mapped to this function, and
 * merges the hits in a set. All state is local to the call, so nothing is synchronized, and only
 * issues linked directly to a status issue are returned. validate reads the trailing argument by
 * the same rule, link type or status.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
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

import org.apache.log4j.Logger;

/**
 * Finds all issues linked, optionally by the given LinkType, to issues
 * which have one of the given statuses
 *
 */
public class LinkedIssueHasStatusFunction extends AbstractJqlFunction
{
    private static final Logger log = Logger.getLogger(LinkedIssueHasStatusFunction.class);

    /**
     * Used by isValidLinkType, which both getValues and validate call.
     */
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    /**
     * Used only by isValidStatus, so statuses are resolved by name during validation alone.
     */
    private final ConstantsManager constantsManager;
    private final JQLCacheManager jqlCacheManager;
    private final ActiveObjects ao;

    public LinkedIssueHasStatusFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService,
                                ConstantsManager constantsManager, JQLCacheManager jqlCacheManager, ActiveObjects ao)
    {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.constantsManager = constantsManager;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
    }

    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * One status is enough; more statuses may follow, with an optional link type last.
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }

    /**
     * With an invalid licence this returns an empty list and never touches the cache. A cached
     * list is reused only when caching is on for this function and an entry exists for this user,
     * operand and security-override flag.
     */
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause)
    {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if(LicenseUtils.isValid())	{
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
			
            @SuppressWarnings("unchecked")
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
            if(Helper.lookInCache(getFunctionName(), ao) && (cachedLiterals != null )){
                literals.addAll(cachedLiterals);
            } else	{
	            // A set, so an issue linked from several status issues is returned once.
	            Set<Issue> validIssues = new HashSet<Issue>();
	
	            List args = operand.getArgs();
	
	            User user = queryCreationContext.getUser();
	
	            int argSize = args.size();
	            
	            String[] statusNames=null;
	            String linkType=null;
	            
	            // A single argument is always read as a status, even if it also matches a link
	            // type.
	            if(argSize == 1)	{
	                String statusName = (String) args.get(0);	                
	                statusNames = new String[] {statusName};
	            } else if(argSize > 1)	{
	            	// The last argument is a link type if it matches a link type description,
	            	// otherwise a status. For ("Open","In Progress","blocks") the statuses are
	            	// Open and In Progress and the link type is "blocks"; for ("Open","Closed")
	            	// both are statuses. A name matching both a link type and a status is taken as
	            	// the link type.
	            	String linkTypeOrStatus = (String) args.get(argSize-1);
	                if(isValidLinkType(linkTypeOrStatus))	{
	                	linkType = linkTypeOrStatus;

	                	statusNames = new String[argSize-1];
                        for (int i = 0; i < argSize-1 ; i++) {
                            statusNames[i] = (String) args.get(i);
                        }
	                } else	{
                        statusNames = new String[argSize];
                        for (int i = 0; i < argSize ; i++) {
                            statusNames[i] = (String) args.get(i);
                        }
                    }
	            }
                
                // statusNames stays null only when there are no arguments; then nothing is
                // searched but the empty list is still cached below.
                if(statusNames != null)	{
    				// Only the linked-issue searches get the project filter; the status search is
    				// not limited by project.
    				List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);            
    	        	int projectSize = mappedProjects.size();
    	        	Long[] pids = new Long[projectSize];
    	        	
    	        	if(projectSize > 0)	{
    	                int cnt = 0;
    	                for (Long mappedProject : mappedProjects) {
    	                	pids[cnt++] = mappedProject;
    	                }
    	        	}
    	        	
                	try {
	                    // One search covers all statuses, then one search runs per status issue,
	                    // so the number of searches grows with the number of issues holding those
	                    // statuses.
	                    List<Issue> issues = getIssuesWithStatus(statusNames, user);
						for (Issue issue : issues) {
							validIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType, pids));
						}
						
	                    for (Issue issue : validIssues) {
		                        literals.add(new QueryLiteral(operand, issue.getId()));
		                }
					} catch (SearchException e) {
						// A failed search is logged and fails the query, so nothing partial is
						// returned or cached.
						log.error("Erro during search:"+e.getMessage(),e);
						throw new RuntimeException(e);
					}
                }
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
            }
        }
        return literals;
    }

    /**
     * Licence and permission are checked first, and either failure is the only message. Then the
     * last argument must be a link type or a status and every earlier argument a status; all
     * failures are reported together.
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause)
    {
    	MessageSet messageSet = new MessageSetImpl();
        
    	if(!LicenseUtils.isValid())	{
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if(!Helper.isValidUser(user, getFunctionName(), ao))	{
    		messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    	} else	{
            List args = operand.getArgs();
            int argSize = args.size();

            if (args != null && argSize >= 1)	{
                if(argSize == 1)	{
                    String status = (String) args.get(0);
                    if(!isValidStatus(status))	{
                        messageSet.addErrorMessage("Invalid Status " + status + " in "+getFunctionName());
                    }
                } else if(argSize > 1)	{
                	String linkTypeOrStatus = (String) args.get(argSize-1);
                	
                	// A null or blank last argument is reported without any lookup.
                	if(TextUtils.stringSet(linkTypeOrStatus))	{
                		if(!isValidLinkType(linkTypeOrStatus) && !isValidStatus(linkTypeOrStatus))	{
                			messageSet.addErrorMessage("Invalid Linktype or Status "+linkTypeOrStatus+" in "+getFunctionName());
                		}
                	} else	{
                		messageSet.addErrorMessage("Empty Linktype or Status in "+getFunctionName());
                	}
                	
                    for (int i = 0; i < argSize-1; i++) {
                        String status = (String)args.get(i);
                        if(!isValidStatus(status))	{
                            messageSet.addErrorMessage("Invalid Status " + status + " in "+getFunctionName());
                        }
                    }
                }
            } else	{
                messageSet.addErrorMessage("Minimum One argument expected for " + getFunctionName());
            }
        }
        return messageSet;
    }

    /**
     * A null or blank name is rejected without a lookup; otherwise the name is valid when
     * constantsManager finds a status with it.
     */
    private boolean isValidStatus(String statusName)
	{
		Status status = null;
		if(TextUtils.stringSet(statusName)) {
			status = constantsManager.getStatusByName(statusName);
		}

		if (status == null) {
			return false;
		}

		return true;
	}

    /**
     * Inward descriptions are tried first and outward ones only when none match; a match in either
     * makes the text a link type.
     */
    private boolean isValidLinkType(String linkType)
	{
        Collection<?> inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);			
	    if(inwardLinkTypes.isEmpty())	{
	        Collection<?> outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
		    
	        if(outwardLinkTypes.isEmpty())	{
	            return false;
	        }
	    }

		return true;
	}

    private List<Issue> getIssuesWithStatus(String[] statusName, User remoteUser)
            throws SearchException	{

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        // Produces status in (names), so an issue in any one of the statuses matches; the
        // unlimited pager loads every match.
        builder.where().status(statusName);

        Query query = builder.buildQuery();
        SearchResults results = searchService.search(remoteUser, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }

    /**
     * Builds the same query shape as the traversal function: issue in linkedIssues(key[, type]),
     * with AND project in (ids) when pids is not empty. It keeps no record of keys already
     * searched and never returns null.
     */
    public List<Issue> getLinkedIssues(User remoteUser, String issueKey, String linkType, Long[] pids) throws SearchException	{

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        if(pids.length == 0)	{
	        if(linkType == null) {
	        	builder.where().issue().inFunc("linkedIssues", new String[]{issueKey});
	        } else	{
	        	builder.where().issue().inFunc("linkedIssues", new String[]{issueKey,linkType});
	        }
        } else	{
        	if(linkType == null) {
        		builder.where().issue().inFunc("linkedIssues", new String[]{issueKey}).and().project(pids);
	        } else	{
	        	builder.where().issue().inFunc("linkedIssues", new String[]{issueKey,linkType}).and().project(pids);
	        }	        	
        }
        	        
        Query query = builder.buildQuery();
        SearchResults results = searchService.search(remoteUser, query, PagerFilter.getUnlimitedFilter());
        return results.getIssues();
    }
}
