package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotSettings;
import mobius.bcb.BotUtils;
import mobius.bcb.workflow.Workflow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Plays a recorded workflow back frame by frame, firing each action on the frame it was recorded at.
 *  Phases: walk to frame 0, then replay. If the bot drifts far off the recorded path mid-replay it
 *  walks back to the current point and resumes from there. Optional endless loop. */
public class WorkflowProcess {
	private enum Phase { GOTO_START, REPLAY, RETURN }

	private EntityPlayerMPFake player;
	private final Workflow wf;
	private final BotSettings settings;

	private Phase phase = Phase.GOTO_START;
	private GotoProcess gotoProc = null;
	private int idx = 0;    // current replay frame
	private int actIdx = 0; // next action to consider
	private BlockPos pendingBreak = null;
	private int breakTicks = 0;
	private int breakDur = 0;
	private boolean done = false;

	public WorkflowProcess(EntityPlayerMPFake player, Workflow wf, BotSettings settings) {
		this.player = player;
		this.wf = wf;
		this.settings = settings;
	}

	public boolean isDone() { return done; }

	public void updatePlayer(EntityPlayerMPFake p) {
		this.player = p;
		if (gotoProc != null) gotoProc.updatePlayer(p);
	}

	public void cancel() {
		if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
		stopPose();
	}

	/** Drop every held input so the body stands still where it is — used on cancel and on any
	 *  early stop (out of materials, done). */
	private void stopPose() {
		EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
		ap.setForward(0f);
		ap.setStrafing(0f);
		ap.setSneaking(false);
		player.setShiftKeyDown(false);
		ap.setSprinting(false);
		player.setSprinting(false);
	}

	/** Replay-frame world position. */
	private Vec3 framePos(int i) {
		Workflow.Frame f = wf.frames.get(i);
		return new Vec3(f.x(), f.y(), f.z());
	}

	public void tick() {
		// An empty recording finishes immediately.
		if (done || wf.frames.isEmpty()) { done = true; return; }
		ServerLevel world = player.level();

		// Walk to a pose: the first frame, or the current frame after a drift.
		if (phase == Phase.GOTO_START || phase == Phase.RETURN) {
			Vec3 target = framePos(phase == Phase.GOTO_START ? 0 : idx);
			// Within 1.5 blocks counts as arrived; if the walk ends farther than 2.5 away the
			// workflow stops, and between those it resumes replay anyway.
			boolean atPose = player.position().distanceTo(target) <= 1.5;
			if (atPose) {
				if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
				phase = Phase.REPLAY;
			} else {
				if (gotoProc == null) gotoProc = new GotoProcess(player, BlockPos.containing(target), 1);
				gotoProc.tick();
				if (gotoProc.isDone()) {
					gotoProc = null;
					if (player.position().distanceTo(target) > 2.5) {
						BotUtils.broadcast(player, "§c[Möbius Automata] §7Can't reach the workflow "
								+ (phase == Phase.GOTO_START ? "start" : "resume") + " position. Stopping.");
						done = true; stopPose();
					} else phase = Phase.REPLAY;
				}
				// No replay on a walking tick; replay starts on the next tick after arrival.
				return;
			}
		}

		// Replay the recorded frames, re-firing each action on its recorded frame.
		// Finish a block break if one's underway.
		if (pendingBreak != null) {
			// The block may have vanished on its own meanwhile, so an air block just clears the
			// pending break without sending a stop.
			if (world.getBlockState(pendingBreak).isAir()) {
				pendingBreak = null;
			} else if (++breakTicks >= breakDur) {
				player.gameMode.handleBlockBreakAction(pendingBreak, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, 384, breakTicks);
				pendingBreak = null;
			} else {
				return; // still mid-break this tick
			}
		}

		// If something shoved us well off the recorded path, go walk back and reconverge first.
		Vec3 expected = framePos(Math.min(idx, wf.frames.size() - 1));
		// The same 2.5 blocks the walk back accepts, so a walk that ends there resumes instead of walking again.
		if (player.position().distanceTo(expected) > 2.5) { phase = Phase.RETURN; stopPose(); return; }

		// Fire any actions scheduled for the current frame.
		while (actIdx < wf.actions.size() && wf.actions.get(actIdx).tick() <= idx) {
			Workflow.Action a = wf.actions.get(actIdx++);
			if (!execute(world, a)) { done = true; stopPose(); return; } // out of materials — give up
			// Returning here leaves actIdx past the break action and idx unchanged, so the frame
			// is not advanced and the remaining actions for this frame fire after the break
			// completes.
			if (pendingBreak != null) return; // a multi-tick break started; resume next tick
		}

		Workflow.Frame f = wf.frames.get(idx);
		// The frame pose is forced by teleport each tick rather than walked, so replay follows the
		// recording exactly.
		player.connection.teleport(f.x(), f.y(), f.z(), f.yaw(), f.pitch());
		((ServerPlayerInterface) player).getActionPack().look(f.yaw(), f.pitch());
		player.setShiftKeyDown(f.sneak());
		player.setSprinting(f.sprint());

		if (++idx >= wf.frames.size()) {
			if (settings.workflowLoop) {
				// Resetting actIdx re-arms every action for the next cycle; GOTO_START walks to
				// frame 0 before replay resumes.
				idx = 0; actIdx = 0; phase = Phase.GOTO_START; // walk back to the start before the next cycle
				BotUtils.broadcast(player, "§6§lWORKFLOW §7cycle done — looping back to start.");
			} else {
				BotUtils.broadcast(player, "§6§lWORKFLOW §7'" + wf.name + "' finished.");
				done = true; stopPose();
			}
		}
	}

	/** Fire one recorded action. Returns false to abort the workflow (the needed item couldn't be
	 *  selected — the bot is out of it). */
	private boolean execute(ServerLevel world, Workflow.Action a) {
		BlockPos pos = new BlockPos(a.bx(), a.by(), a.bz());
		switch (a.kind()) {
			case 0 -> { // break block
				BlockState st = world.getBlockState(pos);
				if (st.isAir()) break;
				BotUtils.selectBestMiningTool(player, st);
				float hardness = st.getDestroySpeed(world, pos);
				float speed = BotUtils.bestMiningSpeed(player, st);
				player.gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 384, 0);
				// Break time in ticks is hardness over tool speed times 20; e.g. hardness 1.5 with
				// speed 1 gives ceil(30) = 30 ticks. Zero or negative hardness (instant or
				// unbreakable) gives 0, so it is stopped at once.
				int dur = hardness <= 0 ? 0 : Math.max(0, (int) Math.ceil(hardness / speed * 20));
				// One tick or less finishes the break immediately; longer breaks are parked in
				// pendingBreak and finished by tick() once breakTicks reaches breakDur.
				if (dur <= 1) player.gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, 384, 1);
				else { pendingBreak = pos; breakTicks = 0; breakDur = dur; }
			}
			case 1, 2 -> { // place block / use item
				// Don't re-place a block that's already there.
				if (a.kind() == 1 && placementAlreadyDone(world, a)) break;
				if (!selectItem(a.item())) {
					BotUtils.broadcast(player, "§c[Möbius Automata] §7Out of §f" + a.item() + "§7 — workflow stopped.");
					return false;
				}
				if (a.kind() == 1) {
					// Face index is clamped to the last direction so an out-of-range value cannot
					// overflow the array; negatives are not clamped.
					Direction face = Direction.values()[Math.min(a.face(), Direction.values().length - 1)];
					// The hit point sits on the centre of the clicked face, half a block from the
					// block centre along the face normal.
					Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
					player.gameMode.useItemOn(player, world, player.getInventory().getItem(player.getInventory().getSelectedSlot()),
							InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
				} else {
					player.gameMode.useItem(player, world, player.getInventory().getItem(player.getInventory().getSelectedSlot()), InteractionHand.MAIN_HAND);
				}
			}
			case 3 -> { // transfer container ↔ inventory
				// Apply withdrawals (container → bot) before deposits (bot → container) within the same action.
				Container hopper = HopperBlockEntity.getContainerAt(world, pos);
				if (hopper != null) {
					for (Workflow.Transfer t : a.transfers())
						if (t.count() < 0) withdraw(hopper, BuiltInRegistries.ITEM.getValue(Identifier.parse(t.item())), -t.count());
					for (Workflow.Transfer t : a.transfers())
						if (t.count() > 0) deposit(hopper, BuiltInRegistries.ITEM.getValue(Identifier.parse(t.item())), t.count());
					hopper.setChanged();
				}
			}
		}
		return true;
	}

	/** Is the block a place-action would put already at that spot, or next to it on the clicked face? */
	private boolean placementAlreadyDone(ServerLevel world, Workflow.Action a) {
		Item usedItem = BuiltInRegistries.ITEM.getValue(Identifier.parse(a.item()));
		// Only block items can be checked against the world; any other item always runs its
		// action.
		if (!(usedItem instanceof BlockItem blockItem)) return false; // not a block (bonemeal/etc) — always run
		Block block = blockItem.getBlock();
		BlockPos pos = new BlockPos(a.bx(), a.by(), a.bz());
		Direction face = Direction.values()[Math.min(a.face(), Direction.values().length - 1)];
		return world.getBlockState(pos).is(block) || world.getBlockState(pos.relative(face)).is(block);
	}

	/** Pull up to {@code want} of {@code item} out of {@code hopper} into the bot's inventory. */
	private void withdraw(Container hopper, Item item, int want) {
		int left = want;
		for (int i = 0; i < hopper.getContainerSize() && left > 0; i++) {
			ItemStack s = hopper.getItem(i);
			if (s.getItem() == item) {
				int t = Math.min(left, s.getCount());
				ItemStack moved = s.copy();
				moved.setCount(t);
				// Inventory.add shrinks the passed stack by what fit, so whatever remains is
				// dropped at the bot.
				player.getInventory().add(moved); // a full inventory spills the remainder as items
				if (!moved.isEmpty()) player.drop(moved, false);
				s.shrink(t);
				hopper.setItem(i, s.isEmpty() ? ItemStack.EMPTY : s);
				left -= t;
			}
		}
	}

	/** Put up to {@code want} of {@code item} from the bot's inventory into {@code hopper}. */
	private void deposit(Container hopper, Item item, int want) {
		Inventory inv = player.getInventory();
		int left = want;
		for (int i = 0; i < inv.getNonEquipmentItems().size() && left > 0; i++) {
			ItemStack s = inv.getItem(i);
			if (s.getItem() == item) {
				int t = Math.min(left, s.getCount());
				ItemStack moved = s.copy();
				moved.setCount(t);
				int before = moved.getCount();
				insertInto(hopper, moved);
				// The count actually moved into the hopper is removed from the bot's stack.
				int inserted = before - moved.getCount();
				s.shrink(inserted);
				inv.setItem(i, s.isEmpty() ? ItemStack.EMPTY : s);
				left -= inserted;
				// A remainder means the container took no more, so further slots would not fit
				// either.
				if (moved.getCount() > 0) return; // hopper full
			}
		}
	}

	/** Drop {@code stack} into a Container, merging into matching stacks first then empty slots. */
	private void insertInto(Container hopper, ItemStack stack) {
		int max = stack.getMaxStackSize();
		for (int i = 0; i < hopper.getContainerSize() && !stack.isEmpty(); i++) {
			ItemStack s = hopper.getItem(i);
			if (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < max) {
				int t = Math.min(stack.getCount(), max - s.getCount());
				s.grow(t);
				stack.shrink(t);
				hopper.setItem(i, s);
			}
		}
		// Empty slots are filled only after merging, so existing partial stacks are topped up
		// first; the whole remainder goes into the first empty slot.
		for (int i = 0; i < hopper.getContainerSize() && !stack.isEmpty(); i++) {
			if (hopper.getItem(i).isEmpty()) { hopper.setItem(i, stack.copy()); stack.setCount(0); }
		}
	}

	/** Put {@code itemId} in the selected hotbar slot. A hotbar hit is instant; otherwise the item
	 *  is swapped in from the inventory WITHOUT overwriting the tool the bot is holding. */
	private boolean selectItem(String itemId) {
		// Null, empty or air ids mean no item is needed and never abort the workflow.
		if (itemId == null || itemId.isEmpty() || itemId.equals("minecraft:air")) return true; // empty-handed
		Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
		Inventory inv = player.getInventory();
		int sel = inv.getSelectedSlot();
		if (inv.getItem(sel).getItem() == item) return true;
		// Hotbar slots 0 to 8 are checked first so a hit costs only a slot change.
		for (int i = 0; i < 9; i++) if (inv.getItem(i).getItem() == item) { inv.setSelectedSlot(i); return true; }
		for (int i = 9; i < inv.getNonEquipmentItems().size(); i++) {
			if (inv.getItem(i).getItem() == item) {
				// The item is swapped with the selected slot, so the previously held stack moves
				// to the source slot instead of being lost.
				ItemStack tmp = inv.getItem(sel).copy();
				inv.setItem(sel, inv.getItem(i).copy());
				inv.setItem(i, tmp);
				return true; // selected slot now holds the item we want
			}
		}
		// Returning false makes the caller stop the whole workflow.
		return false; // out of it
	}
}
