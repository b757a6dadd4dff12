package org.apache.tuscany.sca.implementation.resource.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the SCA resource implementation's GET invoker, under the class name that
 * ServletContextInvocationHandler looks for: resolves a path to a file under its location.
 */
public class GetResourceInvoker {
	private final File location;

	public GetResourceInvoker(File location) {
		this.location = location;
	}

	public URL getResource(String path) throws MalformedURLException {
		File file = new File(location, path);
		return file.isFile() ? file.toURI().toURL() : null;
	}
}
