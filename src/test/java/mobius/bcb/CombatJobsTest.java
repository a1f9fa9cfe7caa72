/*
 * Runs the hunt, bodyguard and mob-defence jobs against live mobs and other bots through /bot
 * commands, then checks health, positions, inventories and worn equipment after ticking with the
 * until helpers. start spawns the named bots and ticks so they can be looked up by name through
 * bot, while zombies and told serve as polling conditions. Several tests put items in particular
 * inventory slots, so that the slot a job moves an item into is already taken. The counts
 * afterwards show that nothing was duplicated or lost. Player is often teleported away so the mobs
 * go for the bots instead.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.count;
import static mobius.bcb.BotJobs.until;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J17 hunt, J18 bodyguard, J28 mob defence: through the /bot commands, against the stand-in's mobs.
class CombatJobsTest {
    @TempDir Path dir;

    /**
     * Keeps only living zombies, so a killed zombie drops out of the list and an empty list means
     * all are dead.
     */
    private static List<Zombie> zombies(Host h) {
        return h.overworld().getAllEntities().stream().filter(e -> e instanceof Zombie && e.isAlive()).map(e -> (Zombie) e).toList();
    }

    /**
     * Matches against every message told so far, not only the new ones, so an earlier message also
     * satisfies a later check.
     */
    private static boolean told(Host h, String part) { return h.told().stream().anyMatch(s -> s.contains(part)); }

    private static Host start(Path dir, String... bots) {
        Host h = Host.start(dir);
        for (String n : bots) h.chat("/bot " + n + " spawn");
        // Two ticks let each spawn finish before the tests look the bots up by name.
        h.tick(2);
        return h;
    }

    private static ServerPlayer bot(Host h, String name) { return h.server().getPlayerList().getPlayerByName(name); }

    @Test
    void hunt() {
        Host h = start(dir, "alice", "bob");
        ServerPlayer alice = bot(h, "alice"), bob = bot(h, "bob");
        h.chat("/give alice minecraft:iron_sword");
        h.chat("/tp bob 6 -60 0");
        h.chat("/tp 0 -60 40"); // Player out of the zombies' sight

        // hunt <entity_type>: both zombies die, then nothing is left to find
        h.chat("/summon minecraft:zombie 10 -60 0");
        h.chat("/summon minecraft:zombie 10 -60 3");
        h.chat("/bot alice hunt zombie");
        // 1200 ticks covers walking to and killing both zombies; a further round of the hunt must
        // then report that no target is left.
        assertTrue(until(h, 1200, () -> zombies(h).isEmpty()), () -> "zombies left: " + zombies(h));
        assertTrue(until(h, 120, () -> told(h, "Target 'zombie' not found")), h.told()::toString);
        h.chat("/bot alice hunt minecraft:zombie");
        // No hunting message may appear for a namespaced id, because the command's word argument
        // does not accept it.
        assertFalse(told(h, "hunting 'minecraft:zombie'"), "a namespaced id is not a word argument");

        // hunt player <name>
        h.chat("/bot alice hunt player bob");
        assertTrue(until(h, 600, () -> told(h, "Player 'bob' killed")), h.told()::toString);
        assertFalse(bob.isAlive());

        // allowbow: a zombie 20 blocks off, walking away toward Player, is shot
        h.chat("/tp alice 0 -60 0");
        h.chat("/tp 32 -60 0");
        h.chat("/give alice minecraft:bow");
        h.chat("/give alice minecraft:arrow 16");
        h.chat("/bot alice allowbow true");
        h.chat("/summon minecraft:zombie 20 -60 0");
        Zombie z = zombies(h).get(0);
        h.chat("/bot alice hunt zombie");
        // A one-element array lets the lambda record whether an arrow entity existed on any polled
        // tick, since the arrow may be gone by the time the hit registers.
        boolean[] arrow = {false};
        assertTrue(until(h, 200, () -> {
            arrow[0] |= h.overworld().getAllEntities().stream().anyMatch(e -> e instanceof Arrow);
            // A zombie starts at 20 health, so anything less means it was hit.
            return z.getHealth() < 20;
        }), "zombie not hit");
        assertTrue(arrow[0]);
        // More than 8 blocks apart at the moment of the hit, so the damage came from a shot, not a
        // melee swing.
        assertTrue(alice.position().distanceTo(z.position()) > 8, "hit from afar");
        h.chat("/bot alice stop");
    }

    @Test
    void huntFindsItsBowAgainAfterItMoves() {
        Host h = start(dir, "nia");
        ServerPlayer nia = bot(h, "nia");
        h.chat("/tp 32 -60 0");
        h.chat("/give nia minecraft:iron_sword");
        h.chat("/give nia minecraft:bow");
        h.chat("/give nia minecraft:arrow 16");
        h.chat("/bot nia allowbow true");
        h.chat("/summon minecraft:zombie 20 -60 0"); // walks away from nia toward Player
        h.chat("/bot nia hunt zombie");
        assertTrue(until(h, 100, nia::isUsingItem), "draws");
        // Once nia is drawing, the bow is moved from the selected slot to slot 20 of the main
        // inventory, so the job must find it again; fewer than 16 arrows proves that it shot.
        Inventory inv = nia.getInventory(); // the bow is moved out of the hotbar mid-draw
        int bowAt = inv.getSelectedSlot();
        inv.setItem(20, inv.getItem(bowAt));
        inv.setItem(bowAt, ItemStack.EMPTY);
        assertTrue(until(h, 200, () -> count(inv, Items.ARROW) < 16), "shoots with the bow it finds again");
    }

    @Test
    void huntWithMaceSmash() {
        Host h = start(dir, "carol", "dave");
        ServerPlayer carol = bot(h, "carol"), dave = bot(h, "dave");
        h.chat("/tp dave 2 -60 0");
        carol.getInventory().setItem(8, new ItemStack(Items.MACE)); // the slot the wind charges are moved to
        carol.getInventory().setItem(9, new ItemStack(Items.WIND_CHARGE, 4));
        h.chat("/bot carol allowmace true");
        h.chat("/bot carol hunt player dave");
        // Records the highest Y reached while waiting; both bots stand at y -60, so a top above
        // -57 means carol rose more than three blocks.
        double[] top = {carol.getY()};
        assertTrue(until(h, 200, () -> { top[0] = Math.max(top[0], carol.getY()); return dave.getHealth() < 20; }), "dave not hurt");
        assertTrue(top[0] > -57, "launched by a wind charge, top " + top[0]);
        // Below 10 of 20 health means dave lost more than half his health, which the message puts
        // down to the mace smash.
        assertTrue(dave.getHealth() < 10, "smashed with the mace, health " + dave.getHealth());
        int charges = 0;
        // Slots 0 to 35 cover the hotbar and the main inventory.
        for (int i = 0; i < 36; i++) if (carol.getInventory().getItem(i).is(Items.WIND_CHARGE)) charges += carol.getInventory().getItem(i).getCount();
        assertTrue(charges < 4, "a wind charge was used");
    }

    /**
     * An iron spear carrying the Lunge enchantment at level 1, used by the lunge tests.
     */
    private static ItemStack lungeSpear() {
        ItemStack s = new ItemStack(Items.IRON_SPEAR);
        s.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY.with(Enchantment.holder(Identifier.withDefaultNamespace("lunge")), 1));
        return s;
    }

    @Test
    void huntDivebombStoppedMidClimbGivesBackTheChestplateAndKeepsTheElytra() {
        Host h = start(dir, "hub");
        ServerPlayer hub = bot(h, "hub");
        h.chat("/tp 0 -60 -60");
        h.chat("/give hub minecraft:diamond_chestplate");
        h.chat("/give hub minecraft:elytra");
        h.chat("/give hub minecraft:firework_rocket 16");
        h.tick(2);
        h.chat("/give hub minecraft:dirt 2112"); // every other slot full
        h.chat("/bot hub allowelytra true");
        h.chat("/summon minecraft:zombie 30 -60 0");
        h.chat("/bot hub hunt zombie");
        // stop is sent while hub is still gliding; the asserts below require the chestplate back
        // on and exactly one chestplate and one elytra, even with the inventory otherwise full.
        assertTrue(until(h, 40, hub::isFallFlying), "climbing on the elytra");
        h.chat("/bot hub stop");
        assertTrue(hub.getItemBySlot(EquipmentSlot.CHEST).is(Items.DIAMOND_CHESTPLATE));
        assertEquals(1, BotJobs.count(hub.getInventory(), Items.DIAMOND_CHESTPLATE));
        assertEquals(1, BotJobs.count(hub.getInventory(), Items.ELYTRA));
    }

    @Test
    void huntDivebombOnAnElytraWornOutMidClimbKeepsOneChestplate() {
        Host h = start(dir, "wyn");
        ServerPlayer wyn = bot(h, "wyn");
        h.chat("/tp 0 -60 -60");
        h.chat("/give wyn minecraft:diamond_chestplate");
        h.chat("/give wyn minecraft:elytra");
        h.chat("/give wyn minecraft:firework_rocket 16");
        h.tick(2);
        ItemStack elytra = wyn.getInventory().getItem(1);
        elytra.setDamageValue(elytra.getMaxDamage() - 10); // worn out after 20 ticks of gliding
        h.chat("/bot wyn allowelytra true");
        h.chat("/summon minecraft:zombie 30 -60 0");
        h.chat("/bot wyn hunt zombie");
        h.tick(60);
        // After 60 ticks there is still exactly one chestplate, even though the elytra wore out
        // partway through the climb.
        assertEquals(1, BotJobs.count(wyn.getInventory(), Items.DIAMOND_CHESTPLATE));
        assertTrue(until(h, 600, () -> zombies(h).isEmpty()), "the catch-up ends and the hunt goes on");
    }

    @Test
    void huntDivebombStopsGlidingOnArrival() {
        Host h = start(dir, "ida");
        ServerPlayer ida = bot(h, "ida");
        h.chat("/tp 0 -60 -60");
        h.chat("/give ida minecraft:elytra");
        h.chat("/give ida minecraft:firework_rocket 16");
        h.chat("/give ida minecraft:iron_sword");
        h.chat("/bot ida allowelytra true");
        h.chat("/summon minecraft:zombie 30 -60 0");
        Zombie z = zombies(h).get(0);
        h.chat("/bot ida hunt zombie");
        // Waits until ida is within 5 blocks of the zombie; at that point she must already have
        // stopped gliding and hold the sword.
        assertTrue(until(h, 200, () -> ida.position().distanceTo(z.position()) <= 5), "dived to the zombie");
        assertFalse(ida.isFallFlying(), "still gliding");
        assertTrue(ida.getMainHandItem().is(Items.IRON_SWORD), "weapon in hand");
    }

    @Test
    void huntLungeRefusesALandingInLava() {
        Host h = start(dir, "lia", "bo");
        ServerPlayer lia = bot(h, "lia");
        h.chat("/tp bo 20 -60 0");
        h.chat("/tp 0 -60 -60");
        h.chat("/fill 12 -61 -2 17 -61 2 minecraft:lava"); // where a lunge from 20 blocks lands
        lia.getInventory().setItem(5, lungeSpear());
        h.chat("/bot lia allowspear true");
        h.chat("/bot lia hunt player bo");
        // until returns false when lia is never in lava during the 80 ticks, which is the outcome
        // required here.
        assertFalse(until(h, 80, lia::isInLava), "lunged into the lava");
    }

    @Test
    void huntUnderARoofLungesUpRatherThanFlies() {
        Host h = start(dir, "roy", "rob");
        ServerPlayer roy = bot(h, "roy");
        // A stone roof at y -50 spanning x and z -3..3 around the origin; a pillar at x 12 rising
        // to y -54 holds rob, 7 blocks above the ground.
        h.chat("/fill -3 -50 -3 3 -50 3 minecraft:stone");
        h.chat("/fill 12 -60 0 12 -54 0 minecraft:stone");
        h.chat("/tp rob 12.5 -53 0.5"); // 7 blocks higher
        h.chat("/tp 0 -60 -60");
        h.chat("/give roy minecraft:elytra");
        h.chat("/give roy minecraft:firework_rocket 16");
        roy.getInventory().setItem(5, lungeSpear());
        h.chat("/bot roy allowspear true");
        h.chat("/bot roy allowelytra true");
        h.chat("/bot roy hunt player rob");
        assertFalse(until(h, 40, roy::isFallFlying), "took off under the roof");
        // All 16 rockets must remain, so roy never used one to take off.
        assertEquals(16, BotJobs.count(roy.getInventory(), Items.FIREWORK_ROCKET));
    }

    @Test
    void huntWithMaceSmashThroughShield() {
        Host h = start(dir, "hal", "ivy");
        ServerPlayer hal = bot(h, "hal"), ivy = bot(h, "ivy");
        h.chat("/setblock 1 -61 0 minecraft:air"); // a pit, so the wind charge's burst does not push ivy out of reach
        h.chat("/tp ivy 1 -61 0");
        ivy.setYRot(90); // facing hal
        ivy.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        // ivy raises the shield in her off hand before the hunt starts.
        ivy.startUsingItem(InteractionHand.OFF_HAND);
        h.chat("/give hal minecraft:wind_charge 4");
        hal.getInventory().setItem(7, new ItemStack(Items.MACE)); // the slot an axe is moved to
        hal.getInventory().setItem(20, new ItemStack(Items.IRON_AXE));
        h.chat("/bot hal allowmace true");
        h.chat("/bot hal hunt player ivy");
        // The shield must be disabled first, and ivy's health must drop within the next 5 ticks,
        // so the mace hit follows the axe hit.
        assertTrue(until(h, 200, () -> ivy.isShieldDisabled()), "the axe hit lowers the shield");
        assertTrue(until(h, 5, () -> ivy.getHealth() < 20), "ivy not hurt");
        assertTrue(ivy.getHealth() < 10, "smashed with the mace, health " + ivy.getHealth());
    }

    @Test
    void huntWithRocketSmash() {
        Host h = start(dir, "jon", "kim");
        ServerPlayer jon = bot(h, "jon"), kim = bot(h, "kim");
        h.chat("/tp kim 2 -60 0");
        // jon wears an iron chestplate, so the job must swap the elytra on and put the chestplate
        // back afterwards; the counts below allow at most two of the 8 rockets to be used.
        jon.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        jon.getInventory().setItem(0, new ItemStack(Items.ELYTRA)); // the slot the rockets are moved to
        jon.getInventory().setItem(1, new ItemStack(Items.FIREWORK_ROCKET, 8));
        h.chat("/give jon minecraft:mace");
        h.chat("/bot jon allowmace true");
        h.chat("/bot jon allowelytra true");
        h.chat("/bot jon hunt player kim");
        assertTrue(until(h, 200, () -> kim.getHealth() < 20), "kim not hurt");
        assertTrue(until(h, 20, () -> jon.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE)), "chestplate back on");
        assertEquals(1, count(jon.getInventory(), Items.IRON_CHESTPLATE));
        assertEquals(1, count(jon.getInventory(), Items.ELYTRA));
        assertTrue(count(jon.getInventory(), Items.FIREWORK_ROCKET) >= 6, "rockets kept");
    }

    @Test
    void huntWithRocketSmashOnBrokenElytra() {
        Host h = start(dir, "lee", "max");
        ServerPlayer lee = bot(h, "lee");
        h.chat("/tp max 2 -60 0");
        ItemStack elytra = new ItemStack(Items.ELYTRA);
        elytra.setDamageValue(elytra.getMaxDamage() - 1); // glides no more
        lee.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        lee.getInventory().setItem(0, elytra);
        h.chat("/give lee minecraft:firework_rocket 8");
        h.chat("/give lee minecraft:mace");
        h.chat("/bot lee allowmace true");
        h.chat("/bot lee allowelytra true");
        h.chat("/bot lee hunt player max");
        // The elytra must go on within 10 ticks and the chestplate come back within 100, because
        // an elytra this worn cannot glide.
        assertTrue(until(h, 10, () -> lee.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)), "elytra put on");
        assertTrue(until(h, 100, () -> lee.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE)), "the smash gives up");
    }

    @Test
    void huntWithSpearCharge() {
        Host h = start(dir, "ned", "oli");
        ServerPlayer ned = bot(h, "ned"), oli = bot(h, "oli");
        h.chat("/tp oli 30 -60 0");
        oli.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING)); // lives on, so the charge flies past
        ned.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        ned.getInventory().setItem(0, new ItemStack(Items.IRON_SPEAR)); // the rockets' slot
        ned.getInventory().setItem(1, new ItemStack(Items.ELYTRA)); // the spear's slot
        ned.getInventory().setItem(2, new ItemStack(Items.FIREWORK_ROCKET, 8));
        h.chat("/bot ned allowspear true");
        h.chat("/bot ned allowelytra true");
        h.chat("/bot ned hunt player oli");
        assertTrue(until(h, 100, () -> oli.getHealth() < 20), "oli not hurt");
        assertTrue(until(h, 20, () -> ned.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE)), "chestplate back on");
        // Exactly one of the 8 rockets is used, for the take-off.
        assertEquals(7, count(ned.getInventory(), Items.FIREWORK_ROCKET), "one rocket for the take-off");
        assertEquals(1, count(ned.getInventory(), Items.IRON_SPEAR));
        assertEquals(1, count(ned.getInventory(), Items.IRON_CHESTPLATE));
        assertEquals(1, count(ned.getInventory(), Items.ELYTRA));
    }

    @Test
    void huntGlidingTarget() {
        Host h = start(dir, "pam", "rex");
        ServerPlayer pam = bot(h, "pam"), rex = bot(h, "rex");
        // rex is lifted 30 blocks above the ground and set gliding on an elytra, so the hunt has a
        // target in the air.
        h.chat("/tp rex 10 -30 0");
        rex.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        h.tick(1);
        rex.startFallFlying();
        pam.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        pam.getInventory().setItem(0, new ItemStack(Items.ELYTRA)); // the rockets' slot
        pam.getInventory().setItem(1, new ItemStack(Items.FIREWORK_ROCKET, 8));
        h.chat("/bot pam allowelytra true");
        h.chat("/bot pam hunt player rex");
        assertTrue(until(h, 20, () -> pam.isFallFlying()), "pam flies after rex");
        h.tick(20);
        rex.stopFallFlying(); // the hunt then cancels the pursuit
        assertTrue(until(h, 5, () -> pam.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE)), "chestplate back on");
        assertEquals(1, count(pam.getInventory(), Items.IRON_CHESTPLATE));
        assertEquals(1, count(pam.getInventory(), Items.ELYTRA));
        assertTrue(count(pam.getInventory(), Items.FIREWORK_ROCKET) >= 6, "rockets kept");
    }

    @Test
    void bodyguard() {
        Host h = start(dir, "erin");
        // player is the host's own player, the "Player" that erin is told to guard.
        ServerPlayer erin = bot(h, "erin"), player = h.player();
        h.chat("/give erin minecraft:iron_sword");
        h.chat("/tp erin 12 -60 0");
        h.chat("/bot erin bodyguard start Player");
        assertTrue(told(h, "Bot 'erin' now guarding 'Player'"));
        assertTrue(until(h, 200, () -> erin.position().distanceTo(player.position()) <= 5), "follows Player");
        h.chat("/summon minecraft:zombie -4 -60 3");
        Zombie z = zombies(h).get(0);
        h.tick(1);
        // The zombie targets Player, not erin, so erin has to attack a mob that threatens someone
        // else.
        assertSame(player, z.getTarget());
        assertTrue(until(h, 400, () -> !z.isAlive()), "zombie killed");
        h.chat("/bot erin bodyguard stop");
        assertTrue(told(h, "Bot 'erin' stopped guarding 'Player'"), h.told()::toString);
        // A second stop reports that erin is no longer guarding anyone.
        h.chat("/bot erin bodyguard stop");
        assertTrue(told(h, "Bot 'erin' is not in bodyguard mode."), h.told()::toString);
    }

    @Test
    void bodyguardShootsOneArrowPerDraw() {
        Host h = start(dir, "hank");
        ServerPlayer hank = bot(h, "hank");
        h.chat("/tp hank 3 -60 0");
        h.chat("/give hank minecraft:iron_sword");
        h.chat("/give hank minecraft:bow");
        h.chat("/give hank minecraft:arrow 16");
        h.chat("/bot hank allowbow true");
        h.chat("/bot hank bodyguard start Player");
        h.chat("/summon minecraft:skeleton 0 -60 -9"); // nearer Player than hank: it targets Player
        assertTrue(until(h, 100, () -> count(hank.getInventory(), Items.ARROW) < 16), "shoots");
        // until returns as soon as the arrow count first drops, so exactly 15 means that draw
        // released a single arrow.
        assertEquals(15, count(hank.getInventory(), Items.ARROW));
    }

    @Test
    void bodyguardGivesUpUnreachableThreatAfterAKill() {
        Host h = start(dir, "iris");
        ServerPlayer iris = bot(h, "iris"), player = h.player();
        h.chat("/give iris minecraft:iron_sword");
        h.chat("/tp iris 3 -60 0");
        h.chat("/fill -9 -56 -5 -7 -53 -3 minecraft:stone");
        h.chat("/fill -8 -55 -4 -8 -54 -4 minecraft:air");
        // The cage is stone from x -9..-7, y -56..-53, z -5..-3 with an air pocket at x -8, y
        // -55..-54, z -4, and the zombie is summoned into that pocket.
        h.chat("/summon minecraft:zombie -7.5 -55 -3.5"); // caged above the ground: out of iris's reach
        h.chat("/summon minecraft:zombie -4 -60 3");
        h.chat("/bot iris bodyguard start Player");
        // Picks the zombie on the ground by its Y below -59, leaving the caged one out of the kill
        // check.
        Zombie z = zombies(h).stream().filter(e -> e.getY() < -59).findFirst().orElseThrow();
        assertTrue(until(h, 400, () -> !z.isAlive()), "zombie killed");
        // 200 more ticks after the kill, iris must be back within 5 blocks of Player rather than
        // still going after the caged zombie.
        h.tick(200);
        assertTrue(iris.position().distanceTo(player.position()) <= 5, "back with Player, at " + iris.position());
    }

    /** A bot, sent off with a bow, starts drawing at a skeleton that targets her 7 blocks off. */
    private static ServerPlayer drawingAtSkeleton(Host h, String name) {
        ServerPlayer b = bot(h, name);
        h.chat("/tp 0 -60 -60"); // Player out of the mobs' sight
        h.chat("/tp " + name + " 40 -60 0");
        h.chat("/give " + name + " minecraft:iron_sword");
        h.chat("/give " + name + " minecraft:bow");
        h.chat("/give " + name + " minecraft:arrow 16");
        h.chat("/bot " + name + " allowbow true");
        // The skeleton stands 7 blocks from the bot along z; the goto keeps her busy, so the
        // drawing comes from mob defence.
        h.chat("/summon minecraft:skeleton 40 -60 7");
        h.chat("/bot " + name + " goto 40 -60 -20");
        // Returns only once the bot is drawing, allowing up to 40 ticks.
        assertTrue(until(h, 40, b::isUsingItem), "draws the bow");
        return b;
    }

    @Test
    void mobDefenceShootsOneArrowPerDraw() {
        Host h = start(dir, "jo");
        ServerPlayer b = drawingAtSkeleton(h, "jo");
        assertTrue(until(h, 40, () -> count(b.getInventory(), Items.ARROW) < 16), "shoots");
        // As with the bodyguard, the count is checked at its first drop, so 15 means one arrow
        // from that draw.
        assertEquals(15, count(b.getInventory(), Items.ARROW));
    }

    @Test
    void mobDefenceMeleesWithSwordWhenSightIsLostMidDraw() {
        Host h = start(dir, "kira");
        ServerPlayer b = drawingAtSkeleton(h, "kira");
        // A stone wall at z 4, x 39..41, y -60..-59, lies between the bot at z 0 and the skeleton
        // at z 7 and blocks her sight of it.
        h.chat("/fill 39 -60 4 41 -59 4 minecraft:stone");
        h.tick(2);
        assertTrue(b.getMainHandItem().is(Items.IRON_SWORD), b.getMainHandItem().toString());
    }

    @Test
    void mobDefenceDropsTheBowForANewTargetMidDraw() {
        Host h = start(dir, "lea");
        ServerPlayer b = drawingAtSkeleton(h, "lea");
        h.chat("/summon minecraft:zombie 40 -60 -14");
        h.tick(1);
        // At z -10 the zombie at z -14 is 4 blocks away and the skeleton at z 7 is 17 away.
        h.chat("/tp lea 40 -60 -10"); // the skeleton is left out of range, the zombie is beside her
        h.tick(2);
        assertFalse(b.isUsingItem());
        assertTrue(b.getMainHandItem().is(Items.IRON_SWORD), b.getMainHandItem().toString());
    }

    @Test
    void mobDefenceStopsDrawingToFlee() {
        Host h = start(dir, "mia");
        ServerPlayer b = drawingAtSkeleton(h, "mia");
        // At 5 of 20 health the bot must let go of the bow within 2 ticks.
        b.setHealth(5);
        h.tick(2);
        assertFalse(b.isUsingItem());
    }

    @Test
    void mobDefence() {
        Host h = start(dir, "fay", "gus");
        ServerPlayer fay = bot(h, "fay"), gus = bot(h, "gus");
        h.chat("/tp 0 -60 -40"); // Player out of the zombies' sight
        h.chat("/give fay minecraft:iron_sword");
        h.chat("/give gus minecraft:iron_sword");
        h.chat("/tp fay 0 -60 0");
        h.chat("/tp gus 0 -60 20");
        // Only gus has mob defence turned off; fay keeps the setting as it is.
        h.chat("/bot gus mobdefense false");
        h.chat("/summon minecraft:zombie 1 -60 0"); // right beside each bot: it targets and hits at once
        h.chat("/summon minecraft:zombie 1 -60 20");
        Zombie za = zombies(h).get(0), zb = zombies(h).get(1);
        h.chat("/bot fay goto 30 -60 0");
        h.chat("/bot gus goto 30 -60 20");
        // One tick lets each zombie take the bot beside it as its target.
        h.tick(1);
        assertSame(fay, za.getTarget());
        assertSame(gus, zb.getTarget());
        // Both bots must arrive; the asserts then require that each was hit, that fay killed her
        // zombie, and that gus's zombie is still alive.
        assertTrue(until(h, 1200, () -> told(h, "Arrived at 30, -60, 0") && told(h, "Arrived at 30, -60, 20")), h.told()::toString);
        assertSame(za, fay.getLastHurtByMob(), "fay was hit");
        assertFalse(za.isAlive(), "fay fought her zombie");
        assertSame(zb, gus.getLastHurtByMob(), "gus was hit");
        assertTrue(zb.isAlive(), "gus walked on");
    }
}
