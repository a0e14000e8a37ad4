package com.welrebex.huntersociety.client;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;

/**
 * Hub screen for the hunter society. It draws its pages from the CompoundTag snapshot and the
 * current tab id, and positions everything from the cached panel and content coordinates.
 */
public final class HunterSocietyHubScreen extends Screen {
    private static final long WELCOME_INTRO_MS = 1100L;

    private CompoundTag snapshot;
    private String tab = "overview";
    private EditBox textBox;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private int navRowH;
    private int navTop;
    private int pageHeaderY;
    private int layoutWidth;
    private int layoutHeight;

    private final long openedAtMs = System.currentTimeMillis();
    private boolean introSkipped = false;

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
}
