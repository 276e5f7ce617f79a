/*
 * Turns held direction keys into repeated steps for a screen panel. A start method fires one step
 * at once and primes a tick counter, so the first repeat comes after repeatStart and later ones
 * every repeatPeriod. tickRepeats adds GameUtil.deltaTime and fires onVerticalStep or
 * onHorizontalStep with the number of whole periods passed, and the stop methods end a direction.
 * Up and down share one counter, left and right another; subclasses override the empty hooks.
 */
package unnamed;

public class KeyRepeater {
   public final ScreenController owner;
   /**
    * The owner under the names the pages use.
    */
   public final ScreenController controller;
   public final ScreenController panel;
   private int repeatTicks = 0;
   private boolean repeatingUp = false;
   private boolean repeatingDown = false;
   /**
    * The short constructor leaves these at -1, which turns repeating off; the start methods then
    * do nothing, not even the first step.
    */
   private int repeatStart = -1;
   private int repeatPeriod = -1;
   private int sideTicks = 0;
   private boolean repeatingLeft = false;
   private boolean repeatingRight = false;
   private int sideStart = -1;
   private int sidePeriod = -1;
   public Object payload = null;
   public TouchDispatcher effectState = new TouchDispatcher();

   public KeyRepeater(ScreenController owner, Object payload) {
      this.owner = owner;
      this.controller = owner;
      this.panel = owner;
      this.payload = payload;
   }

   /**
    * Vertical and horizontal keys each get their own first delay and period.
    */
   public KeyRepeater(ScreenController owner, int repeatStart, int repeatPeriod, int sideStart, int sidePeriod, Object payload) {
      this.repeatStart = repeatStart;
      this.repeatPeriod = repeatPeriod;
      this.sideStart = sideStart;
      this.sidePeriod = sidePeriod;
      this.owner = owner;
      this.controller = owner;
      this.panel = owner;
      this.payload = payload;
   }

   public void clearRepeatFlags() {
      this.repeatingUp = false;
      this.repeatingLeft = false;
      this.repeatingRight = false;
      this.repeatingDown = false;
   }

   public void onEnter() {
   }

   public void onPointer(int x, int y) {
   }

   public boolean isActive() {
      return true;
   }

   public int getRowHeight() {
      return ScreenController.sliderWidth(this.owner.area, this.owner.minPos) + 8;
   }

   public int getItemWidth(int index) {
      return 0;
   }

   public int computeWidth() {
      int width;
      // Width starts as originX minus two top offsets, capped at 240. If that is under 188, it
      // becomes the smaller of 188 and originX minus two border widths. For example, originX 200
      // with an offset of 10 gives 180, and a border of 4 then gives min(188, 192) = 188.
      if((width = this.owner.originX - Skin.snakeTopOffsetX * 2) > 240) {
         width = 240;
      }

      if(width < 188) {
         width = Math.min(188, this.owner.originX - Skin.snakeBorderWidth * 2);
      }

      return width;
   }

   public void tickRepeats(boolean focused) {
      // While a direction is held, fire one step for every full period elapsed.
      int steps;
      // Example: with repeatPeriod 100 and 30 ticks carried over, a delta of 250 makes 280, so 2
      // steps fire and 80 remain for the next call. If up and down are both held, both fire, with
      // opposite signs.
      if(this.repeatPeriod >= 1 && (this.repeatingUp || this.repeatingDown)) {
         this.repeatTicks = (int)((long)this.repeatTicks + GameUtil.deltaTime);
         if(this.repeatTicks >= this.repeatPeriod) {
            steps = this.repeatTicks / this.repeatPeriod;
            this.repeatTicks %= this.repeatPeriod;
            if(this.repeatingDown) {
               this.onVerticalStep(-steps);
            }

            if(this.repeatingUp) {
               this.onVerticalStep(steps);
            }
         }
      }

      if(this.sidePeriod >= 1 && (this.repeatingLeft || this.repeatingRight)) {
         this.sideTicks = (int)((long)this.sideTicks + GameUtil.deltaTime);
         if(this.sideTicks >= this.sidePeriod) {
            steps = this.sideTicks / this.sidePeriod;
            this.sideTicks %= this.sidePeriod;
            if(this.repeatingLeft) {
               this.onHorizontalStep(-steps);
            }

            if(this.repeatingRight) {
               this.onHorizontalStep(steps);
            }
         }
      }

   }

   public void onOpen() {
   }

   public void onClose() {
   }

   public void onRefresh() {
   }

   public final void startRepeatingDown() {
      if(this.repeatPeriod >= 1 && !this.repeatingDown) {
         this.repeatingDown = true;
         // Starting the counter at period minus start delays the first repeat. With start 400 and
         // period 100 the counter begins at -300, so 400 ticks pass before it reaches 100. Down
         // steps are negative and up steps positive.
         this.repeatTicks = this.repeatPeriod - this.repeatStart;
         this.onVerticalStep(-1);
      }

   }

   public final void startRepeatingUp() {
      if(this.repeatPeriod >= 1 && !this.repeatingUp) {
         this.repeatingUp = true;
         this.repeatTicks = this.repeatPeriod - this.repeatStart;
         this.onVerticalStep(1);
      }

   }

   public final void startRepeatingLeft() {
      if(this.sidePeriod >= 1 && !this.repeatingLeft) {
         this.repeatingLeft = true;
         // The side counter is primed the same way; left steps are negative and right steps
         // positive.
         this.sideTicks = this.sidePeriod - this.sideStart;
         this.onHorizontalStep(-1);
      }

   }

   public final void startRepeatingRight() {
      if(this.sidePeriod >= 1 && !this.repeatingRight) {
         this.repeatingRight = true;
         this.sideTicks = this.sidePeriod - this.sideStart;
         this.onHorizontalStep(1);
      }

   }

   public void onCycle() {
   }

   public void onFinish() {
   }

   public final void stopDown() {
      // Stopping only clears the flag; the counter is reset by the next start.
      this.repeatingDown = false;
   }

   public final void stopUp() {
      this.repeatingUp = false;
   }

   public final void stopRight() {
      this.repeatingRight = false;
   }

   public final void stopLeft() {
      this.repeatingLeft = false;
   }

   public void onHorizontalStep(int steps) {
   }

   public void onVerticalStep(int steps) {
   }

   public void stopRepeats() {
      // Clears the same four flags as clearRepeatFlags and keeps both counters.
      this.repeatingLeft = false;
      this.repeatingRight = false;
      this.repeatingDown = false;
      this.repeatingUp = false;
   }
}
