package org.braritra.jdartsass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Main class to compile SASS code or files into CSS one.
 */
public class JDartSass {

	private File executable;
	private List<File> loadPaths;

	/**
	 * Instance without any load paths defined. In order to have partials recognized you need to pass an &#064;import statement like:
	 * <pre>
	 * &#064;import '/Absolute/path/to/your/partial.scss';
	 * </pre>
	 */
	public JDartSass(Installation installation) {
		this(installation, Collections.emptyList());
	}

	/**
	 * Instance with the given load paths in order to recognize partials without using an &#064;import statement like:
	 * <pre>
	 * [your_load_path]/variables/_colors.scss
	 * </pre>
	 * <pre>
	 * [your_load_path]/partial1.scss
	 * </pre>
	 * <pre>
	 * [your_load_path]/partial2.scss
	 * </pre>
	 * In your main.scss:
	 * <pre>
	 * &#064;use 'variables/colors';
	 * </pre>
	 * <pre>
	 * &#064;use 'partial1' as *;
	 * </pre>
	 * <pre>
	 * body {
	 * &#160;&#160;&#160;&#160;&#064;include partial1.main;
	 * &#160;&#160;&#160;&#160;&#064;include partial2.main;
	 * }
	 * </pre>
	 */
	public JDartSass(Installation installation, List<File> loadPaths) {
		this.executable = installation.getExecutable();
		this.loadPaths = loadPaths;
	}

	/**
	 * Compiles the given {@link CompilationOptions} to a CSS String. The {@code --no-source-map} option is always passed.
	 *
	 * @param options Options for the compilation process.
	 *
	 * @return A String, maybe empty, never {@code null}, with the compiled code.
	 */
	public String compile(CompilationOptions options) {
		File inputFile = options.getInputFile();
		if (inputFile != null && !inputFile.exists()) {
			throw new IllegalArgumentException("The given SASS file doesn't exist: " + inputFile.getAbsolutePath());
		}

		ArrayList<String> args = new ArrayList<>();
		args.add(this.executable.getAbsolutePath());
		if (this.loadPaths != null) {
			this.loadPaths.forEach(lp -> args.add("--load-path=" + lp.getAbsolutePath()));
		}
		args.add("--style=" + options.getStyle().name().toLowerCase());
		if (options.isDebug()) {
			args.add("--trace");
			args.add("--error-css");
		}
		args.add("--no-source-map");

		boolean deleteFile = (inputFile == null);

		if (inputFile == null) {
			try {
				inputFile = File.createTempFile("jdartsass", ".scss");
				FileUtils.writeStringToFile(inputFile, options.getInputText().toString(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		args.add(inputFile.getAbsolutePath());

		File outputFile = null;
		File errorFile = null;
		try {
			outputFile = File.createTempFile("jdartsass", ".css");
			errorFile = File.createTempFile("jdartsass", ".log");
			Process process = new ProcessBuilder().command(args).directory(this.executable.getParentFile()).redirectOutput(outputFile).redirectError(errorFile).start();
			try {
				if (!process.waitFor(1, TimeUnit.MINUTES)) {
					process.destroyForcibly();
					throw new IllegalStateException("SASS process didn't finish");
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			StringBuilder sb = new StringBuilder(5 * 1024);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(outputFile), StandardCharsets.UTF_8))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
			}
			if (process.exitValue() != 0) {
				String errors = FileUtils.readFileToString(errorFile, StandardCharsets.UTF_8);
				throw new IllegalStateException(String.format("Return value %d when executing %s:%n%n%s%s", process.exitValue(), args, errors, sb));
			}
			return sb.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (deleteFile) {
				inputFile.delete();
			}
			FileUtils.deleteQuietly(outputFile);
			FileUtils.deleteQuietly(errorFile);
		}
	}
}
