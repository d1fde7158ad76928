package torteza.full;

import de.schlichtherle.license.ftp.LicenseParam;

import java.net.URL;

import torteza.TorteZa;
import torteza.core.PluginManager;
import torteza.core.exceptions.PluginException;

/**
 * Full edition of TorteZa; supplies its own title, icon, plug-in list and license parameters to
 * the shared startup in run().
 */
public class TorteZaFull extends TorteZa
{
    public String getSubject()
    {
        return "TorteZa Full";
    }

    public String getTitle()
    {
        return "TorteZa Full 1.0";
    }

    public String getCopyright()
    {
        return "Copyright (c) 2006";
    }

    public URL getIconUrl()
    {
        // ClassLoader lookup is rooted at the classpath root, so the path takes no leading slash.
        return TorteZaFull.class.getClassLoader().getResource("Icons/Full_tiny.png");
    }

    public void loadPlugins() throws PluginException
    {
        // Load plug-ins
        PluginManager.loadPlugins(TorteZaFull.class.getClassLoader(), "plugins.xml");
        // The default plug-in is loaded after the ones listed in plugins.xml.
        loadDefaultPlugin();
    }

    protected LicenseParam getLicenseParam()
    {
        return new TorteZaFullLicenseParam();
    }

    public static void main(String[] args)
    {
        new TorteZaFull().run(args);
    }
}
