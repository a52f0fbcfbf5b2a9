/*
 * Runs a small embedded HTTP server inside a Paper plugin so that a caller holding a shared secret
 * can check that the server is up or make it shut down. onEnable sets up a logger, makes sure a
 * config file exists, reads the port and secret, and starts the server; onDisable stops it. Each
 * request is checked against the secret before routing: GET /ping answers OK and POST /shutdown
 * schedules a server shutdown.
 */
package com.quanerix.backendautoshutdown;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class BackendAutoShutdown extends JavaPlugin {

    private WebhookServer webhookServer;
    private String webhookPath;
    private String webhookToken;
    private Logger customLogger;

    @Override
    public void onEnable() {
        // The trailing braces make an anonymous subclass because Logger's constructor is
        // protected; handlers are copied from the plugin logger's parent so output reaches the
        // same console.
        this.customLogger = new Logger("AdvancedShutdown", null) {};
        for (Handler handler : getLogger().getParent().getHandlers()) {
            customLogger.addHandler(handler);
        }
        customLogger.setUseParentHandlers(true);

        customLogger.info("    ____  _   ___    __   __  _________");
        customLogger.info("   / __ \\/ | / / |  / /  /  |/  / ____/");
        customLogger.info("  / /_/ /  |/ /| | / /  / /|_/ / /     ");
        customLogger.info(" / _, _/ /|  / | |/ /  / /  / / /___   ");
        customLogger.info("/_/ |_/_/ |_/  |___/  /_/  /_/\\____/   ");
        customLogger.info("                                       ");
        customLogger.info("AdvancedShutdown for Paper V1.0");

        // The config lives in a folder beside this plugin's data folder, not in getDataFolder()
        // itself.
        File customDir = new File(getDataFolder().getParentFile(), "AdvancedShutdown-Paper");
        if (!customDir.exists()) {
            customDir.mkdirs();
        }

        File configFile = new File(customDir, "config.yml");
        // The bundled default is copied only when no file exists, so user edits survive restarts;
        // if copying fails, loading still proceeds and the defaults below apply.
        if (!configFile.exists()) {
            try (InputStream in = getResource("config.yml")) {
                if (in == null) {
                    throw new IOException("Default config.yml not found in JAR.");
                }
                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                customLogger.log(Level.SEVERE, "Could not create default config.yml: " + e.getMessage(), e);
            }
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // Falls back to 8080 when the key is absent.
        int port = config.getInt("port", 8080);
        // With no secret configured the token stays null, so no request can pass the check in
        // serve.
        this.webhookToken = config.getString("secret", null);

        try {
            this.webhookServer = new WebhookServer(port);
            // false keeps the listener thread non-daemon.
            this.webhookServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            customLogger.info("Internal web server started on port " + port);
        } catch (IOException e) {
            customLogger.log(Level.SEVERE, "Could not start internal web server: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDisable() {
        if (this.webhookServer != null) {
            this.webhookServer.stop();
            customLogger.info("Internal web server stopped.");
        }
        customLogger.info("AdvancedShutdown disabled.");
    }

    private class WebhookServer extends NanoHTTPD {

        public WebhookServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            // Requests without a "secret" parameter are treated as unauthorized
            List<String> secretValues = session.getParameters().get("secret");
            // Only the first value is used when the parameter is repeated.
            String secret = (secretValues == null || secretValues.isEmpty()) ? null : secretValues.get(0);

            // The secret is checked before the path, so an unknown path with a bad secret gets 401
            // rather than 404.
            if (secret == null || !secret.equals(BackendAutoShutdown.this.webhookToken)) {
                customLogger.warning("Received request with invalid secret.");
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized.");
            }

            if (uri.equals("/ping") && session.getMethod() == Method.GET) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
            } else if (uri.equals("/shutdown") && session.getMethod() == Method.POST) {
                customLogger.info("Received shutdown command from Velocity proxy. Shutting down server...");
                // serve runs on a NanoHTTPD worker thread, so the shutdown is queued for the main
                // server thread; the response is sent before the shutdown actually begins.
                Bukkit.getScheduler().runTask(BackendAutoShutdown.this, Bukkit::shutdown);
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "Shutdown initiated.");
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found.");
            }
        }
    }
}
