package com.cymelia.main;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader delle classi di un file JAR di plugin. Le classi del programma sono cercate prima
 * nel programma stesso, così un plugin usa le stesse TrenoMain, MenuInterface e Plugin.
 */
public class JarClassLoader extends URLClassLoader {

	/**
	 * @param file Percorso del file JAR.
	 */
	public JarClassLoader(String file) {
		// The parent is the program's own loader, which URLClassLoader asks first, so program
		// classes resolve to the same Class objects as in the program.
		super(new URL[] { toURL(file) }, JarClassLoader.class.getClassLoader());
	}

	private static URL toURL(String file) {
		try {
			return new File(file).toURI().toURL();
		} catch (MalformedURLException ex) {
			// A path that cannot become a URL is reported as an unchecked exception carrying the
			// path.
			throw new IllegalArgumentException(file, ex);
		}
	}

	/**
	 * Carica una classe, pubblico per MenuMain.
	 */
	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Only widens access; the loading order is the inherited one.
		return super.loadClass(name, resolve);
	}
}
