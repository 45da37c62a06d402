package org.braritra.jdartsass;

import java.io.File;
import java.util.Objects;

public class CompilationOptions {

	/**
	 * Style of the output.
	 */
	public enum Style {
		COMPRESSED,
		EXPANDED
	}

	private File inputFile;
	private CharSequence inputText;
	private Style style = Style.COMPRESSED;
	private boolean debug;

	/**
	 * Create compilation instructions for a SASS input text.
	 *
	 * @param inputText The SASS source to compile as String.
	 */
	public CompilationOptions(CharSequence inputText) {
		Objects.requireNonNull(inputText);
		this.inputText = inputText;
	}

	/**
	 * Create compilation instructions for a SASS input text and given style output.
	 *
	 * @param inputText The SASS source to compile as String.
	 * @param style Style of the output.
	 */
	public CompilationOptions(CharSequence inputText, Style style) {
		Objects.requireNonNull(inputText);
		Objects.requireNonNull(style);
		this.inputText = inputText;
		this.style = style;
	}

	/**
	 * Create compilation instructions for a SASS input file.
	 *
	 * @param inputFile The SASS file to compile
	 */
	public CompilationOptions(File inputFile) {
		Objects.requireNonNull(inputFile);
		this.inputFile = inputFile;
	}

	/**
	 * Create compilation instructions for a SASS input file and given style output.
	 *
	 * @param inputFile The SASS file to compile
	 * @param style Style of the output.
	 */
	public CompilationOptions(File inputFile, Style style) {
		Objects.requireNonNull(inputFile);
		Objects.requireNonNull(style);
		this.inputFile = inputFile;
		this.style = style;
	}

	/**
	 * Enables the CSS debugging information so it can be traced in web inspectors.
	 *
	 * @return {@code this}
	 */
	public CompilationOptions enableDebug() {
		this.debug = true;
		return this;
	}

	public File getInputFile() {
		return inputFile;
	}

	public CharSequence getInputText() {
		return inputText;
	}

	public Style getStyle() {
		return this.style;
	}

	public boolean isDebug() {
		return this.debug;
	}
}
