/*
 * Checks that LicenseUtils.isValid is false on a freshly started host, where no licence is
 * installed.
 */
package com.obsavan.licence;

import static org.junit.Assert.assertFalse;

import host.JiraHost;

import org.junit.Test;

public class LicenseUtilsTest {

    @Test
    public void withNoLicenceInstalledTheCheckFails() throws Exception {
        JiraHost.start(JiraHost.DEFAULT_DATA);
        assertFalse(LicenseUtils.isValid());
    }
}
