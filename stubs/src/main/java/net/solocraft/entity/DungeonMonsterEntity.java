// Stand-in for the host mod's (SLR) dungeon monsters: a hostile mob of type "sololeveling:dungeon_monster" (in the
// "minecraft:dm" tag) that a breaking gate releases.
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class DungeonMonsterEntity extends Monster {
    public DungeonMonsterEntity(EntityType<DungeonMonsterEntity> type, Level level) {
        super(type, level);
    }
}
