/*
 * Decides whether a player may perform a guild action. The player's profile must name this guild.
 * The owner, identified by UUID or by role, passes every check. Everyone else is ranked as vice
 * master or officer from either their role or their grade.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;

public final class GuildPermissionManager {

    private GuildPermissionManager() {
    }

    public static boolean can(ServerPlayer player,
                              GuildData guild,
                              SocietyPlayerProfile profile,
                              GuildPermission permission) {
        if (player == null || guild == null || profile == null || permission == null) {
            return false;
        }
        // This membership check runs before the owner check, so even the owner is refused for a
        // guild their profile does not name.
        if (profile.guildId == null || !guild.id.equals(profile.guildId)) {
            return false;
        }

        if (player.getUUID().equals(guild.ownerUUID) || profile.role == PlayerGuildRole.OWNER) {
            return true;
        }

        PlayerGuildRole role = profile.role != null ? profile.role : PlayerGuildRole.MEMBER;
        GuildMemberGrade grade = profile.guildGrade != null ? profile.guildGrade : GuildMemberGrade.RECRUIT;

        boolean vice = role == PlayerGuildRole.VICE_MASTER || grade == GuildMemberGrade.VICE_MASTER;
        // Vice masters count as officers, so they also get every officer permission.
        boolean officer = vice || role == PlayerGuildRole.OFFICER || grade == GuildMemberGrade.OFFICER;

        return switch (permission) {
            case INVITE_PLAYER,
                 MANAGE_HUNTERS,
                 MANAGE_TEAMS,
                 START_RAID,
                 MANAGE_MINING,
                 MANAGE_HQ,
                 MANAGE_STORAGE -> officer;

            case KICK_PLAYER,
                 PROMOTE_MEMBER,
                 MANAGE_CONTRACTS,
                 MANAGE_PAYROLL -> vice;

            // These are never granted here; only the owner's early return allows them.
            case WITHDRAW_TREASURY,
                 TRANSFER_LEADERSHIP,
                 DELETE_GUILD -> false;
        };
    }
}
