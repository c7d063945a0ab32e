package ca.pelvirex.log.config;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.util.NamedImpl;

/**
 * A log4j &lt;param name="…" value="…"/&gt; of an appender or layout.
 */
@MapTo.XMLMapTo("param")
public class Parameter extends NamedImpl {
	@XMLNodeType("attribute")
	private String value;

	protected Parameter() {
	}
}
