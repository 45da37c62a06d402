/*
 * Checks that Distribution builds the archive URL and file name from base URL, version, operating
 * system and architecture, and that it refuses values it does not know.
 */
package org.braritra.jdartsass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DistributionTest {

	@Test
	void namesTheArchiveFromVersionSystemAndArchitecture() {
		Distribution distribution = new Distribution();
		distribution.setBaseUrl("http://127.0.0.1:8000");
		distribution.setVersion("1.77.8");
		distribution.setOperatingSystem("linux");
		distribution.setArchitecture("x64");
		// For linux the archive is a .tar.gz, and it sits under a folder named after the version
		// on the base URL.
		assertEquals("http://127.0.0.1:8000/1.77.8/dart-sass-1.77.8-linux-x64.tar.gz", distribution.getArchiveUrl().toString());
		distribution.setOperatingSystem("windows");
		distribution.setArchitecture("ia32");
		// Switching only the system to windows changes the extension to .zip, with the same name
		// pattern.
		assertEquals("dart-sass-1.77.8-windows-ia32.zip", distribution.getArchiveFileName());
	}

	@Test
	void refusesUnknownSystemArchitectureAndBaseUrl() {
		Distribution distribution = new Distribution();
		assertThrows(IllegalArgumentException.class, () -> distribution.setOperatingSystem("solaris"));
		assertThrows(IllegalArgumentException.class, () -> distribution.setArchitecture("sparc"));
		// The setter accepts a base URL without a scheme; the IllegalArgumentException only comes
		// when the URL is built.
		distribution.setBaseUrl("no-scheme");
		assertThrows(IllegalArgumentException.class, distribution::getArchiveUrl);
	}
}
