/*
 * Holds one schematic build's data as public mutable fields. The phase starts at SELECTING, and
 * the other fields stay null or zero until other code assigns them.
 */
package mobius.bcb;

import net.minecraft.core.BlockPos;

/** Mutable state for an in-progress schematic build. */
public class BuildState {
    public enum Phase { SELECTING, AWAITING_ORIGIN, READY, BUILDING }
    public Phase             phase         = Phase.SELECTING;
    public String            schematicFile = null;
    public LitematicReader.Schematic schematic = null;
    public BlockPos          origin        = null;
    public BlockPos          storagePos    = null;
    public int               storageRadius = 0;
}
