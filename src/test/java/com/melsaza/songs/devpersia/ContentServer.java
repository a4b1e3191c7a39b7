package com.melsaza.songs.devpersia;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The host's part of the app maker's content server: serves the static files of stubs/content on
 * 127.0.0.1 at the port that the app's track files name, while the app runs.
 */
final class ContentServer implements AutoCloseable {
	private final HttpServer server;

	ContentServer(File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String name = file.getName();
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
					: name.endsWith(".html") ? "text/html" : "text/plain");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
