// Stand-in for the host mod's (SLR) Hunter ID rank line: "Hunter Rank: <letter>" from the player's variables.
package net.solocraft.procedures;

import net.minecraft.world.entity.Entity;
import net.solocraft.network.SololevelingModVariables;

public class ReturnIDRankProcedure {
    private static final String[] RANK_LETTERS = {"E", "D", "C", "B", "A", "S"};

    public static String execute(Entity entity) {
        if (entity == null) return "";
        double rank = entity.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.HunterRank).orElse(0.0D);
        int index = (int) Math.floor(rank);
        return "Hunter Rank: " + (index >= 1 && index <= 6 ? RANK_LETTERS[index - 1] : "None");
    }
}
