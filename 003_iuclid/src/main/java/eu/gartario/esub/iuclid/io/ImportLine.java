/*
 * Wraps one parsed row of import input as its line number and an array of cell strings, and
 * classifies the row as a comment, a separator declaration or empty.
 */
package eu.gartario.esub.iuclid.io;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImportLine {
	
	private int lineNumber;
	private String[] content;
	
	public ImportLine(int lineNumber, List<String> content) {
		// The list is copied into a new array; the array constructor instead keeps the caller's
		// array.
		this(lineNumber, content.toArray(new String[0]));
	}
	
	public ImportLine(int lineNumber, String[] content) {
		this.lineNumber = lineNumber;
		this.content = content;
	}
	
	public int getLineNumber() {
		return this.lineNumber;
	}
	
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	
	public String[] getContent() {
		return this.content;
	}
	
	public void setContent(String[] content) {
		this.content = content;
	}
	
	/**
	 * Only the first cell is checked, so a row whose first cell is "## notes" counts as a comment.
	 */
	public boolean isComment() {
		return this.startsWith("##");
	}
	
	public boolean isExcelSeparator() {
		return this.startsWith("sep=");
	}
	
	private boolean startsWith(String startString) {
		return this.content != null
				&& this.content.length > 0
				&& this.content[0].startsWith(startString);
	}
	
	/**
	 * A line counts as empty when content is null, has no cells, or every cell is null or ""; a
	 * cell holding only spaces makes the line non-empty.
	 */
	public boolean isEmpty() {
		if (this.content == null) {
			return true;
		} else {
			boolean lineFilled = false;
			
			for (int n = 0; n < this.content.length; n++) {
				if (StringUtils.isNotEmpty(content[n])) {
					lineFilled = true;
					break;
				}
			}
			
			return !lineFilled;
		}
	}
	
	/**
	 * Nulls the cell so it reads as empty afterwards; indexes at or beyond the array length are
	 * ignored.
	 */
	public void clearContentAtIndex(int unsupportedIndex) {
		if (this.content == null) {
			return;
		}
		
		if (this.content.length > unsupportedIndex) {
			this.content[unsupportedIndex] = null;
		}
	}
	
}
