/*
 * Reads the shipped logging configuration and checks its root category and its two appenders,
 * console and file. Writing it back through ClassTransformer must give the appender classes, the
 * log file path and the pattern layout.
 */
package ca.pelvirex.log.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import ca.pelvirex.xml.io.ClassTransformer;

/**
 * LoggingConfig reads the shipped etc/logging.xml, in log4j's own form, through ClassTransformer.
 */
public class LoggingConfigTest {
	@Test
	public void theAppendersAndRootOfEtcLoggingXml() throws Exception {
		LoggingConfig config = LoggingConfig.getConfiguration();
		assertEquals("root: ca.pelvirex.log.config.Category: null Priority: info\ncategories: \nappenders: console, file", config.toString());
		// A TreeSet and Set.of compare content only, so the check does not depend on the order in
		// which getAppenders returns the refs.
		Set<String> refs = new TreeSet<String>();
		for (AppenderRef ref : config.getRootCategory().getAppenders()) {
			refs.add(ref.getRef());
		}
		assertEquals(Set.of("console", "file"), refs);
		// suppressTypes is set before toString, and the asserted fragments carry no type markers.
		String xml = new ClassTransformer(config).suppressTypes().toString();
		for (String part : new String[] {"<class>org.apache.log4j.ConsoleAppender</class>", "<class>org.apache.log4j.FileAppender</class>",
				"<item name=\"File\" value=\"logs/server.log\"/>", "<item name=\"ConversionPattern\" value=\"%d{ISO8601} %-5p %c{1} - %m%n\"/>",
				"<class>org.apache.log4j.PatternLayout</class>"}) {
			assertTrue(part + " in:\n" + xml, xml.contains(part));
		}
	}
}
