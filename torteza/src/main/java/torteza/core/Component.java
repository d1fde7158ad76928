/*
 * Acts as a node built from an inner network of other nodes, so a whole sub-network can be placed
 * and run as one node. It listens to the inner network and to every inner node and keeps its own
 * pins in step with them. Pins of added nodes are exposed. Inner endpoints of a new connection are
 * withdrawn, and they return when that connection goes. Call init, execute and shutdown in that
 * order: init preruns every inner node and opens their pins, execute runs one thread per inner
 * node until all end, and shutdown postruns the nodes.
 */
package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.events.ComponentEvent;
import torteza.core.events.NetworkEvent;
import torteza.core.events.NodeEvent;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.listeners.ComponentListener;
import torteza.core.listeners.NetworkListener;
import torteza.core.listeners.NodeListener;

public class Component extends Node implements NetworkListener, NodeListener, Serializable {

    private static final long serialVersionUID = -5977504263958106558L;
    
    /**
     * Created in the constructor and serialized with the component; changes to its nodes and
     * connections reach this component's own pins through the listener methods below.
     */
    protected Network innerNetwork;
    
    private Object userData;
    
    private transient boolean modified;
    /**
     * Filled by execute; each thread is dropped once it is found no longer alive, so the list is
     * empty when execute returns normally.
     */
    private transient Vector<Thread> threads;
    
    private transient Logger logger = Logger.getLogger("torteza.core.component");
    /**
     * Transient, so it is null after deserialization until readResolve builds a new empty list;
     * listeners registered before saving are not restored.
     */
    private transient Vector<ComponentListener> listeners;
    
    public Component() {
        this.logger.setLevel(Level.ALL);
        this.listeners = new Vector<ComponentListener>();
        this.modified = false;
        this.threads = new Vector<Thread>();
        this.innerNetwork = new Network();
        this.userData = null;
        
        // Listen to the inner network
        this.innerNetwork.addNetworkListener(this);
    }
    
    /**
     * Deserialization does not run the constructor, so the transient logger, listener list and
     * thread list are rebuilt here. The superclass's readResolve runs first, but its result is
     * ignored and this object is returned. Registration on the inner network and on each inner
     * node is redone so pin mirroring works for a loaded component as for a new one.
     */
    protected Object readResolve() throws ObjectStreamException {
        super.readResolve();
        this.logger = Logger.getLogger("torteza.core.component");
        this.logger.setLevel(Level.ALL);
        this.listeners = new Vector<ComponentListener>();
        this.modified = false;
        this.threads = new Vector<Thread>();
        
        // Listen to the inner network
        this.innerNetwork.addNetworkListener(this);
        
        // Listen to all of our inner nodes
        Enumeration<Node> e = this.innerNetwork.enumerateNodes();
        while (e.hasMoreElements()) {
            Node node = e.nextElement();
            node.addNodeListener(this);
        }
        
        return this;
    }

    public void addComponentListener(ComponentListener listener) {
        this.listeners.add(listener);
    }

    public void removeComponentListener(ComponentListener listener) {
        this.listeners.remove(listener);
    }
    
    public boolean isModified() {
        // The non-short-circuit | evaluates all three checks; the result is true if the component,
        // its inner network or the node part changed.
        return this.modified | this.innerNetwork.isModified()
                | super.isModified();
    }

    public void resetModified() {
        this.modified = false;
        this.innerNetwork.resetModified();
        super.resetModified();
    }
    
    public void setUserData(Object userData) {
        this.userData = userData;
    }
    
    public Object getUserData() {
        return this.userData;
    }

    public Network getInnerNetwork() {
        return this.innerNetwork;
    }

    public Enumeration enumerateThreads() {
        return this.threads.elements();
    }
    
    public int getThreadCount() {
        return this.threads.size();
    }
    
    /**
     * Fires componentStarting before any node work. If a node's prerun returns false,
     * componentStopped fires and a NodeInitException with that node's exception message is thrown.
     * Later nodes are not preran and no pins are opened, because pins are opened only after every
     * prerun succeeded.
     */
    public void init() throws NodeInitException {
        this.logger.info("Component " + getName() + " starting.");
        Enumeration<ComponentListener> ee = this.listeners.elements();
        while (ee.hasMoreElements()) {
            ee.nextElement().componentStarting(new ComponentEvent(this));
        }
        
        // Prerun the network
        Enumeration<Node> e = this.innerNetwork.enumerateNodes();
        while (e.hasMoreElements()) {
            Node node = e.nextElement();
            if (!node.prerun()) {
                this.logger.info("Component " + getName() + " stopped.");
                ee = this.listeners.elements();
                while (ee.hasMoreElements()) {
                    ee.nextElement().componentStopped(new ComponentEvent(this));
                }
                throw new NodeInitException(node.getException().getMessage());
            }
        }
        
        // Open the pins
        Enumeration<Node> e1 = this.innerNetwork.enumerateNodes();
        while (e1.hasMoreElements()) {
            Node node = e1.nextElement();
            node.openPins();
        }
    }
    
    public void execute() throws NodeRuntimeException {
        
        // Create the threads
        Enumeration<Node> e = this.innerNetwork.enumerateNodes();
        while (e.hasMoreElements()) {
            Node node = e.nextElement();
            // Each inner node runs in its own thread named after the node; componentThreadStarted
            // fires per thread, and componentStarted fires only after all have been started.
            Thread thread = new Thread(node, node.getName());
            thread.start();
            this.threads.add(thread);
            this.logger.fine("Thread " + thread.getName() + " started.");
            Enumeration<ComponentListener> ee = this.listeners.elements();
            while (ee.hasMoreElements()) {
                ee.nextElement().componentThreadStarted(new ComponentEvent(this, thread));
            }
        }

        this.logger.info("Component " + getName() + " started.");
        Enumeration<ComponentListener> ee = this.listeners.elements();
        while (ee.hasMoreElements()) {
            ee.nextElement().componentStarted(new ComponentEvent(this));
        }
        
        // Wait until all threads are done
        while (this.threads.size() > 0) {
            
            // Go through each thread and join
            Vector<Thread> removeList = new Vector<Thread>();
            // Each pass joins every remaining thread for at most 100 ms, so with three threads
            // still running one pass can take about 300 ms before finished ones are removed.
            Enumeration<Thread> e1 = this.threads.elements();
            while (e1.hasMoreElements()) {
                Thread thread = e1.nextElement();
                
                // Join with thread
                try {
                    thread.join(100);
                } catch(InterruptedException ex) {
                    // join clears the interrupt status when it throws, so it is set again here for
                    // the check below to see.
                    Thread.currentThread().interrupt();
                }
                // Once the calling thread is interrupted its flag stays set, so every remaining
                // thread is interrupted on this and each later pass, and join then throws at once
                // instead of waiting.
                if (Thread.currentThread().isInterrupted()) {
                    this.logger.fine("Interrupting Thread "
                            + thread.getName() + ".");
                    thread.interrupt();
                }
                if (!thread.isAlive()) {
                    removeList.add(thread);
                }
            }
            
            // Remove all stopped threads
            Enumeration<Thread> e2 = removeList.elements();
            // Removal happens after the pass, not during it, so taking threads out of the vector
            // cannot shift elements under the open enumeration and skip one.
            while (e2.hasMoreElements()) {
                Thread thread = e2.nextElement();
                this.threads.remove(thread);
                this.logger.fine("Thread " + thread.getName() + " stopped.");
                Enumeration<ComponentListener> ee1 = this.listeners.elements();
                while (ee1.hasMoreElements()) {
                    ee1.nextElement().componentThreadStopped(new ComponentEvent(this, thread));
                }
            }
        }

        this.logger.info("Component " + getName() + " stopped.");
        ee = this.listeners.elements();
        while (ee.hasMoreElements()) {
            ee.nextElement().componentStopped(new ComponentEvent(this));
        }
    }
    
    /**
     * Postruns inner nodes in network order and stops at the first whose postrun returns false,
     * throwing NodeShutdownException with that node's exception message; nodes after it are not
     * postrun.
     */
    public void shutdown() throws NodeShutdownException {
        Enumeration<Node> e = this.innerNetwork.enumerateNodes();
        while (e.hasMoreElements()) {
            Node node = e.nextElement();
            if (!node.postrun()) {
                throw new NodeShutdownException(node.getException().getMessage());
            }
        }
    }
    
    // NetworkListener implementation
    
    public void networkAddedNode(NetworkEvent e) {
        
        // Listen to added node
        Node node = e.getNode();
        // Registering here lets later pin changes on the node reach nodeAddedPin and
        // nodeRemovedPin; every current pin of the node is then exposed, whether connected or not.
        node.addNodeListener(this);
        
        // Add all pins of the node
        Enumeration<Pin> ee = node.enumeratePins();
        while (ee.hasMoreElements()) {
            Pin pin = ee.nextElement();
            addPin(pin);
        }
    }

    public void networkRemovedNode(NetworkEvent e) {
        
        // Do not listen to removed node anymore
        Node node = e.getNode();
        node.removeNodeListener(this);

        // Remove all pins
        Enumeration<Pin> ee = node.enumeratePins();
        while (ee.hasMoreElements()) {
            Pin pin = ee.nextElement();
            removePin(pin);
        }
    }

    public void networkAddedConnection(NetworkEvent e) {
        
        // Remove all internal connected pins
        Connection connection = e.getConnection();
        // Only endpoints whose node is in the inner network are withdrawn; for a connection from
        // an inner pin to a pin outside, only the inner pin is removed.
        if (this.innerNetwork.containsNode(
                connection.getOutputPin().getNode(), true)) {
            removePin(connection.getOutputPin());
        }
        if (this.innerNetwork.containsNode(
                connection.getInputPin().getNode(), true)) {
            removePin(connection.getInputPin());
        }
    }

    public void networkRemovedConnection(NetworkEvent e) {
        
        // Add all internal pins that are no longer connected
        Connection connection = e.getConnection();
        if (this.innerNetwork.containsNode(
                connection.getOutputPin().getNode(), true)) {
            addPin(connection.getOutputPin());
        }
        if (this.innerNetwork.containsNode(
                connection.getInputPin().getNode(), true)) {
            addPin(connection.getInputPin());
        }
    }
    
    // NodeListener implementation

    public void nodeRenamed(NodeEvent e) {
        // NOP
    }

    public void nodeDescriptionChanged(NodeEvent e) {
        // NOP
    }

    public void nodeAddedPin(NodeEvent e) {
        
        // Add unconnected pins
        Pin pin = e.getPin();
        // Unlike networkAddedNode, a pin added to an existing node is exposed only if it is not
        // already connected.
        if (!pin.isConnected()) {
            addPin(pin);
        }
    }

    public void nodeRemovedPin(NodeEvent e) {
        
        // Remove pins
        Pin pin = e.getPin();
        removePin(pin);
    }

    public void nodeStarted(NodeEvent e) {
        // NOP
    }
    
    public void nodeStopped(NodeEvent e) {
        // NOP
    }

    public void nodeException(NodeEvent e) {
        // NOP
    }

    public void nodeExceptionCleared(NodeEvent e) {
        // NOP
    }
}
