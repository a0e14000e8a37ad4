/*
 * Reads, debits and credits a player's personal gold, which is stored as a double in a
 * player-variables capability. Every method goes through variables(), which yields empty for a
 * null player or a missing capability. In that case the balance reads 0 and spend or add return
 * false. Each change pushes the updated variables to the client.
 */
package com.welrebex.huntersociety.market;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

/**
 * Reads and moves a player's personal gold through the Solocraft player-variables capability.
 */
public final class PlayerGuildFunds {
    private PlayerGuildFunds() {
    }

    public static long balance(ServerPlayer player) {
        Optional<SololevelingModVariables.PlayerVariables> capability = variables(player);
        if (capability.isEmpty()) return 0L;
        // Fractional gold is floored, so 12.9 reads as 12.
        return Math.max(0L, (long) Math.floor(capability.get().golds));
    }

    public static boolean spend(ServerPlayer player, long amount) {
        long safe = Math.max(0L, amount);
        Optional<SololevelingModVariables.PlayerVariables> capability = variables(player);
        if (capability.isEmpty()) return false;
        SololevelingModVariables.PlayerVariables vars = capability.get();
        // The 0.0001 tolerance lets floating-point error pass. The balance is clamped at zero so
        // it never goes negative.
        if (vars.golds + 0.0001 < safe) return false;
        vars.golds = Math.max(0D, vars.golds - safe);
        vars.syncPlayerVariables(player);
        return true;
    }

    public static boolean add(ServerPlayer player, long amount) {
        long safe = Math.max(0L, amount);
        Optional<SololevelingModVariables.PlayerVariables> capability = variables(player);
        if (capability.isEmpty()) return false;
        SololevelingModVariables.PlayerVariables vars = capability.get();
        vars.golds = Math.max(0D, vars.golds + safe);
        vars.syncPlayerVariables(player);
        return true;
    }

    private static Optional<SololevelingModVariables.PlayerVariables> variables(ServerPlayer player) {
        if (player == null) return Optional.empty();
        Optional<SololevelingModVariables.PlayerVariables> vars =
                player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        // Treats a null result from getCapability like an absent capability.
        return vars == null ? Optional.empty() : vars;
    }
}
