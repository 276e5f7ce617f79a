/*
 * Turns a tap on a map object into a server request chosen by the object's type, then applies the
 * reply to the map, player, viewport or a screen. The public entry is activate. It picks one
 * handler per type code, and each handler sends the object's extraName under a request code and
 * branches on the reply code that is read back. When a reply carries a refusal with a gold,
 * crystal or item requirement, a CrystalShop prompt is opened whose callbacks come back through
 * performAction and runPendingAction. The fields questIndex and pendingIndex, plus the GameContext
 * singleton, carry the target object across that round trip, so they must be set before a prompt
 * opens.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Handles interactions with map objects: sends the request that matches the
 * object's type to the server and acts on the reply, offering crystal, gold or
 * item prompts when the server reports missing requirements.
 */
public final class QuestActionHandler implements ActionTarget {

    /**
     * Single shared handler. Prompt callbacks are built with this object, so they all reach the
     * same questIndex and pendingIndex.
     */
    public static final QuestActionHandler instance = new QuestActionHandler();

    /**
     * Private, so the static instance above is the only object of this class.
     */
    private QuestActionHandler() {
    }

    /**
     * Object slot whose quest is being checked. tryCompleteQuest writes it, and every
     * checkQuestCompletion call reads it, including retries run from runPendingAction cases 2 and
     * 4.
     */
    public int questIndex;

    /**
     * Object slot to retry when a gold or item prompt confirms with action 3. It is set only on
     * branches whose prompt has a confirm callback; crystal prompts pass null there and leave it
     * unchanged.
     */
    public int pendingIndex;

    /**
     * Returns false without any network traffic when the object has a non-empty label and
     * GameState reports no blocking condition for it on this map. Otherwise it returns false only
     * on an unexpected reply code or an exception. A reply that leads to onIntegrityFailure still
     * returns true.
     */
    private static boolean deleteItem(int index) {
        boolean success = true;

        MapObject props = GameClient.mapData.objects[index];
        // This check runs before the loading screen starts, so the early return has no
        // releaseResources call to balance.
        if (props.label != null && props.label.length() > 0 && !GameState.instance.hasBlockingCondition(props.label, GameClient.mapData.mapName)) {
            return false;
        }

        // Every request method here starts the loading screen and calls releaseResources after the
        // try/catch. That way the screen is released on the accepted, refused and exception paths
        // alike.
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140100);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            // The reply code must be read first. Every later read depends on which branch it
            // selects.
            final int opcode = packet.in.readInt();
            if (opcode == 4140101) {
                // The message string sits in the reply before the battle update data, so the two
                // reads must keep this order.
                String message = packet.in.readUTF();
                GameClient.applyBattleUpdate(packet);
                // The object is committed before progress is dispatched, so any listener reached
                // through dispatchProgress already sees the object with state 1.
                commitItem(index);
                GameState.instance.dispatchProgress(GameClient.mapData.mapName, (short) index, GameClient.mapData.objects[index].label);
                new ShopScreen().showWithDefaults(185, message);
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
                // An unrecognized reply is treated as a failure and shows the same fallback text
                // as the exception path.
                success = false;
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            success = false;
        }
        LoadingScreen.releaseResources();

        return success;
    }

    /**
     * Returns true when a handler ran or when the selected handler reports success. It returns
     * false when chat input is busy and the call is not forced, or when the type has no case.
     * Passing now = true is how runPendingAction retries: it skips the busy check and is handed on
     * to the handlers that accept it.
     */
    public final boolean activate(final int index, boolean now) {
        // A forced call ignores the busy state. This lets a retry run while the prompt that
        // triggered it is still closing.
        if (ChatInput.instance.isBusy() && !now) {
            return false;
        }

        // The timestamp is stamped before dispatch. Even a type that falls to default, or a
        // handler that later fails, leaves it updated.
        GameClient.mapData.objects[index].timestamp = GameUtil.frameTime;

        // Most cases store selectedIndex before calling their handler, because failure branches
        // and cancel action 5 read it back from GameContext.
        switch (GameClient.mapData.objects[index].type) {
            case 406:
                GameContext.instance.selectedIndex = index;
                processItemAction(index, now);
                return true;

            case 405:
                GameContext.instance.selectedIndex = index;
                handleUpgrade(index, now);
                return true;

            case 404:
                GameContext.instance.selectedIndex = index;
                handleTrade(index, now);
                return true;

            case 409:
                GameContext.instance.selectedIndex = index;
                // This case returns the quest check result instead of a fixed true. The caller
                // learns when nothing was shown.
                return tryCompleteQuest(index);

            case 408:
                GameContext.instance.selectedIndex = index;
                showMessage(index);
                return true;

            case 407:
                GameContext.instance.selectedIndex = index;
                handleRemove(index);
                return true;

            case 403:
                GameContext.instance.selectedIndex = index;
                handleQuestReward(index);
                return true;

            case 402:
                GameContext.instance.selectedIndex = index;
                acceptQuest(index);
                return true;

            case 401:
                GameContext.instance.selectedIndex = index;
                // Returns deleteItem's own result, so a label gate that blocks the request makes
                // activate return false.
                return deleteItem(index);

            case 1:
                GameContext.instance.selectedIndex = index;
                // When player.state is 1 nothing is shown, but activate still returns true.
                if (GameClient.player.state != 1) {
                    new ShopScreen().showWithDefaults(174, GameClient.mapData.objects[index].extraName);
                }
                return true;

            // Unlike every other case, this one leaves selectedIndex unchanged and hands the slot
            // straight to startAttack.
            case 0:
                GameClient.startAttack(1, index);
                return true;

            default:
                // Unrecognized type → not handled
                return false;
        }
    }

    /**
     * On acceptance, stores the quest name and note, reads both reward lists into GameContext,
     * then opens chat input 190. On refusal, reads the requirement package and shows at most one
     * payment prompt.
     */
    private void acceptQuest(int index) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140210);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140211) {
                // The quest name comes from the local object, not from the reply; only the note is
                // read from the packet.
                GameContext.instance.questName = GameClient.mapData.objects[index].extraName;
                GameContext.instance.questNote = packet.in.readUTF();

                // The two lists follow the note in the reply and must be read in this order. Each
                // reader uses its own field layout.
                readQuestList(packet);

                readSecondaryQuestList(packet);

                // Chat input opens only after both lists have been parsed, so whatever it shows
                // finds GameContext already filled.
                ChatInput.instance.open(190);
            } else if (opcode == 4140212) {
                // Server denied quest → read gate message and requirement package
                String gateMsg   = packet.in.readUTF();
                // The refusal layout is message, then int crystals, then long gold, then an
                // optional SaveRecord. Reading them out of order would misalign every later value.
                int    gCrys     = packet.in.readInt();
                long   gGold     = packet.in.readLong();
                SaveRecord gTrade = SaveRecord.readOptional(packet.in);

                // Gold takes priority over crystals, and crystals over items. For example, gGold =
                // 0, gCrys = 5 and a non-null gTrade opens only the crystal prompt. The gold value
                // is passed twice, in both amount positions.
                if (gGold > 0) {
                    // Stored before the prompt opens, so confirm action 3 retries this same object
                    // with now = true.
                    pendingIndex = index;
                    CrystalShop.showExchangePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            gGold, gGold,
                            null,
                            gateMsg,
                            null);
                } else if (gCrys > 0) {
                    // The confirm callback is null, so a crystal prompt offers no retry, and
                    // pendingIndex is not touched on this branch.
                    CrystalShop.showCrystalPrompt(
                            null,
                            new PendingCall(this, 5),
                            gCrys,
                            null, gateMsg, null);
                } else if (gTrade != null) {
                    pendingIndex = index;
                    CrystalShop.showTradePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            gTrade,
                            null, gateMsg, null);
                } else {
                    // No payment option but server refused → plain error
                    new ShopScreen().showWithDefaults(185, gateMsg);
                }
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }

        LoadingScreen.releaseResources();
    }

    /**
     * Replaces GameContext.heroes with a new array of the announced size. A count of zero leaves
     * it empty. A negative count throws, which the callers here turn into the fallback message.
     * Per entry the layout is three strings, the HeroData payload, baseValue, bonusValue, count,
     * then the disabled flag.
     */
    public static void readQuestList(Packet packet) throws IOException {
        int count = packet.in.readInt();
        GameContext.instance.heroes = new HeroData[count];

        for (int i = 0; i < count; ++i) {
            HeroData data = new HeroData();
            GameContext.instance.heroes[i] = data;
            data.baseName = packet.in.readUTF();
            data.suffixName = packet.in.readUTF();
            data.description = packet.in.readUTF();
            // readFrom consumes its own part of the stream between the description and the
            // trailing ints. It must stay in this position.
            data.readFrom(packet.in);
            data.baseValue = packet.in.readInt();
            data.bonusValue = packet.in.readInt();
            data.count = packet.in.readInt();
            data.disabled = packet.in.readBoolean();
        }
    }

    /**
     * Fills GameContext.rewards the same way as readQuestList, but the server sends count before
     * baseValue and bonusValue here. The two readers cannot be merged without changing that order.
     */
    public static void readSecondaryQuestList(Packet packet) throws IOException {
        int count = packet.in.readInt();
        GameContext.instance.rewards = new HeroData[count];

        for (int i = 0; i < count; ++i) {
            HeroData data = new HeroData();
            GameContext.instance.rewards[i] = data;
            data.baseName = packet.in.readUTF();
            data.suffixName = packet.in.readUTF();
            data.description = packet.in.readUTF();
            data.readFrom(packet.in);
            // Count comes first in this list, which is the one difference from readQuestList's
            // entry layout.
            data.count = packet.in.readInt();
            data.baseValue = packet.in.readInt();
            data.bonusValue = packet.in.readInt();
            data.disabled = packet.in.readBoolean();
        }
    }

    /**
     * On an accepted reply, a success flag or a forced call goes straight to reloadProfile.
     * Otherwise the reply's message is shown on screen 187. A refusal goes through the same gold,
     * crystal, item choice as acceptQuest.
     */
    private void handleUpgrade(int index, boolean now) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140510);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140511) {
                boolean success = packet.in.readBoolean();
                // When now is true the profile is reloaded even if the server reported no success.
                // The message that follows is then left unread.
                if (success || now) {
                    reloadProfile(index);
                } else {
                    // The message is present in this branch only after a false flag, so it is read
                    // here and not before the check.
                    String msg = packet.in.readUTF();
                    GameContext.instance.selectedIndex = index;
                    new ShopScreen().showWithDefaults(187, msg);
                }
            } else if (opcode == 4140512) {
                // Server denied upgrade → read gate message and requirement package
                String gateMsg    = packet.in.readUTF();
                int    gCrys      = packet.in.readInt();
                long   gGold      = packet.in.readLong();
                SaveRecord gTrade = SaveRecord.readOptional(packet.in);

                // Same priority as the other refusal branches: gold, then crystals, then items,
                // then a plain message screen.
                if (gGold > 0) {
                    pendingIndex = index;
                    CrystalShop.showExchangePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            gGold, gGold,
                            null,
                            gateMsg,
                            null);
                } else if (gCrys > 0) {
                    CrystalShop.showCrystalPrompt(
                            null,
                            new PendingCall(this, 5),
                            gCrys,
                            null, gateMsg, null);
                } else if (gTrade != null) {
                    pendingIndex = index;
                    CrystalShop.showTradePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            gTrade,
                            null, gateMsg, null);
                } else {
                    // No payment option but server refused → plain error
                    new ShopScreen().showWithDefaults(185, gateMsg);
                }
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * Public and static, so a retry path can call it without going through handleUpgrade. It moves
     * the player to the returned coordinates, may load a strategy, and resets the viewport.
     */
    public static void reloadProfile(int index) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140520);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140521) {
                // Reply order is x, y, animate flag, then a presence flag for strategy data. The
                // strategy bytes follow only when that second flag is true.
                GameClient.player.x = packet.in.readInt();
                GameClient.player.y = packet.in.readInt();

                boolean animate = packet.in.readBoolean();
                if (packet.in.readBoolean()) {
                    GameClient.player.loadStrategy(packet.in);
                }

                // The viewport is always reset. It then animates to the new player position only
                // when the server asked for it.
                GameClient.fieldViewport.reset();
                if (animate) {
                    GameClient.fieldViewport.animateTo(GameClient.player.x, GameClient.player.y);
                }
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * Same shape as handleUpgrade: an accepted flag or a forced call leads to finishAction,
     * otherwise the message appears on screen 186. A refusal opens at most one payment prompt.
     */
    private void handleTrade(int index, boolean now) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140410);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140411) {
                boolean result = packet.in.readBoolean();
                // As with upgrades, now = true runs the follow-up request even when the server's
                // flag is false.
                if (result || now) {
                    finishAction(index);
                } else {
                    String msg = packet.in.readUTF();
                    GameContext.instance.selectedIndex = index;
                    new ShopScreen().showWithDefaults(186, msg);
                }
            } else if (opcode == 4140412) {
                // Server denied purchase → read gate message and requirement package
                String gateMsg    = packet.in.readUTF();
                int    gCrys      = packet.in.readInt();
                long   gGold      = packet.in.readLong();
                SaveRecord gTrade = SaveRecord.readOptional(packet.in);

                if (gGold > 0) {
                    pendingIndex = index;
                    CrystalShop.showExchangePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            gGold, gGold,
                            null,
                            gateMsg,
                            null);
                } else if (gCrys > 0) {
                    CrystalShop.showCrystalPrompt(
                            null,
                            new PendingCall(this, 5),
                            gCrys,
                            null, gateMsg, null);
                } else if (gTrade != null) {
                    pendingIndex = index;
                    CrystalShop.showTradePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            gTrade,
                            null, gateMsg, null);
                } else {
                    // No payment option but server refused → plain error
                    new ShopScreen().showWithDefaults(185, gateMsg);
                }
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * Sends its own request for the object. On acceptance it may load strategy data and then calls
     * enterWorld. Strategy data is read only behind the leading boolean, so enterWorld runs after
     * the player state is updated.
     */
    public static void finishAction(int index) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140420);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140421) {
                if (packet.in.readBoolean()) {
                    GameClient.player.loadStrategy(packet.in);
                }
                GameClient.enterWorld();
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * Either of two accepted reply codes leads to the same path: read a message, commit the
     * object, show the message on screen 185.
     */
    private static void handleRemove(int index) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140700);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140701 || opcode == 4140705) {
                String msg = packet.in.readUTF();
                commitItem(index);
                new ShopScreen().showWithDefaults(185, msg);
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * Read-only interaction: the reply's message is shown on screen 185, and the object is left
     * unchanged.
     */
    private static void showMessage(int index) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140800);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140801) {
                String msg = packet.in.readUTF();
                new ShopScreen().showWithDefaults(185, msg);
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * Entry point for quest objects. questIndex is stored first so that checkQuestCompletion and
     * later prompt retries work on this slot.
     */
    public final boolean tryCompleteQuest(int index) {
        questIndex = index;
        // Slot 196 is set to -1 before the check; 196 is also the chat input and SlotCommand
        // number used below.
        MenuScreen.storeValue(196, -1);
        return checkQuestCompletion(false, false, false);
    }

    /**
     * Works through the quest object's state in a fixed order and stops at the first outcome that
     * shows something: completion dispatch, reward collection, missing payment, pending triggers,
     * level gate, then a success screen. It returns false only when nothing was dispatched and no
     * step applied, or on an exception. now marks a retry, checkOnly limits the requirement scan,
     * and quiet is passed to collectRewards and also enables that scan.
     */
    public final boolean checkQuestCompletion(boolean now, boolean checkOnly, boolean quiet) {
        try {
            final MapObject slot = GameClient.mapData.objects[questIndex];
            // The linked zone index is published to Notifier before any screen opens, so whatever
            // is shown can read it.
            Notifier.selectedLink = slot.linkIndex;
            boolean changed = false;

            // A successful completion dispatch only records changed and queues the slot. The
            // method goes on, because the reward and trigger checks below may still show
            // something.
            if (GameState.instance.dispatchComplete(GameClient.mapData.mapName, (short) questIndex, slot.label)) {
                changed = true;
                GlobalMapThread.instance.queueAction((short) questIndex);
            }

            TriggerGroup missions = GameClient.mapData.zones[slot.linkIndex];
            // collectRewards returns a status string in element 0 and, for the shown statuses, the
            // display text in element 1.
            String[] reward = GameState.instance.collectRewards(GameClient.mapData, slot.linkIndex, missions, GameClient.player, quiet);

            // This status ends the check with true and nothing shown.
            if (reward[0] == "BROKE_ORDER") {
                return true;
            }
            if (reward[0] == "SUCCESS" || reward[0] == "SUCCESS_ERROR") {
                GameContext.instance.selectedIndex = questIndex;
                GameContext.instance.mapName = GameClient.mapData.mapName;
                new ShopScreen().showWithDefaults(195, reward[1]);
                return true;
            }
            // On a retry (now true) this choice list is skipped, and control falls through to the
            // requirement checks.
            if (reward[0] == "CANT_GIVE_REWARD" && !now) {
                GameContext.instance.selectedIndex = questIndex;
                new ShopScreen().showChoiceList(234, reward[1], "\u041a\u0432\u0435\u0441\u0442\u044b", "\u0412 \u0438\u0433\u0440\u0443");
                return true;
            }

            // --- Threshold/Requirements Validation ---
            if (!checkOnly || quiet) {
                // The requirement scan runs unless the call is check-only and not quiet. A
                // check-only call with quiet set still scans, but only the last entry.
                int totalCrys = 0;
                long totalGold = 0;
                ListRecord totalTrade = null;

                // Sum up the requirements of the rule sets that belong to this map object
                Vector v = GameState.instance.quests;
                // With checkOnly set the loop starts at the last index. For example, a list of 4
                // rule sets is scanned only at index 3, while a full scan visits indexes 0 to 3.
                for (int i = checkOnly ? v.size() - 1 : 0; i < v.size(); i++) {
                    RuleSet r = (RuleSet) v.elementAt(i);
                    // Only rule sets whose header names this map and points at this object's zone
                    // count. Every header here is cast to NamedPosition.
                    if (((NamedPosition) r.header).label.equals(GameClient.mapData.mapName) && ((NamedPosition) r.header).tileCol == slot.linkIndex) {
                        Header h = r.header;
                        if (h.isBelowSecondaryMin(GameClient.player, r)) {
                            // Crystal and gold shortfalls are summed over every matching rule set.
                            // Two sets each short by a minimum of 10 give a total of 20.
                            totalCrys += h.minSecondary;
                        }
                        if (h.isBelowPrimaryMin(GameClient.player, r)) {
                            totalGold += h.minPrimary;
                        }
                        ListRecord trade = h.pickCard(GameClient.player, r);
                        if (trade != null) {
                            // Items are not summed: the last matching rule set that yields a card
                            // replaces any earlier one.
                            totalTrade = trade;
                        }
                    }
                }

                // Only one prompt opens per call, checked as crystals, then gold, then items. The
                // cancel action for all three is SlotCommand 196.
                if (totalCrys > 0) {
                    CrystalShop.showCrystalPrompt(null, new PendingCall(new SlotCommand(196), 0), totalCrys,
                            "\u0414\u043b\u044f \u043a\u0432\u0435\u0441\u0442\u0430 \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432.");
                    return true;
                }
                if (totalGold > 0) {
                    // Confirming retries through action 4 when this call was itself a retry,
                    // otherwise through action 2. The now flag therefore carries into the next
                    // attempt.
                    CrystalShop.showExchangePrompt(now ? new PendingCall(this, 4) : new PendingCall(this, 2), new PendingCall(new SlotCommand(196), 0), totalGold,
                            "\u0414\u043b\u044f \u043a\u0432\u0435\u0441\u0442\u043e\u0432 \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 %needval\u027c\u027d.");
                    return true;
                }
                if (totalTrade != null) {
                    CrystalShop.showTradePrompt(now ? new PendingCall(this, 4) : new PendingCall(this, 2), new PendingCall(new SlotCommand(196), 0), totalTrade,
                            "\u0414\u043b\u044f \u043a\u0432\u0435\u0441\u0442\u0430 \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0432\u0435\u0449\u0435\u0439.");
                    return true;
                }
            }

            // Same zone lookup as missions above. If conditions or info entries match, chat input
            // 196 opens instead of a result screen.
            TriggerGroup triggers = GameClient.mapData.zones[slot.linkIndex];
            if (triggers.matchingConditions(GameClient.player, GameState.instance).size() > 0
                    || TriggerGroup.handleInfo(GameClient.mapData, slot.linkIndex, GameState.instance).size() > 0) {
                ChatInput.instance.open(196);
                return true;
            }

            // Reached only when no trigger matched. A non-zero count of matching entries still
            // stops here with the level message on screen 185.
            int hiddenCount = triggers.countMatching(GameClient.player, GameState.instance);
            if (hiddenCount > 0) {
                new ShopScreen().showWithDefaults(185, "\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u0430\u043b");
                return true;
            }

            // If nothing was dispatched and no step above showed anything, false tells activate
            // that the tap did nothing.
            if (changed == false) {
                return false;
            }

            new ShopScreen().showWithDefaults(185, "\u0423\u0441\u043f\u0435\u0445!");
            return true;
        } catch (Exception ex) {
            // Any failure in the steps above, such as an out-of-range zone or a failed cast, ends
            // here. The fallback message is shown and false is returned.
            ex.printStackTrace();
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            return false;
        }
    }

    // Runs the follow-up action selected by a prompt callback
    public final void performAction(int value) {
        // Callback entry for prompts; it only delegates to runPendingAction.
        runPendingAction(value);
    }

    /**
     * Each number this class passes to PendingCall with this handler, 1 to 5, has a case here. Any
     * other value does nothing.
     */
    public final void runPendingAction(int index) {
        switch (index) {
            // Retries with now = true, which skips activate's busy check and lets handlers bypass
            // their label gates and server flags. It relies on pendingIndex having been set before
            // the prompt opened.
            case 3:
                // Retry the interaction with the pending object
                activate(pendingIndex, true);
                break;
            // Reuses questIndex from the earlier check. Action 4 repeats with now = true, action 2
            // with now = false.
            case 2:
            case 4:
                // Retry quest completion
                checkQuestCompletion(index == 4, false, false);
                break;
            // selectedIndex may be -1 or left over from another map, so it is bounds-checked
            // before the timestamp is written. Chat input is finished either way.
            case 5:
                // Cancelled: refresh the selected object's timestamp and close the chat input
                if (GameContext.instance.selectedIndex > -1
                        && GameContext.instance.selectedIndex < GameClient.mapData.objects.length) {
                    GameClient.mapData.objects[GameContext.instance.selectedIndex].timestamp = GameUtil.frameTime;
                }
                ChatInput.instance.finish();
                break;
            // Shows the text and position that handleQuestReward saved in GameContext. A confirmed
            // exchange prompt later lands here too.
            case 1:
                // Show the prompt stored for the selected object
                new ShopScreen().showFull(189, GameContext.instance.promptText, false, null, true,
                        GameContext.instance.posX, GameContext.instance.posY, false, (int[][]) null);
                break;
        }
    }

    /**
     * Marks the object done (state 1), places its secondary sprite as a map entity at its tile,
     * closes chat input, and pans the viewport to the object's pixel position. Shared by
     * deleteItem and handleRemove.
     */
    public static void commitItem(int index) {
        GameClient.mapData.objects[index].state = 1;
        GameClient.mapData.addEntityAt(GameClient.mapData.objects[index].tileX, GameClient.mapData.objects[index].tileY, GameClient.mapData.objects[index].secondarySpriteIndex,
                GameClient.mapData.objects[index].height);
        ChatInput.instance.finish();
        // The target y is pixelY plus height. With pixelY = 100 and height = 32 the viewport moves
        // to y = 132.
        GameClient.fieldViewport.animateTo(GameClient.mapData.objects[index].pixelX, GameClient.mapData.objects[index].pixelY + GameClient.mapData.objects[index].height);
    }

    /**
     * Called for the reply code that every request here checks before its fallback. It closes chat
     * input, shows a timed notice and returns to the main menu, so the handler that called it must
     * not touch the map afterwards.
     */
    public static void onIntegrityFailure() {
        ChatInput.instance.finish();
        GameClient.showProgress(4140104);
        Notifier.instance.showTimedMessage("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0430 \u0446\u0435\u043b\u043e\u0441\u0442\u043d\u043e\u0441\u0442\u044c", 4000);
        GameClient.showMainMenu();
    }

    // Requests a state update for the map object and applies the reply.
    public static void syncState(int index) {
        // On acceptance the whole reply after the code is handed to applyBattleUpdate. Nothing
        // else is read here.
        GameClient.loadingScreen.start(true);
        Packet packet = new Packet();
        try {
            packet.begin(4140320);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140321) {
                GameClient.applyBattleUpdate(packet);
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    // Reads replacement tiles (three ints each) from the server, applies them
    // and marks the map object as done.
    public static void loadLayout(int index) {
        GameClient.loadingScreen.start(true);
        Packet packet = new Packet();
        try {
            packet.begin(4140620);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            final int opcode = packet.in.readInt();
            if (opcode == 4140621) {
                // The tile count comes first. For example, count 2 means six ints are read before
                // the boolean that flags strategy data.
                int count = packet.in.readInt();
                int[][] tiles = new int[count][];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = new int[3];
                    tiles[i][0] = packet.in.readInt();
                    tiles[i][1] = packet.in.readInt();
                    tiles[i][2] = packet.in.readInt();
                }
                // Strategy data follows the tile list and is present only when this flag is true.
                if (packet.in.readBoolean()) {
                    GameClient.player.loadStrategy(packet.in);
                }
                // The tiles are placed before the object is marked done and the start event is
                // dispatched, so listeners see the updated map.
                GameClient.mapData.placeBlocks(tiles);
                GameClient.mapData.objects[index].state = 1;
                GameState.instance.dispatchStart(GameClient.mapData.mapName, (short) index, GameClient.mapData.objects[index].label);
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }
        LoadingScreen.releaseResources();
    }

    /**
     * On acceptance, saves the reply's position and text in GameContext and shows them through
     * action 1. On refusal, saves the same fields plus a gold cost and opens an exchange prompt
     * whose confirm is action 1 and cancel is action 5.
     */
    private void handleQuestReward(int index) {
        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140310);
            packet.out.writeUTF(GameClient.mapData.objects[index].extraName);
            GameClient.sendRequest(packet);
            int opcode = packet.in.readInt();

            if (opcode == 4140311) {
                // Accepted → store position and text, then show the prompt (action 1)
                GameContext.instance.selectedIndex = index;
                GameContext.instance.posX = packet.in.readInt();
                GameContext.instance.posY = packet.in.readInt();
                GameContext.instance.promptText = packet.in.readUTF();
                // Goes through runPendingAction so the accepted path and a confirmed exchange
                // prompt share one display routine.
                runPendingAction(1);
            } else if (opcode == 4140312) {
                // Requirement denied → read position, prompt, gold cost
                GameContext.instance.posX = packet.in.readInt();
                GameContext.instance.posY = packet.in.readInt();
                GameContext.instance.promptText = packet.in.readUTF();
                // The cost is read after the position and text. Both amount arguments of the
                // prompt receive it.
                long cost = packet.in.readLong();

                // Uses the overload that also takes the saved coordinates. The prompt text and
                // position stay in GameContext for action 1 after confirmation.
                CrystalShop.showExchangePrompt(
                        new PendingCall(this, 1),
                        new PendingCall(this, 5),
                        cost,
                        cost,
                        null,
                        GameContext.instance.promptText,
                        null,
                        GameContext.instance.posX,
                        GameContext.instance.posY);
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }

        LoadingScreen.releaseResources();
    }

    /**
     * Sends a request for the object and, on acceptance, either loads the layout at once (forced)
     * or shows the reply's message on screen 188. A refusal uses the same gold, crystal, item
     * choice as the other handlers.
     */
    private void processItemAction(int index, boolean now) {
        MapObject slot = GameClient.mapData.objects[index];

        // Labelled objects must pass the quest check unless the action is forced
        if (!now && slot.label != null && slot.label.length() > 0) {
            // Unless forced, a labelled object with no matching requirement in GameState returns
            // silently, before the loading screen starts.
            if (!GameState.instance.hasRequirement(slot.label, GameClient.mapData.mapName)) {
                return;
            }
        }

        GameClient.loadingScreen.start(true);

        Packet packet = new Packet();
        try {
            packet.begin(4140610);
            packet.out.writeUTF(slot.extraName);
            GameClient.sendRequest(packet);

            int opcode = packet.in.readInt();

            if (opcode == 4140611) {
                // Accepted — read server feedback message
                String msg = packet.in.readUTF();
                GameContext.instance.selectedIndex = index;
                // The message is always read, but a forced call skips the screen and goes straight
                // to loadLayout, which sends a second request.
                if (now) {
                    loadLayout(index);
                } else {
                    new ShopScreen().showWithDefaults(188, msg);
                }
            } else if (opcode == 4140612) {
                // Server denied → read requirement package and branch
                String gateMsg = packet.in.readUTF();
                int crystalCost = packet.in.readInt();
                long goldCost = packet.in.readLong();
                SaveRecord tradeList = SaveRecord.readOptional(packet.in);

                // Gold first, then crystals, then items, then a plain message. pendingIndex is set
                // only on the gold and item branches, whose prompts can confirm with action 3.
                if (goldCost > 0) {
                    pendingIndex = index;
                    CrystalShop.showExchangePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            goldCost, goldCost,
                            null,
                            gateMsg,
                            null);
                } else if (crystalCost > 0) {
                    CrystalShop.showCrystalPrompt(
                            null,
                            new PendingCall(this, 5),
                            crystalCost,
                            null, gateMsg, null);
                } else if (tradeList != null) {
                    pendingIndex = index;
                    CrystalShop.showTradePrompt(
                            new PendingCall(this, 3),
                            new PendingCall(this, 5),
                            tradeList,
                            null, gateMsg, null);
                } else {
                    // No payment option but server refused → plain error
                    new ShopScreen().showWithDefaults(185, gateMsg);
                }
            } else if (opcode == 4140004) {
                onIntegrityFailure();
            } else {
                Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
            }
        } catch (Exception ex) {
            Notifier.instance.showMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!");
        }

        LoadingScreen.releaseResources();
    }
}
