/*
 * Reads command-line words into mode flags and builds a URLClassLoader from two jars and every jar
 * in runtime/lib under the coldfusion.home system property. It then loads the launcher class by
 * name through that loader, passes it the home directory, and reflectively calls the one operation
 * the flags select. main must run parseArgs before init, because init only reads the flags. For
 * start and restart, unless -console was given, it also sets up console log rotation through
 * ConsoleLogRotationHandler.
 */
package com.adobe.coldfusion.bootstrap;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Bootstrap { 

	private static Log log = LogFactory.getLog(Bootstrap.class);
	/**
	 * Read once at class load; if the property is unset, string concatenation turns every derived
	 * path into one starting with "null".
	 */
	private static String COLDFUSION_HOME = System.getProperty("coldfusion.home");
	private static String CATALINA_HOME = COLDFUSION_HOME + "/runtime/lib";
    private ClassLoader classLoader = null;
    /**
     * These four flags are set by parseArgs, and init tests them in the order start, stop,
     * restart, status, so only the first true one acts.
     */
    private Boolean stopping = false;
    private Boolean starting = false;
    private Boolean restarting = false;
    private Boolean status = false;
    /**
     * Set by any of the four mode words; -console alone leaves it false.
     */
    private boolean validArgs = false;
    private boolean console = false;

    private Boolean isValidArgs() {
    	return validArgs;
    }

    private void initClassLoaders() {
    	// Jar entries are added only if they are readable files; the directory entry is expanded
    	// to the jars it contains.
    	String[] locations = { COLDFUSION_HOME+"/lib/cfusion-req.jar" ,COLDFUSION_HOME+"/bin/cf-startup.jar", CATALINA_HOME };
 		try {
 			classLoader = createClassLoaders(locations, null);
 		} catch (Throwable t) {
 			// Any failure while building the loader ends the JVM with status 1 before the launcher
 			// is touched.
 			log.error("ClassLoader error", t);
           	System.exit(1);
       	}
    }


    public void init() throws Exception {
 		initClassLoaders();

        Thread.currentThread().setContextClassLoader(classLoader);
        Class launcherClass = Thread.currentThread().getContextClassLoader().loadClass("com.adobe.coldfusion.launcher.Launcher");  
        Object launcherInstance = launcherClass.newInstance();
        String methodName = "setColdFusionHome";
		Class[] paramTypes = new Class[1];
		paramTypes[0] = String.class;
		Method method = launcherInstance.getClass().getMethod(methodName, paramTypes);
		// setColdFusionHome is called before any mode method, so the launcher knows the home
		// before it acts.
		method.invoke(launcherInstance, COLDFUSION_HOME);

		// Example: "restart start" sets restarting, then starting, and leaves restarting true;
		// this branch wins and the start path runs.
		if ( starting ) {
			// Rotation is set up before run is invoked, whereas restart sets it up only after
			// restartServer returns.
			if( ! console ) ConsoleLogRotationHandler.handleConsoleLogRotation();
        	methodName = "run";
			method = launcherInstance.getClass().getMethod(methodName);
			method.invoke(launcherInstance);
		} else if ( stopping ) {
         	methodName = "stopServer";
			method = launcherInstance.getClass().getMethod(methodName);
			method.invoke(launcherInstance);
		} else if ( restarting ) { 
         	methodName = "restartServer";
			method = launcherInstance.getClass().getMethod(methodName);
			method.invoke(launcherInstance);
			if( ! console ) ConsoleLogRotationHandler.handleConsoleLogRotation();
		} else if ( status ) {
         	methodName = "serverStatus";
			method = launcherInstance.getClass().getMethod(methodName);
			method.invoke(launcherInstance);
		}
    }

    private void parseArgs(String[] args) {
    	// Later words override earlier ones only for the flags each branch clears: "stop status"
    	// ends with stopping false and status true.
    	for ( String arg: args ) {
	    	if ( arg.equalsIgnoreCase("-start") || arg.equalsIgnoreCase("start") ) {
	    		starting = true;
	    		stopping = false;
				validArgs = true;
	    	} else if ( arg.equalsIgnoreCase("-stop") || arg.equalsIgnoreCase("stop") ) {
	    		starting = false;
	    		stopping = true;
				validArgs = true;
	    	} else if ( arg.equalsIgnoreCase("-restart") || arg.equalsIgnoreCase("restart") ) { 
	    		starting = false;
	    		stopping = false;
	    		restarting = true;
				validArgs = true;
	    	} else if ( arg.equalsIgnoreCase("-status") || arg.equalsIgnoreCase("status") ) { 
	    		starting = false;
	    		stopping = false;
	    		restarting = false;
	    		status = true;
				validArgs = true;
	    	} else if ( arg.equalsIgnoreCase("-console") && File.separator.equals("\\") ) {
	    		console = true;
	    	}
    	}
   	}

    public void printUsage() {
    	System.out.println(getClass().getName() + " : -start/-stop/-status ");
    }

	public static void main(String args[])  { 
		Bootstrap bootstrap = new Bootstrap();
		bootstrap.parseArgs(args);
		// Invalid or missing arguments print usage but do not stop init, which then only loads the
		// launcher and sets its home.
		if( ! bootstrap.isValidArgs() ) {
			bootstrap.printUsage();
		}
		try {
			bootstrap.init();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private ClassLoader createClassLoaders( final String[] locations, ClassLoader parent ) throws Exception { 
	    // LinkedHashSet keeps the order of locations for class lookup and drops a jar reached
	    // twice.
	    Set<URL> set = new LinkedHashSet<URL>(); 

	    if ( locations != null ) { 
	        for ( String location: locations ) { 
	            // The suffix test ignores case; anything else is treated as a directory.
	            if ( location.toLowerCase().endsWith(".jar") ) { 
	            	File file = new File( location );
               		// Canonical paths make two spellings of the same jar produce one URL, so the
               		// set removes the duplicate.
               		file = new File( file.getCanonicalPath() );
                    if ( file.exists() && file.isFile() && file.canRead() ) {
                        URL url = file.toURI().toURL();
                        set.add(url);
                    }
               	} else { 
               		File directory = new File( location );
               		directory = new File( directory.getCanonicalPath() );
					if( directory.exists() && directory.isDirectory() && directory.canRead() ) {
						// A directory. Add all included jars.
						String[] filenames = directory.list();
						for ( String filename : filenames ) {
							if ( filename.toLowerCase().endsWith(".jar") ) {
								File file = new File( directory, filename );
								file = new File( file.getCanonicalPath() );
								if( file.exists() && file.canRead() ) {
									URL url = file.toURI().toURL();
									set.add(url);
								}
							}
						}
					}
				}
			}
		} 

		URL[] array = set.toArray( new URL[set.size()] );    

		if (log.isDebugEnabled()) {
	        for (int i = 0; i < array.length; i++) {
	            log.debug("  location " + i + " is " + array[i]); 
	        }
		}

		// Stored in the field as well as returned; the one-argument constructor uses the system
		// class loader as parent.
		classLoader = new URLClassLoader(array);
	    return classLoader;
	} 

}
