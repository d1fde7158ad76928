/*
 * Holds a graph of nodes and the connections between their pins, and tells NetworkListeners about
 * each addition and removal. The static addConnection checks both pins and nodes, then picks the
 * network that holds both nodes, including nodes nested in component inner networks. It records
 * the connection there and points both pins at it. removeConnection undoes that wiring and closes
 * the connection. isModified combines this network's flag with every node's, and readResolve
 * rebuilds the transient state and back-references after deserialization.
 */
package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.events.NetworkEvent;
import torteza.core.listeners.NetworkListener;

public class Network implements Serializable, Modifyable { private static final long serialVersionUID = -3183419941326167044L;

  public Network() {
    this.logger.setLevel(Level.ALL);

    this.listeners = new Vector<NetworkListener>();
    this.modified = false;

    this.nodes = new Vector<Node>();
    this.connections = new Vector<Connection>();
  }

  private Vector<Node> nodes;

  private Vector<Connection> connections;

  private Object userData;

  private transient Logger logger = Logger.getLogger("torteza.core.network");

  private transient Vector<NetworkListener> listeners;

  /**
   * Transient, so a deserialized network starts unmodified.
   */
  private transient boolean modified;

  private Object readResolve() throws ObjectStreamException {
    // Logger, listeners and flag are transient, so they are rebuilt here; listeners registered
    // before serialization are not restored.
    this.logger = Logger.getLogger("torteza.core.network");
    this.logger.setLevel(Level.ALL);

    this.listeners = new Vector<NetworkListener>();
    this.modified = false;

    // Node, connection and pin back-references are reset so that each points into this
    // deserialized graph.
    for (Node node : this.nodes) {
      node.network = this;
    }

    for (Connection connection : this.connections) {
      connection.network = this;
      connection.getOutputPin().connection = connection;
      connection.getInputPin().connection = connection;
    }

    return this;
  }

  public void addNetworkListener(NetworkListener listener) {
    this.listeners.add(listener);
  }

  public void removeNetworkListener(NetworkListener listener) {
    this.listeners.remove(listener);
  }

  public boolean isModified() {
    // The network's own flag is ORed with every node's: an unchanged network with one modified
    // node reports true.
    boolean modified = this.modified;

    for (Enumeration<Node> e = this.nodes.elements(); e.hasMoreElements(); ) {
      Node node = e.nextElement();

      modified |= node.isModified();
    }

    return modified;
  }

  public void resetModified() {
    this.modified = false;

    for (Enumeration<Node> e = this.nodes.elements(); e.hasMoreElements(); ) {
      Node node = e.nextElement();

      // Clears every node too, so isModified is false right after this call.
      node.resetModified();
    }
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  public Object getUserData() {
    return this.userData;
  }

  public void addNode(Node node) {
    if (node == null) throw new NullPointerException();

    this.nodes.add(node);
    this.modified = true;

    // The back-reference is set before listeners run, so they see the node as part of this
    // network.
    node.network = this;

    this.logger.fine("Node " + node.getName() + " added to network.");

    for (Enumeration<NetworkListener> e = this.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().networkAddedNode(new NetworkEvent(this, node));
    }
  }

  public void removeNode(Node node) {
    if (node == null) throw new NullPointerException();

    // Pins are disconnected before the node leaves the list and before listeners hear of the
    // removal.
    node.disconnectPins();

    this.nodes.remove(node);
    this.modified = true;

    this.logger.fine("Node " + node.getName() + " removed from network.");

    for (Enumeration<NetworkListener> e = this.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().networkRemovedNode(new NetworkEvent(this, node));
    }
  }

  /**
   * Preconditions: neither pin may be connected yet, both pins must belong to distinct nodes, and
   * both nodes must be in a network. Otherwise IllegalArgumentException is thrown.
   */
  public static void addConnection(Connection connection) {
    if (connection == null) throw new NullPointerException();

    OutputPin outputPin = connection.getOutputPin();
    InputPin inputPin = connection.getInputPin();

    if (outputPin.isConnected()) throw new IllegalArgumentException();

    if (inputPin.isConnected()) throw new IllegalArgumentException();

    Node outputNode;
    Node inputNode;

    if ((outputNode = outputPin.getNode()) == null || (inputNode = inputPin.getNode()) == null)
    {
      throw new IllegalArgumentException(); }
    Network outputNetwork;
    Network inputNetwork;
    if (outputNode == inputNode) throw new IllegalArgumentException();

    if ((outputNetwork = outputNode.getNetwork()) == null || (inputNetwork = inputNode.getNetwork()) == null)
    {
      throw new IllegalArgumentException(); }
    // the connection belongs to the network that contains both nodes, possibly inside a component
    Network network;
    // If output node N1 is in network A and input node N2 sits inside a component in A, then
    // A.containsNode(N2, true) is true and A owns the connection.
    if (outputNetwork == inputNetwork) {
      network = outputNetwork;
    }
    else if (outputNetwork.containsNode(inputNode, true)) {
      network = outputNetwork;
    } else if (inputNetwork.containsNode(outputNode, true)) {
      network = inputNetwork;
    } else {
      // When neither network contains the other's node, the call returns silently and nothing is
      // recorded or wired.
      return;
    }
    network.connections.add(connection);
    network.modified = true;

    connection.network = network;

    // Both pins point at the connection only once it is stored in its network.
    outputPin.connection = connection;
    inputPin.connection = connection;

    network.logger.fine("Connection " + connection.toString() + " added to network.");

    for (Enumeration<NetworkListener> e = network.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().networkAddedConnection(new NetworkEvent(network, connection));
    }
  }

  public static void removeConnection(Connection connection) {
    if (connection == null) throw new NullPointerException();

    // The connection's own network is used, so the connection must have been added through
    // addConnection.
    Network network = connection.getNetwork();

    network.connections.remove(connection);
    network.modified = true;

    connection.getOutputPin().connection = null;
    connection.getInputPin().connection = null;

    // Pins are detached before the connection is closed, and listeners are told last.
    connection.close();

    network.logger.fine("Connection " + connection.toString() + " removed from network.");

    for (Enumeration<NetworkListener> e = network.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().networkRemovedConnection(new NetworkEvent(network, connection));
    }
  }

  public boolean containsNode(Node searchNode, boolean recursive) {
    // The non-recursive form checks only this network's direct nodes.
    if (!recursive) return this.nodes.contains(searchNode);

    if (this.nodes.contains(searchNode)) return true;

    for (Node node : this.nodes) {
      // Searches depth-first through every component's inner network, at any nesting depth; a
      // component with no inner network is skipped.
      if (node.isComponent()) {
        Component component = (Component)node;

        if (component.getInnerNetwork() != null &&
          component.getInnerNetwork().containsNode(searchNode, true)) return true;

      }
    }

    return false;
  }

  public boolean containsNode(Node searchNode) {
    // Defaults to the direct, non-recursive check.
    return containsNode(searchNode, false);
  }

  public Enumeration<Node> enumerateNodes() {
    return this.nodes.elements();
  }

  public int getNodeCount() {
    return this.nodes.size();
  }

  public boolean containsConnection(Connection connection) {
    return this.connections.contains(connection);
  }

  public Enumeration<Connection> enumerateConnections() {
    return this.connections.elements();
  }

  public int getConnectionCount() {
    return this.connections.size();
  }

  @Override
  public String toString() {
    // A network with three nodes gives "Network (3 Nodes)"; connections are not counted.
    return "Network (" + getNodeCount() + " Nodes)";
  }
}
