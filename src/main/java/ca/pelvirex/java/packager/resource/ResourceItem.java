package ca.pelvirex.java.packager.resource;

/**
 * A resource by its path relative to the working directory (or the packaged WEB-INF/).
 */
public interface ResourceItem {
	String getPath();
}
