// Stand-in for the game's ClientPacketListener: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commands;

    /** The host receives every command the client sends to the server. */
    public ClientPacketListener(Consumer<String> commands) {
        this.commands = commands;
    }

    public void sendCommand(String command) {
        commands.accept(command);
    }
}
