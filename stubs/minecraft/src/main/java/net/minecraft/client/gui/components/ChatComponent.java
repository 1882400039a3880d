// Stand-in for the game's ChatComponent: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private Consumer<Component> listener = ignored -> { };

    public synchronized void addClientSystemMessage(Component message) {
        messages.add(message);
        listener.accept(message);
    }

    public synchronized List<Component> messages() {
        return List.copyOf(messages);
    }

    /** Lets the host show every message the chat receives. */
    public synchronized void setListener(Consumer<Component> listener) {
        this.listener = listener;
    }
}
