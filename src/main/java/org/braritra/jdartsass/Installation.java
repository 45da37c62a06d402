package org.braritra.jdartsass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.Consumer;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class Installation {

	/**
	 * Downloads the archive indicated by the {@code url} parameter if not already downloaded into the {@code tempDir} directory.
	 * Then calls {@link #archive(File, File)} passing the file name of the downloaded archive.
	 *
	 * @return An installation instance with the Dart SASS from the URL.
	 */
	public static Installation downloading(URL url, File tempDir, File rootDir) {
		String fileName = StringUtils.substringAfterLast(url.getPath(), "/");
		File archive = new File(tempDir, fileName);
		if (!archive.exists()) {
			File download = new File(tempDir, fileName + ".part");
			try {
				URLConnection connection = url.openConnection();
				try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(download)) {
					long length = IOUtils.copy(in, out);
					if (connection.getContentLengthLong() >= 0 && length != connection.getContentLengthLong()) {
						throw new IOException("download of " + url + " ended after " + length + " of " + connection.getContentLengthLong() + " bytes");
					}
				}
				Files.move(download.toPath(), archive.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return archive(archive, rootDir);
	}


	/**
	 * Creates an installation using the given {@code executable} file.
	 *
	 * @return An installation instance with the given Dart SASS executable to use.
	 */
	public static Installation executable(File executable) {
		return new Installation(executable);
	}

	/**
	 * Extracts the given {@code archive} file to the given {@code directory}, set the right permissions and returns an {@link Installation} instance that can be
	 * used as a stand alone or in the {@link JDartSass} class.
	 *
	 * @return An installation instance with the Dart SASS extracted from the given archive.
	 */
	public static Installation archive(File archive, File rootDir) {
		extract(archive, rootDir);
		boolean windows = StringUtils.endsWithIgnoreCase(archive.getName(), ".zip");
		String executableName = "dart-sass" + File.separator + (windows ? "sass.bat" : "sass");
		File executable = new File(rootDir, executableName);
		if (!windows) {
			for (File file : FileUtils.listFiles(executable.getParentFile(), null, true)) {
				try {
					Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return executable(executable);
	}

	private static void extract(File archive, File dir) {
		boolean tarGz = StringUtils.endsWithIgnoreCase(archive.getName(), ".tar.gz");
		Consumer<ArchiveInputStream> extract = input -> {
			try (ArchiveInputStream in = input) {
				Path base = dir.getCanonicalFile().toPath();
				ArchiveEntry entry = null;
				while ((entry = in.getNextEntry()) != null) {
					if (!in.canReadEntryData(entry)) {
						continue;
					}
					File f = new File(dir, entry.getName());
					if (!f.getCanonicalFile().toPath().startsWith(base)) {
						throw new IOException("archive entry outside of target directory: " + entry.getName());
					}
					if (entry.isDirectory()) {
						if (!f.isDirectory() && !f.mkdirs()) {
							throw new IOException("failed to create directory " + f);
						}
					} else {
						File parent = f.getParentFile();
						if (!parent.isDirectory() && !parent.mkdirs()) {
							throw new IOException("failed to create directory " + parent);
						}
						try (OutputStream o = Files.newOutputStream(f.toPath())) {
							IOUtils.copy(in, o);
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
		if (tarGz) {
			try (InputStream fi = Files.newInputStream(archive.toPath());
				InputStream bi = new BufferedInputStream(fi);
				InputStream gzi = new GzipCompressorInputStream(bi);
				ArchiveInputStream i = new TarArchiveInputStream(gzi)) {
					extract.accept(i);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else {
			try (InputStream fi = Files.newInputStream(archive.toPath()); InputStream bi = new BufferedInputStream(fi); ZipArchiveInputStream i = new ZipArchiveInputStream(bi)) {
				extract.accept(i);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private final File executable;

	private Installation(File executable) {
		this.executable = executable;
	}

	/**
	 * Returns the Dart SASS executable that could be used as a stand alone (with the correct command line parameters) or used in the {@link JDartSass}
	 * constructor to compile SASS files to CSS.
	 *
	 * @return A File instance with the correct permissions to be executed.
	 */
	public File getExecutable() {
		return this.executable;
	}
}
