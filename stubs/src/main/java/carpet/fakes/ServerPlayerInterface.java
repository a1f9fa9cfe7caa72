// Stand-in for Carpet's carpet.fakes.ServerPlayerInterface (plain, written for this project).
package carpet.fakes;

import carpet.helpers.EntityPlayerActionPack;

public interface ServerPlayerInterface {
    EntityPlayerActionPack getActionPack();
}
