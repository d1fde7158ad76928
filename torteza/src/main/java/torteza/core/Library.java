/*
 * Keeps a named collection of node templates with an optional owning plugin. Adding or removing a
 * template links or unlinks the template's library back-reference, but only for NodeClass or Node,
 * then logs and tells every registered LibraryListener. Adding a template already present, or
 * removing one that is absent, throws LibraryException and changes nothing.
 */
package torteza.core;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import torteza.core.events.LibraryEvent;
import torteza.core.exceptions.LibraryException;
import torteza.core.listeners.LibraryListener;

/**
 * Package-visible so that same-package code can attach the owning plugin; null means no plugin.
 */
public class Library { Plugin plugin;

  public Library(String name, String description, URL iconUrl,
      boolean quick) {
    // Level ALL lets records of every level pass this logger, though handlers may still filter
    // them.
    this.logger.setLevel(Level.ALL);

    this.listeners = new Vector<LibraryListener>();

    this.name = name;
    this.description = description;
    this.iconUrl = iconUrl;
    this.quick = quick;

    this.nodeTemplates = new Vector<NodeTemplate>();
  }

  private String name;

  private String description;

  private URL iconUrl;

  private boolean quick;

  private Vector<NodeTemplate> nodeTemplates;

  private transient Logger logger = Logger.getLogger("torteza.core.library");

  private transient Vector<LibraryListener> listeners;

  public void addLibraryListener(LibraryListener listener) {
    this.listeners.add(listener);
  }

  public void removeLibraryListener(LibraryListener listener) {
    this.listeners.remove(listener);
  }

  public Plugin getPlugin() {
    return this.plugin;
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public URL getIconUrl() {
    return this.iconUrl;
  }

  public boolean isQuick() {
    return this.quick;
  }

  /**
   * Always false, whatever the library holds.
   */
  public boolean isWriteable() {
    return false;
  }

  public String getHelpId() {
    // Without a plugin the help id is the bare name; with plugin "Core" and library "Math" it is
    // "Core - Math".
    if (this.plugin == null) return getName();

    return this.plugin.getName() + " - " + this.name;
  }

  public void addNodeTemplate(NodeTemplate nodeTemplate) throws LibraryException {
    // The duplicate test uses contains, so it goes by equals rather than identity.
    if (this.nodeTemplates.contains(nodeTemplate)) throw new LibraryException("This node is already in the library.");

    this.nodeTemplates.add(nodeTemplate);

    // Only NodeClass and Node get a back-reference; any other NodeTemplate is listed but not
    // linked.
    if (nodeTemplate instanceof NodeClass) {
      ((NodeClass)nodeTemplate).library = this;
    } else if (nodeTemplate instanceof Node) {
      ((Node)nodeTemplate).library = this;
    }

    this.logger.fine("Node template " + nodeTemplate.getTemplateName() + " added to library.");

    // Listeners run after the list and back-reference are updated, so they see the new state.
    for (Enumeration<LibraryListener> e = this.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().libraryAddedNodeTemplate(new LibraryEvent(this, nodeTemplate));
    }
  }

  public void removeNodeTemplate(NodeTemplate nodeTemplate) throws LibraryException {
    if (!this.nodeTemplates.contains(nodeTemplate)) throw new LibraryException("This node is not in the library.");

    this.nodeTemplates.remove(nodeTemplate);

    if (nodeTemplate instanceof NodeClass) {
      ((NodeClass)nodeTemplate).library = null;
    } else if (nodeTemplate instanceof Node) {
      ((Node)nodeTemplate).library = null;
    }

    this.logger.fine("Node template " + nodeTemplate.getTemplateName() + " removed from library.");

    for (Enumeration<LibraryListener> e = this.listeners.elements(); e.hasMoreElements(); ) {
      e.nextElement().libraryRemovedNodeTemplate(new LibraryEvent(this, nodeTemplate));
    }
  }

  public int getNodeTemplateCount() {
    return this.nodeTemplates.size();
  }

  public Enumeration<NodeTemplate> enumerateNodeTemplates() {
    // The enumeration is over the live vector, so later additions or removals show through it.
    return this.nodeTemplates.elements();
  }
}
