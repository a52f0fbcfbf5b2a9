// Stand-in for the Paper server and the Bukkit API.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {

    private static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private static final List<JavaPlugin> plugins = new ArrayList<>();
    private static volatile boolean stopped;

    public static BukkitScheduler getScheduler() {
        // This stub ignores the plugin and returns an empty task, unlike Bukkit, which rejects a
        // null or disabled plugin and returns a cancellable task with an id.
        return (plugin, task) -> {
            tasks.add(task);
            return new BukkitTask() {
            };
        };
    }

    public static void shutdown() {
        stopped = true;
    }

    public static void main(String[] args) throws Exception {
        enable(new File("plugins"));
        run();
    }

    public static void enable(File folder) throws Exception {
        stopped = false;
        for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Bukkit.class.getClassLoader());
            Map<String, String> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance();
            plugin.init(new File(folder, description.get("name")));
            plugin.onEnable();
            plugins.add(plugin);
        }
    }

    // The main thread: one tick each 50 ms.
    public static void run() {
        while (!stopped) {
            LockSupport.parkNanos(50_000_000L);
            while (!tasks.isEmpty()) {
                tasks.poll().run();
            }
        }
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }
}
