/*
 * Static hub of a mobile game client that holds the settings, screens, fonts, loaded game data and
 * server socket in shared fields. Every server exchange goes through sendRequest: it frames the
 * request with a four-byte length, sends it under one lock and reads the length-prefixed reply
 * back into the same Packet. Startup runs initScreen on the caller's thread, then startMidlet on a
 * new thread: connect picks a port and checks the protocol, loadGameData fetches or replays cached
 * data, then the login menu or an automatic sign-in follows. Signing in or registering leads to
 * enterWorld, which loads the map through loadCache, restarts the map-sync thread and resumes any
 * open battle. Most game requests share one pattern: write a command code and arguments, send,
 * then compare the reply code with a fixed success code. Settings persist in one record written by
 * saveMainData and read by loadMainData, whose version branches must match the writer's field
 * order.
 */
package unnamed;

import Base.FeastOfWar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All members are static, so every screen and thread that uses this class sees one shared copy of
 * this state.
 */
public final class GameClient {
    /**
     * Ports that connect tries in this order when the saved port does not answer; only the number
     * of the port that answered is kept, in currentPort.
     */
    public static final int[] ports = {5190, 5050, 50000, 10000, 2000};
    /**
     * Record store handle used by readNet and writeNet. Each call opens the net store and closes
     * it again, so the handle is only usable inside those calls.
     */
    public static RecordStore rs;
    public static Vector ignores = new Vector();
    public static boolean music = true;
    public static boolean sound = false;
    /**
     * Graphics quality choices persisted by saveMainData and sent as request parameters in
     * loadAllData, so changing one changes which server variant of sprites, bodies, decor, lands
     * or creatures is fetched.
     */
    public static int creatureGraphics = 0;
    public static int bodyGraphics = 0;
    public static int decorGraphics = 0;
    public static int spriteGraphics = 0;
    public static int landGraphics = 0;
    /**
     * In applyFontMode, 0 turns on animated notifier text and any other value turns it off.
     */
    public static int fontMode = 0;
    /**
     * Selects the creature request in loadAllData: the full data with attacks and sprite props
     * (965, or 994 in mode 2) or the reduced one (966). It is also sent as 0 or 1 inside the
     * mode-2 parameter arrays.
     */
    public static boolean fullCreatures = true;
    /**
     * When set, dialogFont is a scaled copy of chatFont and only the simple screen buffer is
     * built. loadMainData resets it to false first, so only records of format 30020 or later
     * restore it.
     */
    public static boolean compactUi = true;
    public static int layoutMode = 1;
    /**
     * Added to the two-pixel margin of ChatInput and the notifier. loadMainData takes its default
     * from Settings before reading the saved value.
     */
    public static int screenOffsetX = 0;
    public static int screenOffsetY = 0;
    /**
     * 1 means automatic, 2 forces the network cache on, and 3 forces it off and also turns off the
     * per-map cache in loadCache.
     */
    public static int cacheMode = 1;
    /**
     * When set, reply bytes of the startup data requests are kept in the _net_data store, and on
     * the next start they are replayed instead of fetched if the server identity matches.
     */
    public static boolean useNetworkCache = true;
    /**
     * Forces loadGameData to fetch everything over the network even when the stored identity
     * matches.
     */
    public static boolean cacheRevision = false;
    public static boolean rememberLogin = true;
    /**
     * With autoLogin and a saved password, startMidlet signs in straight after loading instead of
     * opening the login menu.
     */
    public static boolean autoLogin = true;
    /**
     * Null when no password is stored; saveMainData writes a presence flag in front of it.
     */
    public static String savedPassword = null;
    public static Display display;
    /**
     * Reply code of the last exchange that records it: sell, loadTerritory, compareStatus, sign-in
     * and registration.
     */
    public static int lastResponseCode = 0;
    /**
     * Taken from the 8000011 reply in tryPort and checked by isVersionSupported. loadCache names
     * map caches with the 13@ prefix from version 9 on, else 12@, so caches with the other prefix
     * are not found.
     */
    public static int protocolVersion = 1;
    /**
     * Opened by tryPort. All requests write to socketOut and read from socketIn while holding
     * socketLock.
     */
    public static SocketConnection socket;
    private static InputStream socketIn;
    private static OutputStream socketOut;
    /**
     * -1 means no port chosen yet. connect stores the port that answered, and the main data record
     * keeps it between runs.
     */
    public static int currentPort = -1;
    public static long connectTime = 0L;
    public static String playerNickname = "";
    public static GameCanvas canvas;
    public static MessageScreen loginScreen = new MessageScreen();
    public static MessageInput selectScreen = new MessageInput();
    public static MapScreen battleScreen;
    public static BattleScreen battleScreenView;
    public static WorldMap worldMap;
    public static LoadingScreen loadingScreen;
    public static TitleScreen menuScreen = new TitleScreen();
    /**
     * Land, decoration and compact-decoration tables filled by loadAllData; fieldIndices holds the
     * positions in decorations of the compact entries.
     */
    public static GameSettings[] landPlots;
    public static MapState[] decorations;
    public static int[] fieldIndices;
    /**
     * Persisted startup progress. loadMainData starts it at 1, loadGameData writes 2 before a full
     * reload and 3 once all data is in. A 2 found at the next start means the reload did not
     * finish, so the net cache store is deleted.
     */
    public static int loadStage = 0;
    /**
     * Largest extents over all decorations, reset to zero and recomputed each time loadAllData
     * reads the decoration list.
     */
    public static int maxDecorX = 0;
    public static int maxDecorDepth = 0;
    public static int maxDecorHeight = 0;
    public static int maxDecorWidth = 0;
    public static SpriteLoader[] heroes;
    public static FrameInfo[] bodies;
    public static Prop[] skills;
    public static Font2 chatFont;
    public static Font2 dialogFont;
    public static Font2 digitFont;
    public static Font2 redDigitFont;
    public static Font2 titleFont;
    public static Font2 digitRedFont;
    public static Font2 digitGreenFont;
    /**
     * Cleared before sign-in and registration, and set from each fetchMessages reply.
     */
    public static boolean hasUnreadMail = false;
    public static Strategy player;
    public static String playerTitle;
    public static String statusText = "";
    /**
     * Milliseconds from a sign-in refusal: the wait for result 6 and the ban length shown for
     * result 8.
     */
    public static long timeout = 0L;
    public static String emailAddress = null;
    public static boolean loggedIn = false;
    public static boolean sessionStarted = false;
    public static TileMap mapData = new TileMap();
    public static SpatialGrid enemyData = new SpatialGrid();
    public static TileMapRenderer renderer = new TileMapRenderer();
    /**
     * viewport is the whole screen. fieldViewport and panelViewport get its width and a height
     * that layoutViewports reduces for the text line and the slot bar.
     */
    public static Rect viewport = new Rect(0, 0, 200, 250, 0, 0, 1, 1, 700);
    public static Rect fieldViewport = new Rect(0, 0, 200, 250, 0, 0, 1, 1, 700);
    public static Rect panelViewport = new Rect(0, 0, 200, 250, 0, 0, 1, 1, 700);
    public static int updateStatus = 0;
    public static boolean logPaused = false;
    public static boolean isChanged;
    /**
     * Handshake flag between fetchMessages and takeMessages: set once a batch waits in messages,
     * cleared once it has been moved into the log.
     */
    public static boolean IsInRequest;
    /**
     * Index of the newest entry in lines, or -1 when the log is empty. It stops at 29, and after
     * that older entries shift out.
     */
    public static int logIndex = -1;
    public static int unreadCount = 0;
    public static long chatTime = 0L;
    /**
     * Chat log of at most 30 entries, kept in arrival order by appendLog.
     */
    public static String[] lines = new String[30];
    /**
     * Lines received by fetchMessages and not yet logged. Both fetchMessages and takeMessages lock
     * this vector while they touch it.
     */
    public static final Vector messages = new Vector();
    public static int chatChannel = 0;
    public static String chatTitle = "";
    public static boolean hasNewPrivates = false;
    public static int updateFrequency = 0;
    public static int phoneCount = 0;
    public static int pendingCount = 0;
    /**
     * Names used to sign in, each with the time it was last used. They are sent with sign-in and
     * registration and stored in the main data record, without duplicates after loadMainData.
     */
    public static Vector recentNames = new Vector();
    public static boolean isLoaded;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Clamped screen size that saveMainData writes into the main data record.
     */
    public static int savedWidth;
    public static int savedHeight;
    public static int fontSize;
    public static FeastOfWar midlet;
    /**
     * Makes enterWorld call setScreenSize on the first world entry only.
     */
    private static boolean isFirstLoad = true;
    public static long timer = 0L;
    public static long lastUpdate = 0L;
    public static int group = 0;
    public static String name = "";
    public static int country = 0;
    public static String password = "";
    public static String address = "";
    /**
     * Defaults used until loadConstants overwrites them with server values.
     */
    public static int tutorialStep = 5;
    public static long checkInterval = 600000L;
    public static int gridWidth = 0;
    public static int gridHeight = 0;
    public static String regionsUser = "";
    public static int mapOffsetX = 137;
    public static int mapOffsetY = 46;
    public static int mapTileW = 11;
    public static int mapTileH = 11;
    public static Image mapImage = null;
    public static String masterPlayer = "";
    public static String masterCompany = "";
    public static String downloadUrl = "";
    public static boolean updateRequired = false;
    public static String fireIceClient = "";
    /** The game server's host name: the Server-Host application property, else the built-in name. */
    public static String serverHost = "server.example";
    public static String currencyName = "";
    public static int[] landIds;
    public static int link = 8;
    public static int size = 5;
    public static String serverNote = "";
    public static int enlistCost = 3;
    public static int enlistSize = 15;
    public static int enlistMin = 3;
    public static int enlistMax = 15;
    /**
     * Default text shown until loadConstants reads the server's value.
     */
    public static String enlistPrice = "3 \u0443.\u0435.";
    public static int enlistDuration = 30;
    public static int enlistCount = 300;
    public static int limit = 15;
    public static int settingsCount = 1;
    public static int startGold = 200;
    public static int startLevel = 1;
    public static int startRank = 1;
    public static int rating = 25;
    public static int payout = 3;
    public static int count = 12;
    public static int bandSize = 5;
    public static boolean bonusEnabled = false;
    public static long worldStartTime = 0L;
    public static long cooldown = 180000L;
    /**
     * Seconds on the battle counter when the battle info reply carries no timer; loadConstants
     * replaces the default.
     */
    public static int battleTimeout = 60;
    public static int upperLimit = 300;
    public static int attackValue = 20;
    /**
     * compareLevels returns 1 when the first level is at least this many levels below the second;
     * the default is -5.
     */
    public static int levelDiffThreshold = -5;
    public static int bonusPercent = 50;
    public static int enlistPerTithe = 10;
    public static int enlistCostTithe = 25;
    public static int[] levelCaps;
    public static int gradeSize = 458;
    public static int gradeCount = 5;
    public static int maxPower = -5;
    public static int defenseIncrement = 5;
    public static int threshold = 250000;
    public static int tithe = 500;
    public static int secondLimit = 1500;
    public static int gold = 20;
    public static int[] stats;
    public static int[] costs;
    public static long rechargeTime = 86400000L;
    public static long newReleaseTime = 1800000L;
    public static int[] enemyCount = {10};
    public static String[] redemptionCodes = new String[0];
    public static String[] releaseNotes = new String[0];
    public static String[] newReleaseDescription = new String[0];
    public static int max = 12;
    public static int enlist = 20;
    public static int titheBonus = 50;
    public static int bonusSize = 5;
    /**
     * Default tables kept until loadConstants replaces them with arrays read from the server.
     */
    public static int[] buildCosts = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
    public static int[] dropChances = {99, 85, 65, 28, 24, 20, 18, 15, 12, 9, 9, 9, 6, 3, 1, 1, 1, 1};
    public static int[] eventIds = {5};
    public static String roomName = "";
    public static long upgradeItemId = 0L;
    public static boolean extraOfferEnabled = false;
    public static int[] experience = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180,
            190, 200};
    public static int[] goldBonus = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    public static int[] trainItemCount = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static int[] baseCosts = {1000};
    public static int[] levelPrice = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
            200};
    public static int incomeId = 738;
    public static boolean incomeEnabled = false;
    public static String speedItemName = "";
    public static int[] panelAStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180,
            190, 200};
    public static int requirementsId = 738;
    public static boolean requirementsEnabled = false;
    public static String pullItemName = "";
    public static int[] panelCStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
            200};
    public static int hazeId = 738;
    public static boolean hazeEnabled = false;
    public static String recoilItemName = "";
    public static int[] panelBStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
            200};
    public static int vesselId = 738;
    public static boolean vesselEnabled = false;
    public static String allyItemName = "";
    public static int[] panelDStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
            200};
    public static int lodkaId = 738;
    public static boolean lodkaEnabled = false;
    public static String freezeItemName = "";
    public static int[] panelEStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180,
            190, 200};
    public static int safeHouseId = 738;
    public static boolean safeHouseEnabled = false;
    public static String burnItemName = "";
    public static int[] panelFStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180,
            190, 200};
    public static int madarahcId = 738;
    public static boolean madarahcEnabled = false;
    public static String rangeItemName = "";
    public static int[] panelGStats = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180,
            190, 200};
    public static int activityId = 738;
    public static boolean activityEnabled = false;
    public static String healthItemName = "";
    public static boolean sessionValid = false;
    public static boolean connected = false;
    public static String passwordHash = "";
    public static int villagesCount = -1;
    public static int arenaLimit = 10;
    public static int arenaMin = 1;
    public static int arenaCost = 1000;
    public static int arenaStep = 10;
    /**
     * Four-byte scratch buffer for the reply length in readLength. It is shared, so it is only
     * touched inside the socketLock block.
     */
    public static byte[] lengthBuffer = new byte[4];
    /**
     * Running traffic totals: request bytes including the length header, and reply bytes plus four
     * for the header.
     */
    public static long bytesSent = 0L;
    public static long bytesReceived = 0L;
    /**
     * Set at the start and end of every exchange; the difference across one exchange becomes ping.
     */
    public static long lastActivityTime = System.currentTimeMillis();
    /**
     * True only while sendRequest is inside an exchange.
     */
    public static boolean isNetworkActive = false;
    /**
     * Serialises whole request/reply exchanges, so two callers cannot interleave their bytes or
     * read each other's replies on the one socket.
     */
    private static final Object socketLock = new Object();
    /**
     * Cleared on quit; while set, Notifier rebuilds the tile buffer when the view needs it.
     */
    public static boolean connectionFailed = false;
    /**
     * Width of one chatFont glyph, used to centre short texts drawn with it. Set in initScreen.
     */
    public static int charWidth;
    /**
     * Vertical draw offsets of the pet: hudWidth while it walks, hudTop while it stands.
     */
    public static int hudWidth;
    public static int hudTop;
    /**
     * Pet follow values: the trail point stops when its squared distance to the player is within
     * panelY, ringWidth is the horizontal dead band while it is below the player, and
     * mapRadius/penaltyMin offset the point from the player when the trail restarts.
     */
    public static int panelY;
    public static int ringWidth;
    public static int mapRadius;
    public static int penaltyMin;
    /**
     * Crystal prices shown and checked by the shop: gold got per crystal, skill reset, safety per
     * period, one more inventory place, race change, gender change, pet rename, clan application.
     */
    public static int waitTicks;
    public static int maxQueue;
    public static int rowLimit;
    public static int colLimit;
    public static int maxSkillSlots;
    public static int scoreLimit;
    public static int minLevel;
    public static int penaltyFactor;
    /**
     * Heroism tiers, one entry each: experience multiplier text, gold multiplier text and price.
     */
    public static String[] itemNames = new String[0];
    public static String[] itemTitles = new String[0];
    public static int[] defaultCounts = new int[0];
    /**
     * Inventory places every hero carries before bonus and bought places.
     */
    public static int maxRounds;
    /**
     * Slot id sent with the SMS offers request and in the SMS text.
     */
    public static int selectedSlot;
    /**
     * Pet screen prices: the instant sale price in percent of the item price, the repair price,
     * the lowest and highest market asking price in percent of the item value, and the count per
     * item group.
     */
    public static int instantSellPercent;
    public static int repairCost;
    public static int minSlots;
    public static int maxWaitMs;
    public static int[] groupCounts = new int[0];
    public static int minPasswordLength;
    public static int maxPasswordLength;
    /**
     * Reward bonus steps in permille of the player's reward base.
     */
    public static int rewardStep;
    public static int rewardMaxBonus;
    /**
     * Time a deal may stay open, in milliseconds.
     */
    public static long pollIntervalMs;
    /**
     * Deal speeds: rowCount once the deal is finished, upgradeCost while it runs.
     */
    public static int rowCount;
    public static int upgradeCost;
    /**
     * Map polling state kept by GlobalMapThread and BattleNetThread.
     */
    public static long sessionStart;
    public static long lastBattleTime;
    public static long lastLogTime;
    public static long reconnectDelayMs;
    public static boolean reviewRequired;
    public static int retryCount;
    public static long lastSaveTime;
    public static boolean waitingForServer;
    /**
     * Battle state shown after a battle ends, and the list cleared when a battle starts.
     */
    public static String battleEndNotice = "";
    public static Vector pendingList = new Vector();
    /**
     * Field screen state: tutorial prompts, frame skipping, the open NPC dialog, the blinking HUD
     * offsets, the talk range in tiles and the last measured ping.
     */
    public static boolean tutorial;
    public static boolean tutorialDirty;
    public static boolean tutorialMailSeen;
    public static Vector tutorialQueue = new Vector();
    public static boolean skipFrame;
    public static boolean inDialog;
    public static boolean redraw;
    public static int talkRange;
    public static int blinkTimer;
    public static int blinkOffsetX;
    public static int blinkOffsetY;
    public static int ping;

    /**
     * Second name of canvas, which the screen classes use: the same GameCanvas, set in initScreen.
     */
    public static GameCanvas gameCanvas;

    public static int getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * The battle screen draws over the shared screen, so the field repaints every tile when it is
     * entered again, as enterWorld does before the first entry.
     */
    public static void resetScreen() {
        Notifier.instance.markDirty();
    }

    /**
     * Lets the map-sync thread poll again when the field is entered to play on.
     */
    public static void resume() {
        GlobalMapThread.instance.resume();
    }

    /**
     * The player stands inside a blocked tile, which only a broken position allows: handled like
     * the server's integrity failure.
     */
    public static void onBlockedTile() {
        QuestActionHandler.onIntegrityFailure();
    }

    /**
     * Marks the tutorial so that the field screen shows the queued texts on its next frame.
     */
    public static void advanceTutorial() {
        tutorialDirty = true;
    }

    public static void showTutorialText(String text) {
        Notifier.instance.showMessage(text);
    }

    /**
     * After tutorial texts were shown the field is drawn again.
     */
    public static void refreshTutorial() {
        redraw = true;
    }

    /**
     * Play's entry: sets the screen up, then runs startMidlet (loading screen, connection, data,
     * login menu) on its own thread, since it blocks on the network. Returns initScreen's result.
     */
    public static boolean initGame() {
        // initScreen finishes before the thread starts, so the fonts, viewports and buffer it
        // creates already exist when startMidlet runs.
        boolean fits = initScreen();
        new Thread(new Runnable() {
            public final void run() {
                startMidlet();
            }
        }).start();
        // Returned at once, while loading still runs on the other thread.
        return fits;
    }

    /**
     * Updates quest zones around the player, then refreshes either all state including enemies
     * (full) or only the active entries. It does nothing while Notifier is busy, which loadCache
     * sets during map loading, or before a map and player exist.
     */
    public static void checkForUpdates(boolean full) {
        if (Notifier.instance.busy) {
            return;
        }
        if (mapData != null && player != null) {
            mapData.updateZones(player, GameState.instance);
            if (full) {
                GameState.instance.refreshAll(mapData, enemyData, player);
                return;
            }
            GameState.instance.refreshActive(player);
        }
    }

    public static void syncState(boolean full) {
        checkForUpdates(full);
    }

    /**
     * Clamps band into 0..arr.length-1 before indexing: for an array of length 5, band 7 reads
     * arr[4] and band -2 reads arr[0]. An empty array still fails, because the upper clamp gives
     * -1.
     */
    public static int valueAtClamped(int[] arr, int band) {
        if (band < 0) band = 0;
        if (band > arr.length - 1) band = arr.length - 1;
        return arr[band];
    }

    private static void invalidateSession() {
        sessionValid = false;
    }

    public static boolean isSessionValid() {
        return sessionValid;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static int getVillagesCount() {
        return villagesCount;
    }

    private static String getPasswordHash() {
        return passwordHash;
    }

    public static String getAppInfo() {
        return "";
    }

    /**
     * Labels the chat input with the channel title, prefixed by a fixed marker text while
     * hasNewPrivates is set.
     */
    public static void updateInputFields() {
        loginScreen.input.setLabel(hasNewPrivates
                ? new StringBuffer()
                        .append("(\u041d\u043e\u0432\u044b\u0435 \u043f\u0440\u0438\u0432\u0430\u0442\u044b) ")
                        .append(chatTitle).toString()
                : chatTitle);
    }

    /**
     * Asks the server (4500000) to switch the chat to the given channel. On the 4500001 reply it
     * takes the channel title, clears the log index and opens chat screen 1. The loading screen is
     * hidden either way.
     */
    public static void switchMenu(int channel) {
        loadingScreen.show(true);

        Packet packet = new Packet();

        try {
            packet.out.writeInt(4500000);
            packet.out.writeInt(channel);
            sendRequest(packet);

            // Any reply but 4500001 leaves the old channel and title in place.
            if (packet.in.readInt() == 4500001) {
                chatChannel = channel;
                chatTitle = packet.in.readUTF();
                logIndex = -1;
                // The new-privates marker follows the map screen's third blink flag, taken before
                // that blink is stopped below.
                hasNewPrivates = battleScreen.animActive[2];
                updateInputFields();
                loginScreen.status.setText("");
                isChanged = true;
                // Maps the channel to a blink slot: channels 0 and 1 stop slot 0, channel 5 stops
                // slot 3, and any other channel stops slot 1 (for example channel 3 gives 1).
                battleScreen.stopBlink(channel <= 1 ? 0 : channel == 5 ? 3 : 1);
                loginScreen.open(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoadingScreen.hide();
    }

    /**
     * Reads the creature prop list: a checked count, then one Prop per entry. withSprites is
     * passed to every Prop, and loadAllData sets it when full creature data was requested.
     */
    private static void loadCreatures(DataInputStream in, boolean withSprites) throws Exception {
        skills = new Prop[readCount(in, 1)];
        if (withSprites) {
            for (int i = 0; i < skills.length; i++) {
                skills[i] = new Prop(in, true);
            }
            return;
        }
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Prop(in, false);
        }
    }

    /**
     * Returns 1 when level minus otherLevel is at most levelDiffThreshold, else 2. With the
     * default -5, levels 10 and 16 (difference -6) give 1, while 10 and 14 (difference -4) give 2.
     */
    public static int compareLevels(int level, int otherLevel) {
        if (level - otherLevel <= levelDiffThreshold) {
            return 1;
        }
        return 2;
    }

    /**
     * Sends command and type, then reads and drops the reply code, so callers start reading at the
     * first payload field. keepRaw keeps the reply bytes in rawData so they can be stored in a
     * cache.
     */
    private static Packet buildRequest(int command, int type, boolean keepRaw) throws IOException {
        Packet packet = new Packet(keepRaw);
        packet.begin(command);
        packet.out.writeInt(type);
        sendRequest(packet);
        packet.in.readInt();
        return packet;
    }

    /**
     * Same as the shorter form, with one extra int parameter after the type.
     */
    private static Packet buildRequest(int command, int type, int param, boolean keepRaw) throws IOException {
        Packet packet = new Packet(keepRaw);
        packet.begin(command);
        packet.out.writeInt(type);
        packet.out.writeInt(param);
        sendRequest(packet);
        packet.in.readInt();
        return packet;
    }

    /**
     * Same as the shorter forms, writing every element of params as an int after the type; an
     * empty array sends the type only.
     */
    private static Packet buildRequest(int command, int type, int[] params, boolean keepRaw) throws IOException {
        Packet packet = new Packet(keepRaw);
        packet.begin(command);
        packet.out.writeInt(type);
        for (int i = 0; i < params.length; i++) {
            packet.out.writeInt(params[i]);
        }
        sendRequest(packet);
        packet.in.readInt();
        return packet;
    }

    /**
     * Writes type, param and then a short part index; loadAllData uses it to ask for one sprite
     * sheet at a time.
     */
    private static Packet buildRequest(int command, int type, int param, short part, boolean keepRaw)
            throws IOException {
        Packet packet = new Packet(keepRaw);
        packet.begin(command);
        packet.out.writeInt(type);
        packet.out.writeInt(param);
        packet.out.writeShort(part);
        sendRequest(packet);
        packet.in.readInt();
        return packet;
    }

    /**
     * Builds the platform text sent at sign-in and registration: platform, profiles and
     * configuration separated by "; ", then the viewport as width x height, for example 240x320.
     */
    private static String getBuildInfo() {
        return new StringBuffer().append(FeastOfWar.platform).append("; ")
                .append(FeastOfWar.profiles).append("; ")
                .append(FeastOfWar.configuration).append("; ")
                .append(Integer.toString(viewport.width)).append("x")
                .append(Integer.toString(viewport.height)).toString();
    }

    /**
     * Sends one text SMS to number through the wireless messaging API. It returns false after any
     * failure, which is also reported to the error server without a fatal screen.
     */
    public static boolean sendSms(String number, String text) {
        try {
            MessageConnection smsConnection = (MessageConnection) Connector.open(new StringBuffer()
                    .append("sms://").append(number).toString());
            TextMessage msg = (TextMessage) smsConnection.newMessage("text");
            msg.setPayloadText(text);
            smsConnection.send(msg);
            return true;
        } catch (Exception e) {
            reportError("Can't send SMS", true, false, e);
            return false;
        }
    }

    /**
     * Fetches chat lines for the given source (1421000) and queues them for takeMessages. It may
     * update the chat title and always updates the unread mail flag when the reply code is
     * 1421001.
     */
    public static void fetchMessages(String from) {
        // Spins until takeMessages has logged the previous batch, so at most one unlogged batch
        // exists at a time.
        while (IsInRequest) {
            Thread.yield();
        }

        try {
            Packet packet = new Packet();
            packet.begin(1421000);
            packet.out.writeUTF(from);
            sendRequest(packet);
            // Any other reply code returns without touching the title, the queue or the flag.
            if (packet.in.readInt() != 1421001) return;

            if (packet.in.readBoolean()) {
                chatTitle = packet.in.readUTF();
                updateInputFields();
            }

            hasUnreadMail = packet.in.readBoolean();
            int messageCount = packet.in.readInt();

            synchronized (messages) {
                for (int i = 0; i < messageCount; i++) {
                    messages.addElement(packet.in.readUTF());
                }
            }

            // Set even for an empty batch, so takeMessages still runs once and releases the next
            // fetch.
            IsInRequest = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the lines fetchMessages brought into the chat log, on the map screen as BattleScreen
     * does in a battle; until they are taken, the next fetchMessages waits.
     */
    public static void takeMessages() {
        // Nothing to do unless fetchMessages has finished a batch.
        if (!IsInRequest) return;
        int size;
        synchronized (messages) {
            size = messages.size();
            for (int i = 0; i < size; i++) {
                appendLog((String) messages.elementAt(i));
            }
            messages.removeAllElements();
        }
        IsInRequest = false;
        // The log view is only rebuilt when lines were added.
        if (size > 0) {
            refreshLogView();
        }
    }

    /**
     * Rebuilds the status text from the log, newest entry first (from logIndex down to 0), with a
     * leading newline and one character replaced by a space. Nothing is redrawn while logPaused is
     * set.
     */
    public static void refreshLogView() {
        if (logPaused) return;
        StringBuffer log = new StringBuffer();
        for (int i = logIndex; i >= 0; i--) {
            log.append(lines[i]).append("\n");
        }
        loginScreen.status.setText(new StringBuffer().append("\n")
                .append(log.toString().replace('\u0259', ' ')).toString());
    }

    /**
     * Appends one entry to the 30-line log. When full (logIndex 29), every entry moves down one
     * and the oldest is dropped; otherwise logIndex grows. From empty, the first entry goes to
     * index 0.
     */
    public static void appendLog(String entry) {
        if (logIndex == 29) {
            for (int i = 0; i < 29; i++) lines[i] = lines[i + 1];
        } else {
            logIndex++;
        }
        lines[logIndex] = entry;
    }

    /**
     * Reads the player's new state from a battle or action reply and shows what changed. Stats are
     * snapshotted first, timed messages mark a level, heroism or safety change, and the
     * differences go to BattleScreen's counters and the map screen.
     */
    public static void applyBattleUpdate(Packet packet) {
        int oldLevel = player.level;
        int oldStrength = player.strength;
        int oldDexterity = player.dexterity;
        int oldVitality = player.vitality;
        int oldExperience = player.experience;
        int oldReputation = player.reputation;
        int oldGold = player.gold;
        byte oldHeroism = player.effectId;
        boolean oldSafe = player.boosted;
        int oldItems = 0;

        for (int i = 0; i < player.effects.size(); i++) {
            // Item total counts every stack, so a change in any stack size counts, not only new
            // entries.
            oldItems += ((HeroData) player.effects.elementAt(i)).count;
        }

        player.loadStrategy(packet.in);

        // After a level change the old reputation is treated as 0, so the delta shows the new
        // total: going from 80 to a new level with 15 shows +15 instead of -65.
        if (oldLevel != player.level) {
            oldReputation = 0;
            Notifier.instance.showTimedMessage("\u0422\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u043b\r\u0443\u0440\u043e\u0432\u0435\u043d\u044c!",
                    3000);
        }

        // An effect id of 0 or more means heroism is active, and a negative id means it ended.
        if (oldHeroism != player.effectId) {
            if (player.effectId >= 0) {
                Notifier.instance.showTimedMessage("\u0413\u0435\u0440\u043e\u0438\u0437\u043c\r\u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442", 3000);
            } else {
                Notifier.instance.showTimedMessage("\u0413\u0435\u0440\u043e\u0438\u0437\u043c\r\u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f", 3000);
            }
        }

        if (oldSafe != player.boosted) {
            if (player.boosted) {
                Notifier.instance.showTimedMessage("\u0422\u044b \u0442\u0435\u043f\u0435\u0440\u044c\r\u0432 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438!", 3000);
            } else {
                Notifier.instance.showTimedMessage("\u0422\u044b \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\r\u0432 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438!", 3000);
            }
        }

        // Counters are cleared first so any counter not set below reads as no change.
        BattleScreen.resetBattleStats();
        BattleScreen.statG = player.strength - oldStrength;
        BattleScreen.statH = player.dexterity - oldDexterity;
        BattleScreen.statI = player.vitality - oldVitality;
        BattleScreen.statF = player.experience - oldExperience;
        BattleScreen.statE = player.reputation - oldReputation;
        BattleScreen.statK = player.gold - oldGold;

        int newItems = 0;
        for (int i = 0; i < player.effects.size(); i++) {
            newItems += ((HeroData) player.effects.elementAt(i)).count;
        }
        BattleScreen.statJ = newItems - oldItems;

        battleScreen.showDeltas(BattleScreen.statK, BattleScreen.statF, BattleScreen.statE,
                BattleScreen.statJ, BattleScreen.statG, BattleScreen.statH, BattleScreen.statI);
    }

    /**
     * Asks about a fight with targetId (1323000). On 1323001 it reads the opponent and opens
     * confirmation dialog 246, which carries targetId; any other reply shows a timed message. IO
     * errors propagate to the caller.
     */
    public static void sell(int targetId) throws Exception {
        loadingScreen.show(true);
        Packet packet = new Packet();
        packet.begin(1323000);
        packet.out.writeInt(targetId);
        sendRequest(packet);
        lastResponseCode = packet.in.readInt();

        if (lastResponseCode == 1323001) {
            NpcInfo opponent = new NpcInfo();
            opponent.read(packet.in);
            String text = new StringBuffer().append("\u0421\u0440\u0430\u0436\u0430\u0442\u044c\u0441\u044f?")
                    .append("\n\u041f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a:\n").append(opponent.name).toString();
            ConfirmDialog dialog = new ConfirmDialog(246, -1, "");
            dialog.targetId = targetId;
            dialog.askConfirm(246, text);
        } else {
            Notifier.instance.showTimedMessage("\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u043e\u0441\u044c\n\u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437", 4000);
        }
        LoadingScreen.hide();
    }

    /**
     * Sends 1322000 with battle, target and player ids. On 1322001 the battle info is loaded and
     * joined or confirmed according to joinNow; otherwise the progress indicator is hidden.
     */
    public static void requestUpgrade(int targetId, int battleId, boolean joinNow) {
        loadingScreen.show(true);
        showProgress(4500000);
        Packet packet = new Packet();

        try {
            packet.out.writeInt(1322000);
            packet.out.writeInt(battleId);
            packet.out.writeInt(targetId);
            packet.out.writeInt(player.id);
            sendRequest(packet);

            if (packet.in.readInt() == 1322001) {
                loadBattleInfo(joinNow);
            } else {
                hideProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoadingScreen.hide();
    }

    public static void reportStatus(String targetName, boolean passive, int targetIndex, boolean joinNow) {
        String status;

        if (targetIndex >= 0) {
            status = new StringBuffer().append("IF").append(targetIndex).toString();
            if (passive) {
                status = new StringBuffer().append("IP").append(targetIndex).toString();
            }
        } else {
            status = new StringBuffer().append("F").append(targetName).toString();
            if (passive) {
                status = new StringBuffer().append("P").append(targetName).toString();
            }
        }

        BattleScreen.battleType = 2;
        loadingScreen.show(true);
        showProgress(8800007);

        Packet packet = new Packet();
        // The player's own position is sent both as the target and as the player coordinates.
        int result = compareStatus(packet, status, player.x, player.y, player.x, player.y);

        // compareStatus gives 1 on success. 6 shows a timed message and returns to the main menu,
        // 5 shows a timed message, and any other value only hides the progress indicator.
        if (result != 1) {
            if (result == 6) {
                LoadingScreen.hide();
                Notifier.instance.showTimedMessage("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0430 \u0446\u0435\u043b\u043e\u0441\u0442\u043d\u043e\u0441\u0442\u044c", 4000);
                showMainMenu();
                return;
            }
            if (result == 5) {
                Notifier.instance.showTimedMessage("\u0410\u0432\u0442\u043e\u043e\u0442\u043a\u0430\u0437 \u043e\u0442 \u0431\u043e\u044f!", 3000);
            }
            hideProgress();
            LoadingScreen.hide();
            return;
        }
        loadBattleInfo(joinNow);
        LoadingScreen.hide();
    }

    /**
     * Starts an attack on a map object (type 1) or an enemy entity (type 0) at index; any other
     * type just hides the loading screen. The target name and position go to the server through
     * compareStatus.
     */
    public static void startAttack(int type, int index) {
        loadingScreen.show(true);

        String targetName;

        if (type == 1) {
            targetName = mapData.objects[index].label;
            BattleScreen.targetX = mapData.objects[index].pixelX;
            BattleScreen.targetY = mapData.objects[index].pixelY;
        } else {
            if (type != 0) {
                LoadingScreen.hide();
                return;
            }
            targetName = enemyData.entities[index].levelName;
            BattleScreen.targetX = enemyData.entities[index].x;
            BattleScreen.targetY = enemyData.entities[index].y;
        }

        BattleScreen.targetUnitId = index;
        BattleScreen.battleType = type;
        showProgress(8800006);

        Packet packet = new Packet();

        // 0 does nothing, 2 is a win decided at once, 5 and 6 show messages, and any other result
        // (1 on success) loads the battle info. Enemy battles (type 0) are joined at once, object
        // battles ask first.
        switch (compareStatus(packet, targetName, BattleScreen.targetX, BattleScreen.targetY, player.x, player.y)) {
            case 0:
                break;
            case 2:
                try {
                    BattleScreen.statF = packet.in.readInt();
                    // The second of the three ints is read and dropped to keep the stream aligned.
                    packet.in.readInt();
                    BattleScreen.statE = packet.in.readInt();
                    applyBattleUpdate(packet);
                    Notifier.instance.showTimedMessage("\u0422\u044b\r\u043f\u043e\u0431\u0435\u0434\u0438\u043b!", 5000);
                    // A won object is committed through QuestActionHandler; a won enemy is
                    // disabled and an effect is shown at its position.
                    if (type == 1) {
                        QuestActionHandler.commitItem(index);
                    } else {
                        enemyData.entities[index].enabled = false;
                        WorldRenderer.burst(enemyData.entities[index].x, enemyData.entities[index].y);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                Notifier.instance.showTimedMessage("\u0410\u0432\u0442\u043e\u043e\u0442\u043a\u0430\u0437 \u043e\u0442 \u0431\u043e\u044f!", 3000);
                break;
            case 6:
                LoadingScreen.hide();
                Notifier.instance.showTimedMessage("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0430 \u0446\u0435\u043b\u043e\u0441\u0442\u043d\u043e\u0441\u0442\u044c", 4000);
                showMainMenu();
                return;
            default:
                loadBattleInfo(type == 0);
                LoadingScreen.hide();
                return;
        }

        hideProgress();
        LoadingScreen.hide();
    }

    /**
     * Opens chat channel 4 with the player named playerName (4500000, type 8). It returns true
     * only on a 4500001 reply, after clearing the log and stopping map blink slot 2.
     */
    public static boolean changeName(String playerName) {
        loadingScreen.show(true);

        Packet packet = new Packet();
        boolean success = false;

        try {
            packet.out.writeInt(4500000);
            packet.out.writeInt(8);
            packet.out.writeUTF(playerName);
            sendRequest(packet);

            if (packet.in.readInt() == 4500001) {
                chatChannel = 4;
                chatTitle = packet.in.readUTF();
                logIndex = -1;
                hasNewPrivates = false;
                updateInputFields();
                loginScreen.status.setText("");
                isChanged = true;
                battleScreen.stopBlink(2);
                loginScreen.open(1);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoadingScreen.hide();
        return success;
    }

    /**
     * Opens chat channel 4 with the player whose id is given (4500000, type 4), handling the reply
     * like changeName but without returning a result.
     */
    public static void selectOption(int playerId) {
        loadingScreen.show(true);

        Packet packet = new Packet();

        try {
            packet.out.writeInt(4500000);
            packet.out.writeInt(4);
            packet.out.writeInt(playerId);
            sendRequest(packet);

            if (packet.in.readInt() == 4500001) {
                chatChannel = 4;
                chatTitle = packet.in.readUTF();
                logIndex = -1;
                hasNewPrivates = false;
                updateInputFields();
                loginScreen.status.setText("");
                isChanged = true;
                battleScreen.stopBlink(2);
                loginScreen.open(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoadingScreen.hide();
    }

    /**
     * Loads a player's profile (4630000) into ProfileScreen and opens menu 63. Any other reply
     * shows a timed message. returnScreen records where the profile screen goes back to.
     */
    public static void loadTerritory(int playerId, int returnScreen) throws Exception {
        loadingScreen.show(true);
        Packet packet = new Packet();
        packet.begin(4630000);
        packet.out.writeInt(playerId);
        sendRequest(packet);

        lastResponseCode = packet.in.readInt();

        if (lastResponseCode == 4630001) {
            ProfileScreen.instance.returnScreen = returnScreen;
            ProfileScreen.instance.profile.id = playerId;
            ProfileScreen.instance.profile.name = packet.in.readUTF();
            ProfileScreen.instance.profile.clan = packet.in.readUTF();
            // The loaded clan name also becomes the shared clan name in GameContext.
            GameContext.clan.name = ProfileScreen.instance.profile.clan;
            ProfileScreen.instance.profile.avatar = new Character2(packet.in);
            ProfileScreen.instance.isOnline = packet.in.readBoolean();
            ProfileScreen.instance.profile.rank = packet.in.readByte();
            ProfileScreen.instance.profile.rating = packet.in.readByte();

            // The checked slot count sizes four blocks that follow one after another: all names,
            // all titles, all descriptions, then one optional item per slot behind a presence
            // flag.
            int slotCount = readCount(packet.in, 1);
            ProfileScreen.instance.slotNames = new String[slotCount];
            ProfileScreen.instance.slotTitles = new String[slotCount];
            ProfileScreen.instance.slotDescriptions = new String[slotCount];
            ProfileScreen.instance.equipment = new HeroData[slotCount];

            for (int i = 0; i < slotCount; i++) {
                ProfileScreen.instance.slotNames[i] = packet.in.readUTF();
            }

            for (int i = 0; i < slotCount; i++) {
                ProfileScreen.instance.slotTitles[i] = packet.in.readUTF();
            }

            for (int i = 0; i < slotCount; i++) {
                ProfileScreen.instance.slotDescriptions[i] = packet.in.readUTF();
            }

            for (int i = 0; i < slotCount; i++) {
                if (packet.in.readBoolean()) {
                    HeroData item = Strategy.readEffect(packet.in);
                    ProfileScreen.instance.equipment[i] = item;
                } else {
                    ProfileScreen.instance.equipment[i] = null;
                }
            }

            ProfileScreen.instance.about = packet.in.readUTF();
            ChatInput.instance.open(63);
        } else {
            Notifier.instance.showTimedMessage("\u0418\u0433\u0440\u043e\u043a \u0437\u0430\u043d\u044f\u0442", 4000);
        }

        LoadingScreen.hide();
    }

    /**
     * Sends 1408000 and, on 1408001, switches the world map to mode 3 and shows the login menu.
     * Map sync is paused before the request and resumed only when the server refuses. Exceptions
     * are swallowed.
     */
    public static void requestLeaveClan() {
        try {
            loadingScreen.show(true);
            showProgress(5600000);
            // no map sync may follow the log out: it waits, and goes on only if the server refuses
            GlobalMapThread.instance.pause(1408000);

            Packet packet = new Packet();
            packet.begin(1408000);
            sendRequest(packet);
            LoadingScreen.hide();

            if (packet.in.readInt() == 1408001) {
                worldMap.setMode(3);
                Settings.get();
                // the hero has left the world: map sync ends and the login menu is shown
                showMainMenu();
                return;
            }
            // Refused, so map sync continues.
            GlobalMapThread.instance.resume();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the title screen and opens chat input menu 1 over it.
     */
    public static void showMainMenu() {
        menuScreen.show();
        ChatInput.instance.open(1);
    }

    /**
     * Signs in with the current name and password. On success it remembers the name, saves
     * settings and enters the world; each refusal code gets its own message or dialog, and some
     * codes reopen the login menu at the end.
     */
    public static void signIn(String progressText) {
        int result = requestSignIn(progressText);
        if (result == 1) {
            rememberName(name);
            saveMainData(loadStage);
            enterWorld();
            return;
        }

        // Result 2 shows a message, then falls through to reopen the login menu.
        if (result == 2) {
            Notifier.instance.showMessage("\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0438\u043c\u044f");
        } else if (result == 3) {
            // Result 3 reopens the login form directly instead of the login menu.
            Notifier.instance.showMessage("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c");
            new MessageDialog().showLoginForm();
            return;
        } else if (result == 4) {
            Notifier.instance.showTimedMessage(statusText, 5000);
        } else if (result == 6) {
            // Result 6 starts a counter of the server's wait in seconds (counter kind 8) and shows
            // info dialog 173 with the status text.
            Notifier.instance.startCounter((int) (timeout / 1000L), 8);
            new MessageDialog().showInfo(173,
                    "\u0413\u0435\u0440\u043e\u0439 \u0432 \u0438\u0433\u0440\u0435\n\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u043e\u0442\u0441\u0447\u0435\u0442\u0430 \u0442\u0430\u0439\u043c\u0435\u0440\u0430 \u0438\u043b\u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u041e\u041a, \u0447\u0442\u043e\u0431\u044b \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u044d\u0442\u043e\u0433\u043e \u043c\u0435\u043d\u044e");
            Notifier.instance.showTimedMessage(statusText, 5000);
            return;
        } else if (result == 5) {
            Notifier.instance.showMessage("\u042d\u0442\u043e\u0442 \u0433\u0435\u0440\u043e\u0439\r\u0441\u0435\u0439\u0447\u0430\u0441 \u0432 \u0438\u0433\u0440\u0435");
        } else if (result == 7) {
            // Result 7 asks for an email in input dialog 210. When the server returned an address,
            // it is put in place of the % in the text.
            String text;
            if (emailAddress == null) {
                text = "\u0413\u0435\u0440\u043e\u044e \u043d\u0443\u0436\u043d\u0430 \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043a \u043f\u043e\u0447\u0442\u0435 (email) \u0434\u043b\u044f \u0434\u0430\u043b\u044c\u043d\u0435\u0439\u0448\u0435\u0439 \u0438\u0433\u0440\u044b. \u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0432\u0430\u0448\u0443 \u043f\u043e\u0447\u0442\u0443, \u0437\u0430\u0442\u0435\u043c \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0435\u0435: \u0437\u0430\u0433\u043b\u044f\u043d\u0438\u0442\u0435 \u0432 \u043f\u0430\u043f\u043a\u0443 \u0412\u0425\u041e\u0414\u042f\u0429\u0418\u0415 \u0438\u043b\u0438 \u0421\u041f\u0410\u041c, \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 \u043f\u0438\u0441\u044c\u043c\u043e \u043e\u0442 \u0438\u0433\u0440\u044b, \u0438 \u043f\u0435\u0440\u0435\u0439\u0434\u0438\u0442\u0435 \u043f\u043e \u0441\u0441\u044b\u043b\u043a\u0435 \u0438\u0437 \u043f\u0438\u0441\u044c\u043c\u0430.";
            } else {
                text = GameUtil.replaceChar("\u041d\u0430 \u043f\u043e\u0447\u0442\u0443 % \u0443\u0436\u0435 \u0431\u044b\u043b\u043e \u0432\u044b\u0441\u043b\u0430\u043d\u043e \u043f\u0438\u0441\u044c\u043c\u043e \u0434\u043b\u044f \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u0438. \u0417\u0430\u0433\u043b\u044f\u043d\u0438\u0442\u0435 \u0432 \u043f\u043e\u0447\u0442\u043e\u0432\u0443\u044e \u043f\u0430\u043f\u043a\u0443 \u0421\u041f\u0410\u041c. \u0415\u0441\u043b\u0438 \u043f\u0438\u0441\u044c\u043c\u0430 \u043d\u0435\u0442 \u0438 \u0442\u0430\u043c, \u0442\u043e \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u0443\u044e \u043f\u043e\u0447\u0442\u0443, \u0438\u043b\u0438 \u0432\u0432\u0435\u0441\u0442\u0438 \u0442\u043e\u0442 \u0436\u0435 \u0441\u0430\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0434\u043b\u044f \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0439 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u043f\u0438\u0441\u044c\u043c\u0430 \u0441\u043e \u0441\u0441\u044b\u043b\u043a\u043e\u0439.",
                        '%', emailAddress);
            }
            new MessageDialog().showInput(210, text, "", 1);
            return;
        } else if (result == 8) {
            // Splits the ban time into days, hours, minutes and seconds and drops leading zero
            // parts. For 93784000 ms: 93784 s gives 4 s, 1563 min gives 3 min, 26 h gives 2 h and
            // 1 day, so the four-part text is used.
            long seconds = timeout / 1000L;
            int secs = (int) (seconds % 60L);
            long minutes = seconds / 60L;
            int mins = (int) (minutes % 60L);
            long hours = minutes / 60L;
            int hrs = (int) (hours % 24L);
            int days = (int) (hours / 24L);
            String prefix = "email \u0433\u0435\u0440\u043e\u044f \u0437\u0430\u0431\u0430\u043d\u0435\u043d \u043d\u0430\n";
            String period;
            if (days > 0) {
                period = GameUtil.replaceCharAll("% \u0434\u043d % \u0447 % \u043c % \u0441", '%', new String[]{
                        String.valueOf(days), String.valueOf(hrs), String.valueOf(mins), String.valueOf(secs)});
            } else if (hrs > 0) {
                period = GameUtil.replaceCharAll("% \u0447 % \u043c % \u0441", '%', new String[]{
                        String.valueOf(hrs), String.valueOf(mins), String.valueOf(secs)});
            } else if (mins > 0) {
                period = GameUtil.replaceCharAll("% \u043c % \u0441", '%', new String[]{
                        String.valueOf(mins), String.valueOf(secs)});
            } else {
                period = GameUtil.replaceCharAll("% \u0441", '%', new String[]{String.valueOf(secs)});
            }
            Notifier.instance.showMessage(new StringBuffer().append(prefix).append(period).toString());
        } else {
            return;
        }
        // Results 2, 4, 5 and 8 end here, reopening the login menu.
        ChatInput.instance.open(1);
    }

    /**
     * Requests the record of battle battleId for playerName (4620000). On 4620001 it starts
     * BattleScreen in replay mode from the rest of the reply; 4620003 shows the server's text, and
     * other codes show a fixed message.
     */
    public static void watchReplay(int battleId, String playerName) {
        loadingScreen.show(true);
        showProgress(4600000);
        Packet packet = new Packet();
        try {
            packet.begin(4620000);
            packet.out.writeInt(battleId);
            packet.out.writeUTF(playerName);
            sendRequest(packet);
            int code = packet.in.readInt();
            if (code == 4620001) {
                // One int before the battle data is skipped; the remaining reply is kept as
                // BattleScreen's saved stream.
                packet.in.readInt();
                BattleScreen.savedStream = packet.in;
                Notifier.instance.stopCounter();
                BattleScreen.loading = true;
                BattleScreen.waiting = false;
                ChatInput.instance.finish();
                BattleScreen.startBattle(packet, true);
                LoadingScreen.hide();
                return;
            }
            if (code == 4620003) {
                Notifier.instance.showMessage(packet.in.readUTF());
            } else {
                Notifier.instance.showTimedMessage("\u0417\u0430\u043f\u0438\u0441\u044c \u0431\u043e\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442",
                        5000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        hideProgress();
        LoadingScreen.hide();
    }

    /**
     * Both progress helpers do nothing until ProgressIndicator.init has created the instance, as
     * happens after startup.
     */
    public static void showProgress(int stage) {
        if (ProgressIndicator.instance != null) {
            ProgressIndicator.instance.show(stage);
        }
    }

    public static void hideProgress() {
        if (ProgressIndicator.instance != null) {
            ProgressIndicator.instance.hide();
        }
    }

    /**
     * Asks whether a battle is still running for this hero (1320000). On 1320001 it moves the
     * player to the sent position, reads the battle result and starts the battle screen; otherwise
     * it only hides the indicators. enterWorld calls this last.
     */
    public static void resumeBattle() {
        loadingScreen.show(true);
        showProgress(8800009);
        Packet packet = new Packet();
        BattleScreen.loading = true;
        Notifier.instance.stopCounter();
        try {
            packet.out.writeInt(1320000);
            sendRequest(packet);
            if (packet.in.readInt() == 1320001) {
                BattleScreen.waiting = false;
                ChatInput.instance.finish();
                player.x = packet.in.readInt();
                player.y = packet.in.readInt();
                fieldViewport.reset();
                BattleScreen.battleResult.read(packet.in);
                BattleScreen.startBattle(packet, false);
                LoadingScreen.hide();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideProgress();
        LoadingScreen.hide();
    }

    /**
     * Joins a running battle (1321000). 1300011 starts the battle screen from the reply, 1300012
     * and 1321002 mean it is not available, 1321003 marks the join as pending, and any other code
     * is reported as a fatal error.
     */
    public static void startBattle() {
        BattleScreen.loading = true;
        Notifier.instance.stopCounter();
        try {
            Packet packet = new Packet();
            packet.out.writeInt(1321000);
            packet.out.writeInt(0);
            sendRequest(packet);
            int code = packet.in.readInt();
            if (code == 1300011) {
                BattleScreen.waiting = false;
                ChatInput.instance.finish();
                BattleScreen.startBattle(packet, false);
                return;
            }
            if (code == 1300012 || code == 1321002) {
                ChatInput.instance.finish();
                BattleScreen.waiting = true;
                hideProgress();
                // battleState 0 puts the player back out of the battle preparation that
                // loadBattleInfo set with 2.
                player.battleState = 0;
                Notifier.instance.showTimedMessage("\u0411\u043e\u0439 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", 2000);
                return;
            }
            if (code == 1321003) {
                BattleScreen.joinPending = true;
                return;
            }
            reportError(new StringBuffer().append("startInBattleJoin ").append(code).toString(), true, true, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the battle to start (1300010). On 1300011 the battle screen starts; otherwise, or
     * on any exception, the player walks up to 12 steps toward the battle target and waits.
     */
    public static void waitForBattle() {
        BattleScreen.loading = true;
        Notifier.instance.stopCounter();
        Packet packet = new Packet();
        boolean started = false;
        try {
            packet.begin(1300010);
            packet.out.writeInt(0);
            sendRequest(packet);
            if (packet.in.readInt() == 1300011) {
                started = true;
            }
        } catch (Exception e) {
            started = false;
        }
        if (started) {
            BattleScreen.waiting = false;
            ChatInput.instance.finish();
            BattleScreen.startBattle(packet, false);
            return;
        }
        // Twelve moveToward calls bring the player up to twelve steps closer to the target
        // remembered by startAttack.
        for (int i = 0; i < 12; i++) {
            player.moveToward(mapData, BattleScreen.targetX, BattleScreen.targetY);
        }
        fieldViewport.reset();
        ChatInput.instance.finish();
        BattleScreen.waiting = true;
        hideProgress();
        player.battleState = 0;
    }

    /**
     * Loads the pending battle's info (1310000) and either joins at once or shows a dialog. It
     * marks the player as preparing (battleState 2) and starts the battle counter. A failed read
     * is reported as a fatal error.
     */
    public static void loadBattleInfo(boolean joinNow) {
        loadingScreen.show(true);
        showProgress(8800002);

        Packet packet = new Packet();
        packet.begin(1310000);
        sendRequest(packet);

        try {
            if (packet.in.readInt() == 1310001) {
                // An open text input is closed first so the battle dialog is not hidden behind it.
                if (canvas.textInputOpen) {
                    MessageScreen.reset();
                    MessageInput.returnToGame();
                }

                BattleScreen.battleResult.read(packet.in);
                BattleScreen.joinRunning = packet.in.readBoolean();

                boolean hasTimer = packet.in.readBoolean();
                int timerMs = 0;

                if (hasTimer) {
                    // The server's timer gets 10 s added before the counter starts in seconds: a
                    // value of 5000 gives 15000 ms, so a 15-second counter. Without a timer,
                    // battleTimeout seconds are used.
                    timerMs = 10000 + packet.in.readInt();
                }

                player.battleState = 2;
                Notifier.instance.showTimedMessage("\u041f\u0440\u0438\u0433\u043e\u0442\u043e\u0432\u044c\u0441\u044f\r\u043a \u0431\u0438\u0442\u0432\u0435!",
                        200);
                Notifier.instance.startCounter(hasTimer ? timerMs / 1000 : battleTimeout, 1);

                // joinNow joins at once: a battle already running is entered through startBattle,
                // otherwise waitForBattle asks for it to start.
                if (joinNow) {
                    if (BattleScreen.joinRunning) {
                        startBattle();
                    } else {
                        waitForBattle();
                    }
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(6, -1, "");

                    // With no running battle and both result flags clear, dialog 6 only informs;
                    // otherwise it asks for confirmation. When only flagB is set, the text adds a
                    // refusal price of 1 in currencyName.
                    if (!BattleScreen.joinRunning && !BattleScreen.battleResult.flagA && !BattleScreen.battleResult.flagB) {
                        dialog.showInfo(6, new StringBuffer()
                                .append("\u0412 \u0431\u043e\u0439!\n\u041e\u0442\u043a\u0430\u0437 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d.\n\u041f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a:\n")
                                .append(BattleScreen.battleResult.name).toString());
                    } else {
                        String text = "\u0421\u0440\u0430\u0436\u0430\u0442\u044c\u0441\u044f?";
                        if (!BattleScreen.joinRunning && !BattleScreen.battleResult.flagA && BattleScreen.battleResult.flagB) {
                            text = new StringBuffer().append(text).append("\n\u041e\u0442\u043a\u0430\u0437 \u0437\u0430 1 ")
                                    .append(currencyName).toString();
                        }
                        dialog.askConfirm(6, new StringBuffer().append(text)
                                .append("\n\u041f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a:\n")
                                .append(BattleScreen.battleResult.name).toString());
                    }
                }
                LoadingScreen.hide();
                return;
            }
        } catch (Exception e) {
            reportError("Error in getBattleInfo", true, true, e);
        }

        hideProgress();
        LoadingScreen.hide();
    }

    /**
     * Draws a level bar without clearing its background first.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, long cur, long max) {
        drawBarClearing(g, x, y, w, h, cur, max, false);
    }

    /**
     * Draws a bar whose length and colour follow cur out of max. Above half it is green fading
     * toward yellow, at or below half red rising toward yellow. With clear, the whole w by h box
     * is painted black first.
     */
    public static void drawBarClearing(Graphics g, int x, int y, int w, int h, long cur, long max, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }

        // max is raised to 1 and cur kept within 0..max, so a zero max or negative cur cannot
        // divide by zero or draw backwards.
        long barMax = Math.max(1L, max);
        long barCur = Math.max(0L, Math.min(cur, barMax));
        int red, green;

        // For cur 30 of max 40 (above half), red = -30*255/40 + 255 = 64 with green 255. For cur
        // 10, green = 10*255*2/40 = 127 with red 255.
        if (barCur > barMax / 2L) {
            green = 255;
            red = Math.max(0, (int) (-barCur * 255L / barMax + 255L));
            if (red < 0) red = 0;
        } else {
            red = 255;
            green = Math.max(0, (int) (barCur * 255L * 2L / barMax));
            if (green > 255) green = 255;
        }

        g.setColor(red, green, 0);
        // The bar keeps at least one pixel: with w 51, cur 30 and max 40 it is 1 + 50*30/40 = 38
        // pixels; at cur 0 it is 1 pixel.
        g.fillRect(x, y, Math.max(0, (int) (1L + (w - 1) * barCur / barMax)), h);
    }

    /**
     * Loads the world map for the signed-in hero. The first reply (1200000 type 1) gives position,
     * player and quest state, data version, map version and checksum. Map sections then come from
     * the per-map cache when it checks out, or from the server, saving them when space is
     * reserved. Returns false after reporting a fatal error.
     */
    private static boolean loadCache() {
        boolean keepRaw = false;

        try {
            Packet packet = buildRequest(1200000, 1, false);
            // busy stays set while map sections load, which makes checkForUpdates return early
            // until the end of this method.
            Notifier.instance.busy = true;
            int posX = packet.in.readInt();
            int posY = packet.in.readInt();
            int worldId = packet.in.readInt();

            player.setPosition(posX, posY);
            player.loadStrategy(packet.in);

            // A true flag means the reply carries full quests; otherwise only progress follows.
            if (packet.in.readBoolean()) {
                GameState.instance.readQuests(packet.in, true);
            } else {
                GameState.instance.readProgress(packet.in);
                syncState(true);
            }

            GameState.instance.readRecords(packet.in, true);
            String dataVersion = packet.in.readUTF();
            int mapVersion = packet.in.readInt();
            long mapChecksum = packet.in.readLong();
            BattleScreen.resetBattleStats();

            // The one world id from the reply is used as world, current, account and player id
            // alike.
            player.worldId = worldId;
            player.currentId = worldId;
            player.accountId = worldId;
            player.id = worldId;

            boolean useCache = true;
            if (cacheMode == 3) {
                useCache = false;
            }

            boolean saveToCache = false;
            String newKey = "";
            boolean cached = false;
            String cacheKey = "";

            // The cache name base is the prefix plus the Adler32 of the data version text, so a
            // new data version finds no earlier stores.
            if (useCache) {
                Adler32 versionHash = new Adler32();
                versionHash.update(dataVersion.getBytes());
                String cacheKeyBase = new StringBuffer().append(protocolVersion >= 9 ? "13@" : "12@")
                        .append(String.valueOf(versionHash.getValue())).toString();
                String[] cacheFiles = CacheStore.listStores(cacheKeyBase);

                // keep only the cached copy matching the current map version
                if (cacheFiles != null && cacheFiles.length > 0) {
                    for (int i = 0; i < cacheFiles.length; i++) {
                        // The number after the last @ is the map version: a store named with
                        // base@42 is kept when mapVersion is 42 and deleted otherwise.
                        if (Integer.parseInt(cacheFiles[i].substring(cacheFiles[i].lastIndexOf('@') + 1)) == mapVersion) {
                            cached = true;
                            cacheKey = cacheFiles[i];
                        } else {
                            CacheStore.deleteStore(cacheFiles[i], true);
                        }
                    }
                }

                long cachedChecksum = 0L;

                // A kept copy counts only if record 4 exists and records 0, 1 and 3 can be read. A
                // missing record deletes the whole store.
                if (cached) {
                    if (CacheStore.readRecord(cacheKey, 4) == null) {
                        cached = false;
                        CacheStore.deleteStore(cacheKey, true);
                    } else {
                        Adler32 dataHash = new Adler32();
                        byte[] part;

                        if ((part = CacheStore.readRecord(cacheKey, 0)) == null) {
                            cached = false;
                            CacheStore.deleteStore(cacheKey, true);
                        } else {
                            // The first four bytes of each record are the stored reply code, so
                            // the checksum covers only section data.
                            dataHash.updateRange(part, 4, part.length - 4);

                            if ((part = CacheStore.readRecord(cacheKey, 1)) == null) {
                                cached = false;
                                CacheStore.deleteStore(cacheKey, true);
                            } else {
                                dataHash.updateRange(part, 4, part.length - 4);

                                if ((part = CacheStore.readRecord(cacheKey, 3)) == null) {
                                    cached = false;
                                    CacheStore.deleteStore(cacheKey, true);
                                } else {
                                    dataHash.updateRange(part, 4, part.length - 4);
                                    cachedChecksum = dataHash.getValue();
                                }
                            }
                        }
                    }
                }

                // Records that exist but do not match the server's checksum are not used, and the
                // sections are fetched again.
                if (cached && cachedChecksum != mapChecksum) {
                    cached = false;
                }

                newKey = new StringBuffer().append(cacheKeyBase).append("@").append(mapVersion).toString();
                // Without a usable copy, raw reply bytes are kept only if CacheStore can reserve
                // 200000 bytes under the new name. That same result decides whether sections are
                // saved.
                keepRaw = cached ? false : (saveToCache = CacheStore.reserveSpace(newKey, 200000));
            }

            long loadedSize = 0L;
            // Sections 2 to 6 load in order, stored as cache records 0 to 4 and passed to the map
            // as stages 1 to 5.
            for (int section = 2; section <= 6; section++) {
                loadedSize = loadCachePart(keepRaw, saveToCache, newKey, cached, cacheKey, loadedSize, section,
                        section - 2, section - 1);
            }

            // Section 18 uses cache record 5 and map stage 18.
            loadCachePart(keepRaw, saveToCache, newKey, cached, cacheKey, loadedSize, 18, 5, 18);

            // When the map came from the cache, section 8 is still fetched from the server as
            // stage 7; the loop runs only once.
            if (cached) {
                for (int section = 8; section <= 8; section++) {
                    Packet sectionPacket = buildRequest(1200000, section, false);
                    mapData.loadStage(sectionPacket, sectionPacket.in, chatFont, section - 1);
                }
            }

            // Section 19 is never cached. It carries stage 16 data, then titles, flags, grid size
            // and a user string, then stage 6 data, in this fixed order.
            Packet infoPacket = buildRequest(1200000, 19, false);
            mapData.loadStage(infoPacket, infoPacket.in, chatFont, 16);
            infoPacket.in.readInt();
            playerTitle = infoPacket.in.readUTF();
            infoPacket.in.readUTF();
            playerNickname = infoPacket.in.readUTF();
            infoPacket.in.readUTF();
            bonusEnabled = infoPacket.in.readBoolean();
            infoPacket.in.readBoolean();
            gridWidth = infoPacket.in.readInt();
            gridHeight = infoPacket.in.readInt();
            regionsUser = infoPacket.in.readUTF();
            mapData.loadStage(infoPacket, infoPacket.in, chatFont, 6);

            if (mapData.hasQuestMarks) {
                player.refreshMarks();
            }
            mapData.dataVersion = dataVersion;
        } catch (Exception e) {
            // busy is cleared before the fatal report so map updates are not left blocked.
            Notifier.instance.busy = false;
            reportError("\u041a\u0435\u0448 \u043d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u0438\u0433\u0440\u0443 \u0438 \u043f\u043e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0437\u0430\u043d\u043e\u0432\u043e. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u041d\u0415\u0422 \u043f\u0440\u0438 \u0432\u043e\u043f\u0440\u043e\u0441\u0435 \u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0441\u0442\u0430\u0440\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u0438\u043b\u0438 \u0441\u043e\u0442\u0440\u0438\u0442\u0435 \u043f\u0430\u043f\u043a\u0443 temp. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435: www.game.example/support/",
                    true, true, e);
            return false;
        }

        // Only now, with busy cleared, does the full sync actually run.
        Notifier.instance.busy = false;
        syncState(true);
        return true;
    }

    /**
     * Loads one map section into mapData, from the server or from cache record cacheIndex. When
     * saveToCache is set, the raw reply is appended under newKey. The running byte total of cached
     * reads is returned for the next call.
     */
    private static long loadCachePart(boolean keepRaw, boolean saveToCache, String newKey, boolean cached,
            String cacheKey, long loadedSize, int section, int cacheIndex, int sectionIndex) throws IOException {
        Packet packet = new Packet();

        if (!cached) {
            packet = buildRequest(1200000, section, keepRaw);
        } else {
            byte[] data = CacheStore.readRecord(cacheKey, cacheIndex);
            loadedSize += (long) data.length;
            packet.in = new DataInputStream(new ByteArrayInputStream(data));
            // Cached records start with the stored reply code, which is skipped just as
            // buildRequest skips it on a live reply.
            packet.in.readInt();
        }

        mapData.loadStage(packet, packet.in, chatFont, sectionIndex);
        if (saveToCache) {
            CacheStore.appendRecord(newKey, packet.rawData, cacheIndex);
            // The raw copy is dropped once stored, so it is not held in memory.
            packet.rawData = null;
        }

        return loadedSize;
    }

    /**
     * Sends 4100000 once. The leaving flag blocks repeats until enterWorld clears it, and the
     * reply is not read.
     */
    public static void acceptOrders() {
        if (battleScreen.leaving) {
            return;
        }
        battleScreen.leaving = true;
        loadingScreen.show(true);
        Packet packet = new Packet();
        packet.begin(4100000);
        sendRequest(packet);
        LoadingScreen.hide();
    }

    /**
     * Enters the world after sign-in or registration. It loads the map, sizes and scrolls the
     * field view, resets screens and dialogs, restarts map sync, collects any quest reward and
     * resumes an open battle. A failed loadCache ends here.
     */
    public static void enterWorld() {
        loadingScreen.show(true);
        showProgress(8800008);
        battleScreen.leaving = false;
        lastUpdate = 0L;
        timer = GameUtil.frameTime;
        try {
            if (!loadCache()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        loadingScreen.setProgress(100);
        // The field's scroll bounds are the map plus a margin on every side: with a 1000x800 map
        // and margins of 16, they run from (-16, -16) with size 1032x832.
        fieldViewport.setBounds(-GameSettings.marginX, -GameSettings.marginY, mapData.pixelWidth + GameSettings.marginX * 2,
                mapData.pixelHeight + GameSettings.marginY * 2);
        renderer.resetClip();
        renderer.scrollTo(fieldViewport, mapData, landPlots);
        // Dialogs 185 and 195 survive this; see closeDialogs.
        closeDialogs();
        battleScreen.resetState();
        canvas.reset();
        LoadingScreen.hide();
        ProfileScreen.instance.selected = -1;
        // The view is centred on the player only after the renderer and screens are reset.
        fieldViewport.setPosition(player.x, player.y);
        battleScreen.closing = false;
        worldStartTime = GameUtil.frameTime;
        battleScreen.enterScreen(true);
        // The map-sync thread runs while the player is in the world; a new one replaces the last.
        GlobalMapThread.stop();
        GlobalMapThread.start();
        GlobalMapThread.instance.resume();
        // The screen size is applied once, on the first world entry, when the map screens exist.
        if (isFirstLoad) {
            isFirstLoad = false;
            setScreenSize(viewport.width, viewport.height, false);
        }
        try {
            // A reward result of either of two fixed status strings shows its text in info dialog
            // 185; a failure shows a message.
            String[] result = GameState.instance.collectRewards(mapData, -1, null, player, false);
            if (result[0] == "CANT_GIVE_REWARD" || result[0] == "SUCCESS") {
                new MessageDialog().showInfo(185, result[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Notifier.instance.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043f\u044b\u0442\u043a\u0435 \u0441\u0434\u0430\u0442\u044c \u043a\u0432\u0435\u0441\u0442 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435");
        }
        // A battle the hero was fighting when the game was left goes on (1320000).
        resumeBattle();
    }

    /**
     * Applies a new screen size: clamps it to 128..10000 in each direction, saves it, resizes the
     * viewports and the draw buffer, and tells the screens and chat input. For example, a width of
     * 100 becomes 128.
     */
    public static void setScreenSize(int width, int height, boolean notify) {
        screenWidth = width;
        screenHeight = height;
        if (screenWidth < 128) {
            screenWidth = 128;
        }
        if (screenWidth > 10000) {
            screenWidth = 10000;
        }
        if (screenHeight < 128) {
            screenHeight = 128;
        }
        if (screenHeight > 10000) {
            screenHeight = 10000;
        }
        savedWidth = screenWidth;
        savedHeight = screenHeight;
        // The clamped size is stored before anything is rebuilt.
        saveMainData(loadStage);
        viewport.setWidth(screenWidth);
        viewport.setHeight(screenHeight);
        layoutViewports();
        // The full buffer is built only outside graphics mode 2 and without compactUi; otherwise
        // the simple buffer is used.
        if (Settings.get().mode != 2) {
            if (!compactUi) {
                GameUtil.createBuffer(viewport.width, viewport.height);
            } else {
                GameUtil.createSimpleBuffer(viewport.width, viewport.height);
            }
        } else {
            GameUtil.createSimpleBuffer(viewport.width, viewport.height);
        }
        if (battleScreen != null) {
            battleScreen.onResize(viewport.width, viewport.height);
        }
        if (battleScreenView != null) {
            battleScreenView.onResize(viewport.width, viewport.height);
        }
        ChatInput.instance.resize(viewport.width, viewport.height, notify);
        Notifier.instance.refresh();
    }

    /**
     * Stores the font size and saves it with the other settings.
     */
    public static void setFontSize(int value) {
        fontSize = value;
        saveMainData(loadStage);
    }

    /**
     * Marks playerName as used now: the timestamp of an existing entry is updated, or a new entry
     * is appended. The list is then saved.
     */
    private static void rememberName(String playerName) {
        boolean isNew = true;
        for (int i = 0; i < recentNames.size(); i++) {
            if (((TimedLabel) recentNames.elementAt(i)).text.equals(playerName)) {
                ((TimedLabel) recentNames.elementAt(i)).timestamp = System.currentTimeMillis();
                isNew = false;
                break;
            }
        }
        if (isNew) {
            recentNames.addElement(new TimedLabel(playerName));
        }
        saveMainData(loadStage);
    }

    /**
     * Saves with the graphics mode currently held by Settings.
     */
    public static void saveMainData(int state) {
        saveMainData(state, Settings.get().mode);
    }

    /**
     * Writes all persisted settings as one record in the _main_data store, in format 30022, and
     * sets loadStage to state. The field order here must match the 30022 branch in loadMainData.
     * Errors are printed and otherwise ignored.
     */
    public static void saveMainData(int state, int graphicsMode) {
        try {
            loadStage = state;
            RecordStore store = openStore(new StringBuffer().append(getStorePrefix()).append("_main_data").toString(), true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(30022);
            out.writeInt(currentPort);
            // Width and height are written, but loadMainData reads past them without using them.
            out.writeInt(savedWidth);
            out.writeInt(savedHeight);
            out.writeInt(fontSize);
            out.writeUTF(name);
            out.writeInt(state);
            out.writeBoolean(rememberLogin);
            out.writeBoolean(autoLogin);
            if (savedPassword != null) {
                out.writeBoolean(true);
                out.writeUTF(savedPassword);
            } else {
                out.writeBoolean(false);
            }
            out.writeByte(spriteGraphics);
            out.writeByte(bodyGraphics);
            out.writeByte(decorGraphics);
            out.writeByte(landGraphics);
            out.writeByte(creatureGraphics);
            out.writeByte(cacheMode);
            out.writeBoolean(sound);
            out.writeBoolean(music);
            out.writeByte(fontMode);
            out.writeInt(screenOffsetX);
            // Each recent name is written with its timestamp, counted first.
            out.writeInt(recentNames.size());
            for (int i = 0; i < recentNames.size(); i++) {
                out.writeUTF(((TimedLabel) recentNames.elementAt(i)).text);
                out.writeLong(((TimedLabel) recentNames.elementAt(i)).timestamp);
            }
            out.writeInt(screenOffsetY);
            out.writeBoolean(fullCreatures);
            out.writeBoolean(compactUi);
            out.writeInt(layoutMode);
            out.writeByte(graphicsMode);
            out.flush();
            byte[] data = bytes.toByteArray();
            // The settings always live in record 1, which is replaced once it exists.
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            out.close();
            bytes.close();
            closeStore(store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed prefix shared by the main data store, the net cache store and the store used for the
     * size check in initScreen.
     */
    public static String getStorePrefix() {
        return "NewFOWOL";
    }

    private static String getNetStoreName() {
        return new StringBuffer().append(getStorePrefix()).append("_net_data").toString();
    }

    /**
     * Reads the saved settings from the main data store, in any format from 30003 to 30022. It
     * then removes duplicate names, clamps spriteGraphics and writes everything back in the
     * current format. A missing or empty record just saves the defaults.
     */
    public static void loadMainData() {
        Settings.get();
        // Defaults set before reading, so older formats that lack these fields still end with
        // known values.
        screenOffsetX = Settings.defaultOffsetX();
        Settings.get();
        screenOffsetY = Settings.defaultOffsetY();
        fontMode = 0;
        layoutMode = 1;
        fullCreatures = true;
        compactUi = false;
        try {
            RecordStore store = openStore(new StringBuffer().append(getStorePrefix()).append("_main_data").toString(), true);
            PerfLog.setTimer("LoadMainData openRecordStore");
            // A store without a record leaves loadStage at 1, which makes loadGameData reload
            // everything.
            loadStage = 1;
            if (store.getNumRecords() >= 1) {
                PerfLog.setTimer("LoadMainData getNumRecords");
                byte[] record = store.getRecord(1);
                PerfLog.setTimer("LoadMainData getRecord");
                if (record.length > 0) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(bytes);
                    int version = in.readInt();
                    rememberLogin = true;
                    autoLogin = true;
                    savedPassword = null;
                    boolean outdated = false;
                    music = true;
                    PerfLog.setTimer(new StringBuffer().append("LoadMainData read ver ").append(version).toString());
                    // Formats 30017 to 30022 share one layout, and each later version appends
                    // fields: font mode from 30018, offset Y and full creatures from 30019,
                    // compactUi from 30020, layout mode from 30021, graphics mode from 30022.
                    if (version >= 30017 && version <= 30022) {
                        currentPort = in.readInt();
                        // The stored width and height are read and discarded.
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        autoLogin = in.readBoolean();
                        savedPassword = in.readBoolean() ? in.readUTF() : null;
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        music = in.readBoolean();
                        if (version >= 30018) {
                            fontMode = in.readByte();
                        } else {
                            in.readByte();
                        }
                        screenOffsetX = in.readInt();
                        PerfLog.setTimer("LoadMainData read base data");
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                        if (version >= 30019) {
                            screenOffsetY = in.readInt();
                            fullCreatures = in.readBoolean();
                        }
                        if (version >= 30020) {
                            compactUi = in.readBoolean();
                        }
                        if (version >= 30021) {
                            layoutMode = in.readInt();
                        }
                        if (version >= 30022) {
                            Settings.get().setMode(in.readByte());
                        }
                        PerfLog.setTimer("LoadMainData read names");
                    } else if (version == 30016) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        autoLogin = in.readBoolean();
                        savedPassword = in.readBoolean() ? in.readUTF() : null;
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        music = in.readBoolean();
                        in.readByte();
                        in.readByte();
                        PerfLog.setTimer("LoadMainData read base data");
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                        PerfLog.setTimer("LoadMainData read names");
                    } else if (version == 30015) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        music = in.readBoolean();
                        in.readByte();
                        in.readByte();
                        PerfLog.setTimer("LoadMainData read base data");
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                        PerfLog.setTimer("LoadMainData read names");
                    } else if (version == 30014) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        music = in.readBoolean();
                        in.readByte();
                        PerfLog.setTimer("LoadMainData read base data");
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                        PerfLog.setTimer("LoadMainData read names");
                    } else if (version == 30013) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        music = in.readBoolean();
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                    } else if (version == 30012) {
                        currentPort = in.readInt();
                        canvas.getWidth();
                        canvas.getHeight();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        music = in.readBoolean();
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                    } else if (version == 30011) {
                        currentPort = in.readInt();
                        canvas.getWidth();
                        canvas.getHeight();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        spriteGraphics = in.readByte();
                        bodyGraphics = in.readByte();
                        decorGraphics = in.readByte();
                        landGraphics = in.readByte();
                        creatureGraphics = in.readByte();
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                    } else if (version == 30010) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        // Format 30010 stored the sprite quality one higher, so 1 is subtracted.
                        spriteGraphics = in.readByte() - 1;
                        cacheMode = in.readByte();
                        sound = in.readBoolean();
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                    } else if (version == 30009) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            recentNames.addElement(new TimedLabel(in.readUTF(), in.readLong()));
                        }
                    } else if (version == 30008) {
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                        int nameCount = in.readInt();
                        for (int i = 0; i < nameCount; i++) {
                            // Format 30008 stored names without a timestamp, so TimedLabel
                            // supplies the time itself.
                            recentNames.addElement(new TimedLabel(in.readUTF()));
                        }
                    } else if (version == 30007) {
                        // Formats 30003 to 30007 and any unknown number are marked outdated; only
                        // the fields shown are restored.
                        outdated = true;
                        currentPort = in.readInt();
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                    } else if (version == 30006) {
                        outdated = true;
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                        rememberLogin = in.readBoolean();
                    } else if (version == 30005) {
                        outdated = true;
                        in.readInt();
                        in.readInt();
                        fontSize = in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                    } else if (version == 30004) {
                        outdated = true;
                        in.readInt();
                        in.readInt();
                        name = in.readUTF();
                        loadStage = in.readInt();
                    } else if (version == 30003) {
                        outdated = true;
                        in.readInt();
                        in.readInt();
                        name = in.readUTF();
                    } else {
                        outdated = true;
                    }
                    in.close();
                    bytes.close();
                    // For outdated formats, every record after the first is deleted, counting down
                    // from the last.
                    if (outdated) {
                        for (int recordCount = store.getNumRecords(); recordCount > 1; recordCount--) {
                            store.deleteRecord(recordCount);
                        }
                    }
                    PerfLog.setTimer("LoadMainData removeAll");
                    // Keeps the first entry of each name and removes later duplicates; i is
                    // stepped back so the element moved into place is checked too.
                    for (int i = 0; i < recentNames.size(); i++) {
                        for (int j = 0; j < i; j++) {
                            if (((TimedLabel) recentNames.elementAt(i)).text.equals(((TimedLabel) recentNames.elementAt(j)).text)) {
                                recentNames.removeElementAt(i);
                                i--;
                                break;
                            }
                        }
                    }
                    // spriteGraphics is kept within 0..4, which also catches the 30010 shift below
                    // zero.
                    if (spriteGraphics < 0) {
                        spriteGraphics = 0;
                    }
                    if (spriteGraphics > 4) {
                        spriteGraphics = 4;
                    }
                    PerfLog.setTimer("LoadMainData proc names");
                    closeStore(store);
                    PerfLog.setTimer("LoadMainData closeRecordStore");
                    // Rewrites the record in the current format, so the next start reads the 30022
                    // branch.
                    saveMainData(loadStage);
                    PerfLog.setTimer("LoadMainData SaveMainData");
                } else {
                    closeStore(store);
                    saveMainData(loadStage);
                }
            } else {
                closeStore(store);
                saveMainData(loadStage);
            }
            // loadStage 2 means an earlier full reload never finished, so the net cache store is
            // deleted and loadGameData fetches everything.
            if (loadStage == 2) {
                try {
                    RecordStore.deleteRecordStore(getNetStoreName());
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PerfLog.setTimer("LoadMainData exit");
    }

    public static RecordStore openStore(String storeName, boolean create) throws RecordStoreException {
        return RecordStore.openRecordStore(storeName, create);
    }

    public static void closeStore(RecordStore store) throws RecordStoreException {
        store.closeRecordStore();
    }

    /**
     * Opens the net cache store and returns a stream over record recordId with its first int (the
     * stored reply code) skipped, or null when that record does not exist yet. The store is closed
     * before the stream is read.
     */
    public static DataInputStream readNet(int recordId) throws Exception {
        rs = openStore(getNetStoreName(), true);
        if (rs.getNumRecords() >= recordId) {
            byte[] record = rs.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readInt();
            closeStore(rs);
            return in;
        }
        closeStore(rs);
        return null;
    }

    /**
     * Stores data as record recordId of the net cache store, replacing an existing record or
     * adding one. Callers write ids in ascending order, so an add lands on the next id.
     */
    public static void writeNet(int recordId, byte[] data) throws Exception {
        rs = openStore(getNetStoreName(), true);
        if (rs.getNumRecords() >= recordId) {
            rs.setRecord(recordId, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        closeStore(rs);
    }

    /**
     * Reads a count-prefixed list of matrices, each a count-prefixed list of count-prefixed int
     * arrays. Every count is checked against four bytes per element, since each nested element
     * starts with its own count.
     */
    private static int[][][] readIntCube(Packet packet) throws Exception {
        int[][][] cube = new int[readCount(packet.in, 4)][][];
        for (int i = 0; i < cube.length; i++) {
            cube[i] = readIntMatrix(packet);
        }
        return cube;
    }

    private static int[][] readIntMatrix(Packet packet) throws Exception {
        int[][] matrix = new int[readCount(packet.in, 4)][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = readIntArray(packet);
        }
        return matrix;
    }

    private static int[] readIntArray(Packet packet) throws Exception {
        int[] arr = new int[readCount(packet.in, 4)];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = packet.in.readInt();
        }
        return arr;
    }

    /**
     * Reads an element count and rejects negative counts and counts the remaining bytes cannot
     * hold: with 40 bytes available and 4 bytes per element, at most 10 pass and 11 throws. This
     * stops corrupt data from causing huge allocations.
     */
    private static int readCount(DataInputStream in, int minElementSize) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > in.available() / minElementSize) {
            throw new IOException("Invalid element count " + count);
        }
        return count;
    }

    /**
     * Reads the server's game constants in one fixed order, keeping some values, skipping others
     * and copying some into other classes and alias fields. Any change in the server's layout
     * shifts every later field. An error is shown as a fatal error without being sent.
     */
    private static void loadConstants(Packet packet) {
        try {
            landIds = readIntArray(packet);
            packet.in.readUTF();
            packet.in.readBoolean();
            packet.in.readUTF();
            packet.in.readUTF();
            packet.in.readUTF();
            ProfileScreen.instance.statNames = new String[readCount(packet.in, 2)];
            for (int i = 0; i < ProfileScreen.instance.statNames.length; i++) {
                ProfileScreen.instance.statNames[i] = packet.in.readUTF();
            }
            ProfileScreen.instance.statTitles = new String[ProfileScreen.instance.statNames.length];
            for (int i = 0; i < ProfileScreen.instance.statNames.length; i++) {
                ProfileScreen.instance.statTitles[i] = packet.in.readUTF();
            }
            packet.in.readUTF();
            ProfileScreen.instance.statDescriptions = new String[ProfileScreen.instance.statNames.length];
            for (int i = 0; i < ProfileScreen.instance.statNames.length; i++) {
                ProfileScreen.instance.statDescriptions[i] = packet.in.readUTF();
            }
            packet.in.readUTF();
            LevelTable.baseExp = packet.in.readInt();
            LevelTable.expStep = packet.in.readInt();
            LevelTable.maxLevel = packet.in.readInt();
            LevelTable.table = readIntCube(packet);
            // The map creatures' chase values (Entity.update): squared catch and lose distances, the
            // escape threshold in tenths of the sight range, and the random routes of {dx, dy, delay}
            Entity.catchRangeSq = LevelTable.baseExp;
            Entity.loseRangeSq = LevelTable.expStep;
            Entity.escapeRatio = LevelTable.maxLevel;
            Entity.routes = LevelTable.table;
            packet.in.readInt();
            Strategy.defaultHeight = packet.in.readInt();
            Strategy.defaultWidth = packet.in.readInt();
            packet.in.readInt();
            enlistDuration = packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            enlistCount = packet.in.readInt();
            packet.in.readInt();
            enlistPrice = packet.in.readUTF();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readUTF();
            packet.in.readUTF();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            bonusPercent = packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            enlistCostTithe = packet.in.readInt();
            rowCount = enlistCostTithe;
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            limit = packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            startLevel = packet.in.readInt();
            startRank = packet.in.readInt();
            rating = packet.in.readInt();
            // the value after the level a clan application needs is its price in crystals (ClanMenu, menu 81)
            penaltyFactor = rating;
            packet.in.readInt();
            payout = packet.in.readInt();
            maxQueue = payout;
            count = packet.in.readInt();
            rowLimit = count;
            bandSize = packet.in.readInt();
            colLimit = bandSize;
            packet.in.readInt();
            // the value before the race and gender prices is a pet's new name (CrystalShop, menu 182)
            minLevel = packet.in.readInt();
            enlistCost = packet.in.readInt();
            maxSkillSlots = enlistCost;
            enlistSize = packet.in.readInt();
            scoreLimit = enlistSize;
            enlistMin = packet.in.readInt();
            enlistMax = packet.in.readInt();
            // the second of the two length pairs bounds a new password (GameMenu, menu 131)
            minPasswordLength = enlistMin;
            maxPasswordLength = enlistMax;
            packet.in.readInt();
            enlistPerTithe = packet.in.readInt();
            upgradeCost = enlistPerTithe;
            upperLimit = packet.in.readInt();
            // The level caps, stats, costs and enemy counts are each a checked count followed by
            // that many ints.
            levelCaps = new int[readCount(packet.in, 4)];
            for (int i = 0; i < levelCaps.length; i++) {
                levelCaps[i] = packet.in.readInt();
            }
            settingsCount = packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            threshold = packet.in.readInt();
            gold = packet.in.readInt();
            waitTicks = gold;
            stats = new int[readCount(packet.in, 4)];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = packet.in.readInt();
            }
            costs = new int[readCount(packet.in, 4)];
            for (int i = 0; i < costs.length; i++) {
                costs[i] = packet.in.readInt();
            }
            // defaultCounts is the same array object as costs, not a copy.
            defaultCounts = costs;
            packet.in.readInt();
            tithe = packet.in.readInt();
            secondLimit = packet.in.readInt();
            enemyCount = new int[readCount(packet.in, 4)];
            for (int i = 0; i < enemyCount.length; i++) {
                enemyCount[i] = packet.in.readInt();
            }
            max = packet.in.readInt();
            enlist = packet.in.readInt();
            newReleaseTime = packet.in.readLong();
            rechargeTime = packet.in.readLong();
            cooldown = packet.in.readLong();
            pollIntervalMs = cooldown;
            int effectCount = packet.in.readInt();
            for (int i = 0; i < effectCount; i++) {
                // Each effect name maps to three ints read in order, stored in Font2's shared
                // effect table.
                Font2.effects.put(packet.in.readUTF(),
                        new int[]{packet.in.readInt(), packet.in.readInt(), packet.in.readInt()});
            }
            packet.in.readInt();
            titheBonus = packet.in.readInt();
            // A counted list of strings is read only to skip past it.
            int skippedCount = packet.in.readInt();
            for (int i = 0; i < skippedCount; i++) {
                packet.in.readUTF();
            }
            bonusSize = packet.in.readInt();
            goldBonus = readIntArray(packet);
            trainItemCount = readIntArray(packet);
            baseCosts = readIntArray(packet);
            levelPrice = readIntArray(packet);
            incomeId = packet.in.readInt();
            speedItemName = packet.in.readUTF();
            panelAStats = readIntArray(packet);
            requirementsId = packet.in.readInt();
            pullItemName = packet.in.readUTF();
            panelCStats = readIntArray(packet);
            hazeId = packet.in.readInt();
            recoilItemName = packet.in.readUTF();
            panelBStats = readIntArray(packet);
            vesselId = packet.in.readInt();
            allyItemName = packet.in.readUTF();
            panelDStats = readIntArray(packet);
            lodkaId = packet.in.readInt();
            freezeItemName = packet.in.readUTF();
            panelEStats = readIntArray(packet);
            safeHouseId = packet.in.readInt();
            burnItemName = packet.in.readUTF();
            panelFStats = readIntArray(packet);
            madarahcId = packet.in.readInt();
            rangeItemName = packet.in.readUTF();
            panelGStats = readIntArray(packet);
            activityId = packet.in.readInt();
            healthItemName = packet.in.readUTF();
            roomName = packet.in.readUTF();
            upgradeItemId = packet.in.readLong();
            eventIds = readIntArray(packet);
            buildCosts = readIntArray(packet);
            dropChances = readIntArray(packet);
            experience = readIntArray(packet);
            redemptionCodes = new String[readCount(packet.in, 2)];
            for (int i = 0; i < redemptionCodes.length; i++) {
                redemptionCodes[i] = packet.in.readUTF();
            }
            // itemNames and itemTitles are the same array objects as redemptionCodes and
            // releaseNotes, so changing one changes the other.
            itemNames = redemptionCodes;
            releaseNotes = new String[readCount(packet.in, 2)];
            for (int i = 0; i < releaseNotes.length; i++) {
                releaseNotes[i] = packet.in.readUTF();
            }
            itemTitles = releaseNotes;
            newReleaseDescription = new String[readCount(packet.in, 2)];
            for (int i = 0; i < newReleaseDescription.length; i++) {
                newReleaseDescription[i] = packet.in.readUTF();
            }
            EventConfig.firstLimit = packet.in.readInt();
            minSlots = EventConfig.firstLimit;
            EventConfig.secondLimit = packet.in.readInt();
            maxWaitMs = EventConfig.secondLimit;
            EventConfig.rewards = readIntArray(packet);
            // groupCounts shares the rewards array with EventConfig.
            groupCounts = EventConfig.rewards;
            EventConfig.prices = readIntArray(packet);
            EventConfig.levels = readIntArray(packet);
            EventConfig.minPlayers = packet.in.readInt();
            EventConfig.maxPlayers = packet.in.readInt();
            EventConfig.duration = packet.in.readInt();
            EventConfig.cooldown = packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            EventConfig.entryCost = packet.in.readInt();
            repairCost = EventConfig.entryCost;
            packet.in.readInt();
            packet.in.readInt();
            // An int matrix is read here only to keep the stream aligned; its values are
            // discarded.
            readIntMatrix(packet);
            EventConfig.teamSizes = new int[2];
            EventConfig.teamSizes[0] = packet.in.readInt();
            EventConfig.teamSizes[1] = packet.in.readInt();
            EventConfig.teamLevels = new int[2];
            EventConfig.teamLevels[0] = packet.in.readInt();
            EventConfig.teamLevels[1] = packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            packet.in.readInt();
            EventConfig.winBonus = packet.in.readInt();
            EventConfig.loseBonus = packet.in.readInt();
            EventConfig.roundTime = packet.in.readInt();
            EventConfig.roundCount = packet.in.readInt();
            EventConfig.pauseTime = packet.in.readInt();
            EventConfig.maxRounds = packet.in.readInt();
            maxRounds = EventConfig.maxRounds;
            packet.in.readInt();
            readIntArray(packet);
            readIntMatrix(packet);
            EventConfig.penalty = packet.in.readInt();
            instantSellPercent = EventConfig.penalty;
            readIntArray(packet);
            battleTimeout = packet.in.readInt();
            arenaLimit = packet.in.readInt();
            arenaMin = packet.in.readInt();
            arenaCost = packet.in.readInt();
            arenaStep = packet.in.readInt();
            currencyName = packet.in.readUTF();
            packet.in.readLong();
            levelDiffThreshold = packet.in.readInt();
            startGold = packet.in.readInt();
            extraOfferEnabled = packet.in.readBoolean();
            incomeEnabled = packet.in.readBoolean();
            requirementsEnabled = packet.in.readBoolean();
            vesselEnabled = packet.in.readBoolean();
            hazeEnabled = packet.in.readBoolean();
            lodkaEnabled = packet.in.readBoolean();
            safeHouseEnabled = packet.in.readBoolean();
            madarahcEnabled = packet.in.readBoolean();
            activityEnabled = packet.in.readBoolean();
            serverNote = packet.in.readUTF();
            size = packet.in.readInt();
            checkInterval = packet.in.readLong();
            // how often the map sync asks to join a waiting clan war (GlobalMapThread.tick)
            reconnectDelayMs = checkInterval;
            tutorialStep = packet.in.readInt();
        } catch (Exception e) {
            // Reported as a fatal error, but not sent to the error server.
            reportError("Can't load constants", false, true, e);
        }
    }

    /**
     * Loads the graphics and game data in a fixed order: races, sprite sheets, extra sprites,
     * animations, sprite descriptions, stages, image packs, bodies, decorations, lands, heads,
     * creatures and the world map. Each part comes from a net cache record or from a server
     * request whose raw reply is stored under the same record id. The id sequence must match in
     * both directions for replayed records to line up.
     */
    private static void loadAllData(boolean fromCache) throws Exception {
        Packet packet = new Packet();
        int recordId = 4;

        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0440\u0430\u0441").toString());

        // From the cache with the net cache off, packet.in is not replaced and the previous stream
        // is used; loadGameData only reaches the cache path when the net cache is on.
        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(4);
            }
        } else {
            packet = buildRequest(1000000, 970, useNetworkCache);

            if (useNetworkCache) {
                writeNet(4, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u0420\u0430\u0441\u044b \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
        StageData.load(packet.in);
        packet.in.close();
        // Record 4 holds the races; the next ids follow from here.
        recordId++;

        // In graphics mode 1 there is one record per sprite sheet, so the number of ids used
        // depends on Assets.unitCount. That count is read from the skills record before this
        // method runs.
        if (Settings.get().mode == 1) {
            for (short sheet = 0; sheet < Assets.unitCount; sheet++) {
                loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                        .append("\u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u044b")
                        .append(" ").append(sheet + 1).append("/").append(Assets.unitCount).toString());

                if (fromCache) {
                    if (useNetworkCache) {
                        packet.in = readNet(recordId);
                    }
                } else {
                    packet = buildRequest(1000000, 971, spriteGraphics, sheet, useNetworkCache);

                    if (useNetworkCache) {
                        writeNet(recordId, packet.rawData);
                        packet.rawData = null;
                    }
                }

                Assets.loadPages(packet.in, sheet);
                packet.in.close();
                recordId++;
            }
        } else {
            // Outside mode 1 all game sprites come as one image pack starting at record 5, and
            // loadImagePack returns the next free id.
            recordId = ImageCache.loadImagePack("\u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u044b",
                    "\u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u044b", 5,
                    new int[]{decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}, fromCache,
                    useNetworkCache, 990);
            Assets.setPageImage(ImageCache.getImage(ImageCache.lastLoadedName));
        }

        if (Settings.get().mode == 1) {
            recordId = ImageCache.loadImagePack("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u044b",
                    "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u044b",
                    recordId, new int[0], fromCache, useNetworkCache, 997);
        }

        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u044b")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(recordId);
            }
        } else {
            // Mode 2 asks for this part with all four quality values (995); other modes use 996
            // without parameters.
            packet = Settings.get().mode == 2
                    ? buildRequest(1000000, 995, new int[]{decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}, useNetworkCache)
                    : buildRequest(1000000, 996, useNetworkCache);

            if (useNetworkCache) {
                writeNet(recordId, packet.rawData);
                packet.rawData = null;
            }
        }

        Assets.loadSprites(packet.in);

        // In mode 2 the same reply also carries the chat and title fonts, replacing those built at
        // startup.
        if (Settings.get().mode == 2) {
            FontInfo chatFontInfo = new FontInfo(packet.in);
            FontInfo titleFontInfo = new FontInfo(packet.in);

            chatFont = new Font2(chatFontInfo.imageData, chatFontInfo.charWidths, chatFontInfo.charHeights,
                    chatFontInfo.charMap, chatFontInfo.spacing, 8, 8, null, "/Data/All/FontAnim/", 200, 1);

            Settings.get();
            titleFont = new Font2(titleFontInfo.imageData, titleFontInfo.charWidths, titleFontInfo.charHeights,
                    titleFontInfo.charMap, titleFontInfo.spacing, 8);
        }

        packet.in.close();
        recordId++;

        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u044b\u0445 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0438")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(recordId);
            }
        } else {
            packet = buildRequest(1000000, 972, useNetworkCache);

            if (useNetworkCache) {
                writeNet(recordId, packet.rawData);
                packet.rawData = null;
            }
        }

        AnimationSet.loadAll(packet.in);
        packet.in.close();
        recordId++;

        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u043e\u0432")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(recordId);
            }
        } else {
            packet = Settings.get().mode == 2
                    ? buildRequest(1000000, 991, new int[]{decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}, useNetworkCache)
                    : buildRequest(1000000, 973, spriteGraphics, useNetworkCache);

            if (useNetworkCache) {
                writeNet(recordId, packet.rawData);
                packet.rawData = null;
            }
        }

        Sprite.loadSprites(packet.in, Assets.pages);
        packet.in.close();
        recordId++;

        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0441\u043f\u0440\u0430\u0439\u0442\u043e\u0432 \u0432 \u0438\u0433\u0440\u0435")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(recordId);
            }
        } else {
            packet = buildRequest(1000000, 974, spriteGraphics, useNetworkCache);

            if (useNetworkCache) {
                writeNet(recordId, packet.rawData);
                packet.rawData = null;
            }
        }

        Stage.loadStages(packet.in);
        packet.in.close();
        recordId++;

        String title;
        String itemTitle;
        int firstId;
        int[] params;
        // In mode 2 only the land pack (968) is loaded here. Otherwise four nested packs load,
        // innermost first: bodies (910), decor (920), lands (930), heads (940), each starting at
        // the id the previous one returned, followed by the effect pack (950).
        int requestId;
        if (Settings.get().mode == 2) {
            title = "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0437\u0435\u043c\u0435\u043b\u044c";
            itemTitle = "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0437\u0435\u043c\u043b\u0438";
            firstId = recordId;
            params = new int[]{landGraphics, decorGraphics};
            requestId = 968;
        } else {
            firstId = ImageCache.loadImagePack("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0433\u043e\u043b\u043e\u0432",
                    "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0433\u043e\u043b\u043e\u0432\u044b",
                    ImageCache.loadImagePack("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0437\u0435\u043c\u0435\u043b\u044c",
                    "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0437\u0435\u043c\u043b\u0438",
                    ImageCache.loadImagePack("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0434\u0435\u043a\u043e\u0440\u0430",
                    "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0434\u0435\u043a\u043e\u0440\u0430",
                    ImageCache.loadImagePack("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0442\u0435\u043b",
                    "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0442\u0435\u043b\u0430", recordId, new int[]{bodyGraphics},
                    fromCache, useNetworkCache, 910), new int[]{decorGraphics}, fromCache, useNetworkCache, 920),
                    new int[]{landGraphics}, fromCache, useNetworkCache, 930), new int[]{bodyGraphics}, fromCache,
                    useNetworkCache, 940);
            title = "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432";
            itemTitle = "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u044d\u0444\u0444\u0435\u043a\u0442\u0430";
            params = new int[]{0};
            requestId = 950;
        }
        int nextId = ImageCache.loadImagePack(title, itemTitle, firstId, params, fromCache, useNetworkCache, requestId);

        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0442\u0435\u043b").toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(nextId);
            }
        } else {
            packet = Settings.get().mode == 2
                    ? buildRequest(1000000, 992, new int[]{decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}, useNetworkCache)
                    : buildRequest(1000000, 961, bodyGraphics, useNetworkCache);

            if (useNetworkCache) {
                writeNet(nextId, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u0422\u0435\u043b\u0430\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
        // The body count is checked at one byte per element before the array is made.
        bodies = new FrameInfo[readCount(packet.in, 1)];

        for (int i = 0; i < bodies.length; i++) {
            loadingScreen.setText(new StringBuffer().append("\u0422\u0435\u043b\u043e\r").append(i).append("/")
                    .append(bodies.length).toString());
            bodies[i] = new FrameInfo(packet.in);
        }

        packet.in.close();
        nextId++;
        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0434\u0435\u043a\u043e\u0440\u0430")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(nextId);
            }
        } else {
            packet = Settings.get().mode == 2
                    ? buildRequest(1000000, 969, new int[]{landGraphics, decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}, useNetworkCache)
                    : buildRequest(1000000, 962, decorGraphics, useNetworkCache);

            if (useNetworkCache) {
                writeNet(nextId, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u0414\u0435\u043a\u043e\u0440\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d");
        maxDecorX = 0;
        maxDecorDepth = 0;
        maxDecorHeight = 0;
        maxDecorWidth = 0;

        // Reads every decoration, tracking the largest extents and collecting the indices of
        // compact ones.
        Vector fieldList = new Vector();
        decorations = new MapState[readCount(packet.in, 1)];

        for (int i = 0; i < decorations.length; i++) {
            loadingScreen.setText(new StringBuffer().append("\u0414\u0435\u043a\u043e\u0440\u0430\u0446\u0438\u044f\r")
                    .append(i).append("/").append(decorations.length).toString());
            decorations[i] = new MapState(packet.in);

            MapState decoration = decorations[i];

            // maxDecorX and maxDecorDepth both track the largest halfWidth. maxDecorHeight tracks
            // the largest originX, and maxDecorWidth the largest part of layoutHeight below
            // originX.
            if (decoration.halfWidth > maxDecorX) {
                maxDecorX = decoration.halfWidth;
            }
            if (decoration.halfWidth > maxDecorDepth) {
                maxDecorDepth = decoration.halfWidth;
            }
            if (decoration.originX > maxDecorHeight) {
                maxDecorHeight = decoration.originX;
            }
            if (decoration.layoutHeight - decoration.originX > maxDecorWidth) {
                maxDecorWidth = decoration.layoutHeight - decoration.originX;
            }
            if (decoration.compact) {
                fieldList.addElement(new Integer(i));
            }
        }

        // With compact decorations at indices 0 and 3, fieldIndices becomes {0, 3}.
        fieldIndices = new int[fieldList.size()];

        for (int i = 0; i < fieldList.size(); i++) {
            fieldIndices[i] = ((Integer) fieldList.elementAt(i)).intValue();
        }

        nextId++;
        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0437\u0435\u043c\u0435\u043b\u044c")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(nextId);
            }
        } else {
            // Mode 2 asks for lands with land and decor quality (967); other modes send only land
            // quality (963).
            int landRequestId = Settings.get().mode == 2 ? 967 : 963;
            int[] landParams = Settings.get().mode == 2
                    ? new int[]{landGraphics, decorGraphics}
                    : new int[]{landGraphics};
            packet = buildRequest(1000000, landRequestId, landParams, useNetworkCache);

            if (useNetworkCache) {
                writeNet(nextId, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u0417\u0435\u043c\u043b\u0438\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
        landPlots = new GameSettings[readCount(packet.in, 1)];

        for (int i = 0; i < landPlots.length; i++) {
            loadingScreen.setText(new StringBuffer().append("\u0417\u0435\u043c\u043b\u044f\r").append(i).append("/")
                    .append(landPlots.length).toString());
            landPlots[i] = new GameSettings(packet.in);
        }

        packet.in.close();
        nextId++;
        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0433\u043e\u043b\u043e\u0432")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(nextId);
            }
        } else {
            packet = Settings.get().mode == 2
                    ? buildRequest(1000000, 993, new int[]{decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}, useNetworkCache)
                    : buildRequest(1000000, 964, bodyGraphics, useNetworkCache);

            if (useNetworkCache) {
                writeNet(nextId, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u0413\u043e\u043b\u043e\u0432\u044b\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
        heroes = new SpriteLoader[readCount(packet.in, 1)];

        for (int i = 0; i < heroes.length; i++) {
            loadingScreen.setText(new StringBuffer().append("\u0413\u043e\u043b\u043e\u0432\u0430\r").append(i).append("/")
                    .append(heroes.length).toString());
            heroes[i] = new SpriteLoader(packet.in);
        }

        packet.in.close();
        nextId++;
        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0441\u0443\u0449\u0435\u0441\u0442\u0432")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(nextId);
            }
        } else {
            // In mode 2, full creatures use request 994 with all four quality values and reduced
            // ones use 966 with creatureGraphics. Other modes use 965 or 966 with
            // creatureGraphics.
            if (Settings.get().mode == 2) {
                int creatureRequestId = fullCreatures ? 994 : 966;
                int[] creatureParams = fullCreatures
                        ? new int[]{decorGraphics, bodyGraphics, fullCreatures ? 0 : 1, spriteGraphics}
                        : new int[]{creatureGraphics};
                packet = buildRequest(1000000, creatureRequestId, creatureParams, useNetworkCache);
            } else {
                packet = buildRequest(1000000, fullCreatures ? 965 : 966, creatureGraphics, useNetworkCache);
            }

            if (useNetworkCache) {
                writeNet(nextId, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0430\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
        UnitTypes.loadUnits(packet);

        // Full creature data carries the attack list before the props, so the two reads must stay
        // in this order.
        if (fullCreatures) {
            Assets.readAttacks(packet.in);
            loadCreatures(packet.in, true);
        } else {
            loadCreatures(packet.in, false);
        }

        packet.in.close();
        nextId++;
        loadingScreen.setText(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]")
                .append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043a\u0430\u0440\u0442\u044b \u043c\u0438\u0440\u0430")
                .toString());

        if (fromCache) {
            if (useNetworkCache) {
                packet.in = readNet(nextId);
            }
        } else {
            packet = buildRequest(1000000, 71, useNetworkCache);

            if (useNetworkCache) {
                writeNet(nextId, packet.rawData);
                packet.rawData = null;
            }
        }

        loadingScreen.setText("\u041a\u0430\u0440\u0442\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0430");
        // The world map reply starts with the map's offset and tile size, then a checked byte
        // count and the encoded image.
        mapOffsetX = packet.in.readInt();
        mapOffsetY = packet.in.readInt();
        mapTileW = packet.in.readInt();
        mapTileH = packet.in.readInt();

        byte[] imageData = new byte[readCount(packet.in, 1)];
        packet.in.read(imageData);
        mapImage = Image.createImage(imageData, 0, imageData.length);

        packet.in.close();
    }

    /**
     * Decides between a full reload and replaying the net cache, then loads skills, constants and
     * all graphics data. The server's identity reply (type 10) is compared with the one stored in
     * record 1. A different id, loadStage other than 3, or cacheRevision forces the reload;
     * without the net cache everything is always fetched.
     */
    private static void loadGameData() throws Exception {
        boolean needReload = true;
        loadingScreen.setText("[\u0421\u0435\u0442\u044c]\r\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f");
        if (useNetworkCache) {
            DataInputStream stored;
            int storedId;
            if ((stored = readNet(1)) != null) {
                storedId = stored.readInt();
                stored.close();
            } else {
                storedId = -1;
            }
            Packet idPacket = buildRequest(1000000, 10, true);
            if (idPacket.in.readInt() == storedId) {
                needReload = false;
            }
            // The new identity reply is stored whether or not it matched, so the next start
            // compares with this server.
            writeNet(1, idPacket.rawData);
        }
        loadingScreen.setText("[\u0421\u0435\u0442\u044c]\u0428\u0440\u0438\u0444\u0442\u044b");
        // The title font is always fetched from the server, cache or not.
        Packet fontPacket = buildRequest(1000000, 13, false);
        titleFont = new Font2(fontPacket.in, 8);
        if (loadStage != 3) {
            needReload = true;
        }
        if (cacheRevision) {
            needReload = true;
        }
        if (needReload) {
            // loadStage 2 is saved before the reload starts, so an interrupted reload is detected
            // at the next start.
            saveMainData(2);
        }
        loadingScreen.setProgress(70);
        if (needReload) {
            boolean keepRaw = false;
            if (useNetworkCache) {
                keepRaw = true;
            }
            Packet skillsPacket = new Packet(keepRaw);
            loadingScreen.setText("[\u0421\u0435\u0442\u044c]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043d\u0430\u0432\u044b\u043a\u043e\u0432");
            // Skills request: type 1 with the sprite quality and a fixed string; the raw reply is
            // kept in record 2 when the net cache is on.
            skillsPacket.begin(1000000);
            skillsPacket.out.writeInt(1);
            skillsPacket.out.writeByte(spriteGraphics);
            skillsPacket.out.writeUTF("newlastlimit075");
            sendRequest(skillsPacket);
            skillsPacket.in.readInt();
            if (useNetworkCache) {
                writeNet(2, skillsPacket.rawData);
                skillsPacket.rawData = null;
            }
            loadingScreen.setText("\u041d\u0430\u0432\u044b\u043a\u0438\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            // The unit count read here tells loadAllData how many sprite sheets to request in mode
            // 1.
            Assets.unitCount = skillsPacket.in.readInt();
            Catalog.load(skillsPacket);
            loadingScreen.setProgress(75);
            loadingScreen.setProgress(80);
            Packet constantsPacket = new Packet(keepRaw);
            loadingScreen.setText("[\u0421\u0435\u0442\u044c]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
            constantsPacket.begin(1000000);
            // Constants request: type 3 with a false flag, stored in record 3 for later replays.
            constantsPacket.out.writeInt(3);
            constantsPacket.out.writeBoolean(false);
            sendRequest(constantsPacket);
            constantsPacket.in.readInt();
            if (useNetworkCache) {
                writeNet(3, constantsPacket.rawData);
                constantsPacket.rawData = null;
            }
            loadingScreen.setText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\r\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
            loadConstants(constantsPacket);
            loadingScreen.setProgress(85);
            loadAllData(false);
            loadingScreen.setProgress(95);
        } else {
            // Cache path: skills from record 2 and constants from record 3, then the rest from the
            // cache, followed by a type 11 request whose reply is not read.
            Packet packet = new Packet();
            loadingScreen.setText("[\u041a\u044d\u0448]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043d\u0430\u0432\u044b\u043a\u043e\u0432");
            packet.in = readNet(2);
            Assets.unitCount = packet.in.readInt();
            Catalog.load(packet);
            packet.in.close();
            loadingScreen.setText("[\u041a\u044d\u0448]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
            packet.in = readNet(3);
            loadConstants(packet);
            packet.in.close();
            loadAllData(true);
            buildRequest(1000000, 11, false);
        }
        loadingScreen.setText("\u0414\u0430\u043d\u043d\u044b\u0435\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
        // loadStage 3 marks the data as complete for the next start.
        saveMainData(3);
    }

    /**
     * Gives the field and panel views the full width and a reduced height. The field loses one
     * dialog text line; the panel also loses 2 pixels and the slot bar plus 2. With height 320,
     * line height 14 and slot height 30: field 306, panel 272. Before dialogFont exists, nothing
     * is subtracted.
     */
    public static void layoutViewports() {
        fieldViewport.setWidth(viewport.width);
        fieldViewport.setHeight(viewport.height
                - (dialogFont != null ? TextLayout.lineHeight(dialogFont, Notifier.instance.padding) : 0));
        panelViewport.setWidth(viewport.width);
        panelViewport.setHeight(viewport.height
                - (dialogFont != null ? TextLayout.lineHeight(dialogFont, Notifier.instance.padding) + 2 : 0)
                - (dialogFont != null ? BattleScreen.getSlotHeight() + 2 : 0));
    }

    /**
     * Only font mode 0 turns on animated notifier text.
     */
    private static void applyFontMode() {
        Notifier.instance.animated = fontMode == 0;
    }

    /**
     * Prepares the screen before loading: reads the canvas size and saved settings, picks the
     * network cache mode, builds the client fonts and skin images, sets up ChatInput and the
     * viewports, and creates the draw buffer. Returns false when the canvas is smaller than the
     * saved size.
     */
    public static boolean initScreen() {
        boolean fits = true;
        gameCanvas = canvas;
        worldMap = new WorldMap();
        fontSize = 8;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        if (screenWidth < 128) {
            screenWidth = 128;
        }
        if (screenWidth > 10000) {
            screenWidth = 10000;
        }
        if (screenHeight < 128) {
            screenHeight = 128;
        }
        if (screenHeight > 10000) {
            screenHeight = 10000;
        }
        savedWidth = screenWidth;
        savedHeight = screenHeight;
        viewport.setWidth(savedWidth);
        viewport.setHeight(savedHeight);
        // Settings are read after the size clamp, so cacheMode and the font choices below use the
        // saved values.
        loadMainData();
        try {
            RecordStore store = openStore(getStorePrefix(), true);
            // Mode 1 turns the net cache off when the store's used plus free space is under 512000
            // bytes; modes 2 and 3 force it on or off.
            switch (cacheMode) {
                case 1:
                    // auto mode: skip the network cache on devices with little storage
                    if (store.getSize() + store.getSizeAvailable() < 512000) {
                        useNetworkCache = false;
                    }
                    break;
                case 2:
                    useNetworkCache = true;
                    break;
                case 3:
                    useNetworkCache = false;
                    break;
                default:
                    break;
            }
            closeStore(store);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (savedWidth < 128) {
            savedWidth = 128;
        }
        if (savedWidth > 10000) {
            savedWidth = 10000;
        }
        if (savedHeight < 128) {
            savedHeight = 128;
        }
        if (savedHeight > 10000) {
            savedHeight = 10000;
        }
        // fits is false when the current viewport is narrower or shorter than the saved size.
        if (viewport.width < savedWidth || viewport.height < savedHeight) {
            fits = false;
        }
        applyFontMode();
        viewport.setWidth(savedWidth);
        viewport.setHeight(savedHeight);
        worldMap.init();
        // chatFont's glyph width is read straight after it is built, for centring texts.
        chatFont = new Font2("/Data/All/Font2.png", "/Data/All/FontAnim/", 8, 8, false, 200, 1);
        charWidth = chatFont.charWidth;
        dialogFont = compactUi ? new Font2(chatFont, FontStyle.scaled)
                : new Font2("/Data/All/font_big.png", "/Data/All/font_anim_big/", 8, 16, false, 200, 1);
        digitFont = new Font2("/Data/All/font_digit_game.png", null, 8, 10,
                new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 13, 11, 26, 5, 14, 146, 143, 0}, 200, 0);
        redDigitFont = new Font2("/Data/All/font_digit_game_red.png", null, 8, 10,
                new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 13, 11, 26, 5, 14, 146, 143, 0, 88, 67, 86, 66}, 200,
                0);
        try {
            Skin.loadImages(music);
            ScreenController.loadImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ChatInput and the notifier start at a 2-pixel margin plus the saved offsets.
        ChatInput.instance.setup(dialogFont, digitFont, Notifier.instance.animated, 2 + screenOffsetX,
                2 + screenOffsetY, 1, viewport.width, viewport.height);
        Notifier.instance.padding = 2 + screenOffsetY;
        layoutViewports();
        // Same buffer choice as setScreenSize: the full buffer only outside mode 2 and without
        // compactUi.
        if (Settings.get().mode != 2) {
            if (!compactUi) {
                GameUtil.createBuffer(viewport.width, viewport.height);
                return fits;
            }
        }
        GameUtil.createSimpleBuffer(viewport.width, viewport.height);
        return fits;
    }

    /**
     * Adds the images of every font, the skin and the screen controller to images and returns the
     * same vector. digitRedFont and digitGreenFont must already exist, which startMidlet ensures
     * before calling collectImages.
     */
    private static Vector collectFontImages(Vector images) {
        chatFont.collectImages(images);
        dialogFont.collectImages(images);
        digitFont.collectImages(images);
        redDigitFont.collectImages(images);
        digitRedFont.collectImages(images);
        digitGreenFont.collectImages(images);
        Skin.addImagesTo(images);
        ScreenController.collectImages(images);
        return images;
    }

    /**
     * Adds the asset images and then the unit icons to images.
     */
    private static Vector collectSpriteImages(Vector images) {
        return UnitTypes.addIcons(Assets.collectImages(images));
    }

    /**
     * Collects font and sprite images in one new vector; startMidlet calls it only in graphics
     * mode 2.
     */
    private static void collectImages() {
        Settings.get();
        collectSpriteImages(collectFontImages(new Vector()));
    }

    /**
     * Reads the four-byte reply length, giving -1 at end of stream, after 120 seconds without a
     * byte, or on error. Each byte is stored 128 lower, little-endian first: bytes -84, -127,
     * -128, -128 give 44 + 1*256 = 300.
     */
    private static int readLength() {
        try {
            int received = 0;
            long lastRead = System.currentTimeMillis();
            while (received < 4) {
                int read = socketIn.read(lengthBuffer, received, 4 - received);
                if (read == -1) {
                    return -1;
                }
                if (read > 0) {
                    lastRead = System.currentTimeMillis();
                    received += read;
                } else if (System.currentTimeMillis() - lastRead >= 120000L) {
                    return -1;
                }
                Thread.yield();
            }
        } catch (Exception e) {
            reportError(new StringBuffer().append("ERROR in read int is ").append(e.toString()).toString(), true, true, e);
            return -1;
        }
        // little-endian length, each byte shifted by -128
        return ((lengthBuffer[0] + 128) << 0) | ((lengthBuffer[1] + 128) << 8) | ((lengthBuffer[2] + 128) << 16)
                | ((lengthBuffer[3] + 128) << 24);
    }

    /**
     * Sends the request and always reads the reply into the same packet.
     */
    public static boolean sendRequest(Packet packet) {
        return sendRequest(packet, true);
    }

    /**
     * Performs one request/reply exchange: writes the length-framed request, reads the reply
     * length and body, and opens the packet for reading. Any failure shows a fatal connection-lost
     * error. The ping and activity fields are updated even on failure. Returns whether the reply
     * arrived.
     */
    private static boolean sendRequest(Packet packet, boolean readResponse) {
        lastActivityTime = System.currentTimeMillis();
        isNetworkActive = true;
        try {
            packet.ok = true;
            // Negative values of length tell how far a failure got: -10000 before sending, -11000
            // after building the request, -12000 for a stalled body, -13000 for end of stream;
            // otherwise the length read.
            int length = -10000;
            try {
                // The whole exchange runs under one lock, so a reply is read by the thread that
                // sent the matching request.
                synchronized (socketLock) {
                    bytesSent += (long) packet.outBuffer.size();
                    byte[] request = packet.outBuffer.toByteArray();
                    // The first four bytes of the buffer are the header slot and are overwritten
                    // below.
                    packet.outBuffer.reset();
                    // the first four bytes carry the body length, each shifted by -128
                    int bodyLength = request.length - 4;
                    // A 300-byte body (0x012C) gives header bytes -84, -127, -128, -128;
                    // readLength undoes the same shift on the reply.
                    request[0] = (byte) ((bodyLength & 0xff) - 128);
                    request[1] = (byte) ((bodyLength >> 8 & 0xff) - 128);
                    request[2] = (byte) ((bodyLength >> 16 & 0xff) - 128);
                    request[3] = (byte) ((bodyLength >> 24 & 0xff) - 128);
                    length = -11000;
                    socketOut.write(request);
                    socketOut.flush();
                    // The output side is closed and dropped after sending, so each Packet carries
                    // one request; reading then goes through the reply set by openForReading.
                    packet.outBuffer.close();
                    packet.out.close();
                    packet.outBuffer = null;
                    packet.out = null;
                    // Lengths below 1 (including the -1 error from readLength) and above 2097152
                    // bytes (2 MiB) fail the exchange without reading a body.
                    if ((length = readLength()) < 1) {
                        packet.ok = false;
                    } else if (length > 2097152) {
                        packet.ok = false;
                    } else if (readResponse) {
                        bytesReceived += (long) (length + 4);
                        byte[] response = new byte[length];
                        int received = 0;
                        long lastRead = System.currentTimeMillis();
                        // The body is read until complete, failing at end of stream or after 120
                        // seconds without progress.
                        while (received < length) {
                            int read = socketIn.read(response, received, length - received);
                            if (read == -1) {
                                length = -13000;
                                packet.ok = false;
                                break;
                            }
                            if (read > 0) {
                                lastRead = System.currentTimeMillis();
                                received += read;
                            } else if (System.currentTimeMillis() - lastRead >= 120000L) {
                                length = -12000;
                                packet.ok = false;
                                break;
                            }
                            Thread.yield();
                        }
                        if (packet.ok) {
                            packet.openForReading(response, true);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("SendRequest error");
                packet.ok = false;
                reportError(new StringBuffer().append("ERROR in SendRequest is ").append(e.toString()).toString(), true,
                        false, e);
            }
            // Every failure ends in the fatal connection-lost screen.
            if (!packet.ok) {
                System.out.println("SendRequest error");
                reportError(new StringBuffer().append("BAD in SendRequest is ").append(length).append(" ").toString(),
                        true, false, null);
                showFatalError("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u043e. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u0438\u0433\u0440\u0443.");
            }
        } finally {
            // the round trip of this exchange, which the map's HUD shows as the ping
            ping = (int) (System.currentTimeMillis() - lastActivityTime);
            lastActivityTime = System.currentTimeMillis();
            isNetworkActive = false;
        }
        return packet.ok;
    }

    /**
     * Shows a fatal message over the title screen: stops the counter, closes loading, text input,
     * chat input and its top panel, disables the title screen and opens fatal dialog 172.
     */
    public static void showFatalError(String message) {
        Notifier.instance.stopCounter();
        LoadingScreen.hide();
        if (canvas.textInputOpen) {
            MessageInput.returnToGame();
            MessageScreen.reset();
        }
        ChatInput.instance.finish();
        ChatInput.instance.panel.closeTop();
        if (menuScreen != null) {
            menuScreen.disabled = true;
        }
        canvas.reset();
        canvas.setCurrentScene(menuScreen);
        new MessageDialog().showFatal(172, message);
    }

    /**
     * Prints the exception, and with send writes one UTF line to the error port 54001 of the game
     * server: the player name, a fixed string and the message. With fatal, it then shows the
     * message as a fatal error. A failed send is only printed.
     */
    public static void reportError(String message, boolean send, boolean fatal, Exception error) {
        try {
            String details = "";
            if (error != null) {
                error.printStackTrace();
            }
            if (send) {
                System.out.println(message);
                SocketConnection connection = (SocketConnection) Connector.open("socket://" + serverHost + ":54001");
                DataOutputStream out = connection.openDataOutputStream();
                out.writeUTF(new StringBuffer().append(name).append(" || ").append("newlastlimit075").append(" || ")
                        .append(message).append(details).toString());
                out.flush();
                out.close();
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fatal) {
            showFatalError(message);
        }
    }

    /**
     * Finishes ChatInput's current menu unless it is menu 185 or 195, which stay open.
     */
    public static void closeDialogs() {
        boolean close = true;
        if (ChatInput.instance.currentMenu != null) {
            switch (ChatInput.instance.currentMenu.menuId) {
                case 185:
                case 195:
                    close = false;
                    break;
                default:
                    break;
            }
        }
        if (close) {
            ChatInput.instance.finish();
        }
    }

    /**
     * Asks to pass portal portalId from the player's position (6100000). Returns true on 6100001;
     * 6100002 shows a message, and any other reply returns false silently.
     */
    public static boolean usePortal(int portalId) {
        boolean success = false;
        loadingScreen.show(true);
        try {
            Packet packet = new Packet();
            packet.begin(6100000);
            packet.out.writeInt(portalId);
            packet.out.writeInt(player.x);
            packet.out.writeInt(player.y);
            sendRequest(packet);
            try {
                int code = packet.in.readInt();
                if (code == 6100001) {
                    success = true;
                } else if (code == 6100002) {
                    Notifier.instance.showMessage("\u041f\u0440\u043e\u0445\u043e\u0434 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LoadingScreen.hide();
        return success;
    }

    /**
     * Opens the server connection and returns 3 when ready, 2 when the client is outdated, 4 after
     * a port scan found a new port, or 1 on failure. The saved port is tried first; if it does not
     * answer, every port in ports is tried in order.
     */
    private static int connect() {
        boolean scanPorts = false;
        int result = 0;
        try {
            // Without a saved port, the first port of the list is tried.
            if (currentPort == -1) {
                currentPort = ports[0];
            }
            if (currentPort != -1) {
                // Only a result of 1 (no connection) starts the scan; an outdated reply (2) is
                // returned as it is.
                if ((result = tryPort(currentPort)) == 1) {
                    currentPort = -1;
                    scanPorts = true;
                }
            } else {
                scanPorts = true;
            }
            if (scanPorts) {
                for (int i = 0; i < ports.length; i++) {
                    if ((result = tryPort(ports[i])) != 1) {
                        currentPort = ports[i];
                        saveMainData(loadStage);
                        // The scan's port is saved, and 4 makes startMidlet end with its own fatal
                        // message instead of continuing on this connection.
                        return 4;
                    }
                }
                // No port answered: a fatal error is shown and the last result (1) returned.
                showFatalError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435");
                return result;
            }
            return result;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Connects to serverHost on one port and makes the hello exchange. Returns 1 when no socket
     * opened, 3 when the server accepts the client and protocol version, and 2 otherwise, closing
     * the socket when the version check fails.
     */
    private static int tryPort(final int port) {
        int result = 1;
        try {
            loadingScreen.setText(new StringBuffer()
                    .append("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435\r\u043d\u0430 \u043f\u043e\u0440\u0442 ")
                    .append(port).toString());

            // Opens the socket on a separate thread, so a blocked open cannot stall the wait loop
            // below beyond its limit.
            class PortConnector implements Runnable {
                private int targetPort;
                public boolean connected;
                public boolean running;

                {
                    targetPort = port;
                    connected = false;
                    running = true;
                }

                public final void run() {
                    running = true;
                    try {
                        GameClient.socket = (SocketConnection) Connector.open(new StringBuffer()
                                .append("socket://").append(serverHost).append(":").append(Integer.toString(targetPort)).toString());
                        // SocketConnection option 0 (DELAY) set to 0 and option 2 (KEEPALIVE) set
                        // to 1.
                        GameClient.socket.setSocketOption((byte) 0, 0);
                        GameClient.socket.setSocketOption((byte) 2, 1);
                        connected = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    running = false;
                }
            }

            PortConnector connector = new PortConnector();
            Thread thread = new Thread(connector);
            long startTime = System.currentTimeMillis();
            thread.start();
            // Polls once a second for up to 60 seconds, stopping early once the socket is open or
            // the open attempt has ended.
            while (System.currentTimeMillis() - startTime < 60000L && !connector.connected && connector.running) {
                Thread.sleep(1000L);
            }
            if (!connector.connected) {
                return 1;
            }
            socketOut = socket.openOutputStream();
            socketIn = socket.openInputStream();
            // Hello request 8000000 with two fixed strings. A reply of 1 means the client is
            // accepted; any other int means it is outdated.
            Packet hello = new Packet();
            hello.out.writeInt(8000000);
            hello.out.writeUTF("newlastlimit075");
            hello.out.writeUTF("midlet.someZ89IL()");
            sendRequest(hello);
            result = hello.in.readInt() == 1 ? 3 : 2;
            connectTime = System.currentTimeMillis();
            if (result == 3) {
                // Version request 8000010. Only an 8000011 reply sets protocolVersion; otherwise
                // the previous value, default 1, is checked.
                Packet versionPacket = new Packet();
                versionPacket.out.writeInt(8000010);
                sendRequest(versionPacket);
                if (versionPacket.in.readInt() == 8000011) {
                    protocolVersion = versionPacket.in.readInt();
                }
                if (!isVersionSupported(protocolVersion)) {
                    result = 2;
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Accepts any version of 0 or more.
     */
    private static boolean isVersionSupported(int version) {
        if (version >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs the startup on its own thread: shows the loading screen, loads client fonts and images,
     * reads the application properties, connects, loads the game data, then signs in automatically
     * or shows the login menu. Connection failures end in fatal messages. A full record store
     * deletes every record store of the suite.
     */
    public static void startMidlet() {
        renderer.updateViewport(fieldViewport);
        Assets.clear();
        loadingScreen = new LoadingScreen();
        loadingScreen.show(true);
        loadingScreen.setProgress(10);
        // The session is marked invalid at the start of every startup.
        invalidateSession();
        Exception error;
        String message;
        boolean send;
        try {
            loadingScreen.setProgress(20);
            loadingScreen.setText("\u0428\u0440\u0438\u0444\u0442");
            digitRedFont = new Font2("/Data/All/DigitRed.png", null, 8, 8, true, 200, 0);
            digitGreenFont = new Font2("/Data/All/DigitGreen.png", null, 8, 8, true, 200, 0);
            // The green and red digit fonts are the ones units use for positive and negative
            // numbers.
            Unit.posFont = digitGreenFont;
            Unit.negFont = digitRedFont;
            loadingScreen.setProgress(30);
            loadingScreen.setText("\u0420\u0438\u0441\u0443\u043d\u043a\u0438\r\u0438\u0437 \u043a\u043b\u0438\u0435\u043d\u0442\u0430");
            Assets.loadImages();
            loadingScreen.setProgress(40);
            loadingScreen.setText("\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u0438\r\u0438\u0437 \u043a\u043b\u0438\u0435\u043d\u0442\u0430");
            Assets.loadAttacks();
            if (Settings.get().mode == 2) {
                collectImages();
            }
            loadingScreen.setProgress(50);
            UnitTypes.loadIcons();
            loadingScreen.setText("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\rid");
            try {
                // Each application property falls back to an empty string when missing or
                // unreadable; the server host falls back to the built-in name.
                masterPlayer = midlet.getAppProperty("Master-Player");
                if (masterPlayer == null) {
                    masterPlayer = "";
                }
            } catch (Exception e) {
                masterPlayer = "";
            }
            try {
                masterCompany = midlet.getAppProperty("Master-Company");
                if (masterCompany == null) {
                    masterCompany = "";
                }
            } catch (Exception e) {
                masterCompany = "";
            }
            try {
                downloadUrl = midlet.getAppProperty("Download-Url");
                if (downloadUrl == null) {
                    downloadUrl = "";
                }
            } catch (Exception e) {
                downloadUrl = "";
            }
            try {
                fireIceClient = midlet.getAppProperty("FireIce-Client");
                if (fireIceClient == null) {
                    fireIceClient = "";
                }
            } catch (Exception e) {
                fireIceClient = "";
            }
            try {
                serverHost = midlet.getAppProperty("Server-Host");
                if (serverHost == null) {
                    serverHost = "server.example";
                }
            } catch (Exception e) {
                serverHost = "server.example";
            }
            if (isSessionValid()) {
                String brand = "MainBrand";
                if (downloadUrl.indexOf("OgneLed") >= 0) {
                    brand = "OgneLed";
                }
                String build = "full";
                if ("full".indexOf("full_NS") >= 0) {
                    build = "full_NS";
                }
                if (build.indexOf("full_NF") >= 0) {
                    build = "full_NF";
                }
                downloadUrl = new StringBuffer().append("http://download.example/getclient/getjar.php?specfg=00__jar__")
                        .append(build).append("__").append(brand).append("__").append(getPasswordHash()).toString();
                masterCompany = new StringBuffer().append("partner").append(getVillagesCount()).toString();
            }
            loadingScreen.setProgress(60);
            loadingScreen.setText("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430\r\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f");
            // Only result 3 loads data and creates the map and battle screens; results 2 and 4 and
            // failures each end in their own fatal message below.
            int result = connect();
            isLoaded = false;
            if (result == 3) {
                Notifier.instance.reset();
                battleScreen = new MapScreen();
                battleScreenView = new BattleScreen();
                loadingScreen.setText("\u0414\u0430\u043d\u043d\u044b\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
                loadGameData();
                // The hero's bounds use the default width and height from the constants, with half
                // of each as the other two values.
                Strategy.setBounds(Strategy.defaultWidth, Strategy.defaultHeight, Strategy.defaultHeight / 2,
                        Strategy.defaultWidth / 2);
                player = Strategy.instance;
            }
            loadingScreen.setProgress(100);
            LoadingScreen.hide();
            if (result == 3) {
                // Auto-login uses the saved password and skips the login menu when sign-in
                // succeeds.
                if (autoLogin && savedPassword != null && name != null) {
                    password = savedPassword;
                    menuScreen.show();
                    ProgressIndicator.init();
                    signIn("\u0410\u0432\u0442\u043e-\u0432\u0445\u043e\u0434");
                    return;
                }
                menuScreen.show();
                ChatInput.instance.open(1);
                ProgressIndicator.init();
                return;
            }
            if (result == 2) {
                updateRequired = true;
                showFatalError("\u0424\u0430\u0439\u043b \u0438\u0433\u0440\u044b \u0443\u0441\u0442\u0430\u0440\u0435\u043b. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \"\u043e\u043a\" \u0434\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043d\u043e\u0432\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u0438\u0433\u0440\u044b, \u0438\u043b\u0438 \u0441\u043a\u0430\u0447\u0430\u0439\u0442\u0435 \u0435\u0451 \u043d\u0430\nwww.game.example\n\u0415\u0441\u043b\u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u0442 \u043d\u0435\u0443\u0434\u0430\u0447\u043d\u043e, \u0442\u043e \u043d\u0443\u0436\u043d\u043e \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u0442\u0430\u0440\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e \u0438\u0433\u0440\u044b.");
                return;
            }
            if (result == 4) {
                showFatalError("\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u044b\u0445 \u043f\u043e\u0440\u0442\u043e\u0432 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u043e\u043f\u0442\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b.");
                return;
            }
            showFatalError("\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u043d\u0430 \rwww.game.example");
            return;
        } catch (RecordStoreFullException e) {
            // Storage is full: every record store of the suite is deleted, so all settings and
            // caches are lost, and the report is not sent.
            error = e;
            String[] storeNames = RecordStore.listRecordStores();
            for (int i = 0; i < storeNames.length; i++) {
                try {
                    RecordStore.deleteRecordStore(storeNames[i]);
                } catch (Exception ignored) {
                }
            }
            message = "\u041f\u0435\u0440\u0435\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u043a\u0435\u0448\u0430. \u041a\u0435\u0448 \u043e\u0447\u0438\u0449\u0435\u043d, \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u0438\u0433\u0440\u0443 \u0437\u0430\u043d\u043e\u0432\u043e.";
            send = false;
        } catch (Exception e) {
            // Any other failure is sent to the error server and shown as fatal.
            error = e;
            message = new StringBuffer().append("Exception in StartMIDlet ").append(e.toString()).toString();
            send = true;
        }
        reportError(message, send, true, error);
    }

    /**
     * Asks about a battle with target at the given coordinates from the player's position
     * (1300000) and maps the reply: 1300001 to 1, 1300004 to 2, 1300005 to 5, 1300006 to 6.
     * 1300002 and any other code give 0. A failed exchange is reported as fatal and also gives 0.
     */
    public static int compareStatus(Packet packet, String target, int targetX, int targetY, int playerX, int playerY) {
        int result = 0;
        try {
            packet.begin(1300000);
            packet.out.writeUTF(target);
            packet.out.writeInt(targetX);
            packet.out.writeInt(targetY);
            packet.out.writeInt(playerX);
            packet.out.writeInt(playerY);
            sendRequest(packet);
            lastResponseCode = packet.in.readInt();
            if (lastResponseCode == 1300001) {
                result = 1;
            } else if (lastResponseCode == 1300002) {
                result = 0;
            } else if (lastResponseCode == 1300004) {
                result = 2;
            } else if (lastResponseCode == 1300005) {
                result = 5;
            } else if (lastResponseCode == 1300006) {
                result = 6;
            }
        } catch (Exception e) {
            reportError("Error in requestBattleInfo", true, true, e);
        }
        return result;
    }

    /**
     * Registers the current name and password and handles the result. Success enters the world as
     * a sign-in does, 2 to 4 reopen the right form with a message, and anything else (0 after an
     * error) shows a fatal error.
     */
    public static void register() {
        int result = requestRegistration();
        if (result == 1) {
            rememberName(name);
            saveMainData(loadStage);
            enterWorld();
            return;
        }
        if (result == 2) {
            new MessageDialog().showRegisterForm();
            Notifier.instance.showMessage("\u0418\u043c\u044f \u0443\u0436\u0435 \u0437\u0430\u043d\u044f\u0442\u043e!");
            return;
        }
        if (result == 3) {
            // Result 3 asks again for contact data in input dialog 177, prefilled with the last
            // address.
            new MessageDialog().showInput(177,
                    "\u0412\u0432\u0435\u0434\u0438 \u0441\u0432\u043e\u0439 email \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430, \u043f\u043e \u043a\u043e\u0442\u043e\u0440\u043e\u043c\u0443 \u0441 \u0442\u043e\u0431\u043e\u0439 \u043c\u043e\u0436\u043d\u043e \u0441\u0432\u044f\u0437\u0430\u0442\u044c\u0441\u044f \u0432 \u0441\u043b\u0443\u0447\u0430\u0435 \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e\u0441\u0442\u0438",
                    address);
            Notifier.instance.showMessage("\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043d\u0435\u0432\u0435\u0440\u043d\u0430!");
            return;
        }
        if (result == 4) {
            new MessageDialog().showRegisterForm();
            Notifier.instance.showMessage("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0430 \u0447\u0430\u0441\u0442\u043e\u0442\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0439, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 \u0447\u0430\u0441.");
            return;
        }
        showFatalError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
    }

    /**
     * Deletes both stores that readBanId checks, ignoring stores that do not exist.
     */
    private static void clearBanRecords() {
        try {
            RecordStore.deleteRecordStore("banned_player_id");
        } catch (Exception e) {
        }
        try {
            RecordStore.deleteRecordStore("rqWPBnn_56");
        } catch (Exception e) {
        }
    }

    /**
     * Reads the long kept in record 1 of the first store, or of the second store when the first
     * cannot be opened. Returns -1 when neither opens, the record is missing, or it cannot be
     * read.
     */
    private static long readBanId() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("rqWPBnn_56", false);
        } catch (Exception e) {
            try {
                store = RecordStore.openRecordStore("banned_player_id", false);
            } catch (Exception e1) {
                return -1L;
            }
        }
        try {
            if (store.getNumRecords() < 1) {
                return -1L;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            long banId = in.readLong();
            in.close();
            bytes.close();
            return banId;
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }
    }

    /**
     * Sends the sign-in request (1100040) and returns 1 on success, or the server's refusal code.
     * Codes 4 and 6 carry a status text, 6 and 8 a time in ms, 7 an optional email. Any other
     * reply code or IO error shows a fatal error and returns 0.
     */
    private static int requestSignIn(String progressText) {
        hasUnreadMail = false;
        int result = 0;
        try {
            loadingScreen.show(true);
            if (progressText != null) {
                loadingScreen.setText(progressText);
            }
            Packet packet = new Packet();
            packet.begin(1100040);
            packet.out.writeUTF(name);
            packet.out.writeUTF(password);
            packet.out.writeUTF(getBuildInfo());
            DataOutputStream out = packet.out;
            Settings.get();
            out.writeUTF(Settings.deviceId());
            // The stored id is sent, -1 when none exists, and the success reply can ask for the
            // stored ids to be cleared.
            long banId = readBanId();
            packet.out.writeLong(banId);
            packet.out.writeBoolean(false);
            packet.out.writeUTF("newlastlimit075");
            packet.out.writeBoolean(false);
            packet.out.writeBoolean(false);
            packet.out.writeInt(recentNames.size());
            for (int i = 0; i < recentNames.size(); i++) {
                TimedLabel recent = (TimedLabel) recentNames.elementAt(i);
                packet.out.writeUTF(recent.text);
                packet.out.writeLong(recent.timestamp);
            }
            sendRequest(packet);
            lastResponseCode = packet.in.readInt();
            // Only the two known reply codes are accepted; anything else is turned into the fatal
            // error below.
            if (lastResponseCode != 1100001 && lastResponseCode != 1100002) {
                throw new IOException("Unexpected sign-in reply " + lastResponseCode);
            }
            if (lastResponseCode == 1100001) {
                result = 1;
                if (packet.in.readBoolean() && banId >= 0L) {
                    clearBanRecords();
                }
                player.id = packet.in.readInt();
                loggedIn = true;
                Settings.get();
                Strategy.clearPending();
            } else {
                // The refusal code decides which extra fields follow, so they must be read in this
                // order.
                if ((result = packet.in.readInt()) == 4 || result == 6) {
                    statusText = packet.in.readUTF();
                }
                if (result == 6) {
                    timeout = packet.in.readLong();
                }
                if (result == 7) {
                    emailAddress = packet.in.readBoolean() ? packet.in.readUTF() : null;
                }
                if (result == 8) {
                    timeout = packet.in.readLong();
                }
            }
        } catch (Exception e) {
            showFatalError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
        }
        LoadingScreen.hide();
        return result;
    }

    /**
     * Sends the registration request (1100050) and maps replies 1100011 to 1100014 onto results 1
     * to 4. Any other code gives 0, and an IO error also shows a fatal error.
     */
    private static int requestRegistration() {
        hasUnreadMail = false;
        int result = 0;
        try {
            loadingScreen.show(true);
            Packet packet = new Packet();
            packet.begin(1100050);
            packet.out.writeUTF(name);
            packet.out.writeUTF(password);
            DataOutputStream out = packet.out;
            Settings.get();
            out.writeUTF(Settings.deviceId());
            long banId = readBanId();
            packet.out.writeLong(banId);
            // A zero int is sent before the country and group choices.
            packet.out.writeInt(0);
            packet.out.writeInt(country);
            packet.out.writeInt(group);
            packet.out.writeUTF(getBuildInfo());
            packet.out.writeBoolean(false);
            packet.out.writeUTF("newlastlimit075");
            packet.out.writeBoolean(false);
            packet.out.writeBoolean(false);
            packet.out.writeUTF(address);
            packet.out.writeUTF(masterPlayer);
            packet.out.writeUTF(masterCompany);
            packet.out.writeInt(recentNames.size());
            for (int i = 0; i < recentNames.size(); i++) {
                TimedLabel recent = (TimedLabel) recentNames.elementAt(i);
                packet.out.writeUTF(recent.text);
                packet.out.writeLong(recent.timestamp);
            }
            sendRequest(packet);
            lastResponseCode = packet.in.readInt();
            if (lastResponseCode == 1100011) {
                if (packet.in.readBoolean() && banId >= 0L) {
                    clearBanRecords();
                }
                Settings.get();
                Strategy.clearPending();
                result = 1;
            } else if (lastResponseCode == 1100012) {
                // A taken name comes back with a name from the server, which replaces the current
                // one before the form reopens.
                name = packet.in.readUTF();
                result = 2;
            } else if (lastResponseCode == 1100013) {
                result = 3;
            } else if (lastResponseCode == 1100014) {
                result = 4;
            }
        } catch (Exception e) {
            showFatalError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
        }
        LoadingScreen.hide();
        return result;
    }

    /**
     * Sends one of the profile actions and reloads the player on success. Each action id maps to a
     * command, some of which carry ProfileScreen's target id; unknown ids send command 994450000.
     * Success is a reply of the command plus one: action 108 sends 4402000 with the target and
     * expects 4402001.
     */
    public static void performAction(int action) {
        Packet packet = new Packet();
        try {
            int command = 994450000;
            boolean withTarget = false;
            switch (action) {
                case 105:
                    command = 4480000;
                    break;
                case 108:
                    withTarget = true;
                    command = 4402000;
                    break;
                case 110:
                    withTarget = true;
                    command = 4490010;
                    break;
                case 116:
                    command = 4450000;
                    break;
                case 127:
                    withTarget = true;
                    command = 4404000;
                    break;
                case 128:
                    withTarget = true;
                    command = 4405000;
                    break;
                case 129:
                    withTarget = true;
                    command = 4490000;
                    break;
                default:
                    break;
            }
            packet.begin(command);
            if (withTarget) {
                packet.out.writeInt(ProfileScreen.instance.targetId);
            }
            sendRequest(packet);
            // Only the success reply carries new player state; any other reply leaves the player
            // as it was.
            if (packet.in.readInt() == command + 1) {
                player.loadStrategy(packet.in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoadingScreen.hide();
    }
}
