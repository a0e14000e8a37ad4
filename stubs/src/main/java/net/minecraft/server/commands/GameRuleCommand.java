// Stand-in for Minecraft's /gamerule command: "/gamerule <rule>" tells the server's value of a registered game rule,
// "/gamerule <rule> <value>" sets it. Operators only (permission level 2).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    /** Adds the command with one literal for each rule registered so far. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(source -> source.hasPermission(2));
        for (GameRules.Key<?> key : GameRules.keys()) {
            // Values are one plain word parsed by setFromText here, whereas Minecraft gives each
            // rule a typed argument.
            root.then(Commands.literal(key.getId())
                    .executes(context -> query(context.getSource(), key))
                    .then(Commands.argument("value", StringArgumentType.word())
                            .executes(context -> set(context.getSource(), key, StringArgumentType.getString(context, "value")))));
        }
        dispatcher.register(root);
    }

    private static int query(CommandSourceStack source, GameRules.Key<?> key) {
        String value = source.getServer().getGameRules().getRule(key).serialize();
        source.sendSuccess(() -> Component.literal("Game rule " + key.getId() + " is " + value), false);
        // This is always 1 here; Minecraft returns the rule's command result, such as an integer
        // rule's value.
        return 1;
    }

    private static int set(CommandSourceStack source, GameRules.Key<?> key, String text) {
        GameRules.Value<?> rule = source.getServer().getGameRules().getRule(key);
        if (!rule.setFromText(text, source.getServer())) {
            source.sendFailure(Component.literal("Game rule " + key.getId() + " cannot be " + text));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Game rule " + key.getId() + " is now " + rule.serialize()), true);
        return 1;
    }
}
