/*
 * Gives each society hunter a stable look and carries it to clients as a string. ensureAppearance
 * fills the profile's presentation, style, wardrobe variant and skin id using a seed built from
 * hunter id, name and class, so the same profile draws the same values; hunters with a dedicated
 * canonical texture are skipped. skinKey turns the profile into a descriptor of the form texture
 * plus "|wardrobe=style_NN", and textureKey, textureLocation and wardrobeLocation split such a
 * descriptor back into resource locations. syncedName stores a descriptor in a name's style
 * insertion and syncedSkinKey reads it back from an entity.
 */
package com.welrebex.huntersociety.presence;

import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.solocraft.entity.HunterEntity;

/**
 * Assigns presentation, skin and wardrobe layer deterministically from the hunter profile.
 */
public final class HunterAppearanceResolver {
    /**
     * Variants run from 1 to this value and skinKey prints them with two digits, so the value must
     * stay below 100 for wardrobeLocation's two-digit pattern to accept them.
     */
    public static final int WARDROBE_VARIANTS_PER_STYLE = 8;
    /**
     * Marks a name insertion as carrying a skin descriptor; syncedSkinKey ignores insertions
     * without it.
     */
    private static final String SYNCED_SKIN_PREFIX = "hunter_society_skin:";
    /**
     * Separates texture id from wardrobe name in a descriptor; textureKey and wardrobeLocation
     * both split at its first occurrence.
     */
    private static final String WARDROBE_TOKEN = "|wardrobe=";
    /**
     * The order sets the iteration order of the weight map in chooseModernStyle, so reordering
     * changes which style a given roll lands on.
     */
    private static final String[] MODERN_STYLES = {
            "casual", "street", "smart", "athletic", "tactical", "premium"
    };
    /**
     * Trimmed lower-case names of canonical hunters that use a fixed texture and never receive a
     * generated appearance.
     */
    private static final Set<String> DEDICATED_CANONICAL_SKINS = Set.of(
            "thomas andre", "cha hae-in", "choi jong-in", "liu zhigang", "go gunhee", "kang taeshik"
    );

    /**
     * Lower-case first names that force the female presentation; they are checked before the
     * masculine set.
     */
    private static final Set<String> FEMININE_FIRST_NAMES = Set.of(
            "hana", "sora", "yuki", "nara", "mika", "zara", "kira", "nova", "sera", "lyra",
            "vera", "mira", "aria", "ha-neul", "yu-jin", "ji-won", "seo-yeon", "na-ri",
            "hye-jin", "hae-in"
    );
    private static final Set<String> MASCULINE_FIRST_NAMES = Set.of(
            "jin", "kai", "ryu", "toma", "eren", "leon", "dash", "axel", "rio", "vex",
            "colt", "orion", "blaze", "storm", "kael", "rex", "zion", "dusk", "flint",
            "min-jun", "ji-hoon", "seo-jun", "hyun-woo", "tae-hyun", "joon-ho", "sung-min",
            "dong-hyun", "jae-min", "woo-jin", "tae-gyu", "jongsoo", "thomas", "liu",
            "christopher", "siddharth", "antoine", "jonas", "lennart", "jay", "choi",
            "baek", "lim", "ma", "park", "go", "goto", "hwang", "min"
    );
    /**
     * A name of two or more words whose first word is listed here is matched by its second word; a
     * single-word "park" is still read as the first name and hits the masculine set.
     */
    private static final Set<String> KOREAN_FAMILY_NAMES = Set.of(
            "kim", "lee", "park", "choi", "jung", "kang", "cho", "yoon", "jang", "lim",
            "han", "shin", "yun"
    );

    private HunterAppearanceResolver() {
    }

    /**
     * Returns true only when it wrote new values. Nothing changes while every stored field is
     * valid and the skin is still in the library and not due for pack migration. When any check
     * fails, a valid presentation and style are kept, but variant and skin id are always
     * recomputed.
     */
    public static boolean ensureAppearance(SocietyHunterProfile profile) {
        if (profile == null || hasDedicatedCanonicalSkin(profile)) {
            return false;
        }
        HunterSkinLibrary.ensureLoaded();
        boolean needsAssignment = !profile.appearanceProfileAssigned
                || !isPresentation(profile.appearancePresentation)
                || !isModernStyle(profile.appearanceStyle)
                || profile.appearanceVariant < 1
                || profile.appearanceVariant > WARDROBE_VARIANTS_PER_STYLE
                || profile.appearanceSkinId == null
                || profile.appearanceSkinId.isBlank()
                || !HunterSkinLibrary.contains(profile.appearanceSkinId)
                || HunterSkinLibrary.shouldMigrateToPack(profile.appearanceSkinId);
        if (!needsAssignment) {
            return false;
        }

        // When resolvePresentation falls through to its random roll it draws from this Random
        // before chooseModernStyle does, so the style roll depends on whether a presentation was
        // already stored.
        Random random = new Random(appearanceSeed(profile));
        String presentation = isPresentation(profile.appearancePresentation)
                ? profile.appearancePresentation
                : resolvePresentation(profile, random);
        String style = isModernStyle(profile.appearanceStyle)
                ? profile.appearanceStyle
                : chooseModernStyle(profile, random);
        // The skin choice gets the seed XORed with a fixed constant instead of the shared Random,
        // so it does not depend on how many values were drawn above.
        HunterSkinLibrary.SkinEntry skin = HunterSkinLibrary.choose(
                profile, presentation, style, appearanceSeed(profile) ^ 0x51a7c0deL
        );
        profile.appearancePresentation = presentation;
        profile.appearanceStyle = style;
        // Uses the seed shifted down by 9 bits; floorMod keeps negative ints in range, e.g. -3
        // gives 5 and variant 6, so any seed yields 1 to 8.
        profile.appearanceVariant = 1 + Math.floorMod((int) (appearanceSeed(profile) >>> 9), WARDROBE_VARIANTS_PER_STYLE);
        profile.appearanceSkinId = skin.id();
        // Set only after every field holds a valid value.
        profile.appearanceProfileAssigned = true;
        return true;
    }

    /** Returns the player texture plus a wardrobe suffix. */
    public static String skinKey(SocietyHunterProfile profile) {
        // A null profile gets the default player texture with casual variant 1.
        if (profile == null) {
            return "minecraft:textures/entity/player/wide/steve.png" + WARDROBE_TOKEN + "casual_01";
        }
        String normalizedName = normalize(profile.name);
        // This one canonical name maps to a fixed texture outside this mod's namespace and is
        // checked before the general canonical path.
        if (profile.canonical && "kang taeshik".equals(normalizedName)) {
            return "sololeveling:textures/entities/kangskin1.png";
        }
        // The file name is the normalized name with hyphens and spaces turned into underscores and
        // apostrophes dropped, so "Dark Knight-Two" becomes "dark_knight_two".
        if (profile.canonical && DEDICATED_CANONICAL_SKINS.contains(normalizedName)) {
            return "hunter_society:textures/entity/canonical/" + canonicalFileName(profile.name) + ".png";
        }

        // Can write new values into the profile, so skinKey may change its argument.
        ensureAppearance(profile);
        HunterSkinLibrary.SkinEntry skin = HunterSkinLibrary.byId(profile.appearanceSkinId);
        // If the stored id is no longer in the library, clearing it and the assigned flag forces
        // reassignment, then the lookup runs once more; if that also fails the default player
        // texture is used.
        if (skin == null) {
            profile.appearanceSkinId = "";
            profile.appearanceProfileAssigned = false;
            ensureAppearance(profile);
            skin = HunterSkinLibrary.byId(profile.appearanceSkinId);
        }
        String texture = skin == null ? "minecraft:textures/entity/player/wide/steve.png" : skin.texture();
        if (skin != null && HunterSkinLibrary.isPackSkin(skin.id())) {
            // Pack skins are used as they are, without a wardrobe layer.
            return texture;
        }
        // Style and variant are checked again before building the suffix: variant 0 clamps to 1,
        // 12 to 8, and variant 3 with "smart" appends "|wardrobe=smart_03".
        String style = isModernStyle(profile.appearanceStyle) ? profile.appearanceStyle : "casual";
        int variant = Math.max(1, Math.min(WARDROBE_VARIANTS_PER_STYLE, profile.appearanceVariant));
        return texture + WARDROBE_TOKEN + style + "_" + String.format(Locale.ROOT, "%02d", variant);
    }

    /** Strips the wardrobe suffix and resolves the texture id. */
    public static ResourceLocation textureLocation(String descriptor) {
        // The texture must have a colon with text on both sides; ":a", "a:" or no colon fall back
        // to the default player texture. "hunter_society:textures/x.png" splits at its first colon
        // into namespace and path.
        String texture = textureKey(descriptor);
        int split = texture.indexOf(':');
        if (split <= 0 || split >= texture.length() - 1) {
            return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
        }
        return ResourceLocation.fromNamespaceAndPath(texture.substring(0, split), texture.substring(split + 1));
    }

    /** Returns the wardrobe layer for a descriptor, or null if it has none. */
    public static ResourceLocation wardrobeLocation(String descriptor) {
        if (descriptor == null) {
            return null;
        }
        int token = descriptor.indexOf(WARDROBE_TOKEN);
        if (token < 0) {
            return null;
        }
        String wardrobe = descriptor.substring(token + WARDROBE_TOKEN.length());
        // Accepts lowercase letters and underscores, then an underscore and two digits:
        // "tactical_07" maps to wardrobe/tactical_07.png, while "tactical_7" or "Tactical_07"
        // gives null.
        if (!wardrobe.matches("[a-z_]+_[0-9]{2}")) {
            return null;
        }
        return ResourceLocation.fromNamespaceAndPath(
                "hunter_society", "textures/entity/wardrobe/" + wardrobe + ".png"
        );
    }

    public static String textureKey(String descriptor) {
        if (descriptor == null || descriptor.isBlank()) {
            return "minecraft:textures/entity/player/wide/steve.png";
        }
        // Descriptors without the token, such as pack skins, are returned whole.
        int token = descriptor.indexOf(WARDROBE_TOKEN);
        return token < 0 ? descriptor : descriptor.substring(0, token);
    }

    public static String syncedSkinKey(HunterEntity entity) {
        if (entity == null) {
            return "";
        }
        // Reads back the descriptor that syncedName puts into the custom name's style insertion; a
        // missing entity, name, insertion or prefix gives an empty string.
        Component name = entity.getCustomName();
        if (name == null || name.getStyle() == null) {
            return "";
        }
        String insertion = name.getStyle().getInsertion();
        if (insertion == null || !insertion.startsWith(SYNCED_SKIN_PREFIX)) {
            return "";
        }
        return insertion.substring(SYNCED_SKIN_PREFIX.length());
    }

    public static String skinInsertion(String skinKey) {
        // A null key yields the bare prefix, which syncedSkinKey reads back as an empty string.
        return SYNCED_SKIN_PREFIX + (skinKey == null ? "" : skinKey);
    }

    public static Component syncedName(String visibleName, String skinKey) {
        String text = visibleName == null || visibleName.isBlank() ? "Unknown Hunter" : visibleName;
        // The descriptor travels in the style insertion, so the visible text stays just the name.
        return Component.literal(text).withStyle(style -> style.withInsertion(skinInsertion(skinKey)));
    }

    public static boolean hasDedicatedCanonicalSkin(SocietyHunterProfile profile) {
        return profile != null && profile.canonical
                && DEDICATED_CANONICAL_SKINS.contains(normalize(profile.name));
    }

    public static boolean femininePresentation(SocietyHunterProfile profile) {
        if (profile == null) {
            return false;
        }
        // The stored presentation wins once assigned; otherwise the name sets decide, then a hash.
        // This method never writes to the profile.
        if (profile.appearanceProfileAssigned && isPresentation(profile.appearancePresentation)) {
            return "female".equals(profile.appearancePresentation);
        }
        String first = firstName(profile.name);
        if (FEMININE_FIRST_NAMES.contains(first)) {
            return true;
        }
        if (MASCULINE_FIRST_NAMES.contains(first)) {
            return false;
        }
        // The id halves are mixed with an 11-bit rotation, so this value differs from
        // appearanceSeed; floorMod by 100 gives 0 to 99 and values below 46 mean feminine, about
        // 46 in 100 hunters.
        long mixed = profile.hunterId == null
                ? normalize(profile.name).hashCode()
                : profile.hunterId.getMostSignificantBits()
                ^ Long.rotateLeft(profile.hunterId.getLeastSignificantBits(), 11);
        return Math.floorMod(mixed, 100L) < 46L;
    }

    public static String appearanceSummary(SocietyHunterProfile profile) {
        if (profile == null) {
            return "unknown";
        }
        if (hasDedicatedCanonicalSkin(profile)) {
            return "canonical";
        }
        // Calls ensureAppearance first, so asking for a summary can assign values; output reads
        // like "female/smart <skin id> + wardrobe#3".
        ensureAppearance(profile);
        return profile.appearancePresentation + "/" + profile.appearanceStyle
                + " " + profile.appearanceSkinId + " + wardrobe#" + profile.appearanceVariant;
    }

    private static String resolvePresentation(SocietyHunterProfile profile, Random random) {
        String first = firstName(profile.name);
        if (FEMININE_FIRST_NAMES.contains(first)) {
            return "female";
        }
        if (MASCULINE_FIRST_NAMES.contains(first)) {
            return "male";
        }
        // The seeded roll is used only when neither name set matches; 46 of 100 outcomes are
        // female.
        return random.nextInt(100) < 46 ? "female" : "male";
    }

    /**
     * Every style starts at 8, then class, rank and national-level bonuses are added and one style
     * is drawn by weight. A mage with rank score 3 ends at casual 25, street 22, smart 35,
     * athletic 8, tactical 13, premium 20, total 123; a roll of 50 passes casual (25 left) and
     * street (3 left) and lands on smart.
     */
    private static String chooseModernStyle(SocietyHunterProfile profile, Random random) {
        Map<String, Integer> weights = new LinkedHashMap<>();
        for (String style : MODERN_STYLES) {
            weights.put(style, 8);
        }
        String role = classKey(profile.hunterClass);
        switch (role) {
            case "assassin" -> add(weights, "street", 26, "casual", 17, "tactical", 15, "athletic", 10);
            case "fighter" -> add(weights, "athletic", 24, "street", 16, "casual", 15, "tactical", 14);
            case "tanker" -> add(weights, "tactical", 22, "athletic", 20, "casual", 14, "smart", 8);
            case "mage" -> add(weights, "smart", 22, "casual", 17, "premium", 12, "street", 10);
            case "ranger" -> add(weights, "street", 21, "athletic", 18, "tactical", 16, "casual", 12);
            case "healer" -> add(weights, "smart", 23, "casual", 20, "premium", 10, "athletic", 8);
            default -> add(weights, "casual", 20, "street", 15, "athletic", 12);
        }

        int rank = HunterProgressionRules.rankScore(profile.rank);
        if (rank <= 2) {
            add(weights, "casual", 16, "street", 10, "athletic", 8);
            // Premium drops by 5 but stays at least 1, so a fighter's premium of 8 becomes 3.
            weights.put("premium", Math.max(1, weights.get("premium") - 5));
        } else if (rank <= 4) {
            add(weights, "smart", 5, "tactical", 5, "street", 4);
        } else if (rank == 5) {
            add(weights, "smart", 10, "tactical", 10, "premium", 9);
        } else {
            add(weights, "premium", 22, "smart", 13, "tactical", 12);
        }
        // National-level bonuses stack on top of the rank bonuses.
        if (profile.nationalLevel) {
            add(weights, "premium", 35, "smart", 10);
        }

        // Negative weights count as zero, and the bound passed to nextInt is at least 1.
        int total = 0;
        for (int value : weights.values()) {
            total += Math.max(0, value);
        }
        int roll = random.nextInt(Math.max(1, total));
        // Weights are subtracted in map order and the first entry that drives the roll below zero
        // wins; "casual" is returned only if the loop ends.
        for (Map.Entry<String, Integer> entry : weights.entrySet()) {
            roll -= Math.max(0, entry.getValue());
            if (roll < 0) {
                return entry.getKey();
            }
        }
        return "casual";
    }

    /**
     * Reads alternating key and amount pairs and adds to existing weights; a trailing unpaired
     * element is skipped, and wrong element types throw ClassCastException.
     */
    private static void add(Map<String, Integer> weights, Object... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = (String) pairs[i];
            int amount = (Integer) pairs[i + 1];
            weights.put(key, weights.getOrDefault(key, 0) + amount);
        }
    }

    /**
     * Combines the id halves (rotated by 27), the name hash shifted by 21 and the class key hash
     * shifted by 7, then XORs a fixed constant; without an id the name hash stands in. Changing
     * name or class changes the seed, but stored values stay until ensureAppearance finds one
     * invalid.
     */
    private static long appearanceSeed(SocietyHunterProfile profile) {
        long id = profile.hunterId == null
                ? normalize(profile.name).hashCode()
                : profile.hunterId.getMostSignificantBits()
                ^ Long.rotateLeft(profile.hunterId.getLeastSignificantBits(), 27);
        long name = (long) normalize(profile.name).hashCode() << 21;
        long role = (long) classKey(profile.hunterClass).hashCode() << 7;
        return id ^ name ^ role ^ 0x534c485341505052L;
    }

    private static String firstName(String name) {
        String normalized = normalize(name);
        if (normalized.isBlank()) {
            return "";
        }
        // Splits on any whitespace run, so extra spaces between words do not produce empty parts.
        String[] parts = normalized.split("\\s+");
        if (parts.length >= 2 && KOREAN_FAMILY_NAMES.contains(parts[0])) {
            return parts[1];
        }
        return parts[0];
    }

    /**
     * A null or unknown class counts as fighter, both for style weights and for the seed.
     */
    private static String classKey(String hunterClass) {
        String key = normalize(hunterClass);
        return switch (key) {
            case "fighter", "tanker", "assassin", "mage", "ranger", "healer" -> key;
            default -> "fighter";
        };
    }

    private static boolean isPresentation(String value) {
        return "male".equals(value) || "female".equals(value);
    }

    /**
     * Matching is exact and case-sensitive, so "Casual" is not a valid style.
     */
    private static boolean isModernStyle(String value) {
        if (value == null) {
            return false;
        }
        for (String style : MODERN_STYLES) {
            if (style.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String canonicalFileName(String name) {
        return normalize(name).replace("-", "_").replace("'", "").replace(" ", "_");
    }

    /**
     * Null becomes an empty string, so callers can compare, hash and split without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
