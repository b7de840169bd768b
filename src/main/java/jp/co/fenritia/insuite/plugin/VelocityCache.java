/*
 * Caches parsed Velocity template trees by absolute filename in one shared instance, handing a
 * tree back only while the file on disk is no newer than when it was stored.
 */
package jp.co.fenritia.insuite.plugin;

import java.io.File;
import java.util.HashMap;

import org.apache.velocity.runtime.parser.node.SimpleNode;

public class VelocityCache {

	private static VelocityCache theInstance = null;

	private HashMap<String,Long> ludMap = new HashMap<String, Long>();
	private HashMap<String,SimpleNode> parsedMap = new HashMap<String, SimpleNode>();

	protected static SimpleNode findTemplate(String absFilename){
		return theInstance._findTemplate(absFilename);
	}

	/**
	 * Returns null if the name was never stored, the file is gone, or it changed after caching;
	 * e.g. stored at time 1000, file now at 2000 gives null.
	 */
	private synchronized SimpleNode _findTemplate(String absFilename){
		SimpleNode parsed = null;
		Long lud = ludMap.get(absFilename);
		if ( lud != null ) {
			File f = new File(absFilename);
			if ( f.exists() && lud>= f.lastModified()){
				parsed = parsedMap.get(absFilename);
			}
		}
		return parsed;
	}

	protected static void putTemplate(String absFilename, SimpleNode parsed){
		theInstance._putTemplate(absFilename, parsed);
	}

	private synchronized void _putTemplate(String absFilename, SimpleNode parsed){
		ludMap.put(absFilename, new File(absFilename).lastModified());
		parsedMap.put(absFilename, parsed);
	}

	/**
	 * Must run before findTemplate or putTemplate, which go through theInstance; calling it again
	 * drops every cached entry.
	 */
	public static void init(){
		theInstance = new VelocityCache();
	}

}
