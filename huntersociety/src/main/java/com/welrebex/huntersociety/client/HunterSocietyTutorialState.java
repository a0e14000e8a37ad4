/*
 * Stores tutorial progress in a properties file in the config directory: a disabled flag, the
 * completed tutorial version and comma-joined chapter IDs. Every public method except the two
 * session markers first calls load, which reads the file at most once. Each mutator then rewrites
 * the whole file through save. promptedThisSession is never written to the file, so it starts
 * false on every launch. shouldPrompt returns true only when prompts are not disabled, the
 * completed version is below TUTORIAL_VERSION and nobody has been prompted this session.
 */
package com.welrebex.huntersociety.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public final class HunterSocietyTutorialState {
    public static final int TUTORIAL_VERSION = 1;

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("hunter_society_tutorial.properties");
    private static boolean loaded;
    private static boolean disabled;
    private static int completedVersion;
    private static final Set<String> completedChapters = new HashSet<>();
    private static boolean promptedThisSession;

    private HunterSocietyTutorialState() {
    }

    /**
     * A missing file or a read error leaves properties empty, giving the defaults: prompts
     * enabled, version 0 and no chapters. An unparsable version also becomes 0. loaded is set
     * before reading, so the read is never attempted twice.
     */
    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Properties properties = new Properties();
        if (Files.isRegularFile(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                properties.load(in);
            } catch (IOException ignored) {
            }
        }
        disabled = Boolean.parseBoolean(properties.getProperty("disabled", "false"));
        try {
            completedVersion = Integer.parseInt(properties.getProperty("completedVersion", "0"));
        } catch (NumberFormatException ignored) {
            completedVersion = 0;
        }
        String chapters = properties.getProperty("completedChapters", "");
        // Example: "a, b,,c" splits into "a", " b", "" and "c"; the blank piece is skipped and the
        // rest are trimmed, giving {a, b, c}. An empty property yields one blank piece and no
        // chapters.
        for (String id : chapters.split(",")) {
            if (!id.isBlank()) {
                completedChapters.add(id.trim());
            }
        }
    }

    /**
     * load runs first so that values from the file are in memory before the whole file is
     * rewritten. Chapter order follows HashSet iteration. Write errors are dropped, and the
     * in-memory state keeps the change.
     */
    private static void save() {
        load();
        Properties properties = new Properties();
        properties.setProperty("disabled", Boolean.toString(disabled));
        properties.setProperty("completedVersion", Integer.toString(completedVersion));
        properties.setProperty("completedChapters", String.join(",", completedChapters));
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                properties.store(out, "Solo Leveling: Hunter Society tutorial progress");
            }
        } catch (IOException ignored) {
        }
    }

    public static boolean shouldPrompt() {
        load();
        return !disabled && completedVersion < TUTORIAL_VERSION && !promptedThisSession;
    }

    public static void markPromptedThisSession() {
        promptedThisSession = true;
    }

    public static void postponeForSession() {
        promptedThisSession = true;
    }

    /**
     * Also marks the session as prompted, so shouldPrompt is false at once as well as on later
     * launches.
     */
    public static void disablePrompts() {
        load();
        disabled = true;
        promptedThisSession = true;
        save();
    }

    /**
     * promptedThisSession is left as is, so if the prompt was already shown or postponed this
     * session it waits for the next launch.
     */
    public static void enablePrompts() {
        load();
        disabled = false;
        save();
    }

    public static boolean isChapterComplete(String id) {
        load();
        return id != null && completedChapters.contains(id);
    }

    /**
     * The ID is stored untrimmed. A null or blank ID changes nothing and skips the save.
     */
    public static void completeChapter(String id) {
        load();
        if (id != null && !id.isBlank()) {
            completedChapters.add(id);
            save();
        }
    }

    /**
     * Duplicates in ids are counted each time they match. Null entries are looked up in the set
     * like any other value.
     */
    public static int completedCount(Iterable<String> ids) {
        load();
        int count = 0;
        for (String id : ids) {
            if (completedChapters.contains(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * shouldPrompt stays false on later launches until TUTORIAL_VERSION is raised above the stored
     * value.
     */
    public static void completeTutorial() {
        load();
        completedVersion = TUTORIAL_VERSION;
        promptedThisSession = true;
        save();
    }

    /**
     * loaded is set without reading, so these cleared values overwrite the file. Because
     * promptedThisSession is cleared, the manager can show the welcome screen again this session
     * once no screen is open.
     */
    public static void reset() {
        loaded = true;
        disabled = false;
        completedVersion = 0;
        completedChapters.clear();
        promptedThisSession = false;
        save();
    }
}
