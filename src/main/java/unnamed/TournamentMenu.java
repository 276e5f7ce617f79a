/*
 * Two tournament menus share this class: 39 lists champions fetched from the server, and 86 shows
 * the player's application status with an option to apply or withdraw. copySourceItems fetches
 * each menu's data while its items are built, onItemSelected shows the stored texts, and
 * onCommitValue and onCommitFlag run the apply or withdraw request chosen by isApplied. Each
 * request starts the loading screen and releases it afterwards, even when it fails.
 */
package unnamed;

import java.util.Vector;

public final class TournamentMenu extends MenuScreen {
   /**
    * Champions in server order; item k of menu 39 shows entries[k - 1].
    */
   public Vector entries;
   public String title;
   /**
    * Filled from the 1453101 reply and left at their defaults if that request fails; isApplied
    * decides which request item 1 of menu 86 offers.
    */
   private String applyTitle;
   private String applyHint;
   private boolean isApplied;

   public TournamentMenu(int id, int parentId, String caption) {
      super(id, parentId, caption);
      this.entries = new Vector();
      this.applyTitle = "Ошибка";
      this.applyHint = "Ошибка";
      this.isApplied = false;
   }

   public TournamentMenu(int id, int parentId, String[] captions) {
      super(id, parentId, captions);
      this.entries = new Vector();
      this.applyTitle = "Ошибка";
      this.applyHint = "Ошибка";
      this.isApplied = false;
   }

   public final void onItemSelected(int menuId, int item) {
      String text;
      switch(menuId) {
      case 39:
         MenuScreen.clearMenu();
         if (item == 0) {
            text = this.title;
            break;
         }

         // item 0 is the header, champions start at 1
         MenuScreen.showText(((ItemInfo)this.entries.elementAt(item - 1)).description);
         MenuScreen.applySound(((ItemInfo)this.entries.elementAt(item - 1)).info);
         return;
      case 86:
         switch(item) {
         case 0:
            text = this.applyTitle;
            break;
         case 1:
            text = this.applyHint;
            break;
         default:
            return;
         }
         break;
      default:
         return;
      }

      MenuScreen.showText(text);
   }

   public final Vector copySourceItems(int menuId) {
      Vector items = super.copySourceItems(menuId);
      Packet packet;
      switch(menuId) {
      case 39:
         GameClient.loadingScreen.start(true);
         packet = new Packet();

         try {
            int response;
            packet.begin(1453000);
            GameClient.sendRequest(packet);
            // entries are replaced only on a 1453001 reply, which carries the title and then name
            // and details pairs, each preceded by a true flag and ended by false; on any other
            // reply the menu gets no header or names.
            if ((response = packet.in.readInt()) == 1453001) {
               this.title = packet.in.readUTF();
               this.entries.removeAllElements();

               while(packet.in.readBoolean()) {
                  String name = packet.in.readUTF();
                  String details = packet.in.readUTF();
                  this.entries.addElement(new ItemInfo(name, details, 0, new Character2()));
               }

               items.addElement("Чемпионы:");

               for(int index = 0; index < this.entries.size(); ++index) {
                  items.addElement(((ItemInfo)this.entries.elementAt(index)).name);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         LoadingScreen.releaseResources();
         break;
      case 86:
         GameClient.loadingScreen.start(true);
         packet = new Packet();

         try {
            int response;
            packet.begin(1453100);
            GameClient.sendRequest(packet);
            if ((response = packet.in.readInt()) == 1453101) {
               this.applyTitle = packet.in.readUTF();
               this.applyHint = packet.in.readUTF();
               this.isApplied = packet.in.readBoolean();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         LoadingScreen.releaseResources();
      default:
      }

      return items;
   }

   /**
    * Withdraw (170) and apply (171) both reload the player's strategy data from the reply on
    * success; 1453202 shows a message sent by the server. Errors are only printed.
    */
   public final void onCommitFlag(int actionId, boolean confirmed) throws Exception {
      Packet packet;
      int response;
      switch(actionId) {
      case 170:
         if (confirmed) {
            GameClient.loadingScreen.start(true);
            packet = new Packet();

            try {
               packet.begin(1453300);
               GameClient.sendRequest(packet);
               if ((response = packet.in.readInt()) == 1453301) {
                  GameClient.player.loadStrategy(packet.in);
                  Notifier.instance.showTimedMessage("Заявка\nубрана", 3000);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            LoadingScreen.releaseResources();
         }

         // Menu 86 opens again whether or not the player confirmed.
         MenuScreen.openScreen(86);
         return;
      case 171:
         if (confirmed) {
            GameClient.loadingScreen.start(true);
            packet = new Packet();

            try {
               packet.begin(1453200);
               GameClient.sendRequest(packet);
               if ((response = packet.in.readInt()) == 1453201) {
                  GameClient.player.loadStrategy(packet.in);
                  Notifier.instance.showTimedMessage("Заявка\nподана", 3000);
               } else if (response == 1453202) {
                  Notifier.instance.showTimedMessage(packet.in.readUTF(), 3000);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            LoadingScreen.releaseResources();
         }

         MenuScreen.openScreen(86);
      default:
      }
   }

   /**
    * In menu 86, item 0 opens the champions menu 39 and item 1 asks to withdraw or apply depending
    * on isApplied.
    */
   public final void onCommitValue(int menuId, int item) throws Exception {
      switch(menuId) {
      case 86:
         switch(item) {
         case 0:
            MenuScreen.openScreen(39);
            return;
         case 1:
            MenuScreen screen;
            int actionId;
            String question;
            if (this.isApplied) {
               screen = this;
               actionId = 170;
               question = "Снять заявку на участи в турнире?";
            } else {
               screen = this;
               actionId = 171;
               question = "Подать заявку на участи в турнире?";
            }

            screen.showSingle(actionId, question);
         default:
         }
      default:
      }
   }
}
