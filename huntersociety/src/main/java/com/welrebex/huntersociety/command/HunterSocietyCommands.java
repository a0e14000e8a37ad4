/*
 * Registers the /huntersociety command tree, plus /hs as a redirect alias and a separate /hscombat
 * pair answered by combat consent prompts. Each command is a static handler that reads its
 * CommandSourceStack, resolves the calling player where one is needed, and hands the work to the
 * guild, market, presence, simulation or gate services. Most handlers load two persistent stores
 * from the overworld: the SLR guild data and the Hunter Society saved data. Many handlers first
 * call NpcGuildBootstrap.ensureNpcGuilds so NPC guilds exist before either store is read. Handlers
 * return 0 on refusal or failure, and otherwise 1 or the number of rows printed. The admin branch
 * requires permission level 2 in the tree itself, while membership and ownership checks for player
 * commands happen inside the handlers.
 */
package com.welrebex.huntersociety.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.welrebex.huntersociety.combat.CanonicalRulerVesselAI;
import com.welrebex.huntersociety.combat.HunterCombatRelationManager;
import com.welrebex.huntersociety.combat.HunterSkillLibrary;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.compat.GateTimeCompatibility;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.debug.HunterSocietySelfTest;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.gate.GateBreakResponseManager;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.guild.CanonicalHunterRegistry;
import com.welrebex.huntersociety.guild.GuildProgressionRules;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.HunterSocietyIntegrityManager;
import com.welrebex.huntersociety.hunter.HunterStateManager;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.presence.HunterSkinLibrary;
import com.welrebex.huntersociety.ranking.HunterSocietyLeaderboard;
import com.welrebex.huntersociety.simulation.HunterSocietySimulation;
import com.welrebex.huntersociety.ui.HunterSocietyHubService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.init.SololevelingModEntities;

/**
 * Player-facing command suite.
 *
 * The suite is grouped with plain /hs help pages so the full command surface
 * remains discoverable without flooding chat. Guild membership and transfer
 * actions are available to players; only administrative tooling requires
 * operator permission.
 */
public final class HunterSocietyCommands {

    /**
     * Every member of this class is static, so the private constructor only prevents instances
     * from being created.
     */
    private HunterSocietyCommands() {
    }

    /**
     * Builds the whole tree in a single dispatcher.register call so that the returned root node
     * can serve as the redirect target for /hs. Each group literal has its own executes() that
     * opens the matching help page, so typing only /hs guild or /hs transfer lists that group's
     * commands instead of failing to parse. Greedy string arguments always come last on their
     * branch because they consume the rest of the input. That is why buy and sell take the amount
     * first and the Hunter name, which may contain spaces, after it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("huntersociety")
                        // Bare /huntersociety shows the main help page
                        .executes(context -> commandHelp(context.getSource(), "main"))
                        .then(Commands.literal("help")
                                .executes(context -> commandHelp(context.getSource(), "main"))
                                .then(Commands.argument("category", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Only the four main categories are suggested.
                                            // commandHelp also accepts party and gateparty as
                                            // aliases for raid, and it shows the main page for any
                                            // other word, so text that is not in this list still
                                            // runs without an error.
                                            for (String c : List.of("guild", "transfer", "raid", "admin")) {
                                                builder.suggest(c);
                                            }
                                            // buildFuture completes at once with the suggestions
                                            // added above; nothing is computed asynchronously.
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> commandHelp(context.getSource(),
                                                StringArgumentType.getString(context, "category"))))
                        )
                        .then(Commands.literal("guild")
                                .executes(context -> commandHelp(context.getSource(), "guild"))
                                .then(Commands.literal("status")
                                        .executes(context -> guildStatus(context.getSource())))
                                .then(Commands.literal("requirements")
                                        .executes(context -> guildRequirements(context.getSource())))
                                .then(Commands.literal("browse")
                                        .executes(context -> guildBrowse(context.getSource(), 1))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1, 20))
                                                .executes(context -> guildBrowse(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "page")))))
                                .then(Commands.literal("apply")
                                        .then(Commands.argument("guild", StringArgumentType.greedyString())
                                                .executes(context -> guildApply(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "guild")))))
                                .then(Commands.literal("create")
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(context -> guildCreate(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "name")))))
                                .then(Commands.literal("leave")
                                        .executes(context -> guildLeave(context.getSource())))
                        )
                        .then(Commands.literal("transfer")
                                .executes(context -> commandHelp(context.getSource(), "transfer"))
                                .then(Commands.literal("balance")
                                        .executes(context -> transferBalance(context.getSource())))
                                .then(Commands.literal("inbox")
                                        .executes(context -> transferInbox(context.getSource())))
                                .then(Commands.literal("scout")
                                        .executes(context -> transferScout(context.getSource())))
                                .then(Commands.literal("buy")
                                        .then(Commands.argument("amount", LongArgumentType.longArg(1L))
                                                .then(Commands.argument("hunter", StringArgumentType.greedyString())
                                                        .executes(context -> transferBuy(
                                                                context.getSource(),
                                                                LongArgumentType.getLong(context, "amount"),
                                                                StringArgumentType.getString(context, "hunter"))))))
                                .then(Commands.literal("sell")
                                        .then(Commands.argument("askingPrice", LongArgumentType.longArg(1L))
                                                .then(Commands.argument("hunter", StringArgumentType.greedyString())
                                                        .executes(context -> transferSell(
                                                                context.getSource(),
                                                                LongArgumentType.getLong(context, "askingPrice"),
                                                                StringArgumentType.getString(context, "hunter"))))))
                                .then(Commands.literal("accept")
                                        .then(Commands.argument("offer", StringArgumentType.word())
                                                .executes(context -> transferAccept(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "offer")))))
                                .then(Commands.literal("reject")
                                        .then(Commands.argument("offer", StringArgumentType.word())
                                                .executes(context -> transferReject(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "offer")))))
                                .then(Commands.literal("counter")
                                        .then(Commands.argument("offer", StringArgumentType.word())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(1L))
                                                        .executes(context -> transferCounter(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "offer"),
                                                                LongArgumentType.getLong(context, "amount")))))))
                        .then(Commands.literal("admin")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> commandHelp(context.getSource(), "admin"))
                                .then(Commands.literal("bootstrap")
                                        .executes(context -> bootstrap(context.getSource())))
                                .then(Commands.literal("resetall")
                                        .executes(context -> resetAllWarning(context.getSource()))
                                        .then(Commands.literal("confirm")
                                                .executes(context -> resetAll(context.getSource()))))
                                .then(Commands.literal("guilds")
                                        .executes(context -> listGuilds(context.getSource())))
                                .then(Commands.literal("leaderboard")
                                        .executes(context -> leaderboard(context.getSource())))
                                .then(Commands.literal("audit")
                                        .executes(context -> audit(context.getSource())))
                                .then(Commands.literal("integrity")
                                        .executes(context -> integrity(context.getSource())))
                                .then(Commands.literal("hunters")
                                        .executes(context -> hunters(context.getSource())))
                                .then(Commands.literal("economy")
                                        .executes(context -> economy(context.getSource())))
                                .then(Commands.literal("market")
                                        .executes(context -> market(context.getSource())))
                                .then(Commands.literal("transfers")
                                        .executes(context -> transfers(context.getSource())))
                                .then(Commands.literal("hunter")
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(context -> hunter(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "name")))))
                                .then(Commands.literal("dead")
                                        .executes(context -> deadHunters(context.getSource(), 1))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1, 100))
                                                .executes(context -> deadHunters(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "page")))))
                                .then(Commands.literal("revive")
                                        .then(Commands.argument("hunter", StringArgumentType.greedyString())
                                                .executes(context -> reviveHunter(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "hunter"),
                                                        false))))
                                .then(Commands.literal("revive_spawn")
                                        .then(Commands.argument("hunter", StringArgumentType.greedyString())
                                                .executes(context -> reviveHunter(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "hunter"),
                                                        true))))
                                .then(Commands.literal("simulate")
                                        .executes(context -> simulate(context.getSource())))
                                .then(Commands.literal("gate")
                                        .then(Commands.literal("spawn")
                                                .then(Commands.argument("rank", StringArgumentType.word())
                                                        .suggests((context, builder) -> {
                                                            // The suggestions match the ranks debugSpawnGate
                                                            // accepts. E through S map to built-in portal entity
                                                            // types, and SS, NATIONAL and GOD take the
                                                            // reflective extension path. Input is upper-cased
                                                            // later, so typing "ss" also works.
                                                            for (String rank : List.of("E","D","C","B","A","S","SS","NATIONAL","GOD")) {
                                                                builder.suggest(rank);
                                                            }
                                                            return builder.buildFuture();
                                                        })
                                                        .executes(context -> debugSpawnGate(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "rank")))))
                                        .then(Commands.literal("ss")
                                                .executes(context -> debugSpawnGate(context.getSource(), "SS")))
                                        .then(Commands.literal("national")
                                                .executes(context -> debugSpawnGate(context.getSource(), "NATIONAL")))
                                        .then(Commands.literal("god")
                                                .executes(context -> debugSpawnGate(context.getSource(), "GOD")))
                                        .then(Commands.literal("break")
                                                .executes(context -> debugForceNearestGateBreak(context.getSource()))))
                                .then(Commands.literal("skins")
                                        .then(Commands.literal("reload")
                                                .executes(context -> reloadSkins(context.getSource()))))
                                .then(Commands.literal("presence")
                                        .then(Commands.literal("status")
                                                .executes(context -> presenceStatus(context.getSource())))
                                        .then(Commands.literal("spawn")
                                                .executes(context -> presenceSpawn(context.getSource(), ""))
                                                .then(Commands.argument("hunter", StringArgumentType.greedyString())
                                                        .executes(context -> presenceSpawn(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "hunter")))))
                                        .then(Commands.literal("clear")
                                                .executes(context -> presenceClear(context.getSource(), ""))
                                                .then(Commands.argument("hunter", StringArgumentType.greedyString())
                                                        .executes(context -> presenceClear(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "hunter"))))))
                                .then(Commands.literal("test")
                                        .executes(context -> selfTest(context.getSource(), 30))
                                        .then(Commands.argument("days", IntegerArgumentType.integer(1, 365))
                                                .executes(context -> selfTest(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "days"))))))
        );

        // The redirect sends everything after /hs through the root node, including the level-2
        // requirement on admin, so the alias gets the full tree without a second copy of it.
        dispatcher.register(Commands.literal("hs").redirect(root));

        // The YES / NO buttons of the combat consent prompt run these with the prompt's token.
        dispatcher.register(Commands.literal("hscombat")
                .then(Commands.literal("confirm")
                        .then(Commands.argument("token", StringArgumentType.word())
                                .executes(context -> HunterCombatRelationManager.confirmAttack(
                                        context.getSource().getPlayer(), StringArgumentType.getString(context, "token")) ? 1 : 0)))
                .then(Commands.literal("cancel")
                        .then(Commands.argument("token", StringArgumentType.word())
                                .executes(context -> HunterCombatRelationManager.cancelAttack(
                                        context.getSource().getPlayer(), StringArgumentType.getString(context, "token")) ? 1 : 0))));
    }

    /* ==================================================================
       /hs help — plain-text categorized help pages (French).
       No chat GUI / no clickable components: readable, low-noise.
       ================================================================== */

    private static int commandHelp(CommandSourceStack source, String categoryRaw) {
        // Prints the header and then one help page. A null category falls back to main, and
        // trimming plus Locale.ROOT lower-casing make the choice independent of case and of the
        // server's default locale, so " GUILD" selects the guild page.
        String category = categoryRaw == null ? "main" : categoryRaw.trim().toLowerCase(Locale.ROOT);
        // Maps the aliases party and gateparty onto raid before the page switch. Every other value
        // passes through unchanged, so an unknown word reaches the default branch and shows the
        // main page instead of an error.
        category = switch (category) {
            case "raid", "party", "gateparty" -> "raid";
            default -> category;
        };

        // The header is sent before any branch runs. A non-operator asking for the admin page
        // therefore sees the header followed by the refusal message.
        source.sendSuccess(() -> Component.literal(
                "§b§lHunter Society — Help§r"), false);

        // Each branch prints its entries through helpLine. Only the admin branch can return early,
        // and it returns 0 when the source lacks permission.
        switch (category) {
            case "guild" -> {
                helpLine(source, "/hs guild status",
                        "Affiche ta guilde, ton rôle et ton statut.");
                helpLine(source, "/hs guild requirements",
                        "Affiche les conditions pour créer une guilde.");
                helpLine(source, "/hs guild browse [page]",
                        "Liste les guildes disponibles.");
                helpLine(source, "/hs guild apply <name>",
                        "Envoie une candidature à une guilde.");
                helpLine(source, "/hs guild create <name>",
                        "Crée ta propre guilde si tu remplis les conditions.");
                helpLine(source, "/hs guild leave",
                        "Quitte ta guilde actuelle.");
            }
            case "transfer" -> {
                helpLine(source, "/hs transfer balance",
                        "Affiche les fonds disponibles pour le marché des Hunters.");
                helpLine(source, "/hs transfer inbox",
                        "Affiche les offres de transfert reçues ou en attente.");
                helpLine(source, "/hs transfer scout",
                        "Affiche les Hunters disponibles à recruter.");
                helpLine(source, "/hs transfer buy <amount> <Hunter>",
                        "Propose un montant pour recruter un Hunter.");
                helpLine(source, "/hs transfer sell <amount> <Hunter>",
                        "Met un Hunter sur le marché à ce prix.");
                helpLine(source, "/hs transfer accept <id>",
                        "Accepte une offre.");
                helpLine(source, "/hs transfer reject <id>",
                        "Refuse une offre.");
                helpLine(source, "/hs transfer counter <id> <amount>",
                        "Envoie une contre-offre.");
            }
            case "admin" -> {
                // The help category argument is open to everyone, so /hs help admin reaches this
                // point without the level-2 requirement that guards the admin command node. The
                // operator check is repeated here so the page only lists those commands to
                // operators.
                if (!source.hasPermission(2)) {
                    source.sendFailure(Component.literal(
                            "§cCes commandes sont réservées aux opérateurs (permission 2)."));
                    // Returning 0 reports the help request as unsuccessful to the dispatcher,
                    // which separates it from the pages that were actually shown.
                    return 0;
                }
                helpLine(source, "/hs admin bootstrap",
                        "Initialise ou répare les données de base de Hunter Society.");
                helpLine(source, "/hs admin audit",
                        "Affiche un audit global des données.");
                helpLine(source, "/hs admin integrity",
                        "Lance les contrôles et réparations d'intégrité.");
                helpLine(source, "/hs admin guilds",
                        "Liste les guildes gérées par la simulation.");
                helpLine(source, "/hs admin hunters",
                        "Affiche un résumé des Hunters.");
                helpLine(source, "/hs admin hunter <name>",
                        "Affiche le profil debug complet d'un Hunter.");
                helpLine(source, "/hs admin dead [page]",
                        "Liste les Hunters morts.");
                helpLine(source, "/hs admin revive <name>",
                        "Ressuscite un Hunter sans le faire apparaître.");
                helpLine(source, "/hs admin revive_spawn <name>",
                        "Ressuscite et matérialise le Hunter près de toi.");
                helpLine(source, "/hs admin presence status",
                        "Affiche l'état du système de présence physique des Hunters.");
                helpLine(source, "/hs admin presence spawn [name]",
                        "Fait apparaître un Hunter éligible près de toi.");
                helpLine(source, "/hs admin presence clear [name]",
                        "Retire la présence physique d'un Hunter, ou toutes les présences sans nom.");
                helpLine(source, "/hs admin economy",
                        "Affiche l'état global de l'économie.");
                helpLine(source, "/hs admin market",
                        "Affiche l'état du marché.");
                helpLine(source, "/hs admin transfers",
                        "Affiche l'état global des transferts.");
                helpLine(source, "/hs admin gate spawn <rank>",
                        "Crée un portail de test (E à GOD).");
                helpLine(source, "/hs admin gate break",
                        "Force un Dungeon Break sur le portail proche.");
                helpLine(source, "/hs admin test [days]",
                        "Lance le self-test de la simulation.");
                helpLine(source, "/hs admin resetall",
                        "Affiche l'avertissement avant le reset TOTAL.");
            }
            case "raid" -> {
                // Raid parties have no command branch. This page only describes in-world
                // behaviour, so its helpLine entries carry labels instead of command syntax.
                source.sendSuccess(() -> Component.literal(
                        "§7Les Raid Parties se gèrent depuis le portail / la Tablette, pas par commande."), false);
                helpLine(source, "Raid Finder", "Localise une Gate et affiche sa Party.");
                helpLine(source, "Join Party", "Il faut être à 64 blocs maximum de la Gate.");
                helpLine(source, "READY", "Tous les joueurs doivent être prêts et proches avant le départ.");
                helpLine(source, "Access", "PUBLIC, GUILD ONLY ou INVITE ONLY selon le leader.");
            }
            default -> {
                helpLine(source, "/hs help guild",
                        "Commandes pour rejoindre, créer ou quitter une guilde.");
                helpLine(source, "/hs help transfer",
                        "Commandes de recrutement et de transfert.");
                helpLine(source, "/hs help raid",
                        "Rappel du fonctionnement des Raid Parties / Gates.");
                // The admin entry appears only for level-2 sources, matching the requirement on
                // the admin branch, so ordinary players are not pointed at commands they cannot
                // run.
                if (source.hasPermission(2)) {
                    helpLine(source, "/hs help admin",
                            "Commandes opérateur, debug, Hunters physiques et maintenance.");
                }
                source.sendSuccess(() -> Component.literal(
                        "§8Note : §7les commandes sont volontairement en anglais. "
                                + "Les explications de /hs help restent en français."), false);
                source.sendSuccess(() -> Component.literal(
                        "§8Raccourci : §7/hs = /huntersociety"), false);
            }
        }
        // Every page except the refused admin page ends here with 1, including the main page shown
        // for unknown categories.
        return 1;
    }

    /** One help line: command in yellow, description in gray. */
    private static void helpLine(CommandSourceStack source, String command, String description) {
        // The false flag of sendSuccess keeps each help line private to the caller: it is not
        // broadcast to other operators or written to the server log.
        source.sendSuccess(() -> Component.literal(
                "§e" + command + "§r §8— §7" + description), false);
    }

    /**
     * Spawns a test Gate a few blocks in front of the calling player. Ranks E to S resolve to a
     * fixed built-in portal entity type that is spawned directly. SS, NATIONAL and GOD are handed
     * to debugSpawnDungeonExpansionGate, and any other text is refused with the list of valid
     * ranks.
     */
    private static int debugSpawnGate(CommandSourceStack source, String rankText) {
        ServerPlayer player;
        // getPlayerOrException throws for console and command-block sources. Catching it turns
        // that case into a readable failure message instead of a raw command error.
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] This debug command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        // Upper-casing with Locale.ROOT lets lowercase input such as "b" match. A null argument
        // becomes the empty string, which falls through to the invalid-rank message.
        String rank = rankText == null ? "" : rankText.trim().toUpperCase(Locale.ROOT);
        // Each rank E to S maps to exactly one built-in portal type. A null result signals that no
        // built-in type exists for the rank, and the branch below uses that to decide what happens
        // next.
        EntityType<?> type = switch (rank) {
            case "E" -> SololevelingModEntities.PORTAL.get();
            case "D" -> SololevelingModEntities.PORTAL_SEWERS.get();
            case "C" -> SololevelingModEntities.PORTAL_1.get();
            case "B" -> SololevelingModEntities.PORTAL_LUSH.get();
            case "A" -> SololevelingModEntities.PORTAL_LAB.get();
            case "S" -> SololevelingModEntities.PORTAL_BERU.get();
            default -> null;
        };
        if (type == null) {
            // Only the three extended ranks are routed to the reflective spawner. This check runs
            // after the built-in switch has failed, so ranks E to S never touch the optional
            // extension.
            if (rank.equals("SS") || rank.equals("NATIONAL") || rank.equals("GOD")) {
                return debugSpawnDungeonExpansionGate(source, player, rank);
            }
            source.sendFailure(Component.literal(
                    "[Hunter Society] Invalid Gate rank. Use E, D, C, B, A, S, SS, NATIONAL or GOD."));
            return 0;
        }

        // The horizontal parts of the look vector are scaled to five blocks and rounded per axis.
        // Facing due south (x 0, z 1) gives dx 0, dz 5, and facing diagonally (0.707, 0.707) gives
        // dx 4, dz 4. Pitch shrinks both parts, because the look vector is a unit vector in three
        // dimensions.
        Vec3 look = player.getLookAngle();
        int dx = (int) Math.round(look.x * 5.0D);
        int dz = (int) Math.round(look.z * 5.0D);
        // When the player looks nearly straight up or down, both horizontal components fall below
        // 0.1 in magnitude and round to 0. The fallback then puts the Gate five blocks toward
        // positive z so it does not spawn on the player's own block.
        if (dx == 0 && dz == 0) {
            dz = 5;
        }

        // The offset keeps the player's block Y, so the Gate appears at the player's foot level
        // whatever the terrain ahead looks like.
        BlockPos pos = player.blockPosition().offset(dx, 0, dz);
        // The entity is spawned with the MOB_SUMMONED reason. A null return means no entity was
        // created, and that case is reported as a failure below.
        Entity gate = type.spawn(level, pos, MobSpawnType.MOB_SUMMONED);
        if (gate == null) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] Could not spawn the " + rank + "-Rank Gate."));
            return 0;
        }
        // The rank text, for example "C", is written into the spawned entity's persistent data
        // under slr_procedural_rank after a successful spawn.
        gate.getPersistentData().putString("slr_procedural_rank", rank);

        // The true flag also sends this message to other operators and to the server log. The
        // force-break command and the full reset use the same flag for their world-changing
        // results.
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society] Spawned " + rank + "-Rank test Gate at "
                        + gate.blockPosition().toShortString()
                        + ". Force it with /hs admin gate break"), true);
        return 1;
    }

    /**
     * Opens an SS, NATIONAL or GOD test Gate through the optional slrdungeons extension, using
     * reflection only so this class loads and runs without that extension present. It selects a
     * random loaded dungeon definition whose rank equals the requested one, binds it as
     * slrdungeons:<id>, and asks the extension's GateOpener to open it six blocks in front of the
     * player. Any reflective or linkage failure is reported by its exception class name.
     */
    private static int debugSpawnDungeonExpansionGate(CommandSourceStack source, ServerPlayer player, String rank) {
        // isLoaded and apiReady are checked one after the other so the message can tell a missing
        // extension apart from one that is present but whose API could not be resolved.
        if (!DungeonExpansionCompatibility.isLoaded()) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] Dungeon Expansion is not installed. SS, NATIONAL and GOD Gates require the extension."));
            return 0;
        }
        if (!DungeonExpansionCompatibility.apiReady()) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] Dungeon Expansion is installed, but its compatibility API could not be resolved."));
            return 0;
        }

        try {
            ServerLevel level = player.serverLevel();
            // The classes are looked up by fully qualified name on every call. A missing class
            // throws ClassNotFoundException, which the catch below handles as a
            // ReflectiveOperationException.
            Class<?> contentIndexClass = Class.forName("fr.saruki.slrdungeons.dungeon.definition.ContentIndex");
            Class<?> dungeonEntryClass = Class.forName("fr.saruki.slrdungeons.dungeon.definition.DungeonEntry");
            Class<?> dungeonRankClass = Class.forName("fr.saruki.slrdungeons.api.DungeonRank");
            Class<?> gateOpenerClass = Class.forName("fr.saruki.slrdungeons.compat.solocraft.GateOpener");

            // The enum valueOf needs the exact upper-case constant name, which is why the caller
            // upper-cases the input. If valueOf throws, the reflective call wraps the exception in
            // an InvocationTargetException, which the catch below also handles.
            Object desiredRank = dungeonRankClass.getMethod("valueOf", String.class).invoke(null, rank);
            // The unchecked cast assumes dungeonList returns a List. A value of another type would
            // throw ClassCastException, a RuntimeException that the catch below reports.
            @SuppressWarnings("unchecked")
            List<Object> dungeons = (List<Object>) contentIndexClass.getMethod("dungeonList").invoke(null);
            List<Object> matching = new ArrayList<>();
            // The rank accessor is resolved once, before the loop, and then invoked for each
            // entry. Membership is decided with equals against the requested enum constant.
            Method rankMethod = dungeonEntryClass.getMethod("rank");
            for (Object dungeon : dungeons) {
                Object dungeonRank = rankMethod.invoke(dungeon);
                if (desiredRank.equals(dungeonRank)) {
                    matching.add(dungeon);
                }
            }
            // With no matching definition there is nothing to pick. Returning here also keeps
            // nextInt from getting a bound of 0, which would throw.
            if (matching.isEmpty()) {
                source.sendFailure(Component.literal(
                        "[Hunter Society] Dungeon Expansion has no loaded " + rank + "-Rank dungeon definition to spawn."));
                return 0;
            }

            // Picks uniformly with the level's random source. With three matching definitions,
            // nextInt(3) yields index 0, 1 or 2.
            Object chosen = matching.get(level.getRandom().nextInt(matching.size()));
            String dungeonId = String.valueOf(dungeonEntryClass.getMethod("id").invoke(chosen));
            // The binding uses the slrdungeons namespace with the chosen definition's id as its
            // path. debugForceDungeonExpansionBreak accepts only bindings in that same namespace.
            ResourceLocation binding = ResourceLocation.fromNamespaceAndPath("slrdungeons", dungeonId);

            // Uses the same placement rule as debugSpawnGate but at six blocks. A player facing
            // due east (x 1, z 0) gets dx 6, dz 0, and a nearly vertical look falls back to six
            // blocks toward positive z.
            Vec3 look = player.getLookAngle();
            int dx = (int) Math.round(look.x * 6.0D);
            int dz = (int) Math.round(look.z * 6.0D);
            if (dx == 0 && dz == 0) {
                dz = 6;
            }
            BlockPos pos = player.blockPosition().offset(dx, 0, dz);
            // openAt is found by its exact parameter list, and the player's yaw fills the float
            // slot. The result is unboxed from Boolean, so a null return would throw
            // NullPointerException and be handled by the catch.
            boolean opened = (Boolean) gateOpenerClass.getMethod("openAt",
                    ServerLevel.class, BlockPos.class, float.class, ResourceLocation.class, dungeonRankClass)
                    .invoke(null, level, pos, player.getYRot(), binding, desiredRank);
            if (!opened) {
                source.sendFailure(Component.literal(
                        "[Hunter Society] Dungeon Expansion refused to open the " + rank + "-Rank test Gate at this position."));
                return 0;
            }

            source.sendSuccess(() -> Component.literal(
                    "[Hunter Society] Spawned Dungeon Expansion " + rank + "-Rank Gate ("
                            + dungeonId + ") at " + pos.toShortString()
                            + ". Force it with /hs admin gate break"), true);
            return 1;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] Could not spawn the Dungeon Expansion " + rank
                            + "-Rank Gate: " + exception.getClass().getSimpleName()));
            return 0;
        }
    }

    /**
     * Forces a Dungeon Break on the nearest Gate within 96 blocks.
     *
     * Only entities accepted by GuildGateHelper.isDeployableGate() are targeted.
     * Dungeon Expansion Gates break immediately; other Gates are flagged and
     * break on their next tick.
     */
    private static int debugForceNearestGateBreak(CommandSourceStack source) {
        ServerPlayer player;
        // The search is centred on the player, so console sources are refused here in the same way
        // as in debugSpawnGate.
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] This debug command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        // Inflating the player's bounding box by 96 in every direction gives a box-shaped search
        // area, not a sphere. Corners reach a little beyond 96 blocks diagonally; the distance
        // comparison below then picks the closest candidate.
        AABB search = player.getBoundingBox().inflate(96.0D);
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Passing the player as the excluded entity keeps the player out of the results, and
        // isDeployableGate filters the rest, so only Gate entities reach the distance loop.
        for (Entity entity : level.getEntities(player, search, GuildGateHelper::isDeployableGate)) {
            // Null and removed entries are skipped, so a Gate that is being discarded is never
            // chosen as the target.
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            // Squared distance orders candidates the same way as true distance without a square
            // root. The strict less-than keeps the first of two equally distant Gates.
            double distance = entity.distanceToSqr(player);
            if (distance < nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        if (nearest == null) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] No Gate found within 96 blocks."));
            return 0;
        }

        // Routing is decided by comparing the entity's type with the registered DATAPACK_GATE
        // type, so only datapack Gates reach the reflective extension code.
        if (nearest.getType() == SololevelingModEntities.DATAPACK_GATE.get()) {
            return debugForceDungeonExpansionBreak(source, level, nearest);
        }

        // PortalLife is set to the larger of 24,000 and the configured Gate lifetime in ticks. A
        // lifetime of 36,000 gives 36,000, and a lifetime of 12,000 gives 24,000, so the stored
        // value is never below 24,000.
        nearest.getPersistentData().putBoolean("hs_force_gate_break", true);
        nearest.getPersistentData().putDouble("PortalLife",
                Math.max(24_000.0D, GateTimeCompatibility.gateLifetimeTicks()));
        // This effectively final copy exists because nearest is reassigned inside the loop, and a
        // lambda can only capture effectively final locals.
        Entity forcedGate = nearest;

        // The rank label is used only when the Gate has no label or a blank one; the message then
        // reads "<rank label>-Rank Gate". Otherwise the Gate's own label is shown.
        int rank = DungeonExpansionCompatibility.gateRank(forcedGate);
        String label = GuildGateHelper.gateLabel(forcedGate);
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society] Forced Dungeon Break queued for "
                        + (label == null || label.isBlank()
                        ? DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate"
                        : label)
                        + " at " + forcedGate.blockPosition().toShortString()
                        + ". It will trigger on the Gate's next server tick."), true);
        return 1;
    }

    /**
     * Breaks a datapack Gate at once by calling the extension's DungeonBreakHandler.breakOpen
     * through reflection. It refuses when the extension is absent, when the entity is not a
     * DatapackGateEntity, when the Gate's binding is missing or outside the slrdungeons namespace,
     * or when the bound id does not resolve to a dungeon definition.
     */
    private static int debugForceDungeonExpansionBreak(CommandSourceStack source,
                                                       ServerLevel level,
                                                       Entity gate) {
        if (!DungeonExpansionCompatibility.isLoaded()) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] This is a Dungeon Expansion Gate, but the Dungeon Expansion extension is not installed."));
            return 0;
        }
        // The instanceof pattern checks the class and binds datapackGate for the binding lookup.
        // An entity that has the datapack Gate type but a different class is refused here.
        if (!(gate instanceof DatapackGateEntity datapackGate)) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] Could not resolve this Dungeon Expansion Gate."));
            return 0;
        }

        try {
            Optional<ResourceLocation> binding = DatapackDungeonGateHandler.binding(datapackGate);
            // Only bindings in the slrdungeons namespace are handled, which is the namespace
            // debugSpawnDungeonExpansionGate uses when it opens Gates. Other datapack Gates are
            // refused instead of broken.
            if (binding.isEmpty() || !"slrdungeons".equals(binding.get().getNamespace())) {
                source.sendFailure(Component.literal(
                        "[Hunter Society] This datapack Gate is not bound to a Dungeon Expansion dungeon."));
                return 0;
            }

            Class<?> contentIndexClass = Class.forName("fr.saruki.slrdungeons.dungeon.definition.ContentIndex");
            Class<?> dungeonEntryClass = Class.forName("fr.saruki.slrdungeons.dungeon.definition.DungeonEntry");
            Class<?> breakHandlerClass = Class.forName("fr.saruki.slrdungeons.dungeon.DungeonBreakHandler");
            // The binding's path is the dungeon id, so a Gate bound to slrdungeons:<id> is looked
            // up in the content index as <id>.
            Object optional = contentIndexClass.getMethod("dungeon", String.class)
                    .invoke(null, binding.get().getPath());
            // The instanceof check with isEmpty gives the same failure for a return value that is
            // not an Optional and for an empty Optional, so neither case reaches get().
            if (!(optional instanceof Optional<?> dungeonOptional) || dungeonOptional.isEmpty()) {
                source.sendFailure(Component.literal(
                        "[Hunter Society] Dungeon Expansion could not resolve this Gate's dungeon definition."));
                return 0;
            }

            Object dungeon = dungeonOptional.get();
            // getDeclaredMethod together with setAccessible reaches breakOpen even if it is not
            // public; getMethod only finds public members.
            Method breakOpen = breakHandlerClass.getDeclaredMethod(
                    "breakOpen", ServerLevel.class, BlockPos.class, dungeonEntryClass);
            breakOpen.setAccessible(true);
            // Both persistent-data values are written before breakOpen is invoked, so the entity
            // already carries the broken flag and a PortalLife of 24,000 while the break runs.
            gate.getPersistentData().putBoolean("slrdungeons_broken", true);
            gate.getPersistentData().putDouble("PortalLife", 24_000.0D);
            breakOpen.invoke(null, level, gate.blockPosition(), dungeon);

            // The rank is read after the break and is used only to build the confirmation message.
            int rank = DungeonExpansionCompatibility.gateRank(gate);
            source.sendSuccess(() -> Component.literal(
                    "[Hunter Society] Forced Dungeon Expansion Break for "
                            + DungeonExpansionCompatibility.rankLabel(rank)
                            + "-Rank Gate at " + gate.blockPosition().toShortString() + "."), true);
            return 1;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            source.sendFailure(Component.literal(
                    "[Hunter Society] Could not force the Dungeon Expansion break: "
                            + exception.getClass().getSimpleName()));
            return 0;
        }
    }

    /**
     * Running resetall without confirm changes no data. It prints the warning as a failure and
     * returns 0, so typing only the first word cannot wipe anything.
     */
    private static int resetAllWarning(CommandSourceStack source) {
        source.sendFailure(Component.literal("[Hunter Society] DESTRUCTIVE RESET: this removes every SLHS-managed guild, Hunter profile, transfer, reputation, career/path and active Society combatant. SLR stats/inventory/gold/Vessel are not touched. Confirm with /hs admin resetall confirm"));
        return 0;
    }

    /**
     * Performs the destructive reset in a fixed order. It first collects the guild ids to delete,
     * then purges live combatants and clears transient state in six managers. It then deletes
     * those guilds from the SLR data, wipes the society store, marks the SLR store dirty and
     * rebuilds the core NPC guilds. The ids are gathered first because they are read from the
     * society profiles that resetAllState wipes.
     */
    private static int resetAll(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        // Using a set merges ids that appear in both the guild profiles and the player profiles,
        // so each guild is deleted and counted at most once.
        Set<UUID> managedGuildIds = new HashSet<>();
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            if (profile != null && profile.slrGuildId != null) managedGuildIds.add(profile.slrGuildId);
        }
        // Every guild id referenced by a player profile is added as well, so guilds that players
        // belong to through this mod's membership records are removed too.
        for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
            if (profile != null && profile.guildId != null) managedGuildIds.add(profile.guildId);
        }
        // Live combatants are purged before their data is wiped, and the returned count is kept
        // for the summary line.
        int removedCombatants = HunterPresenceManager.purgeAllCombatants(server);
        GateEntryManager.resetTransientState(server);
        GateBreakResponseManager.resetTransientState();
        CanonicalRulerVesselAI.resetTransientState();
        HunterSocietyHubService.resetTransientState();
        NpcGuildBootstrap.resetTransientState(server);
        int deletedGuilds = 0;
        for (UUID guildId : managedGuildIds) {
            // A guild is counted only when it still exists and deleteGuild reports success. Ids
            // already missing from the SLR data are skipped without being counted.
            if (guildId != null && slrData.getGuild(guildId) != null && slrData.deleteGuild(guildId)) deletedGuilds++;
        }
        societyData.resetAllState();
        // Marks the SLR store dirty so the guild deletions are written on its next save.
        slrData.markDirty();
        // The rebuild runs last, after the society store has been emptied, and the number it
        // returns is reported as the core NPC guilds rebuilt.
        int rebuiltGuilds = NpcGuildBootstrap.ensureNpcGuilds(server);
        // These copies are effectively final so the summary lambda can capture them.
        int deleted = deletedGuilds;
        int removed = removedCombatants;
        int rebuilt = rebuiltGuilds;
        source.sendSuccess(() -> Component.literal("[Hunter Society] FULL RESET complete | removed guilds "
                + deleted + " | removed live Hunters/helpers " + removed
                + " | core NPC guilds rebuilt " + rebuilt
                + " | background population scheduled | player path/reputation/transfers/simulation reset."), true);
        source.sendSuccess(() -> Component.literal("SLR progression, inventory, gold and Vessel data were intentionally preserved."), false);
        return 1;
    }

    /**
     * Runs an audit, repairs, then a second audit, so the operator sees violation counts before
     * and after reconcile (called with false for its flag). The reconcile report supplies the
     * per-category repair counts on the second line. The command returns 1 only when the second
     * audit finds zero violations, so repairs that leave any violation behind still report as
     * unsuccessful.
     */
    private static int integrity(CommandSourceStack source) {
        HunterSocietyIntegrityManager.IntegrityAudit before =
                HunterSocietyIntegrityManager.audit(source.getServer());
        HunterSocietyIntegrityManager.IntegrityReport repaired =
                HunterSocietyIntegrityManager.reconcile(source.getServer(), false);
        HunterSocietyIntegrityManager.IntegrityAudit after =
                HunterSocietyIntegrityManager.audit(source.getServer());
        int beforeViolations = before.violations();
        int repairs = repaired.totalRepairs();
        int afterViolations = after.violations();
        int checked = repaired.profilesChecked();
        source.sendSuccess(() -> Component.literal("[Hunter Society] Integrity | profiles "
                + checked + " | violations " + beforeViolations + " -> " + afterViolations
                + " | repairs " + repairs), false);
        // The parentheses make the two affiliation counters add as numbers before string
        // concatenation. With 3 repairs and 2 recovered the line shows 5; without them it would
        // show 32.
        source.sendSuccess(() -> Component.literal("Dead roster "
                        + repaired.deadRosterEntriesRemoved()
                        + " | duplicates " + repaired.duplicateRosterRepairs()
                        + " | state " + repaired.profileStateRepairs()
                        + " | presence " + repaired.stalePresenceCleared()
                        + " | affiliation " + (repaired.affiliationRepairs()
                        + repaired.deadAffiliationsRecovered())
                        + " | transfers " + repaired.transferOffersCancelled()),
                false);
        return afterViolations == 0 ? 1 : 0;
    }

    /**
     * Lists DEAD hunter profiles ten per page, with rank or NATION, class, guild and cause of
     * death. It returns the number of rows printed, and 0 when there are no dead hunters.
     */
    private static int deadHunters(CommandSourceStack source, int requestedPage) {
        MinecraftServer server = source.getServer();
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        List<SocietyHunterProfile> dead = new ArrayList<>();
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile != null && profile.status == HunterLifeStatus.DEAD) dead.add(profile);
        }
        // Sort order: canonical hunters first (the key is negated because false sorts before
        // true), then national-level hunters, then the most recent death cycle first, then name
        // ignoring case, with a null name treated as empty.
        dead.sort(Comparator.comparing((SocietyHunterProfile candidate) -> !candidate.canonical)
                .thenComparing(candidate -> !candidate.nationalLevel)
                .thenComparing(Comparator.comparingLong((SocietyHunterProfile candidate) -> candidate.deathCycle).reversed())
                .thenComparing(candidate -> candidate.name == null ? "" : candidate.name,
                        String.CASE_INSENSITIVE_ORDER));
        if (dead.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.hunter_society.command.no_dead_hunters"), false);
            return 0;
        }

        int pageSize = 10;
        // The page count rounds up and the requested page is clamped into range. With 23 dead
        // hunters, (23 + 9) / 10 gives 3 pages, and a request for page 7 shows page 3, which holds
        // rows 21 to 23.
        int pages = Math.max(1, (dead.size() + pageSize - 1) / pageSize);
        int page = Math.max(1, Math.min(requestedPage, pages));
        int start = (page - 1) * pageSize;
        int end = Math.min(dead.size(), start + pageSize);
        int totalDead = dead.size();
        source.sendSuccess(() -> Component.literal("[Hunter Society] Dead Hunters - page " + page + "/" + pages
                + " | " + totalDead + " total"), false);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        for (int i = start; i < end; i++) {
            SocietyHunterProfile profile = dead.get(i);
            // National hunters show NATION instead of a rank, and a null rank is shown as E.
            String category = profile.nationalLevel ? "NATION" : (profile.rank == null ? "E" : profile.rank);
            String guild = "Independent";
            // A guild id takes precedence over the canonical guild name. When the id points to a
            // guild that no longer exists, the label stays Independent instead of falling back to
            // the canonical name.
            if (profile.slrGuildId != null) {
                GuildData guildData = slrData.getGuild(profile.slrGuildId);
                if (guildData != null) guild = guildData.name;
            } else if (profile.canonicalGuildName != null && !profile.canonicalGuildName.isBlank()) {
                guild = profile.canonicalGuildName;
            }
            String cause = profile.deathCause == null || profile.deathCause.isBlank() ? "unknown" : profile.deathCause;
            String killer = profile.deathKiller == null || profile.deathKiller.isBlank() ? "" : " by " + profile.deathKiller;
            // Rows are numbered by their position in the whole sorted list, so page 2 starts at
            // 11.
            String line = (i + 1) + ". " + profile.name + " | " + category + " " + profile.hunterClass
                    + " | " + guild + " | " + cause + killer;
            source.sendSuccess(() -> Component.literal(line), false);
        }
        source.sendSuccess(() -> Component.literal("Revive: /hs admin revive <name> | Revive + materialize: /hs admin revive_spawn <name>"), false);
        // The return value is the number of rows on this page, at most 10.
        return end - start;
    }

    /**
     * Revives a DEAD hunter found by name query, keeping the same profile, and can then
     * materialize it near the calling player. Order matters here. The presence is cleared before
     * the state flips to alive, affiliation is restored against the current guild data, and then
     * both stores are marked dirty. With materialize set, a missing player or a failed spawn is
     * reported but still returns 1, because the revive itself has already been saved.
     */
    private static int reviveHunter(CommandSourceStack source, String query, boolean materialize) {
        MinecraftServer server = source.getServer();
        // NPC guilds are ensured before the affiliation restore looks up the hunter's guild.
        NpcGuildBootstrap.ensureNpcGuilds(server);
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyHunterProfile profile = HunterPresenceManager.findProfile(data, query);
        if (profile == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.no_hunter", query));
            return 0;
        }
        if (profile.status != HunterLifeStatus.DEAD) {
            source.sendFailure(Component.translatable("message.hunter_society.command.already_alive", profile.name));
            return 0;
        }

        // The hunter's presence is cleared before the revive, so any presence record left from
        // before the death does not carry over into the revived state.
        HunterPresenceManager.clearProfile(server, profile);
        HunterStateManager.revive(profile, "revived_by_admin", "Revived by an administrator");
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        String affiliationNote = restoreRevivedAffiliation(profile, slrData, data);
        data.setDirty();
        slrData.markDirty();

        String revivedName = profile.name;
        String category = profile.nationalLevel ? "NATION" : profile.rank;
        long restoredPower = profile.power;
        String finalAffiliationNote = affiliationNote;
        source.sendSuccess(() -> Component.literal("[Hunter Society] " + revivedName
                + " revived successfully. | " + category
                + " | Power " + restoredPower
                + " | " + finalAffiliationNote), false);
        source.sendSuccess(() -> Component.literal(
                "Same persistent ID kept. Career, rank, Nation status, skills, equipment and reputation were preserved; World Ranking eligibility is restored."), false);

        if (!materialize) return 1;
        // getPlayer returns null for a source that is not a player. The hunter is already revived
        // at this point, so this path still returns 1.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.revive_player_required"));
            return 1;
        }
        HunterPresenceManager.PresenceAction spawned = HunterPresenceManager.materializeNearPlayer(player, profile);
        if (!spawned.success()) {
            source.sendFailure(Component.translatable("message.hunter_society.command.revive_materialize_failed", spawned.message()));
            return 1;
        }
        source.sendSuccess(() -> Component.literal("[Hunter Society Presence] " + spawned.message()), false);
        return 1;
    }

    /**
     * Links a revived hunter back to a guild and returns a short note for the operator. Canonical
     * hunters go through CanonicalHunterRegistry. Guild members rejoin their recorded guild if it
     * still exists and has room, and become free agents otherwise. Everyone else is labelled
     * Independent, Free Agent or External from the profile's own status.
     */
    private static String restoreRevivedAffiliation(SocietyHunterProfile profile,
                                                    GuildSavedData slrData,
                                                    HunterSocietySavedData societyData) {
        if (profile.canonical) {
            // Canonical hunters skip the roster logic below. After the registry call, the note
            // names the guild that the profile's slrGuildId points to if it exists, otherwise the
            // canonical guild name, and otherwise Independent/External.
            CanonicalHunterRegistry.ensureCanonicalHunters(slrData, societyData);
            if (profile.slrGuildId != null) {
                GuildData guild = slrData.getGuild(profile.slrGuildId);
                if (guild != null) return "Guild restored: " + guild.name;
            }
            return profile.canonicalGuildName == null || profile.canonicalGuildName.isBlank()
                    ? "Independent/External"
                    : "Affiliation: " + profile.canonicalGuildName;
        }
        // Only profiles still marked GUILD_MEMBER that also have a guild id go through roster
        // restoration; all others fall through to the status labels at the end.
        if (profile.affiliationStatus == HunterAffiliationStatus.GUILD_MEMBER && profile.slrGuildId != null) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) {
                // When the guild was deleted while the hunter was dead, the profile becomes a free
                // agent, keeping its former guild name and the current simulation cycle.
                profile.markFreeAgent(profile.formerGuildName, societyData.getSimulationCycle());
                return "Former guild no longer exists -> Free Agent";
            }
            // If the hunter is still on the roster, its entry is refreshed from the profile's
            // name, rank and class instead of a duplicate entry being added.
            GuildHunter existing = guild.getHunter(profile.hunterId);
            if (existing != null) {
                existing.name = profile.name;
                existing.rank = profile.rank;
                existing.hunterClass = profile.hunterClass;
                return "Guild restored: " + guild.name;
            }
            // Fifty is the roster limit applied here. A guild already holding 50 hunters turns the
            // returning hunter away as a free agent citing that guild, while a guild with 49 takes
            // the hunter back.
            if (guild.hunters.size() >= 50) {
                String previousGuild = guild.name;
                profile.markFreeAgent(previousGuild, societyData.getSimulationCycle());
                return previousGuild + " roster full -> Free Agent";
            }
            GuildHunter restored = new GuildHunter(profile.hunterId, profile.name, profile.rank, profile.hunterClass);
            guild.hunters.add(restored);
            profile.joinGuild(guild.id);
            // Teams are reorganised only after the roster entry is added and the profile has
            // joined, so the restored hunter is part of the new teams. Pruning team members and
            // reconciling deployment status follow.
            NpcGuildBootstrap.organizeTeams(guild, societyData);
            guild.pruneTeamMembers();
            guild.reconcileHunterDeploymentStatus();
            return "Guild restored: " + guild.name;
        }
        // The remaining cases are read from the profile's own status: independent first, then free
        // agent, and External for anything else.
        if (profile.isIndependent()) return "Independent";
        return profile.isFreeAgent() ? "Free Agent" : "External";
    }

    /**
     * Reloads the skin library, then calls ensureAppearance on every living hunter and counts the
     * profiles for which it returned true. The store is marked dirty only when at least one
     * profile was counted, and the summary shows the library size and that count.
     */
    private static int reloadSkins(CommandSourceStack source) {
        HunterSkinLibrary.reload();
        MinecraftServer server = source.getServer();
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        int migrated = 0;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            // Dead hunters are skipped, so their stored appearance is left unchanged by a reload.
            if (profile == null || profile.status == com.welrebex.huntersociety.data.HunterLifeStatus.DEAD) continue;
            if (HunterAppearanceResolver.ensureAppearance(profile)) migrated++;
        }
        if (migrated > 0) data.setDirty();
        int migratedCount = migrated;
        source.sendSuccess(() -> Component.literal("[Hunter Society] Skin library reloaded: "
                + HunterSkinLibrary.size() + " entries | migrated " + migratedCount + " Hunter(s)."), false);
        return 1;
    }

    /* ------------------------------------------------------------------
       Guild commands for players
       ------------------------------------------------------------------ */

    private static int guildStatus(CommandSourceStack source) {
        // Shows the caller's guild standing; sources that are not players are refused first.
        // PlayerGuildMembership.reconcile runs before the guild lookup, and the profile it returns
        // supplies the application history shown to players without a guild.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, societyData);
        GuildData guild = slrData.getGuildForPlayer(player.getUUID());
        if (guild == null) {
            source.sendSuccess(() -> Component.literal(
                    "[Hunter Society Guild] UNAFFILIATED | You may browse/apply to an existing guild or create your own."), false);
            source.sendSuccess(() -> Component.literal(
                    "Use /hs guild browse | /hs guild requirements"), false);
            // The application history is shown only after at least one application has been sent.
            if (profile.applicationsSent > 0) {
                source.sendSuccess(() -> Component.literal(
                        "Applications: " + profile.applicationsSent
                                + " | Accepted " + profile.applicationsAccepted
                                + " | Rejected " + profile.applicationsRejected
                                + " | Last " + profile.lastApplicationGuildName
                                + " -> " + profile.lastApplicationResult), false);
            }
            return 1;
        }
        // Ownership is decided by comparing the player's UUID with the guild's owner UUID, so a
        // change of player name does not affect it.
        boolean owner = player.getUUID().equals(guild.ownerUUID);
        SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);
        String role = owner ? "GUILD MASTER" : "MEMBER";
        // A guild with a society profile is labelled a Hunter Society Guild. A guild without one
        // is labelled a Player Guild, and its reputation is left out of the next line.
        String lifecycle = guildProfile == null ? "Player Guild" : "Hunter Society Guild";
        source.sendSuccess(() -> Component.literal("[Hunter Society Guild] " + role + " | "
                + guild.name + " | Lv." + guild.level + " | " + lifecycle), false);
        source.sendSuccess(() -> Component.literal("Master: " + guild.ownerName
                + " | Hunters " + guild.hunters.size()
                + " | Clears " + guild.totalClears
                + (guildProfile == null ? "" : " | Reputation " + guildProfile.reputation)), false);
        if (!owner) {
            source.sendSuccess(() -> Component.literal(
                    "You can leave with /hs guild leave. You cannot create/join another guild until then."), false);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "As Guild Master, transfer/management decisions remain yours. You cannot join another guild while owning this one."), false);
        }
        return 1;
    }

    private static int guildRequirements(CommandSourceStack source) {
        // Prints each guild creation check with [OK] or [X] and returns 1 only when every
        // requirement is met.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        GuildSavedData slrData = GuildSavedData.get(source.getServer().overworld());
        PlayerGuildMembership.CreationRequirements req = PlayerGuildMembership.creationRequirements(player, slrData);
        source.sendSuccess(() -> Component.literal("[Hunter Society] Guild Creation Requirements"), false);
        source.sendSuccess(() -> Component.literal(mark(req.unaffiliated())
                + " No current guild | " + mark(req.registeredHunter()) + " Registered Hunter"), false);
        // The fee shown is the fixed value 50,000, which formatMoney prints as 50.0k. The player's
        // balance comes from the requirements record.
        source.sendSuccess(() -> Component.literal(mark(req.moneyOk())
                + " Registration fee " + formatMoney(50000L)
                + " (you: " + formatMoney(req.balance()) + ")"), false);
        source.sendSuccess(() -> Component.literal(req.allMet()
                ? "READY: /hs guild create <name>"
                : "Not ready to register a guild yet."), false);
        return req.allMet() ? 1 : 0;
    }

    private static int guildBrowse(CommandSourceStack source, int page) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        // The requested page, limited to 1 to 20 by the argument, is clamped to the real page
        // count, so asking for page 5 when there are 3 pages shows page 3.
        int pages = PlayerGuildMembership.browsePageCount(source.getServer());
        int safePage = Math.max(1, Math.min(page, pages));
        List<PlayerGuildMembership.BrowseEntry> entries =
                PlayerGuildMembership.browse(player, source.getServer(), safePage);
        GuildSavedData slrData = GuildSavedData.get(source.getServer().overworld());
        // Players already in a guild still see the directory, but each row shows AFFILIATED
        // instead of their application score, and the apply hint is left out.
        boolean alreadyAffiliated = slrData.getGuildForPlayer(player.getUUID()) != null;
        source.sendSuccess(() -> Component.literal("[Hunter Society Guild Directory] Page "
                + safePage + "/" + pages
                + (alreadyAffiliated ? " | Already affiliated - applications locked" : "")),
                false);
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.hunter_society.command.no_guilds_page"), false);
            return 1;
        }
        for (int directoryIndex = 0; directoryIndex < entries.size(); directoryIndex++) {
            PlayerGuildMembership.BrowseEntry entry = entries.get(directoryIndex);
            // Directory numbers continue across pages at ten entries per page, so the third entry
            // on page 2 is #13.
            int directoryNumber = (safePage - 1) * 10 + directoryIndex + 1;
            // Score and required score come from the browse entry, and likelyAccepted chooses
            // between GOOD FIT and DIFFICULT.
            String applicationInfo = alreadyAffiliated
                    ? "AFFILIATED"
                    : "Application " + entry.playerScore() + "/" + entry.requiredScore() + " "
                    + (entry.likelyAccepted() ? "GOOD FIT" : "DIFFICULT");
            source.sendSuccess(() -> Component.literal("#" + directoryNumber + " " + entry.name()
                    + " | World #" + entry.rank()
                    + " | Lv." + entry.level()
                    + " | Rep " + entry.reputation()
                    + " | Hunters " + entry.hunters()
                    + " | Need " + entry.primaryNeed() + " " + entry.needUrgency() + "%"
                    + " | " + applicationInfo), false);
        }
        if (!alreadyAffiliated) {
            source.sendSuccess(() -> Component.literal("Apply: /hs guild apply <guild name>"), false);
        }
        // Returns the number of rows shown on this page, or 1 when the page is empty.
        return entries.size();
    }

    private static int guildApply(CommandSourceStack source, String guildName) {
        // Sends an application through PlayerGuildMembership.apply, which decides the outcome
        // right away. A successful result can still be a rejection, and only an accepted
        // application returns 1.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        PlayerGuildMembership.ApplicationResult result =
                PlayerGuildMembership.apply(player, guildName, source.getServer());
        // A false success means no application could be made at all, which is different from an
        // application that was processed and then rejected.
        if (!result.success()) {
            source.sendFailure(Component.literal("[Hunter Society] " + result.message()));
            return 0;
        }
        String prefix = result.accepted() ? "ACCEPTED" : "REJECTED";
        source.sendSuccess(() -> Component.literal("[Hunter Society] Application "
                + prefix + " | " + result.guildName()
                + " | Score " + result.score() + "/" + result.required()
                + " | Need " + result.needClass() + " " + result.needUrgency() + "%"), false);
        source.sendSuccess(() -> Component.literal(result.message()), false);
        if (result.accepted()) {
            source.sendSuccess(() -> Component.literal(
                    "SLR now recognizes you as a member of this guild. The future Guild Hub will expose the same membership visually."), false);
        }
        return result.accepted() ? 1 : 0;
    }

    private static int guildCreate(CommandSourceStack source, String name) {
        // Guild creation is delegated to PlayerGuildMembership.createGuild, and its message is
        // relayed as success or failure.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        PlayerGuildMembership.ActionResult result =
                PlayerGuildMembership.createGuild(player, name, source.getServer());
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("[Hunter Society] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("[Hunter Society] " + result.message()));
        return 0;
    }

    private static int guildLeave(CommandSourceStack source) {
        // Leaving is delegated to PlayerGuildMembership.leaveGuild, and its message is relayed in
        // the same way as for creation.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        PlayerGuildMembership.ActionResult result =
                PlayerGuildMembership.leaveGuild(player, source.getServer());
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("[Hunter Society] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("[Hunter Society] " + result.message()));
        return 0;
    }

    private static String mark(boolean value) {
        return value ? "[OK]" : "[X]";
    }

    /* ------------------------------------------------------------------
       Transfer market commands for players
       ------------------------------------------------------------------ */

    private static int transferBalance(CommandSourceStack source) {
        // Shows the player's gold through PlayerGuildFunds.balance. Unlike the other transfer
        // commands, this one does not require guild membership.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[Hunter Society Transfers] SLR gold available: "
                + formatMoney(PlayerGuildFunds.balance(player))), false);
        return 1;
    }

    /**
     * Lists open transfer offers involving the caller's guild. Any member may view them, but
     * acting on an offer goes through requireOwnedGuild. At most 12 offers are printed, while the
     * header and the return value use the full count.
     */
    private static int transferInbox(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        GuildData guild = slrData.getGuildForPlayer(player.getUUID());
        if (guild == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.not_in_guild"));
            return 0;
        }
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        List<TransferOffer> offers = HunterTransferMarket.openOffersForGuild(guild.id, societyData);
        source.sendSuccess(() -> Component.literal("[Hunter Society Transfers] "
                + offers.size() + " open offer(s) for " + guild.name), false);
        if (offers.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.hunter_society.command.no_negotiation"), false);
            return 1;
        }

        int shown = Math.min(12, offers.size());
        for (int i = 0; i < shown; i++) {
            TransferOffer offer = offers.get(i);
            source.sendSuccess(() -> Component.literal(
                    HunterTransferMarket.describeOffer(offer, slrData, societyData, guild.id)), false);
        }
        source.sendSuccess(() -> Component.literal(
                "Use /hs transfer accept <id>, reject <id>, or counter <id> <amount>."), false);
        return offers.size();
    }

    private static int transferScout(CommandSourceStack source) {
        // Shows scouting entries for the caller's guild, with the guild's primary recruitment need
        // and the player's gold in the header. Any member can scout. The buy hint appears only
        // when there is at least one entry, and the return value is the number of entries.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        GuildData guild = slrData.getGuildForPlayer(player.getUUID());
        if (guild == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.not_in_guild"));
            return 0;
        }
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        List<HunterTransferMarket.PlayerScoutEntry> entries =
                HunterTransferMarket.scoutForPlayer(guild, slrData, societyData);
        source.sendSuccess(() -> Component.literal("[Hunter Society Transfer Scout] Need: "
                + HunterRecruitmentAI.primaryNeed(guild, societyData).shortLabel()
                + " | SLR gold " + formatMoney(PlayerGuildFunds.balance(player))), false);
        for (HunterTransferMarket.PlayerScoutEntry entry : entries) {
            source.sendSuccess(() -> Component.literal(entry.name()
                    + " | " + entry.rank() + " " + entry.hunterClass()
                    + " | " + entry.sellerGuild()
                    + " | Value " + formatMoney(entry.marketValue())
                    + " | Est. ask " + formatMoney(entry.estimatedAsk())
                    + " | Fit " + entry.fitScore()
                    + " | Interest " + entry.interestScore() + "%"
                    + " | " + entry.availability()), false);
        }
        if (!entries.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Offer: /hs transfer buy <amount> <hunter name>"), false);
        }
        return entries.size();
    }

    private static int transferBuy(CommandSourceStack source, long amount, String hunterName) {
        // Buying, selling and answering offers all go through requireOwnedGuild, so only the guild
        // master reaches the market calls. sendTransferResult relays the message, and success maps
        // to 1.
        PlayerGuildContext ctx = requireOwnedGuild(source);
        if (ctx == null) return 0;
        HunterTransferMarket.PlayerActionResult result = HunterTransferMarket.playerBuy(
                ctx.player, ctx.guild, hunterName, amount, ctx.slrData, ctx.societyData);
        sendTransferResult(source, result);
        return result.success() ? 1 : 0;
    }

    private static int transferSell(CommandSourceStack source, long askingPrice, String hunterName) {
        // The asking price is at least 1 because of the argument type, and the hunter name is the
        // greedy tail, so it may contain spaces.
        PlayerGuildContext ctx = requireOwnedGuild(source);
        if (ctx == null) return 0;
        HunterTransferMarket.PlayerActionResult result = HunterTransferMarket.playerSell(
                ctx.player, ctx.guild, hunterName, askingPrice, ctx.slrData, ctx.societyData);
        sendTransferResult(source, result);
        return result.success() ? 1 : 0;
    }

    private static int transferAccept(CommandSourceStack source, String code) {
        // The short offer code is resolved to an offer before acting, so an unknown code fails
        // here without calling into the market.
        PlayerGuildContext ctx = requireOwnedGuild(source);
        if (ctx == null) return 0;
        TransferOffer offer = HunterTransferMarket.resolveOfferCode(code, ctx.societyData);
        if (offer == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.no_offer", code));
            return 0;
        }
        HunterTransferMarket.PlayerActionResult result = HunterTransferMarket.acceptPlayerOffer(
                ctx.player, ctx.guild, offer, ctx.slrData, ctx.societyData);
        sendTransferResult(source, result);
        return result.success() ? 1 : 0;
    }

    private static int transferReject(CommandSourceStack source, String code) {
        PlayerGuildContext ctx = requireOwnedGuild(source);
        if (ctx == null) return 0;
        TransferOffer offer = HunterTransferMarket.resolveOfferCode(code, ctx.societyData);
        if (offer == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.no_offer", code));
            return 0;
        }
        // Rejection is the only offer action that does not pass the player to the market; it
        // passes only the guild, the offer and the stores.
        HunterTransferMarket.PlayerActionResult result = HunterTransferMarket.rejectPlayerOffer(
                ctx.guild, offer, ctx.slrData, ctx.societyData);
        sendTransferResult(source, result);
        return result.success() ? 1 : 0;
    }

    private static int transferCounter(CommandSourceStack source, String code, long amount) {
        // The counter amount is at least 1 because of the argument type, and the offer code is
        // resolved first, as it is for accept and reject.
        PlayerGuildContext ctx = requireOwnedGuild(source);
        if (ctx == null) return 0;
        TransferOffer offer = HunterTransferMarket.resolveOfferCode(code, ctx.societyData);
        if (offer == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.no_offer", code));
            return 0;
        }
        HunterTransferMarket.PlayerActionResult result = HunterTransferMarket.counterPlayerOffer(
                ctx.player, ctx.guild, offer, amount, ctx.slrData, ctx.societyData);
        sendTransferResult(source, result);
        return result.success() ? 1 : 0;
    }

    private static PlayerGuildContext requireOwnedGuild(CommandSourceStack source) {
        // Shared check for master-only transfer actions. It checks in order that the source is a
        // player, that the player belongs to a guild and that the player owns it, sending the
        // matching failure and returning null at the first check that fails. On success, both
        // stores are bundled with the player and the guild so callers do not load them again.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return null;
        }
        MinecraftServer server = source.getServer();
        // NPC guilds are ensured before the membership lookup, as in the other handlers that read
        // guild data.
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        GuildData guild = slrData.getGuildForPlayer(player.getUUID());
        if (guild == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.not_in_guild"));
            return null;
        }
        if (!player.getUUID().equals(guild.ownerUUID)) {
            source.sendFailure(Component.translatable("message.hunter_society.command.owner_only_transfer"));
            return null;
        }
        return new PlayerGuildContext(player, guild, slrData,
                HunterSocietySavedData.get(server.overworld()));
    }

    private static void sendTransferResult(CommandSourceStack source, HunterTransferMarket.PlayerActionResult result) {
        // Both outcomes carry the same prefix; only the channel differs, with success lines sent
        // privately and failures as error messages.
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("[Hunter Society] " + result.message()), false);
        } else {
            source.sendFailure(Component.literal("[Hunter Society] " + result.message()));
        }
    }

    private static int bootstrap(CommandSourceStack source) {
        // Calls ensureNpcGuildsNow instead of ensureNpcGuilds and reports how many guilds it
        // created, along with the managed guild and hunter profile totals read afterward.
        int created = NpcGuildBootstrap.ensureNpcGuildsNow(source.getServer());
        HunterSocietySavedData societyData =
                HunterSocietySavedData.get(source.getServer().overworld());
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society] NPC guild bootstrap complete. Created: "
                        + created
                        + " | Managed: " + societyData.allProfiles().size()
                        + " | Hunter profiles: " + societyData.allHunterProfiles().size()), false);
        return 1;
    }

    private static int simulate(CommandSourceStack source) {
        // Runs one simulation cycle and reads the cycle counter afterward, so the message shows
        // the day number as it stands after the run. The return value is the number of guilds
        // simulated.
        int simulated = HunterSocietySimulation.runCycle(source.getServer());
        long cycle = HunterSocietySavedData.get(source.getServer().overworld())
                .getSimulationCycle();
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society] Simulated society day " + cycle
                        + " for " + simulated + " NPC guild(s)."), false);
        return simulated;
    }

    private static int selfTest(CommandSourceStack source, int days) {
        // Runs the self-test for the chosen number of days (30 by default, 1 to 365) on the live
        // world and then prints the report: one line per check, averages and treasury before and
        // after, and a verdict. Returns 1 only when every check passed.
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Self-Test] Running " + days
                        + " simulated day(s)... This advances the current test world."), false);

        // Each progress message passed to the callback is sent to the source right away, wrapped
        // in the supplier that sendSuccess expects.
        HunterSocietySelfTest.Report report = HunterSocietySelfTest.run(
                source.getServer(),
                days,
                message -> source.sendSuccess(() -> message, false)
        );

        source.sendSuccess(() -> Component.literal(
                "--- Hunter Society Self-Test | " + report.days()
                        + " days | cycle " + report.cycleBefore()
                        + " -> " + report.cycleAfter() + " ---"), false);

        // One line per check, prefixed with [PASS] or [FAIL] and followed by the check's name and
        // detail.
        for (HunterSocietySelfTest.Result result : report.checks()) {
            source.sendSuccess(() -> Component.literal(
                    (result.passed() ? "[PASS] " : "[FAIL] ")
                            + result.name() + " | " + result.detail()), false);
        }

        // Averages are formatted with Locale.ROOT, so the decimal separator is always a dot.
        // Levels keep one decimal and power none, so 12.34 prints as 12.3 and 1543.6 as 1544.
        source.sendSuccess(() -> Component.literal(
                "Hunter averages: Lv "
                        + String.format(Locale.ROOT, "%.1f", report.avgHunterLevelBefore())
                        + " -> "
                        + String.format(Locale.ROOT, "%.1f", report.avgHunterLevelAfter())
                        + " | Power "
                        + String.format(Locale.ROOT, "%.0f", report.avgHunterPowerBefore())
                        + " -> "
                        + String.format(Locale.ROOT, "%.0f", report.avgHunterPowerAfter())), false);

        // Treasury averages are rounded to whole units before formatMoney, so 1,234,567.8 becomes
        // 1,234,568 and prints as 1.23M.
        source.sendSuccess(() -> Component.literal(
                "Average treasury: "
                        + formatMoney(Math.round(report.avgTreasuryBefore()))
                        + " -> "
                        + formatMoney(Math.round(report.avgTreasuryAfter()))), false);

        // The verdict line counts failures against all checks, for example "2 TEST(S) FAILED |
        // 10/12 passed".
        source.sendSuccess(() -> Component.literal(
                "RESULT: " + (report.allPassed()
                        ? "ALL TESTS PASSED"
                        : report.failed() + " TEST(S) FAILED")
                        + " | " + report.passed() + "/" + report.checks().size()
                        + " passed"), false);

        return report.allPassed() ? 1 : 0;
    }

    private static int listGuilds(CommandSourceStack source) {
        // Walks the SLR leaderboard in order and prints at most 15 managed guilds with their
        // simulation state. position counts every leaderboard guild, including the unmanaged ones
        // that are skipped, so the printed number is the guild's overall place. If the first two
        // leaderboard entries are player guilds, the first managed guild prints as #3.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        Map<UUID, SocietyGuildProfile> profiles = profileMap(societyData);

        source.sendSuccess(() -> Component.literal(
                "--- Hunter Society Guild Summary | Managed " + profiles.size()
                        + " | SLR total " + slrData.allGuilds().size() + " ---"), false);

        int position = 0;
        int shown = 0;
        for (GuildData guild : slrData.getLeaderboard()) {
            position++;
            SocietyGuildProfile profile = profiles.get(guild.id);
            if (profile == null) {
                continue;
            }
            // The limit is checked after the managed filter, so skipped unmanaged guilds do not
            // use up any of the 15 lines.
            if (shown >= 15) {
                break;
            }
            shown++;
            int finalPosition = position;
            // The R<n> suffix is added only when lastGateRank is positive, so a guild with no
            // recorded gate rank shows only its last outcome.
            source.sendSuccess(() -> Component.literal(
                    "#" + finalPosition
                            + " " + guild.name
                            + " | Lv." + guild.level
                            + " | Clears " + guild.totalClears
                            + " | Hunters " + guild.hunters.size()
                            + " | Treasury " + formatMoney(profile.treasury)
                            + " | " + profile.financialHealth.name()
                            + " | " + profile.strategy.name()
                            + " | " + profile.currentActivity.name()
                            + " | Last " + profile.lastOutcome
                            + (profile.lastGateRank > 0
                            ? " R" + profile.lastGateRank
                            : "")), false);
        }
        return shown;
    }

    private static int leaderboard(CommandSourceStack source) {
        // Prints the snapshot's top 50, marking entries not flagged as Hunter Society NPC guilds,
        // then lists any guilds placed outside the top 50 with their own ranks. Returns the size
        // of the top-50 list.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        HunterSocietyLeaderboard.RankingSnapshot snapshot =
                HunterSocietyLeaderboard.snapshot(server.overworld());
        source.sendSuccess(() -> Component.literal(
                "--- Hunter Society Leaderboard | Top 50 of "
                        + snapshot.totalGuilds() + " ---"), false);
        // The printed rank comes from the snapshot, so numbering follows the leaderboard's own
        // ranking and not the loop position.
        for (HunterSocietyLeaderboard.RankedGuild ranked : snapshot.top50()) {
            GuildData guild = ranked.guild();
            String marker = ranked.hunterSocietyNpc() ? "" : " [PLAYER/OTHER]";
            source.sendSuccess(() -> Component.literal(
                    "#" + ranked.rank()
                            + " " + guild.name
                            + " | Lv." + guild.level
                            + " | Clears " + guild.totalClears
                            + marker), false);
        }
        // The section for guilds outside the top 50 is printed only when the snapshot has at least
        // one such guild.
        if (!snapshot.outsideTop50().isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "--- Outside Top 50 (player/other guilds) ---"), false);
            for (HunterSocietyLeaderboard.RankedGuild ranked : snapshot.outsideTop50()) {
                GuildData guild = ranked.guild();
                source.sendSuccess(() -> Component.literal(
                        "#" + ranked.rank()
                                + " " + guild.name
                                + " | Lv." + guild.level
                                + " | Clears " + guild.totalClears), false);
            }
        }
        return snapshot.top50().size();
    }

    private static int audit(CommandSourceStack source) {
        // Builds a one-screen overview in three passes over the stored data: guild levels and
        // clears, guild finances, and hunter profiles. Guild profiles whose SLR guild no longer
        // exists are skipped in both guild passes, so the guild figures cover only guilds present
        // in both stores. The hunter pass counts every stored hunter profile.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());

        // Index 0 is unused; indices 1 to 10 count guilds per level.
        int[] levels = new int[11];
        int managed = 0;
        int levelNineLocked = 0;
        int levelNineEligible = 0;
        long totalClears = 0L;
        long totalRaids = 0L;
        long totalEliteWins = 0L;

        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) {
                continue;
            }
            managed++;
            // Levels are clamped to 1..10 before indexing, so a stored level of 0 counts as L1 and
            // 12 as L10, keeping the index inside the 11-slot array.
            int level = Math.max(1, Math.min(10, guild.level));
            levels[level]++;
            totalClears += guild.totalClears;
            totalRaids += profile.simulatedRaids;
            totalEliteWins += profile.eliteRaidSuccesses;

            // Uses the raw guild level, so only guilds exactly at level 9 are tested against
            // canReachLevel10 and split into eligible and locked.
            if (guild.level == 9) {
                if (GuildProgressionRules.canReachLevel10(guild, profile)) {
                    levelNineEligible++;
                } else {
                    levelNineLocked++;
                }
            }
        }

        long totalTreasury = 0L;
        long totalIncome = 0L;
        long totalExpenses = 0L;
        int[] financial = new int[FinancialHealth.values().length];
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            totalTreasury += profile.treasury;
            totalIncome += profile.totalIncome;
            totalExpenses += profile.totalExpenses;
            // A missing financial health is counted as STABLE, so the ordinal lookup never sees
            // null.
            FinancialHealth health = profile.financialHealth == null
                    ? FinancialHealth.STABLE : profile.financialHealth;
            financial[health.ordinal()]++;
        }

        int hunterProfiles = 0;
        int injuredHunters = 0;
        long totalHunterLevels = 0L;
        long totalHunterPower = 0L;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            hunterProfiles++;
            totalHunterLevels += hunter.level;
            totalHunterPower += hunter.power;
            // Every hunter that is not available counts as injured here, so busy hunters are
            // included in this figure; the hunters command counts them separately.
            if (!hunter.isAvailable()) injuredHunters++;
        }

        StringBuilder distribution = new StringBuilder();
        // Only levels with at least one guild are printed, joined by " | ", for example L3:4 |
        // L9:2 | L10:1.
        for (int level = 1; level <= 10; level++) {
            if (levels[level] <= 0) continue;
            if (distribution.length() > 0) distribution.append(" | ");
            distribution.append("L").append(level).append(":").append(levels[level]);
        }

        // Each average returns 0.0 for an empty set, which avoids division by zero.
        double avgClears = managed == 0 ? 0.0 : (double) totalClears / managed;
        double avgRaids = managed == 0 ? 0.0 : (double) totalRaids / managed;
        double avgHunterLevel = hunterProfiles == 0 ? 0.0 : (double) totalHunterLevels / hunterProfiles;
        double avgHunterPower = hunterProfiles == 0 ? 0.0 : (double) totalHunterPower / hunterProfiles;

        // The lambdas below can only capture effectively final locals, so the reassigned
        // accumulators are copied. The levels and financial arrays are captured directly because
        // their references never change.
        int finalManaged = managed;
        int finalLevelNineLocked = levelNineLocked;
        int finalLevelNineEligible = levelNineEligible;
        long finalTotalEliteWins = totalEliteWins;
        int finalHunterProfiles = hunterProfiles;
        int finalInjuredHunters = injuredHunters;
        long finalTotalTreasury = totalTreasury;
        long finalTotalIncome = totalIncome;
        long finalTotalExpenses = totalExpenses;
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Audit] Guilds " + finalManaged
                        + " | Lv10 " + levels[10]
                        + " | Lv9 eligible " + finalLevelNineEligible
                        + " | Lv9 locked " + finalLevelNineLocked), false);
        source.sendSuccess(() -> Component.literal(
                "Levels: " + distribution), false);
        source.sendSuccess(() -> Component.literal(
                "Average clears "
                        + String.format(Locale.ROOT, "%.1f", avgClears)
                        + " | Simulated raids "
                        + String.format(Locale.ROOT, "%.1f", avgRaids)
                        + " | Total A/S wins "
                        + finalTotalEliteWins), false);
        source.sendSuccess(() -> Component.literal(
                "Economy: Treasury "
                        + formatMoney(finalTotalTreasury)
                        + " | Income " + formatMoney(finalTotalIncome)
                        + " | Expenses " + formatMoney(finalTotalExpenses)
                        + " | Healthy " + financial[FinancialHealth.HEALTHY.ordinal()]
                        + " | Stable " + financial[FinancialHealth.STABLE.ordinal()]
                        + " | Strained " + financial[FinancialHealth.STRAINED.ordinal()]
                        + " | Critical " + financial[FinancialHealth.CRITICAL.ordinal()]), false);
        source.sendSuccess(() -> Component.literal(
                "Hunters " + finalHunterProfiles
                        + " | Injured " + finalInjuredHunters
                        + " | Avg Lv " + String.format(Locale.ROOT, "%.1f", avgHunterLevel)
                        + " | Avg Power " + String.format(Locale.ROOT, "%.0f", avgHunterPower)), false);
        // These thresholds are fixed text in the message; they are not read from
        // GuildProgressionRules.
        source.sendSuccess(() -> Component.literal(
                "Lv10 requires: 30 clears | Rep 85 | 4 A/S wins | 18 hunters"), false);
        // Returns the number of guilds counted, which leaves out profiles whose SLR guild is
        // missing.
        return managed;
    }

    private static int economy(CommandSourceStack source) {
        // Sorts a copy of the guild profiles by treasury, richest first, then runs
        // updateFinancialHealth on each guild before summing, so the critical count and the
        // stressed list use freshly updated health. The header's guild count is the size of the
        // whole profile list, including profiles whose SLR guild is missing, while the money
        // totals skip those profiles.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        List<SocietyGuildProfile> profiles = new ArrayList<>(societyData.allProfiles());
        profiles.sort(Comparator.comparingLong((SocietyGuildProfile candidate) -> candidate.treasury).reversed());

        long totalTreasury = 0L;
        long totalIncome = 0L;
        long totalExpenses = 0L;
        long totalPayroll = 0L;
        long totalUnpaid = 0L;
        int critical = 0;
        for (SocietyGuildProfile profile : profiles) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            // Financial health is updated before the totals and the CRITICAL check read it.
            GuildEconomyRules.updateFinancialHealth(guild, profile, societyData);
            totalTreasury += profile.treasury;
            totalIncome += profile.totalIncome;
            totalExpenses += profile.totalExpenses;
            totalPayroll += GuildEconomyRules.dailyPayroll(guild, societyData);
            totalUnpaid += profile.totalUnpaidObligations;
            if (profile.financialHealth == FinancialHealth.CRITICAL) critical++;
        }

        long finalTotalTreasury = totalTreasury;
        long finalTotalIncome = totalIncome;
        long finalTotalExpenses = totalExpenses;
        long finalTotalPayroll = totalPayroll;
        long finalTotalUnpaid = totalUnpaid;
        int finalCritical = critical;
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Economy] Guilds " + profiles.size()
                        + " | Treasury " + formatMoney(finalTotalTreasury)
                        + " | Daily payroll " + formatMoney(finalTotalPayroll)
                        + " | Critical " + finalCritical), false);
        source.sendSuccess(() -> Component.literal(
                "Lifetime income " + formatMoney(finalTotalIncome)
                        + " | Expenses " + formatMoney(finalTotalExpenses)
                        + " | Unpaid obligations " + formatMoney(finalTotalUnpaid)), false);

        // Up to five of the richest guilds are shown. An entry whose guild is missing is skipped
        // without pulling in a sixth, so fewer than five lines can appear.
        int shown = Math.min(5, profiles.size());
        source.sendSuccess(() -> Component.literal("Richest guilds:"), false);
        for (int i = 0; i < shown; i++) {
            SocietyGuildProfile profile = profiles.get(i);
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            long payroll = GuildEconomyRules.dailyPayroll(guild, societyData);
            long reserve = GuildEconomyRules.reserveTarget(guild, societyData);
            source.sendSuccess(() -> Component.literal(
                    guild.name
                            + " | " + formatMoney(profile.treasury)
                            + " | Payroll " + formatMoney(payroll) + "/d"
                            + " | Reserve " + formatMoney(reserve)
                            + " | " + profile.financialHealth.name()), false);
        }

        // Stressed guilds keep the treasury order, so the five shown are the richest among those
        // that are STRAINED or CRITICAL.
        List<SocietyGuildProfile> stressed = new ArrayList<>();
        for (SocietyGuildProfile profile : profiles) {
            if (profile.financialHealth == FinancialHealth.STRAINED
                    || profile.financialHealth == FinancialHealth.CRITICAL) {
                stressed.add(profile);
            }
        }
        if (!stressed.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Financially stressed:"), false);
            int stressShown = Math.min(5, stressed.size());
            for (int i = 0; i < stressShown; i++) {
                SocietyGuildProfile profile = stressed.get(i);
                GuildData guild = slrData.getGuild(profile.slrGuildId);
                if (guild == null) continue;
                source.sendSuccess(() -> Component.literal(
                        guild.name
                                + " | " + formatMoney(profile.treasury)
                                + " | " + profile.financialHealth.name()
                                + " | Unpaid days " + profile.unpaidPayrollDays), false);
            }
        }
        return profiles.size();
    }

    private static int market(CommandSourceStack source) {
        // Adds up the recruitment counters across managed guilds, counts each guild's current
        // primary need by class, and lists up to eight guilds with recent market activity, ordered
        // by candidates evaluated. Each guild's primary need is recomputed as the report runs, and
        // its class is written to the profile's primaryRecruitmentNeed.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());

        long candidates = 0L;
        long offers = 0L;
        long hires = 0L;
        long rejectedFit = 0L;
        long rejectedBudget = 0L;
        long candidateDeclines = 0L;
        long recruitedValue = 0L;
        java.util.Map<String, Integer> needs = new java.util.HashMap<>();
        List<SocietyGuildProfile> recent = new ArrayList<>();
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(guild, societyData);
            profile.primaryRecruitmentNeed = need.hunterClass();
            // merge with Integer::sum adds one per guild to its need class. The summary line reads
            // six fixed class names with a default of 0, so a class stored under any other string
            // is counted in the map but not printed.
            needs.merge(need.hunterClass(), 1, Integer::sum);
            candidates += profile.recruitmentCandidatesEvaluated;
            offers += profile.recruitmentOffersMade;
            hires += profile.recruitmentHires;
            rejectedFit += profile.recruitmentRejectedFit;
            rejectedBudget += profile.recruitmentRejectedBudget;
            candidateDeclines += profile.recruitmentRejectedCandidate;
            recruitedValue += profile.totalMarketValueRecruited;
            // A guild counts as recent when its last score is positive or its last decision is
            // anything other than the string "none". Comparing from the literal side means a null
            // decision does not throw, and null counts as activity.
            if (profile.lastMarketScore > 0 || !"none".equals(profile.lastMarketDecision)) {
                recent.add(profile);
            }
        }

        long finalCandidates = candidates;
        long finalOffers = offers;
        long finalHires = hires;
        long finalRejectedFit = rejectedFit;
        long finalRejectedBudget = rejectedBudget;
        long finalCandidateDeclines = candidateDeclines;
        long finalRecruitedValue = recruitedValue;
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Market] Candidates " + finalCandidates
                        + " | Offers " + finalOffers
                        + " | Hires " + finalHires
                        + " | Value recruited " + formatMoney(finalRecruitedValue)), false);
        source.sendSuccess(() -> Component.literal(
                "Rejected: fit " + finalRejectedFit
                        + " | budget " + finalRejectedBudget
                        + " | candidate declined " + finalCandidateDeclines), false);
        source.sendSuccess(() -> Component.literal(
                "Current primary needs: Healer " + needs.getOrDefault("Healer", 0)
                        + " | Tanker " + needs.getOrDefault("Tanker", 0)
                        + " | Fighter " + needs.getOrDefault("Fighter", 0)
                        + " | Assassin " + needs.getOrDefault("Assassin", 0)
                        + " | Mage " + needs.getOrDefault("Mage", 0)
                        + " | Ranger " + needs.getOrDefault("Ranger", 0)), false);
        // Sorted by candidates evaluated, highest first. The number shown is fixed before the
        // loop, so entries skipped for a missing guild reduce the lines printed.
        recent.sort(Comparator.comparingLong((SocietyGuildProfile candidate) -> candidate.recruitmentCandidatesEvaluated).reversed());
        int shown = Math.min(8, recent.size());
        if (shown > 0) source.sendSuccess(() -> Component.literal("Recent/active recruitment decisions:"), false);
        for (int i = 0; i < shown; i++) {
            SocietyGuildProfile profile = recent.get(i);
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(guild, societyData);
            source.sendSuccess(() -> Component.literal(
                    guild.name
                            + " | Need " + need.shortLabel()
                            + " | Roster " + guild.hunters.size() + "/"
                            + HunterRecruitmentAI.effectiveRosterTarget(guild, profile, societyData, need)
                            + " | Last " + profile.lastMarketDecision
                            + " | " + profile.lastMarketCandidateRank + " " + profile.lastMarketCandidateClass
                            + " " + profile.lastMarketCandidate
                            + " | Score " + profile.lastMarketScore
                            + " | Offer " + formatMoney(profile.lastMarketOffer)), false);
        }
        // Returns the total number of guild profiles, not the number of lines shown.
        return societyData.allProfiles().size();
    }

    private static int transfers(CommandSourceStack source) {
        // Shows the global transfer counters kept in the society data together with the number of
        // currently open offers, up to eight guilds ranked by transfer activity, and the market's
        // negotiation diagnostics as passed over total. Always returns 1.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        int open = 0;
        // Open offers are counted by scanning every stored offer and testing isOpen.
        for (TransferOffer offer : societyData.allTransferOffers()) {
            if (offer.isOpen()) open++;
        }

        int finalOpen = open;
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Transfers] Attempts " + societyData.getTransferAttempts()
                        + " | Completed " + societyData.getTransferCompleted()
                        + " | Value " + formatMoney(societyData.getTransferValue())
                        + " | Counters " + societyData.getTransferCounters()
                        + " | Hunter declines " + societyData.getTransferHunterDeclines()
                        + " | Player pending created " + societyData.getPlayerPendingOffersCreated()
                        + " | Open " + finalOpen), false);

        List<SocietyGuildProfile> active = new ArrayList<>();
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            // A guild is listed if any of its four transfer counters is positive.
            if (profile.transferOffersMade > 0 || profile.transferOffersReceived > 0
                    || profile.transferPurchases > 0 || profile.transferSales > 0) {
                active.add(profile);
            }
        }
        // Guilds are ranked by purchases plus sales, so a guild with 3 buys and 2 sales (5) comes
        // before one with 4 buys and no sales (4).
        active.sort(Comparator.comparingLong((SocietyGuildProfile p) -> p.transferPurchases + p.transferSales).reversed());
        int shown = Math.min(8, active.size());
        for (int i = 0; i < shown; i++) {
            SocietyGuildProfile profile = active.get(i);
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            source.sendSuccess(() -> Component.literal(
                    guild.name
                            + " | offers " + profile.transferOffersMade
                            + " | buys " + profile.transferPurchases
                            + " | sales " + profile.transferSales
                            + " | spent " + formatMoney(profile.totalTransferSpent)
                            + " | income " + formatMoney(profile.totalTransferIncome)
                            + " | Last " + profile.lastTransferDecision
                            + " " + profile.lastTransferHunter + " " + formatMoney(profile.lastTransferAmount)), false);
        }
        HunterTransferMarket.TransferDiagnostics diagnostics = HunterTransferMarket.diagnostics();
        source.sendSuccess(() -> Component.literal(
                "Negotiation logic: " + diagnostics.passed() + "/" + diagnostics.total()), false);
        return 1;
    }

    private static int hunters(CommandSourceStack source) {
        // Summarises all hunter profiles: ready, busy and injured counts, averages, a rank
        // histogram and the eight strongest hunters by power. A hunter with injury days left
        // counts as injured, one that is only unavailable counts as busy, and Ready is whatever
        // remains.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        List<SocietyHunterProfile> profiles = new ArrayList<>(societyData.allHunterProfiles());
        int injured = 0;
        int busy = 0;
        long totalLevel = 0L;
        long totalPower = 0L;
        // The histogram is indexed by rankScore. Only slots 1 to 6 are printed, labelled E through
        // S, so a profile scored 0 is counted in slot 0 but not shown.
        int[] ranks = new int[7];
        for (SocietyHunterProfile profile : profiles) {
            if (profile.injuryDaysRemaining > 0) {
                injured++;
            } else if (!profile.isAvailable()) {
                busy++;
            }
            totalLevel += profile.level;
            totalPower += profile.power;
            ranks[HunterProgressionRules.rankScore(profile.rank)]++;
        }

        // The averages return 0.0 for an empty profile list, which avoids division by zero.
        double avgLevel = profiles.isEmpty() ? 0.0 : (double) totalLevel / profiles.size();
        double avgPower = profiles.isEmpty() ? 0.0 : (double) totalPower / profiles.size();
        int finalInjured = injured;
        int finalBusy = busy;
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Hunters] Profiles " + profiles.size()
                        + " | Ready " + (profiles.size() - finalInjured - finalBusy)
                        + " | Busy " + finalBusy
                        + " | Injured " + finalInjured
                        + " | Avg Lv " + String.format(Locale.ROOT, "%.1f", avgLevel)
                        + " | Avg Power " + String.format(Locale.ROOT, "%.0f", avgPower)), false);
        source.sendSuccess(() -> Component.literal(
                "Ranks: E " + ranks[1]
                        + " | D " + ranks[2]
                        + " | C " + ranks[3]
                        + " | B " + ranks[4]
                        + " | A " + ranks[5]
                        + " | S " + ranks[6]), false);

        // Only the copied list is sorted, by power in descending order, so the store's own
        // collection keeps its order.
        profiles.sort(Comparator.comparingLong((SocietyHunterProfile candidate) -> candidate.power).reversed());
        source.sendSuccess(() -> Component.literal("Strongest Hunters:"), false);
        int shown = Math.min(8, profiles.size());
        for (int i = 0; i < shown; i++) {
            SocietyHunterProfile profile = profiles.get(i);
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            String guildName = guild == null ? "Unknown Guild" : guild.name;
            // The suffix shows INJURED with the days left when the hunter is injured, otherwise
            // the operational state when the hunter is unavailable and has one, and nothing in any
            // other case.
            source.sendSuccess(() -> Component.literal(
                    profile.name
                            + " | " + profile.rank
                            + " " + profile.hunterClass
                            + " | Lv." + profile.level
                            + " | Power " + profile.power
                            + " | Pot " + profile.potential
                            + " | Salary " + formatMoney(profile.dailySalary)
                            + " | Value " + formatMoney(profile.marketValue)
                            + " | " + guildName
                            + (profile.injuryDaysRemaining > 0
                            ? " | INJURED " + profile.injuryDaysRemaining + "d"
                            : !profile.isAvailable() && profile.operationalState != null
                            ? " | " + profile.operationalState.name()
                            : "")), false);
        }
        return profiles.size();
    }

    private static int hunter(CommandSourceStack source, String query) {
        // Searches hunter profiles by a case-insensitive substring of the name and prints up to
        // five matches sorted by name, with four lines for each hit. A blank query matches every
        // profile, because every name contains the empty string. Returns the number of profiles
        // shown.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<SocietyHunterProfile> matches = new ArrayList<>();
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile.name.toLowerCase(Locale.ROOT).contains(normalized)) {
                matches.add(profile);
            }
        }
        // Sorts by exact name, which is case-sensitive, so capitalised names come before lowercase
        // ones.
        matches.sort(Comparator.comparing(profile -> profile.name));

        if (matches.isEmpty()) {
            source.sendFailure(Component.translatable("message.hunter_society.command.no_hunter", query));
            return 0;
        }

        int shown = Math.min(5, matches.size());
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society] Hunter search '" + query + "' | "
                        + matches.size() + " match(es)"), false);

        for (int i = 0; i < shown; i++) {
            SocietyHunterProfile profile = matches.get(i);
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            String guildName = guild == null ? "Unknown Guild" : guild.name;
            // At level 100 or higher, no next-level XP is looked up and the XP field is replaced
            // by MAX.
            long nextXp = profile.level >= 100
                    ? 0L
                    : HunterProgressionRules.xpForNextLevel(profile.level);
            // Status precedence: DEAD, then INJURED with days left, then the operational state,
            // and IDLE when no state is set.
            String status = profile.status == HunterLifeStatus.DEAD
                    ? "DEAD"
                    : profile.injuryDaysRemaining > 0
                    ? "INJURED " + profile.injuryDaysRemaining + "d"
                    : profile.operationalState == null ? "IDLE" : profile.operationalState.name();
            source.sendSuccess(() -> Component.literal(
                    profile.name
                            + " | " + profile.rank
                            + " " + profile.hunterClass
                            + " | Guild " + guildName), false);
            source.sendSuccess(() -> Component.literal(
                    "Lv." + profile.level
                            + (profile.level >= 100
                            ? " MAX"
                            : " | XP " + profile.xp + "/" + nextXp)
                            + " | Power " + profile.power
                            + " | Potential " + profile.potential
                            + " | Salary " + formatMoney(profile.dailySalary) + "/d"
                            + " | Value " + formatMoney(profile.marketValue)
                            + " | Amb " + profile.ambition
                            + " | Loyalty " + profile.loyalty
                            + " | SalarySat " + profile.salarySatisfaction
                            + " | Rep " + profile.publicReputation
                            + " | " + status), false);
            source.sendSuccess(() -> Component.literal(
                    "Raids " + profile.raids
                            + " | W " + profile.wins
                            + " | L " + profile.losses
                            + " | Training " + profile.trainingSessions
                            + " | Injuries " + profile.totalInjuries
                            + " | Last " + profile.lastOutcome
                            + (profile.lastGateRank > 0 ? " R" + profile.lastGateRank : "")
                            + (profile.status == HunterLifeStatus.DEAD
                            ? " | DEAD: " + profile.deathCause + (profile.deathKiller == null || profile.deathKiller.isBlank() ? "" : " by " + profile.deathKiller)
                            : "")), false);
            // ensureCombatProfile runs right before the combat line, so the fields it prepares are
            // in place when they are read. The skill loadout is stored with pipe separators, which
            // are shown as commas, so a|b prints as a,b.
            HunterSkillLibrary.ensureCombatProfile(profile);
            source.sendSuccess(() -> Component.literal(
                    "Combat " + profile.combatPersonality + "/" + profile.combatStrategy
                            + (profile.mageSpecialization == null || profile.mageSpecialization.isBlank() ? "" : " [" + profile.mageSpecialization + "]")
                            + " | Fatigue " + profile.combatFatigue + "/100"
                            + " | Skills " + (profile.combatSkillLoadout == null || profile.combatSkillLoadout.isBlank() ? "none" : profile.combatSkillLoadout.replace('|', ','))
                            + " | Weapon " + (profile.weaponStyle == null || profile.weaponStyle.isBlank() ? "none" : profile.weaponStyle)
                            + " | Look " + HunterAppearanceResolver.appearanceSummary(profile)), false);
        }
        return shown;
    }

    private static int presenceStatus(CommandSourceStack source) {
        // Runs a presence reconcile with false as its flag and reports the resulting stats. The
        // figures 48, 96 and 160 are fixed text in the message. Returns the loaded count.
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        HunterPresenceManager.PresenceStats stats = HunterPresenceManager.reconcile(server, false);
        source.sendSuccess(() -> Component.literal(
                "[Hunter Society Presence] Loaded " + stats.loaded() + "/48"
                        + " | Anchored " + stats.anchored()
                        + " | Ambient " + stats.ambient()
                        + " | Dead " + stats.dead()
                        + " | Near 96b"
                        + " | Despawn 160b"), false);
        source.sendSuccess(() -> Component.literal(
                "Last reconcile: +" + stats.materializedThisPass()
                        + " materialized | -" + stats.dematerializedThisPass()
                        + " dematerialized | duplicates " + stats.duplicatesRemoved()
                        + " | adopted " + stats.adopted()), false);
        return stats.loaded();
    }

    private static int presenceSpawn(CommandSourceStack source, String query) {
        // Materializes a hunter near the calling player. A named query goes through findProfile,
        // and a blank query picks a default through defaultPresenceCandidate. The failure message
        // says which of the two lookups found nothing.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.hunter_society.command.player_only"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        NpcGuildBootstrap.ensureNpcGuilds(server);
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyHunterProfile profile = query == null || query.isBlank()
                ? defaultPresenceCandidate(player, data)
                : HunterPresenceManager.findProfile(data, query);
        if (profile == null) {
            source.sendFailure(Component.literal(query == null || query.isBlank()
                    ? "[Hunter Society] No eligible persistent Hunter is available to materialize."
                    : "[Hunter Society] No Hunter found for: " + query));
            return 0;
        }
        HunterPresenceManager.PresenceAction result = HunterPresenceManager.materializeNearPlayer(player, profile);
        if (!result.success()) {
            source.sendFailure(Component.literal("[Hunter Society Presence] " + result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[Hunter Society Presence] " + result.message()), false);
        // The distance hint is fixed text; the distances actually used are not read here.
        source.sendSuccess(() -> Component.literal(
                "Anchor saved. Leave 160 blocks to dematerialize; return within 96 blocks to bring the same Hunter back."), false);
        return 1;
    }

    private static int presenceClear(CommandSourceStack source, String query) {
        // Clears one hunter's presence when a name is given, failing if that hunter has no anchor.
        // A blank name clears every anchor and returns how many were cleared, so 0 means there was
        // nothing to clear. No player is needed, so this also runs from the console.
        MinecraftServer server = source.getServer();
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        if (query != null && !query.isBlank()) {
            SocietyHunterProfile profile = HunterPresenceManager.findProfile(data, query);
            if (profile == null) {
                source.sendFailure(Component.translatable("message.hunter_society.command.no_hunter", query));
                return 0;
            }
            boolean cleared = HunterPresenceManager.clearProfile(server, profile);
            if (!cleared) {
                source.sendFailure(Component.literal("[Hunter Society Presence] " + profile.name + " has no presence anchor."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("[Hunter Society Presence] Cleared physical presence for " + profile.name + "."), false);
            return 1;
        }
        int cleared = HunterPresenceManager.clearAll(server);
        source.sendSuccess(() -> Component.literal("[Hunter Society Presence] Cleared " + cleared + " physical presence anchor(s)."), false);
        return cleared;
    }

    private static SocietyHunterProfile defaultPresenceCandidate(ServerPlayer player, HunterSocietySavedData data) {
        // Tries four searches in order and takes the first hit: the player's guild with unanchored
        // hunters only, all profiles unanchored only, the player's guild with anchored hunters
        // allowed, then all profiles with anchored hunters allowed. An unanchored hunter from any
        // guild is therefore preferred over an anchored one from the player's own guild. For a
        // player without a guild, the first and third calls search all profiles, the same as the
        // second and fourth.
        GuildSavedData slrData = GuildSavedData.get(player.serverLevel());
        GuildData playerGuild = slrData.getGuildForPlayer(player.getUUID());
        SocietyHunterProfile best = bestPresenceCandidate(playerGuild, data, true);
        if (best != null) return best;
        best = bestPresenceCandidate(null, data, true);
        if (best != null) return best;
        best = bestPresenceCandidate(playerGuild, data, false);
        return best != null ? best : bestPresenceCandidate(null, data, false);
    }

    private static SocietyHunterProfile bestPresenceCandidate(GuildData guild,
                                                              HunterSocietySavedData data,
                                                              boolean requireUnanchored) {
        // Picks the eligible profile with the highest power, searching the guild's roster when a
        // guild is given and all profiles otherwise. The comparison is strict, so on a tie the
        // profile met first is kept.
        SocietyHunterProfile best = null;
        if (guild != null) {
            for (GuildHunter hunter : guild.hunters) {
                // Roster entries are mapped to profiles by hunter id. The eligibility check comes
                // before presenceAnchored is read.
                SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
                if (!HunterPresenceManager.isAmbientEligible(profile)) continue;
                if (requireUnanchored && profile.presenceAnchored) continue;
                if (best == null || profile.power > best.power) best = profile;
            }
            return best;
        }
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (!HunterPresenceManager.isAmbientEligible(profile)) continue;
            if (requireUnanchored && profile.presenceAnchored) continue;
            if (best == null || profile.power > best.power) best = profile;
        }
        return best;
    }

    private static String formatMoney(long value) {
        // Scales by the largest unit the absolute value reaches, so negative amounts keep their
        // sign: 1,234 prints as 1.2k, 2,500,000 as 2.50M, -3,400,000,000 as -3.40B, and 999 as
        // 999. Locale.ROOT keeps the dot as the decimal separator.
        long abs = Math.abs(value);
        if (abs >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.2fB", value / 1_000_000_000.0);
        }
        if (abs >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
        }
        if (abs >= 1_000L) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        }
        return Long.toString(value);
    }

    private static Map<UUID, SocietyGuildProfile> profileMap(HunterSocietySavedData societyData) {
        // Indexes guild profiles by their SLR guild id. If two profiles share an id, the one met
        // later in iteration replaces the earlier one.
        Map<UUID, SocietyGuildProfile> profiles = new HashMap<>();
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            profiles.put(profile.slrGuildId, profile);
        }
        return profiles;
    }

    /**
     * Carries what requireOwnedGuild checked and loaded, so each master-only transfer handler gets
     * the player, the owned guild and both stores in one value.
     */
    private record PlayerGuildContext(ServerPlayer player, GuildData guild, GuildSavedData slrData,
                                      HunterSocietySavedData societyData) {
    }
}
