package com.welrebex.huntersociety.client;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private static final double VIRTUAL_WIDTH = 660.0;

        /**
         * Cached player snapshot rendered by the screen.
         */
    private CompoundTag snapshot;
    private String tab = "overview";

    private int panelX;
    private int panelW;
    private int contentW;

    private void drawGhostButton(GuiGraphics g, int x, int y, int w, int h, String text, int mx, int my, boolean enabled) {
        boolean hot = enabled && inside(mx, my, x, y, w, h);
        if (hot) g.fill(x, y, x + w, y + h, 0x661A3447);
        int line = hot ? 0xFF2C6E91 : 0x66506A81;
        g.fill(x, y + h - 1, x + w, y + h, line);
        Font f = Minecraft.getInstance().font;
        String txt = fitTextToWidth(HunterSocietyUiText.tr(text), Math.max(8, w - 10));
        g.drawString(f, txt, x + (w - f.width(txt)) / 2, centeredTextY(y, h), enabled ? (hot ? 0xFFE9F5FF : 0xFF9AAABD) : 0xFF5A6673, false);
    }

    private void drawDangerButton(GuiGraphics g, int x, int y, int w, int h, String text, int mx, int my, boolean enabled) {
        boolean hot = enabled && inside(mx, my, x, y, w, h);
        int fill = !enabled ? 0x55303944 : (hot ? 0xCC6D2530 : 0xAA3F2028);
        int line = !enabled ? 0xFF46515D : (hot ? 0xFFFF6B7A : 0xFF8A3B46);
        g.fill(x, y, x + w, y + h, fill);
        g.fill(x, y, x + w, y + 1, line); g.fill(x, y, x + 1, y + h, line); g.fill(x + w - 1, y, x + w, y + h, line); g.fill(x, y + h - 1, x + w, y + h, line);
        Font f = Minecraft.getInstance().font;
        String txt = fitTextToWidth(HunterSocietyUiText.tr(text), Math.max(8, w - 10));
        g.drawString(f, txt, x + (w - f.width(txt)) / 2, centeredTextY(y, h), enabled ? 0xFFE9F5FF : 0xFF9AAABD, false);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

        /**
         * Colour for a hunter class name.
         */
    private static int hunterClassColor(String className) {
        // Null and unknown class names share the default blue; matching ignores case and
        // surrounding spaces, and "tank" and "tanker" are treated alike.
        if (className == null) return 0xFF57C7FF;
        return switch (className.trim().toLowerCase(Locale.ROOT)) {
            case "assassin" -> 0xFFC889FF;
            case "tank", "tanker" -> 0xFF76B8FF;
            case "ranger" -> 0xFF81D9A4;
            case "healer" -> 0xFF70E6A5;
            case "mage" -> 0xFFB8A1FF;
            case "fighter" -> 0xFFFFB36B;
            default -> 0xFF57C7FF;
        };
    }

        /**
         * S, A, B, C and D receive distinct colours; all other values share the same muted colour.
         */
    private static int rankColor(String rank) {
        if (rank == null) return 0xFFE9F5FF;
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "S" -> 0xFFFFD36A;
            case "A" -> 0xFFFF8C9C;
            case "B" -> 0xFFC58CFF;
            case "C" -> 0xFF62D7FF;
            case "D" -> 0xFF8FE5A9;
            default -> 0xFFB8C0C8;
        };
    }

        /**
         * Maps injury severity text to status colours.
         */
    private static int injurySeverityColor(String severity) {
        // Null gets a grey, but any unrecognised non-null severity falls to the healthy green.
        if (severity == null) return 0xFF9AAABD;
        return switch (severity.trim().toUpperCase(Locale.ROOT)) {
            case "CRITICAL" -> 0xFFFF6B7A;
            case "SEVERE" -> 0xFFFF8C6B;
            case "MODERATE" -> 0xFFFFD36A;
            case "MINOR", "LIGHT" -> 0xFF78D9FF;
            default -> 0xFF69E39A;
        };
    }

        /**
         * Formats health for the hunter directory. DEAD and injury are labeled directly, with remaining injury days when known.
         */
    private static String healthText(CompoundTag h) {
        // Days come from "healthDays" when that key exists and from the older "injury" key
        // otherwise; a missing key reads as 0, so an absent count simply omits the day suffix.
        String state = h.getString("healthState");
        int days = h.contains("healthDays") ? h.getInt("healthDays") : h.getInt("injury");
        if ("DEAD".equalsIgnoreCase(state)) return HunterSocietyUiText.tr("DEAD");
        // A positive day count shows the injured label even when the state says FIT or is empty,
        // so the count outranks the state text; DEAD is checked first and still wins over any day
        // count.
        if ("INJURED".equalsIgnoreCase(state) || days > 0) return HunterSocietyUiText.tr("INJURED") + (days > 0 ? " • " + days + "d" : "");
        if ("UNKNOWN".equalsIgnoreCase(state)) return "?";
        return HunterSocietyUiText.tr("FIT");
    }
    /**
     * Unlike healthText, the colour follows the state string alone, so a FIT state with remaining
     * injury days is coloured as fit while labelled as injured.
     */
    private static int healthColor(CompoundTag h) {
        String state = h.getString("healthState");
        if ("DEAD".equalsIgnoreCase(state)) return 0xFFFF6B7A;
        if ("INJURED".equalsIgnoreCase(state)) return 0xFFFFD36A;
        if ("FIT".equalsIgnoreCase(state)) return 0xFF69E39A;
        return 0xFF9AAABD;
    }

    private static String money(long value) { return compact(value); }

    private static String count(long value) { return compact(value); }

    private static String compact(long value) { return compact((double) value); }

        /**
         * Values use locale-neutral K/M/B/T/Q suffixes; small values stay exact.
         */
    private static String compact(double value) {
        double magnitude = Math.abs(value);
        if (magnitude < 1000.0) {
            // Whole numbers under 1000 print with no decimal point at all; fractions get one
            // decimal with a trailing zero removed, so 12.5 stays "12.5" and 3.04 rounds to "3"
            // after stripping.
            if (Math.rint(value) == value) return Long.toString((long) value);
            return stripZeros(String.format(Locale.ROOT, "%.1f", value));
        }
        String suffix;
        double scale;
        if (magnitude >= 1_000_000_000_000_000.0) { suffix = "Q"; scale = 1_000_000_000_000_000.0; }
        else if (magnitude >= 1_000_000_000_000.0) { suffix = "T"; scale = 1_000_000_000_000.0; }
        else if (magnitude >= 1_000_000_000.0) { suffix = "B"; scale = 1_000_000_000.0; }
        else if (magnitude >= 1_000_000.0) { suffix = "M"; scale = 1_000_000.0; }
        else { suffix = "K"; scale = 1_000.0; }
        double scaled = value / scale;
        // Rounding can lift a value just under a boundary to the next unit without changing the
        // suffix, e.g. 999999 becomes "1000K" rather than "1M", because the suffix is chosen
        // before formatting.
        String format = Math.abs(scaled) < 100.0 ? "%.2f" : "%.1f";
        return stripZeros(String.format(Locale.ROOT, format, scaled)) + suffix;
    }

    /**
     * Day numbers use US grouping, e.g. 12345 shows as "12,345", whatever the player's locale.
     */
    private static String day(long value) { return NumberFormat.getIntegerInstance(Locale.US).format(value); }

    /**
     * Only strings containing a decimal point are touched, so integers such as "100" keep their
     * zeros; "2.50" becomes "2.5" and "3.00" becomes "3".
     */
    private static String stripZeros(String value) {
        if (value.indexOf('.') < 0) return value;
        while (value.endsWith("0")) value = value.substring(0, value.length() - 1);
        return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
    }

    private static String oneDecimal(double value) { return String.format(Locale.ROOT, "%.1f", value); }

    private static String trim(String value, int limit) {
        if (value == null) return "";
        // The result is at most limit characters including the ellipsis; a limit of 0 or 1 yields
        // just the ellipsis for a longer string.
        return value.length() <= limit ? value : value.substring(0, Math.max(0, limit - 1)) + "…";
    }

    // Scales an offset from the fixed-width design to the current content width.
    private int col(int v) { return (int) Math.round(v * (contentW / VIRTUAL_WIDTH)); }

        /**
         * Finds a hunter's row by its roster key; -1 when absent.
         */
    private int findHunterIndex(ListTag hunters, String key) {
        // A null or blank key never matches, even a row whose key is empty.
        if (key == null || key.isBlank()) return -1;
        for (int i = 0; i < hunters.size(); i++) if (key.equals(hunters.getCompound(i).getString("key"))) return i;
        return -1;
    }

    private void drawListScrollbar(GuiGraphics g, int x, int y, int h, int total, int visible, int row) {
        // Nothing is drawn when every row fits or the area is too short, so callers need not check
        // before calling.
        if (h <= 4 || total <= visible || visible <= 0) return;
        int track = Math.max(8, h);
        g.fill(x, y, x + 2, y + track, 0x55354E63);
        // The thumb size tracks the visible fraction but never shrinks below 10 pixels nor exceeds
        // the track. With 10 of 40 rows visible on a 100-pixel track the thumb is 25 pixels tall.
        int thumb = clamp((int) Math.round(track * (visible / (double) total)), 10, track);
        // At least 1 keeps the position division from dividing by zero; row is clamped so an
        // out-of-range scroll value pins the thumb to an end instead of drawing it outside the
        // track.
        int max = Math.max(1, total - visible);
        int travel = Math.max(0, track - thumb);
        int top = y + (int) Math.round(travel * (clamp(row, 0, max) / (double) max));
        g.fill(x, top, x + 2, top + thumb, 0xCC51C7F3);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    private static void drawCentered(GuiGraphics g, Font font, String text, int cx, int y) {
        String translated = HunterSocietyUiText.tr(text);
        g.drawString(font, translated, cx - font.width(translated) / 2, y, 0xFFE9F5FF, false);
    }

    /**
     * Snapshots without a hub mode fall back to the path-choice mode, which has no primary
     * navigation.
     */
    private String hubMode() { return snapshot.contains("hubMode") ? snapshot.getString("hubMode") : "CHOICE"; }

    private java.util.List<HunterSocietyHubNavigation.SectionSpec> primaryNav() {
        // Guild masters get the full command navigation only at an HQ computer; from a tablet they
        // get the reduced set.
        if (hubMode().equals("GUILD_MASTER")) return computerAccess() ? HunterSocietyHubNavigation.MASTER_PRIMARY : HunterSocietyHubNavigation.MASTER_TABLET_PRIMARY;
        if (hubMode().equals("RANKER")) {
            boolean affiliated = snapshot.getCompound("player").getBoolean("affiliated");
            // An unaffiliated ranker at a computer sees the registration navigation; affiliation
            // is read fresh from the snapshot on every call.
            if (!affiliated && computerAccess()) return HunterSocietyHubNavigation.RANKER_REGISTRATION_COMPUTER_PRIMARY;
            return affiliated ? HunterSocietyHubNavigation.RANKER_MEMBER_PRIMARY : HunterSocietyHubNavigation.RANKER_SOLO_PRIMARY;
        }
        return java.util.List.of();
    }

    /**
     * Every tab must map to a section here or it falls to "home"; secondaryTabs, the breadcrumb
     * and navigation highlighting all key off this result.
     */
    private String activeSection() {
        return switch (tab) {
            case "overview" -> "home";
            case "hunters", "infirmary", "teams", "finances", "storage", "management", "headquarters", "directory", "guild_profile", "my_guild", "my_team", "partnerships" -> "guild";
            case "gates", "raids", "guild_raids" -> "operations";
            case "emergency" -> "emergency";
            case "recruitment", "transfers", "shop" -> "market";
            case "ranking", "contacts" -> "network";
            case "offers", "career" -> "career";
            case "profile" -> "profile";
            case "hunter_profile" -> "dossier";
            case "create_guild" -> "register";
            case "debug" -> "system";
            default -> "home";
        };
    }

    private java.util.List<HunterSocietyHubNavigation.TabSpec> secondaryTabs() {
        String section = activeSection();
        if (hubMode().equals("GUILD_MASTER")) {
            if (section.equals("guild")) {
                // Tablet access hides finances, storage, HQ and management, the same way the
                // market section drops recruitment and transfers away from a computer.
                if (!computerAccess()) return java.util.List.of(
                    new HunterSocietyHubNavigation.TabSpec("hunters", "Hunters"),
                    new HunterSocietyHubNavigation.TabSpec("infirmary", "Infirmary"),
                    new HunterSocietyHubNavigation.TabSpec("teams", "Teams"),
                    new HunterSocietyHubNavigation.TabSpec("directory", "Guilds"),
                    new HunterSocietyHubNavigation.TabSpec("partnerships", "Partners"));
                return java.util.List.of(
                    new HunterSocietyHubNavigation.TabSpec("hunters", "Hunters"),
                    new HunterSocietyHubNavigation.TabSpec("infirmary", "Infirmary"),
                    new HunterSocietyHubNavigation.TabSpec("teams", "Teams"),
                    new HunterSocietyHubNavigation.TabSpec("directory", "Guilds"),
                    new HunterSocietyHubNavigation.TabSpec("finances", "Finances"),
                    new HunterSocietyHubNavigation.TabSpec("storage", "Storage"),
                    new HunterSocietyHubNavigation.TabSpec("headquarters", "HQ"),
                    new HunterSocietyHubNavigation.TabSpec("management", "Management"),
                    new HunterSocietyHubNavigation.TabSpec("partnerships", "Partners"));
            }
            if (section.equals("market")) {
                if (!computerAccess()) return java.util.List.of(new HunterSocietyHubNavigation.TabSpec("shop", "Shop"));
                return java.util.List.of(
                    new HunterSocietyHubNavigation.TabSpec("shop", "Shop"),
                    new HunterSocietyHubNavigation.TabSpec("recruitment", "Recruitment"),
                    new HunterSocietyHubNavigation.TabSpec("transfers", "Transfers"));
            }
        }
        if (hubMode().equals("RANKER") && snapshot.getCompound("player").getBoolean("affiliated") && section.equals("guild")) {
            return java.util.List.of(
                new HunterSocietyHubNavigation.TabSpec("my_guild", "My Guild"),
                new HunterSocietyHubNavigation.TabSpec("my_team", "My Team"),
                new HunterSocietyHubNavigation.TabSpec("partnerships", "Partners"));
        }
        if (section.equals("emergency")) return java.util.List.of(new HunterSocietyHubNavigation.TabSpec("emergency", "Emergency"));
        if (section.equals("network")) return java.util.List.of(
            new HunterSocietyHubNavigation.TabSpec("ranking", "Rankings"),
            new HunterSocietyHubNavigation.TabSpec("contacts", "Contacts"));
        if (hubMode().equals("RANKER") && section.equals("market")) return java.util.List.of(new HunterSocietyHubNavigation.TabSpec("shop", "Shop"));
        if (hubMode().equals("RANKER") && section.equals("career")) return java.util.List.of(
            new HunterSocietyHubNavigation.TabSpec("career", "Career"),
            new HunterSocietyHubNavigation.TabSpec("offers", "Guild Offers"));
        return java.util.List.of();
    }

    /**
     * A section with a single tab shows no secondary bar, since that tab is already the section
     * itself.
     */
    private boolean showSecondaryNav() { return secondaryTabs().size() > 1; }

    private int primaryItemWidth(HunterSocietyHubNavigation.SectionSpec spec) {
        Font f = Minecraft.getInstance().font;
        return f.width(HunterSocietyUiText.tr(spec.label())) + 20;
    }

    private int secondaryItemWidth(HunterSocietyHubNavigation.TabSpec spec) {
        Font f = Minecraft.getInstance().font;
        return f.width(HunterSocietyUiText.tr(spec.label())) + 18;
    }

    private int profileButtonWidth() {
        Font f = Minecraft.getInstance().font;
        String name = snapshot.getCompound("player").getString("name");
        int natural = f.width(name == null ? "Hunter" : name) + 72;
        // The width grows with the name but is held between 128 and the smaller of 184 and a third
        // of the panel, never under 128 even on narrow panels.
        return clamp(natural, 128, Math.min(184, Math.max(128, panelW / 3)));
    }

    private int profileButtonX() { return panelX + panelW - 12 - profileButtonWidth(); }
    /**
     * Access mode defaults to tablet, so any snapshot lacking it is treated as the restricted
     * device.
     */
    private String accessMode() { return snapshot.contains("accessMode") ? snapshot.getString("accessMode") : "TABLET"; }
    private boolean computerAccess() { return "COMPUTER".equalsIgnoreCase(accessMode()); }

    private String siteRoleLabel() {
        return switch (hubMode()) {
            case "GUILD_MASTER" -> "Guild Master";
            case "RANKER" -> snapshot.getCompound("player").getBoolean("affiliated") ? "Guild Member" : "Ranker";
            case "GUILD_SETUP" -> "Guild Founder";
            default -> "Hunter";
        };
    }

    private String siteContextLabel() {
        CompoundTag p = snapshot.getCompound("player");
        String device = computerAccess() ? "HQ Computer" : "Hunter Tablet";
        return switch (hubMode()) {
            case "GUILD_MASTER" -> device + " • " + (computerAccess() ? "Guild Command • " : "Portable Access • ") + p.getString("guildName");
            case "RANKER" -> device + " • " + (p.getBoolean("affiliated") ? "Guild Network • " + p.getString("guildName") : "Ranker Network");
            case "GUILD_SETUP" -> device + " • Guild Registration";
            default -> device + " • Hunter Network";
        };
    }

    private String siteBreadcrumb() {
        return switch (activeSection()) {
            case "guild" -> "GUILD";
            case "operations" -> "OPERATIONS";
            case "emergency" -> "EMERGENCY";
            case "market" -> "MARKET";
            case "network" -> "NETWORK";
            case "career" -> "CAREER";
            case "profile" -> "ACCOUNT";
            case "dossier" -> "HUNTER DATABASE";
            case "register" -> "REGISTRATION";
            case "system" -> "SYSTEM";
            default -> "DASHBOARD";
        };
    }

    private java.util.List<HunterSocietyHubNavigation.TabSpec> activeTabs() { return hubMode().equals("GUILD_MASTER") ? HunterSocietyHubNavigation.MASTER_TABS : hubMode().equals("RANKER") ? (snapshot.getCompound("player").getBoolean("affiliated") ? HunterSocietyHubNavigation.RANKER_MEMBER_TABS : HunterSocietyHubNavigation.RANKER_SOLO_TABS) : java.util.List.of(); }

    /**
     * The special keys are checked before the tab tables; if a key appears in several tables the
     * guild master label wins, and unknown keys read as "Overview".
     */
    private String labelForTab(String key) {
        if (key.equals("path")) return "Choose Your Path";
        if (key.equals("create_guild")) return "Create a Guild";
        if (key.equals("hunter_profile")) return "Hunter Dossier";
        if (key.equals("guild_profile")) return "Guild Profile";
        for (HunterSocietyHubNavigation.TabSpec item : HunterSocietyHubNavigation.MASTER_TABS) if (item.id().equals(key)) return item.label();
        for (HunterSocietyHubNavigation.TabSpec item : HunterSocietyHubNavigation.RANKER_SOLO_TABS) if (item.id().equals(key)) return item.label();
        for (HunterSocietyHubNavigation.TabSpec item : HunterSocietyHubNavigation.RANKER_MEMBER_TABS) if (item.id().equals(key)) return item.label();
        return "Overview";
    }

    /**
     * Only listed tab keys survive; any other value, including null or blank, becomes "overview",
     * so a new tab must be added here as well as in activeSection.
     */
    private static String normalizeTab(String value) {
        if (value == null || value.isBlank()) return "overview";
        return switch (value) {
            case "path", "create_guild", "overview", "profile", "hunter_profile", "guild_profile", "ranking", "contacts",
                    "directory", "offers", "raids", "career", "my_guild", "my_team", "guild_raids", "hunters",
                "infirmary", "teams", "gates", "emergency", "partnerships", "recruitment", "transfers", "finances",
                "storage", "shop", "management", "headquarters", "debug" -> value;
            default -> "overview";
        };
    }

    private static String gateDisplayLabel(CompoundTag gate) {
        if (gate == null) return "Gate";
        String key = gate.getString("dungeonTranslationKey");
        // A translation key that exists in the current language wins; otherwise the raw label is
        // used with any coordinate part cut off.
        String base = !key.isBlank() && I18n.exists(key) ? I18n.get(key) : cleanGateLabel(gate.getString("label"));
        if (gate.getBoolean("redGate")) {
            String suffix = I18n.get("screen.hunter_society.gate_entry.red_gate");
            if (!suffix.isBlank()) base += " • " + suffix;
        }
        return base;
    }

    private static String cleanGateLabel(String label) {
        if (label == null) return "Gate";
        int coordinateSeparator = label.indexOf(" @(");
        if (coordinateSeparator < 0) coordinateSeparator = label.indexOf("@(");
        // A separator at index 0 does not trigger the cut, so a label that starts with "@(" is
        // kept whole apart from trimming.
        String clean = coordinateSeparator > 0 ? label.substring(0, coordinateSeparator).trim() : label.trim();
        return clean.isBlank() ? "Gate" : clean;
    }

    private static String formatTime(long seconds) {
        // Negative inputs show as "0m 0s". From one hour up, seconds are dropped: 3725 shows as
        // "1h 2m".
        long safe = Math.max(0L, seconds);
        long minutes = safe / 60L;
        long remainder = safe % 60L;
        if (minutes >= 60L) return (minutes / 60L) + "h " + (minutes % 60L) + "m";
        return minutes + "m " + remainder + "s";
    }
    private record DebugFieldSpec(String stat, String label, String nbtKey, String format) {}
    private record SocietyHunterProfileView(long value) {
        static SocietyHunterProfileView from(CompoundTag tag) { return new SocietyHunterProfileView(tag.getLong("value")); }
    }
}
