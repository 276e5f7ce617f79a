/*
 * Plans and tracks the player's walk toward a point or a target. moveTo turns a TargetState in
 * primaryPath into secondaryPath, the target now followed, and buildPath fills pathSteps from the
 * map's route search starting at the player. setFirstSourceId and setSecondSourceId instead wait
 * for an actor with that id, which onMoveEvent picks up and starts following. onMoveEvent and
 * syncTargetPosition rebuild the route only when the target moves into another grid cell, and
 * processPath drops a lost target and adds its marker to the sorted node list.
 */
package unnamed;

import java.util.Vector;

public final class PathMover {
   public TargetState primaryPath = null;
   public TargetState secondaryPath = null;
   public int lastX = 0;
   public int lastY = 0;
   public boolean movingForward = false;
   public boolean reachedTarget = false;
   public long lastStamp = 0L;
   private int firstSourceId = -1;
   private int secondSourceId = -1;
   public short[][] waypoints = new short[0][];
   public Vector pathSteps = new Vector();
   /**
    * -1 means no camera position is known yet, so the first syncView animates unless the player's
    * x and horizon y are both -1.
    */
   public int lastCameraX = -1;
   public int lastCameraY = -1;

   public final void syncView() {
      int playerX = GameClient.player.x;
      int playerLayer = GameClient.player.horizonY();
      // The viewport is asked to animate only when the player's x or horizon y changed since the
      // last call.
      if(this.lastCameraX != playerX || this.lastCameraY != playerLayer) {
         GameClient.fieldViewport.animateTo(playerX, playerLayer);
      }

      this.lastCameraX = playerX;
      this.lastCameraY = playerLayer;
   }

   public final void stopMovement() {
      if(this.secondaryPath != null) {
         this.secondaryPath.clearTarget();
      }

      if(this.primaryPath != null) {
         this.primaryPath.clearTarget();
      }

   }

   public final void processPath(SortedNodeList nodes) {
      if(this.primaryPath != null) {
         this.primaryPath.clearIfNoTarget();
      }

      // A target id without a target object means the followed actor is gone. The route is dropped
      // before the marker step so nothing is drawn for it, and clearPath also sets secondaryPath
      // to null.
      if(this.secondaryPath != null && this.secondaryPath.targetId >= 0 && this.secondaryPath.target == null) {
         this.secondaryPath.targetId = -1;
         this.clearPath();
      }

      SelectionMarker step;
      // movingForward is passed inverted: it is true for a first-source target and false for a
      // second-source one.
      if(this.secondaryPath != null && (step = MapScreen.markerFor(this.secondaryPath, true, !this.movingForward)) != null) {
         nodes.insertSorted(step);
      }

      if(this.secondaryPath != null) {
         this.secondaryPath.clearIfNoTarget();
      }

   }

   public final void syncTargetPosition(int walkerIndex, Entity entity) {
      // Rebuild only when the followed walker changed grid cell, or the last path had no steps but reached it.
      if(this.secondaryPath != null && walkerIndex == this.secondaryPath.valueB && (this.pathSteps.size() == 0 && this.reachedTarget || GameUtil.floorDiv((long)this.lastX, (long)GameSettings.gridWidth) != GameUtil.floorDiv((long)entity.x, (long)GameSettings.gridWidth) || GameUtil.floorDiv((long)this.lastY, (long)GameSettings.gridHeight) != GameUtil.floorDiv((long)entity.y, (long)GameSettings.gridHeight))) {
         this.buildPath((short)entity.x, (short)entity.y);
         this.lastX = entity.x;
         this.lastY = entity.y;
      }

   }

   public final void onMoveEvent(Actor actor) {
      // Each pending source id is used once. clearPath resets both ids, so the actor is picked up
      // only on the first matching event.
      if(this.firstSourceId >= 0 && actor.id == this.firstSourceId) {
         this.clearPath();
         this.secondaryPath = new TargetState();
         this.secondaryPath.target = actor;
         this.secondaryPath.targetId = actor.id;
         this.movingForward = true;
         this.lastX = actor.posX;
         this.lastY = actor.posY;
         this.buildPath((short)this.lastX, (short)this.lastY);
      }

      if(this.secondSourceId >= 0 && actor.id == this.secondSourceId) {
         this.clearPath();
         this.secondaryPath = new TargetState();
         this.secondaryPath.target = actor;
         this.secondaryPath.targetId = actor.id;
         this.movingForward = false;
         this.lastX = actor.posX;
         this.lastY = actor.posY;
         this.buildPath((short)this.lastX, (short)this.lastY);
      }

      if(this.primaryPath != null && this.primaryPath.targetId == actor.id) {
         this.primaryPath.target = actor;
      }

      // Right after a pick-up above, lastX and lastY already equal the actor's position, so this
      // block returns at the cell check without building a second route.
      if(this.secondaryPath != null && this.secondaryPath.targetId == actor.id) {
         this.secondaryPath.target = actor;
         // With no steps and a moved target the route is always rebuilt; otherwise only a change
         // of grid cell rebuilds it. The early return keeps lastX and lastY at the old point.
         if(this.pathSteps.size() != 0 || this.lastX == actor.posX && this.lastY == actor.posY) {
            if(GameUtil.floorDiv((long)this.lastX, (long)GameSettings.gridWidth) == GameUtil.floorDiv((long)actor.posX, (long)GameSettings.gridWidth) && GameUtil.floorDiv((long)this.lastY, (long)GameSettings.gridHeight) == GameUtil.floorDiv((long)actor.posY, (long)GameSettings.gridHeight)) {
               return;
            }

            this.buildPath((short)actor.posX, (short)actor.posY);
         } else {
            this.buildPath((short)actor.posX, (short)actor.posY);
         }

         this.lastX = actor.posX;
         this.lastY = actor.posY;
      }

   }

   public final void clearPath() {
      this.pathSteps.removeAllElements();
      this.secondaryPath = null;
      this.firstSourceId = -1;
      this.secondSourceId = -1;
   }

   /**
    * Unlike clearPath, this keeps secondaryPath and the pending source ids.
    */
   public final void clearSteps() {
      this.pathSteps.removeAllElements();
   }

   public final void setSecondSourceId(int id) {
      // clearPath first drops any followed target and the other pending id, so only one id waits
      // at a time.
      this.clearPath();
      this.secondSourceId = id;
   }

   public final void setFirstSourceId(int id) {
      this.clearPath();
      this.firstSourceId = id;
   }

   public final void moveTo(short x, short y) {
      this.clearPath();
      // Without a pending primary target the player walks straight to the point, and a marker
      // animation from attackDefs[8] is centred on it.
      if(this.primaryPath == null || this.primaryPath.isEmpty()) {
         this.buildPath(x, y);
         AnimSprite marker = Assets.attackDefs[8];
         Notifier.instance.addEffect(new FrameAnimation((short)(x - marker.centerX), (short)(y - marker.centerY), y, marker));
      } else {
         this.secondaryPath = new TargetState();
         copyPath(this.secondaryPath, this.primaryPath);
         short targetX = x;
         short targetY = y;
         // Target kinds are tried in order: map object, walker, actor, grid cell; otherwise the
         // tapped point is kept. No route is built for an actor: range 6 calls GameClient.sell
         // with its id, any other range loads its territory, and secondaryPath is then cleared.
         if(this.secondaryPath.valueC >= 0) {
            targetX = GameClient.mapData.objects[this.secondaryPath.valueC].pixelX;
            targetY = GameClient.mapData.objects[this.secondaryPath.valueC].pixelY;
         } else if(this.secondaryPath.valueB >= 0) {
            Walker walker = GameClient.enemyData.entities[this.secondaryPath.valueB];
            targetX = (short)walker.x;
            targetY = (short)walker.y;
            this.lastX = targetX;
            this.lastY = targetY;
         } else if(this.secondaryPath.targetId >= 0 && this.secondaryPath.target != null) {
            try {
               if(this.secondaryPath.target.range == 6) {
                  GameClient.sell(this.secondaryPath.targetId);
               } else {
                  GameClient.loadTerritory(this.secondaryPath.targetId, 0);
               }
            } catch (Exception e) {
               Notifier.instance.showMessage("Произошла ошибка!");
               e.printStackTrace();
            }

            this.secondaryPath = null;
         } else if(this.secondaryPath.valueD >= 0) {
            // A cell target aims at the cell centre: with a grid width of 32, a half width of 16
            // and valueE 3, x is 3 * 32 + 16 = 112.
            targetX = (short)(this.secondaryPath.valueE * GameSettings.gridWidth + GameSettings.halfWidth);
            targetY = (short)(this.secondaryPath.valueF * GameSettings.gridHeight + GameSettings.halfHeight);
         }

         if(this.secondaryPath != null) {
            this.buildPath(targetX, targetY);
         }
      }

      // Both branches use up the primary target.
      this.primaryPath = null;
   }

   private void buildPath(short targetX, short targetY) {
      this.pathSteps.removeAllElements();
      // The route search runs from the player's position, with the player's offsetB and offsetA
      // each widened by 2 as the last two arguments.
      GameClient.mapData.forwardToRenderer(this.pathSteps, (short)GameClient.player.x, (short)GameClient.player.y, targetX, targetY, (short)(GameClient.player.offsetB + 2), (short)(GameClient.player.offsetA + 2));
      this.reachedTarget = false;
      // The target is reached only if the found path ends exactly on it.
      if(this.pathSteps.size() > 0 && ((short[])((short[])this.pathSteps.elementAt(this.pathSteps.size() - 1)))[0] == targetX && ((short[])((short[])this.pathSteps.elementAt(this.pathSteps.size() - 1)))[1] == targetY) {
         this.reachedTarget = true;
      }

      // waypoints keeps only the straight line from the player to the target, whatever route was
      // found.
      this.waypoints = new short[][]{{(short)GameClient.player.x, (short)GameClient.player.y}, {targetX, targetY}};
   }

   /**
    * Only the first kind set in source is copied, in this order: valueC, valueD with its E and F,
    * valueB, targetId with target, then active.
    */
   public static void copyPath(TargetState target, TargetState source) {
      target.reset();
      if(source.valueC >= 0) {
         target.valueC = source.valueC;
      } else if(source.valueD >= 0) {
         target.valueD = source.valueD;
         target.valueE = source.valueE;
         target.valueF = source.valueF;
      } else if(source.valueB >= 0) {
         target.valueB = source.valueB;
      } else if(source.targetId >= 0) {
         target.targetId = source.targetId;
         target.target = source.target;
      } else if(source.active) {
         target.active = true;
      }

   }
}
