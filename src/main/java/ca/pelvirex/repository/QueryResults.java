/*
 * Holds one page of rows from a SQL query, each row a list of strings, together with a description
 * of each column, any error messages and a status message. setScope records which slice of a
 * larger result the page covers, using position fields and a superset size inherited from
 * ArraySubList.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.ArraySubList;

import java.util.ArrayList;
import java.util.List;

public class QueryResults extends ArraySubList<List<String>> {
	private static final long serialVersionUID = 1L;
	
	public class ResultColumn {
		private final String name;
		private final String type;
		@XMLNodeType("attribute")
		private final boolean shown;
		public ResultColumn(final String name, final String type, final boolean shown) {
			this.name = name;
			this.type = type;
			this.shown = shown;
		}
	}
	
	private final List<ResultColumn> columns = new ArrayList<ResultColumn>();
	private final List<String> errors = new ArrayList<String>();

	@StringLength(256)
	private String message;
	
	public void addColumn(final String name, final String type, final boolean shown) {
		columns.add(new ResultColumn(name,type, shown));
	}
	
	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * spanning is a row count, so the end index is start plus count; for example, starting 20 and
	 * spanning 10 gives an end of 30, out of total rows overall.
	 */
	public void setScope(int starting, int spanning, int total) {
		super.startPos = starting;
		super.endIndex = spanning+starting;
		super.setSupersetSize(total);
	}

	public void addError(String errMsg) {
		errors.add(errMsg);
	}

}
