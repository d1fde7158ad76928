/*
 * Holds a graph window's bounds, kept in the graph's user data.
 */
package torteza.ide.views;

import java.awt.Rectangle;
import java.io.Serializable;

class GraphViewFrameLayout
    implements Serializable
{
    private static final long serialVersionUID = -4436196341874996543L;

    Rectangle bounds;
}
