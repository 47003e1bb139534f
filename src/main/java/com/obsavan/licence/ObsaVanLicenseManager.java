package com.obsavan.licence;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.File;

/**
 * The plugin's licence manager. The installed licence key is kept in JIRA's application property
 * set (through JIRAPreferences) and verified against the vendor's public certificate store, a
 * classpath resource. That store is not part of this project, so every licence is refused.
 */
public class ObsaVanLicenseManager extends LicenseManager {

    private static final String SUBJECT = "obsavan-jql";
    private static final String PUBLIC_STORE = "/com/obsavan/licence/publicCerts.store";
    private static final String PUBLIC_ALIAS = "publiccert";
    private static final String STORE_PASSWORD = "public1store";
    private static final String CIPHER_PASSWORD = "licence1cipher";

    public ObsaVanLicenseManager() {
        super(new DefaultLicenseParam(SUBJECT,
                new JIRAPreferences().nodeForPackage(ObsaVanLicenseManager.class),
                new DefaultKeyStoreParam(ObsaVanLicenseManager.class, PUBLIC_STORE, PUBLIC_ALIAS, STORE_PASSWORD, null),
                new DefaultCipherParam(CIPHER_PASSWORD)));
    }

    /**
     * The installed licence, or null when none is installed or it does not verify.
     */
    public LicenseContent getLicenseContent() {
        try {
            return verify();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Installs the licence in the file, or returns null when it is refused.
     */
    public LicenseContent installLicense(File licenseFile) {
        try {
            return install(licenseFile);
        } catch (Exception e) {
            return null;
        }
    }

    public void unInstallLicense() {
        try {
            uninstall();
        } catch (Exception e) {
            // No licence was installed.
        }
    }
}
