package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Class LinkedIssueInFilterFunction.
 */
public class LinkedIssueInFilterFunction extends AbstractJqlFunction {

	/** The Constant log. */
	private static final Logger log = Logger
			.getLogger(LinkedIssueInFilterFunction.class);

	/** The issue link type manager. */
	private final IssueLinkTypeManager issueLinkTypeManager;

	/** The search request service. */
	private final SearchRequestService searchRequestService;

	/** The search service. */
	private final SearchService searchService;

	/** The jql cache manager. */
	private final JQLCacheManager jqlCacheManager;

	/** The ao. */
	private final ActiveObjects ao;

	/**
	 * Constructor.
	 * 
	 * @param issueLinkTypeManager
	 *            the issue link type manager
	 * @param searchService
	 *            the search service
	 * @param jqlCacheManager
	 *            the jql cache manager
	 * @param ao
	 *            the ao
	 * @param searchRequestService
	 *            the search request service
	 */
	public LinkedIssueInFilterFunction(
			final IssueLinkTypeManager issueLinkTypeManager,
			final SearchService searchService,
			final JQLCacheManager jqlCacheManager, final ActiveObjects ao,
			final SearchRequestService searchRequestService) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.jqlCacheManager = jqlCacheManager;
		this.searchRequestService = searchRequestService;
		this.ao = ao;
	}

	/**
	 * {@inheritDoc}
	 */
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @return the minimum number of expected arguments
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 1;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @param context
	 *            the context
	 * @param operand
	 *            the operand
	 * @param clause
	 *            the clause
	 * @return the values
	 */
	public List<QueryLiteral> getValues(final QueryCreationContext context,
			final FunctionOperand operand, final TerminalClause clause) {

		final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

		// Without a valid license the function returns an empty list, so the clause matches no
		// issues at all.
		if (LicenseUtils.isValid()) {
			// Results are keyed per user and per security-override flag because every search below
			// runs as that user and sees only what that user may see.
			final JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(),
					operand, context.isSecurityOverriden());

			@SuppressWarnings("unchecked")
			final List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager
					.getElementFromCache(cacheKey, getFunctionName(), ao);

			// The cache is used only when caching is switched on for this function and an entry
			// exists. Otherwise the result is recomputed and stored.
			if (Helper.lookInCache(getFunctionName(), ao)
					&& cachedLiterals != null) {
				literals.addAll(cachedLiterals);
			}

			else {

				// A set, so an issue linked from several filter issues yields one literal. For
				// example, filter issues A and B both linked to X give one literal for X.
				final Set<Issue> validIssues = new HashSet<Issue>();

				// get the filter id
				final List<String> args = operand.getArgs();
				final User user = context.getUser();

				// Safe only because validate has already required one or two arguments.
				final String filter = args.get(0);

				// Null means no link type restriction. The linkedIssues query then gets only the
				// issue key.
				String linkType = null;

				// the optional second argument restricts the linked issues to
				// that link type
				if (args.size() == 2) {
					linkType = args.get(1);
				}

				try {

					final List<Long> mappedProjects = PropertyUtil
							.getMappedProjectIds(getFunctionName(), ao);

					final int projectSize = mappedProjects.size();

					// An empty mapping leaves a zero-length array, which getLinkedIssues treats as
					// no project restriction.
					final Long pids[] = new Long[projectSize];

					if (projectSize > 0) {
						int cnt = 0;
						for (final Long mappedProject : mappedProjects) {
							pids[cnt++] = mappedProject;
						}
					}

					// One search for the filter plus one per issue it returns. A filter with 50
					// issues costs 51 unpaged searches.
					final List<Issue> issues = executeFilter(user, filter);

					for (final Issue issue : issues) {
						validIssues.addAll(getLinkedIssues(user,
								issue.getKey(), linkType, pids));
					}

					// Literals are added only after every linked issue search has succeeded; a
					// SearchException fails the query.
					for (final Issue issue : validIssues) {
						literals.add(new QueryLiteral(operand, issue.getId()));
					}

				} catch (final SearchException e) {
					log.error("Erro during search:" + e.getMessage(), e);
					throw new RuntimeException(e);
				}

				// Stored even when empty, so that outcome is served from the cache too. A failed
				// search never gets here, so nothing is cached for it.
				jqlCacheManager.addToCache(cacheKey, literals, getFunctionName(), ao);

			}

		}

		return literals;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @param user
	 *            the user
	 * @param operand
	 *            the operand
	 * @param clause
	 *            the clause
	 * @return the message set
	 */
	public MessageSet validate(final User user,
			final FunctionOperand operand, final TerminalClause clause) {

		final MessageSet messageSet = new MessageSetImpl();

		// Checks run in order: license, then user permission, then arguments. Only the first
		// failure is reported.
		if (!LicenseUtils.isValid()) {
			messageSet
					.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}

		else if (!Helper.isValidUser(user, getFunctionName(), ao)) {
			messageSet
					.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		}

		else {

			final List<String> args = operand.getArgs();

			if (args == null || args.size() < 1) {
				messageSet.addErrorMessage("Minimum One argument expected for "
						+ getFunctionName());
			} else if (args.size() > 2) {
				messageSet.addErrorMessage("Cannot have more than 2 arguments for "
						+ getFunctionName());
			} else {

				if (args.size() == 1) {

					final String filter = args.get(0);

					validateFilter(filter, user, messageSet);
				}

				else if (args.size() == 2) {

					final String filter = args.get(0);

					final String linkType = args.get(1);

					validateFilter(filter, user, messageSet);

					// An explicit but blank second argument is an error, not a request for all
					// link types.
					if (TextUtils.stringSet(linkType)) {
						validateLinkType(linkType, messageSet);
					} else {
						messageSet.addErrorMessage("Linktype not given in "
								+ getFunctionName());
					}

				}
			}
		}

		return messageSet;
	}

	/**
	 * Validate filter.
	 * 
	 * @param filter
	 *            the filter
	 * @param user
	 *            the user
	 * @param messageSet
	 *            the message set
	 */
	private void validateFilter(final String filter, final User user,
			final MessageSet messageSet) {

		final JiraServiceContext context = new JiraServiceContextImpl(user);

		final SearchRequest searchrequest;
		try {
			// A non-numeric id, including null, gives the same message as an id with no matching
			// filter.
			final Long filterId = new Long(filter);
			searchrequest = searchRequestService.getFilter(context, filterId);
			if (searchrequest == null) {
				messageSet.addErrorMessage("Invalid Filter Id in function: "
						+ getFunctionName());
			}
		}

		catch (final NumberFormatException ne) {
			messageSet.addErrorMessage("Invalid Filter Id in function: "
					+ getFunctionName());
		}

	}

	/**
	 * Validate link type.
	 * 
	 * @param linkType
	 *            the link type
	 * @param messageSet
	 *            the message set
	 */
	private void validateLinkType(final String linkType,
			final MessageSet messageSet) {

		// A link type is accepted if it matches either an inward or an outward description.
		// Outward descriptions are looked up only when no inward one matches.
		final Collection<IssueLinkType> inwardLinkTypes = issueLinkTypeManager
				.getIssueLinkTypesByInwardDescription(linkType);

		if (inwardLinkTypes.isEmpty()) {
			final Collection<IssueLinkType> outwardLinkTypes = issueLinkTypeManager
					.getIssueLinkTypesByOutwardDescription(linkType);
			if (outwardLinkTypes.isEmpty()) {
				messageSet
						.addErrorMessage("Invalid LinkType " + linkType + " in "
								+ getFunctionName());
			}
		}
	}

	/**
	 * Execute filter.
	 * 
	 * @param user
	 *            the user
	 * @param filter
	 *            the filter
	 * @return the list
	 * @throws SearchException
	 *             the search exception
	 */
	private List<Issue> executeFilter(final User user, final String filter)
			throws SearchException {

		// Same lookup as validateFilter, but a bad id is only logged and yields an empty list, so
		// the function returns no issues instead of failing.
		final JiraServiceContext context = new JiraServiceContextImpl(user);

		final SearchRequest searchrequest;
		try {
			final Long filterId = new Long(filter);
			searchrequest = searchRequestService.getFilter(context, filterId);
			if (searchrequest != null) {
				// Runs the filter's stored query as the given user with no page limit.
				final SearchResults results = searchService.search(user,
						searchrequest.getQuery(),
						PagerFilter.getUnlimitedFilter());
				return results.getIssues();
			}

			else {
				log.warn("Invalid Filter Id in function: " + filter);
			}
		}

		catch (final NumberFormatException ne) {
			log.warn("Invalid Filter Id in function: " + filter);
		}

		return Collections.emptyList();

	}

	/**
	 * Gets the linked issues.
	 * 
	 * @param remoteUser
	 *            the remote user
	 * @param issueKey
	 *            the issue key
	 * @param linkType
	 *            the link type
	 * @param pids
	 *            the pids
	 * @return the linked issues
	 * @throws SearchException
	 *             the search exception
	 */
	public List<Issue> getLinkedIssues(final User remoteUser,
			final String issueKey, final String linkType, final Long[] pids)
			throws SearchException {

		// pids must not be null. An empty array drops the project clause. For key ABC-1, type
		// "blocks" and pids {10000}, the query is issue in linkedIssues("ABC-1", "blocks") AND
		// project in (10000).
		final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

		if (pids.length == 0) {
			if (linkType == null) {
				builder.where().issue()
						.inFunc("linkedIssues", new String[] { issueKey });
			}

			else {
				builder.where()
						.issue()
						.inFunc("linkedIssues",
								new String[] { issueKey, linkType });
			}
		}

		else {
			if (linkType == null) {
				builder.where().issue()
						.inFunc("linkedIssues", new String[] { issueKey })
						.and().project(pids);
			}

			else {
				builder.where()
						.issue()
						.inFunc("linkedIssues",
								new String[] { issueKey, linkType }).and()
						.project(pids);
			}
		}

		final Query query = builder.buildQuery();

		// Unpaged, so every linked issue visible to the user is returned.
		final SearchResults results = searchService.search(remoteUser, query,
				PagerFilter.getUnlimitedFilter());

		return results.getIssues();
	}

}
