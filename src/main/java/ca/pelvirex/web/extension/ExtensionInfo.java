/*
 * Declares an empty public class with no members.
 */
package ca.pelvirex.web.extension;

public class ExtensionInfo {
}
