package org.braritra.jdartsass;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Defines the SASS binary to download and use.
 */
public class Distribution {

	/**
	 * Last known version.
	 */
	public static final String LAST_KNOWN_VERSION = "1.53.0";

	/**
	 * Default base URL from where to download the binary.
	 */
	public static final String DEFAULT_BASE_URL = "https://github.com/sass/dart-sass/releases/download";

	static final String ARM_ARCH_JAVA = "aarch64";
	static final String ARM_ARCH_DART = "arm64";

	public static final List<String> VALID_ARCHITECTURES = Collections.unmodifiableList(Arrays.asList("x64", ARM_ARCH_DART, ARM_ARCH_JAVA, "ia32"));
	public static final List<String> VALID_OPERATING_SYSTEMS = Collections.unmodifiableList(Arrays.asList("linux", "windows", "macos"));

	public static String getCurrentArchitecture() {
		String arch = SystemUtils.OS_ARCH.toLowerCase();
		return (arch.contains(ARM_ARCH_DART) || arch.contains(ARM_ARCH_JAVA)) ? ARM_ARCH_DART : (arch.contains("64") ? "x64" : "ia32");
	}

	public static String getCurrentOperatingSystem() {
		return SystemUtils.IS_OS_WINDOWS ? "windows" : (SystemUtils.IS_OS_MAC ? "macos" : "linux");
	}

	private String version = LAST_KNOWN_VERSION;
	private String baseUrl = DEFAULT_BASE_URL;
	private String operatingSystem = getCurrentOperatingSystem();
	private String architecture = getCurrentArchitecture();

	/**
	 * Returns a currently set architecture.
	 *
	 * @return A String one of {@linkplain #VALID_ARCHITECTURES}
	 */
	public String getArchitecture() {
		return architecture;
	}

	/**
	 * Returns the archive name for the currently set implementation.
	 * Example: {@code dart-sass-1.43.5-linux-arm64.tar.gz}
	 *
	 * @return {@non-null}
	 */
	public String getArchiveFileName() {
		return String.format("dart-sass-%s-%s-%s.%s", getVersion(), this.operatingSystem, this.architecture, getArchiveExtension());
	}

	/**
	 * Returns the archive URL for the currently set implementation.
	 * Example: {@code https://github.com/sass/dart-sass/releases/download/1.43.5/dart-sass-1.43.5-linux-x64.tar.gz}
	 *
	 * @return {@non-null}
	 */
	public URL getArchiveUrl() {
		String url = String.format("%s/%s/%s", getBaseUrl(), getVersion(), getArchiveFileName());
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL: " + url, e);
		}
	}

	/**
	 * Returns the currently set artchive address.
	 *
	 * @return {@non-null}
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Returns the currently set Operating system.
	 *
	 * @return A String one of {@linkplain #VALID_OPERATING_SYSTEMS}
	 */
	public String getOperatingSystem() {
		return this.operatingSystem;
	}

	/**
	 * Returns the currently set version.
	 *
	 * @return {@non-null}
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets Dart SASS archive architecture.
	 *
	 * @param architecture One of {@linkplain #VALID_ARCHITECTURES}
	 */
	public void setArchitecture(String architecture) {
		if (!VALID_ARCHITECTURES.contains(architecture)) {
			throw new IllegalArgumentException("Invalid architecture: " + architecture + ". Expected one of " + VALID_ARCHITECTURES);
		}
		this.architecture = ARM_ARCH_JAVA.equals(architecture) ? ARM_ARCH_DART : architecture;
	}

	/**
	 * Sets Dart SASS archive base address.
	 *
	 * @param baseUrl Defaults to <a href="https://github.com/sass/dart-sass/releases/download">https://github.com/sass/dart-sass/releases/download</a>.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Sets Dart SASS archive Operating System
	 *
	 * @param operatingSystem One of {@linkplain #VALID_OPERATING_SYSTEMS}
	 */
	public void setOperatingSystem(String operatingSystem) {
		if (!VALID_OPERATING_SYSTEMS.contains(operatingSystem)) {
			throw new IllegalArgumentException("Invalid operating system: " + operatingSystem + ". Expected one of " + VALID_OPERATING_SYSTEMS);
		}
		this.operatingSystem = operatingSystem;
	}

	/**
	 * Sets Dart SASS archive version.
	 *
	 * @param version Use the last known as {@link #LAST_KNOWN_VERSION}
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	private String getArchiveExtension() {
		return "windows".equals(this.operatingSystem) ? "zip" : "tar.gz";
	}
}
