// Stand-in for the game client (Minecraft 26.1.2 with Fabric, not served here): it starts the
// mods' client entrypoints, runs 20 ticks a second and plays the host's part from typed commands.
package de.jalvaza.runiclens.stub.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;

import de.jalvaza.runiclens.mod.mixin.AbstractContainerScreenAccessor;
import de.jalvaza.runiclens.mod.mixin.DialogScreenAccessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.ConfirmationDialog;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Commands, one a line ("|" separates the parts of names and lists):
 * <pre>
 * join ADDRESS PLAYER [BACKEND]      leave
 * chat [#RRGGBB] TEXT                actionbar TEXT
 * slot INDEX COUNT ITEM_ID NAME [| LORE ...]    hold INDEX    use
 * entity ID TYPE HEALTH X Y Z [CUSTOM NAME]     attack ID     health ID VALUE
 * container TITLE                    cslot INDEX COUNT ITEM_ID NAME [| LORE ...]
 * dialog notice|confirmation|multi_action TITLE [| BODY ...] [| [BUTTON] ...]
 * close    command NAME    wait SECONDS    quit
 * </pre>
 */
public final class GameSession {
    private static final long TICK_MS = 50L;

    private final Minecraft client;
    private final PrintStream out;
    private final LinkedBlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private final Map<String, LivingEntity> entities = new HashMap<>();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<String> pendingServerReplies = new ArrayList<>();
    private String backendServer = "2";
    private long resumeCommandsAt;
    private volatile boolean running;
    private Thread thread;

    public GameSession(Path gameDirectory, PrintStream out) {
        this.out = out;
        this.client = new Minecraft(gameDirectory.toFile(), new Window(854, 480, 2));
        client.gui.getChat().setListener(message -> out.println("[Chat] " + message.getString()));
    }

    public Minecraft client() {
        return client;
    }

    /** Creates every client entrypoint named by a fabric.mod.json on the class path, then ticks. */
    public void start() throws Exception {
        // Fabric Loader also accepts an entrypoint written as an object with adapter and value, or
        // as Class::member, and builds entrypoints through its language adapter. This stub reads
        // only plain class names and calls the no-argument constructor.
        Enumeration<URL> descriptors = GameSession.class.getClassLoader().getResources("fabric.mod.json");
        while (descriptors.hasMoreElements()) {
            JsonObject descriptor;
            try (InputStream input = descriptors.nextElement().openStream()) {
                descriptor = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                ClientModInitializer mod = (ClientModInitializer) Class.forName(entrypoint.getAsString())
                        .getDeclaredConstructor().newInstance();
                mod.onInitializeClient();
                out.println("[Spiel] Mod geladen: " + descriptor.get("id").getAsString() + " " + descriptor.get("version").getAsString());
            }
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.commands.CommandBuildContext() { });
        running = true;
        thread = new Thread(this::loop, "stand-in-game-client");
        thread.start();
    }

    /** Runs the commands of the stream, then quits. */
    public void readCommands(InputStream input) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while (running && (line = reader.readLine()) != null) {
                execute(line);
                if (line.strip().equals("quit")) break;
            }
        }
        if (running) execute("quit");
        thread.join();
    }

    /** Runs one command on the client thread and returns once it was handled. */
    public void execute(String line) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        commands.add(() -> {
            try {
                handle(line.strip());
                done.complete(null);
            } catch (RuntimeException error) {
                out.println("[Spiel] Befehl nicht ausgeführt: " + line + " (" + error.getMessage() + ")");
                done.complete(null);
            }
        });
        done.get();
    }

    private void loop() {
        while (running) {
            long started = System.currentTimeMillis();
            Runnable command;
            while (System.currentTimeMillis() >= resumeCommandsAt && (command = commands.poll()) != null) command.run();
            if (!running) break;
            List<String> replies = List.copyOf(pendingServerReplies);
            pendingServerReplies.clear();
            replies.forEach(reply -> chat(reply, null, false));
            // Only END_CLIENT_TICK fires here; Fabric also fires START_CLIENT_TICK every tick.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            client.runTasks();
            Screen screen = client.screen;
            if (screen != null) ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, new GuiGraphics(), 0, 0, 0F);
            try {
                Thread.sleep(Math.max(1L, TICK_MS - (System.currentTimeMillis() - started)));
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void handle(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        switch (words[0]) {
            case "join" -> join(rest.split(" "));
            // Leaving only clears fields, and join likewise only sets them. Fabric would fire
            // ClientPlayConnectionEvents DISCONNECT and JOIN for these.
            case "leave" -> {
                client.player = null;
                client.level = null;
                client.screen = null;
                client.setCurrentServer(null);
            }
            case "chat" -> {
                boolean coloured = rest.matches("#[0-9A-Fa-f]{6} .*");
                chat(coloured ? rest.substring(8) : rest, coloured ? Integer.parseInt(rest.substring(1, 7), 16) : null, false);
            }
            case "actionbar" -> chat(rest, null, true);
            case "slot" -> {
                String[] parts = rest.split(" ", 2);
                client.player.getInventory().setItem(Integer.parseInt(parts[0]), stack(parts[1]));
            }
            case "hold" -> client.player.getInventory().setSelectedSlot(Integer.parseInt(rest));
            // The callback's result is ignored. In the game, a result other than PASS stops
            // further handling of the use.
            case "use" -> UseItemCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND);
            case "entity" -> entity(rest.split(" ", 7));
            case "attack" -> {
                LivingEntity target = entities.get(rest);
                AttackEntityCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND, target,
                        new EntityHitResult(target));
            }
            case "health" -> {
                String[] parts = rest.split(" ");
                entities.get(parts[0]).setHealth(Float.parseFloat(parts[1]));
            }
            case "container" -> open(new GameContainerScreen(rest));
            case "cslot" -> {
                String[] parts = rest.split(" ", 2);
                ((GameContainerScreen) client.screen).getMenu().slots.get(Integer.parseInt(parts[0])).set(stack(parts[1]));
            }
            case "dialog" -> open(new GameDialogScreen(dialog(rest)));
            // The field is cleared directly, so no ScreenEvents.remove callback fires, unlike
            // setScreen in the game with Fabric API.
            case "close" -> client.screen = null;
            case "command" -> out.println("[Spiel] /" + rest + " -> " + dispatcher.execute(rest, () -> client));
            case "wait" -> resumeCommandsAt = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1_000L);
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                running = false;
                out.println("[Spiel] beendet");
            }
            default -> out.println("[Spiel] Unbekannter Befehl: " + line);
        }
    }

    private void join(String[] parts) {
        backendServer = parts.length > 2 ? parts[2] : "2";
        client.level = new ClientLevel(Identifier.parse("minecraft:overworld"));
        client.player = new LocalPlayer(BuiltInRegistries.ENTITY_TYPE.getOrRegister("minecraft:player",
                key -> new EntityType<>(Component.literal("Player"))), new GameProfile(UUID.randomUUID(), parts[1]),
                new ClientPacketListener(this::serverCommand));
        client.level.entities().add(client.player);
        client.setCurrentServer(new ServerData(parts[0], parts[0]));
        entities.clear();
    }

    /** The game server answers /server with the backend joined, as it would in chat. */
    private void serverCommand(String command) {
        out.println("[Befehl] /" + command);
        if (command.equals("server")) pendingServerReplies.add("You are currently connected to " + backendServer + ".");
    }

    private void chat(String text, Integer colour, boolean overlay) {
        Component message = colour == null ? Component.literal(text) : Component.literal(text).withStyle(style -> style.withColor(colour));
        // Only GAME fires. Fabric first runs ALLOW_GAME, which can drop the message, and
        // MODIFY_GAME, which can change it.
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
    }

    /** "COUNT ITEM_ID NAME [| LORE ...]"; a count of 0 empties the slot. */
    private static ItemStack stack(String description) {
        String[] parts = description.split(" ", 3);
        int count = Integer.parseInt(parts[0]);
        if (count <= 0) return ItemStack.EMPTY;
        String[] text = parts.length > 2 ? parts[2].split("\\|") : new String[] {""};
        Item item = BuiltInRegistries.ITEM.getOrRegister(parts[1], key -> new Item(64, 0, Rarity.COMMON));
        ItemStack stack = new ItemStack(item, count);
        if (!text[0].isBlank()) stack.set(DataComponents.CUSTOM_NAME, Component.literal(text[0].strip()));
        if (text.length > 1) {
            stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(text).skip(1)
                    .map(line -> (Component) Component.literal(line.strip())).toList()));
        }
        return stack;
    }

    private void entity(String[] parts) {
        LivingEntity entity = new LivingEntity(BuiltInRegistries.ENTITY_TYPE.getOrRegister(parts[1],
                key -> new EntityType<>(Component.literal(key.getPath()))), Float.parseFloat(parts[2]));
        entity.setPos(Double.parseDouble(parts[3]), Double.parseDouble(parts[4]), Double.parseDouble(parts[5]));
        if (parts.length > 6) entity.setCustomName(Component.literal(parts[6]));
        entities.put(parts[0], entity);
        client.level.entities().add(entity);
    }

    /** "KIND TITLE [| BODY ...] [| [BUTTON] ...]". */
    private static Dialog dialog(String description) {
        String[] parts = description.split("\\|");
        String[] head = parts[0].strip().split(" ", 2);
        List<DialogBody> body = new ArrayList<>();
        List<ActionButton> buttons = new ArrayList<>();
        for (String part : Arrays.copyOfRange(parts, 1, parts.length)) {
            String value = part.strip();
            if (value.startsWith("[") && value.endsWith("]")) {
                buttons.add(new ActionButton(new CommonButtonData(Component.literal(value.substring(1, value.length() - 1)), 150)));
            } else {
                body.add(new PlainMessage(Component.literal(value), 200));
            }
        }
        CommonDialogData common = new CommonDialogData(Component.literal(head.length > 1 ? head[1] : ""), body);
        return switch (head[0]) {
            case "notice" -> new NoticeDialog(common, buttons.getFirst());
            case "confirmation" -> new ConfirmationDialog(common, buttons.get(0), buttons.get(1));
            default -> new MultiActionDialog(common, buttons);
        };
    }

    private void open(Screen screen) {
        // The screen is assigned without its own init and without BEFORE_INIT. In the game,
        // setScreen initialises the screen, and Fabric fires BEFORE_INIT and AFTER_INIT around
        // that.
        client.screen = screen;
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, screen, client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight());
    }

    /** A chest of 27 slots; it implements the accessor that Mixin would weave into the game's class. */
    static final class GameContainerScreen extends AbstractContainerScreen<ChestMenu> implements AbstractContainerScreenAccessor {
        GameContainerScreen(String title) {
            super(new ChestMenu(slots()), Component.literal(title), 139, 74);
        }

        private static List<Slot> slots() {
            List<Slot> slots = new ArrayList<>();
            for (int index = 0; index < 27; index++) slots.add(new Slot(ItemStack.EMPTY, 8 + 18 * (index % 9), 18 + 18 * (index / 9)));
            return slots;
        }

        @Override
        public int runiclens$getLeftPos() {
            return leftPos;
        }

        @Override
        public int runiclens$getTopPos() {
            return topPos;
        }
    }

    /** A server dialog; it implements the accessor that Mixin would weave into the game's class. */
    static final class GameDialogScreen extends DialogScreen<Dialog> implements DialogScreenAccessor {
        private final Dialog shown;

        GameDialogScreen(Dialog dialog) {
            super(dialog);
            shown = dialog;
        }

        @Override
        public Dialog runiclens$getDialog() {
            return shown;
        }
    }
}
