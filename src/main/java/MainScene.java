/*
 * Drives the in-game menu and the NPC service screens: status, equipment bag, pets, quest and
 * achievement lists, shops, forge, storage, detail cards and stage select. Each frame, paint first
 * carries out any finished player action held in actionParams, then resolves the selected
 * inventory, bag and item, draws the screen for the current mode and lastly the open popup; the
 * draw methods also read keys, so drawing and input share one pass. Menus, confirm boxes and count
 * pickers fill actionParams step by step, and applyAction runs an action only once REQUIRED_PARAMS
 * says every needed slot is set. Bags are joined by setLink so that moving the cursor past an edge
 * jumps to a neighbouring bag. save and load must write and read bag, equipment, storage, progress
 * flag, pets and quests in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class MainScene {
    /**
     * Quest instance used for changes: finishing, accepting and abandoning quests, item-count
     * updates, reset and load. The list and detail screens read quest state through static
     * QuestData calls instead.
     */
    public QuestData questData = null;
    private Image tabButton = null;
    private Image tabButtonSelected = null;
    private Image infoFace = null;
    private Image lifeFrame = null;
    private Image lifeBar = null;
    private Image manaBar = null;
    private Image wordBar = null;
    public Image selectCursor = null;
    private Image backPanel1 = null;
    public Image backPanel2 = null;
    private Image rectFrame = null;
    private Image chipIcon = null;
    private Image crystalIcon = null;
    private Image spriteBack = null;
    private Image spriteOther1 = null;
    private Image spriteOther2 = null;
    private Image petLevel = null;
    private Image countArrow = null;
    public Image stageFrame = null;
    public Image stageIcons = null;
    private Image arrowUp = null;
    private Image arrowDown = null;
    private Image successFrame = null;
    private Image successBar = null;
    public Image stageCursorImage = null;
    private Image wordStatus = null;
    private Image wordBag = null;
    private Image wordPet = null;
    private Image wordAchievement = null;
    private Image wordQuest = null;
    private Image wordHp = null;
    private Image wordEn = null;
    private Image wordFight = null;
    private Image wordShoot = null;
    private Image wordDefense = null;
    private Image wordHit = null;
    private Image wordDodge = null;
    private Image wordCrit = null;
    private Image wordPetLife = null;
    private Image wordPetEnergy = null;
    private Image wordPetDefense = null;
    private Image wordPetCrit = null;
    private Image wordPetHit = null;
    private Image wordPetDodge = null;
    private Image wordPetFight = null;
    private Image wordPetShoot = null;
    /**
     * Images for item-menu entries, indexed by the action codes held in each Inventory.menu array;
     * the same code is copied into actionParams[0] when an entry is chosen. loadImages fills all
     * 15.
     */
    private Image[] menuWords = null;
    public Image wordYes = null;
    public Image wordNo = null;
    private Image wordCompletion = null;
    private Image[] infoDigits = null;
    private Image[] levelDigits = null;
    /**
     * Digit glyph sets passed to Game.drawNumber. moneyDigits holds 13 images, and its index 12 is
     * drawn between the two numbers of the stage header; the other sets hold 10.
     */
    public Image[] moneyDigits = null;
    private Image[] redDigits = null;
    private Image[] greenDigits = null;
    private Image[] whiteDigits = null;
    /**
     * Animated figures for the equipment and pet tabs. Both are created in loadImages, so it must
     * run before a frame shows either tab.
     */
    private Avatar playerAvatar = null;
    private Avatar petAvatar = null;
    // indexes of the action parameters that must be set before an action runs
    private static final byte[][] REQUIRED_PARAMS = {{0}, {0, 1}, {0, 2}, {0, 3, 2}, {0, 3, 2}, {0}, {0, 2}, {0, 3}, {0, 2},
            {0, 1, 3}, {0}, {0}, {0}, {0}, {0, 1}, {0, 2}, {0, 2}};
    private GameController controller = null;
    public Inventory bag = null;
    public Inventory equipment = null;
    public Inventory shop = null;
    public Inventory chipShop = null;
    public Inventory crystalShop = null;
    public Inventory storage = null;
    public Inventory pets = null;
    /**
     * Lookup by inventoryIndex and by the first element of each bag link: 0 bag, 1 equipment, 2
     * chip shop, 3 storage, 4 pets, 5 crystal shop. The shop field is set only to chipShop or
     * crystalShop, so it always names one of these entries.
     */
    private Inventory[] inventories = null;
    /**
     * Rebuilt at the start of every paint from inventoryIndex, bagIndex and itemIndex; currentItem
     * is null for an empty cell. Until that rebuild they still describe the previous frame's
     * selection, which is what applyAction acts on.
     */
    public Inventory currentInventory = null;
    public ItemBag currentBag = null;
    public Item currentItem = null;
    /**
     * Centre of the selection cursor as last computed by a bag screen or the confirm box;
     * drawItemMenu opens its list at this point.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    private String confirmText = null;
    private String messageText = null;
    private String[] itemInfoLines = null;
    private String[] detailLines = null;
    /**
     * Pending action record, -1 meaning unset: [0] action code, [1] target (equipment slot, move
     * kind or pet slot), [2] confirm answer (1 yes, 0 no), [3] item count or percentage. Popups
     * fill it piece by piece and applyAction runs it once every slot listed in REQUIRED_PARAMS for
     * the code is set.
     */
    private short[] actionParams = {-1, -1, -1, -1};
    /**
     * Bag and cell an item is taken from while actionParams[0] is 9; drawCursor marks this cell
     * and applyAction moves the item out of it.
     */
    private ItemBag moveSourceBag = null;
    private short moveSourceIndex = 0;
    /**
     * Frames the message popup has been open; it must pass 7 before a key can close it, so the
     * press that caused the message does not dismiss it at once.
     */
    private short messageTimer = 0;
    /**
     * [0] drives the NPC menu highlight wipe from 0 to 6 and is zeroed on most cursor moves; [1]
     * is zeroed by the confirm popup. setMode zeroes both.
     */
    public byte[] animCounters = {0, 0};
    /**
     * Row and column of itemIndex in the current bag, recomputed by each bag screen before
     * handleBagInput reads them to decide whether a key moves inside the bag or to a linked one.
     */
    private short cursorRow = 0;
    private byte cursorColumn = 0;
    /**
     * Focused inventory (index into inventories), bag within it and cell within that bag.
     * switchBag and the back key change them; paint turns them into currentInventory, currentBag
     * and currentItem.
     */
    private byte inventoryIndex = 0;
    public byte bagIndex = 0;
    public short itemIndex = 0;
    private byte menuIndex = 0;
    private byte tabIndex = 0;
    /**
     * Confirm box choice: 1 is yes, 0 is no; every confirm opens on no.
     */
    private byte confirmChoice = 0;
    /**
     * Value shown by the count picker, wrapping between 1 and maxCount. It returns to 1 after each
     * OK or back, and showCountSelect(max, initial) can preset it.
     */
    private int count = 1;
    private byte npcMenuIndex = 0;
    private byte npcQuestIndex = 0;
    private byte questIndex = 0;
    private byte achievementIndex = 0;
    private int maxCount = 0;
    /**
     * True while keys go to the contents of a main-screen tab instead of the tab bar.
     */
    private boolean tabActive = false;
    /**
     * Set when the player backs out of a screen or finishes with it; setMode clears it.
     * drawBackground also reads it in NPC menu mode.
     */
    public boolean closed = false;
    /**
     * First visible row of a quest list. The player quest tab and the NPC quest list both use this
     * one field.
     */
    private int questScroll = 0;
    private int achievementScroll = 0;
    /**
     * Screen shown by paint: 0 main tabs, 1 shop, 2 forge, 3 NPC quest list, 4 storage, 5 NPC
     * menu, 6 NPC quest detail, 7 quest detail, 8 achievement detail, 9 stage select.
     */
    private byte mode = 0;
    /**
     * Popup drawn over the screen: 0 none, 1 item menu, 3 confirm, 4 item info, 5 message, 6 count
     * picker. Screen handlers that check it skip their own keys while one is open.
     */
    private byte popup = 0;
    /**
     * Frames left in the pet stat-gain display. statDelta holds the six gains in the order life,
     * energy, defense, crit, hit, dodge and is added to the pet when the timer runs out.
     */
    private int statAnimTimer = 0;
    private int[] statDelta = new int[6];
    private byte stageCursor = 0;
    /**
     * Centres of the five equipment frames, relative to the panel corner at (72, 18) and indexed
     * by equipment slot.
     */
    private static final short[][] EQUIP_SLOT_POS = {{129, 39}, {154, 39}, {18, 44}, {44, 74}, {18, 75}};
    /**
     * Forge inputs. [1] only ever receives an item with id 140 to 144, which sets the upgrade
     * bonus; [0] receives any other chosen item, and when that is id 136 to 139 the pair is
     * crafted into a new item instead of upgraded. A fresh empty pair replaces it whenever a
     * choice is cancelled or finished.
     */
    private Item[] forgeItems = new Item[2];
    /**
     * Stage table, read six rows per page: [0] value stored in Game.stageId, [1] index of the
     * quest whose state gates entry, [2] and [3] two numbers drawn as a range in the stage header.
     */
    private static final short[][] STAGES = {{20, 0, 1, 5}, {5, 1, 6, 10}, {10, 2, 11, 15}, {12, 4, 16, 20},
            {53, 5, 21, 25}, {59, 1, 26, 30}, {16, 8, 36, 40}, {25, 10, 41, 45}, {27, 6, 31, 35}, {81, 9, 36, 40},
            {36, 11, 41, 45}, {76, 6, 1, 999}};
    /**
     * Row of STAGES shown in the first tile of the stage screen: 0 or 6.
     */
    private byte stagePage = 0;

    public MainScene(GameController controller) {
        // Builds every inventory, registers six of them in inventories and wires the cursor links
        // between bags. The bag cells themselves are created later by newGame or load.
        questData = new QuestData("/res/script.qsc", 1, 156);
        this.controller = controller;
        bag = new Inventory(1);
        bag.resize(3, 6);
        equipment = new Inventory(5);
        equipment.resize(1, 1);
        chipShop = new Inventory(1);
        chipShop.resize(3, 6);
        crystalShop = new Inventory(1);
        crystalShop.resize(3, 6);
        storage = new Inventory(1);
        storage.resize(3, 6);
        pets = new Inventory(3);
        pets.resize(1, 1);
        inventories = new Inventory[6];
        inventories[0] = bag;
        inventories[1] = equipment;
        inventories[2] = chipShop;
        inventories[3] = storage;
        inventories[4] = pets;
        inventories[5] = crystalShop;
        // setLink(target, direction) stores an {inventory, bag} target for one edge; direction 0
        // is up, 1 down, 2 left, 3 right, matching links[0..3] in handleBagInput. For example
        // equipment slot 3 leads up to equipment slot 2, down to the bag at {0, 0}, left to slot 4
        // and right to slot 0.
        equipment.slots[3].setLink(new int[]{1, 2}, 0);
        equipment.slots[3].setLink(new int[]{0, 0}, 1);
        equipment.slots[3].setLink(new int[]{1, 4}, 2);
        equipment.slots[3].setLink(new int[]{1, 0}, 3);
        equipment.slots[2].setLink(new int[]{1, 4}, 1);
        equipment.slots[2].setLink(new int[]{1, 0}, 3);
        equipment.slots[4].setLink(new int[]{1, 2}, 0);
        equipment.slots[4].setLink(new int[]{1, 3}, 3);
        equipment.slots[4].setLink(new int[]{0, 0}, 1);
        equipment.slots[0].setLink(new int[]{1, 2}, 2);
        equipment.slots[0].setLink(new int[]{1, 1}, 3);
        equipment.slots[0].setLink(new int[]{0, 0}, 1);
        equipment.slots[1].setLink(new int[]{1, 0}, 2);
        equipment.slots[1].setLink(new int[]{0, 0}, 1);
        // The three pet slots form a vertical chain, and the last one leads down into the bag.
        pets.slots[0].setLink(new int[]{4, 1}, 1);
        pets.slots[1].setLink(new int[]{4, 0}, 0);
        pets.slots[1].setLink(new int[]{4, 2}, 1);
        pets.slots[2].setLink(new int[]{4, 1}, 0);
        pets.slots[2].setLink(new int[]{0, 0}, 1);
        // Fixed menus of action codes for non-bag inventories; the bag's menu is rebuilt per item
        // in drawItemMenu. In applyAction, 10 moves an equipped item to the bag, 3 buys, 12 moves
        // from storage to the bag and 14 selects a pet; 5 opens the info popup and 9 starts a
        // move.
        equipment.menu = new byte[]{10, 5};
        chipShop.menu = new byte[]{3, 5};
        crystalShop.menu = new byte[]{3, 5};
        storage.menu = new byte[]{12, 5, 9};
        pets.menu = new byte[]{14, 5};
    }

    /**
     * Creates the storage bag with the given cell count as bag 0 and links its down edge to the
     * player bag. Must run before storage is loaded or drawn.
     */
    private void initStorage(int capacity, int index) {
        storage.createSlot(capacity, index);
        storage.slots[0].setLink(new int[]{0, 0}, 1);
    }

    /**
     * Switches screen. Every call resets cursor indexes, popup, timers, animation counters, text
     * scroll and the pending action, so callers that want to keep a list position save and restore
     * it around the call. The switch then does per-mode setup: the bag's up link and the text for
     * detail cards.
     */
    public final void setMode(int mode) {
        // Drops the current key state so the key that triggered the switch is not read again by
        // the new screen in the same frame.
        controller.clearInput();
        tabActive = false;
        closed = false;
        popup = 0;
        bagIndex = 0;
        inventoryIndex = 0;
        itemIndex = 0;
        tabIndex = 0;
        npcMenuIndex = 0;
        stageCursor = 0;
        messageTimer = 0;
        for (int i = 0; i < animCounters.length; i++) {
            animCounters[i] = 0;
        }
        // Any half-built action is dropped on every screen change, so a popup chain cannot carry
        // over into the next screen.
        for (int i = 0; i < actionParams.length; i++) {
            actionParams[i] = -1;
        }
        Game.timers[0] = 0;
        Game.timers[1] = 0;
        Game.timers[2] = 0;
        // Detail cards share the canvas text scroll, so it starts at the top on each screen.
        controller.canvas.scrollOffset = 0;
        this.mode = (byte) mode;
        switch (mode) {
            case 0:
                questIndex = 0;
                achievementIndex = 0;
                questScroll = 0;
                achievementScroll = 0;
                // On the main screen the bag's top edge leads up to equipment slot 2.
                bag.slots[0].setLink(new int[]{1, 2}, 0);
                return;
            case 1:
                // In a shop the bag's top edge leads to whichever shop is open: inventory 2 for
                // chips, 5 for crystals.
                if (shop == chipShop) {
                    bag.slots[0].setLink(new int[]{2, 0}, 0);
                    return;
                }
                bag.slots[0].setLink(new int[]{5, 0}, 0);
                return;
            case 2:
                // The forge has no bag above; the link {-1, -1} makes switchBag ignore the move.
                bag.slots[0].setLink(new int[]{-1, -1}, 0);
                return;
            case 3:
                npcQuestIndex = 0;
                return;
            case 4:
                // In storage the bag's top edge leads to the storage bag, inventory 3.
                bag.slots[0].setLink(new int[]{3, 0}, 0);
                return;
            case 6: {
                // Builds the quest card for entry npcQuestIndex of list 0: name, description,
                // objectives and rewards under fixed headers. An empty objective list gets a line
                // naming the quest's npcs[1]; an empty reward list gets a fallback line; a null
                // list skips its section. The text is wrapped to 156 px once here so
                // drawNpcQuestDetail only scrolls it.
                String info = "\u4efb\u52a1\u540d:  " + QuestData.getName(npcQuestIndex, 0, 0) + "\n";
                info += "\u4efb\u52a1\u63cf\u8ff0:  \n";
                info += QuestData.getDescription(npcQuestIndex, 0) + "\n";
                String[] objectives;
                if ((objectives = QuestData.getObjectives(npcQuestIndex, 0)) != null) {
                    info += "\u4efb\u52a1\u76ee\u6807:  \n";
                    for (int i = 0; i < objectives.length; i++) {
                        info += objectives[i] + "\n";
                    }
                    if (objectives.length == 0) {
                        info += "\u548c" + QuestData.getNpcName(QuestData.quests[QuestData.getQuestIndex(npcQuestIndex, 0)].npcs[1])
                                + "\u5bf9\u8bdd  \n";
                    }
                }
                String[] rewards;
                if ((rewards = QuestData.getRewards(npcQuestIndex, 0)) != null) {
                    info += "\u4efb\u52a1\u5956\u52b1:  \n";
                    for (int i = 0; i < rewards.length; i++) {
                        info += rewards[i] + "\n";
                    }
                    if (rewards.length == 0) {
                        info += "\u65e0  \n";
                    }
                }
                detailLines = Game.wrapText(info, 156, GameCanvas.font, true);
                return;
            }
            case 7: {
                // Same card for entry questIndex of list 1, the player's own quests, shown by
                // drawQuestDetail.
                String info = "\u4efb\u52a1\u540d:  " + QuestData.getName(questIndex, 1, 0) + "\n";
                info += "\u4efb\u52a1\u63cf\u8ff0:  \n";
                info += QuestData.getDescription(questIndex, 1) + "\n";
                String[] objectives;
                if ((objectives = QuestData.getObjectives(questIndex, 1)) != null) {
                    info += "\u4efb\u52a1\u76ee\u6807:  \n";
                    for (int i = 0; i < objectives.length; i++) {
                        info += objectives[i] + "\n";
                    }
                    if (objectives.length == 0) {
                        info += "\u548c" + QuestData.getNpcName(QuestData.quests[QuestData.getQuestIndex(questIndex, 1)].npcs[1])
                                + "\u5bf9\u8bdd  \n";
                    }
                }
                String[] rewards;
                if ((rewards = QuestData.getRewards(questIndex, 1)) != null) {
                    info += "\u4efb\u52a1\u5956\u52b1:  \n";
                    for (int i = 0; i < rewards.length; i++) {
                        info += rewards[i] + "\n";
                    }
                    if (rewards.length == 0) {
                        info += "\u65e0  \n";
                    }
                }
                detailLines = Game.wrapText(info, 156, GameCanvas.font, true);
                return;
            }
            case 8:
                // Element [1] of an achievement's text is its long description; element [0] is the
                // title shown in the list.
                detailLines = Game.wrapText(Game.achievementTexts[achievementIndex][1], 156, GameCanvas.font, true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a popup, or closes it with 0, and clears input so the key that opened it is not read
     * again by the popup. Some codes reset their own state: the item menu starts at its first
     * entry, the confirm box starts on no, and the message and confirm timers restart.
     */
    private void setPopup(int popup) {
        this.popup = (byte) popup;
        controller.clearInput();
        switch (popup) {
            case 1:
                menuIndex = 0;
                return;
            case 3:
                confirmChoice = 0;
                Game.timers[1] = 0;
                return;
            case 4:
                // Item info text is built once when the popup opens, from summary and description
                // wrapped at 146 px, so drawItemInfo only scrolls it.
                itemInfoLines = Game.wrapText(currentItem.summary + "\n" + currentItem.description, 146,
                        GameCanvas.font, true);
                break;
            case 5:
                Game.timers[2] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame entry. Order matters: pending actions run before the selection is re-read, the
     * screen draws and reads keys, and the popup is drawn last so it sits on top and handles its
     * own keys.
     */
    public final void paint(Graphics g) {
        // Runs with currentBag, currentItem and itemIndex as they were last frame, which is the
        // cell the action was chosen on.
        applyAction();
        currentInventory = inventories[inventoryIndex];
        currentBag = currentInventory.slots[bagIndex];
        // Resets itemIndex when it lies past the bag's capacity, for example after switching to a
        // smaller bag.
        if (itemIndex > currentBag.capacity) {
            itemIndex = 0;
        }
        currentItem = currentBag.items[itemIndex];
        drawBackground(g);
        switch (mode) {
            case 0:
                drawMain(g);
                break;
            case 1:
                drawShop(g);
                break;
            case 2:
                drawForge(g);
                break;
            case 3:
                drawNpcQuests(g);
                break;
            case 4:
                drawStorage(g);
                break;
            case 5:
                drawNpcMenu(g);
                break;
            case 6:
                drawNpcQuestDetail(g);
                break;
            case 7:
                drawQuestDetail(g);
                break;
            case 8:
                drawAchievementDetail(g);
                break;
            case 9:
                drawStageSelect(g);
                break;
            default:
                break;
        }
        // The item menu, confirm box, info card and message each return here after drawing; the
        // count picker breaks out of the switch, with the same effect.
        switch (popup) {
            case 1:
                drawItemMenu(g);
                return;
            case 3:
                drawConfirm(g);
                return;
            case 4:
                drawItemInfo(g);
                return;
            case 5:
                drawMessage(g);
                return;
            case 6:
                drawCountSelect(g);
                break;
            default:
                break;
        }
    }

    /**
     * Dark panel with a 24 px grid and a double border, 176 by 204 at (72, 18).
     */
    public final void drawBackground(Graphics g) {
        // In NPC menu mode the panel is left out while the menu is open, and drawn once closed is
        // set.
        if (mode == 5 && !closed) {
            return;
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(1646120);
        g.fillRect(72, 18, 176, 204);
        g.setColor(2699843);
        for (int i = 3; i < 176; i += 24) {
            g.drawLine(72 + i, 18, 72 + i, 221);
        }
        for (int i = 4; i < 204; i += 24) {
            g.drawLine(72, 18 + i, 247, 18 + i);
        }
        g.setColor(8360626);
        g.drawRect(72, 18, 175, 203);
        g.setColor(11710126);
        g.drawRect(74, 20, 171, 199);
    }

    private void drawMain(Graphics g) {
        // Tab x positions; the selected tab uses the other button image and its label drops 2 px.
        int[] tabX = {90, 125, 160, 195, 230};
        int[] tabY = {18, 18, 18, 18, 18};
        for (int i = 0; i < tabX.length; i++) {
            if (tabIndex == i) {
                tabButtonSelected.draw(g, tabX[i], tabY[i], 17);
                tabY[i] += 2;
            } else {
                tabButton.draw(g, tabX[i], tabY[i], 17);
            }
        }
        wordStatus.draw(g, tabX[0], tabY[0] + 10, 17);
        wordBag.draw(g, tabX[1], tabY[1] + 10, 17);
        wordPet.draw(g, tabX[2], tabY[2] + 10, 17);
        wordQuest.draw(g, tabX[3], tabY[3] + 10, 17);
        wordAchievement.draw(g, tabX[4], tabY[4] + 10, 17);
        // The tab bar reads keys only while no tab content has focus.
        if (!tabActive) {
            if (controller.isKeyPressed(GameCanvas.keyOk)) {
                controller.clearInput();
                // Entering a tab gives it focus. The bag and pet tabs first point the bag's top
                // edge at equipment slot 2 or pet slot 0; the quest tab opens only when the player
                // has at least one quest; the status tab (0) has nothing to focus.
                switch (tabIndex) {
                    case 1:
                        bag.slots[0].setLink(new int[]{1, 2}, 0);
                        tabActive = true;
                        Game.timers[0] = 0;
                        break;
                    case 2:
                        bag.slots[0].setLink(new int[]{4, 0}, 0);
                        tabActive = true;
                        Game.timers[0] = 0;
                        break;
                    case 3:
                        if (QuestData.getCount(1) != 0) {
                            tabActive = true;
                            Game.timers[0] = 0;
                        }
                        break;
                    case 4:
                        tabActive = true;
                        Game.timers[0] = 0;
                        break;
                    default:
                        break;
                }
            } else if (controller.isKeyPressed(GameCanvas.keyBack)) {
                // Back on the tab bar marks the menu for leaving.
                closed = true;
            } else if (controller.isKeyPressed(GameCanvas.keyLeft)) {
                // Left and right wrap around the five tabs: left from 0 goes to 4, right from 4
                // goes to 0.
                if (--tabIndex < 0) {
                    tabIndex = 4;
                }
            } else if (controller.isKeyPressed(GameCanvas.keyRight) && ++tabIndex > 4) {
                tabIndex = 0;
            }
        }
        // Tab contents are drawn every frame; each tab method handles its own keys only when
        // tabActive.
        switch (tabIndex) {
            case 0:
                drawStatus(g);
                return;
            case 1:
                drawEquipment(g);
                return;
            case 2:
                drawPets(g);
                return;
            case 3:
                drawQuests(g);
                return;
            case 4:
                drawAchievements(g);
                break;
            default:
                break;
        }
    }

    /**
     * Portrait, level, HP and energy bars with their numbers, and the six combat stats of
     * Game.player.
     */
    private void drawStatus(Graphics g) {
        infoFace.draw(g, 78, 46, 20);
        Game.drawNumber(g, levelDigits, Role.level, 142, 93, false);
        wordHp.draw(g, 80, 135, 20);
        wordEn.draw(g, 221, 135, 20);
        lifeFrame.draw(g, 75, 127, 20);
        lifeFrame.drawRegion(g, 160, 127, 0, 0, 85, 16, 2);
        g.setClip(0, 0, 320, 240);
        // The HP bar shows through a clip that ends at x 160 and widens leftward. Example: hp 50
        // of maxHp 100 gives 84*50/100 = 42, a clip from x 118 to 160, so the bar empties toward
        // the centre from the left.
        int lifeWidth = 84 * Game.player.hp / Game.player.maxHp;
        g.setClip(160 - lifeWidth, 129, lifeWidth, 240);
        lifeBar.draw(g, 76, 129, 20);
        // The energy clip starts at x 160 and widens rightward on the same 84 px scale, so that
        // bar empties toward the centre from the right.
        g.setClip(160, 129, 84 * Game.player.energy / Game.player.maxEnergy, 240);
        manaBar.draw(g, 160, 129, 20);
        g.setClip(0, 0, 320, 240);
        Game.drawNumber(g, controller.canvas.digits, Game.player.hp, 124, 145, false);
        // The eleventh canvas digit glyph is drawn between the current and maximum value.
        controller.canvas.digits[10].draw(g, 125, 145, 20);
        Game.drawNumber(g, controller.canvas.digits, Game.player.maxHp, 132, 145, true);
        Game.drawNumber(g, controller.canvas.digits, Game.player.energy, 189, 145, false);
        controller.canvas.digits[10].draw(g, 190, 145, 20);
        Game.drawNumber(g, controller.canvas.digits, Game.player.maxEnergy, 196, 145, true);
        wordBar.draw(g, 77, 164, 20);
        wordBar.draw(g, 77, 184, 20);
        wordBar.draw(g, 77, 204, 20);
        wordBar.draw(g, 162, 164, 20);
        wordBar.draw(g, 162, 184, 20);
        wordBar.draw(g, 162, 204, 20);
        wordFight.draw(g, 81, 160, 20);
        wordHit.draw(g, 81, 180, 20);
        wordDefense.draw(g, 81, 200, 20);
        wordShoot.draw(g, 166, 160, 20);
        wordCrit.draw(g, 166, 180, 20);
        wordDodge.draw(g, 166, 200, 20);
        Game.drawNumber(g, infoDigits, Game.player.fight, 155, 163, false);
        Game.drawNumber(g, infoDigits, Game.player.hit, 155, 183, false);
        Game.drawNumber(g, infoDigits, Game.player.defense, 155, 203, false);
        Game.drawNumber(g, infoDigits, Game.player.shoot, 240, 163, false);
        Game.drawNumber(g, infoDigits, Game.player.crit, 240, 183, false);
        Game.drawNumber(g, infoDigits, Game.player.dodge, 240, 203, false);
    }

    /**
     * Equipment tab: five equipment frames, the animated player, the bag below with money, the
     * selected item's name, and when the tab has focus a stat comparison and the bag cursor.
     */
    private void drawEquipment(Graphics g) {
        spriteBack.draw(g, 129, 47, 20);
        spriteOther1.draw(g, 100, 62, 20);
        spriteOther2.draw(g, 185, 56, 20);
        g.setColor(14739688);
        g.fillRect(88, 73, 2, 11);
        g.fillRect(90, 78, 22, 2);
        g.fillRect(110, 80, 2, 3);
        g.fillRect(211, 57, 5, 2);
        g.setColor(12370116);
        g.fillRect(211, 59, 5, 1);
        g.fillRect(183, 88, 6, 3);
        for (int i = 0; i < EQUIP_SLOT_POS.length; i++) {
            rectFrame.draw(g, 72 + EQUIP_SLOT_POS[i][0], 18 + EQUIP_SLOT_POS[i][1], 3);
        }
        g.setColor(12894657);
        g.fillRect(188, 70, 54, 36);
        g.setColor(16250100);
        g.fillRect(189, 104, 52, 1);
        g.setColor(2367524);
        g.fillRect(189, 72, 52, 32);
        // Avatar world position is set from the screen point plus the camera so that it draws at
        // (157, 84) wherever the camera is.
        playerAvatar.posX = Game.toWorld(157 + Game.cameraX);
        playerAvatar.posY = Game.toWorld(84 + Game.cameraY);
        playerAvatar.draw(g, 157, 84);
        playerAvatar.update();
        // Slot positions are set every frame before drawing; the cursor maths and handleBagInput
        // read originX and originY from them.
        for (int i = 0; i < equipment.getSlotCount(); i++) {
            equipment.slots[i].setPosition(72 + EQUIP_SLOT_POS[i][0] - 1, 18 + EQUIP_SLOT_POS[i][1]);
            equipment.slots[i].draw(g, null, controller.canvas.digits);
        }
        // drawBag places bag 0 at this point and draws its cells and scroll bar.
        drawBag(g, 85, 128, bag.slots[0]);
        chipIcon.draw(g, 94, 116, 20);
        Game.drawNumber(g, moneyDigits, Role.chips, 109, 118, true);
        crystalIcon.draw(g, 177, 116, 20);
        Game.drawNumber(g, moneyDigits, Role.crystals, 192, 118, true);
        g.setColor(8882055);
        g.drawRect(83, 198, 153, 20);
        g.setColor(13289929);
        g.drawRect(84, 199, 151, 18);
        g.setColor(2367524);
        g.fillRect(85, 200, 151, 18);
        if (tabActive) {
            if (currentItem != null) {
                // The name colour comes from Game.qualityColors by quality; items without stats
                // use white.
                int color = 16777215;
                if (currentItem.stats != null) {
                    color = Game.qualityColors[currentItem.stats.quality];
                }
                Game.drawText(g, currentItem.displayName, 85, 209 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
            }
            if (currentItem != null) {
                // compare the selected item with the one currently equipped
                Image firstLabel = null;
                Image secondLabel = null;
                int firstDiff = 0;
                int secondDiff = 0;
                // Each equipment type is compared with the item in its slot: type 0 with slot 1 if
                // ranged, else slot 0; types 1 to 3 with slots 2 to 4. An empty slot counts as
                // zero. Example: candidate defense 12 against an equipped 15 gives -3, drawn in
                // red with a down arrow. Other types show no comparison.
                switch (currentItem.type) {
                    case 0: {
                        if (currentItem.ranged) {
                            firstLabel = wordPetShoot;
                            secondLabel = wordPetCrit;
                            int oldFirst = 0;
                            int oldSecond = 0;
                            if (equipment.slots[1].items[0] != null) {
                                oldFirst = equipment.slots[1].items[0].stats.attack;
                                oldSecond = equipment.slots[1].items[0].stats.crit;
                            }
                            firstDiff = currentItem.stats.attack - oldFirst;
                            secondDiff = currentItem.stats.crit - oldSecond;
                            break;
                        }
                        firstLabel = wordPetFight;
                        secondLabel = wordPetCrit;
                        int oldFirst = 0;
                        int oldSecond = 0;
                        if (equipment.slots[0].items[0] != null) {
                            oldFirst = equipment.slots[0].items[0].stats.attack;
                            oldSecond = equipment.slots[0].items[0].stats.crit;
                        }
                        firstDiff = currentItem.stats.attack - oldFirst;
                        secondDiff = currentItem.stats.crit - oldSecond;
                        break;
                    }
                    case 1: {
                        firstLabel = wordPetDefense;
                        secondLabel = wordPetHit;
                        int oldFirst = 0;
                        int oldSecond = 0;
                        if (equipment.slots[2].items[0] != null) {
                            oldFirst = equipment.slots[2].items[0].stats.defense;
                            oldSecond = equipment.slots[2].items[0].stats.hit;
                        }
                        firstDiff = currentItem.stats.defense - oldFirst;
                        secondDiff = currentItem.stats.hit - oldSecond;
                        break;
                    }
                    case 2: {
                        firstLabel = wordPetDefense;
                        secondLabel = wordPetEnergy;
                        int oldFirst = 0;
                        int oldSecond = 0;
                        if (equipment.slots[3].items[0] != null) {
                            oldFirst = equipment.slots[3].items[0].stats.defense;
                            oldSecond = equipment.slots[3].items[0].stats.energyBonus;
                        }
                        firstDiff = currentItem.stats.defense - oldFirst;
                        secondDiff = currentItem.stats.energyBonus - oldSecond;
                        break;
                    }
                    case 3: {
                        firstLabel = wordPetDefense;
                        secondLabel = wordPetDodge;
                        int oldFirst = 0;
                        int oldSecond = 0;
                        if (equipment.slots[4].items[0] != null) {
                            oldFirst = equipment.slots[4].items[0].stats.defense;
                            oldSecond = equipment.slots[4].items[0].stats.dodge;
                        }
                        firstDiff = currentItem.stats.defense - oldFirst;
                        secondDiff = currentItem.stats.dodge - oldSecond;
                        break;
                    }
                    default:
                        break;
                }
                if (firstLabel != null) {
                    firstLabel.draw(g, 190, 74, 20);
                    secondLabel.draw(g, 190, 89, 20);
                    // offset toggles between 0 and 1 every four frames so the arrows bob up and
                    // down.
                    int offset = (Game.frame >> 2) % 2;
                    if (firstDiff < 0) {
                        Game.drawNumber(g, redDigits, Game.abs(firstDiff), 235, 77, false);
                        arrowDown.draw(g, 236, 77 + offset, 20);
                    } else if (firstDiff > 0) {
                        Game.drawNumber(g, greenDigits, firstDiff, 235, 77, false);
                        arrowUp.draw(g, 236, 77 - offset, 20);
                    }
                    if (secondDiff < 0) {
                        Game.drawNumber(g, redDigits, Game.abs(secondDiff), 235, 92, false);
                        arrowDown.draw(g, 236, 92 + offset, 20);
                    } else if (secondDiff > 0) {
                        Game.drawNumber(g, greenDigits, secondDiff, 235, 92, false);
                        arrowUp.draw(g, 236, 92 - offset, 20);
                    }
                }
            }
            // Cursor cell from itemIndex: row and column in the grid, 21 px per column and 22 px
            // per row below the scroll. Example: 6 columns, itemIndex 14, scrollRow 0 gives row 2,
            // column 2, x at originX + 42 and y at originY + 44.
            cursorRow = (short) (itemIndex / currentBag.columns);
            cursorColumn = (byte) (itemIndex % currentBag.columns);
            cursorX = currentBag.originX + cursorColumn * 21;
            cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
            // Only three rows are visible; if the selected row falls outside them, selection
            // returns to cell 0 with no scroll before the cursor is drawn.
            if (cursorRow - currentBag.scrollRow < 0 || cursorRow - currentBag.scrollRow > 2) {
                itemIndex = 0;
                currentBag.scrollRow = 0;
                cursorRow = (short) (itemIndex / currentBag.columns);
                cursorColumn = (byte) (itemIndex % currentBag.columns);
                cursorX = currentBag.originX + cursorColumn * 21;
                cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
            }
            drawCursor(g, cursorX, cursorY);
            handleBagInput();
        }
    }

    /**
     * Pet tab: three pet slots, the six stat labels and values of the active pet, its level and
     * growth bar, and the bag below for feeding.
     */
    private void drawPets(Graphics g) {
        rectFrame.draw(g, 79, 51, 0);
        rectFrame.draw(g, 79, 75, 0);
        rectFrame.draw(g, 79, 99, 0);
        for (int i = 0; i < 6; i++) {
            wordBar.draw(g, 153, 51 + i * 14, 20);
        }
        wordPetLife.draw(g, 174, 56, 3);
        wordPetEnergy.draw(g, 174, 70, 3);
        wordPetDefense.draw(g, 174, 84, 3);
        wordPetCrit.draw(g, 174, 98, 3);
        wordPetHit.draw(g, 173, 112, 3);
        wordPetDodge.draw(g, 174, 126, 3);
        spriteBack.draw(g, 103, 51, 20);
        for (int i = 0; i < pets.getSlotCount(); i++) {
            // Pet slots sit 24 px apart in one column.
            pets.slots[i].setPosition(89, 51 + i * 24 + 10);
            pets.slots[i].draw(g, null, controller.canvas.digits);
        }
        if (Game.petIndex != -1) {
            petAvatar.posX = Game.toWorld(132 + Game.cameraX);
            petAvatar.posY = Game.toWorld(84 + Game.cameraY);
            // The pet animation index is petIndex + 2, the same offset used in loadImages and when
            // a pet is selected.
            if (petAvatar.action != Game.petIndex + 2) {
                petAvatar.setAction(Game.petIndex + 2);
            }
            petAvatar.draw(g, 132, 84);
            petAvatar.update();
        }
        petLevel.draw(g, 83, 125, 20);
        if (Game.petIndex != -1 && pets.slots[Game.petIndex] != null) {
            // growth[0] is drawn as the pet's level number.
            Game.drawNumber(g, moneyDigits, pets.slots[Game.petIndex].items[0].growth[0], 114, 128, true);
        }
        g.setColor(12894657);
        g.drawRect(84, 141, 149, 4);
        g.setColor(16250100);
        g.drawLine(85, 145, 232, 145);
        if (Game.petIndex != -1 && pets.slots[Game.petIndex] != null) {
            g.setColor(9240743);
            // The growth bar width scales growth[1] over growth[2] across 148 px; example 5 of 10
            // gives 74 px.
            g.fillRect(85, 142, 148 * pets.slots[Game.petIndex].items[0].growth[1] / pets.slots[Game.petIndex].items[0].growth[2], 3);
        }
        g.setColor(10789024);
        g.fillRect(190, 49, 54, 85);
        g.setColor(16250100);
        g.fillRect(191, 132, 52, 1);
        g.setColor(2367524);
        g.fillRect(191, 51, 52, 81);
        if (Game.petIndex != -1) {
            // Values come from the active pet's stats, not from statDelta, so pending gains show
            // only as arrows until they are applied.
            Item pet = pets.slots[Game.petIndex].items[0];
            Game.drawNumber(g, whiteDigits, pet.stats.life, 212, 53, false);
            Game.drawNumber(g, whiteDigits, pet.stats.energy, 212, 67, false);
            Game.drawNumber(g, whiteDigits, pet.stats.defense, 212, 81, false);
            Game.drawNumber(g, whiteDigits, pet.stats.crit, 212, 95, false);
            Game.drawNumber(g, whiteDigits, pet.stats.hit, 212, 109, false);
            Game.drawNumber(g, whiteDigits, pet.stats.dodge, 212, 123, false);
        }
        drawBag(g, 85, 148, bag.slots[0]);
        if (tabActive) {
            cursorRow = (short) (itemIndex / currentBag.columns);
            cursorColumn = (byte) (itemIndex % currentBag.columns);
            cursorX = currentBag.originX + cursorColumn * 21;
            cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
            if (cursorRow - currentBag.scrollRow < 0 || cursorRow - currentBag.scrollRow > 2) {
                itemIndex = 0;
                currentBag.scrollRow = 0;
                cursorRow = (short) (itemIndex / currentBag.columns);
                cursorColumn = (byte) (itemIndex % currentBag.columns);
                cursorX = currentBag.originX + cursorColumn * 21;
                cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
            }
            drawCursor(g, cursorX, cursorY);
            if (statAnimTimer > 0) {
                // show the stat gain from feeding, then apply it when the animation ends
                int offset = (Game.frame >> 2) % 2;
                // Gains use the same colour and arrow scheme as the equipment comparison, one row
                // per stat 14 px apart.
                for (int i = 0; i < 6; i++) {
                    if (statDelta[i] < 0) {
                        Game.drawNumber(g, redDigits, Game.abs(statDelta[i]), 236, 53 + i * 14, false);
                        arrowDown.draw(g, 237, 53 + i * 14 + offset, 20);
                    } else if (statDelta[i] > 0) {
                        Game.drawNumber(g, greenDigits, statDelta[i], 236, 53 + i * 14, false);
                        arrowUp.draw(g, 237, 53 + i * 14 - offset, 20);
                    }
                }
                // Counts down one per frame; at zero the six gains are added to the pet, each stat
                // floored at 0, and the player's derived stats are recalculated.
                statAnimTimer--;
                if (statAnimTimer == 0) {
                    Item pet;
                    (pet = pets.slots[Game.petIndex].items[0]).stats.life += statDelta[0];
                    if (pet.stats.life < 0) {
                        pet.stats.life = 0;
                    }
                    pet.stats.energy += statDelta[1];
                    if (pet.stats.energy < 0) {
                        pet.stats.energy = 0;
                    }
                    pet.stats.defense += statDelta[2];
                    if (pet.stats.defense < 0) {
                        pet.stats.defense = 0;
                    }
                    pet.stats.crit += statDelta[3];
                    if (pet.stats.crit < 0) {
                        pet.stats.crit = 0;
                    }
                    pet.stats.hit += statDelta[4];
                    if (pet.stats.hit < 0) {
                        pet.stats.hit = 0;
                    }
                    pet.stats.dodge += statDelta[5];
                    if (pet.stats.dodge < 0) {
                        pet.stats.dodge = 0;
                    }
                    Role.recalc(Game.player);
                }
                // While gains are on show the bag takes no input, so no second feed can start
                // during the animation.
                return;
            }
        }
        if (tabActive) {
            handleBagInput();
        }
    }

    /**
     * Quest tab: lists list-1 quests with their status, a scroll bar beyond seven entries and,
     * when focused, a highlight and key handling.
     */
    private void drawQuests(Graphics g) {
        backPanel2.draw(g, 85, 51, 20);
        g.setColor(16777215);
        if (QuestData.getCount(1) == 0) {
            g.drawString("\u65e0\u4efb\u52a1", 160, 120, 17);
        } else {
            // blink is 0 or 1 from Game.blinkTimer and shifts the highlight by one pixel.
            int blink = (18 - Game.blinkTimer) % 2;
            if (tabActive) {
                Game.drawHighlight(g, 88, 60 + (questIndex - questScroll) * 21 - blink, 145, 24);
            }
            // The scroll knob travels 140 px over the hidden rows. Example: 10 quests with
            // questScroll 3 gives 140*3/3 + 69 = 209, the bottom of the track.
            if (QuestData.getCount(1) > 7) {
                g.setColor(14213344);
                g.fillRect(79, 69, 3, 140);
                g.setColor(5790816);
                g.fillRect(80, 69, 1, 140);
                int knobY = 140 * questScroll / (QuestData.getCount(1) - 7) + 69;
                g.setColor(16777215);
                g.fillRect(76, knobY - 3, 9, 7);
                g.setColor(16742925);
                g.fillRect(77, knobY - 2, 7, 5);
                g.setColor(13190659);
                g.fillRect(78, knobY - 2, 5, 5);
            }
            int visible;
            // At most seven rows, fewer near the end of the list.
            if ((visible = QuestData.getCount(1) - questScroll) > 7) {
                visible = 7;
            }
            for (int row = 0; row < visible; row++) {
                int rowY = 59 + row * 21 + 13;
                // The selected row is drawn in white, the others in the dimmer colour.
                if (row == questIndex - questScroll && tabActive) {
                    g.setColor(16777215);
                } else {
                    g.setColor(11710126);
                }
                g.drawString(QuestData.getName(row + questScroll, 1, 0), 92, rowY - GameCanvas.fontHeight / 2, 20);
                // Status 1 and -1 each get a short label at x 175; other statuses get none.
                if (QuestData.getStatus(row + questScroll, 1) == 1) {
                    g.drawString("\u5b8c\u6210", 175, rowY - GameCanvas.fontHeight / 2, 20);
                } else if (QuestData.getStatus(row + questScroll, 1) == -1) {
                    g.drawString("\u5931\u8d25", 175, rowY - GameCanvas.fontHeight / 2, 20);
                }
                g.setColor(11710126);
            }
        }
        if (tabActive) {
            if (popup != 0) {
                return;
            }
            // Up and down move questIndex within the list and scroll so one more row stays visible
            // past the cursor. Example with 10 quests: moving down from 5 to 6 puts the cursor at
            // position 6 - 0 = 6, and since 6 < 9 questScroll becomes 1. Up scrolls back when the
            // cursor reaches the top visible row above index 0.
            if (controller.isKeyPressed(GameCanvas.keyUp)) {
                animCounters[0] = 0;
                if (questIndex > 0) {
                    Game.timers[0] = 0;
                    questIndex--;
                    if (questIndex - questScroll == 0 && questIndex > 0) {
                        questScroll--;
                        return;
                    }
                }
            } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
                animCounters[0] = 0;
                if (questIndex < QuestData.getCount(1) - 1) {
                    Game.timers[0] = 0;
                    questIndex++;
                    if (questIndex - questScroll == 6 && questIndex < QuestData.getCount(1) - 1) {
                        questScroll++;
                        return;
                    }
                }
            } else {
                // OK opens the detail card for questIndex (mode 7).
                if (controller.isKeyPressed(GameCanvas.keyOk)) {
                    animCounters[0] = 0;
                    setMode(7);
                    return;
                }
                // Back returns focus to the tab bar with the list at its start.
                if (controller.isKeyPressed(GameCanvas.keyBack)) {
                    tabActive = false;
                    questIndex = 0;
                    animCounters[0] = 0;
                    questScroll = 0;
                    Game.timers[0] = 0;
                }
            }
        }
    }

    /**
     * Achievement tab: completion bar, a six-row list with reached or not-reached labels, and the
     * same focus and scroll rules as the quest tab, using six rows.
     */
    private void drawAchievements(Graphics g) {
        backPanel2.draw(g, 85, 51, 20);
        wordCompletion.draw(g, 138, 55, 20);
        successFrame.draw(g, 90, 66, 20);
        // The completion bar clip scales the reached count across 137 px; example 10 of 25 gives
        // 54 px.
        g.setClip(91, 67, 137 * Game.achievedCount / Game.achievements.length, 240);
        successBar.draw(g, 91, 67, 20);
        g.setClip(0, 0, 320, 240);
        int blink = (18 - Game.blinkTimer) % 2;
        if (tabActive) {
            Game.drawHighlight(g, 88, 86 + (achievementIndex - achievementScroll) * 21 - blink, 145, 24);
        }
        if (Game.achievements.length > 6) {
            g.setColor(14213344);
            g.fillRect(79, 95, 3, 110);
            g.setColor(5790816);
            g.fillRect(80, 95, 1, 110);
            // Knob travel is 110 px over the hidden rows, beginning at y 95.
            int knobY = 110 * achievementScroll / (Game.achievements.length - 6) + 95;
            g.setColor(16777215);
            g.fillRect(76, knobY - 3, 9, 7);
            g.setColor(16742925);
            g.fillRect(77, knobY - 2, 7, 5);
            g.setColor(13190659);
            g.fillRect(78, knobY - 2, 5, 5);
        }
        int visible;
        if ((visible = Game.achievements.length - achievementScroll) > 6) {
            visible = 6;
        }
        for (int row = 0; row < visible; row++) {
            int rowY = 85 + row * 21 + 13;
            if (row == achievementIndex - achievementScroll && tabActive) {
                g.setColor(16777215);
            } else {
                g.setColor(11710126);
            }
            g.drawString(Game.achievementTexts[row + achievementScroll][0], 92, rowY - GameCanvas.fontHeight / 2, 20);
            if (Game.achievements[row + achievementScroll]) {
                // Anchor 24 is TOP|RIGHT, so both status labels end at x 242.
                g.drawString("\u8fbe\u6210", 242, rowY - GameCanvas.fontHeight / 2, 24);
            } else {
                g.drawString("\u672a\u6210", 242, rowY - GameCanvas.fontHeight / 2, 24);
            }
        }
        if (tabActive) {
            if (popup != 0) {
                return;
            }
            if (controller.isKeyPressed(GameCanvas.keyUp)) {
                animCounters[0] = 0;
                if (achievementIndex > 0) {
                    Game.timers[0] = 0;
                    achievementIndex--;
                    if (achievementIndex - achievementScroll == 0 && achievementIndex > 0) {
                        achievementScroll--;
                        return;
                    }
                }
            } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
                animCounters[0] = 0;
                if (achievementIndex < Game.achievements.length - 1) {
                    Game.timers[0] = 0;
                    achievementIndex++;
                    // Scrolling starts when the cursor reaches the sixth visible row (position 5)
                    // and more entries follow.
                    if (achievementIndex - achievementScroll == 5 && achievementIndex < Game.achievements.length - 1) {
                        achievementScroll++;
                        return;
                    }
                }
            } else {
                if (controller.isKeyPressed(GameCanvas.keyOk)) {
                    animCounters[0] = 0;
                    setMode(8);
                    return;
                }
                if (controller.isKeyPressed(GameCanvas.keyBack)) {
                    tabActive = false;
                    achievementIndex = 0;
                    animCounters[0] = 0;
                    achievementScroll = 0;
                    Game.timers[0] = 0;
                }
            }
        }
    }

    /**
     * Storage screen: storage bag on top, player bag below, money and the selected item's name.
     * There is no focus step; keys go to handleBagInput on every frame.
     */
    private void drawStorage(Graphics g) {
        drawBag(g, 85, 38, storage.slots[0]);
        drawBag(g, 85, 128, bag.slots[0]);
        chipIcon.draw(g, 94, 111, 20);
        Game.drawNumber(g, moneyDigits, Role.chips, 109, 113, true);
        crystalIcon.draw(g, 177, 111, 20);
        Game.drawNumber(g, moneyDigits, Role.crystals, 192, 113, true);
        g.setColor(8882055);
        g.drawRect(83, 198, 153, 20);
        g.setColor(13289929);
        g.drawRect(84, 199, 151, 18);
        g.setColor(2367524);
        g.fillRect(85, 200, 151, 18);
        if (currentItem != null) {
            int color = 16777215;
            if (currentItem.stats != null) {
                color = Game.qualityColors[currentItem.stats.quality];
            }
            Game.drawText(g, currentItem.displayName, 85, 209 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
        }
        cursorRow = (short) (itemIndex / currentBag.columns);
        cursorColumn = (byte) (itemIndex % currentBag.columns);
        cursorX = currentBag.originX + cursorColumn * 21;
        cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
        drawCursor(g, cursorX, cursorY);
        handleBagInput();
    }

    /**
     * Shop screen: the open shop's bag on top and the player bag below, with the same layout and
     * input as storage.
     */
    private void drawShop(Graphics g) {
        drawBag(g, 85, 38, shop.slots[0]);
        drawBag(g, 85, 128, bag.slots[0]);
        chipIcon.draw(g, 94, 111, 20);
        Game.drawNumber(g, moneyDigits, Role.chips, 109, 113, true);
        crystalIcon.draw(g, 177, 111, 20);
        Game.drawNumber(g, moneyDigits, Role.crystals, 192, 113, true);
        g.setColor(8882055);
        g.drawRect(83, 198, 153, 20);
        g.setColor(13289929);
        g.drawRect(84, 199, 151, 18);
        g.setColor(2367524);
        g.fillRect(85, 200, 151, 18);
        if (currentItem != null) {
            int color = 16777215;
            if (currentItem.stats != null) {
                color = Game.qualityColors[currentItem.stats.quality];
            }
            Game.drawText(g, currentItem.displayName, 85, 209 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
        }
        cursorRow = (short) (itemIndex / currentBag.columns);
        cursorColumn = (byte) (itemIndex % currentBag.columns);
        cursorX = currentBag.originX + cursorColumn * 21;
        cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
        drawCursor(g, cursorX, cursorY);
        handleBagInput();
    }

    /**
     * Forge screen: two frames showing the chosen forgeItems, the bag below and the selected
     * item's name.
     */
    private void drawForge(Graphics g) {
        backPanel1.draw(g, 85, 38, 20);
        rectFrame.draw(g, 132, 68, 3);
        rectFrame.draw(g, 188, 68, 3);
        if (forgeItems[0] != null) {
            Game.drawItem(g, 132, 68, forgeItems[0], 1, controller.canvas.digits);
        }
        if (forgeItems[1] != null) {
            Game.drawItem(g, 188, 68, forgeItems[1], 1, controller.canvas.digits);
        }
        drawBag(g, 85, 128, bag.slots[0]);
        chipIcon.draw(g, 94, 111, 20);
        Game.drawNumber(g, moneyDigits, Role.chips, 109, 113, true);
        crystalIcon.draw(g, 177, 111, 20);
        Game.drawNumber(g, moneyDigits, Role.crystals, 192, 113, true);
        g.setColor(8882055);
        g.drawRect(83, 198, 153, 20);
        g.setColor(13289929);
        g.drawRect(84, 199, 151, 18);
        g.setColor(2367524);
        g.fillRect(85, 200, 151, 18);
        if (currentItem != null) {
            int color = 16777215;
            if (currentItem.stats != null) {
                color = Game.qualityColors[currentItem.stats.quality];
            }
            Game.drawText(g, currentItem.displayName, 85, 209 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
        }
        cursorRow = (short) (itemIndex / currentBag.columns);
        cursorColumn = (byte) (itemIndex % currentBag.columns);
        cursorX = currentBag.originX + cursorColumn * 21;
        cursorY = currentBag.originY + (cursorRow - currentBag.scrollRow) * 22;
        drawCursor(g, cursorX, cursorY);
        handleBagInput();
    }

    /**
     * NPC quest list (list 0). It reads keys on every frame without a focus step: OK opens the
     * card, up and down scroll as in the quest tab, back closes the screen.
     */
    private void drawNpcQuests(Graphics g) {
        backPanel2.draw(g, 160, 120, 3);
        int blink = (18 - Game.blinkTimer) % 2;
        Game.drawHighlight(g, 88, 50 + (npcQuestIndex - questScroll) * 21 - blink, 145, 24);
        if (QuestData.getCount(0) > 7) {
            g.setColor(14213344);
            g.fillRect(79, 59, 3, 140);
            g.setColor(5790816);
            g.fillRect(80, 59, 1, 140);
            int knobY = 140 * questScroll / (QuestData.getCount(0) - 7) + 59;
            g.setColor(16777215);
            g.fillRect(76, knobY - 3, 9, 7);
            g.setColor(16742925);
            g.fillRect(77, knobY - 2, 7, 5);
            g.setColor(13190659);
            g.fillRect(78, knobY - 2, 5, 5);
        }
        int visible;
        if ((visible = QuestData.getCount(0) - questScroll) > 7) {
            visible = 7;
        }
        for (int row = 0; row < visible; row++) {
            int rowY = 49 + row * 21 + 13;
            // Unlike the quest tab, the highlight colour does not depend on tabActive.
            if (row == npcQuestIndex - questScroll) {
                g.setColor(16777215);
            } else {
                g.setColor(11710126);
            }
            g.drawString(QuestData.getName(row + questScroll, 0, 0), 92, rowY - GameCanvas.fontHeight / 2, 20);
            // The finished label appears only when the quest's state is 3 and its status is 1.
            if (QuestData.quests[QuestData.getQuestIndex(row + questScroll, 0)].state == 3
                    && QuestData.getStatus(row + questScroll, 0) == 1) {
                g.drawString("\u5b8c\u6210", 175, rowY - GameCanvas.fontHeight / 2, 20);
            }
            g.setColor(11710126);
        }
        // OK is read before the arrows, so it opens the card even when an arrow is also down.
        if (controller.isKeyPressed(GameCanvas.keyOk)) {
            animCounters[0] = 0;
            setMode(6);
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyUp)) {
            animCounters[0] = 0;
            if (npcQuestIndex > 0) {
                Game.timers[0] = 0;
                npcQuestIndex--;
                if (npcQuestIndex - questScroll == 0 && npcQuestIndex > 0) {
                    questScroll--;
                    return;
                }
            }
        } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
            animCounters[0] = 0;
            if (npcQuestIndex < QuestData.getCount(0) - 1) {
                Game.timers[0] = 0;
                npcQuestIndex++;
                if (npcQuestIndex - questScroll == 6 && npcQuestIndex < QuestData.getCount(0) - 1) {
                    questScroll++;
                    return;
                }
            }
        } else if (controller.isKeyPressed(GameCanvas.keyBack)) {
            animCounters[0] = 0;
            closed = true;
            npcQuestIndex = 0;
            questScroll = 0;
            Game.timers[0] = 0;
        }
    }

    /**
     * NPC quest card. The left label offers the next step, finishing a taken quest or taking a new
     * one, drawn white when allowed and red otherwise; the card text scrolls above it.
     */
    private void drawNpcQuestDetail(Graphics g) {
        g.setColor(16777215);
        if (QuestData.isTaken(npcQuestIndex)) {
            if (QuestData.getStatus(npcQuestIndex, 0) == 1) {
                g.drawString("\u5b8c\u6210", 82, 219, 36);
            } else {
                g.setColor(16711680);
                g.drawString("\u5b8c\u6210", 82, 219, 36);
            }
        } else if (QuestData.canTake(npcQuestIndex)) {
            g.drawString("\u9886\u53d6", 82, 219, 36);
        } else {
            g.setColor(16711680);
            g.drawString("\u9886\u53d6", 82, 219, 36);
        }
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", 238, 219, 40);
        controller.canvas.drawScrollText(g, detailLines, 82, 28, 164, 16777215);
        // OK on a taken quest with status 1 finishes it if checkQuestItems passes; on an untaken
        // quest it accepts it when canTake allows. Any other case does nothing.
        if (controller.isKeyPressed(GameCanvas.keyOk)) {
            if (QuestData.isTaken(npcQuestIndex)) {
                if (QuestData.getStatus(npcQuestIndex, 0) == 1) {
                    if (checkQuestItems(npcQuestIndex)) {
                        questData.finish(npcQuestIndex);
                        // Achievement 14 unlocks once quest 0 reaches state 4.
                        if (!Game.achievements[14] && QuestData.quests[0].state == 4) {
                            Game.unlockAchievement((byte) 14);
                        }
                        short dialog;
                        // dialogs[1] here, and dialogs[0] on accepting, names a dialog to play
                        // after the screen closes; -1 means none.
                        if ((dialog = QuestData.quests[QuestData.getQuestIndex(npcQuestIndex, 0)].dialogs[1]) != -1) {
                            Game.dialogPending = true;
                            Game.dialogName = "dialog" + dialog;
                        }
                        closed = true;
                        return;
                    }
                    // When the bag check fails a message is shown and the quest stays taken.
                    showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                    return;
                }
            } else if (QuestData.canTake(npcQuestIndex)) {
                questData.accept(npcQuestIndex);
                short dialog;
                if ((dialog = QuestData.quests[QuestData.getQuestIndex(npcQuestIndex, 0)].dialogs[0]) != -1) {
                    Game.dialogPending = true;
                    Game.dialogName = "dialog" + dialog;
                }
                closed = true;
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyBack)) {
            // Back returns to the list; setMode(3) puts the cursor on its first entry.
            setMode(3);
        }
    }

    /**
     * Collects, for every target of type 8, params[0] repeated params[1] times, and asks the bag
     * whether it can take all of them. Example: a single target {50, 3} gives [50, 50, 50]. With
     * no such targets the check passes.
     */
    private boolean checkQuestItems(byte questId) {
        int questIndex = QuestData.getQuestIndex(questId, 0);
        int[] ids = new int[100];
        int total = 0;
        boolean result = true;
        for (int i = 0; i < QuestData.quests[questIndex].targets.length; i++) {
            if (QuestData.quests[questIndex].targets[i].type == 8) {
                for (int k = 0; k < QuestData.quests[questIndex].targets[i].params[1]; k++) {
                    ids[total] = QuestData.quests[questIndex].targets[i].params[0];
                    total++;
                }
            }
        }
        int[] required = new int[total];
        for (int i = 0; i < required.length; i++) {
            required[i] = ids[i];
        }
        if (total > 0 && !bag.canAcceptAll(required)) {
            result = false;
        }
        return result;
    }

    /**
     * Player quest card with an abandon option. OK opens a confirm and records action 16;
     * applyAction abandons the quest when the answer is yes.
     */
    private void drawQuestDetail(Graphics g) {
        g.setColor(16777215);
        g.drawString("\u653e\u5f03", 82, 219, 36);
        g.drawString("\u8fd4\u56de", 238, 219, 40);
        controller.canvas.drawScrollText(g, detailLines, 82, 28, 164, 16777215);
        if (popup != 0) {
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyOk)) {
            // showConfirm opens the popup first and the action code is set after, so the confirm
            // answer fills actionParams[2] and completes action 16.
            showConfirm("\u771f\u7684\u653e\u5f03\u4efb\u52a1\u5417?");
            actionParams[0] = 16;
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyBack)) {
            // setMode(0) zeroes the list position, so it is saved and restored to return to the
            // same quest row with the tab focused.
            byte savedIndex = this.questIndex;
            int savedScroll = this.questScroll;
            setMode(0);
            this.questIndex = savedIndex;
            this.questScroll = savedScroll;
            tabActive = true;
            tabIndex = 3;
        }
    }

    /**
     * Achievement description card; back returns to the achievement tab at the same row, with the
     * tab focused.
     */
    private void drawAchievementDetail(Graphics g) {
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", 238, 219, 40);
        controller.canvas.drawScrollText(g, detailLines, 82, 28, 164, 16777215);
        if (popup != 0) {
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyBack)) {
            byte savedIndex = this.achievementIndex;
            int savedScroll = this.achievementScroll;
            setMode(0);
            this.achievementIndex = savedIndex;
            this.achievementScroll = savedScroll;
            tabActive = true;
            tabIndex = 4;
        }
    }

    /**
     * Stage select: six tiles in two columns from STAGES starting at stagePage, a header with the
     * selected stage's two numbers, and entry checks on OK.
     */
    private void drawStageSelect(Graphics g) {
        drawBackground(g);
        Game.stageUi.title.draw(g, 90, 36, 20);
        Game.stageUi.titleBar.draw(g, 155, 33, 20);
        g.setColor(314047);
        g.drawLine(86, 33, 154, 33);
        g.setColor(1310192);
        g.drawLine(85, 33, 85, 51);
        // The header shows STAGES columns 2 and 3 for the tile under the cursor, with glyph 12
        // between them.
        Game.drawNumber(g, moneyDigits, STAGES[stageCursor + stagePage][2], 191, 36, false);
        moneyDigits[12].draw(g, 194, 40, 20);
        Game.drawNumber(g, moneyDigits, STAGES[stageCursor + stagePage][3], 208, 36, true);
        for (int i = 0; i < 6; i++) {
            int column = i % 2;
            int row = i / 2;
            stageFrame.draw(g, 122 + column * 75, 76 + row * 50, 3);
            // Icons come from one vertical strip, 48 by 22 per stage, row i + stagePage.
            stageIcons.drawRegion(g, 122 + column * 75 - 24, 76 + row * 50 - 11, 0, (i + stagePage) * 22, 48, 22, 0);
            Game.stageUi.stageNames[i + stagePage].draw(g, 122 + column * 75 - 24, 76 + row * 50 + 18, 20);
        }
        // stageCursor runs 0 to 5: column is cursor % 2, row is cursor / 2.
        stageCursorImage.draw(g, 122 + stageCursor % 2 * 75, 76 + stageCursor / 2 * 50, 3);
        if (popup != 0) {
            return;
        }
        // Up and down move by two within rows 0 to 2; left and right stay inside the row.
        if (controller.isKeyPressed(GameCanvas.keyUp)) {
            animCounters[0] = 0;
            if (stageCursor > 1) {
                stageCursor -= 2;
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
            animCounters[0] = 0;
            if (stageCursor < 4) {
                stageCursor += 2;
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyLeft)) {
            animCounters[0] = 0;
            if (stageCursor % 2 == 1) {
                stageCursor--;
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyRight)) {
            animCounters[0] = 0;
            if (stageCursor % 2 == 0) {
                stageCursor++;
                return;
            }
        } else {
            if (controller.isKeyPressed(GameCanvas.keyOk)) {
                // Tile 5 of page 0 is gated by achievement 22 instead of by a quest.
                if (stageCursor + stagePage == 5) {
                    if (Game.achievements[22]) {
                        animCounters[0] = 0;
                        Game.stageId = (byte) STAGES[stageCursor + stagePage][0];
                        Game.loadStep = 0;
                        Game.stageUi.loading = true;
                        controller.setState((byte) 19);
                        return;
                    }
                    showMessage("\u8fdb\u5165\u9700\u5b8c\u6210-\u7ec6\u5bdf\u5165\u5fae-\u7684\u6210\u5c31");
                    return;
                }
                // Other tiles need their quest in state 3 or 4.
                if (QuestData.quests[STAGES[stageCursor + stagePage][1]].state != 4
                        && QuestData.quests[STAGES[stageCursor + stagePage][1]].state != 3) {
                    showMessage("\u9700\u4efb\u52a1\u5f00\u542f");
                    return;
                }
                // While event flag 0 is unset and quest 0 is in state 3, entering first needs 7
                // free bag cells, and if runEvent(0) returns true the stage is not entered this
                // frame.
                if (!controller.isFlagSet((byte) 0) && QuestData.quests[0].state == 3) {
                    if (!GameController.hasFreeSlots(7)) {
                        showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                        return;
                    }
                    if (controller.runEvent((byte) 0)) {
                        return;
                    }
                }
                // Starting a stage sets the stage id, restarts loading at step 0 and switches the
                // controller to state 19.
                animCounters[0] = 0;
                Game.stageId = (byte) STAGES[stageCursor + stagePage][0];
                Game.loadStep = 0;
                Game.stageUi.loading = true;
                controller.setState((byte) 19);
                return;
            }
            if (controller.isKeyPressed(GameCanvas.keyBack)) {
                animCounters[0] = 0;
                closed = true;
                tabActive = false;
                // Back closes the screen and resets the bag selection the same way leaving a bag
                // screen does.
                inventoryIndex = 0;
                bagIndex = 0;
                itemIndex = 0;
                animCounters[0] = 0;
                Game.timers[0] = 0;
                currentBag.scrollRow = 0;
            }
        }
    }

    /**
     * NPC service menu drawn over the world: the NPC's options in two columns, a cursor with a
     * wipe animation, and the screen or step each option starts.
     */
    private void drawNpcMenu(Graphics g) {
        for (int i = 0; i < Game.npc.menuOptions.length; i++) {
            // Option i sits at column i % 2, row i / 2, spaced 100 by 30 px.
            Game.stageUi.npcMenuWords[Game.npc.menuOptions[i]].draw(g, 110 + i % 2 * 100, 40 + i / 2 * 30, 17);
        }
        Game.stageUi.npcCursor.draw(g, 160 + npcMenuIndex % 2 * 100, 40 + npcMenuIndex / 2 * 30 - 1, 17);
        Game.stageUi.npcCursor.drawRegion(g, 36 + npcMenuIndex % 2 * 100, 40 + npcMenuIndex / 2 * 30 - 1 + 16, 0, 0, 43, 7, 3);
        g.setColor(1310192);
        // The two highlight lines grow as animCounters[0] goes from 0 to 6. Example: at 0 the top
        // line spans x 133 to 138, at 6 it spans 73 to 138, both plus the column offset.
        g.drawLine(73 + (6 - animCounters[0]) * 10 + npcMenuIndex % 2 * 100, 40 + npcMenuIndex / 2 * 30 - 1,
                138 + npcMenuIndex % 2 * 100, 40 + npcMenuIndex / 2 * 30 - 1);
        g.drawLine(79 + npcMenuIndex % 2 * 100, 40 + npcMenuIndex / 2 * 30 - 1 + 22,
                144 - (6 - animCounters[0]) * 10 + npcMenuIndex % 2 * 100, 40 + npcMenuIndex / 2 * 30 - 1 + 22);
        if (animCounters[0] < 6) {
            animCounters[0]++;
        }
        if (popup != 0) {
            return;
        }
        // Up and down move between rows; down clamps to the last option. Example with 3 options:
        // down from 1 gives 3, clamped to 2.
        if (controller.isKeyPressed(GameCanvas.keyUp)) {
            animCounters[0] = 0;
            if (npcMenuIndex > 1) {
                npcMenuIndex -= 2;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
            animCounters[0] = 0;
            if (npcMenuIndex < 2) {
                npcMenuIndex += 2;
                if (npcMenuIndex > Game.npc.menuOptions.length - 1) {
                    npcMenuIndex = (byte) (Game.npc.menuOptions.length - 1);
                }
            }
        }
        // Left and right are read apart from up and down, so both can apply in one frame; right
        // clamps to the last option.
        if (controller.isKeyPressed(GameCanvas.keyLeft)) {
            animCounters[0] = 0;
            if (npcMenuIndex % 2 == 1) {
                npcMenuIndex--;
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyRight)) {
            animCounters[0] = 0;
            if (npcMenuIndex % 2 == 0) {
                npcMenuIndex++;
                if (npcMenuIndex > Game.npc.menuOptions.length - 1) {
                    npcMenuIndex = (byte) (Game.npc.menuOptions.length - 1);
                    return;
                }
            }
        } else {
            if (controller.isKeyPressed(GameCanvas.keyOk)) {
                animCounters[0] = 0;
                // Option codes: 0 queues the NPC's dialog from Game.npc.dialogId and closes, 1
                // quest list, 2 chip shop, 3 forge with empty inputs, 4 storage, 5 save with a
                // message, 6 and 8 stage select on page 0 or 6, 7 crystal shop.
                switch (Game.npc.menuOptions[npcMenuIndex]) {
                    case 0:
                        closed = true;
                        Game.dialogPending = true;
                        Game.dialogName = Game.npc.dialogId;
                        return;
                    case 1:
                        setMode(3);
                        return;
                    case 2:
                        shop = chipShop;
                        setMode(1);
                        return;
                    case 3:
                        forgeItems = new Item[2];
                        setMode(2);
                        return;
                    case 4:
                        setMode(4);
                        return;
                    case 5:
                        GameCanvas.saveGame();
                        showMessage("\u4fdd\u5b58\u5b8c\u6bd5");
                        return;
                    case 6:
                        stagePage = 0;
                        setMode(9);
                        return;
                    case 7:
                        shop = crystalShop;
                        setMode(1);
                        return;
                    case 8:
                        stagePage = 6;
                        setMode(9);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (controller.isKeyPressed(GameCanvas.keyBack)) {
                closed = true;
                npcMenuIndex = 0;
                animCounters[0] = 0;
            }
        }
    }

    /**
     * Draws a bag panel at (x, y): a scroll bar on the left whose knob follows the bag's
     * scrollRow, then the cells from (x + 26, y + 13). Setting the position here is what gives the
     * bag the origin used by the cursor maths.
     */
    private void drawBag(Graphics g, int x, int y, ItemBag bagView) {
        backPanel1.draw(g, x, y, 20);
        int barX = x + 7;
        int barTop = y + 7;
        g.setColor(14213344);
        g.fillRect(barX, barTop, 3, 58);
        g.setColor(5790816);
        g.fillRect(barX + 1, barTop, 1, 58);
        int knobY = scrollBarY(barTop, barTop + 56, bagView);
        g.setColor(16777215);
        g.fillRect(barX - 3, knobY - 3, 9, 7);
        g.setColor(16742925);
        g.fillRect(barX - 2, knobY - 2, 7, 5);
        g.setColor(13190659);
        g.fillRect(barX - 1, knobY - 2, 5, 5);
        bagView.setPosition(x + 26, y + 13);
        bagView.draw(g, rectFrame, controller.canvas.digits);
    }

    /**
     * Draws the two-frame selection cursor centred on (x, y); during a move it also marks the
     * source cell.
     */
    public final void drawCursor(Graphics g, int x, int y) {
        // The frame flips every three game frames; each frame is a 24 by 23 region stacked
        // vertically in the image.
        int frame = Game.frame / 3 % 2;
        selectCursor.drawRegion(g, x - 12, y - 11, 0, frame * 23, 24, 23, 0);
        if (actionParams[0] == 9) {
            // also mark the slot the item is being moved from
            int sourceX = moveSourceBag.originX + moveSourceIndex % moveSourceBag.columns * 21;
            // The source cell uses the same grid maths as the cursor and is drawn only if its row
            // is among the three visible rows.
            int sourceRow = moveSourceIndex / moveSourceBag.columns - moveSourceBag.scrollRow;
            int sourceY = moveSourceBag.originY + sourceRow * 22;
            if (sourceRow >= 0 && sourceRow < 3) {
                selectCursor.drawRegion(g, sourceX - 12, sourceY - 11, 0, 23, 24, 23, 0);
            }
        }
    }

    /**
     * Item action list for the selected cell: the bag's entries depend on screen and item, other
     * inventories keep their fixed menus. OK stores the entry's code in actionParams[0] and starts
     * the follow-up: a popup, a direct setup, or just closing so applyAction runs next frame.
     */
    private void drawItemMenu(Graphics g) {
        // Only the bag's menu is rebuilt, every frame, from the current item.
        if (currentInventory == bag) {
            switch (mode) {
                case 0:
                    if (tabIndex == 1) {
                        // Item types below 4 fill the five equipment slots. Types 5 to 7 can be
                        // used, and auto-use is added when the item allows it.
                        if (currentItem.type < 4) {
                            // 1 equips, 5 shows info, 9 moves and 6 discards; 0 uses the item and
                            // 7 sets its auto-use percentage.
                            currentInventory.menu = new byte[]{1, 5, 9, 6};
                            break;
                        }
                        if (currentItem.type > 4 && currentItem.type < 8) {
                            if (currentItem.autoUsable) {
                                currentInventory.menu = new byte[]{0, 7, 5, 9, 6};
                                break;
                            }
                            currentInventory.menu = new byte[]{0, 5, 9, 6};
                            break;
                        }
                        currentInventory.menu = new byte[]{5, 9, 6};
                        break;
                    }
                    if (tabIndex == 2) {
                        // Feeding (13) is offered only for types 1 to 3 and only with an active
                        // pet.
                        if (currentItem.type != 1 && currentItem.type != 2 && currentItem.type != 3 || Game.petIndex < 0) {
                            currentInventory.menu = new byte[]{5, 9, 6};
                            break;
                        }
                        currentInventory.menu = new byte[]{13, 5, 9, 6};
                    }
                    break;
                case 1:
                    // Selling is offered only for sellable items and only in the chip shop.
                    if (currentItem.sellable && shop == chipShop) {
                        bag.menu = new byte[]{4, 5, 9, 6};
                        break;
                    }
                    bag.menu = new byte[]{5, 9, 6};
                    break;
                case 2:
                    // Type 0 items can be upgraded (8), ids 136 to 144 can go into the forge (2),
                    // and other items get only info, move and discard.
                    if (currentItem.type == 0) {
                        currentInventory.menu = new byte[]{8, 5, 9, 6};
                        break;
                    }
                    if (currentItem.id != 136 && currentItem.id != 137 && currentItem.id != 138 && currentItem.id != 139
                            && currentItem.id != 140 && currentItem.id != 141 && currentItem.id != 142
                            && currentItem.id != 143 && currentItem.id != 144) {
                        currentInventory.menu = new byte[]{5, 9, 6};
                        break;
                    }
                    currentInventory.menu = new byte[]{2, 5, 9, 6};
                    break;
                case 4:
                    bag.menu = new byte[]{11, 5, 9, 6};
                    break;
                default:
                    break;
            }
        }
        // The list opens at the cursor, 35 px wide and 17 px per entry plus 4, kept inside the 320
        // by 240 screen. Example: 4 entries give height 72; at cursorY 200 the top would be 197,
        // so it moves up to 168.
        int menuX = cursorX - 3;
        int menuY = cursorY - 3;
        int menuHeight = 4 + currentInventory.menu.length * 17;
        if (menuX + 35 > 320) {
            menuX = 285;
        }
        if (menuY + menuHeight > 240) {
            menuY = 240 - menuHeight;
        }
        g.setColor(12631485);
        g.fillRect(menuX, menuY, 35, menuHeight);
        g.setColor(2367524);
        g.fillRect(menuX + 1, menuY + 2, 33, menuHeight - 4);
        g.setColor(16250100);
        g.drawLine(menuX + 1, menuY + menuHeight - 2, menuX + 35 - 1, menuY + menuHeight - 2);
        g.setColor(87971);
        g.fillRect(menuX + 1, menuY + 2 + menuIndex * 17, 33, 17);
        for (int i = 0; i < currentInventory.menu.length; i++) {
            menuWords[currentInventory.menu[i]].draw(g, menuX + 17, menuY + 10 + i * 17, 3);
        }
        // Up and down wrap over the entries.
        if (controller.isKeyPressed(GameCanvas.keyUp)) {
            if (--menuIndex < 0) {
                menuIndex = (byte) (currentInventory.menu.length - 1);
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
            if (++menuIndex > currentInventory.menu.length - 1) {
                menuIndex = 0;
                return;
            }
        } else {
            if (controller.isKeyPressed(GameCanvas.keyOk)) {
                // The code is stored before the switch, so the follow-up popups complete this same
                // action.
                actionParams[0] = (short) currentInventory.menu[menuIndex];
                switch (actionParams[0]) {
                    // Use closes the menu; code 0 needs nothing else, so applyAction uses the item
                    // next frame.
                    case 0:
                        setPopup(0);
                        return;
                    case 1:
                        // Equip target slot: melee weapon 0, ranged weapon 1, types 1 to 3 go to
                        // slots 2 to 4.
                        if (currentItem.type == 0) {
                            if (currentItem.ranged) {
                                actionParams[1] = 1;
                            } else {
                                actionParams[1] = 0;
                            }
                        } else {
                            actionParams[1] = (short) (currentItem.type + 1);
                        }
                        setPopup(0);
                        return;
                    case 2:
                    case 8:
                        // Ids 140 to 144 fill the second forge input and everything else the
                        // first; a type 0 item at forge level 10 or more is refused and cleared.
                        if (currentItem.id != 140 && currentItem.id != 141 && currentItem.id != 142 && currentItem.id != 143
                                && currentItem.id != 144) {
                            forgeItems[0] = currentItem;
                            if (forgeItems[0].type == 0 && forgeItems[0].stats.forgeLevel >= 10) {
                                forgeItems[0] = null;
                                showMessage("\u5df2\u8fbe\u5230\u6700\u9ad8\u953b\u9020\u7b49\u7ea7");
                                return;
                            }
                        } else {
                            forgeItems[1] = currentItem;
                        }
                        // With both inputs set the cost is (forge level + 1) times 100 chips, or
                        // 100 for ids 136 to 139. Example: level 2 costs 300. Too few chips shows
                        // a message and clears both inputs; otherwise a confirm asks, and its
                        // answer completes the action.
                        if (forgeItems[0] != null && forgeItems[1] != null) {
                            int cost;
                            if (forgeItems[0].id != 137 && forgeItems[0].id != 136 && forgeItems[0].id != 138
                                    && forgeItems[0].id != 139) {
                                cost = (forgeItems[0].stats.forgeLevel + 1) * 100;
                            } else {
                                cost = 100;
                            }
                            if (Role.chips < cost) {
                                showMessage("\u60a8\u7684\u82af\u7247\u4e0d\u591f,\u9700\u8981" + cost + "\u82af\u7247");
                                forgeItems = new Item[2];
                                break;
                            }
                            showConfirm("\u9700\u8981" + cost + "\u82af\u7247");
                            return;
                        }
                        // With one input chosen the forge screen stays, the menu closes and the
                        // action waits for the other input; a later menu choice replaces the code.
                        mode = 2;
                        popup = 0;
                        return;
                    case 3: {
                        // Most the player can buy: money divided by price, capped at the shop
                        // cell's count. Example: 350 chips, price 100, 5 in stock gives 3 and
                        // opens the count picker; exactly 1 goes straight to a confirm with count
                        // 1; 0 shows a message.
                        if (shop == chipShop) {
                            int amount;
                            if ((amount = Role.chips / currentItem.price) > currentBag.counts[itemIndex]) {
                                amount = currentBag.counts[itemIndex];
                            }
                            if (amount > 0) {
                                if (amount == 1) {
                                    actionParams[3] = 1;
                                    showConfirm("\u9700\u8981" + actionParams[3] * currentItem.price + "\u82af\u7247");
                                    break;
                                }
                                showCountSelect(amount);
                                break;
                            }
                            showMessage("\u60a8\u7684\u82af\u7247\u4e0d\u591f");
                            return;
                        }
                        int amount;
                        if ((amount = Role.crystals / currentItem.crystalPrice) > currentBag.counts[itemIndex]) {
                            amount = currentBag.counts[itemIndex];
                        }
                        if (amount > 0) {
                            if (amount == 1) {
                                actionParams[3] = 1;
                                showConfirm("\u9700\u8981" + actionParams[3] * currentItem.crystalPrice
                                        + "\u795e\u79d8\u6676\u4f53");
                                break;
                            }
                            showCountSelect(amount);
                            break;
                        }
                        showMessage("\u60a8\u7684\u795e\u79d8\u6676\u4f53\u4e0d\u591f");
                        return;
                    }
                    case 4:
                        // A single item goes straight to a sell confirm at a tenth of the price; a
                        // stack opens the count picker up to the stack size.
                        if (currentBag.counts[itemIndex] == 1) {
                            actionParams[3] = 1;
                            showConfirm("\u51fa\u552e\u4ef7\u683c" + actionParams[3] * currentItem.price / 10 + "\u82af\u7247");
                            return;
                        }
                        showCountSelect(currentBag.counts[itemIndex]);
                        return;
                    case 5:
                        setPopup(4);
                        return;
                    case 6:
                        showConfirm("\u771f\u7684\u4e22\u5f03" + currentItem.name + "\u5417?");
                        return;
                    case 7:
                        // Ids 128, 129, 130 and 147 set Game.autoHealPercent, others
                        // Game.autoItemPercent; the picker starts at the current value and allows
                        // 1 to 99.
                        if (currentItem.id != 130 && currentItem.id != 129 && currentItem.id != 128 && currentItem.id != 147) {
                            showCountSelect(99, Game.autoItemPercent);
                            return;
                        }
                        showCountSelect(99, Game.autoHealPercent);
                        return;
                    case 9:
                        // Start of a move: remember the source and close the menu. Action 9 also
                        // needs [1] and [3], which prepareMove fills when OK is pressed on the
                        // target cell.
                        moveSourceBag = currentBag;
                        moveSourceIndex = itemIndex;
                        setPopup(0);
                        return;
                    // Unequip, store and take need only the code, so closing the menu lets
                    // applyAction run them next frame.
                    case 10:
                        setPopup(0);
                        return;
                    case 11:
                        setPopup(0);
                        return;
                    case 12:
                        setPopup(0);
                        return;
                    case 13: {
                        // feed the item to the current pet: stat gain depends on item quality, item type and pet
                        statAnimTimer = 20;
                        // Gains are looked up by quality 0 to 3, item type 1 to 3 and pet 0 to 2.
                        // Example: quality 1, type 2, pet 1 gives life 67, energy 21, defense 1,
                        // crit 2, hit 2, dodge 1. Any other combination assigns nothing here.
                        switch (currentItem.stats.quality) {
                            case 0:
                                switch (currentItem.type) {
                                    case 1:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 17;
                                                statDelta[1] = 26;
                                                statDelta[2] = 2;
                                                statDelta[3] = 4;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 51;
                                                statDelta[1] = 17;
                                                statDelta[2] = 1;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 26;
                                                statDelta[1] = 51;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 18;
                                                statDelta[1] = 28;
                                                statDelta[2] = 2;
                                                statDelta[3] = 4;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 55;
                                                statDelta[1] = 18;
                                                statDelta[2] = 1;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 28;
                                                statDelta[1] = 55;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 16;
                                                statDelta[1] = 24;
                                                statDelta[2] = 2;
                                                statDelta[3] = 4;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 47;
                                                statDelta[1] = 16;
                                                statDelta[2] = 1;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 24;
                                                statDelta[1] = 47;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (currentItem.type) {
                                    case 1:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 20;
                                                statDelta[1] = 32;
                                                statDelta[2] = 2;
                                                statDelta[3] = 5;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 63;
                                                statDelta[1] = 20;
                                                statDelta[2] = 1;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 32;
                                                statDelta[1] = 63;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 21;
                                                statDelta[1] = 34;
                                                statDelta[2] = 2;
                                                statDelta[3] = 5;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 67;
                                                statDelta[1] = 21;
                                                statDelta[2] = 1;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 34;
                                                statDelta[1] = 67;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 19;
                                                statDelta[1] = 30;
                                                statDelta[2] = 2;
                                                statDelta[3] = 5;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 59;
                                                statDelta[1] = 19;
                                                statDelta[2] = 1;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 30;
                                                statDelta[1] = 59;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (currentItem.type) {
                                    case 1:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 24;
                                                statDelta[1] = 38;
                                                statDelta[2] = 3;
                                                statDelta[3] = 6;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 75;
                                                statDelta[1] = 24;
                                                statDelta[2] = 1;
                                                statDelta[3] = 3;
                                                statDelta[4] = 3;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 38;
                                                statDelta[1] = 75;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 26;
                                                statDelta[1] = 40;
                                                statDelta[2] = 3;
                                                statDelta[3] = 6;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 79;
                                                statDelta[1] = 26;
                                                statDelta[2] = 1;
                                                statDelta[3] = 3;
                                                statDelta[4] = 3;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 40;
                                                statDelta[1] = 79;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 22;
                                                statDelta[1] = 36;
                                                statDelta[2] = 3;
                                                statDelta[3] = 6;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            case 1:
                                                statDelta[0] = 71;
                                                statDelta[1] = 22;
                                                statDelta[2] = 1;
                                                statDelta[3] = 3;
                                                statDelta[4] = 3;
                                                statDelta[5] = 1;
                                                break;
                                            case 2:
                                                statDelta[0] = 36;
                                                statDelta[1] = 71;
                                                statDelta[2] = 1;
                                                statDelta[3] = 1;
                                                statDelta[4] = 1;
                                                statDelta[5] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (currentItem.type) {
                                    case 1:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 30;
                                                statDelta[1] = 44;
                                                statDelta[2] = 4;
                                                statDelta[3] = 7;
                                                statDelta[4] = 2;
                                                statDelta[5] = 2;
                                                break;
                                            case 1:
                                                statDelta[0] = 89;
                                                statDelta[1] = 30;
                                                statDelta[2] = 2;
                                                statDelta[3] = 4;
                                                statDelta[4] = 4;
                                                statDelta[5] = 2;
                                                break;
                                            case 2:
                                                statDelta[0] = 44;
                                                statDelta[1] = 89;
                                                statDelta[2] = 2;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 32;
                                                statDelta[1] = 46;
                                                statDelta[2] = 4;
                                                statDelta[3] = 8;
                                                statDelta[4] = 2;
                                                statDelta[5] = 2;
                                                break;
                                            case 1:
                                                statDelta[0] = 94;
                                                statDelta[1] = 32;
                                                statDelta[2] = 2;
                                                statDelta[3] = 4;
                                                statDelta[4] = 4;
                                                statDelta[5] = 2;
                                                break;
                                            case 2:
                                                statDelta[0] = 46;
                                                statDelta[1] = 94;
                                                statDelta[2] = 2;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (Game.petIndex) {
                                            case 0:
                                                statDelta[0] = 28;
                                                statDelta[1] = 42;
                                                statDelta[2] = 4;
                                                statDelta[3] = 7;
                                                statDelta[4] = 2;
                                                statDelta[5] = 2;
                                                break;
                                            case 1:
                                                statDelta[0] = 84;
                                                statDelta[1] = 28;
                                                statDelta[2] = 2;
                                                statDelta[3] = 4;
                                                statDelta[4] = 4;
                                                statDelta[5] = 2;
                                                break;
                                            case 2:
                                                statDelta[0] = 42;
                                                statDelta[1] = 84;
                                                statDelta[2] = 2;
                                                statDelta[3] = 2;
                                                statDelta[4] = 2;
                                                statDelta[5] = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // growth holds the pet's level, experience and experience needed for the next level
                        int[] growth;
                        // Below level 3 each feed adds 3 experience. Reaching the requirement adds
                        // a quarter of each current stat to the gains, carries the excess and
                        // raises the level. Example: {1, 8, 10} goes to 11 experience, so the
                        // level becomes 2 with 1 experience left.
                        if (Game.petIndex != -1 && (growth = pets.slots[Game.petIndex].items[0].growth)[0] < 3) {
                            growth[1] += 3;
                            if (growth[1] >= growth[2]) {
                                statDelta[0] += pets.slots[Game.petIndex].items[0].stats.life >> 2;
                                statDelta[1] += pets.slots[Game.petIndex].items[0].stats.energy >> 2;
                                statDelta[2] += pets.slots[Game.petIndex].items[0].stats.defense >> 2;
                                statDelta[3] += pets.slots[Game.petIndex].items[0].stats.crit >> 2;
                                statDelta[4] += pets.slots[Game.petIndex].items[0].stats.hit >> 2;
                                statDelta[5] += pets.slots[Game.petIndex].items[0].stats.dodge >> 2;
                                growth[1] -= growth[2];
                                growth[0]++;
                                // At level 3 achievement 12 unlocks, achievement 13 unlocks when
                                // all three pet slots hold a level 3 pet, and experience is set to
                                // the requirement so the bar shows full.
                                if (growth[0] == 3) {
                                    if (!Game.achievements[12]) {
                                        Game.unlockAchievement((byte) 12);
                                    }
                                    if (!Game.achievements[13]) {
                                        int allMaxed = 1;
                                        for (int k = 0; k < 3; k++) {
                                            if (pets.slots[k].items[0] == null || pets.slots[k].items[0].growth[0] != 3) {
                                                allMaxed = 0;
                                            }
                                        }
                                        if (allMaxed != 0) {
                                            Game.unlockAchievement((byte) 13);
                                        }
                                    }
                                    growth[1] = growth[2];
                                }
                            }
                        }
                        // One item is used up. Action 13 requires only [0], so applyAction clears
                        // the record next frame through its default branch.
                        currentBag.removeAt(itemIndex, 1);
                        setPopup(0);
                        break;
                    }
                    case 14:
                        // The chosen pet slot is the bag index within the pet inventory.
                        actionParams[1] = (short) bagIndex;
                        setPopup(0);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (controller.isKeyPressed(GameCanvas.keyBack)) {
                setPopup(0);
            }
        }
    }

    /**
     * Yes/no box: left selects yes (1), right no (0), OK writes the choice to actionParams[2];
     * back cancels the whole action. Any answer other than yes clears the forge inputs.
     */
    private void drawConfirm(Graphics g) {
        g.setColor(13552844);
        g.fillRect(101, 93, 118, 54);
        g.setColor(2367524);
        g.fillRect(104, 94, 112, 52);
        Game.drawText(g, confirmText, 110, 98, 100, 1, GameCanvas.font, 16777215);
        int choiceX;
        // Choice 0 puts the cursor on the no image at x 198, choice 1 on yes at x 123.
        if (confirmChoice == 0) {
            choiceX = 198;
        } else {
            choiceX = 123;
        }
        wordYes.draw(g, 123, 130, 3);
        wordNo.draw(g, 198, 130, 3);
        drawCursor(g, choiceX, 130);
        if (controller.isKeyPressed(GameCanvas.keyLeft)) {
            confirmChoice = 1;
            animCounters[1] = 0;
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyRight)) {
            confirmChoice = 0;
            animCounters[1] = 0;
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyOk)) {
            // Either answer fills [2], so the action becomes ready; applyAction acts only on 1 and
            // then clears the record.
            actionParams[2] = (short) confirmChoice;
            if (confirmChoice == 0) {
                forgeItems = new Item[2];
            }
            confirmChoice = 0;
            animCounters[1] = 0;
            Game.timers[1] = 0;
            setPopup(0);
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyBack)) {
            forgeItems = new Item[2];
            confirmChoice = 0;
            setPopup(0);
            clearAction();
            animCounters[1] = 0;
            Game.timers[1] = 0;
        }
    }

    /**
     * Full-screen item card: the name, then for items other than ids 149 to 151 its level
     * requirement, a skill line for weapons and its price; the wrapped text scrolls below.
     */
    private void drawItemInfo(Graphics g) {
        int textY = 15;
        drawBackground(g);
        g.setColor(16777215);
        textY += 10;
        g.drawString(currentItem.name + ":", 86, 25, 20);
        if (currentItem.id != 150 && currentItem.id != 149 && currentItem.id != 151) {
            if (currentItem.stats != null) {
                textY += 20;
                g.drawString("\u9700\u6c42\u7b49\u7ea7: " + currentItem.stats.level, 86, 45, 20);
            }
            textY += 20;
            if (currentItem.type == 0) {
                String skill = "\u65e0";
                // Weapon ids 124 to 127 each name a skill; other weapons show the default text.
                switch (currentItem.id) {
                    case 124:
                        skill = "\u6d41\u661f\u843d";
                        break;
                    case 125:
                        skill = "\u81f4\u6b7b\u6253\u51fb";
                        break;
                    case 126:
                        skill = "\u77ac\u6740\u65a9";
                        break;
                    case 127:
                        skill = "\u6b7b\u4ea1\u4e4b\u75d5";
                        break;
                    default:
                        break;
                }
                g.drawString("\u5fc5\u6740\u6280: " + skill, 86, textY, 20);
                textY += 20;
            }
            // crystalPrice -1 marks an item priced in chips; otherwise the crystal price is shown.
            if (currentItem.crystalPrice == -1) {
                g.drawString("\u4ef7\u503c: " + currentItem.price + " \u82af\u7247", 86, textY, 20);
            } else {
                g.drawString("\u4ef7\u503c: " + currentItem.crystalPrice + " \u795e\u79d8\u6676\u4f53", 86, textY, 20);
            }
        }
        textY += 22;
        // The text starts below the drawn lines; textY grows 20 px per line, so the scroll area
        // height is 255 - textY.
        controller.canvas.drawScrollText(g, itemInfoLines, 91, textY, 255 - textY, 16777215);
        if (controller.isKeyPressed(GameCanvas.keyBack)) {
            controller.canvas.scrollOffset = 0;
            setPopup(0);
        }
    }

    /**
     * Message box; it closes on any key once more than 7 frames have passed, and cancels the
     * pending action.
     */
    private void drawMessage(Graphics g) {
        g.setColor(13552844);
        g.fillRect(101, 93, 118, 54);
        g.setColor(2367524);
        g.fillRect(104, 94, 112, 52);
        Game.drawText(g, messageText, 110, 103, 100, 2, GameCanvas.font, 16777215);
        // keyState is checked directly, so any held key closes the box, not only OK or back.
        if (++messageTimer > 7 && controller.canvas.keyState != 0) {
            Game.timers[2] = 0;
            setPopup(0);
            messageTimer = 0;
            clearAction();
        }
    }

    /**
     * Count picker beside the bag: up raises, down lowers, both wrapping between 1 and maxCount;
     * OK stores the count in actionParams[3].
     */
    private void drawCountSelect(Graphics g) {
        int x = currentBag.originX + 90;
        int y = currentBag.originY + 30;
        int bounce;
        // bounce runs 0, 1, 2, 3, 2, 1, 0 over seven frames and moves the two arrows apart and
        // back.
        if ((bounce = Game.frame % 7) > 3) {
            bounce = 6 - bounce;
        }
        g.setColor(13552844);
        g.fillRect(x - 17, y - 9, 34, 18);
        g.setColor(2367524);
        g.fillRect(x - 16, y - 8, 32, 16);
        countArrow.draw(g, x - 6, y - 25 - bounce, 20);
        countArrow.drawRegion(g, x - 6, y - 14 + 25 + bounce, 0, 0, 12, 14, 3);
        Game.drawNumber(g, moneyDigits, count, x + 10, y - 6, false);
        // For the auto-use action a prompt box is drawn over the picker.
        if (actionParams[0] == 7) {
            g.setColor(13552844);
            g.fillRect(101, 93, 118, 54);
            g.setColor(2367524);
            g.fillRect(104, 94, 112, 52);
            Game.drawText(g,
                    "\u8bf7\u8bbe\u7f6e\u81ea\u52a8\u4f7f\u7528\u836f\u54c1\u7684\u6700\u4f4e\u8840\u91cf\u767e\u5206\u6bd4",
                    110, 103, 100, 1, GameCanvas.font, 16777215);
        }
        // Example with maxCount 5: down from 1 gives 5, up from 5 gives 1.
        if (controller.isKeyPressed(GameCanvas.keyDown)) {
            if (--count < 1) {
                count = maxCount;
                return;
            }
        } else if (controller.isKeyPressed(GameCanvas.keyUp)) {
            if (++count > maxCount) {
                count = 1;
                return;
            }
        } else {
            if (controller.isKeyPressed(GameCanvas.keyOk)) {
                actionParams[3] = (short) count;
                count = 1;
                // Sell and buy go on to a confirm with the total price; other actions, such as a
                // move or the auto-use percentage, are complete once the popup closes.
                if (actionParams[0] == 4) {
                    showConfirm("\u51fa\u552e\u4ef7\u683c" + actionParams[3] * currentItem.price / 10 + "\u82af\u7247");
                    return;
                }
                if (actionParams[0] == 3) {
                    if (shop == chipShop) {
                        showConfirm("\u5171\u9700\u8981" + actionParams[3] * currentItem.price + "\u82af\u7247");
                        return;
                    }
                    showConfirm("\u5171\u9700\u8981" + actionParams[3] * currentItem.crystalPrice + "\u795e\u79d8\u6676\u4f53");
                    return;
                }
                setPopup(0);
                return;
            }
            // Back cancels the whole action and resets the count.
            if (controller.isKeyPressed(GameCanvas.keyBack)) {
                count = 1;
                setPopup(0);
                clearAction();
            }
        }
    }

    /**
     * Called when OK lands on a cell during a move. Same item: merge, [1] 0 and [3] the smaller of
     * the target's room and the source count. Different item: swap, [1] 1. Empty target: [1] 0 and
     * [3] 1, or the count picker for a stack. Example: maxStack 99, target holds 95, source 10
     * gives 4.
     */
    private boolean prepareMove() {
        if (actionParams[0] == 9) {
            if (currentItem != null) {
                if (currentItem.id == moveSourceBag.items[moveSourceIndex].id) {
                    actionParams[3] = (short) (currentItem.maxStack - currentBag.counts[itemIndex]);
                    if (moveSourceBag.counts[moveSourceIndex] <= actionParams[3]) {
                        actionParams[3] = moveSourceBag.counts[moveSourceIndex];
                    }
                    actionParams[1] = 0;
                } else {
                    actionParams[1] = 1;
                    actionParams[3] = 0;
                }
            } else {
                if (moveSourceBag.counts[moveSourceIndex] == 1) {
                    actionParams[3] = 1;
                } else {
                    showCountSelect(moveSourceBag.counts[moveSourceIndex]);
                }
                actionParams[1] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Bag cursor keys for every bag screen. OK either completes a move or opens the item menu on a
     * filled cell; back cancels a move or leaves; arrows move inside the grid and, at an edge,
     * follow the bag's link that way.
     */
    private void handleBagInput() {
        if (popup != 0) {
            return;
        }
        if (controller.isKeyPressed(GameCanvas.keyOk)) {
            if (prepareMove()) {
                return;
            }
            if (currentItem != null) {
                setPopup(1);
                return;
            }
        } else {
            if (controller.isKeyPressed(GameCanvas.keyBack)) {
                // During a move, back only cancels the move.
                if (actionParams[0] == 9) {
                    clearAction();
                    return;
                }
                // On the main screen back only leaves the tab; other screens close.
                if (mode != 0) {
                    closed = true;
                }
                tabActive = false;
                inventoryIndex = 0;
                bagIndex = 0;
                itemIndex = 0;
                animCounters[0] = 0;
                Game.timers[0] = 0;
                currentBag.scrollRow = 0;
                return;
            }
            if (controller.isKeyPressed(GameCanvas.keyUp)) {
                animCounters[0] = 0;
                Game.timers[0] = 0;
                // At the top row up follows links[0]; otherwise the cursor moves one row and the
                // view scrolls back when it reaches the top visible row.
                if (cursorRow <= 0) {
                    switchBag(currentBag.links[0]);
                    return;
                }
                itemIndex -= currentBag.columns;
                if (cursorRow - currentBag.scrollRow == 0 && currentBag.scrollRow > 0) {
                    currentBag.scrollRow--;
                    return;
                }
            } else if (controller.isKeyPressed(GameCanvas.keyDown)) {
                animCounters[0] = 0;
                Game.timers[0] = 0;
                // At the last row down follows links[1]; otherwise itemIndex moves one row,
                // clamped to the last cell for a short last row, and the view scrolls when the
                // cursor reaches the inventory's last visible row and more rows are hidden.
                if (cursorRow >= currentBag.rows - 1) {
                    switchBag(currentBag.links[1]);
                    return;
                }
                itemIndex += currentBag.columns;
                if (itemIndex > currentBag.capacity - 1) {
                    itemIndex = (short) (currentBag.capacity - 1);
                }
                if (cursorRow - currentBag.scrollRow == currentInventory.visibleRows - 1
                        && currentBag.scrollRow < currentBag.maxScroll) {
                    currentBag.scrollRow++;
                    return;
                }
            } else {
                if (controller.isKeyPressed(GameCanvas.keyLeft)) {
                    animCounters[0] = 0;
                    Game.timers[0] = 0;
                    if (cursorColumn > 0) {
                        itemIndex--;
                        return;
                    }
                    switchBag(currentBag.links[2]);
                    return;
                }
                if (controller.isKeyPressed(GameCanvas.keyRight)) {
                    animCounters[0] = 0;
                    Game.timers[0] = 0;
                    // In the last row only lastRowColumns cells exist, so right leaves the bag
                    // earlier there.
                    byte rowColumns = cursorRow == currentBag.rows - 1 ? currentBag.lastRowColumns : currentBag.columns;
                    if (cursorColumn < rowColumns - 1) {
                        itemIndex++;
                        return;
                    }
                    switchBag(currentBag.links[3]);
                }
            }
        }
    }

    /**
     * Carries out the recorded action once all its parameters are set, then clears the record.
     * Codes that need a confirm act only when [2] is 1.
     */
    private void applyAction() {
        if (!isActionReady(actionParams[0])) {
            return;
        }
        switch (actionParams[0]) {
            case 0:
                currentBag.useItem(itemIndex);
                break;
            case 1:
                // Equip needs the player level to meet the item level; the bag cell and equipment
                // slot swap, stats recalculate, and the weapon mode follows whether the newly
                // equipped item is ranged.
                if (Role.level >= currentItem.stats.level) {
                    swap(currentBag, itemIndex, equipment.slots[actionParams[1]], 0);
                    Role.recalc(Game.player);
                    if (currentItem.ranged) {
                        Game.setWeaponMode(1);
                        break;
                    }
                    Game.setWeaponMode(0);
                    break;
                }
                showMessage("\u9700\u8981" + currentItem.stats.level + "\u7ea7\u624d\u80fd\u88c5\u5907");
                break;
            case 2:
            case 8:
                if (actionParams[2] == 1) {
                    int bonus = 0;
                    // Bonus 1 to 5 from the second input's id 140 to 144.
                    switch (forgeItems[1].id) {
                        case 140:
                            bonus = 1;
                            break;
                        case 141:
                            bonus = 2;
                            break;
                        case 142:
                            bonus = 3;
                            break;
                        case 143:
                            bonus = 4;
                            break;
                        case 144:
                            bonus = 5;
                            break;
                        default:
                            break;
                    }
                    if (forgeItems[0].id != 137 && forgeItems[0].id != 136 && forgeItems[0].id != 138 && forgeItems[0].id != 139) {
                        int cost = (forgeItems[0].stats.forgeLevel + 1) * 100;
                        Role.chips -= cost;
                        currentInventory.removeItem(forgeItems[1].id, 1);
                        questData.onItemChanged(forgeItems[1].id, -1, false);
                        // Success chance: base (10 - level) * 10, times bonus, divided by the
                        // level rounded down to even (at least 1), capped at 100. Example: level
                        // 3, bonus 2 gives 70*2/2 = 70, so a roll of 0 to 99 below 70 upgrades.
                        // Level 5, bonus 1 gives 50/4 = 12.
                        int baseChance = (10 - forgeItems[0].stats.forgeLevel) * 10;
                        int divisor;
                        if ((divisor = forgeItems[0].stats.forgeLevel / 2 * 2) == 0) {
                            divisor = 1;
                        }
                        int chance;
                        if ((chance = baseChance * bonus / divisor) > 100) {
                            chance = 100;
                        }
                        if (Game.random(0, 99) < chance) {
                            Game.upgradeItem(forgeItems[0]);
                            showMessage("\u5347\u7ea7\u6210\u529f");
                        } else {
                            showMessage("\u5347\u7ea7\u5931\u8d25");
                        }
                    } else {
                        // Ids 136 to 139: both inputs are consumed for 100 chips and
                        // Game.craftItem builds a new item into the bag. Each item change is
                        // reported to questData.
                        Role.chips -= 100;
                        currentInventory.removeItem(forgeItems[0].id, 1);
                        currentInventory.removeItem(forgeItems[1].id, 1);
                        questData.onItemChanged(forgeItems[0].id, -1, false);
                        questData.onItemChanged(forgeItems[1].id, -1, false);
                        Item crafted = Game.craftItem(forgeItems[0].id, forgeItems[1].id);
                        bag.addItem(crafted);
                        questData.onItemChanged(crafted.id, 1, false);
                        showMessage("\u5236\u9020\u6210\u529f");
                    }
                    forgeItems = new Item[2];
                }
                break;
            case 3:
                if (actionParams[2] == 1) {
                    // Buying needs a free bag cell or enough stack room for the count; then items
                    // move from the shop cell to the bag and count times price is paid.
                    if (!bag.hasFreeSlot() && bag.freeSpaceFor(currentItem.id) < actionParams[3]) {
                        showMessage("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                    } else {
                        bag.addItems(currentItem, actionParams[3]);
                        shop.slots[0].removeAt(itemIndex, actionParams[3]);
                        if (shop == chipShop) {
                            Role.chips -= actionParams[3] * currentItem.price;
                        } else {
                            Role.crystals -= actionParams[3] * currentItem.crystalPrice;
                        }
                        questData.onItemChanged(currentItem.id, actionParams[3], false);
                    }
                }
                break;
            case 4:
                if (actionParams[2] == 1) {
                    // Selling removes the count and pays count times price divided by 10, rounded
                    // down. Example: 3 at price 25 gives 7 chips.
                    currentBag.removeAt(itemIndex, actionParams[3]);
                    Role.chips += actionParams[3] * currentItem.price / 10;
                    questData.onItemChanged(currentItem.id, -actionParams[3], false);
                }
                break;
            case 6:
                if (actionParams[2] == 1) {
                    currentBag.discardAt(itemIndex);
                }
                break;
            case 7:
                if (currentItem.id != 130 && currentItem.id != 129 && currentItem.id != 128 && currentItem.id != 147) {
                    Game.autoItemPercent = (byte) actionParams[3];
                    break;
                }
                Game.autoHealPercent = (byte) actionParams[3];
                break;
            case 9:
                // Merge or fill ([1] 0) places the count in the target and takes it from the
                // source; [1] 1 swaps the two cells whole.
                if (actionParams[1] == 0) {
                    currentBag.putAt(itemIndex, moveSourceBag.items[moveSourceIndex], actionParams[3]);
                    moveSourceBag.removeAt(moveSourceIndex, actionParams[3]);
                    break;
                }
                swap(currentBag, itemIndex, moveSourceBag, moveSourceIndex);
                break;
            case 10:
                // Unequip: the item goes to the bag if it fits, then the slot empties and stats
                // recalculate.
                if (bag.addItem(currentItem)) {
                    currentBag.clearAt(itemIndex);
                    Role.recalc(Game.player);
                    break;
                }
                showMessage("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                break;
            case 11: {
                int moved;
                // Store and take move as many as the receiving side accepts; addItems returns that
                // number, and only 0 shows a message. Quest item counts go down on storing and up
                // on taking.
                if ((moved = storage.addItems(currentItem, currentBag.counts[itemIndex])) > 0) {
                    currentBag.removeAt(itemIndex, moved);
                    questData.onItemChanged(currentItem.id, -moved, false);
                    break;
                }
                showMessage("\u4ed3\u5e93\u680f\u4f4d\u4e0d\u8db3");
                break;
            }
            case 12: {
                int moved;
                if ((moved = bag.addItems(currentItem, currentBag.counts[itemIndex])) > 0) {
                    currentBag.removeAt(itemIndex, moved);
                    questData.onItemChanged(currentItem.id, moved, false);
                    break;
                }
                showMessage("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                break;
            }
            case 14:
                // Pet selection uses the slot in [1], updates the pet animation and recalculates
                // the player.
                Game.selectPet((byte) actionParams[1]);
                if (Game.petIndex != -1) {
                    petAvatar.setAction(Game.petIndex + 2);
                }
                Role.recalc(Game.player);
                break;
            case 16:
                if (actionParams[2] == 1) {
                    // The quest under the cursor is abandoned. The screen then returns to the
                    // quest tab with the tab active, on the same row and scroll as far as the
                    // shorter list allows.
                    questData.abandon(questIndex);
                    byte savedIndex = this.questIndex;
                    int savedScroll = this.questScroll;
                    setMode(0);
                    this.questIndex = savedIndex;
                    this.questScroll = savedScroll;
                    if (questScroll > 0 && questScroll > QuestData.getCount(1) - 7) {
                        questScroll--;
                    }
                    tabActive = true;
                    tabIndex = 3;
                    if (questIndex >= QuestData.getCount(1)) {
                        if (QuestData.getCount(1) != 0) {
                            questIndex = (byte) (QuestData.getCount(1) - 1);
                        } else {
                            setMode(0);
                            tabIndex = 3;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Also runs after a no answer, so a declined action leaves nothing pending.
        clearAction();
    }

    /**
     * Checks that every REQUIRED_PARAMS entry for the action is set. Example: buy (3) needs [0],
     * [3] and [2], so it waits through the count picker and the confirm.
     */
    private boolean isActionReady(short action) {
        if (action == -1) {
            return false;
        }
        for (int i = 0; i < REQUIRED_PARAMS[action].length; i++) {
            if (actionParams[REQUIRED_PARAMS[action][i]] == -1) {
                return false;
            }
        }
        return true;
    }

    private void clearAction() {
        for (int i = 0; i < actionParams.length; i++) {
            actionParams[i] = -1;
        }
    }

    /**
     * Knob y between top and bottom in proportion to bagView.scrollRow; the maximum comes from the
     * bag under the cursor, and a maximum of 0 keeps the knob at top. Example: range 56, scrollRow
     * 2, maxScroll 4 gives top + 28.
     */
    private int scrollBarY(int top, int bottom, ItemBag bagView) {
        short maxScroll;
        if ((maxScroll = inventories[inventoryIndex].slots[bagIndex].maxScroll) == 0) {
            return top;
        }
        int range = bottom - top;
        return range * bagView.scrollRow / maxScroll + top;
    }

    /**
     * Follows a bag link {inventory, bag}; -1 means none. During a move only links inside the same
     * inventory are followed. The old bag's scroll resets, since currentBag still names it until
     * the next paint.
     */
    private void switchBag(byte[] link) {
        if (link[0] != -1 && (actionParams[0] != 9 || actionParams[0] == 9 && inventoryIndex == link[0])) {
            inventoryIndex = link[0];
            bagIndex = link[1];
            itemIndex = 0;
            animCounters[0] = 0;
            currentBag.scrollRow = 0;
        }
    }

    public final Item getItemAt(int index) {
        return equipment.slots[index].items[0];
    }

    /**
     * Exchanges item and count of two cells and keeps each bag's itemCount right. moved is +1 when
     * only the first cell was filled, -1 when only the second was, 0 otherwise. Example: a filled
     * first cell and an empty second give first -1 and second +1.
     */
    public static void swap(ItemBag first, int firstIndex, ItemBag second, int secondIndex) {
        int moved = (first.items[firstIndex] == null ? 0 : 1) - (second.items[secondIndex] == null ? 0 : 1);
        Item item = first.items[firstIndex];
        short itemCount = first.counts[firstIndex];
        first.items[firstIndex] = second.items[secondIndex];
        first.counts[firstIndex] = second.counts[secondIndex];
        first.itemCount -= moved;
        second.items[secondIndex] = item;
        second.counts[secondIndex] = itemCount;
        second.itemCount += moved;
    }

    private void showConfirm(String text) {
        this.confirmText = text;
        setPopup(3);
    }

    public final void showMessage(String text) {
        this.messageText = text;
        setPopup(5);
    }

    /**
     * Opens the count picker with its upper bound capped at 99.
     */
    private void showCountSelect(int max) {
        this.maxCount = max;
        if (this.maxCount > 99) {
            this.maxCount = 99;
        }
        setPopup(6);
    }

    /**
     * Presets the shown count before opening the picker.
     */
    private void showCountSelect(int max, int initial) {
        this.count = initial;
        showCountSelect(max);
    }

    /**
     * Loads every image and builds the two avatars; the player avatar uses the alternate sprite on
     * stage type 2 and starts on action 1.
     */
    public final void loadImages() {
        tabButton = Game.loadImage("pbutton1.png");
        this.tabButtonSelected = Game.loadImage("pbutton2.png");
        infoFace = Game.loadImage("pinfoface.png");
        lifeFrame = Game.loadImage("pinfolifeframe.png");
        lifeBar = Game.loadImage("pinfolifebar.png");
        manaBar = Game.loadImage("pinfomanabar.png");
        wordBar = Game.loadImage("pwordbar.png");
        selectCursor = Game.loadImage("pselect.png");
        backPanel1 = Game.loadImage("pback1.png");
        backPanel2 = Game.loadImage("pback2.png");
        rectFrame = Game.loadImage("prect.png");
        chipIcon = Game.loadImage("pmoney1.png");
        crystalIcon = Game.loadImage("pmoney2.png");
        spriteBack = Game.loadImage("pspriteback.png");
        spriteOther1 = Game.loadImage("pspriteother1.png");
        spriteOther2 = Game.loadImage("pspriteother2.png");
        petLevel = Game.loadImage("ppetlv.png");
        countArrow = Game.loadImage("pcountarrow.png");
        arrowUp = Game.loadImage("parrowup.png");
        arrowDown = Game.loadImage("parrowdown.png");
        successFrame = Game.loadImage("psuccessframe.png");
        successBar = Game.loadImage("psuccessbar.png");
        wordStatus = Game.loadImage("pwordzhuangtai.png");
        wordBag = Game.loadImage("pwordbeibao.png");
        wordPet = Game.loadImage("pwordchongwu.png");
        wordAchievement = Game.loadImage("pwordchengjiu.png");
        wordQuest = Game.loadImage("pwordrenwu.png");
        wordHp = Game.loadImage("pwordhp.png");
        wordEn = Game.loadImage("pworden.png");
        wordFight = Game.loadImage("pwordgedou.png");
        wordShoot = Game.loadImage("pwordsheji.png");
        wordDefense = Game.loadImage("pwordfangyu.png");
        wordHit = Game.loadImage("pwordmingzhong.png");
        wordDodge = Game.loadImage("pwordshanbi.png");
        wordCrit = Game.loadImage("pwordbaoji.png");
        wordPetLife = Game.loadImage("pwordpetshengming.png");
        wordPetEnergy = Game.loadImage("pwordpetnengliang.png");
        wordPetDefense = Game.loadImage("pwordpetfangyu.png");
        wordPetCrit = Game.loadImage("pwordpetbaoji.png");
        wordPetHit = Game.loadImage("pwordpetmingzhong.png");
        wordPetDodge = Game.loadImage("pwordpetshanbi.png");
        wordPetFight = Game.loadImage("pwordpetgedou.png");
        wordPetShoot = Game.loadImage("pwordpetsheji.png");
        menuWords = new Image[15];
        for (int i = 0; i < menuWords.length; i++) {
            menuWords[i] = Game.loadImage("pwordmenu" + i + ".png");
        }
        wordYes = Game.loadImage("wordshi.png");
        wordNo = Game.loadImage("wordfou.png");
        wordCompletion = Game.loadImage("pwordwanchengdu.png");
        infoDigits = new Image[10];
        for (int i = 0; i < infoDigits.length; i++) {
            infoDigits[i] = Game.loadImage("pnumberinfodown" + i + ".png");
        }
        levelDigits = new Image[10];
        for (int i = 0; i < levelDigits.length; i++) {
            levelDigits[i] = Game.loadImage("pnumberinfolv" + i + ".png");
        }
        moneyDigits = new Image[13];
        for (int i = 0; i < moneyDigits.length; i++) {
            moneyDigits[i] = Game.loadImage("pnumbermoney" + i + ".png");
        }
        redDigits = new Image[10];
        for (int i = 0; i < redDigits.length; i++) {
            redDigits[i] = Game.loadImage("pnumberred" + i + ".png");
        }
        greenDigits = new Image[10];
        for (int i = 0; i < greenDigits.length; i++) {
            greenDigits[i] = Game.loadImage("pnumbergreen" + i + ".png");
        }
        whiteDigits = new Image[10];
        for (int i = 0; i < whiteDigits.length; i++) {
            whiteDigits[i] = Game.loadImage("pnumberwhite" + i + ".png");
        }
        playerAvatar = new Avatar();
        if (Game.getStageType(Game.stageId) == 2) {
            playerAvatar.load(Game.altPlayerSprite);
        } else {
            playerAvatar.load(Game.playerSprite);
        }
        playerAvatar.setAction(1);
        petAvatar = new Avatar();
        petAvatar.load(Game.petSprite);
        if (Game.petIndex != -1) {
            petAvatar.setAction(Game.petIndex + 2);
        }
    }

    /**
     * Fresh game: creates bag, equipment, storage and pet cells, gives a starting pet and five
     * starting equipment items, then resets quests.
     */
    public final void newGame() {
        bag.createSlot(72, 0);
        bag.layout();
        for (int i = 0; i < equipment.getSlotCount(); i++) {
            equipment.createSlot(1, i);
        }
        equipment.layout();
        storage.layout();
        initStorage(18, 0);
        for (int i = 0; i < pets.getSlotCount(); i++) {
            pets.createSlot(1, i);
        }
        pets.layout();
        pets.slots[0].add(new Item(149));
        equipment.slots[0].add(new Item(177));
        equipment.slots[1].add(new Item(180));
        equipment.slots[2].add(new Item(115));
        equipment.slots[3].add(new Item(107));
        equipment.slots[4].add(new Item(123));
        // The starting items get level 1; slot 1 attack is multiplied by 8 and slot 0 by 2 through
        // shifts, and both weapon slots get flags 7.
        getItemAt(0).stats.level = 1;
        getItemAt(1).stats.level = 1;
        getItemAt(1).stats.attack = getItemAt(1).stats.attack << 3;
        getItemAt(0).stats.attack = getItemAt(0).stats.attack << 1;
        getItemAt(0).stats.flags = 7;
        getItemAt(1).stats.flags = 7;
        getItemAt(2).stats.level = 1;
        getItemAt(3).stats.level = 1;
        getItemAt(4).stats.level = 1;
        questData.reset();
    }

    /**
     * Reads in the order save writes: bag, each equipment slot, storage capacity as a short then
     * storage, Game.progressFlag as a byte, each pet slot, then quests. Cells are created before
     * each read so the bags exist to load into.
     */
    public final void load(DataInputStream stream) throws Exception {
        bag.createSlot(72, 0);
        bag.layout();
        bag.slots[0].load(stream);
        for (int i = 0; i < equipment.getSlotCount(); i++) {
            equipment.createSlot(1, i);
        }
        equipment.layout();
        for (int i = 0; i < equipment.getSlotCount(); i++) {
            equipment.slots[i].load(stream);
        }
        initStorage(stream.readShort(), 0);
        storage.slots[0].load(stream);
        Game.progressFlag = stream.readByte();
        for (int i = 0; i < pets.getSlotCount(); i++) {
            pets.createSlot(1, i);
        }
        pets.layout();
        for (int i = 0; i < pets.getSlotCount(); i++) {
            pets.slots[i].load(stream);
        }
        questData.load(stream);
    }

    /**
     * Writes bag, equipment, storage capacity and contents, progress flag, pets and quests; any
     * change here needs the matching change in load.
     */
    public final void save(DataOutputStream stream) throws Exception {
        bag.slots[0].save(stream);
        for (int i = 0; i < equipment.getSlotCount(); i++) {
            equipment.slots[i].save(stream);
        }
        stream.writeShort(storage.slots[0].capacity);
        storage.slots[0].save(stream);
        stream.writeByte(Game.progressFlag);
        for (int i = 0; i < pets.getSlotCount(); i++) {
            pets.slots[i].save(stream);
        }
        QuestData.save(stream);
    }
}
