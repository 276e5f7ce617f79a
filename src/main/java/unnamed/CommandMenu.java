package unnamed;

import java.util.Vector;

/**
 * Menus for players nearby (40), neighbours (70) and actions on the selected player (63).
 */
public final class CommandMenu extends MenuNode {
   public CommandMenu(int id, int kind, String title) {
      super(id, kind, title);
      switch(id) {
      case 63:
         // The action order fixes the indices used in onSelect and onItemActivated.
         this.options = Strings.split("Посмотри вооружение героя|Пригласи в отряд|Напади на этого героя|Приватное сообщение|Обменяйся золотом и вещами|Посмотри его фотографии");
      default:
      }
   }

   public final void onSelect(int menuId, int index) {
      boolean showInfo = false;
      switch(menuId) {
      case 40:
         MenuNode.clearMessages();
         if(GameContext.instance.players == null) {
            MenuNode.showMessage("Здесь нельзя нападать");
            return;
         }

         if(index == 0) {
            MenuNode.showMessage("Напади на любого героя рядом");
            return;
         }

         // Index 0 is the list header, so row n maps to player n-1.
         MenuNode.showMessage(GameContext.instance.players[index - 1].description);
         showInfo = true;
         break;
      case 63:
         if(index == 0) {
            MenuNode.showMessage(GameContext.instance.selected.description);
            showInfo = true;
         } else {
            if(index == 3) {
               MenuNode.showMessage(new StringBuffer().append("Напади на этого героя:\r").append(GameContext.instance.targetName).toString());
               return;
            }

            // Other action rows pass to the base class one index lower.
            super.onSelect(menuId, index - 1);
         }
         break;
      case 70:
         MenuNode.clearMessages();
         if(index == 0) {
            MenuNode.showMessage("Выбери героя из списка");
            return;
         }

         MenuNode.showMessage(GameContext.instance.players[index - 1].description);
         showInfo = true;
      }

      if(showInfo) {
         // For menus 40 and 70, index is at least 1 here, as index 0 returned earlier.
         MenuNode.showNotice((menuId == 63?GameContext.instance.selected:GameContext.instance.players[index - 1]).info);
      }

   }

   public final Vector buildMenuItems(int menuId) {
      Vector items = super.buildMenuItems(menuId);
      switch(menuId) {
      case 40:
      case 70:
         Client.loadingScreen.start(true);
         Packet packet = new Packet();

         try {
            // Each menu has its own request code, and its matching success code is checked below.
            packet.begin(menuId == 70?5500000:1458100);
            Client.sendRequest(packet);
            int response;
            if((response = packet.in.readInt()) == 5500001 || response == 1458101) {
               // Each player record is two UTF strings, an int, the appearance data, and then an
               // int stored as sortKey.
               GameContext.instance.players = new PlayerInfo[packet.in.readInt()];

               for(int i = 0; i < GameContext.instance.players.length; ++i) {
                  GameContext.instance.players[i] = new PlayerInfo(packet.in.readUTF(), packet.in.readUTF(), packet.in.readInt(), new Appearance(packet.in));
                  if(menuId == 70) {
                     GameContext.instance.players[i].sortKey = packet.in.readInt();
                  }

                  if(menuId == 40) {
                     GameContext.instance.players[i].sortKey = packet.in.readInt();
                  }
               }

               // An empty list still gets the header row.
               if(GameContext.instance.players.length == 0) {
                  MenuNode.showNotice("Рядом никого нет!");
               }

               items.addElement(menuId == 70?"Соседи:":"Герои рядом:");

               for(int i = 0; i < GameContext.instance.players.length; ++i) {
                  PlayerInfo player = GameContext.instance.players[i];
                  String prefix = "";
                  if(menuId == 70 && Client.player.findTransition(player.sortKey) != null) {
                     prefix = (new StringBuffer()).append(prefix).append("\u036a\u036b").toString();
                  }

                  items.addElement((new StringBuffer()).append(prefix).append(player.describe()).toString());
               }
            } else {
               items.addElement("Рядом никого нет!");
               if(menuId == 40) {
                  MenuNode.showNotice("Здесь нельзя нападать");
                  this.clearItems();
               }

               GameContext.instance.players = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Runs after errors too, so the loading screen always closes.
         LoadingScreen.finish();
         break;
      case 63:
         items = super.buildMenuItems(menuId);
      }

      return items;
   }

   public final int getItemFlags(int menuId) {
      // -2 is returned for menu 63 in state 0 and for menu 40 while the notifier is active;
      // otherwise the base flags apply.
      return menuId == 63 && GameContext.instance.state == 0?-2:(menuId == 40 && Dialog.notifier.active?-2:super.getItemFlags(menuId));
   }

   public final void onItemActivated(int menuId, int index) throws Exception {
      PlayerInfo neighbour;
      switch(menuId) {
      case 40:
         if(index > 0) {
            this.askConfirm(145, "Напасть на этого игрока?");
            // The chosen player index is kept for onAnswer question 145.
            GameContext.instance.selectedEnemy = index - 1;
         }
         break;
      case 63:
         switch(index) {
         case 1:
            (new SkillMenu()).loadSlots(GameContext.instance.selected.typeCode, GameContext.instance.selected.subType, GameContext.instance.skillNames, GameContext.instance.skillGroups, GameContext.instance.skillLevels, GameContext.instance.skillIcons, GameContext.instance.selected.info);
            break;
         case 2:
            Client.loadingScreen.start(true);
            Packet packet = new Packet();

            try {
               packet.begin(7900000);
               packet.out.writeInt(GameContext.instance.selected.sortKey);
               Client.sendRequest(packet);
               int response;
               if((response = packet.in.readInt()) == 7900001) {
                  Dialog.notifier.showMessage("Приглашение\rотправлено", 3000);
               } else if(response == 7900003) {
                  Dialog.notifier.showMessage("Автоотказ\rот приглашения", 3000);
               } else {
                  Dialog.notifier.showMessage("Приглашение\rне удалось", 3000);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            LoadingScreen.finish();
            break;
         case 3:
            if(GameContext.instance.inCombat) {
               MenuNode.showNotice("Здесь нельзя нападать");
            } else {
               this.askConfirm(144, "Напасть на этого игрока?");
            }
            break;
         case 4:
            Client.selectOption(GameContext.instance.selected.sortKey);
            break;
         case 5:
            ItemCatalog.instance.openDeal(-1, GameContext.instance.selected.sortKey, 63);
            break;
         case 6:
            GameContext.instance.pendingSlot = GameContext.instance.selected.sortKey;
            MenuNode.showCode(52);
         }
         break;
      case 70:
         if(index > 0) {
            neighbour = GameContext.instance.players[index - 1];
            Client.loadTerritory(neighbour.sortKey, 1);
         }
      }

   }

   public final void onAnswer(int questionId, boolean confirmed) throws Exception {
      PlayerInfo target;
      int menuId;
      switch(questionId) {
      case 144:
         target = GameContext.instance.selected;
         menuId = 63;
         break;
      case 145:
         target = GameContext.instance.players[GameContext.instance.selectedEnemy];
         menuId = 40;
         break;
      default:
         return;
      }

      // Other question ids are ignored.
      this.attackIfConfirmed(confirmed, menuId, target);
   }

   private void attackIfConfirmed(boolean confirmed, int menuId, PlayerInfo target) {
      if(confirmed) {
         // In phase 4 the target is selected at once; otherwise it is stored and the player is
         // asked to touch the enemy.
         switch(Client.phaseIndex) {
         case 4:
            Client.battleScreen.targetSelector.select(target.sortKey);
            break;
         default:
            Client.battleScreen.targetState.valueB = target.sortKey;
            MenuNode.showNotice("Коснись врага!");
         }

         MenuNode.closeMenu();
      } else {
         // Declining reopens the menu the question came from.
         MenuNode.showCode(menuId);
      }

   }
}
