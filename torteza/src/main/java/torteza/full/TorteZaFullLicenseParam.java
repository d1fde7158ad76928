/*
 * Supplies the license library with the Full edition's license settings: the key store and cipher
 * parameters used to check installed licenses, a preferences node, a subject string, and the free
 * trial period (FTP) setup. createFTPLicenseContent builds the content of a trial license, taking
 * its issuer from the certificate in the bundled trial key store via readIssuer.
 * getFTPKeyStoreParam points at that same trial key store resource. Trial eligibility is a boolean
 * stored under the subject string in the user preferences node for this package. It reads as true
 * until removeFTPEligibility writes false, after which isFTPEligible reports false for that user.
 */
package torteza.full;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

//-----------------------------------------------------------------------------
//  TorteZaFullLicenseParam
//-----------------------------------------------------------------------------
class TorteZaFullLicenseParam implements LicenseParam
{
    //-------------------------------------------------------------------------
    //  readIssuer(URL)
    // 
    /// Reads the issuer of the key store's certificate, which is returned.
    // 
    //  @param keyStoreUrl Key store URL.
    // 
    //  @return Issuer.
    // 
    //  @throws Exception In case of an error.
    //-------------------------------------------------------------------------
    private static X500Principal readIssuer(final URL keyStoreUrl) throws Exception
    {
        // The store password and the certificate alias are built from constant long arrays at call
        // time, and they must match the trial key store resource or loading or lookup fails.
        final String pwd = new ObfuscatedString(new long[] {
            -6254055617963130514L, 6469816444597024887L, 5668405273204626467L }).toString();
        final String alias = new ObfuscatedString(new long[] {
            5616181079782262413L, 1727362324084113441L, -1431682935500462438L }).toString();
        
        // Read from reference file.
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(keyStoreUrl.openStream(), pwd.toCharArray());
        // If the alias is absent, getCertificate returns null and the next line throws;
        // createFTPLicenseContent catches that and leaves the issuer null.
        final X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
        return certificate.getIssuerX500Principal();
    }

    //-------------------------------------------------------------------------
    //  getCipherParam()
    //-------------------------------------------------------------------------
    public CipherParam getCipherParam()
    {
        return new TorteZaFullCipherParam();
    }

    //-------------------------------------------------------------------------
    //  getKeyStoreParam()
    //-------------------------------------------------------------------------
    public KeyStoreParam getKeyStoreParam()
    {
        // Key store used to check installed licenses: the public key store resource, which is not
        // the trial store read by readIssuer.
        return new TorteZaFullKeyStoreParam();
    }

    //-------------------------------------------------------------------------
    //  getPreferences()
    //-------------------------------------------------------------------------
    public Preferences getPreferences()
    {
        // Same per-package user node that isFTPEligible and removeFTPEligibility read and write
        // directly.
        return Preferences.userNodeForPackage(TorteZaFullLicenseParam.class);
    }

    //-------------------------------------------------------------------------
    //  getSubject()
    //-------------------------------------------------------------------------
    public String getSubject()
    {
        // The subject serves as the license subject, the trial dialog title and the preference key
        // for eligibility, so changing it leaves previously stored eligibility flags under the old
        // key.
        return new ObfuscatedString(new long[] {
            1930414991845409112L, 176272997449340540L, 6150761332650031613L }).toString();
    }

    //-------------------------------------------------------------------------
    //  createFTPLicenseContent()
    //-------------------------------------------------------------------------
    public LicenseContent createFTPLicenseContent()
    {
        X500Principal issuer;
        // The resource is resolved relative to this class's package. Any failure, such as a
        // missing resource, a wrong password or a missing alias, gives a null issuer instead of
        // aborting trial creation.
        try { issuer = readIssuer(getClass().getResource("trialKeyStoreFull")); }
        catch (Exception e) { issuer = null; }
        // Placeholder holder principal with an empty OU, O and C; only the CN carries text.
        X500Principal holder = new X500Principal("CN=Temporary License, OU=, O=, C=");

        LicenseContent licenseContent = new LicenseContent();
        licenseContent.setSubject(getSubject());
        // The issue date is the moment the trial content is created.
        licenseContent.setIssued(new Date());
        licenseContent.setIssuer(issuer);
        licenseContent.setHolder(holder);

        licenseContent.setConsumerType("User");
        // Trial licenses are for one consumer of type User.
        licenseContent.setConsumerAmount(1);

        licenseContent.setInfo("Have fun with TorteZa!");

        return licenseContent;
    }

    //-------------------------------------------------------------------------
    //  ftpGranted()
    //-------------------------------------------------------------------------
    public void ftpGranted(LicenseContent content)
    {
        // The day count comes from getFTPDays, so with the current value the message reads
        // "installed for 14 days"; a null parent centers the dialog on screen.
        JOptionPane.showMessageDialog(null, "An evaluation license has been installed for " + getFTPDays() + " days. Have fun!", getSubject(), JOptionPane.INFORMATION_MESSAGE);
    }

    //-------------------------------------------------------------------------
    //  getFTPDays()
    //-------------------------------------------------------------------------
    public int getFTPDays()
    {
        return 14;
    }

    //-------------------------------------------------------------------------
    //  getFTPKeyStoreParam()
    //-------------------------------------------------------------------------
    public KeyStoreParam getFTPKeyStoreParam()
    {
        return new TorteZaFullFTPKeyStoreParam();
    }

    //-------------------------------------------------------------------------
    //  isFTPEligible()
    //-------------------------------------------------------------------------
    public boolean isFTPEligible()
    {
        // The default of true makes a user with no stored flag eligible.
        return Preferences.userNodeForPackage(TorteZaFullLicenseParam.class).getBoolean(getSubject(), true);
    }

    //-------------------------------------------------------------------------
    //  removeFTPEligibility()
    //-------------------------------------------------------------------------
    public void removeFTPEligibility()
    {
        Preferences.userNodeForPackage(TorteZaFullLicenseParam.class).putBoolean(getSubject(), false);
    }

    //-------------------------------------------------------------------------
    //  TorteZaFullKeyStoreParam
    //-------------------------------------------------------------------------
    static private class TorteZaFullKeyStoreParam implements KeyStoreParam
    {
        /**
         * Parameters of the public key store resource; getKeyPwd returns null, so no key password
         * is supplied for its entry, unlike the FTP key store below.
         */
        public String getAlias()
        {
            return new ObfuscatedString(new long[] {
                -5794337555353318833L, 5673212093400467500L, 276324677252966208L }).toString();
        }

        public String getKeyPwd()
        {
            return null;
        }

        public String getStorePwd()
        {
            return new ObfuscatedString(new long[] {
                3495794091065848219L, -4172109912965970662L, -8293630385072437028L }).toString();
        }

        public InputStream getStream() throws IOException
        {
            try 
            {
                // getClass() is this nested class, which shares the package of the outer class, so
                // the same relative resource name applies. Any failure, including a null URL for a
                // missing resource, surfaces as an IOException without message or cause.
                InputStream stream = getClass().getResource("publicKeyStoreFull").openStream();
                return stream;
            }
            catch (Exception ex) { throw new IOException(); }
        }
    }

    //-------------------------------------------------------------------------
    //  TorteZaFullFTPKeyStoreParam
    //-------------------------------------------------------------------------
    static private class TorteZaFullFTPKeyStoreParam implements KeyStoreParam
    {
        /**
         * Parameters of the trial key store, the same resource readIssuer opens. Unlike the public
         * store, this one supplies a key password for its entry.
         */
        public String getAlias()
        {
            return new ObfuscatedString(new long[] {
                -6156147415832413125L, 5843183022648583242L, -2537452374785413245L }).toString();
        }

        public String getKeyPwd()
        {
            return new ObfuscatedString(new long[] {
                4526486239746482836L, -8777994262518139774L, -6159744888743557321L }).toString();
        }

        public String getStorePwd()
        {
            return new ObfuscatedString(new long[] {
                -3750559560227048193L, 7864676500721584773L, 1957675884124360827L }).toString();
        }

        public InputStream getStream() throws IOException
        {
            try 
            {
                // Same error wrapping as the public key store: any failure becomes a bare
                // IOException.
                InputStream stream = getClass().getResource("trialKeyStoreFull").openStream();
                return stream;
            }
            catch (Exception ex) { throw new IOException(); }
        }
    }

    //-------------------------------------------------------------------------
    //  TorteZaFullCipherParam
    //-------------------------------------------------------------------------
    static private class TorteZaFullCipherParam implements CipherParam
    {
        /**
         * Password handed to the license library through CipherParam, built from a constant long
         * array like the other credentials.
         */
        public String getKeyPwd()
        {
            return new ObfuscatedString(new long[] {
                -3282086997716985903L, 13643568557402134L, 2838667288864527834L }).toString();
        }
    }
}
