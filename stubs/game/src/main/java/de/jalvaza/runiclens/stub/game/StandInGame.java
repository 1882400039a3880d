// Stand-in for the game's launcher (Minecraft 26.1.2 with Fabric Loader, not served here): it puts
// every mod jar of <gameDir>/mods/ on the class path and runs the game session with them.
package de.jalvaza.runiclens.stub.game;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public final class StandInGame {
    private static final String LOADED = "runiclens.game.modsLoaded";

    private StandInGame() {
    }

    /**
     * Usage: StandInGame &lt;gameDir&gt;; commands come from standard input, one a line. The first
     * start relaunches the JVM with the mod jars added to its class path, as the loader does.
     */
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) {
            System.err.println("Aufruf: StandInGame <gameDir>   (Befehle über die Standardeingabe)");
            System.exit(2);
        }
        Path gameDirectory = Path.of(arguments[0]).toAbsolutePath().normalize();
        if (Boolean.getBoolean(LOADED)) {
            GameSession session = new GameSession(gameDirectory, System.out);
            session.start();
            session.readCommands(System.in);
            System.exit(0);
        }
        List<String> classPath = new ArrayList<>(modJars(gameDirectory.resolve("mods")));
        classPath.add(System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-D" + LOADED + "=true");
        command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), StandInGame.class.getName(),
                gameDirectory.toString()));
        System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** The jars of the folder that hold a fabric.mod.json. */
    static List<String> modJars(Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> files = Files.list(mods)) {
            return files.filter(file -> file.toString().endsWith(".jar")).filter(StandInGame::isMod).sorted()
                    .map(Path::toString).toList();
        }
    }

    private static boolean isMod(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getEntry("fabric.mod.json") != null;
        } catch (IOException error) {
            return false;
        }
    }
}
