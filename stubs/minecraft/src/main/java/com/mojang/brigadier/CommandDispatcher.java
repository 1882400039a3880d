// Stand-in for the game's CommandDispatcher: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

/** Literal commands without arguments, which is all the mod registers. */
public final class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    /** Runs the command named by the input (without a leading slash). */
    public int execute(String input, S source) {
        Command<S> command = commands.get(input.strip());
        if (command == null) throw new IllegalArgumentException("Unknown command: " + input);
        return command.run(new CommandContext<>(source, input));
    }
}
