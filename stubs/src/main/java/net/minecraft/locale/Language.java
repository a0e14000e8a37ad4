// Stand-in for Minecraft's language table: loads assets/<mod id>/lang/en_us.json of every mod on the class path
// (mods found by their META-INF/neoforge.mods.toml) and formats translation keys with their arguments.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%d])");
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadAll());
                current = instance;
            }
        }
        return current;
    }

    private static Map<String, String> loadAll() {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (matcher.find()) namespaces.add(matcher.group(1));
                }
            }
            for (String namespace : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStreamReader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) entries.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException failed) {
            // Any unreadable language file stops loading with this exception here, whereas the
            // game logs the failure and keeps the strings it could read.
            throw new IllegalStateException("Could not read language files", failed);
        }
        return entries;
    }

    public boolean has(String key) { return entries.containsKey(key); }

    /** The raw text of a key, or the key itself when no file defines it. */
    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    /** Fills %s and %n$s with the arguments in order; %% is a literal percent sign. */
    public String format(String key, String fallback, Object... args) {
        String pattern = entries.getOrDefault(key, fallback == null ? key : fallback);
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if ("%".equals(matcher.group(2))) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // A missing argument becomes an empty string here, whereas the game's I18n.get
                // formats with String.format and gives a "Format error" text when the arguments do
                // not fit.
                replacement = index >= 0 && index < args.length ? String.valueOf(args[index]) : "";
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
