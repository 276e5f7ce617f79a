/*
 * Runs a background loop that keeps battle state in step with the server. In replay mode, each
 * tick sends a status request. In a live battle, each tick calls processBattleTurn, which sends
 * this client's orders and any pending chat text, then applies the turns, messages or end of
 * battle that the reply carries. A replay instead reads its records from BattleScreen.savedStream.
 * The static thread, instance and running fields are shared with other threads and guarded by
 * lock. start() must come first, and stop() only clears the flag that the loop polls.
 */
package unnamed;

import java.io.DataInputStream;

public final class BattleNetThread implements Runnable {
  public static Thread thread;
  public static BattleNetThread instance;
  public static boolean running = false;
  public static final Object lock = new Object();
  
  /**
   * This replaces instance without stopping an older thread. Since run() clears the fields only
   * when instance is still itself, an older thread that exits later cannot null out the newer one.
   */
  public static void start() {
    synchronized (lock) {
      instance = new BattleNetThread();
      thread = new Thread(instance);
      thread.start();
    }
  }
  
  /**
   * The format is the order count, then per order four ints, a byte and two ints, so 25 bytes
   * each. For example, two orders take 4 + 2 × 25 = 54 bytes. A write failure is reported, not
   * rethrown, so the caller still sends the packet.
   */
  private static void sendOrders(Packet packet, Order[] orders) {
    try {
      packet.out.writeInt(orders.length);
      for (int i = 0; i < orders.length; i++) {
        Order order = orders[i];
        packet.out.writeInt(order.x);
        packet.out.writeInt(order.y);
        packet.out.writeInt(order.width);
        packet.out.writeInt(order.height);
        packet.out.writeByte(order.kind);
        packet.out.writeInt(order.index);
        packet.out.writeInt(order.slot);
      }
    } catch (Exception e) {
      GameClient.reportError("Can't send orders " + e.toString(), true, true, e);
    }
  }
  
  /**
   * Because running is set on entry, the loop repeats until stop() or an exception in tick()
   * clears it.
   */
  public final void run() {
    running = true;
    while (running)
      tick();
    synchronized (lock) {
      // The guard keeps a thread that has already been replaced from clearing its successor's
      // references.
      if (instance == this) {
        instance = null;
        thread = null;
      } 
    } 
  }
  
  /**
   * This only lowers the flag. The thread leaves after finishing its current tick, and run() then
   * clears the references.
   */
  public static void stop() {
    synchronized (lock) {
      if (instance != null)
        running = false; 
    } 
  }
  
  /**
   * step appears in the error text, and any exception ends the loop for good.
   */
  private void tick() {
    int step = 0;
    try {
      step = 1;
      // replay, not a live battle
      if (!BattleScreen.liveBattle) {          
        System.currentTimeMillis();
        Packet packet;
        (packet = new Packet()).begin(4622000);
        GameClient.sendRequest(packet);
        int status;
        if ((status = packet.in.readInt()) == 4622002)
          BattleScreen.loadingBattle = true; 
        packet.close();
      } 
      // replay asked to stop
      if (BattleScreen.loadingBattle && !BattleScreen.liveBattle) {
        running = false;
        BattleScreen.battleEnding = true;
        // Backdating the end time by 200000 ms makes the end screen treat the battle as having
        // ended long ago.
        BattleScreen.battleEndTime = System.currentTimeMillis() - 200000L;
      } 
      if (BattleScreen.liveBattle)
        processBattleTurn(); 
      long t;
      // This is the interval since the previous tick. For example, sessionStart 1000 and now 1015
      // give 15.
      GameClient.lastBattleTime = (int)((t = System.currentTimeMillis()) - GameClient.sessionStart);
      GameClient.sessionStart = t;
      try {
        Thread.sleep(10L);
      } catch (Exception e1) {
        e1.printStackTrace();
      } 
      Thread.yield();
    } catch (Exception e) {
      running = false;
      GameClient.reportError("Error in battleTh " + step + " " + e.toString(), true, true, e);
    } 
  }
  
  /**
   * There are three paths: the first live reply after loading, a live exchange of orders, or
   * reading the next replay record. Each leaves in set and decides through send_result whether a
   * reply body is parsed.
   */
  public final void processBattleTurn() {
    if (!running)
      return;
    
    if (Area.currentArea() == null)
      return;
    
    boolean send_result = false;
    DataInputStream in = null;
    boolean send_pending_only = false;
    if (BattleScreen.loadingBattle) {
      if (BattleScreen.liveBattle) {
        BattleScreen.loadingBattle = false;
        Packet packet;
        (packet = new Packet()).begin(1300200);
        GameClient.sendRequest(packet);
        send_result = packet.ok;
        in = packet.in;
        try {
          Unit[] units = Area.getUnits();
          for (int i = 0; i < units.length; i++) {
            Unit unit;
            // A notice is shown once, at the first living enemy unit whose team equals the level
            // seed but whose teamId differs from the mapId.
            if (!(unit = units[i]).dead && unit.isEnemy && unit.team == Area.currentArea().level.seed && unit.teamId != Area.currentArea().level.mapId) {
              Notifier.instance.showTimedMessage("Сбежать должны все", 4000);
              break;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } 
      }
    } else {
      Order[] orders = Area.currentArea().getOrders();
      if (BattleScreen.liveBattle) {
        Packet packet;
        (packet = new Packet()).begin(1300100);
        try {
          // The message is written only when flagged. Clearing resultPending here releases the
          // MessageScreen worker that spins on it.
          packet.out.writeBoolean(BattleScreen.resultPending);
          if (BattleScreen.resultPending)
            packet.out.writeUTF(BattleScreen.lastMessage); 
          BattleScreen.resultPending = false;
        } catch (Exception e) {
          GameClient.reportError("Error in BattleTh2 " + e.toString(), true, true, e);
        } 
        sendOrders(packet, orders);
        GameClient.sendRequest(packet);
        send_result = packet.ok;
        in = packet.in;
      } else {
        in = BattleScreen.savedStream;
        boolean cycle = true;
        // Each record is an int, which is skipped, then a type. Type 1600 allows a turn to be
        // read. Type 1700 ends the battle after a delay of moment minus turnStart, clamped to
        // 0–15000 ms; for example, 20000 − 12000 gives 8000 ms. Other types keep reading. A read
        // failure ends the battle immediately.
        if (Area.currentArea().isWaitingForServer()) {
          do {
            try {
              in.readInt();
              int type;
              switch (type = in.readInt()) {
                case 1600:
                  send_result = true;
                  cycle = false;
                  break;
                case 1700:
                  int moment = in.readInt();
                  send_result = false;
                  cycle = false;
                  running = false;
                  BattleScreen.battleEnding = true;
                  BattleScreen.battleEndTime = GameUtil.frameTime + Math.min(15000, Math.max(0, moment - Area.currentArea().turnStart));
                  break;
              } 
              continue;
            } catch (Exception e) {
              send_result = false;
              cycle = false;
              running = false;
              BattleScreen.battleEnding = true;
              BattleScreen.battleEndTime = GameUtil.frameTime;
            } 
          } while (cycle);
        } else {
          // send_pending_only makes the result block advance turnNumber and return before reading
          // any turns.
          send_result = true;
          send_pending_only = true;
        } 
      } 
    } 
    if (send_result) {
      try {
        // turnNumber advances before the reply type is known, so it also counts replies that end
        // the battle or are rejected.
        Area.currentArea().turnNumber++;
        int type = 1300101;
        // A replay has no type field and is always handled as 1300101.
        if (BattleScreen.liveBattle)
          type = in.readInt(); 
        if (type == 1300101) {
          if (BattleScreen.liveBattle) {
            short msg_cnt = in.readShort();
            // Messages are appended while holding the vector's lock, because other threads read
            // it.
            synchronized(GameClient.messages) {
              for (int i = 0; i < msg_cnt; i++)
                GameClient.messages.addElement(in.readUTF()); 
            }
            GameClient.IsInRequest = true;
          } 
          if (send_pending_only)
            return; 
          // A live reply gives a turn count, while a replay record holds exactly one turn.
          Turn[] turns = new Turn[BattleScreen.liveBattle ? in.readInt() : 1];
          for (int i = 0; i < turns.length; i++)
            turns[i] = new Turn(in); 
          Area.currentArea().applyTurns(turns);
        } else if (type == 1300106) {
          Area.setCurrentArea(new Area(GameClient.mapData, in));
        } else if (type == 1300201) {
          // accepted, nothing to apply
        } else if (type == 1300110 || type == 1300111) {
          // A replay reads no turns here, so applyTurns gets an empty array.
          Turn[] turns = new Turn[BattleScreen.liveBattle ? in.readInt() : 0];
          for (int i = 0; i < turns.length; i++)
            turns[i] = new Turn(in); 
          Area.currentArea().applyTurns(turns);
          MessageScreen.reset();
          MessageInput.returnToGame();
          // The thread waits while isChanged is set before marking the battle over.
          while (GameClient.isChanged)
            Thread.yield();
          running = false;
          // playerWon is true for 1300111 and false for 1300110.
          BattleScreen.playerWon = (type != 1300110);
          BattleScreen.battleEnding = true;
          BattleScreen.battleEndTime = GameUtil.frameTime;
          Area.currentArea().endTurn();
        } else {
          // Any unknown type stops the loop and shows a fatal error screen.
          running = false;
          GameClient.reportError("Income wrong packet in battle " + type, true, false, null);
          GameClient.showFatalError("Соединение с сервером потеряно. Перезапустите игру.");
          return;
        } 
      } catch (Exception e) {
        GameClient.reportError("Can't get orders " + e.toString(), true, true, e);
      } 
    } else if (BattleScreen.liveBattle) {
      // Only a live request that failed is reported. A replay with no result simply returns.
      running = false;
      GameClient.reportError("BattleNetTh cant send req", true, true, null);
    } 
  }
}
