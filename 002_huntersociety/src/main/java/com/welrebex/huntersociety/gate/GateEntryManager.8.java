package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;
import net.solocraft.init.SololevelingModEntities;

public final class GateEntryManager {
    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();

    public record RuntimeAudit(int orphanHelpers, int stalePlayerOccupancies, int expiredBypasses, int expiredPrompts) {
        public int violations() {
            return orphanHelpers + stalePlayerOccupancies + expiredBypasses + expiredPrompts;
        }
    }

    public static RuntimeAudit audit(MinecraftServer server) {
        if (server == null) return new RuntimeAudit(0, 0, 0, 0);
        int orphanHelpers = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                CompoundTag data = entity.getPersistentData();
                if (!data.getBoolean("hs_raid_helper")) continue;
                UUID ownerId = data.hasUUID("hs_party_owner") ? data.getUUID("hs_party_owner") : null;
                // A helper is orphaned when it has no owner tag or the owner no longer tracks it
                // as a raid helper.
                if (ownerId == null || !isTrackedRaidHelper(server, ownerId, entity.getUUID())) orphanHelpers++;
            }
        }
        int staleOccupancies = 0;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld != null) {
            for (Entity gate : overworld.getAllEntities()) if (isStalePlayerOccupancy(server, gate)) staleOccupancies++;
        }
        // Without an overworld, now is 0 and every positive timestamp is treated as expired by the
        // now < created rule.
        long now = overworld == null ? 0L : overworld.getGameTime();
        // Bypass tokens are counted as expired after 100 ticks and prompts after 1200 ticks; these
        // windows only affect the audit counts here, nothing is removed.
        int expiredBypasses = (int) BYPASS.values().stream().filter(created -> isExpired(now, created, 100L)).count();
        int expiredPrompts = (int) PROMPTED_AT.values().stream().filter(created -> isExpired(now, created, 1_200L)).count();
        return new RuntimeAudit(orphanHelpers, staleOccupancies, expiredBypasses, expiredPrompts);
    }

    private static boolean isExpired(long now, Long created, long ttl) {
        // A missing timestamp, or one later than now (clock moved back or the overworld is absent
        // so now is 0), counts as expired, so audits never report stale entries as live.
        return created == null || now < created || now - created > ttl;
    }

    private static boolean shouldRecoverStaleInteraction(boolean occupied, boolean reserved, boolean interacted) {
        // Only a gate that was interacted with but is neither occupied nor reserved counts as a
        // stale interaction worth recovering.
        return interacted && !occupied && !reserved;
    }

    private static boolean isWithinEntryDistance(double distanceSqr) {
        // 144 is the square of a 12-block radius, so callers must pass a squared distance.
        return distanceSqr <= 144.0D;
    }

    private static boolean canJoinOccupiedAction(String normalizedAction) {
        return "join_occupied".equals(normalizedAction);
    }

    private static boolean isHelperAlreadySpawned(Set<UUID> spawnedProfiles, UUID helperId) {
        return spawnedProfiles != null && helperId != null && spawnedProfiles.contains(helperId);
    }

    private static void removeTransientEntryState(UUID playerId) {
        if (playerId == null) return;
        // Both maps are keyed per player token, so every entry for the player is dropped, whatever
        // gate it refers to.
        BYPASS.keySet().removeIf(token -> playerId.equals(token.playerId()));
        PROMPTED_AT.keySet().removeIf(token -> playerId.equals(token.playerId()));
    }

    public static boolean isRaidFriendlyFire(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null || victim.level().isClientSide()) return false;
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Projectiles often carry no causing entity, so the shooter is recovered through the
        // projectile owner before falling back to the projectile itself.
        if (attacker == null && direct instanceof Projectile projectile) attacker = projectile.getOwner();
        if (attacker == null) attacker = direct;
        // Self-damage is never treated as friendly fire.
        if (attacker == null || attacker == victim) return false;
        return areRaidAllies(victim, attacker);
    }

    public static boolean areRaidAllies(Entity first, Entity second) {
        if (first == null || second == null || first == second) return false;
        UUID firstParty = activeRaidKey(first);
        UUID secondParty = activeRaidKey(second);
        // Two entities are allies only when both resolve to the same non-null active gate, so
        // anyone outside a raid is never an ally.
        return firstParty != null && firstParty.equals(secondParty);
    }

    /**
     * Players carry the active gate directly; raid helpers inherit it from their owner, and only
     * while that owner is online on this server.
     */
    private static UUID activeRaidKey(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            CompoundTag data = player.getPersistentData();
            return data.hasUUID("hs_active_gate") ? data.getUUID("hs_active_gate") : null;
        }
        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean("hs_raid_helper") || !data.hasUUID("hs_party_owner")) return null;
        MinecraftServer server = entity.level().getServer();
        ServerPlayer owner = server == null ? null : server.getPlayerList().getPlayer(data.getUUID("hs_party_owner"));
        return owner != null && owner.getPersistentData().hasUUID("hs_active_gate") ? owner.getPersistentData().getUUID("hs_active_gate") : null;
    }

    // Occupancy state.
    public static boolean isOccupied(Entity gate) {
        // A removed gate is never reported as occupied, even if its tag still says so.
        return gate != null && !gate.isRemoved() && gate.getPersistentData().getBoolean("hs_raid_occupied");
    }

    public static void clearRaidOccupancy(Entity gate) {
        if (gate == null) return;
        // Party metadata is cleared before the tag fields so both views of the party are reset
        // together.
        GateRaidPartyManager.clearActivePartyMetadata(gate);
        clearRaidOccupancy(gate.getPersistentData());
    }

    public static void releaseGateForReentry(Entity gate) {
        if (gate == null) return;
        GateRaidPartyManager.clearActivePartyMetadata(gate);
        releaseGateForReentry(gate.getPersistentData());
    }

    /**
     * Clears occupancy plus the pending-entry fields and the interaction marker, leaving the gate
     * fully enterable again.
     */
    private static void releaseGateForReentry(CompoundTag data) {
        if (data == null) return;
        clearRaidOccupancy(data);
        data.remove("hs_gate_entry_pending");
        data.remove("hs_gate_entry_pending_owner");
        data.remove("hs_gate_entry_pending_started");
        clearGateInteractionMarker(data);
    }

    private static void clearGateInteractionMarker(Entity gate) {
        if (gate == null) return;
        clearGateInteractionMarker(gate.getPersistentData());
    }

    private static void clearGateInteractionMarker(CompoundTag data) {
        if (data == null) return;
        data.remove("slr_guild_gate_interacted");
    }

    private static void clearRaidOccupancy(CompoundTag data) {
        if (data == null) return;
        data.remove("hs_raid_occupied");
        data.remove("hs_raid_party_id");
        data.remove("hs_raid_party_type");
        data.remove("hs_raid_party_owner");
        data.remove("hs_raid_party_owner_name");
        data.remove("hs_raid_party_guild");
        data.remove("hs_raid_party_guild_name");
        data.remove("hs_raid_party_started");
        data.remove("hs_raid_party_members");
    }

    public static void occupyForNpcGuild(Entity gate, GuildData guild, List<GuildHunter> members, long gameTime) {
        if (gate == null || guild == null || gate.isRemoved()) return;
        CompoundTag data = gate.getPersistentData();

        // Each occupation gets a fresh random party id, so a re-occupied gate never reuses an
        // earlier party id.
        data.putBoolean("hs_raid_occupied", true);
        data.putUUID("hs_raid_party_id", UUID.randomUUID());
        data.putString("hs_raid_party_type", "NPC_GUILD");

        // The owner key is removed rather than left stale when the guild has no owner, since the
        // same tag may hold a previous party.
        if (guild.ownerUUID != null) data.putUUID("hs_raid_party_owner", guild.ownerUUID);
        else data.remove("hs_raid_party_owner");

        data.putString("hs_raid_party_owner_name", guild.name == null ? "NPC Guild" : guild.name);
        data.putUUID("hs_raid_party_guild", guild.id);
        data.putString("hs_raid_party_guild_name", guild.name == null ? "NPC Guild" : guild.name);
        data.putLong("hs_raid_party_started", gameTime);

        ListTag rows = new ListTag();
        if (members != null) {
            for (GuildHunter hunter : members) {
                if (hunter == null) continue;
                CompoundTag row = new CompoundTag();
                row.putUUID("id", hunter.id);
                row.putString("name", hunter.name == null ? "Hunter" : hunter.name);
                row.putString("kind", "GUILD_HUNTER");
                rows.add(row);
            }
        }

        data.put("hs_raid_party_members", rows);
    }

    public static void occupyForIndependentRaid(
            Entity gate,
            List<SocietyHunterProfile> members,
            long gameTime
    ) {
        if (gate == null || gate.isRemoved()) return;
        CompoundTag data = gate.getPersistentData();

        data.putBoolean("hs_raid_occupied", true);
        data.putUUID("hs_raid_party_id", UUID.randomUUID());
        data.putString("hs_raid_party_type", "INDEPENDENT_RAID");
        // Independent parties have no owner or guild, so those keys are removed to drop values
        // from any earlier party.
        data.remove("hs_raid_party_owner");
        data.putString("hs_raid_party_owner_name", "Independent Raid Party");
        data.remove("hs_raid_party_guild");
        data.putString("hs_raid_party_guild_name", "Independent Hunters");
        data.putLong("hs_raid_party_started", gameTime);

        ListTag rows = new ListTag();
        if (members != null) {
            for (SocietyHunterProfile profile : members) {
                // Profiles without a hunter id are skipped because each row must carry a UUID.
                if (profile == null || profile.hunterId == null) continue;

                CompoundTag row = new CompoundTag();
                row.putUUID("id", profile.hunterId);
                row.putString("name", profile.name == null ? "Hunter" : profile.name);
                row.putString("kind", "INDEPENDENT_HUNTER");
                rows.add(row);
            }
        }
        data.put("hs_raid_party_members", rows);
    }

    public static void occupyForGuildDeployment(Entity gate, GuildData guild, GuildTeam team, long gameTime) {
        if (gate == null || guild == null || team == null || gate.isRemoved()) return;

        // Team member ids that the guild cannot resolve are dropped silently.
        List<GuildHunter> members = new ArrayList<>();
        for (java.util.UUID id : team.memberIds) {
            GuildHunter hunter = guild.getHunter(id);
            if (hunter != null) members.add(hunter);
        }

        CompoundTag data = gate.getPersistentData();
        data.putBoolean("hs_raid_occupied", true);
        data.putUUID("hs_raid_party_id", UUID.randomUUID());
        data.putString("hs_raid_party_type", "GUILD_DEPLOYMENT");
        if (guild.ownerUUID != null) data.putUUID("hs_raid_party_owner", guild.ownerUUID);
        else data.remove("hs_raid_party_owner");
        data.putString("hs_raid_party_owner_name", guild.name == null ? "Guild" : guild.name);
        data.putUUID("hs_raid_party_guild", guild.id);
        data.putString("hs_raid_party_guild_name", guild.name == null ? "Guild" : guild.name);
        data.putLong("hs_raid_party_started", gameTime);

        ListTag rows = new ListTag();
        for (GuildHunter hunter : members) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", hunter.id);
            row.putString("name", hunter.name == null ? "Hunter" : hunter.name);
            row.putString("kind", "GUILD_HUNTER");
            rows.add(row);
        }

        // Online players in the same guild team are added as PLAYER rows alongside the hunters.
        if (gate.level() instanceof ServerLevel level && level.getServer() != null) {
            ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
            HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
            if (societyData != null) {
                for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
                    if (profile == null
                            || profile.playerId == null
                            || profile.guildId == null
                            || profile.guildTeamId == null
                            || !guild.id.equals(profile.guildId)
                            || !team.id.equals(profile.guildTeamId)) {
                        continue;
                    }

                    ServerPlayer member = level.getServer().getPlayerList().getPlayer(profile.playerId);
                    if (member == null) continue;
                    // Players already inside another gate are left out so a player is never listed
                    // in two parties.
                    if (member.getPersistentData().hasUUID("hs_active_gate")) continue;

                    CompoundTag row = new CompoundTag();
                    row.putUUID("id", member.getUUID());
                    row.putString("name", member.getName().getString());
                    row.putString("kind", "PLAYER");
                    rows.add(row);
                }
            }
        }

        data.put("hs_raid_party_members", rows);
    }

    // Guild staging
    public static void stageGuildDeployment(Entity gate, GuildData guild, GuildTeam team, HunterSocietySavedData societyData) {
        if (gate == null || guild == null || team == null || gate.isRemoved()) return;
        if (!(gate.level() instanceof ServerLevel level)) return;

        // Earlier staged helpers for this gate are discarded first so repeated staging does not
        // pile up duplicates.
        clearGuildDeploymentStaging(gate);
        // Seeding from the gate UUID makes the layout the same each time the same gate is staged.
        Random random = new Random(gate.getUUID().getMostSignificantBits() ^ gate.getUUID().getLeastSignificantBits());
        List<double[]> usedPlacements = new ArrayList<>();

        int slot = 0;
        for (java.util.UUID helperId : team.memberIds) {
            GuildHunter helper = guild.getHunter(helperId);
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(helperId);

            if (helper == null && profile == null) continue;
            // Dead hunters are never staged; hunters with only a guild record or only a profile
            // still are.
            if (profile != null && profile.status == HunterLifeStatus.DEAD) continue;

            // The profile wins over the guild record for name, rank and class, with fixed defaults
            // when both lack a value.
            String name = profile != null && profile.name != null ? profile.name : helper != null && helper.name != null ? helper.name : "Hunter";
            String rank = profile != null && profile.rank != null ? profile.rank : helper != null && helper.rank != null ? helper.rank : "E";
            String hunterClass = profile != null && profile.hunterClass != null ? profile.hunterClass : helper != null && helper.hunterClass != null ? helper.hunterClass : "Fighter";

            // Mixing helper and gate ids gives each helper a stable but distinct placement stream
            // per gate.
            long seed = helperId.getMostSignificantBits() ^ helperId.getLeastSignificantBits() ^ gate.getUUID().getLeastSignificantBits();
            Random placementRandom = new Random(seed ^ random.nextLong());
            double[] placement = pickStagingPlacement(gate, usedPlacements, placementRandom, slot);
            double spawnX = placement[0];
            double spawnZ = placement[1];
            float bodyYaw = (float) placement[2];
            BlockPos spawnPos = BlockPos.containing(spawnX, gate.getY(), spawnZ);

            HunterEntity npc = SololevelingModEntities.HUNTER.get().spawn(level, spawnPos, MobSpawnType.MOB_SUMMONED);
            // A failed spawn still consumes its slot so later helpers keep their fallback
            // positions.
            if (npc == null) {
                slot++;
                continue;
            }

            npc.moveTo(spawnX, gate.getY(), spawnZ, bodyYaw, 0.0F);
            npc.setYHeadRot(bodyYaw + (float) (random.nextDouble() * 24.0D - 12.0D));
            npc.getEntityData().set(HunterEntity.DATA_Rank, rank);
            npc.getEntityData().set(HunterEntity.DATA_HunterClass, hunterClass);
            npc.setPersistenceRequired();
            // Staged helpers are frozen, invulnerable and persistent so they stay put around the
            // gate until cleared.
            npc.setNoAi(true);
            npc.setInvulnerable(true);

            CompoundTag npcData = npc.getPersistentData();
            npcData.putBoolean("hs_gate_staging_helper", true);
            npcData.putUUID("hs_gate_staging_gate", gate.getUUID());
            npcData.putString("hs_profile_id", helperId.toString());
            npcData.putString("hs_rank", rank);
            npcData.putString("hs_class", hunterClass);

            // Helpers without a profile get a plain rank-prefixed name, for example "[B] Hunter";
            // profiled ones take their look from the presence and equipment managers.
            if (profile == null) {
                String visibleName = "[" + (rank == null || rank.isBlank() ? "E" : rank.toUpperCase(Locale.ROOT)) + "] " + name;
                npcData.putString("hs_display_name", visibleName);
                npc.setCustomName(Component.literal(visibleName));
            } else {
                npcData.putLong("hs_power", Math.max(1L, profile.power));
                if (profile.slrGuildId != null) npcData.putString("hs_guild_id", profile.slrGuildId.toString());
                // A world rank of 0 or less means unranked, so the key is removed instead of
                // stored.
                int worldRank = level.getServer() == null ? 0 : HunterWorldLeaderboard.rankOf(level.getServer().overworld(), profile.hunterId);
                if (worldRank > 0) npcData.putInt("hs_world_rank", worldRank);
                else npcData.remove("hs_world_rank");
                HunterPresenceManager.applyVisualIdentity(npc, profile);
                HunterEquipmentManager.setRaidReady(npc, profile);
            }

            npc.setCustomNameVisible(true);

            slot++;
        }
    }

    // Picks a spot in a ring around the gate, spread from earlier placements and roughly facing the gate.
    private static double[] pickStagingPlacement(Entity gate, List<double[]> usedPlacements, Random random, int slot) {
        double gateX = gate.getX();
        double gateZ = gate.getZ();
        // Fallback spot on a 3-block circle, used only if no attempt beats negative infinity,
        // which the first attempt always does.
        double bestX = gateX + Math.cos(slot) * 3.0D;
        double bestZ = gateZ + Math.sin(slot) * 3.0D;
        double bestYaw = gate.getYRot();
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int attempt = 0; attempt < 18; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Candidate radii lie between 2.35 and 4.5 blocks from the gate.
            double radius = 2.35D + random.nextDouble() * 2.15D;
            double x = gateX + Math.cos(angle) * radius;
            double z = gateZ + Math.sin(angle) * radius;

            double nearest = Double.MAX_VALUE;
            for (double[] used : usedPlacements) {
                double dx = x - used[0];
                double dz = z - used[1];
                double dist = dx * dx + dz * dz;
                if (dist < nearest) nearest = dist;
            }

            // The first helper has nothing to avoid, so a fixed spacing of 9 (3 blocks squared)
            // stands in.
            if (usedPlacements.isEmpty()) nearest = 9.0D;
            // Spacing is squared distance to the nearest earlier helper, minus a penalty for
            // straying from the 3.3-block ring; a helper 4.3 blocks out loses 0.35.
            double score = nearest - Math.abs(radius - 3.3D) * 0.35D;
            if (score > bestScore) {
                bestScore = score;
                bestX = x;
                bestZ = z;
                // Yaw points the helper toward the gate, with the -90 converting atan2 angles to
                // Minecraft yaw, plus up to 20 degrees of jitter either way.
                bestYaw = Math.toDegrees(Math.atan2(gateZ - z, gateX - x)) - 90.0D + (random.nextDouble() * 40.0D - 20.0D);
            }
            // A candidate at least 1.5 blocks (2.25 squared) from every earlier helper is good
            // enough, ending the search early.
            if (nearest >= 2.25D) break;
        }

        usedPlacements.add(new double[] { bestX, bestZ });
        return new double[] { bestX, bestZ, bestYaw };
    }

    public static void clearGuildDeploymentStaging(Entity gate) {
        if (gate == null || !(gate.level() instanceof ServerLevel level)) return;
        java.util.UUID gateId = gate.getUUID();
        // Only helpers within 24 blocks horizontally and 12 vertically are found, so a staged
        // helper that drifted further is not discarded.
        AABB area = gate.getBoundingBox().inflate(24.0D, 12.0D, 24.0D);
        // The result is copied before discarding so removal does not disturb the list being
        // walked.
        for (HunterEntity hunter : new ArrayList<>(level.getEntitiesOfClass(HunterEntity.class, area))) {
            CompoundTag data = hunter.getPersistentData();
            if (!data.getBoolean("hs_gate_staging_helper") || !data.hasUUID("hs_gate_staging_gate")) continue;
            if (!gateId.equals(data.getUUID("hs_gate_staging_gate"))) continue;
            hunter.discard();
        }
    }

    private static void ensureDeploymentOccupancy(Entity gate, GuildSavedData slrData) {
        // An already occupied gate keeps its current party; this only fills in occupancy that is
        // missing.
        if (gate == null || gate.isRemoved() || slrData == null || isOccupied(gate)) return;
        GuildData raidingGuild = GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString());
        if (raidingGuild == null) return;

        for (GuildDeployment deployment : raidingGuild.deployments) {
            if (deployment == null || !gate.getUUID().toString().equals(deployment.gateEntityUUID)) continue;
            GuildTeam team = raidingGuild.getTeam(deployment.teamId);
            // Only the first deployment naming this gate is used, and the method returns even when
            // its team no longer exists.
            if (team != null) occupyForGuildDeployment(gate, raidingGuild, team, gate.level() instanceof ServerLevel level ? level.getGameTime() : 0L);
            return;
        }
    }
}
