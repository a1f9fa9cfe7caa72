/*
 * Holds one bot's options and saves them as an NBT file named after the bot, under the world's
 * data/bcb folder. The constructor loads any existing file over the field defaults. Each setter
 * assigns its value and then rewrites the whole file from every field. Assigning a public field
 * directly changes only memory until the next setter call saves. Load and save errors are
 * swallowed, so a missing or unreadable file leaves the defaults in place.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class BotSettings {

    /**
     * These strings are the on-disk key names, so renaming one makes stored values under the old
     * name unreadable. The storage keys say "mine" while the matching fields say "gather".
     */
    private static final String KEY_OWNER               = "owner";
    private static final String KEY_ALLOW_ELYTRA        = "allowElytra";
    private static final String KEY_ALLOW_SPEAR         = "allowSpear";
    private static final String KEY_ALLOW_MACE          = "allowMace";
    private static final String KEY_ALLOW_BOW           = "allowBow";
    private static final String KEY_ALLOW_TRIDENT       = "allowTrident";
    private static final String KEY_PICK_MINE_ITEMS     = "pickMineItems";
    private static final String KEY_MOB_DEFENSE         = "mobDefense";
    private static final String KEY_BREATHING           = "breathing";
    private static final String KEY_EATING              = "eating";
    private static final String KEY_WORKFLOW_LOOP       = "workflowLoop";
    private static final String KEY_MINE_STORAGE_POS    = "mineStoragePos";
    private static final String KEY_MINE_STORAGE_RAD    = "mineStorageRadius";

    private final String          botName;
    private final MinecraftServer server;

    /**
     * These defaults stay in effect when there is no file or a key is absent from it.
     */
    public UUID           ownerUuid          = null;
    public boolean        allowElytra        = false;
    public boolean        allowSpear         = false;
    public boolean        allowMace          = false;
    public boolean        allowBow           = false;
    public boolean        allowTrident       = false;
    public boolean        pickMineItems      = false;
    public boolean        mobDefense         = true;
    public boolean        breathing          = true;
    public boolean        eating             = true;
    public boolean        workflowLoop       = false;
    /**
     * A null position means no storage is set. The radius is only written to disk together with a
     * position.
     */
    public BlockPos       gatherStoragePos    = null;
    public int            gatherStorageRadius = 0;

    public BotSettings(String botName, MinecraftServer server) {
        this.botName = botName;
        this.server  = server;
        // load runs last in the constructor, because getPath needs botName and server to be
        // assigned first.
        load();
    }

    public void setAllowElytra(boolean v)          { allowElytra = v;         save(); }
    public void setAllowSpear(boolean v)            { allowSpear = v;          save(); }
    public void setAllowMace(boolean v)             { allowMace = v;           save(); }
    public void setAllowBow(boolean v)             { allowBow = v;            save(); }
    public void setAllowTrident(boolean v)         { allowTrident = v;        save(); }
    public void setPickMineItems(boolean v)         { pickMineItems = v;       save(); }
    public void setMobDefense(boolean v)            { mobDefense = v;          save(); }
    public void setBreathing(boolean v)             { breathing = v;           save(); }
    public void setEating(boolean v)                { eating = v;              save(); }
    public void setWorkflowLoop(boolean v)             { workflowLoop = v;        save(); }
    /**
     * Position and radius are set together. A null position makes save omit both, so after reload
     * the radius falls back to 0.
     */
    public void setGatherStorage(BlockPos pos, int r) { gatherStoragePos = pos; gatherStorageRadius = r; save(); }
    public void setOwner(UUID uuid)          { ownerUuid = uuid;        save(); }

    /**
     * The directory is created on every call, and a failure is ignored, in which case the later
     * read or write fails and is swallowed. The bot name is used directly as the file name:
     * "Alice" maps to data/bcb/Alice.nbt.
     */
    private Path getPath() {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve(botName + ".nbt");
    }

    private void load() {
        Path p = getPath();
        if (!Files.exists(p)) return;
        try {
            CompoundTag nbt = NbtIo.read(p);
            if (nbt == null) return;
            // Each getter returns an Optional, and a field is overwritten only when its key is
            // present, so files lacking newer keys keep the defaults. An owner string that is not
            // a UUID throws inside the try, which skips every key read after it.
            var ownerStr           = nbt.getString(KEY_OWNER);        if (ownerStr.isPresent())     ownerUuid          = UUID.fromString(ownerStr.get());
            var el                 = nbt.getBoolean(KEY_ALLOW_ELYTRA);        if (el.isPresent())           allowElytra        = el.get();
            var sp                 = nbt.getBoolean(KEY_ALLOW_SPEAR);         if (sp.isPresent())           allowSpear         = sp.get();
            var ma                 = nbt.getBoolean(KEY_ALLOW_MACE);          if (ma.isPresent())           allowMace          = ma.get();
            var bo                 = nbt.getBoolean(KEY_ALLOW_BOW);           if (bo.isPresent())           allowBow           = bo.get();
            var tr                 = nbt.getBoolean(KEY_ALLOW_TRIDENT);       if (tr.isPresent())           allowTrident       = tr.get();
            var pm                 = nbt.getBoolean(KEY_PICK_MINE_ITEMS);     if (pm.isPresent())           pickMineItems      = pm.get();
            var md                 = nbt.getBoolean(KEY_MOB_DEFENSE);         if (md.isPresent())           mobDefense         = md.get();
            var brt                = nbt.getBoolean(KEY_BREATHING);           if (brt.isPresent())          breathing          = brt.get();
            var ea                 = nbt.getBoolean(KEY_EATING);              if (ea.isPresent())           eating             = ea.get();
            var wflBool            = nbt.getBoolean(KEY_WORKFLOW_LOOP);          if (wflBool.isPresent())         workflowLoop       = wflBool.get();
            var msx                = nbt.getInt(KEY_MINE_STORAGE_POS + "X");  var msy = nbt.getInt(KEY_MINE_STORAGE_POS + "Y");  var msz = nbt.getInt(KEY_MINE_STORAGE_POS + "Z");  var msr  = nbt.getInt(KEY_MINE_STORAGE_RAD);
            // The position is restored only if all three coordinates are present. The radius is
            // restored on its own.
            if (msx.isPresent() && msy.isPresent() && msz.isPresent())
                gatherStoragePos = new BlockPos(msx.get(), msy.get(), msz.get());
            if (msr.isPresent()) gatherStorageRadius = msr.get();
        } catch (Exception ignored) {}
    }

    /**
     * The file is always rebuilt from scratch. The owner key is left out when ownerUuid is null,
     * and the storage keys are left out when gatherStoragePos is null.
     */
    private void save() {
        CompoundTag nbt = new CompoundTag();
        if (ownerUuid != null) nbt.putString(KEY_OWNER, ownerUuid.toString());
        nbt.putBoolean(KEY_ALLOW_ELYTRA,  allowElytra);
        nbt.putBoolean(KEY_ALLOW_SPEAR,   allowSpear);
        nbt.putBoolean(KEY_ALLOW_MACE,    allowMace);
        nbt.putBoolean(KEY_ALLOW_BOW,     allowBow);
        nbt.putBoolean(KEY_ALLOW_TRIDENT, allowTrident);
        nbt.putBoolean(KEY_PICK_MINE_ITEMS, pickMineItems);
        nbt.putBoolean(KEY_MOB_DEFENSE,         mobDefense);
        nbt.putBoolean(KEY_BREATHING,           breathing);
        nbt.putBoolean(KEY_EATING,              eating);
        nbt.putBoolean(KEY_WORKFLOW_LOOP,         workflowLoop);
        if (gatherStoragePos != null) {
            nbt.putInt(KEY_MINE_STORAGE_POS + "X", gatherStoragePos.getX());
            nbt.putInt(KEY_MINE_STORAGE_POS + "Y", gatherStoragePos.getY());
            nbt.putInt(KEY_MINE_STORAGE_POS + "Z", gatherStoragePos.getZ());
            nbt.putInt(KEY_MINE_STORAGE_RAD, gatherStorageRadius);
        }
        // If the write fails, the in-memory values still hold the new setting, but the file keeps
        // its previous contents.
        try { NbtIo.write(nbt, getPath()); } catch (IOException ignored) {}
    }

}
