/*
 * Runs the built plugin jar end to end inside the stub server. start copies the jar into a
 * temporary plugins folder, picks a free port, optionally writes config.yml, enables the plugins
 * and starts the tick loop on its own thread. send then calls the plugin over HTTP and returns the
 * status code and body as one string. Each test must call start before send, and stop ends the
 * loop and joins the thread after every test.
 */
package com.quanerix.backendautoshutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackendAutoShutdownTest {

    @TempDir
    Path plugins;
    /**
     * JUnit creates a new test instance for each method by default, so each test gets a fresh,
     * unstarted thread, and a Thread can be started only once.
     */
    private final Thread server = new Thread(Bukkit::run);
    private String config = "secret: token\nport: ";
    private int port;

    private Path start(boolean withConfig) throws Exception {
        Files.copy(Path.of("target/backendautoshutdown-1.0.jar"), this.plugins.resolve("plugin.jar"));
        // The folder name must match the name in the jar's plugin.yml, because the stub enables
        // each plugin with that folder as its data folder.
        Path file = Files.createDirectories(this.plugins.resolve("AdvancedShutdown-Paper")).resolve("config.yml");
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        if (withConfig) {
            // The port is appended and stored back into the field, for example "secret:
            // token\nport: 51234", so later assertions compare the file against this exact text.
            Files.writeString(file, this.config += this.port);
        }
        Bukkit.enable(this.plugins.toFile());
        this.server.start();
        return file;
    }

    private String send(String method, String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + this.port + path).openConnection();
        http.setRequestMethod(method);
        int status = http.getResponseCode();
        // Error statuses are read from the error stream because getInputStream throws for codes of
        // 400 and above.
        return status + " " + new String((status < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes());
    }

    @AfterEach
    void stop() throws InterruptedException {
        Bukkit.shutdown();
        this.server.join();
    }

    @Test
    void enableWritesTheDefaultConfigOnFirstStart() throws Exception {
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(start(false)));
    }

    @Test
    void pingAnswersTheConfiguredSecretAndLeavesTheConfig() throws Exception {
        Path file = start(true);
        assertEquals("200 OK", send("GET", "/ping?secret=token"));
        assertEquals(this.config, Files.readString(file));
    }

    @Test
    void refusesEverySecretWhenNoneIsSet() throws Exception {
        this.config = "port: ";
        start(true);
        assertEquals("401 Unauthorized.", send("POST", "/shutdown"));
        assertEquals("401 Unauthorized.", send("POST", "/shutdown?secret=your-secret-token"));
    }

    @Test
    void remoteShutdownRunsOnTheMainThreadAndDisablesThePlugin() throws Exception {
        start(true);
        assertEquals("200 OK", send("GET", "/ping?secret=token"));
        assertEquals("404 Not Found.", send("GET", "/shutdown?secret=token"));
        assertEquals("404 Not Found.", send("GET", "/other?secret=token"));
        assertEquals("200 Shutdown initiated.", send("POST", "/shutdown?secret=token"));
        // Waits up to five seconds for the tick loop to end before the ping must be refused.
        this.server.join(5000);
        assertThrows(ConnectException.class, () -> send("GET", "/ping?secret=token"));
    }
}
