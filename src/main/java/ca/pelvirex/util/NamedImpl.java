package ca.pelvirex.util;

import ca.pelvirex.java.annotations.xml.XMLNodeType;

/**
 * Base class of things known by a name; the name is written as an XML attribute.
 */
public class NamedImpl {
	@XMLNodeType("attribute")
	protected String name;

	protected NamedImpl() {
	}

	public NamedImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
