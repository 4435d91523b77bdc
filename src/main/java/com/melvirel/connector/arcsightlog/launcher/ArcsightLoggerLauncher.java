package com.melvirel.connector.arcsightlog.launcher;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ArcsightLoggerLauncher {

	protected void launch(String[] args) throws Exception {
	}

	/**
	 * Default main method for running the client.
	 * 
	 * @param args
	 *            command line arguments.
	 */
	public static void main(String[] args) {

		// Logging is configured first so startup of the application context logs through it;
		// args[1] is the logback file and args[0] the Spring XML file, and fewer than two
		// arguments throws.
		configLogging(args, 1);
		configApplication(args, 0);
	}

	protected static final void configApplication(String[] args, int index) {

		new FileSystemXmlApplicationContext(args[index]);

	}

	/**
	 * Configures the logging subsystem.
	 * 
	 * @param args
	 *            command line arguments.
	 */
	protected static final void configLogging(String[] args, int index) {

		LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(ctx);
		try {
			// Reset drops whatever configuration was active before the file is loaded.
			ctx.reset();
			jc.doConfigure(args[index]);
		} catch (JoranException je) {
			// reported with the other configuration errors below
		}
		StatusPrinter.printInCaseOfErrorsOrWarnings(ctx);
	}

}
