/*
 * Shows three menus that talk to the server and acts on what the player picks in them: a list of
 * heroes nearby (40), a list of neighbours (70) and the actions for a viewed hero profile (63).
 * copySourceItems fetches the list for 40 and 70 into GameContext.instance.players and puts a
 * header at row 0. Because of that header, onItemSelected, onCommitValue and onCommitFlag all map
 * a row index n to players[n - 1]. An attack goes through a yes/no question: onCommitValue asks
 * it, onCommitFlag resolves its target, and attackIfConfirmed either hands the target to the
 * battle screen or reopens the menu.
 */
package unnamed;

import java.util.Vector;

public final class CommandMenu extends MenuScreen {
   public CommandMenu(int id, int kind, String title) {
      super(id, kind, title);
      // Only menu 63 gets hint lines here, one for each pipe-separated piece of the text; other
      // ids leave hintItems as the base constructor set it.
      switch(id) {
      case 63:
         this.hintItems = GameUtil.split("Посмотри вооружение героя|Пригласи в отряд|Напади на этого героя|Приватное сообщение|Обменяйся золотом и вещами|Посмотри его фотографии");
      default:
      }
   }

   public final void onItemSelected(int menuId, int index) {
      boolean showInfo = false;
      switch(menuId) {
      case 40:
         MenuScreen.clearMenu();
         // players is null after a failed fetch in copySourceItems, so a pick made where attacking
         // is refused only shows the refusal text.
         if(GameContext.instance.players == null) {
            MenuScreen.showText("Здесь нельзя нападать");
            return;
         }

         // Row 0 is the header that copySourceItems adds, so it only shows a hint; player rows
         // start at 1.
         if(index == 0) {
            MenuScreen.showText("Напади на любого героя рядом");
            return;
         }

         MenuScreen.showText(GameContext.instance.players[index - 1].description);
         showInfo = true;
         break;
      case 63:
         // Row 0 shows the profile's about text and later plays its sound. Other rows go to the
         // base handler as index - 1, except row 3, the attack row, which only shows its label
         // with the hero's name and returns before the sound.
         if(index == 0) {
            MenuScreen.showText(ProfileScreen.instance.about);
            showInfo = true;
         } else {
            if(index == 3) {
               MenuScreen.showText(new StringBuffer().append("Напади на этого героя:\r").append(ProfileScreen.instance.profile.name).toString());
               return;
            }

            super.onItemSelected(menuId, index - 1);
         }
         break;
      case 70:
         MenuScreen.clearMenu();
         // Same header rule as menu 40: row 0 gives a hint and row n describes players[n - 1].
         if(index == 0) {
            MenuScreen.showText("Выбери героя из списка");
            return;
         }

         MenuScreen.showText(GameContext.instance.players[index - 1].description);
         showInfo = true;
      }

      // The sound source depends on the menu: the profile avatar for 63, otherwise the chosen
      // player's info, so row 2 uses players[1].info.
      if(showInfo) {
         MenuScreen.applySound(menuId == 63?ProfileScreen.instance.profile.avatar:GameContext.instance.players[index - 1].info);
      }

   }

   /**
    * For 40 and 70 this sends one request and rebuilds GameContext.instance.players from the reply
    * before making rows; other menus get the base items. The loading screen is released after the
    * try, so it also closes when reading the reply throws.
    */
   public final Vector copySourceItems(int menuId) {
      Vector items = super.copySourceItems(menuId);
      switch(menuId) {
      case 40:
      case 70:
         GameClient.loadingScreen.start(true);
         Packet packet = new Packet();

         try {
            // Menus 70 and 40 send different request codes, and either success code is accepted
            // below.
            packet.begin(menuId == 70?5500000:1458100);
            GameClient.sendRequest(packet);
            int response;
            if((response = packet.in.readInt()) == 5500001 || response == 1458101) {
               // The reply holds a count and then that many records, read strictly in stream
               // order: two strings, an int, a Character2 and a trailing int.
               GameContext.instance.players = new ItemInfo[packet.in.readInt()];

               for(int i = 0; i < GameContext.instance.players.length; ++i) {
                  GameContext.instance.players[i] = new ItemInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Character2(packet.in));
                  // Both menus read the trailing int into sortKey. For 40, onCommitFlag uses it as
                  // the attack target; for 70, onCommitValue uses it as the territory id.
                  if(menuId == 70) {
                     GameContext.instance.players[i].sortKey = packet.in.readInt();
                  }

                  if(menuId == 40) {
                     GameContext.instance.players[i].sortKey = packet.in.readInt();
                  }
               }

               if(GameContext.instance.players.length == 0) {
                  MenuScreen.showNotice("Рядом никого нет!");
               }

               // The header goes in before the players, which is why row n of these menus is
               // players[n - 1] everywhere else.
               items.addElement(menuId == 70?"Соседи:":"Герои рядом:");

               for(int i = 0; i < GameContext.instance.players.length; ++i) {
                  ItemInfo player = GameContext.instance.players[i];
                  String prefix = "";
                  // In menu 70, a neighbour whose sortKey is found by the local player's findItem
                  // gets a prefix in front of its description.
                  if(menuId == 70 && GameClient.player.findItem(player.sortKey) != null) {
                     prefix = (new StringBuffer()).append(prefix).append("\u036a\u036b").toString();
                  }

                  items.addElement((new StringBuffer()).append(prefix).append(player.describe()).toString());
               }
            } else {
               // Any other response leaves one row and sets players to null. For menu 40 it also
               // warns that attacking is not allowed here and clears the selection.
               items.addElement("Рядом никого нет!");
               if(menuId == 40) {
                  MenuScreen.showNotice("Здесь нельзя нападать");
                  this.clearSelection();
               }

               GameContext.instance.players = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         LoadingScreen.releaseResources();
         break;
      case 63:
         items = super.copySourceItems(menuId);
      }

      return items;
   }

   /**
    * Returns -2 for menu 63 while GameContext.instance.state is 0 and for menu 40 while the
    * Notifier is busy; every other case goes to the base class.
    */
   public final int getDefaultResult(int menuId) {
      return menuId == 63 && GameContext.instance.state == 0?-2:(menuId == 40 && Notifier.instance.busy?-2:super.getDefaultResult(menuId));
   }

   public final void onCommitValue(int menuId, int index) throws Exception {
      ItemInfo neighbour;
      switch(menuId) {
      case 40:
         // selectedEnemy is stored along with question 145 so that onCommitFlag can find the enemy
         // when the answer comes; row 0, the header, does nothing.
         if(index > 0) {
            this.showSingle(145, "Напасть на этого игрока?");
            GameContext.instance.selectedEnemy = index - 1;
         }
         break;
      case 63:
         // Indexes are rows of the profile menu, with row 0 the about text. Row 1 loads a
         // PetTrainingScreen with the profile's slots and equipment, 2 invites, 3 attacks, and 4,
         // 5 and 6 act on the profile id.
         switch(index) {
         case 1:
            (new PetTrainingScreen()).loadSlots(ProfileScreen.instance.profile.rank, ProfileScreen.instance.profile.rating, ProfileScreen.instance.slotNames, ProfileScreen.instance.slotTitles, ProfileScreen.instance.slotDescriptions, ProfileScreen.instance.equipment, ProfileScreen.instance.profile.avatar);
            break;
         case 2:
            GameClient.loadingScreen.start(true);
            Packet packet = new Packet();

            try {
               // The invite carries only the profile id. Code 7900001 means sent, 7900003 an
               // automatic refusal, and any other code a failure; each is shown through
               // showTimedMessage with 3000.
               packet.begin(7900000);
               packet.out.writeInt(ProfileScreen.instance.profile.id);
               GameClient.sendRequest(packet);
               int response;
               if((response = packet.in.readInt()) == 7900001) {
                  Notifier.instance.showTimedMessage("Приглашение\rотправлено", 3000);
               } else if(response == 7900003) {
                  Notifier.instance.showTimedMessage("Автоотказ\rот приглашения", 3000);
               } else {
                  Notifier.instance.showTimedMessage("Приглашение\rне удалось", 3000);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            LoadingScreen.releaseResources();
            break;
         case 3:
            // During combat the attack is refused with a notice instead of asking question 144.
            if(GameContext.instance.inCombat) {
               MenuScreen.showNotice("Здесь нельзя нападать");
            } else {
               this.showSingle(144, "Напасть на этого игрока?");
            }
            break;
         case 4:
            GameClient.selectOption(ProfileScreen.instance.profile.id);
            break;
         case 5:
            DealMenu.instance.openDeal(-1, ProfileScreen.instance.profile.id, 63);
            break;
         case 6:
            // The profile id is put in pendingSlot before screen 52 opens, so it is already there
            // when that screen is shown.
            GameContext.instance.pendingSlot = ProfileScreen.instance.profile.id;
            MenuScreen.openScreen(52);
         }
         break;
      case 70:
         // Row n loads the territory keyed by players[n - 1].sortKey with 1 as the second
         // argument, where PathMover.moveTo passes 0.
         if(index > 0) {
            neighbour = GameContext.instance.players[index - 1];
            GameClient.loadTerritory(neighbour.sortKey, 1);
         }
      }

   }

   /**
    * Resolves the answer to one of the two attack questions and ignores any other question id.
    * Question 144 targets the viewed profile and returns to menu 63; question 145 targets the
    * enemy stored by onCommitValue and returns to menu 40.
    */
   public final void onCommitFlag(int questionId, boolean confirmed) throws Exception {
      int target;
      int menuId;
      switch(questionId) {
      case 144:
         target = ProfileScreen.instance.profile.id;
         menuId = 63;
         break;
      case 145:
         target = GameContext.instance.players[GameContext.instance.selectedEnemy].sortKey;
         menuId = 40;
         break;
      default:
         return;
      }

      this.attackIfConfirmed(confirmed, menuId, target);
   }

   private void attackIfConfirmed(boolean confirmed, int menuId, int target) {
      if(confirmed) {
         // In phase 4 the target is selected at once; otherwise it is stored and the player is
         // asked to touch the enemy.
         // Phase 4 walks to the hero and attacks it once there (MapScreen.checkSelectorTriggers);
         // otherwise the attack is sent once the hero comes near it (MapScreen.checkTriggers).
         switch(GameClient.layoutMode) {
         case 4:
            GameClient.battleScreen.selector.setSecondSourceId(target);
            break;
         default:
            GameClient.battleScreen.directionPad.targetId = target;
            MenuScreen.showNotice("Коснись врага!");
         }

         // A confirmed attack always closes the menu. A refusal reopens the menu the question came
         // from, so the player can choose again.
         MenuScreen.goBack();
      } else {
         MenuScreen.openScreen(menuId);
      }

   }
}
