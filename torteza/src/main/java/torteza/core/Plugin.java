package torteza.core;

/**
 * A plug-in: a named, versioned set of libraries and converters with a class loader of its own.
 */
public class Plugin {

	private String name;
	private Double version;
	ClassLoader classLoader = null;

	public Plugin(String name, Double version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return this.name;
	}

	public Double getVersion() {
		return this.version;
	}

	/**
	 * Returns the plug-in's own class loader, or null for a plug-in built into the program.
	 */
	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	public void addLibrary(Library library) {
		library.plugin = this;
	}
}
