/*
 * Builds a catalog of Hunter skin entries and picks one per hunter from a seed, so the same inputs
 * always give the same skin. reload fills an insertion-ordered map in a fixed order: nine vanilla
 * fallbacks, then the numbered packaged skins minus the blacklist, then entries from the JSON
 * config. A later source replaces an earlier entry with the same normalized id. The result is
 * published as immutable copies through volatile fields. Every public lookup except isPackSkin
 * calls ensureLoaded first, so the first call loads the catalog. choose filters by rank and class,
 * prefers packaged skins with an exact presentation match, and otherwise falls back from narrow
 * pools to broad ones.
 */
package com.welrebex.huntersociety.presence;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Hunter skin library.
 *
 * <p>Combines the vanilla fallback skins, the packaged {@code slhs_strict:*} Hunter skins and
 * optional external entries from the config file. Only the {@code wide} model is accepted.</p>
 */
public final class HunterSkinLibrary {
    /**
     * A relative path, resolved against the process working directory. reload writes a template
     * here when nothing exists, then reads its "skins" array.
     */
    private static final Path CONFIG_PATH = Path.of("config", "hunter_society", "skin_library.json");

    /** The only model currently accepted for skins. */
    private static final String MODEL_WIDE = "wide";

    /**
     * Serials run from 1 up to these counts inclusive, so male ids go from male_0001 to male_0337.
     */
    private static final int PACK_MALE_COUNT = 337;
    private static final int PACK_FEMALE_COUNT = 95;

    /** Canonical current pack id prefix. */
    private static final String PACK_ID_PREFIX = "slhs_strict:";

    /** Legacy pack id prefix. */
    private static final String LEGACY_PACK_ID_PREFIX = "slhs_pack:";

    /**
     * Packaged skin ids that are never registered and are migrated away from when found.
     */
    private static final Set<String> PACK_BLACKLIST = Set.of(
            "slhs_strict:male_0038",
            "slhs_strict:male_0082",
            "slhs_strict:male_0131",
            "slhs_strict:male_0136",
            "slhs_strict:male_0151",
            "slhs_strict:male_0180",
            "slhs_strict:male_0184",
            "slhs_strict:male_0193",
            "slhs_strict:male_0258",
            "slhs_strict:male_0273",
            "slhs_strict:male_0274",
            "slhs_strict:male_0306",
            "slhs_strict:male_0320",
            "slhs_strict:male_0334",
            "slhs_strict:female_0085",
            "slhs_strict:female_0091",
            "slhs_strict:female_0092",
            "slhs_strict:female_0093"
    );

    /**
     * 337 + 95 - 18 = 414; the value is only used in the log message.
     */
    private static final int ACTIVE_PACK_COUNT = (PACK_MALE_COUNT + PACK_FEMALE_COUNT) - PACK_BLACKLIST.size();

    /**
     * loaded is written last in reload, so a thread that reads true also sees the byId and entries
     * written before it.
     */
    private static volatile boolean loaded = false;
    private static volatile List<SkinEntry> entries = List.of();
    private static volatile Map<String, SkinEntry> byId = Map.of();

    private HunterSkinLibrary() {
    }

    /**
     * Builds a fresh map and swaps it in only when it is complete; readers keep the previous
     * immutable collections until then. Because external entries are added last, a config entry
     * reusing a packaged or vanilla id replaces it but keeps that id's original position in the
     * insertion order.
     */
    public static synchronized void reload() {
        LinkedHashMap<String, SkinEntry> catalog = new LinkedHashMap<>();
        addBuiltinDefaults(catalog);
        addPackagedHunterSkins(catalog);
        ensureExternalTemplate();
        loadExternal(catalog);
        // Map.copyOf does not keep insertion order, so choose iterates entries, not byId.
        byId = Map.copyOf(catalog);
        entries = List.copyOf(catalog.values());
        loaded = true;
        // The vanilla count is written as 9 to match addBuiltinDefaults. The external figure is
        // found by subtraction and clamped at zero, so a config entry that overrides an existing
        // id is not counted.
        HunterSociety.LOGGER.info("Hunter Society skin library loaded {} skin(s): {} active packaged Hunters ({} blacklisted), {} vanilla fallbacks, {} external.",
                entries.size(), ACTIVE_PACK_COUNT, PACK_BLACKLIST.size(),
                9, Math.max(0, entries.size() - 9 - ACTIVE_PACK_COUNT));
    }

    /**
     * The check is unsynchronized, so two racing threads may both call reload; the synchronized
     * modifier makes them run one after the other, and the second rebuilds the same catalog.
     */
    public static void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    public static int size() {
        ensureLoaded();
        return entries.size();
    }

    public static boolean contains(String id) {
        ensureLoaded();
        // Ids match after trimming and lowercasing, so " Vanilla:Steve " finds vanilla:steve; a
        // null id returns false without a lookup.
        return id != null && byId.containsKey(normalize(id));
    }

    public static SkinEntry byId(String id) {
        ensureLoaded();
        return id == null ? null : byId.get(normalize(id));
    }

    public static SkinEntry choose(SocietyHunterProfile profile, String presentation, String style, long seed) {
        ensureLoaded();
        // A null profile counts as rank "E" and class "fighter", and the score is raised to at
        // least 1. Every stored entry has bounds inside 1 to 6.
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile == null ? "E" : profile.rank));
        String role = normalize(profile == null ? "fighter" : profile.hunterClass);
        String wantedPresentation = normalize(presentation);
        String wantedStyle = normalize(style);

        // broad holds every entry passing rank and class; packExact holds packaged skins whose
        // presentation equals the request; presentationOnly holds other entries matching the
        // presentation or marked "any"; exact is the part of presentationOnly that also fits the
        // style.
        List<SkinEntry> packExact = new ArrayList<>();
        List<SkinEntry> exact = new ArrayList<>();
        List<SkinEntry> presentationOnly = new ArrayList<>();
        List<SkinEntry> broad = new ArrayList<>();

        for (SkinEntry entry : entries) {
            // Packaged skins have no class limits and ranks 1 to 6, so these checks drop them only
            // for a rank above 6.
            if (!entry.supportsRank(rank) || !entry.supportsClass(role)) {
                continue;
            }
            broad.add(entry);
            if (isPackSkin(entry.id())) {
                if (entry.presentation().equals(wantedPresentation)) {
                    packExact.add(entry);
                }
                // Packaged skins only count for their exact presentation.
                continue;
            }
            if (!entry.supportsPresentation(wantedPresentation)) {
                continue;
            }
            presentationOnly.add(entry);
            // An entry with no styles counts as a match for any requested style.
            if (entry.supportsStyle(wantedStyle)) {
                exact.add(entry);
            }
        }

        if (!packExact.isEmpty()) {
            // Any packaged match wins regardless of style. The seed is xored with a fixed constant
            // before mixing, so this index differs from the one the same seed would give in the
            // later pools.
            return packExact.get(Math.floorMod(mix32(seed ^ 0x48554e544552L), packExact.size()));
        }

        // Packaged skins exist for "male" and "female", so these pools mostly serve other
        // requests. A null presentation becomes "", which no packaged or vanilla skin equals, so
        // only external "any" entries reach presentationOnly; with none of them, broad is used.
        List<SkinEntry> pool = !exact.isEmpty() ? exact : (!presentationOnly.isEmpty() ? presentationOnly : broad);
        if (pool.isEmpty()) {
            // Nothing passed the rank and class filters.
            pool = entries;
        }
        // Reached only when the catalog itself is empty.
        if (pool.isEmpty()) {
            return fallbackEntry();
        }
        // mix32 can return a negative int; floorMod keeps the index in range, e.g. floorMod(-7, 5)
        // is 3.
        return pool.get(Math.floorMod(mix32(seed), pool.size()));
    }

    private static void addPackagedHunterSkins(Map<String, SkinEntry> out) {
        addPackRange(out, "male", "male_hunter_", PACK_MALE_COUNT, "male");
        addPackRange(out, "female", "female_hunter_", PACK_FEMALE_COUNT, "female");
    }

    private static void addPackRange(Map<String, SkinEntry> out, String folder, String filePrefix, int count, String presentation) {
        for (int i = 1; i <= count; i++) {
            // Zero padding gives "0038" for i = 38, the same form the blacklist ids use.
            String serial = String.format(Locale.ROOT, "%04d", i);
            String id = PACK_ID_PREFIX + folder + "_" + serial;
            if (isBlacklistedPackId(id)) {
                continue;
            }
            String texture = "hunter_society:textures/entity/hunters/strict/" + folder + "/" + filePrefix + serial + ".png";
            // With empty style and class sets, packaged entries pass every style and class check.
            add(out, new SkinEntry(id, texture, presentation, Set.of(), Set.of(), 1, 6, MODEL_WIDE, true));
        }
    }

    public static boolean isPackSkin(String id) {
        // Only the current prefix counts, so legacy slhs_pack ids are not treated as packaged
        // here.
        return id != null && normalize(id).startsWith(PACK_ID_PREFIX);
    }

    /** True for vanilla fallback ids, legacy packaged ids and blacklisted packaged ids. */
    public static boolean shouldMigrateToPack(String id) {
        ensureLoaded();
        // A null id becomes "", which matches none of the three checks, so the result is false.
        String normalized = normalize(id);
        return normalized.startsWith("vanilla:")
                || normalized.startsWith(LEGACY_PACK_ID_PREFIX)
                || isBlacklistedPackId(normalized);
    }

    private static boolean isBlacklistedPackId(String id) {
        return id != null && PACK_BLACKLIST.contains(normalize(id));
    }

    private static void addBuiltinDefaults(Map<String, SkinEntry> out) {
        // Four male and five female fallbacks, each with three style tags, no class limit and
        // ranks 1 to 6.
        add(out, builtin("vanilla:steve", "minecraft:textures/entity/player/wide/steve.png", "male", Set.of("casual", "street", "athletic")));
        add(out, builtin("vanilla:efe", "minecraft:textures/entity/player/wide/efe.png", "male", Set.of("casual", "street", "smart")));
        add(out, builtin("vanilla:kai", "minecraft:textures/entity/player/wide/kai.png", "male", Set.of("street", "athletic", "tactical")));
        add(out, builtin("vanilla:sunny", "minecraft:textures/entity/player/wide/sunny.png", "male", Set.of("casual", "street", "premium")));

        add(out, builtin("vanilla:alex", "minecraft:textures/entity/player/wide/alex.png", "female", Set.of("casual", "athletic", "street")));
        add(out, builtin("vanilla:ari", "minecraft:textures/entity/player/wide/ari.png", "female", Set.of("casual", "smart", "street")));
        add(out, builtin("vanilla:makena", "minecraft:textures/entity/player/wide/makena.png", "female", Set.of("athletic", "street", "tactical")));
        add(out, builtin("vanilla:noor", "minecraft:textures/entity/player/wide/noor.png", "female", Set.of("smart", "casual", "premium")));
        add(out, builtin("vanilla:zuri", "minecraft:textures/entity/player/wide/zuri.png", "female", Set.of("street", "premium", "smart")));
    }

    private static SkinEntry builtin(String id, String texture, String presentation, Set<String> styles) {
        return new SkinEntry(id, texture, presentation, styles, Set.of(), 1, 6, MODEL_WIDE, true);
    }

    private static SkinEntry fallbackEntry() {
        // Returns a new entry equal to the vanilla:steve built-in, for when the catalog offers
        // nothing.
        return builtin("vanilla:steve", "minecraft:textures/entity/player/wide/steve.png", "male", Set.of("casual", "street", "athletic"));
    }

    /**
     * Entries go straight into the catalog, so if an exception stops the loop, the entries already
     * read stay loaded and the rest of the array is skipped.
     */
    private static void loadExternal(Map<String, SkinEntry> out) {
        if (!Files.isRegularFile(CONFIG_PATH)) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(CONFIG_PATH, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonArray skins = parsed.getAsJsonObject().getAsJsonArray("skins");
            if (skins == null) {
                return;
            }
            for (JsonElement element : skins) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                String id = string(obj, "id");
                String texture = string(obj, "texture");
                String presentation = normalize(string(obj, "presentation"));
                String model = normalize(string(obj, "model"));
                // A missing model defaults to wide; any other value is rejected just below.
                if (model.isBlank()) {
                    model = MODEL_WIDE;
                }
                if (id.isBlank() || texture.isBlank()) {
                    continue;
                }
                if (!MODEL_WIDE.equals(model)) {
                    HunterSociety.LOGGER.warn("Ignoring skin '{}' because model '{}' is not supported yet (wide only).", id, model);
                    continue;
                }
                if (!validTextureLocation(texture)) {
                    HunterSociety.LOGGER.warn("Ignoring skin '{}' because texture '{}' is not a valid resource location.", id, texture);
                    continue;
                }
                // An unknown or missing presentation becomes "any", so the entry can match every
                // requested presentation.
                if (!presentation.equals("male") && !presentation.equals("female") && !presentation.equals("any")) {
                    presentation = "any";
                }
                Set<String> styles = strings(obj.getAsJsonArray("styles"));
                Set<String> classes = strings(obj.getAsJsonArray("classes"));
                // minRank is clamped to 1..6 and maxRank to minRank..6, so minRank 4 with maxRank
                // 2 gives the range 4..4.
                int minRank = intValue(obj, "minRank", 1, 1, 6);
                int maxRank = intValue(obj, "maxRank", 6, minRank, 6);
                // The id is normalized, but the texture is only trimmed; validTextureLocation has
                // already required lowercase.
                add(out, new SkinEntry(normalize(id), texture.trim(), presentation, styles, classes, minRank, maxRank, model, false));
            }
        } catch (Exception ex) {
            HunterSociety.LOGGER.error("Could not read {}: {}", CONFIG_PATH, ex.getMessage());
        }
    }

    /**
     * Runs on every reload but writes only when the path does not exist. The example sits under
     * its own key, so loadExternal ignores it, and the written "skins" array is empty.
     */
    private static void ensureExternalTemplate() {
        if (Files.exists(CONFIG_PATH)) {
            return;
        }
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("_comment", "Optional curated Hunter skins. Put the PNG in a resource pack/mod and reference its full texture ResourceLocation. Wide/classic 64x64 skins only. Restart after editing.");
            JsonArray examples = new JsonArray();
            JsonObject example = new JsonObject();
            example.addProperty("id", "my_pack:modern_female_01");
            example.addProperty("texture", "my_pack:textures/entity/hunters/modern_female_01.png");
            example.addProperty("presentation", "female");
            example.addProperty("model", "wide");
            JsonArray styles = new JsonArray();
            styles.add("casual"); styles.add("street");
            example.add("styles", styles);
            JsonArray classes = new JsonArray();
            classes.add("assassin"); classes.add("ranger");
            example.add("classes", classes);
            example.addProperty("minRank", 1);
            example.addProperty("maxRank", 6);
            examples.add(example);
            root.add("example_do_not_copy_unless_texture_exists", examples);
            root.add("skins", new JsonArray());
            Files.writeString(CONFIG_PATH, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            HunterSociety.LOGGER.warn("Could not create optional skin library template at {}: {}", CONFIG_PATH, ex.getMessage());
        }
    }

    private static void add(Map<String, SkinEntry> out, SkinEntry entry) {
        // Keys are normalized while the entry keeps its id as given; built-in and packaged ids are
        // already lowercase.
        out.put(normalize(entry.id()), entry);
    }

    private static String string(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        // A missing key, a JSON null, an object or an array all give "", which callers treat as
        // blank.
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    /**
     * Values are normalized, and blanks and non-primitives are dropped, so duplicates that differ
     * only in case or spacing collapse into one.
     */
    private static Set<String> strings(JsonArray values) {
        if (values == null) {
            return Set.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (JsonElement value : values) {
            if (value != null && value.isJsonPrimitive()) {
                String normalized = normalize(value.getAsString());
                if (!normalized.isBlank()) {
                    out.add(normalized);
                }
            }
        }
        // Set.copyOf gives an immutable set whose iteration order is unspecified, so the
        // LinkedHashSet order is not kept.
        return Set.copyOf(out);
    }

    private static int intValue(JsonObject obj, String key, int fallback, int min, int max) {
        try {
            JsonElement value = obj.get(key);
            // A value Gson cannot read as an int throws, and the catch returns the fallback
            // without clamping.
            int result = value == null ? fallback : value.getAsInt();
            return Math.max(min, Math.min(max, result));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Needs a non-empty namespace and path around the first colon, from lowercase letters, digits
     * and the listed punctuation, ending in .png. "my_pack:Skins/a.png" fails on the uppercase S,
     * and a second colon fails because the path pattern has none.
     */
    private static boolean validTextureLocation(String value) {
        int colon = value.indexOf(':');
        if (colon <= 0 || colon >= value.length() - 1) {
            return false;
        }
        String namespace = value.substring(0, colon);
        String path = value.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+")
                && path.matches("[a-z0-9_./-]+")
                && path.endsWith(".png");
    }

    /**
     * Spreads nearby seeds across the int range with shift-xor steps and multiplications by fixed
     * constants. The last step folds the high half into the low half before the cast, so all 64
     * bits affect the result.
     */
    private static int mix32(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (int) (value ^ (value >>> 32));
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * builtin is true for vanilla and packaged entries and false for config entries. Null style or
     * class sets are treated as no restriction.
     */
    public record SkinEntry(String id, String texture, String presentation, Set<String> styles, Set<String> classes, int minRank, int maxRank, String model, boolean builtin) {
        public boolean supportsPresentation(String wanted) {
            return "any".equals(presentation) || presentation.equals(wanted);
        }

        public boolean supportsStyle(String wanted) {
            return styles == null || styles.isEmpty() || styles.contains(wanted);
        }

        public boolean supportsClass(String wanted) {
            return classes == null || classes.isEmpty() || classes.contains(wanted);
        }

        public boolean supportsRank(int rank) {
            // Both bounds are inclusive, so an entry with ranks 1 to 6 accepts ranks 1 through 6.
            return rank >= minRank && rank <= maxRank;
        }
    }
}
