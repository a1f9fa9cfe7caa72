package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.Collections;
import java.util.Set;

import mobius.bcb.PortalRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Navigates to a block position across dimensions.
 *
 * Outside the target dimension: nav to a portal taken from PortalRegistry, scan for the actual
 * portal block, stand in it for 4 s and wait for the dimension change. Once in the target
 * dimension, navigate to the goal with a regular GotoProcess.
 */
public class DimensionalGotoProcess {
    /**
     * 80 ticks is 4 s at 20 ticks per second; the bot must stand still in the portal this long
     * before transit is expected.
     */
    private static final int PORTAL_STAND_TICKS = 80;
    /**
     * Extra ticks allowed after standing before the attempt is treated as failed and the search
     * restarts.
     */
    private static final int TRANSIT_WAIT_TICKS = 60;
    private EntityPlayerMPFake player;

    private final BlockPos goal;

    private final TargetDimension targetDim;
    private final int tolerance;

    public enum TargetDimension {
        OVERWORLD, NETHER, END
    }

    private enum Phase {
        FIND_PORTAL, STAND_IN_PORTAL, WAIT_TRANSIT, EXIT_PORTAL,
        FINAL_GOTO, DONE, FAILED
    }

    // Public config
    public boolean announceArrival   = true;
    public boolean allowElytra       = false;
    public boolean allowTrident      = false;  // pass to portal and final GotoProcess
    public Set<BlockPos> forbiddenBreak = Collections.emptySet();

    private Phase       phase       = Phase.FIND_PORTAL;

    private GotoProcess portalNav   = null;   // navigate to portal block
    private GotoProcess exitNav     = null;
    private GotoProcess finalNav    = null;   // navigate to goal in target dim

    private BlockPos portalTarget = null;
    private int standTicks  = 0;
    private int waitTicks   = 0;

    private boolean needOWFirst = false;
    private TargetDimension intermediateTarget = null;

    public DimensionalGotoProcess(EntityPlayerMPFake player, BlockPos goal,
                                  TargetDimension targetDim, int tolerance) {
        this.player = player;
        this.goal = goal;
        this.targetDim = targetDim;
        this.tolerance = tolerance;
    }

    /**
     * Called once per server tick; does nothing after DONE or FAILED, so a finished process can
     * stay registered.
     */
    public void tick() {
        if (phase == Phase.DONE || phase == Phase.FAILED) return;
        ServerLevel world = player.level();
        ResourceKey<Level> dim = world.dimension();
        TargetDimension currentDim = getDim(dim);

        // Already in target dimension?
        if (currentDim == targetDim) {
            // Arriving in the target dimension by any route jumps straight to the final leg; the
            // phase check keeps the GotoProcess from being recreated every tick.
            if (phase != Phase.FINAL_GOTO) startFinalNav(world);
            tickFinalNav();
            return;
        }

        switch (phase) {
            case FIND_PORTAL  -> tickFindPortal(world, currentDim);
            case STAND_IN_PORTAL -> tickStandInPortal(world);
            case WAIT_TRANSIT -> tickWaitTransit(world, currentDim);
            case EXIT_PORTAL  -> tickExitPortal(world);
            case FINAL_GOTO   -> tickFinalNav();
            default -> {}
        }
    }

    private void tickFindPortal(ServerLevel world, TargetDimension currentDim) {
        // Already standing in the portal this leg needs? Stop immediately.
        if (isInPortalBlock(world, currentDim)) {
            if (portalNav != null) { portalNav.cancel(); portalNav = null; }
            phase = Phase.STAND_IN_PORTAL;
            standTicks = 0;
            return;
        }

        BlockPos botPos = player.blockPosition();

        // 1) Compute portal search centre, then scan for the actual portal entrance block.
        //    Uses the registry only as a search centre hint — not as the nav target itself.
        portalTarget = getPortalForTransit(world, currentDim);
        if (portalTarget == null) return;

        // The registry hint is only used as the scan centre when within 64 blocks; otherwise the
        // 65x33x65 scan around a far hint would miss nearby portals, so the bot's own position is
        // scanned instead.
        BlockPos scanCenter = (botPos.distSqr(portalTarget) <= 64.0 * 64.0) ? portalTarget : botPos;
        BlockPos actual = findActualPortalBlock(world, scanCenter, currentDim);
        BlockPos navTarget = actual != null ? actual : portalTarget;
        // An exact portal block needs zero tolerance so the feet land inside it; a registry hint
        // is only approximate, so 2 blocks are allowed.
        int navTol = actual != null ? 0 : 2;

        // The navigator is rebuilt only when the target changes or it finished short of the portal,
        // so per-tick rescans that return the same block keep path state.
        if (portalNav == null || !portalNav.getGoal().equals(navTarget) || portalNav.isDone()) {
            if (portalNav != null) portalNav.cancel();
            portalNav = new GotoProcess(player, navTarget, navTol);
            portalNav.allowElytra  = allowElytra;
            portalNav.allowTrident = allowTrident;
            portalNav.forbiddenBreak = forbiddenBreak;
        }
        portalNav.tick();
        // A navigator that gave up on the portal ends the trip, as a failed final leg does.
        if (portalNav.isFailed()) { portalNav = null; phase = Phase.FAILED; return; }

        // 2) Reached portal block → stand
        if (isInPortalBlock(world, currentDim)) {
            portalNav.cancel();
            portalNav = null;
            phase = Phase.STAND_IN_PORTAL;
            standTicks = 0;
        }
    }

    /** Scan ±32 blocks (±16 vertically) around hint for the lowest portal block nearest to the bot. */
    private BlockPos findActualPortalBlock(ServerLevel world, BlockPos hint, TargetDimension currentDim) {
        Block portalBlock;
        boolean currentIsEnd = currentDim == TargetDimension.END;
        // Leaving the End, or going Overworld to End, uses end portal blocks; every other leg
        // looks for nether portal blocks.
        boolean isEndBoundary = currentIsEnd
                || (targetDim == TargetDimension.END && currentDim == TargetDimension.OVERWORLD);
        if (isEndBoundary) portalBlock = Blocks.END_PORTAL;
        else portalBlock = Blocks.NETHER_PORTAL;

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos bot = player.blockPosition();

        for (int dx = -32; dx <= 32; dx++)
            for (int dy = -16; dy <= 16; dy++)
                for (int dz = -32; dz <= 32; dz++) {
                    BlockPos p = hint.offset(dx, dy, dz);
                    // Requiring a non-portal block below keeps only the bottom row of a portal, so
                    // the bot aims for a block it can stand in.
                    if (world.getBlockState(p).getBlock() == portalBlock
                            && world.getBlockState(p.below()).getBlock() != portalBlock) {
                        double d = bot.distSqr(p);
                        if (d < bestDist) { bestDist = d; best = p; }
                    }
                }
        return best;
    }

    private void tickStandInPortal(ServerLevel world) {
        // Stand still in portal for 80 ticks (4 s). Stop all actions.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f);
        ap.setSprinting(false);
        player.setSprinting(false);
        ap.setSneaking(false);
        standTicks++;
        if (standTicks >= PORTAL_STAND_TICKS) {
            phase = Phase.WAIT_TRANSIT;
            waitTicks = 0;
        }
    }

    private void tickWaitTransit(ServerLevel world, TargetDimension currentDim) {
        waitTicks++;
        // Just wait for dim change
        if (currentDim == targetDim) {
            phase = Phase.EXIT_PORTAL;
            return;
        }
        if (waitTicks > TRANSIT_WAIT_TICKS) {
            // Transit didn't happen — go back to find portal
            phase = Phase.FIND_PORTAL;
            portalNav = null;
            portalTarget = null;
        }
    }

    private void tickExitPortal(ServerLevel world) {
        // Arrived at target dimension: navigate directly to the goal.
        startFinalNav(world);
    }

    private void startFinalNav(ServerLevel world) {
        finalNav = new GotoProcess(player, goal, tolerance);
        // Elytra is always off for the final leg when it starts, whatever allowElytra holds;
        // setAllowElytra can turn it on later.
        finalNav.allowElytra       = false;
        finalNav.allowTrident      = allowTrident;
        finalNav.forbiddenBreak    = forbiddenBreak;
        finalNav.announceArrival   = announceArrival;
        phase = Phase.FINAL_GOTO;
    }

    private void tickFinalNav() {
        // A FINAL_GOTO phase without a navigator cannot progress, so it is treated as failure
        // rather than looping forever.
        if (finalNav == null) { phase = Phase.FAILED; return; }
        finalNav.tick();
        if (finalNav.isDone()) phase = Phase.DONE;
        // Checked after isDone, so a navigator reporting both ends as FAILED.
        if (finalNav.isFailed()) phase = Phase.FAILED;
    }

    /** Returns the portal block to navigate toward for the next transit leg. */
    private BlockPos getPortalForTransit(ServerLevel world, TargetDimension currentDim) {
        BlockPos playerPos = player.blockPosition();

        if (currentDim == TargetDimension.OVERWORLD) {
            if (targetDim == TargetDimension.NETHER) {
                // Use nearest cached nether portal
                BlockPos nearBot = PortalRegistry.nearestNetherPortal(playerPos);
                if (nearBot != null) return nearBot;
                // Fallback: overworld position matching the nether goal
                return PortalRegistry.netherToOverworld(goal);
            }
            if (targetDim == TargetDimension.END) {
                return PortalRegistry.nearestEndPortal(playerPos);
            }
        }
        if (currentDim == TargetDimension.NETHER) {
            return PortalRegistry.nearestNetherPortal(playerPos);
        }
        if (currentDim == TargetDimension.END) {
            // Exit portal near the End origin
            BlockPos endOrigin = new BlockPos(0, 64, 0);
            BlockPos reg = PortalRegistry.nearestEndPortal(endOrigin);
            return reg != null ? reg : endOrigin;
        }
        return null;
    }

    /** True if the bot's feet are currently inside the kind of portal block this leg needs. */
    private boolean isInPortalBlock(ServerLevel world, TargetDimension currentDim) {
        BlockPos pos = player.blockPosition();
        Block b = world.getBlockState(pos).getBlock();
        // Same choice as findActualPortalBlock: end portals at the End boundary, nether portals otherwise.
        boolean isEndBoundary = currentDim == TargetDimension.END
                || (targetDim == TargetDimension.END && currentDim == TargetDimension.OVERWORLD);
        return b == (isEndBoundary ? Blocks.END_PORTAL : Blocks.NETHER_PORTAL);
    }

    private static BlockPos closer(BlockPos from, BlockPos a, BlockPos b) {
        if (a == null) return b;
        if (b == null) return a;
        return from.distSqr(a) <= from.distSqr(b) ? a : b;
    }

    private static TargetDimension getDim(ResourceKey<Level> key) {
        if (key == Level.NETHER) return TargetDimension.NETHER;
        if (key == Level.END)    return TargetDimension.END;
        return TargetDimension.OVERWORLD;
    }

    public void cancel() {
        if (portalNav != null) portalNav.cancel();
        if (exitNav   != null) exitNav.cancel();
        if (finalNav  != null) finalNav.cancel();
        phase = Phase.FAILED;
    }

    /** Propagate updated player ref to the inner processes. */
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (portalNav != null) portalNav.updatePlayer(p);
        if (finalNav  != null) finalNav.updatePlayer(p);
    }

    private boolean lastAllowElytra = false;
    public void setAllowElytra(boolean v) {
        allowElytra = v;
        if (finalNav != null) {
            finalNav.allowElytra = v;
            // onElytraEnabled fires only on a false-to-true change, so repeated enabling does not
            // restart elytra handling.
            if (v && !lastAllowElytra) finalNav.onElytraEnabled();
        }
        if (portalNav != null) portalNav.allowElytra = v;
        lastAllowElytra = v;
    }

    public boolean isDone()   { return phase == Phase.DONE; }
    public boolean isFailed() { return phase == Phase.FAILED; }

    // Expose inner state for status display
    public boolean isPillaring() { return finalNav != null && finalNav.isPillaring(); }

    public boolean isBridging() { return finalNav != null && finalNav.isBridging(); }

    public boolean isElytraFlying() {
        return (portalNav != null && portalNav.isElytraFlying()) ||
               (finalNav  != null && finalNav.isElytraFlying());
    }
    public BlockPos getGoal() { return goal; }
}
