package torteza.ide.views;

import java.awt.Rectangle;
import java.io.Serializable;

//
// A class implementing the layout of a component
// view.  Intented for serialization and persistence.
//

class ComponentViewFrameLayout
    implements Serializable
{
    /**
     * Keep this value so that layouts serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 7877039082521032709L;

    // The bounds of the screen element.
    Rectangle bounds;
}

// End of file.
