package com.welrebex.huntersociety.gate;
import com.welrebex.huntersociety.combat.HunterCombatAIManager;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.init.SololevelingModEntities;

public final class GateEntryManager {

	/**
	 * Both maps are keyed per player and gate pair. They are static and shared across threads, so
	 * they are cleared on abandon and on logout.
	 */
	private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();

	private record EntryToken(UUID playerId, UUID gateId) {
	}

	/**
	 * On logout, an active gate runs the full abandon path. Without one, only leftover helpers,
	 * matchmaking and public-party state are cleared. Helpers owned by this player and observer
	 * entries are removed in both cases.
	 */
	public static void onPlayerLoggedOut(ServerPlayer player) {
		if (player != null && player.getServer() != null) {
			MinecraftServer server = player.getServer();
			if (player.getPersistentData().hasUUID("hs_active_gate")) {
				abandonInterruptedSession(player);
			} else {
				cleanupRaidHelpers(server, player.getPersistentData());
				clearMatchmaking(player);
				clearPendingPublicParty(player);
			}
			player.getPersistentData().remove("hs_raid_finder_gate");
			cleanupRaidHelpersOwnedBy(server, player.getUUID());
			removePlayerFromLoadedObservers(server, player.getUUID());
			removeTransientEntryState(player.getUUID());
		}
	}

	/**
	 * True only when the online player is in this exact gate as a joiner of an existing raid, with
	 * the flag for the requested raid kind set.
	 */
	public static boolean isActiveRaidObserver(MinecraftServer server, UUID playerId, UUID gateId,
			boolean independentRaid) {
		if (server == null || playerId == null || gateId == null) {
			return false;
		}
		ServerPlayer player = server.getPlayerList().getPlayer(playerId);
		if (player == null) {
			return false;
		}
		CompoundTag data = player.getPersistentData();
		if (!data.hasUUID("hs_active_gate") || !gateId.equals(data.getUUID("hs_active_gate"))) {
			return false;
		}
		if (!data.getBoolean("hs_active_gate_joined_existing")) {
			return false;
		}
		return data.getBoolean(independentRaid
				? "hs_active_gate_joined_independent_raid"
				: "hs_active_gate_joined_live_raid");
	}

	private static void abandonInterruptedSession(ServerPlayer player) {
		if (player == null || player.getServer() == null) {
			return;
		}
		MinecraftServer server = player.getServer();
		CompoundTag playerData = player.getPersistentData();
		UUID gateId = playerData.hasUUID("hs_active_gate") ? playerData.getUUID("hs_active_gate") : null;
		UUID guildId = playerData.hasUUID("hs_active_gate_guild") ? playerData.getUUID("hs_active_gate_guild") : null;
		boolean joinedExisting = playerData.getBoolean("hs_active_gate_joined_existing");
		boolean likelyEntered = playerData.getBoolean("hs_active_gate_entered");
		// Settle the permit before the session keys are cleared, because it reads the "entered"
		// flag. If the refund cannot be paid, the pending flags stay set for a later retry.
		settlePendingSoloPermit(player, playerData, likelyEntered);
		boolean joinedLiveNpcRaid = playerData.getBoolean("hs_active_gate_joined_live_raid");
		boolean joinedLiveIndependentRaid = playerData.getBoolean("hs_active_gate_joined_independent_raid");
		// The helper list is read here because clearActiveSessionData later removes it. Statuses
		// are reset from this captured copy.
		ListTag helperRows = playerData.getList("hs_active_gate_helpers", 10);
		cleanupRaidHelpers(server, playerData);
		cleanupRaidHelpersOwnedBy(server, player.getUUID());
		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		GuildSavedData slrData = overworld == null ? null : GuildSavedData.get(overworld);
		HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
		GuildData guild = guildId == null || slrData == null ? null : slrData.getGuild(guildId);
		Entity gate = gateId == null || overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
		// This must be computed while the gate still holds the party state, before anything is
		// released. If another member is still active, the gate and its reservation are left
		// alone.
		boolean preservePlayerParty = gate != null
				&& GateRaidPartyManager.isActivePlayerParty(gate)
				&& GateRaidPartyManager.hasOtherActiveMember(gate, player.getUUID());
		// A player who joined an existing raid owns no helpers or gate lock. Only their observer
		// registration and the interaction marker are undone.
		if (joinedExisting) {
			if (gate != null) {
				if (joinedLiveNpcRaid) {
					GateWorldRuntime.setObservedByPlayer(gate, player.getUUID(), false);
				}
				if (joinedLiveIndependentRaid) {
					IndependentHunterWorldRuntime.setObservedByPlayer(
							gate, player.getUUID(), false);
				}
				clearGateInteractionMarker(gate);
			}
		} else {
			for (int i = 0; i < helperRows.size(); i++) {
				CompoundTag row = helperRows.getCompound(i);
				if (!row.hasUUID("id")) {
					continue;
				}
				UUID helperId = row.getUUID("id");
				if (guild != null) {
					GuildHunter hunter = guild.getHunter(helperId);
					// Only the statuses that deployment sets are reset to idle. Any other status a
					// hunter has meanwhile taken is left as it is.
					if (hunter != null && ("hs_deployed".equalsIgnoreCase(hunter.status)
							|| "hs_gate_raid".equalsIgnoreCase(hunter.status))) {
						hunter.status = "idle";
					}
				}
				if (societyData != null) {
					SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
					if (profile != null) {
						profile.releaseToIdleIfNotInjured();
					}
				}
			}
			if (gate != null) {
				if (preservePlayerParty) {
					clearGateInteractionMarker(gate);
				} else if (isOccupiedByPlayer(gate, player)
						|| (isEntryPending(gate)
						&& player.getUUID().equals(pendingEntryOwner(gate)))) {
					releaseGateForReentry(gate);
				} else {
					clearGateInteractionMarker(gate);
				}
			}
			if (slrData != null) slrData.markDirty();
			if (societyData != null) societyData.setDirty();
		}
		// The reservation belongs to the player who started the raid, so it is kept for joiners
		// and for a party that continues.
		if (gate != null && !joinedExisting && !preservePlayerParty) {
			DungeonExpansionCompatibility.releaseReservation(player, gate);
		}
		if (gateId != null) {
			EntryToken token = new EntryToken(player.getUUID(), gateId);
			PROMPTED_AT.remove(token);
			BYPASS.remove(token);
		}
		clearActiveSessionData(playerData);
		clearMatchmaking(player);
		clearPendingPublicParty(player);
	}

	/**
	 * Returns true when nothing is left owed: no pending flag, entry succeeded, zero cost, or the
	 * refund was paid. Returns false only when adding funds failed, and the flags are then left in
	 * place.
	 */
	private static boolean settlePendingSoloPermit(ServerPlayer player,
			CompoundTag playerData, boolean entrySucceeded) {
		if (playerData == null
				|| !playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
			return true;
		}
		if (entrySucceeded) {
			finalizePendingSoloPermit(playerData);
			return true;
		}
		// Negative stored costs are clamped to 0 and treated as nothing to refund.
		long amount = Math.max(0L,
				playerData.getLong("hs_active_gate_permit_cost"));
		if (amount <= 0L) {
			finalizePendingSoloPermit(playerData);
			return true;
		}
		if (player != null && PlayerGuildFunds.add(player, amount)) {
			player.displayClientMessage(
					Component.translatable("message.hunter_society.gate.solo_permit.refunded", amount),
					true);
			finalizePendingSoloPermit(playerData);
			return true;
		}
		return false;
	}

	private static void finalizePendingSoloPermit(CompoundTag playerData) {
		if (playerData == null) return;
		playerData.remove("hs_active_gate_permit_cost");
		playerData.remove("hs_active_gate_permit_refund_pending");
	}

	/**
	 * Retries only a refund that no active gate still owns. While a gate is active, the session
	 * teardown settles the permit instead.
	 */
	private static void recoverStrandedSoloPermitRefund(ServerPlayer player) {
		if (player == null) return;
		CompoundTag data = player.getPersistentData();
		if (!data.getBoolean("hs_active_gate_permit_refund_pending")) return;
		if (!data.hasUUID("hs_active_gate")) {
			settlePendingSoloPermit(player, data, false);
		}
	}

	private static void clearActiveSessionData(CompoundTag playerData) {
		if (playerData == null) {
			return;
		}
		playerData.remove("hs_active_gate");
		playerData.remove("hs_active_gate_guild");
		playerData.remove("hs_active_gate_helpers");
		playerData.remove("hs_active_gate_started");
		playerData.remove("hs_active_gate_entered");
		playerData.remove("hs_active_gate_npcs");
		playerData.remove("hs_active_gate_rank");
		playerData.remove("hs_active_gate_origin_x");
		playerData.remove("hs_active_gate_origin_y");
		playerData.remove("hs_active_gate_origin_z");
		playerData.remove("hs_active_gate_left_overworld");
		playerData.remove("hs_active_gate_entered_at");
		playerData.remove("hs_active_gate_party_type");
		playerData.remove("hs_active_gate_party_id");
		playerData.remove("hs_active_gate_entry_corrections");
		playerData.remove("hs_active_gate_last_correction");
		playerData.remove("hs_active_gate_joined_existing");
		playerData.remove("hs_active_gate_joined_live_raid");
		playerData.remove("hs_active_gate_joined_independent_raid");
		// Permit keys are kept while a refund is still pending. This lets
		// recoverStrandedSoloPermitRefund retry the refund after the rest of the session data is
		// gone.
		if (!playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
			playerData.remove("hs_active_gate_permit_cost");
			playerData.remove("hs_active_gate_permit_refund_pending");
		}
		clearTransitionTracking(playerData);
	}

	private static void ensureRaidHelpers(ServerPlayer player, GuildSavedData slrData, long now) {
		if (player == null) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		ListTag helperIds = playerData.getList("hs_active_gate_helpers", 10);
		if (helperIds.isEmpty()) {
			return;
		}

		ListTag spawnedRows = playerData.getList("hs_active_gate_npcs", 10);
		Set<UUID> spawnedProfiles = new HashSet<>();
		for (int i = 0; i < spawnedRows.size(); i++) {
			CompoundTag row = spawnedRows.getCompound(i);
			if (row.hasUUID("profile")) {
				spawnedProfiles.add(row.getUUID("profile"));
			}
		}
		// Dead helpers also get a profile row, so they count as accounted for and never hold the
		// spawner open.
		if (spawnedProfiles.size() >= helperIds.size()) {
			return;
		}

		long enteredAt = playerData.getLong("hs_active_gate_entered_at");
		long lastTransition = playerData.getLong("hs_active_gate_last_transition");
		// Spawning is retried only within 400 ticks of entry or the latest transition, whichever
		// is later. With entry at 1000 and a transition at 1300, retries stop after tick 1700. An
		// anchor of 0 puts no time limit on retries.
		long spawnWindowAnchor = Math.max(enteredAt, lastTransition);
		if (spawnWindowAnchor > 0L && now - spawnWindowAnchor > 400L) {
			return;
		}

		// Spawn attempts are throttled to every fifth tick.
		if (now % 5L != 0L) {
			return;
		}
		spawnRaidHelpers(player, slrData);
	}

	private static void spawnRaidHelpers(ServerPlayer player, GuildSavedData slrData) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		GuildData guild = null;
		if (slrData != null && playerData.hasUUID("hs_active_gate_guild")) {
			guild = slrData.getGuild(playerData.getUUID("hs_active_gate_guild"));
		}
		ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
		HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
		ListTag helperIds = playerData.getList("hs_active_gate_helpers", 10);
		if (helperIds.isEmpty()) {
			return;
		}
		// Existing rows are copied and new rows appended, so earlier spawns are kept when the list
		// is written back.
		ListTag spawned = new ListTag();
		spawned.addAll(playerData.getList("hs_active_gate_npcs", 10));
		Set<UUID> alreadySpawnedProfiles = new HashSet<>();
		for (int i = 0; i < spawned.size(); i++) {
			CompoundTag row = spawned.getCompound(i);
			if (row.hasUUID("profile")) {
				alreadySpawnedProfiles.add(row.getUUID("profile"));
			}
		}
		int spawnedNow = 0;
		for (int i = 0; i < helperIds.size(); i++) {
			CompoundTag helperTag = helperIds.getCompound(i);
			if (!helperTag.hasUUID("id")) {
				continue;
			}
			UUID helperId = helperTag.getUUID("id");
			if (isHelperAlreadySpawned(alreadySpawnedProfiles, helperId)) {
				continue;
			}
			SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(helperId);
			GuildHunter helper = guild == null ? null : guild.getHunter(helperId);
			if (profile == null && helper == null) {
				continue;
			}
			if (profile != null && profile.status == HunterLifeStatus.DEAD) {
				// A dead row has no "id", so tickRaidSquad skips it, yet it still marks the
				// profile as handled.
				CompoundTag deadRow = new CompoundTag();
				deadRow.putUUID("profile", helperId);
				deadRow.putBoolean("dead", true);
				spawned.add(deadRow);
				alreadySpawnedProfiles.add(helperId);
				continue;
			}
			// The profile takes precedence over the guild record, and fixed defaults fill any
			// missing field.
			String name = profile != null && profile.name != null ? profile.name
					: helper != null && helper.name != null ? helper.name : "Hunter";
			String rank = profile != null && profile.rank != null ? profile.rank
					: helper != null && helper.rank != null ? helper.rank : "E";
			String hunterClass = profile != null && profile.hunterClass != null ? profile.hunterClass
					: helper != null && helper.hunterClass != null ? helper.hunterClass : "Fighter";
			// Helpers are spread evenly around the player. With 4 helpers, slot 1 sits at π/2.
			// Even slots use radius 1.35 and odd slots 1.80, so neighbours do not overlap.
			double angle = Math.PI * 2.0D * i / Math.max(1, helperIds.size());
			double radius = 1.35D + i % 2 * 0.45D;
			double spawnX = player.getX() + Math.cos(angle) * radius;
			double spawnZ = player.getZ() + Math.sin(angle) * radius;
			BlockPos spawnPos = BlockPos.containing(spawnX, player.getY(), spawnZ);
			HunterEntity npc = SololevelingModEntities.HUNTER.get()
					.spawn(level, spawnPos, MobSpawnType.MOB_SUMMONED);
			if (npc == null) {
				continue;
			}
			// The spawn snapped to a block position, so the exact offset and the player's facing
			// are set here.
			npc.moveTo(spawnX, player.getY(), spawnZ, player.getYRot(), 0.0F);
			npc.getEntityData().set(HunterEntity.DATA_Rank, rank);
			npc.getEntityData().set(HunterEntity.DATA_HunterClass, hunterClass);
			npc.setCustomName(Component.literal(name));
			npc.setCustomNameVisible(true);
			npc.setPersistenceRequired();
			npc.tame(player);
			npc.setOrderedToSit(false);
			npc.getPersistentData().putBoolean("hs_raid_helper", true);
			npc.getPersistentData().putString("hs_profile_id", helperId.toString());
			npc.getPersistentData().putUUID("hs_party_owner", player.getUUID());
			// The slot is stored so that squad roles stay in the same order on every tick.
			npc.getPersistentData().putInt("hs_raid_slot", i);
			if (profile != null) {
				npc.getPersistentData().putString("hs_display_name", name);
				npc.getPersistentData().putString("hs_rank", rank);
				npc.getPersistentData().putString("hs_class", hunterClass);
				// Stored power is at least 1.
				npc.getPersistentData().putLong("hs_power", Math.max(1L, profile.power));
				if (profile.slrGuildId != null) {
					npc.getPersistentData().putString("hs_guild_id", profile.slrGuildId.toString());
				}
				HunterPresenceManager.applyVisualIdentity(npc, profile);
				HunterCombatAIManager.applyProfile(npc, profile);
				HunterEquipmentManager.setRaidReady(npc, profile);
				HunterPresenceManager.applyCombatProfile(npc, profile);
			} else {
				applyHelperCombatProfile(npc, helper, null);
			}
			CompoundTag row = new CompoundTag();
			row.putUUID("id", npc.getUUID());
			row.putUUID("profile", helperId);
			spawned.add(row);
			alreadySpawnedProfiles.add(helperId);
			spawnedNow++;
		}
		playerData.put("hs_active_gate_npcs", spawned);
		if (societyData != null) {
			societyData.setDirty();
		}
		if (spawnedNow > 0) {
			// A session with no guild is treated as a public party, and the message wording
			// follows from that.
			boolean publicParty = !playerData.hasUUID("hs_active_gate_guild");
			String helperKey = publicParty
					? spawnedNow == 1
						? "message.hunter_society.gate.helpers.independent.one"
						: "message.hunter_society.gate.helpers.independent.many"
					: spawnedNow == 1
						? "message.hunter_society.gate.helpers.guild.one"
						: "message.hunter_society.gate.helpers.guild.many";
			player.displayClientMessage(Component.translatable(
					helperKey, spawnedNow), true);
		}
	}

	private static void tickRaidSquad(ServerPlayer player, long now) {
		if (player == null || now % 5L != 0L || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		ListTag rows = playerData.getList("hs_active_gate_npcs", 10);
		if (rows.isEmpty()) {
			return;
		}
		List<HunterEntity> hunters = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			CompoundTag row = rows.getCompound(i);
			if (!row.hasUUID("id")) {
				continue;
			}
			Entity entity = level.getEntity(row.getUUID("id"));
			if (entity instanceof HunterEntity hunter && hunter.isAlive()) {
				hunters.add(hunter);
			}
		}
		if (hunters.isEmpty()) {
			return;
		}
		// Sorting by slot keeps the same hunters as escorts from tick to tick.
		hunters.sort(Comparator.comparingInt(h -> h.getPersistentData().getInt("hs_raid_slot")));
		// Two escorts are kept only when at least two hunters are left to assault. With 3 hunters
		// all three escort; with 4, two escort and two assault.
		int escortCount = Math.min(2, hunters.size());
		int assaultCount = hunters.size() - escortCount;
		if (assaultCount < 2) {
			escortCount = hunters.size();
		}
		LivingEntity sharedTarget =
				escortCount < hunters.size() ? findRaidTarget(level, player, 28.0D) : null;
		for (int i = 0; i < hunters.size(); i++) {
			HunterEntity hunter = hunters.get(i);
			boolean assault = i >= escortCount;
			double distanceToPlayer = hunter.distanceToSqr(player);
			// Beyond 34 blocks a hunter drops its target and regroups, whatever its role.
			if (distanceToPlayer > 34.0D * 34.0D) {
				hunter.setTarget(null);
				hunter.getNavigation().moveTo(player, 1.35D);
				continue;
			}
			if (!assault) {
				LivingEntity current = hunter.getTarget();
				// Escorts let go of targets that are dead or more than 22 blocks from the player.
				if (current != null && (!current.isAlive()
						|| current.distanceToSqr(player) > 22.0D * 22.0D)) {
					hunter.setTarget(null);
					current = null;
				}
				if (current == null) {
					LivingEntity closeThreat =
							findRaidTarget(level, player, 15.0D);
					if (closeThreat != null) hunter.setTarget(closeThreat);
				}
				// This is squared distance, so escorts follow once they are farther than 5 blocks.
				if (hunter.getTarget() == null && distanceToPlayer > 25.0D) {
					hunter.getNavigation().moveTo(player, 1.18D);
				}
				continue;
			}
			if (sharedTarget != null && sharedTarget.isAlive()) {
				hunter.setTarget(sharedTarget);
			} else {
				hunter.setTarget(null);
				// Squared distance again: assault members with no target return once they are
				// beyond 7 blocks.
				if (distanceToPlayer > 49.0D) {
					hunter.getNavigation().moveTo(player, 1.15D);
				}
			}
		}
	}

	private static LivingEntity findRaidTarget(
			ServerLevel level, ServerPlayer player, double radius) {
		if (level == null || player == null) {
			return null;
		}
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.getEntitiesOfClass(
				LivingEntity.class,
				player.getBoundingBox().inflate(radius),
				entity -> isRaidHostile(entity, player))) {
			double distance = candidate.distanceToSqr(player);
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static boolean isRaidHostile(LivingEntity entity, ServerPlayer player) {
		// Hunters are excluded so the squad never picks allies or other hunters as targets.
		if (entity == null || entity == player || !entity.isAlive()
				|| entity instanceof HunterEntity) {
			return false;
		}
		if (entity instanceof Enemy) {
			return true;
		}
		if (entity instanceof Mob mob) {
			LivingEntity target = mob.getTarget();
			if (target == player) return true;
			// Mobs attacking one of this player's own helpers also count as hostile.
			if (target instanceof HunterEntity hunter
					&& hunter.getPersistentData().hasUUID("hs_party_owner")
					&& player.getUUID().equals(hunter.getPersistentData()
							.getUUID("hs_party_owner"))) {
				return true;
			}
		}
		return false;
	}

}
