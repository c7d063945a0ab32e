package ca.pelvirex.java.javadoc;

import java.util.ArrayList;
import java.util.List;

/**
 * What the service documentation shows of a class: its name and public methods.
 */
public class ClassInfo {
	public String name;
	public String comment;
	public List<MethodInfo> methods = new ArrayList<MethodInfo>();

	public static class MethodInfo {
		public String name;
		public String returnType;
		public List<String> params = new ArrayList<String>();
		public List<String> exceptions = new ArrayList<String>();
		public String comment;

		protected MethodInfo() {
		}
	}

	protected ClassInfo() {
	}

	public ClassInfo(String name) {
		this.name = name;
	}
}
