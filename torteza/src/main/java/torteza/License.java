package torteza;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseManager;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.license.wizard.LicenseWizard;

/**
 * This class offers TorteZa an adapter to the TrueLicense API.
 */
public class License {

    private static LicenseManager licenseManager;
    private static LicenseContent licenseContent;

    /**
     * Initializes the license manager.
     *
     * @param  subject the license subject (not used).
     * @param  param the license parameters to use.
     */
    public static void init(final String subject, final LicenseParam param) {
        // The subject argument is ignored. Calling this again replaces the previous manager.
        licenseManager = new LicenseManager(param);
    }

    /**
     * Initializes the license content.
     *
     * @throws Exception if a valid license is not installed or the license is
     *         not valid.
     */
    public static void check() throws Exception {
        // init must have been called first. If verify throws, the assignment is skipped and
        // licenseContent keeps its previous value.
        licenseContent = licenseManager.verify();
    }

    /**
     * Runs the license installer wizard modally.
     */
    public static void runWizard() {
        final LicenseWizard wizard = new LicenseWizard(licenseManager);
        // The title comes from the parameter's subject, not from the subject passed to init.
        wizard.setTitle(licenseManager.getLicenseParam().getSubject());
        wizard.showModalDialog();
    }

    /**
     * Uninstall the license.
     *
     * @throws Exception if the license could not be uninstalled.
     */
    public static void uninstall() throws Exception {
        licenseManager.uninstall();
        // Cleared only after uninstall succeeded, so getHolderName stays in step with the
        // installed license.
        licenseContent = null;
    }

    /**
     * Returns the holder's name of a valid license as the entity to be
     * complimented.
     *
     * @return The holder's name as the entity to be complimented.
     */
    public static String getHolderName() {
        // Null before a successful check or after uninstall.
        if (licenseContent != null)
            return licenseContent.getHolder().getName();
        else
            return "(no license)";
    }
}
