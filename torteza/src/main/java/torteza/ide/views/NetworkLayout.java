package torteza.ide.views;

import java.awt.Point;
import java.io.Serializable;
import java.util.Hashtable;

import torteza.core.Node;

/** Internal structure for defining the layout of nodes within a network.
  *
  */
class NetworkLayout
    implements Serializable
{

    /**
     * Serializing this layout serializes nodeLocations, so every Node key must itself be
     * serializable.
     */
    private static final long serialVersionUID = 4277733035943875930L;

    /** A point on the screen where each node of the network should be
      * displayed
      */
    Hashtable<Node, Point> nodeLocations = new Hashtable<Node, Point>();

}
