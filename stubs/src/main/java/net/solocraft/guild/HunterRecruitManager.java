// Stand-in for the host mod's (SLR) recruit generator: a new random hunter (fresh id, name, rank, class) per call,
// with better ranks for higher guild levels.
package net.solocraft.guild;

import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class HunterRecruitManager {
    /** Candidates kept in a guild's recruit pool. */
    public static final int POOL_SIZE = 5;

    private static final Random RANDOM = new Random();
    private static final List<String> FIRST_NAMES = List.of("Min-jun", "Seo-yeon", "Ji-ho", "Ha-eun", "Do-yun", "Yuna",
            "Kenji", "Aiko", "Wei", "Lin", "Marcus", "Elena", "Ivan", "Sofia", "Omar", "Amara", "Lucas", "Chloe");
    private static final List<String> LAST_NAMES = List.of("Kim", "Lee", "Park", "Choi", "Jung", "Kang", "Yoon", "Tanaka",
            "Sato", "Chen", "Wang", "Smith", "Garcia", "Petrov", "Haddad", "Okafor", "Martin", "Dubois");
    private static final List<String> CLASSES = List.of("Fighter", "Tanker", "Assassin", "Ranger", "Mage", "Healer");
    private static final String[] RANKS = {"E", "D", "C", "B", "A", "S"};

    private HunterRecruitManager() {
    }

    /** A new hunter; its best possible rank grows with the guild level (level 1: up to D, level 10: up to S). */
    public static GuildHunter generate(int guildLevel) {
        int best = Math.max(2, Math.min(6, 1 + (Math.max(1, guildLevel) + 1) / 2));
        synchronized (RANDOM) {
            // The lower of two rolls, so weaker hunters are more common.
            int rank = Math.min(RANDOM.nextInt(best), RANDOM.nextInt(best));
            String name = FIRST_NAMES.get(RANDOM.nextInt(FIRST_NAMES.size())) + " " + LAST_NAMES.get(RANDOM.nextInt(LAST_NAMES.size()));
            String hunterClass = CLASSES.get(RANDOM.nextInt(CLASSES.size()));
            return new GuildHunter(UUID.randomUUID(), name, RANKS[rank], hunterClass);
        }
    }

    /** Tops the guild's recruit pool up to POOL_SIZE new candidates. */
    public static void fillPool(GuildData guild) {
        while (guild.recruitPool.size() < POOL_SIZE) guild.recruitPool.add(generate(guild.level));
    }
}
