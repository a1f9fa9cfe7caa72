// Stand-in for Minecraft's net.minecraft.world.level.Level (plain, written for this project).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/** Chunks are made on first use and kept; block entities and entities live in plain maps and lists. */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY, height;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    /**
     * Empty here, unlike Minecraft's, which holds the game's registries.
     */
    private final RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private final DamageSources damageSources = new DamageSources();
    /** Fills each new chunk; the host may replace it. */
    public Consumer<LevelChunk> generator;
    protected long gameTime;

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")),
                Identifier.withDefaultNamespace(path));
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        boolean overworld = dimension.equals(OVERWORLD);
        this.minY = overworld ? -64 : 0;
        this.height = overworld ? 384 : 256;
        this.generator = defaultGenerator();
    }

    /** Overworld superflat, nether floor and roof, end-stone island around the origin. */
    private Consumer<LevelChunk> defaultGenerator() {
        if (dimension.equals(NETHER)) return c -> {
            c.fillLayer(0, block("bedrock"));
            for (int y = 1; y <= 3; y++) c.fillLayer(y, block("netherrack"));
            c.fillLayer(127, block("bedrock"));
        };
        if (dimension.equals(END)) return c -> {
            if (c.getPos().x * c.getPos().x + c.getPos().z * c.getPos().z > 36) return;
            for (int y = 40; y <= 56; y++) c.fillLayer(y, block("end_stone"));
        };
        return c -> {
            c.fillLayer(-64, block("bedrock"));
            c.fillLayer(-63, block("dirt"));
            c.fillLayer(-62, block("dirt"));
            c.fillLayer(-61, block("grass_block"));
        };
    }

    private static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }
    public long getGameTime() { return gameTime; }
    public DamageSources damageSources() { return damageSources; }
    public RegistryAccess registryAccess() { return registryAccess; }

    // ── chunks and blocks ──
    /** The chunk, made (generated, then announced through onChunkMade) if it does not exist yet. */
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk c = chunks.get(ChunkPos.asLong(cx, cz));
        if (c == null) {
            c = new LevelChunk(this, new ChunkPos(cx, cz));
            if (generator != null) generator.accept(c);
            chunks.put(ChunkPos.asLong(cx, cz), c);
            onChunkMade(c);
        }
        return c;
    }

    /** The chunk only if it was already made, else null. */
    public LevelChunk getChunkIfMade(int cx, int cz) { return chunks.get(ChunkPos.asLong(cx, cz)); }

    protected void onChunkMade(LevelChunk chunk) {}

    private boolean outside(int y) { return y < minY || y >= minY + height; }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Plain air, where Minecraft gives void air for positions outside the build height.
        if (outside(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** Sets the state; a changed block drops its block entity and gets the new block's one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: unlike Minecraft, nothing updates neighbours, sends the change to
        // clients or runs block placement and removal callbacks.
        if (outside(pos.getY())) return false;
        BlockState old = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) return false;
        long k = pos.asLong();
        BlockEntity be = blockEntities.get(k);
        if (be != null && old.getBlock() == state.getBlock()) be.setBlockState(state);
        else {
            blockEntities.remove(k);
            be = state.getBlock().newBlockEntity(pos, state);
            if (be != null) { be.setLevel(this); blockEntities.put(k, be); }
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Sets air; with drop, the block's item (for the breaker's main-hand tool) lies there as an item entity. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState st = getBlockState(pos);
        if (st.isAir()) return false;
        // Drops a single stack from the block's getDrop; Minecraft instead rolls the loot table,
        // may drop experience and plays the break sound and particles.
        if (drop && !clientSide) {
            ItemStack s = st.getBlock().getDrop(st, breaker instanceof LivingEntity le ? le.getMainHandItem() : ItemStack.EMPTY);
            if (!s.isEmpty()) {
                ThreadLocalRandom r = ThreadLocalRandom.current();
                ItemEntity item = new ItemEntity(this, pos.getX() + 0.5 + r.nextDouble(-0.25, 0.25), pos.getY() + 0.25,
                        pos.getZ() + 0.5 + r.nextDouble(-0.25, 0.25), s);
                item.setDeltaMovement(r.nextDouble(-0.05, 0.05), 0.1, r.nextDouble(-0.05, 0.05));
                addFreshEntity(item);
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** One above the highest non-air block of the column (every heightmap type reads the same). */
    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).topY(x & 15, z & 15); }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /** True when no block with a collision shape (a full cube here) overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // The entity argument is ignored; Minecraft also counts solid entities such as boats and,
        // for an entity, the world border.
        int x1 = (int) Math.ceil(box.maxX) - 1, y1 = (int) Math.ceil(box.maxY) - 1, z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = (int) Math.floor(box.minX); x <= x1; x++)
            for (int y = Math.max(minY, (int) Math.floor(box.minY)); y <= Math.min(minY + height - 1, y1); y++)
                for (int z = (int) Math.floor(box.minZ); z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return false;
                }
        return true;
    }

    // ── entities ──
    public boolean addFreshEntity(Entity e) {
        // Always reports success and accepts entities on the client too; Minecraft's server
        // refuses one whose UUID is already present and returns false.
        if (!entities.contains(e)) entities.add(e);
        return true;
    }

    /** Takes the entity out of this level's list (logout, change of level); does not mark it removed. */
    public void removeEntity(Entity e) { entities.remove(e); }

    public List<Entity> getAllEntities() { return entities; }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities)
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T t = e.isRemoved() ? null : test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (cls.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
}
