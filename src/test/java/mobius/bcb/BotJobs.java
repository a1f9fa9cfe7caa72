package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.function.BooleanSupplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import stubs.host.Host;

/** Small helpers the job tests share: spawn a bot through the command, tick until a message arrives, count items. */
final class BotJobs {
    private BotJobs() {}

    static ServerPlayer spawn(Host h, String name) {
        h.chat("/bot " + name + " spawn");
        until(h, "Bot '" + name + "' ready", 20);
        assertNotNull(BotRegistry.get(name), h.told().toString());
        return BotRegistry.get(name).getPlayer();
    }

    /** Ticks (letting the mod's scan threads run) until Player was told text, at most maxTicks. */
    static boolean until(Host h, String text, int maxTicks) {
        for (int i = 0; i <= maxTicks; i++) {
            if (h.told().stream().anyMatch(s -> s.contains(text))) return true;
            h.tick(1);
            Thread.yield();
        }
        return false;
    }

    /** Ticks until done holds, at most max ticks. */
    static boolean until(Host h, int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) h.tick(1);
        return done.getAsBoolean();
    }

    static int count(Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }
}
