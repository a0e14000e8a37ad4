// Stand-in for FML's game paths: the config folder of the run folder; ModLoader sets the run folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only CONFIGDIR here; FML also has GAMEDIR and MODSDIR.
     */
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() { return gameDir.resolve(relative); }

    /** Points every path at a run folder and creates its config folder. */
    public static void setGameDir(Path runDir) {
        gameDir = runDir.toAbsolutePath();
        try {
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
