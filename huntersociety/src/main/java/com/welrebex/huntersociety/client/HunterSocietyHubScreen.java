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
import java.util.Locale;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.resources.ResourceLocation;
import java.util.ArrayList;
import java.util.Comparator;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import java.util.Arrays;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import java.text.NumberFormat;
import net.minecraft.client.resources.language.I18n;

/**
 * Hub screen driven by a server snapshot tag; the client keeps only view state such as tab, page,
 * scrolls and selections, and asks the server for a fresh snapshot when it needs data.
 * <p>
 * Hub screen for the hunter society. It draws its pages from the CompoundTag snapshot and the
 * current tab id, and positions everything from the cached panel and content coordinates.
 * <p>
 * Client hub screen drawn from a server-sent CompoundTag snapshot; every field is read by key, so
 * a missing key falls back to the tag's default (0, false, empty string or empty compound) rather
 * than failing.
 * <p>
 * Hub screen whose pages are drawn from the NBT compound returned by view(); scroll, selected and
 * selectedKind are shared across pages, so every list page re-clamps scroll against its own row
 * count before use.
 * <p>
 * A client screen that draws the shop and market pages from the compound returned by view().
 * Missing keys read as 0, "" or empty lists, so absent data renders blank rather than failing.
 * <p>
 * Client hub screen driven by a server snapshot; every click handler recomputes the same geometry
 * the renderer uses, so layout numbers here must stay in step with drawing code or clicks land on
 * the wrong control.
 * <p>
 * Client hub screen: a single screen that switches between tabs by the string in tab, draws from
 * the latest server snapshot and sends actions and page requests through HunterSocietyNetwork;
 * loading is set on each request until new data arrives.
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

    /**
     * Cached player snapshot rendered by the screen.
     */
    private CompoundTag snapshot;
    private String tab = "overview";
    private int page = 1;
    private int scroll = 0;
    private int raidHistoryScroll = 0;
    private int debugFieldScroll = 0;
    /**
     * Index into the list named by selectedKind; -1 means nothing selected. Handlers check both
     * kind and bounds before using it, because the list can shrink when a new snapshot arrives.
     */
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
    /**
     * Values staged before a modal opens, so the confirm step can send them without reading the
     * roster again.
     */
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
    // Panel geometry
    // Layout.
    private int panelY;
    private int panelW;
    private int panelH;
    // Content area geometry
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

    private static final long WELCOME_INTRO_MS = 1100L;

    /**
     * Returns true while the welcome card is still animating. It stops returning true once the
     * intro is skipped or WELCOME_INTRO_MS has elapsed, and from then on it draws nothing.
     */
    private boolean renderWelcomeIntro(GuiGraphics graphics) {
        if (introSkipped) {
            return false;
        }

        long elapsed = System.currentTimeMillis() - openedAtMs;
        if (elapsed >= WELCOME_INTRO_MS) {
            return false;
        }

        // Progress is clamped to 0..1, so a clock that steps backwards still draws a valid frame.
        // For example, 550 ms elapsed gives 0.5.
        float progress = Math.min(1.0F, Math.max(0.0F, elapsed / (float) WELCOME_INTRO_MS));
        // Quadratic ease-out used to widen the intro card
        float expand = 1.0F - (1.0F - progress) * (1.0F - progress);

        graphics.fill(0, 0, this.layoutWidth, this.layoutHeight, -1040186617);

        // The final width is the layout width minus 72, clamped to 300..570. For example, a
        // 500-wide layout gives 428.
        int finalW = Math.min(570, Math.max(300, this.layoutWidth - 72));
        // The start width is 110 narrower than the final width, but never below 260 and never
        // wider than the final width. For example, a final width of 428 gives 318, and a final
        // width of 300 gives 260.
        int startW = Math.min(finalW, Math.max(260, finalW - 110));
        int boxW = startW + Math.round((finalW - startW) * expand);
        // The height is the layout height minus 72, clamped to 118..152. Short windows therefore
        // keep a fixed minimum card.
        int boxH = Math.min(152, Math.max(118, this.layoutHeight - 72));
        int boxX = (this.layoutWidth - boxW) / 2;
        int boxY = (this.layoutHeight - boxH) / 2;

        graphics.fill(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1, -583966852);
        graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, -200732389);
        graphics.fill(boxX, boxY, boxX + 4, boxY + boxH, -11024385);

        graphics.fill(boxX + 16, boxY + 42, boxX + boxW - 16, boxY + 43, 1714838646);

        Font font = Minecraft.getInstance().font;
        CompoundTag player = this.snapshot.getCompound("player");
        String hunterName = player.getString("name");
        // Blank names fall back to a placeholder, so the name line is never empty.
        if (hunterName == null || hunterName.isBlank()) {
            hunterName = "HUNTER";
        }

        String device = computerAccess() ? "HQ COMPUTER" : "HUNTER TABLET";
        String clearance;
        switch (hubMode()) {
            case "GUILD_MASTER" -> clearance = device + (computerAccess() ? " • GUILD COMMAND" : " • PORTABLE LINK");
            case "RANKER" -> clearance = device + (player.getBoolean("affiliated") ? " • GUILD MEMBER" : " • RANKER NETWORK");
            case "GUILD_SETUP" -> clearance = device + " • GUILD REGISTRATION";
            default -> clearance = device + " • HUNTER NETWORK";
        }

        String rank = player.getString("hunterRank");
        if (rank == null || rank.isBlank()) {
            rank = "UNMEASURED";
        }

        String roleLabel = siteRoleLabel().toUpperCase(Locale.ROOT);
        // The status line steps through three stages by thirds of the intro progress.
        String status = progress < 0.34F ? "IDENTIFYING HUNTER..."
                : progress < 0.66F ? "VERIFYING SOCIETY CREDENTIALS..." : "SECURE SESSION ESTABLISHED";

        graphics.drawString(font, HunterSocietyUiText.tr("§b§lHUNTER SOCIETY"), boxX + 20, boxY + 18, -11024385, false);
        graphics.drawString(font, HunterSocietyUiText.tr(status), boxX + 20, boxY + 51, -6640963, false);
        graphics.drawString(font,
                fitTextToWidth("§f§l" + hunterName.toUpperCase(Locale.ROOT), boxW - 40), boxX + 20, boxY + 72,
                -1444353, false);
        graphics.drawString(font,
                fitTextToWidth(rank + "-RANK  •  " + roleLabel, boxW - 40), boxX + 20, boxY + 90, -11414, false);

        int barY = boxY + boxH - 31;
        graphics.fill(boxX + 20, barY, boxX + boxW - 20, barY + 3, -15260107);
        // The bar fill grows linearly with progress, not with the eased expand value. The bar is
        // therefore full only at the end of the intro.
        graphics.fill(boxX + 20, barY, boxX + 20 + Math.round((boxW - 40) * progress), barY + 3, -11024385);

        // The access line appears only in the last 28% of the intro, after the "SECURE SESSION
        // ESTABLISHED" status has shown.
        if (progress >= 0.72F) {
            String ready = clearance + "  •  ACCESS GRANTED";
            graphics.drawString(font, fitTextToWidth(ready, boxW - 40), boxX + 20, barY + 11, -9837670, false);
        }

        return true;
    }

    private void renderSiteTopBar(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int left = this.panelX + 12;
        int top = this.panelY + 6;
        int height = 22;

        graphics.fill(left, top, left + 20, top + height, -535216810);
        graphics.fill(left, top, left + 3, top + height, -11024385);
        graphics.drawString(font, HunterSocietyUiText.tr("HS"), left + 5, top + 7, -1444353, false);
        graphics.drawString(font, HunterSocietyUiText.tr("§f§lHUNTER SOCIETY"), this.panelX + 40, top + 2, -1444353, false);

        CompoundTag player = this.snapshot.getCompound("player");
        int profileW = profileButtonWidth();
        int profileX = profileButtonX();

        // This is the space between the title column and the profile button. The context label is
        // skipped when there are 70 pixels or fewer.
        int contextW = profileX - (this.panelX + 40) - 12;
        if (contextW > 70) {
            graphics.drawString(font, fitTextToWidth(siteContextLabel(), contextW),
                    this.panelX + 40, top + 15, -6640963, false);
        }

        boolean profileHover = inside(mouseX, mouseY, profileX, top - 1, profileW, height + 6);
        boolean profileActive = this.tab.equals("profile");
        graphics.fill(profileX, top - 1, profileX + profileW, top + height + 5,
                profileActive ? -534754974 : (profileHover ? -534622615 : -921359814));
        graphics.fill(profileX, top + height + 4, profileX + profileW, top + height + 5,
                profileActive || profileHover ? -11024385 : -13865327);

        drawPlayerAvatar(graphics, profileX + 5, top + 3, 20, hubMode().equals("GUILD_MASTER") ? -11414 : -11024385);
        int profileTextX = profileX + 25 + 6;
        int profileTextW = Math.max(28, profileW - 37);
        graphics.drawString(font, "§f" + fitTextToWidth(player.getString("name"), profileTextW),
                profileTextX, top + 4, -1444353, false);
        graphics.drawString(font,
                fitTextToWidth(siteRoleLabel(), profileTextW),
                profileTextX, top + 16, -6640963, false);

        String status;
        // While the population is initializing, the bootstrap progress is shown in place of the
        // live registry counts.
        if (this.snapshot.getBoolean("populationInitializing")) {
            status = "Registry sync " + this.snapshot.getInt("bootstrapPercent") + "%  •  "
                    + count(this.snapshot.getInt("bootstrapGuilds")) + "/" + count(this.snapshot.getInt("bootstrapGuildTarget")) + " guilds";
        } else {
            status = count(this.snapshot.getInt("managedGuilds")) + " guilds  •  "
                    + count(this.snapshot.getInt("hunterProfiles")) + " hunters  •  Day "
                    + day(this.snapshot.getLong("cycle"));
        }
        int statusRight = profileX - 12;
        // The status text starts at one third of the panel width, clamped to 170..260. It is
        // right-aligned against the profile button and hidden when less than 121 pixels are
        // available.
        int statusLeft = this.panelX + Math.min(260, Math.max(170, this.panelW / 3));
        int statusW = statusRight - statusLeft;
        if (statusW > 120) {
            String fittedStatus = fitTextToWidth(status, statusW);
            graphics.drawString(font, fittedStatus,
                    statusRight - font.width(fittedStatus), top + 9, -6640963, false);
        }
    }

    /**
     * The primary row is drawn left to right from contentX, with a 4-pixel gap between items. The
     * secondary row sits one navRowH below it and appears only when the active section has more
     * than one tab.
     */
    private void renderNav(GuiGraphics graphics, int mouseX, int mouseY) {
        List<HunterSocietyHubNavigation.SectionSpec> nav = primaryNav();
        if (nav.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        int gap = 4;
        int x = this.contentX + 2;
        int y = this.navTop;
        String activeSection = activeSection();
        for (HunterSocietyHubNavigation.SectionSpec spec : nav) {
            int w = primaryItemWidth(spec);
            boolean active = activeSection.equals(spec.id());
            boolean hover = inside(mouseX, mouseY, x, y, w, this.navRowH);
            if (active || hover) {
                graphics.fill(x, y, x + w, y + this.navRowH, active ? -535219127 : -1978390988);
            }
            if (active) {
                graphics.fill(x, y + this.navRowH - 2, x + w, y + this.navRowH, -11024385);
            }
            int color = active ? -1444353 : (hover ? -2298890 : -6640963);
            graphics.drawString(font, fitTextToWidth(spec.label(), Math.max(8, w - 20)), x + 10,
                    centeredTextY(y, this.navRowH), color, false);
            x += w + gap;
        }

        List<HunterSocietyHubNavigation.TabSpec> tabs = secondaryTabs();
        // A single tab would duplicate its section entry, so the secondary row is omitted.
        if (tabs.size() <= 1) {
            return;
        }
        int subY = this.navTop + this.navRowH;
        int subX = this.contentX + 6;
        for (HunterSocietyHubNavigation.TabSpec spec : tabs) {
            int w = secondaryItemWidth(spec);
            boolean active = this.tab.equals(spec.id());
            boolean hover = inside(mouseX, mouseY, subX, subY, w, this.navRowH);
            if (active || hover) {
                graphics.fill(subX, subY + 2, subX + w, subY + this.navRowH - 1, active ? -1189334717 : 1712661554);
            }
            if (active) {
                graphics.fill(subX, subY + this.navRowH - 2, subX + w, subY + this.navRowH, -13865327);
            }
            graphics.drawString(font, fitTextToWidth(spec.label(), Math.max(8, w - 18)), subX + 9,
                    centeredTextY(subY, this.navRowH),
                    active ? -11024385 : (hover ? -1444353 : -6640963), false);
            subX += w + 3;
        }
    }

    private void renderHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        // The team tabs draw their own heading, so the shared header is skipped for them.
        if (this.tab.equals("teams") || this.tab.equals("my_team")) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        int pageY = this.pageHeaderY;
        // The hunter_profile tab shows the viewed hunter's name only when the view reports found.
        // Otherwise it falls back to the tab label.
        String title = this.tab.equals("hunter_profile") && view().getBoolean("found") ? view().getString("name")
                : labelForTab(this.tab);

        int buttonW = 76;
        // The path tab has no Refresh button, so its text may run to the full content width.
        int actionW = this.tab.equals("path") ? 0 : buttonW;
        int rightW = actionW;
        int textRight = rightW > 0 ? this.contentX + this.contentW - rightW - 12 : this.contentX + this.contentW;
        int textW = Math.max(80, textRight - this.contentX);

        graphics.drawString(font, fitTextToWidth(siteBreadcrumb(), textW), this.contentX, pageY, -9402726, false);
        graphics.drawString(font, fitTextToWidth("§f§l" + title, textW), this.contentX, pageY + 12, -1444353, false);
        // The subtitle line is drawn only on panels at least 315 tall.
        if (this.panelH >= 315) {
            graphics.drawString(font, fitTextToWidth(tabSubtitle(this.tab), Math.max(90, textRight - this.contentX)),
                    this.contentX, pageY + 26, -6640963, false);
        }

        if (!this.tab.equals("path")) {
            int refreshX = this.contentX + this.contentW - buttonW;
            drawGhostButton(graphics, refreshX, pageY + 10, buttonW, 18, "Refresh", mouseX, mouseY, true);
        }
    }

    private void renderPathChoice(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = this.contentX + 10;
        int y = this.contentY + 10;
        int innerW = this.contentW - 20;
        int gap = 10;
        // Two cards share the inner width with a 10-pixel gap between them. Each card is at least
        // 110 wide, so very narrow content can overflow.
        int cardW = Math.max(110, (innerW - gap) / 2);
        int availableH = this.panelY + this.panelH - 18 - y;
        // The card height follows the space left above the panel's bottom margin, clamped to
        // 138..220. Heights under 185 use the compact spacing.
        int cardH = Math.max(138, Math.min(220, availableH));

        int cardX = x;
        int cardX2 = x + cardW + gap;
        int textW = Math.max(40, cardW - 28);
        boolean compact = cardH < 185;

        sectionBox(graphics, cardX, y, cardW, cardH, "GUILD MASTER");
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Build and lead your own organization."), textW), cardX + 14, y + 31, -1444353, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Manage Hunters, teams, operations and the guild economy."), textW), cardX + 14, y + 47, -6640963, false);
        int reqY = y + (compact ? 69 : 78);
        graphics.drawString(font, HunterSocietyUiText.tr("REGISTRATION"), cardX + 14, reqY, -11024385, false);
        reqY += 17;
        requirement(graphics, cardX + 14, reqY, fitTextToWidth(HunterSocietyUiText.tr("Registered Hunter"), textW), view.getBoolean("registeredHunter"));
        requirement(graphics, cardX + 14, reqY + 18, fitTextToWidth(money(view.getLong("createFee")) + " registration fee", textW), view.getBoolean("moneyOk"));
        drawButton(graphics, cardX + 14, y + cardH - 30, cardW - 28, 20, "CREATE A GUILD", mouseX, mouseY, true);

        sectionBox(graphics, cardX2, y, cardW, cardH, "RANKER");
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Build your own Hunter career."), textW), cardX2 + 14, y + 31, -1444353, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Join a guild or remain independent and climb the rankings."), textW), cardX2 + 14, y + 47, -6640963, false);
        int availY = y + (compact ? 69 : 78);
        graphics.drawString(font, HunterSocietyUiText.tr("HUNTER NETWORK"), cardX2 + 14, availY, -11024385, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(count(view.getInt("guilds")) + " active guilds"), textW), cardX2 + 14, availY + 17, -1444353, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(count(view.getInt("hunters")) + " registered Hunters"), textW), cardX2 + 14, availY + 35, -1444353, false);
        drawButton(graphics, cardX2 + 14, y + cardH - 30, cardW - 28, 20, "BECOME A RANKER", mouseX, mouseY, true);
    }

    /**
     * Lays out the guild registration form. Each frame, the text box is moved to sit inside the
     * drawn input shell.
     */
    private void renderGuildSetup(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();

        int sideGap = 14;
        int x = this.contentX + sideGap;
        int y = this.contentY + 8;
        int boxW = this.contentW - (sideGap * 2);

        graphics.drawString(font, HunterSocietyUiText.tr("§f§lFound your guild"), x, y, -1444353, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("§7Register your organization and enter the global guild ranking."), Math.max(80, boxW)), x, y + 16, -6640963, false);

        int byY = y + 34;
        int footerTop = this.panelY + this.panelH - 34;
        // At least 1 tall, so a very short panel still yields a valid box.
        int byH = Math.max(1, footerTop - byY - 8);
        sectionBox(graphics, x, byY, boxW, byH, "REGISTRATION");

        graphics.drawString(font, HunterSocietyUiText.tr("Guild name"), x + 16, byY + 28, -6640963, false);
        int fieldX = x + 16;
        int fieldY = byY + 42;

        int buttonW = Math.min(122, Math.max(82, boxW / 3));
        int buttonX = x + boxW - 14 - buttonW;
        int fieldW = Math.max(80, (buttonX - fieldX) - 10);

        // The box is repositioned only while visible. A hidden box keeps its last bounds.
        if (this.textBox != null && this.textBox.visible) {
            this.textBox.setX(fieldX);
            this.textBox.setY(fieldY);
            this.textBox.setWidth(fieldW);
        }
        drawInputShell(graphics, fieldX, fieldY, fieldW, 20, this.textBox != null && this.textBox.isFocused());
        // Create is enabled only when every requirement flag is set and the trimmed name has at
        // least 3 characters.
        drawButton(graphics, buttonX, fieldY - 1, buttonW, 22, "Create Guild", mouseX, mouseY,
                view.getBoolean("registeredHunter") && view.getBoolean("unaffiliated") && view.getBoolean("moneyOk")
                        && this.textBox != null && this.textBox.getValue().trim().length() >= 3);

        int requirementsY = byY + 72;
        graphics.drawString(font, HunterSocietyUiText.tr("REQUIREMENTS"), x + 16, requirementsY, -11024385, false);
        // Short boxes show the requirements in two columns
        if (byH < 150) {
            int innerW = boxW - 32;
            int colGap = 8;
            int colW = Math.max(70, (innerW - colGap) / 2);
            int col1X = x + 16;
            int col2X = col1X + colW + colGap;
            int startY = requirementsY + 15;

            requirement(graphics, col1X, startY, fitTextToWidth(HunterSocietyUiText.tr("Registered Hunter"), colW), view.getBoolean("registeredHunter"));
            requirement(graphics, col2X, startY, fitTextToWidth("Unaffiliated", colW), view.getBoolean("unaffiliated"));
            requirement(graphics, col1X, startY + 15, fitTextToWidth(money(view.getLong("createFee")) + " fee", colW), view.getBoolean("moneyOk"));
        } else {
            int longW = boxW - 32;
            requirement(graphics, x + 16, requirementsY + 17, fitTextToWidth(HunterSocietyUiText.tr("Registered SLR Hunter"), longW), view.getBoolean("registeredHunter"));
            requirement(graphics, x + 16, requirementsY + 35, fitTextToWidth(HunterSocietyUiText.tr("No current guild affiliation"), longW), view.getBoolean("unaffiliated"));
            requirement(graphics, x + 16, requirementsY + 53, fitTextToWidth("Registration fee " + money(view.getLong("createFee")) + "  (you: " + money(view.getLong("balance")) + ")", longW), view.getBoolean("moneyOk"));
        }

        int footerY = footerTop;
        drawButton(graphics, x, footerY, Math.min(140, boxW), 20, "Switch to Ranker", mouseX, mouseY, true);
    }

    private void renderMasterOverview(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag player = this.snapshot.getCompound("player");
        CompoundTag view = view();

        int pageSideGap = 10;
        int pageTopGap = 14;
        int cardGap = 8;
        int x = this.contentX + pageSideGap;
        int y = this.contentY + pageTopGap;
        // Three equal cards fill the width, minus 10 pixels of side padding on each side and two
        // 8-pixel gaps.
        int cardW = (this.contentW - (pageSideGap * 2) - (cardGap * 2)) / 3;
        statCard(graphics, x, y, cardW, 55, "GUILD RANK", "#" + player.getInt("guildRank"), "Global standing");
        statCard(graphics, x + cardW + cardGap, y, cardW, 55, "HUNTERS", count(player.getInt("guildHunters")), "Active roster");
        statCard(graphics, x + (cardW + cardGap) * 2, y, cardW, 55, "GUILD LEVEL", "Lv." + player.getInt("guildLevel"), count(player.getInt("guildClears")) + " clears");

        y += 70;
        int sectionGap = 10;
        int sectionsTop = y;
        int sectionsX = this.contentX + pageSideGap;
        int sectionsW = this.contentW - (pageSideGap * 2);
        // Under 360 pixels the two sections split evenly. Otherwise the left section takes 55% of
        // the width.
        int leftW = sectionsW < 360 ? Math.max(1, (sectionsW - sectionGap) / 2) : (int) Math.round(sectionsW * 0.55D);
        int rightX = sectionsX + leftW + sectionGap;
        int rightW = Math.max(1, sectionsW - leftW - sectionGap);
        int sectionsBottom = this.panelY + this.panelH - 52;
        // Sections stretch to 52 pixels above the panel bottom, but are never shorter than 130
        // pixels, even if this overflows.
        int sectionH = Math.max(130, sectionsBottom - sectionsTop);

        sectionBox(graphics, sectionsX, sectionsTop, leftW, sectionH, "GUILD COMMAND");
        int rowY = sectionsTop + 29;
        int sectionInnerPadX = 12;
        int sectionInnerX = sectionsX + sectionInnerPadX;
        int sectionInnerW = leftW - (sectionInnerPadX * 2);
        drawKVAt(graphics, sectionInnerX, rowY, sectionInnerW, "Guild", player.getString("guildName")); rowY += 17;
        drawKVAt(graphics, sectionInnerX, rowY, sectionInnerW, "Master", player.getString("name")); rowY += 17;
        // The need and its urgency are shown only when the view has a primaryNeed key. Otherwise
        // the row reads Stable.
        drawKVAt(graphics, sectionInnerX, rowY, sectionInnerW, "Priority", view.contains("primaryNeed") ? view.getString("primaryNeed") + " " + view.getInt("needUrgency") + "%" : "Stable"); rowY += 17;
        String offers = count(view.getInt("openOffers"));
        if (view.getInt("incomingOffers") > 0) {
            offers += " • " + view.getInt("incomingOffers") + " incoming";
        }
        drawKVAt(graphics, sectionInnerX, rowY, sectionInnerW, "Open offers", offers); rowY += 17;
        CompoundTag hq = this.snapshot.getCompound("headquarters");
        String hqState;
        // The headquarters line has three states: no HQ, HQ with a defined territory showing rooms
        // and assignments, or HQ whose layout is not yet defined.
        if (!hq.getBoolean("hasHQ")) {
            hqState = "Not established";
        } else if (hq.getBoolean("territoryDefined")) {
            hqState = (hq.getBoolean("online") ? "Online" : "Offline") + " • " + hq.getInt("rooms") + " rooms • "
                    + hq.getInt("assignedHunters") + " assigned";
        } else {
            hqState = (hq.getBoolean("online") ? "Online" : "Offline") + " • Layout not defined";
        }
        drawKVAt(graphics, sectionInnerX, rowY, sectionInnerW, "Headquarters", hqState);

        sectionBox(graphics, rightX, sectionsTop, rightW, sectionH, "QUICK COMMANDS");
        int actionY = sectionsTop + 30;
        int actionW = rightW - (sectionInnerPadX * 2);
        int actionX = rightX + sectionInnerPadX;
        drawButton(graphics, actionX, actionY, actionW, 20, "Hunters", mouseX, mouseY, true); actionY += 25;
        drawButton(graphics, actionX, actionY, actionW, 20, "Gates / Dungeons", mouseX, mouseY, true); actionY += 25;
        // Transfers and Finances are enabled only through computer access. On the tablet they are
        // labelled as HQ-only.
        drawButton(graphics, actionX, actionY, actionW, 20, computerAccess() ? "Transfers" : "Transfers (HQ)", mouseX, mouseY, computerAccess()); actionY += 25;
        drawButton(graphics, actionX, actionY, actionW, 20, computerAccess() ? "Finances" : "Finances (HQ)", mouseX, mouseY, computerAccess());
    }

    private void renderOverview(GuiGraphics graphics, int mouseX, int mouseY) {
        // Guild masters get a separate overview, so nothing below this point runs in that mode.
        if (hubMode().equals("GUILD_MASTER")) {
            renderMasterOverview(graphics, mouseX, mouseY);
            return;
        }
        Font font = Minecraft.getInstance().font;
        CompoundTag player = snapshot.getCompound("player");
        CompoundTag view = view();

        int x = contentX + 10;
        int y = contentY + 14;
        int gap = 8;
        // Three equal cards with two gaps between them; with contentW 320 each card is (320 - 20 -
        // 16) / 3 = 94 pixels, and integer division leaves any remainder unused on the right.
        int cardW = (contentW - 20 - gap * 2) / 3;

        statCard(graphics, x, y, cardW, 55, "WORLD GUILDS", count(view.getInt("totalGuilds")), "Top 50 global ranking");
        statCard(graphics, x + cardW + gap, y, cardW, 55, "FREE AGENTS", count(view.getInt("freeAgents")), "Available to sign");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 55, "TRANSFERS", count(view.getLong("transferCompleted")) + " deals", money(view.getLong("transferValue")) + " moved");

        y += 70;
        int innerW = contentW - 20;
        // Narrow content splits evenly; wider content gives the profile box 52% of the width.
        int leftW = innerW < 360 ? Math.max(1, (innerW - 10) / 2) : (int) Math.round(innerW * 0.52D);
        int rightX = x + leftW + 10;
        int rightW = Math.max(1, innerW - leftW - 10);
        // The boxes stretch to the panel bottom minus a 52 pixel margin but never shrink below
        // 126, so on short panels they can extend past the panel edge.
        int boxH = Math.max(126, panelY + panelH - 52 - y);
        sectionBox(graphics, x, y, leftW, boxH, "HUNTER PROFILE");

        int rowY = y + 27;
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Hunter", player.getString("name"));
        rowY += 16;
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Level", Integer.toString(player.getInt("hunterLevel")));
        rowY += 16;
        String rank = player.getString("hunterRank");
        // An empty hunterRank from the snapshot is shown as "Unmeasured" instead of a blank value.
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Rank", rank == null || rank.isBlank() ? "Unmeasured" : rank);
        rowY += 16;
        drawKVAt(graphics, x + 12, rowY, leftW - 24, "Available Gold", money(snapshot.getLong("playerGold")));
        rowY += 16;
        // Affiliated players get three guild rows plus a heading; unaffiliated players get two
        // hint lines, so the two branches leave rowY at different heights.
        if (player.getBoolean("affiliated")) {
            rowY += 3;
            graphics.drawString(font, HunterSocietyUiText.tr("GUILD AFFILIATION"), x + 12, rowY, 0xFF57C7FF, false);
            rowY += 16;
            drawKVAt(graphics, x + 12, rowY, leftW - 24, "Guild", player.getString("guildName"));
            rowY += 16;
            drawKVAt(graphics, x + 12, rowY, leftW - 24, "World Rank", "#" + player.getInt("guildRank"));
            rowY += 16;
            drawKVAt(graphics, x + 12, rowY, leftW - 24, "Progress", "Lv." + player.getInt("guildLevel") + " / " + count(player.getInt("guildClears")) + " clears");
        } else {
            rowY += 8;
            graphics.drawString(font, HunterSocietyUiText.tr("§7No guild affiliation."), x + 12, rowY, 0xFF9AAABD, false);
            graphics.drawString(font, HunterSocietyUiText.tr("§7Browse the network or register your own guild."), x + 12, rowY + 14, 0xFF9AAABD, false);
        }

        sectionBox(graphics, rightX, y, rightW, boxH, player.getBoolean("affiliated") ? "GUILD STATUS" : "QUICK ACCESS");
        int qy = y + 28;
        if (player.getBoolean("affiliated")) {
            drawKVAt(graphics, rightX + 12, qy, rightW - 24, "Members", count(player.getInt("guildHunters")));
            qy += 17;
            drawKVAt(graphics, rightX + 12, qy, rightW - 24, "Role", player.getString("role").replace('_', ' '));
            qy += 17;
            // primaryNeed is optional, so the Priority row only takes space when the view carries
            // it.
            if (view.contains("primaryNeed")) {
                drawKVAt(graphics, rightX + 12, qy, rightW - 24, "Priority", view.getString("primaryNeed") + " " + view.getInt("needUrgency") + "%");
                qy += 17;
            }
            qy += 6;
        } else if (view.getBoolean("pendingGuildInvite")) {
            graphics.drawString(font, HunterSocietyUiText.tr("GUILD INVITATION"), rightX + 12, qy, 0xFF57C7FF, false);
            graphics.drawString(font, fitTextToWidth(view.getString("pendingGuildInviteName"), Math.max(60, rightW - 24)), rightX + 12, qy + 14, 0xFFE9F5FF, false);
            qy += 34;
            // The two invite buttons split the width with a 6 pixel gap, for example rightW 200
            // gives (200 - 30) / 2 = 85 each, and never drop below 46 even if that overflows the
            // box.
            int half = Math.max(46, (rightW - 30) / 2);
            drawButton(graphics, rightX + 12, qy, half, 20, "Accept", mouseX, mouseY, true);
            drawDangerButton(graphics, rightX + 18 + half, qy, half, 20, "Decline", mouseX, mouseY, true);
            qy += 27;
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("§7The Hunter Society network is active"), rightX + 12, qy, 0xFF9AAABD, false);
            graphics.drawString(font, HunterSocietyUiText.tr("§7even before you own a guild."), rightX + 12, qy + 13, 0xFF9AAABD, false);
            qy += 36;
        }

        // qy already includes the height of whichever branch ran above, so these three buttons
        // always sit directly under that branch's content.
        int buttonW = Math.max(72, rightW - 24);
        drawButton(graphics, rightX + 12, qy, buttonW, 20, player.getBoolean("affiliated") ? "My Guild" : "Guild Directory", mouseX, mouseY, true);
        qy += 25;
        drawButton(graphics, rightX + 12, qy, buttonW, 20, "Hunter Profile", mouseX, mouseY, true);
        qy += 25;
        drawButton(graphics, rightX + 12, qy, buttonW, 20, player.getBoolean("affiliated") ? "Guild Raids" : "Rankings", mouseX, mouseY, true);
    }

    private void renderRankerProfile(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag player = snapshot.getCompound("player");
        CompoundTag view = view();

        int x = contentX + 12;
        int y = contentY + 10;
        int innerW = contentW - 24;
        int gap = 8;
        // Four cards with three gaps; the last card takes whatever width remains so the row fills
        // innerW even after integer rounding.
        int cardW = Math.max(58, (innerW - gap * 3) / 4);

        String rank = player.getString("hunterRank");
        if (rank == null || rank.isBlank()) {
            rank = "UNMEASURED";
        }

        statCard(graphics, x, y, cardW, 52, "HUNTER RANK", rank, view.getBoolean("nationalLevel") ? "National-level classification" : "Awakening rank");
        statCard(graphics, x + cardW + gap, y, cardW, 52, "HUNTER WORLD RANK", view.getInt("worldHunterRank") > 0 ? "#" + view.getInt("worldHunterRank") : "UNRANKED", "Global Hunter standing");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 52, "LEVEL", Integer.toString(player.getInt("hunterLevel")), "Personal progression");
        statCard(graphics, x + (cardW + gap) * 3, y, Math.max(58, innerW - cardW * 3 - gap * 3), 52, HunterSocietyUiText.tr("GOLD"), money(snapshot.getLong("playerGold")), HunterSocietyUiText.tr("Available balance"));

        y += 64;
        int bottom = panelY + panelH - 30;
        boolean operator = snapshot.getBoolean("operator");
        int operatorReserve = operator ? 66 : 0;
        // The two section boxes are clamped to 100–165 pixels after reserving 66 pixels for the
        // operator tools, so operators get shorter boxes when the panel is tight.
        int remaining = Math.max(100, Math.min(165, bottom - y - operatorReserve));
        int splitGap = 10;
        int leftW = Math.max(120, (innerW - splitGap) / 2);
        int rightX = x + leftW + splitGap;
        int rightW = Math.max(120, innerW - leftW - splitGap);

        sectionBox(graphics, x, y, leftW, remaining, "IDENTITY");
        // Shorter panels use a 16 pixel row step instead of 18 so the identity and standing rows
        // still fit.
        int step = panelH < 330 ? 16 : 18;
        String role = hubMode().equals("GUILD_MASTER") ? "Guild Master" : player.getBoolean("affiliated") ? "Guild Member" : "Independent Ranker";
        int avatarSize = leftW >= 250 ? 46 : 38;
        int avatarX = x + 14;
        int avatarY = y + 31;
        drawPlayerAvatar(graphics, avatarX, avatarY, avatarSize, hubMode().equals("GUILD_MASTER") ? 0xFFFFD36A : 0xFF57C7FF);
        int identityTextX = avatarX + avatarSize + 12;
        int identityTextW = Math.max(58, x + leftW - 14 - identityTextX);
        int ry = avatarY + 2;
        drawKVAt(graphics, identityTextX, ry, identityTextW, "Hunter", player.getString("name"));
        ry += step;
        drawKVAt(graphics, identityTextX, ry, identityTextW, "Role", role);
        // The rows below the avatar start after the avatar, whatever its size (38 or 46), not
        // after the two text rows beside it.
        ry = avatarY + avatarSize + 9;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Guild", player.getBoolean("affiliated") ? player.getString("guildName") : "Unaffiliated");
        ry += step;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Classification", view.getBoolean("nationalLevel") ? "National Level Hunter" : rank + "-Rank Hunter");
        ry += step;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Contribution", compact(view.getLong("contribution")));

        sectionBox(graphics, rightX, y, rightW, remaining, "STANDING & REPUTATION");
        ry = y + 31;
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Hunter World Rank", view.getInt("worldHunterRank") > 0 ? "#" + view.getInt("worldHunterRank") : "Unranked");
        ry += step;
        // National-level hunters see their recognition rank; everyone else sees the rank, level
        // and world-rank checks needed to qualify.
        if (view.getBoolean("nationalLevel")) {
            String recognition = view.getInt("nationalRecognitionRank") > 0 ? "#" + view.getInt("nationalRecognitionRank") : "Recorded";
            drawKVAt(graphics, rightX + 14, ry, rightW - 28, "National Recognition", recognition);
            ry += step;
        } else {
            // A worldHunterRank of zero or less means unranked.
            String currentWorldRank = view.getInt("worldHunterRank") > 0 ? "#" + view.getInt("worldHunterRank") : "Unranked";
            String eligibility = (view.getBoolean("nationalRankOk") ? "S rank ✓" : "S rank ✕")
                + "  •  Lv." + player.getInt("hunterLevel") + "/" + view.getInt("nationalMinLevel")
                + "  •  " + currentWorldRank + "/Top " + view.getInt("nationalMaxWorldRank");
            drawKVAt(graphics, rightX + 14, ry, rightW - 28, "National Eligibility", eligibility);
            ry += step;
        }
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Public Reputation", view.getInt("publicReputation") + " • " + view.getString("publicReputationTier"));
        ry += step;
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Guild Reputation", Integer.toString(view.getInt("guildReputation")));
        ry += step;
        drawKVAt(graphics, rightX + 14, ry, rightW - 28, "Power", compact(view.getLong("worldHunterPower")));

        if (operator) {
            int toolsY = y + remaining + 8;
            int toolsH = bottom - toolsY;
            // The operator tools are only drawn when at least 44 pixels remain below the boxes,
            // and the description line needs 56; otherwise only the buttons or nothing appear.
            if (toolsH >= 44) {
                sectionBox(graphics, x, toolsY, innerW, toolsH, "OPERATOR TOOLS");
                if (toolsH >= 56) {
                    graphics.drawString(font, fitTextToWidth("World operator access • self-tests and live SLHS debug editors.", Math.max(70, innerW - 28)), x + 14, toolsY + 28, 0xFF9AAABD, false);
                }
                int buttonGap = 6;
                int bx = x + 14;
                int totalButtonsW = innerW - 28;
                int bw = Math.max(48, (totalButtonsW - buttonGap * 2) / 3);
                // The buttons sit 24 pixels above the tools box bottom but at least 23 below its
                // top, so they clear the section heading.
                int by = toolsY + Math.max(23, toolsH - 24);
                drawButton(graphics, bx, by, bw, 19, "System", mouseX, mouseY, true);
                drawButton(graphics, bx + bw + buttonGap, by, bw, 19, "Guild Debug", mouseX, mouseY, true);
                drawButton(graphics, bx + (bw + buttonGap) * 2, by, Math.max(48, totalButtonsW - bw * 2 - buttonGap * 2), 19, "Hunter Debug", mouseX, mouseY, true);
            }
        }
    }

    private void renderRankerOffers(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        // Tag type 10 is the NBT compound type, so only compound entries of the offers list are
        // read.
        ListTag offers = view.getList("offers", 10);

        int offerH = Math.min(150, Math.max(86, panelH / 2));
        sectionBox(graphics, x, y, w, offerH, "DIRECT GUILD OFFERS");
        int rowsY = y + 28;
        int rowH = 31;
        // At most three 31 pixel rows are shown, leaving 57 pixels of the box for the heading and
        // the action buttons; at least one row is always shown.
        int visible = Math.max(1, Math.min(3, (offerH - 57) / rowH));
        if (offers.isEmpty()) {
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("No direct recruitment offer is waiting for you."), Math.max(40, w - 28)), x + 14, rowsY + 10, 0xFF9AAABD, false);
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Rank, fame and public reputation influence which guilds contact you."), Math.max(40, w - 28)), x + 14, rowsY + 28, 0xFF9AAABD, false);
        }
        int maxScroll = Math.max(0, offers.size() - visible);
        // Scroll is clamped on every frame, so a shrinking offer list can never leave it pointing
        // past the end.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < offers.size(); i++) {
            int index = scroll + i;
            CompoundTag row = offers.getCompound(index);
            int ry = rowsY + i * rowH;
            // A row counts as selected only when the selection kind is ranker_offer, so a matching
            // index from another list does not highlight it.
            boolean sel = selectedKind.equals("ranker_offer") && selected == index;
            // Even and odd rows get slightly different alpha so adjacent offers can be told apart.
            graphics.fill(x + 10, ry, x + w - 10, ry + 27, sel ? 0xB82A5874 : index % 2 == 0 ? 0x33192332 : 0x22192332);
            graphics.drawString(font, fitTextToWidth(row.getString("guild"), Math.max(80, w / 3)), x + 16, ry + 5, 0xFFE9F5FF, false);
            String terms = money(row.getLong("signingBonus")) + " bonus  •  " + money(row.getLong("dailySalary")) + "/day";
            graphics.drawString(font, fitTextToWidth(terms, Math.max(100, w / 2)), x + 16, ry + 16, 0xFF9AAABD, false);
            String interest = row.getInt("interest") + "% interest";
            // An interest of 70% or more is drawn green, anything lower yellow.
            graphics.drawString(font, interest, x + w - 16 - font.width(interest), ry + 6, row.getInt("interest") >= 70 ? 0xFF69E39A : 0xFFFFD36A, false);
        }
        drawListScrollbar(graphics, x + w - 7, rowsY, Math.max(12, visible * rowH - 4), offers.size(), visible, scroll);

        // The bounds check guards against a selection index left over from an earlier, longer
        // offer list.
        if (selectedKind.equals("ranker_offer") && selected >= 0 && selected < offers.size()) {
            CompoundTag chosen = offers.getCompound(selected);
            boolean open = chosen.getBoolean("open");
            int gap = 6;
            int bw = Math.max(70, (w - 28 - gap) / 2);
            int by = y + offerH - 26;
            // An offer can only be accepted while it is open and the player has no guild;
            // declining only needs the offer to be open.
            drawButton(graphics, x + 14, by, bw, 19, "Accept Offer", mouseX, mouseY, open && !view.getBoolean("affiliated"));
            drawButton(graphics, x + 14 + bw + gap, by, Math.max(70, w - 28 - bw - gap), 19, "Decline", mouseX, mouseY, open);
        }

        y += offerH + 8;
        // The history box takes the rest of the panel height with a 12 pixel margin, but at least
        // 72 pixels.
        int historyH = Math.max(72, panelY + panelH - 12 - y);
        sectionBox(graphics, x, y, w, historyH, "APPLICATION HISTORY");
        int ry = y + 29;
        String applicationSummary = HunterSocietyUiText.tr("Accepted") + ": " + count(view.getLong("applicationsAccepted")) + "  •  " + HunterSocietyUiText.tr("Sent") + ": " + count(view.getLong("applicationsSent"));
        drawKVAt(graphics, x + 14, ry, w - 28, "Applications", applicationSummary);
        ry += 18;
        drawKVAt(graphics, x + 14, ry, w - 28, "Rejected", count(view.getLong("applicationsRejected")));
        ry += 18;
        String lastApplicationResult = HunterSocietyUiText.tr(view.getString("lastResult").toUpperCase(Locale.ROOT));
        drawKVAt(graphics, x + 14, ry, w - 28, "Last", view.getString("lastGuild") + " • " + lastApplicationResult);

        // Affiliation is read here from the snapshot player tag, while the Accept Offer button
        // above reads it from the view.
        if (!snapshot.getCompound("player").getBoolean("affiliated")) {
            int bw = Math.min(128, Math.max(88, w - 28));
            drawButton(graphics, x + w - 14 - bw, y + historyH - 27, bw, 20, "Browse Guilds", mouseX, mouseY, true);
        }
    }

    private static final int TEAM_SELECTOR_ROW = 25;
    private static final int TEAM_SELECTOR_ROW_TOP = 28;
    private static final int TEAM_SELECTOR_FOOTER_HEIGHT = 38;

    private void renderRankerCareer(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        CompoundTag player = snapshot.getCompound("player");
        boolean affiliated = player.getBoolean("affiliated");
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        int gap = 8;
        // Four stat cards share the row with three gaps between them, each at least 72 px.
        // Example: w 400 gives (400-24)/4 = 94 px per card.
        int cardW = Math.max(72, (w - gap * 3) / 4);
        statCard(graphics, x, y, cardW, 52, "GRADE", view.getString("grade"),
                affiliated ? "Guild career" : HunterSocietyUiText.tr("Independent career"));
        statCard(graphics, x + cardW + gap, y, cardW, 52, "FAME", count(view.getInt("fame")), "Career visibility");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 52, "DUTIES",
                count(view.getInt("dutiesCompleted")) + "/" + count(view.getInt("dutiesMissed")), "Done / missed");
        // The last card takes whatever width remains, so rounding leftovers from the division go
        // to it.
        statCard(graphics, x + (cardW + gap) * 3, y, Math.max(72, w - cardW * 3 - gap * 3), 52, "EARNINGS",
                money(view.getLong("careerEarnings")), "Career rewards");

        y += 64;
        // The section boxes stretch to 22 px above the panel bottom but never get shorter than 142
        // px, so they can run past the panel on small screens.
        int h = Math.max(142, panelY + panelH - 22 - y);
        int leftW = Math.max(170, (w - gap) / 2);
        int rightW = Math.max(170, w - leftW - gap);

        sectionBox(graphics, x, y, leftW, h, "RANKER CAREER");
        sectionBox(graphics, x + leftW + gap, y, rightW, h,
                affiliated ? "CURRENT GUILD DUTY" : HunterSocietyUiText.tr("INDEPENDENT STATUS"));

        int ry = y + 31;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Status", view.getString("status")); ry += 17;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Guild", view.getString("guild")); ry += 17;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Assigned Team", view.getString("assignedTeam")); ry += 17;
        // Reputation, quota and warnings only mean something for a guild member; independents see
        // a dash.
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Guild Reputation", affiliated ? view.getInt("reputation") + "/100" : "—"); ry += 17;
        if (view.getBoolean("contracted")) {
            drawKVAt(graphics, x + 14, ry, leftW - 28, "Contract salary", money(view.getLong("contractSalary")) + "/day"); ry += 17;
        }
        String quota = view.getInt("quotaCompleted") + "/" + view.getInt("quotaRequired");
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Duty Quota", affiliated ? quota + " / 10 " + HunterSocietyUiText.tr("days") : "—"); ry += 17;
        drawKVAt(graphics, x + 14, ry, leftW - 28, "Warnings", affiliated ? count(view.getInt("warnings")) : "—"); ry += 17;
        if (view.getBoolean("leadershipOffer")) {
            drawKVAt(graphics, x + 14, ry, leftW - 28, "Leadership Offer",
                    view.getString("leadershipGuild") + " • until " + day(view.getLong("leadershipExpires")));
        }

        int rx = x + leftW + gap + 14;
        int rw = rightW - 28;
        // An active duty is drawn only when the flag is set and the tag holds an actual compound,
        // since type 10 is NBT's compound id; a flag without a duty compound falls back to the "no
        // active duty" text.
        boolean activeDuty = affiliated && view.getBoolean("hasActiveDuty") && view.contains("activeDuty", 10);
        if (activeDuty) {
            CompoundTag duty = view.getCompound("activeDuty");
            graphics.drawString(font, fitTextToWidth("§f§l" + duty.getString("title"), Math.max(40, rw)), rx, y + 33, 0xFFE9F5FF, false);
            String meta = HunterSocietyUiText.tr(duty.getString("type")) + " • "
                    + HunterSocietyUiText.tr("Deadline") + ": " + day(duty.getLong("dueCycle"));
            graphics.drawString(font, fitTextToWidth(meta, Math.max(40, rw)), rx, y + 48,
                    duty.getLong("daysLeft") <= 1L ? 0xFFFF6B7A : 0xFFFFD36A, false);
            drawWrappedText(graphics, duty.getString("detail"), rx, y + 65, Math.max(60, rw), 0xFF9AAABD, 3, 11);
            String reward = money(duty.getLong("rewardGold")) + " • +" + duty.getInt("rewardReputation") + " "
                    + HunterSocietyUiText.tr("rep.") + " • +" + duty.getInt("rewardFame") + " "
                    + HunterSocietyUiText.tr("fame");
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Reward") + ": " + reward, Math.max(40, rw)),
                    rx, y + 102, 0xFF69E39A, false);
        } else if (affiliated) {
            graphics.drawString(font, HunterSocietyUiText.tr("No active guild duty."), rx, y + 36, 0xFF9AAABD, false);
            long next = view.getLong("nextDutyCycle");
            // A zero or missing next cycle means nothing is scheduled, so that line is left out.
            if (next > 0L) {
                graphics.drawString(font, HunterSocietyUiText.tr("Next assignment") + ": " + day(next), rx, y + 54,
                        0xFF57C7FF, false);
            }
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Stay available: your guild can issue raids, support orders or mandatory training."),
                    Math.max(40, rw)), rx, y + 73, 0xFF9AAABD, false);
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("No guild obligations."), rx, y + 36, 0xFFE9F5FF, false);
            drawWrappedText(graphics,
                    HunterSocietyUiText.tr("Join a Guild to receive assignments, salary, team placement and career promotions."),
                    rx, y + 55, Math.max(60, rw), 0xFF9AAABD, 3, 11);
        }

        // The buttons sit 27 px above the box bottom, so they follow the stretched height from
        // above.
        int by = y + h - 27;
        int bw = Math.min(150, Math.max(92, rightW - 28));
        // The label changes only while the active duty itself is TRAINING; in every other case it
        // reads as optional.
        String trainLabel = activeDuty && "TRAINING".equals(view.getCompound("activeDuty").getString("type"))
                ? "Complete Training" : "Optional Training";
        drawButton(graphics, x + leftW + gap + 14, by, bw, 20, trainLabel, mouseX, mouseY, true);
        // A pending leadership offer takes the left button slot in place of Browse Guilds, even
        // for independents.
        if (view.getBoolean("leadershipOffer")) {
            int halfW = Math.max(70, (leftW - 34) / 2);
            drawButton(graphics, x + 14, by, halfW, 20, "Accept Master", mouseX, mouseY, true);
            drawButton(graphics, x + 20 + halfW, by, halfW, 20, "Decline", mouseX, mouseY, true);
        } else if (!affiliated) {
            int browseW = Math.min(140, Math.max(100, leftW - 28));
            drawButton(graphics, x + 14, by, browseW, 20, "Browse Guilds", mouseX, mouseY, true);
        }
    }

    private void careerEvent(GuiGraphics graphics, int x, int y, String title, String detail) {
        Font font = Minecraft.getInstance().font;
        // The text width runs to 18 px inside the content's right edge from the text start, with
        // 50 px as a minimum.
        int maxW = Math.max(50, contentX + contentW - 18 - (x + 16));
        graphics.fill(x - 3, y + 2, x + 5, y + 10, 0xFF57C7FF);
        graphics.drawString(font, fitTextToWidth(title, maxW), x + 16, y, 0xFF57C7FF, false);
        graphics.drawString(font, fitTextToWidth(detail, maxW), x + 16, y + 12, 0xFFE9F5FF, false);
    }

    private void renderRankerRaids(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        boolean affiliated = view.getBoolean("affiliated");
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;

        if (!affiliated) {
            int gap = 8;
            int half = Math.max(130, (w - gap) / 2);
            sectionBox(graphics, x, y, half, 96, "INDEPENDENT RAID CONTRACT");
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Career raids: " + count(view.getLong("careerWins")) + "/" + count(view.getLong("careerRaids"))), Math.max(40, half - 28)),
                    x + 14, y + 31, 0xFFE9F5FF, false);
            drawButton(graphics, x + 14, y + 66, half - 28, 20, "Accept Raid Contract", mouseX, mouseY,
                    view.getBoolean("independentContractAvailable"));
            int rx = x + half + gap;
            sectionBox(graphics, rx, y, w - half - gap, 96, "EMERGENCY RESPONSE");
            graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Responses: " + count(view.getLong("emergencies"))), Math.max(40, w - half - gap - 28)),
                    rx + 14, y + 31, 0xFFE9F5FF, false);
            drawButton(graphics, rx + 14, y + 66, w - half - gap - 28, 20, "Respond to Emergency", mouseX, mouseY,
                    view.getBoolean("emergencyContractAvailable"));
        } else {
            sectionBox(graphics, x, y, w, 96, "ACTIVE GUILD RAIDS");
            graphics.drawString(font, "§b" + view.getString("guild"), x + 14, y + 29, 0xFF57C7FF, false);
            ListTag active = view.getList("rows", 10);
            if (active.isEmpty()) graphics.drawString(font, HunterSocietyUiText.tr("No active guild raid."), x + 14, y + 51, 0xFF9AAABD, false);
            else {
                // At most two active raids fit in the 96 px box; any more are not listed.
                int visible = Math.min(2, active.size());
                for (int i = 0; i < visible; i++) {
                    CompoundTag row = active.getCompound(i);
                    String line = row.getString("team") + " • " + row.getString("gate") + " • " + row.getString("rankLabel") + " • " + formatTime(row.getLong("remaining"));
                    graphics.drawString(font, fitTextToWidth(line, w - 28), x + 14, y + 48 + i * 17, i == 0 ? 0xFFE9F5FF : 0xFF9AAABD, false);
                }
            }
        }

        int finderY = rankerRaidFinderY();
        int finderH = rankerRaidFinderHeight();
        sectionBox(graphics, x, finderY, w, finderH, "RAID FINDER");
        // When there is no compound here, an empty tag is used, so its state reads as blank and
        // the idle hint is shown.
        CompoundTag finderState = view.contains("finderState", 10) ? view.getCompound("finderState") : new CompoundTag();
        String state = finderState.getString("state");
        int top = finderY + 27;
        if (state.isBlank() || "IDLE".equals(state)) {
            graphics.drawString(font, HunterSocietyUiText.tr("Choose a Gate before travelling. Coordinates are shown directly."),
                    x + 14, top, 0xFF9AAABD, false);
            top += 19;
        } else {
            String stateLine = state;
            if (finderState.contains("x")) {
                stateLine += " • " + finderState.getString("rankLabel")
                        + " • X " + finderState.getInt("x") + " / Y " + finderState.getInt("y") + " / Z " + finderState.getInt("z");
            }
            if ("READY".equals(state) && finderState.getLong("remaining") > 0L) stateLine += " • " + formatTime(finderState.getLong("remaining"));
            // 116 px on the right is kept for the Cancel button drawn on the same line.
            graphics.drawString(font, fitTextToWidth(stateLine, Math.max(40, w - 116)), x + 14, top,
                    "READY".equals(state) ? 0xFF69E39A : 0xFFFFD36A, false);
            drawGhostButton(graphics, x + w - 94, top - 5, 80, 18, "Cancel", mouseX, mouseY, true);
            top += 21;
        }

        ListTag finderRows = view.getList("finderRows", 10);
        int rowH = 29;
        int bottom = finderY + finderH - 8;
        // Rows that fit between the state line and the box bottom, capped at 4 and never below 1,
        // so the loop and the scrollbar always have at least one slot even in a very short panel.
        // Example: 90 px free / 29 px per row gives 3 rows.
        int capacity = Math.max(1, Math.min(4, (bottom - top) / rowH));
        // Scroll can advance until the last row sits in the last visible slot; with 6 rows and
        // capacity 4 the largest offset is 2, and with fewer rows than slots it stays 0.
        int maxScroll = Math.max(0, finderRows.size() - capacity);
        // The stored offset is clamped on every frame because the row list can shrink between
        // snapshots; without this a stale offset would start past the end and show an empty list.
        scroll = clamp(scroll, 0, maxScroll);
        // Only the rows at scroll..scroll+capacity-1 are drawn; the second bound stops a short
        // list from reading past its end when there are fewer rows than slots.
        for (int i = 0; i < capacity && scroll + i < finderRows.size(); i++) {
            CompoundTag row = finderRows.getCompound(scroll + i);
            int ry = top + i * rowH;
            // Striping keys on the absolute row index, not the slot, so a row keeps the same shade
            // while the list scrolls.
            if (((scroll + i) & 1) == 0) graphics.fill(x + 9, ry - 2, x + w - 9, ry + rowH - 3, 0x33192332);
            String coords = "X " + row.getInt("x") + " Y " + row.getInt("y") + " Z " + row.getInt("z");
            String title = row.getString("rankLabel") + " • " + cleanGateLabel(row.getString("label"));
            String meta = coords + " • " + row.getInt("distance") + "m";
            if (row.getBoolean("occupied") && !row.getString("raidGuild").isBlank()) meta += " • " + row.getString("raidGuild");
            if (row.getBoolean("playerLobby")) {
                meta += " • PARTY " + row.getInt("playerLobbyPlayers") + "/" + row.getInt("playerLobbyMaxPlayers")
                        + " • " + row.getString("playerLobbyAccess");
            }
            graphics.drawString(font, fitTextToWidth(title, Math.max(80, w - 235)), x + 14, ry + 1, 0xFFE9F5FF, false);
            graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 235)), x + 14, ry + 13, 0xFF9AAABD, false);
            String rowState = row.getString("state");
            // Any state not named here, including an empty one, shows as "Locked"; only FIND_TEAM,
            // REGISTER and JOIN_PARTY below get an enabled button.
            String label = switch (rowState) {
                case "REGISTER" -> "Register";
                case "SEARCHING" -> "Searching";
                case "READY" -> "Reserved";
                case "REGISTERED" -> "Registered";
                case "FIND_TEAM" -> "Find Team";
                case "JOIN_PARTY" -> "Join Party";
                case "TRAVEL_PARTY" -> "Travel";
                case "PARTY_MEMBER" -> "In Party";
                case "PARTY_LOCKED" -> "Locked";
                default -> "Locked";
            };
            boolean enabled = "FIND_TEAM".equals(rowState)
                    || "REGISTER".equals(rowState)
                    || "JOIN_PARTY".equals(rowState);
            drawButton(graphics, x + w - 105, ry + 2, 91, 20, label, mouseX, mouseY, enabled);
        }
        drawListScrollbar(graphics, x + w - 7, top, Math.max(14, capacity * rowH - 4), finderRows.size(), capacity, scroll);
        if (finderRows.isEmpty()) {
            graphics.drawString(font, HunterSocietyUiText.tr("No loaded Gate is currently visible to the Raid Finder."),
                    x + 14, top + 8, 0xFF9AAABD, false);
        }

        ListTag history = view.getList("history", 10);
        int hy = rankerRaidHistoryY();
        int hh = Math.max(62, panelY + panelH - 18 - hy);
        sectionBox(graphics, x, hy, w, hh, "RECENT OPERATIONS");
        int ry = hy + 28;
        // Up to 3 history lines of 18 px each, after 35 px for the box header and padding; always
        // at least 1 so the clamp below has a valid window.
        int visibleHistory = Math.max(1, Math.min(3, (hh - 35) / 18));
        int maxHistoryScroll = Math.max(0, history.size() - visibleHistory);
        // Same clamp as the finder list: the history can be shorter on the next snapshot than the
        // saved offset.
        raidHistoryScroll = clamp(raidHistoryScroll, 0, maxHistoryScroll);
        for (int i = 0; i < visibleHistory && raidHistoryScroll + i < history.size(); i++) {
            CompoundTag row = history.getCompound(raidHistoryScroll + i);
            String line = row.getString("type") + " • " + row.getString("guild") + " • " + row.getString("rankLabel") + " • " + row.getString("outcome");
            graphics.drawString(font, fitTextToWidth(line, w - 38), x + 14, centeredTextY(ry + i * 18, 16),
                    "SUCCESS".equals(row.getString("outcome")) ? 0xFF69E39A : 0xFFFF6B7A, false);
        }
        // The scrollbar track spans visibleHistory × 18 px minus 2, with a 12 px minimum.
        drawListScrollbar(graphics, x + w - 7, ry, Math.max(12, visibleHistory * 18 - 2), history.size(), visibleHistory, raidHistoryScroll);
        if (history.isEmpty()) graphics.drawString(font, HunterSocietyUiText.tr("No recent operation record."), x + 14, ry, 0xFF9AAABD, false);
    }

    private void renderTeams(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 4;
        if (!view.getBoolean("hasGuild")) {
            graphics.drawString(font, HunterSocietyUiText.tr("§7You are not affiliated with a guild."), x, y + 6, 0xFF9AAABD, false);
            return;
        }

        ListTag teams = view.getList("rows", 10);
        // Management controls need both the server's flag and the guild master hub mode; either
        // one alone leaves the view read-only.
        boolean management = view.getBoolean("management") && hubMode().equals("GUILD_MASTER");
        int totalW = Math.max(260, contentW - 20);
        graphics.drawString(font, "§b§l" + view.getString("guild"), x, y + 4, 0xFF57C7FF, false);

        boolean autoOrganizeOwner = management && view.getBoolean("owner");
        boolean anyTeamDeployed = false;
        // Auto Organize is enabled only while no team is deployed; a single deployed team is
        // enough to disable it.
        for (int i = 0; i < teams.size(); i++) if (teams.getCompound(i).getBoolean("deployed")) { anyTeamDeployed = true; break; }
        int refreshX = x + totalW - 76;
        if (autoOrganizeOwner) {
            drawGhostButton(graphics, refreshX - 120, y - 1, 112, 18, "Auto Organize", mouseX, mouseY,
                    !teams.isEmpty() && !anyTeamDeployed);
        }
        drawGhostButton(graphics, refreshX, y - 1, 76, 18, "Refresh", mouseX, mouseY, true);

        int top = y + 20;
        int bottom = panelY + panelH - 24;
        int gap = 8;
        int teamW = clamp((int) Math.round(totalW * 0.20), 108, 160);
        int detailW = clamp((int) Math.round(totalW * 0.33), 165, 260);
        int rosterW = totalW - teamW - detailW - gap * 2;
        // When the fixed-ratio columns leave the roster narrower than 120 px, width is taken from
        // the detail column first (down to 155 px), then from the team column (down to 100 px).
        // Example: totalW 400 gives team 108, detail 165, roster 111; 9 px is taken from detail,
        // leaving 156 and a 120 px roster.
        if (rosterW < 120) {
            int need = 120 - rosterW;
            int shrinkDetail = Math.min(need, Math.max(0, detailW - 155)); detailW -= shrinkDetail; need -= shrinkDetail;
            if (need > 0) { teamW -= Math.min(need, Math.max(0, teamW - 100)); }
            // Recomputed from the shrunk columns; when both reach their floors the roster can
            // still end up under 120.
            rosterW = totalW - teamW - detailW - gap * 2;
        }
        // The selection index can outlive a shorter team list from a new snapshot, so it snaps
        // back to the first team, or to -1 when there are none.
        if (selectedTeam >= teams.size()) selectedTeam = teams.isEmpty() ? -1 : 0;
        // With teams present, some team is always selected so the workspace has a row to show.
        if (selectedTeam < 0 && !teams.isEmpty()) selectedTeam = 0;
        tabletTeamRosterView = false;

        renderTeamSelector(graphics, mouseX, mouseY, view, teams, x, top, teamW, bottom, management);
        if (teams.isEmpty() || selectedTeam < 0 || selectedTeam >= teams.size()) {
            int workspaceX = x + teamW + gap;
            int workspaceW = Math.max(120, totalW - teamW - gap);
            sectionBox(graphics, workspaceX, top, workspaceW, bottom - top, "TEAM WORKSPACE");
            graphics.drawString(font, HunterSocietyUiText.tr("No team configured."), workspaceX + 14, top + 34,
                    0xFF9AAABD, false);
            return;
        }

        CompoundTag team = teams.getCompound(selectedTeam);
        ListTag hunters = view.getList("hunters", 10);
        ListTag members = team.getList("memberRows", 10);
        int detailX = x + teamW + gap;
        int rosterX = detailX + detailW + gap;
        renderComputerTeamWorkspace(graphics, mouseX, mouseY, view, teams, team, hunters, members, detailX, rosterX, top, bottom,
                detailW, rosterW, management);
    }

    private void renderTeamSelector(GuiGraphics graphics, int mouseX, int mouseY, CompoundTag view,
                                    ListTag teams, int x, int top, int width, int bottom, boolean management) {
        Font font = Minecraft.getInstance().font;
        sectionBox(graphics, x, top, width, bottom - top, "TEAMS  " + teams.size() + "/" + view.getInt("maxTeams"));
        int rowsY = top + TEAM_SELECTOR_ROW_TOP;
        int rowH = TEAM_SELECTOR_ROW;
        int footerReserve = management ? TEAM_SELECTOR_FOOTER_HEIGHT : 8;
        // Visible team rows fill the space between the row top and the footer, capped at 10 and
        // never below 1. The management footer keeps 38 px for the Create button; otherwise only 8
        // px is kept. Teams beyond this count are not drawn.
        int visible = Math.max(1, Math.min(10, (bottom - rowsY - footerReserve) / rowH));
        for (int i = 0; i < visible && i < teams.size(); i++) {
            CompoundTag row = teams.getCompound(i);
            int ry = rowsY + i * rowH;
            boolean selectedRow = selectedTeam == i;
            boolean hover = inside(mouseX, mouseY, x + 7, ry, width - 14, 21);
            if (selectedRow) graphics.fill(x + 7, ry, x + width - 7, ry + 21, 0xC02A5874);
            else if (hover) graphics.fill(x + 7, ry, x + width - 7, ry + 21, 0x661B3346);
            String count = row.getInt("members") + "/" + view.getInt("maxTeamSize");
            // The member count is right-aligned, and the team name is trimmed to the space left of
            // it, with 28 px as a minimum.
            int countX = x + width - 12 - font.width(count);
            String teamLabel = row.getString("name");
            if (row.getBoolean("viewerInTeam")) teamLabel += " [YOU]";
            else if (row.getBoolean("viewerRequestedTeam")) teamLabel += " [REQUEST]";
            graphics.drawString(font, fitTextToWidth(teamLabel, Math.max(28, countX - (x + 12) - 6)), x + 12, ry + 5,
                    selectedRow ? 0xFF57C7FF : 0xFFE9F5FF, false);
            graphics.drawString(font, count, countX, ry + 5, row.getBoolean("deployed") ? 0xFFFFD36A : 0xFF9AAABD, false);
        }
        if (management) {
            // Creating a team is enabled only while the guild is below its team limit.
            drawButton(graphics, x + 9, bottom - 29, width - 18, 20, "+ Create Team", mouseX, mouseY,
                    teams.size() < view.getInt("maxTeams"));
        }
    }

    /**
     * Desktop layout: team detail on the left and the guild roster beside it. Management adds
     * rename, delete, auto-raid and rank controls, and owners also get reorder and join buttons.
     * Players who are not managers only see a transfer request button.
     */
    private void renderComputerTeamWorkspace(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        ListTag teams,
        CompoundTag team,
        ListTag hunters,
        ListTag members,
        int detailX,
        int rosterX,
        int top,
        int bottom,
        int detailW,
        int rosterW,
        boolean management
    ) {
        Font font = Minecraft.getInstance().font;
        int h = bottom - top;

        sectionBox(graphics, detailX, top, detailW, h, "TEAM DETAIL");
        sectionBox(graphics, rosterX, top, rosterW, h, "GUILD ROSTER  " + hunters.size() + " HUNTERS");

        int innerX = detailX + 12;
        int innerW = detailW - 24;
        int dy = top + 29;
        String state = HunterSocietyUiText.tr(team.getBoolean("deployed") ? "DEPLOYED" : "READY");
        int stateX = detailX + detailW - 12 - font.width(state);
        graphics.drawString(
            font, fitTextToWidth("§f§l" + team.getString("name"), Math.max(36, stateX - innerX - 8)),
            innerX, dy, 0xFFE9F5FF, false
        );
        graphics.drawString(
            font, state, stateX, dy,
            team.getBoolean("deployed") ? 0xFFFFD36A : 0xFF69E39A, false
        );

        String availability = "Power " + compact(team.getLong("power"))
            + "  •  " + team.getInt("fit") + " " + HunterSocietyUiText.tr("FIT")
            + "  •  " + team.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED");
        // Player counts are added only when the team has player members, so teams made only of
        // hunters keep the shorter line.
        if (team.getInt("onlinePlayers") > 0 || team.getInt("absentPlayers") > 0) {
            availability += "  •  " + team.getInt("onlinePlayers") + " "
                + HunterSocietyUiText.tr("ONLINE")
                + "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        graphics.drawString(
            font, fitTextToWidth(availability, innerW),
            innerX, dy + 16, 0xFF9AAABD, false
        );

        int membersY;
        if (management) {
            int controlsY = dy + 34;
            int buttonGap = 6;
            int half = Math.max(58, (innerW - buttonGap) / 2);
            drawButton(
                graphics, innerX, controlsY, half, 19, "Rename", mouseX, mouseY,
                !team.getBoolean("deployed")
            );
            drawDangerButton(
                graphics, innerX + half + buttonGap, controlsY, Math.max(52, innerW - half - buttonGap), 19,
                "Delete", mouseX, mouseY, !team.getBoolean("deployed") && teams.size() > 1
            );
            drawButton(
                graphics, innerX, controlsY + 24, innerW, 19,
                team.getBoolean("autoRaid") ? "Auto Raid: ON" : "Auto Raid: OFF",
                mouseX, mouseY, true
            );
            drawButton(
                graphics, innerX, controlsY + 48, 24, 19, "<", mouseX, mouseY,
                team.getInt("maxRank") > 1
            );
            String rankLabel = "Max Gate Rank: " + team.getString("maxRankLabel");
            graphics.drawString(
                font, fitTextToWidth(rankLabel, Math.max(36, innerW - 62)),
                innerX + 31, controlsY + 54, 0xFF57C7FF, false
            );
            drawButton(
                graphics, innerX + innerW - 24, controlsY + 48, 24, 19, ">", mouseX, mouseY,
                team.getInt("maxRank") < 6
            );
            if (view.getBoolean("owner")) {
                int ownerY = controlsY + 72;
                int arrowW = 24;
                int joinX = innerX + arrowW + 5;
                int joinW = Math.max(46, innerW - arrowW * 2 - 10);
                // Moving up needs a team above this one, so the first team has it disabled; moving
                // down needs a team below.
                drawButton(
                    graphics, innerX, ownerY, arrowW, 19, "↑", mouseX, mouseY,
                    selectedTeam > 0 && !team.getBoolean("deployed")
                );
                boolean currentTeam = team.getBoolean("viewerInTeam");
                // Joining requires a free slot, judged by the team's "members" count, not by the
                // size of the members list.
                boolean canJoin = !currentTeam
                    && !team.getBoolean("deployed")
                    && team.getInt("members") < view.getInt("maxTeamSize");
                drawButton(
                    graphics, joinX, ownerY, joinW, 19,
                    currentTeam ? "My Team" : "Join this Team",
                    mouseX, mouseY, currentTeam || canJoin
                );
                drawButton(
                    graphics, innerX + innerW - arrowW, ownerY, arrowW, 19, "↓",
                    mouseX, mouseY,
                    selectedTeam >= 0 && selectedTeam < teams.size() - 1
                        && !team.getBoolean("deployed")
                );
                // Vertical offsets follow the stacked 19-pixel buttons spaced 24 apart; owners add
                // one more row, which pushes the members box down 24 pixels.
                membersY = controlsY + 101;
            } else {
                membersY = controlsY + 77;
            }
        } else if (view.getBoolean("canRequestTeamChange")) {
            int requestY = dy + 34;
            boolean currentTeam = team.getBoolean("viewerInTeam");
            boolean requestedTeam = team.getBoolean("viewerRequestedTeam");
            String requestLabel = currentTeam
                ? "Current Team"
                : requestedTeam
                    ? "Cancel Transfer Request"
                    : "Request Transfer to " + team.getString("name");
            drawButton(
                graphics, innerX, requestY, innerW, 20,
                fitTextToWidth(requestLabel, Math.max(40, innerW - 12)),
                mouseX, mouseY, !currentTeam
            );
            membersY = requestY + 29;
        } else {
            membersY = dy + 40;
        }

        // The members box keeps at least 92 pixels, even if that pushes it past the bottom edge on
        // short screens.
        int membersH = Math.max(92, bottom - membersY - 10);
        String membersTitle = "MEMBERS  " + members.size() + "/" + view.getInt("maxTeamSize");
        if (team.getInt("absentPlayers") > 0) {
            membersTitle += "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        sectionBox(graphics, innerX, membersY, innerW, membersH, membersTitle);
        renderTeamMemberRows(
            graphics, mouseX, mouseY, view, hunters, members, innerX + 5,
            membersY + 27, innerW - 10, Math.max(18, membersH - 32)
        );

        renderGuildRosterPanel(
            graphics, mouseX, mouseY, view, team, hunters, rosterX, top, rosterW, h, management, false
        );
    }

    /**
     * Tablet layout uses a single column. Managers switch between team detail and the full guild
     * roster through tabletTeamRosterView, which is ignored when the viewer cannot manage.
     */
    private void renderTabletTeamWorkspace(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        ListTag teams,
        CompoundTag team,
        ListTag hunters,
        ListTag members,
        int x,
        int top,
        int bottom,
        int width,
        boolean management
    ) {
        Font font = Minecraft.getInstance().font;
        int h = bottom - top;

        // Roster mode returns early, so only the roster and its back button are drawn.
        if (tabletTeamRosterView && management) {
            sectionBox(
                graphics, x, top, width, h,
                "GUILD ROSTER  " + hunters.size() + " HUNTERS"
            );
            drawButton(
                graphics, x + width - 84, top + 6, 70, 18, "< Team", mouseX, mouseY, true
            );
            renderGuildRosterPanel(
                graphics, mouseX, mouseY, view, team, hunters, x, top, width, h, true, true
            );
            return;
        }

        sectionBox(graphics, x, top, width, h, "TEAM DETAIL");
        int innerX = x + 13;
        int innerW = width - 26;
        int dy = top + 29;
        String state = HunterSocietyUiText.tr(team.getBoolean("deployed") ? "DEPLOYED" : "READY");
        int stateX = x + width - 13 - font.width(state);
        graphics.drawString(
            font,
            fitTextToWidth("§f§l" + team.getString("name"), Math.max(36, stateX - innerX - 8)),
            innerX, dy, 0xFFE9F5FF, false
        );
        graphics.drawString(
            font, state, stateX, dy,
            team.getBoolean("deployed") ? 0xFFFFD36A : 0xFF69E39A, false
        );
        String availability = "Power " + compact(team.getLong("power"))
            + "  •  " + team.getInt("fit") + " " + HunterSocietyUiText.tr("FIT")
            + "  •  " + team.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED");
        if (team.getInt("onlinePlayers") > 0 || team.getInt("absentPlayers") > 0) {
            availability += "  •  " + team.getInt("onlinePlayers") + " "
                + HunterSocietyUiText.tr("ONLINE")
                + "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        graphics.drawString(
            font, fitTextToWidth(availability, innerW), innerX, dy + 16, 0xFF9AAABD, false
        );

        int membersY;
        if (management) {
            int controlsY = dy + 34;
            int gap = 6;
            int half = Math.max(48, (innerW - gap) / 2);
            drawButton(
                graphics, innerX, controlsY, half, 19, "Rename", mouseX, mouseY,
                !team.getBoolean("deployed")
            );
            drawDangerButton(
                graphics, innerX + half + gap, controlsY, Math.max(46, innerW - half - gap), 19,
                "Delete", mouseX, mouseY, !team.getBoolean("deployed") && teams.size() > 1
            );
            drawButton(
                graphics, innerX, controlsY + 24, innerW, 19,
                team.getBoolean("autoRaid") ? "Auto Raid: ON" : "Auto Raid: OFF", mouseX, mouseY,
                true
            );
            drawButton(
                graphics, innerX, controlsY + 48, 24, 19, "<", mouseX, mouseY,
                team.getInt("maxRank") > 1
            );
            graphics.drawString(
                font,
                fitTextToWidth("Max Gate Rank: " + team.getString("maxRankLabel"), Math.max(32, innerW - 62)),
                innerX + 31, controlsY + 54, 0xFF57C7FF, false
            );
            drawButton(
                graphics, innerX + innerW - 24, controlsY + 48, 24, 19, ">", mouseX, mouseY,
                team.getInt("maxRank") < 6
            );
            if (view.getBoolean("owner")) {
                int ownerY = controlsY + 72;
                int arrowW = 24;
                int joinX = innerX + arrowW + 5;
                int joinW = Math.max(46, innerW - arrowW * 2 - 10);
                drawButton(
                    graphics, innerX, ownerY, arrowW, 19, "↑", mouseX, mouseY,
                    selectedTeam > 0 && !team.getBoolean("deployed")
                );
                boolean currentTeam = team.getBoolean("viewerInTeam");
                boolean canJoin = !currentTeam
                    && !team.getBoolean("deployed")
                    && team.getInt("members") < view.getInt("maxTeamSize");
                drawButton(
                    graphics, joinX, ownerY, joinW, 19,
                    currentTeam ? "My Team" : "Join this Team",
                    mouseX, mouseY, currentTeam || canJoin
                );
                drawButton(
                    graphics, innerX + innerW - arrowW, ownerY, arrowW, 19, "↓",
                    mouseX, mouseY,
                    selectedTeam >= 0 && selectedTeam < teams.size() - 1
                        && !team.getBoolean("deployed")
                );
                membersY = controlsY + 101;
            } else {
                membersY = controlsY + 77;
            }
        } else if (view.getBoolean("canRequestTeamChange")) {
            int requestY = dy + 34;
            boolean currentTeam = team.getBoolean("viewerInTeam");
            boolean requestedTeam = team.getBoolean("viewerRequestedTeam");
            String requestLabel = currentTeam
                ? "Current Team"
                : requestedTeam
                    ? "Cancel Transfer Request"
                    : "Request Transfer to " + team.getString("name");
            drawButton(
                graphics, innerX, requestY, innerW, 20,
                fitTextToWidth(requestLabel, Math.max(40, innerW - 12)),
                mouseX, mouseY, !currentTeam
            );
            membersY = requestY + 29;
        } else {
            membersY = dy + 40;
        }

        // Managers reserve 31 pixels at the bottom for the "Open Guild Roster" button, which is
        // drawn 24 pixels above the bottom edge.
        int rosterButtonReserve = management ? 31 : 8;
        int membersH = Math.max(88, bottom - membersY - rosterButtonReserve);
        String membersTitle = "TEAM MEMBERS  " + members.size() + "/" + view.getInt("maxTeamSize");
        if (team.getInt("absentPlayers") > 0) {
            membersTitle += "  •  " + team.getInt("absentPlayers") + " ABSENT";
        }
        sectionBox(graphics, innerX, membersY, innerW, membersH, membersTitle);
        renderTeamMemberRows(
            graphics, mouseX, mouseY, view, hunters, members, innerX + 5,
            membersY + 27, innerW - 10, Math.max(18, membersH - 32)
        );
        if (management) {
            drawButton(
                graphics, innerX, bottom - 24, innerW, 20,
                "Open Guild Roster  (" + hunters.size() + ")", mouseX, mouseY, true
            );
        }
    }

    private void renderTeamMemberRows(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        ListTag hunters,
        ListTag members,
        int x,
        int y,
        int width,
        int height
    ) {
        Font font = Minecraft.getInstance().font;
        // maxTeamSize is floored at 1 so the row-height division never divides by zero when the
        // view lacks the key.
        int maxSlots = Math.max(1, view.getInt("maxTeamSize"));
        // If the team holds more members than maxTeamSize, every member still gets a slot rather
        // than being cut off.
        int displaySlots = Math.max(maxSlots, members.size());
        // Row height shares the box height evenly between slots but stays within 14..20; with
        // height 100 and 4 slots each row is 20, and with 10 slots each row is 14.
        int rowH = Math.max(14, Math.min(20, height / Math.max(1, displaySlots)));
        // At the 14-pixel floor not every slot may fit, and the rows that do not fit are not
        // drawn; there is no scrolling in this list.
        int visibleSlots = Math.max(1, Math.min(displaySlots, height / rowH));

        for (int slot = 0; slot < visibleSlots; slot++) {
            int ry = y + slot * rowH;
            if (slot < members.size()) {
                CompoundTag h = members.getCompound(slot);
                // Member selection compares keys against the roster entry at selectedTeamHunter,
                // because that index points into hunters and not into members.
                boolean selectedMember = selectedTeamHunter >= 0
                    && selectedTeamHunter < hunters.size()
                    && hunters.getCompound(selectedTeamHunter).getString("key")
                        .equals(h.getString("key"));
                boolean hover = inside(mouseX, mouseY, x, ry, width, rowH - 1);
                if (selectedMember) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0xC02A5874);
                } else if (hover) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0x661B3346);
                } else if (slot % 2 == 0) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0x33192332);
                }

                boolean playerMember = h.getBoolean("player");
                // Player members show online or absent status in place of health, and their rank
                // is replaced by "PLAYER".
                String state = playerMember
                    ? h.getBoolean("online")
                        ? HunterSocietyUiText.tr("ONLINE")
                        : "ABSENT"
                    : healthText(h);
                int stateColor = playerMember
                    ? h.getBoolean("online") ? 0xFF69E39A : 0xFF9AAABD
                    : healthColor(h);
                int healthX = x + width - 5 - font.width(state);
                String rankClass = playerMember
                    ? "PLAYER • " + h.getString("class")
                    : h.getString("rank") + " " + h.getString("class");
                // The rank column takes a quarter of the row, but at least 30 pixels, while
                // leaving about 48 pixels for the name before the state text.
                int rankW = Math.min(
                    Math.max(30, width / 4),
                    Math.max(30, healthX - (x + 5) - 48)
                );
                // The rank column never starts left of the name column, even when the state text
                // is very wide.
                int rankX = Math.max(x + 5, healthX - rankW - 8);
                graphics.drawString(
                    font,
                    fitTextToWidth(h.getString("name"), Math.max(26, rankX - (x + 5) - 7)),
                    x + 5, ry + 4,
                    playerMember && !h.getBoolean("online") ? 0xFF9AAABD : 0xFFE9F5FF, false
                );
                graphics.drawString(
                    font, fitTextToWidth(rankClass, rankW), rankX, ry + 4,
                    playerMember ? 0xFF57C7FF : rankColor(h.getString("rank")), false
                );
                graphics.drawString(
                    font, state, healthX, ry + 4, stateColor, false
                );
            } else {
                if (slot % 2 == 0) {
                    graphics.fill(x, ry, x + width, ry + rowH - 1, 0x22192332);
                }
                graphics.drawString(
                    font, HunterSocietyUiText.tr("Empty Slot"), x + 5,
                    ry + 4, 0xFF9AAABD, false
                );
            }
        }
    }

    private void renderGuildRosterPanel(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        CompoundTag view,
        CompoundTag team,
        ListTag hunters,
        int x,
        int top,
        int width,
        int height,
        boolean management,
        boolean tabletMode
    ) {
        Font font = Minecraft.getInstance().font;
        int headerY = top + 30;
        int innerX = x + 10;
        int innerW = Math.max(90, width - 20);
        // Below 260 pixels of inner width the TEAM column is dropped and the health column runs to
        // the right edge instead.
        boolean showAssignment = innerW >= 260;
        // Column starts are a percentage of the inner width with a pixel floor; at innerW 300
        // class starts at 105, health at 186 and team at 237 past innerX.
        int classX = innerX + Math.max(68, innerW * 35 / 100);
        int healthX = innerX + Math.max(128, innerW * 62 / 100);
        int assignmentX = showAssignment
            ? innerX + Math.max(188, innerW * 79 / 100)
            : x + width - 10;
        graphics.drawString(
            font, HunterSocietyUiText.tr("HUNTER"), innerX, headerY, 0xFF9AAABD, false
        );
        graphics.drawString(
            font, HunterSocietyUiText.tr("RANK / CLASS"), classX, headerY, 0xFF9AAABD, false
        );
        graphics.drawString(
            font, HunterSocietyUiText.tr("HEALTH"), healthX, headerY, 0xFF9AAABD, false
        );
        if (showAssignment) {
            graphics.drawString(
                font, HunterSocietyUiText.tr("TEAM"), assignmentX, headerY, 0xFF9AAABD, false
            );
        }

        int sortW = 86;
        // In tablet mode the sort button moves 78 pixels left so it clears the "< Team" button
        // drawn at the top right by the tablet workspace.
        int sortX = x + width - sortW - 10 - (tabletMode ? 78 : 0);
        // The sort button is skipped when the panel is too narrow to place it inside the left
        // border.
        if (sortX > x + 8) {
            drawGhostButton(
                graphics, sortX, top + 5, sortW, 18, guildHunterSortLabel(),
                mouseX, mouseY, true
            );
        }

        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int actionReserve = management ? 29 : 7;
        int rowsY = headerY + 13;
        int rowsBottom = top + height - actionReserve;
        int rowH = 19;
        // Visible rows are capped at 14 and never drop below 1, so a very short panel still draws
        // one row even if it overflows the bottom.
        int visible = Math.max(1, Math.min(14, (rowsBottom - rowsY) / rowH));
        int maxScroll = Math.max(0, sortedHunters.size() - visible);
        // Scroll is clamped on every frame because the roster can shrink or the panel can lose
        // rows between frames; with 30 hunters and 10 visible rows the offset stays within 0..20.
        scroll = clamp(scroll, 0, maxScroll);

        // Rows come from the sorted copy, but selection, striping and hit-testing use idx, the
        // hunter's position in the unsorted hunters list found by key, so the selected hunter
        // stays highlighted whatever the sort order.
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            CompoundTag h = sortedHunters.get(scroll + i);
            int idx = findHunterIndex(hunters, h.getString("key"));
            int ry = rowsY + i * rowH;
            boolean selectedRow = selectedTeamHunter == idx;
            boolean inTeam = h.getString("teamId").equals(team.getString("key"));
            boolean hover = inside(mouseX, mouseY, x + 6, ry, width - 15, rowH - 1);
            if (selectedRow) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0xC02A5874);
            } else if (inTeam) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0x551B4E3C);
            } else if (hover) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0x661B3346);
            } else if (idx % 2 == 0) {
                graphics.fill(x + 6, ry, x + width - 9, ry + rowH - 1, 0x33192332);
            }

            String assignment = h.getString("team");
            // A missing or blank team name is shown as "Unassigned".
            if (assignment == null || assignment.isBlank()) {
                assignment = "Unassigned";
            }

            int nameW = Math.max(24, classX - innerX - 6);
            int classW = Math.max(28, healthX - classX - 6);
            int healthW = showAssignment
                ? Math.max(34, assignmentX - healthX - 6)
                : Math.max(34, x + width - 14 - healthX);
            graphics.drawString(
                font, fitTextToWidth(h.getString("name"), nameW),
                innerX, ry + 5, 0xFFE9F5FF, false
            );
            graphics.drawString(
                font, fitTextToWidth(h.getString("rank") + " " + h.getString("class"), classW),
                classX, ry + 5, rankColor(h.getString("rank")), false
            );
            graphics.drawString(
                font, fitTextToWidth(healthText(h), healthW),
                healthX, ry + 5, healthColor(h), false
            );
            if (showAssignment) {
                graphics.drawString(
                    font, fitTextToWidth(assignment, Math.max(28, x + width - 14 - assignmentX)),
                    assignmentX, ry + 5,
                    inTeam ? 0xFF69E39A : 0xFF9AAABD, false
                );
            }
        }

        // The scrollbar is sized from hunters.size(), which is the same count as the sorted rows
        // as long as the sort keeps every hunter.
        if (hunters.size() > visible) {
            drawListScrollbar(
                graphics, x + width - 6, rowsY,
                Math.max(12, rowsBottom - rowsY - 2), hunters.size(), visible, scroll
            );
        }
        if (hunters.isEmpty()) {
            drawCentered(
                graphics, font, "No Hunter signed to this guild.", x + width / 2,
                rowsY + 10
            );
        }

        if (management) {
            int actionY = top + height - 24;
            // The index is range-checked because the selection can outlive a roster update that
            // removed hunters.
            if (selectedTeamHunter >= 0 && selectedTeamHunter < hunters.size()) {
                CompoundTag h = hunters.getCompound(selectedTeamHunter);
                boolean inTeam = h.getString("teamId").equals(team.getString("key"));
                String label = inTeam
                    ? "Remove from Team"
                    : h.getString("teamId").isBlank()
                        ? "Assign to " + team.getString("name")
                        : "Move to " + team.getString("name");
                // Assigning or moving a hunter needs a free slot, but removing one does not;
                // nothing can change while the team is deployed.
                boolean enabled = !team.getBoolean("deployed")
                    && (inTeam || team.getInt("members") < view.getInt("maxTeamSize"));
                drawButton(
                    graphics, x + 10, actionY, width - 20, 20,
                    fitTextToWidth(label, Math.max(40, width - 32)),
                    mouseX, mouseY, enabled
                );
            } else if (!tabletMode) {
                graphics.drawString(
                    font, HunterSocietyUiText.tr("Select a Hunter to manage this team."),
                    x + 10, actionY + 6, 0xFF9AAABD, false
                );
            }
        }
    }

    private void renderGates(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 16;
        int w = contentW - 20;
        // Without a guild, or without ownership of it, only the access notice is drawn. The method
        // returns before any list is read or any button is drawn.
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")) {
            sectionBox(graphics, x, y, w, 105, "GATE OPERATIONS");
            graphics.drawString(font, HunterSocietyUiText.tr("§7Guild Master access is required to deploy teams or acquire Gate rights."), x + 14, y + 38, 0xFF9AAABD, false);
            return;
        }
        ListTag available = view.getList("available", Tag.TAG_COMPOUND);
        ListTag traffic = view.getList("traffic", Tag.TAG_COMPOUND);
        ListTag active = view.getList("activeOps", Tag.TAG_COMPOUND);
        ListTag owned = view.getList("owned", Tag.TAG_COMPOUND);
        ListTag rightsDeals = view.getList("rightsDeals", Tag.TAG_COMPOUND);
        ListTag history = view.getList("history", Tag.TAG_COMPOUND);
        ListTag teams = view.getList("teams", Tag.TAG_COMPOUND);

        // ── Gate section tabs ───────────────────────────────────
        int segY = y;
        int gap = 4;
        // Six tabs share the width minus five 4 px gaps, with no tab narrower than 42 px. On
        // narrow screens the floor can push the strip past w.
        int segW = Math.max(42, (w - gap * 5) / 6);
        String[] sections = {"available", "traffic", "active", "owned", "rights", "history"};
        String[] labels = {
            "AVAILABLE " + available.size(), "TRAFFIC " + traffic.size(), "ACTIVE " + active.size(),
            "MINING " + owned.size(), "DEALS " + rightsDeals.size(), "HISTORY " + history.size()
        };
        for (int i = 0; i < sections.length; i++) {
            // The last tab takes whatever width the first five leave, so the strip ends flush with
            // the content edge. Example: w = 400 gives segW = (400 - 20) / 6 = 63, and the last
            // tab is 400 - 67 * 5 = 65 wide.
            int sw = i == sections.length - 1 ? Math.max(42, w - (segW + gap) * 5) : segW;
            drawGateSegment(graphics, x + i * (segW + gap), segY, sw, labels[i], gateSection.equals(sections[i]), mouseX, mouseY);
        }
        int treasuryY = segY + 27;
        graphics.fill(x, treasuryY, x + w, treasuryY + 14, 0x7714212F);
        graphics.drawString(font, HunterSocietyUiText.tr("GUILD TREASURY"), x + 8, treasuryY + 4, 0xFF9AAABD, false);
        String trafficSummary = HunterSocietyUiText.tr("Live traffic") + " " + traffic.size() + "  •  " + HunterSocietyUiText.tr("Recent operations") + " " + history.size();
        // The summary starts at a quarter of the width, but no less than 105 px, to clear the
        // treasury label. It is trimmed to half the width so it does not run into the gold amount.
        graphics.drawString(font, fitTextToWidth(trafficSummary, Math.max(40, w / 2)), x + Math.max(105, w / 4), treasuryY + 4, 0xFF9AAABD, false);
        String goldText = money(view.getLong("gold"));
        // The gold amount is right-aligned 8 px from the box edge, using its measured width.
        graphics.drawString(font, goldText, x + w - 8 - font.width(goldText), treasuryY + 4, 0xFFFFD36A, false);

        int top = y + 47;
        int leftW = gateListWidth(w);
        int rightX = x + leftW + 8;
        int rightW = Math.max(120, w - leftW - 8);
        // The panel height runs from the list top down to 38 px above the panel's bottom edge.
        // Below 175 px the detail pane switches to tighter vertical spacing.
        int h = (panelY + panelH) - 38 - top;
        boolean compactDetail = h < 175;
        String sectionTitle;
        switch (gateSection) {
            case "traffic": sectionTitle = "LIVE GATE TRAFFIC"; break;
            case "active": sectionTitle = "ACTIVE OPERATIONS"; break;
            case "owned": sectionTitle = "OWNED / MINING RIGHTS"; break;
            case "rights": sectionTitle = "GATE RIGHTS MARKET"; break;
            case "history": sectionTitle = "OPERATION HISTORY"; break;
            default: sectionTitle = "NEARBY SLR GATES"; break;
        }
        sectionBox(graphics, x, top, leftW, h, sectionTitle);
        sectionBox(graphics, rightX, top, rightW, h,
            gateSection.equals("history") ? "OPERATION REPORT" : gateSection.equals("rights") ? "NEGOTIATION DETAIL" : "OPERATION DETAIL");
        // Each section name selects its own list. Any value not named here, including "available",
        // falls back to the available Gates.
        ListTag list = gateSection.equals("traffic") ? traffic : gateSection.equals("active") ? active : gateSection.equals("owned") ? owned : gateSection.equals("rights") ? rightsDeals : gateSection.equals("history") ? history : available;
        int rowsY = top + 29;
        // Each row takes 27 px and the header plus padding takes 39 px. Between 1 and 11 rows are
        // shown. Example: h = 200 gives (200 - 39) / 27 = 5 rows.
        int visible = Math.max(1, Math.min(11, (h - 39) / 27));
        int maxScroll = Math.max(0, list.size() - visible);
        // The list can shrink after a refresh or a section switch, so the scroll is clamped on
        // every frame. Example: with 3 rows and 5 visible, maxScroll is 0 and any leftover scroll
        // snaps back to the top.
        scroll = clamp(scroll, 0, maxScroll);
        if (list.isEmpty()) {
            String empty = gateSection.equals("traffic") ? "No occupied, reserved or assigned Gate is visible nearby." : gateSection.equals("active") ? "No team is currently deployed." : gateSection.equals("owned") ? "No Gate is currently owned by your guild." : gateSection.equals("rights") ? "No Gate-rights negotiation is currently recorded." : gateSection.equals("history") ? "No raid or mining operation has been recorded yet." : "No deployable SLR Gate found within 512 blocks.";
            graphics.drawString(font, HunterSocietyUiText.tr(empty), x + 14, rowsY + 8, 0xFF9AAABD, false);
            // The extra hint applies only to the available section, which is the only one filled
            // by walking near portals.
            if (gateSection.equals("available")) graphics.drawString(font, HunterSocietyUiText.tr("Move closer to a portal, then Refresh."), x + 14, rowsY + 25, 0xFF9AAABD, false);
        }
        // The loop stops at the visible row count or at the end of the list, whichever comes
        // first. Row colours alternate on the absolute index, so the striping stays tied to each
        // entry while scrolling.
        for (int i = 0; i < visible && scroll + i < list.size(); i++) {
            int idx = scroll + i;
            CompoundTag row = list.getCompound(idx);
            int ry = rowsY + i * 27;
            // The selected index is shared by every section, so a row counts as selected only when
            // the stored kind also matches this section. Otherwise index 2 picked under TRAFFIC
            // would light up row 2 under HISTORY.
            boolean sel = selected == idx && selectedKind.equals(gateSelectionKind());
            boolean hover = inside(mouseX, mouseY, x + 8, ry, leftW - 16, 23);
            if (sel) graphics.fill(x + 8, ry, x + leftW - 8, ry + 23, 0xC02A5874);
            else if (hover) graphics.fill(x + 8, ry, x + leftW - 8, ry + 23, 0x661B3346);
            else if (idx % 2 == 0) graphics.fill(x + 8, ry, x + leftW - 8, ry + 23, 0x33192332);
            if (gateSection.equals("active")) {
                graphics.drawString(font, trim(row.getString("team"), 16), x + 14, ry + 4, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel"), x + Math.max(130, leftW / 2), ry + 4, rankColor(row.getString("rankLabel")), false);
                String time = formatTime(row.getLong("remaining"));
                graphics.drawString(font, time, x + leftW - 16 - font.width(time), ry + 4, 0xFFFFD36A, false);
                graphics.drawString(font, trim(row.getString("gate"), 28), x + 14, ry + 14, 0xFF9AAABD, false);
            } else if (gateSection.equals("rights")) {
                String rank = row.getString("rankLabel");
                graphics.drawString(font, rank, x + 14, ry + 4, rankColor(rank), false);
                graphics.drawString(font, fitTextToWidth(row.getString("otherGuild"), Math.max(40, leftW - 155)), x + 42, ry + 4, 0xFFE9F5FF, false);
                String amount = money(row.getLong("amount"));
                graphics.drawString(font, amount, x + leftW - 16 - font.width(amount), ry + 4, 0xFFFFD36A, false);
                String state = row.getString("direction") + " • " + row.getString("status") + " • R" + row.getInt("round");
                graphics.drawString(font, fitTextToWidth(state, Math.max(40, leftW - 58)), x + 42, ry + 14, 0xFF9AAABD, false);
            } else if (gateSection.equals("history")) {
                String outcome = humanizeHunterValue(row.getString("outcome"));
                // A history row is green only when nobody died and the outcome does not contain
                // FAIL. The match ignores case, and Locale.ROOT keeps the uppercasing from
                // depending on the user's locale.
                int outcomeColor = row.getInt("deaths") <= 0 && !row.getString("outcome").toUpperCase(Locale.ROOT).contains("FAIL") ? 0xFF69E39A : 0xFFFF6B7A;
                graphics.drawString(font, fitTextToWidth(humanizeHunterValue(row.getString("type")), Math.max(34, leftW - 150)), x + 14, ry + 4, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel"), x + Math.max(100, leftW / 2), ry + 4, rankColor(row.getString("rankLabel")), false);
                // The outcome is right-aligned by measuring the already-trimmed text, so the full
                // string never shifts the x position.
                graphics.drawString(font, fitTextToWidth(outcome, 82), x + leftW - 16 - font.width(fitTextToWidth(outcome, 82)), ry + 4, outcomeColor, false);
                graphics.drawString(font, fitTextToWidth(row.getString("team") + " • " + cleanGateLabel(row.getString("gate")), Math.max(40, leftW - 30)), x + 14, ry + 14, 0xFF9AAABD, false);
            } else {
                String rank = row.getString("rankLabel");
                graphics.drawString(font, rank, x + 14, ry + 5, rankColor(rank), false);
                graphics.drawString(font, fitTextToWidth(gateDisplayLabel(row), Math.max(30, leftW - 112)), x + 42, ry + 5, 0xFFE9F5FF, false);
                if (gateSection.equals("owned")) {
                    String state = row.getBoolean("mining") ? "MINING" : "PAUSED";
                    String visibleState = HunterSocietyUiText.tr(state);
                    graphics.drawString(font, visibleState, x + leftW - 16 - font.width(visibleState), ry + 5, row.getBoolean("mining") ? 0xFF69E39A : 0xFF9AAABD, false);
                    graphics.drawString(font, fitTextToWidth(row.getInt("stored") + " overflow / " + row.getInt("reserve") + " reserve", Math.max(30, leftW - 58)), x + 42, ry + 15, 0xFF9AAABD, false);
                } else if (gateSection.equals("traffic")) {
                    String trafficState = row.getBoolean("occupied") ? "OCCUPIED" : row.getBoolean("reserved") ? "RESERVED" : "ASSIGNED";
                    String holder = row.getBoolean("occupied") ? row.getString("occupiedGuild") : row.getString("assignedGuild");
                    // Falls back to the party type when neither an occupying nor an assigned guild
                    // name is present.
                    if (holder.isBlank()) holder = row.getString("partyType");
                    graphics.drawString(font, HunterSocietyUiText.tr(trafficState), x + leftW - 16 - font.width(HunterSocietyUiText.tr(trafficState)), ry + 5, 0xFFFFD36A, false);
                    graphics.drawString(font, fitTextToWidth(holder + " • " + Math.round(row.getDouble("distance")) + "m", Math.max(30, leftW - 58)), x + 42, ry + 15, 0xFF9AAABD, false);
                } else {
                    String dist = Math.round(row.getDouble("distance")) + "m";
                    graphics.drawString(font, dist, x + leftW - 16 - font.width(dist), ry + 5, 0xFF9AAABD, false);
                    graphics.drawString(font, fitTextToWidth("Position " + row.getInt("x") + ", " + row.getInt("z"), Math.max(30, leftW - 58)), x + 42, ry + 15, 0xFF9AAABD, false);
                }
            }
        }
        // The track height is held at 12 px or more so the scrollbar still draws in very short
        // panels.
        drawListScrollbar(graphics, x + leftW - 8, rowsY, Math.max(12, h - 38), list.size(), visible, scroll);

        int dx = rightX + 14;
        int dy = top + (compactDetail ? 27 : 31);
        // The index and kind check is repeated against the current list size because the stored
        // selection can point past the end after the data shrinks. In that case the detail pane
        // falls back to the hint.
        if (selected >= 0 && selectedKind.equals(gateSelectionKind()) && selected < list.size()) {
            CompoundTag row = list.getCompound(selected);
            if (gateSection.equals("available")) {
                graphics.drawString(font, fitTextToWidth("§f§l" + gateDisplayLabel(row), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel") + "-RANK GATE", dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                drawMetricCard(graphics, dx, metricsY, metricW, "DISTANCE", Math.round(row.getDouble("distance")) + "m", 0xFF9AAABD);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, Math.max(48, rightW - 28 - metricW - metricGap), "POSITION", row.getInt("x") + ", " + row.getInt("z"), 0xFFE9F5FF);

                int ty = metricsY + (compactDetail ? 31 : 33);
                graphics.drawString(font, HunterSocietyUiText.tr("ASSIGNED TEAM"), dx, ty, 0xFF57C7FF, false);
                int cardY = ty + (compactDetail ? 12 : 14);
                int teamCardH = compactDetail ? 30 : 34;
                CompoundTag team = null;
                if (teams.isEmpty()) {
                    graphics.fill(dx, cardY, rightX + rightW - 14, cardY + teamCardH, 0x77152331);
                    graphics.drawString(font, HunterSocietyUiText.tr("No team configured."), dx + 8, cardY + 11, 0xFFFF6B7A, false);
                } else {
                    // The team list can shrink between refreshes, so the remembered index is
                    // clamped each frame before it is read.
                    selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1);
                    team = teams.getCompound(selectedGateTeam);
                    graphics.fill(dx, cardY, rightX + rightW - 14, cardY + teamCardH, 0x99152331);
                    graphics.drawString(font, fitTextToWidth(team.getString("name"), Math.max(30, rightW - 104)), dx + 8, cardY + 5, 0xFFE9F5FF, false);
                    graphics.drawString(font, fitTextToWidth(team.getInt("fit") + " " + HunterSocietyUiText.tr("FIT") + " • " + team.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED") + " • " + compact(team.getLong("power")) + " power", Math.max(30, rightW - 46)), dx + 8, cardY + 18, 0xFF9AAABD, false);
                    drawButton(graphics, rightX + rightW - 66, cardY + 4, 20, 18, "<", mouseX, mouseY, teams.size() > 1);
                    drawButton(graphics, rightX + rightW - 40, cardY + 4, 20, 18, ">", mouseX, mouseY, teams.size() > 1);
                }

                int actionsY = cardY + teamCardH + 5;
                int actionsGap = 6;
                int half = Math.max(44, (rightW - 28 - actionsGap) / 2);
                // Deploy needs a selected team that is available and has at least one member.
                // Acquire Rights is always enabled.
                boolean deployOk = team != null && team.getBoolean("available") && team.getInt("members") > 0;
                drawButton(graphics, dx, actionsY, half, 20, "Deploy Team", mouseX, mouseY, deployOk);
                drawButton(graphics, dx + half + actionsGap, actionsY, Math.max(44, rightW - 28 - half - actionsGap), 20, "Acquire Rights", mouseX, mouseY, true);
            } else if (gateSection.equals("traffic")) {
                graphics.drawString(font, fitTextToWidth("§f§l" + gateDisplayLabel(row), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("rankLabel") + "-RANK • LIVE TRAFFIC", Math.max(40, rightW - 28)), dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                String state = row.getBoolean("occupied") ? "OCCUPIED" : row.getBoolean("reserved") ? "RESERVED" : "ASSIGNED";
                String holder = row.getBoolean("occupied") ? row.getString("occupiedGuild") : row.getString("assignedGuild");
                // In the detail view a blank controller reads "Unknown party" instead of the party
                // type.
                if (holder.isBlank()) holder = "Unknown party";
                drawMetricCard(graphics, dx, metricsY, metricW, "STATUS", HunterSocietyUiText.tr(state), 0xFFFFD36A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, Math.max(48, rightW - 28 - metricW - metricGap), "DISTANCE", Math.round(row.getDouble("distance")) + "m", 0xFF9AAABD);
                drawMetricCard(graphics, dx, metricsY + 35, metricW, "PARTY TYPE", row.getString("partyType").isBlank() ? "Guild" : row.getString("partyType"), 0xFF57C7FF);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + 35, Math.max(48, rightW - 28 - metricW - metricGap), "CONTROLLED BY", holder, 0xFFE9F5FF);
                graphics.drawString(font, fitTextToWidth("Position " + row.getInt("x") + ", " + row.getInt("y") + ", " + row.getInt("z"), Math.max(60, rightW - 28)), dx, metricsY + 75, 0xFF9AAABD, false);
                // The rights block and offer button appear only for Gates owned by some other
                // guild. The offer button is enabled only when the rights are marked transferable.
                if (row.getBoolean("owned") && !row.getBoolean("ownedByGuild")) {
                    // Falls back to the controlling party when no rights owner name is recorded.
                    String rightsHolder = row.getString("rightsOwner").isBlank() ? holder : row.getString("rightsOwner");
                    graphics.drawString(font, HunterSocietyUiText.tr("RIGHTS HOLDER") + ": " + fitTextToWidth(rightsHolder, Math.max(40, rightW - 140)), dx, metricsY + 90, 0xFF57C7FF, false);
                    graphics.drawString(font, HunterSocietyUiText.tr("MARKET VALUE") + ": " + money(row.getLong("rightsValue")), dx, metricsY + 104, 0xFFFFD36A, false);
                    drawButton(graphics, dx, metricsY + 121, rightW - 28, 20, "Make Rights Offer", mouseX, mouseY, row.getBoolean("transferableRights"));
                }
            } else if (gateSection.equals("rights")) {
                graphics.drawString(font, fitTextToWidth("§f§l" + row.getString("gate"), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, row.getString("rankLabel") + "-RANK • " + row.getString("direction"), dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                int metricW2 = Math.max(48, rightW - 28 - metricW - metricGap);
                drawMetricCard(graphics, dx, metricsY, metricW, "CURRENT OFFER", money(row.getLong("amount")), 0xFFFFD36A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, metricW2, "STATUS", row.getString("status"), "OPEN".equals(row.getString("status")) ? 0xFF57C7FF : 0xFF9AAABD);
                drawMetricCard(graphics, dx, metricsY + 35, metricW, "OTHER GUILD", row.getString("otherGuild"), 0xFFE9F5FF);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + 35, metricW2, "ROUND", Integer.toString(row.getInt("round")), 0xFF9AAABD);

                int infoY = metricsY + 75;
                // Action buttons exist only for OPEN negotiations. Accept, Counter and Reject
                // appear on your turn, and Withdraw appears otherwise. Each button is enabled by
                // its own server flag.
                if ("OPEN".equals(row.getString("status"))) {
                    String turn = row.getBoolean("yourTurn") ? "Your response is required." : "Waiting for the other guild to respond.";
                    graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(turn), Math.max(40, rightW - 28)), dx, infoY, row.getBoolean("yourTurn") ? 0xFFFFD36A : 0xFF9AAABD, false);
                    int actionsY = infoY + 18;
                    int actionGap = 5;
                    if (row.getBoolean("yourTurn")) {
                        int third = Math.max(42, (rightW - 28 - actionGap * 2) / 3);
                        drawButton(graphics, dx, actionsY, third, 20, "Accept", mouseX, mouseY, row.getBoolean("canAccept"));
                        drawButton(graphics, dx + third + actionGap, actionsY, third, 20, "Counter", mouseX, mouseY, row.getBoolean("canCounter"));
                        // The Reject button takes the remaining width, so the three buttons fill
                        // the row exactly despite rounding in the thirds.
                        drawButton(graphics, dx + (third + actionGap) * 2, actionsY, Math.max(42, rightW - 28 - third * 2 - actionGap * 2), 20, "Reject", mouseX, mouseY, row.getBoolean("canReject"));
                    } else drawButton(graphics, dx, actionsY, rightW - 28, 20, "Withdraw", mouseX, mouseY, row.getBoolean("canWithdraw"));
                } else {
                    graphics.drawString(font, HunterSocietyUiText.tr("Negotiation closed."), dx, infoY, 0xFF9AAABD, false);
                }
            } else if (gateSection.equals("history")) {
                String title = humanizeHunterValue(row.getString("type")) + " • " + row.getString("rankLabel") + "-RANK";
                graphics.drawString(font, fitTextToWidth("§f§l" + title, Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("team") + " • " + cleanGateLabel(row.getString("gate")), Math.max(40, rightW - 28)), dx, dy + 13, 0xFF57C7FF, false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                // This uses the same FAIL test as the row colour in the list, so the list and the
                // report agree.
                boolean failed = row.getString("outcome").toUpperCase(Locale.ROOT).contains("FAIL");
                drawMetricCard(graphics, dx, metricsY, metricW, "OUTCOME", humanizeHunterValue(row.getString("outcome")), failed ? 0xFFFF6B7A : 0xFF69E39A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, Math.max(48, rightW - 28 - metricW - metricGap), "DAY", day(row.getLong("cycle")), 0xFF9AAABD);
                drawMetricCard(graphics, dx, metricsY + 35, metricW, "REWARDS", "+" + compact(row.getLong("xp")) + " XP • " + money(row.getLong("gold")), 0xFF69E39A);
                // The losses colour is red when there are any deaths, amber when there are only
                // injuries, and green when there are none.
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + 35, Math.max(48, rightW - 28 - metricW - metricGap), "LOSSES", row.getInt("injuries") + " injured • " + row.getInt("deaths") + " dead", row.getInt("deaths") > 0 ? 0xFFFF6B7A : row.getInt("injuries") > 0 ? 0xFFFFD36A : 0xFF69E39A);
                int infoY = metricsY + 76;
                // Each optional line below the metric cards moves the next one down by 14 px. The
                // crystals line appears only when the count is positive.
                if (row.getInt("crystals") > 0) {
                    graphics.drawString(font, HunterSocietyUiText.tr("Crystals recovered") + ": " + row.getInt("crystals"), dx, infoY, 0xFF57C7FF, false);
                    infoY += 14;
                }
                if (row.getBoolean("playerAssisted")) {
                    graphics.drawString(font, HunterSocietyUiText.tr("Player assistance recorded — rewards shared."), dx, infoY, 0xFF69E39A, false);
                    infoY += 14;
                }
                // The note is drawn only if at least one line fits above the panel's bottom
                // margin, and it is capped at 3 wrapped lines.
                if (!row.getString("note").isBlank() && infoY + 12 < top + h - 10) {
                    drawWrappedText(graphics, row.getString("note"), dx, infoY, Math.max(60, rightW - 28), 0xFF9AAABD, 3, 12);
                }
            } else if (gateSection.equals("active")) {
                graphics.drawString(font, "§f§l" + trim(row.getString("team"), 24), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("gate"), Math.max(40, rightW - 28)), dx, dy + 13, 0xFF57C7FF, false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                int metricW2 = Math.max(48, rightW - 28 - metricW - metricGap);
                int metricRowGap = compactDetail ? 31 : 35;
                drawMetricCard(graphics, dx, metricsY, metricW, "GATE RANK", row.getString("rankLabel"), rankColor(row.getString("rankLabel")));
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, metricW2, "TEAM POWER", compact(row.getLong("power")), 0xFF69E39A);
                drawMetricCard(graphics, dx, metricsY + metricRowGap, metricW, "TIME", formatTime(row.getLong("remaining")), 0xFFFFD36A);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + metricRowGap, metricW2, "GUILD XP", "+" + compact(row.getLong("xp")), 0xFF69E39A);
                int controlY = metricsY + (compactDetail ? 62 : 69);
                graphics.drawString(font, HunterSocietyUiText.tr("TEAM CONTROL"), dx, controlY, 0xFF57C7FF, false);
                drawButton(graphics, dx, controlY + 14, rightW - 28, 20, "Recall Team", mouseX, mouseY, true);
            } else {
                graphics.drawString(font, fitTextToWidth("§f§l" + gateDisplayLabel(row), Math.max(40, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
                graphics.drawString(font, fitTextToWidth(row.getString("rankLabel") + "-RANK • GUILD MINING RIGHT", Math.max(40, rightW - 28)), dx, dy + 13, rankColor(row.getString("rankLabel")), false);
                int metricsY = dy + (compactDetail ? 22 : 27);
                int metricGap = 6;
                int metricW = Math.max(48, (rightW - 28 - metricGap) / 2);
                int metricW2 = Math.max(48, rightW - 28 - metricW - metricGap);
                int metricRowGap = compactDetail ? 31 : 35;
                drawMetricCard(graphics, dx, metricsY, metricW, "STATUS", row.getBoolean("mining") ? "ACTIVE" : "PAUSED", row.getBoolean("mining") ? 0xFF69E39A : 0xFF9AAABD);
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY, metricW2, "RESERVE", count(row.getInt("reserve")), 0xFF57C7FF);
                // When mining is paused, the cost is prefixed with FROM instead of shown bare.
                String operatingCost = row.getBoolean("mining") ? money(row.getLong("operatingCost")) : HunterSocietyUiText.tr("FROM") + " " + money(row.getLong("operatingCost"));
                drawMetricCard(graphics, dx, metricsY + metricRowGap, metricW, "COST / 5 MIN", operatingCost, 0xFFFFD36A);
                String crewValue = row.getBoolean("mining") ? row.getInt("miningCrew") + " Hunters" : "Min " + row.getInt("requiredCrew");
                drawMetricCard(graphics, dx + metricW + metricGap, metricsY + metricRowGap, metricW2, "CREW", crewValue, row.getBoolean("mining") ? 0xFF69E39A : 0xFF9AAABD);

                int teamY = metricsY + (compactDetail ? 61 : 68);
                int teamH = 28;
                CompoundTag miningTeam = null;
                String gateTeamKey = row.getString("key");
                // When a different Gate is shown, preselect the team already assigned to it.
                if (!gateTeamKey.equals(selectedGateTeamGateKey)) {
                    selectedGateTeamGateKey = gateTeamKey;
                    String assignedTeamKey = row.getString("miningTeamKey");
                    if (!assignedTeamKey.isBlank()) {
                        for (int teamIndex = 0; teamIndex < teams.size(); teamIndex++) {
                            if (assignedTeamKey.equals(teams.getCompound(teamIndex).getString("key"))) {
                                selectedGateTeam = teamIndex;
                                break;
                            }
                        }
                    }
                    // Pins the index into range, or to 0 when there are no teams, so the later
                    // getCompound(selectedGateTeam) never reads past the list.
                    selectedGateTeam = teams.isEmpty() ? 0 : clamp(selectedGateTeam, 0, teams.size() - 1);
                }
                // An active mining operation shows the team recorded on the Gate, not the locally
                // selected one. In that branch miningTeam stays null.
                if (row.getBoolean("mining")) {
                    graphics.fill(dx, teamY, rightX + rightW - 14, teamY + teamH, 0x99152331);
                    String teamName = row.getString("miningTeam");
                    if (teamName.isBlank()) teamName = "Mining Team";
                    graphics.drawString(font, fitTextToWidth(teamName, Math.max(40, rightW - 48)), dx + 8, teamY + 5, 0xFFE9F5FF, false);
                    String miningStatus = HunterSocietyUiText.tr("MINING") + " • " + row.getInt("miningCrew") + " Hunters";
                    long nextExtraction = row.getLong("nextExtraction");
                    // The next extraction time is shown only when the server sends a positive
                    // value.
                    if (nextExtraction > 0L) miningStatus += " • " + HunterSocietyUiText.tr("NEXT") + " " + formatTime(nextExtraction);
                    graphics.drawString(font, fitTextToWidth(miningStatus, Math.max(40, rightW - 48)), dx + 8, teamY + 17, 0xFF69E39A, false);
                } else if (teams.isEmpty()) {
                    graphics.fill(dx, teamY, rightX + rightW - 14, teamY + teamH, 0x77152331);
                    graphics.drawString(font, HunterSocietyUiText.tr("No team configured."), dx + 8, teamY + 10, 0xFFFF6B7A, false);
                } else {
                    selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1);
                    miningTeam = teams.getCompound(selectedGateTeam);
                    graphics.fill(dx, teamY, rightX + rightW - 14, teamY + teamH, 0x99152331);
                    graphics.drawString(font, fitTextToWidth(miningTeam.getString("name"), Math.max(30, rightW - 112)), dx + 8, teamY + 4, 0xFFE9F5FF, false);
                    String teamState = miningTeam.getString("operationState");
                    // The state colour is green when the team is available, amber when RECOVERING,
                    // grey when EMPTY, and red for any other state.
                    int stateColor = miningTeam.getBoolean("available") ? 0xFF69E39A : "RECOVERING".equals(teamState) ? 0xFFFFD36A : "EMPTY".equals(teamState) ? 0xFF9AAABD : 0xFFFF6B7A;
                    graphics.drawString(font, fitTextToWidth(miningTeam.getInt("fit") + " " + HunterSocietyUiText.tr("FIT") + " • " + miningTeam.getInt("injured") + " " + HunterSocietyUiText.tr("INJURED") + " • " + HunterSocietyUiText.tr(teamState), Math.max(30, rightW - 112)), dx + 8, teamY + 16, stateColor, false);
                    drawButton(graphics, rightX + rightW - 66, teamY + 5, 20, 18, "<", mouseX, mouseY, teams.size() > 1);
                    drawButton(graphics, rightX + rightW - 40, teamY + 5, 20, 18, ">", mouseX, mouseY, teams.size() > 1);
                }

                int actionsY = teamY + teamH + 5;
                int actionsGap = 5;
                int actionsW = Math.max(96, rightW - 28);
                int bw = Math.max(30, (actionsW - actionsGap * 2) / 3);
                // While mining, the button acts as Pause and stays enabled. Starting needs an
                // available team with at least the required crew and a reserve above zero.
                boolean miningStartOk = row.getBoolean("mining") || (miningTeam != null && miningTeam.getBoolean("available") && miningTeam.getInt("members") >= row.getInt("requiredCrew") && row.getInt("reserve") > 0);
                drawButton(graphics, dx, actionsY, bw, 20, row.getBoolean("mining") ? "Pause" : "Start", mouseX, mouseY, miningStartOk);
                String collectLabel = row.getInt("stored") > 0 ? HunterSocietyUiText.tr("Collect") + " " + count(row.getInt("stored")) : "Collect";
                // Collect is enabled only when stored overflow is positive. The label shows the
                // amount only in that case.
                drawButton(graphics, dx + bw + actionsGap, actionsY, bw, 20, collectLabel, mouseX, mouseY, row.getInt("stored") > 0);
                drawButton(graphics, dx + (bw + actionsGap) * 2, actionsY, Math.max(30, actionsW - bw * 2 - actionsGap * 2), 20, "Release", mouseX, mouseY, true);
            }
        } else {
            String emptyTitle = gateSection.equals("history") ? "SELECT A REPORT" : "SELECT AN OPERATION";
            String hint = gateSection.equals("traffic") ? "Inspect which guild or party currently controls each nearby Gate." : gateSection.equals("owned") ? "Choose a claimed Gate to manage crystal extraction." : gateSection.equals("rights") ? "Review Gate-rights offers, counter offers and completed negotiations." : gateSection.equals("active") ? "Choose an active raid to inspect or recall its team." : gateSection.equals("history") ? "Choose a completed raid, emergency or mining operation to read its report." : "Choose a Gate to deploy a team or secure mining rights.";
            // Centers the empty-state title vertically, but never less than 48 px below the panel
            // top, so it clears the header in short panels.
            int centerY = top + Math.max(48, h / 2 - 16);
            String visibleEmptyTitle = HunterSocietyUiText.tr(emptyTitle);
            graphics.drawString(font, visibleEmptyTitle, rightX + (rightW - font.width(visibleEmptyTitle)) / 2, centerY, 0xFF57C7FF, false);
            drawWrappedCentered(graphics, hint, rightX + 18, centerY + 18, Math.max(40, rightW - 36), 0xFF9AAABD, 3, 12);
        }
    }

    /**
     * Any unknown section falls back to the available-gates list.
     */
    private String gateSelectionKind()
    {
        return switch(gateSection)
        {
            case "traffic" -> "gate_traffic";
            case "active" -> "gate_active";
            case "owned" -> "gate_owned";
            case "rights" -> "gate_rights";
            case "history" -> "gate_history";
            default -> "gate_available";
        };
    }

    private void drawGateSegment(GuiGraphics g, int x, int y, int w, String label, boolean active, int mx, int my)
    {
        boolean hover = inside(mx,my,x,y,w,22);
        g.fill(x,y,x+w,y+22,active ? 0xE01D4158 : hover ? 0xC0172D3D : 0xAA111D29);
        g.fill(x,y+21,x+w,y+22,active ? 0xFF57C7FF : 0xFF29415D);
        var font = Minecraft.getInstance().font;
        // Labels are trimmed to the segment width less padding, with a floor of 20 pixels, so very
        // narrow segments still show some text.
        g.drawString(font, fitTextToWidth(label, Math.max(20,w-16)), x+8, centeredTextY(y,22), active ? 0xFFE9F5FF : 0xFF9AAABD, false);
    }

    private void drawMetricCard(GuiGraphics g, int x, int y, int w, String label, String value, int accent)
    {
        var font = Minecraft.getInstance().font;
        g.fill(x,y,x+w,y+29,0x99152230);
        g.fill(x,y,x+2,y+29,0xFF2C6E91);
        g.drawString(font, HunterSocietyUiText.tr(label), x+9, y+5, 0xFF9AAABD, false);
        g.drawString(font, fitTextToWidth(value, Math.max(16,w-18)), x+9, y+16, accent, false);
    }

    private void renderManagementPage(GuiGraphics g,int mx,int my)
    {
        CompoundTag v = view();
        // Only guild owners or managers see the management page; everyone else gets the access
        // notice.
        if(!v.getBoolean("hasGuild") || (!v.getBoolean("owner") && !v.getBoolean("manager")))
        {
            g.drawString(Minecraft.getInstance().font, HunterSocietyUiText.tr("§7Guild staff access required."), contentX+16, contentY+28, 0xFF9AAABD, false);
            return;
        }
        renderGuildManagement(g,mx,my,v);
    }

    private void renderInfirmary(GuiGraphics g,int mx,int my)
    {
        CompoundTag v=view(); var font=Minecraft.getInstance().font; int x=contentX+10,y=contentY+8,w=contentW-20,bottom=panelY+panelH-24;
        if(!v.getBoolean("hasGuild")){g.drawString(font,HunterSocietyUiText.tr("No guild medical roster is available."),x+8,y+22,0xFF9AAABD,false);return;}
        // Three cards share the width with two 8-pixel gaps; at w=600 each card is (600-16)/3 =
        // 194 wide.
        ListTag injured=v.getList("injured",Tag.TAG_COMPOUND); int gap=8,cardW=Math.max(80,(w-gap*2)/3);
        statCard(g,x,y,cardW,48,"INJURED HUNTERS",Integer.toString(v.getInt("injuredCount")),v.getInt("criticalCount")+" "+HunterSocietyUiText.tr("CRITICAL")+" • "+v.getInt("severeCount")+" "+HunterSocietyUiText.tr("SEVERE"));
        statCard(g,x+cardW+gap,y,cardW,48,"INFIRMARY CAPACITY",v.getInt("infirmaryAssigned")+"/"+v.getInt("infirmaryCapacity"),v.getInt("infirmaryRooms")+" "+HunterSocietyUiText.tr("Infirmary"));
        // The last card takes whatever the first two leave, so rounding in cardW does not leave a
        // gap at the right edge.
        statCard(g,x+(cardW+gap)*2,y,Math.max(80,w-cardW*2-gap*2),48,"MEDICAL STATUS",injured.isEmpty()?"CLEAR":"ACTIVE",injured.isEmpty()?"No Hunter requires recovery":"Recovery roster updated live");
        // The left list takes about 42% of the width but is held between 210 and 350 pixels; at
        // w=600 that gives 252, and the dossier gets the rest, never less than 180.
        int bodyY=y+58,bodyH=Math.max(110,bottom-bodyY),leftW=clamp((int)Math.round(w*0.42),210,350),rightX=x+leftW+gap,rightW=Math.max(180,w-leftW-gap);
        sectionBox(g,x,bodyY,leftW,bodyH,"INJURED HUNTERS"); sectionBox(g,rightX,bodyY,rightW,bodyH,"MEDICAL DOSSIER");
        // With an empty roster the method returns before any row or dossier is drawn, so the
        // selection is left untouched.
        if(injured.isEmpty()){g.drawString(font,HunterSocietyUiText.tr("No injured Hunters in this guild."),x+14,bodyY+34,0xFF69E39A,false);drawWrappedText(g,"Hunters who are wounded during raids or mining operations will appear here with their severity and recovery time.",x+14,bodyY+53,Math.max(80,leftW-28),0xFF9AAABD,5,11);g.drawString(font,HunterSocietyUiText.tr("Medical roster clear."),rightX+14,bodyY+34,0xFF69E39A,false);return;}
        // Scroll is clamped on every draw, so a roster that shrank since the last frame cannot
        // leave the list scrolled past its end; with 10 rows and 4 visible, scroll stays in 0..6.
        int rowsY=bodyY+29,rowH=31,visible=Math.max(1,(bodyH-38)/rowH),maxScroll=Math.max(0,injured.size()-visible);scroll=clamp(scroll,0,maxScroll);
        // The selection index is shared with other lists, so it is reset to the first injury
        // whenever it came from another kind or no longer fits the roster; this keeps the dossier
        // lookup below in range.
        if(!"injury".equals(selectedKind)||selected<0||selected>=injured.size()){selected=0;selectedKind="injury";}
        // Rows stop at the visible count or the end of the roster, whichever comes first; even and
        // odd rows get different shading, and the chosen row gets a highlight bar.
        for(int i=0;i<visible&&scroll+i<injured.size();i++){int idx=scroll+i;CompoundTag row=injured.getCompound(idx);int ry=rowsY+i*rowH;boolean chosen=idx==selected;g.fill(x+8,ry,x+leftW-9,ry+27,chosen?0xAA1B4661:idx%2==0?0x33192332:0x22141C2A);if(chosen)g.fill(x+8,ry,x+11,ry+27,0xFF57C7FF);int severityW=Math.min(76,Math.max(48,leftW/4));String name=row.getString("name");g.drawString(font,fitTextToWidth(name,Math.max(48,leftW-severityW-36)),x+15,ry+4,chosen?0xFFE9F5FF:0xFF9AAABD,false);g.drawString(font,fitTextToWidth(HunterSocietyUiText.tr(row.getString("severity")),severityW),x+leftW-severityW-14,ry+4,injurySeverityColor(row.getString("severity")),false);String meta=row.getString("rank")+" "+row.getString("class")+"  •  "+row.getInt("days")+"d  •  "+HunterSocietyUiText.tr(row.getString("injuryType"));g.drawString(font,fitTextToWidth(meta,Math.max(60,leftW-30)),x+15,ry+16,0xFF9AAABD,false);}
        // The scrollbar spans the visible rows less a 4-pixel margin, with a floor of 12 pixels.
        drawListScrollbar(g,x+leftW-6,rowsY,Math.max(12,visible*rowH-4),injured.size(),visible,scroll); CompoundTag h=injured.getCompound(selected); int dx=rightX+14,innerW=Math.max(80,rightW-28);
        // A recovery of one day or less shows in green, anything longer in yellow. The "≤" prefix
        // marks infirmary care. A negative start cycle hides the start line. The care line is
        // pinned above the box bottom so it stays inside the section.
        g.drawString(font,fitTextToWidth(h.getString("name"),innerW),dx,bodyY+31,0xFF57C7FF,false);String identity=h.getString("rank")+"-Rank "+h.getString("class")+"  •  "+HunterSocietyUiText.tr("INJURED");g.drawString(font,fitTextToWidth(identity,innerW),dx,bodyY+44,0xFF9AAABD,false);int metricY=bodyY+62,metricGap=6,half=Math.max(70,(innerW-metricGap)/2);drawMetricCard(g,dx,metricY,half,"SEVERITY",HunterSocietyUiText.tr(h.getString("severity")),injurySeverityColor(h.getString("severity")));drawMetricCard(g,dx+half+metricGap,metricY,Math.max(70,innerW-half-metricGap),"RECOVERY",(h.getBoolean("infirmaryCare")?"≤ ":"")+h.getInt("days")+"d",h.getInt("days")<=1?0xFF69E39A:0xFFFFD36A);int py=metricY+38;drawKVAt(g,dx,py,innerW,"Injury",HunterSocietyUiText.tr(h.getString("injuryType")));py+=17;drawKVAt(g,dx,py,innerW,"Severity / Recovery",HunterSocietyUiText.tr(h.getString("severity"))+" • "+h.getInt("days")+"d / "+h.getInt("originalDays")+"d");py+=17;drawKVAt(g,dx,py,innerW,"Estimated clearance",HunterSocietyUiText.tr("Day "+day(h.getLong("recoveryCycle"))));py+=17;if(h.getLong("startedCycle")>=0){drawKVAt(g,dx,py,innerW,"Injury started",HunterSocietyUiText.tr("Day "+day(h.getLong("startedCycle"))));py+=17;}drawKVAt(g,dx,py,innerW,"Mortality risk",String.format(Locale.ROOT,"%.1f%%",h.getDouble("effectiveMortalityRisk")*100D));py+=17;drawKVAt(g,dx,py,innerW,"Current state",HunterSocietyUiText.tr(h.getString("state")));py+=17;drawKVAt(g,dx,py,innerW,"Last Gate",h.getString("lastGate").isBlank()?"—":h.getString("lastGate"));py+=17;drawKVAt(g,dx,py,innerW,"Last outcome",HunterSocietyUiText.tr(humanizeHunterValue(h.getString("lastOutcome"))));py+=17;String care=h.getBoolean("infirmaryCare")?HunterSocietyUiText.tr("Infirmary care active")+(h.getString("infirmaryRoom").isBlank()?"":" • "+HunterSocietyUiText.tr(h.getString("infirmaryRoom"))):HunterSocietyUiText.tr("No Infirmary assignment");g.drawString(font,fitTextToWidth(care,innerW),dx,Math.min(bodyY+bodyH-18,py+3),h.getBoolean("infirmaryCare")?0xFF69E39A:0xFFFFD36A,false);}

    private void renderHeadquartersPage(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        int bottom = panelY + panelH - 28;
        // Only a guild owner sees HQ details. Everyone else gets one line of text and nothing else
        // on this page.
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")) {
            graphics.drawString(font,
                    HunterSocietyUiText.tr("§7Guild Master access required."),
                    x + 6, y + 18, 0xFF9AAABD, false);
            return;
        }

        // Each setup stage returns early. The room list, cards and buttons are drawn only once an
        // HQ exists and its territory is defined.
        if (!view.getBoolean("hasHQ")) {
            sectionBox(graphics, x, y, w, Math.max(110, bottom - y), "HEADQUARTERS");
            graphics.drawString(font, HunterSocietyUiText.tr("No Guild Headquarters has been established."), x + 16, y + 34, 0xFFE9F5FF, false);
            drawWrappedText(graphics,
                    "Place a Guild Computer, link it as the official HQ, then use the HQ Planner to define the building territory.",
                    x + 16, y + 54, Math.max(80, w - 32), 0xFF9AAABD, 4, 12);
            return;
        }
        if (!view.getBoolean("territoryDefined")) {
            sectionBox(graphics, x, y, w, Math.max(120, bottom - y), "HEADQUARTERS SETUP");
            graphics.drawString(font, HunterSocietyUiText.tr("Official computer"), x + 16, y + 34, 0xFF9AAABD, false);
            graphics.drawString(font,
                    view.getInt("computerX") + ", " + view.getInt("computerY") + ", " + view.getInt("computerZ"),
                    x + 120, y + 34, 0xFFE9F5FF, false);
            graphics.drawString(font, HunterSocietyUiText.tr("Status"), x + 16, y + 52, 0xFF9AAABD, false);
            String hqOnline = HunterSocietyUiText.tr(view.getBoolean("online") ? "ONLINE" : "OFFLINE");
            graphics.drawString(font, hqOnline, x + 120, y + 52, view.getBoolean("online") ? 0xFF69E39A : 0xFFFF6B7A, false);
            drawWrappedText(graphics,
                    "Use the HQ Planner in the world: select two opposite corners around your building, then define Training, Infirmary, Operations, Storage, Dormitory and Recruitment rooms.",
                    x + 16, y + 76, Math.max(80, w - 32), 0xFF9AAABD, 5, 12);
            return;
        }

        ListTag rooms = view.getList("rooms", Tag.TAG_COMPOUND);
        int trainingAssigned = 0;
        int trainingCapacity = 0;
        int infirmaryAssigned = 0;
        int infirmaryCapacity = 0;
        int operationsAssigned = 0;
        int operationsCapacity = 0;
        int dormAssigned = 0;
        int dormCapacity = 0;
        int recruitmentAssigned = 0;
        int recruitmentCapacity = 0;
        int storageLinked = 0;
        int storageCapacity = 0;
        // Rooms of the same type are summed, so two Training rooms with capacities 4 and 6 show as
        // x/10. Any unknown type string is ignored.
        for (int i = 0; i < rooms.size(); i++) {
            CompoundTag room = rooms.getCompound(i);
            switch (room.getString("type")) {
                case "TRAINING" -> {
                    trainingAssigned += room.getInt("assigned");
                    trainingCapacity += room.getInt("capacity");
                }
                case "INFIRMARY" -> {
                    infirmaryAssigned += room.getInt("assigned");
                    infirmaryCapacity += room.getInt("capacity");
                }
                case "OPERATIONS" -> {
                    operationsAssigned += room.getInt("assigned");
                    operationsCapacity += room.getInt("capacity");
                }
                case "DORMITORY" -> {
                    dormAssigned += room.getInt("assigned");
                    dormCapacity += room.getInt("capacity");
                }
                case "RECRUITMENT" -> {
                    recruitmentAssigned += room.getInt("assigned");
                    recruitmentCapacity += room.getInt("capacity");
                }
                // Storage rooms add linked and maximum containers rather than hunter counts. That
                // is why they use different keys from the other room types.
                case "STORAGE" -> {
                    storageLinked += room.getInt("storageLinked");
                    storageCapacity += room.getInt("storageCapacity");
                }
            }
        }

        int gap = 8;
        // Three cards share the width with two gaps between them. The last card takes whatever
        // width is left, so rounding in the division does not leave an empty strip on the right.
        int cardW = Math.max(80, (w - gap * 2) / 3);
        String territory = view.getInt("territoryWidth") + "×" + view.getInt("territoryHeight") + "×" + view.getInt("territoryDepth");
        statCard(graphics, x, y, cardW, 48, "HQ TERRITORY", territory, view.getBoolean("online") ? "Online" : "Computer offline");
        statCard(graphics, x + cardW + gap, y, cardW, 48, "FUNCTIONAL ROOMS", Integer.toString(view.getInt("roomCount")), view.getInt("storageRooms") > 0 ? view.getInt("storageRooms") + " Storage linked" : "Defined with HQ Planner");
        statCard(graphics, x + (cardW + gap) * 2, y, Math.max(80, w - cardW * 2 - gap * 2), 48, "HQ STAFF", view.getInt("assignedHunters") + "/" + view.getInt("totalCapacity"), "Assigned / capacity");

        int summaryY = y + 52;
        String roomSummary = "Training " + trainingAssigned + "/" + trainingCapacity
                + "  •  Infirmary " + infirmaryAssigned + "/" + infirmaryCapacity
                + "  •  Operations " + operationsAssigned + "/" + operationsCapacity
                + "  •  Storage " + storageLinked + "/" + storageCapacity;
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(roomSummary), Math.max(80, w)), x, summaryY, 0xFF9AAABD, false);
        String livingSummary = "Dormitory " + dormAssigned + "/" + dormCapacity + "  •  Recruitment " + recruitmentAssigned + "/" + recruitmentCapacity;
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(livingSummary), Math.max(80, w)), x, summaryY + 12, 0xFF9AAABD, false);

        int bodyY = y + 78;
        int bodyH = Math.max(100, bottom - bodyY);
        // The room list takes about 36% of the width, held between 180 and 300 pixels. With w =
        // 600 that gives 216 pixels.
        int leftW = clamp((int) Math.round(w * 0.36D), 180, 300);
        int rightX = x + leftW + gap;
        int rightW = Math.max(140, w - leftW - gap);
        sectionBox(graphics, x, bodyY, leftW, bodyH, "ROOMS");
        sectionBox(graphics, rightX, bodyY, rightW, bodyH, "ROOM ASSIGNMENTS");

        // With no rooms there is nothing to select. Returning here avoids reading index 0 of an
        // empty list further down.
        if (rooms.isEmpty()) {
            graphics.drawString(font, HunterSocietyUiText.tr("No functional rooms registered."), x + 12, bodyY + 32, 0xFF9AAABD, false);
            drawWrappedText(graphics, "Use the HQ Planner to define Training, Infirmary, Operations, Storage, Dormitory or Recruitment rooms inside the territory.", x + 12, bodyY + 50, Math.max(60, leftW - 24), 0xFF9AAABD, 5, 11);
            graphics.drawString(font, HunterSocietyUiText.tr("Create a room before assigning Hunters."), rightX + 14, bodyY + 32, 0xFF9AAABD, false);
            return;
        }

        // Clamping keeps the room index valid after the snapshot shrinks, so getCompound below
        // never reads past the list. Rooms is known non-empty here, so the upper bound is at least
        // 0.
        selectedHqRoom = clamp(selectedHqRoom, 0, rooms.size() - 1);
        int roomRowsY = bodyY + 28;
        int roomRowH = 25;
        // 58 pixels are reserved for the section title above the rows and the arrow strip below
        // them. At least one row is always shown, even in a very short panel.
        int roomVisible = Math.max(1, (bodyH - 58) / roomRowH);
        // The window tries to keep the selected room centred but never starts past the last full
        // page. With 10 rooms, 4 visible and room 8 selected, the start is min(8-2, 10-4) = 6,
        // which shows rooms 6 to 9.
        int roomStart = clamp(selectedHqRoom - roomVisible / 2, 0, Math.max(0, rooms.size() - roomVisible));
        for (int i = 0; i < roomVisible && roomStart + i < rooms.size(); i++) {
            int idx = roomStart + i;
            CompoundTag room = rooms.getCompound(idx);
            int ry = roomRowsY + i * roomRowH;
            boolean sel = idx == selectedHqRoom;
            boolean hover = inside(mouseX, mouseY, x + 8, ry, leftW - 16, 22);
            if (sel) {
                graphics.fill(x + 8, ry, x + leftW - 8, ry + 22, 0xC02A5874);
            } else if (hover) {
                graphics.fill(x + 8, ry, x + leftW - 8, ry + 22, 0x651B2A3C);
            }
            graphics.drawString(font, fitTextToWidth(room.getString("label"), Math.max(45, leftW - 92)), x + 13, ry + 4, sel ? 0xFF57C7FF : 0xFFE9F5FF, false);
            // Non-assignable rooms show storage links instead of hunter counts. This keeps the
            // same "used/limit" shape in both cases.
            String cap = room.getBoolean("assignable") ? room.getInt("assigned") + "/" + room.getInt("capacity") : room.getInt("storageLinked") + "/" + room.getInt("storageCapacity");
            graphics.drawString(font, cap, x + leftW - 13 - font.width(cap), ry + 4, room.getBoolean("full") ? 0xFFFFD36A : 0xFF9AAABD, false);
            graphics.drawString(font, room.getInt("width") + "×" + room.getInt("height") + "×" + room.getInt("depth"), x + 13, ry + 13, 0xFF9AAABD, false);
        }
        // Arrows appear only when there is more than one room. Each arrow is drawn disabled at its
        // end of the list.
        if (rooms.size() > 1) {
            int arrowsY = bodyY + bodyH - 25;
            drawButton(graphics, x + 10, arrowsY, 24, 18, "<", mouseX, mouseY, selectedHqRoom > 0);
            drawButton(graphics, x + 39, arrowsY, 24, 18, ">", mouseX, mouseY, selectedHqRoom < rooms.size() - 1);
            String pos = (selectedHqRoom + 1) + "/" + rooms.size();
            graphics.drawString(font, pos, x + leftW - 12 - font.width(pos), centeredTextY(arrowsY, 18), 0xFF9AAABD, false);
        }

        CompoundTag selectedRoom = rooms.getCompound(selectedHqRoom);
        int dx = rightX + 14;
        int dy = bodyY + 29;
        graphics.drawString(font, fitTextToWidth("§f§l" + selectedRoom.getString("label"), Math.max(60, rightW - 28)), dx, dy, 0xFFE9F5FF, false);
        graphics.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(selectedRoom.getString("effect")), Math.max(60, rightW - 28)), dx, dy + 14, 0xFF57C7FF, false);
        String roomMeta = selectedRoom.getBoolean("assignable")
                ? "Capacity " + selectedRoom.getInt("assigned") + "/" + selectedRoom.getInt("capacity") + "  •  Center " + selectedRoom.getInt("x") + ", " + selectedRoom.getInt("y") + ", " + selectedRoom.getInt("z")
                : HunterSocietyUiText.tr("Linked containers") + " " + selectedRoom.getInt("storageLinked") + "/" + selectedRoom.getInt("storageCapacity") + "  •  Center " + selectedRoom.getInt("x") + ", " + selectedRoom.getInt("y") + ", " + selectedRoom.getInt("z");
        graphics.drawString(font, fitTextToWidth(roomMeta, Math.max(60, rightW - 28)), dx, dy + 28, 0xFF9AAABD, false);
        // Storage rooms report linked containers instead of hunter capacity. They stop here before
        // the roster is drawn, so no assignment buttons are ever shown for them.
        if (!selectedRoom.getBoolean("assignable")) {
            int infoY = dy + 58;
            graphics.drawString(font, HunterSocietyUiText.tr("GUILD STORAGE LINK"), dx, infoY, 0xFF57C7FF, false);
            drawWrappedText(graphics, "Use the Guild Storage Linker on chests, barrels or shulker boxes inside this room. Their contents become part of Guild Storage, and mining fills linked containers before the internal buffer.", dx, infoY + 18, Math.max(70, rightW - 28), 0xFF9AAABD, 6, 12);
            graphics.drawString(font, HunterSocietyUiText.tr("Storage Rooms never take Hunter assignments."), dx, infoY + 82, 0xFFFFD36A, false);
            return;
        }

        ListTag hunters = view.getList("hunters", Tag.TAG_COMPOUND);
        int rosterY = dy + 48;
        graphics.drawString(font, HunterSocietyUiText.tr("GUILD HUNTERS"), dx, rosterY, 0xFF57C7FF, false);
        int rowsY = rosterY + 14;
        // The action row sits 27 pixels above the panel bottom. The number of visible hunter rows
        // is worked out from the space left above it.
        int actionY = bodyY + bodyH - 27;
        int rowH = 21;
        int visible = Math.max(1, (actionY - rowsY - 5) / rowH);
        int maxScroll = Math.max(0, hunters.size() - visible);
        // Scroll is clamped against the current roster so the last page is always full. With 12
        // hunters and 5 visible rows, the highest scroll is 7.
        scroll = clamp(scroll, 0, maxScroll);
        // The hunter index may stay at -1, meaning no selection. Otherwise it is pulled back into
        // range whenever the roster changes size, and an empty roster always resets it to -1.
        selectedHqHunter = hunters.isEmpty() ? -1 : clamp(selectedHqHunter, -1, hunters.size() - 1);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int idx = scroll + i;
            CompoundTag hunter = hunters.getCompound(idx);
            int ry = rowsY + i * rowH;
            boolean sel = idx == selectedHqHunter;
            if (sel) {
                graphics.fill(dx - 4, ry - 1, rightX + rightW - 12, ry + 18, 0xB82A5874);
            } else if (i % 2 == 0) {
                graphics.fill(dx - 4, ry - 1, rightX + rightW - 12, ry + 18, 0x28192332);
            }
            graphics.drawString(font, fitTextToWidth(hunter.getString("name"), Math.max(40, rightW / 3)), dx, ry + 4, sel ? 0xFFE9F5FF : 0xFFE9F5FF, false);
            int rankX = dx + Math.max(72, rightW / 3);
            int rankClassW = Math.max(68, Math.min(128, rightW / 3));
            String rankClass = hunter.getString("rank") + " " + hunter.getString("class");
            graphics.drawString(font, fitTextToWidth(rankClass, rankClassW), rankX, ry + 4, hunterClassColor(hunter.getString("class")), false);
            String health = healthText(hunter);
            int healthX = rankX + rankClassW + 8;
            int healthW = Math.max(42, Math.min(90, rightW / 4));
            graphics.drawString(font, fitTextToWidth(health, healthW), healthX, ry + 4, healthColor(hunter), false);
            String assignment = hunter.getString("room");
            int assignX = healthX + healthW + 8;
            graphics.drawString(font, fitTextToWidth(assignment, Math.max(35, rightX + rightW - 18 - assignX)), assignX, ry + 4, hunter.getBoolean("assigned") ? 0xFF69E39A : 0xFF9AAABD, false);
        }

        CompoundTag hunter = selectedHqHunter >= 0 && selectedHqHunter < hunters.size() ? hunters.getCompound(selectedHqHunter) : null;
        // A hunter counts as already in this room only when the hunter is assigned and roomId
        // matches the room's key. The label text is never used for this match.
        boolean sameRoom = hunter != null && hunter.getBoolean("assigned") && selectedRoom.getString("key").equals(hunter.getString("roomId"));
        // The "|| sameRoom" term can never matter here, because sameRoom is already required to be
        // false. In effect, assigning needs a selected hunter, a different room, free space in
        // that room and an online computer.
        boolean assignEnabled = hunter != null && !sameRoom && (!selectedRoom.getBoolean("full") || sameRoom) && view.getBoolean("online");
        boolean unassignEnabled = hunter != null && hunter.getBoolean("assigned") && view.getBoolean("online");
        int buttonGap = 4;
        int actionsW = Math.max(120, rightW - 28);
        // Four buttons share the action width with three 4-pixel gaps between them. The last
        // button absorbs the remainder of the integer division.
        int bw = Math.max(44, (actionsW - buttonGap * 3) / 4);
        int lastW = Math.max(44, actionsW - bw * 3 - buttonGap * 3);
        drawButton(graphics, dx, actionY, bw, 20, sameRoom ? "Assigned" : "Assign", mouseX, mouseY, assignEnabled);
        drawButton(graphics, dx + bw + buttonGap, actionY, bw, 20, "Unassign", mouseX, mouseY, unassignEnabled);
        drawButton(graphics, dx + (bw + buttonGap) * 2, actionY, bw, 20, "Auto Assign", mouseX, mouseY, view.getBoolean("online"));
        // Clear Room is enabled only when the computer is online and the selected room has at
        // least one hunter.
        drawButton(graphics, dx + (bw + buttonGap) * 3, actionY, lastW, 20, "Clear Room", mouseX, mouseY, view.getBoolean("online") && selectedRoom.getInt("assigned") > 0);
    }

    private void renderDirectory(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", Tag.TAG_COMPOUND);
        Font font = Minecraft.getInstance().font;
        // The input frame is drawn only while the search box exists and is visible, so the field
        // is never outlined when it is hidden.
        if (searchBox != null && searchBox.visible) {
            drawInputShell(graphics, searchBox.getX(), searchBox.getY(), searchBox.getWidth(), searchBox.getHeight(), searchBox.isFocused());
        }
        drawButton(graphics, directorySearchButtonX(), directorySearchY(), directorySearchButtonWidth(), 18, "Search", mouseX, mouseY, true);
        String countText = HunterSocietyUiText.tr(count(view.getInt("results")) + " guilds found");
        graphics.drawString(font, countText, contentX + contentW - 8 - font.width(countText), centeredTextY(directorySearchY(), 18), 0xFF9AAABD, false);

        int y = contentY + 32;
        // The last column changes with affiliation. Affiliated players see guild status, and
        // everyone else sees their fit score against the guild's requirement.
        boolean affiliated = snapshot.getCompound("player").getBoolean("affiliated");
        renderTableHeader(graphics, y,
                new String[]{"#", "Guild", "Lv", "Hunters", "Need", affiliated ? "Status" : "Fit / Req."},
                new int[]{col(0), col(48), col(390), col(445), col(505), col(585)});
        y += 19;
        int bottom = panelY + panelH - 47;
        int tableBottom = bottom - 18;
        // At least one row slot is kept, and never more slots than there are rows. Each row takes
        // 23 pixels.
        int visible = Math.max(1, Math.min(rows.size(), Math.max(1, (tableBottom - y) / 23)));
        for (int i = 0; i < visible && i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            renderDirectoryRow(graphics, row, i, y + i * 23, mouseX, mouseY);
        }
        String info = HunterSocietyUiText.tr("Page " + view.getInt("page") + " / " + view.getInt("maxPage"));
        graphics.drawString(font, info, contentX + 8, bottom + 6, 0xFF9AAABD, false);
        int gapBtn = 6;
        int actionsW = Math.min(280, contentW - 16);
        int prevW = Math.max(52, Math.min(68, (actionsW - gapBtn * 2) / 3));
        int nextW = prevW;
        int applyW = Math.max(72, actionsW - prevW - nextW - gapBtn * 2);
        int actionsX = contentX + contentW - 8 - actionsW;
        // Pages are numbered from 1. Previous is enabled above page 1, and Next is enabled below
        // maxPage.
        drawButton(graphics, actionsX, bottom, prevW, 20, "Previous", mouseX, mouseY, view.getInt("page") > 1);
        drawButton(graphics, actionsX + prevW + gapBtn, bottom, nextW, 20, "Next", mouseX, mouseY, view.getInt("page") < view.getInt("maxPage"));
        // A stale selection from another page or list kind leaves the action button disabled. This
        // is because the index must fall inside the rows currently shown.
        boolean hasSelection = selectedKind.equals("directory") && selected >= 0 && selected < rows.size();
        String directoryAction = affiliated ? "View selected" : "Apply to selected";
        drawButton(graphics, actionsX + prevW + gapBtn + nextW + gapBtn, bottom, applyW, 20, directoryAction, mouseX, mouseY, hasSelection);
    }

    private void renderDirectoryRow(GuiGraphics graphics, CompoundTag row, int index, int y, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        boolean sel = selectedKind.equals("directory") && selected == index;
        boolean hover = inside(mouseX, mouseY, contentX + 7, y, contentW - 14, 20);
        if (sel) {
            graphics.fill(contentX + 7, y, contentX + contentW - 7, y + 20, 0xC02A5874);
        } else if (hover) {
            graphics.fill(contentX + 7, y, contentX + contentW - 7, y + 20, 0x7A1B2A3C);
        }
        // Zebra striping is drawn only on rows that are neither selected nor hovered. This keeps
        // those highlights from being blended with the stripe.
        if (index % 2 == 0 && !sel && !hover) {
            graphics.fill(contentX + 7, y, contentX + contentW - 7, y + 20, 0x33192332);
        }

        int base = contentX + 12;
        graphics.drawString(font, "#" + row.getInt("rank"), base, y + 6, 0xFF9AAABD, false);
        String directoryGuild = row.getString("name");
        // The country is appended only when it is non-blank, so a guild without one shows no
        // trailing separator.
        if (!row.getString("country").isBlank()) {
            directoryGuild += "  •  " + row.getString("country");
        }
        graphics.drawString(font, fitTextToWidth(directoryGuild, Math.max(20, col(390) - col(48) - 6)), base + col(48), y + 6, 0xFFE9F5FF, false);
        graphics.drawString(font, Integer.toString(row.getInt("level")), base + col(390), y + 6, 0xFF69E39A, false);
        graphics.drawString(font, count(row.getInt("hunters")), base + col(445), y + 6, 0xFFE9F5FF, false);
        graphics.drawString(font, fitTextToWidth(row.getString("need") + " " + row.getInt("urgency") + "%", Math.max(18, col(585) - col(505) - 6)), base + col(505), y + 6, 0xFF57C7FF, false);
        boolean affiliated = snapshot.getCompound("player").getBoolean("affiliated");
        // Affiliated players see acquisition state. Others see score/required, coloured by the
        // "likely" flag.
        String app = affiliated ? row.getBoolean("acquisitionOpen") ? "ACQ OPEN" : "VIEW"
                : row.getInt("score") + " / " + row.getInt("required");
        int appColor = affiliated ? row.getBoolean("acquisitionOpen") ? 0xFFFFD36A : 0xFF9AAABD
                : row.getBoolean("likely") ? 0xFF69E39A : 0xFFFF6B7A;
        graphics.drawString(font, fitTextToWidth(app, Math.max(18, contentW - 24 - col(585))), base + col(585), y + 6, appColor, false);
    }

    private void renderGuildProfile(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 10;
        int y = contentY + 5;
        int w = contentW - 20;
        int bottom = panelY + panelH - 18;
        if (!view.getBoolean("found")) {
            sectionBox(graphics, x, y, w, Math.max(96, bottom - y), "GUILD PROFILE");
            String message = view.getString("message");
            // A blank message falls back to fixed text, so the panel never shows an empty line.
            if (message == null || message.isBlank()) {
                message = "Guild profile unavailable.";
            }
            graphics.drawString(font, fitTextToWidth(message, Math.max(60, w - 28)), x + 14, y + 34, -38022, false);
            drawButton(graphics, x + 14, y + 58, 86, 20, "Back", mouseX, mouseY, true);
            return;
        }
        // Short panels, under 340 px, get a 70 px header without the status line; the check
        // against 80 below relies on these two values.
        int headerH = panelH < 340 ? 70 : 82;
        sectionBox(graphics, x, y, w, headerH, "GUILD PROFILE");
        String name = view.getString("name");
        String meta = "Master " + view.getString("master") + "  \u2022  " + view.getString("country") + "  \u2022  World #" + view.getInt("rank") + "  \u2022  Lv." + view.getInt("level") + "  \u2022  " + count(view.getInt("hunterCount")) + " Hunters";
        graphics.drawString(font, fitTextToWidth("\u00a7f\u00a7l" + name, Math.max(80, w - 130)), x + 14, y + 28, -1444353, false);
        graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 130)), x + 14, y + 44, -11024385, false);
        if (headerH >= 80) {
            String status = view.getString("activity") + "  \u2022  Reputation " + view.getInt("reputation") + "  \u2022  " + count(view.getInt("clears")) + " clears";
            graphics.drawString(font, fitTextToWidth(status, Math.max(80, w - 130)), x + 14, y + 59, -6640963, false);
        }
        drawButton(graphics, x + w - 104, y + headerH - 27, 90, 20, "Back", mouseX, mouseY, true);
        int metricsY = y + headerH + 7;
        int metricGap = 6;
        // Four metric cards share the width with three 6 px gaps, none narrower than 76 px; at w =
        // 400 each card is (400 - 18) / 4 = 95 px.
        int metricW = Math.max(76, (w - metricGap * 3) / 4);
        drawMetricCard(graphics, x, metricsY, metricW, "REPUTATION", Integer.toString(view.getInt("reputation")), hunterScoreColor(view.getInt("reputation")));
        drawMetricCard(graphics, x + metricW + metricGap, metricsY, metricW, "RAID CLEARS", count(view.getLong("successfulRaids")), -1444353);
        drawMetricCard(graphics, x + (metricW + metricGap) * 2, metricsY, metricW, "ACTIVITY", humanizeHunterValue(view.getString("activity")), -11024385);
        // The last card takes the leftover width so the row ends flush with w, with a 60 px floor;
        // at w = 400 that is 400 - 3 * 101 = 97 px.
        int lastMetricW = Math.max(60, w - (metricW + metricGap) * 3);
        drawMetricCard(graphics, x + (metricW + metricGap) * 3, metricsY, lastMetricW, "STRATEGY", humanizeHunterValue(view.getString("strategy")), -11414);
        ListTag profileTeams = view.getList("teams", 10);
        ListTag profileOperations = view.getList("operations", 10);
        // The context line names the team with the highest power.
        CompoundTag strongestTeam = null;
        for (int i = 0; i < profileTeams.size(); i++) {
            CompoundTag candidate = profileTeams.getCompound(i);
            if (strongestTeam == null || candidate.getLong("power") > strongestTeam.getLong("power")) {
                strongestTeam = candidate;
            }
        }
        String teamBrief = strongestTeam == null ? "No registered teams"
                : strongestTeam.getString("name") + " \u2022 " + strongestTeam.getInt("fit") + "/" + strongestTeam.getInt("members") + " FIT \u2022 " + compact(strongestTeam.getLong("power")) + " power";
        String recentBrief = "No recent operations";
        if (!profileOperations.isEmpty()) {
            // Only the first entry of operations is shown as the most recent one.
            CompoundTag op = profileOperations.getCompound(0);
            recentBrief = humanizeHunterValue(op.getString("type")) + " " + op.getString("rankLabel") + " \u2022 " + humanizeHunterValue(op.getString("outcome"));
        }
        int contextY = metricsY + 36;
        String contextLine = "Top team: " + teamBrief + "   \u2022   Finance: " + humanizeHunterValue(view.getString("financialHealth")) + " (\u2248" + money(view.getLong("treasury")) + ")   \u2022   Recent: " + recentBrief;
        graphics.drawString(font, fitTextToWidth(contextLine, Math.max(80, w - 16)), x + 8, contextY + 3, -6640963, false);
        int contextH = 16;
        // Compound type 10 is checked, so a missing or non-compound entry becomes an empty tag and
        // every flag read from it is false, hiding the panel.
        CompoundTag acquisition = view.contains("acquisition", 10) ? view.getCompound("acquisition") : new CompoundTag();
        boolean showAcquisition = acquisition.getBoolean("opportunity") || acquisition.getBoolean("negotiating");
        // The 59 px panel plus a 5 px gap; this height is added into rosterY below.
        int acquisitionH = showAcquisition ? 64 : 0;
        if (showAcquisition) {
            int ay = metricsY + 36 + contextH;
            graphics.fill(x, ay, x + w, ay + 59, -1189862864);
            graphics.fill(x, ay, x + 3, ay + 59, -11414);
            graphics.drawString(font, HunterSocietyUiText.tr("STRATEGIC ACQUISITION"), x + 12, ay + 7, -11414, false);
            String acqStatus;
            if (acquisition.getBoolean("negotiating")) {
                String status = acquisition.getString("status");
                if ("COUNTERED".equals(status)) {
                    acqStatus = "Counter " + money(acquisition.getLong("counterOffer")) + "  \u2022  Round " + acquisition.getInt("rounds") + "/4";
                } else {
                    acqStatus = "Your offer " + money(acquisition.getLong("playerOffer")) + "  \u2022  " + humanizeHunterValue(status);
                }
            } else {
                acqStatus = "Association window  \u2022  Est. value " + money(acquisition.getLong("valuation")) + "  \u2022  " + day(acquisition.getLong("daysRemaining")) + " days left";
            }
            // Three buttons during a countered negotiation need more right-hand room, so the
            // status text is clipped more tightly there.
            int actionArea = acquisition.getBoolean("negotiating") ? 250 : 140;
            graphics.drawString(font, fitTextToWidth(acqStatus, Math.max(70, w - actionArea - 28)), x + 12, ay + 22, -6640963, false);
            int bx = x + w - 132;
            if (acquisition.getBoolean("negotiating")) {
                String status = acquisition.getString("status");
                if ("COUNTERED".equals(status)) {
                    int bw = 68;
                    drawButton(graphics, x + w - 226, ay + 9, bw, 20, "Accept", mouseX, mouseY, computerAccess());
                    drawButton(graphics, x + w - 152, ay + 9, bw, 20, "Counter", mouseX, mouseY, computerAccess());
                    drawButton(graphics, x + w - 78, ay + 9, 68, 20, "Withdraw", mouseX, mouseY, computerAccess());
                } else {
                    drawButton(graphics, bx, ay + 9, 122, 20, "Withdraw Talks", mouseX, mouseY, computerAccess());
                }
            } else if (acquisition.getBoolean("eligible")) {
                drawButton(graphics, bx, ay + 9, 122, 20, computerAccess() ? "Propose Acquisition" : "HQ Computer", mouseX, mouseY, computerAccess());
            } else {
                String reason = acquisition.getString("reason");
                graphics.drawString(font, fitTextToWidth(reason, 126), x + w - 136, ay + 15, -38022, false);
            }
            String currentPlan = acquisition.getString("formerMasterPlan");
            // A missing or blank plan is treated as AUTO, so the Auto button is marked as chosen.
            if (currentPlan == null || currentPlan.isBlank()) {
                currentPlan = "AUTO";
            }
            graphics.drawString(font, HunterSocietyUiText.tr("Former Guild Master"), x + 12, ay + 43, -6640963, false);
            String[] planKeys = { "AUTO", "STAY", "STAFF", "LEAVE" };
            String[] planLabels = { "Auto", "Stay", "Staff", "Leave" };
            int planX = x + 132;
            int planGap = 4;
            // Four plan buttons fill the width left after the 132 px label column, each held
            // between 42 and 62 px.
            int planW = Math.max(42, Math.min(62, (w - 144 - planGap * 3) / 4));
            for (int i = 0; i < planKeys.length; i++) {
                // The chosen plan is marked with a leading bullet; the keys and labels arrays must
                // stay the same length and in the same order.
                String label = currentPlan.equals(planKeys[i]) ? "\u2022 " + planLabels[i] : planLabels[i];
                drawButton(graphics, planX + i * (planW + planGap), ay + 37, planW, 18, label, mouseX, mouseY, computerAccess());
            }
        }
        // The roster starts below the metrics row (36 px), the context line and the acquisition
        // panel, whose height is 0 when hidden, so the roster takes that space back.
        int rosterY = metricsY + 36 + contextH + acquisitionH;
        int footerH = 33;
        // At least 70 px of roster is kept even when the header and acquisition panel push it past
        // bottom, so the box may overflow the footer on short panels.
        int rosterH = Math.max(70, bottom - rosterY - footerH - 4);
        sectionBox(graphics, x, rosterY, w, rosterH, "GUILD ROSTER  \u2022  " + count(view.getInt("hunterCount")) + " HUNTERS");
        int tableY = rosterY + 26;
        renderTableHeader(graphics, tableY, new String[] { "Hunter", "Rank", "Class", "Health", "Power", "Rep.", "Transfer" }, new int[] { col(0), col(225), col(280), col(365), col(445), col(515), col(555) });
        int rowsY = tableY + 18;
        ListTag hunters = view.getList("hunters", 10);
        int rowH = 21;
        // Rows that fit between the header and the box bottom, at 21 px each, held between 1 and
        // 14; with an 80 px gap, 80 / 21 gives 3 rows.
        int visible = Math.max(1, Math.min(14, (rosterY + rosterH - 7 - rowsY) / rowH));
        int maxScroll = Math.max(0, hunters.size() - visible);
        // scroll is shared with other lists, so it is clamped to this roster first; with 20
        // hunters and 8 visible rows, maxScroll is 12 and a larger value left over from another
        // page drops to 12.
        scroll = clamp(scroll, 0, maxScroll);
        // The loop stops at the list end, so a short list draws fewer than visible rows.
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int index = scroll + i;
            CompoundTag row = hunters.getCompound(index);
            int ry = rowsY + i * rowH;
            // A row is highlighted only when the selection was made on this roster, since selected
            // is an index shared with other pages and means nothing without selectedKind
            // "guild_roster".
            boolean selectedRow = selectedKind.equals("guild_roster") && selected == index;
            boolean hover = inside(mouseX, mouseY, x + 7, ry, w - 14, rowH - 2);
            if (selectedRow) {
                graphics.fill(x + 7, ry, x + w - 7, ry + rowH - 2, -1070966668);
            } else if (hover) {
                graphics.fill(x + 7, ry, x + w - 7, ry + rowH - 2, 2048600636);
            } else if (index % 2 == 0) {
                graphics.fill(x + 7, ry, x + w - 7, ry + rowH - 2, 857285426);
            }
            int base = x + 12;
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(24, col(225) - 6)), base, ry + 5, -1444353, false);
            graphics.drawString(font, row.getString("rank"), base + col(225), ry + 5, rankColor(row.getString("rank")), false);
            graphics.drawString(font, fitTextToWidth(row.getString("class"), Math.max(18, col(365) - col(280) - 6)), base + col(280), ry + 5, -6640963, false);
            graphics.drawString(font, fitTextToWidth(healthText(row), Math.max(24, col(445) - col(365) - 6)), base + col(365), ry + 5, healthColor(row), false);
            graphics.drawString(font, compact(row.getLong("power")), base + col(445), ry + 5, -1444353, false);
            graphics.drawString(font, Integer.toString(row.getInt("professionalRep")), base + col(515), ry + 5, hunterScoreColor(row.getInt("professionalRep")), false);
            String transfer;
            int transferColor;
            // In the player's own guild every row reads YOUR GUILD, ahead of any negotiation or
            // scouting state.
            if (view.getBoolean("ownGuild")) {
                transfer = "YOUR GUILD";
                transferColor = -6640963;
            } else if (!row.getString("negotiationId").isBlank()) {
                transfer = "NEGOTIATING";
                transferColor = -11414;
            } else if (row.getBoolean("scouted")) {
                // Interest is shown only for scouted hunters; the colour tells transferable
                // hunters apart from those that are not.
                transfer = row.getString("availability") + " " + row.getInt("interest") + "%";
                transferColor = row.getBoolean("transferable") ? -9837670 : -38022;
            } else {
                transfer = row.getString("availability");
                transferColor = -6640963;
            }
            graphics.drawString(font, fitTextToWidth(transfer, Math.max(18, contentW - 30 - col(555))), base + col(555), ry + 5, transferColor, false);
        }
        drawListScrollbar(graphics, x + w - 9, rowsY, Math.max(10, rosterY + rosterH - rowsY - 8), hunters.size(), visible, scroll);
        int footerY = bottom - 25;
        graphics.fill(x, footerY - 4, x + w, footerY - 3, -14073507);
        // Guarding selected against hunters.size() matters because the selection can outlive a
        // roster refresh; a stale index past the end of the new list would otherwise be read.
        if (selectedKind.equals("guild_roster") && selected >= 0 && selected < hunters.size()) {
            CompoundTag row = hunters.getCompound(selected);
            String summary = row.getString("name") + "  \u2022  " + row.getString("rank") + "-Rank " + row.getString("class") + "  \u2022  " + healthText(row) + "  \u2022  Value " + money(row.getLong("value"));
            if (row.getBoolean("scouted")) {
                summary = summary + "  \u2022  Interest " + row.getInt("interest") + "%";
            }
            int actionsW = Math.min(250, Math.max(170, w / 3));
            graphics.drawString(font, fitTextToWidth(summary, Math.max(60, w - actionsW - 28)), x + 8, footerY + 5, -6640963, false);
            int gapBtn = 6;
            int dossierW = 94;
            int actionW = Math.max(92, actionsW - dossierW - gapBtn);
            int actionX = x + w - actionsW;
            drawButton(graphics, actionX, footerY, dossierW, 20, "Open Dossier", mouseX, mouseY, hubMode().equals("GUILD_MASTER"));
            String negotiationId = row.getString("negotiationId");
            boolean existing = !negotiationId.isBlank();
            // With no negotiation and no computer access the button names the HQ Computer, and the
            // rule on the next line leaves it disabled.
            String label = existing ? "Open Negotiation" : computerAccess() ? "Start Transfer" : "HQ Computer";
            // Transfers are offered only in guild-master mode and never for the player's own
            // guild; an existing negotiation can always be reopened, while a new one also needs
            // computer access and a transferable hunter.
            boolean enabled = hubMode().equals("GUILD_MASTER") && !view.getBoolean("ownGuild") && (existing || computerAccess() && row.getBoolean("transferable"));
            drawButton(graphics, actionX + dossierW + gapBtn, footerY, actionW, 20, label, mouseX, mouseY, enabled);
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("Select a Hunter \u2022 Double-click to open the Hunter Dossier."), x + 8, footerY + 5, -6640963, false);
        }
    }

    private void renderRanking(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int modeY = contentY + 8;
        drawButton(graphics, contentX + 8, modeY, 86, 20, rankingMode.equals("hunters") ? "\u2022 Hunters" : "Hunters", mouseX, mouseY, true);
        drawButton(graphics, contentX + 100, modeY, 86, 20, rankingMode.equals("guilds") ? "\u2022 Guilds" : "Guilds", mouseX, mouseY, true);
        // The summary follows the chosen mode; any value other than "guilds" draws the hunter
        // table, as the branch below does.
        String summary = rankingMode.equals("hunters") ? count(view.getInt("totalHunters")) + " ranked Hunters" : count(view.getInt("totalGuilds")) + " ranked guilds";
        int right = contentX + contentW - 12;
        String clippedSummary = fitTextToWidth(summary, Math.max(40, contentW - 212));
        // The clipped summary is right-aligned by measuring its drawn width, so it ends 12 px from
        // the content edge.
        graphics.drawString(font, clippedSummary, right - font.width(clippedSummary), centeredTextY(modeY, 20), -6640963, false);
        if (rankingMode.equals("guilds")) {
            renderGuildRankingTable(graphics, view);
        } else {
            renderHunterRankingTable(graphics, view);
        }
    }

    private void renderHunterRankingTable(GuiGraphics graphics, CompoundTag view) {
        Font font = Minecraft.getInstance().font;
        ListTag rows = view.getList("hunterRows", 10);
        int y = contentY + 40;
        renderTableHeader(graphics, y, new String[] { "#", "Hunter", "Rank", "Class", "Status", "Affiliation", "Power" }, new int[] { col(0), col(50), col(235), col(285), col(370), col(430), col(590) });
        y += 20;
        // The footer that shows the player's own rank takes the bottom 67 px when present, so
        // fewer rows fit; this must match the footer drawn at panelH - 48 below.
        int footerTop = view.getBoolean("ownHunterOutside") ? panelY + panelH - 67 : panelY + panelH - 31;
        int visible = Math.max(1, Math.min(16, (footerTop - y) / 21));
        int maxScroll = Math.max(0, rows.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(scroll + i);
            int rowY = y + i * 21;
            boolean own = row.getBoolean("player");
            boolean nation = row.getBoolean("nation");
            boolean canonical = row.getBoolean("canonical");
            if (own) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, -1523881082);
            } else if (nation) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, 1429942549);
            } else if ((scroll + i) % 2 == 0) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, 857285426);
            }
            int base = contentX + 12;
            int worldRank = row.getInt("rank");
            // Ranks 1 to 3 get their own colours; every other rank, including 0 when the key is
            // missing, gets the default grey.
            int worldColor = worldRank == 1 ? -11414 : worldRank == 2 ? -3814188 : worldRank == 3 ? -1729677 : -6640963;
            graphics.drawString(font, "#" + worldRank, base, rowY + 5, worldColor, false);
            // Name colour priority is own hunter, then nation, then canonical, then default, in
            // the same order as the row backgrounds above.
            int nameColor = own ? -11024385 : nation ? -11414 : canonical ? -2627341 : -1444353;
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(20, col(235) - col(50) - 6)), base + col(50), rowY + 5, nameColor, false);
            graphics.drawString(font, row.getString("hunterRank"), base + col(235), rowY + 5, rankColor(row.getString("hunterRank")), false);
            graphics.drawString(font, fitTextToWidth(row.getString("class"), Math.max(18, col(370) - col(285) - 6)), base + col(285), rowY + 5, hunterClassColor(row.getString("class")), false);
            graphics.drawString(font, nation ? "NATION" : "", base + col(370), rowY + 5, nation ? -11414 : -6640963, false);
            graphics.drawString(font, fitTextToWidth(row.getString("affiliation"), Math.max(20, col(590) - col(430) - 6)), base + col(430), rowY + 5, -6640963, false);
            graphics.drawString(font, fitTextToWidth(compact(row.getLong("power")), Math.max(18, contentW - 24 - col(590))), base + col(590), rowY + 5, -1444353, false);
        }
        // The scrollbar track height is sized to the rows drawn, 21 px each less a 3 px gap, never
        // under 12 px.
        drawListScrollbar(graphics, contentX + contentW - 9, y, Math.max(12, visible * 21 - 3), rows.size(), visible, scroll);
        if (view.getBoolean("ownHunterOutside")) {
            int footer = panelY + panelH - 48;
            graphics.fill(contentX + 8, footer - 10, contentX + contentW - 8, footer - 9, -14073507);
            graphics.fill(contentX + 8, footer - 5, contentX + contentW - 8, footer + 18, -1978392015);
            graphics.drawString(font, HunterSocietyUiText.tr("YOUR HUNTER RANK"), contentX + 14, footer + 3, -6640963, false);
            String own = "#" + view.getInt("ownHunterRank") + "  " + view.getString("ownHunterName")
                    + "  \u2022  " + view.getString("ownHunterAwakeningRank")
                    + (view.getString("ownHunterClass").isBlank() ? "" : " " + view.getString("ownHunterClass"))
                    + (view.getBoolean("ownHunterNation") ? "  \u2022  NATION" : "");
            graphics.drawString(font, fitTextToWidth(own, Math.max(40, contentW - 144)), contentX + 132, footer + 3, -11024385, false);
        }
    }

    private void renderGuildRankingTable(GuiGraphics graphics, CompoundTag view) {
        Font font = Minecraft.getInstance().font;
        // Keys are read with fallbacks ("guildRows" or "rows", and the "ownGuild*" or "own*" names
        // on later lines), so the table renders from a view under either set of names.
        ListTag rows = view.contains("guildRows") ? view.getList("guildRows", 10) : view.getList("rows", 10);
        int y = contentY + 40;
        renderTableHeader(graphics, y, new String[] { "#", "Guild", "Level", "Clears", "Hunters" }, new int[] { col(0), col(52), col(430), col(505), col(585) });
        y += 20;
        // When the player's guild is outside the visible rows, a footer is drawn and the list
        // bottom moves up from 31 to 67 px above the panel edge to leave room for it.
        boolean ownOutside = view.contains("ownGuildOutside") ? view.getBoolean("ownGuildOutside") : view.getBoolean("ownOutside");
        int footerTop = ownOutside ? panelY + panelH - 67 : panelY + panelH - 31;
        int visible = Math.max(1, Math.min(16, (footerTop - y) / 21));
        int maxScroll = Math.max(0, rows.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(scroll + i);
            int rowY = y + i * 21;
            boolean own = row.getBoolean("own");
            if (own) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, -1523881082);
            } else if ((scroll + i) % 2 == 0) {
                graphics.fill(contentX + 7, rowY, contentX + contentW - 12, rowY + 18, 857285426);
            }
            int base = contentX + 12;
            int guildRank = row.getInt("rank");
            int color = guildRank == 1 ? -11414 : guildRank == 2 ? -3814188 : guildRank == 3 ? -1729677 : -6640963;
            graphics.drawString(font, "#" + guildRank, base, rowY + 5, color, false);
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(20, col(430) - col(52) - 6)), base + col(52), rowY + 5, own ? -11024385 : -1444353, false);
            graphics.drawString(font, "Lv." + row.getInt("level"), base + col(430), rowY + 5, -9837670, false);
            graphics.drawString(font, count(row.getInt("clears")), base + col(505), rowY + 5, -1444353, false);
            graphics.drawString(font, count(row.getInt("hunters")), base + col(585), rowY + 5, -1444353, false);
        }
        drawListScrollbar(graphics, contentX + contentW - 9, y, Math.max(12, visible * 21 - 3), rows.size(), visible, scroll);
        if (ownOutside) {
            int footer = panelY + panelH - 48;
            graphics.fill(contentX + 8, footer - 10, contentX + contentW - 8, footer - 9, -14073507);
            graphics.fill(contentX + 8, footer - 5, contentX + contentW - 8, footer + 18, -1978392015);
            graphics.drawString(font, HunterSocietyUiText.tr("YOUR GUILD"), contentX + 14, footer + 3, -6640963, false);
            int ownRank = view.contains("ownGuildRank") ? view.getInt("ownGuildRank") : view.getInt("ownRank");
            String ownName = view.contains("ownGuildName") ? view.getString("ownGuildName") : view.getString("ownName");
            graphics.drawString(font, fitTextToWidth("#" + ownRank + "  " + ownName, Math.max(40, contentW - 128)), contentX + 116, footer + 3, -11024385, false);
        }
    }

    private void renderContacts(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", 10);
        Font font = Minecraft.getInstance().font;
        int x = contentX + 8;
        int y = contentY + 8;
        int w = contentW - 16;
        int bottom = panelY + panelH - 18;

        graphics.drawString(font, HunterSocietyUiText.tr("§f§lCANON CONTACTS"), x, y, 0xFFE9F5FF, false);
        graphics.drawString(font,
                fitTextToWidth(HunterSocietyUiText.tr(view.getString("policy")), Math.max(80, w - 8)),
                x, y + 15, 0xFF9AAABD, false);
        int bodyY = y + 36;
        int bodyH = Math.max(80, bottom - bodyY);

        if (rows.isEmpty()) {
            sectionBox(graphics, x, bodyY, w, bodyH, "CONTACT NETWORK");
            drawWrappedCentered(graphics,
                    HunterSocietyUiText.tr("You have not met any canon Hunter yet. Seeing a name in the world ranking does not create a contact. Meet them during a real operation or event."),
                    x + 20, bodyY + 58, Math.max(80, w - 40), 0xFF9AAABD, 5, 13);
            return;
        }

        int gap = 10;
        // The contact list takes about 36% of the width, kept between 210 and 290px. For example,
        // w 700 gives round(252) = 252.
        int leftW = clamp((int) Math.round(w * 0.36), 210, 290);
        int rightX = x + leftW + gap;
        // The dossier keeps at least 180px even if this pushes it past the available width on
        // narrow screens.
        int rightW = Math.max(180, w - leftW - gap);
        sectionBox(graphics, x, bodyY, leftW, bodyH, "CONTACTS");
        sectionBox(graphics, rightX, bodyY, rightW, bodyH, "RELATIONSHIP DOSSIER");
        int listY = bodyY + 27;
        int rowH = 35;
        // Rows that fully fit below the 34px header strip, at least one. For example, bodyH 200
        // gives (200 - 34) / 35 = 4 rows.
        int visible = Math.max(1, (bodyH - 34) / rowH);
        // Keeps the first visible row in range when the list shrinks. For example, 10 rows with 4
        // visible gives a scroll range of 0–6; with fewer rows than fit, scroll is forced to 0.
        scroll = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        // Resets the selection when it belonged to another list kind or points past the current
        // rows. It falls back to the first visible row, so a stale index from another view is
        // never used here.
        if (!"contact".equals(selectedKind) || selected < 0 || selected >= rows.size()) {
            selected = scroll;
            selectedKind = "contact";
        }

        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            int index = scroll + i;
            CompoundTag row = rows.getCompound(index);
            int ry = listY + i * rowH;
            boolean sel = selected == index && "contact".equals(selectedKind);
            if (sel) {
                graphics.fill(x + 7, ry, x + leftW - 8, ry + rowH - 3, 0x6A214B68);
            } else if ((index & 1) == 0) {
                graphics.fill(x + 7, ry, x + leftW - 8, ry + rowH - 3, 0x2A162434);
            }
            int relationColor = relationColor(row.getString("relationKey"));
            graphics.fill(x + 7, ry, x + 10, ry + rowH - 3, relationColor);
            graphics.drawString(font,
                    fitTextToWidth(row.getString("name"), Math.max(60, leftW - 50)),
                    x + 16, ry + 6, 0xFFE9F5FF, false);
            String meta = row.getString("rank") + "-Rank " + row.getString("class") + "  •  "
                    + HunterSocietyUiText.tr(row.getString("relation"));
            graphics.drawString(font,
                    fitTextToWidth(meta, Math.max(60, leftW - 50)),
                    x + 16, ry + 19, relationColor, false);
        }
        drawListScrollbar(graphics, x + leftW - 7, listY, Math.max(14, visible * rowH - 4), rows.size(), visible, scroll);

        // The selection reset above can still leave this out of range only if rows were empty,
        // which returned earlier. This guard keeps getCompound from reading a missing index.
        if (selected < 0 || selected >= rows.size()) return;
        CompoundTag row = rows.getCompound(selected);
        int px = rightX + 13;
        int py = bodyY + 30;
        int innerW = Math.max(80, rightW - 26);
        int relationColor = relationColor(row.getString("relationKey"));
        graphics.drawString(font, fitTextToWidth("§f§l" + row.getString("name"), Math.max(80, innerW - 120)), px, py, 0xFFE9F5FF, false);
        String relationLabel = HunterSocietyUiText.tr(row.getString("relation")).toUpperCase(Locale.ROOT);
        graphics.drawString(font, relationLabel, px + innerW - font.width(relationLabel), py, relationColor, false);
        py += 17;
        String identity = row.getString("rank") + "-Rank " + row.getString("class");
        if (!row.getString("country").isBlank()) identity += "  •  " + row.getString("country");
        graphics.drawString(font, fitTextToWidth(identity, innerW), px, py, 0xFFFFD36A, false);
        py += 14;
        if (!row.getString("guild").isBlank()) {
            graphics.drawString(font, fitTextToWidth(row.getString("guild"), innerW), px, py, 0xFF9AAABD, false);
            py += 14;
        }
        graphics.fill(px, py + 1, px + innerW, py + 2, 0xFF29415D);
        py += 12;
        drawKVAt(graphics, px, py, innerW, "Presence rarity", row.getString("rarity")); py += 18;
        drawKVAt(graphics, px, py, innerW, "Field encounters", Integer.toString(row.getInt("encounters"))); py += 18;
        drawKVAt(graphics, px, py, innerW, "Shared operations", Integer.toString(row.getInt("sharedOperations"))); py += 20;
        graphics.drawString(font, HunterSocietyUiText.tr("WHAT MATTERS TO THEM"), px, py, 0xFF57C7FF, false); py += 13;
        drawWrappedText(graphics, HunterSocietyUiText.tr(row.getString("focus")), px, py, innerW, 0xFFE9F5FF, 3, 11);
        py += 38;
        graphics.drawString(font, HunterSocietyUiText.tr("NEXT STEP"), px, py, 0xFF57C7FF, false); py += 13;
        drawWrappedText(graphics, HunterSocietyUiText.tr(row.getString("nextStep")), px, py, innerW, 0xFF9AAABD, 3, 11);
        py += 39;
        int historyBottom = bodyY + bodyH - 8;
        // The history block is drawn only when at least 22px remain above the dossier's bottom
        // margin.
        if (py + 22 < historyBottom) {
            graphics.drawString(font, HunterSocietyUiText.tr("RELATIONSHIP HISTORY"), px, py, 0xFF57C7FF, false);
            py += 14;
            ListTag history = row.getList("history", 10);
            // Shows at most 4 entries, and never fewer than 1, even if space is tight. The loop
            // condition still stops drawing at the bottom edge.
            int maxHistory = Math.max(1, Math.min(4, (historyBottom - py) / 14));
            // Takes the newest entries from the end of the list and prints them oldest-first. For
            // example, 7 entries with room for 4 shows indices 3–6.
            int start = Math.max(0, history.size() - maxHistory);
            for (int i = start; i < history.size() && py + 10 <= historyBottom; i++, py += 14) {
                CompoundTag h = history.getCompound(i);
                String line = "• " + HunterSocietyUiText.tr("Day") + " " + h.getLong("cycle") + " — " + HunterSocietyUiText.tr(h.getString("text"));
                graphics.drawString(font, fitTextToWidth(line, innerW), px, py, 0xFF9AAABD, false);
            }
        }
    }

    private int relationColor(String relationKey) {
        if (relationKey == null) return 0xFF9AAABD;
        // Matching ignores case. Unknown or blank keys fall through to the same grey used for
        // null.
        return switch (relationKey.toUpperCase(Locale.ROOT)) {
            case "ALLY" -> 0xFF69E39A;
            case "TRUSTED" -> 0xFFFFD36A;
            case "RESPECTED" -> 0xFF57C7FF;
            case "ACQUAINTANCE" -> 0xFF4DDCE8;
            default -> 0xFF9AAABD;
        };
    }

    private void renderHunterProfile(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 10;
        int y = contentY + 6;
        int w = contentW - 20;
        int bottom = panelY + panelH - 18;
        if (!view.getBoolean("found")) {
            sectionBox(graphics, x, y, w, Math.max(96, bottom - y), "HUNTER DOSSIER");
            String message = view.getString("message");
            // A missing or blank server message is replaced with a generic unavailable notice.
            if (message == null || message.isBlank()) message = "Hunter dossier unavailable.";
            graphics.drawString(font, fitTextToWidth(message, Math.max(60, w - 28)), x + 14, y + 34, 0xFFFF6B7A, false);
            drawButton(graphics, x + 14, y + 58, 86, 20, "Back", mouseX, mouseY, true);
            return;
        }

        // Short panels (under 340px) get a 66px header, which drops the third state line below
        // because that line needs headerH ≥ 72.
        int headerH = panelH < 340 ? 66 : 76;
        sectionBox(graphics, x, y, w, headerH, "HUNTER DOSSIER");
        String hunterName = view.getString("name");
        String meta = view.getString("rank") + "-Rank  •  " + view.getString("class") + "  •  "
                + view.getString("affiliation");
        String state = view.getString("country") + "  •  " + healthText(view)
                + "  •  " + view.getString("healthSeverity") + "  •  " + view.getString("operationalState")
                + (view.getBoolean("nationalLevel") ? "  •  NATIONAL LEVEL" : "");
        // Portrait size follows header height within 30–38px. A 66px header gives 32, and a 76px
        // header gives min(38, 42) = 38.
        int portraitSize = Math.min(38, Math.max(30, headerH - 34));
        int portraitX = x + 14;
        int portraitY = y + 27;
        // Any runtime failure while resolving or drawing the skin falls back to a plain filled
        // square, so the dossier still renders.
        try {
            ResourceLocation skinTexture = HunterAppearanceResolver.textureLocation(view.getString("skin"));
            PlayerFaceRenderer.draw(graphics, skinTexture, portraitX, portraitY, portraitSize, true, false);
            graphics.renderOutline(portraitX - 1, portraitY - 1, portraitSize + 2, portraitSize + 2, 0xFF2C6E91);
        } catch (RuntimeException ignored) {
            graphics.fill(portraitX, portraitY, portraitX + portraitSize, portraitY + portraitSize, 0xAA172536);
        }
        int headerTextX = portraitX + portraitSize + 10;
        // Header text must end before the badge column, which starts 240px from the panel's right
        // edge. It keeps at least 80px even if that overlaps.
        int headerTextMax = Math.max(80, badgeRightSafeWidth(x, w, headerTextX));
        graphics.drawString(font, fitTextToWidth("§f§l" + hunterName, headerTextMax), headerTextX, y + 28, 0xFFE9F5FF, false);
        graphics.drawString(font,
                fitTextToWidth(meta, headerTextMax),
                headerTextX, y + 43, 0xFF57C7FF, false);
        if (headerH >= 72) {
            graphics.drawString(font,
                    fitTextToWidth(state, headerTextMax),
                    headerTextX, y + 57, "DEAD".equals(view.getString("healthState"))
                            ? 0xFFFF6B7A : healthColor(view), false);
        }
        // Rank and power text is right-aligned to this edge, which sits left of the Back button at
        // x + w - 104.
        int badgeRight = x + w - 118;
        int worldRank = view.getInt("worldRank");
        // A non-positive world rank means the hunter is unranked.
        String rankText = HunterSocietyUiText.tr(worldRank > 0 ? "World #" + worldRank : "Unranked");
        graphics.drawString(font, rankText, badgeRight - font.width(rankText), y + 30, 0xFFFFD36A, false);
        String powerText = HunterSocietyUiText.tr("Power " + compact(view.getLong("power")));
        graphics.drawString(font, powerText, badgeRight - font.width(powerText), y + 44, 0xFFE9F5FF, false);
        drawButton(graphics, x + w - 104, y + headerH - 27, 90, 20, "Back", mouseX, mouseY, true);
        if (view.getBoolean("externalGuildHunter")) {
            // An open negotiation takes priority. Its button stays enabled even without computer
            // access or transferability.
            boolean existingNegotiation = !view.getString("openNegotiationId").isBlank();
            String transferLabel = existingNegotiation ? "Negotiation"
                    : computerAccess() ? "Start Transfer" : "HQ Computer";
            // Starting a new transfer needs both computer access and a transferable hunter.
            // Otherwise the button is drawn disabled.
            boolean transferEnabled = existingNegotiation
                    || (computerAccess() && view.getBoolean("transferable"));
            drawButton(graphics, x + w - 220, y + headerH - 27, 110, 20,
                    transferLabel, mouseX, mouseY, transferEnabled);
        }

        int bodyY = y + headerH + 8;
        int bodyH = Math.max(1, bottom - bodyY);
        // Bodies under 190px switch to a four-line summary instead of the two-column layout.
        if (bodyH < 190) {
            sectionBox(graphics, x, bodyY, w, bodyH, "DOSSIER SUMMARY");
            int cy = bodyY + 29;
            int inner = Math.max(60, w - 28);
            graphics.drawString(font, fitTextToWidth("Traits: " + view.getString("traits"), inner), x + 14, cy,
                    traitColor(view.getInt("morality")), false);
            cy += 17;
            graphics.drawString(font, fitTextToWidth(
                    "Public " + view.getInt("publicReputation")
                            + " • Professional " + view.getInt("professionalReputation")
                            + " • Reliability " + view.getInt("reliability"), inner), x + 14, cy, 0xFFE9F5FF, false);
            cy += 17;
            graphics.drawString(font, fitTextToWidth(
                    "Lv." + view.getInt("level") + " • Power " + compact(view.getLong("power"))
                            + " • Potential " + view.getInt("potential") + "% • "
                            + count(view.getLong("wins")) + "W/" + count(view.getLong("losses")) + "L", inner),
                    x + 14, cy, 0xFFE9F5FF, false);
            cy += 17;
            // The fourth summary line is skipped if it would cross the box bottom.
            if (cy + 14 < bodyY + bodyH) graphics.drawString(font, fitTextToWidth(
                    "Team " + view.getString("team") + " • Value " + money(view.getLong("marketValue"))
                            + " • " + humanizeHunterValue(view.getString("lastOutcome")), inner), x + 14, cy, 0xFF9AAABD, false);
            return;
        }
        int gap = 8;
        // Columns split the width evenly. The left column keeps at least 170px and the right at
        // least 150, so narrow panels may overflow.
        int leftW = Math.max(170, (w - gap) / 2);
        int rightX = x + leftW + gap;
        int rightW = Math.max(150, w - leftW - gap);
        sectionBox(graphics, x, bodyY, leftW, bodyH, "COMBAT & CAREER");

        int lx = x + 14, ly = bodyY + 30;
        int leftInner = leftW - 28;
        int colGap = 10;
        // Two KV columns inside the left box, each at least 64px.
        int half = Math.max(64, (leftInner - colGap) / 2);
        int rx = lx + half + colGap;
        int rh = Math.max(56, leftInner - half - colGap);
        drawKVAt(graphics, lx, ly, half, "Level", Integer.toString(view.getInt("level")));
        drawKVAt(graphics, rx, ly, rh, "Potential", view.getInt("potential") + "%"); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Power", compact(view.getLong("power")));
        drawKVAt(graphics, rx, ly, rh, "Awakening", compact(view.getLong("awakeningPower"))); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Health", healthText(view));
        String healthDetail = HunterSocietyUiText.tr(view.getString("healthSeverity")) + " / "
                + HunterSocietyUiText.tr(view.getString("recovery"));
        drawKVAt(graphics, rx, ly, rh, HunterSocietyUiText.tr("Severity / Recovery"), healthDetail); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Raids", count(view.getLong("raids")));
        drawKVAt(graphics, rx, ly, rh, "Record", count(view.getLong("wins")) + "W / " + count(view.getLong("losses")) + "L"); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Training", count(view.getLong("training")));
        drawKVAt(graphics, rx, ly, rh, "Injuries", count(view.getInt("injuries"))); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Team", view.getString("team"));
        drawKVAt(graphics, rx, ly, rh, "Last Gate", hunterGateRank(view.getInt("lastGateRank"))); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Daily Salary", money(view.getLong("salary")));
        drawKVAt(graphics, rx, ly, rh, "Market Value", money(view.getLong("marketValue"))); ly += 17;
        drawKVAt(graphics, lx, ly, half, "Former Guild", view.getString("formerGuild"));
        drawKVAt(graphics, rx, ly, rh, "Registered", "Day " + day(view.getLong("createdCycle"))); ly += 17;
        // Each optional row below is added only if 14px of text still fits above the box bottom.
        // Rows drop from the end first as the panel shrinks.
        if (ly + 14 < bodyY + bodyH) {
            drawKVAt(graphics, lx, ly, half, "Contracts", count(view.getLong("publicContractSuccesses")) + "/" + count(view.getLong("publicContracts")));
            drawKVAt(graphics, rx, ly, rh, "Salary Mood", view.getInt("salarySatisfaction") + "%"); ly += 17;
        }
        if (ly + 14 < bodyY + bodyH) {
            String injuryType = view.getString("injuryType");
            drawKVAt(graphics, lx, ly, half, "Injury", injuryType == null || injuryType.isBlank() ? "None" : injuryType);
            // The risk is a fraction shown as a rounded percent, so 0.125 becomes 13%. Zero or
            // negative values read "None".
            String risk = view.getDouble("injuryMortalityRisk") <= 0.0 ? "None"
                    : Math.round(view.getDouble("injuryMortalityRisk") * 100.0) + "%";
            drawKVAt(graphics, rx, ly, rh, "Mortality risk", risk);
            ly += 17;
        }
        if (ly + 14 < bodyY + bodyH) {
            drawKVAt(graphics, lx, ly, half, "Mining", count(view.getLong("miningOperations")) + " ops");
            drawKVAt(graphics, rx, ly, rh, "Crystals mined", count(view.getLong("crystalsMined")));
            ly += 17;
        }
        // The outcome block needs 36px: a 16px heading plus an 18px line.
        if (ly + 36 < bodyY + bodyH) {
            graphics.drawString(font, HunterSocietyUiText.tr("LAST RECORDED OUTCOME"), lx, ly + 2, 0xFF57C7FF, false); ly += 16;
            graphics.drawString(font, fitTextToWidth(humanizeHunterValue(view.getString("lastOutcome")), leftInner), lx, ly, 0xFF9AAABD, false); ly += 18;
        }
        // The combat profile needs 46px for the heading and two lines.
        if (ly + 46 < bodyY + bodyH) {
            graphics.drawString(font, HunterSocietyUiText.tr("COMBAT PROFILE"), lx, ly, 0xFF57C7FF, false); ly += 15;
            String combatLine = view.getBoolean("combatProfile")
                    ? view.getString("combatPersonality") + "  •  " + view.getString("combatStrategy")
                    : "No advanced combat profile recorded.";
            graphics.drawString(font, fitTextToWidth(combatLine, leftInner), lx, ly, 0xFF9AAABD, false); ly += 14;
            String weaponLine = view.getBoolean("weaponProfile")
                    ? "Weapon: " + view.getString("weaponStyle") + "  •  Equipment Q" + view.getInt("equipmentQuality")
                    : "Weapon loadout not recorded.";
            graphics.drawString(font, fitTextToWidth(weaponLine, leftInner), lx, ly, 0xFF9AAABD, false);
        }

        // The reputation box aims for 58% of the body, at least 126px, and leaves 88px for
        // personality when possible. For example, bodyH 300 gives min(174, 212) = 174.
        int repH = Math.min(Math.max(126, bodyH * 58 / 100), Math.max(126, bodyH - 88));
        // This keeps at least 68px for the gap and personality box, down to an 88px floor. For
        // example, bodyH 190 gives 126, which exceeds 122, so the box drops to 122.
        if (repH > bodyH - 68) repH = Math.max(88, bodyH - 68);
        sectionBox(graphics, rightX, bodyY, rightW, repH, "REPUTATION");
        int sy = bodyY + 29;
        int scoreW = Math.max(70, rightW - 28);
        drawHunterScore(graphics, rightX + 14, sy, scoreW, "Public", view.getInt("publicReputation"), view.getString("publicTier")); sy += 20;
        drawHunterScore(graphics, rightX + 14, sy, scoreW, "Professional", view.getInt("professionalReputation"), view.getString("professionalTier")); sy += 20;
        drawHunterScore(graphics, rightX + 14, sy, scoreW, "Guild standing", view.getInt("guildStanding"), hunterScoreTier(view.getInt("guildStanding"))); sy += 20;
        drawHunterScore(graphics, rightX + 14, sy, scoreW, "Reliability", view.getInt("reliability"), view.getString("reliabilityTier")); sy += 20;
        // Conduct is the fifth score and is dropped when the reputation box is too short for it.
        if (sy + 17 < bodyY + repH) drawHunterScore(graphics, rightX + 14, sy, scoreW, "Conduct", view.getInt("morality"), view.getString("conductTier"));

        int personalityY = bodyY + repH + gap;
        // The personality box is at least 60px tall even if that extends past the body bottom.
        int personalityH = Math.max(60, bodyY + bodyH - personalityY);
        sectionBox(graphics, rightX, personalityY, rightW, personalityH, "PERSONALITY & TRAITS");
        int py = personalityY + 29;
        String traits = view.getString("traits");
        // A blank trait string shows as "Reserved" rather than an empty line.
        graphics.drawString(font, fitTextToWidth(traits == null || traits.isBlank() ? "Reserved" : traits,
                Math.max(50, rightW - 28)), rightX + 14, py, traitColor(view.getInt("morality")), false);
        py += 20;
        int inner = rightW - 28;
        int pGap = 8;
        int pHalf = Math.max(56, (inner - pGap) / 2);
        int pRightX = rightX + 14 + pHalf + pGap;
        int pRightW = Math.max(50, inner - pHalf - pGap);
        if (py + 14 < personalityY + personalityH) {
            drawKVAt(graphics, rightX + 14, py, pHalf, "Ambition", view.getInt("ambition") + "%");
            drawKVAt(graphics, pRightX, py, pRightW, "Loyalty", view.getInt("loyalty") + "%");
            py += 17;
        }
        if (py + 14 < personalityY + personalityH) {
            drawKVAt(graphics, rightX + 14, py, pHalf, "Aggression", view.getInt("aggression") + "%");
            drawKVAt(graphics, pRightX, py, pRightW, "Greed", view.getInt("greed") + "%");
            py += 17;
        }
        if (py + 14 < personalityY + personalityH) {
            drawKVAt(graphics, rightX + 14, py, pHalf, "Bravery", view.getInt("bravery") + "%");
            drawKVAt(graphics, pRightX, py, pRightW, "Discipline", view.getInt("discipline") + "%");
            py += 17;
        }
        // The staff role row is shown only when a role is set and space remains.
        if (py + 14 < personalityY + personalityH && !view.getString("staffRole").isBlank()) {
            drawKVAt(graphics, rightX + 14, py, inner, "HQ / Staff role", view.getString("staffRole"));
            py += 17;
        }
        ListTag careerHistory = view.getList("careerHistory", 10);
        // Recent history needs room for the heading plus at least one line.
        if (!careerHistory.isEmpty() && py + 28 < personalityY + personalityH) {
            graphics.drawString(font, HunterSocietyUiText.tr("RECENT HISTORY"), rightX + 14, py, 0xFF57C7FF, false); py += 13;
            // Only the last two career entries are shown, oldest of the two first.
            int start = Math.max(0, careerHistory.size() - 2);
            for (int i = start; i < careerHistory.size() && py + 10 < personalityY + personalityH; i++, py += 12) {
                String event = "• " + careerHistory.getCompound(i).getString("text");
                graphics.drawString(font, fitTextToWidth(event, inner), rightX + 14, py, 0xFF9AAABD, false);
            }
        }
    }

    private int badgeRightSafeWidth(int panelX, int panelWidth, int textX) {
        // The badge column is a fixed 240px wide at the right edge of the header.
        int badgeLeft = panelX + panelWidth - 240;
        return Math.max(80, badgeLeft - textX);
    }

    private void drawHunterScore(GuiGraphics graphics, int x, int y, int w, String label, int score, String tier) {
        Font font = Minecraft.getInstance().font;
        // The score is clamped to 0..100 so the bar fill never exceeds the track width or goes
        // negative. The fill is always at least 1 px wide, so even a zero score shows a sliver of
        // bar.
        int safe = clamp(score, 0, 100);
        String value = safe + "  " + HunterSocietyUiText.tr(tier == null ? "" : tier);
        graphics.drawString(font, HunterSocietyUiText.tr(label), x, y, -6640963, false);
        // The value text is right-aligned within the row and limited to half the row width, but
        // never less than 30 px.
        graphics.drawString(font, fitTextToWidth(value, Math.max(30, w / 2)), x + w - font.width(fitTextToWidth(value, Math.max(30, w / 2))), y, hunterScoreColor(safe), false);
        int barY = y + 11;
        graphics.fill(x, barY, x + w, barY + 3, 1714437449);
        graphics.fill(x, barY, x + Math.max(1, Math.round(w * (safe / 100.0F))), barY + 3, hunterScoreColor(safe));
    }

    /**
     * Thresholds are 70 and 40. For example, a score of 69 gets the middle colour and a score of
     * 39 gets the lowest.
     */
    private static int hunterScoreColor(int score) {
        if (score >= 70) return -9837670;
        if (score >= 40) return -11414;
        return -38022;
    }

    /**
     * The low band is checked first, so 22 and below takes the low colour, 70 and above the high
     * colour, and 23..69 the neutral colour.
     */
    private static int traitColor(int morality) {
        if (morality <= 22) return -38022;
        if (morality >= 70) return -9837670;
        return -11024385;
    }

    /**
     * The tiers use lower bounds of 85, 65, 45 and 25. Anything below 25, including negative
     * scores, is "HOSTILE".
     */
    private static String hunterScoreTier(int score) {
        if (score >= 85) return "EXCELLENT";
        if (score >= 65) return "GOOD";
        if (score >= 45) return "MIXED";
        if (score >= 25) return "POOR";
        return "HOSTILE";
    }

    /**
     * Only 1..6 map to a letter. Zero, negative or larger values read as "None".
     */
    private static String hunterGateRank(int rank) {
        return switch (rank) {
            case 1 -> "E";
            case 2 -> "D";
            case 3 -> "C";
            case 4 -> "B";
            case 5 -> "A";
            case 6 -> "S";
            default -> "None";
        };
    }

    private String guildHunterSortLabel() {
        return switch (guildHunterSortMode) {
            case "rank" -> "Sort: Rank";
            case "class" -> "Sort: Class";
            default -> "Sort: Name";
        };
    }

    private void cycleGuildHunterSort() {
        // The modes cycle name -> rank -> class -> name. Any unexpected value falls back to
        // "name".
        guildHunterSortMode = switch (guildHunterSortMode) {
            case "name" -> "rank";
            case "rank" -> "class";
            default -> "name";
        };
        // Scroll resets to 0 because the rows are reordered and the old offset would point into a
        // different part of the list.
        scroll = 0;
    }

    private List<CompoundTag> sortedGuildHunterRows(ListTag hunters) {
        List<CompoundTag> rows = new ArrayList<>();
        for (int i = 0; i < hunters.size(); i++) rows.add(hunters.getCompound(i));
        Comparator<CompoundTag> byName = Comparator.comparing(row -> row.getString("name"), String.CASE_INSENSITIVE_ORDER);
        Comparator<CompoundTag> comparator = switch (guildHunterSortMode) {
            // Rank sorts from high to low, so the weights are reversed. Hunters with equal weight,
            // including all unknown ranks at weight 10, fall back to a case-insensitive name order
            // so the list order stays stable.
            case "rank" -> Comparator.comparingInt((CompoundTag row) -> hunterRankSortWeight(row.getString("rank"))).reversed().thenComparing(byName);
            // Class sort groups by class name first, then highest rank within each class, then
            // name.
            case "class" -> Comparator.comparing((CompoundTag row) -> row.getString("class"), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Comparator.comparingInt((CompoundTag row) -> hunterRankSortWeight(row.getString("rank"))).reversed())
                    .thenComparing(byName);
            default -> byName;
        };
        rows.sort(comparator);
        return rows;
    }

    /**
     * Unrecognised or null ranks still get a weight, so every row can be compared. Null gives 0,
     * anything unlisted gives 10, and both sort below E. "NATIONAL" and "NATION" are treated as
     * the same rank.
     */
    private static int hunterRankSortWeight(String rank) {
        if (rank == null) return 0;
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "GOD" -> 100;
            case "NATIONAL", "NATION" -> 90;
            case "SS" -> 80;
            case "S" -> 70;
            case "A" -> 60;
            case "B" -> 50;
            case "C" -> 40;
            case "D" -> 30;
            case "E" -> 20;
            default -> 10;
        };
    }

    /**
     * Blank, null or "none" values, and values that are nothing but underscores and spaces, all
     * produce the same placeholder sentence. Otherwise underscores become spaces and only the
     * first letter is capitalised.
     */
    private static String humanizeHunterValue(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) return "No notable event recorded.";
        String clean = value.replace('_', ' ').trim();
        if (clean.isEmpty()) return "No notable event recorded.";
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    private void renderMyGuild(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        if (!view.getBoolean("hasGuild")) {
            int x = contentX + 20;
            int y = contentY + 28;
            graphics.drawString(font, HunterSocietyUiText.tr("§f§lCreate your guild"), x, y, -1444353, false);
            graphics.drawString(font, HunterSocietyUiText.tr("§7Register a new Hunter guild and enter the global ranking."), x, y + 18, -6640963, false);
            y += 54;
            // Requirement rows are packed more tightly when the panel is under 300 px tall, so
            // that the create button at the panel bottom does not overlap them.
            int reqStep = panelH < 300 ? 16 : 20;
            int reqW = Math.max(80, contentW - 40);
            requirement(graphics, x, y, fitTextToWidth(HunterSocietyUiText.tr("Registered SLR Hunter"), reqW), view.getBoolean("registeredHunter"));
            y += reqStep;
            requirement(graphics, x, y, fitTextToWidth(HunterSocietyUiText.tr("No current guild affiliation"), reqW), view.getBoolean("unaffiliated"));
            y += reqStep;
            requirement(graphics, x, y, fitTextToWidth("Registration fee " + money(view.getLong("createFee")) + "  (you: " + money(view.getLong("balance")) + ")", reqW), view.getBoolean("moneyOk"));
            int createButtonY = panelY + panelH - 42;
            drawButton(graphics, contentX + contentW - 136, createButtonY, 118, 20, "Create Guild", mouseX, mouseY, true);
            return;
        }
        int x = contentX + 10;
        int y = contentY + 18;
        graphics.drawString(font, "§b§l" + view.getString("name"), x, y, -11024385, false);
        graphics.drawString(font, fitTextToWidth("Master: " + view.getString("master") + "  •  Rank #" + view.getInt("rank") + "  •  Lv." + view.getInt("level") + "  •  " + count(view.getInt("clears")) + " clears", Math.max(80, contentW - 140)), x, y + 17, -6640963, false);
        // The management button appears only to owners or managers, and only on the my_guild tab.
        // The sort button moves left to make room when it is shown.
        boolean showManagementButton = (view.getBoolean("owner") || view.getBoolean("manager")) && tab.equals("my_guild");
        if (showManagementButton) drawButton(graphics, contentX + contentW - 118, contentY + 12, 106, 20, "Management", mouseX, mouseY, true);
        int sortButtonX = contentX + contentW - (showManagementButton ? 224 : 112);
        drawGhostButton(graphics, sortButtonX, contentY + 12, 100, 20, guildHunterSortLabel(), mouseX, mouseY, true);
        ListTag hunters = view.getList("hunters", 10);
        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int bottom = panelY + panelH - 47;
        int tableY = y + 46;
        int rowsStart = tableY + 20;
        // Rows are 22 px tall and the list holds at least 1 and at most 12 of them. For example,
        // with 200 px between rowsStart and bottom - 8, it shows 9 rows.
        int visible = Math.max(1, Math.min(12, (bottom - 8 - rowsStart) / 22));
        // Scroll is clamped on every frame, so a shrinking roster or a shorter panel can never
        // leave the view scrolled past its last row.
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        renderTableHeader(graphics, tableY, new String[]{"Hunter", "Rank", "Class", "Lv", "Power", "Pot.", "Health", "Value"}, new int[]{col(0), col(220), col(270), col(340), col(380), col(445), col(500), col(580)});
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            CompoundTag row = sortedHunters.get(scroll + i);
            // Selection is stored as the hunter's position in the unsorted list from the snapshot,
            // not its position in the sorted view. Changing the sort mode therefore keeps the same
            // hunter highlighted, and the footer reads the selection straight from the raw list.
            int rawIndex = findHunterIndex(hunters, row.getString("key"));
            int rowY = rowsStart + i * 22;
            boolean sel = selectedKind.equals("roster") && selected == rawIndex;
            // A selected row takes the highlight colour. Unselected rows are striped by their
            // position in the sorted list, not by their raw index.
            if (sel) graphics.fill(contentX + 7, rowY, contentX + contentW - 8, rowY + 19, -1070966668);
            else if ((scroll + i) % 2 == 0) graphics.fill(contentX + 7, rowY, contentX + contentW - 8, rowY + 19, 857285426);
            int base = contentX + 12;
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(20, col(220) - 6)), base, rowY + 5, -1444353, false);
            graphics.drawString(font, row.getString("rank"), base + col(220), rowY + 5, rankColor(row.getString("rank")), false);
            graphics.drawString(font, fitTextToWidth(row.getString("class"), Math.max(18, col(340) - col(270) - 6)), base + col(270), rowY + 5, -11024385, false);
            graphics.drawString(font, Integer.toString(row.getInt("level")), base + col(340), rowY + 5, -9837670, false);
            graphics.drawString(font, compact(row.getLong("power")), base + col(380), rowY + 5, -1444353, false);
            graphics.drawString(font, row.getInt("potential") + "%", base + col(445), rowY + 5, -1444353, false);
            graphics.drawString(font, fitTextToWidth(healthText(row), Math.max(32, col(580) - col(500) - 6)), base + col(500), rowY + 5, healthColor(row), false);
            graphics.drawString(font, fitTextToWidth(money(row.getLong("value")), Math.max(18, contentW - 24 - col(580))), base + col(580), rowY + 5, -11414, false);
        }
        // The bounds check is needed because the snapshot can shrink after a selection is made. A
        // stale index then behaves as if nothing were selected instead of reading past the end of
        // the list.
        boolean hasSelection = selectedKind.equals("roster") && selected >= 0 && selected < hunters.size();
        boolean canHandleCareer = view.getBoolean("owner") || view.getBoolean("canHandleHunterCareer");
        CompoundTag selectedHunter = hasSelection ? hunters.getCompound(selected) : null;
        boolean departureRequest = selectedHunter != null && selectedHunter.getBoolean("resignationPending");
        // The footer text is narrowed by the width of the buttons drawn on its right. That is two
        // buttons (224) when a departure request can be handled, the owner's transfer button (128)
        // with a selection, and otherwise a single button (110).
        int reservedActionWidth = departureRequest && canHandleCareer ? 224 : view.getBoolean("owner") && hasSelection ? 128 : 110;
        if (hasSelection) {
            CompoundTag h = selectedHunter;
            String grade = h.getString("guildGradeLabel");
            if (grade.isBlank()) grade = "Member";
            String info = h.getString("name") + "  •  " + grade + "  •  Salary " + money(h.getLong("salary")) + "/day  •  Career " + h.getInt("careerSatisfaction") + "%";
            if (departureRequest) info += "  •  " + (h.getBoolean("retirementRequested") ? "RETIREMENT" : "RESIGNATION") + ": " + h.getString("resignationReason");
            graphics.drawString(font, fitTextToWidth(info, Math.max(60, contentW - reservedActionWidth)), contentX + 10, bottom + 6, departureRequest ? -11414 : -6640963, false);
        } else {
            graphics.drawString(font, HunterSocietyUiText.tr("Select to manage • Double-click a Hunter for the full dossier."), contentX + 10, bottom + 6, -6640963, false);
        }
        if (departureRequest && canHandleCareer) {
            int bx = contentX + contentW - 218;
            drawButton(graphics, bx, bottom, 94, 20, "Retention", mouseX, mouseY, true);
            drawDangerButton(graphics, bx + 100, bottom, 106, 20, "Accept Leave", mouseX, mouseY, true);
        } else if (view.getBoolean("owner")) {
            drawButton(graphics, contentX + contentW - 122, bottom, 110, 20, "Transfer / Sell", mouseX, mouseY, hasSelection);
        } else {
            drawButton(graphics, contentX + contentW - 102, bottom, 90, 20, "Leave Guild", mouseX, mouseY, true);
        }
    }

    private void renderGuildManagement(GuiGraphics graphics, int mouseX, int mouseY, CompoundTag view) {
        Font font = Minecraft.getInstance().font;
        snapshot.getCompound("player");
        int x = contentX + 10;
        int w = contentW - 20;
        int top = contentY + 10;
        int bottom = panelY + panelH - 30;
        ListTag members = view.getList("playerMembers", 10);
        boolean owner = view.getBoolean("owner");
        // Owners count as managers, and every individual permission is also granted to the owner
        // regardless of the flags sent.
        boolean manager = view.getBoolean("manager") || owner;
        boolean canInvite = owner || view.getBoolean("canInvitePlayers");
        boolean canPromote = owner || view.getBoolean("canPromotePlayers");
        boolean canKick = owner || view.getBoolean("canKickPlayers");
        boolean canManageTeams = owner || view.getBoolean("canManagePlayerTeams");
        boolean canTransferLeadership = owner || view.getBoolean("canTransferLeadership");
        int identityH = 68;
        sectionBox(graphics, x, top, w, identityH, "GUILD PROFILE");
        graphics.drawString(font, HunterSocietyUiText.tr("Current name"), x + 14, top + 30, -6640963, false);
        graphics.drawString(font, fitTextToWidth(view.getString("name"), Math.max(60, w - 300)), x + 108, top + 30, -1444353, false);
        String meta = "Rank #" + view.getInt("rank") + "  •  Master " + view.getString("master") + "  •  Your grade: " + view.getString("viewerGrade");
        graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 28)), x + 14, top + 48, -6640963, false);
        drawButton(graphics, x + w - 118, top + 27, 104, 22, "Rename Guild", mouseX, mouseY, owner);

        int gap = 10;
        int membersY = top + identityH + gap;
        // The danger zone takes space only for owners. The member box fills the rest of the panel,
        // but never drops below 120 px tall.
        int dangerH = owner ? 62 : 0;
        int membersH = Math.max(120, bottom - membersY - (owner ? dangerH + gap : 0));
        String membersSectionTitle = "PLAYER MEMBERS";
        // The title pluralises "REQUEST" for every count other than 1.
        if (view.getInt("pendingTeamRequests") > 0) {
            membersSectionTitle += "  •  " + view.getInt("pendingTeamRequests") + " TEAM REQUEST" + (view.getInt("pendingTeamRequests") == 1 ? "" : "S");
        }
        sectionBox(graphics, x, membersY, w, membersH, membersSectionTitle);
        int controlsY = membersY + 28;
        drawButton(graphics, x + 14, controlsY, 104, 20, "Invite Player", mouseX, mouseY, canInvite);
        // The selection applies here only when it was made in the player-member list. A roster
        // selection left over from another view is ignored.
        int selectedIndex = selectedKind.equals("player_member") ? selected : -1;
        boolean hasSelection = selectedIndex >= 0 && selectedIndex < members.size();
        drawButton(graphics, x + 126, controlsY, 82, 20, "Promote", mouseX, mouseY, canPromote && hasSelection);
        drawButton(graphics, x + 214, controlsY, 82, 20, "Demote", mouseX, mouseY, canPromote && hasSelection);
        drawButton(graphics, x + 302, controlsY, 72, 20, "Team", mouseX, mouseY, canManageTeams && hasSelection);
        drawDangerButton(graphics, x + 380, controlsY, 64, 20, "Kick", mouseX, mouseY, canKick && hasSelection);
        if (owner) drawButton(graphics, x + 450, controlsY, 112, 20, "Transfer Master", mouseX, mouseY, canTransferLeadership && hasSelection);
        CompoundTag selectedPlayerMember = hasSelection ? members.getCompound(selectedIndex) : null;
        boolean pendingTeamRequest = selectedPlayerMember != null && selectedPlayerMember.getBoolean("teamRequestPending");
        // When the selected member has a pending team request, the request line takes one extra
        // row (27 px) and pushes the member rows down.
        int requestReserve = pendingTeamRequest ? 27 : 0;
        if (pendingTeamRequest) {
            int requestY = controlsY + 27;
            String requestText = selectedPlayerMember.getString("name") + " requests transfer to " + selectedPlayerMember.getString("teamRequest");
            graphics.drawString(font, fitTextToWidth(requestText, Math.max(80, w - 230)), x + 14, requestY + 6, -11414, false);
            drawButton(graphics, x + w - 202, requestY, 88, 20, "Approve", mouseX, mouseY, canManageTeams);
            drawButton(graphics, x + w - 108, requestY, 94, 20, "Decline", mouseX, mouseY, canManageTeams);
        }
        int rowsY = controlsY + 29 + requestReserve;
        int rowH = 23;
        int rowsBottom = membersY + membersH - 10;
        // At least one row is always reported visible, so maxScroll stays non-negative even in a
        // very short box.
        int visible = Math.max(1, (rowsBottom - rowsY) / rowH);
        int maxScroll = Math.max(0, members.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        if (members.isEmpty()) {
            graphics.drawString(font, HunterSocietyUiText.tr("No additional player members yet."), x + 14, rowsY + 6, -6640963, false);
            graphics.drawString(font, HunterSocietyUiText.tr("Invite an online player to build a shared server guild."), x + 14, rowsY + 24, -6640963, false);
        } else {
            for (int i = 0; i < visible && scroll + i < members.size(); i++) {
                int idx = scroll + i;
                CompoundTag member = members.getCompound(idx);
                int ry = rowsY + i * rowH;
                boolean sel = selectedKind.equals("player_member") && selected == idx;
                graphics.fill(x + 10, ry, x + w - 10, ry + 20, sel ? -1441053087 : idx % 2 == 0 ? 857285426 : 571743274);
                if (sel) graphics.fill(x + 10, ry, x + 13, ry + 20, -11024385);
                graphics.drawString(font, fitTextToWidth(member.getString("name"), 150), x + 18, ry + 6, sel ? -1444353 : -6640963, false);
                graphics.drawString(font, fitTextToWidth(member.getString("gradeLabel"), 130), x + 180, ry + 6, -11024385, false);
                graphics.drawString(font, member.getBoolean("online") ? HunterSocietyUiText.tr("ONLINE") : "ABSENT", x + 320, ry + 6, member.getBoolean("online") ? -9837670 : -6640963, false);
                String teamText = member.getString("team");
                if (member.getBoolean("teamRequestPending")) teamText += " -> " + member.getString("teamRequest");
                graphics.drawString(font, fitTextToWidth(teamText, Math.max(50, w - 430)), x + 395, ry + 6, member.getBoolean("teamRequestPending") ? -11414 : -6640963, false);
            }
            // The scrollbar is drawn only when there are members. Its track is at least 12 px
            // tall.
            drawListScrollbar(graphics, x + w - 6, rowsY, Math.max(12, visible * rowH - 3), members.size(), visible, scroll);
        }
        if (owner) {
            int dangerY = membersY + membersH + gap;
            sectionBox(graphics, x, dangerY, w, dangerH, "DANGER ZONE");
            // Disbanding takes two steps. The first click only switches the section into
            // confirmation mode, which shows a stronger warning and both Cancel and Confirm
            // buttons.
            String danger = confirmDisband
                    ? "This permanently deletes the guild and releases every Hunter."
                    : "Dissolve the guild, release its Hunters and cancel open negotiations.";
            graphics.drawString(font, fitTextToWidth(danger, Math.max(80, w - 250)), x + 14, dangerY + 28, confirmDisband ? -38022 : -6640963, false);
            if (confirmDisband) {
                drawButton(graphics, x + w - 224, dangerY + 24, 70, 20, "Cancel", mouseX, mouseY, true);
                drawDangerButton(graphics, x + w - 146, dangerY + 24, 132, 20, "CONFIRM DISBAND", mouseX, mouseY, true);
            } else {
                drawDangerButton(graphics, x + w - 126, dangerY + 24, 112, 20, "Disband Guild", mouseX, mouseY, true);
            }
        }
    }

    private void renderRecruitment(GuiGraphics g, int mx, int my) {
        CompoundTag v = view();
        Font f = Minecraft.getInstance().font;
        int py = contentY + 20;
        // Only contract managers see the recruitment table; everyone else gets the permission
        // notice plus any server "message", and nothing below this point is drawn or clickable for
        // them.
        if (!v.getBoolean("contractManager")) {
            g.drawString(f, HunterSocietyUiText.tr("§7Guild Master or Vice Guild Master permission is required to recruit Hunters."),
                    contentX + 14, py, 0xFF9AAABD, false);
            if (v.contains("message")) g.drawString(f, fitTextToWidth(v.getString("message"), Math.max(80, contentW - 28)), contentX + 14, py + 18, 0xFF9AAABD, false);
            return;
        }

        g.drawString(f, fitTextToWidth("Primary need: §b" + v.getString("need") + " §7(" + v.getInt("urgency") + "%)",
                Math.max(80, contentW / 2)), contentX + 10, py, 0xFFE9F5FF, false);
        String recruitSummary = "Free Agents: " + count(v.getInt("freeAgentCount")) + "  •  Roster: " + count(v.getInt("roster"));
        String visibleRecruitSummary = fitTextToWidth(recruitSummary, Math.max(50, contentW / 2));
        g.drawString(f, visibleRecruitSummary,
                contentX + contentW - 10 - f.width(visibleRecruitSummary), py, 0xFF9AAABD, false);
        py += 24;

        int[] offsets = {col(0), col(230), col(285), col(365), col(415), col(490), col(545), col(600)};
        renderTableHeader(g, py, new String[]{"Hunter", "Rank", "Class", "Lv", "Power", "Pot.", "Fit", "Ask"}, offsets);
        py += 20;
        ListTag rows = v.getList("rows", Tag.TAG_COMPOUND);
        // Row count fits the space between the table top and the bottom action strip at 22 px per
        // row, capped at 10 and never below 1. Example: panelY 40, panelH 300, py 120 gives
        // (340-60-120)/22 = 7 rows.
        int visible = Math.max(1, Math.min(10, (panelY + panelH - 60 - py) / 22));
        int maxScroll = Math.max(0, rows.size() - visible);
        // Scroll is re-clamped every frame because the row list comes from the latest view and can
        // shrink between frames; without this, a stale scroll would leave the table empty past the
        // end.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            // The visible window can reach past the list end when fewer rows than slots remain, so
            // stop instead of reading missing entries.
            if (index >= rows.size()) break;
            CompoundTag r = rows.getCompound(index);
            int y = py + i * 22;
            // Selection is shared across tabs, so an index only counts as selected when its kind
            // matches this table; otherwise a row picked elsewhere would highlight here.
            boolean sel = selectedKind.equals("free_agent") && selected == index;
            if (sel) g.fill(contentX + 7, y, contentX + contentW - 8, y + 19, 0xC02A5874);
            else if (i % 2 == 0) g.fill(contentX + 7, y, contentX + contentW - 8, y + 19, 0x33192332);
            int px = contentX + 12;
            // Column widths come from the gaps between header offsets, so text is fitted to the
            // next column's start to avoid overdrawing it; the minimums keep very narrow panels
            // readable.
            g.drawString(f, fitTextToWidth(r.getString("name"), Math.max(20, offsets[1] - 6)),
                    px, y + 5, 0xFFE9F5FF, false);
            g.drawString(f, r.getString("rank"), px + offsets[1], y + 5, rankColor(r.getString("rank")), false);
            g.drawString(f, fitTextToWidth(r.getString("class"), Math.max(18, offsets[3] - offsets[2] - 6)),
                    px + offsets[2], y + 5, 0xFF57C7FF, false);
            g.drawString(f, Integer.toString(r.getInt("level")), px + offsets[3], y + 5, 0xFF69E39A, false);
            g.drawString(f, compact(r.getLong("power")), px + offsets[4], y + 5, 0xFFE9F5FF, false);
            g.drawString(f, r.getInt("potential") + "%", px + offsets[5], y + 5, 0xFFE9F5FF, false);
            int fit = r.getInt("fit");
            g.drawString(f, fit + "%", px + offsets[6], y + 5, fit >= 75 ? 0xFF69E39A : 0xFF9AAABD, false);
            g.drawString(f, fitTextToWidth(money(r.getLong("ask")), Math.max(18, contentW - 24 - offsets[7])),
                    px + offsets[7], y + 5, 0xFFFFD36A, false);
        }

        // The bottom strip sits 47 px above the panel's lower edge; the summary line and action
        // button share this y so they line up.
        int bottom = panelY + panelH - 47;
        // Bounds-check the selection against the current rows, since the list may have shrunk
        // after the player picked a row.
        boolean recruitSelected = selectedKind.equals("free_agent") && selected >= 0 && selected < rows.size();
        boolean pendingOffer = false;
        if (recruitSelected) {
            CompoundTag chosen = rows.getCompound(selected);
            pendingOffer = chosen.getBoolean("offerPending");
            String health = chosen.getString("contractHealth");
            String salary = trim(chosen.getString("name"), 20) + "  •  Expected salary "
                    + money(chosen.getLong("expectedSalary")) + "/day  •  " + health.replace('_', ' ');
            // A pending offer changes both the summary text and the button label, so an existing
            // offer is updated rather than a second one sent.
            if (pendingOffer) salary += "  •  THINKING until day " + day(chosen.getLong("decisionCycle"));
            // Salary health drives the colour: red for UNSUSTAINABLE, amber for RISKY, grey
            // otherwise, including blank.
            int color = health.equals("UNSUSTAINABLE") ? 0xFFFF6B7A : health.equals("RISKY") ? 0xFFFFD36A : 0xFF9AAABD;
            g.drawString(f, fitTextToWidth(salary, Math.max(50, contentW - 132)),
                    contentX + 10, bottom + 6, color, false);
        } else {
            g.drawString(f, HunterSocietyUiText.tr("Select to negotiate • Double-click a Hunter for the full dossier."),
                    contentX + 10, bottom + 6, 0xFF9AAABD, false);
        }
        // The button is drawn active only when a valid free agent is selected.
        drawButton(g, contentX + contentW - 112, bottom, 100, 20, pendingOffer ? "Update Offer" : "Contract",
                mx, my, recruitSelected);

    }

    private void renderTransfers(GuiGraphics g, int mx, int my) {
        CompoundTag v = view();
        Font f = Minecraft.getInstance().font;
        if (!v.getBoolean("contractManager")) {
            g.drawString(f, HunterSocietyUiText.tr("§7Transfers are managed by the Guild Master or Vice Guild Master."),
                    contentX + 14, contentY + 22, 0xFF9AAABD, false);
            return;
        }
        ListTag incoming = v.getList("incoming", Tag.TAG_COMPOUND);
        ListTag outgoing = v.getList("outgoing", Tag.TAG_COMPOUND);
        ListTag history = v.getList("history", Tag.TAG_COMPOUND);
        ListTag scout = v.getList("scout", Tag.TAG_COMPOUND);

        int py = contentY + 3;
        int navGap = 5;
        // Four tabs share the width minus margins and three gaps, clamped to 72..104 px. Example:
        // contentW 500 gives (500-16-15)/4 = 117, clamped to 104.
        int tabW = Math.max(72, Math.min(104, (contentW - 16 - navGap * 3) / 4));
        String[] modes = {"market", "incoming", "outgoing", "history"};
        String[] labels = {"Market", "Incoming " + incoming.size(), "Outgoing " + outgoing.size(), "History"};
        for (int i = 0; i < modes.length; i++) {
            // The current tab is drawn inactive and underlined instead, so it reads as selected
            // and is not offered as a button.
            drawButton(g, contentX + 8 + i * (tabW + navGap), py, tabW, 21, labels[i], mx, my, !transferMode.equals(modes[i]));
            if (transferMode.equals(modes[i])) g.fill(contentX + 8 + i * (tabW + navGap), py + 20, contentX + 8 + i * (tabW + navGap) + tabW, py + 21, 0xFF57C7FF);
        }

        if (transferMode.equals("market")) {
            // The search box may not exist yet or may be hidden; its frame and the Search button
            // are drawn only when it is visible so they track the widget's real position.
            if (transferSearchBox != null && transferSearchBox.visible) {
                drawInputShell(g, transferSearchBox.getX(), transferSearchBox.getY(),
                        transferSearchBox.getWidth(), transferSearchBox.getHeight(), transferSearchBox.isFocused());
                int searchButtonX = transferSearchBox.getX() + transferSearchBox.getWidth() + 6;
                drawButton(g, searchButtonX, transferSearchBox.getY(), 64, 18, "Search", mx, my, true);
            }
            String sale = HunterSocietyUiText.tr(v.getInt("marketCount") + " Hunters");
            g.drawString(f, sale, contentX + contentW - 10 - f.width(sale), contentY + 40, 0xFF9AAABD, false);
            py = contentY + 62;
            renderTableHeader(g, py, new String[]{"Hunter", "Rank / Class", "Guild", "Interest", "Fit", "Est. Ask"},
                    new int[]{col(0), col(165), col(295), col(455), col(520), col(575)});
            py += 19;
            int bottom = panelY + panelH - 47;
            // Market rows fill whatever height remains above the bottom strip, with no upper cap
            // unlike the recruitment table.
            int visible = Math.max(1, (bottom - py - 5) / 22);
            int maxScroll = Math.max(0, scout.size() - visible);
            scroll = clamp(scroll, 0, maxScroll);
            for (int i = 0; i < visible; i++) {
                int index = scroll + i;
                if (index >= scout.size()) break;
                CompoundTag row = scout.getCompound(index);
                int y = py + i * 22;
                boolean selectedRow = selectedKind.equals("scout") && selected == index;
                if (selectedRow) g.fill(contentX + 8, y, contentX + contentW - 8, y + 20, 0xC02A5874);
                else if (i % 2 == 0) g.fill(contentX + 8, y, contentX + contentW - 8, y + 20, 0x33192332);
                int px = contentX + 14;
                // Non-transferable Hunters stay listed but are greyed, and the Make Offer button
                // is disabled for them.
                int nameColor = row.getBoolean("transferable") ? 0xFFE9F5FF : 0xFF6E7D8D;
                g.drawString(f, fitTextToWidth(row.getString("name"), Math.max(20, col(165) - 20)), px, y + 6, nameColor, false);
                g.drawString(f, fitTextToWidth(row.getString("rank") + " " + row.getString("class"),
                        Math.max(18, col(295) - col(165) - 8)), contentX + col(165), y + 6, 0xFF57C7FF, false);
                g.drawString(f, fitTextToWidth(row.getString("seller"), Math.max(20, col(455) - col(295) - 8)),
                        contentX + col(295), y + 6, 0xFF9AAABD, false);
                int interest = row.getInt("interest");
                // Interest colour bands: 70 and up green, 45 to 69 amber, below 45 red.
                g.drawString(f, interest + "%", contentX + col(455), y + 6,
                        interest >= 70 ? 0xFF69E39A : interest >= 45 ? 0xFFFFD36A : 0xFFFF6B7A, false);
                g.drawString(f, row.getInt("fit") + "%", contentX + col(520), y + 6,
                        row.getInt("fit") >= 75 ? 0xFF69E39A : 0xFF9AAABD, false);
                String ask = money(row.getLong("ask"));
                g.drawString(f, fitTextToWidth(ask, Math.max(24, contentW - 20 - col(575))),
                        contentX + col(575), y + 6, row.getBoolean("transferable") ? 0xFFFFD36A : 0xFF7C8794, false);
            }
            drawListScrollbar(g, contentX + contentW - 9, py, visible * 22, scout.size(), visible, scroll);
            if (selectedKind.equals("scout") && selected >= 0 && selected < scout.size()) {
                CompoundTag row = scout.getCompound(selected);
                String summary = row.getString("availability") + "  •  " + healthText(row)
                        + "  •  Interest " + row.getInt("interest") + "%  •  Value " + money(row.getLong("value"));
                g.drawString(f, fitTextToWidth(summary, Math.max(60, contentW - 132)),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
                drawButton(g, contentX + contentW - 106, bottom, 94, 20, "Make Offer",
                        mx, my, row.getBoolean("transferable"));
            } else {
                g.drawString(f, HunterSocietyUiText.tr("Select a Hunter • Double-click for the full dossier."),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
            }
            // The market view has its own layout and actions, so it returns here instead of
            // falling into the negotiation list below.
            return;
        }

        // Any mode other than incoming or outgoing is treated as history.
        ListTag rows = transferMode.equals("incoming") ? incoming : transferMode.equals("outgoing") ? outgoing : history;
        py = contentY + 34;
        int bottom = panelY + panelH - 47;
        String label = transferMode.equals("incoming") ? "OFFERS RECEIVED"
                : transferMode.equals("outgoing") ? "YOUR NEGOTIATIONS" : "RECENT TRANSFER HISTORY";
        g.drawString(f, "§b" + HunterSocietyUiText.tr(label), contentX + 10, py, 0xFF57C7FF, false);
        py += 17;
        int rowH = 34;
        // Negotiation rows are two lines tall, 34 px, so fewer fit than in the single-line tables.
        int visible = Math.max(1, (bottom - py - 5) / rowH);
        int maxScroll = Math.max(0, rows.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        // The empty-state message is drawn where the first row would be; the loop below then draws
        // nothing.
        if (rows.isEmpty()) {
            String message = transferMode.equals("incoming") ? "No guild is currently negotiating for one of your Hunters."
                    : transferMode.equals("outgoing") ? "You have no open transfer negotiations." : "No completed or closed transfer negotiations yet.";
            g.drawString(f, fitTextToWidth(message, Math.max(80, contentW - 30)), contentX + 14, py + 14, 0xFF9AAABD, false);
        }
        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            if (index >= rows.size()) break;
            CompoundTag row = rows.getCompound(index);
            int y = py + i * rowH;
            String kind = transferMode.equals("incoming") ? "incoming_offer" : transferMode.equals("outgoing") ? "outgoing_offer" : "history_offer";
            boolean selectedRow = selectedKind.equals(kind) && selected == index;
            if (selectedRow) g.fill(contentX + 8, y, contentX + contentW - 8, y + rowH - 2, 0xC02A5874);
            else if (i % 2 == 0) g.fill(contentX + 8, y, contentX + contentW - 8, y + rowH - 2, 0x33192332);
            String hunter = row.getString("hunter");
            String desc = row.getString("rank") + " " + row.getString("class") + "  •  " + healthText(row) + "  •  " + row.getString("counterparty");
            g.drawString(f, fitTextToWidth(hunter, Math.max(40, contentW - 250)), contentX + 14, y + 5, 0xFFE9F5FF, false);
            g.drawString(f, fitTextToWidth(desc, Math.max(40, contentW - 250)), contentX + 14, y + 18, 0xFF9AAABD, false);
            String state = friendlyTransferState(row);
            int stateColor = transferStateColor(row);
            int stateW = f.width(state);
            // The width is measured after translation because the translated label is what is
            // drawn, right-aligned to the panel edge.
            String visibleState = HunterSocietyUiText.tr(state);
            stateW = f.width(visibleState);
            g.drawString(f, visibleState, contentX + contentW - 14 - stateW, y + 5, stateColor, false);
            // The round suffix is shown only for rounds above zero.
            String value = money(row.getLong("amount")) + (row.getInt("round") > 0 ? "  R" + row.getInt("round") : "");
            int valueW = f.width(value);
            g.drawString(f, value, contentX + contentW - 14 - valueW, y + 18, 0xFFFFD36A, false);
        }
        drawListScrollbar(g, contentX + contentW - 9, py, visible * rowH, rows.size(), visible, scroll);
        CompoundTag selectedRow = null;
        String selectedKindForMode = transferMode.equals("incoming") ? "incoming_offer" : transferMode.equals("outgoing") ? "outgoing_offer" : "history_offer";
        if (selectedKind.equals(selectedKindForMode) && selected >= 0 && selected < rows.size()) selectedRow = rows.getCompound(selected);
        if (selectedRow != null) {
            ListTag transcript = selectedRow.getList("negotiationHistory", Tag.TAG_COMPOUND);
            // The last transcript entry is the newest status; with no transcript, the derived
            // state label is shown instead.
            String status = transcript.isEmpty() ? friendlyTransferState(selectedRow) : transcript.getCompound(transcript.size() - 1).getString("text");
            String terms = "Salary " + money(selectedRow.getLong("salaryOffer")) + "/" + money(selectedRow.getLong("hunterDemandSalary"))
                    + " • Bonus " + money(selectedRow.getLong("signingBonus")) + "/" + money(selectedRow.getLong("hunterDemandBonus"))
                    + (selectedRow.getInt("competingGuilds") > 0 ? " • " + selectedRow.getInt("competingGuilds") + " rival guild(s)" : "");
            if (!transferMode.equals("history")) {
                // Only on the outgoing tab, when this guild is the buyer, is the extra Contract
                // button shown, so four buttons in a wider strip instead of three.
                boolean sellerControls = transferMode.equals("outgoing") && selectedRow.getBoolean("viewerBuyer");
                int actionsW = Math.min(sellerControls ? 340 : 254, contentW - 20);
                int gap = 5;
                int buttonCount = sellerControls ? 4 : 3;
                int buttonW = Math.max(46, (actionsW - gap * (buttonCount - 1)) / buttonCount);
                int buttonX = contentX + contentW - actionsW - 8;
                int textW = Math.max(60, contentW - actionsW - 28);
                g.drawString(f, fitTextToWidth(terms + " • " + status, textW),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
                drawButton(g, buttonX, bottom, buttonW, 20, "Accept", mx, my, true);
                drawButton(g, buttonX + buttonW + gap, bottom, buttonW, 20, "Counter", mx, my, true);
                if (sellerControls) {
                    drawButton(g, buttonX + (buttonW + gap) * 2, bottom, buttonW, 20, "Contract", mx, my, true);
                    // The last button takes the width left after the others, so rounding from the
                    // integer division does not leave a gap at the strip's right end; it never
                    // drops below 46 px.
                    drawButton(g, buttonX + (buttonW + gap) * 3, bottom, Math.max(46, actionsW - buttonW * 3 - gap * 3), 20, "Withdraw", mx, my, true);
                } else {
                    // The third button rejects incoming offers and withdraws this guild's own
                    // outgoing ones.
                    drawButton(g, buttonX + (buttonW + gap) * 2, bottom, Math.max(46, actionsW - buttonW * 2 - gap * 2), 20,
                            transferMode.equals("incoming") ? "Reject" : "Withdraw", mx, my, true);
                }
            } else {
                g.drawString(f, fitTextToWidth(terms + " • " + status, Math.max(60, contentW - 24)),
                        contentX + 10, bottom + 6, 0xFF9AAABD, false);
            }
        } else {
            String muted = transferMode.equals("history") ? "Select a record to inspect the final state." : "Select a negotiation • Double-click the Hunter for dossier.";
            g.drawString(f, fitTextToWidth(muted, Math.max(60, contentW - 24)), contentX + 10, bottom + 6, 0xFF9AAABD, false);
        }
    }

    /**
     * Maps the server's last negotiation action to a display label; unknown actions fall back to
     * the status with underscores shown as spaces, or NEGOTIATING when the status is blank.
     */
    private String friendlyTransferState(CompoundTag row) {
        String action = row.getString("lastAction");
        return switch (action) {
            case "buyer_offer", "player_sale_listing" -> "OFFER RECEIVED";
            case "seller_counter", "seller_final_counter" -> "SELLER COUNTER";
            case "buyer_counter", "buyer_final_counter" -> "BUYER COUNTER";
            case "seller_accepted" -> "SELLER ACCEPTED";
            case "buyer_accepted" -> "BUYER ACCEPTED";
            case "hunter_declined" -> "HUNTER DECLINED";
            case "player_rejected", "buyer_walked_away", "seller_walked_away" -> "REJECTED";
            case "player_withdrew" -> "WITHDRAWN";
            case "player_accepted" -> "COMPLETED";
            case "expired" -> "EXPIRED";
            default -> row.getString("status").isBlank() ? "NEGOTIATING" : row.getString("status").replace('_', ' ');
        };
    }

    /**
     * Colours come from the derived label, not the raw action, so fallback status text gets
     * coloured too when it contains these words; anything else is blue.
     */
    private int transferStateColor(CompoundTag row) {
        String state = friendlyTransferState(row);
        if (state.contains("ACCEPTED") || state.equals("COMPLETED")) return 0xFF69E39A;
        // The substring checks also catch any status text from the fallback that contains REJECT
        // or DECLINED.
        if (state.contains("REJECT") || state.contains("DECLINED") || state.equals("EXPIRED") || state.equals("WITHDRAWN")) return 0xFFFF6B7A;
        if (state.contains("COUNTER")) return 0xFFFFD36A;
        return 0xFF57C7FF;
    }

    private void renderEmergency(GuiGraphics graphics, int mx, int my) {
        var font = Minecraft.getInstance().font;
        CompoundTag data = view();
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        int gap = 7;
        // Three cards share the row with two gaps between them. For example, a width of 400 gives
        // (400 − 14) / 3 = 128 per card, and narrower widths are held at 82.
        int cardW = Math.max(82, (w - gap * 2) / 3);
        String source = data.getBoolean("hasGuild") ? data.getString("guildName") : "Hunter Network";
        statCard(graphics, x, y, cardW, 48, "DETECTED THREAT", data.getString("threatLabel") + "-Rank", "Automatic live assessment");
        statCard(graphics, x + cardW + gap, y, cardW, 48, "RESPONSE SOURCE", source, data.getBoolean("hasGuild") ? "Your guild is checked first" : "External responder network");
        // The last card takes whatever width the first two leave, so rounding in cardW doesn't
        // leave a ragged right edge.
        statCard(graphics, x + (cardW + gap) * 2, y, Math.max(82, w - cardW * 2 - gap * 2), 48, "EXTERNAL S-RANK", money(data.getLong("sRankFee")), "Free when emergency requires S");

        y += 58;
        // The right panel takes about 37% of the width, but never less than 205 pixels. The left
        // panel then gets the rest, with a minimum of 250, so on narrow screens the two minimums
        // can together exceed the available width.
        int rightW = Math.max(205, (int) Math.round(w * 0.37));
        int leftW = Math.max(250, w - rightW - gap);
        // The box height stretches to the bottom of the panel, minus the 51-pixel footer area, but
        // never drops below 155.
        int boxH = Math.max(155, panelY + panelH - 51 - y);
        String teamBox = data.getBoolean("guildMaster") ? "YOUR GUILD RESPONSE TEAMS" : "REQUEST SUPPORT";
        sectionBox(graphics, x, y, leftW, boxH, teamBox);
        int ly = y + 30;
        if (data.getBoolean("guildMaster")) {
            graphics.drawString(font, fitTextToWidth("As Guild Master, you choose the team. No intervention fee — the risk is yours.", leftW - 24), x + 12, ly, 0xFF9AAABD, false);
            ly += 20;
            ListTag teams = data.getList("teams", 10);
            int rowH = 34;
            // At least one row is always reserved, even when the box is too short for a full row,
            // so the loop and scrollbar never work with zero visible rows.
            int visible = Math.max(1, (y + boxH - 10 - ly) / rowH);
            // The shared scroll offset is clamped per list, so a value carried over from a longer
            // list can't skip past the last full page. With 7 teams and 4 visible, the start stays
            // between 0 and 3. An empty list always starts at 0.
            int start = clamp(scroll, 0, Math.max(0, teams.size() - visible));
            // Both bounds are checked because the last page may hold fewer entries than there are
            // visible slots.
            for (int i = 0; i < visible && start + i < teams.size(); i++) {
                CompoundTag team = teams.getCompound(start + i);
                int by = ly + i * rowH;
                graphics.fill(x + 10, by, x + leftW - 10, by + rowH - 3, i % 2 == 0 ? 0x59132131 : 0x43101B28);
                graphics.drawString(font, fitTextToWidth(team.getString("name"), Math.max(80, leftW - 240)), x + 18, by + 5, 0xFFE9F5FF, false);
                graphics.drawString(font, team.getString("rankLabel") + " • " + team.getInt("members") + " Hunters • " + count(team.getLong("power")) + " power", x + 18, by + 18, team.getBoolean("available") ? 0xFF9AAABD : 0xFFFF6B7A, false);
                drawButton(graphics, x + leftW - 86, by + 6, 66, 20, team.getBoolean("available") ? "Deploy" : "Busy", mx, my, team.getBoolean("available"));
            }
            drawListScrollbar(graphics, x + leftW - 2, ly, Math.max(20, visible * rowH - 4), teams.size(), visible, start);
        } else {
            drawWrappedText(graphics, "Choose the minimum reinforcement rank you want.", x + 12, ly, leftW - 24, 0xFF9AAABD, 2, 11);
            drawWrappedText(graphics, "Your guild responds first; partners and the network are fallback responders.", x + 12, ly + 24, leftW - 24, 0xFF9AAABD, 2, 11);
            ly += 53;
            String[] ranks = {"E", "D", "C", "B", "A", "S"};
            int bg = 6;
            int bw = Math.max(54, (leftW - 24 - bg * 2) / 3);
            for (int i = 0; i < ranks.length; i++) {
                // The six rank buttons are laid out three per row: i % 3 picks the column and i /
                // 3 picks the row, so E, D and C sit on top and B, A and S below.
                int bx = x + 12 + (i % 3) * (bw + bg);
                int by = ly + (i / 3) * 31;
                drawButton(graphics, bx, by, bw, 24, ranks[i] + "-Rank", mx, my, true);
            }
            drawWrappedText(graphics, "* External S-Rank support costs " + money(data.getLong("sRankFee")) + ". Your own guild is not charged.", x + 12, ly + 69, leftW - 24, 0xFFFFD36A, 2, 11);
        }

        int rx = x + leftW + gap;
        sectionBox(graphics, rx, y, rightW, boxH, "EMERGENCY");
        int ey = y + 32;
        graphics.drawString(font, HunterSocietyUiText.tr("Automatic threat assessment"), rx + 12, ey, 0xFF57C7FF, false);
        ey += 18;
        graphics.drawString(font, HunterSocietyUiText.tr("Detected danger"), rx + 12, ey, 0xFF9AAABD, false);
        String rightTag = data.getString("threatLabel") + "-RANK";
        graphics.drawString(font, rightTag, rx + rightW - 12 - font.width(rightTag), ey, 0xFFFF6B7A, false);
        ey += 25;
        drawWrappedText(graphics, "SLHS checks nearby mobs, Gates, real Dungeon Breaks and Dungeon Expansion threats.", rx + 12, ey, rightW - 24, 0xFF9AAABD, 3, 11);
        ey += 42;
        drawButton(graphics, rx + 12, ey, rightW - 24, 28, "EMERGENCY REQUEST", mx, my, true);
        ey += 38;
        drawWrappedText(graphics, "The system chooses the required response rank. If S-Rank is genuinely required, no S-Rank fee is charged.", rx + 12, ey, rightW - 24, 0xFF69E39A, 3, 11);
        ListTag recent = data.getList("recent", 10);
        if (!recent.isEmpty()) {
            // Up to three recent responses fit only in a tall box, 245 pixels or more. Shorter
            // boxes show one entry, along with its guild and team line.
            int rows = boxH >= 245 ? Math.min(3, recent.size()) : 1;
            int hy = y + boxH - (22 + rows * 18);
            // If the history block would overlap the explanation text above it, it falls back to a
            // single entry pinned near the bottom of the box.
            if (hy < ey + 34) {
                rows = 1;
                hy = y + boxH - 40;
            }
            graphics.drawString(font, "RECENT RESPONSES", rx + 12, hy, 0xFF57C7FF, false);
            for (int i = 0; i < rows; i++) {
                CompoundTag item = recent.getCompound(i);
                int by = hy + 13 + i * 18;
                int deaths = item.getInt("deaths");
                int injuries = item.getInt("injuries");
                String status = item.getString("status");
                boolean active = "ACTIVE".equalsIgnoreCase(status);
                // Precedence is active, then deaths, then injuries, then none. An entry with both
                // deaths and injuries reports only the deaths, and the color chosen below follows
                // the same order.
                String result = active ? "in progress" : deaths > 0 ? deaths + " dead" : injuries > 0 ? injuries + " injured" : "no casualties";
                int color = active ? 0xFF57C7FF : deaths > 0 ? 0xFFFF6B7A : injuries > 0 ? 0xFFFFD36A : 0xFF69E39A;
                graphics.drawString(font, fitTextToWidth(status + " • " + item.getString("rank") + " • " + result, rightW - 24), rx + 12, by, color, false);
                // Only the single-row layout has room for the second guild and team line. With
                // three rows, each entry takes 18 pixels, so a 12-pixel second line would run into
                // the next entry.
                if (rows == 1) graphics.drawString(font, fitTextToWidth(item.getString("guild") + " • " + item.getString("team"), rightW - 24), rx + 12, by + 12, 0xFF9AAABD, false);
            }
        }
    }

    private void renderPartnerships(GuiGraphics graphics, int mx, int my) {
        var font = Minecraft.getInstance().font;
        CompoundTag data = view();
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        if (!data.getBoolean("hasGuild")) {
            sectionBox(graphics, x, y, w, 105, "GUILD PARTNERSHIPS");
            graphics.drawString(font, "You need a guild before you can form inter-guild partnerships.", x + 12, y + 37, 0xFF9AAABD, false);
            graphics.drawString(font, "Independent Rankers still use the Emergency network for external assistance.", x + 12, y + 54, 0xFF57C7FF, false);
            return;
        }
        ListTag partnerships = data.getList("partnerships", 10);
        // The agreements box grows by 30 pixels per entry from a 55-pixel base, between 112 and
        // 185. That height fits the five entries drawn below. For example, 3 partnerships give 55
        // + 90 = 145.
        int topH = Math.min(185, Math.max(112, 55 + partnerships.size() * 30));
        sectionBox(graphics, x, y, w, topH, "COOPERATION AGREEMENTS");
        if (partnerships.isEmpty()) {
            graphics.drawString(font, "No active or pending partnerships.", x + 12, y + 37, 0xFF9AAABD, false);
        } else {
            int py = y + 29;
            // This list doesn't scroll; only the first five partnerships are drawn, and any extra
            // entries are not shown here.
            int shown = Math.min(5, partnerships.size());
            for (int i = 0; i < shown; i++) {
                CompoundTag partnership = partnerships.getCompound(i);
                graphics.fill(x + 10, py, x + w - 10, py + 26, i % 2 == 0 ? 0x59132131 : 0x43101B28);
                graphics.drawString(font, fitTextToWidth(partnership.getString("otherGuild"), Math.max(100, w - 330)), x + 18, py + 5, 0xFFE9F5FF, false);
                String state = partnership.getString("status") + " • Trust " + partnership.getInt("relation") + "/100";
                graphics.drawString(font, state, x + 18, py + 16, partnership.getString("status").equals("ACTIVE") ? 0xFF69E39A : 0xFFFFD36A, false);
                // Accept and Decline take priority over End for incoming proposals, and only the
                // Guild Master sees any action buttons.
                if (data.getBoolean("guildMaster") && partnership.getBoolean("incoming")) {
                    drawButton(graphics, x + w - 148, py + 3, 62, 20, "Accept", mx, my, true);
                    drawGhostButton(graphics, x + w - 80, py + 3, 62, 20, "Decline", mx, my, true);
                } else if (data.getBoolean("guildMaster") && partnership.getString("status").equals("ACTIVE")) {
                    drawGhostButton(graphics, x + w - 80, py + 3, 62, 20, "End", mx, my, true);
                }
                py += 30;
            }
        }
        y += topH + 7;
        int bottomH = Math.max(105, panelY + panelH - 49 - y);
        sectionBox(graphics, x, y, w, bottomH, "PARTNERSHIP NETWORK");
        // Non-masters see the network box with an explanation in place of the candidate list, so
        // the bottom layout keeps the same shape.
        if (!data.getBoolean("guildMaster")) {
            graphics.drawString(font, "Only the Guild Master can send, accept or end cooperation agreements.", x + 12, y + 37, 0xFF9AAABD, false);
            return;
        }
        ListTag candidates = data.getList("candidates", 10);
        if (candidates.isEmpty()) {
            graphics.drawString(font, "No new partnership candidates are currently available.", x + 12, y + 37, 0xFF9AAABD, false);
            return;
        }
        int lt = y + 29;
        int rowH = 31;
        int visible = Math.max(1, (y + bottomH - 10 - lt) / rowH);
        int start = clamp(scroll, 0, Math.max(0, candidates.size() - visible));
        for (int i = 0; i < visible && start + i < candidates.size(); i++) {
            CompoundTag candidate = candidates.getCompound(start + i);
            int by = lt + i * rowH;
            graphics.fill(x + 10, by, x + w - 10, by + rowH - 3, i % 2 == 0 ? 0x59132131 : 0x43101B28);
            graphics.drawString(font, fitTextToWidth(candidate.getString("name"), Math.max(100, w - 260)), x + 18, by + 5, 0xFFE9F5FF, false);
            graphics.drawString(font, "Reputation " + candidate.getInt("reputation") + " • " + candidate.getInt("hunters") + " Hunters", x + 18, by + 17, 0xFF9AAABD, false);
            drawButton(graphics, x + w - 104, by + 5, 84, 20, "Propose", mx, my, true);
        }
        drawListScrollbar(graphics, x + w - 2, lt, Math.max(20, visible * rowH - 4), candidates.size(), visible, start);
    }

    private void renderShop(GuiGraphics graphics, int mx, int my) {
        var font = Minecraft.getInstance().font;
        CompoundTag data = view();
        int x = contentX + 10;
        int y = contentY + 6;
        int w = contentW - 20;
        int gap = 7;
        // Four cards share the row with three gaps between them, at a minimum width of 72 each.
        int cardW = Math.max(72, (w - gap * 3) / 4);
        statCard(graphics, x, y, cardW, 48, "GOLD", money(data.getLong("gold")), "Personal balance");
        statCard(graphics, x + cardW + gap, y, cardW, 48, "OFFICIAL STOCK", Integer.toString(marketStockCount(data.getList("catalog", 10))), "Shared with NPC Hunters");
        statCard(graphics, x + (cardW + gap) * 2, y, cardW, 48, "HUNTER LISTINGS", Integer.toString(data.getList("npcListings", 10).size()), "Living second-hand market");
        statCard(graphics, x + (cardW + gap) * 3, y, Math.max(72, w - cardW * 3 - gap * 3), 48, "MARKET EARNINGS", money(data.getLong("marketEarnings")), "Your completed sales");

        y += 56;
        int gap2 = 4;
        // Five mode tabs with four 4-pixel gaps between them. The selected tab is highlighted by a
        // fill drawn before its button.
        int bw = Math.max(64, (w - gap2 * 4) / 5);
        String[] modes = {"official", "secondhand", "crystals", "sell", "listings"};
        String[] labels = {"Official Shop", "Hunter Market", "Crystals", "Sell Items", "My Listings"};
        for (int i = 0; i < modes.length; i++) {
            boolean selected = shopMode.equals(modes[i]);
            if (selected) graphics.fill(x + i * (bw + gap2), y, x + i * (bw + gap2) + bw, y + 22, 0x552B86B5);
            drawButton(graphics, x + i * (bw + gap2), y, bw, 22, labels[i], mx, my, true);
        }
        y += 29;
        // An open item-info view takes priority over every mode, so it stays on screen until
        // marketInfoItemId is cleared, whichever tab is selected.
        if (!marketInfoItemId.isBlank()) renderMarketInfo(graphics, mx, my, x, y, w);
        else if ("official".equals(shopMode)) renderShopBuy(graphics, mx, my, x, y, w);
        else if ("secondhand".equals(shopMode)) renderHunterMarket(graphics, mx, my, x, y, w);
        else if ("crystals".equals(shopMode)) renderShopCrystals(graphics, mx, my, x, y, w);
        else if ("sell".equals(shopMode)) renderShopSellItems(graphics, mx, my, x, y, w);
        else renderShopListings(graphics, mx, my, x, y, w);

        String note = data.getString("pricingNote");
        if (!note.isBlank()) graphics.drawString(font, fitTextToWidth(note, Math.max(80, w - 8)), x + 4, panelY + panelH - 43, 0xFF9AAABD, false);
    }

    private void renderShopBuy(GuiGraphics graphics, int mx, int my, int x, int y, int w) {
        var font = Minecraft.getInstance().font;
        String[] categories = {"ALL", "WEAPONS", "ARMOR", "CONSUMABLES"};
        int cg = 4;
        // Category tab width is kept between 66 and 104 pixels, so on wide panels the tabs don't
        // stretch across the whole row.
        int cw = Math.max(66, Math.min(104, (w - cg * 3) / 4));
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            if (shopCategory.equals(category)) graphics.fill(x + i * (cw + cg), y, x + i * (cw + cg) + cw, y + 18, 0x553B8CB5);
            // Category labels are shown in title case, so "WEAPONS" becomes "Weapons", using the
            // root locale to stay independent of the player's locale. "ALL" is special-cased as
            // "All".
            drawGhostButton(graphics, x + i * (cw + cg), y, cw, 18, category.equals("ALL") ? "All" : category.substring(0, 1) + category.substring(1).toLowerCase(Locale.ROOT), mx, my, true);
        }
        y += 24;
        ListTag all = view().getList("catalog", 10);
        List<CompoundTag> visibleItems = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            CompoundTag item = all.getCompound(i);
            // An item is shown when the filter is ALL or its category matches exactly, so an item
            // with a missing or unknown category appears only under ALL.
            if ("ALL".equals(shopCategory) || shopCategory.equals(item.getString("category"))) visibleItems.add(item);
        }
        int rowH = 43;
        int bottom = panelY + panelH - 52;
        int visible = Math.max(1, (bottom - y) / rowH);
        // Scrolling is clamped against the filtered list, not the full catalog, so switching to a
        // smaller category can't leave the view past its end.
        int start = clamp(scroll, 0, Math.max(0, visibleItems.size() - visible));
        for (int i = 0; i < visible && start + i < visibleItems.size(); i++) {
            CompoundTag item = visibleItems.get(start + i);
            int by = y + i * rowH;
            graphics.fill(x, by, x + w, by + rowH - 3, i % 2 == 0 ? 0x6A142131 : 0x4F101B29);
            ItemStack marketIcon = marketItemStack(item);
            renderMarketItemIcon(graphics, font, marketIcon, x + 8, by + 13, mx, my);
            graphics.drawString(font, fitTextToWidth(item.getString("name"), Math.max(80, w - 360)), x + 31, by + 5, 0xFFE9F5FF, false);
            String metaLine = item.getString("rarity") + " • " + item.getString("itemRank") + "-Rank • Demand " + item.getString("demandLabel");
            graphics.drawString(font, fitTextToWidth(metaLine, Math.max(80, w - 360)), x + 31, by + 18, shopRarityColor(item.getString("rarity")), false);
            String stock = item.getInt("stock") > 0 ? "Stock " + item.getInt("stock") + "/" + item.getInt("maxStock") : "OUT OF STOCK";
            graphics.drawString(font, stock + " • " + item.getString("trend"), x + 31, by + 31, item.getInt("stock") > 0 ? 0xFF9AAABD : 0xFFFF6B7A, false);
            graphics.drawString(font, money(item.getLong("price")), x + w - 190, by + 13, 0xFFFFD36A, false);
            drawGhostButton(graphics, x + w - 128, by + 8, 52, 21, "Info", mx, my, true);
            // Buying is enabled only when the item is in stock and the view data marks it as
            // affordable. Out-of-stock rows are labelled "Out" whatever the balance.
            boolean buyEnabled = item.getInt("stock") > 0 && item.getBoolean("affordable");
            drawButton(graphics, x + w - 70, by + 8, 62, 21, item.getInt("stock") > 0 ? "Buy" : "Out", mx, my, buyEnabled);
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), visibleItems.size(), visible, start);
    }

    private void renderHunterMarket(GuiGraphics graphics, int mx, int my, int x, int y, int w) {
        var font = Minecraft.getInstance().font;
        ListTag listings = view().getList("npcListings", 10);
        if (listings.isEmpty()) {
            sectionBox(graphics, x, y, w, 105, "HUNTER MARKET");
            graphics.drawString(font, "No Hunter or Guild equipment is listed right now.", x + 12, y + 36, 0xFF9AAABD, false);
            graphics.drawString(font, "Listings appear as NPC Hunters replace their equipment.", x + 12, y + 53, 0xFF57C7FF, false);
            return;
        }
        int rowH = 48;
        int bottom = panelY + panelH - 52;
        int visible = Math.max(1, (bottom - y) / rowH);
        int start = clamp(scroll, 0, Math.max(0, listings.size() - visible));
        for (int i = 0; i < visible && start + i < listings.size(); i++) {
            CompoundTag listing = listings.getCompound(start + i);
            int by = y + i * rowH;
            graphics.fill(x, by, x + w, by + rowH - 3, i % 2 == 0 ? 0x6A142131 : 0x4F101B29);
            ItemStack marketIcon = marketItemStack(listing);
            if (marketIcon.isDamageableItem()) {
                // Show the listing's condition as item wear on the icon
                int condition = clamp(listing.getInt("condition"), 1, 100);
                // Condition maps linearly to wear: with a max damage of 250 and 40% condition,
                // damage is round(250 × 0.6) = 150. A full 100% gives 0 damage, so the bar shows
                // as new.
                int damage = (int) Math.round(marketIcon.getMaxDamage() * (1D - condition / 100D));
                // The damage value is capped at max damage minus one, so even a very low condition
                // keeps the icon one point short of breaking instead of drawing a broken item.
                // Items with max damage 0 are kept at 0.
                marketIcon.setDamageValue(clamp(damage, 0, Math.max(0, marketIcon.getMaxDamage() - 1)));
            }
            renderMarketItemIcon(graphics, font, marketIcon, x + 8, by + 15, mx, my);
            graphics.drawString(font, fitTextToWidth(listing.getString("name"), Math.max(80, w - 365)), x + 31, by + 5, 0xFFE9F5FF, false);
            // This line shows the raw condition value, while the icon wear above uses it clamped
            // to 1–100.
            graphics.drawString(font, listing.getString("rarity") + " • " + listing.getInt("condition") + "% condition • " + listing.getString("itemRank") + "-Rank", x + 31, by + 18, shopRarityColor(listing.getString("rarity")), false);
            // The guild suffix is appended only when a seller guild is present, so an independent
            // seller has no dangling separator.
            String seller = listing.getString("seller") + (listing.getString("sellerGuild").isBlank() ? "" : " • " + listing.getString("sellerGuild"));
            graphics.drawString(font, fitTextToWidth("Seller: " + seller, Math.max(80, w - 365)), x + 31, by + 31, 0xFF9AAABD, false);
            graphics.drawString(font, money(listing.getLong("price")), x + w - 190, by + 16, 0xFFFFD36A, false);
            drawGhostButton(graphics, x + w - 128, by + 10, 52, 21, "Info", mx, my, true);
            drawButton(graphics, x + w - 70, by + 10, 62, 21, "Buy", mx, my, listing.getBoolean("affordable"));
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), listings.size(), visible, start);
    }

    private void renderShopCrystals(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        CompoundTag view = view();
        ListTag crystals = view.getList("crystals", Tag.TAG_COMPOUND);

        // Keep the exchange above the global manual/price footer.
        int footerReserve = view.getString("pricingNote").isBlank() ? 58 : 76;
        // The section never drops below 150 pixels, even if that makes it run into the footer on a
        // short panel. The footer reserve grows from 58 to 76 when a pricing note is present.
        int sectionH = Math.max(150, panelY + panelH - footerReserve - y);
        sectionBox(graphics, x, y, w, sectionH, "MANA CRYSTAL EXCHANGE");
        graphics.drawString(font, "Crystals are sold at SLR's normal real-world conversion value.", x + 12, y + 31, 0xFF9AAABD, false);
        graphics.drawString(font, "Inventory: " + view.getInt("crystalCount") + " crystals • "
                + money(view.getLong("crystalValue")), x + 12, y + 45, 0xFFFFD36A, false);
        drawButton(graphics, x + w - 104, y + 29, 92, 22, "Sell All", mouseX, mouseY, view.getInt("crystalCount") > 0);

        int listY = y + 69;
        int rowH = 30;
        int listBottom = y + sectionH - 14;
        // At least one row height is kept, so visible is never zero when the section is cramped.
        int listH = Math.max(rowH, listBottom - listY);
        int visible = Math.max(1, listH / rowH);
        // Clamping writes back into scroll, so an overshoot from a shrinking list or a resized
        // panel stays corrected for later frames. Example: 12 rows with 5 visible gives a start
        // range of 0..7.
        int start = clamp(scroll, 0, Math.max(0, crystals.size() - visible));
        scroll = start;
        for (int i = 0; i < visible && start + i < crystals.size(); i++) {
            CompoundTag row = crystals.getCompound(start + i);
            int ry = listY + i * rowH;
            graphics.fill(x + 10, ry, x + w - 10, ry + rowH - 3, i % 2 == 0 ? 0x5B152332 : 0x45111C28);
            ItemStack iconStack = marketItemStack(row);
            renderMarketItemIcon(graphics, font, iconStack, x + 16, ry + 7, mouseX, mouseY);
            graphics.drawString(font, row.getString("label") + "-Rank Mana Crystal", x + 39, ry + 5, 0xFFE9F5FF, false);
            graphics.drawString(font, "x" + row.getInt("count") + " • " + money(row.getLong("unitValue"))
                    + " each • " + money(row.getLong("totalValue")), x + 39, ry + 17, 0xFF9AAABD, false);
            drawButton(graphics, x + w - 78, ry + 5, 58, 19, "Sell", mouseX, mouseY, row.getInt("count") > 0);
        }
        drawListScrollbar(graphics, x + w - 2, listY, Math.max(20, visible * rowH - 4), crystals.size(), visible, start);
    }

    private void renderShopSellItems(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        ListTag rows = view().getList("sellableInventory", Tag.TAG_COMPOUND);
        if (rows.isEmpty()) {
            sectionBox(graphics, x, y, w, 96, "YOUR EQUIPMENT");
            graphics.drawString(font, "No eligible Hunter equipment found in your inventory.", x + 12, y + 34, 0xFF9AAABD, false);
            graphics.drawString(font, "Mana Crystals use the dedicated Sell Crystals page.", x + 12, y + 50, 0xFF9AAABD, false);
            return;
        }

        int rowH = 38;
        int bottom = panelY + panelH - 52;
        // The 52 pixels under the list are left for the footer. At least one row is always shown.
        int visible = Math.max(1, (bottom - y) / rowH);
        // Unlike the crystal page, this clamped start is not stored back into scroll.
        int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && start + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(start + i);
            int ry = y + i * rowH;
            graphics.fill(x, ry, x + w, ry + rowH - 3, i % 2 == 0 ? 0x6A142131 : 0x4F101B29);
            ItemStack iconStack = marketItemStack(row);
            renderMarketItemIcon(graphics, font, iconStack, x + 9, ry + 10, mouseX, mouseY);
            // The text width leaves about 282 pixels on the right for the estimate and the List
            // button, but never drops below 80.
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(80, w - 282)), x + 32, ry + 5, 0xFFE9F5FF, false);
            String meta = row.getString("rarity") + " • " + row.getInt("condition") + "% condition"
                    + (row.getBoolean("enchanted") ? " • Enchanted" : "");
            graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 282)), x + 32, ry + 18, shopRarityColor(row.getString("rarity")), false);
            graphics.drawString(font, "Est. " + money(row.getLong("estimatedValue")), x + w - 174, ry + 12, 0xFFFFD36A, false);
            drawButton(graphics, x + w - 70, ry + 7, 62, 21, "List", mouseX, mouseY, true);
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), rows.size(), visible, start);
    }

    private void renderShopListings(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        ListTag rows = view().getList("listings", Tag.TAG_COMPOUND);
        if (rows.isEmpty()) {
            sectionBox(graphics, x, y, w, 105, "MY LISTINGS");
            graphics.drawString(font, "You have no active listings.", x + 12, y + 36, 0xFF9AAABD, false);
            graphics.drawString(font, "List equipment and NPC buyers will submit competing offers.", x + 12, y + 53, 0xFF57C7FF, false);
            return;
        }

        int rowH = 54;
        int bottom = panelY + panelH - 52;
        int visible = Math.max(1, (bottom - y) / rowH);
        int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && start + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(start + i);
            int ry = y + i * rowH;
            graphics.fill(x, ry, x + w, ry + rowH - 4, i % 2 == 0 ? 0x71152232 : 0x55111C29);
            ItemStack iconStack = marketItemStack(row);
            renderMarketItemIcon(graphics, font, iconStack, x + 9, ry + 10, mouseX, mouseY);
            graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(80, w - 342)), x + 32, ry + 6, 0xFFE9F5FF, false);
            graphics.drawString(font, row.getString("rarity") + " • " + row.getInt("condition") + "% • Est. "
                    + money(row.getLong("estimatedValue")), x + 32, ry + 20, shopRarityColor(row.getString("rarity")), false);

            // Accept and Reject are drawn only when bestOffer is a compound tag. Cancel is drawn
            // on every listing row.
            boolean hasOffer = row.contains("bestOffer", Tag.TAG_COMPOUND);
            if (hasOffer) {
                CompoundTag offer = row.getCompound("bestOffer");
                graphics.drawString(font, fitTextToWidth("Best: " + offer.getString("buyer") + " • "
                        + money(offer.getLong("amount")) + " • " + row.getInt("openOffers") + " offer(s)", Math.max(90, w - 285)),
                        x + 32, ry + 35, 0xFF69E39A, false);
                drawButton(graphics, x + w - 214, ry + 8, 64, 20, "Accept", mouseX, mouseY, true);
                drawButton(graphics, x + w - 144, ry + 8, 64, 20, "Reject", mouseX, mouseY, true);
            } else {
                graphics.drawString(font, "Waiting for buyer offers...", x + 32, ry + 35, 0xFF9AAABD, false);
            }
            drawGhostButton(graphics, x + w - 74, ry + 31, 66, 17, "Cancel", mouseX, mouseY, true);
        }
        drawListScrollbar(graphics, x + w - 2, y, Math.max(20, visible * rowH - 4), rows.size(), visible, start);
    }

    private void renderMarketInfo(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        Font font = Minecraft.getInstance().font;
        CompoundTag row = findMarketInfoRow(marketInfoItemId);
        // When the selected item no longer appears in the catalog or the NPC listings, the
        // selection is cleared so later frames stop looking it up.
        if (row == null) {
            marketInfoItemId = "";
            return;
        }

        drawGhostButton(graphics, x, y, 62, 19, "Back", mouseX, mouseY, true);
        ItemStack icon = marketItemStack(row);
        renderMarketItemIcon(graphics, font, icon, x + 74, y + 2, mouseX, mouseY);
        graphics.drawString(font, fitTextToWidth(row.getString("name"), Math.max(80, w - 110)), x + 96, y + 2, 0xFFE9F5FF, false);
        graphics.drawString(font, row.getString("rarity") + " • " + row.getString("itemRank") + "-Rank",
                x + 96, y + 14, shopRarityColor(row.getString("rarity")), false);
        y += 28;

        int gap = 7;
        // Four stat cards share the width with three gaps. The last card takes whatever remains so
        // rounding does not leave a gap on the right. Example: w=320 gives cw=(320-21)/4=74, and
        // the last card is 320-222-21=77.
        int cw = Math.max(70, (w - gap * 3) / 4);
        statCard(graphics, x, y, cw, 45, "CURRENT", money(row.getLong("price")), row.getString("trend"));
        statCard(graphics, x + cw + gap, y, cw, 45, "7D AVG", money(row.getLong("average7")), marketChangeLabel(row.getDouble("change7")));
        statCard(graphics, x + (cw + gap) * 2, y, cw, 45, "DEMAND", row.getString("demandLabel"), "Index " + row.getInt("demand") + "/100");
        statCard(graphics, x + (cw + gap) * 3, y, Math.max(70, w - cw * 3 - gap * 3), 45, "7D VOLUME", Integer.toString(row.getInt("volume7")), "Recorded sales");
        y += 54;

        // Chart always keeps the standard minimum height and grows only when more room exists.
        CompoundTag currentView = view();
        int footerReserve = currentView.getString("pricingNote").isBlank() ? 58 : 76;
        // The info block below the chart needs an extra line when restockIn is present.
        int infoH = row.contains("restockIn") ? 44 : 30;
        int availableForGraph = panelY + panelH - footerReserve - y - infoH - 7;
        // The graph height is held between 100 and 155. The floor wins over the space left, so the
        // chart can overlap the footer on short panels.
        int graphH = Math.max(100, Math.min(155, availableForGraph));
        sectionBox(graphics, x, y, w, graphH, "PRICE HISTORY — LAST 30 SOCIETY DAYS");
        renderMarketPriceGraph(graphics, row.getList("history", Tag.TAG_COMPOUND),
                x + 12, y + 29, w - 24, graphH - 43, mouseX, mouseY);
        y += graphH + 7;

        String stockText = row.contains("stock") ? row.getInt("stock") + "/" + row.getInt("maxStock") : "Second-hand only";
        graphics.drawString(font, fitTextToWidth("Official stock: " + stockText + "  •  Second-hand listings: "
                + row.getInt("secondHandSupply"), Math.max(80, w - 16)), x + 8, y + 3, 0xFF9AAABD, false);
        if (row.getLong("lowestListing") > 0) {
            graphics.drawString(font, "Lowest second-hand: " + money(row.getLong("lowestListing")),
                    x + 8, y + 17, 0xFF69E39A, false);
        }
        if (row.contains("restockIn")) {
            graphics.drawString(font, "Estimated restock: ~" + row.getLong("restockIn") + " day(s)",
                    x + 8, y + 31, 0xFF57C7FF, false);
        }
    }

    private void renderMarketPriceGraph(GuiGraphics graphics, ListTag history, int x, int y, int w, int h,
                                        int mouseX, int mouseY) {
        graphics.fill(x, y, x + w, y + h, 0x48101927);
        graphics.fill(x, y + h - 1, x + w, y + h, 0x663B5A72);
        graphics.fill(x, y, x + 1, y + h, 0x663B5A72);
        // Three horizontal guide lines.
        for (int i = 1; i <= 3; i++) {
            // The lines sit at quarters of the height. Example: h=112 puts them at offsets 28, 56
            // and 83.
            int gy = y + (int) Math.round(i * (h - 1) / 4.0D);
            graphics.fill(x + 1, gy, x + w, gy + 1, 0x2C3B5A72);
        }
        // Frame and guides are drawn first, so short or missing history still shows an empty
        // chart.
        if (history == null || history.size() < 2 || w < 12 || h < 20) return;

        // Only the last 30 entries are plotted, matching the section title.
        int start = Math.max(0, history.size() - 30);
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = start; i < history.size(); i++) {
            long price = history.getCompound(i).getLong("price");
            min = Math.min(min, price);
            max = Math.max(max, price);
        }
        if (min == Long.MAX_VALUE) return;
        // A flat series would divide by zero below, so the range is widened to 1 and every point
        // lands on the bottom line.
        if (max <= min) max = min + 1L;

        int points = history.size() - start;
        int[] pointX = new int[points];
        int[] pointY = new int[points];
        for (int i = 0; i < points; i++) {
            long price = history.getCompound(start + i).getLong("price");
            // Points spread evenly so the first is at the left edge and the last at x+w-1.
            int px = x + (points <= 1 ? 0 : (int) Math.round(i * (w - 1) / (double) (points - 1)));
            // Price is mapped from min..max onto h-4 pixels, with the highest price at the top.
            // Example: h=100, min=0, max=200, price=100 gives py=y+98-48=y+50.
            int py = y + h - 2 - (int) Math.round((price - min) * (h - 4) / (double) (max - min));
            pointX[i] = px;
            pointY[i] = clamp(py, y + 1, y + h - 2);
        }

        // Draw a soft wide under-layer, then the main line on top.
        for (int i = 1; i < points; i++) drawMarketLine(graphics, pointX[i - 1], pointY[i - 1], pointX[i], pointY[i], 0x663ABEFF, 3);
        for (int i = 1; i < points; i++) drawMarketLine(graphics, pointX[i - 1], pointY[i - 1], pointX[i], pointY[i], 0xFF57C7FF, 2);
        for (int i = 0; i < points; i++) {
            graphics.fill(pointX[i] - 2, pointY[i] - 2, pointX[i] + 3, pointY[i] + 3, 0xAA183247);
            graphics.fill(pointX[i] - 1, pointY[i] - 1, pointX[i] + 2, pointY[i] + 2, 0xFF57C7FF);
        }

        // Hover snaps to the point nearest by x only. On a tie, the earlier point wins.
        int hovered = -1;
        if (inside(mouseX, mouseY, x, y, w, h)) {
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < points; i++) {
                int dist = Math.abs(mouseX - pointX[i]);
                if (dist < bestDistance) {
                    bestDistance = dist;
                    hovered = i;
                }
            }
        }
        if (hovered >= 0) {
            int px = pointX[hovered];
            int py = pointY[hovered];
            graphics.fill(px, y + 1, px + 1, y + h - 1, 0x44A9E5FF);
            graphics.fill(px - 2, py - 2, px + 3, py + 3, 0xFFFFFFFF);
            CompoundTag hoveredRow = history.getCompound(start + hovered);
            String label = "Day " + hoveredRow.getLong("cycle") + " • " + money(hoveredRow.getLong("price"));
            drawHoverLabel(graphics, Minecraft.getInstance().font, label, mouseX + 8, mouseY - 16, x, y, w, h);
        }
        Font font = Minecraft.getInstance().font;
        // The axis labels show the adjusted max, which is min+1 for a flat series.
        graphics.drawString(font, money(max), x + 4, y + 3, 0xFF9AAABD, false);
        graphics.drawString(font, money(min), x + 4, y + h - 11, 0xFF9AAABD, false);
    }

    private void drawMarketLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, int thickness) {
        // One step per pixel along the longer axis leaves no gaps. Identical end points still draw
        // one square.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        // The square side is 2*half+1, so thickness 2 and 3 both give 3 pixels. Thickness 0 or 1
        // gives 1 pixel.
        int half = Math.max(0, thickness / 2);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            int px = (int) Math.round(x1 + (x2 - x1) * t);
            int py = (int) Math.round(y1 + (y2 - y1) * t);
            graphics.fill(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    private CompoundTag findMarketInfoRow(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        ListTag catalog = view().getList("catalog", Tag.TAG_COMPOUND);
        for (int i = 0; i < catalog.size(); i++) {
            CompoundTag row = catalog.getCompound(i);
            // Catalog rows match on either itemId or id, ignoring case. The first match wins, and
            // catalog rows take priority over NPC listings.
            if (itemId.equalsIgnoreCase(row.getString("itemId")) || itemId.equalsIgnoreCase(row.getString("id"))) {
                return row;
            }
        }
        ListTag listings = view().getList("npcListings", Tag.TAG_COMPOUND);
        for (int i = 0; i < listings.size(); i++) {
            CompoundTag row = listings.getCompound(i);
            if (itemId.equalsIgnoreCase(row.getString("itemId"))) return row;
        }
        return null;
    }

    private static int marketStockCount(ListTag catalog) {
        int total = 0;
        if (catalog == null) return 0;
        // Negative stock values are counted as zero, so a bad entry cannot lower the total.
        for (int i = 0; i < catalog.size(); i++) total += Math.max(0, catalog.getCompound(i).getInt("stock"));
        return total;
    }

    private static String marketChangeLabel(double change) {
        // Changes within ±0.05 count as stable. The value is treated as a percentage already and
        // is not multiplied by 100. Locale.ROOT keeps a dot as the decimal separator.
        if (change > 0.05D) return String.format(Locale.ROOT, "+%.1f%% / 7d", change);
        if (change < -0.05D) return String.format(Locale.ROOT, "%.1f%% / 7d", change);
        return "Stable / 7d";
    }

    private boolean clickShop(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 6 + 56;
        int w = contentW - 20;
        int buttonGap = 4;
        int buttonW = Math.max(64, (w - buttonGap * 4) / 5);
        String[] modes = {"official", "secondhand", "crystals", "sell", "listings"};
        for (int i = 0; i < modes.length; i++) {
            // Mode buttons sit above everything else, so they are tested first; switching mode
            // also closes any open item info and resets scroll, because the old scroll index
            // belongs to a different list.
            if (inside(mouseX, mouseY, x + i * (buttonW + buttonGap), y, buttonW, 22)) { shopMode = modes[i]; marketInfoItemId = ""; scroll = 0; return true; }
        }
        y += 29;
        // While an item info view is open, only the back button at the top left reacts. Every
        // other click falls through as unhandled, so row buttons under the info view cannot fire.
        if (!marketInfoItemId.isBlank()) {
            if (inside(mouseX, mouseY, x, y, 62, 19)) { marketInfoItemId = ""; return true; }
            return false;
        }
        if ("official".equals(shopMode)) {
            String[] categories = {"ALL", "WEAPONS", "ARMOR", "CONSUMABLES"};
            int cg = 4;
            // The category width is held between 66 and 104. For example, w = 500 gives (500 - 12)
            // / 4 = 122, which is capped to 104.
            int cw = Math.max(66, Math.min(104, (w - cg * 3) / 4));
            for (int i = 0; i < categories.length; i++) {
                if (inside(mouseX, mouseY, x + i * (cw + cg), y, cw, 18)) { shopCategory = categories[i]; scroll = 0; return true; }
            }
            y += 24;
            var all = view.getList("catalog", 10);
            List<CompoundTag> rows = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                CompoundTag row = all.getCompound(i);
                // Rows are filtered here the same way as when drawn, so the index start + i points
                // to the row the user actually sees under the cursor.
                if ("ALL".equals(shopCategory) || shopCategory.equals(row.getString("category"))) rows.add(row);
            }
            int rowH = 43;
            // At least one row always counts as visible, even when the panel is too short. 52 is
            // the bottom margin kept free below the list.
            int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
            // The scroll value is clamped again on every click, so a stale scroll value left from
            // a longer list cannot index past the end. If rows fit entirely, start is 0.
            int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
            for (int i = 0; i < visible && start + i < rows.size(); i++) {
                CompoundTag row = rows.get(start + i);
                int ry = y + i * rowH;
                // The info button is tested before buy, and its area ends at w - 76, before the
                // buy area starts at w - 70. A click in the 6-pixel gap hits neither.
                if (inside(mouseX, mouseY, x + w - 128, ry + 8, 52, 21)) { marketInfoItemId = row.getString("itemId"); return true; }
                // Buy only fires when the server-sent view reports stock and affordability. A
                // click on a disabled button returns false instead of being swallowed.
                if (inside(mouseX, mouseY, x + w - 70, ry + 8, 62, 21) && row.getInt("stock") > 0 && row.getBoolean("affordable")) {
                    act("BUY_MARKET_ITEM", row.getString("id"), 0, "");
                    return true;
                }
            }
            return false;
        }
        if ("secondhand".equals(shopMode)) {
            var rows = view.getList("npcListings", 10);
            int rowH = 48;
            int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
            int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
            for (int i = 0; i < visible && start + i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(start + i);
                int ry = y + i * rowH;
                if (inside(mouseX, mouseY, x + w - 128, ry + 10, 52, 21)) { marketInfoItemId = row.getString("itemId"); return true; }
                if (inside(mouseX, mouseY, x + w - 70, ry + 10, 62, 21) && row.getBoolean("affordable")) { act("BUY_NPC_MARKET_LISTING", row.getString("id"), 0, ""); return true; }
            }
            return false;
        }
        if ("crystals".equals(shopMode)) {
            var crystals = view.getList("crystals", 10);
            // The sell-all button is checked before the per-rank rows. "ALL" is passed both as the
            // target and as the last argument.
            if (inside(mouseX, mouseY, x + w - 104, y + 29, 92, 22) && view.getInt("crystalCount") > 0) { act("SELL_PERSONAL_CRYSTALS", "ALL", 0, "ALL"); return true; }
            // Crystal rows start 69 pixels below the mode row, leaving room for the summary and
            // the sell-all button above. The bottom margin here is 64 rather than 52.
            int listY = y + 69;
            int rowH = 30;
            int listBottom = panelY + panelH - 64;
            int visible = Math.max(1, (listBottom - listY) / rowH);
            int start = clamp(scroll, 0, Math.max(0, crystals.size() - visible));
            for (int i = 0; i < visible && start + i < crystals.size(); i++) {
                CompoundTag row = crystals.getCompound(start + i);
                int ry = listY + i * rowH;
                if (inside(mouseX, mouseY, x + w - 78, ry + 5, 58, 19) && row.getInt("count") > 0) {
                    // The target is the crystal rank as a decimal string, not a row id.
                    act("SELL_PERSONAL_CRYSTALS", Integer.toString(row.getInt("rank")), 0, "");
                    return true;
                }
            }
            return false;
        }
        if ("sell".equals(shopMode)) {
            var rows = view.getList("sellableInventory", 10);
            int rowH = 38;
            int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
            int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
            for (int i = 0; i < visible && start + i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(start + i);
                int ry = y + i * rowH;
                // Listing sends the inventory slot number taken from the view. It is only as
                // current as the last view the client received.
                if (inside(mouseX, mouseY, x + w - 70, ry + 7, 62, 21)) { act("LIST_PERSONAL_ITEM", Integer.toString(row.getInt("slot")), 0, ""); return true; }
            }
            return false;
        }
        // Any mode not matched above falls through to the player's own listings.
        var rows = view.getList("listings", 10);
        int rowH = 54;
        int visible = Math.max(1, (panelY + panelH - 52 - y) / rowH);
        int start = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && start + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(start + i);
            int ry = y + i * rowH;
            // Type 10 is a compound tag. Accept and reject buttons exist only when a best offer is
            // present, and the offer id is passed as the last argument.
            boolean hasOffer = row.contains("bestOffer", 10);
            if (hasOffer) {
                CompoundTag offer = row.getCompound("bestOffer");
                if (inside(mouseX, mouseY, x + w - 214, ry + 8, 64, 20)) { act("ACCEPT_MARKET_OFFER", row.getString("id"), 0, offer.getString("id")); return true; }
                if (inside(mouseX, mouseY, x + w - 144, ry + 8, 64, 20)) { act("REJECT_MARKET_OFFER", row.getString("id"), 0, offer.getString("id")); return true; }
            }
            // Cancel sits on a second line of the row (ry + 31), so it never overlaps the offer
            // buttons on the first line.
            if (inside(mouseX, mouseY, x + w - 74, ry + 31, 66, 17)) { act("CANCEL_MARKET_LISTING", row.getString("id"), 0, ""); return true; }
        }
        return false;
    }

    private static ItemStack marketItemStack(CompoundTag row) {
        if (row == null) return ItemStack.EMPTY;
        String rawId = row.getString("itemId");
        // If itemId is missing or blank, the row's own "id" is used as the item id. This lets
        // catalog-style rows whose id is an item id still get an icon.
        if (rawId == null || rawId.isBlank()) {
            rawId = row.getString("id");
        }
        if (rawId == null || rawId.isBlank()) return ItemStack.EMPTY;
        // tryParse returns null for a malformed id, and the registry check keeps unknown items
        // from resolving to the registry default. Either case gives an empty stack, which draws
        // nothing.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == null) return ItemStack.EMPTY;
            ItemStack stack = new ItemStack(item);
            // Type 3 is int. countInSlot takes precedence over count, and both are raised to at
            // least 1, so a zero or negative count still shows an icon.
            if (row.contains("countInSlot", 3)) stack.setCount(Math.max(1, row.getInt("countInSlot")));
            else if (row.contains("count", 3)) stack.setCount(Math.max(1, row.getInt("count")));
            // Damage is only applied to damageable items and is clamped to 0..maxDamage.
            if (stack.isDamageableItem() && row.contains("damage", 3)) stack.setDamageValue(Math.max(0, Math.min(stack.getMaxDamage(), row.getInt("damage"))));
            return stack;
        }
        return ItemStack.EMPTY;
    }

    private void drawHoverLabel(GuiGraphics graphics, Font font, String text, int preferredX, int preferredY, int minX, int minY, int areaW, int areaH) {
        int bw = font.width(text) + 8;
        int bh = 14;
        // The label is pushed inside the area with a 4-pixel margin. If the text is wider than the
        // area, the upper bound drops below the lower one, and the result depends on clamp's
        // handling of that case.
        int bx = clamp(preferredX, minX + 4, minX + areaW - bw - 4);
        int by = clamp(preferredY, minY + 4, minY + areaH - bh - 4);
        graphics.fill(bx, by, bx + bw, by + bh, 0xE8101822);
        graphics.fill(bx, by, bx + bw, by + 1, 0xFF29415D);
        graphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF29415D);
        graphics.fill(bx, by, bx + 1, by + bh, 0xFF29415D);
        graphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0xFF29415D);
        graphics.drawString(font, text, bx + 4, by + 3, 0xFFE9F5FF, false);
    }

    private void renderMarketItemIcon(GuiGraphics graphics, Font font, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        graphics.renderItem(stack, x, y);
        if (inside(mouseX, mouseY, x, y, 16, 16)) {
            graphics.renderTooltip(font, stack, mouseX, mouseY);
        }
    }

    private static int shopRarityColor(String rarity) {
        // A null or unknown rarity, including "COMMON", uses the default text color. The match
        // ignores case.
        if (rarity == null) return 0xFFE9F5FF;
        return switch (rarity.toUpperCase(Locale.ROOT)) {
            case "UNCOMMON" -> 0xFFFFE16A;
            case "RARE" -> 0xFF65DDEB;
            case "EPIC" -> 0xFFE28CFF;
            default -> 0xFFE9F5FF;
        };
    }

    private void renderFinances(GuiGraphics graphics, int mouseX, int mouseY) {
        CompoundTag view = view();
        Font font = Minecraft.getInstance().font;
        int x = contentX + 12;
        int y = contentY + 18;
        int w = contentW - 24;
        // Without a guild, only the player's own gold is shown, and the method returns before any
        // guild field is read.
        if (!view.getBoolean("hasGuild")) {
            sectionBox(graphics, x, y, w, 90, "FINANCIAL OVERVIEW");
            graphics.drawString(font, HunterSocietyUiText.tr("§7No guild finances available while unaffiliated."), x + 12, y + 32, 0xFF9AAABD, false);
            drawKVAt(graphics, x + 12, y + 54, w - 24, "Your SLR Gold", money(view.getLong("playerGold")));
            return;
        }

        graphics.drawString(font, fitTextToWidth("§b§l" + view.getString("name") + " — " + HunterSocietyUiText.tr("Financial Overview"), Math.max(80, w)), x, y, 0xFF57C7FF, false);
        y += 24;

        int gap = 8;
        int cardW = Math.max(70, (w - gap * 2) / 3);
        statCard(graphics, x, y, cardW, 52, "TREASURY", money(view.getLong("treasury")), "Guild operating funds");
        statCard(graphics, x + cardW + gap, y, cardW, 52, "PAYROLL", money(view.getLong("payroll")), "Daily cost");
        // The third card takes the remaining width, so rounding leftovers from the division land
        // on it rather than leaving a gap on the right.
        statCard(graphics, x + (cardW + gap) * 2, y, Math.max(70, w - cardW * 2 - gap * 2), 52, "ROSTER VALUE", money(view.getLong("rosterValue")), "Market value");
        y += 64;

        // A player-run guild (npcEconomy false) gets a treasury with deposit and withdraw buttons.
        // The other layout below is read-only statistics.
        if (!view.getBoolean("npcEconomy")) {
            int playerBoxH = 118;
            sectionBox(graphics, x, y, w, playerBoxH, "GUILD TREASURY");
            int halfW = Math.max(100, (w - 34) / 2);
            int leftX = x + 12;
            int rightX = x + 22 + halfW;
            int fy = y + 31;
            drawKVAt(graphics, leftX, fy, halfW, "Personal SLR Gold", money(view.getLong("playerGold"))); fy += 18;
            drawKVAt(graphics, leftX, fy, halfW, "Deposits", money(view.getLong("deposits"))); fy += 18;
            drawKVAt(graphics, leftX, fy, halfW, "Crystal sales", money(view.getLong("crystalSales")));

            fy = y + 31;
            int rightKV = Math.max(80, w - (rightX - x) - 12);
            drawKVAt(graphics, rightX, fy, rightKV, "Withdrawals", money(view.getLong("withdrawals"))); fy += 18;
            drawKVAt(graphics, rightX, fy, rightKV, "Market in / out", "+" + money(view.getLong("marketIncome")) + " / -" + money(view.getLong("marketSpent")));
            fy += 18;
            drawKVAt(graphics, rightX, fy, rightKV, "Operations spent", money(view.getLong("operationSpent")));

            int actionY = y + playerBoxH - 28;
            int actionGap = 6;
            int actionW = Math.max(72, (w - 24 - actionGap) / 2);
            int lastW = Math.max(72, w - 24 - actionW - actionGap);
            drawButton(graphics, x + 12, actionY, actionW, 20, "Deposit Gold", mouseX, mouseY, view.getLong("playerGold") > 0);
            // Withdraw is enabled only for the owner and only when the treasury is positive.
            // Deposit needs personal gold above zero.
            drawButton(graphics, x + 12 + actionW + actionGap, actionY, lastW, 20, "Withdraw Gold", mouseX, mouseY, view.getBoolean("owner") && view.getLong("treasury") > 0);

            int opsY = y + playerBoxH + 10;
            // The operations box stretches to the panel bottom but keeps at least 104 pixels, so
            // on short screens it can run past the panel.
            int opsH = Math.max(104, panelY + panelH - 38 - opsY);
            sectionBox(graphics, x, opsY, w, opsH, "RECENT OPERATIONS");
            int colGap = 12;
            int half = Math.max(110, (w - 24 - colGap) / 2);
            leftX = x + 12;
            rightX = leftX + half + colGap;
            int oy = opsY + 31;
            drawKVAt(graphics, leftX, oy, half, "Raids / Mining", count(view.getLong("recentRaids")) + " / " + count(view.getLong("recentMining"))); oy += 20;
            drawKVAt(graphics, leftX, oy, half, "Crystals recovered", count(view.getLong("recentCrystals"))); oy += 20;
            drawKVAt(graphics, leftX, oy, half, "Assisted raids", count(view.getLong("recentAssists")));
            oy = opsY + 31;
            drawKVAt(graphics, rightX, oy, Math.max(80, w - (rightX - x) - 12), "Operation XP", count(view.getLong("recentXp"))); oy += 20;
            drawKVAt(graphics, rightX, oy, Math.max(80, w - (rightX - x) - 12), "Operation rewards", money(view.getLong("recentGold"))); oy += 20;
            drawKVAt(graphics, rightX, oy, Math.max(80, w - (rightX - x) - 12), "Injuries / Deaths", count(view.getLong("recentInjuries")) + " / " + count(view.getLong("recentDeaths")));
            return;
        }

        int columnsGap = 10;
        int leftW = Math.max(120, (w - columnsGap) / 2);
        int rightX = x + leftW + columnsGap;
        int rightW = Math.max(120, w - leftW - columnsGap);
        // Both columns share one height of at least 118, stretched to within 42 pixels of the
        // panel bottom.
        int boxH = Math.max(118, panelY + panelH - 42 - y);
        sectionBox(graphics, x, y, leftW, boxH, "HEALTH & STABILITY");
        sectionBox(graphics, rightX, y, rightW, boxH, "LIFETIME FLOW");

        int ly = y + 31;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Financial health", view.getString("health")); ly += 20;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Guild stability", view.getInt("stability") + "%  (" + view.getString("lifecycle") + ")"); ly += 20;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Members / levels lost", count(view.getLong("membersLost")) + " / " + count(view.getInt("levelsLost"))); ly += 20;
        drawKVAt(graphics, x + 12, ly, leftW - 24, "Recruitment spent", money(view.getLong("recruitmentSpent")));

        int ry = y + 31;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Income", money(view.getLong("income"))); ry += 20;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Expenses", money(view.getLong("expenses"))); ry += 20;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Raid in / costs", money(view.getLong("raidIncome")) + " / " + money(view.getLong("raidCosts"))); ry += 20;
        drawKVAt(graphics, rightX + 12, ry, rightW - 24, "Transfer balance", "+" + money(view.getLong("transferIncome")) + " / -" + money(view.getLong("transferSpent")));

        // Summary line is only drawn when it fits inside the boxes
        int recentY = y + Math.max(116, boxH - 51);
        if (recentY + 32 < y + boxH) {
            graphics.drawString(font, HunterSocietyUiText.tr("RECENT OPERATIONS"), x + 12, recentY, 0xFF57C7FF, false);
            String recent = HunterSocietyUiText.tr("Raids") + " " + count(view.getLong("recentRaids"))
                    + "  •  " + HunterSocietyUiText.tr("Mining") + " " + count(view.getLong("recentMining"))
                    + "  •  " + HunterSocietyUiText.tr("Crystals") + " " + count(view.getLong("recentCrystals"))
                    + "  •  " + HunterSocietyUiText.tr("Losses") + " " + count(view.getLong("recentDeaths"));
            graphics.drawString(font, fitTextToWidth(recent, Math.max(80, w - 24)), x + 12, recentY + 16, 0xFF9AAABD, false);
        }
    }

    private void renderStorage(GuiGraphics g, int mouseX, int mouseY) {
        CompoundTag v = view(); var font = Minecraft.getInstance().font;
        int x = contentX + 12, y = contentY + 8, w = contentW - 24;
        if (!v.getBoolean("hasGuild")) {
            sectionBox(g,x,y,w,90,"GUILD STORAGE");
            g.drawString(font,HunterSocietyUiText.tr("No guild storage is available while unaffiliated."),x+12,y+34,-6640963,false);
            return;
        }
        // The left column takes half the width, held between 190 and 360. The right column gets
        // the rest but never less than 120, so on narrow panels the two boxes can run past w.
        int gap = 10; int leftW = Math.max(190, Math.min(360, (w-gap)/2)); int rightX = x + leftW + gap; int rightW = Math.max(120, w-leftW-gap);
        // The box height reaches down to the panel bottom, less 32 for the footer and 7 for a
        // margin, but never drops below 190.
        int boxH = Math.max(190, panelY + panelH - 32 - 7 - y);
        sectionBox(g,x,y,leftW,boxH,"MANA CRYSTALS"); sectionBox(g,rightX,y,rightW,boxH,"STORAGE CONTENTS");
        String slotSummary = v.getInt("usedSlots") + " / " + v.getInt("capacity") + " " + HunterSocietyUiText.tr("slots");
        g.drawString(font, slotSummary, x+12,y+29,-6640963,false);
        String resourceSummary = count(v.getInt("uniqueResources")) + " " + HunterSocietyUiText.tr("resources") + "  •  " + count(v.getInt("totalItems")) + " " + HunterSocietyUiText.tr("items");
        g.drawString(font, fitTextToWidth(resourceSummary, Math.max(60, rightW - 24)), rightX+12,y+29,-6640963,false);
        String linkStatus = v.getBoolean("warehouseLinked")
                ? HunterSocietyUiText.tr("HQ Storage Room linked") + (v.getInt("warehouseRooms") > 1 ? " ×" + v.getInt("warehouseRooms") : "")
                : HunterSocietyUiText.tr("No HQ Storage Room linked");
        g.drawString(font, fitTextToWidth(linkStatus, Math.max(60, rightW - 24)), rightX+12,y+41,v.getBoolean("warehouseLinked")?-9837670:-6640963,false);
        String containerStatus = v.getInt("linkedContainers") > 0
                ? v.getInt("linkedContainers") + " " + HunterSocietyUiText.tr("Linked containers") + "  •  " + v.getInt("onlineContainers") + " " + HunterSocietyUiText.tr("online") + "  •  " + v.getInt("physicalSlots") + " " + HunterSocietyUiText.tr("physical slots")
                : HunterSocietyUiText.tr("No physical containers linked");
        g.drawString(font, fitTextToWidth(containerStatus, Math.max(60, rightW - 24)), rightX+12,y+53,v.getInt("linkedContainers")>0?-11674392:-6640963,false);
        ListTag crystals = v.getList("crystals",10); int rowY=y+48, rowH=25;
        for (int i=0;i<crystals.size();i++) {
            CompoundTag row=crystals.getCompound(i); int rank=row.getInt("rank"); int ry=rowY+i*rowH;
            boolean selected=selectedStorageRank==rank; boolean hover=inside(mouseX,mouseY,x+10,ry,leftW-20,21);
            if (selected) g.fill(x+10,ry,x+leftW-10,ry+21,-1255516044); else if (hover) g.fill(x+10,ry,x+leftW-10,ry+21,1780165180); else if(i%2==0) g.fill(x+10,ry,x+leftW-10,ry+21,857285426);
            String rankLabel = row.getString("rankLabel");
            int markerY = centeredTextY(ry, 21);
            g.drawString(font, rankLabel + "-RANK", x+16, markerY, rankColor(rankLabel), false);
            String guildText=HunterSocietyUiText.tr("Guild")+"  "+count(row.getInt("count"))+"  •  ≈"+money(row.getLong("saleValue"));
            String playerText=HunterSocietyUiText.tr("You")+"  "+count(row.getInt("playerCount"));
            g.drawString(font,fitTextToWidth(guildText,Math.max(36,leftW-190)),x+86,markerY,-1444353,false);
            // The "You" column sits 112 pixels from the right edge of the left box, but never
            // closer than 160 to x, so it does not cover the rank label.
            g.drawString(font,fitTextToWidth(playerText,Math.max(36,100)),x+Math.max(160,leftW-112),markerY,-6640963,false);
        }
        // Four buttons share the row width less three 4-pixel gaps. For example, leftW 360 gives
        // aw 336, bw 81 and lw 93, and the last button takes the remainder left by integer
        // division.
        int actionsY=y+boxH-32, g4=4, aw=leftW-24, bw=Math.max(1,(aw-g4*3)/4), lw=Math.max(1,aw-bw*3-g4*3);
        // If selectedStorageRank matches no crystal row, this yields 0 and disables Sell and both
        // Take buttons.
        int selectedCount=storageCrystalCount(crystals,selectedStorageRank,"count");
        int playerTotal=0; for(int i=0;i<crystals.size();i++)playerTotal+=crystals.getCompound(i).getInt("playerCount");
        drawButton(g,x+12,actionsY,bw,20,"Deposit",mouseX,mouseY,playerTotal>0); drawButton(g,x+12+bw+g4,actionsY,bw,20,"Sell",mouseX,mouseY,selectedCount>0); drawButton(g,x+12+(bw+g4)*2,actionsY,bw,20,"Take 1",mouseX,mouseY,selectedCount>0); drawButton(g,x+12+(bw+g4)*3,actionsY,lw,20,"Take 64",mouseX,mouseY,selectedCount>0);
        // The scroll offset is clamped here on every frame, so it stays valid when the list
        // shrinks. For example, 30 rows with 8 visible allow offsets 0 to 22.
        ListTag contents=v.getList("contents",10); int cy=y+74; int maxRows=Math.max(1,(boxH-94)/20); int maxScroll=Math.max(0,contents.size()-maxRows); scroll=clamp(scroll,0,maxScroll);
        if(contents.isEmpty()) g.drawString(font,fitTextToWidth(HunterSocietyUiText.tr("Storage is empty. Mining teams will deposit crystals here automatically."),Math.max(50,rightW-24)),rightX+12,cy+4,-6640963,false); else {
            for(int i=0;i<maxRows&&scroll+i<contents.size();i++){int idx=scroll+i; CompoundTag row=contents.getCompound(idx);int ry=cy+i*20;
                if(idx%2==0)g.fill(rightX+10,ry-2,rightX+rightW-10,ry+16,672736050);
                String name=row.getString("name");
                // A crystalRank of 0 or less marks an item that is not a crystal and gets the
                // default text color.
                int rank=row.getInt("crystalRank"); int color=rank>0?rankColor(storageRankLabel(rank)):-1444353; int lineY=centeredTextY(ry-2,18);
                String amount="x"+count(row.getInt("count"));
                int amountW=font.width(amount);
                g.drawString(font,fitTextToWidth(name,Math.max(36,rightW-42-amountW)),rightX+14,lineY,color,false);
                g.drawString(font,amount,rightX+rightW-14-amountW,lineY,-1444353,false);
            }
            drawListScrollbar(g,rightX+rightW-7,cy-2,maxRows*20-2,contents.size(),maxRows,scroll);
        }
    }

    private boolean clickFinances(double mx, double my) {
        // There are no treasury actions without a guild or while the economy is run by NPCs.
        CompoundTag v = view(); if(!v.getBoolean("hasGuild")||v.getBoolean("npcEconomy")) return false;
        // This vertical offset has to match the row where the finance screen draws its deposit and
        // withdraw buttons.
        int x = contentX+12, y = contentY + 18 + 24 + 64, w = contentW-24, h = 118;
        int ay = y + h - 28; int bw=Math.max(72,(w-24-6)/2); int a=x+12,b=x+12+bw+6,wd=Math.max(72,w-24-bw-6);
        // The amount modal opens with the whole balance as its default, capped at 5000. Deposit
        // needs gold on the player, and withdraw also needs the player to be the owner and the
        // treasury to hold funds.
        if(inside(mx,my,a,ay,bw,20) && v.getLong("playerGold")>0L){openAmountModal("treasury_deposit","",Math.min(v.getLong("playerGold"),5000L));return true;}
        if(inside(mx,my,b,ay,wd,20) && v.getBoolean("owner") && v.getLong("treasury")>0L){openAmountModal("treasury_withdraw","",Math.min(v.getLong("treasury"),5000L));return true;}
        return false;
    }

    /**
     * Hit areas repeat renderStorage's geometry (leftW, boxH, row pitch 25, row height 21,
     * four-button split), so a layout change in one method has to be made in the other too, or
     * clicks land on the wrong control.
     */
    private boolean clickStorage(double mx, double my) {
        CompoundTag v=view(); if(!v.getBoolean("hasGuild"))return false; int x=contentX+12,y=contentY+8,w=contentW-24,gap=10; int leftW=Math.max(190,Math.min(360,(w-gap)/2)); int boxH=Math.max(190,panelY + panelH - 32 - 7 - y); ListTag crystals=v.getList("crystals",10); int rowY=y+48;
        // Row hits are checked before the action buttons and return at once, so a click that lands
        // on both selects a rank and fires no action.
        for(int i=0;i<crystals.size();i++){int ry=rowY+i*25; if(inside(mx,my,x+10,ry,leftW-20,21)){selectedStorageRank=crystals.getCompound(i).getInt("rank");return true;}}
        int actionsY=y+boxH-32,g4=4,aw=leftW-24,bw=Math.max(1,(aw-g4*3)/4),lw=Math.max(1,aw-bw*3-g4*3); int playerTotal=0; for(int i=0;i<crystals.size();i++)playerTotal+=crystals.getCompound(i).getInt("playerCount"); int selected=storageCrystalCount(crystals,selectedStorageRank,"count");
        // Each button keeps the same enable rule as its drawn state: Deposit needs crystals on the
        // player, the other three need stock of the selected rank. Take 1 and Take 64 send fixed
        // amounts, and Sell opens a modal with the guild's stored count as its default.
        if(inside(mx,my,x+12,actionsY,bw,20)&&playerTotal>0){act("DEPOSIT_GUILD_CRYSTALS","",0L,"");return true;} if(inside(mx,my,x+12+bw+g4,actionsY,bw,20)&&selected>0){openAmountModal("sell_guild_crystals",Integer.toString(selectedStorageRank),selected);return true;} if(inside(mx,my,x+12+(bw+g4)*2,actionsY,bw,20)&&selected>0){act("WITHDRAW_GUILD_CRYSTALS",Integer.toString(selectedStorageRank),1L,"");return true;} if(inside(mx,my,x+12+(bw+g4)*3,actionsY,lw,20)&&selected>0){act("WITHDRAW_GUILD_CRYSTALS",Integer.toString(selectedStorageRank),64L,"");return true;}
        return false;
    }
    /**
     * Returns the given field of the first row whose rank matches, or 0 when no row matches.
     */
    private static int storageCrystalCount(ListTag crystals,int rank,String key){for(int i=0;i<crystals.size();i++){CompoundTag c=crystals.getCompound(i);if(c.getInt("rank")==rank)return c.getInt(key);}return 0;}
    // Ranks outside 1..6 are clamped to the nearest valid rank
    private static String storageRankLabel(int rank){int r=Math.max(1,Math.min(6,rank));return r==6?"S":r==5?"A":r==4?"B":r==3?"C":r==2?"D":"E";}

    private void renderDebug(GuiGraphics g, int mouseX, int mouseY) {
        // Players who are not operators see only the permission notice, and no debug tab is drawn.
        CompoundTag v=view(); var font=Minecraft.getInstance().font; int x=contentX+10,y=contentY+5,w=contentW-20; if(!v.getBoolean("operator")){g.drawString(font,HunterSocietyUiText.tr("§cOperator permission required."),x+4,y+10,-38022,false);return;}
        int tabW=Math.max(56,(w-18)/4); int tabGap=6;
        // Each tab button is shown as active only while its own mode is selected. Any debugMode
        // value not listed here falls back to the System view.
        drawButton(g,x,y,tabW,21,"System",mouseX,mouseY,debugMode.equals("system")); drawButton(g,x+tabW+6,y,tabW,21,"Guild Stats",mouseX,mouseY,debugMode.equals("guild")); drawButton(g,x+(tabW+6)*2,y,tabW,21,"Hunters",mouseX,mouseY,debugMode.equals("hunters")); drawButton(g,x+(tabW+tabGap)*3,y,tabW,21,"Gates",mouseX,mouseY,debugMode.equals("gates")); int y0=y+30;
        if(debugMode.equals("guild")) renderDebugGuild(g,mouseX,mouseY,x,y0,w); else if(debugMode.equals("hunters")) renderDebugHunters(g,mouseX,mouseY,x,y0,w); else if(debugMode.equals("gates")) renderDebugGates(g,mouseX,mouseY,x,y0,w); else renderDebugSystem(g,mouseX,mouseY,x,y0,w);
    }

    private void renderDebugSystem(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w) {
        CompoundTag v=view(); var font=Minecraft.getInstance().font;
        g.drawString(font,HunterSocietyUiText.tr("§bDEVELOPMENT SELF-TEST"),x+2,y,-11024385,false);
        g.drawString(font,fitTextToWidth(HunterSocietyUiText.tr("Simulation benchmarks and population maintenance tools."),Math.max(80,w-4)),x+2,y+15,-6640963,false); y+=36;
        int bw=Math.max(48,(w-18)/4); int bg=6; int bx=x;
        drawButton(g,bx,y,bw,22,"Run 30 Days",mouseX,mouseY,true); bx+=bw+bg; drawButton(g,bx,y,bw,22,"Run 100 Days",mouseX,mouseY,true); bx+=bw+bg; drawButton(g,bx,y,bw,22,"Run 365 Days",mouseX,mouseY,true); bx+=bw+bg; drawButton(g,bx,y,bw,22,"Bootstrap",mouseX,mouseY,true);
        String populationSummary = "Guilds " + count(v.getInt("guilds")) + "/" + count(v.getInt("totalGuilds")) + "  •  Hunters " + count(v.getInt("hunters")) + "  •  Free Agents " + count(v.getInt("freeAgents"));
        g.drawString(font,fitTextToWidth(populationSummary,Math.max(70,w)),x,y+28,-6640963,false); y+=48;
        if(!v.contains("report")){g.drawString(font,HunterSocietyUiText.tr("§7No self-test report in this session yet."),x,y,-6640963,false);return;}
        // A report with zero failures counts as passed, even when it holds no checks at all.
        CompoundTag r=v.getCompound("report"); g.drawString(font,fitTextToWidth(r.getInt("failed")==0?"§aALL TESTS PASSED — "+count(r.getInt("passed"))+" checks":"§c"+count(r.getInt("failed"))+" TEST(S) FAILED",Math.max(70,w)),x,y,-1444353,false);
        String reportSummary = day(r.getInt("days")) + " simulated days  •  Hunter Lv " + oneDecimal(r.getDouble("levelBefore")) + " → " + oneDecimal(r.getDouble("levelAfter")) + "  •  Power " + compact(r.getDouble("powerBefore")) + " → " + compact(r.getDouble("powerAfter"));
        g.drawString(font,fitTextToWidth(reportSummary,Math.max(70,w)),x,y+14,-6640963,false); y+=32;
        // The visible row count is capped at 13 and fitted to the space above the panel bottom,
        // and there is always at least one row. The check list shares the screen-wide scroll
        // field.
        ListTag checks=r.getList("checks",10); int visible=Math.max(1,Math.min(13,(panelY+panelH-54-y)/21)); int maxScroll=Math.max(0,checks.size()-visible); scroll=clamp(scroll,0,maxScroll);
        // Name and detail columns sit at fixed offsets of 50 and 190. The detail text gets the
        // width left after about 198 pixels, but never less than 50.
        for(int i=0;i<visible&&scroll+i<checks.size();i++){CompoundTag c=checks.getCompound(scroll+i);int iy=y+i*21;if((scroll+i)%2==0)g.fill(contentX+8,iy,contentX+contentW-8,iy+18,857285426);String stateKey=c.getBoolean("passed")?"PASS":"FAIL";String state=HunterSocietyUiText.tr(stateKey);int stateY=centeredTextY(iy,18);g.drawString(font,state,x+4,stateY,c.getBoolean("passed")?-9837670:-38022,false);g.drawString(font,fitTextToWidth(c.getString("name"),126),x+50,stateY,-1444353,false);g.drawString(font,fitTextToWidth(c.getString("detail"),Math.max(50,w-198)),x+190,stateY,-6640963,false);}
        drawListScrollbar(g,x+w-3,y,Math.max(12,visible*21-3),checks.size(),visible,scroll);
    }

    private void renderDebugGates(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w) {
        CompoundTag gate = view().getCompound("gateDebug"); var font = Minecraft.getInstance().font;
        int bottom = panelY + panelH - 18;
        int panelHeight = Math.max(190, bottom - y);
        sectionBox(g,x,y,w,panelHeight,"GATE SPAWN DEBUG");
        g.drawString(font, fitTextToWidth(HunterSocietyUiText.tr("Natural SLR Gate placement diagnostics for this server session."), Math.max(80, w - 28)), x + 14, y + 28, -6640963, false);
        int rowY = y + 49; int step = 18;
        drawKVAt(g, x + 14, rowY, w - 28, "Active loaded Gates", count(gate.getInt("active"))); rowY += step;
        drawKVAt(g, x + 14, rowY, w - 28, "Placement searches", count(gate.getLong("siteSearches"))); rowY += step;
        drawKVAt(g, x + 14, rowY, w - 28, "Valid / failed sites", count(gate.getLong("siteSuccesses")) + " / " + count(gate.getLong("siteFailures"))); rowY += step;
        drawKVAt(g, x + 14, rowY, w - 28, "SLR spawn calls", count(gate.getLong("spawnCalls"))); rowY += step;
        drawKVAt(g, x + 14, rowY, w - 28, "Gates spawned", count(gate.getLong("spawnSuccesses"))); rowY += step;
        String rankCounts = "E " + count(gate.getLong("rankE")) + " • D " + count(gate.getLong("rankD")) + " • C " + count(gate.getLong("rankC")) + " • B " + count(gate.getLong("rankB")) + " • A " + count(gate.getLong("rankA")) + " • S " + count(gate.getLong("rankS"));
        drawKVAt(g, x + 14, rowY, w - 28, "Spawned by rank", rankCounts); rowY += step;
        long ticks = gate.getLong("ticksSinceLastAttempt");
        // A negative tick count means no attempt has been recorded yet. Ticks are turned into
        // seconds at 20 per second, so 1200 ticks shows as "60s ago".
        drawKVAt(g, x + 14, rowY, w - 28, "Last attempt", ticks < 0L ? "Not recorded" : count(ticks / 20L) + "s ago"); rowY += step;
        drawKVAt(g, x + 14, rowY, w - 28, "Placement", gate.getInt("normalMinDistance") + "-" + gate.getInt("normalMaxDistance") + " blocks • spacing " + gate.getInt("minGateSpacing") + " • " + gate.getInt("siteAttemptsPerPass") + " tries");
        // The result line is kept at least 66 pixels above the bottom, so it does not overlap the
        // action buttons when many rows are drawn.
        rowY = Math.min(bottom - 66, rowY + 25);
        String result = gate.getString("lastResult");
        g.drawString(font, fitTextToWidth(result, Math.max(80, w - 28)), x + 14, rowY, -11414, false);
        int buttonY = bottom - 28;
        // Three buttons split the inner width with 7-pixel gaps. The last one takes what integer
        // division leaves, with a minimum of 72.
        int gap = 7; int bw = Math.max(72, (w - 28 - gap * 2) / 3); int bw2 = Math.max(72, w - 28 - bw * 2 - gap * 2);
        drawButton(g, x + 14, buttonY, bw, 22, "Force Natural Gate", mouseX, mouseY, true);
        drawButton(g, x + 14 + bw + gap, buttonY, bw, 22, "Reset Counters", mouseX, mouseY, true);
        drawButton(g, x + 14 + (bw + gap) * 2, buttonY, bw2, 22, "Refresh", mouseX, mouseY, true);
    }

    private void renderDebugGuild(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        CompoundTag guild = view().getCompound("myGuild");
        Font font = Minecraft.getInstance().font;
        // Someone without a guild and a guild member who is not the owner both see a short notice
        // box instead of the editor.
        if (!guild.getBoolean("hasGuild")) {
            sectionBox(graphics, x, y, w, 88, "GUILD DEBUG");
            graphics.drawString(font, HunterSocietyUiText.tr("You do not currently own a guild."), x + 14, y + 34,
                    -6640963, false);
            return;
        }
        if (!guild.getBoolean("owner")) {
            sectionBox(graphics, x, y, w, 88, "GUILD DEBUG");
            graphics.drawString(font, HunterSocietyUiText.tr("Guild debug is only available to the Guild Master."),
                    x + 14, y + 34, -38022, false);
            return;
        }
        int bottom = panelY + panelH - 18;
        // The section stretches to the panel bottom less an 18 pixel margin, but never shorter
        // than 190. On small screens it can run past the panel.
        int boxH = Math.max(190, bottom - y);
        sectionBox(graphics, x, y, w, boxH, "GUILD DEBUG \u2014 " + guild.getString("name"));
        graphics.drawString(font,
                fitTextToWidth(HunterSocietyUiText.tr("Operator-only values. Changes are applied to your live SLHS test world."),
                        Math.max(80, w - 28)), x + 14, y + 28, -6640963, false);
        // A negative last acquisition cycle means no acquisition has happened yet.
        String meta = "World Rank " + (guild.getInt("worldRank") > 0 ? "#" + guild.getInt("worldRank") : "Unranked")
                + "  \u2022  Acquisition last cycle " + (guild.getLong("lastAcquisitionCycle") < 0L ? "never / ready"
                : count(guild.getLong("lastAcquisitionCycle")));
        graphics.drawString(font, fitTextToWidth(meta, Math.max(80, w - 28)), x + 14, y + 43, -1444353, false);
        int rowY = y + 64;
        int rowH = 25;
        for (int i = 0; i < DEBUG_GUILD_FIELDS.size(); i++) {
            DebugFieldSpec spec = DEBUG_GUILD_FIELDS.get(i);
            drawDebugEditableRow(graphics, guild, spec, x + 12, rowY + i * rowH, w - 24, mouseX, mouseY);
        }
        int actionsY = rowY + DEBUG_GUILD_FIELDS.size() * rowH + 8;
        int actionGap = 7;
        // Two action buttons share the row. The first takes half the width, at least 100, and the
        // second takes the remaining width, at least 90.
        int half = Math.max(100, (w - 24 - actionGap) / 2);
        drawButton(graphics, x + 12, actionsY, half, 22, "Acquisition Test Ready", mouseX, mouseY, true);
        drawButton(graphics, x + 12 + half + actionGap, actionsY, Math.max(90, w - 24 - half - actionGap), 22,
                "Refresh Values", mouseX, mouseY, true);
        graphics.drawString(font,
                fitTextToWidth(HunterSocietyUiText.tr("Preset boosts only your guild; it does not force another guild to become purchasable."),
                        Math.max(80, w - 28)), x + 14, actionsY + 30, -6640963, false);
    }

    private void renderDebugHunters(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        CompoundTag view = view();
        ListTag hunters = view.getList("hunterRows", 10);
        Font font = Minecraft.getInstance().font;
        // The list may hold fewer rows than the server counts, so the header shows sent/total. The
        // max keeps the total from dropping below the rows actually present.
        int total = Math.max(hunters.size(), view.getInt("hunterRowsTotal"));
        int bottom = panelY + panelH - 18;
        int h = Math.max(190, bottom - y);
        int gap = 8;
        // The hunter list takes about a third of the width, held between 165 and 260. For example,
        // w = 600 gives 198. The editor gets the rest, at least 180, so the two boxes can overflow
        // w on narrow screens.
        int leftW = clamp((int) Math.round(w * 0.33), 165, 260);
        int rightX = x + leftW + gap;
        int rightW = Math.max(180, w - leftW - gap);
        sectionBox(graphics, x, y, leftW, h, "ALL HUNTERS \u2014 " + hunters.size() + "/" + total);
        sectionBox(graphics, rightX, y, rightW, h, "HUNTER STAT EDITOR");

        int searchY = y + 29;
        if (debugHunterSearchBox != null) {
            int searchW = Math.max(80, leftW - 24);
            debugHunterSearchBox.setX(x + 12);
            debugHunterSearchBox.setY(searchY);
            debugHunterSearchBox.setWidth(searchW);
            drawInputShell(graphics, x + 12, searchY, searchW, 18, debugHunterSearchBox.isFocused());
        }
        int rowsY = y + 56;
        int rowH = 28;
        int visible = Math.max(1, (h - 65) / rowH);
        if (hunters.isEmpty()) {
            String empty = view.getString("hunterSearch").isBlank() ? "No SLHS Hunter profiles found."
                    : "No Hunter matches this search.";
            graphics.drawString(font, HunterSocietyUiText.tr(empty), x + 14, rowsY + 7, -6640963, false);
            return;
        }
        // Clamped before any row is read, because the list can shrink between snapshots (for
        // example after a new search). A stale index would then point past the end. An empty list
        // returned above, so hunters.size() - 1 is at least 0 here.
        debugHunterSelected = clamp(debugHunterSelected, 0, hunters.size() - 1);
        // With 10 hunters and 4 visible rows, the scroll stays within 0..6, so the last page is
        // always full rather than scrolling into blank rows.
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int idx = scroll + i;
            CompoundTag hunter = hunters.getCompound(idx);
            int ry = rowsY + i * rowH;
            boolean selectedRow = idx == debugHunterSelected;
            graphics.fill(x + 7, ry, x + leftW - 8, ry + 24,
                    selectedRow ? -1441053087 : idx % 2 == 0 ? 857285426 : 571743274);
            if (selectedRow) {
                graphics.fill(x + 7, ry, x + 10, ry + 24, -11024385);
            }
            graphics.drawString(font, fitTextToWidth(hunter.getString("name"), Math.max(52, leftW - 70)), x + 14,
                    ry + 3, selectedRow ? -1444353 : -6640963, false);
            String badge = hunter.getBoolean("dead") ? "DEAD"
                    : hunter.getString("rank") + " " + hunter.getString("class");
            graphics.drawString(font, fitTextToWidth(badge, 54), x + leftW - 62, ry + 3,
                    hunter.getBoolean("dead") ? -38022 : rankColor(hunter.getString("rank")), false);
            // A hunter without a guild falls back to their affiliation string for the second line.
            String guildLine = hunter.getString("guild").isBlank() ? hunter.getString("affiliation")
                    : hunter.getString("guild");
            graphics.drawString(font, fitTextToWidth(guildLine, Math.max(60, leftW - 30)), x + 14, ry + 14, -6640963,
                    false);
        }
        drawListScrollbar(graphics, x + leftW - 6, rowsY, Math.max(12, h - 65), hunters.size(), visible, scroll);

        CompoundTag selectedHunter = hunters.getCompound(debugHunterSelected);
        int rx = rightX + 12;
        int innerW = rightW - 24;
        graphics.drawString(font, fitTextToWidth(selectedHunter.getString("name"), Math.max(80, innerW - 4)), rx,
                y + 29, -11024385, false);
        String subtitle = selectedHunter.getString("rank") + "-Rank " + selectedHunter.getString("class") + "  \u2022  "
                + selectedHunter.getString("state");
        graphics.drawString(font, fitTextToWidth(subtitle, Math.max(80, innerW - 4)), rx, y + 42, -6640963, false);
        String affiliation = selectedHunter.getString("guild").isBlank() ? selectedHunter.getString("affiliation")
                : selectedHunter.getString("guild");
        if (selectedHunter.getBoolean("canonical")) {
            affiliation = affiliation + "  \u2022  CANON";
        }
        if (selectedHunter.getBoolean("operatorOverride")) {
            affiliation = affiliation + "  \u2022  DEBUG OVERRIDE";
        }
        graphics.drawString(font, fitTextToWidth(affiliation, Math.max(80, innerW - 4)), rx, y + 54, -6640963, false);

        int tabsY = y + 69;
        int tabGap = 5;
        // Three tabs share the inner width less two gaps. Dossier takes the remainder so rounding
        // leftovers do not leave a ragged right edge.
        int third = Math.max(44, (innerW - tabGap * 2) / 3);
        int dossierW = Math.max(44, innerW - third * 2 - tabGap * 2);
        drawButton(graphics, rx, tabsY, third, 19, "Core", mouseX, mouseY, debugHunterSection.equals("core"));
        drawButton(graphics, rx + third + tabGap, tabsY, third, 19, "Social", mouseX, mouseY,
                debugHunterSection.equals("social"));
        drawButton(graphics, rx + (third + tabGap) * 2, tabsY, dossierW, 19, "Dossier", mouseX, mouseY, true);

        int forceY = tabsY + 24;
        int forceGap = 6;
        int forceW = Math.max(80, (innerW - forceGap) / 2);
        boolean dead = selectedHunter.getBoolean("dead");
        boolean owner = view.getCompound("myGuild").getBoolean("owner");
        // Force Join is enabled only for a living hunter who is not already in the viewer's guild,
        // and only when the viewer owns a guild. Force Free Agent is enabled only for a living
        // hunter who is not already a free agent.
        boolean canJoin = owner && !dead && !selectedHunter.getBoolean("ownGuild");
        boolean canFreeAgent = !dead && !"FREE_AGENT".equals(selectedHunter.getString("affiliation"));
        drawButton(graphics, rx, forceY, forceW, 20, "Force Join My Guild", mouseX, mouseY, canJoin);
        drawButton(graphics, rx + forceW + forceGap, forceY, Math.max(80, innerW - forceW - forceGap), 20,
                "Force Free Agent", mouseX, mouseY, canFreeAgent);

        List<DebugFieldSpec> specs = debugHunterSection.equals("social") ? DEBUG_HUNTER_SOCIAL_FIELDS
                : DEBUG_HUNTER_CORE_FIELDS;
        int fieldY = forceY + 26;
        int available = Math.max(21, y + h - fieldY - 7);
        int fieldRowH = 21;
        // Example: 150 pixels available at 21 per row gives 7 visible fields. The Math.max floors
        // keep at least one row even in a very short panel.
        int visibleFields = Math.max(1, available / fieldRowH);
        int maxFieldScroll = Math.max(0, specs.size() - visibleFields);
        // The field scroll is clamped per render because switching between Core and Social changes
        // specs.size(). A scroll that was valid for the longer list would otherwise skip rows or
        // show none.
        debugFieldScroll = clamp(debugFieldScroll, 0, maxFieldScroll);
        int editorW = Math.max(80, innerW - 5);
        for (int i = 0; i < visibleFields && debugFieldScroll + i < specs.size(); i++) {
            int index = debugFieldScroll + i;
            drawDebugEditableRow(graphics, selectedHunter, specs.get(index), rx, fieldY + i * fieldRowH, editorW,
                    mouseX, mouseY);
        }
        drawListScrollbar(graphics, rx + innerW - 2, fieldY, Math.max(12, visibleFields * fieldRowH - 2), specs.size(),
                visibleFields, debugFieldScroll);
    }

    private void drawDebugEditableRow(GuiGraphics graphics, CompoundTag target, DebugFieldSpec spec,
            int x, int y, int w, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int rowH = 20;
        graphics.fill(x, y, x + w, y + rowH - 1, 857285426);
        graphics.drawString(font, fitTextToWidth(spec.label(), Math.max(55, w / 2 - 10)),
                x + 7, centeredTextY(y, rowH - 1), -6640963, false);
        int editW = 42;
        // The Edit button is a fixed 42 pixels at the right. The value column starts at the row
        // midpoint, or at least 72 pixels in, and is at least 38 wide even if that overlaps the
        // button.
        int valueRight = x + w - editW - 8;
        int valueLeft = x + Math.max(72, w / 2);
        int valueW = Math.max(38, valueRight - valueLeft);
        graphics.drawString(font, fitTextToWidth(debugDisplayValue(target, spec), valueW),
                valueLeft, centeredTextY(y, rowH - 1), -1444353, false);
        drawButton(graphics, x + w - editW - 3, y + 1, editW, 18, "Edit", mouseX, mouseY, true);
    }

    private String debugDisplayValue(CompoundTag target, DebugFieldSpec spec) {
        // Text fields are read as strings. All other formats are read as longs, so a missing key
        // shows as 0.
        if ("text".equals(spec.format())) return target.getString(spec.nbtKey());
        long value = target.getLong(spec.nbtKey());
        if ("money".equals(spec.format())) return money(value);
        return count(value);
    }

    /**
     * The raw value is the unformatted text placed in the edit box, unlike debugDisplayValue,
     * which adds money or count formatting.
     */
    private String debugRawValue(CompoundTag target, DebugFieldSpec spec) {
        if ("text".equals(spec.format())) return target.getString(spec.nbtKey());
        return Long.toString(target.getLong(spec.nbtKey()));
    }

    private void trackFeedback(CompoundTag source) {
        // A null source clears the tracked text, and so does a missing key, because getString
        // returns an empty string for it.
        String next = source == null ? "" : source.getString("feedback");
        if (next == null) {
            next = "";
        }
        if (!next.equals(trackedFeedback)) {
            trackedFeedback = next;
            // The clock restarts only when the text differs from the last tracked value. Repeating
            // the same message does not show it again, and a blank message clears the timestamp.
            feedbackSinceMs = next.isBlank() ? 0L : System.currentTimeMillis();
        }
    }

    private void renderFeedback(GuiGraphics graphics) {
        String feedback = snapshot.getString("feedback");
        if (feedback != null && !feedback.isBlank()) {
            // Feedback toasts fade out after a short time.
            if (feedbackSinceMs > 0L && System.currentTimeMillis() - feedbackSinceMs > 4200L) {
                return;
            }
            Font font = Minecraft.getInstance().font;
            // Colouring is keyword based. Any text containing "fail", "reject" or "error" in any
            // case is drawn in the failure colour, and everything else in the success colour.
            boolean bad = feedback.toLowerCase(Locale.ROOT).contains("fail")
                    || feedback.toLowerCase(Locale.ROOT).contains("reject")
                    || feedback.toLowerCase(Locale.ROOT).contains("error");
            int maxW = Math.max(180, Math.min(340, contentW - 24));
            // At most two wrapped lines are kept. The 28 pixels reserved cover the left accent bar
            // and padding, and the box height of 34 or 24 depends on this line count.
            List<String> lines = wrapText(feedback, maxW - 28, 2);
            int textW = 0;
            for (String line : lines) {
                textW = Math.max(textW, font.width(line));
            }
            // The toast is as wide as the widest line plus padding, at least 150 and at most maxW.
            // It is anchored to the right edge of the content area.
            int w = Math.min(maxW, Math.max(150, textW + 28));
            int h = lines.size() > 1 ? 34 : 24;
            int x = contentX + contentW - w - 8;
            int y = contentY + 6;
            graphics.fill(x, y, x + w, y + h, -233825755);
            graphics.fill(x, y, x + 3, y + h, bad ? -38022 : -9837670);
            graphics.fill(x, y, x + w, y + 1, -2008850827);
            int ty = y + (lines.size() > 1 ? 7 : 8);
            for (String line : lines) {
                graphics.drawString(font, line, x + 12, ty, bad ? -38022 : -9837670, false);
                ty += 11;
            }
            return;
        }
    }

    private void renderModal(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int x = modalX();
        int y = modalY();
        int w = modalWidth();
        int h = modalHeight();

        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, -1727986680);
        graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, -12812380);
        graphics.fill(x, y, x + w, y + h, -15919325);
        graphics.fill(x, y, x + w, y + 29, -15456968);
        graphics.fill(x, y, x + 3, y + h, -11024385);

        // Unknown modes show the generic CONFIRM ACTION title.
        String title = switch (modalMode) {
            case "create_team" -> "CREATE TEAM";
            case "rename_team" -> "RENAME TEAM";
            case "rename_guild" -> "RENAME GUILD";
            case "invite_player" -> "INVITE PLAYER";
            case "sell_hunter" -> "TRANSFER / SELL HUNTER";
            case "free_agent_grade" -> "RECRUITMENT CONTRACT — GRADE";
            case "free_agent_salary" -> "RECRUITMENT CONTRACT — SALARY";
            case "sign_free_agent" -> "RECRUITMENT CONTRACT — BONUS";
            case "transfer_grade" -> "TRANSFER CONTRACT — GRADE";
            case "transfer_salary" -> "TRANSFER CONTRACT — SALARY";
            case "transfer_bonus" -> "TRANSFER CONTRACT — BONUS";
            case "retention_grade" -> "RETENTION OFFER — GRADE";
            case "retention_salary" -> "RETENTION OFFER — SALARY";
            case "retention_bonus" -> "RETENTION OFFER — BONUS";
            case "buy_hunter" -> "MAKE TRANSFER OFFER";
            case "counter_transfer" -> "COUNTER OFFER";
            case "guild_acquisition" -> "GUILD ACQUISITION OFFER";
            case "guild_acquisition_counter" -> "ACQUISITION COUNTER";
            case "gate_rights_offer" -> "GATE RIGHTS OFFER";
            case "gate_rights_counter" -> "GATE RIGHTS COUNTER";
            case "treasury_deposit" -> "DEPOSIT TO GUILD TREASURY";
            case "treasury_withdraw" -> "WITHDRAW FROM GUILD TREASURY";
            case "sell_guild_crystals" -> "SELL MANA CRYSTALS";
            case "debug_guild_stat" -> "EDIT GUILD STAT";
            case "debug_hunter_stat" -> "EDIT HUNTER STAT";
            default -> "CONFIRM ACTION";
        };
        graphics.drawString(font, HunterSocietyUiText.tr(title), x + 14, y + 10, -11024385, false);
        // Amount modes are checked before grade and text modes. Any mode matching none of the
        // branches falls back to the guild-name label.
        String fieldTitle = isAmountModal() ? amountModalHint()
                : isGradeModal() ? "Proposed internal grade"
                : modalMode.startsWith("debug_") ? "New value"
                : modalMode.equals("invite_player") ? "Player name"
                : modalMode.equals("create_team") || modalMode.equals("rename_team") ? "Team name"
                : "New guild name";
        // Reading amountBox or textBox here assumes the matching box was created before any modal
        // opens; this method does not check for null.
        int fieldLabelX = isAmountModal() ? amountBox.getX() : textBox.getX();
        graphics.drawString(font, HunterSocietyUiText.tr(fieldTitle), fieldLabelX, y + 39, -6640963, false);

        if (isAmountModal()) {
            drawInputShell(graphics, amountBox.getX(), amountBox.getY(), amountBox.getWidth(), amountBox.getHeight(), amountBox.isFocused());
            drawWrappedText(graphics, amountModalDescription(), x + 18, y + 82, Math.max(80, w - 36), -6640963, 2, 11);
        } else {
            drawInputShell(graphics, textBox.getX(), textBox.getY(), textBox.getWidth(), textBox.getHeight(), textBox.isFocused());
            if (isGradeModal()) {
                drawWrappedText(graphics, "Grades: Member, Senior Hunter, Elite Hunter, Officer or Vice Guild Master.", x + 18, y + 82, Math.max(80, w - 36), -6640963, 2, 11);
            }
        }
        drawButton(graphics, x + 18, y + h - 30, 82, 20, "Cancel", mouseX, mouseY, true);
        // Bonus amounts may be zero; other amounts must be positive.
        boolean valid = isAmountModal()
                ? (!(modalMode.equals("sign_free_agent") || modalMode.equals("transfer_bonus") || modalMode.equals("retention_bonus")) ? parseAmount() > 0
                : parseAmount() >= 0)
                : textBox != null && textBox.getValue().trim().length() >= (modalMode.startsWith("debug_") ? 1 : 2);
        drawButton(graphics, x + w - 104, y + h - 30, 86, 20, "Confirm", mouseX, mouseY, valid);
    }

    private int modalWidth() {
        return Math.max(190, Math.min(330, contentW - 24));
    }

    private int modalHeight() {
        // Amount and grade modals are taller by 22 pixels to fit the two-line description drawn at
        // y + 82.
        return (isAmountModal() || isGradeModal()) ? 154 : 132;
    }

    private int modalX() {
        return contentX + (contentW - modalWidth()) / 2;
    }

    private int modalY() {
        // The modal is centred horizontally within the content area but vertically within the
        // whole panel.
        return panelY + (panelH - modalHeight()) / 2;
    }

    private boolean isGradeModal() {
        return modalMode.equals("free_agent_grade") || modalMode.equals("transfer_grade") || modalMode.equals("retention_grade");
    }

    private boolean isAmountModal() {
        return modalMode.equals("sell_hunter") || modalMode.equals("free_agent_salary") || modalMode.equals("sign_free_agent")
                || modalMode.equals("transfer_salary") || modalMode.equals("transfer_bonus") || modalMode.equals("retention_salary")
                || modalMode.equals("retention_bonus")
                || modalMode.equals("buy_hunter") || modalMode.equals("counter_transfer")
                || modalMode.equals("guild_acquisition") || modalMode.equals("guild_acquisition_counter")
                || modalMode.equals("gate_rights_offer") || modalMode.equals("gate_rights_counter")
                || modalMode.equals("treasury_deposit") || modalMode.equals("treasury_withdraw")
                || modalMode.equals("sell_guild_crystals");
    }

    private String amountModalHint() {
        return switch (modalMode) {
            case "sell_hunter" -> "Asking price";
            case "free_agent_salary", "transfer_salary", "retention_salary" -> "Salary / Society day";
            case "sign_free_agent", "transfer_bonus", "retention_bonus" -> "Signing / retention bonus";
            case "buy_hunter" -> "Transfer offer";
            case "counter_transfer" -> "Counter offer";
            case "guild_acquisition" -> "Acquisition offer";
            case "guild_acquisition_counter" -> "Acquisition counter";
            case "gate_rights_offer" -> "Rights offer";
            case "gate_rights_counter" -> "Rights counter";
            case "treasury_deposit" -> "Gold to deposit";
            case "treasury_withdraw" -> "Gold to withdraw";
            case "sell_guild_crystals" -> "Crystals to sell";
            default -> "Offer amount";
        };
    }

    private String amountModalDescription() {
        return switch (modalMode) {
            case "sell_hunter" -> "The buyer market may accept, reject or counter your asking price.";
            case "free_agent_salary" -> "Choose the recurring salary. The next step sets the signing bonus; the Hunter will think before deciding.";
            case "sign_free_agent" -> "Choose the signing bonus. The Hunter compares your full contract with competing guild offers.";
            case "transfer_salary" -> "Set the Hunter salary separately from the guild-to-guild transfer fee.";
            case "transfer_bonus" -> "Set the personal signing bonus. The Hunter will take time to consider the move after guild terms are agreed.";
            case "retention_salary" -> "Offer a new recurring salary to a Hunter who asked to leave.";
            case "retention_bonus" -> "Optional retention bonus. The Hunter may still refuse if the underlying reason is serious.";
            case "buy_hunter" -> "The selling guild may accept, reject or counter this transfer offer.";
            case "counter_transfer" -> "Send a new amount back to the other party.";
            case "guild_acquisition" -> "A whole-guild acquisition is rare. The target may accept, reject or counter.";
            case "guild_acquisition_counter" -> "Improve your acquisition offer. The target can still end the talks.";
            case "gate_rights_offer" -> "Offer Gold to acquire this Gate's operating and mining rights from the current guild.";
            case "gate_rights_counter" -> "Send a new Gate-rights price back to the other guild.";
            case "treasury_deposit" -> "Move personal SLR Gold into the Guild Treasury. Guild operations and market deals spend from this account.";
            case "treasury_withdraw" -> "Move Gold from the Guild Treasury back to your personal SLR balance. Only the Guild Master can withdraw.";
            case "sell_guild_crystals" -> "Sell stored Mana Crystals at SLR's normal Gold conversion value. Proceeds go directly to Guild Treasury.";
            default -> "Enter an amount to continue.";
        };
    }

    private void openTextModal(String mode, String target, String initial) {
        playUiClick();
        modalMode = mode;
        // A null target becomes "" so later code can call string methods such as indexOf on it
        // without a null check.
        modalTarget = target == null ? "" : target;
        if (textBox != null) {
            textBox.setValue(initial == null ? "" : initial);
            textBox.setFocused(true);
        }
        updateWidgetVisibility();
    }

    private void openAmountModal(String mode, String target, long initial) {
        playUiClick();
        modalMode = mode;
        modalTarget = target == null ? "" : target;
        if (amountBox != null) {
            boolean zeroAllowed = mode.equals("sign_free_agent") || mode.equals("transfer_bonus")
                || mode.equals("retention_bonus");
            // Prefills are floored to match what confirm accepts. Bonus modes start at 0 or more,
            // all other modes at 1 or more.
            amountBox.setValue(money(zeroAllowed ? Math.max(0L, initial) : Math.max(1L, initial)));
            amountBox.setFocused(true);
        }
        updateWidgetVisibility();
    }

    private void clearStagedContract() {
        // The grade resets to "MEMBER", not to empty, so the next chain starts from a default
        // grade.
        stagedAmount = 0L; stagedSecondAmount = 0L; stagedTarget = ""; stagedGrade = "MEMBER";
    }

    private void closeModal() {
        modalMode = "";
        modalTarget = "";
        if (textBox != null) textBox.setFocused(false);
        if (amountBox != null) amountBox.setFocused(false);
        updateWidgetVisibility();
    }

    private boolean clickModal(double mouseX, double mouseY) {
        int x = modalX();
        int y = modalY();
        int w = modalWidth();
        int h = modalHeight();
        if (inside(mouseX, mouseY, x + 18, y + h - 30, 82, 20)) { playUiClick(); closeModal(); return true; }
        // Clicks elsewhere inside the modal are swallowed.
        if (!inside(mouseX, mouseY, x + w - 104, y + h - 30, 86, 20)) return true;
        // The mode and target are copied first because closeModal() clears both fields. The switch
        // below still needs them after the modal is gone.
        String mode = modalMode;
        String target = modalTarget;
        if (isAmountModal()) {
            long value = parseAmount();
            // This zero-allowed set must match the one in openAmountModal(). Otherwise the
            // prefilled value could be one that confirm rejects, or the reverse.
            boolean zeroAllowed = mode.equals("sign_free_agent") || mode.equals("transfer_bonus")
                || mode.equals("retention_bonus");
            // Negative amounts are always rejected. Zero is accepted only for the optional bonus
            // steps. A rejected value leaves the modal open.
            if (value < 0 || (!zeroAllowed && value <= 0)) return true;
            // The modal closes before dispatch so that the staged steps below can open the next
            // amount modal. That call sets modalMode again after this close.
            closeModal();
            switch (mode) {
                case "sell_hunter" -> act("SELL_HUNTER", target, value, "");
                case "free_agent_salary" -> {
                    stagedAmount = value; stagedTarget = target;
                    // Second step of a grade, salary, bonus chain. The salary is kept in
                    // stagedAmount until the bonus step sends everything in one action.
                    openAmountModal("sign_free_agent", target, Math.max(1L, stagedSecondAmount));
                }
                case "sign_free_agent" -> {
                    // The argument order differs between contract actions. Here the amount is the
                    // bonus and the extra field is "salary|grade".
                    act("SIGN_FREE_AGENT", target, value, stagedAmount + "|" + stagedGrade);
                    clearStagedContract();
                }
                case "buy_hunter" -> act("BUY_HUNTER", target, value, "");
                case "counter_transfer" -> act("COUNTER_TRANSFER", target, value, "");
                case "transfer_salary" -> {
                    stagedAmount = value; stagedTarget = target;
                    openAmountModal("transfer_bonus", target, stagedSecondAmount);
                }
                case "transfer_bonus" -> {
                    // For transfers the amount is the salary and the extra field is "bonus|grade".
                    // This is the reverse of SIGN_FREE_AGENT.
                    act("SET_TRANSFER_CONTRACT", target, stagedAmount, value + "|" + stagedGrade);
                    clearStagedContract();
                }
                case "retention_salary" -> {
                    stagedAmount = value; stagedTarget = target;
                    openAmountModal("retention_bonus", target, stagedSecondAmount);
                }
                case "retention_bonus" -> {
                    // For retention the amount is the salary and the extra field is "grade|bonus",
                    // with the grade first.
                    act("RETENTION_OFFER", target, stagedAmount, stagedGrade + "|" + value);
                    clearStagedContract();
                }
                case "guild_acquisition" -> act("PROPOSE_GUILD_ACQUISITION", target, value, "");
                case "guild_acquisition_counter" -> act("COUNTER_GUILD_ACQUISITION", target, value, "");
                case "gate_rights_offer" -> act("OFFER_GATE_RIGHTS", target, value, "");
                case "gate_rights_counter" -> act("COUNTER_GATE_RIGHTS", target, value, "");
                case "treasury_deposit" -> act("DEPOSIT_GUILD_TREASURY", "", value, "");
                case "treasury_withdraw" -> act("WITHDRAW_GUILD_TREASURY", "", value, "");
                case "sell_guild_crystals" -> act("SELL_GUILD_CRYSTALS", target, value, "");
                default -> {}
            }
            return true;
        }
        String value = textBox == null ? "" : textBox.getValue().trim();
        // Normal text entries need at least 2 characters after trimming. Debug entries accept 1,
        // so a single-digit stat value can be typed. Short input keeps the modal open.
        if (value.length() < (mode.startsWith("debug_") ? 1 : 2)) return true;
        closeModal();
        switch (mode) {
            // The first step of each contract chain stores the grade typed as text. The salary
            // modal then starts at no less than 1.
            case "free_agent_grade" -> { stagedGrade = value; openAmountModal("free_agent_salary", target, Math.max(1L, stagedAmount)); }
            case "transfer_grade" -> { stagedGrade = value; openAmountModal("transfer_salary", target, Math.max(1L, stagedAmount)); }
            case "retention_grade" -> { stagedGrade = value; openAmountModal("retention_salary", target, Math.max(1L, stagedAmount)); }
            case "rename_guild" -> act("RENAME_GUILD", value, 0, "");
            case "invite_player" -> act("INVITE_PLAYER", value, 0, "");
            case "create_team" -> act("CREATE_TEAM", value, 0, "");
            case "rename_team" -> act("RENAME_TEAM", target, 0, value);
            case "debug_guild_stat" -> act("DEBUG_SET_GUILD_STAT", target, 0, value);
            case "debug_hunter_stat" -> {
                // target is "hunterId|stat"
                int split = target.indexOf('|');
                // split > 0 requires a non-empty hunter id before the '|'. A target with no '|' or
                // an empty id sends nothing. For example "h7|speed" with input "5" sends id "h7"
                // and extra "speed=5".
                if (split > 0) act("DEBUG_SET_HUNTER_STAT", target.substring(0, split), 0, target.substring(split + 1) + "=" + value);
            }
            default -> {}
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Raw coordinates are converted to UI space first. Every hit test below, including
        // super.mouseClicked for the widgets, works in that space.
        mouseX = toUiX(mouseX);
        mouseY = toUiY(mouseY);
        // Only the left button goes through the hub's own handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        // The first click during the opening animation only skips the intro.
        if (!introSkipped && System.currentTimeMillis() - openedAtMs < 1100L) {
            introSkipped = true;
            return true;
        }

        if (!modalMode.isEmpty()) {
            // With a modal open the widgets still take clicks first, so the edit boxes can be
            // focused. Whatever they do not take is swallowed by clickModal().
            if (super.mouseClicked(mouseX, mouseY, button)) return true;
            return clickModal(mouseX, mouseY);
        }
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        if (!tab.equals("path") && !tab.equals("create_guild")
            && inside(mouseX, mouseY, profileButtonX(), panelY + 5, profileButtonWidth(), 28)) {
            setTab("profile");
            return true;
        }

        int navX = contentX + 2;
        int navY = navTop;
        String currentSection = activeSection();
        for (HunterSocietyHubNavigation.SectionSpec spec : primaryNav()) {
            int itemW = primaryItemWidth(spec);
            if (inside(mouseX, mouseY, navX, navY, itemW, navRowH)) {
                // Clicking the section that is already active uses up the click without resetting
                // the tab inside that section.
                if (!currentSection.equals(spec.id())) setTab(spec.target());
                return true;
            }
            navX += itemW + 4;
        }

        List<HunterSocietyHubNavigation.TabSpec> secondary = secondaryTabs();
        // The secondary row is shown and hit-tested only when a section has more than one tab.
        if (secondary.size() > 1) {
            int sx = contentX + 6;
            int sy = navTop + navRowH;
            for (HunterSocietyHubNavigation.TabSpec spec : secondary) {
                int itemW = secondaryItemWidth(spec);
                if (inside(mouseX, mouseY, sx, sy, itemW, navRowH)) { setTab(spec.id()); return true; }
                sx += itemW + 3;
            }
        }

        // These tabs show no refresh button, so that area falls through to the tab's own handler.
        if (!tab.equals("path") && !tab.equals("teams") && !tab.equals("my_team")) {
            int refreshW = 76;
            int refreshX = contentX + contentW - refreshW;
            if (inside(mouseX, mouseY, refreshX, pageHeaderY + 10, refreshW, 18)) {
                requestCurrent();
                return true;
            }
        }

        if (tab.equals("path")) return clickPathChoice(mouseX, mouseY);
        if (tab.equals("create_guild")) return clickGuildSetup(mouseX, mouseY);
        if (tab.equals("overview")) return clickOverview(mouseX, mouseY);
        if (tab.equals("directory")) return clickDirectory(mouseX, mouseY);
        if (tab.equals("guild_profile")) return clickGuildProfile(mouseX, mouseY);
        if (tab.equals("career")) return clickRankerCareer(mouseX, mouseY);
        if (tab.equals("teams")) return clickTeams(mouseX, mouseY);
        if (tab.equals("gates")) return clickGates(mouseX, mouseY);
        if (tab.equals("emergency")) return clickEmergency(mouseX, mouseY);
        if (tab.equals("partnerships")) return clickPartnerships(mouseX, mouseY);
        if (tab.equals("ranking")) return clickRanking(mouseX, mouseY);
        if (tab.equals("contacts")) return clickContacts(mouseX, mouseY);
        if (tab.equals("hunter_profile")) return clickHunterProfile(mouseX, mouseY);
        if (tab.equals("profile")) return clickProfile(mouseX, mouseY);
        // Several tab ids share one handler, so both ids must keep the same layout.
        if (tab.equals("raids") || tab.equals("guild_raids")) return clickRankerRaids(mouseX, mouseY);
        if (tab.equals("my_team")) return clickTeams(mouseX, mouseY);
        if (tab.equals("offers")) return clickRankerOffers(mouseX, mouseY);
        if (tab.equals("my_guild") || tab.equals("hunters")) return clickMyGuild(mouseX, mouseY);
        if (tab.equals("infirmary")) return clickInfirmary(mouseX, mouseY);
        if (tab.equals("headquarters")) return clickHeadquarters(mouseX, mouseY);
        if (tab.equals("management")) return clickManagement(mouseX, mouseY);
        if (tab.equals("finances")) return clickFinances(mouseX, mouseY);
        if (tab.equals("storage")) return clickStorage(mouseX, mouseY);
        if (tab.equals("shop")) return clickShop(mouseX, mouseY);
        if (tab.equals("recruitment")) return clickRecruitment(mouseX, mouseY);
        if (tab.equals("transfers")) return clickTransfers(mouseX, mouseY);
        if (tab.equals("debug")) return clickDebug(mouseX, mouseY);
        return false;
    }

    private boolean clickRanking(double mouseX, double mouseY) {
        int y = contentY + 8;
        if (inside(mouseX, mouseY, contentX + 8, y, 86, 20)) {
            if (!rankingMode.equals("hunters")) {
                playUiClick();
                rankingMode = "hunters";
                scroll = 0;
            }
            return true;
        }
        if (inside(mouseX, mouseY, contentX + 100, y, 86, 20)) {
            if (!rankingMode.equals("guilds")) {
                playUiClick();
                rankingMode = "guilds";
                scroll = 0;
            }
            return true;
        }
        CompoundTag view = view();
        if (rankingMode.equals("guilds")) {
            // Both keys are read because the guild list may come as "guildRows" or as "rows". The
            // same applies to the "ownGuildOutside"/"ownOutside" flags and the "guildId"/"key"
            // fields.
            ListTag rows = view.contains("guildRows") ? view.getList("guildRows", 10) : view.getList("rows", 10);
            int rowsY = contentY + 60;
            boolean ownOutside = view.contains("ownGuildOutside") ? view.getBoolean("ownGuildOutside")
                : view.getBoolean("ownOutside");
            // When the player's own entry is shown below the list, the footer grows from 31 to 67
            // px. That removes rows from the clickable area.
            int footerTop = ownOutside ? panelY + panelH - 67 : panelY + panelH - 31;
            // Rows are on a 21 px pitch, with at least 1 and at most 16 rows. For example, 200 px
            // between rowsY and footerTop gives 200/21 = 9 rows.
            int visible = Math.max(1, Math.min(16, (footerTop - rowsY) / 21));
            for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
                if (inside(mouseX, mouseY, contentX + 7, rowsY + i * 21, contentW - 19, 18)) {
                    CompoundTag guild = rows.getCompound(scroll + i);
                    String guildTarget = guild.contains("guildId") ? guild.getString("guildId") : guild.getString("key");
                    // A single click only records the guild. Its profile opens on a double click.
                    if (isGuildDoubleClick(guildTarget)) openGuildProfile(guildTarget);
                    return true;
                }
            }
        }
        if (hubMode().equals("GUILD_MASTER") && rankingMode.equals("hunters")) {
            ListTag rows = view.getList("hunterRows", 10);
            int rowsY = contentY + 60;
            int footerTop = view.getBoolean("ownHunterOutside") ? panelY + panelH - 67 : panelY + panelH - 31;
            int visible = Math.max(1, Math.min(16, (footerTop - rowsY) / 21));
            for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
                if (inside(mouseX, mouseY, contentX + 7, rowsY + i * 21, contentW - 19, 18)) {
                    CompoundTag hunter = rows.getCompound(scroll + i);
                    // Rows marked as players never open a hunter profile, but the click is still
                    // used up.
                    if (!hunter.getBoolean("player") && isHunterDoubleClick(hunter.getString("key"))) {
                        openHunterProfile(hunter.getString("key"));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean clickContacts(double mouseX, double mouseY) {
        ListTag rows = view().getList("rows", 10);
        if (rows.isEmpty()) return false;
        int x = contentX + 8;
        int y = contentY + 8;
        int w = contentW - 16;
        int bodyY = y + 36;
        int bodyH = Math.max(80, panelY + panelH - 18 - bodyY);
        // The list column is 36% of the width, kept between 210 and 290. For example, w = 700
        // gives 252.
        int leftW = clamp((int) Math.round(w * 0.36), 210, 290);
        int listY = bodyY + 27;
        int rowH = 35;
        // A 34 px header is taken off the body height before rows are counted. At least one row
        // always stays clickable.
        int visible = Math.max(1, (bodyH - 34) / rowH);
        // This clamp writes back to the shared scroll field, so a stale scroll from another tab is
        // corrected here.
        scroll = clamp(scroll, 0, Math.max(0, rows.size() - visible));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            if (inside(mouseX, mouseY, x + 7, listY + i * rowH, leftW - 15, rowH - 3)) {
                playUiClick();
                selected = scroll + i;
                selectedKind = "contact";
                return true;
            }
        }
        return false;
    }

    private boolean clickEmergency(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 8 + 58;
        int w = contentW - 20;
        int gap = 7;
        int rightW = Math.max(205, (int) Math.round(w * 0.37));
        int leftW = Math.max(250, w - rightW - gap);
        // These offsets must mirror the drawing code exactly. The box height is never below 155
        // px.
        int boxH = Math.max(155, panelY + panelH - 51 - y);
        int ly = y + 30;
        if (view.getBoolean("guildMaster")) {
            ly += 20;
            ListTag teams = view.getList("teams", 10);
            int rowH = 34;
            int visible = Math.max(1, (y + boxH - 10 - ly) / rowH);
            int start = clamp(scroll, 0, Math.max(0, teams.size() - visible));
            for (int i = 0; i < visible && start + i < teams.size(); i++) {
                CompoundTag row = teams.getCompound(start + i);
                int ry = ly + i * rowH;
                if (row.getBoolean("available") && inside(mouseX, mouseY, x + leftW - 86, ry + 6, 66, 20)) {
                    act("DEPLOY_OWN_SUPPORT_TEAM", row.getString("id"), 0, "");
                    return true;
                }
            }
        } else {
            ly += 31 + 8;
            int bg = 6;
            // Six request buttons sit in a 3x2 grid. For example, leftW = 400 gives (400-24-12)/3
            // = 121 px per button.
            int bw = Math.max(54, (leftW - 24 - bg * 2) / 3);
            for (int i = 0; i < 6; i++) {
                int bx = x + 12 + (i % 3) * (bw + bg);
                int by = ly + (i / 3) * 31;
                if (inside(mouseX, mouseY, bx, by, bw, 24)) {
                    // Request targets are 1-based, "1" to "6", in row-major grid order.
                    act("REQUEST_SUPPORT", Integer.toString(i + 1), 0, "");
                    return true;
                }
            }
        }
        int rx = x + leftW + gap;
        // The emergency button sits a fixed 105 px below the top of the right panel.
        int ey = y + 32 + 18 + 25 + 30;
        if (inside(mouseX, mouseY, rx + 12, ey, rightW - 24, 28)) {
            act("REQUEST_EMERGENCY", "", 0, "");
            return true;
        }
        return false;
    }

    private boolean clickPartnerships(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild")) return false;
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        ListTag partnerships = view.getList("partnerships", 10);
        // The top box grows 30 px per partnership, clamped to 112 to 185 px. For example, 3 rows
        // give 55 + 90 = 145.
        int topH = Math.min(185, Math.max(112, 55 + partnerships.size() * 30));
        int ry = y + 29;
        // At most 5 partnerships are clickable, and this list ignores scroll.
        int shown = Math.min(5, partnerships.size());
        if (view.getBoolean("guildMaster")) {
            for (int i = 0; i < shown; i++) {
                CompoundTag row = partnerships.getCompound(i);
                if (row.getBoolean("incoming")) {
                    if (inside(mouseX, mouseY, x + w - 148, ry + 3, 62, 20)) { act("ACCEPT_PARTNERSHIP", row.getString("id"), 0, ""); return true; }
                    if (inside(mouseX, mouseY, x + w - 80, ry + 3, 62, 20)) { act("REJECT_PARTNERSHIP", row.getString("id"), 0, ""); return true; }
                } else if (row.getString("status").equals("ACTIVE") && inside(mouseX, mouseY, x + w - 80, ry + 3, 62, 20)) {
                    act("END_PARTNERSHIP", row.getString("id"), 0, ""); return true;
                }
                ry += 30;
            }
        }
        // The candidate list sits below the partnership box, so its position depends on topH. Only
        // the Guild Master can propose.
        if (!view.getBoolean("guildMaster")) return false;
        y += topH + 7;
        int bottomH = Math.max(105, panelY + panelH - 49 - y);
        ListTag candidates = view.getList("candidates", 10);
        int listY = y + 29;
        int rowH = 31;
        int visible = Math.max(1, (y + bottomH - 10 - listY) / rowH);
        // The candidate start index is clamped locally and is not written back to scroll.
        int start = clamp(scroll, 0, Math.max(0, candidates.size() - visible));
        for (int i = 0; i < visible && start + i < candidates.size(); i++) {
            CompoundTag row = candidates.getCompound(start + i);
            int rowY = listY + i * rowH;
            if (inside(mouseX, mouseY, x + w - 104, rowY + 5, 84, 20)) {
                act("PROPOSE_PARTNERSHIP", row.getString("id"), 0, "");
                return true;
            }
        }
        return false;
    }

    private boolean clickPathChoice(double mouseX, double mouseY) {
        int x = contentX + 10;
        int y = contentY + 10;
        int innerW = contentW - 20;
        int gap = 10;
        int cardW = Math.max(110, (innerW - gap) / 2);
        int availableH = panelY + panelH - 18 - y;
        // The card height follows the space available, clamped to 138 to 220 px. The choice
        // buttons sit 30 px above each card's bottom edge.
        int cardH = Math.max(138, Math.min(220, availableH));
        int right = x + cardW + gap;
        if (inside(mouseX, mouseY, x + 14, y + cardH - 30, cardW - 28, 20)) {
            act("CHOOSE_GUILD_MASTER", "", 0, "");
            return true;
        }
        if (inside(mouseX, mouseY, right + 14, y + cardH - 30, cardW - 28, 20)) {
            act("CHOOSE_RANKER", "", 0, "");
            return true;
        }
        return false;
    }

    /**
     * The create button only fires when every server flag allows it and the trimmed name has at
     * least three characters; a click on a greyed button falls through to the ranker switch check
     * and may return false.
     */
    private boolean clickGuildSetup(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 14;
        int y = contentY + 8;
        int boxW = contentW - 28;
        int boxY = y + 34;
        int switchY = panelY + panelH - 34;
        int fieldY = boxY + 42;
        // Create button width stays between 82 and 122, e.g. boxW 300 gives 100, boxW 600 caps at
        // 122.
        int createW = Math.min(122, Math.max(82, boxW / 3));
        int createX = x + boxW - 14 - createW;
        boolean ready = view.getBoolean("registeredHunter") && view.getBoolean("unaffiliated") && view.getBoolean("moneyOk") && textBox != null && textBox.getValue().trim().length() >= 3;
        if (inside(mouseX, mouseY, createX, fieldY - 1, createW, 22) && ready) {
            act("CREATE_GUILD", textBox.getValue(), 0L, "");
            return true;
        }
        if (inside(mouseX, mouseY, x, switchY, Math.min(140, boxW), 20)) {
            act("CHOOSE_RANKER", "", 0L, "");
            return true;
        }
        return false;
    }

    private boolean clickOverview(double mouseX, double mouseY) {
        // Guild masters see a different quick-action column; its split differs from the hunter
        // layout below, so each branch computes its own widths.
        if (hubMode().equals("GUILD_MASTER")) {
            int x = contentX + 10;
            int y = contentY + 14 + 70;
            int innerW = contentW - 20;
            // Narrow panels split evenly, wider ones give 55% to the left, e.g. innerW 400 gives
            // leftW 220.
            int leftW = innerW < 360 ? Math.max(1, (innerW - 10) / 2) : (int) Math.round(innerW * 0.55D);
            int rightX = x + leftW + 10;
            int rightW = Math.max(1, innerW - leftW - 10);
            int qy = y + 30;
            int bw = rightW - 24;
            if (inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("hunters"); return true; }
            qy += 25;
            if (inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("gates"); return true; }
            qy += 25;
            // Transfers and finances rows are always stepped over even when hidden, so the gates
            // button keeps its position either way.
            if (computerAccess() && inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("transfers"); return true; }
            qy += 25;
            if (computerAccess() && inside(mouseX, mouseY, rightX + 12, qy, bw, 20)) { setTab("finances"); return true; }
            return false;
        }
        CompoundTag player = snapshot.getCompound("player");
        int x = contentX + 10;
        int y = contentY + 14 + 70;
        int innerW = contentW - 20;
        int leftW = Math.max(220, (int) Math.round(innerW * 0.52D));
        int rightX = x + leftW + 10;
        int rightW = innerW - leftW - 10;
        // The vertical offsets below mirror the status lines drawn above the buttons; each branch
        // must add exactly the height the renderer used, or the three buttons shift.
        int qy = y + 28;
        if (player.getBoolean("affiliated")) {
            qy += 34;
            if (view().contains("primaryNeed")) {
                qy += 17;
            }
            qy += 6;
        } else {
            if (view().getBoolean("pendingGuildInvite")) {
                qy += 34;
                // The two invite buttons are 6 px apart (12 and 18 offsets); each is at least 46
                // wide.
                int half = Math.max(46, (rightW - 30) / 2);
                if (inside(mouseX, mouseY, rightX + 12, qy, half, 20)) {
                    act("ACCEPT_GUILD_INVITE", "", 0L, "");
                    return true;
                }
                if (inside(mouseX, mouseY, rightX + 18 + half, qy, half, 20)) {
                    act("DECLINE_GUILD_INVITE", "", 0L, "");
                    return true;
                }
                qy += 27;
            } else {
                qy += 36;
            }
        }
        int buttonW = Math.max(72, rightW - 24);
        if (inside(mouseX, mouseY, rightX + 12, qy, buttonW, 20)) {
            // The first and third buttons change destination with affiliation but keep the same
            // position.
            setTab(player.getBoolean("affiliated") ? "my_guild" : "directory");
            return true;
        }
        qy += 25;
        if (inside(mouseX, mouseY, rightX + 12, qy, buttonW, 20)) {
            setTab("profile");
            return true;
        }
        qy += 25;
        if (inside(mouseX, mouseY, rightX + 12, qy, buttonW, 20)) {
            setTab(player.getBoolean("affiliated") ? "guild_raids" : "ranking");
            return true;
        }
        return false;
    }

    private boolean clickRankerCareer(double mouseX, double mouseY) {
        int x = contentX + 12;
        int y = contentY + 8 + 64;
        int w = contentW - 24;
        int gap = 8;
        // Card height is at least 142 even on short panels, so the buttons may sit below the panel
        // edge rather than overlap the text.
        int h = Math.max(142, panelY + panelH - 22 - y);
        int leftW = Math.max(170, (w - gap) / 2);
        int rightW = Math.max(170, w - leftW - gap);
        int by = y + h - 27;
        int bw = Math.min(150, Math.max(92, rightW - 28));
        // The train button is checked before the leadership offer so it wins if the hit boxes ever
        // overlap.
        if (inside(mouseX, mouseY, x + leftW + gap + 14, by, bw, 20)) {
            act("RANKER_TRAIN", "", 0L, "");
            return true;
        }
        CompoundTag view = view();
        if (view.getBoolean("leadershipOffer")) {
            int halfW = Math.max(70, (leftW - 34) / 2);
            if (inside(mouseX, mouseY, x + 14, by, halfW, 20)) {
                act("ACCEPT_GUILD_LEADERSHIP", "", 0L, "");
                return true;
            }
            if (inside(mouseX, mouseY, x + 20 + halfW, by, halfW, 20)) {
                act("DECLINE_GUILD_LEADERSHIP", "", 0L, "");
                return true;
            }
        } else if (!snapshot.getCompound("player").getBoolean("affiliated")) {
            int browseW = Math.min(140, Math.max(100, leftW - 28));
            if (inside(mouseX, mouseY, x + 14, by, browseW, 20)) {
                setTab("directory");
                return true;
            }
        }
        return false;
    }

    private boolean clickRankerOffers(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag offers = view.getList("offers", 10);
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        int offerH = Math.min(150, Math.max(86, panelH / 2));
        int rowsY = y + 28;
        int rowH = 31;
        // Shows one to three offer rows, e.g. offerH 150 gives (150-57)/31 = 3.
        int visible = Math.max(1, Math.min(3, (offerH - 57) / rowH));
        int maxScroll = Math.max(0, offers.size() - visible);
        // Scroll is clamped here too because the offer list can shrink between snapshots.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < offers.size(); i++) {
            if (inside(mouseX, mouseY, x + 10, rowsY + i * rowH, w - 20, 27)) {
                selected = scroll + i;
                selectedKind = "ranker_offer";
                return true;
            }
        }
        // Accept needs the offer still open and the player unaffiliated; reject only needs it
        // open.
        if (selectedKind.equals("ranker_offer") && selected >= 0 && selected < offers.size()) {
            CompoundTag chosen = offers.getCompound(selected);
            int gap = 6;
            int bw = Math.max(70, (w - 28 - gap) / 2);
            int by = y + offerH - 26;
            if (inside(mouseX, mouseY, x + 14, by, bw, 19) && chosen.getBoolean("open") && !view.getBoolean("affiliated")) {
                act("RANKER_ACCEPT_OFFER", chosen.getString("shortId"), 0L, "");
                return true;
            }
            if (inside(mouseX, mouseY, x + 14 + bw + gap, by, Math.max(70, w - 28 - bw - gap), 19) && chosen.getBoolean("open")) {
                act("RANKER_REJECT_OFFER", chosen.getString("shortId"), 0L, "");
                return true;
            }
        }
        y += offerH + 8;
        int historyH = Math.max(72, panelY + panelH - 12 - y);
        int browseW = Math.min(128, Math.max(88, w - 28));
        if (!snapshot.getCompound("player").getBoolean("affiliated") && inside(mouseX, mouseY, x + w - 14 - browseW, y + historyH - 27, browseW, 20)) {
            setTab("directory");
            return true;
        }
        return false;
    }

    private boolean clickRankerRaids(double mouseX, double mouseY) {
        CompoundTag view = view();
        boolean affiliated = view.getBoolean("affiliated");
        int x = contentX + 12;
        int y = contentY + 8;
        int w = contentW - 24;
        if (!affiliated) {
            int gap = 8;
            int half = Math.max(130, (w - gap) / 2);
            if (inside(mouseX, mouseY, x + 14, y + 66, half - 28, 20) && view.getBoolean("independentContractAvailable")) {
                act("RANKER_RAID_CONTRACT", "", 0L, "");
                return true;
            }
            int rx = x + half + gap;
            if (inside(mouseX, mouseY, rx + 14, y + 66, w - half - gap - 28, 20) && view.getBoolean("emergencyContractAvailable")) {
                act("RANKER_EMERGENCY", "", 0L, "");
                return true;
            }
        }
        // Finder rows start lower when a search is active, since that state adds a cancel line;
        // top must track this or row buttons misalign.
        int finderY = rankerRaidFinderY();
        int finderH = rankerRaidFinderHeight();
        CompoundTag finderState = view.contains("finderState", 10) ? view.getCompound("finderState") : new CompoundTag();
        String state = finderState.getString("state");
        int top = finderY + 27;
        if (!state.isBlank() && !"IDLE".equals(state)) {
            if (inside(mouseX, mouseY, x + w - 94, top - 5, 80, 18)) {
                act("RAID_FINDER_CANCEL", "", 0L, "");
                return true;
            }
            top += 21;
        } else {
            top += 19;
        }
        ListTag rows = view.getList("finderRows", 10);
        int rowH = 29;
        int bottom = finderY + finderH - 8;
        // Between one and four rows fit, based on space between top and the bottom margin.
        int capacity = Math.max(1, Math.min(4, (bottom - top) / rowH));
        int maxScroll = Math.max(0, rows.size() - capacity);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < capacity && scroll + i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(scroll + i);
            int ry = top + i * rowH;
            // The row button sends an action only for the three known states; any other state
            // makes the click do nothing and return false.
            if (inside(mouseX, mouseY, x + w - 105, ry + 2, 91, 20)) {
                String rowState = row.getString("state");
                if ("FIND_TEAM".equals(rowState)) {
                    act("RAID_FINDER_FIND_TEAM", row.getString("key"), 0L, "");
                    return true;
                }
                if ("REGISTER".equals(rowState)) {
                    act("RAID_FINDER_REGISTER", row.getString("key"), 0L, "");
                    return true;
                }
                if ("JOIN_PARTY".equals(rowState)) {
                    act("RAID_FINDER_JOIN_PARTY", row.getString("key"), 0L, "");
                    return true;
                }
            }
        }
        return false;
    }

    private boolean clickDirectory(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", 10);
        // A new search always restarts at page 1 and marks the screen loading until the reply
        // arrives.
        if (inside(mouseX, mouseY, directorySearchButtonX(), directorySearchY(), directorySearchButtonWidth(), 18)) {
            page = 1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        int y = contentY + 51;
        int bottom = panelY + panelH - 47;
        int tableBottom = bottom - 18;
        // Directory rows are one server page, so row i maps straight to list index i with no
        // scroll offset.
        int visible = Math.max(1, Math.min(rows.size(), Math.max(1, (tableBottom - y) / 23)));
        for (int i = 0; i < visible; i++) {
            if (inside(mouseX, mouseY, contentX + 7, y + i * 23, contentW - 14, 20)) {
                CompoundTag row = rows.getCompound(i);
                String rowKey = row.contains("guildId") ? row.getString("guildId") : row.getString("key");
                // A second click on the same guild opens its profile instead of only selecting it.
                if (isGuildDoubleClick(rowKey)) {
                    openGuildProfile(rowKey);
                    return true;
                }
                selected = i;
                selectedKind = "directory";
                return true;
            }
        }
        int gapBtn = 6;
        int actionsW = Math.min(280, contentW - 16);
        // Prev and next widths stay between 52 and 68; apply takes the rest but at least 72.
        int prevW = Math.max(52, Math.min(68, (actionsW - gapBtn * 2) / 3));
        int nextW = prevW;
        int applyW = Math.max(72, actionsW - prevW - nextW - gapBtn * 2);
        int actionsX = contentX + contentW - 8 - actionsW;
        // Paging reads the page from the snapshot rather than the local field, so it follows what
        // the server actually sent, and clears the selection since the indices change.
        if (inside(mouseX, mouseY, actionsX, bottom, prevW, 20) && view.getInt("page") > 1) {
            page = view.getInt("page") - 1;
            selected = -1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        if (inside(mouseX, mouseY, actionsX + prevW + gapBtn, bottom, nextW, 20) && view.getInt("page") < view.getInt("maxPage")) {
            page = view.getInt("page") + 1;
            selected = -1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        if (inside(mouseX, mouseY, actionsX + prevW + gapBtn + nextW + gapBtn, bottom, applyW, 20) && selectedKind.equals("directory") && selected >= 0 && selected < rows.size()) {
            CompoundTag chosen = rows.getCompound(selected);
            // Affiliated players cannot apply, so the same button opens the guild profile instead.
            if (snapshot.getCompound("player").getBoolean("affiliated")) {
                openGuildProfile(chosen.contains("guildId") ? chosen.getString("guildId") : chosen.getString("key"));
            } else {
                act("APPLY", chosen.getString("key"), 0L, "");
            }
            return true;
        }
        return false;
    }

    private boolean clickMyGuild(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild")) {
            int buttonY = panelY + panelH - 42;
            if (inside(mouseX, mouseY, contentX + contentW - 136, buttonY, 118, 20)) {
                setTab("create_guild");
                return true;
            }
            return false;
        }
        // Management entry point: owners and managers get a dedicated
        // top-right button on the guild tab.
        boolean showManagementButton = (view.getBoolean("owner") || view.getBoolean("manager")) && tab.equals("my_guild");
        if (showManagementButton && inside(mouseX, mouseY, contentX + contentW - 118, contentY + 12, 106, 20)) {
            setTab("management");
            return true;
        }
        // The sort button moves left when the management button occupies the top-right slot.
        int sortButtonX = contentX + contentW - (showManagementButton ? 224 : 112);
        if (inside(mouseX, mouseY, sortButtonX, contentY + 12, 100, 20)) {
            cycleGuildHunterSort();
            return true;
        }
        ListTag hunters = view.getList("hunters", 10);
        // Rows are drawn sorted but selected stores the index in the unsorted server list, so
        // later actions read the right hunter after a re-sort.
        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int bottom = panelY + panelH - 47;
        int tableY = contentY + 18 + 46;
        int rowsStart = tableY + 20;
        int visible = Math.max(1, Math.min(12, (bottom - 8 - rowsStart) / 22));
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            if (inside(mouseX, mouseY, contentX + 7, rowsStart + i * 22, contentW - 15, 19)) {
                CompoundTag hunter = sortedHunters.get(scroll + i);
                int index = findHunterIndex(hunters, hunter.getString("key"));
                if (isHunterDoubleClick(hunter.getString("key"))) {
                    openHunterProfile(hunter.getString("key"));
                    return true;
                }
                selected = index;
                selectedKind = "roster";
                return true;
            }
        }
        boolean hasSelection = selectedKind.equals("roster") && selected >= 0 && selected < hunters.size();
        CompoundTag selectedHunter = hasSelection ? hunters.getCompound(selected) : null;
        boolean canHandleCareer = view.getBoolean("owner") || view.getBoolean("canHandleHunterCareer");
        // A pending resignation takes priority over the owner sale and leave buttons, which share
        // the bottom row.
        if (selectedHunter != null && selectedHunter.getBoolean("resignationPending") && canHandleCareer) {
            int bx = contentX + contentW - 218;
            if (inside(mouseX, mouseY, bx, bottom, 94, 20)) {
                stagedTarget = selectedHunter.getString("key");
                // Retention offer starts from the current salary, at least 1.
                stagedAmount = Math.max(1L, selectedHunter.getLong("salary"));
                stagedSecondAmount = 0L;
                stagedGrade = selectedHunter.getString("guildGrade");
                if (stagedGrade.isBlank()) stagedGrade = "MEMBER";
                openTextModal("retention_grade", stagedTarget, selectedHunter.getString("guildGradeLabel"));
                return true;
            }
            if (inside(mouseX, mouseY, bx + 100, bottom, 106, 20)) {
                act("ACCEPT_HUNTER_RESIGNATION", selectedHunter.getString("key"), 0L, "");
                return true;
            }
        } else if (view.getBoolean("owner")) {
            // Owner-only hunter sale as a direct roster action.
            if (inside(mouseX, mouseY, contentX + contentW - 122, bottom, 110, 20) && hasSelection) {
                CompoundTag h = selectedHunter;
                // Suggested sale price is 10% of value, at least 1, e.g. value 2500 gives 250.
                long suggested = Math.max(1L, Math.round(h.getLong("value") * 0.10D));
                openAmountModal("sell_hunter", h.getString("key"), suggested);
                return true;
            }
        } else {
            // Non-owners without a pending resignation case get a leave button; it does not need a
            // selection.
            if (inside(mouseX, mouseY, contentX + contentW - 102, bottom, 90, 20)) {
                act("LEAVE_GUILD", "", 0L, "");
                return true;
            }
        }
        return false;
    }

    private boolean clickInfirmary(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag injured = view.getList("injured", 10);
        // With no injured hunters nothing is drawn to click, so the click is ignored.
        if (injured.isEmpty()) return false;
        int x = contentX + 10;
        int y = contentY + 8;
        int w = contentW - 20;
        int bottom = panelY + panelH - 24;
        int gap = 8;
        int bodyY = y + 58;
        int bodyH = Math.max(110, bottom - bodyY);
        // Injury list width is 42% of the panel, held between 210 and 350.
        int leftW = clamp((int) Math.round(w * 0.42D), 210, 350);
        {
            int rowsY = bodyY + 29;
            int rowH = 31;
            int visible = Math.max(1, (bodyH - 38) / rowH);
            int maxScroll = Math.max(0, injured.size() - visible);
            scroll = clamp(scroll, 0, maxScroll);
            for (int i = 0; i < visible && scroll + i < injured.size(); i++) {
                int idx = scroll + i;
                if (inside(mouseX, mouseY, x + 8, rowsY + i * rowH, leftW - 17, 27)) {
                    CompoundTag h = injured.getCompound(idx);
                    if (isHunterDoubleClick(h.getString("key"))) { openHunterProfile(h.getString("key")); return true; }
                    selected = idx;
                    selectedKind = "injury";
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hit boxes are rebuilt from panelY, panelH, contentX, contentY and contentW on every click,
     * so they follow resizing. Any offset changed here has to match where the controls are laid
     * out, or clicks land on the wrong control.
     */
    private boolean clickHeadquarters(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")
            || !view.getBoolean("hasHQ") || !view.getBoolean("territoryDefined")) return false;
        ListTag rooms = view.getList("rooms", 10);
        if (rooms.isEmpty()) return false;
        int x = contentX + 10, y = contentY + 8, w = contentW - 20;
        int bottom = panelY + panelH - 28;
        int gap = 8;
        int bodyY = y + 78;
        int bodyH = Math.max(100, bottom - bodyY);
        int leftW = clamp((int) Math.round(w * 0.36), 180, 300);
        int rightX = x + leftW + gap;
        int rightW = Math.max(140, w - leftW - gap);
        // The room list can shrink between views, so the stored index is clamped first. Line 31
        // guarantees at least one room, so rooms.size() - 1 is never negative.
        selectedHqRoom = clamp(selectedHqRoom, 0, rooms.size() - 1);
        int roomRowsY = bodyY + 28;
        int roomRowH = 25;
        int roomVisible = Math.max(1, (bodyH - 58) / roomRowH);
        // Centres the visible window on the selected room. With 10 rooms, 4 visible and room 9
        // selected, 9 - 2 = 7 is clamped to 6, so rows 6 to 9 show.
        int roomStart = clamp(selectedHqRoom - roomVisible / 2, 0, Math.max(0, rooms.size() - roomVisible));
        for (int i = 0; i < roomVisible && roomStart + i < rooms.size(); i++) {
            if (inside(mouseX, mouseY, x + 8, roomRowsY + i * roomRowH, leftW - 16, 22)) {
                // A hunter chosen for the previous room is cleared whenever the room changes.
                selectedHqRoom = roomStart + i; selectedHqHunter = -1; return true;
            }
        }
        if (rooms.size() > 1) {
            int arrowsY = bodyY + bodyH - 25;
            if (inside(mouseX, mouseY, x + 10, arrowsY, 24, 18) && selectedHqRoom > 0) {
                selectedHqRoom--; selectedHqHunter = -1; return true;
            }
            if (inside(mouseX, mouseY, x + 39, arrowsY, 24, 18) && selectedHqRoom < rooms.size() - 1) {
                selectedHqRoom++; selectedHqHunter = -1; return true;
            }
        }
        CompoundTag room = rooms.getCompound(selectedHqRoom);
        ListTag hunters = view.getList("hunters", 10);
        int dx = rightX + 14, dy = bodyY + 29;
        int rosterY = dy + 48;
        int rowsY = rosterY + 14;
        int actionY = bodyY + bodyH - 27;
        int rowH = 21;
        // Rows fill the space between the roster header and the action buttons. With rowsY at 100
        // and actionY at 200, (200 - 100 - 5) / 21 = 4 rows.
        int visible = Math.max(1, (actionY - rowsY - 5) / rowH);
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            if (inside(mouseX, mouseY, dx - 4, rowsY + i * rowH - 1, rightW - 22, 19)) {
                selectedHqHunter = scroll + i; return true;
            }
        }
        int buttonGap = 4;
        int actionsW = Math.max(120, rightW - 28);
        // Four buttons share actionsW with three gaps, and the last one takes the remainder. For
        // actionsW 203, bw = (203 - 12) / 4 = 47 and lastW = 203 - 141 - 12 = 50.
        int bw = Math.max(44, (actionsW - buttonGap * 3) / 4);
        int lastW = Math.max(44, actionsW - bw * 3 - buttonGap * 3);
        boolean online = view.getBoolean("online");
        // Auto-assign and clear-room need no selected hunter, so they are tested before the hunter
        // guard below. Moving them after it would make them unreachable with nothing selected.
        if (inside(mouseX, mouseY, dx + (bw + buttonGap) * 2, actionY, bw, 20) && online) {
            act("AUTO_ASSIGN_HQ", "", 0, ""); return true;
        }
        if (inside(mouseX, mouseY, dx + (bw + buttonGap) * 3, actionY, lastW, 20)
            && online && room.getInt("assigned") > 0) {
            act("CLEAR_HQ_ROOM", room.getString("key"), 0, ""); return true;
        }
        // The hunter index can go stale when the list changes, so it is range-checked before
        // getCompound.
        if (selectedHqHunter < 0 || selectedHqHunter >= hunters.size()) return false;
        CompoundTag hunter = hunters.getCompound(selectedHqHunter);
        // Assigning is offered only when the hunter is not already in this room and the room is
        // not full.
        boolean sameRoom = hunter.getBoolean("assigned") && room.getString("key").equals(hunter.getString("roomId"));
        boolean assignEnabled = !sameRoom && !room.getBoolean("full") && online;
        boolean unassignEnabled = hunter.getBoolean("assigned") && online;
        if (inside(mouseX, mouseY, dx, actionY, bw, 20) && assignEnabled) {
            act("ASSIGN_HQ_HUNTER", hunter.getString("key"), 0, room.getString("key")); return true;
        }
        if (inside(mouseX, mouseY, dx + bw + buttonGap, actionY, bw, 20) && unassignEnabled) {
            act("UNASSIGN_HQ_HUNTER", hunter.getString("key"), 0, ""); return true;
        }
        return false;
    }

    private boolean clickManagement(double mouseX, double mouseY) {
        CompoundTag view = view();
        boolean owner = view.getBoolean("owner");
        // Owners count as managers and hold every permission, whatever the individual flags say.
        boolean manager = view.getBoolean("manager") || owner;
        boolean canInvite = owner || view.getBoolean("canInvitePlayers");
        boolean canPromote = owner || view.getBoolean("canPromotePlayers");
        boolean canKick = owner || view.getBoolean("canKickPlayers");
        boolean canManageTeams = owner || view.getBoolean("canManagePlayerTeams");
        boolean canTransferLeadership = owner || view.getBoolean("canTransferLeadership");
        if (!manager) return false;
        ListTag members = view.getList("playerMembers", 10);
        int x = contentX + 10, w = contentW - 20;
        int top = contentY + 10, bottom = panelY + panelH - 30;
        int identityH = 68;
        if (owner && inside(mouseX, mouseY, x + w - 118, top + 27, 104, 22)) {
            openTextModal("rename_guild", view.getString("name"), view.getString("name")); return true;
        }
        int gap = 10;
        int membersY = top + identityH + gap;
        // Only owners get the disband strip, so the members box grows to fill its space for
        // everyone else.
        int dangerH = owner ? 62 : 0;
        int membersH = Math.max(120, bottom - membersY - (owner ? dangerH + gap : 0));
        int controlsY = membersY + 28;
        if (canInvite && inside(mouseX, mouseY, x + 14, controlsY, 104, 20)) {
            openTextModal("invite_player", "", ""); return true;
        }
        // selected is shared with other selection kinds, so it only names a member when
        // selectedKind is "player_member" and it is in range.
        boolean hasSelection = selectedKind.equals("player_member") && selected >= 0 && selected < members.size();
        // An empty key is used when nothing is selected. Every action using it also requires
        // hasSelection.
        String key = hasSelection ? members.getCompound(selected).getString("key") : "";
        if (canPromote && hasSelection && inside(mouseX, mouseY, x + 126, controlsY, 82, 20)) { act("PROMOTE_PLAYER_MEMBER", key, 0, ""); return true; }
        if (canPromote && hasSelection && inside(mouseX, mouseY, x + 214, controlsY, 82, 20)) { act("DEMOTE_PLAYER_MEMBER", key, 0, ""); return true; }
        if (canManageTeams && hasSelection && inside(mouseX, mouseY, x + 302, controlsY, 72, 20)) { act("CYCLE_PLAYER_TEAM", key, 0, ""); return true; }
        if (canKick && hasSelection && inside(mouseX, mouseY, x + 380, controlsY, 64, 20)) { act("KICK_PLAYER_MEMBER", key, 0, ""); return true; }
        if (canTransferLeadership && hasSelection && inside(mouseX, mouseY, x + 450, controlsY, 112, 20)) { act("TRANSFER_OWNERSHIP", key, 0, ""); return true; }
        CompoundTag selectedPlayerMember = hasSelection ? members.getCompound(selected) : null;
        boolean pendingTeamRequest = selectedPlayerMember != null && selectedPlayerMember.getBoolean("teamRequestPending");
        // A pending team-change request inserts a 27-pixel row of approve and decline buttons,
        // which pushes the member rows down by the same amount.
        int requestReserve = pendingTeamRequest ? 27 : 0;
        if (pendingTeamRequest && canManageTeams) {
            int requestY = controlsY + 27;
            if (inside(mouseX, mouseY, x + w - 202, requestY, 88, 20)) {
                act("APPROVE_TEAM_CHANGE_REQUEST", key, 0, ""); return true;
            }
            if (inside(mouseX, mouseY, x + w - 108, requestY, 94, 20)) {
                act("DECLINE_TEAM_CHANGE_REQUEST", key, 0, ""); return true;
            }
        }

        int rowsY = controlsY + 29 + requestReserve;
        int rowH = 23;
        int rowsBottom = membersY + membersH - 10;
        int visible = Math.max(1, (rowsBottom - rowsY) / rowH);
        // scroll is not clamped here, so rows past the end of the list are skipped by the size
        // check.
        for (int i = 0; i < visible && scroll + i < members.size(); i++) {
            int idx = scroll + i;
            if (inside(mouseX, mouseY, x + 10, rowsY + i * rowH, w - 20, 20)) {
                selected = idx; selectedKind = "player_member"; return true;
            }
        }
        if (owner) {
            int dangerY = membersY + membersH + gap;
            // Disbanding takes two clicks. The first only sets confirmDisband, then Cancel or
            // Confirm both clear it.
            if (confirmDisband) {
                if (inside(mouseX, mouseY, x + w - 224, dangerY + 24, 70, 20)) { confirmDisband = false; return true; }
                if (inside(mouseX, mouseY, x + w - 146, dangerY + 24, 132, 20)) { act("DISBAND_GUILD", "", 0, ""); confirmDisband = false; return true; }
            } else if (inside(mouseX, mouseY, x + w - 126, dangerY + 24, 112, 20)) {
                confirmDisband = true; return true;
            }
        }
        return false;
    }

    private boolean clickTeams(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("hasGuild")) return false;
        ListTag teams = view.getList("rows", 10);
        ListTag hunters = view.getList("hunters", 10);
        // Management controls need both the view flag and the guild-master hub mode.
        boolean management = view.getBoolean("management") && hubMode().equals("GUILD_MASTER");
        int x = contentX + 10;
        int y = contentY + 4;
        int totalW = Math.max(260, contentW - 20);

        int refreshX = x + totalW - 76;
        boolean autoOrganizeOwner = management && view.getBoolean("owner");
        boolean anyTeamDeployed = false;
        for (int i = 0; i < teams.size(); i++) {
            if (teams.getCompound(i).getBoolean("deployed")) { anyTeamDeployed = true; break; }
        }
        // Auto-organize is offered only to owners, only when teams exist, and only when no team is
        // deployed.
        if (autoOrganizeOwner && !teams.isEmpty() && !anyTeamDeployed
                && inside(mouseX, mouseY, refreshX - 120, y - 1, 112, 18)) {
            // The reorganised list makes the old selection and scroll position meaningless, so
            // both are reset.
            act("AUTO_ORGANIZE_TEAMS", "", 0, ""); selectedTeamHunter = -1; scroll = 0; return true;
        }
        if (inside(mouseX, mouseY, refreshX, y - 1, 76, 18)) { requestCurrent(); return true; }

        int top = y + 20;
        int bottom = panelY + panelH - 24;
        int gap = 8;
        int teamW = clamp((int) Math.round(totalW * 0.20), 108, 160);
        int detailW = clamp((int) Math.round(totalW * 0.33), 165, 260);
        int rosterW = totalW - teamW - detailW - gap * 2;
        // The roster needs at least 120 pixels. The details column gives way first, down to 155,
        // and then the team column, down to 100. For totalW 400 the widths are 108 and 165,
        // leaving 111 for the roster; 9 is taken from details, leaving 156 and a roster of 120.
        if (rosterW < 120) {
            int need = 120 - rosterW;
            int shrinkDetail = Math.min(need, Math.max(0, detailW - 155)); detailW -= shrinkDetail; need -= shrinkDetail;
            if (need > 0) teamW -= Math.min(need, Math.max(0, teamW - 100));
            rosterW = totalW - teamW - detailW - gap * 2;
        }

        // Left: teams.
        int teamRowsY = top + 28;
        int teamRowH = 25;
        int footerReserve = management ? 38 : 8;
        // At most 10 team rows are laid out. The footer reserve leaves room for the create-team
        // button in management mode.
        int teamVisible = Math.max(1, Math.min(10, (bottom - teamRowsY - footerReserve) / teamRowH));
        for (int i = 0; i < teamVisible && i < teams.size(); i++) {
            int ry = teamRowsY + i * teamRowH;
            if (inside(mouseX, mouseY, x + 7, ry, teamW - 14, 21)) {
                selectedTeam = i; selectedTeamHunter = -1; tabletTeamRosterView = false; scroll = 0; return true;
            }
        }
        if (management && inside(mouseX, mouseY, x + 9, bottom - 29, teamW - 18, 20)
                && teams.size() < view.getInt("maxTeams")) {
            openTextModal("create_team", "", ""); return true;
        }
        // Everything after this point acts on a selected team, so an out-of-range index ends the
        // click.
        if (selectedTeam < 0 || selectedTeam >= teams.size()) return false;

        CompoundTag team = teams.getCompound(selectedTeam);
        ListTag members = team.getList("memberRows", 10);
        int detailX = x + teamW + gap;
        int rosterX = detailX + detailW + gap;
        int innerX = detailX + 12;
        int innerW = detailW - 24;
        int dy = top + 29;
        int membersY;

        if (management) {
            int controlsY = dy + 34;
            int buttonGap = 6;
            int half = Math.max(58, (innerW - buttonGap) / 2);
            if (inside(mouseX, mouseY, innerX, controlsY, half, 19) && !team.getBoolean("deployed")) {
                openTextModal("rename_team", team.getString("key"), team.getString("name")); return true;
            }
            if (inside(mouseX, mouseY, innerX + half + buttonGap, controlsY, Math.max(52, innerW - half - buttonGap), 19)
                    && !team.getBoolean("deployed") && teams.size() > 1) {
                // The last remaining team cannot be deleted. The selection steps back one so it
                // still points at a team after the list shrinks.
                act("DELETE_TEAM", team.getString("key"), 0, ""); selectedTeam = Math.max(0, selectedTeam - 1); selectedTeamHunter = -1; return true;
            }
            if (inside(mouseX, mouseY, innerX, controlsY + 24, innerW, 19)) {
                act("TOGGLE_TEAM_AUTO", team.getString("key"), 0, ""); return true;
            }
            // Rank is kept between 1 and 6. The arrows only send -1 or +1 steps inside that range.
            if (inside(mouseX, mouseY, innerX, controlsY + 48, 24, 19) && team.getInt("maxRank") > 1) {
                act("CYCLE_TEAM_RANK", team.getString("key"), 0, "-1"); return true;
            }
            if (inside(mouseX, mouseY, innerX + innerW - 24, controlsY + 48, 24, 19) && team.getInt("maxRank") < 6) {
                act("CYCLE_TEAM_RANK", team.getString("key"), 0, "1"); return true;
            }
            if (view.getBoolean("owner")) {
                int ownerY = controlsY + 72;
                int arrowW = 24;
                int joinX = innerX + arrowW + 5;
                int joinW = Math.max(46, innerW - arrowW * 2 - 10);
                if (!team.getBoolean("deployed") && selectedTeam > 0
                        && inside(mouseX, mouseY, innerX, ownerY, arrowW, 19)) {
                    act("MOVE_TEAM_ORDER", team.getString("key"), 0, "-1");
                    // The selection moves with the team so the same team stays selected after
                    // reordering.
                    selectedTeam = Math.max(0, selectedTeam - 1);
                    return true;
                }

                boolean currentTeam = team.getBoolean("viewerInTeam");
                boolean canJoin = !currentTeam && !team.getBoolean("deployed")
                        && team.getInt("members") < view.getInt("maxTeamSize");
                if (canJoin && inside(mouseX, mouseY, joinX, ownerY, joinW, 19)) {
                    act("ASSIGN_SELF_TEAM", team.getString("key"), 0, "");
                    return true;
                }

                if (!team.getBoolean("deployed") && selectedTeam >= 0
                        && selectedTeam < teams.size() - 1
                        && inside(mouseX, mouseY, innerX + innerW - arrowW, ownerY, arrowW, 19)) {
                    act("MOVE_TEAM_ORDER", team.getString("key"), 0, "1");
                    // Same as above, moving down. The bound check above keeps the last team from
                    // moving past the end.
                    selectedTeam = Math.min(teams.size() - 1, selectedTeam + 1);
                    return true;
                }
                // The owner row adds 24 pixels, so the member list starts lower for owners. These
                // offsets must stay in step with the branches above.
                membersY = controlsY + 101;
            } else {
                membersY = controlsY + 77;
            }
        } else if (view.getBoolean("canRequestTeamChange")) {
            int requestY = dy + 34;
            boolean currentTeam = team.getBoolean("viewerInTeam");
            boolean requestedTeam = team.getBoolean("viewerRequestedTeam");
            if (!currentTeam && inside(mouseX, mouseY, innerX, requestY, innerW, 20)) {
                // While a request to this team is pending, the same button cancels it instead of
                // sending another request.
                if (requestedTeam) act("CANCEL_TEAM_CHANGE_REQUEST", "", 0, "");
                else act("REQUEST_TEAM_CHANGE", team.getString("key"), 0, "");
                return true;
            }
            membersY = requestY + 29;
        } else {
            membersY = dy + 40;
        }
        int membersH = Math.max(92, bottom - membersY - 10);

        int memberX = innerX + 5;
        int memberRowsY = membersY + 27;
        int memberWidth = innerW - 10;
        int memberHeight = Math.max(18, membersH - 32);
        int maxSlots = Math.max(1, view.getInt("maxTeamSize"));
        int displaySlots = Math.max(maxSlots, members.size());
        // Row height is squeezed to fit every slot, but never below 14 or above 20. With
        // memberHeight 100 and 8 slots, 100 / 8 = 12 becomes 14, so only 7 rows fit.
        int memberRowH = Math.max(14, Math.min(20, memberHeight / Math.max(1, displaySlots)));
        int visibleSlots = Math.max(1, Math.min(displaySlots, memberHeight / memberRowH));
        for (int i = 0; i < members.size() && i < visibleSlots; i++) {
            int ry = memberRowsY + i * memberRowH;
            if (inside(mouseX, mouseY, memberX, ry, memberWidth, memberRowH - 1)) {
                CompoundTag hunter = members.getCompound(i);
                // Player rows take the click but cannot be selected as hunters.
                if (hunter.getBoolean("player")) return true;
                if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; }
                // selectedTeamHunter indexes the unsorted hunters list, so the key is mapped back
                // to that list. A hunter missing from it leaves the selection unchanged.
                int idx = findHunterIndex(hunters, hunter.getString("key"));
                if (idx >= 0) selectedTeamHunter = idx;
                return true;
            }
        }

        int sortW = 86;
        int sortX = rosterX + rosterW - sortW - 10;
        if (inside(mouseX, mouseY, sortX, top + 5, sortW, 18)) {
            cycleGuildHunterSort(); selectedTeamHunter = -1; return true;
        }
        // The roster is drawn in sort order, but scroll and row indices refer to this sorted copy,
        // not to hunters.
        List<CompoundTag> sortedHunters = sortedGuildHunterRows(hunters);
        int headerY = top + 30;
        int rowsY = headerY + 13;
        int rowsBottom = bottom - (management ? 29 : 7);
        int rowH = 19;
        int visible = Math.max(1, Math.min(14, (rowsBottom - rowsY) / rowH));
        int maxScroll = Math.max(0, sortedHunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < sortedHunters.size(); i++) {
            int ry = rowsY + i * rowH;
            if (inside(mouseX, mouseY, rosterX + 6, ry, rosterW - 15, rowH - 1)) {
                CompoundTag hunter = sortedHunters.get(scroll + i);
                int index = findHunterIndex(hunters, hunter.getString("key"));
                if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; }
                // The index may be -1 when the key is not found. The action below rejects negative
                // indices.
                selectedTeamHunter = index; return true;
            }
        }
        if (management && selectedTeamHunter >= 0 && selectedTeamHunter < hunters.size()
                && inside(mouseX, mouseY, rosterX + 10, bottom - 24, rosterW - 20, 20)) {
            CompoundTag h = hunters.getCompound(selectedTeamHunter);
            // One button toggles membership: it removes a hunter already in the team, or adds one
            // while the team is below maxTeamSize. Deployed teams cannot be changed.
            boolean inTeam = h.getString("teamId").equals(team.getString("key"));
            boolean enabled = !team.getBoolean("deployed") && (inTeam || team.getInt("members") < view.getInt("maxTeamSize"));
            if (enabled) {
                if (inTeam) act("REMOVE_TEAM_HUNTER", team.getString("key"), 0, h.getString("key"));
                else act("ASSIGN_TEAM_HUNTER", team.getString("key"), 0, h.getString("key"));
                return true;
            }
        }
        return false;
    }

    // Handles clicks on the gate tab: section buttons, the gate list and the detail panel actions.
    private boolean clickGates(double mouseX, double mouseY) {
        CompoundTag view = view();
        // Only the owner of a guild can act on gates; returning false lets the click fall through
        // to other handlers.
        if (!view.getBoolean("hasGuild") || !view.getBoolean("owner")) return false;

        ListTag available = view.getList("available", Tag.TAG_COMPOUND);
        ListTag traffic = view.getList("traffic", Tag.TAG_COMPOUND);
        ListTag active = view.getList("activeOps", Tag.TAG_COMPOUND);
        ListTag owned = view.getList("owned", Tag.TAG_COMPOUND);
        ListTag rightsDeals = view.getList("rightsDeals", Tag.TAG_COMPOUND);
        ListTag history = view.getList("history", Tag.TAG_COMPOUND);
        ListTag teams = view.getList("teams", Tag.TAG_COMPOUND);

        int x = contentX + 10;
        int y = contentY + 16;
        int w = contentW - 20;
        int gap = 4;
        int segW = Math.max(42, (w - gap * 5) / 6);
        String[] sections = {"available", "traffic", "active", "owned", "rights", "history"};
        for (int i = 0; i < sections.length; i++) {
            // The last segment takes up the remaining width
            int sw = i == sections.length - 1 ? Math.max(42, w - (segW + gap) * 5) : segW;
            if (inside(mouseX, mouseY, x + i * (segW + gap), y, sw, 22)) {
                // Switching section clears the selection, the chosen owned-gate team key and the
                // scroll, since indexes from one list are meaningless in another.
                gateSection = sections[i]; selectedGateTeamGateKey = ""; selected = -1; selectedKind = ""; scroll = 0; return true;
            }
        }

        int top = y + 47;
        int leftW = gateListWidth(w);
        int rightX = x + leftW + 8;
        int rightW = Math.max(120, w - leftW - 8);
        int h = panelY + panelH - 38 - top;
        // Detail layouts use smaller offsets when the panel is under 175 px tall, and every hit
        // box below must use the same offsets as the drawing code.
        boolean compactDetail = h < 175;
        ListTag list = switch (gateSection) { case "traffic" -> traffic; case "active" -> active; case "owned" -> owned; case "rights" -> rightsDeals; case "history" -> history; default -> available; };
        int rowsY = top + 29;
        // Rows are 27 px apart and at most 11 fit; at least one row is always tried so a very
        // short panel still accepts a click on the first row.
        int visible = Math.max(1, Math.min(11, (h - 39) / 27));
        for (int i = 0; i < visible && scroll + i < list.size(); i++) {
            if (inside(mouseX, mouseY, x + 8, rowsY + i * 27, leftW - 16, 23)) {
                // Picking a different owned gate drops the team key tied to the previously
                // selected gate.
                selected = scroll + i; selectedKind = gateSelectionKind(); if (gateSection.equals("owned")) selectedGateTeamGateKey = ""; return true;
            }
        }
        // A row-area click that hit no row falls through here; the selection only counts if it was
        // made in this same section (kind matches) and still indexes into the list, since the
        // server view can shrink between refreshes.
        if (selected < 0 || !selectedKind.equals(gateSelectionKind()) || selected >= list.size()) return false;
        if (gateSection.equals("history")) return false;
        CompoundTag row = list.getCompound(selected);
        int dx = rightX + 14;

        if (gateSection.equals("available")) {
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), ty = metricsY + (compactDetail ? 31 : 33);
            int cardY = ty + (compactDetail ? 12 : 14);
            int teamCardH = compactDetail ? 30 : 34;
            CompoundTag team = null;
            // The team index is clamped before use because the team list can change size between
            // view refreshes; the arrow buttons wrap around, so with 3 teams stepping back from 0
            // lands on 2, and they do nothing with a single team.
            if (!teams.isEmpty()) { selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1); team = teams.getCompound(selectedGateTeam); if (inside(mouseX, mouseY, rightX + rightW - 66, cardY + 4, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam - 1 + teams.size()) % teams.size(); return true; } if (inside(mouseX, mouseY, rightX + rightW - 40, cardY + 4, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam + 1) % teams.size(); return true; } }
            int actionsY = cardY + teamCardH + 5;
            int actionsGap = 6;
            int half = Math.max(44, (rightW - 28 - actionsGap) / 2);
            if (team != null && inside(mouseX, mouseY, dx, actionsY, half, 20) && team.getBoolean("available") && team.getInt("members") > 0) { act("DEPLOY_GATE", row.getString("key"), 0L, team.getString("key")); return true; }
            if (inside(mouseX, mouseY, dx + half + actionsGap, actionsY, Math.max(44, rightW - 28 - half - actionsGap), 20)) { act("CLAIM_GATE", row.getString("key"), 0L, ""); return true; }
            return false;
        }

        if (gateSection.equals("traffic")) {
            // The rights offer button is only live on gates owned by another guild whose rights
            // can be transferred.
            if (!row.getBoolean("owned") || row.getBoolean("ownedByGuild") || !row.getBoolean("transferableRights")) return false;
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27);
            // The suggested offer never starts below 500.
            if (inside(mouseX, mouseY, dx, metricsY + 121, rightW - 28, 20)) { openAmountModal("gate_rights_offer", row.getString("key"), Math.max(500L, row.getLong("rightsValue"))); return true; }
            return false;
        }

        if (gateSection.equals("rights")) {
            // Only open deals accept actions; the button set depends on whose turn it is, with
            // withdraw as the single full-width button otherwise.
            if (!"OPEN".equals(row.getString("status"))) return false;
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), actionsY = metricsY + 93;
            int actionGap = 5;
            if (row.getBoolean("yourTurn")) {
                int third = Math.max(42, (rightW - 28 - actionGap * 2) / 3);
                if (inside(mouseX, mouseY, dx, actionsY, third, 20) && row.getBoolean("canAccept")) { act("ACCEPT_GATE_RIGHTS", row.getString("key"), 0L, ""); return true; }
                if (inside(mouseX, mouseY, dx + third + actionGap, actionsY, third, 20) && row.getBoolean("canCounter")) { openAmountModal("gate_rights_counter", row.getString("key"), Math.max(1L, row.getLong("amount"))); return true; }
                // The last button takes the leftover width so the three buttons fill the row
                // exactly.
                if (inside(mouseX, mouseY, dx + (third + actionGap) * 2, actionsY, Math.max(42, rightW - 28 - third * 2 - actionGap * 2), 20) && row.getBoolean("canReject")) { act("REJECT_GATE_RIGHTS", row.getString("key"), 0L, ""); return true; }
            } else if (inside(mouseX, mouseY, dx, actionsY, rightW - 28, 20) && row.getBoolean("canWithdraw")) { act("WITHDRAW_GATE_RIGHTS", row.getString("key"), 0L, ""); return true; }
            return false;
        }

        if (gateSection.equals("active")) {
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), controlY = metricsY + (compactDetail ? 62 : 69);
            if (inside(mouseX, mouseY, dx, controlY + 14, rightW - 28, 20)) { act("RECALL_GATE", row.getString("key"), 0L, ""); return true; }
            return false;
        }

        if (gateSection.equals("owned")) {
            int dy = top + (compactDetail ? 27 : 31), metricsY = dy + (compactDetail ? 22 : 27), teamY = metricsY + (compactDetail ? 61 : 68), teamH = 28;
            CompoundTag miningTeam = null;
            if (!row.getBoolean("mining") && !teams.isEmpty()) {
                selectedGateTeam = clamp(selectedGateTeam, 0, teams.size() - 1);
                miningTeam = teams.getCompound(selectedGateTeam);
                if (inside(mouseX, mouseY, rightX + rightW - 66, teamY + 5, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam - 1 + teams.size()) % teams.size(); return true; }
                if (inside(mouseX, mouseY, rightX + rightW - 40, teamY + 5, 20, 18) && teams.size() > 1) { selectedGateTeam = (selectedGateTeam + 1) % teams.size(); return true; }
            }
            int actionsY = teamY + teamH + 5;
            int actionsGap = 5;
            int actionsW = Math.max(96, rightW - 28);
            int bw = Math.max(30, (actionsW - actionsGap * 2) / 3);
            // Stopping mining is always allowed; starting needs a free team with at least
            // requiredCrew members and a reserve above zero.
            boolean canToggleMining = row.getBoolean("mining") || (miningTeam != null && miningTeam.getBoolean("available") && miningTeam.getInt("members") >= row.getInt("requiredCrew") && row.getInt("reserve") > 0);
            // When mining is already on, the toggle sends an empty team key; otherwise
            // canToggleMining guarantees miningTeam is non-null here, so getString on it cannot
            // hit a null team.
            if (inside(mouseX, mouseY, dx, actionsY, bw, 20) && canToggleMining) { act("TOGGLE_GATE_MINING", row.getString("key"), 0L, row.getBoolean("mining") ? "" : miningTeam.getString("key")); return true; }
            if (inside(mouseX, mouseY, dx + bw + actionsGap, actionsY, bw, 20) && row.getInt("stored") > 0) { act("COLLECT_GATE_CRYSTALS", row.getString("key"), 0L, ""); return true; }
            if (inside(mouseX, mouseY, dx + (bw + actionsGap) * 2, actionsY, Math.max(30, actionsW - bw * 2 - actionsGap * 2), 20)) { act("RELEASE_GATE", row.getString("key"), 0L, ""); return true; }
            return false;
        }
        return false;
    }

    // Handles clicks on the free agent list and its sign button.
    private boolean clickRecruitment(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag rows = view.getList("rows", Tag.TAG_COMPOUND);
        int startY = contentY + 64;
        // Rows are 22 px apart and at most 10 fit, with at least one always tried.
        int visible = Math.max(1, Math.min(10, (panelY + panelH - 60 - startY) / 22));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            if (inside(mouseX, mouseY, contentX + 7, startY + i * 22, contentW - 15, 19)) {
                int index = scroll + i; CompoundTag hunter = rows.getCompound(index);
                // A second click on the same hunter opens the profile instead of changing the
                // selection.
                if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; }
                selected = index; selectedKind = "free_agent"; return true;
            }
        }
        int bottom = panelY + panelH - 47;
        if (inside(mouseX, mouseY, contentX + contentW - 102, bottom, 90, 20) && selectedKind.equals("free_agent") && selected >= 0 && selected < rows.size()) {
            CompoundTag row = rows.getCompound(selected);
            // Staged values carry the ask and expected salary into the grade modal that follows;
            // salary is kept at least 1 and the ask at least 0, and the grade starts at MEMBER.
            stagedSecondAmount = Math.max(0L, row.getLong("ask"));
            stagedAmount = Math.max(1L, row.getLong("expectedSalary"));
            stagedTarget = row.getString("key");
            stagedGrade = "MEMBER";
            openTextModal("free_agent_grade", row.getString("key"), "Member");
            return true;
        }
        return false;
    }

    // Handles clicks on the transfer tab: mode buttons, market search, offer lists and offer actions.
    private boolean clickTransfers(double mouseX, double mouseY) {
        CompoundTag view = view();
        ListTag incoming = view.getList("incoming", Tag.TAG_COMPOUND); ListTag outgoing = view.getList("outgoing", Tag.TAG_COMPOUND); ListTag history = view.getList("history", Tag.TAG_COMPOUND); ListTag scout = view.getList("scout", Tag.TAG_COMPOUND);

        int navY = contentY + 3;
        int gap = 5;
        int tabW = Math.max(72, Math.min(104, (contentW - 16 - gap * 3) / 4));
        String[] modes = {"market", "incoming", "outgoing", "history"};
        for (int i = 0; i < modes.length; i++) {
            if (inside(mouseX, mouseY, contentX + 8 + i * (tabW + gap), navY, tabW, 21)) {
                // Changing mode resets selection and scroll and updates widget visibility, which
                // shows or hides the search box that only the market uses.
                transferMode = modes[i]; scroll = 0; selected = -1; selectedKind = ""; updateWidgetVisibility(); return true;
            }
        }

        if (transferMode.equals("market")) {
            if (transferSearchBox != null && transferSearchBox.visible) {
                int searchBtnX = transferSearchBox.getX() + transferSearchBox.getWidth() + 6;
                if (inside(mouseX, mouseY, searchBtnX, transferSearchBox.getY(), 64, 18)) {
                    scroll = 0; selected = -1; selectedKind = "";
                    // Searching asks the server for fresh data rather than filtering locally, so
                    // the selection is cleared first.
                    requestCurrent();
                    return true;
                }
            }
            int y = contentY + 81; int bottom = panelY + panelH - 47; int visible = Math.max(1, (bottom - y - 5) / 22);
            for (int i = 0; i < visible && scroll + i < scout.size(); i++) if (inside(mouseX, mouseY, contentX + 8, y + i * 22, contentW - 16, 20)) { int index = scroll + i; CompoundTag hunter = scout.getCompound(index); if (isHunterDoubleClick(hunter.getString("key"))) { openHunterProfile(hunter.getString("key")); return true; } selected = index; selectedKind = "scout"; return true; }
            // A click on the buy button for a non-transferable hunter is consumed without opening
            // the modal.
            if (selectedKind.equals("scout") && selected >= 0 && selected < scout.size() && inside(mouseX, mouseY, contentX + contentW - 106, bottom, 94, 20)) { CompoundTag row = scout.getCompound(selected); if (!row.getBoolean("transferable")) return true; openAmountModal("buy_hunter", row.getString("key"), Math.max(1L, row.getLong("ask"))); return true; }
            return false;
        }

        // Any mode other than incoming or outgoing reads the history list, whose rows can be
        // selected but get no actions.
        ListTag rows = transferMode.equals("incoming") ? incoming : transferMode.equals("outgoing") ? outgoing : history;
        String kind = transferMode.equals("incoming") ? "incoming_offer" : transferMode.equals("outgoing") ? "outgoing_offer" : "history_offer";
        int y = contentY + 51;
        int bottom = panelY + panelH - 47;
        int rowH = 34;
        int visible = Math.max(1, (bottom - y - 5) / rowH);
        // The profile shortcut only applies to offers that carry a hunterKey.
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) if (inside(mouseX, mouseY, contentX + 8, y + i * rowH, contentW - 16, rowH - 2)) { int index = scroll + i; CompoundTag offer = rows.getCompound(index); if (offer.contains("hunterKey") && isHunterDoubleClick(offer.getString("hunterKey"))) { openHunterProfile(offer.getString("hunterKey")); return true; } selected = index; selectedKind = kind; return true; }
        if (transferMode.equals("history") || !selectedKind.equals(kind) || selected < 0 || selected >= rows.size()) return false;

        CompoundTag chosen = rows.getCompound(selected); String id = chosen.getString("id");
        // Outgoing offers made as buyer get an extra button for editing the contract terms
        boolean outgoingTerms = transferMode.equals("outgoing") && chosen.getBoolean("viewerBuyer");
        // Buyer-side outgoing offers show four buttons in up to 340 px, others three in up to 254,
        // capped by the content width.
        int actionsW = Math.min(outgoingTerms ? 340 : 254, contentW - 20);
        int gapBtn = 5;
        int countButtons = outgoingTerms ? 4 : 3;
        int bw = Math.max(46, (actionsW - gapBtn * (countButtons - 1)) / countButtons);
        int bx = contentX + contentW - actionsW - 8;

        if (inside(mouseX, mouseY, bx, bottom, bw, 20)) { act("ACCEPT_TRANSFER", id, 0L, ""); return true; }
        if (inside(mouseX, mouseY, bx + bw + gapBtn, bottom, bw, 20)) { openAmountModal("counter_transfer", id, Math.max(1L, chosen.getLong("amount"))); return true; }
        if (outgoingTerms) {
            // Editing terms stages the current bonus, salary and grade, falling back to MEMBER and
            // the label Member when the offer has none.
            if (inside(mouseX, mouseY, bx + (bw + gapBtn) * 2, bottom, bw, 20)) { stagedSecondAmount = Math.max(0L, chosen.getLong("signingBonus")); stagedAmount = Math.max(1L, chosen.getLong("salaryOffer")); stagedTarget = id; stagedGrade = chosen.getString("proposedGrade"); if (stagedGrade.isBlank()) stagedGrade = "MEMBER"; String gradeLabel = chosen.getString("proposedGradeLabel"); openTextModal("transfer_grade", id, gradeLabel.isBlank() ? "Member" : gradeLabel); return true; }
            int lastW = Math.max(46, actionsW - bw * 3 - gapBtn * 3);
            if (inside(mouseX, mouseY, bx + (bw + gapBtn) * 3, bottom, lastW, 20)) { act("WITHDRAW_TRANSFER", id, 0L, ""); return true; }
        } else {
            int thirdW = Math.max(46, actionsW - bw * 2 - gapBtn * 2);
            // The third button rejects an incoming offer but withdraws an outgoing one.
            if (inside(mouseX, mouseY, bx + (bw + gapBtn) * 2, bottom, thirdW, 20)) { act(transferMode.equals("incoming") ? "REJECT_TRANSFER" : "WITHDRAW_TRANSFER", id, 0L, ""); return true; }
        }
        return false;
    }

    private int rankerRaidFinderY() { return contentY + 112; }
    private int rankerRaidFinderHeight() { return 154; }
    private int rankerRaidHistoryY() { return rankerRaidFinderY() + rankerRaidFinderHeight() + 8; }

    /**
     * Mouse events arrive in window coordinates but the screen is laid out in unscaled UI units,
     * so every handler divides by uiScale first; the 0.0001 floor keeps a zero scale from dividing
     * by zero.
     */
    private int toUiX(double mouseX) { return (int) Math.floor(mouseX / Math.max(0.0001F, uiScale)); }
    private int toUiY(double mouseY) { return (int) Math.floor(mouseY / Math.max(0.0001F, uiScale)); }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toUiX(mouseX), toUiY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are distances, not positions, so they are divided by the same scale without
        // flooring; at uiScale 2.0 a 10 pixel drag becomes 5 UI units.
        double scale = Math.max(0.0001F, uiScale);
        return super.mouseDragged(toUiX(mouseX), toUiY(mouseY), button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = toUiX(mouseX);
        mouseY = toUiY(mouseY);
        // Each wheel notch moves two rows; wheel up (positive scrollY) lowers the offset. Only the
        // lower bound is kept here, and the click and draw code clamps the upper bound against the
        // list size.
        int delta = scrollY > 0 ? -2 : 2;
        // On the debug hunter view, the pointer's column picks what scrolls: right of the hunter
        // list scrolls the field editor, otherwise the list. The column split repeats the layout
        // in clickDebug and must stay in step with it.
        if (tab.equals("debug") && debugMode.equals("hunters")) {
            int x = contentX + 10;
            int w = contentW - 20;
            int leftW = clamp((int) Math.round(w * 0.33), 165, 260);
            int rightX = x + leftW + 8;
            if (mouseX >= rightX) {
                debugFieldScroll = Math.max(0, debugFieldScroll + delta);
            } else {
                scroll = Math.max(0, scroll + delta);
            }
            return true;
        }
        // Raid tabs split vertically: below the top of the history block the history list scrolls,
        // above it the raid finder does.
        if ((tab.equals("raids") || tab.equals("guild_raids"))) {
            int historyY = rankerRaidHistoryY();
            if (mouseY >= historyY) {
                raidHistoryScroll = Math.max(0, raidHistoryScroll + delta);
            } else {
                scroll = Math.max(0, scroll + delta);
            }
            return true;
        }
        // Tabs listed here share the single scroll offset; any tab not listed passes the wheel to
        // the default Screen handling.
        if (tab.equals("ranking") || tab.equals("contacts") || tab.equals("guild_profile") || tab.equals("my_guild") || tab.equals("hunters") || tab.equals("infirmary")
                || tab.equals("headquarters") || tab.equals("recruitment") || tab.equals("transfers") || tab.equals("debug") || tab.equals("teams")
                || tab.equals("gates") || tab.equals("storage") || tab.equals("offers") || tab.equals("shop") || tab.equals("my_team") || tab.equals("emergency") || tab.equals("partnerships")) {
            scroll = Math.max(0, scroll + delta);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Any key other than Escape skips the opening intro
        if (!introSkipped && System.currentTimeMillis() - openedAtMs < 1100L && keyCode != 256) {
            introSkipped = true;
            return true;
        }
        // While a modal is open, Escape closes only the modal, and Enter (257) is turned into a
        // click at the confirm button's spot; that offset must match where the modal draws the
        // button.
        if (!modalMode.isEmpty()) {
            if (keyCode == 256) { closeModal(); return true; }
            if (keyCode == 257) {
                // Enter acts as a click on the modal's confirm button
                int x = modalX();
                int y = modalY();
                int w = modalWidth();
                return clickModal(x + w - 60, y + modalHeight() - 20);
            }
        }
        // Enter in the directory search starts again at page 1 so a new query never opens past the
        // end of its results.
        if (keyCode == 257 && tab.equals("directory") && searchBox.isFocused()) {
            page = 1;
            HunterSocietyNetwork.request(tab, page, searchBox.getValue());
            loading = true;
            return true;
        }
        // A new transfer search drops the selection, because selected indexes rows of the old
        // result list.
        if (keyCode == 257 && tab.equals("transfers") && transferSearchBox != null && transferSearchBox.isFocused()) {
            scroll = 0;
            selected = -1;
            selectedKind = "";
            HunterSocietyNetwork.request(tab, 1, transferSearchBox.getValue());
            loading = true;
            return true;
        }
        // A new debug hunter search resets the list position and selects the first row, since the
        // old index may not exist in the new results.
        if (keyCode == 257 && tab.equals("debug") && debugMode.equals("hunters") && debugHunterSearchBox != null
                && debugHunterSearchBox.isFocused()) {
            page = 1;
            scroll = 0;
            debugHunterSelected = 0;
            HunterSocietyNetwork.request(tab, page, debugHunterSearchBox.getValue());
            loading = true;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The hub does not pause the game while it is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Handles clicks on the debug tab; only works when the view reports operator. Each hit returns
     * true at once, so at most one action fires per click.
     */
    private boolean clickDebug(double mouseX, double mouseY) {
        CompoundTag view = view();
        if (!view.getBoolean("operator")) return false;
        int x = contentX + 10;
        int y = contentY + 5;
        int w = contentW - 20;
        int gap = 6;
        // Four mode tabs share the width with three gaps; each is at least 56 wide, so on a narrow
        // panel they may run past the right edge.
        int tabW = Math.max(56, (w - gap * 3) / 4);
        String[] modes = new String[]{"system", "guild", "hunters", "gates"};
        for (int i = 0; i < modes.length; i++) {
            int bx = x + i * (tabW + gap);
            if (inside(mouseX, mouseY, bx, y, tabW, 21)) {
                debugMode = modes[i];
                scroll = 0;
                debugFieldScroll = 0;
                // Switching to the hunters mode selects the first hunter again, since the old
                // index may not fit the current list.
                if (debugMode.equals("hunters")) debugHunterSelected = 0;
                updateWidgetVisibility();
                return true;
            }
        }
        int bodyY = y + 30;
        if (debugMode.equals("system")) {
            int buttonY = bodyY + 36;
            int debugGap = 6;
            int debugW = Math.max(48, (w - debugGap * 3) / 4);
            if (inside(mouseX, mouseY, x, buttonY, debugW, 22)) { act("DEBUG_30", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + debugW + debugGap, buttonY, debugW, 22)) { act("DEBUG_100", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + (debugW + debugGap) * 2, buttonY, debugW, 22)) { act("DEBUG_365", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + (debugW + debugGap) * 3, buttonY, debugW, 22)) { act("BOOTSTRAP", "", 0L, ""); return true; }
            return false;
        }
        if (debugMode.equals("gates")) {
            int bottom = panelY + panelH - 18;
            int buttonsY = bottom - 28;
            int buttonGap = 7;
            int third = Math.max(72, (w - 28 - buttonGap * 2) / 3);
            // The last button takes whatever width the first two leave, so rounding loss from the
            // division by three goes to it.
            int thirdLast = Math.max(72, w - 28 - third * 2 - buttonGap * 2);
            int startX = x + 14;
            if (inside(mouseX, mouseY, startX, buttonsY, third, 22)) { act("DEBUG_FORCE_GATE", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, startX + third + buttonGap, buttonsY, third, 22)) { act("DEBUG_RESET_GATE_STATS", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, startX + (third + buttonGap) * 2, buttonsY, thirdLast, 22)) { requestCurrent(); return true; }
            return false;
        }
        if (debugMode.equals("guild")) {
            CompoundTag guild = view.getCompound("myGuild");
            // Guild stat editing is only for the owner of a guild; other players get no hit area
            // here.
            if (!guild.getBoolean("hasGuild") || !guild.getBoolean("owner")) return false;
            int rowY = bodyY + 64;
            int rowH = 25;
            int editX = x + w - 57;
            for (int i = 0; i < DEBUG_GUILD_FIELDS.size(); i++) {
                DebugFieldSpec spec = DEBUG_GUILD_FIELDS.get(i);
                int ry = rowY + i * rowH;
                if (inside(mouseX, mouseY, editX, ry + 1, 42, 18)) {
                    openTextModal("debug_guild_stat", spec.stat(), debugRawValue(guild, spec));
                    return true;
                }
            }
            int actionsY = rowY + DEBUG_GUILD_FIELDS.size() * rowH + 8;
            int actionGap = 7;
            int half = Math.max(100, (w - 24 - actionGap) / 2);
            if (inside(mouseX, mouseY, x + 12, actionsY, half, 22)) { act("DEBUG_ACQUISITION_READY", "", 0L, ""); return true; }
            if (inside(mouseX, mouseY, x + 12 + half + actionGap, actionsY, Math.max(90, w - 24 - half - actionGap), 22)) { requestCurrent(); return true; }
            return false;
        }
        // Reaching here means the mode is hunters; with no hunter rows nothing can be clicked.
        ListTag hunters = view.getList("hunterRows", Tag.TAG_COMPOUND);
        if (hunters.isEmpty()) return false;
        // The selection is clamped before use because the list may have shrunk since the last
        // snapshot; getCompound below depends on this.
        debugHunterSelected = clamp(debugHunterSelected, 0, hunters.size() - 1);
        int bottom = panelY + panelH - 18;
        int h = Math.max(190, bottom - bodyY);
        int columnGap = 8;
        int leftW = clamp((int) Math.round(w * 0.33), 165, 260);
        int rightX = x + leftW + columnGap;
        int rightW = Math.max(180, w - leftW - columnGap);
        int rowsY = bodyY + 56;
        int rowH = 28;
        // Rows that fit below the header, at least one; with h = 190, (190 - 65) / 28 gives 4
        // visible rows.
        int visible = Math.max(1, (h - 65) / rowH);
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);

        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int idx = scroll + i;
            if (inside(mouseX, mouseY, x + 7, rowsY + i * rowH, leftW - 15, 24)) {
                debugHunterSelected = idx;
                return true;
            }
        }
        CompoundTag selectedHunter = hunters.getCompound(debugHunterSelected);
        int rx = rightX + 12;
        int innerW = rightW - 24;
        int tabsY = bodyY + 69;
        int subGap = 5;
        int subW = Math.max(44, (innerW - subGap * 2) / 3);
        // The dossier tab takes the leftover width, like the last gate button, so the three tabs
        // fill innerW exactly.
        int dossierW = Math.max(44, innerW - subW * 2 - subGap * 2);
        if (inside(mouseX, mouseY, rx, tabsY, subW, 19)) { debugHunterSection = "core"; debugFieldScroll = 0; return true; }
        if (inside(mouseX, mouseY, rx + subW + subGap, tabsY, subW, 19)) { debugHunterSection = "social"; debugFieldScroll = 0; return true; }
        if (inside(mouseX, mouseY, rx + (subW + subGap) * 2, tabsY, dossierW, 19)) {
            // Remembers debug as the return tab so closing the profile comes back here.
            hunterProfileReturnTab = "debug";
            hunterProfileTarget = selectedHunter.getString("key");
            setTab("hunter_profile");
            return true;
        }
        int forceY = tabsY + 24;
        int forceGap = 6;
        int forceW = Math.max(80, (innerW - forceGap) / 2);
        boolean dead = selectedHunter.getBoolean("dead");
        boolean owner = view.getCompound("myGuild").getBoolean("owner");
        // Forcing a join needs guild ownership, a living hunter and one not already in the
        // player's guild; free agent needs a living hunter who is not already FREE_AGENT. A
        // disabled button's area ignores clicks.
        boolean canJoin = owner && !dead && !selectedHunter.getBoolean("ownGuild");
        boolean canFreeAgent = !dead && !"FREE_AGENT".equals(selectedHunter.getString("affiliation"));
        if (canJoin && inside(mouseX, mouseY, rx, forceY, forceW, 20)) {
            act("DEBUG_FORCE_JOIN_MY_GUILD", selectedHunter.getString("key"), 0L, "");
            return true;
        }
        if (canFreeAgent && inside(mouseX, mouseY, rx + forceW + forceGap, forceY, Math.max(80, innerW - forceW - forceGap), 20)) {
            act("DEBUG_FORCE_FREE_AGENT", selectedHunter.getString("key"), 0L, "");
            return true;
        }
        List<DebugFieldSpec> specs = debugHunterSection.equals("social") ? DEBUG_HUNTER_SOCIAL_FIELDS : DEBUG_HUNTER_CORE_FIELDS;
        int fieldY = forceY + 26;
        // Field rows fill the space left below the force buttons, at least one row; clamping
        // debugFieldScroll here also corrects an offset the wheel pushed too far.
        int available = Math.max(21, bodyY + h - fieldY - 7);
        int fieldRowH = 21;
        int visibleFields = Math.max(1, available / fieldRowH);
        int maxFieldScroll = Math.max(0, specs.size() - visibleFields);
        debugFieldScroll = clamp(debugFieldScroll, 0, maxFieldScroll);
        int editorW = Math.max(80, innerW - 5);
        int editX = rx + editorW - 45;
        for (int i = 0; i < visibleFields && debugFieldScroll + i < specs.size(); i++) {
            int index = debugFieldScroll + i;
            int ry = fieldY + i * fieldRowH;
            if (inside(mouseX, mouseY, editX, ry + 1, 42, 18)) {
                DebugFieldSpec spec = specs.get(index);
                // The target is sent as hunter key and stat joined by "|", so the key is followed
                // by a single separator.
                openTextModal("debug_hunter_stat", selectedHunter.getString("key") + "|" + spec.stat(), debugRawValue(selectedHunter, spec));
                return true;
            }
        }
        return false;
    }

    /**
     * Operator-only shortcut buttons on the profile tab that open the debug tab in a chosen mode.
     */
    private boolean clickProfile(double mouseX, double mouseY) {
        if (!snapshot.getBoolean("operator")) return false;
        int x = contentX + 12;
        int y = contentY + 10 + 64;
        int innerW = contentW - 24;
        int bottom = panelY + panelH - 30;
        int remaining = Math.max(100, Math.min(165, bottom - y - 66));
        int toolsY = y + remaining + 8;
        int toolsH = bottom - toolsY;
        // When the panel is too short to show the tools box, its buttons cannot be clicked either.
        if (toolsH < 44) return false;
        int gap = 6;
        int bx = x + 14;
        int totalButtonsW = innerW - 28;
        int bw = Math.max(48, (totalButtonsW - gap * 2) / 3);
        int by = toolsY + Math.max(23, toolsH - 24);
        int thirdW = Math.max(48, totalButtonsW - bw * 2 - gap * 2);
        if (inside(mouseX, mouseY, bx, by, bw, 19)) {
            debugMode = "system";
            scroll = 0;
            setTab("debug");
            return true;
        }
        if (inside(mouseX, mouseY, bx + bw + gap, by, bw, 19)) {
            debugMode = "guild";
            scroll = 0;
            setTab("debug");
            return true;
        }
        if (inside(mouseX, mouseY, bx + (bw + gap) * 2, by, thirdW, 19)) {
            debugMode = "hunters";
            debugHunterSelected = 0;
            debugHunterSection = "core";
            scroll = 0;
            setTab("debug");
            return true;
        }
        return false;
    }

    private boolean clickGuildProfile(double mouseX, double mouseY) {
        CompoundTag view = view();
        int x = contentX + 10;
        int y = contentY + 5;
        int w = contentW - 20;
        int bottom = panelY + panelH - 18;
        // For a guild that was not found, only the back button is live.
        if (!view.getBoolean("found")) {
            if (inside(mouseX, mouseY, x + 14, y + 58, 86, 20)) { closeGuildProfile(); return true; }
            return false;
        }
        int headerH = panelH < 340 ? 70 : 82;
        if (inside(mouseX, mouseY, x + w - 104, y + headerH - 27, 90, 20)) { closeGuildProfile(); return true; }
        int metricsY = y + headerH + 7;
        // A missing acquisition compound is treated as an empty one, so every flag reads false and
        // the block is hidden.
        CompoundTag acquisition = view.contains("acquisition", Tag.TAG_COMPOUND) ? view.getCompound("acquisition") : new CompoundTag();
        boolean showAcquisition = acquisition.getBoolean("opportunity") || acquisition.getBoolean("negotiating");
        int contextH = 16;
        if (showAcquisition) {
            int ay = metricsY + 36 + contextH;
            String[] planKeys = new String[]{"AUTO", "STAY", "STAFF", "LEAVE"};
            int planX = x + 132;
            int planGap = 4;
            int planW = Math.max(42, Math.min(62, (w - 144 - planGap * 3) / 4));
            for (int i = 0; i < planKeys.length; i++) {
                // Plan buttons need computer access; without it a click on them falls through to
                // the roster below.
                if (computerAccess() && inside(mouseX, mouseY, planX + i * (planW + planGap), ay + 37, planW, 18)) {
                    act("SET_ACQUISITION_MASTER_PLAN", view.getString("key"), 0L, planKeys[i]);
                    return true;
                }
            }
            if (acquisition.getBoolean("negotiating")) {
                String status = acquisition.getString("status");
                if ("COUNTERED".equals(status)) {
                    if (computerAccess() && inside(mouseX, mouseY, x + w - 226, ay + 9, 68, 20)) {
                        act("ACCEPT_GUILD_ACQUISITION", view.getString("key"), 0L, "");
                        return true;
                    }
                    if (computerAccess() && inside(mouseX, mouseY, x + w - 152, ay + 9, 68, 20)) {
                        openAmountModal("guild_acquisition_counter", view.getString("key"),
                                Math.max(acquisition.getLong("playerOffer") + 1L, acquisition.getLong("counterOffer") - 1L));
                        return true;
                    }
                    if (computerAccess() && inside(mouseX, mouseY, x + w - 78, ay + 9, 68, 20)) {
                        act("WITHDRAW_GUILD_ACQUISITION", view.getString("key"), 0L, "");
                        return true;
                    }
                } else if (computerAccess() && inside(mouseX, mouseY, x + w - 132, ay + 9, 122, 20)) {
                    act("WITHDRAW_GUILD_ACQUISITION", view.getString("key"), 0L, "");
                    return true;
                }
            } else if (acquisition.getBoolean("eligible") && computerAccess()
                    && inside(mouseX, mouseY, x + w - 132, ay + 9, 122, 20)) {
                // The opening bid is the suggested offer, at least 1.
                openAmountModal("guild_acquisition", view.getString("key"), Math.max(1L, acquisition.getLong("suggestedOffer")));
                return true;
            }
        }
        // The roster moves down 64 when the acquisition block is shown; this must match the
        // drawing layout.
        int rosterY = metricsY + 36 + contextH + (showAcquisition ? 64 : 0);
        int footerH = 33;
        int rosterH = Math.max(70, bottom - rosterY - footerH - 4);
        int tableY = rosterY + 26;
        int rowsY = tableY + 18;
        ListTag hunters = view.getList("hunters", Tag.TAG_COMPOUND);
        int rowH = 21;
        int visible = Math.max(1, Math.min(14, (rosterY + rosterH - 7 - rowsY) / rowH));
        int maxScroll = Math.max(0, hunters.size() - visible);
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = 0; i < visible && scroll + i < hunters.size(); i++) {
            int index = scroll + i;
            int ry = rowsY + i * rowH;
            if (inside(mouseX, mouseY, x + 7, ry, w - 14, rowH - 2)) {
                CompoundTag hunter = hunters.getCompound(index);
                // For a guild master a second click on the same row within the double-click window
                // opens the dossier instead of selecting it again.
                if (hubMode().equals("GUILD_MASTER") && isHunterDoubleClick(hunter.getString("key"))) {
                    openHunterProfile(hunter.getString("key"));
                    return true;
                }
                selected = index;
                selectedKind = "guild_roster";
                return true;
            }
        }
        // The footer buttons act on the selected roster row, and only while that index is still
        // inside the current list.
        if (selectedKind.equals("guild_roster") && selected >= 0 && selected < hunters.size()) {
            CompoundTag row = hunters.getCompound(selected);
            int footerY = bottom - 25;
            int actionsW = Math.min(250, Math.max(170, w / 3));
            int gapBtn = 6;
            int dossierW = 94;
            int actionW = Math.max(92, actionsW - dossierW - gapBtn);
            int actionX = x + w - actionsW;
            if (hubMode().equals("GUILD_MASTER") && inside(mouseX, mouseY, actionX, footerY, dossierW, 20)) {
                openHunterProfile(row.getString("key"));
                return true;
            }
            String negotiationId = row.getString("negotiationId");
            boolean existing = !negotiationId.isBlank();
            // Transfers are only offered on another guild's roster. An open negotiation can always
            // be reopened, but a new bid needs computer access and a transferable hunter.
            boolean enabled = hubMode().equals("GUILD_MASTER") && !view.getBoolean("ownGuild")
                    && (existing || computerAccess() && row.getBoolean("transferable"));
            if (enabled && inside(mouseX, mouseY, actionX + dossierW + gapBtn, footerY, actionW, 20)) {
                if (existing) {
                    transferMode = "outgoing";
                    setTab("transfers");
                } else {
                    openAmountModal("buy_hunter", row.getString("key"), Math.max(1L, row.getLong("ask")));
                }
                return true;
            }
        }
        return false;
    }

    private boolean clickHunterProfile(double mouseX, double mouseY) {
        int x = contentX + 10;
        int y = contentY + 6;
        int w = contentW - 20;
        int headerH = panelH < 340 ? 66 : 76;
        if (!view().getBoolean("found")) {
            if (inside(mouseX, mouseY, x + 14, y + 58, 86, 20)) { closeHunterProfile(); return true; }
            return false;
        }
        CompoundTag view = view();
        // For a hunter in another guild, the transfer button opens the running negotiation if one
        // exists, or else a new bid if allowed; otherwise the click goes on to the close check.
        if (view.getBoolean("externalGuildHunter") && inside(mouseX, mouseY, x + w - 220, y + headerH - 27, 110, 20)) {
            String negotiationId = view.getString("openNegotiationId");
            if (!negotiationId.isBlank()) {
                transferMode = "outgoing";
                setTab("transfers");
                return true;
            }
            if (computerAccess() && view.getBoolean("transferable")) {
                openAmountModal("buy_hunter", view.getString("key"), Math.max(1L, view.getLong("transferAsk")));
                return true;
            }
        }
        if (inside(mouseX, mouseY, x + w - 104, y + headerH - 27, 90, 20)) { closeHunterProfile(); return true; }
        return false;
    }

    /**
     * True when the same non-blank key is clicked twice within 420 ms. Every call records the key
     * and time, so a third fast click counts as a double click too; blank or null keys leave the
     * stored state as it is.
     */
    private boolean isGuildDoubleClick(String guildKey) {
        if (guildKey != null && !guildKey.isBlank()) {
            long now = System.currentTimeMillis();
            boolean doubleClick = guildKey.equals(lastGuildClickKey) && now - lastGuildClickMs <= 420L;
            lastGuildClickKey = guildKey;
            lastGuildClickMs = now;
            return doubleClick;
        }
        return false;
    }

    private void openGuildProfile(String guildKey) {
        if (guildKey == null || guildKey.isBlank()) return;
        playUiClick();
        // Opening a guild profile from another guild profile keeps the first return tab. Closing
        // the profile then goes back to where browsing started, not to the previous profile.
        guildProfileReturnTab = tab.equals("guild_profile") ? guildProfileReturnTab : tab;
        guildProfileTarget = guildKey;
        tab = "guild_profile";
        page = 1;
        scroll = 0;
        raidHistoryScroll = 0;
        debugFieldScroll = 0;
        selected = -1;
        selectedKind = "";
        loading = true;
        reflowLayout();
        updateWidgetVisibility();
        // The tab is switched directly instead of through setTab. setTab would reset the return
        // tab, the team and gate selections and the modal state, and it would send a request with
        // a different search value.
        HunterSocietyNetwork.request("guild_profile", 1, guildProfileTarget);
    }

    private void closeGuildProfile() {
        // The fallback "directory" covers a return tab that is null or blank.
        String targetTab = guildProfileReturnTab == null || guildProfileReturnTab.isBlank() ? "directory" : guildProfileReturnTab;
        guildProfileTarget = "";
        lastGuildClickKey = "";
        lastGuildClickMs = 0L;
        // setTab resets all selection state and then reloads the target tab. The profile target is
        // cleared first, so the reload does not send the profile key as its search value.
        setTab(targetTab);
    }

    // Two clicks on the same hunter within 420 ms count as a double click.
    private boolean isHunterDoubleClick(String hunterKey) {
        if (hunterKey == null || hunterKey.isBlank()) return false;
        long now = System.currentTimeMillis();
        boolean doubleClick = hunterKey.equals(lastHunterClickKey) && now - lastHunterClickMs <= 420L;
        // The key and time are recorded on every call. A third quick click therefore pairs with
        // the second click and also counts as a double click.
        lastHunterClickKey = hunterKey;
        lastHunterClickMs = now;
        return doubleClick;
    }

    private void openHunterProfile(String hunterKey) {
        // Hunter profiles open only in GUILD_MASTER hub mode. In any other mode a double click
        // does nothing.
        if (hunterKey == null || hunterKey.isBlank() || !hubMode().equals("GUILD_MASTER")) return;
        playUiClick();
        // Chained hunter profiles keep the original return tab, so closing goes back to the tab
        // that started the chain.
        hunterProfileReturnTab = tab.equals("hunter_profile") ? hunterProfileReturnTab : tab;
        hunterProfileTarget = hunterKey;
        tab = "hunter_profile";
        page = 1;
        scroll = 0;
        raidHistoryScroll = 0;
        debugFieldScroll = 0;
        selected = -1;
        selectedKind = "";
        loading = true;
        reflowLayout();
        updateWidgetVisibility();
        HunterSocietyNetwork.request("hunter_profile", 1, hunterProfileTarget);
    }

    private void closeHunterProfile() {
        String targetTab = hunterProfileReturnTab == null || hunterProfileReturnTab.isBlank() ? "hunters" : hunterProfileReturnTab;
        hunterProfileTarget = "";
        lastHunterClickKey = "";
        lastHunterClickMs = 0L;
        setTab(targetTab);
    }

    private void setTab(String newTab) {
        playUiClick();
        tab = normalizeTab(newTab); page = 1; scroll = 0; raidHistoryScroll = 0; debugFieldScroll = 0; selected = -1; selectedKind = ""; managementMode = false; confirmDisband = false; modalMode = ""; modalTarget = "";
        // loading is set before the request is sent. The snapshot it replaces stays in place until
        // the response arrives.
        selectedTeam = -1; selectedTeamHunter = -1; gateSection = "available"; selectedGateTeam = 0; selectedGateTeamGateKey = ""; selectedHqRoom = 0; selectedHqHunter = -1; selectedStorageRank = 1; loading = true; reflowLayout(); updateWidgetVisibility();
        // The search value is read after tab is updated. Only directory, transfers, debug with
        // hunters mode, and the two profile tabs send a non-empty value.
        HunterSocietyNetwork.request(tab, page, requestSearchValue());
    }

    private void requestCurrent() { playUiClick(); loading = true; HunterSocietyNetwork.request(tab, page, requestSearchValue()); }
    private void act(String action, String target, long amount, String extra) { playUiClick(); loading = true; HunterSocietyNetwork.action(action, target, amount, extra, tab, page, requestSearchValue()); }
    private static void playUiClick() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.getSoundManager() != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Each search box is read only when its tab is active and the widget exists. Every other tab
     * sends "".
     */
    private String requestSearchValue() {
        if (tab.equals("directory") && searchBox != null) return searchBox.getValue();
        if (tab.equals("transfers") && transferSearchBox != null) return transferSearchBox.getValue();
        if (tab.equals("debug") && debugMode.equals("hunters") && debugHunterSearchBox != null) return debugHunterSearchBox.getValue();
        if (tab.equals("hunter_profile")) return hunterProfileTarget == null ? "" : hunterProfileTarget;
        if (tab.equals("guild_profile")) return guildProfileTarget == null ? "" : guildProfileTarget;
        return "";
    }

    /**
     * An absent "view" yields an empty compound. Every lookup in a missing view then returns an
     * empty list instead of failing. The snapshot field itself must be non-null here.
     */
    private CompoundTag view() { return snapshot.contains("view") ? snapshot.getCompound("view") : new CompoundTag(); }

    /**
     * A selection whose index is outside the current list for its kind is cleared. For example,
     * selected 5 with 3 rows resets to -1. An unknown kind gives a size of 0, so any selection of
     * that kind is cleared.
     */
    private void clampSelection() {
        if (selected < 0) return;
        int size = 0;
        var view = view();
        // Tag type 10 is a compound, so each list is read as a list of compound rows.
        if (selectedKind.equals("directory")) size = view.getList("rows", 10).size();
        if (selectedKind.equals("roster") || selectedKind.equals("guild_roster")) size = view.getList("hunters", 10).size();
        if (selectedKind.equals("free_agent")) size = view.getList("rows", 10).size();
        if (selectedKind.equals("offer")) size = view.getList("outgoing", 10).size();
        if (selectedKind.equals("incoming_offer")) size = view.getList("incoming", 10).size();
        if (selectedKind.equals("outgoing_offer")) size = view.getList("outgoing", 10).size();
        if (selectedKind.equals("history_offer")) size = view.getList("history", 10).size();
        if (selectedKind.equals("scout")) size = view.getList("scout", 10).size();
        if (selectedKind.equals("player_member")) size = view.getList("playerMembers", 10).size();
        if (selectedKind.equals("gate_available")) size = view.getList("available", 10).size();
        if (selectedKind.equals("gate_traffic")) size = view.getList("traffic", 10).size();
        if (selectedKind.equals("gate_active")) size = view.getList("activeOps", 10).size();
        if (selectedKind.equals("gate_owned")) size = view.getList("owned", 10).size();
        if (selectedKind.equals("gate_rights")) size = view.getList("rightsDeals", 10).size();
        if (selectedKind.equals("gate_history")) size = view.getList("history", 10).size();
        if (selected >= size) { selected = -1; selectedKind = ""; }
    }

    // Parses the amount field; accepts K/M/B/T/Q suffixes, invalid input yields 0.
    private long parseAmount() {
        if (amountBox == null) return 0L;
        // Commas and spaces are removed first, so "1,000" and "1 000" both parse as 1000.
        String raw = amountBox.getValue().trim().replace(",", "").replace(" ", "");
        if (raw.isEmpty()) return 0L;
        try {
            char suffix = Character.toUpperCase(raw.charAt(raw.length() - 1));
            double multiplier = switch (suffix) { case 'K' -> 1_000.0; case 'M' -> 1_000_000.0; case 'B' -> 1_000_000_000.0; case 'T' -> 1_000_000_000_000.0; case 'Q' -> 1_000_000_000_000_000.0; default -> 1.0; };
            // A suffix allows decimal input, such as "1.5K" which gives 1500 and "2m" which gives
            // 2000000. The value is rounded to the nearest long. Very large products saturate at
            // Long.MAX_VALUE instead of wrapping.
            if (multiplier > 1.0) return Math.round(Double.parseDouble(raw.substring(0, raw.length() - 1)) * multiplier);
            // Without a suffix only a plain integer is accepted, so "1.5" throws and falls through
            // to 0. A value outside the long range also yields 0.
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) { return 0L; }
    }

    private void renderTableHeader(GuiGraphics g, int y, String[] names, int[] offsets) {
        g.fill(contentX + 7, y, contentX + contentW - 8, y + 17, -652597704);
        g.fill(contentX + 7, y + 16, contentX + contentW - 8, y + 17, -14073507);
        var font = Minecraft.getInstance().font;
        for (int i = 0; i < names.length && i < offsets.length; i++) {
            // Each column width is the distance to the next offset minus a 6 px gap. The last
            // column runs to the right edge minus 24. Every width has a minimum of 12.
            int cellW = i + 1 < offsets.length ? Math.max(12, offsets[i + 1] - offsets[i] - 6) : Math.max(12, contentW - 24 - offsets[i]);
            g.drawString(font, fitTextToWidth(HunterSocietyUiText.tr(names[i]).toUpperCase(Locale.ROOT), cellW), contentX + 12 + offsets[i], centeredTextY(y, 17), -6640963, false);
        }
    }

    private void statCard(GuiGraphics g, int x, int y, int w, int h, String title, String value, String sub) {
        g.fill(x, y, x + w, y + h, -753722070); g.fill(x, y, x + w, y + 1, -1723835275); g.fill(x, y, x + 1, y + h, 1715494005); g.fill(x + w - 1, y, x + w, y + h, 1144344163); g.fill(x, y + h - 2, x + w, y + h, 1428975249);
        var f = Minecraft.getInstance().font; int textW = Math.max(16, w - 20);
        g.drawString(f, fitTextToWidth(title, textW), x + 10, y + 8, -6640963, false);
        g.drawString(f, fitTextToWidth("§f§l" + value, textW), x + 10, y + 23, -1444353, false);
        // The subtitle line is drawn only when the card is at least 48 px tall.
        if (h >= 48) g.drawString(f, fitTextToWidth(sub, textW), x + 10, y + 35, -11024385, false);
    }

    private void sectionBox(GuiGraphics g, int x, int y, int w, int h, String title) {
        g.fill(x, y, x + w, y + h, -1072686811); g.fill(x, y, x + w, y + 23, -1206640079); g.fill(x, y, x + w, y + 1, -1722783103); g.fill(x, y, x + 1, y + h, 1716546177); g.fill(x + w - 1, y, x + w, y + h, 1144344163); g.fill(x, y + h - 1, x + w, y + h, 1144344163);
        g.drawString(Minecraft.getInstance().font, fitTextToWidth(title, Math.max(12, w - 20)), x + 10, centeredTextY(y, 23), -11024385, false);
    }

    private int directorySearchX() { return contentX + 8; }
    private int directorySearchY() { return contentY + 4; }
    private int directorySearchButtonWidth() { return 58; }
    /**
     * The search box width is held between 140 and 390 px. 150 px on the right are kept clear for
     * other controls, and the box width is followed by the 8 px gap and the 58 px button.
     */
    private int directorySearchWidth() { int reservedRight = 150; int available = Math.max(120, contentW - 16 - directorySearchButtonWidth() - 8 - reservedRight); return Math.max(140, Math.min(390, available)); }
    private int directorySearchButtonX() { return directorySearchX() + directorySearchWidth() + 8; }
    private int guildCreateFieldWidth() { int available = contentW - 36 - 16 - 136 - 14; return Math.max(96, Math.min(300, available)); }
    /**
     * The team list takes a third of the content width, held between 132 and 220. A content width
     * of 700 gives 680/3 = 226, which is capped to 220.
     */
    private int teamListWidth() { int available = Math.max(260, contentW - 20); return Math.max(132, Math.min(220, available / 3)); }
    /**
     * The gate list aims for 52% of the total width and always leaves a detail pane of at least
     * minDetail. With 400 px the desired width is 208, the bounds are 133 and 259, so the result
     * is 208. maxList is never below minList, so the clamp always has a valid range.
     */
    private int gateListWidth(int totalWidth) { int gap = 8; int desired = (int) Math.round(totalWidth * 0.52D); int minList = Math.min(150, Math.max(110, totalWidth / 3)); int minDetail = Math.min(190, Math.max(120, totalWidth / 3)); int maxList = Math.max(minList, totalWidth - gap - minDetail); return clamp(desired, minList, maxList); }

    private void drawPlayerAvatar(GuiGraphics g, int x, int y, int size, int borderColor) {
        int border = 2;
        g.fill(x - border, y - border, x + size + border, y + size + border, -871755493);
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, borderColor);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // The avatar always shows the local player's skin. When no player exists, a plain
            // two-tone square is drawn in its place.
            PlayerFaceRenderer.draw(g, minecraft.player.getSkin(), x, y, size);
        } else {
            g.fill(x, y, x + size, y + size, -15390150);
            int inset = Math.max(2, size / 4);
            g.fill(x + inset, y + inset, x + size - inset, y + size - inset, -13865327);
        }
    }

    static List<String> wrapText(String text, int maxWidth, int maxLines) {
        String source = HunterSocietyUiText.tr(text);
        List<String> lines = new ArrayList<>();
        // Text that is null or blank, or a width or line limit of zero or less, gives an empty
        // list.
        if (source == null || source.isBlank() || maxWidth <= 0 || maxLines <= 0) return lines;
        var font = Minecraft.getInstance().font;
        String[] words = source.trim().split("\\s+");
        StringBuilder line = new StringBuilder();
        int index = 0;
        while (index < words.length && lines.size() < maxLines) {
            String candidate = line.length() == 0 ? words[index] : line + " " + words[index];
            if (font.width(candidate) <= maxWidth) { line.setLength(0); line.append(candidate); index++; continue; }
            // When a word does not fit after other words, the current line is emitted and the same
            // word is tried again on a fresh line. The index is not advanced, so no word is
            // skipped.
            if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); continue; }
            // A single word wider than maxWidth on an empty line is cut with an ellipsis and takes
            // a line of its own. Without this step the loop would never advance past that word.
            lines.add(fitTextToWidth(words[index], maxWidth));
            index++;
        }
        // A partial line is added only while the line limit still has room.
        if (lines.size() < maxLines && line.length() > 0) lines.add(line.toString());
        // Words that did not fit are appended to the last line, which is then cut with an ellipsis.
        if (index < words.length && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, fitTextToWidth(lines.get(last) + " " + String.join(" ", Arrays.copyOfRange(words, index, words.length)), maxWidth));
        }
        return lines;
    }

    private void drawWrappedText(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines, int lineHeight) {
        var font = Minecraft.getInstance().font;
        int yy = y;
        for (String line : wrapText(text, maxWidth, maxLines)) { g.drawString(font, line, x, yy, color, false); yy += lineHeight; }
    }

    private void drawWrappedCentered(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int maxLines, int lineHeight) {
        var font = Minecraft.getInstance().font;
        int yy = y;
        // Each line is centered on its own measured width inside maxWidth.
        for (String line : wrapText(text, maxWidth, maxLines)) { g.drawString(font, line, x + (maxWidth - font.width(line)) / 2, yy, color, false); yy += lineHeight; }
    }
    static String fitTextToWidth(String text, int maxWidth) {
        String source = HunterSocietyUiText.tr(text);
        if (source == null || maxWidth <= 0) return "";
        var font = Minecraft.getInstance().font;
        if (font.width(source) <= maxWidth) return source;
        String ellipsis = "…";
        int allowed = Math.max(0, maxWidth - font.width(ellipsis));
        String visible = source;
        while (!visible.isEmpty() && font.width(visible) > allowed) visible = visible.substring(0, visible.length() - 1);
        return visible.isEmpty() ? "" : visible + ellipsis;
    }

    private void drawInputShell(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int edge = focused ? -11024385 : -12889497;
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, -267380443);
        g.fill(x - 3, y - 3, x + w + 3, y - 2, edge);
        g.fill(x - 3, y + h + 2, x + w + 3, y + h + 3, edge);
        g.fill(x - 3, y - 3, x - 2, y + h + 3, edge);
        g.fill(x + w + 2, y - 3, x + w + 3, y + h + 3, edge);
    }

    private void drawKVAt(GuiGraphics g, int x, int y, int width, String key, String value) {
        var f = Minecraft.getInstance().font;
        // The key column takes half the width, held between 58 and 125 px. The value starts at
        // that offset.
        int valueOffset = Math.max(58, Math.min(125, width / 2));
        int keyW = Math.max(20, valueOffset - 8);
        int valueW = Math.max(20, width - valueOffset);
        g.drawString(f, fitTextToWidth(key, keyW), x, y, -6640963, false);
        g.drawString(f, fitTextToWidth(value, valueW), x + valueOffset, y, -1444353, false);
    }

    private static String tabSubtitle(String tab) {
        return switch (tab) {
            case "path" -> "Choose whether you want to build a guild or build your own Hunter career.";
            case "create_guild" -> "Meet the registration requirements and found your organization.";
            case "directory" -> "Browse and inspect guilds across the Hunter network.";
            case "guild_profile" -> "Guild dossier, roster intelligence and direct Hunter scouting.";
            case "ranking" -> "World Hunter Points ranking and global guild standings.";
            case "profile" -> "Your personal Hunter identity, progression and guild reputation.";
            case "hunter_profile" -> "Full Hunter Society dossier: combat record, reputation, personality and career.";
            case "offers" -> "Applications and personal recruitment interest from guilds.";
            case "career" -> "Guild duties, team assignment, salary, reputation and promotions across your Ranker career.";
            case "raids" -> "Independent raid contracts and future Gate opportunities.";
            case "guild_raids" -> "Current operations being run by your guild.";
            case "my_team" -> "Your guild's team structure and operational strength.";
            case "my_guild" -> "Your current guild membership and its Hunter roster.";
            case "hunters" -> "Manage your guild's persistent Hunter roster.";
            case "infirmary" -> "Track injured Hunters, injury severity and remaining recovery time.";
            case "teams" -> "";
            case "gates" -> "Live SLR Gates, team deployments, mining rights and crystal extraction.";
            case "recruitment" -> "Scout and sign unaffiliated Hunters.";
            case "transfers" -> "Scout Hunters across other guilds and manage live transfer negotiations.";
            case "finances" -> "Treasury, payroll and long-term guild economy.";
            case "storage" -> "Persistent Guild Storage for mined Mana Crystals and shared resources.";
            case "headquarters" -> "Define functional rooms and assign your Hunters to the physical Guild Headquarters.";
            case "management" -> "Guild identity, ownership and destructive administration.";
            case "debug" -> "Development diagnostics and automated society benchmarks.";
            default -> "Live overview of your Hunter career and the global guild ecosystem.";
        };
    }

    private void requirement(GuiGraphics g, int x, int y, String label, boolean ok) {
        g.drawString(Minecraft.getInstance().font, ok ? "§a✓" : "§c✕", x, y, ok ? -9837670 : -38022, false);
        g.drawString(Minecraft.getInstance().font, HunterSocietyUiText.tr(label), x + 18, y, ok ? -1444353 : -6640963, false);
    }

    private void drawKV(GuiGraphics g, int x, int y, String key, String value) {
        var f = Minecraft.getInstance().font;
        key = HunterSocietyUiText.tr(key); value = HunterSocietyUiText.tr(value);
        g.drawString(f, key, x, y, -6640963, false);
        // This variant neither translates nor fits to width, so long values can overflow. The
        // value column sits at a third of the content width, held between 100 and 170.
        g.drawString(f, value, x + Math.min(170, Math.max(100, contentW / 3)), y, -1444353, false);
    }

    private int centeredTextY(int y, int height) {
        var f = Minecraft.getInstance().font;
        // Text taller than the box is drawn at the box top instead of being moved above it.
        return y + Math.max(0, (height - f.lineHeight) / 2);
    }

    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String label, int mouseX, int mouseY, boolean enabled) {
        // Disabled buttons never show a hover state.
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, h);
        int color = !enabled ? 1429223748 : hover ? -266117504 : -585681077;
        int edge = !enabled ? -12168867 : hover ? -11024385 : -13147523;
        g.fill(x, y, x + w, y + h, color); g.fill(x, y, x + w, y + 1, edge); g.fill(x, y, x + 1, y + h, edge); g.fill(x + w - 1, y, x + w, y + h, edge); g.fill(x, y + h - 1, x + w, y + h, edge);
        int textColor = enabled ? -1444353 : -6640963; var f = Minecraft.getInstance().font; String visible = fitTextToWidth(HunterSocietyUiText.tr(label), Math.max(8, w - 10));
        g.drawString(f, visible, x + (w - f.width(visible)) / 2, centeredTextY(y, h), textColor, false);
    }

    private static final double VIRTUAL_WIDTH = 660.0;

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

    static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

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
    private record SocietyHunterProfileView(long value) {
        static SocietyHunterProfileView from(CompoundTag tag) { return new SocietyHunterProfileView(tag.getLong("value")); }
    }

}
