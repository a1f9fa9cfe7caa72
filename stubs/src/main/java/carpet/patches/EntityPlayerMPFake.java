// Stand-in for Carpet's carpet.patches.EntityPlayerMPFake (plain, written for this project).
package carpet.patches;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A server-side player without a client. */
public class EntityPlayerMPFake extends ServerPlayer {
    public EntityPlayerMPFake(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile);
    }

    /** The fake player joins on the next server tick (offline-mode UUID from the name). */
    public static boolean createFake(String username, MinecraftServer server, Vec3 pos, double yaw, double pitch,
                                     ResourceKey<Level> dimension, GameType gameMode, boolean flying) {
        ServerLevel level = server.getLevel(dimension);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        server.execute(() -> {
            EntityPlayerMPFake p = new EntityPlayerMPFake(server, level, new GameProfile(id, username));
            p.setPos(pos.x, pos.y, pos.z);
            p.setYRot((float) yaw);
            p.setXRot((float) pitch);
            p.gameMode.changeGameModeForPlayer(gameMode);
            p.getAbilities().flying = flying;
            server.getPlayerList().add(p);
        });
        return true;
    }

    /** Killing a fake player logs it out. */
    @Override public void kill(ServerLevel level) { server.getPlayerList().remove(this); }
}
