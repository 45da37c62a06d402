/*
 * Runs real compilations through JDartSass against one Dart Sass installation, downloaded once
 * from a local ReleaseServer before any test. Tests cover inline text in the default compressed
 * style and in expanded style, a file that uses a partial from an extra load path, and how errors
 * are reported. A last test builds an installation around the existing executable, with no
 * download.
 */
package org.braritra.jdartsass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.braritra.jdartsass.CompilationOptions.Style;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDartSassTest {

	@TempDir
	static File dir;

	static Installation installation;

	@BeforeAll
	static void install() throws IOException {
		// The server is only needed while downloading, so it is closed straight after; the archive
		// and the extracted files both go into dir.
		try (ReleaseServer server = new ReleaseServer()) {
			installation = Installation.downloading(server.distribution().getArchiveUrl(), dir, dir);
		}
	}

	@Test
	void compilesTextCompressedByDefaultOrExpanded() {
		JDartSass sass = new JDartSass(installation);
		String scss = ".a { .b { color: red; } }";
		// With no style given the output is compressed, ending with one newline.
		assertEquals(".a .b{color:red}\n", sass.compile(new CompilationOptions(scss)));
		assertEquals(".a .b {\n  color: red;\n}\n", sass.compile(new CompilationOptions(scss, Style.EXPANDED)));
		// The division in parentheses is evaluated, so 10px / 2 becomes 5px.
		assertEquals("a{width:5px}\n", sass.compile(new CompilationOptions("a { width: (10px / 2); }")));
	}

	@Test
	void compilesFileUsingPartialFromLoadPath() throws IOException {
		File loadPath = new File(dir, "lib");
		FileUtils.writeStringToFile(new File(loadPath, "variables/_colors.scss"), "$main: #123456;", StandardCharsets.UTF_8);
		File main = new File(dir, "main.scss");
		// @use 'variables/colors' finds lib/variables/_colors.scss only through the load path, and
		// its variables come under the namespace colors.
		FileUtils.writeStringToFile(main, "@use 'variables/colors';\nbody { color: colors.$main; }", StandardCharsets.UTF_8);
		JDartSass sass = new JDartSass(installation, Collections.singletonList(loadPath));
		assertEquals("body{color:#123456}\n", sass.compile(new CompilationOptions(main)));
	}

	@Test
	void throwsOnMissingFileOrInvalidScssWithErrorCssWhenDebugging() {
		JDartSass sass = new JDartSass(installation);
		// A missing input file gives IllegalArgumentException, not the IllegalStateException used
		// for compile errors.
		assertThrows(IllegalArgumentException.class, () -> sass.compile(new CompilationOptions(new File(dir, "missing.scss"))));
		String invalid = ".a { color: ; }";
		String message = assertThrows(IllegalStateException.class, () -> sass.compile(new CompilationOptions(invalid))).getMessage();
		// Sass exits with 65 on invalid input, and that code starts the message.
		assertTrue(message.startsWith("Return value 65 when executing "), message);
		// After the command comes "]:", then a blank line, then Sass's own error text.
		assertTrue(message.contains("]:" + System.lineSeparator() + System.lineSeparator() + "Error: Expected expression."), message);
		String debug = assertThrows(IllegalStateException.class, () -> sass.compile(new CompilationOptions(invalid).enableDebug())).getMessage();
		// With debug on, the failure also carries error CSS whose body::before rule shows the
		// error.
		assertTrue(debug.contains("body::before {"), debug);
	}

	@Test
	void compilesWithAnExecutableAlreadyInstalled() {
		// Installation.executable wraps the already extracted launcher, so nothing is downloaded
		// or extracted.
		JDartSass sass = new JDartSass(Installation.executable(installation.getExecutable()));
		assertEquals("a{b:c}\n", sass.compile(new CompilationOptions("a { b: c }")));
	}
}
