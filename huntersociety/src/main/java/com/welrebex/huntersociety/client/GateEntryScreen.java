/*
 * Draws the gate prompt at a scale that fits any GUI size and turns clicks into gate actions for
 * the server. init calls reflowLayout, which fixes uiScale and the panel rectangle. render and
 * mouseClicked both work in the unscaled layout units those fields use, dividing mouse positions
 * by uiScale. The one snapshot field drives every drawing and button decision. buttons() is
 * rebuilt from it on each frame and each click. Every action is sent with the snapshot's gateKey,
 * so the screen changes only when the server replaces the snapshot through applySnapshot or closes
 * it.
 */
package com.welrebex.huntersociety.client;

import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Gate entry prompt drawn from the snapshot built by GateEntryManager.buildSnapshot. The screen
 * keeps no state of its own besides the snapshot: every button sends a gate action and the server
 * answers with a fresh snapshot (applySnapshot) or a close packet.
 * <p>
 * The snapshot has three shapes. An occupied Gate only offers joining the running raid, a Gate
 * with a player lobby only offers the lobby actions, and an open Gate offers solo, permit, guild
 * or public team entry and creating a player party. A snapshot with valid=false only shows its
 * feedback.
 */
public final class GateEntryScreen extends Screen {
    /**
     * ARGB colours for GuiGraphics.fill and drawString: three panel layers, divider line, accent,
     * body text, muted text, and good, bad and gold highlights.
     */
    private static final int PANEL = 0xF20A0F18;
    private static final int PANEL_2 = 0xE6141C2A;
    private static final int PANEL_3 = 0xD91A2638;
    private static final int LINE = 0xFF29415D;
    private static final int ACCENT = 0xFF57C7FF;
    private static final int TEXT = 0xFFE9F5FF;
    private static final int MUTED = 0xFF9AAABD;
    private static final int GOOD = 0xFF69E39A;
    private static final int BAD = 0xFFFF6B7A;
    private static final int GOLD = 0xFFFFD36A;

    /**
     * The smallest layout, in layout units, that the panel is designed for; a screen smaller than
     * this in either direction lowers uiScale below 1.
     */
    private static final int MIN_LAYOUT_WIDTH = 480;
    private static final int MIN_LAYOUT_HEIGHT = 300;
    /**
     * Height of one text line, one roster row and one wrapped line; the column and roster maths
     * all step by it.
     */
    private static final int ROW_H = 11;

    /**
     * Never null: the constructor and applySnapshot swap null for an empty tag. Missing keys then
     * read as false, 0 or "", and an empty tag counts as invalid.
     */
    private CompoundTag snapshot;
    /**
     * Set once cancel has been sent, so a second Escape or Cancel click while the close packet is
     * on its way does not send it again.
     */
    private boolean cancelSent = false;

    /**
     * Written only by reflowLayout. layoutWidth and layoutHeight are the screen size divided by
     * uiScale, and the panel fields are in those same units.
     */
    private float uiScale = 1.0F;
    private int layoutWidth;
    private int layoutHeight;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * Coordinates are layout units. action is sent to the server unchanged, except "cancel", which
     * mouseClicked handles locally. danger picks the red palette in drawButton.
     */
    private record GateButton(int x, int y, int w, int h, String label, String action, boolean enabled, boolean danger) {}

    public GateEntryScreen(CompoundTag initial) {
        super(Component.literal("Gate Entry"));
        snapshot = initial == null ? new CompoundTag() : initial;
    }

    /**
     * Replaces the whole snapshot with a server update for the same prompt.
     */
    public void applySnapshot(CompoundTag updated) {
        // Neither the layout nor cancelSent is touched: layout depends only on the screen size,
        // and the buttons are rebuilt from the new tag on the next frame.
        snapshot = updated == null ? new CompoundTag() : updated;
    }

    @Override
    protected void init() {
        // Screen calls init when the screen opens and again after a resize, so the layout follows
        // the window size.
        reflowLayout();
    }

    // Small GUI sizes are scaled down so the whole layout still fits, as in the hub screen.
    private void reflowLayout() {
        // Example: a 360x240 GUI gives min(0.75, 0.8) = 0.75, so the layout is floor(360/0.75) =
        // 480 by floor(240/0.75) = 320. A 960x540 GUI gives ratios above 1, capped at 1.0, so the
        // layout is 960x540.
        uiScale = Math.min(1.0F, Math.min(width / (float) MIN_LAYOUT_WIDTH, height / (float) MIN_LAYOUT_HEIGHT));
        // A zero width or height before sizing would make uiScale 0 and later divisions
        // meaningless, so the scale falls back to 1.
        if (!Float.isFinite(uiScale) || uiScale <= 0.0F) uiScale = 1.0F;
        layoutWidth = Math.max(MIN_LAYOUT_WIDTH, (int) Math.floor(width / uiScale));
        layoutHeight = Math.max(MIN_LAYOUT_HEIGHT, (int) Math.floor(height / uiScale));
        // The panel is capped at 560x330, keeps at least 12 units of margin at each side and 8 at
        // top and bottom, and is centred. Example: a 480x320 layout gives a 456x304 panel at 12,
        // 8.
        panelW = Math.min(560, layoutWidth - 24);
        panelH = Math.min(330, layoutHeight - 16);
        panelX = (layoutWidth - panelW) / 2;
        panelY = (layoutHeight - panelH) / 2;
    }

    /**
     * Maps raw GUI mouse coordinates into layout units so they compare with button rectangles.
     * Example: mouseX 150 at uiScale 0.75 becomes 200. The 0.0001 floor keeps the division finite.
     */
    private int toUiX(double mouseX) { return (int) Math.floor(mouseX / Math.max(0.0001F, uiScale)); }
    private int toUiY(double mouseY) { return (int) Math.floor(mouseY / Math.max(0.0001F, uiScale)); }

    /**
     * Two body columns share the panel width left after three 10-unit gaps: the left takes 5/12
     * and the right the rest. Example: panelW 456 gives leftW 177, and with panelX 12, rightX 209
     * and rightW 249.
     */
    private int leftX() { return panelX + 10; }
    private int leftW() { return (panelW - 30) * 5 / 12; }
    private int rightX() { return leftX() + leftW() + 10; }
    private int rightW() { return panelX + panelW - 10 - rightX(); }
    /**
     * The body runs from below the 32-unit header band to 80 units above the panel bottom; that
     * footer holds the feedback lines and both button rows.
     */
    private int bodyTop() { return panelY + 40; }
    private int bodyBottom() { return panelY + panelH - 80; }

    /**
     * A gate action without a gate key could not name its Gate, so a blank key makes the snapshot
     * invalid even when the flag is set.
     */
    private boolean valid() { return snapshot.getBoolean("valid") && !snapshot.getString("gateKey").isBlank(); }
    /**
     * An occupied Gate outranks a lobby: lobby mode applies only while the Gate is free.
     */
    private boolean lobbyMode() { return !snapshot.getBoolean("occupied") && snapshot.getBoolean("playerLobbyActive"); }
    private boolean lobbyLeaderControls() { return lobbyMode() && snapshot.getBoolean("playerLobbyLeader"); }

    /**
     * Every clickable control with its position and action. Render and mouseClicked both use this
     * list, so drawing and hit tests cannot drift apart.
     */
    private List<GateButton> buttons() {
        // Rebuilt from the snapshot on each call, so button state always matches the latest server
        // update.
        List<GateButton> list = new ArrayList<>();
        // Two footer rows 23 units apart. Entry and lobby buttons go on the top row, and Cancel,
        // Leave Party and Create Player Party go on the bottom one.
        int topRow = panelY + panelH - 50;
        int bottomRow = panelY + panelH - 27;
        int closeW = buttonWidth(valid() ? "Cancel" : "Close");
        // Added first and enabled in every case, right-aligned on the bottom row. For an invalid
        // snapshot it is the only button and is labelled Close.
        list.add(new GateButton(panelX + panelW - 10 - closeW, bottomRow, closeW, 18, valid() ? "Cancel" : "Close", "cancel", true, true));
        if (!valid()) return list;

        // The compatibility flag enables solo, permit, guild, public party and Start Raid. Joining
        // a running raid, lobby controls and team search do not depend on it.
        boolean entryReady = snapshot.getBoolean("entryCompatibilityReady");
        int x = panelX + 10;
        if (snapshot.getBoolean("occupied")) {
            boolean join = snapshot.getBoolean("joinOccupiedAllowed");
            // An occupied Gate yields one button; when joining is not allowed it stays disabled
            // and its label tells why.
            place(list, x, topRow, join ? "Join Raid" : "Raid In Progress", "join_occupied", join, false);
            return list;
        }

        if (lobbyMode()) {
            boolean member = snapshot.getBoolean("playerLobbyMember");
            // A player outside the lobby sees only Join Party, enabled when the server says the
            // lobby can take them.
            if (!member) {
                place(list, x, topRow, "Join Party", "join_player_party", snapshot.getBoolean("playerLobbyCanJoin"), false);
                return list;
            }
            // place returns the x after the button plus its gap, so Start Raid lands to the right
            // of the Ready toggle.
            x = place(list, x, topRow, snapshot.getBoolean("playerLobbyReady") ? "Not Ready" : "Ready", "toggle_party_ready", true, false);
            if (snapshot.getBoolean("playerLobbyLeader")) {
                place(list, x, topRow, "Start Raid", "start_player_party", snapshot.getBoolean("playerLobbyCanStart") && entryReady, false);
            }
            place(list, panelX + 10, bottomRow, "Leave Party", "leave_player_party", true, true);
            if (snapshot.getBoolean("playerLobbyLeader")) {
                // Leader controls sit at the bottom of the party column: access and Guild Team on
                // one row, up to three nearby players to invite on the row below.
                int row1 = bodyBottom() - 38;
                int row2 = bodyBottom() - 18;
                // The right column is cut into three cells with 4-unit gaps. Example: rightW 249
                // gives cells of (249 - 8) / 3 = 80.
                int third = (rightW() - 8) / 3;
                boolean guildAccess = snapshot.getBoolean("playerLobbyGuildAccess");
                // Without guild access the access button may use the whole column width; with it
                // the row holds three cells: access, team and invite.
                int rx = columnButton(list, rightX(), row1, guildAccess ? third : rightW(),
                        "Access: " + snapshot.getString("playerLobbyAccess"), "cycle_party_access", true);
                if (guildAccess) {
                    String team = snapshot.getString("playerLobbySelectedGuildTeam");
                    rx = columnButton(list, rx, row1, third, "Team: " + (team.isBlank() ? "none" : team), "cycle_guild_party_team", true);
                    columnButton(list, rx, row1, third, "Invite Team", "invite_guild_party_team", snapshot.getBoolean("playerLobbyHasGuildTeam"));
                }
                // Invite buttons run left to right on the lower row, starting again at the column
                // edge. Candidates with a blank id are skipped because the action is "invite:"
                // followed by that id.
                ListTag candidates = snapshot.getList("nearbyPartyCandidates", 10);
                rx = rightX();
                for (int i = 0; i < candidates.size(); i++) {
                    CompoundTag candidate = candidates.getCompound(i);
                    String id = candidate.getString("id");
                    if (id.isBlank()) continue;
                    // An invited player can be invited again once the invite has expired; until
                    // then the button only shows the pending invite.
                    boolean invited = candidate.getBoolean("invited");
                    rx = columnButton(list, rx, row2, third, (invited ? "Invited: " : "Invite ") + candidate.getString("name"), "invite:" + id, !invited);
                }
            }
            return list;
        }

        // The open-Gate row chains solo, an optional permit, and then exactly one team button,
        // each placed after the previous one's returned x.
        x = place(list, x, topRow, "Enter Solo", "solo", snapshot.getBoolean("soloAllowed") && entryReady, false);
        if (snapshot.getBoolean("soloPermitAvailable")) {
            // The cost is shortened by compact; for example 25000 shows as "25K".
            x = place(list, x, topRow, "Solo Permit · " + compact(snapshot.getLong("soloPermitCost")) + " Gold", "solo_permit",
                    snapshot.getBoolean("soloPermitAffordable") && entryReady, false);
        }
        // Guild membership outranks any public party state, so a guild player never sees the
        // public team buttons.
        if (snapshot.getBoolean("hasGuild")) {
            place(list, x, topRow, "Enter With Guild Team", "guild_help",
                    snapshot.getBoolean("guildPartyReady") && entryReady, false);
        } else if (snapshot.getBoolean("publicPartySelected") && snapshot.getBoolean("publicPartyReady")) {
            place(list, x, topRow, "Enter With Party", "confirm_public_team", entryReady, false);
        } else {
            // Always enabled, so a search can start or be checked even while entry is not yet
            // ready.
            place(list, x, topRow, snapshot.getBoolean("matchmaking") ? "Check Raid Team" : "Find Raid Team", "public_team", true, false);
        }
        place(list, panelX + 10, bottomRow, "Create Player Party", "create_player_party", true, false);
        return list;
    }

    /**
     * Footer buttons are 18 units tall and as wide as their label allows; the return value leaves
     * a 6-unit gap for the next one.
     */
    private int place(List<GateButton> list, int x, int y, String label, String action, boolean enabled, boolean danger) {
        int w = buttonWidth(label);
        list.add(new GateButton(x, y, w, 18, label, action, enabled, danger));
        return x + w + 6;
    }

    /**
     * Party-column buttons are 16 units tall and never wider than maxW; drawButton trims a label
     * that no longer fits.
     */
    private int columnButton(List<GateButton> list, int x, int y, int maxW, String label, String action, boolean enabled) {
        int w = Math.min(buttonWidth(label), maxW);
        list.add(new GateButton(x, y, w, 16, label, action, enabled, false));
        return x + w + 4;
    }

    private int buttonWidth(String label) {
        // Width is the translated label plus 16 units of padding, clamped to 64..170. Example: a
        // 30-unit label gives 64 and a 200-unit label gives 170.
        return Math.max(64, Math.min(170, Minecraft.getInstance().font.width(HunterSocietyUiText.tr(label)) + 16));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Left empty: render() paints its own backdrop.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse positions are converted before the pose is scaled, because hover tests use the
        // same layout units as the buttons.
        int uiMouseX = toUiX(mouseX);
        int uiMouseY = toUiY(mouseY);
        // The scale is pushed and popped inside try/finally, so an exception while drawing cannot
        // leave the pose scaled for whatever renders next.
        graphics.pose().pushPose();
        graphics.pose().scale(uiScale, uiScale, 1.0F);
        try {
            Font font = Minecraft.getInstance().font;
            // Covering the full layout rectangle at this scale fills the whole screen, because
            // layoutWidth times uiScale is about the GUI width.
            graphics.fill(0, 0, layoutWidth, layoutHeight, 0x7A010408);
            graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xD12B5878);
            graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
            graphics.fill(panelX, panelY, panelX + panelW, panelY + 32, PANEL_2);
            graphics.fill(panelX, panelY, panelX + 4, panelY + 32, ACCENT);
            graphics.fill(panelX, panelY + 31, panelX + panelW, panelY + 32, LINE);
            graphics.drawString(font, HunterSocietyUiText.tr("GATE ENTRY"), panelX + 12, panelY + 6, ACCENT, false);
            // An invalid snapshot shows up to four lines of feedback. The button loop below still
            // runs, so the Close button is drawn.
            if (!valid()) {
                graphics.drawString(font, HunterSocietyUiText.tr("ENTRY UNAVAILABLE"), panelX + 12, panelY + 18, BAD, false);
                drawWrapped(graphics, snapshot.getString("feedback"), panelX + 12, bodyTop(), panelW - 24, TEXT, 4);
            } else {
                renderHeader(graphics, font);
                renderGateColumn(graphics, font);
                renderPartyColumn(graphics, font);
                renderFeedback(graphics);
            }
            // Buttons are drawn last, on top of both columns and the feedback.
            for (GateButton button : buttons()) drawButton(graphics, button, uiMouseX, uiMouseY);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * The red-gate suffix uses the translation when the key exists and otherwise falls back to
     * "Red Gate".
     */
    private void renderHeader(GuiGraphics g, Font font) {
        String label = snapshot.getString("gateLabel");
        if (snapshot.getBoolean("redGate")) {
            String key = "screen.hunter_society.gate_entry.red_gate";
            label += " • " + (I18n.exists(key) ? I18n.get(key) : "Red Gate");
        }
        // The label's width allowance subtracts the coordinates' width and 60 more units, so it
        // cannot run into the coordinates drawn at the right.
        int coordsW = font.width(coordinates());
        g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(label, panelW - coordsW - 60), panelX + 12, panelY + 18, snapshot.getBoolean("redGate") ? BAD : TEXT, false);
        g.drawString(font, coordinates(), panelX + panelW - 10 - coordsW, panelY + 18, MUTED, false);
        String rank = snapshot.getString("gateRankLabel");
        // The rank badge is at least 18 units wide and sits in the top-right corner of the header,
        // above the coordinates, with its text centred.
        int rankW = Math.max(18, font.width(rank) + 8);
        int bx = panelX + panelW - 10 - rankW;
        g.fill(bx, panelY + 4, bx + rankW, panelY + 15, PANEL_3);
        g.drawString(font, rank, bx + (rankW - font.width(rank)) / 2, panelY + 6, rankColor(rank), false);
    }

    /**
     * Missing coordinates read as 0, giving "0, 0, 0".
     */
    private String coordinates() {
        return snapshot.getInt("x") + ", " + snapshot.getInt("y") + ", " + snapshot.getInt("z");
    }

    /**
     * Each kv and sectionTitle call returns the y for the next row, so the column stacks downward
     * from bodyTop.
     */
    private void renderGateColumn(GuiGraphics g, Font font) {
        int x = leftX();
        int w = leftW();
        int y = bodyTop();
        g.fill(x - 4, y - 4, x + w + 4, bodyBottom() + 2, 0x1D172535);
        y = sectionTitle(g, "GATE INFORMATION", x, y, w);
        y = kv(g, x, y, w, "Rank", snapshot.getString("gateRankLabel") + "-Rank Gate");
        y = kv(g, x, y, w, "Recommended", compact(snapshot.getLong("targetPower")));
        if (snapshot.getBoolean("dungeonExpansion")) {
            // The interior shows its translated name when the key exists or when there is no
            // dungeon id. Otherwise it shows the raw id instead of "UNKNOWN".
            String interior = translated(snapshot.getString("dungeonTranslationKey"));
            y = kv(g, x, y, w, "Interior", I18n.exists(snapshot.getString("dungeonTranslationKey")) || snapshot.getString("dungeonId").isBlank()
                    ? interior : snapshot.getString("dungeonId"));
            y = kv(g, x, y, w, "Boss", translated(snapshot.getString("bossTranslationKey")));
            y = kv(g, x, y, w, "Level", snapshot.getInt("dungeonMinLevel") + " - " + snapshot.getInt("dungeonMaxLevel")
                    + " • " + snapshot.getInt("dungeonCreatureTypes") + " " + HunterSocietyUiText.tr("Monsters"));
        }
        y += 4;
        y = sectionTitle(g, "YOUR HUNTER", x, y, w);
        y = kv(g, x, y, w, "Rank", snapshot.getString("hunterRank") + " • Lv " + snapshot.getInt("hunterLevel")
                + (snapshot.getBoolean("nationalLevel") ? " • " + HunterSocietyUiText.tr("National Level Hunter") : ""));
        y = kv(g, x, y, w, "Power", compact(snapshot.getLong("hunterPower")));
        y = kv(g, x, y, w, "Gold", compact(snapshot.getLong("playerGold")));
        y += 4;
        boolean solo = snapshot.getBoolean("soloAllowed");
        g.drawString(font, HunterSocietyUiText.tr(solo ? "SOLO AUTHORIZED" : "TEAM REQUIRED"), x, y, solo ? GOOD : BAD, false);
        // The reason gets only the rows left above bodyBottom, with at least one. Example:
        // bodyBottom 232 and y 150 give (232 - 150 - 11) / 11 = 6 lines.
        drawWrapped(g, snapshot.getString("soloReason"), x, y + ROW_H, w, MUTED, Math.max(1, (bodyBottom() - y - ROW_H) / ROW_H));
    }

    private void renderPartyColumn(GuiGraphics g, Font font) {
        int x = rightX();
        int w = rightW();
        int y = bodyTop();
        g.fill(x - 4, y - 4, x + w + 4, bodyBottom() + 2, 0x1D172535);
        // powerLine is built once and reused by the lobby, guild and public branches.
        long partyPower = snapshot.getLong("partyPower");
        String powerLine = HunterSocietyUiText.tr("Party Power") + ": " + compact(partyPower)
                + "  /  " + HunterSocietyUiText.tr("Recommended") + ": " + compact(snapshot.getLong("targetPower"));
        List<CompoundTag> rows = new ArrayList<>();
        // These defaults stand unless a branch changes them; only the lobby branch shortens the
        // roster area.
        int rosterBottom = bodyBottom();
        String empty = "No team configured.";
        if (snapshot.getBoolean("occupied")) {
            y = sectionTitle(g, "RAID IN PROGRESS", x, y, w);
            // Underscores in the party type are shown as spaces.
            String type = snapshot.getString("occupiedPartyType").replace('_', ' ');
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(snapshot.getString("occupiedGuildName") + (type.isBlank() ? "" : " • " + type), w), x, y, TEXT, false);
            y += ROW_H;
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(snapshot.getInt("occupiedMemberCount") + " " + HunterSocietyUiText.tr("Hunters") + " • "
                    + HunterSocietyUiText.tr("Party Power") + ": " + compact(partyPower), w), x, y, MUTED, false);
            y += ROW_H;
            boolean join = snapshot.getBoolean("joinOccupiedAllowed");
            g.drawString(font, HunterSocietyUiText.tr(join ? "JOIN AUTHORIZED" : "ACCESS RESTRICTED"), x, y, join ? GOOD : BAD, false);
            // The roster starts 3 units below the last reason line, and the reason is limited to
            // two lines.
            y = drawWrapped(g, snapshot.getString("occupiedJoinReason"), x, y + ROW_H, w, MUTED, 2) + 3;
            addRows(rows, snapshot.getList("partyPlayers", 10));
            addRows(rows, snapshot.getList("helpers", 10));
            empty = "Raid roster unavailable.";
        } else if (lobbyMode()) {
            y = sectionTitle(g, "PLAYER RAID PARTY", x, y, w);
            String access = HunterSocietyUiText.tr("Access: ") + HunterSocietyUiText.tr(snapshot.getString("playerLobbyAccess"))
                    + " • " + snapshot.getInt("playerLobbyPlayers") + "/" + snapshot.getInt("playerLobbyMaxPlayers");
            if (snapshot.getBoolean("playerLobbyGuildTeamInvited")) {
                access += " • " + HunterSocietyUiText.tr("Invited: ") + snapshot.getString("playerLobbyInvitedGuildTeam");
            }
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(access, w), x, y, TEXT, false);
            y += ROW_H;
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(powerLine, w), x, y, MUTED, false);
            y += ROW_H + 2;
            boolean canStart = snapshot.getBoolean("playerLobbyCanStart");
            // Two rows at the bottom are kept for the start reason, plus 42 units for the leader's
            // two 16-unit button rows. The reason is drawn just below the roster area.
            rosterBottom = bodyBottom() - (lobbyLeaderControls() ? 42 : 0) - 2 * ROW_H;
            drawWrapped(g, snapshot.getString("playerLobbyStartReason"), x, rosterBottom + 2, w, canStart ? GOOD : MUTED, 2);
            // This text sits where the invite row would be when there are no candidates to show.
            if (lobbyLeaderControls() && snapshot.getList("nearbyPartyCandidates", 10).isEmpty()) {
                g.drawString(font, HunterSocietyUiText.tr("No nearby player"), x, bodyBottom() - 14, MUTED, false);
            }
            // Party players come before helpers, so lobby players carrying a ready flag head the
            // roster.
            addRows(rows, snapshot.getList("partyPlayers", 10));
            addRows(rows, snapshot.getList("helpers", 10));
        } else if (snapshot.getBoolean("hasGuild")) {
            y = sectionTitle(g, "RAID PARTY", x, y, w);
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(snapshot.getString("guildName") + " • " + snapshot.getInt("availableGuildHunters")
                    + " " + HunterSocietyUiText.tr("Hunters") + " • " + HunterSocietyUiText.tr("guild raid roster"), w), x, y, TEXT, false);
            y += ROW_H;
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(powerLine, w), x, y, snapshot.getBoolean("guildPartyReady") ? GOOD : MUTED, false);
            y += ROW_H + 2;
            addRows(rows, snapshot.getList("helpers", 10));
            empty = "No available guild Hunters for this Gate.";
        } else {
            boolean selected = snapshot.getBoolean("publicPartySelected");
            boolean matchmaking = snapshot.getBoolean("matchmaking");
            y = sectionTitle(g, selected ? "MATCH FOUND" : matchmaking ? "MATCHMAKING" : "INDEPENDENT HUNTERS", x, y, w);
            String status = selected ? "TEMPORARY RAID PARTY • temporary raid roster"
                    : matchmaking ? "searching for independent Hunters..."
                    : snapshot.getInt("availableIndependentHunters") + " " + HunterSocietyUiText.tr("Hunters") + " • min " + snapshot.getInt("publicMinimumHunters");
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(status, w), x, y, matchmaking ? GOLD : TEXT, false);
            y += ROW_H;
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(powerLine, w), x, y, snapshot.getBoolean("publicPartyReady") ? GOOD : MUTED, false);
            y += ROW_H + 2;
            addRows(rows, snapshot.getList("helpers", 10));
            empty = selected ? "No complete raid party available yet." : "Search for a temporary team before entering.";
        }
        renderRoster(g, font, rows, x, y, w, rosterBottom, empty);
    }

    /**
     * Entries are read with getCompound by index, in list order.
     */
    private static void addRows(List<CompoundTag> rows, ListTag list) {
        for (int i = 0; i < list.size(); i++) rows.add(list.getCompound(i));
    }

    /**
     * Lobby player rows (the only rows with a ready flag) show the ready state in the middle
     * column; other rows show the Hunter class.
     * Rows past the bottom are summarised as "+N", since the prompt has no scrolling.
     */
    private void renderRoster(GuiGraphics g, Font font, List<CompoundTag> rows, int x, int y, int w, int bottom, String empty) {
        if (rows.isEmpty()) {
            drawWrapped(g, empty, x, y, w, MUTED, 2);
            return;
        }
        // Capacity is at least one row. Example: y 100 and bottom 150 fit 50 / 11 = 4 rows; with 6
        // rows, three are drawn and the fourth shows "+3", counting the row it replaces.
        int capacity = Math.max(1, (bottom - y) / ROW_H);
        for (int i = 0; i < rows.size() && i < capacity; i++) {
            int ry = y + i * ROW_H;
            if (i == capacity - 1 && rows.size() > capacity) {
                g.drawString(font, "+" + (rows.size() - capacity + 1), x, ry, MUTED, false);
                break;
            }
            CompoundTag row = rows.get(i);
            // Even rows get a faint stripe so the columns stay readable across the row.
            if (i % 2 == 0) g.fill(x - 2, ry - 1, x + w + 2, ry + ROW_H - 1, 0x22FFFFFF);
            // A row without an online key counts as online; only an explicit false mutes the name.
            boolean offline = row.contains("online") && !row.getBoolean("online");
            String name = (row.getBoolean("leader") ? "★ " : "") + row.getString("name");
            // Column stops: name in the first 2/5, ready state or class from 2/5, rank at 13/20,
            // level at 3/4, and power right-aligned at the edge.
            g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(name, w * 2 / 5 - 4), x, ry, offline ? MUTED : TEXT, false);
            int midX = x + w * 2 / 5;
            if (row.contains("ready")) {
                boolean ready = row.getBoolean("ready");
                g.drawString(font, HunterSocietyUiText.tr(ready ? "READY" : "NOT READY"), midX, ry, ready ? GOOD : BAD, false);
            } else {
                g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(row.getString("class"), w / 4 - 4), midX, ry, MUTED, false);
            }
            String rank = row.getString("rank");
            g.drawString(font, rank, x + w * 13 / 20, ry, rankColor(rank), false);
            g.drawString(font, "Lv " + row.getInt("level"), x + w * 3 / 4, ry, MUTED, false);
            String power = compact(row.getLong("power"));
            g.drawString(font, power, x + w - font.width(power), ry, GOLD, false);
        }
    }

    private void renderFeedback(GuiGraphics g) {
        String feedback = snapshot.getString("feedback");
        int color = GOLD;
        // Server feedback wins. Only when it is blank and entry is not compatible does the
        // compatibility reason show instead, in the bad colour.
        if (feedback.isBlank() && !snapshot.getBoolean("entryCompatibilityReady")) {
            feedback = snapshot.getString("entryCompatibilityReason");
            color = BAD;
        }
        if (feedback.isBlank()) return;
        int y = bodyBottom() + 6;
        // A 3-unit bar in the message colour marks the feedback, sized for two lines.
        g.fill(panelX + 10, y - 2, panelX + 13, y + 2 * ROW_H - 2, color);
        drawWrapped(g, feedback, panelX + 18, y, panelW - 28, color, 2);
    }

    /**
     * Title text, a 1-unit underline at y+10, and a gap; the next content starts at y+14.
     */
    private int sectionTitle(GuiGraphics g, String title, int x, int y, int w) {
        g.drawString(Minecraft.getInstance().font, HunterSocietyHubScreen.fitTextToWidth(title, w), x, y, ACCENT, false);
        g.fill(x, y + 10, x + w, y + 11, LINE);
        return y + 14;
    }

    private int kv(GuiGraphics g, int x, int y, int w, String key, String value) {
        Font font = Minecraft.getInstance().font;
        // Values start at 2/5 of the width, clamped to 74..100. Example: a 177-wide column gives
        // 70, raised to 74.
        int valueOffset = Math.max(74, Math.min(100, w * 2 / 5));
        g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(key, valueOffset - 6), x, y, MUTED, false);
        g.drawString(font, HunterSocietyHubScreen.fitTextToWidth(value, w - valueOffset), x + valueOffset, y, TEXT, false);
        return y + ROW_H;
    }

    private static String translated(String key) {
        // A null, blank or untranslated key shows the translated "UNKNOWN" instead of the raw key.
        return key == null || key.isBlank() || !I18n.exists(key) ? HunterSocietyUiText.tr("UNKNOWN") : I18n.get(key);
    }

    private void drawButton(GuiGraphics g, GateButton b, int mouseX, int mouseY) {
        // Hover counts only for enabled buttons, so disabled ones never light up.
        boolean hover = b.enabled() && HunterSocietyHubScreen.inside(mouseX, mouseY, b.x(), b.y(), b.w(), b.h());
        int fill;
        int edge;
        if (b.danger()) {
            fill = !b.enabled() ? 0x55303944 : hover ? 0xCC6D2530 : 0xAA3F2028;
            edge = !b.enabled() ? 0xFF46515D : hover ? 0xFFFF6B7A : 0xFF8A3B46;
        } else {
            fill = !b.enabled() ? 0x552F3A44 : hover ? 0xF0237FB0 : 0xDD1B2A3B;
            edge = !b.enabled() ? 0xFF46515D : hover ? 0xFF57C7FF : 0xFF2C6E91;
        }
        // Body fill first, then four 1-unit edges drawn over it as a border.
        g.fill(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), fill);
        g.fill(b.x(), b.y(), b.x() + b.w(), b.y() + 1, edge);
        g.fill(b.x(), b.y() + b.h() - 1, b.x() + b.w(), b.y() + b.h(), edge);
        g.fill(b.x(), b.y(), b.x() + 1, b.y() + b.h(), edge);
        g.fill(b.x() + b.w() - 1, b.y(), b.x() + b.w(), b.y() + b.h(), edge);
        Font f = Minecraft.getInstance().font;
        // The label is trimmed to the width minus 10 units, at least 8, and centred in both
        // directions, one unit lower.
        String visible = HunterSocietyHubScreen.fitTextToWidth(b.label(), Math.max(8, b.w() - 10));
        g.drawString(f, visible, b.x() + (b.w() - f.width(visible)) / 2, b.y() + Math.max(0, (b.h() - f.lineHeight) / 2) + 1,
                b.enabled() ? TEXT : MUTED, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are converted to layout units before any test, and super receives the converted
        // values too.
        int x = toUiX(mouseX);
        int y = toUiY(mouseY);
        // Only the left button triggers gate buttons; other buttons go straight to the default
        // handling.
        if (button != 0) return super.mouseClicked(x, y, button);
        for (GateButton b : buttons()) {
            if (!HunterSocietyHubScreen.inside(x, y, b.x(), b.y(), b.w(), b.h())) continue;
            // A click on a disabled button is consumed without an action, so it does not fall
            // through to super.
            if (!b.enabled()) return true;
            // Cancel goes through onClose, which sends the cancel action at most once.
            if (b.action().equals("cancel")) {
                onClose();
            } else {
                // The screen does not change itself here; it waits for the server's new snapshot
                // or close packet.
                HunterSocietyNetwork.gateAction(snapshot.getString("gateKey"), b.action());
            }
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    /**
     * Escape and the Cancel button both end here. Cancel is sent once and only for a valid Gate:
     * the server then clears the prompt timer, matchmaking and any reserved public party. For an
     * invalid snapshot the server would only answer with another invalid snapshot, which would
     * reopen this screen, so it just closes.
     */
    @Override
    public void onClose() {
        if (valid() && !cancelSent) {
            cancelSent = true;
            HunterSocietyNetwork.gateAction(snapshot.getString("gateKey"), "cancel");
        }
        super.onClose();
    }

    /**
     * The prompt does not pause the game, so raid timers and other players keep running.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns the y below the last drawn line so callers can continue from it; wrapText limits the
     * lines to maxLines.
     */
    private int drawWrapped(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines) {
        Font font = Minecraft.getInstance().font;
        for (String line : HunterSocietyHubScreen.wrapText(text, maxWidth, maxLines)) {
            g.drawString(font, line, x, y, color, false);
            y += ROW_H;
        }
        return y;
    }

    /**
     * The match ignores case and surrounding spaces. Null gets the text colour, and any rank not
     * listed, E included, gets the default grey.
     */
    private static int rankColor(String rank) {
        if (rank == null) return TEXT;
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "S", "SS", "NATIONAL", "GOD" -> 0xFFFFD36A;
            case "A" -> 0xFFFF8C9C;
            case "B" -> 0xFFC58CFF;
            case "C" -> 0xFF62D7FF;
            case "D" -> 0xFF8FE5A9;
            default -> 0xFFB8C0C8;
        };
    }

    /**
     * Locale-neutral K/M/B suffixes as in the hub screen; values under 1000 stay exact.
     */
    private static String compact(long value) {
        // The magnitude picks the suffix and the signed value is divided, so -1500 gives "-1.5K".
        // Examples: 999 stays "999", 2000 formats as "2.0" and loses ".0" to give "2K", and
        // 1_240_000 gives "1.2M".
        long magnitude = Math.abs(value);
        if (magnitude < 1000L) return Long.toString(value);
        String suffix = magnitude >= 1_000_000_000L ? "B" : magnitude >= 1_000_000L ? "M" : "K";
        double scale = magnitude >= 1_000_000_000L ? 1_000_000_000.0 : magnitude >= 1_000_000L ? 1_000_000.0 : 1_000.0;
        String text = String.format(Locale.ROOT, "%.1f", value / scale);
        // Trimming ".0" keeps whole values short while one decimal place stays for the rest.
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return text + suffix;
    }
}
