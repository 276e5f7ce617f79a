/*
 * Collects text in a full-screen MIDP TextBox and hands it to ChatInput. open stores the request
 * kind and extra value, configures the box and makes it current. Send or Cancel then starts a
 * thread that reads the text, shows a status string and calls finish. finish restores the game
 * canvas, clears the input flags and forwards the text when the kind is not negative. The ready
 * flag stops a second command from starting while such a thread runs.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class MessageInput implements CommandListener {
    private boolean returnOnClose = false;
    public TextBox textBox;
    private int requestParam = 0;
    /**
     * A negative requestType means finish submits nothing to ChatInput.
     */
    private int requestType = 0;
    /**
     * In MIDP, type 4 is Command.OK and 7 is Command.EXIT, both at priority 1.
     */
    public Command sendCommand = new Command("Отправить", 4, 1);
    public Command cancelCommand = new Command("Отмена", 7, 1);
    /**
     * This is false while a command thread runs, and commandAction ignores commands until it is
     * set back.
     */
    private boolean ready = true;

    public MessageInput() {
        // Constraint 0 is TextField.ANY, and 512 is only the starting limit because open sets its
        // own.
        textBox = new TextBox("", "", 512, 0);
        textBox.addCommand(sendCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
    }

    public final void open(int type, String title, String text, int kind, int extra, boolean returnOnClose, int maxSize) {
        this.returnOnClose = returnOnClose;
        requestParam = extra;
        requestType = kind;
        textBox.setTitle(title);
        textBox.setString(text);
        textBox.setMaxSize(maxSize);
        GameClient.gameCanvas.textInputOpen = true;
        GameClient.display.setCurrent(textBox);
        // busy wait until a command is pressed
        while (!ready) {
            // ready is false only while a command thread runs, so this loop waits for that thread
            // to finish.
            Thread.yield();
        }
        ready = true;
    }

    /**
     * send tells ChatInput whether the text was sent or cancelled.
     */
    public final void finish(boolean send, String text) {
        GameClient.gameCanvas.textInputOpen = false;
        GameClient.logPaused = false;
        GameClient.isChanged = false;
        GameClient.display.setCurrent(GameClient.gameCanvas);
        if (requestType >= 0) {
            ChatInput.instance.submit(requestType, requestParam, send, text);
        }
        if (returnOnClose) {
            ChatInput.instance.finish();
        }
    }

    /**
     * Closes the chat input and returns to the game without submitting anything.
     */
    public static void returnToGame() {
        ChatInput.instance.finish();
        GameClient.gameCanvas.textInputOpen = false;
        GameClient.logPaused = false;
        GameClient.isChanged = false;
        GameClient.display.setCurrent(GameClient.gameCanvas);
    }

    
    public final void commandAction(Command c, Displayable d) {
        if (c == sendCommand && ready) {
            ready = false;
            new Thread(new Runnable() {
                // Fixed at 1 here, so this thread always takes the send branch.
                public int action = 1;
                
                public void run() {
                    if (action == 1) {
                        String text = textBox.getString();
                        textBox.setString("Отправка...");
                        finish(true, text);
                    } else if (action == 2) {
                        String text = textBox.getString();
                        textBox.setString("Выход...");
                        finish(false, text);
                    }
                    // Commands are accepted again only after finish returns.
                    ready = true;
                }
            }).start();
        }
        if (c == cancelCommand && ready) {
            ready = false;
            new Thread(new Runnable() {
                // Fixed at 2 here, so this thread always takes the cancel branch.
                public int action = 2;
                
                public void run() {
                    if (action == 1) {
                        String text = textBox.getString();
                        textBox.setString("Отправка...");
                        finish(true, text);
                    } else if (action == 2) {
                        String text = textBox.getString();
                        textBox.setString("Выход...");
                        finish(false, text);
                    }
                    ready = true;
                }
            }).start();
        }
    }
}
