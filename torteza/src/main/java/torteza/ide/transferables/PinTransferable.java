/*
 * Carries one Pin for clipboard or drag-and-drop transfer, either as a JVM-local object reference
 * to the Pin or as the pin's name string. Each method rebuilds the object flavor from its MIME
 * string. If Pin's class cannot be resolved, getTransferData rejects every flavor, while the
 * flavor list and support check fall back to strings alone.
 */
package torteza.ide.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import torteza.core.Pin;
import torteza.ide.views.PinView;

//
// Transferable for Pins and PinViews.
//

public class PinTransferable implements Transferable
{
    private Pin pin;

    public PinTransferable(PinView pinView)
    {
        // The pin is read once here; the view itself is not kept.
        pin = pinView.getPin();
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        DataFlavor pinFlavor;
        try {
            pinFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    Pin.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            // Unlike the other two methods, failure here rejects the string flavor too.
            throw new UnsupportedFlavorException(flavor);
        }

        // A flavor built elsewhere from the same MIME string compares equal here and receives the
        // pin object.
        if (flavor.equals(pinFlavor))
            return pin;
        else if (flavor.equals(DataFlavor.stringFlavor))
            return pin.getName();
        else
            throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor pinFlavor;
        try {
            pinFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    Pin.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            return new DataFlavor[] {
                DataFlavor.stringFlavor,
            };
        }

        return new DataFlavor[] {
            pinFlavor,
            DataFlavor.stringFlavor,
        };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        DataFlavor pinFlavor;
        try {
            pinFlavor =
                new DataFlavor(
                    "application/x-java-jvm-local-objectref;class=" +
                    Pin.class.getCanonicalName());
        }
        catch (ClassNotFoundException ex)
        {
            // Stays consistent with getTransferDataFlavors, which then lists only the string
            // flavor.
            return flavor.equals(DataFlavor.stringFlavor);
        }

        // Supported by this transferable.
        if (flavor.equals(pinFlavor) ||
            flavor.equals(DataFlavor.stringFlavor)) {
            return true;
        }

        // Not.
        return false;
    }
}

// End of file.
