/*
 * Tests Bootstrap end to end by launching it as a separate java process whose coldfusion.home is a
 * temporary folder holding bin, lib and logs plus the launcher jar. The command helper builds each
 * command line. The run helper executes short commands to completion and captures their merged
 * output, while the server helper starts long-lived servers whose output is dropped. A running
 * server is detected through awaitRunning, which polls the status command, so tests that start a
 * server stop it and wait for its process to end.
 */
package com.adobe.coldfusion.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Bootstrap as the program runs, each time in its own JVM, against a temporary home that holds
 * the launcher's stand-in. A server left running ends once the home is deleted.
 */
public class BootstrapTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Path home;

	@Before
	public void setUp() throws Exception {
		// The folder is fresh for each test, so no running marker carries over from one test to
		// the next.
		home = folder.getRoot().toPath();
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("lib"));
		Files.createDirectories(home.resolve("logs"));
		// The relative path resolves against the working directory, so the tests must run from the
		// project root.
		Files.copy(Paths.get("stubs/home/bin/cf-startup.jar"), home.resolve("bin/cf-startup.jar"));
	}

	private List<String> command(String... args) {
		// The child uses this JVM and classpath, so it loads the same Bootstrap classes;
		// coldfusion.home comes before the main class so that it is read as a system property
		// rather than a program argument.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dcoldfusion.home=" + home, "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName()));
		command.addAll(List.of(args));
		return command;
	}

	private String run(List<String> command) throws Exception {
		// Output is read to the end before waiting, so the child never blocks on a full pipe, and
		// run returns only after the child exits.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	private Process server(String... args) throws Exception {
		// Discarding the output means a server that logs for a long time never blocks on an unread
		// pipe.
		return new ProcessBuilder(command(args)).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
	}

	private void awaitRunning() throws Exception {
		String status = "";
		// Polls at most 50 times with 200 ms between polls, giving the server about 10 seconds
		// plus the time each status run takes.
		for( int i = 0; i < 50 && ! status.contains("Server is running"); i++ ) {
			Thread.sleep(200);
			status = run(command("-status"));
		}
		assertTrue(status, status.contains("Server is running"));
	}

	private Path outLog(String suffix) {
		return home.resolve("logs/coldfusion-out.log" + suffix);
	}

	@Test
	public void startStatusAndStop() throws Exception {
		Process server = server("-start");
		awaitRunning();
		assertTrue(run(command("stop")).contains("Server told to stop"));
		// The server process ends on its own because the launcher exits once stop has deleted the
		// marker.
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		assertTrue(run(command("STATUS")).contains("Server is not running"));
	}

	@Test
	public void restartEndsTheRunningServerAndRunsAnew() throws Exception {
		Process first = server("-start");
		awaitRunning();
		// Start is checked first, so this starts a second server and leaves the first running.
		Process second = server("-restart", "-start");
		// The first server still being alive after 2 seconds shows that -start was chosen over
		// -restart.
		assertFalse(first.waitFor(2, TimeUnit.SECONDS));
		Process third = server("-restart");
		// Restart deletes the marker, so both earlier servers exit, while the third runs its
		// server on a new thread and stays alive.
		assertTrue(first.waitFor(10, TimeUnit.SECONDS));
		assertTrue(second.waitFor(10, TimeUnit.SECONDS));
		awaitRunning();
		assertTrue(third.isAlive());
		run(command("-stop"));
		assertTrue(third.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void noActionPrintsUsage() throws Exception {
		assertEquals(Bootstrap.class.getName() + " : -start/-stop/-status", run(command()).trim());
	}

	/** Were start to win here, the server would run until the home is deleted after the timeout. */
	@Test(timeout = 30000)
	public void laterOfStartStopAndStatusWins() throws Exception {
		assertTrue(run(command("START", "-stop")).contains("No server was running"));
		assertTrue(run(command("-stop", "Status")).contains("Server is not running"));
	}

	@Test
	public void classLoaderLocationsAreListedAtDebugLevel() throws Exception {
		Path config = home.resolve("logging.properties");
		Files.writeString(config, "handlers=java.util.logging.ConsoleHandler\n.level=FINE\n"
				+ "java.util.logging.ConsoleHandler.level=FINE\n");
		List<String> command = command("-status");
		// Index 1 places the property after the java executable and before the main class.
		command.add(1, "-Djava.util.logging.config.file=" + config);
		File jar = home.resolve("bin/cf-startup.jar").toFile().getCanonicalFile();
		assertTrue(run(command).contains("location 0 is " + jar.toURI()));
	}

	/** Starts a server on a small out log with the given settings, stops it, and returns the out log. */
	private String startAndStop(String settings) throws Exception {
		Files.writeString(home.resolve("lib/neo-logging.xml"), settings);
		// Seeding the out log lets a test tell whether the log was rotated away or appended to.
		Files.writeString(outLog(""), "old log\n");
		// -console is for Windows alone: elsewhere the console is still redirected.
		Process server = server("-console", "-start");
		awaitRunning();
		run(command("-stop"));
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		return Files.readString(outLog(""));
	}

	@Test
	public void logOverTheLimitIsRotatedAndJavaLoggingLandsInTheNewLog() throws Exception {
		Files.writeString(outLog(".1"), "old backup\n");
		String log = startAndStop("<wddxPacket><data><struct><var name=\"maxOutLogSize\"><number>0</number></var>"
				+ "<var name=\"maxOutFileBackup\"><number>2</number></var></struct></data></wddxPacket>");
		// With a limit of 0 the seeded log is over the limit, and with 2 backups the old .1 shifts
		// to .2 while the current log becomes .1.
		assertEquals("old log\n", Files.readString(outLog(".1")));
		assertEquals("old backup\n", Files.readString(outLog(".2")));
		assertFalse(log, log.contains("old log"));
		assertTrue(log, log.contains("Server stopped"));
	}

	@Test
	public void settingsThatFailToParseLeaveTheDefaults() throws Exception {
		// The XML is cut off mid-element, so parsing fails.
		String log = startAndStop("<var name=\"maxOutLogSize\"><number>0");
		assertFalse(Files.exists(outLog(".1")));
		assertTrue(log, log.startsWith("old log\n") && log.contains("Server stopped"));
	}
}
