package com.welrebex.huntersociety.client;

import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {

    private String tab = "overview";
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";
    private String rankingMode = "hunters";
    private String modalMode = "";
    private String modalTarget = "";
    private long stagedAmount = 0L;
    private long stagedSecondAmount = 0L;
    private String stagedTarget = "";
    private String stagedGrade = "MEMBER";

    private EditBox textBox;
    private EditBox amountBox;

    private int panelY;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private int navRowH;
    private int navTop;
    private int pageHeaderY;
    private final long openedAtMs = System.currentTimeMillis();
    private boolean introSkipped = false;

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

}
