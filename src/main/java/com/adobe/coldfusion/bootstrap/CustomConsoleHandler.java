package com.adobe.coldfusion.bootstrap;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Writes log records to System.out as it stands when each record is published, so that records
 * follow the console once it has been redirected to the out log.
 */
public class CustomConsoleHandler extends Handler
{
	public CustomConsoleHandler() {
		setFormatter(new SimpleFormatter());
	}

	public void publish(LogRecord record) {
		if( isLoggable(record) ) {
			System.out.print(getFormatter().format(record));
			flush();
		}
	}

	public void flush() {
		System.out.flush();
	}

	public void close() {
	}
}
