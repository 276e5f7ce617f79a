/*
 * Menu of squad member actions: removing a member, making them leader, or leaving the squad.
 * Choosing an item passes a question and action id 146, 147 or 148 to showSingle, and onCommitFlag
 * handles the same ids with a confirmed flag, sending a request that carries the target player id
 * and then opening another menu. Highlighting an item only shows its text.
 */
package unnamed;

import java.util.Vector;

public final class SquadMemberMenu extends MenuScreen {
   public SquadMemberMenu(int id, int parentId, String title) {
      super(id, parentId, title);
   }

   public final void onItemSelected(int menuId, int item) {
      String text;
      switch(item) {
      case 0:
         text = "Выгнать из отряда";
         break;
      case 1:
         text = "Сделать лидером отряда";
         break;
      case 2:
         text = "Покинуть отряд";
         break;
      default:
         return;
      }

      MenuScreen.showText(text);
   }

   /**
    * Items 0 and 1 are passed to selectIndex only when the player's role is not 1 or the selected
    * member is the player; the selection is cleared first so no earlier choice carries over.
    */
   public final Vector copySourceItems(int menuId) {
      this.clearSelection();
      if (GameClient.player.role != 1 || PasswordRules.current.selectedKey == GameClient.player.id) {
         this.selectIndex(0);
         this.selectIndex(1);
      }

      return super.copySourceItems(menuId);
   }

   public final void onCommitFlag(int actionId, boolean confirmed) throws Exception {
      // The target is the member picked earlier, held in PasswordRules.current.selectedKey.
      int targetId = PasswordRules.current.selectedKey;
      switch(actionId) {
      case 146:
      case 148:
         // 148 is leaving the squad yourself
         if (actionId == 148) {
            targetId = GameClient.player.id;
         }

         if (confirmed) {
            int response;
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();

            try {
               packet.begin(7920000);
               packet.out.writeInt(targetId);
               GameClient.sendRequest(packet);
               // On 7920001 a player who was the target gets role 2 and clanRank -1 locally;
               // 7920002 shows a failure notice. A thrown error is only printed, and the loader is
               // still released and menu 36 opened.
               if ((response = packet.in.readInt()) == 7920001) {
                  if (targetId == GameClient.player.id) {
                     GameClient.player.role = 2;
                     GameClient.player.clanRank = -1;
                  }
               } else if (response == 7920002) {
                  Notifier.instance.showTimedMessage("Провал!", 3000);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            LoadingScreen.releaseResources();
            MenuScreen.openScreen(36);
         } else {
            // Declining reopens the squad list 87 instead of the world menu 36.
            MenuScreen.openScreen(87);
         }
         break;
      case 147:
         // A request naming the player as leader is never sent, and the list 87 opens only when a
         // request was made.
         if (confirmed && targetId != GameClient.player.id) {
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();

            try {
               int response;
               packet.begin(7930000);
               packet.out.writeInt(targetId);
               GameClient.sendRequest(packet);
               if ((response = packet.in.readInt()) == 7930002) {
                  Notifier.instance.showTimedMessage("Провал!", 3000);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            LoadingScreen.releaseResources();
            MenuScreen.openScreen(87);
         }
      default:
      }
   }

   /**
    * Each item's action id and question go to showSingle; unknown items do nothing.
    */
   public final void onCommitValue(int menuId, int item) throws Exception {
      MenuScreen screen;
      int actionId;
      String question;
      switch(item) {
      case 0:
         screen = this;
         actionId = 146;
         question = "Выгнать из отряда?";
         break;
      case 1:
         screen = this;
         actionId = 147;
         question = "Сделать лидером отряда?";
         break;
      case 2:
         screen = this;
         actionId = 148;
         question = "Покинуть отряд?";
         break;
      default:
         return;
      }

      screen.showSingle(actionId, question);
   }
}
