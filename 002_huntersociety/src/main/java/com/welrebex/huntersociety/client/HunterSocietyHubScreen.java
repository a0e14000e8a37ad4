package com.welrebex.huntersociety.client;

import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Hub screen driven by a server snapshot tag; the client keeps only view state such as tab, page,
 * scrolls and selections, and asks the server for a fresh snapshot when it needs data.
 */
public final class HunterSocietyHubScreen extends Screen {
    private static final int PANEL = 0xF20A0F18;
    private static final int PANEL_2 = 0xE6141C2A;
    private static final int PANEL_3 = 0xD91A2638;
    private static final int LINE = 0xFF29415D;
    private static final int ACCENT = 0xFF57C7FF;
    private static final int ACCENT_DIM = 0xFF2C6E91;
    private static final int TEXT = 0xFFE9F5FF;
    private static final int MUTED = 0xFF9AAABD;
    private static final int GOOD = 0xFF69E39A;
    private static final int BAD = 0xFFFF6B7A;
    private static final int GOLD = 0xFFFFD36A;
    private static final int CYAN = 0xFF4DDCE8;

    private static final int MIN_LAYOUT_WIDTH = 720;
    private static final int MIN_LAYOUT_HEIGHT = 500;

    private CompoundTag snapshot;
    private String tab = "overview";
    private int page = 1;
    private int scroll = 0;
    private int raidHistoryScroll = 0;
    private int debugFieldScroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private boolean loading = true;
    private boolean managementMode = false;
    private boolean confirmDisband = false;
    private int selectedTeam = -1;
    private int selectedTeamHunter = -1;
    private String guildHunterSortMode = "name";
    private boolean tabletTeamRosterView = false;
    private String gateSection = "available";
    private String rankingMode = "hunters";
    private String transferMode = "market";
    private String shopMode = "official";
    private String marketInfoItemId = "";
    private String shopCategory = "ALL";
    private int selectedGateTeam = 0;
    private String selectedGateTeamGateKey = "";
    private int selectedHqRoom = 0;
    private int selectedHqHunter = -1;
    private int selectedStorageRank = 1;
    private String modalMode = "";
    private String modalTarget = "";
    private long stagedAmount = 0L;
    private long stagedSecondAmount = 0L;
    private String stagedTarget = "";
    private String stagedGrade = "MEMBER";
    private String hunterProfileTarget = "";
    private String hunterProfileReturnTab = "hunters";
    private String guildProfileTarget = "";
    private String guildProfileReturnTab = "directory";
    private String lastHunterClickKey = "";
    private long lastHunterClickMs = 0L;
    private String lastGuildClickKey = "";
    private long lastGuildClickMs = 0L;

    private String debugMode = "system";
    private int debugHunterSelected = 0;
    private String debugHunterSection = "core";
    private EditBox searchBox;
    private EditBox transferSearchBox;
    private EditBox debugHunterSearchBox;
    private EditBox textBox;
    private EditBox amountBox;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private int navRowH;
    private int navRows;
    private int navTop;
    private int pageHeaderY;
    private float uiScale = 1.0F;
    private int layoutWidth;
    private int layoutHeight;
    private final long openedAtMs = System.currentTimeMillis();
    private boolean introSkipped = false;
    private String trackedFeedback = "";
    private long feedbackSinceMs = 0L;
    private int bootstrapRefreshTicks = 0;
    private int initialLoadRetryTicks = 0;
    private int gateMiningRefreshTicks = 0;

    /**
     * How long the welcome intro is shown after the screen opens, in milliseconds.
     */
    private static final long WELCOME_DURATION_MS = 1100L;
    /**
     * How long a feedback message stays visible after it first appears, in milliseconds.
     */
    private static final long FEEDBACK_DURATION_MS = 4200L;

    /**
     * Describes one editable debug stat: the stat id, its display label, the key it is read from
     * in the snapshot tag, and how the value is formatted.
     */
    private record DebugFieldSpec(String stat, String label, String nbtKey, String format) {
    }

    private static final List<DebugFieldSpec> DEBUG_GUILD_FIELDS = List.of(
            new DebugFieldSpec("funds", "Available Funds (SLR Gold)", "funds", "money"),
            new DebugFieldSpec("level", "Guild Level", "level", "number"),
            new DebugFieldSpec("xp", "Guild XP", "xp", "number"),
            new DebugFieldSpec("clears", "Raid Clears", "clears", "number"),
            new DebugFieldSpec("reputation", "Guild Reputation", "reputation", "number"),
            new DebugFieldSpec("acquisition_cooldown", "Last Acquisition Cycle", "lastAcquisitionCycle", "number")
    );

    private static final List<DebugFieldSpec> DEBUG_HUNTER_CORE_FIELDS = List.of(
            new DebugFieldSpec("rank", "Rank", "rank", "text"),
            new DebugFieldSpec("class", "Class", "class", "text"),
            new DebugFieldSpec("level", "Level", "level", "number"),
            new DebugFieldSpec("xp", "XP", "xp", "number"),
            new DebugFieldSpec("power", "Power", "power", "number"),
            new DebugFieldSpec("awakening_power", "Awakening Power", "awakeningPower", "number"),
            new DebugFieldSpec("power_ceiling", "Power Ceiling", "powerCeiling", "number"),
            new DebugFieldSpec("potential", "Potential", "potential", "number"),
            new DebugFieldSpec("salary", "Daily Salary", "salary", "money"),
            new DebugFieldSpec("market_value", "Market Value", "marketValue", "money"),
            new DebugFieldSpec("injury_days", "Injury Days", "injuryDays", "number")
    );

    private static final List<DebugFieldSpec> DEBUG_HUNTER_SOCIAL_FIELDS = List.of(
            new DebugFieldSpec("public_reputation", "Public Reputation", "publicReputation", "number"),
            new DebugFieldSpec("professional_reputation", "Professional Reputation", "professionalReputation", "number"),
            new DebugFieldSpec("guild_standing", "Guild Standing", "guildStanding", "number"),
            new DebugFieldSpec("reliability", "Reliability", "reliability", "number"),
            new DebugFieldSpec("morality", "Conduct / Morality", "morality", "number"),
            new DebugFieldSpec("ambition", "Ambition", "ambition", "number"),
            new DebugFieldSpec("loyalty", "Loyalty", "loyalty", "number"),
            new DebugFieldSpec("greed", "Greed", "greed", "number"),
            new DebugFieldSpec("aggression", "Aggression", "aggression", "number"),
            new DebugFieldSpec("bravery", "Bravery", "bravery", "number"),
            new DebugFieldSpec("discipline", "Discipline", "discipline", "number")
    );

    /**
     * A null initial tag is replaced with an empty one, so the rest of the screen never has to
     * null-check the snapshot. Without a "view" entry the screen starts in the loading state and
     * tick() keeps requesting data.
     */
    public HunterSocietyHubScreen(CompoundTag initial) {
        super(Component.literal("Solo Leveling: Hunter Society"));
        snapshot = initial == null ? new CompoundTag() : initial;
        loading = !snapshot.contains("view");
        trackFeedback(snapshot);
        if (snapshot.contains("tab")) tab = normalizeTab(snapshot.getString("tab"));
    }

    public String currentTab() {
        return tab;
    }

    /**
     * Replaces the whole snapshot with a server update. Page is clamped to at least 1. Management
     * mode and disband confirmation are cleared when the player no longer owns a guild, so a stale
     * owner-only mode cannot survive a change of ownership.
     */
    public void applySnapshot(CompoundTag updated) {
        snapshot = updated == null ? new CompoundTag() : updated;
        trackFeedback(snapshot);
        if (snapshot.contains("tab")) tab = normalizeTab(snapshot.getString("tab"));
        if (snapshot.contains("page")) page = Math.max(1, snapshot.getInt("page"));
        if (tab.equals("hunter_profile") && snapshot.contains("search")) hunterProfileTarget = snapshot.getString("search");
        loading = false;
        initialLoadRetryTicks = 0;
        if (tab.equals("my_guild") && snapshot.contains("view")) {
            CompoundTag currentView = snapshot.getCompound("view");
            if (!currentView.getBoolean("hasGuild") || !currentView.getBoolean("owner")) {
                managementMode = false;
                confirmDisband = false;
            }
        }
        clampSelection();
        // panelH is 0 until the first layout pass, so reflowing is skipped before init() has run.
        if (panelH > 0) reflowLayout();
        updateWidgetVisibility();
    }

    @Override
    protected void init() {
        // The layout has to be computed first because every widget below is placed from the panel
        // and content coordinates.
        reflowLayout();
        Font font = Minecraft.getInstance().font;
        searchBox = new EditBox(font, directorySearchX(), directorySearchY(), directorySearchWidth(), 18, Component.literal(HunterSocietyUiText.tr("Search guild")));
        searchBox.setMaxLength(64);
        searchBox.setBordered(false);
        searchBox.setHint(Component.literal(HunterSocietyUiText.tr("Search guild or master...")));
        searchBox.setValue(snapshot.getString("search"));
        addRenderableWidget(searchBox);
        transferSearchBox = new EditBox(font, contentX + 12, contentY + 36, Math.max(120, Math.min(320, contentW - 110)), 18, Component.literal(HunterSocietyUiText.tr("Search Hunter market")));
        transferSearchBox.setMaxLength(64);
        transferSearchBox.setBordered(false);
        transferSearchBox.setHint(Component.literal(HunterSocietyUiText.tr("Search Hunter, guild, rank or class...")));
        transferSearchBox.setValue(tab.equals("transfers") ? snapshot.getString("search") : "");
        addRenderableWidget(transferSearchBox);
        debugHunterSearchBox = new EditBox(font, contentX + 22, contentY + 64, 180, 18, Component.literal(HunterSocietyUiText.tr("Search all Hunters")));
        debugHunterSearchBox.setMaxLength(64);
        debugHunterSearchBox.setBordered(false);
        debugHunterSearchBox.setHint(Component.literal(HunterSocietyUiText.tr("Search Hunter, guild, rank, class or country...")));
        debugHunterSearchBox.setValue(tab.equals("debug") ? snapshot.getString("search") : "");
        addRenderableWidget(debugHunterSearchBox);
        textBox = new EditBox(font, contentX + 18, contentY + 96, Math.max(120, Math.min(320, contentW - 96)), 20, Component.literal(HunterSocietyUiText.tr("Guild name")));
        textBox.setMaxLength(28);
        textBox.setBordered(false);
        textBox.setHint(Component.literal(HunterSocietyUiText.tr("New guild name...")));
        addRenderableWidget(textBox);
        amountBox = new EditBox(font, contentX + 18, panelY + panelH - 43, Math.max(120, Math.min(320, contentW - 96)), 20, Component.literal(HunterSocietyUiText.tr("Amount")));
        // Eighteen characters is enough for any long value written in decimal digits.
        amountBox.setMaxLength(18);
        amountBox.setBordered(false);
        amountBox.setHint(Component.literal(HunterSocietyUiText.tr("Offer amount")));
        addRenderableWidget(amountBox);
        updateWidgetVisibility();
    }

    // Screens smaller than the minimum layout are scaled down so the whole layout still fits.
    private void reflowLayout() {
        float widthScale = width / (float) MIN_LAYOUT_WIDTH;
        float heightScale = height / (float) MIN_LAYOUT_HEIGHT;
        uiScale = Math.min(1.0F, Math.min(widthScale, heightScale));
        // A zero-sized window gives a scale of 0, and a division by zero gives NaN or infinity;
        // falling back to 1 keeps the divisions below finite.
        if (!Float.isFinite(uiScale) || uiScale <= 0.0F) uiScale = 1.0F;
        // The layout is computed in unscaled units, so it is the screen size divided by the scale
        // and never smaller than the minimum layout. Example: an 1080x450 screen gives a scale of
        // 0.9 and a layout of 1200x500.
        layoutWidth = Math.max(MIN_LAYOUT_WIDTH, (int) Math.floor(width / uiScale));
        layoutHeight = Math.max(MIN_LAYOUT_HEIGHT, (int) Math.floor(height / uiScale));
        panelW = Math.max(460, Math.min(980, (int) Math.round(layoutWidth * 0.96)));
        panelH = Math.max(290, Math.min(540, (int) Math.round(layoutHeight * 0.94)));
        // Keeps at least a 4-unit margin on each side even when the 460/290 floors above would
        // exceed the layout; the result stays at least 1.
        panelW = Math.min(panelW, Math.max(1, layoutWidth - 8));
        panelH = Math.min(panelH, Math.max(1, layoutHeight - 8));
        panelX = (layoutWidth - panelW) / 2;
        panelY = (layoutHeight - panelH) / 2;
        navRowH = panelH < 330 ? 18 : 20;
        navTop = panelY + 38;
        int sidePadding = panelW < 560 ? 8 : 12;
        contentX = panelX + sidePadding;
        contentW = Math.max(1, panelW - sidePadding * 2);
        // The navigation row count depends on the current tab, so this must be recomputed whenever
        // the tab changes, otherwise contentY points at the wrong row.
        navRows = primaryNav().isEmpty() ? 0 : 1;
        if (showSecondaryNav()) navRows++;
        int navBottom = navTop + navRows * navRowH;
        // Team pages skip the page header block and start content just below the navigation rows.
        boolean teamsPage = tab.equals("teams") || tab.equals("my_team");
        if (teamsPage) {
            pageHeaderY = navBottom + 2;
            contentY = navBottom + 5;
        } else {
            pageHeaderY = navBottom + (navRows > 0 ? 7 : 4);
            int pageHeaderH = panelH < 330 ? 32 : 40;
            contentY = pageHeaderY + pageHeaderH;
        }
    }

    private void updateWidgetVisibility() {
        // The widgets are created in init(), so before then there is nothing to update.
        if (searchBox == null) return;
        view();
        searchBox.visible = tab.equals("directory") && modalMode.isEmpty();
        searchBox.active = searchBox.visible;
        if (searchBox.visible) {
            searchBox.setX(directorySearchX());
            searchBox.setY(directorySearchY());
            searchBox.setWidth(directorySearchWidth());
        }

        if (transferSearchBox != null) {
            transferSearchBox.visible = tab.equals("transfers") && transferMode.equals("market") && modalMode.isEmpty();
            transferSearchBox.active = transferSearchBox.visible;
            if (transferSearchBox.visible) {
                int searchW = Math.max(110, Math.min(300, contentW - 180));
                transferSearchBox.setX(contentX + 10);
                transferSearchBox.setY(contentY + 35);
                transferSearchBox.setWidth(searchW);
            }
        }

        if (debugHunterSearchBox != null) {
            debugHunterSearchBox.visible = tab.equals("debug") && debugMode.equals("hunters") && modalMode.isEmpty();
            debugHunterSearchBox.active = debugHunterSearchBox.visible;
        }

        boolean create = tab.equals("create_guild") && modalMode.isEmpty();
        // These modal modes all take free text and share the one text box; the amount modals use
        // the separate amount box.
        boolean modalText = modalMode.equals("rename_guild")
                || modalMode.equals("invite_player")
                || modalMode.equals("create_team")
                || modalMode.equals("rename_team")
                || modalMode.equals("debug_guild_stat")
                || modalMode.equals("debug_hunter_stat")
                || isGradeModal();
        textBox.visible = create || modalText;
        textBox.active = textBox.visible;
        if (create) {
            textBox.setHint(Component.literal(HunterSocietyUiText.tr("Guild name...")));
            int gx = contentX + 14;
            int gy = contentY + 8;
            int boxW = contentW - 28;
            int boxY = gy + 34;
            int createW = Math.min(122, Math.max(82, boxW / 3));
            int createX = gx + boxW - 14 - createW;
            int fieldX = gx + 16;
            textBox.setX(fieldX);
            textBox.setY(boxY + 42);
            textBox.setWidth(Math.max(80, createX - fieldX - 10));
        } else if (modalText) {
            String hint = isGradeModal() ? "Member / Senior Hunter / Elite Hunter / Officer / Vice Guild Master"
                    : modalMode.startsWith("debug_") ? "New value..."
                    : modalMode.equals("invite_player") ? "Player name..."
                    : modalMode.equals("create_team") ? "Team name..." : "New name...";
            textBox.setHint(Component.literal(HunterSocietyUiText.tr(hint)));
            int mx = modalX();
            int my = modalY();
            // The field is centered in the modal and kept between 96 and 250 wide.
            int fieldW = Math.max(96, Math.min(250, modalWidth() - 36));
            textBox.setX(mx + (modalWidth() - fieldW) / 2);
            textBox.setY(my + 54);
            textBox.setWidth(fieldW);
        }
        boolean modalAmount = isAmountModal();
        amountBox.visible = modalAmount;
        amountBox.active = modalAmount;
        if (modalAmount) {
            int mx = modalX();
            int my = modalY();
            int fieldW = Math.max(96, Math.min(220, modalWidth() - 36));
            amountBox.setX(mx + (modalWidth() - fieldW) / 2);
            amountBox.setY(my + 54);
            amountBox.setWidth(fieldW);
            amountBox.setHint(Component.literal(HunterSocietyUiText.tr(amountModalHint())));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // While no view has arrived, the same request is sent again every 20 ticks, about once per
        // second. The bootstrap counter is reset so it starts from zero once data arrives.
        if (loading || !snapshot.contains("view")) {
            initialLoadRetryTicks++;
            if (initialLoadRetryTicks >= 20) {
                initialLoadRetryTicks = 0;
                HunterSocietyNetwork.request(tab, page, requestSearchValue());
            }
            bootstrapRefreshTicks = 0;
            return;
        }
        initialLoadRetryTicks = 0;
        // While the server is still initializing the population, the screen polls every 40 ticks,
        // but not while a modal is open, so typed input is not disturbed by a refresh.
        if (snapshot.getBoolean("populationInitializing") && modalMode.isEmpty()) {
            bootstrapRefreshTicks++;
            if (bootstrapRefreshTicks >= 40) {
                bootstrapRefreshTicks = 0;
                HunterSocietyNetwork.request(tab, page, requestSearchValue());
            }
        } else {
            bootstrapRefreshTicks = 0;
        }
        // The owned gates section is refreshed every 20 ticks so its live values stay current; the
        // counter resets whenever that section is left.
        if ("gates".equals(tab) && "owned".equals(gateSection) && modalMode.isEmpty()) {
            gateMiningRefreshTicks++;
            if (gateMiningRefreshTicks >= 20) {
                gateMiningRefreshTicks = 0;
                HunterSocietyNetwork.request(tab, page, requestSearchValue());
            }
        } else {
            gateMiningRefreshTicks = 0;
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Left empty: render() paints its own backdrop.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse coordinates are converted into layout units before the pose is scaled, so hit
        // tests in the render helpers compare against the same units used for drawing.
        int uiMouseX = toUiX(mouseX);
        int uiMouseY = toUiY(mouseY);
        graphics.pose().pushPose();
        graphics.pose().scale(uiScale, uiScale, 1.0F);
        // Every exit, including the early return during the intro, must pass through the finally
        // block so the pushed pose is popped and the stack stays balanced.
        try {
        // While the welcome intro is showing, nothing else is drawn this frame.
        if (renderWelcomeIntro(graphics)) return;
        graphics.fill(0, 0, layoutWidth, layoutHeight, 0x2A010408);
        graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xD12B5878);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 38, PANEL_2);
        graphics.fill(panelX, panelY, panelX + 4, panelY + 38, ACCENT);
        graphics.fill(panelX, panelY + 37, panelX + panelW, panelY + 38, LINE);
        int navBottom = navTop + navRows * navRowH;
        if (navRows > 0) {
            graphics.fill(panelX, navTop - 1, panelX + panelW, navBottom + 1, 0xF00C141E);
            graphics.fill(panelX, navBottom, panelX + panelW, navBottom + 1, LINE);
        }
        graphics.fill(contentX, contentY - 3, contentX + contentW, panelY + panelH - 27, 0x1D172535);
        renderSiteTopBar(graphics, uiMouseX, uiMouseY);
        renderNav(graphics, uiMouseX, uiMouseY);
        renderHeader(graphics, uiMouseX, uiMouseY);
        Font font = Minecraft.getInstance().font;
        if (loading || !snapshot.contains("view")) {
            drawCentered(graphics, font, "§7Loading Hunter Society data...", contentX + contentW / 2, panelY + panelH / 2);
        } else {
            switch (tab) {
                case "path" -> renderPathChoice(graphics, uiMouseX, uiMouseY);
                case "create_guild" -> renderGuildSetup(graphics, uiMouseX, uiMouseY);
                case "directory" -> renderDirectory(graphics, uiMouseX, uiMouseY);
                case "guild_profile" -> renderGuildProfile(graphics, uiMouseX, uiMouseY);
                case "ranking" -> renderRanking(graphics, uiMouseX, uiMouseY);
                case "contacts" -> renderContacts(graphics, uiMouseX, uiMouseY);
                case "profile" -> renderRankerProfile(graphics, uiMouseX, uiMouseY);
                case "hunter_profile" -> renderHunterProfile(graphics, uiMouseX, uiMouseY);
                case "offers" -> renderRankerOffers(graphics, uiMouseX, uiMouseY);
                case "career" -> renderRankerCareer(graphics, uiMouseX, uiMouseY);
                case "raids", "guild_raids" -> renderRankerRaids(graphics, uiMouseX, uiMouseY);
                case "my_team", "teams" -> renderTeams(graphics, uiMouseX, uiMouseY);
                case "gates" -> renderGates(graphics, uiMouseX, uiMouseY);
                case "emergency" -> renderEmergency(graphics, uiMouseX, uiMouseY);
                case "partnerships" -> renderPartnerships(graphics, uiMouseX, uiMouseY);
                case "my_guild", "hunters" -> renderMyGuild(graphics, uiMouseX, uiMouseY);
                case "infirmary" -> renderInfirmary(graphics, uiMouseX, uiMouseY);
                case "headquarters" -> renderHeadquartersPage(graphics, uiMouseX, uiMouseY);
                case "management" -> renderManagementPage(graphics, uiMouseX, uiMouseY);
                case "recruitment" -> renderRecruitment(graphics, uiMouseX, uiMouseY);
                case "transfers" -> renderTransfers(graphics, uiMouseX, uiMouseY);
                case "finances" -> renderFinances(graphics, uiMouseX, uiMouseY);
                case "storage" -> renderStorage(graphics, uiMouseX, uiMouseY);
                case "shop" -> renderShop(graphics, uiMouseX, uiMouseY);
                case "debug" -> renderDebug(graphics, uiMouseX, uiMouseY);
                default -> renderOverview(graphics, uiMouseX, uiMouseY);
            }
        }
        renderFeedback(graphics);
        if (!modalMode.isEmpty()) renderModal(graphics, uiMouseX, uiMouseY);
        // Widgets are drawn last and inside the scaled pose, so the edit boxes are positioned in
        // layout units like the rest of the screen.
        super.render(graphics, uiMouseX, uiMouseY, partialTick);
        } finally {
            graphics.pose().popPose();
        }
    }

}
