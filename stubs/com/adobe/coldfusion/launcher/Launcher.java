/*
 * Stand-in for the server's launcher, which Bootstrap loads by name from the home's jars. It runs
 * no server: a file in the home marks a server as running, so that separate runs of Bootstrap see
 * each other.
 */
package com.adobe.coldfusion.launcher;

import java.io.File;
import java.util.logging.Logger;

public class Launcher {

	private static Logger log = Logger.getLogger(Launcher.class.getName());
	private File running;

	public void setColdFusionHome(String home) {
		running = new File(home, "server.running");
	}

	/** Runs while the marker file stands, then ends the process, whose log rotation thread stays. */
	public void run() throws Exception {
		running.createNewFile();
		log.info("Server started");
		while( running.exists() ) {
			Thread.sleep(200);
		}
		log.info("Server stopped");
		System.exit(0);
	}

	public void stopServer() {
		System.out.println(running.delete() ? "Server told to stop" : "No server was running");
	}

	public void serverStatus() {
		System.out.println(running.exists() ? "Server is running" : "Server is not running");
	}

	/** Gives a running server time to see its marker gone, then runs anew on a thread and returns. */
	public void restartServer() throws Exception {
		if( running.delete() ) {
			Thread.sleep(1000);
		}
		new Thread(() -> {
			try {
				run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}
