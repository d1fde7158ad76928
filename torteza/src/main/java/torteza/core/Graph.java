/*
 * Holds one named network of nodes and runs it in full as a Runnable. Every node is preran, their
 * pins are opened, and each node gets its own thread. The calling thread then polls until all
 * threads have ended, and every node is postrun. Listeners hear of starting, each thread start and
 * stop, start, stop and renaming. The modified flag, thread list and listener list are transient
 * and rebuilt by readResolve; name, network and user data are serialized, and the name also serves
 * as the save name.
 */
package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.events.GraphEvent;
import torteza.core.listeners.GraphListener;

public class Graph implements Runnable, Serializable, Modifyable, Saveable {
	
    private static final long serialVersionUID = 6305908650541612555L;
    
    private String name;
    private Network network;
    
    private Object userData;
    
    private transient boolean modified;
    private transient Vector<Thread> threads;
    
    private transient Logger logger = Logger.getLogger("torteza.core.graph");
    private transient Vector<GraphListener> listeners;
    
    public Graph(String name) {
        this.logger.setLevel(Level.ALL);
        this.listeners = new Vector<GraphListener>();
        this.modified = false;
        this.threads = new Vector<Thread>();
        this.name = name;
        this.network = new Network();
    }
    
    /**
     * Leaves the name null; setName ignores null, so it stays null until a non-empty name is set.
     */
    public Graph() {
        this(null);
    }    
    
    /**
     * Deserialization skips the constructor, so the transient logger, listener list and thread
     * list are rebuilt here, and the graph counts as unmodified apart from its network.
     */
    private Object readResolve() throws ObjectStreamException {
        this.logger = Logger.getLogger("torteza.core.graph");
        this.logger.setLevel(Level.ALL);
        this.listeners = new Vector<GraphListener>();
        this.modified = false;
        this.threads = new Vector<Thread>();
        return this;
    }
    
    public void addGraphListener(GraphListener listener) {
        this.listeners.add(listener);
    }

    public void removeGraphListener(GraphListener listener) {
        this.listeners.remove(listener);
    }
    
    public boolean isModified() {
        // The non-short-circuit | evaluates both parts; the result is true if either changed.
        return this.modified | this.network.isModified();
    }
    
    public void resetModified() {
        this.modified = false;
        this.network.resetModified();
    }
    
    public void setUserData(Object userData) {
        this.userData = userData;
    }
    
    public Object getUserData() {
        return this.userData;
    }
    
	public void setName(String name) {
	    // Null, empty or unchanged names are ignored with no event; only a real rename marks the
	    // graph modified and fires graphRenamed.
	    if (name == null || name.equals("") || name.equals(this.name)) {
			return;
		}
		this.name = name;
		this.modified = true;
        this.logger.info("Graph renamed to " + name + ".");
        Enumeration<GraphListener> e = this.listeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().graphRenamed(new GraphEvent(this));
        }
	}

	public String getName() {
		return this.name;
	}

	public Network getNetwork() {
		return this.network;
	}

    public Enumeration enumerateThreads() {
        return this.threads.elements();
    }
    
    public int getThreadCount() {
        return this.threads.size();
    }
    
	public void run() {
		
        this.logger.info("Graph " + name + " starting.");
        Enumeration<GraphListener> e = this.listeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().graphStarting(new GraphEvent(this));
        }
        
        // Prerun the network
        Enumeration<Node> e1 = this.network.enumerateNodes();
        while (e1.hasMoreElements()) {
            Node node = e1.nextElement();
            // A failed prerun fires graphStopped and returns without opening pins, starting
            // threads or postrunning, and no exception reaches the caller.
            if (!node.prerun()) {
                this.logger.info("Graph " + name + " stopped.");
                e = this.listeners.elements();
                while (e.hasMoreElements()) {
                    e.nextElement().graphStopped(new GraphEvent(this));
                }
                return;
            }
        }
        
        // Open the pins
        Enumeration<Node> e2 = this.network.enumerateNodes();
        while (e2.hasMoreElements()) {
            Node node = e2.nextElement();
            node.openPins();
        }
        
        // Create the threads
        Enumeration<Node> e3 = this.network.enumerateNodes();
        while (e3.hasMoreElements()) {
            Node node = e3.nextElement();
            // Each node runs in a thread named after it; graphThreadStarted fires right after each
            // start, and graphStarted fires only once all have started.
            Thread thread = new Thread(node, node.getName());
            thread.start();
            this.threads.add(thread);
            this.logger.fine("Thread " + thread.getName() + " started.");
            Enumeration<GraphListener> ee = this.listeners.elements();
            while (ee.hasMoreElements()) {
                ee.nextElement().graphThreadStarted(new GraphEvent(this, thread));
            }
        }

        this.logger.info("Graph " + name + " started.");
        Enumeration<GraphListener> e4 = this.listeners.elements();
        while (e4.hasMoreElements()) {
            e4.nextElement().graphStarted(new GraphEvent(this));
        }
        
        // Wait until all threads are done
        while (this.threads.size() > 0) {
            
            // Go through each thread and join
            Vector<Thread> removeList = new Vector<Thread>();
            // Each pass joins every remaining thread for up to 100 ms, so with four threads still
            // running one pass can last about 400 ms.
            Enumeration<Thread> e5 = this.threads.elements();
            while (e5.hasMoreElements()) {
                Thread thread = e5.nextElement();
                
                // Join with thread
                try {
                    thread.join(100);
                } catch(InterruptedException ex) {
                    // join clears the interrupt status when it throws, so it is restored; from
                    // then on every remaining node thread is interrupted on each pass and join
                    // throws at once, until all node threads end.
                    Thread.currentThread().interrupt();
                }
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
            Enumeration<Thread> e6 = removeList.elements();
            // Finished threads are removed after the pass so the enumeration over the list is not
            // disturbed; each removal fires graphThreadStopped.
            while (e6.hasMoreElements()) {
                Thread thread = e6.nextElement();
                this.threads.remove(thread);
                this.logger.fine("Thread " + thread.getName() + " stopped.");
                Enumeration<GraphListener> ee = this.listeners.elements();
                while (ee.hasMoreElements()) {
                    ee.nextElement().graphThreadStopped(new GraphEvent(this, thread));
                }
            }
        }
        
        // Postrun the network
        Enumeration<Node> e5 = this.network.enumerateNodes();
        while (e5.hasMoreElements()) {
            Node node = e5.nextElement();
            // The result of postrun is ignored, so every node is postrun even if one reports
            // failure.
            node.postrun();
        }
        
        this.logger.info("Graph " + name + " stopped.");
        Enumeration<GraphListener> e6 = this.listeners.elements();
        while (e6.hasMoreElements()) {
            e6.nextElement().graphStopped(new GraphEvent(this));
        }
        
        // System.gc only asks the JVM to collect garbage and may do nothing.
        System.gc();
	}
	
	public String toString() {
		return "Graph " + this.name;
	}
	
	/**
	 * Returns the graph name, which is null for a graph made with the no-argument constructor and
	 * never renamed.
	 */
	public String getSaveName() {
		return this.name;
	}
}
