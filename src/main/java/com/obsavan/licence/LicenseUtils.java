/*
 * Decides whether the add-on licence is valid by comparing the installed licence content with the
 * running JIRA instance. The content's info string must equal the server id, and its consumer
 * amount must cover the JIRA user limit. The licence manager is created on the first call and
 * reused.
 */
package com.obsavan.licence;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import de.schlichtherle.license.LicenseContent;

public final class LicenseUtils {

    private static ObsaVanLicenseManager obsaVanLicenseManager;

    /*
	 * Verify if licensed
	 */
	public static boolean isValid(){
        LicenseContent lc = getjTricksLicenseManager().getLicenseContent();
        // With no licence content installed, the licence is invalid.
        if(lc!=null){
            int consumerCnt = lc.getConsumerAmount();
            String serverId = lc.getInfo();
            return isValid(consumerCnt,serverId);
        }
        return false;
	}

    private static boolean isValid(int consumerCnt, String serverId) {
        JiraLicenseManager licenseManager = (JiraLicenseManager) ComponentManager.
    			getComponentInstanceOfType(JiraLicenseManager.class);
        LicenseDetails licenseDetails = licenseManager.getLicense();
        // Both conditions must hold: the server id must match and the user-count check must pass.
        return (licenseManager.getServerId().equals(serverId)
                    && hasValidNoOfUsers(licenseDetails,consumerCnt))?true:false;
    }

    private static boolean hasValidNoOfUsers(LicenseDetails licenseDetails, int consumerCnt) {
        if(licenseDetails.isUnlimitedNumberOfUsers() || consumerCnt == 1000){
            // a consumer amount of 1000 is accepted for any user count
            return true;
        }else if(licenseDetails.getMaximumNumberOfUsers()<=consumerCnt){
            return true;
        }
        return false;
    }

    public static ObsaVanLicenseManager getjTricksLicenseManager() {
        // Created on the first call and shared by all later calls.
        if (obsaVanLicenseManager == null) {
            obsaVanLicenseManager = new ObsaVanLicenseManager();
        }
        return obsaVanLicenseManager;
    }
}
