package com.welrebex.huntersociety.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterSocietyHubScreen extends Screen {
    private int selectedStorageRank = 1;

    private String debugMode = "system";
    private int scroll = 0;

    private int panelY;
    private int contentX;
    private int contentY;
    private int contentW;
    private int panelH;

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
}
