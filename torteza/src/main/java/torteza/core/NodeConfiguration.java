package torteza.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import torteza.core.events.NodeConfigurationEvent;
import torteza.core.listeners.NodeConfigurationListener;

/**
 * A configuration holds the properties of a node that may be configured from the outside.
 */
public class NodeConfiguration implements Serializable, Modifyable {

	// *****************************
	// *** CLASS IMPLEMENTATION
	// *****************************
	private static final long serialVersionUID = -5337578784236969422L;
	/**
	 * Insertion order is kept, so keys come back in the order they were first added; putting an
	 * existing key again keeps its position.
	 */
	private LinkedHashMap<String, Object> properties;
	private Hashtable<String, Object[]> choices;
	private Hashtable<String, Boolean> multiline;
	transient private boolean modified;
	transient private Vector<NodeConfigurationListener> listeners = new Vector<NodeConfigurationListener>();
		
	/**
	 * Creates an empty node configuration.
	 */
	public NodeConfiguration() {
		modified = false;
		properties = new LinkedHashMap<String, Object>();
		choices = new Hashtable<String, Object[]>();
		multiline = new Hashtable<String, Boolean>();
	}
	
	/**
	 * Restores the transient state after deserialization.
	 * 
	 * @throws ObjectStreamException
	 */
	private Object readResolve() throws ObjectStreamException {
		// Field initializers do not run on deserialization, so the transient listener list is
		// created here; owners must attach their listeners again.
		listeners = new Vector<NodeConfigurationListener>();
		modified = false;
		return this;
	}
	
	/**
	 * Adds a configuration change listener.
	 */
	public void addListener(NodeConfigurationListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes a configuration change listener.
	 */
	public void removeListener(NodeConfigurationListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns true if configuration was modified since last reset.
	 */
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * Resets modified flag so that isModified returns false until next modification.
	 */
	public void resetModified() {
		modified = false;
	}
	
	/**
	 * Returns the number of properties in this configuration.
	 */
	public int size() {
		return (properties.size());
	}	
	
	/**
	 * Returns a set representation of the key symbols.
	 */
	public Set<String> getKeys() {
		return properties.keySet();
	}
	
	/**
	 * Returns the value pointed to by `key'.
	 */
	public Object get(String key) {
		return properties.get(key);
	}
	
	/**
	 * Returns the class of the value pointed to by `key'.
	 */
	public Class getValueClass(String key) {
		Object value = properties.get(key);
		if (value == null) return null;
		return properties.get(key).getClass();
	}
	
	/**
	 * Returns the choice for key, i.e. the possible values. null if there are no choices for key.
	 */
	public Object[] getChoices(String key) {
		return choices.get(key);
	}
	
	/**
	 * Returns true if the value is a multiline string.
	 */
	public boolean isMultiLine(String key) {
		Boolean multiline = this.multiline.get(key);
		if (multiline == null)
			return false;
		return multiline;
	}
	
	/**
	 * Returns a string value from the configuration.
	 */
	public String getString(String key) {
		// The typed getters cast without checking: null for a missing key, ClassCastException if
		// the stored value has another type.
		return (String) properties.get(key);
	}
	
	/**
	 * Returns a number value from the configuration.
	 */
	public Number getNumber(String key) {
		return (Number) properties.get(key);
	}

	/**
	 * Returns a boolean value from the configuration.
	 */
	public Boolean getBoolean(String key) {
		return (Boolean) properties.get(key);
	}
	
	/**
	 * Returns true if the value behind key is equal to object.
	 */
	public boolean isValueEqual(String key, Object value) {
		// value must not be null.
		return (value.equals(properties.get(key)));
	}
	
	/**
	 * Sets a property in the configuration; if it is already present, it is modified, otherwise it is added.
	 */
	public void put(String key, Object value) {
		// Null keys or values are ignored without an event. Listeners are notified even when the
		// value is unchanged.
		if (key == null || value == null)
			return;
		properties.put(key, value);
		modified = true;
		// Vector's for-each iterator is fail-fast, so a listener that adds or removes listeners
		// here causes a ConcurrentModificationException.
		for (NodeConfigurationListener listener : listeners)
			listener.nodeConfigurationChanged(new NodeConfigurationEvent(this, key));
	}
	
	public void put(String key, Object value, boolean multiline) {
		if (key == null || value == null)
			return;
		properties.put(key, value);
		// The multiline flag stays in force after later puts of the same key without it.
		this.multiline.put(key, multiline);
		modified = true;
		for (NodeConfigurationListener listener : listeners)
			listener.nodeConfigurationChanged(new NodeConfigurationEvent(this, key));
	}
	
	/**
	 * Sets a property in the configuration; if it is already present, it is modified, otherwise it is added.
	 */
	public void put(String key, int value, Object[] choices) {
		if (key == null || choices == null || value < 0 || value >= choices.length) 
			return;
		// The index is stored, not the choice: choices {"a", "b", "c"} with value 2 stores Integer
		// 2. Indices outside 0..length-1 are ignored.
		properties.put(key, value);
		this.choices.put(key, choices);
		modified = true;
		for (NodeConfigurationListener listener : listeners)
			listener.nodeConfigurationChanged(new NodeConfigurationEvent(this, key));
	}
}
