// Stand-in for the host mod's (SLR) entity type registry: hunters, the gate (portal) types by rank, the datapack gate,
// the dungeon monster a breaking gate releases, and the visual effect entities.
package net.solocraft.init;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.solocraft.SololevelingMod;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.entity.HunterEntity;
import net.solocraft.entity.LiuSwordVfxEntity;
import net.solocraft.entity.PortalEntity;
import net.solocraft.entity.RulersAuthorityAuraEntity;

public class SololevelingModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, SololevelingMod.MODID);
    /** The entity-type tag of dungeon monsters. */
    public static final TagKey<EntityType<?>> DUNGEON_MOBS = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse("dm"));

    public static final DeferredHolder<EntityType<?>, EntityType<HunterEntity>> HUNTER = REGISTRY.register("hunter",
            () -> new EntityType<>(HunterEntity::new, 0.6F, 1.8F, Set.of()));
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL = portal("portal", 1, "Goblin Den");
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL_SEWERS = portal("portal_sewers", 2, "Sewers");
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL_1 = portal("portal_1", 3, "Stone Cave");
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL_LUSH = portal("portal_lush", 4, "Lush Ruins");
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL_LAB = portal("portal_lab", 5, "Laboratory");
    public static final DeferredHolder<EntityType<?>, EntityType<PortalEntity>> PORTAL_BERU = portal("portal_beru", 6, "Ant Island");
    public static final DeferredHolder<EntityType<?>, EntityType<DatapackGateEntity>> DATAPACK_GATE = REGISTRY.register("datapack_gate",
            () -> new EntityType<>(DatapackGateEntity::new, 2.0F, 3.0F, Set.of()));
    public static final DeferredHolder<EntityType<?>, EntityType<DungeonMonsterEntity>> DUNGEON_MONSTER = REGISTRY.register("dungeon_monster",
            () -> new EntityType<>(DungeonMonsterEntity::new, 0.6F, 1.9F, Set.of(DUNGEON_MOBS)));
    public static final DeferredHolder<EntityType<?>, EntityType<LiuSwordVfxEntity>> LIU_SWORD_VFX = REGISTRY.register("liu_sword_vfx",
            () -> new EntityType<>(LiuSwordVfxEntity::new, 0.5F, 0.5F, Set.of()));
    public static final DeferredHolder<EntityType<?>, EntityType<RulersAuthorityAuraEntity>> RULERS_AUTHORITY_AURA = REGISTRY.register("rulers_authority_aura",
            () -> new EntityType<>(RulersAuthorityAuraEntity::new, 1.0F, 1.0F, Set.of()));

    private static DeferredHolder<EntityType<?>, EntityType<PortalEntity>> portal(String name, int rank, String theme) {
        return REGISTRY.register(name, () -> new EntityType<PortalEntity>((type, level) -> new PortalEntity(type, level, rank, theme), 2.0F, 3.0F, Set.of()));
    }
}
