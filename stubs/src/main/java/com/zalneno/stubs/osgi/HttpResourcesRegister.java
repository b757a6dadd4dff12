package com.zalneno.stubs.osgi;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for an OSGi http resource registration, as held in the context attribute
 * org.osgi.httpResourcesMap: a name (the base path inside the bundle) and the bundle's entries,
 * here the files under a folder.
 */
public class HttpResourcesRegister {
	private final String name;
	private final File bundleRoot;

	public HttpResourcesRegister(String name, File bundleRoot) {
		this.name = name;
		this.bundleRoot = bundleRoot;
	}

	public String getName() {
		return name;
	}

	public URL getEntry(String path) throws MalformedURLException {
		File file = new File(bundleRoot, path);
		return file.isFile() ? file.toURI().toURL() : null;
	}
}
