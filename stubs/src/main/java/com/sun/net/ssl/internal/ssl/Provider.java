package com.sun.net.ssl.internal.ssl;

/**
 * STAND-IN for the old SSL provider class that Java 17 no longer ships. It registers under a
 * name of its own with no services, so the JDK's own SSL provider goes on doing the work.
 */
public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE-Compat", "1.0", "Stand-in; the JDK's SSL provider does the work");
	}
}
