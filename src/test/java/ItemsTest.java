/*
 * Starts most tests from a new game through tab or npc, then presses keys and reads the bag, shop
 * stocks, pets and Role fields that the menus change. box samples a single pixel to tell whether a
 * message or confirm box is up, and close dismisses it. The last five tests build Inventory and
 * ItemBag objects directly and check stacking, the room check, slot resizing and the occupancy
 * counts of swap without any key input.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The items side driven by keys through the level's menu: status, equipment and bag, pets, the
 * two shops, the forge and the storage; then the inventory rules they rest on.
 */
public class ItemsTest extends GameTest {
    /** Outer colour of the message and confirm boxes, seen at (102, 120). */
    static final int BOX = 0xCECCCC;

    ItemBag bag() {
        // Bag slot 0 of the main scene, which every menu test fills and reads; Game.mainScene
        // exists only after toLevel, so this is valid only after tab or npc.
        return Game.mainScene.bag.slots[0];
    }

    void keys(int... k) {
        for (int i = 0; i < k.length; i++) {
            press(k[i]);
        }
    }

    boolean box() {
        // Only this one pixel is compared, so a box drawn elsewhere or in another colour reads as
        // no box.
        return pixel(102, 120) == BOX;
    }

    /** Waits out the message box and closes it with a key. */
    void close() {
        // The frames run before the key, so FIRE reaches the box only after it has been waited
        // out.
        frames(8);
        press(FIRE);
    }

    /** A new game, the menu, and tab n entered: the cursor is on bag slot 0. */
    void tab(int n) {
        toLevel();
        press(SOFT_LEFT);
        // Each RIGHT moves one tab along from the first, so the tests use tab(1) for equipment and
        // bag and tab(2) for pets.
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** A new game, then the stage, a walk to its NPC, and the NPC option the keys pick. */
    void npc(int stage, int... k) {
        toLevel();
        // Forcing stageId and calling setState skips the stage select; holding RIGHT for 36 frames
        // walks to the NPC before FIRE opens its menu, keys picks the option and the last FIRE
        // enters it.
        Game.stageId = (byte) stage;
        canvas.levelScreen.setState((byte) 19);
        frames(6);
        canvas.keyPressed(RIGHT);
        frames(36);
        canvas.keyReleased(RIGHT);
        press(FIRE);
        keys(k);
        press(FIRE);
    }

    @Test
    public void statusTabShowsStatsFromLevelGearAndPet() {
        toLevel();
        press(SOFT_LEFT);
        Role p = Game.player;
        // level 1, the starting gear (attack 10 and 40) and pet 149
        assertArrayEquals(new int[]{120, 90, 20, 48, 11, 83, 8, 9},
                new int[]{p.maxHp, p.maxEnergy, p.fight, p.shoot, p.defense, p.hit, p.dodge, p.crit});
        // Raising level and calling recalc directly reruns setBase and the gear and pet bonuses:
        // setBase gives 100 + 20 * 1 = 120 hp at level 2, and gear and pet add the same 20 as at
        // level 1.
        Role.level = 2;
        Role.recalc(p);
        // level 2: 140 hp; energy 60 + the pet's 40, plus the coat's 1 percent
        assertEquals(140, p.maxHp);
        assertEquals(101, p.maxEnergy);
        p.hp = 70;
        p.energy = 101;
        // One frame repaints the status tab so the bar pixels can be sampled.
        frames(1);
        // the life bar is 84 * 70 / 140 = 42 pixels left of x 160; the energy bar is full
        assertEquals(0xC83C3C, pixel(118, 135));
        assertTrue(pixel(117, 135) != 0xC83C3C);
        assertEquals(0x2A3678, pixel(243, 135));
        assertTrue(pixel(244, 135) != 0x2A3678);
    }

    @Test
    public void equipNeedsTheLevelThenSwapsTheWeaponIn() {
        tab(1);
        // At level 1 the new weapon cannot be equipped: a box appears and equipment slot 0 keeps
        // 177.
        bag().add(new Item(170));
        keys(FIRE, FIRE);
        assertTrue(box());
        assertEquals(177, Game.mainScene.getItemAt(0).id);
        close();
        Role.level = 2;
        keys(FIRE, FIRE);
        assertEquals(170, Game.mainScene.getItemAt(0).id);
        assertEquals(177, bag().items[0].id);
        // Level 2 fight from setBase is 10 + 3 * 1 = 13; recalc adds the new weapon's attack, 18,
        // because it sits in slot 0.
        assertEquals(13 + 18, Game.player.fight);
    }

    @Test
    public void useRestoresOrStartsAnEffectAndTakesOneUnit() {
        tab(1);
        // hp rising from 10 to 60 with the count dropping from 2 to 1 shows one unit used; the
        // second item is used up entirely and adds one entry to effects instead.
        bag().putAt(0, new Item(128), 2);
        bag().add(new Item(133));
        Game.player.hp = 10;
        keys(FIRE, FIRE);
        assertEquals(60, Game.player.hp);
        assertEquals(1, bag().counts[0]);
        keys(RIGHT, FIRE, FIRE);
        assertNull(bag().items[1]);
        assertEquals(1, Game.player.effects.size());
    }

    @Test
    public void autoUsePercentIsPickedFromTheCurrentValue() {
        tab(1);
        bag().add(new Item(128));
        bag().add(new Item(131));
        // The percent picker opens relative to the current value, which is why two UPs from 20
        // land on 22; the item percent is then set separately and leaves the heal percent
        // unchanged.
        Game.autoHealPercent = 20;
        keys(FIRE, DOWN, FIRE, UP, UP, FIRE);
        assertEquals(22, Game.autoHealPercent);
        keys(RIGHT, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertEquals(99, Game.autoItemPercent);
        assertEquals(22, Game.autoHealPercent);
    }

    @Test
    public void moveMergesSwapsAndSplitsByCount() {
        tab(1);
        bag().putAt(0, new Item(128), 5);
        bag().putAt(1, new Item(128), 3);
        bag().putAt(2, new Item(177), 1);
        // Moving the 5-stack onto the 3-stack of the same id merges them into 8 and empties slot
        // 0; moving onto a different id swaps; the third move splits 8 into 3 and 5, so itemCount
        // is 3.
        keys(FIRE, DOWN, DOWN, DOWN, FIRE, RIGHT, FIRE);
        assertNull(bag().items[0]);
        assertEquals(8, bag().counts[1]);
        keys(RIGHT, FIRE, DOWN, DOWN, FIRE, LEFT, FIRE);
        assertEquals(177, bag().items[1].id);
        assertEquals(8, bag().counts[2]);
        keys(RIGHT, FIRE, DOWN, DOWN, DOWN, FIRE, LEFT, LEFT, FIRE, UP, UP, FIRE);
        assertEquals(3, bag().counts[0]);
        assertEquals(5, bag().counts[2]);
        assertEquals(3, bag().itemCount);
    }

    @Test
    public void discardAsksFirst() {
        tab(1);
        bag().add(new Item(160));
        // The first FIRE on discard only opens the confirm box; FIRE alone backs out and keeps the
        // item, while LEFT then FIRE removes it.
        keys(FIRE, DOWN, DOWN, FIRE);
        assertTrue(box());
        press(FIRE);
        assertEquals(160, bag().items[0].id);
        keys(FIRE, DOWN, DOWN, FIRE, LEFT, FIRE);
        assertNull(bag().items[0]);
        assertEquals(0, bag().itemCount);
    }

    @Test
    public void unequipNeedsRoomInTheBag() {
        tab(1);
        // Seventy-two adds leave no free bag slot, so unequipping equipment slot 2 is refused;
        // after clearing bag slot 5 the item lands there and defense drops from the starting 11 to
        // 10.
        for (int i = 0; i < 72; i++) {
            bag().add(new Item(160));
        }
        keys(UP, FIRE, FIRE);
        assertTrue(box());
        assertEquals(115, Game.mainScene.getItemAt(2).id);
        close();
        bag().clearAt(5);
        keys(FIRE, FIRE);
        assertNull(Game.mainScene.getItemAt(2));
        assertEquals(115, bag().items[5].id);
        assertEquals(10, Game.player.defense);
    }

    @Test
    public void petIsChosenThenFedArmourAndLevels() {
        tab(2);
        Inventory pets = Game.mainScene.pets;
        pets.slots[1].add(new Item(150));
        bag().add(new Item(116));
        // Choosing pet slot 1 raises maxHp from 120 to 160 through recalc's pet branch.
        keys(UP, DOWN, FIRE, FIRE);
        assertEquals(1, Game.petIndex);
        assertEquals(160, Game.player.maxHp);
        Item pet = pets.slots[1].items[0];
        // Growth is set by hand before feeding, so the asserted {3, 12, 12} follows from known
        // inputs.
        pet.growth[0] = 2;
        pet.growth[1] = 9;
        keys(DOWN, DOWN, FIRE, FIRE);
        assertNull(bag().items[0]);
        assertArrayEquals(new int[]{3, 12, 12}, pet.growth);
        assertTrue(Game.achievements[12]);
        // shown with an up arrow, not yet applied
        assertEquals(0x3CAA46, pixel(240, 57));
        assertEquals(60, pet.stats.life);
        // Twenty frames let the arrow go; only then is the gain written to pet.stats, 60 to 164,
        // and recalc carries the same 104 into maxHp, 160 to 264.
        frames(20);
        assertTrue(pixel(240, 57) != 0x3CAA46);
        // quality 3 helmet to pet 1: +89, and a quarter of 60 for the level
        assertEquals(164, pet.stats.life);
        assertEquals(264, Game.player.maxHp);
    }

    @Test
    public void chipShopSellsWithinChipsAndStock() {
        npc(20);
        ItemBag shop = Game.mainScene.chipShop.slots[0];
        Role.chips = 50;
        // Two units cost 40 of the 50 chips, 20 each; with 10 left the next buy shows a box; with
        // 1000 the remaining stock of 8 is the limit, costing 160 and emptying the shop slot.
        keys(UP, FIRE, FIRE, UP, FIRE);
        assertTrue(box());
        keys(LEFT, FIRE);
        assertEquals(2, bag().counts[0]);
        assertEquals(8, shop.counts[0]);
        assertEquals(10, Role.chips);
        keys(FIRE, FIRE);
        assertTrue(box());
        close();
        Role.chips = 1000;
        keys(FIRE, FIRE, DOWN, FIRE, LEFT, FIRE);
        assertEquals(10, bag().counts[0]);
        assertNull(shop.items[0]);
        assertEquals(840, Role.chips);
    }

    @Test
    public void chipShopBuysBackATenthOfTheTotal() {
        npc(20);
        Item potion = new Item(128);
        potion.price = 25;
        // The price is set on this instance, so the sell-back sum uses 25.
        bag().putAt(0, potion, 3);
        keys(FIRE, FIRE, DOWN, FIRE, LEFT, FIRE);
        // 3 * 25 / 10, not 3 * (25 / 10)
        assertEquals(7, Role.chips);
        assertNull(bag().items[0]);
    }

    @Test
    public void crystalShopSellsForCrystalsAndBuysNothing() {
        npc(5);
        bag().add(new Item(128));
        // Selling to the crystal shop changes nothing: the count stays 1 and chips stay 0.
        keys(FIRE, FIRE, LEFT, FIRE);
        assertEquals(1, bag().counts[0]);
        assertEquals(0, Role.chips);
        press(SOFT_RIGHT);
        Role.crystals = 12;
        // Buying two costs 10 of the 12 crystals and leaves 3 in stock; the stack lands in bag
        // slot 1 because slot 0 still holds the unsold item.
        keys(UP, FIRE, FIRE, UP, FIRE, LEFT, FIRE);
        assertEquals(2, Role.crystals);
        assertEquals(147, bag().items[1].id);
        assertEquals(2, bag().counts[1]);
        assertEquals(3, Game.mainScene.crystalShop.slots[0].counts[0]);
    }

    @Test
    public void forgeUpgradesAWeaponButNotPastLevel10() {
        npc(20, RIGHT);
        Role.chips = 150;
        // The weapon already at forge level 10 sits in slot 0, so the first forge attempt shows a
        // box and leaves it at 10.
        Item maxed = new Item(170);
        maxed.stats.forgeLevel = 10;
        bag().putAt(0, maxed, 1);
        bag().add(new Item(141));
        bag().add(new Item(170));
        keys(FIRE, FIRE);
        assertTrue(box());
        close();
        keys(RIGHT, FIRE, FIRE, RIGHT, FIRE, FIRE);
        assertTrue(box());
        // forge level 0 with modifier 141: 100 * 2 / 1, capped at 100
        keys(LEFT, FIRE);
        // The fresh weapon goes from forge level 0 to 1 with attack 20, the modifier in slot 1 is
        // used up, and 100 of the 150 chips are spent.
        Item sword = bag().items[2];
        assertEquals(1, sword.stats.forgeLevel);
        assertEquals(20, sword.stats.attack);
        assertEquals(10, maxed.stats.forgeLevel);
        assertNull(bag().items[1]);
        assertEquals(50, Role.chips);
    }

    @Test
    public void forgeCraftsFromABaseAndAModifier() {
        npc(20, RIGHT);
        Role.chips = 100;
        bag().add(new Item(136));
        bag().add(new Item(142));
        // Base and modifier are both used up into one new item in slot 0 with quality 2, taking
        // all 100 chips.
        keys(FIRE, FIRE, RIGHT, FIRE, FIRE, LEFT, FIRE);
        assertEquals(0, Role.chips);
        assertEquals(124, bag().items[0].id);
        assertEquals(2, bag().items[0].stats.quality);
        assertEquals(1, bag().itemCount);
    }

    @Test
    public void storageTakesWhatFitsAndGivesBack() {
        npc(5, RIGHT);
        ItemBag store = Game.mainScene.storage.slots[0];
        // Filling storage slots 1 to 17 leaves slot 0 as the only free place: the 5-stack goes in,
        // the next item stays in the bag behind a box, and taking it back restores the stack.
        for (int i = 1; i < 18; i++) {
            store.putAt(i, new Item(177), 1);
        }
        bag().putAt(0, new Item(128), 5);
        bag().putAt(1, new Item(160), 1);
        keys(FIRE, FIRE);
        assertEquals(5, store.counts[0]);
        assertNull(bag().items[0]);
        keys(RIGHT, FIRE, FIRE);
        assertTrue(box());
        assertEquals(160, bag().items[1].id);
        close();
        keys(UP, FIRE, FIRE);
        assertNull(store.items[0]);
        assertEquals(5, bag().counts[0]);
    }

    @Test
    public void addItemFillsStacksBeforeNewSlots() {
        Inventory inv = new Inventory(2);
        inv.createSlot(2, 0);
        inv.createSlot(2, 1);
        // With 98 in bag 1 slot 1, one add brings it to 99; the next add opens bag 0 slot 0, not
        // the empty bag 1 slot 0. addItems for five copies then returns 2, with bag 0 slot 1 and
        // bag 1 slot 0 still empty.
        inv.slots[1].putAt(1, new Item(128), 98);
        assertTrue(inv.addItem(new Item(128)));
        assertEquals(99, inv.slots[1].counts[1]);
        assertEquals(0, inv.slots[0].itemCount);
        assertTrue(inv.addItem(new Item(128)));
        assertEquals(1, inv.slots[0].counts[0]);
        assertEquals(2, inv.addItems(new Item(177), 5));
    }

    static int[] ores(int n, int... more) {
        // Builds n copies of id 136 followed by the extra ids.
        int[] a = new int[n + more.length];
        Arrays.fill(a, 136);
        System.arraycopy(more, 0, a, n, more.length);
        return a;
    }

    @Test
    public void canAcceptAllSharesFreeSlotsAndRoundsUp() {
        Inventory inv = new Inventory(1);
        inv.createSlot(3, 0);
        // room 5 on the stack, 2 free slots of 20
        inv.slots[0].putAt(0, new Item(136), 15);
        // An empty list fits; 45 ores fit as 5 + 20 + 20 and 46 do not; 25 ores fill the stack and
        // one free slot, leaving the other for one more id, so a second extra id has no place.
        assertTrue(inv.canAcceptAll(new int[0]));
        assertTrue(inv.canAcceptAll(ores(45)));
        assertFalse(inv.canAcceptAll(ores(46)));
        assertTrue(inv.canAcceptAll(ores(25, 160)));
        assertFalse(inv.canAcceptAll(ores(25, 160, 161)));
    }

    @Test
    public void createSlotKeepsContentsAndLinks() {
        Inventory inv = new Inventory(1);
        inv.createSlot(3, 0);
        ItemBag old = inv.slots[0];
        old.putAt(0, new Item(128), 4);
        old.putAt(2, new Item(160), 1);
        old.setLink(new int[]{0, 0}, 1);
        // Shrinking to 1 returns false and keeps the same bag object; growing to 6 replaces the
        // bag but carries over the items, counts, itemCount and link.
        assertFalse(inv.createSlot(1, 0));
        assertSame(old, inv.slots[0]);
        assertTrue(inv.createSlot(6, 0));
        ItemBag b = inv.slots[0];
        assertEquals(6, b.capacity);
        assertEquals(2, b.itemCount);
        assertEquals(4, b.counts[0]);
        assertEquals(160, b.items[2].id);
        assertEquals(0, b.links[1][0]);
    }

    @Test
    public void swapMovesTheOccupancyCounts() {
        Inventory inv = new Inventory(2);
        inv.createSlot(2, 0);
        inv.createSlot(2, 1);
        ItemBag a = inv.slots[0];
        ItemBag b = inv.slots[1];
        a.putAt(0, new Item(128), 3);
        // swap moves itemCount along with the item: a 3-stack into an empty slot takes a from 1 to
        // 0 and b from 0 to 1, while swapping two filled or two empty slots leaves both counts
        // unchanged.
        MainScene.swap(a, 0, b, 1);
        assertEquals(0, a.itemCount);
        assertEquals(1, b.itemCount);
        assertEquals(3, b.counts[1]);
        a.putAt(1, new Item(160), 1);
        MainScene.swap(a, 1, b, 1);
        MainScene.swap(a, 0, b, 0);
        assertEquals(128, a.items[1].id);
        assertEquals(1, a.itemCount);
        assertEquals(1, b.itemCount);
        MainScene.swap(b, 0, a, 1);
        assertEquals(0, a.itemCount);
        assertEquals(2, b.itemCount);
    }

    @Test
    public void feedingQuality3BootsToPet2Gives42LifeAnd84Energy() {
        tab(2);
        Inventory pets = Game.mainScene.pets;
        pets.slots[2].add(new Item(151));
        // Pet slot 2 is chosen through Game.selectPet instead of keys; after the feed and 20
        // frames, life rises from 30 to 72 and energy from 60 to 144.
        Game.selectPet((byte) 2);
        bag().add(new Item(118));
        keys(FIRE, FIRE);
        frames(20);
        Item pet = pets.slots[2].items[0];
        assertEquals(30 + 42, pet.stats.life);
        assertEquals(60 + 84, pet.stats.energy);
    }
}
