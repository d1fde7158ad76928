package torteza.ide;

import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import torteza.License;
import torteza.TorteZa;
import torteza.core.Converter;
import torteza.core.ConverterManager;
import torteza.core.Library;
import torteza.core.LibraryManager;
import torteza.core.NodeClassManager;
import torteza.core.NodeManager;
import torteza.core.Plugin;
import torteza.core.PluginManager;

public class AboutDialog extends AboutDialogBase
{
    private static final long serialVersionUID = 8865826440465758018L;

    //-------------------------------------------------------------------------
    //  AboutDialog(Frame)
    //-------------------------------------------------------------------------
    public AboutDialog(Frame owner)
    {
        // The base constructor creates every label and scroll pane, so it must run before the
        // setup calls that fill them.
        super(owner);
        setupLogo();
        setupVersion();
        setupLicense();
        setupInfo();
        setupConverterTable();
        setupLibraryTable();
    }

    //-------------------------------------------------------------------------
    //  setupLogo()
    //-------------------------------------------------------------------------
    private void setupLogo()
    {
        // Shows the icon of whichever edition TorteZa.getInstance() returns, beside the fixed logo
        // from the base class.
        labelLogo2.setIcon(new ImageIcon(TorteZa.getInstance().getIconUrl()));
    }

    //-------------------------------------------------------------------------
    //  setupVersion()
    //-------------------------------------------------------------------------
    private void setupVersion()
    {
        labelVersion.setText(
            "<html><body>" + 
            TorteZa.getInstance().getTitle() + "<br>" +
            TorteZa.getInstance().getCopyright() + "</body></html>"
        );
    }

    //-------------------------------------------------------------------------
    //  setupLicense()
    //-------------------------------------------------------------------------
    private void setupLicense()
    {
        // Reads the holder name at call time; both license handlers call this again so the label
        // follows any change.
        labelLicense.setText("<html><body>License: " + License.getHolderName() + "</body></html>");
    }

    //-------------------------------------------------------------------------
    //  setupInfo()
    //-------------------------------------------------------------------------
    private void setupInfo()
    {
        StringBuffer info = new StringBuffer();
        info.append("<html><body>");
        info.append(PluginManager.getPluginCount() + " Plug-Ins, ");
        info.append(LibraryManager.getLibraryCount() + " Libraries, ");
        // Node templates are the sum of node classes and nodes. For example, 12 node classes and 3
        // nodes show as "15 Node templates".
        info.append((NodeClassManager.getNodeClassCount() + NodeManager.getNodeCount()) + " Node templates, ");
        info.append(ConverterManager.getConverterCount() + " Converters");
        info.append("</body></html>");
        labelInfo.setText(info.toString());
    }

    //-------------------------------------------------------------------------
    //  setupConverterTable()
    //-------------------------------------------------------------------------
    private void setupConverterTable()
    {
        JTable table = new JTable(new ConverterTableModel());
        // Columns are looked up by header text, so these names must match columnData in the model
        // or getColumn throws IllegalArgumentException.
        table.getColumn("Version").setPreferredWidth(20);
        table.setRowHeight(20);
        scrollPaneConverters.setViewportView(table);
    }

    //-------------------------------------------------------------------------
    //  setupLibraryTable()
    //-------------------------------------------------------------------------
    private void setupLibraryTable()
    {
        // Rows are 40 pixels tall, twice the converter table, to leave room for the library icons
        // in the first column.
        JTable table = new JTable(new LibraryTableModel());
        table.getColumn("Icon").setPreferredWidth(40);
        table.getColumn("#").setPreferredWidth(10);
        table.getColumn("Version").setPreferredWidth(20);
        table.setRowHeight(40);
        scrollPaneLibraries.setViewportView(table);
    }

    //-------------------------------------------------------------------------
    //  actionDone()
    //-------------------------------------------------------------------------
    protected void actionDone()
    {
        // Closes the dialog and releases its resources; the base class sets the same behaviour for
        // the window close box.
        dispose();
    }

    //-------------------------------------------------------------------------
    //  actionInstallLicense()
    //-------------------------------------------------------------------------
    protected void actionInstallLicense()
    {
        // Throwable is caught, so any error from the wizard or the check shows up as an error
        // dialog instead of leaving this handler.
        try
        {
            // Run license install wizard
            License.runWizard();

            // Check license
            License.check();
        }
        catch (Throwable ex)
        {
            JOptionPane.showMessageDialog(null, "Cannot install license (" + ex.getMessage() + ").", 
                getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    
        // Setup license panel
        setupLicense();
    }

    //-------------------------------------------------------------------------
    //  actionUninstallLicense()
    //-------------------------------------------------------------------------
    protected void actionUninstallLicense()
    {
        // Asks first because uninstalling also ends an evaluation in progress; only OK goes on,
        // while Cancel or closing the box returns with nothing changed.
        int ret = JOptionPane.showConfirmDialog(this,
            "Warning: This will uninstall your current license.\n\n" +
            "If you are in a trial period, you will not be able to evaluate " + TorteZa.getInstance().getTitle() + " any longer.",
            getTitle(), JOptionPane.OK_CANCEL_OPTION);
        if (ret != JOptionPane.OK_OPTION) return;

        // A failed uninstall is reported, and the license label is refreshed in either case.
        try { License.uninstall(); }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(null, "Cannot uninstall license (" + ex.getMessage() + ").", 
                getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    
        // Setup license panel
        setupLicense();
    }

    //-------------------------------------------------------------------------
    //  ConverterTableModel
    //-------------------------------------------------------------------------
    static private class ConverterTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1260133769262553610L;

        private String columnData[];
        private Object rowData[][];

        public ConverterTableModel()
        {
            // Initialize table core data
            this.columnData = new String[] { "From", "To", "Plug-In", "Version" };
            // The row array is sized from getConverterCount before the enumeration runs, so the
            // count and the enumeration must agree on how many converters exist.
            this.rowData = new Object[ConverterManager.getConverterCount()][columnData.length];

            int i = 0;
            Enumeration<Converter> e = ConverterManager.enumerateConverters();
            while (e.hasMoreElements())
            {
                // Setup row
                Converter converter = e.nextElement();
                // A converter without a plug-in leaves the Plug-In and Version cells null, which
                // the table shows as empty.
                Plugin plugin = converter.getPlugin();
                // From and To show the converter's source and target classes by simple name.
                this.rowData[i][0] = converter.getFrom().getSimpleName();
                this.rowData[i][1] = converter.getTo().getSimpleName();
                if (plugin != null) this.rowData[i][2] = plugin.getName();
                if (plugin != null) this.rowData[i][3] = plugin.getVersion();
                i++;
            }
        }
    
        public int getRowCount()
        {
            return rowData.length;
        }
    
        public int getColumnCount()
        {
            return columnData.length;
        }
    
        public String getColumnName(int columnIndex)
        {
            return columnData[columnIndex];
        }
    
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return rowData[rowIndex][columnIndex];
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }
    }

    //-------------------------------------------------------------------------
    //  LibraryTableModel
    //-------------------------------------------------------------------------
    static private class LibraryTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1260133769262553610L;

        private String columnData[];
        private Object rowData[][];

        public LibraryTableModel()
        {
            // Initialize table core data
            this.columnData = new String[] { "Icon", "Library", "#", "Plug-In", "Version" };
            // Sized from getLibraryCount before enumerating, with the same reliance on count and
            // enumeration agreeing as the converter table.
            this.rowData = new Object[LibraryManager.getLibraryCount()][columnData.length];

            int i = 0;
            Enumeration<Library> e = LibraryManager.enumerateLibraries();
            while (e.hasMoreElements())
            {
                // Setup row
                Library library = e.nextElement();
                Plugin plugin = library.getPlugin();
                // Any failure while loading the icon, such as a missing icon URL, puts an empty
                // string in the cell instead of an icon.
                try { this.rowData[i][0] = new ImageIcon(library.getIconUrl()); }
                catch (Exception ex) { this.rowData[i][0] = ""; }
                this.rowData[i][1] = library.getName();
                // The "#" column holds the library's count of node templates.
                this.rowData[i][2] = library.getNodeTemplateCount();
                // A library without a plug-in leaves the Plug-In and Version cells null.
                if (plugin != null) this.rowData[i][3] = plugin.getName();
                if (plugin != null) this.rowData[i][4] = plugin.getVersion();
                i++;
            }
        }
    
        public int getRowCount()
        {
            return rowData.length;
        }
    
        public int getColumnCount()
        {
            return columnData.length;
        }
    
        public String getColumnName(int columnIndex)
        {
            return columnData[columnIndex];
        }
    
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return rowData[rowIndex][columnIndex];
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            // Declaring the first column as ImageIcon makes JTable draw it as an image rather than
            // as text.
            if (columnIndex == 0) return ImageIcon.class;
            return String.class;
        }
    }
}
