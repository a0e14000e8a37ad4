/*
 * Builds hunter names from per-country name pools, keeps them unique, and guesses a country back
 * from an existing name. usedNames collects the normalized names of all stored profiles.
 * rollCountry or rollCountryForGuild then picks a weighted country, and generateUnique draws names
 * through generate until one is new to that set, adding it to the set. Names are compared only
 * after normalize, which trims, lowercases and turns hyphens into spaces, so "Kim Min-Jun" and
 * "kim min jun" count as the same name. countryForName runs the other way, matching name tokens
 * against the same pools.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Generates culturally weighted names. Korea remains most common, with Japan,
 * the USA, China, France, Germany, the UK, Canada, India, and Brazil supported.
 */
public final class HunterNameGenerator {
    /**
     * Korea is the result for blank or unmatched names in countryForName. Any country string that
     * generate does not list also falls to its Korean branch.
     */
    private static final String KOREA = "Korea";

    /**
     * A Korean name is family + " " + givenA + "-" + givenB. With 40 entries in each of these
     * three pools, that gives at most 64,000 combinations, against 400 for each 20×20 pool below.
     */
    private static final String[] KOREAN_FAMILY = {"Kim","Lee","Park","Choi","Jung","Kang","Cho","Yoon","Jang","Lim","Han","Shin","Seo","Kwon","Hwang","Ahn","Song","Ryu","Hong","Moon","Baek","Nam","Jeon","Oh","Bae","Ko","Koo","Yang","Son","Woo","Min","Jin","Na","Ha","Byun","Cha","Yoo","Won","Sim","Noh"};
    private static final String[] KOREAN_GIVEN_A = {"Min","Seo","Ji","Hyun","Tae","Jun","Jae","Woo","Sung","Dong","Seung","Young","Jin","Soo","Hyeon","Ha","Yu","Eun","Hye","Na","Ye","Da","Si","Geon","Do","Gun","In","Won","Kyung","Sang","Chan","Ho","Gyu","Bin","Rin","Ara","Bo","Mi","So","Yeon"};
    private static final String[] KOREAN_GIVEN_B = {"Jun","Hoon","Woo","Hyun","Ho","Min","Jin","Won","Seok","Soo","Young","Gyu","Bin","Wook","Chan","Hee","Yeon","Joon","Hwan","Seung","Ri","Ra","Na","Mi","Ji","Eun","A","Rin","Seo","Yul","Geon","Hyuk","Sang","Tae","Jae","Ha","Sol","Bom","Dam","Kyung"};

    /**
     * Some tokens appear in more than one pool, for example "Lucas", "Lea", "Thomas", "Turner",
     * "Carter" and "Na". For such names the check order in countryForName decides the result.
     */
    private static final String[] JAPAN_FIRST = {"Haruto","Ren","Kaito","Takumi","Riku","Daichi","Yuto","Sora","Akira","Ryota","Hina","Yui","Aoi","Mei","Rin","Sakura","Mio","Nanami","Rei","Kaori"};
    private static final String[] JAPAN_LAST = {"Sato","Suzuki","Takahashi","Tanaka","Watanabe","Ito","Yamamoto","Nakamura","Kobayashi","Kato","Mori","Abe","Ikeda","Hashimoto","Ishikawa","Fujita","Okada","Goto","Matsuda","Kurogane"};

    private static final String[] USA_FIRST = {"Ethan","Noah","Liam","Mason","Lucas","Caleb","Owen","Logan","Jack","Miles","Avery","Emma","Maya","Chloe","Nora","Grace","Zoe","Claire","Ruby","Elena"};
    private static final String[] USA_LAST = {"Carter","Walker","Brooks","Hayes","Reed","Bennett","Turner","Collins","Morgan","Foster","Ward","Stone","Mills","Grant","Cole","Parker","Hughes","West","Price","Blake"};

    private static final String[] FRANCE_FIRST = {"Louis","Hugo","Theo","Arthur","Jules","Lucas","Maxime","Antoine","Camille","Nicolas","Emma","Lea","Manon","Clara","Alice","Juliette","Lucie","Ines","Elise","Amelie"};
    private static final String[] FRANCE_LAST = {"Martin","Bernard","Dubois","Thomas","Robert","Richard","Petit","Durand","Leroy","Moreau","Simon","Laurent","Lefevre","Mercier","Blanc","Garnier","Chevalier","Roux","Fontaine","Lambert"};

    private static final String[] GERMANY_FIRST = {"Lukas","Felix","Leon","Jonas","Finn","Moritz","Nico","Max","Elias","Julian","Lena","Mia","Hannah","Lea","Anna","Emilia","Sophie","Clara","Nina","Luisa"};
    private static final String[] GERMANY_LAST = {"Muller","Schmidt","Schneider","Fischer","Weber","Meyer","Wagner","Becker","Hoffmann","Schulz","Koch","Richter","Klein","Wolf","Schroder","Neumann","Braun","Zimmermann","Kruger","Hartmann"};

    private static final String[] UK_FIRST = {"Oliver","George","Harry","Oscar","Archie","Theo","Leo","Henry","Freddie","Jack","Olivia","Amelia","Isla","Ava","Ivy","Lily","Freya","Sophie","Grace","Ella"};
    private static final String[] UK_LAST = {"Smith","Taylor","Brown","Wilson","Davies","Evans","Thomas","Roberts","Johnson","Lewis","Clarke","Turner","Cooper","Baker","Carter","Morgan","Hill","Ward","Green","King"};

    private static final String[] CHINA_FAMILY = {"Wang","Li","Zhang","Liu","Chen","Yang","Huang","Zhao","Wu","Zhou","Xu","Sun","Ma","Zhu","Hu","Guo","He","Gao","Lin","Luo"};
    private static final String[] CHINA_GIVEN = {"Wei","Jun","Ming","Hao","Lei","Tao","Jian","Long","Chen","Kai","Mei","Ling","Xiu","Yan","Lan","Yue","Na","Jing","Qian","Xin"};

    private static final String[] INDIA_FIRST = {"Arjun","Rohan","Vikram","Aarav","Kabir","Rahul","Dev","Aditya","Karan","Nikhil","Anaya","Diya","Isha","Kavya","Meera","Riya","Saanvi","Tara","Nisha","Priya"};
    private static final String[] INDIA_LAST = {"Sharma","Verma","Patel","Singh","Mehta","Kapoor","Malhotra","Rao","Iyer","Bose","Bhat","Nair","Gupta","Joshi","Desai","Khanna","Reddy","Chauhan","Mishra","Sinha"};

    private static final String[] BRAZIL_FIRST = {"Gabriel","Lucas","Mateus","Rafael","Thiago","Bruno","Caio","Diego","Felipe","Andre","Ana","Beatriz","Camila","Julia","Larissa","Marina","Natalia","Sofia","Isabela","Luana"};
    private static final String[] BRAZIL_LAST = {"Silva","Santos","Oliveira","Souza","Pereira","Costa","Rodrigues","Almeida","Nascimento","Lima","Araujo","Fernandes","Carvalho","Gomes","Martins","Rocha","Ribeiro","Barbosa","Mendes","Cardoso"};

    public record GeneratedIdentity(String name, String country) {}

    private HunterNameGenerator() {}

    /**
     * Gives the normalized key of every stored profile name, skipping null and blank names. A null
     * data gives an empty set. The result is mutable, so generateUnique can add each new name to
     * it.
     */
    public static Set<String> usedNames(HunterSocietySavedData data) {
        Set<String> used = new HashSet<>();
        if (data == null) return used;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile != null && profile.name != null && !profile.name.isBlank()) {
                used.add(normalize(profile.name));
            }
        }
        return used;
    }

    /**
     * Rolls 0–999 against cumulative thresholds, weighting per mille: Korea 650, Japan 80, USA 75,
     * China 60, France 40, Germany 30, UK 25, Canada 15, India 15, Brazil 10. For example, roll
     * 700 is past 650 but under 730, so the result is Japan.
     */
    public static String rollCountry(Random random) {
        int roll = random.nextInt(1000);
        if (roll < 650) return KOREA;
        if (roll < 730) return "Japan";
        if (roll < 805) return "USA";
        if (roll < 865) return "China";
        if (roll < 905) return "France";
        if (roll < 935) return "Germany";
        if (roll < 960) return "UK";
        if (roll < 975) return "Canada";
        if (roll < 990) return "India";
        return "Brazil";
    }


    /** Guilds usually recruit from their own country, with a small immigration chance. */
    public static String rollCountryForGuild(String guildCountry, Random random) {
        String home = normalizeCountry(guildCountry);
        // If the home roll fails, the global roll can still return the home country. For Korea
        // that makes 0.92 + 0.08 × 0.65 = 0.972 in all, and for Japan 0.84 + 0.16 × 0.08 ≈ 0.853.
        // A home string generate does not know is returned as given, and its names then come from
        // the Korean pools.
        if (!home.isBlank() && random.nextDouble() < (KOREA.equals(home) ? 0.92D : 0.84D)) return home;
        return rollCountry(random);
    }
    /**
     * Reserves the chosen name by adding its key to usedNames, so one caller-owned set kept across
     * calls prevents repeats between them. With null, a throwaway set is used, and the name is
     * then unique only against itself. The returned country is the normalized one, so "South
     * Korea" comes back as "Korea".
     */
    public static GeneratedIdentity generateUnique(Random random, String country, Set<String> usedNames) {
        String safeCountry = normalizeCountry(country);
        if (safeCountry.isBlank()) safeCountry = rollCountry(random);
        Set<String> used = usedNames == null ? new HashSet<>() : usedNames;
        // Tries 80 random draws first. When a pool is nearly used up, for example with most of a
        // 400-name pool taken, the code falls through to numbered variants.
        for (int attempt = 0; attempt < 80; attempt++) {
            String candidate = generate(random, safeCountry);
            String key = normalize(candidate);
            if (used.add(key)) return new GeneratedIdentity(candidate, safeCountry);
        }
        String base = generate(random, safeCountry);
        // Numbers one base name from 2 to 999, as in "Liam Carter 2", until a key is free.
        for (int suffix = 2; suffix < 1000; suffix++) {
            String candidate = base + " " + suffix;
            if (used.add(normalize(candidate))) return new GeneratedIdentity(candidate, safeCountry);
        }
        // Last resort: appends a random number without checking or updating usedNames.
        return new GeneratedIdentity(base + " " + Math.abs(random.nextInt()), safeCountry);
    }

    public static GeneratedIdentity generateUnique(Random random, Set<String> usedNames) {
        return generateUnique(random, rollCountry(random), usedNames);
    }

    /**
     * Korean family names are matched only against the first token, because generate puts the
     * family name first. The other pools are matched against any whole token, in a fixed order
     * where the first hit wins. So "Oliver Thomas", a UK pattern, returns France, because
     * FRANCE_LAST holds "Thomas" and France is checked before the UK. Canadian names share the UK
     * pools, so this never returns "Canada".
     */
    public static String countryForName(String name) {
        if (name == null || name.isBlank()) return KOREA;
        String n = normalize(name);
        String first = n.split(" ")[0];
        if (containsNormalized(KOREAN_FAMILY, first)) return KOREA;
        if (containsAnyNormalized(n, JAPAN_LAST)) return "Japan";
        if (containsAnyNormalized(n, FRANCE_LAST)) return "France";
        if (containsAnyNormalized(n, GERMANY_LAST)) return "Germany";
        if (containsAnyNormalized(n, CHINA_FAMILY)) return "China";
        if (containsAnyNormalized(n, INDIA_LAST)) return "India";
        if (containsAnyNormalized(n, BRAZIL_LAST)) return "Brazil";
        if (containsAnyNormalized(n, UK_LAST)) return "UK";
        if (containsAnyNormalized(n, USA_LAST)) return "USA";
        return KOREA;
    }

    /**
     * Japan and China put the family name first, and the remaining listed countries put the given
     * name first. "Canada" reuses the UK pools. The default branch serves "Korea" and any other
     * string.
     */
    private static String generate(Random random, String country) {
        return switch (country) {
            case "Japan" -> JAPAN_LAST[random.nextInt(JAPAN_LAST.length)] + " " + JAPAN_FIRST[random.nextInt(JAPAN_FIRST.length)];
            case "France" -> FRANCE_FIRST[random.nextInt(FRANCE_FIRST.length)] + " " + FRANCE_LAST[random.nextInt(FRANCE_LAST.length)];
            case "Germany" -> GERMANY_FIRST[random.nextInt(GERMANY_FIRST.length)] + " " + GERMANY_LAST[random.nextInt(GERMANY_LAST.length)];
            case "UK", "Canada" -> UK_FIRST[random.nextInt(UK_FIRST.length)] + " " + UK_LAST[random.nextInt(UK_LAST.length)];
            case "China" -> CHINA_FAMILY[random.nextInt(CHINA_FAMILY.length)] + " " + CHINA_GIVEN[random.nextInt(CHINA_GIVEN.length)];
            case "India" -> INDIA_FIRST[random.nextInt(INDIA_FIRST.length)] + " " + INDIA_LAST[random.nextInt(INDIA_LAST.length)];
            case "Brazil" -> BRAZIL_FIRST[random.nextInt(BRAZIL_FIRST.length)] + " " + BRAZIL_LAST[random.nextInt(BRAZIL_LAST.length)];
            case "USA" -> USA_FIRST[random.nextInt(USA_FIRST.length)] + " " + USA_LAST[random.nextInt(USA_LAST.length)];
            default -> {
                String family = KOREAN_FAMILY[random.nextInt(KOREAN_FAMILY.length)];
                String a = KOREAN_GIVEN_A[random.nextInt(KOREAN_GIVEN_A.length)];
                String b = KOREAN_GIVEN_B[random.nextInt(KOREAN_GIVEN_B.length)];
                yield family + " " + a + "-" + b;
            }
        };
    }

    /**
     * Trims the value and maps a few aliases without regard to case. Other values keep their
     * original case, so "japan" does not match generate's "Japan" case and gets Korean names.
     */
    public static String normalizeCountry(String country) {
        if (country == null) return "";
        String c = country.trim();
        if (c.equalsIgnoreCase("South Korea") || c.equalsIgnoreCase("Republic of Korea")) return KOREA;
        if (c.equalsIgnoreCase("United States") || c.equalsIgnoreCase("United States of America")) return "USA";
        if (c.equalsIgnoreCase("United Kingdom") || c.equalsIgnoreCase("Britain")) return "UK";
        return c;
    }

    private static boolean containsNormalized(String[] values, String normalized) {
        for (String value : values) if (normalize(value).equals(normalized)) return true;
        return false;
    }

    /**
     * Matches whole tokens rather than substrings, so the Chinese "Li" does not match the
     * Brazilian "Lima".
     */
    private static boolean containsAnyNormalized(String normalizedName, String[] values) {
        List<String> tokens = new ArrayList<>(List.of(normalizedName.split(" ")));
        for (String value : values) {
            String v = normalize(value);
            if (tokens.contains(v)) return true;
        }
        return false;
    }

    /**
     * Null becomes "", so callers never split or compare a null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', ' ');
    }
}
