// Stand-in for the host mod's (SLR) datapack gate: a gate whose dungeon comes from a datapack binding and is generated
// into an instance ("slr_datapack_gate_generating" / "slr_datapack_gate_instance" in persistent data).
package net.solocraft.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.solocraft.dungeon.DatapackDungeonGateHandler;

public class DatapackGateEntity extends PortalEntity {
    public DatapackGateEntity(EntityType<DatapackGateEntity> type, Level level) {
        super(type, level, 1, "Datapack Dungeon");
    }

    @Override
    protected void enter(ServerPlayer player) {
        DatapackDungeonGateHandler.enter(player, this);
    }
}
