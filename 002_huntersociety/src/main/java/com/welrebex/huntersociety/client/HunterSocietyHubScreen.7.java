package com.welrebex.huntersociety.client;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class HunterSocietyHubScreen extends Screen
{
    private int scroll = 0, selected = -1;
    private String selectedKind = "";
    private String gateSection = "available";
    private int panelY, panelH, contentX, contentY, contentW;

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

}
