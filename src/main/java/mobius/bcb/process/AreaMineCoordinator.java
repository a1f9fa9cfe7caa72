package mobius.bcb.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Coordinator for multi-bot {@code mine_area} jobs.
 * Keeps track of which bots are excavating which cuboid region so that
 * bots sharing a region can decide (via {@link #isResponsible}) whether a
 * candidate block belongs to them.
 *
 * <p>A bot joins an existing job when its requested region overlaps that
 * job's horizontal bounds, extended by {@link #JOIN_MARGIN} blocks; otherwise
 * a new job is created. Each block is assigned to the registered bot whose
 * latest position is closest to it (ties broken by bot name), so no two bots
 * are assigned the same coordinate.
 *
 * <p>Jobs are held in one static list. Bots that have not updated within
 * {@link #STALE_MILLIS} are released, and jobs are removed once empty.
 */
public final class AreaMineCoordinator {

    /**
     * Horizontal proximity margin, in blocks, within which an incoming bot is
     * considered to be joining an existing job rather than starting a new
     * one.
     */
    private static final int JOIN_MARGIN = 8;

    /**
     * Milliseconds after which a bot's last update is considered stale and
     * its claim on the shared job is released.
     */
    private static final long STALE_MILLIS = 5_000L;

    private AreaMineCoordinator() {
    }

    /** Cuboid region owned by a single mine_area job. */
    public static final class Job {
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;
        private final Map<String, BlockPos> positions = new HashMap<>();
        private final Map<String, Long> lastSeen = new HashMap<>();

        private Job(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }

        public int minX() { return minX; }
        public int maxX() { return maxX; }
        public int minY() { return minY; }
        public int maxY() { return maxY; }
        public int minZ() { return minZ; }
        public int maxZ() { return maxZ; }

        private boolean intersects(int aMinX, int aMinZ, int aMaxX, int aMaxZ) {
            // Only X and Z are compared; Y ranges never prevent a join. For example, a job
            // spanning X 0..10 accepts a request at X 15..20, because 15 <= 10 + 8.
            return aMinX <= maxX + JOIN_MARGIN && aMaxX >= minX - JOIN_MARGIN
                && aMinZ <= maxZ + JOIN_MARGIN && aMaxZ >= minZ - JOIN_MARGIN;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    /**
     * Register {@code bot} as working on the region spanned by {@code c1} and
     * {@code c2}. If a job overlapping this region already exists, the bot is
     * added to it; otherwise a new job is created with the supplied bounds.
     *
     * @return the live {@link Job} that now owns this region.
     */
    public static Job joinOrCreate(String bot, BlockPos c1, BlockPos c2) {
        // The corners may arrive in any order, so each axis is normalised to min <= max. The
        // bounds are inclusive.
        int minX = Math.min(c1.getX(), c2.getX());
        int maxX = Math.max(c1.getX(), c2.getX());
        int minY = Math.min(c1.getY(), c2.getY());
        int maxY = Math.max(c1.getY(), c2.getY());
        int minZ = Math.min(c1.getZ(), c2.getZ());
        int maxZ = Math.max(c1.getZ(), c2.getZ());
        for (Job j : jobs) {
            releaseStale(j);
        }
        // This runs after the stale sweep, so jobs emptied only by timeouts are gone before a new
        // region is matched against them.
        jobs.removeIf(job -> job.positions.isEmpty());
        for (Job j : jobs) {
            if (j.intersects(minX, minZ, maxX, maxZ)) {
                // The joining bot's position starts as corner c1 until its first update. The job
                // keeps its original bounds and is not widened to the new request.
                j.positions.put(bot, c1);
                j.lastSeen.put(bot, System.currentTimeMillis());
                return j;
            }
        }
        Job j = new Job(minX, minY, minZ, maxX, maxY, maxZ);
        j.positions.put(bot, c1);
        j.lastSeen.put(bot, System.currentTimeMillis());
        jobs.add(j);
        return j;
    }

    /** Refresh the caller's last-seen position within a live job record. */
    public static void update(Job job, String bot, BlockPos pos) {
        job.positions.put(bot, pos);
        job.lastSeen.put(bot, System.currentTimeMillis());
        // Refreshing before pruning keeps the caller from being dropped as stale by its own
        // update.
        releaseStale(job);
    }

    /**
     * @return {@code true} if {@code bot} is the nearest registered bot to
     *         {@code p} in this job, using the bot name as a deterministic
     *         tiebreaker on equal distances.
     */
    public static boolean isResponsible(Job job, String bot, BlockPos p) {
        String best = null;
        double bestD = Double.MAX_VALUE;
        for (Map.Entry<String, BlockPos> e : job.positions.entrySet()) {
            double d = e.getValue().distSqr(p);
            // On equal squared distances the lexicographically smaller name wins. Every bot
            // therefore picks the same owner regardless of HashMap iteration order.
            if (d < bestD || (d == bestD && (best == null || e.getKey().compareTo(best) < 0))) {
                bestD = d;
                best = e.getKey();
            }
        }
        // With no registered bots, best stays null and this returns false for every caller.
        return bot.equals(best);
    }

    /** Remove {@code bot} from the job; drop the job entirely once empty. */
    public static void leave(Job job, String bot) {
        job.positions.remove(bot);
        job.lastSeen.remove(bot);
        if (job.positions.isEmpty()) {
            // Job has no equals override, so this removes by identity. The job is dropped once no
            // bot remains.
            jobs.remove(job);
        }
    }

    /** Drop any bot that hasn't refreshed its position within {@link #STALE_MILLIS}. */
    private static void releaseStale(Job job) {
        long now = System.currentTimeMillis();
        // Positions are pruned first, while lastSeen still holds every timestamp, so each bot's
        // staleness is judged against its own entry. A bot with no timestamp is treated as stale.
        job.positions.keySet().removeIf(bot -> {
            Long t = job.lastSeen.get(bot);
            return t == null || now - t > STALE_MILLIS;
        });
        // The same test then drops the timestamps of stale bots, so both maps keep the same set of
        // bot names.
        job.lastSeen.keySet().removeIf(bot -> {
            Long t = job.lastSeen.get(bot);
            return t == null || now - t > STALE_MILLIS;
        });
    }
}
