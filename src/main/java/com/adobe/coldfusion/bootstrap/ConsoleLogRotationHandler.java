/*
 * Sets the log size and backup limits from neo-logging.xml and adds a custom handler to the root
 * java.util.logging logger. It then starts a low-priority thread that, every 60 seconds, checks
 * coldfusion-out.log and coldfusion-error.log. When a file is oversized, the thread rotates it
 * into numbered backups and points System.out or System.err at an appending stream. The static
 * streams fout and ferror are shared by the loop and checkLogRotation, which closes and reopens
 * them around a rotation. The limits are parsed before the thread starts and are reread on every
 * check.
 */
package com.adobe.coldfusion.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConsoleLogRotationHandler 
{
	private static String COLDFUSION_HOME		= System.getProperty("coldfusion.home");
	private static String COLDFUSION_LOG_DIR	= COLDFUSION_HOME + File.separator + "logs";
	/**
	 * In bytes; public and mutable, so parseNeoLoggingFile overwrites it.
	 */
	public static long MAX_FILESIZE = 20 * 1024 * 1024; //20 MB
	public static int MAX_BACKUP_FILES = 20;
	/**
	 * Null means no stream is open yet for that log.
	 */
	private static FileOutputStream fout = null;
	private static FileOutputStream ferror = null;

	/**
	 * The defaults, 20 MB and 20 backups, apply when neo-logging.xml is absent or fails to parse,
	 * and to a setting it lacks.
	 */
	public static void handleConsoleLogRotation() {
		if( ! parseNeoLoggingFile() ) {
			// Parsing may have changed one limit before throwing, so both are reset here.
			MAX_FILESIZE = 20 * 1024 * 1024; //20 MB
			MAX_BACKUP_FILES = 20;
		}
		// Route java.util.logging output through the custom console handler
		Logger root = Logger.getLogger("");
		Handler hdl = new CustomConsoleHandler();
		root.addHandler(hdl);

		// The loop never ends on its own; any exception returns from run and silently stops all
		// further checks.
		Thread t = new Thread(new Runnable() {
			public void run() {
				File outFile = new File(COLDFUSION_LOG_DIR + File.separator + "coldfusion-out.log");
				File errorFile =  new File(COLDFUSION_LOG_DIR + File.separator + "coldfusion-error.log");
				try {
					while(true) {
						if (checkLogRotation(outFile)) {
							if (fout == null) {
								fout = new FileOutputStream(outFile,true);
							}
							// A new autoflushing PrintStream is wrapped each cycle, picking up a
							// stream that rotation may have replaced.
							System.setOut(new PrintStream(fout, true));
						}
						if(checkLogRotation(errorFile)) {
							if (ferror == null) { 
								ferror = new FileOutputStream(errorFile,true);
							}
							System.setErr(new PrintStream(ferror, true));
						}
						
						// A file can grow past the limit for up to a minute before the next check
						// catches it.
						Thread.sleep(60000);
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	private static boolean checkLogRotation(File file) {
		try {
			if(file.exists()) {
				long outSize = file.length();
 				if(outSize > MAX_FILESIZE) {
					// The stream is chosen by "-out" in the file name; any other file is treated
					// as the error log.
					if(file.getName().indexOf("-out")!=-1) {
						if(fout!=null) {
							fout.close();
							fout = null;
						}
						doLogRotation(file);
						// Reopened in append mode on the original path, which is now free after
						// the rename.
						fout = new FileOutputStream(file,true);
					}
					else {
						if(ferror!=null) {
							ferror.close();
							ferror = null;
						}
						doLogRotation(file);
						ferror = new FileOutputStream(file,true);
					}
					
				}
			}
			// Creating the file lets the caller open it for appending; an IOException returns
			// false, which skips redirection this cycle.
			if(!file.exists()) {
				file.createNewFile();
			}
			return true;
    		} catch (IOException e) {
			return false;
    		}
	}
	  
	private static void doLogRotation(File outFile) {
		// Finds the first missing backup index in 1..MAX-1, or stops at MAX_BACKUP_FILES when all
		// are taken.
		int i = 1;
		String fPath = outFile.getAbsolutePath();
			
		for (; i < MAX_BACKUP_FILES; i++) {
			String tmpFName = fPath + "." + Integer.toString(i);
			if (!(new File(tmpFName)).exists()) {
				break;
			}
		}
		
		if (i == MAX_BACKUP_FILES) {
			String tmpFName = fPath + "." + Integer.toString(i);
			// Removing the highest slot frees room, so at most MAX_BACKUP_FILES backups are kept.
			new File(tmpFName).delete();
		}
		
		// Example: if .1 and .2 exist, i=3; then .2 moves to .3, .1 moves to .2, and the live log
		// moves to .1.
		for (int j = i; j > 0; j--) {
			File f1 = new File(fPath + "." + Integer.toString(j));
			File f2 = null;

			if (j - 1 == 0) {
				f2 = outFile;
			} else {
				f2 = new File(fPath + "." + Integer.toString(j - 1));
			}

			if (!f1.exists() && f2.exists()) {
				f2.renameTo(f1);
			}
		}
	}

	private static boolean parseNeoLoggingFile() {
		File neoXML = new File(COLDFUSION_HOME + File.separator + "lib" + File.separator + "neo-logging.xml");
		if( ! neoXML.exists() ) {
			return false;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities and external DTDs are switched off, so parsing reads only the
			// local file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(neoXML);

			NodeList nodes = dom.getElementsByTagName("var");
			// With no var elements the defaults stay, and the method still returns true.
			if( nodes != null && nodes.item(0) != null ) {
				for( int i=0 ; i < nodes.getLength() ; i++) {
					NamedNodeMap attrs = nodes.item(i).getAttributes();
					// Any attribute whose value matches counts, and the value is the text of the
					// element's first grandchild node.
					for( int j=0; j < attrs.getLength() && attrs.item(j) != null; j++) {
						if( attrs.item(j).getNodeValue().equals("maxOutLogSize")) {
							// Scaled before truncation, so "2.5" gives 2.5 * 1048576 = 2621440
							// bytes.
							MAX_FILESIZE = (long)(Float.parseFloat(nodes.item(i).getChildNodes().item(0).getChildNodes().item(0).getNodeValue()) * 1024 * 1024);
						}
						else if( attrs.item(j).getNodeValue().equals("maxOutFileBackup") ) {
							// A fractional count is truncated, so "3.7" gives 3.
							MAX_BACKUP_FILES = (int)Float.parseFloat(nodes.item(i).getChildNodes().item(0).getChildNodes().item(0).getNodeValue());
						}
					}
				}
			}
		} catch( Exception e) {
			return false;
		}
		return true;
	}
}
