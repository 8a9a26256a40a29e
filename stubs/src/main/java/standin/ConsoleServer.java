// Stand-in for the Minecraft server that hosts a Bukkit plug-in, doing the host's part and no
// more: it enables each plugins/*.jar, runs the lines typed on the console as commands and runs a
// scheduler at 20 ticks a second, all on the main thread; `stop` or the end of the input disables
// the plug-ins and exits. Its working directory is the server folder. See README.md.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, BukkitScheduler {

	private static final long NANOS_PER_TICK = 50000000L;

	private final List<Task> tasks = new ArrayList<Task>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final ConsoleCommandSender console = message -> System.out.println(message);
	private long currentTick;
	private boolean running = true;

	public static void main(String[] args) throws Exception {
		ConsoleServer server = new ConsoleServer();
		server.enablePlugins(new File("plugins"));
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String command = line;
					server.runTask(null, () -> server.dispatch(command));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			server.runTask(null, () -> server.dispatch("stop"));
		});
		reader.setDaemon(true);
		reader.start();
		server.run();
		for (JavaPlugin plugin : server.plugins)
			plugin.onDisable();
		System.exit(0);
	}

	private void enablePlugins(File folder) throws Exception {
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			Map<String, Object> description;
			try (JarFile jarFile = new JarFile(jar)) {
				description = new Yaml().load(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
			}
			String name = (String) description.get("name");
			Map<String, PluginCommand> own = new HashMap<String, PluginCommand>();
			Map<?, ?> declared = (Map<?, ?>) description.get("commands");
			for (Object label : declared == null ? new ArrayList<Object>() : declared.keySet())
				own.put(label.toString().toLowerCase(Locale.ROOT), new PluginCommand());
			commands.putAll(own);
			// A loader of its own, so the plug-in can put its libraries on its own class path.
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
			JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
					.getDeclaredConstructor().newInstance();
			plugin.init(this, jar, new File(folder, name), name, own);
			System.out.println("Enabling " + name);
			plugin.onEnable();
			plugins.add(plugin);
		}
	}

	private void dispatch(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].isEmpty())
			return;
		if (words[0].equalsIgnoreCase("stop")) {
			if (running)
				System.out.println("Stopping the server");
			running = false;
			return;
		}
		PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
		if (command == null)
			System.out.println("Unknown command: " + words[0]);
		else
			command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	private void run() throws InterruptedException {
		long start = System.nanoTime();
		while (running) {
			List<Task> due = new ArrayList<Task>();
			synchronized (tasks) {
				currentTick++;
				for (Task task : tasks)
					if (task.next <= currentTick)
						due.add(task);
			}
			for (Task task : due) {
				synchronized (tasks) {
					if (!tasks.contains(task))
						continue;
				}
				try {
					task.runnable.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// This stub runs a task once when its period is 0 or less, while Bukkit's
				// scheduler treats a period of 0 as 1, so the task repeats every tick.
				if (task.period > 0)
					task.next += task.period;
				else
					task.cancel();
			}
			long wait = start + currentTick * NANOS_PER_TICK - System.nanoTime();
			if (wait > 0)
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		}
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return runTaskTimer(plugin, task, 1, 0);
	}

	@Override
	public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
		synchronized (tasks) {
			Task task = new Task(runnable, currentTick + Math.max(delay, 1), period);
			tasks.add(task);
			return task;
		}
	}

	private class Task implements BukkitTask {

		private final Runnable runnable;
		private final long period;
		private long next;

		Task(Runnable runnable, long next, long period) {
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}

		@Override
		public void cancel() {
			synchronized (tasks) {
				tasks.remove(this);
			}
		}
	}
}
