package org.braritra.jdartsass;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves, on 127.0.0.1, the Dart Sass release folder that the build lays out from the npm package (see pom.xml), in place of the release server.
 * The next download stops after 1 KiB when {@code breakOff} is set: to the length it announces, or to 0 to send it in chunks.
 */
final class ReleaseServer implements AutoCloseable {

	private static final Path RELEASES = Paths.get(System.getProperty("jdartsass.releases"));

	final AtomicInteger downloads = new AtomicInteger();
	volatile Long breakOff;
	private final HttpServer server;

	ReleaseServer() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			this.downloads.incrementAndGet();
			Path file = RELEASES.resolve(exchange.getRequestURI().getPath().substring(1));
			if (this.breakOff != null) {
				exchange.sendResponseHeaders(200, this.breakOff);
				this.breakOff = null;
				exchange.getResponseBody().write(Files.readAllBytes(file), 0, 1024);
				exchange.getResponseBody().flush();
				throw new IOException("download broken off midway");
			}
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		});
		this.server.start();
	}

	Distribution distribution() {
		Distribution distribution = new Distribution();
		distribution.setBaseUrl("http://127.0.0.1:" + this.server.getAddress().getPort());
		distribution.setVersion(System.getProperty("jdartsass.version"));
		return distribution;
	}

	@Override
	public void close() {
		this.server.stop(0);
	}
}
