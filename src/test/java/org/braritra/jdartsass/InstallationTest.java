/*
 * Tests Installation in two ways: downloading an archive from a local ReleaseServer into one
 * temporary folder and extracting it into another, and extracting hand-made zips. The download
 * test makes the first requests fail partway, then checks that a complete download is kept and
 * reused and that the extracted programs can be run. The zip test checks how the executable is
 * chosen and that entries leading outside the target folder are refused.
 */
package org.braritra.jdartsass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationTest {

	@TempDir
	File tempDir;

	@TempDir
	File rootDir;

	@Test
	void downloadsOnceCompleteExtractsAndMakesExecutable() throws IOException {
		try (ReleaseServer server = new ReleaseServer()) {
			URL url = server.distribution().getArchiveUrl();
			// 0 makes the server send in chunks with no length; 1 << 20 (1 MiB) announces far more
			// than the 1 KiB it then sends, so each case must count as a failed download.
			for (long announced : new long[] { 0, 1 << 20 }) {
				server.breakOff = announced;
				assertThrows(UncheckedIOException.class, () -> Installation.downloading(url, this.tempDir, this.rootDir));
			}
			// By now breakOff is null again, so this third request gets the whole archive.
			Installation installation = Installation.downloading(url, this.tempDir, this.rootDir);
			assertTrue(new File(this.tempDir, server.distribution().getArchiveFileName()).isFile());
			assertEquals(new File(this.rootDir, "dart-sass/sass"), installation.getExecutable());
			assertTrue(installation.getExecutable().canExecute());
			// Owner gets read, write and execute, others read and execute (mode 755).
			assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(installation.getExecutable().toPath())));
			// The bundled runtime beside the launcher must also be made executable, not only the
			// launcher.
			assertTrue(new File(this.rootDir, "dart-sass/src/dart").canExecute());
			Installation.downloading(url, this.tempDir, this.rootDir);
			assertEquals(3, server.downloads.get());
		}
	}

	@Test
	void extractsZipWithBatchExecutableAndRefusesEntriesOutside() throws IOException {
		// A zip that holds sass.bat yields that batch file as the executable.
		Installation installation = Installation.archive(zip("dart-sass.zip", "dart-sass/sass.bat", "dart-sass/src/dart.exe"), this.rootDir);
		assertEquals(new File(this.rootDir, "dart-sass/sass.bat"), installation.getExecutable());
		// Each entry's content is its own name, so reading a file shows which entry was written
		// there.
		assertEquals("dart-sass/src/dart.exe", FileUtils.readFileToString(new File(this.rootDir, "dart-sass/src/dart.exe"), StandardCharsets.UTF_8));
		File evil = zip("evil.zip", "../x");
		// Against rootDir/dart-sass, "../x" would resolve to rootDir/x; that target must be
		// refused and nothing written there.
		assertThrows(UncheckedIOException.class, () -> Installation.archive(evil, new File(this.rootDir, "dart-sass")));
		assertFalse(new File(this.rootDir, "x").exists());
	}

	/**
	 * Writes a zip into tempDir with one entry per given name, whose content is the UTF-8 bytes of
	 * that name.
	 */
	private File zip(String name, String... entries) throws IOException {
		File zip = new File(this.tempDir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}
}
