// Stand-in for the game's EventFactory: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        @SuppressWarnings("unchecked")
        Class<T> listenerType = (Class<T>) type;
        return new Event<>(listenerType, invokerFactory);
    }
}
