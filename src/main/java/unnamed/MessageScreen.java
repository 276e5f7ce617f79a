/*
 * Shows a text form for sending chat lines, with each Send or Exit handled on a new worker thread
 * so the UI thread is not blocked. The busy flag allows one worker at a time: the caller sets it
 * and the worker clears it. In mode 3 the text is passed to the battle thread through
 * BattleScreen.lastMessage and resultPending, and the worker spins until that flag is cleared.
 * Other modes send through GameClient.fetchMessages, with mode 2 adding a prefix. close() and the
 * static reset() resume the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MessageScreen implements CommandListener {
  /**
   * Mode 2 prefixes the text, mode 3 routes it through the battle thread, and both close the form
   * after a send. Any other mode keeps the form open.
   */
  public int mode = 1;
  
  /**
   * In MIDP, type 7 is EXIT and type 4 (used by sendCommand) is OK, both with priority 1.
   */
  public Command exitCommand = new Command("Выйти", 7, 1);
  
  public Command sendCommand = new Command("Сказать", 4, 1);
  
  public Form form = new Form("Сообщение");
  
  /**
   * The field holds at most 120 characters, and constraint 0 allows any text.
   */
  public TextField input = new TextField("", "", 120, 0);
  
  public StringItem status = new StringItem("", "");
  
  public boolean busy = false;
  
  public MessageScreen() {
    form.append(input);
    form.append(status);
    form.addCommand(sendCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);
  }
  
  /**
   * The method waits for any running worker, then starts one with action 3. That action matches
   * neither branch, so it only clears busy again.
   */
  public final void open(int newMode) {
    // Face 0 and style 0 are the system face and plain style, sized to the game's font setting.
    status.setFont(Font.getFont(0, 0, GameClient.fontSize));
    this.mode = newMode;
    input.setString("");
    GameClient.gameCanvas.paused = true;
    GameClient.display.setCurrent(form);
    while (busy)
      Thread.yield(); 
    busy = true;
    Runnable task = new Runnable() {
        public int action = 3;
        
        public final void run() {
          if (action == 1) {
            String message = input.getString();
            input.setString("Отправка...");
            if (!message.equals("")) {
              // The worker blocks until the battle thread has written the text into its next
              // request and cleared resultPending.
              if (mode == 3) {
                BattleScreen.lastMessage = message;
                BattleScreen.resultPending = true;
                while (BattleScreen.resultPending)
                  Thread.yield(); 
              } else {
                Packet packet = new Packet();
                if (mode == 2)
                  message = "ADMMESS " + message; 
                GameClient.fetchMessages(message);
              } 
            } 
            input.setString("");
            if (mode == 2 || mode == 3)
              close(); 
          } else if (action == 2) {
            input.setString("Выход...");
            close();
          } 
          busy = false;
        }
      };
    (new Thread(task)).start();
  }
  
  /**
   * The chat input is finished only outside mode 3 and only while the notifier is visible.
   */
  public final void close() {
    if (mode != 3 && Notifier.instance.visible)
      ChatInput.instance.finish(); 
    GameClient.gameCanvas.paused = false;
    GameClient.logPaused = false;
    GameClient.isChanged = false;
    GameClient.display.setCurrent(GameClient.gameCanvas);
  }
  
  /**
   * The battle thread calls this when a battle ends. Clearing resultPending releases any mode 3
   * worker still waiting.
   */
  public static void reset() {
    BattleScreen.resultPending = false;
    ChatInput.instance.finish();
    GameClient.gameCanvas.paused = false;
    GameClient.logPaused = false;
    GameClient.isChanged = false;
    GameClient.display.setCurrent(GameClient.gameCanvas);
  }
  
  public final void commandAction(Command c, Displayable d) {
    // busy is tested and set on the event thread before the worker starts, so a second press
    // during a send is ignored.
    if (c == sendCommand && !busy) {
      busy = true;
      Runnable task = new Runnable() {
          public int action = 1;
          
          public final void run() {
            if (action == 1) {
              String message = input.getString();
              input.setString("Отправка...");
              if (!message.equals("")) {
                if (mode == 3) {
                  BattleScreen.lastMessage = message;
                  BattleScreen.resultPending = true;
                  while (BattleScreen.resultPending)
                    Thread.yield(); 
                } else {
                  Packet packet = new Packet();
                  if (mode == 2)
                    message = "ADMMESS " + message; 
                  GameClient.fetchMessages(message);
                } 
              } 
              input.setString("");
              if (mode == 2 || mode == 3)
                close(); 
            } else if (action == 2) {
              input.setString("Выход...");
              close();
            } 
            busy = false;
          }
        };
      (new Thread(task)).start();
    } 
    // Exit follows the same guard, and its worker shows a short exit text and then closes the
    // form.
    if (c == exitCommand && !busy) {
      busy = true;
      Runnable task = new Runnable() {
          public int action = 2;
          
          public final void run() {
            if (action == 1) {
              String message = input.getString();
              input.setString("Отправка...");
              if (!message.equals("")) {
                if (mode == 3) {
                  BattleScreen.lastMessage = message;
                  BattleScreen.resultPending = true;
                  while (BattleScreen.resultPending)
                    Thread.yield(); 
                } else {
                  Packet packet = new Packet();
                  if (mode == 2)
                    message = "ADMMESS " + message; 
                  GameClient.fetchMessages(message);
                } 
              } 
              input.setString("");
              if (mode == 2 || mode == 3)
                close(); 
            } else if (action == 2) {
              input.setString("Выход...");
              close();
            } 
            busy = false;
          }
        };
      (new Thread(task)).start();
    } 
  }
}
