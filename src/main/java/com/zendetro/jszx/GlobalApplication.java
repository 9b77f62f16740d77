/*
 * Gives every activity one shared, plain map of resource ids, reached by casting the application
 * object to this type.
 */
package com.zendetro.jszx;

import android.app.Application;

import java.util.HashMap;

/**
 * The application. The launchers fill resourceMap with the resource ids that the scanner and
 * web page screens read by key; it stays null until a launcher has run.
 */
public class GlobalApplication extends Application {
	public HashMap<String, Integer> resourceMap;
}
