// Stand-in for the host mod's (SLR) guild: live, mutable fields and lists that callers edit in place
// (then GuildSavedData.markDirty()), plus the lookups over them.
package net.solocraft.guild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class GuildData {
    /** Slots of the guild's core storage. */
    public static final int STORAGE_SLOTS = 54;

    public UUID id;
    public String name;
    public UUID ownerUUID;
    public String ownerName;
    public int level = 1;
    public long xp;
    public int totalClears;
    public List<GuildHunter> hunters = new ArrayList<>();
    public List<GuildTeam> teams = new ArrayList<>();
    public List<GuildDeployment> deployments = new ArrayList<>();
    public List<GuildMemberPermissions> memberPermissions = new ArrayList<>();
    /** Fixed-size slot list: set(i, stack) only, never add. */
    public List<ItemStack> storageItems = emptyStorage();
    /** Hunters offered for recruitment; refilled by HunterRecruitManager.fillPool. */
    public List<GuildHunter> recruitPool = new ArrayList<>();

    public GuildData(UUID id, String name, UUID ownerUUID, String ownerName) {
        this.id = id;
        this.name = name;
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
    }

    private static List<ItemStack> emptyStorage() {
        ItemStack[] slots = new ItemStack[STORAGE_SLOTS];
        Arrays.fill(slots, ItemStack.EMPTY);
        return Arrays.asList(slots);
    }

    /** Xp needed to finish the given level. */
    public static long xpForLevel(int level) {
        int safe = Math.max(1, level);
        return 1000L * safe * safe;
    }

    /** Management access: the guild master only. */
    public boolean canOperate(UUID playerId) {
        return playerId != null && playerId.equals(ownerUUID);
    }

    public GuildHunter getHunter(UUID hunterId) {
        for (GuildHunter hunter : hunters) {
            if (hunter.id != null && hunter.id.equals(hunterId)) return hunter;
        }
        return null;
    }

    public GuildTeam getTeam(UUID teamId) {
        for (GuildTeam team : teams) {
            if (team.id != null && team.id.equals(teamId)) return team;
        }
        return null;
    }

    public GuildTeam getTeamForHunter(UUID hunterId) {
        for (GuildTeam team : teams) {
            if (team.memberIds.contains(hunterId)) return team;
        }
        return null;
    }

    public GuildDeployment getDeploymentForTeam(UUID teamId) {
        for (GuildDeployment deployment : deployments) {
            if (deployment.teamId != null && deployment.teamId.equals(teamId)) return deployment;
        }
        return null;
    }

    /** Drops team members that are no longer on the roster. */
    public void pruneTeamMembers() {
        for (GuildTeam team : teams) team.memberIds.removeIf(memberId -> getHunter(memberId) == null);
    }

    /** Hunters in a deployed team are "deployed"; "deployed" hunters whose team is not deployed go back to "idle". */
    public void reconcileHunterDeploymentStatus() {
        for (GuildHunter hunter : hunters) {
            GuildTeam team = getTeamForHunter(hunter.id);
            boolean deployed = team != null && getDeploymentForTeam(team.id) != null;
            if (deployed) {
                hunter.status = "deployed";
            } else if ("deployed".equalsIgnoreCase(hunter.status)) {
                hunter.status = "idle";
            }
        }
    }

    public void removeHunterFromAllTeams(UUID hunterId) {
        for (GuildTeam team : teams) team.memberIds.removeIf(memberId -> memberId.equals(hunterId));
    }

    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name == null ? "" : name);
        if (ownerUUID != null) tag.putUUID("ownerUUID", ownerUUID);
        tag.putString("ownerName", ownerName == null ? "" : ownerName);
        tag.putInt("level", level);
        tag.putLong("xp", xp);
        tag.putInt("totalClears", totalClears);
        ListTag hunterList = new ListTag();
        for (GuildHunter hunter : hunters) hunterList.add(hunter.save());
        tag.put("hunters", hunterList);
        ListTag teamList = new ListTag();
        for (GuildTeam team : teams) teamList.add(team.save());
        tag.put("teams", teamList);
        ListTag deploymentList = new ListTag();
        for (GuildDeployment deployment : deployments) deploymentList.add(deployment.save());
        tag.put("deployments", deploymentList);
        ListTag memberList = new ListTag();
        for (GuildMemberPermissions member : memberPermissions) memberList.add(member.save());
        tag.put("memberPermissions", memberList);
        ListTag storage = new ListTag();
        for (int slot = 0; slot < storageItems.size(); slot++) {
            ItemStack stack = storageItems.get(slot);
            if (stack == null || stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", slot);
            entry.put("item", stack.saveOptional(registries));
            storage.add(entry);
        }
        tag.put("storageItems", storage);
        ListTag pool = new ListTag();
        for (GuildHunter hunter : recruitPool) pool.add(hunter.save());
        tag.put("recruitPool", pool);
        return tag;
    }

    static GuildData load(CompoundTag tag, HolderLookup.Provider registries) {
        GuildData guild = new GuildData(tag.getUUID("id"), tag.getString("name"),
                tag.hasUUID("ownerUUID") ? tag.getUUID("ownerUUID") : null, tag.getString("ownerName"));
        guild.level = tag.getInt("level");
        guild.xp = tag.getLong("xp");
        guild.totalClears = tag.getInt("totalClears");
        ListTag hunterList = tag.getList("hunters", Tag.TAG_COMPOUND);
        for (int i = 0; i < hunterList.size(); i++) guild.hunters.add(GuildHunter.load(hunterList.getCompound(i)));
        ListTag teamList = tag.getList("teams", Tag.TAG_COMPOUND);
        for (int i = 0; i < teamList.size(); i++) guild.teams.add(GuildTeam.load(teamList.getCompound(i)));
        ListTag deploymentList = tag.getList("deployments", Tag.TAG_COMPOUND);
        for (int i = 0; i < deploymentList.size(); i++) guild.deployments.add(GuildDeployment.load(deploymentList.getCompound(i)));
        ListTag memberList = tag.getList("memberPermissions", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberList.size(); i++) guild.memberPermissions.add(GuildMemberPermissions.load(memberList.getCompound(i)));
        ListTag storage = tag.getList("storageItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < storage.size(); i++) {
            CompoundTag entry = storage.getCompound(i);
            int slot = entry.getInt("slot");
            if (slot >= 0 && slot < guild.storageItems.size()) {
                guild.storageItems.set(slot, ItemStack.parseOptional(registries, entry.getCompound("item")));
            }
        }
        ListTag pool = tag.getList("recruitPool", Tag.TAG_COMPOUND);
        for (int i = 0; i < pool.size(); i++) guild.recruitPool.add(GuildHunter.load(pool.getCompound(i)));
        return guild;
    }
}
