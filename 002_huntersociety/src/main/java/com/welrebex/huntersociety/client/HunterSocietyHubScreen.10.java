package com.welrebex.huntersociety.client;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public final class HunterSocietyHubScreen extends Screen {
    private int scroll = 0;
    private int selected = -1;
    private String selectedKind = "";

    // Panel geometry
    private int panelY, panelH;

    // Content area geometry
    private int contentX, contentY, contentW;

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

}
