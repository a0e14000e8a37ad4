/*
 * Builds the NPC guild list for a world: five fixed official guilds come first, followed by 195
 * guilds generated from the world seed. generateProcedural gets a shuffled, country-balanced name
 * pool from buildIdentityPool. For each slot it then draws a unique master, class, strategy and
 * tier-scaled stats from that same Random. All generated values come from one Random stream, so
 * adding, removing or reordering any draw changes every guild produced after it. Official guilds
 * also have level and roster floors, looked up by id.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.GuildStrategy;
import com.welrebex.huntersociety.hunter.HunterNameGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public final class NpcGuildRegistry {
    public static final int TARGET_NPC_GUILDS = 200;

    /**
     * Equals 195, with the 5 matching the size of OFFICIAL_GUILDS; this constant must be edited by
     * hand if official guilds are added or removed.
     */
    public static final int PROCEDURAL_GUILDS = TARGET_NPC_GUILDS - 5;
    /**
     * Arguments follow official()'s order: id, name, country, master, rank, class, level, xp,
     * clears, roster, target roster, treasury, reputation, strategy.
     */
    private static final List<NpcGuildDefinition> OFFICIAL_GUILDS = List.of(
            official("hunters", "Hunters Guild", "Korea", "Choi Jong-In", "S", "Mage", 8, 1_200L, 15, 25, 25, 250_000L, 95, GuildStrategy.ELITE_RAIDS),
            official("white_tiger", "White Tiger Guild", "Korea", "Baek Yoonho", "S", "Fighter", 7, 900L, 13, 23, 25, 190_000L, 91, GuildStrategy.BALANCED),
            official("fiend", "Fiend Guild", "Korea", "Lim Tae-Gyu", "S", "Ranger", 6, 700L, 11, 21, 24, 155_000L, 84, GuildStrategy.COMPETITIVE),
            official("fame", "Fame Guild", "Korea", "Ma Dongwook", "S", "Tanker", 5, 500L, 9, 19, 23, 130_000L, 80, GuildStrategy.ECONOMIC),
            official("knights", "Knights Guild", "Korea", "Park Jongsoo", "A", "Tanker", 5, 250L, 8, 20, 23, 115_000L, 78, GuildStrategy.TEAMWORK));

    /**
     * Each root is combined with every Korean pattern, giving a pool far larger than the 125
     * Korean slots that are filled.
     */
    private static final String[] KOREAN_ROOTS = {
            "Haneul", "Mirinae", "Taesan", "Geumgang", "Hwarang", "Cheongryong", "Haedong", "Mugunghwa",
            "Samjok", "Namsan", "Hangang", "Jirisan", "Seorak", "Hanbit", "Saebyeok", "Cheonma",
            "Yongma", "Mujin", "Haetae", "Bulsajo", "Dalbit", "Byeolbit", "Geumbit", "Baram",
            "Arirang", "Mirae", "Daeho", "Wolgwang", "Cheonji", "Baekdu", "Gureum", "Haeoreum",
            "Jeokryong", "Eunha", "Muryang", "Geomun", "Jinseong", "Seonghwa", "Changae", "Cheonho",
            "Boram", "Gwangya", "Silla", "Goryeo", "Jadeul", "Mansae", "Dokkaebi", "Jinmu"
    };

    private static final String[] KOREAN_NAME_PATTERNS = {
            "%s", "%s Guild", "%s Hunters", "%s Vanguard", "%s Raid Corps", "%s Hunter Group",
            "%s Expedition", "%s Union", "%s Association", "%s Strike Division", "%s Guard", "%s Company"
    };

    /**
     * Each root keeps its own country, which becomes the country of every guild name built from
     * it.
     */
    private static final List<ForeignRoot> FOREIGN_ROOTS = List.of(
            new ForeignRoot("Japan", "Kurogane"), new ForeignRoot("Japan", "Raijin"), new ForeignRoot("Japan", "Amaterasu"),
            new ForeignRoot("Japan", "Tsukikage"), new ForeignRoot("Japan", "Yamato"), new ForeignRoot("Japan", "Shiranui"),
            new ForeignRoot("Japan", "Akatsuki"), new ForeignRoot("Japan", "Seiryuu"), new ForeignRoot("USA", "Atlas"),
            new ForeignRoot("USA", "Frontier"), new ForeignRoot("USA", "Liberty"), new ForeignRoot("USA", "Titan"),
            new ForeignRoot("USA", "Summit"), new ForeignRoot("USA", "Ironclad"), new ForeignRoot("USA", "Northstar"),
            new ForeignRoot("USA", "Redwood"), new ForeignRoot("France", "Sentinelle"), new ForeignRoot("France", "Aurore"),
            new ForeignRoot("France", "Montclair"), new ForeignRoot("France", "Eclipse"), new ForeignRoot("France", "Argent"),
            new ForeignRoot("France", "Valois"), new ForeignRoot("Germany", "Eisenwacht"), new ForeignRoot("Germany", "Rhein"),
            new ForeignRoot("Germany", "Schwarzwald"), new ForeignRoot("Germany", "Adler"), new ForeignRoot("Germany", "Sturmwall"),
            new ForeignRoot("Germany", "Nordlicht"), new ForeignRoot("UK", "Albion"), new ForeignRoot("UK", "Blackthorn"),
            new ForeignRoot("UK", "Crownwatch"), new ForeignRoot("UK", "Kingsguard"), new ForeignRoot("UK", "Stonebridge"),
            new ForeignRoot("UK", "Red Lion"), new ForeignRoot("Canada", "Boreal"), new ForeignRoot("Canada", "Northstar Canada"),
            new ForeignRoot("Canada", "Maple Guard"), new ForeignRoot("Canada", "Aurora North"), new ForeignRoot("China", "Jade Dragon"),
            new ForeignRoot("China", "Tianlong"), new ForeignRoot("China", "Kunlun"), new ForeignRoot("China", "Qilin"),
            new ForeignRoot("China", "Longmen"), new ForeignRoot("India", "Vajra"), new ForeignRoot("India", "Ashoka"),
            new ForeignRoot("India", "Garuda"), new ForeignRoot("India", "Indra"), new ForeignRoot("Brazil", "Cruzeiro"),
            new ForeignRoot("Brazil", "Aurora Sul"), new ForeignRoot("Brazil", "Jaguar"), new ForeignRoot("Brazil", "Verde Ouro")
    );

    private static final String[] FOREIGN_NAME_PATTERNS = {
            "%s", "%s Guild", "%s Hunters", "%s Vanguard", "%s Raid Company", "%s Hunter Corps",
            "%s Expedition", "%s Strike Team", "%s Association", "%s Division"
    };

    private static final String[] CLASSES = {"Fighter", "Tanker", "Assassin", "Mage", "Ranger", "Healer"};

    private NpcGuildRegistry() {
    }

    /**
     * Returns a new list on each call, with official guilds at indices 0 to 4 and procedural
     * guilds after them in slot order.
     */
    public static List<NpcGuildDefinition> definitionsFor(long worldSeed) {
        List<NpcGuildDefinition> definitions = new ArrayList<>(TARGET_NPC_GUILDS);
        definitions.addAll(OFFICIAL_GUILDS);
        definitions.addAll(generateProcedural(worldSeed));
        return definitions;
    }

    /**
     * Returns the List.of instance itself, which is unmodifiable, so callers cannot change it.
     */
    public static List<NpcGuildDefinition> officialDefinitions() {
        return OFFICIAL_GUILDS;
    }

    /**
     * Matches only official ids, ignoring case; procedural ids of the form procedural_NN never
     * match, and null returns false.
     */
    public static boolean isCoreDefinition(String definitionId) {
        if (definitionId == null) {
            return false;
        }

        for (NpcGuildDefinition definition : OFFICIAL_GUILDS) {
            if (definition.id().equalsIgnoreCase(definitionId)) {
                return true;
            }
        }
        return false;
    }

    public static int coreLevelFloor(String definitionId) {
        if (definitionId == null) {
            return 1;
        }

        // Each official floor sits one below that guild's starting level, for example hunters
        // starts at level 8 with a floor of 7; null and non-official ids get 1.
        return switch (definitionId.toLowerCase()) {
            case "hunters" -> 7;
            case "white_tiger" -> 6;
            case "fiend" -> 5;
            case "fame", "knights" -> 4;
            default -> 1;
        };
    }

    public static int coreRosterFloor(String definitionId) {
        if (definitionId == null) {
            return 10;
        }

        // These floors are fixed values rather than derived from starting rosters, for example
        // hunters starts with 15 members against a floor of 18; null and unknown ids get 10.
        return switch (definitionId.toLowerCase()) {
            case "hunters" -> 18;
            case "white_tiger" -> 16;
            case "fiend" -> 14;
            case "fame", "knights" -> 12;
            default -> 10;
        };
    }

    private static List<NpcGuildDefinition> generateProcedural(long worldSeed) {
        // The seed is XORed with a fixed constant, so the whole procedural list depends only on
        // the world seed.
        Random random = new Random(worldSeed ^ 0x48554e544552534cL);
        List<GuildIdentity> identities = buildIdentityPool(random);
        List<NpcGuildDefinition> generated = new ArrayList<>(PROCEDURAL_GUILDS);
        GuildStrategy[] strategies = GuildStrategy.values();
        // The same set is passed to every generateUnique call, so each slot sees the master names
        // chosen by earlier slots.
        Set<String> usedMasters = new HashSet<>();

        for (int slot = 0; slot < PROCEDURAL_GUILDS; slot++) {
            // %02d pads only up to two digits: slot 0 gives procedural_01, slot 194 gives
            // procedural_195.
            String id = "procedural_" + String.format("%02d", slot + 1);
            // The identity pool holds exactly PROCEDURAL_GUILDS entries, so indexing by slot never
            // goes out of range.
            GuildIdentity identity = identities.get(slot);
            String master = HunterNameGenerator.generateUnique(random, identity.country(), usedMasters).name();
            String hunterClass = CLASSES[random.nextInt(CLASSES.length)];
            GuildStrategy strategy = strategies[random.nextInt(strategies.length)];

            // Lower slot numbers fall into stronger tiers; see seedForTier for the slot ranges.
            ProceduralSeed seed = seedForTier(slot, random);
            // The target roster is the seed roster plus 2 to 4, capped at 50; for example, a
            // roster of 20 gives a target of 22 to 24. The false flag and the slot index mark the
            // guild as non-official.
            generated.add(new NpcGuildDefinition(
                    id,
                    identity.name(),
                    identity.country(),
                    master,
                    seed.masterRank(),
                    hunterClass,
                    seed.level(),
                    seed.xp(),
                    seed.clears(),
                    seed.roster(),
                    Math.min(50, seed.roster() + 2 + random.nextInt(3)),
                    seed.treasury(),
                    seed.reputation(),
                    strategy,
                    false,
                    slot
            ));
        }

        return generated;
    }

    /**
     * Shuffles a Korean pool and an international pool, then interleaves them so the result holds
     * exactly 125 Korean and 70 international identities in random order.
     */
    private static List<GuildIdentity> buildIdentityPool(Random random) {
        List<GuildIdentity> korean = new ArrayList<>();
        for (String root : KOREAN_ROOTS) {
            for (String pattern : KOREAN_NAME_PATTERNS) {
                korean.add(new GuildIdentity(String.format(Locale.ROOT, pattern, root), "Korea"));
            }
        }
        // Each shuffle consumes draws from the shared Random, so the draws made later for masters
        // and stats depend on it.
        Collections.shuffle(korean, random);

        List<GuildIdentity> international = new ArrayList<>();
        for (ForeignRoot root : FOREIGN_ROOTS) {
            for (String pattern : FOREIGN_NAME_PATTERNS) {
                international.add(new GuildIdentity(String.format(Locale.ROOT, pattern, root.root()), root.country()));
            }
        }
        Collections.shuffle(international, random);

        int koreanTarget = 125;
        // 195 minus 125 leaves 70 international slots.
        int internationalTarget = PROCEDURAL_GUILDS - koreanTarget;
        List<GuildIdentity> result = new ArrayList<>(PROCEDURAL_GUILDS);
        int koreanIndex = 0;
        int internationalIndex = 0;

        for (int slot = 0; slot < PROCEDURAL_GUILDS; slot++) {
            int remaining = PROCEDURAL_GUILDS - slot;
            int foreignRemaining = internationalTarget - internationalIndex;
            // The chance of picking a foreign identity is foreignRemaining / remaining; at slot 0
            // that is 70/195, about 0.36. Once 125 Korean identities are taken, the remaining
            // slots equal the remaining foreign ones, so foreign is forced. Once foreign runs out,
            // Korean is forced, so both quotas are met exactly.
            boolean takeForeign = foreignRemaining > 0
                    && (koreanIndex >= koreanTarget || random.nextDouble() < (double) foreignRemaining / Math.max(1, remaining));

            if (takeForeign) {
                result.add(international.get(internationalIndex++));
            } else {
                result.add(korean.get(koreanIndex++));
            }
        }
        return result;
    }

    /**
     * Tiers are slots 0–9, 10–44, 45–104 and 105–194. Because nextInt(n) returns 0 to n−1, the top
     * tier gets level 5–7, xp 100–799, clears 5–8, roster 18–25, treasury 85,000–150,000,
     * reputation 70–85, and rank S with probability 0.25, otherwise A.
     */
    private static ProceduralSeed seedForTier(int slot, Random random) {
        if (slot < 10) {
            // Arguments follow ProceduralSeed's component order, with master rank last.
            return new ProceduralSeed(
                    5 + random.nextInt(3),
                    100L + random.nextInt(700),
                    5 + random.nextInt(4),
                    18 + random.nextInt(8),
                    85_000L + random.nextInt(65_001),
                    70 + random.nextInt(16),
                    random.nextDouble() < 0.25 ? "S" : "A"
            );
        }

        // Gives level 3–5, xp 0–499, clears 2–5, roster 12–20, treasury 35,000–100,000 and
        // reputation 50–75. The second nextDouble is drawn only when the 1% S roll fails, so this
        // tier may use one or two rank draws.
        if (slot < 45) {
            return new ProceduralSeed(
                    3 + random.nextInt(3),
                    random.nextInt(500),
                    2 + random.nextInt(4),
                    12 + random.nextInt(9),
                    35_000L + random.nextInt(65_001),
                    50 + random.nextInt(26),
                    random.nextDouble() < 0.01 ? "S" : random.nextDouble() < 0.42 ? "A" : "B"
            );
        }

        // Gives level 2–4, xp 0–349, clears 1–3, roster 8–16, treasury 14,000–50,000 and
        // reputation 35–60. Rank is A at 6%, otherwise B at 62% of the remaining cases, otherwise
        // C.
        if (slot < 105) {
            return new ProceduralSeed(
                    2 + random.nextInt(3),
                    random.nextInt(350),
                    1 + random.nextInt(3),
                    8 + random.nextInt(9),
                    14_000L + random.nextInt(36_001),
                    35 + random.nextInt(26),
                    random.nextDouble() < 0.06 ? "A" : random.nextDouble() < 0.62 ? "B" : "C"
            );
        }

        // The lowest tier gives level 1–3, xp 0–249, clears 0–1, roster 5–11, treasury
        // 6,000–25,000 and reputation 20–45, with rank B, C or D chosen by the same chained draws.
        return new ProceduralSeed(
                1 + random.nextInt(3),
                random.nextInt(250),
                random.nextInt(2),
                5 + random.nextInt(7),
                6_000L + random.nextInt(19_001),
                20 + random.nextInt(26),
                random.nextDouble() < 0.08 ? "B" : random.nextDouble() < 0.48 ? "C" : "D"
        );
    }

    /**
     * Marks the definition as official with the true flag and uses −1 in place of a procedural
     * slot index.
     */
    private static NpcGuildDefinition official(
            String id,
            String name,
            String country,
            String master,
            String masterRank,
            String masterClass,
            int level,
            long xp,
            int clears,
            int roster,
            int targetRoster,
            long treasury,
            int reputation,
            GuildStrategy strategy
    ) {
        return new NpcGuildDefinition(id, name, country, master, masterRank, masterClass, level, xp, clears, roster, targetRoster, treasury, reputation, strategy, true, -1);
    }

    private record GuildIdentity(String name, String country) {
    }

    private record ForeignRoot(String country, String root) {
    }

    /**
     * Holds one slot's tier-scaled stats; the master rank is last here but comes before the class
     * in NpcGuildDefinition.
     */
    private record ProceduralSeed(
            int level,
            long xp,
            int clears,
            int roster,
            long treasury,
            int reputation,
            String masterRank
    ) {
    }
}
