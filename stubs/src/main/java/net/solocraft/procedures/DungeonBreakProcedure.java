// Stand-in for the host mod's (SLR) dungeon break: the gate's monsters (rank + 1 of them, tagged with the gate's
// rank in "slr_procedural_mob_rank") come out around it.
package net.solocraft.procedures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.init.SololevelingModEntities;

public class DungeonBreakProcedure {
    private static final String[] RANK_LETTERS = {"E", "D", "C", "B", "A", "S"};

    public static void execute(ServerLevel level, Entity gate) {
        int rank = GuildGateHelper.gateRank(gate);
        for (int i = 0; i <= rank; i++) {
            DungeonMonsterEntity monster = SololevelingModEntities.DUNGEON_MONSTER.get().create(level);
            if (monster == null) continue;
            double angle = Math.PI * 2.0D * i / (rank + 1);
            monster.moveTo(gate.getX() + Math.cos(angle) * 2.0D, gate.getY(), gate.getZ() + Math.sin(angle) * 2.0D, 0.0F, 0.0F);
            monster.getPersistentData().putString("slr_procedural_mob_rank", RANK_LETTERS[rank - 1]);
            level.addFreshEntity(monster);
        }
    }
}
