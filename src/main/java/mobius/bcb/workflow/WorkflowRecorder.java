package mobius.bcb.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/**
 * Records a short, looping minecraft cycle as reusable geometry. The operator double-taps
 * SNEAK at the START position to start recording, walks/works the cycle, then double-taps
 * SNEAK again at the END position to stop. The result is a {@link Workflow} of position
 * frames — NOT raw input — plus the interactions performed along the way.
 *
 * Interaction actions inside the cycle are captured too: block breaks, block/use clicks,
 * item use, and net item transfers into or out of opened containers.
 */
public final class WorkflowRecorder {

    private WorkflowRecorder() {}

    private static final int DOUBLE_TAP_WINDOW = 10; // ticks
    /**
     * Recording stops on its own at this frame count and saves whatever was captured so far.
     */
    private static final int MAX_FRAMES = 24000;     // 20 min at 20/s

    // actions are recorded as frame indices; defined on Workflow.Action.

    private static final class Session {
        Workflow wf = new Workflow();
        boolean recording = false;
        boolean sneakPrev = false;
        /**
         * Starts far in the past so the very first SNEAK press can never fall inside the
         * double-tap window.
         */
        int lastSneakPress = -1000;
        int firstOfDouble = -1; // frame index of the first SNEAK in a pending double-tap
        int tick = 0;
        int promptTick = 0;      // when to re-send the "walk to start" prompt
        // pending container screen (block-use) and the open-container snapshot for transfer diff
        BlockPos pendingContainerPos = null;
        int pendingContainerTick = 0;
        Workflow.Action pendingClick = null; // the click on pendingContainerPos, dropped if its screen opens
        BlockPos containerPos = null;
        Map<Item, Integer> containerBefore = null;
        int containerOpenFrame = -1;
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    public static void begin(ServerPlayer op, String name) {
        Session s = new Session();
        s.wf.name = name;
        s.wf.owner = op.getUUID();
        s.wf.dim = op.level().dimension().identifier().toString();
        SESSIONS.put(op.getUUID(), s);
        op.sendSystemMessage(Component.literal(
                "§6§lWORKFLOW §7— recording '" + name + "' armed."));
        // prompt comes from the tick loop (re-armed ~every 2.5s) so it's always visibly on-screen
    }

    public static boolean isRecording(UUID op) { Session s = SESSIONS.get(op); return s != null && s.recording; }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(WorkflowRecorder::tick);

        // block breaks during the cycle
        PlayerBlockBreakEvents.AFTER.register(
                (world, player, pos, state, be) -> {
                    Session s = player instanceof ServerPlayer sp ? SESSIONS.get(sp.getUUID()) : null;
                    if (s != null && s.recording) {
                        // The action index is the current frame count, meaning the action occurs
                        // before the frame of this tick is added.
                        s.wf.actions.add(new Workflow.Action(s.wf.frames.size(), 0,
                                pos.getX(), pos.getY(), pos.getZ(), 1, heldId((ServerPlayer) player)));
                    }
                });

        // block/use interactions during the cycle (records the click; open containers start a transfer session)
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                Session s = SESSIONS.get(sp.getUUID());
                if (s != null && s.recording) {
                    BlockPos bp = hit.getBlockPos();
                    if (HopperBlockEntity.getContainerAt(sp.level(), bp) != null) {
                        // A container's click is kept only if no screen opens (a composter, a
                        // sneak-place); the open screen is awaited in handleContainerSession, which
                        // then drops the click and snapshots the contents so the transfer can be
                        // diffed on close.
                        s.pendingContainerPos = bp; s.pendingContainerTick = s.tick; // wait for screen to open
                        s.wf.actions.add(s.pendingClick = new Workflow.Action(s.wf.frames.size(), 1,
                                bp.getX(), bp.getY(), bp.getZ(), hit.getDirection().ordinal(), heldId(sp)));
                    } else {
                        s.wf.actions.add(new Workflow.Action(s.wf.frames.size(), 1,
                                bp.getX(), bp.getY(), bp.getZ(), hit.getDirection().ordinal(), heldId(sp)));
                    }
                }
            }
            // PASS lets the vanilla interaction go ahead, since the recorder only observes.
            return InteractionResult.PASS;
        });
        // item use (e.g. right-click food/throwables) during the cycle
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                Session s = SESSIONS.get(sp.getUUID());
                if (s != null && s.recording) {
                    s.wf.actions.add(new Workflow.Action(s.wf.frames.size(), 2, 0, 0, 0, 1, heldId(sp)));
                }
            }
            return InteractionResult.PASS;
        });
    }

    private static String heldId(ServerPlayer p) {
        return BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString();
    }

    private static void tick(MinecraftServer server) {
        for (var e : SESSIONS.entrySet()) {
            ServerPlayer op = server.getPlayerList().getPlayer(e.getKey());
            Session s = e.getValue();
            // Removing through the concurrent map while iterating it is allowed; a player who logs
            // off loses the session and nothing is saved.
            if (op == null) { SESSIONS.remove(e.getKey()); continue; }
            s.tick++;

            boolean sneak = op.isShiftKeyDown();
            boolean doubleTap = false;
            if (sneak && !s.sneakPrev) {
                // A rising edge within 10 ticks of the previous press counts as a double-tap;
                // lastSneakPress is not updated here, so a third quick press also reads as a
                // double-tap.
                if (s.tick - s.lastSneakPress <= DOUBLE_TAP_WINDOW) doubleTap = true;
                else { s.lastSneakPress = s.tick; s.firstOfDouble = s.wf.frames.size(); }
            }
            s.sneakPrev = sneak;

            if (!s.recording) {
                // armed, waiting for double-tap to start: RE-ARM the prompt every ~2.5s so it can never be missed
                if (--s.promptTick <= 0) {
                    s.promptTick = 50;
                    op.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("Walk to your START position").withStyle(ChatFormatting.GOLD)));
                    op.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("double-tap SHIFT to begin recording").withStyle(ChatFormatting.WHITE)));
                }
                if (doubleTap) {
                    s.recording = true;
                    // Frames and actions are cleared so nothing from the armed period leaks into
                    // the recording.
                    s.wf.frames.clear(); s.wf.actions.clear();
                    op.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("● RECORDING").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
                    op.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("do the cycle — double-tap SHIFT at the END").withStyle(ChatFormatting.WHITE)));
                }
                // While armed, no frames are captured; recording starts on the next tick.
                continue;
            }

            // recording: capture this frame
            s.wf.frames.add(new Workflow.Frame(op.getX(), op.getY(), op.getZ(),
                    op.getYRot(), op.getXRot(), sneak, op.isSprinting()));
            // Refreshing the elapsed-time overlay every 4 ticks keeps it visible without sending a
            // packet on every tick.
            if (s.tick % 4 == 0) op.sendOverlayMessage(Component.literal("§c⏺ " + fmt(s.wf.frames.size())));

            // container session bookkeeping (works even if the capture stops this tick)
            handleContainerSession(s, op);

            // stop conditions: second double-tap or MAX_FRAMES
            if (doubleTap || s.wf.frames.size() >= MAX_FRAMES) {
                // trim off the final double-tap's own frames
                if (doubleTap && s.firstOfDouble >= 0 && s.firstOfDouble < s.wf.frames.size()) {
                    // Drop every frame from the first SNEAK press of the stopping double-tap
                    // onward, so the replay does not include the operator pausing to tap SHIFT at
                    // the END.
                    s.wf.frames.subList(s.firstOfDouble, s.wf.frames.size()).clear();
                    final int cut = s.firstOfDouble;
                    // Actions carry frame indices, so any action recorded at or after the cut
                    // frame would point past the trimmed frame list and is removed with it.
                    s.wf.actions.removeIf(a -> a.tick() >= cut);
                }
                // Under 20 frames (1 s) the recording is discarded; the trim above is applied
                // before this check.
                if (s.wf.frames.size() < 20) {
                    op.sendSystemMessage(Component.literal("§c[Möbius Automata] §7Recording too short — discarded."));
                } else {
                    s.wf.save(server);
                    op.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("SAVED").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
                    op.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("'" + s.wf.name + "' — " + fmt(s.wf.frames.size()) + ", " + s.wf.actions.size() + " actions").withStyle(ChatFormatting.WHITE)));
                    op.sendSystemMessage(Component.literal(
                            "§6§lWORKFLOW §7'" + s.wf.name + "' saved. Run it: §f/bot <name> doworkflow " + s.wf.name));
                }
                SESSIONS.remove(e.getKey());
            }
        }
    }

    /** Snapshots a container when its screen opens and records the net item changes when it closes. */
    private static void handleContainerSession(Session s, ServerPlayer op) {
        ServerLevel world = op.level();
        // Any menu other than the player's own inventory counts as an open container screen.
        boolean screenOpen = op.containerMenu != op.inventoryMenu;
        if (s.containerPos == null && s.pendingContainerPos != null) {
            if (screenOpen) {
                s.wf.actions.remove(s.pendingClick);
                Container inv = HopperBlockEntity.getContainerAt(world, s.pendingContainerPos);
                if (inv != null) { s.containerPos = s.pendingContainerPos; s.containerBefore = countItems(inv); s.containerOpenFrame = s.wf.frames.size(); }
                s.pendingContainerPos = null;
            } else if (s.tick - s.pendingContainerTick > 5) s.pendingContainerPos = null;
        }
        // On close the before and after counts are compared per item; a positive delta means items
        // went into the container and a negative one means they were taken out.
        if (s.containerPos != null && !screenOpen) {
            Container inv = HopperBlockEntity.getContainerAt(world, s.containerPos);
            List<Workflow.Transfer> tr = new ArrayList<>();
            if (inv != null) {
                Map<Item, Integer> after = countItems(inv);
                Set<Item> items = new HashSet<>();
                // The union of both key sets catches items that appear only before (taken out
                // entirely) or only after (newly added).
                items.addAll(s.containerBefore.keySet()); items.addAll(after.keySet());
                for (Item item : items) {
                    int delta = after.getOrDefault(item, 0) - s.containerBefore.getOrDefault(item, 0);
                    if (delta != 0) tr.add(new Workflow.Transfer(BuiltInRegistries.ITEM.getKey(item).toString(), delta));
                }
            }
            // A container that was opened but left unchanged produces no action.
            if (!tr.isEmpty())
                s.wf.actions.add(new Workflow.Action(s.containerOpenFrame, 3,
                        s.containerPos.getX(), s.containerPos.getY(), s.containerPos.getZ(), 1, "", tr));
            s.containerPos = null; s.containerBefore = null;
        }
    }

    private static Map<Item, Integer> countItems(Container inv) {
        Map<Item, Integer> m = new HashMap<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            // Stacks of the same item in different slots are summed, so only net counts per item
            // are compared and slot moves are ignored.
            if (!stack.isEmpty()) m.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        return m;
    }

    private static String fmt(int frames) {
        // For example, 1850 frames gives 92 s, shown as "1:32".
        int secs = frames / 20; return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }
}
