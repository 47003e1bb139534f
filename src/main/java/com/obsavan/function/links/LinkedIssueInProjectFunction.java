package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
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

import org.apache.log4j.Logger;

/**
 * The Class LinkedIssueInProjectFunction.
 */
public class LinkedIssueInProjectFunction extends AbstractJqlFunction {

	/** The Constant log. */
	private static final Logger log = Logger
			.getLogger(LinkedIssueInProjectFunction.class);

	/** The issue link type manager. */
	private final IssueLinkTypeManager issueLinkTypeManager;

	/** The search service. */
	private final SearchService searchService;

	/** The project manager. */
	private final ProjectManager projectManager;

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
	 * @param projectManager
	 *            the project manager
	 * @param jqlCacheManager
	 *            the jql cache manager
	 * @param ao
	 *            the ao
	 */
	public LinkedIssueInProjectFunction(
			final IssueLinkTypeManager issueLinkTypeManager,
			final SearchService searchService,
			final ProjectManager projectManager,
			final JQLCacheManager jqlCacheManager, final ActiveObjects ao) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.projectManager = projectManager;
		this.jqlCacheManager = jqlCacheManager;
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
	@SuppressWarnings("unchecked")
	public List<QueryLiteral> getValues(final QueryCreationContext context,
			final FunctionOperand operand, final TerminalClause clause) {

		final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

		// Without a valid license the function returns an empty list, so the clause matches no
		// issues at all.
		if (LicenseUtils.isValid()) {

			// Results are keyed per user and per security-override flag because the searches run
			// as that user.
			final JQLCacheKey cacheKey = new JQLCacheKey(context.getUser(),
					operand, context.isSecurityOverriden());

			final List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager
					.getElementFromCache(cacheKey, getFunctionName(), ao);

			// The cache is used only when caching is switched on for this function and an entry
			// exists. Otherwise the result is recomputed and stored.
			if (Helper.lookInCache(getFunctionName(), ao)
					&& cachedLiterals != null) {
				literals.addAll(cachedLiterals);
			}

			else {

				// A set, so an issue linked from several project issues yields one literal.
				final Set<Issue> validIssues = new HashSet<Issue>();

				// get the project key
				final List args = operand.getArgs();

				final User user = context.getUser();

				// Safe only because validate has already required one or two arguments. The
				// argument is a project key, not a name or id.
				final String project = (String) args.get(0);

				String linkType = null;

				// the optional second argument restricts the linked issues to
				// that link type
				if (args.size() == 2) {
					linkType = (String) args.get(1);
				}

				final Project projectObj = projectManager
						.getProjectObjByKey(project);

				// An unknown key skips every search. The empty list is still cached below.
				if (projectObj != null) {

					try {

						final List<Long> mappedProjects = PropertyUtil
								.getMappedProjectIds(getFunctionName(), ao);

						final int projectSize = mappedProjects.size();

						// An empty mapping leaves a zero-length array, which getLinkedIssues
						// treats as no project restriction.
						final Long pids[] = new Long[projectSize];

						if (projectSize > 0) {
							int cnt = 0;
							for (final Long mappedProject : mappedProjects) {
								pids[cnt++] = mappedProject;
							}
						}

						// Fetches every issue in the project unpaged, then runs one linkedIssues
						// search per issue. A project with 200 issues costs 201 searches.
						final List<Issue> issues = getIssuesForProject(
								projectObj.getId(), user);

						for (final Issue issue : issues) {
							validIssues.addAll(getLinkedIssues(user,
									issue.getKey(), linkType, pids));
						}

						// Literals are built only after all searches succeed; a SearchException
						// fails the query.
						for (final Issue issue : validIssues) {

							// skip linked issues that belong to the given
							// project itself
							if (!projectObj.equals(issue
									.getProjectObject())) {
								literals.add(new QueryLiteral(operand, issue
										.getId()));
							}
						}

					} catch (final SearchException e) {
						log.error("Erro during search:" + e.getMessage(), e);
						throw new RuntimeException(e);
					}
				}

				// Stored even when the key is unknown, so that empty outcome is served from the
				// cache too. A failed search fails the query and caches nothing.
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
	public MessageSet validate(final User user, final FunctionOperand operand,
			final TerminalClause clause) {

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

			final List args = operand.getArgs();

			if (args == null || args.size() < 1) {
				messageSet.addErrorMessage("Minimum One argument expected for "
						+ getFunctionName());
			} else if (args.size() > 2) {
				messageSet.addErrorMessage("Cannot have more than 2 arguments for "
						+ getFunctionName());
			} else {

				if (args.size() == 1) {

					final String project = (String) args.get(0);

					validateProject(project, messageSet);
				}

				else if (args.size() == 2) {

					final String project = (String) args.get(0);

					final String linkType = (String) args.get(1);

					validateProject(project, messageSet);

					// An explicit but blank second argument is an error, not a request for all
					// link types.
					if (TextUtils.stringSet(linkType))  {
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
	 * Validate project.
	 * 
	 * @param project
	 *            the project
	 * @param messageSet
	 *            the message set
	 */
	private void validateProject(final String project,
			final MessageSet messageSet) {

		Project proj = null;

		// A null or blank key skips the lookup and gets the same error as an unknown key.
		if (TextUtils.stringSet(project)) {
			proj = projectManager.getProjectObjByKey(project);
		}

		if (proj == null) {
			messageSet.addErrorMessage("Invalid Project " + project + " in "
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

		final Collection inwardLinkTypes = issueLinkTypeManager
				.getIssueLinkTypesByInwardDescription(linkType);

		// A link type is accepted if it matches either an inward or an outward description.
		// Outward descriptions are looked up only when no inward one matches.
		if (inwardLinkTypes.isEmpty()) {
			final Collection outwardLinkTypes = issueLinkTypeManager
					.getIssueLinkTypesByOutwardDescription(linkType);
			if (outwardLinkTypes.isEmpty()) {
				messageSet
						.addErrorMessage("Invalid LinkType " + linkType + " in "
								+ getFunctionName());
			}
		}
	}

	/**
	 * Gets the issues for project.
	 * 
	 * @param id
	 *            the id
	 * @param user
	 *            the user
	 * @return the issues for project
	 * @throws SearchException
	 *             the search exception
	 */
	private List<Issue> getIssuesForProject(final Long id, final User user)
			throws SearchException {

		final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

		// Restricts by project id rather than key.
		builder.where().project(new Long[] { id });

		final Query query = builder.buildQuery();

		final SearchResults results = searchService.search(user, query,
				PagerFilter.getUnlimitedFilter());

		return results.getIssues();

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

		// pids must not be null. An empty array drops the project clause, otherwise the linked
		// issues are ANDed with project in (pids).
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
