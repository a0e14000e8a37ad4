/*
 * Checks that Society saved data survives a server restart and that a missing injury severity is
 * rebuilt on load. The first test stores one record of each kind through one server and stops it.
 * A second server on the same directory and seed then reads them back, and each record is compared
 * field by field through its save() tag. The second test strips the severity key from a saved
 * profile and checks what load infers from the injury days.
 */
package com.welrebex.huntersociety.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterSocietySavedDataTest {
    @TempDir
    Path runDir;

    @Test
    void savedThroughTheWorldStorageAndLoadedBackByANewServer() {
        UUID guildId = UUID.randomUUID();
        UUID hunterId = UUID.randomUUID();
        UUID playerId = UUID.randomUUID();

        MinecraftServer first = new MinecraftServer(runDir, 42L);
        // The data is fetched through the Nether level here and through the overworld after the
        // restart, so the test expects a single store whichever level is used.
        HunterSocietySavedData data = HunterSocietySavedData.get(first.getLevel(net.minecraft.world.level.Level.NETHER));
        SocietyHunterProfile created = new SocietyHunterProfile(hunterId, guildId, "Cha Hae-In", "S", "Fighter");
        created.injuryDaysRemaining = 3;
        created.injurySeverity = InjurySeverity.CRITICAL;
        // load() settles derived values (level, status), so the stored profile is the settled one
        SocietyHunterProfile hunter = SocietyHunterProfile.load(created.save());
        data.putHunterProfile(hunter);
        data.putProfile(new SocietyGuildProfile(guildId, "hunters_guild", GuildStrategy.ECONOMIC, 125_000L, 80));
        data.getOrCreatePlayerProfile(playerId).careerPath = PlayerCareerPath.RANKER;
        TransferOffer transfer = new TransferOffer(UUID.randomUUID(), guildId, UUID.randomUUID(), hunterId);
        data.putTransferOffer(transfer);
        HunterRecruitmentOffer recruitment = new HunterRecruitmentOffer(UUID.randomUUID(), hunterId, guildId);
        data.putHunterRecruitmentOffer(recruitment);
        // Stopping the server writes the data into runDir; the second server can find it only
        // after this.
        first.stopServer();

        MinecraftServer second = new MinecraftServer(runDir, 42L);
        HunterSocietySavedData loaded = HunterSocietySavedData.get(second.overworld());
        // A different instance proves the records were read back from disk rather than handed over
        // from the first server.
        assertNotSame(data, loaded);
        assertEquals(InjurySeverity.CRITICAL, loaded.getHunterProfile(hunterId).injurySeverity);
        // Comparing save() tags checks every stored field without the record classes needing an
        // equals method.
        assertEquals(hunter.save(), loaded.getHunterProfile(hunterId).save());
        assertEquals(data.getProfile(guildId).save(), loaded.getProfile(guildId).save());
        assertEquals(data.getPlayerProfile(playerId).save(), loaded.getPlayerProfile(playerId).save());
        assertEquals(transfer.save(), loaded.getTransferOffer(transfer.id).save());
        assertEquals(recruitment.save(), loaded.getHunterRecruitmentOffer(recruitment.id).save());
    }

    @Test
    void anAbsentInjurySeverityIsInferredFromTheInjuryDays() {
        SocietyHunterProfile hunter = new SocietyHunterProfile(UUID.randomUUID(), UUID.randomUUID(), "Baek", "A", "Tank");
        hunter.injuryDaysRemaining = 2;
        CompoundTag injured = hunter.save();
        // Removing the key gives a profile tag with no severity field, so load must derive the
        // severity.
        injured.remove("injurySeverity");
        // Two injury days with no stored severity load as MODERATE; zero days, below, load as
        // NONE.
        assertEquals(InjurySeverity.MODERATE, SocietyHunterProfile.load(injured).injurySeverity);

        hunter.injuryDaysRemaining = 0;
        CompoundTag healthy = hunter.save();
        healthy.remove("injurySeverity");
        assertEquals(InjurySeverity.NONE, SocietyHunterProfile.load(healthy).injurySeverity);
    }
}
