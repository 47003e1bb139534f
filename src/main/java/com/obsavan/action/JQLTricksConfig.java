/*
 * Serves the plugin's admin configuration page. Each do* action updates one setting (the installed
 * license, the global cache delay or the group list) and then calls setContents or resetContents,
 * so the bean fields the page reads match what was stored. The license content lc is shared state:
 * setContents reloads it from ObsaVanLicenseManager, and getLicenseExpiring, isValidServerId and
 * isValidNoOfUsers then read it. All three treat a null lc as having no license. The remaining
 * getters supply groups, projects, sorted function names and per-function settings from
 * GroupManager, ProjectManager and PropertyUtil.
 */
package com.obsavan.action;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.ObsaVanLicenseManager;
import com.obsavan.util.JQLConstants;
import com.obsavan.util.PropertyUtil;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * 
 * JQLTricksConfig is the webwork action handling the JQLTricks license, cache
 * delay and group configuration <br>
 * 
 */
public class JQLTricksConfig extends JiraWebActionSupport
{

    /**
     * Filled lazily by getMultiPartRequest from the current servlet request and kept for the rest
     * of this action instance.
     */
    private MultiPartRequestWrapper multiPartRequest;
    private final ObsaVanLicenseManager obsaVanLicenseManager;
    private final JQLCacheManager jqlCacheManager;
    private final JiraLicenseManager jiraLicenseManager;
    private final GroupManager groupManager;
    private final ActiveObjects ao;
    private final ProjectManager projectManager;
    /**
     * License shown on the page. When it is null, the two validity checks return false and
     * getLicenseExpiring returns Integer.MAX_VALUE.
     */
    private LicenseContent lc;

    /**
     * 86,400,000 ms. The product is computed in int arithmetic but stays below Integer.MAX_VALUE,
     * so it cannot overflow before it is widened to long.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Separator placed between group names in doMapGroup. JQLTricksFnConfig joins projects and
     * groups with the same literal.
     */
    private static final String DELIMITTER = "#&&#";

    // Used by webwork
    private String upload;
    private String unInstall;
    private String title;
    private String validFrom;
    private String validTill;
    private String issuer;
    private String holder;
    /**
     * Bound from the form for doDelay. setContents and resetContents refill it from PropertyUtil,
     * so after those calls it shows the stored value rather than the submitted one.
     */
    private String cacheDelay;
    private String delay;
    private String[] selectedGroups;
    /**
     * Set to true on the success paths of doInstall, doDelay and doMapGroup, and exposed through
     * isConfigSaved.
     */
    private boolean configSaved;

    public JQLTricksConfig(final JQLCacheManager jqlCacheManager, final JiraLicenseManager jiraLicenseManager, final GroupManager groupManager,
            final ActiveObjects ao, final ProjectManager projectManager)
    {
        obsaVanLicenseManager = new ObsaVanLicenseManager();
        this.jqlCacheManager = jqlCacheManager;
        this.jiraLicenseManager = jiraLicenseManager;
        this.groupManager = groupManager;
        this.ao = ao;
        this.projectManager = projectManager;
    }

    /**
     * Loads the license and cache settings for the default page
     */
    @Override
    public String doDefault() throws Exception
    {
        setContents();
        return super.doDefault();
    }

    /**
     * 
     * Install the JQLTricks License <br>
     * 
     * @return success once the license file is processed <br>
     *         error if no license file was uploaded <br>
     */
    public String doInstall() throws Exception
    {
        // get the license file
        File licenseFile = getMultiPartRequest().getFile("licenseFile");
        // A missing upload reloads the current settings, so the error page still shows the stored
        // license and delay.
        if (licenseFile == null) {
            addErrorMessage("License file Required!");
            setContents();
            return "error";
        }

        // installLicense returns the parsed content or null. The page fields are refreshed only
        // when content comes back, but the action sets configSaved and reports success either way.
        lc = obsaVanLicenseManager.installLicense(licenseFile);
        if (lc != null) {
            setContents();
        }
        configSaved = true;
        return "success";
    }

    /**
     * 
     * unInstall the JQLTricks license <br>
     * 
     * @return success <br>
     */
    public String doUnInstall() throws Exception
    {
        // resetContents clears lc and the license fields without rereading the license manager,
        // and reloads only the cache delay.
        obsaVanLicenseManager.unInstallLicense();
        resetContents();
        return "success";
    }

    /**
     * Saves the cache delay and recreates the cache
     * 
     * @return success, or error if the delay is not a valid number <br>
     */
    public String doDelay() throws Exception
    {
        try {
            // A null, empty or non-numeric delay throws NumberFormatException and lands in the
            // catch below. The parsed value is stored through toString, so an input of 007 is
            // saved as 7.
            Long delayVal = new Long(getCacheDelay());
            PropertyUtil.setCacheDelay(delayVal.toString());
            // The cache is rebuilt right after the new delay is stored. Here both arguments are
            // null, whereas JQLTricksFnConfig passes a function name and the ActiveObjects
            // service.
            jqlCacheManager.reCreateCache(null, null);
            setContents();
            configSaved = true;
            return "success";
        } catch (final NumberFormatException nf) {
            addErrorMessage(" Ivalid delay specified ");
            setContents();
            return "error";
        }
    }

    /**
     * 
     * Map groups to JQLTricks <br>
     * 
     * @return success <br>
     */
    public String doMapGroup()
    {
        final String[] mappedGroups = getSelectedGroups();
        // Selected names are joined with DELIMITTER between them and none after the last, so
        // {"dev","qa"} is stored as dev#&&#qa. No selection, or an empty one, stores the literal
        // JQLT_ALL.
        if (mappedGroups != null && mappedGroups.length > 0) {
            final StringBuffer groups = new StringBuffer("");
            int cnt = 0;
            for (final String group : mappedGroups) {
                groups.append(group);
                if (cnt < mappedGroups.length - 1) {
                    groups.append(DELIMITTER);
                }
                cnt++;
            }
            PropertyUtil.setGroups(groups.toString());
        } else {
            PropertyUtil.setGroups("JQLT_ALL");
        }
        setContents();
        configSaved = true;
        return "success";
    }

    /**
     * Whole days from now until the license's end date, truncated toward zero by integer division.
     * For example, 36 hours left gives 1, 12 hours past the end gives 0, and 36 hours past gives
     * -1.
     */
    public int getLicenseExpiring()
    {
        if (lc == null || lc.getNotAfter() == null) {
            return Integer.MAX_VALUE;
        }

        final long now = System.currentTimeMillis();
        final long expires = lc.getNotAfter().getTime();
        return (int) ((expires - now) / MILLIS_PER_DAY);
    }

    /**
     * True only when the license's info string equals this JIRA instance's server ID. equals is
     * called on JIRA's server ID, so a null info string compares as unequal.
     */
    public boolean isValidServerId()
    {
        if (lc == null) {
            return false;
        }

        final String serverId = lc.getInfo();
        return jiraLicenseManager.getServerId().equals(serverId);
    }

    /**
     * Accepts the license when JIRA allows unlimited users, when the license's consumer amount is
     * exactly 1000, or when JIRA's maximum user count is at most that amount. For example, a
     * 500-consumer license passes on a 250-user JIRA but fails on a 1000-user one.
     */
    public boolean isValidNoOfUsers()
    {
        if (lc == null) {
            return false;
        }

        final int consumerCnt = lc.getConsumerAmount();
        final LicenseDetails licenseDetails = jiraLicenseManager.getLicense();

        if (licenseDetails.isUnlimitedNumberOfUsers() || consumerCnt == 1000) {
            return true;
        }

        return (licenseDetails.getMaximumNumberOfUsers() <= consumerCnt) ? true : false;
    }

    /**
     * Returns null when the current request is not a MultiPartRequestWrapper. doInstall calls
     * getFile on the result directly, so it needs a multipart form submission.
     */
    protected final MultiPartRequestWrapper getMultiPartRequest()
    {
        if (multiPartRequest == null && ServletActionContext.getRequest() instanceof MultiPartRequestWrapper) {
            multiPartRequest = (MultiPartRequestWrapper) ServletActionContext.getRequest();
        }
        return multiPartRequest;
    }

    /**
     * Reloads lc from the license manager, then copies its subject, dates, issuer and holder into
     * the page fields. When no license is returned, those fields keep their previous values and
     * only the cache delay is refreshed.
     */
    private void setContents()
    {
        lc = obsaVanLicenseManager.getLicenseContent();
        if (lc != null) {
            // Set the attributes from License Content
            setTitle(lc.getSubject());
            setValidFrom(lc.getNotBefore().toString());
            setValidTill(lc.getNotAfter().toString());
            setIssuer(lc.getIssuer().toString());
            setHolder(lc.getHolder().toString());

        }
        setCacheDelay(PropertyUtil.getCacheDelay());
    }

    private void resetContents()
    {
        lc = null;
        setTitle(null);
        setValidFrom(null);
        setValidTill(null);
        setIssuer(null);
        setHolder(null);
        setCacheDelay(PropertyUtil.getCacheDelay());
    }

    public Collection<Group> getGroups()
    {
        return groupManager.getAllGroups();
    }

    public List<Project> getProjects()
    {
        return projectManager.getProjectObjects();
    }

    public String[] getFunctions()
    {
        // A copy is sorted, so the shared JQLConstants.FUNCTIONS array keeps its order.
        final String[] functions = JQLConstants.FUNCTIONS.clone();
        Arrays.sort(functions);
        return functions;
    }

    /**
     * Per-function settings are read from ActiveObjects through PropertyUtil. This class only
     * reads them, while JQLTricksFnConfig writes them.
     */
    public List<Long> getMappedProjectIds(final String function)
    {
        return PropertyUtil.getMappedProjectIds(function, ao);
    }

    public List<String> getFnGroups(final String function)
    {
        return PropertyUtil.getFnGroups(function, ao);
    }

    /**
     * The delay is converted with toString, so the page receives it as text.
     */
    public String getFnDelay(final String function)
    {
        return PropertyUtil.getFnDelay(function, ao).toString();
    }

    public List<Group> getMappedGroups()
    {
        return PropertyUtil.getMappedGroups();
    }

    public void setUpload(final String upload)
    {
        this.upload = upload;
    }

    public String getUpload()
    {
        return upload;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(final String title)
    {
        this.title = title;
    }

    public String getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(final String validFrom)
    {
        this.validFrom = validFrom;
    }

    public String getValidTill()
    {
        return validTill;
    }

    public void setValidTill(final String validTill)
    {
        this.validTill = validTill;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public void setIssuer(final String issuer)
    {
        this.issuer = issuer;
    }

    public String getHolder()
    {
        return holder;
    }

    public void setHolder(final String holder)
    {
        this.holder = holder;
    }

    public LicenseContent getLicenseContent()
    {
        return lc;
    }

    public void setUnInstall(final String unInstall)
    {
        this.unInstall = unInstall;
    }

    public String getUnInstall()
    {
        return unInstall;
    }

    public void setCacheDelay(final String cacheDelay)
    {
        this.cacheDelay = cacheDelay;
    }

    public String getCacheDelay()
    {
        return cacheDelay;
    }

    public void setDelay(final String delay)
    {
        this.delay = delay;
    }

    public String getDelay()
    {
        return delay;
    }

    public void setSelectedGroups(final String[] selectedGroups)
    {
        this.selectedGroups = selectedGroups;
    }

    public String[] getSelectedGroups()
    {
        return selectedGroups;
    }

    public boolean isConfigSaved()
    {
        return configSaved;
    }

    public void setConfigSaved(final boolean configSaved)
    {
        this.configSaved = configSaved;
    }
}
