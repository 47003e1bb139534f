/*
 * Answers a JQL function that returns every issue reachable from one starting issue through chains
 * of links, optionally only through one link type. getValues checks the licence and the cache,
 * then calls getLinkedIssues for the starting key and getAllLinkedIssues to follow each result
 * further. Every step is a search built on Jira's own linkedIssues function, plus a project filter
 * when projects are mapped to this function. The instance fields linkedIssues and processedIssues
 * carry the traversal between these calls, so getLinkedIssues and getAllLinkedIssues only work
 * after getValues has reset them. validate checks licence, user permission, linking and the one or
 * two arguments before a query runs.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This functions find out all the issues linked directly or indirectly 
 * based on linktype
 *
 */

public class LinkedAllIssuesFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(LinkedAllIssuesFunction.class);
    
	/**
	 * Used only by validate, to refuse the function when issue linking is switched off.
	 */
	private final IssueLinkManager issueLinkManager;
	/**
	 * Used only by validateIssue, to check that the first argument names an existing issue.
	 */
	private final IssueManager issueManager;
    /**
     * Looks up link types by inward or outward description when validating the second argument.
     */
    private final IssueLinkTypeManager issueLinkTypeManager;
    
    /**
     * Runs every linkedIssues search as the querying user, with an unlimited pager.
     */
    private final SearchService searchService;
    private final JQLCacheManager jqlCacheManager;
    /**
     * Passed with the function name to the cache, project-mapping and permission helpers.
     */
    private final ActiveObjects ao;
    
    /**
     * Traversal state for one evaluation. linkedIssues collects the results, and processedIssues
     * holds the keys already searched so that each key is queried at most once. Both are reset at
     * the start of every uncached getValues call, which is synchronized so that concurrent
     * searches do not share them.
     */
    private Set<Issue> linkedIssues;
    private List<String> processedIssues;
    
	public LinkedAllIssuesFunction(IssueLinkManager issueLinkManager, IssueManager issueManager,
																IssueLinkTypeManager issueLinkTypeManager, SearchService searchService,
																JQLCacheManager jqlCacheManager, ActiveObjects ao)
	{
		this.issueLinkManager = issueLinkManager;
		this.issueManager = issueManager;
        this.issueLinkTypeManager=issueLinkTypeManager;
        
        this.searchService = searchService;
        this.jqlCacheManager = jqlCacheManager;
        this.ao = ao;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/**
	 * Only the issue key is required; validate accepts at most two arguments, the second being a
	 * link type.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 1;
	}	    
    
	/**
	 * With an invalid licence this returns an empty list and never touches the cache. Otherwise a
	 * cached list is reused only when caching is switched on for this function and an entry exists
	 * for this user, operand and security-override flag; a freshly computed list is stored whether
	 * or not caching is on.
	 */
	public synchronized List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause)
	{
		List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

		if(LicenseUtils.isValid())	{
			JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
			
			@SuppressWarnings("unchecked")
			List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager.getElementFromCache(cacheKey, getFunctionName(), ao);
			if(Helper.lookInCache(getFunctionName(), ao) && (cachedLiterals != null )){
				literals.addAll(cachedLiterals);
			} else	{
		        List args = operand.getArgs();
		        
		        User user = queryCreationContext.getUser();
		        String issueKey = null; 

                linkedIssues = new HashSet<Issue>();
                processedIssues = new ArrayList<String>();
                
		        // Copies the mapped project ids into an array; an empty array means the searches
		        // get no project filter.
		        List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), ao);            
            	int projectSize = mappedProjects.size();
            	Long[] pids = new Long[projectSize];
            	
            	if(projectSize > 0)	{
                    int cnt = 0;
                    for (Long mappedProject : mappedProjects) {
                    	pids[cnt++] = mappedProject;
                    }
            	}

            	
                // Any other argument count leaves linkedIssues empty, so an empty list is returned
                // and cached; validate rejects such counts.
                if(args.size()==1)	{
			        issueKey = (String) args.get(0);

			        try	{
                        // This first search marks the starting key as processed, so it is never
                        // searched again even when a later issue links back to it.
                        List<Issue> issues = getLinkedIssues(user, issueKey, null, pids);
                        linkedIssues.addAll(issues);
			        	
                        getAllLinkedIssues(user, issues, null, pids);

			        } catch (SearchException e) {
						// A failed search is logged and fails the query, so nothing partial is
						// returned or cached.
						log.error("Erro during search:"+e.getMessage(),e);
						throw new RuntimeException(e);
					}
                } else if(args.size() == 2)	{
			        issueKey = (String) args.get(0);
			        // The link type is the inward or outward description text that validate
			        // checked, for example "blocks", passed unchanged to linkedIssues.
			        String linkType = (String) args.get(1);

			        try	{
                        List<Issue> issues = getLinkedIssues(user, issueKey, linkType, pids);
                        linkedIssues.addAll(issues);

                        getAllLinkedIssues(user, issues, linkType, pids);
                        
			        } catch (SearchException e) {
						log.error("Erro during search:"+e.getMessage(),e);
						throw new RuntimeException(e);
					}
                }
                
                for (Iterator<Issue> iterator = linkedIssues.iterator(); iterator.hasNext();)	{
					Issue issue = iterator.next();

                    // The starting issue can come back through a link to it: if A links B, the
                    // search for B returns A. Comparing keys keeps A out of its own result.
                    if(!issue.getKey().equals(issueKey))	{
                        literals.add(new QueryLiteral(operand, issue.getId()));    
                    }
				}

                // Only the filtered ids are cached, so a later hit returns them without any
                // search.
                jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);
			}
		}
		return literals;
	}
	
	/**
	 * Works depth-first: for each issue it searches that issue's links and recurses into any
	 * non-empty result. It ends because getLinkedIssues returns null for a key already searched,
	 * so a cycle such as A to B to A stops at the second visit to A. issueType carries the link
	 * type, or null for any type.
	 */
	private void getAllLinkedIssues(User user, List<Issue> issues, String issueType, Long[] pids) throws SearchException {
        for(Issue issue : issues)	{
            List<Issue> linkedissues = getLinkedIssues(user, issue.getKey(), issueType, pids);
            linkedIssues.addAll(issues);
            
            if(linkedissues != null && !linkedissues.isEmpty())	{
            	getAllLinkedIssues(user, linkedissues, issueType, pids);
            }
        }
	}

	/**
	 * Licence, permission and linking are checked in that order, and the first failure is the only
	 * message. The argument checks then report every problem together, for example an unknown key
	 * and an unknown link type.
	 */
	public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause)
	{
    	MessageSet messageSet = new MessageSetImpl();
        
    	if(!LicenseUtils.isValid())	{
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if(!Helper.isValidUser(user, getFunctionName(), ao))	{
    		messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    	} else	{
			if (!issueLinkManager.isLinkingEnabled())	{
                messageSet.addErrorMessage("Linking is not enabled for " + getFunctionName());
                return messageSet;
			}
    
            List args = operand.getArgs();
    
            if (args != null && args.size() >= 1)	{
                if(args.size() > 2)	{
					messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
				} else if(args.size() == 1)	{
					String issue = (String) args.get(0);                
					validateIssue(issue, messageSet);
				} else if(args.size() == 2)	{
                    String issue = (String) args.get(0);
                    String linkType = (String) args.get(1);
    
                    validateIssue(issue, messageSet);
    
                    // A null or blank second argument is reported without a lookup.
                    if(TextUtils.stringSet(linkType))	{
                        validateLinkType(linkType, messageSet);
                    } else	{
                    	messageSet.addErrorMessage("Linktype not given in " + getFunctionName());
                    }
                }
            } else	{
                messageSet.addErrorMessage("Minimum " + "One argument expected for " + getFunctionName());
            }
        }

		return messageSet;
	}

    /**
     * Text matching any inward description is enough; only when none matches are outward
     * descriptions tried, so either direction of a type passes.
     */
    private void validateLinkType(String linkType, MessageSet messageSet) {
        Collection<?> inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
        if(inwardLinkTypes.isEmpty())	{
            Collection<?> outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
            if(outwardLinkTypes.isEmpty())	{
                messageSet.addErrorMessage("Invalid LinkType "+ linkType + " in " + getFunctionName());
            }
        }
    }

    private void validateIssue(String issueKey, MessageSet messageSet) {
    	Issue issue = issueManager.getIssueObject(issueKey);
    	if(issue == null)	{
    		messageSet.addErrorMessage("Invalid issue "+ issueKey +" in " + getFunctionName());
		}
    }

    /**
     * Builds issue in linkedIssues(key) or linkedIssues(key, type), adding AND project in (ids)
     * when pids is not empty; for key ABC-1, type "blocks" and pids {10, 20} that is issue in
     * linkedIssues("ABC-1","blocks") AND project in (10, 20). It returns null, not an empty list,
     * for a key already searched in this evaluation. The key is recorded only after the search
     * returns, so a search that throws leaves it unmarked.
     */
    public List<Issue> getLinkedIssues(User remoteUser, String issueKey, String linkType, Long[] pids) throws SearchException	{

        // Checking a list is a linear scan, so each check costs as many comparisons as keys
        // already searched.
        if(!processedIssues.contains(issueKey))	{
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
			processedIssues.add(issueKey);
	        return results.getIssues();
        }
        
        return null;
    }
}
