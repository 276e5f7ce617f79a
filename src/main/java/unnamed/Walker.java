/*
 * Holds a walker's position on a pixel map together with a collision box, and moves it one pixel
 * per axis. tryMove uses DIRECTIONS to choose which axes to test. Each axis moves only when both
 * corners on the leading edge of the box are free on the map. directionOf turns a delta into a
 * DIRECTIONS index.
 */
package unnamed;

public class Walker 
{
	// index into DIRECTIONS; 8 means idle
	public int direction = 8;
	/**
	 * The box spans x-offsetC to x-offsetC+offsetB horizontally and y-offsetD to y-offsetD+offsetA
	 * vertically, as tryMove's probes show.
	 */
	public int x, y;
    /**
     * Set to 0 by the constructor and by setPosition.
     */
    public int pathStep;
	public int offsetA, offsetB, offsetC, offsetD;
	
	/**
	 * Indexed by direction. Both index 8 and index 9 are motionless.
	 */
	public static final int[][] DIRECTIONS = new int[][] {
			{1, -1}, // right up
			{1, 0}, // right
			{1, 1}, // right down 
			{0, 1}, // down
			{-1, 1}, // left down
			{-1, 0}, // left
			{-1, -1}, // left up
			{0, -1}, // up
			{0, 0}, // idle
			{0, 0},
	};
	
	public Walker(int x, int y, int a, int b, int c, int d) {
		this.x = x;
		this.y = y;
        pathStep = 0;
		offsetA = a;
		offsetB = b;
		offsetC = c;
		offsetD = d;
	}
	
	public final void setPosition(int xPos, int yPos) {
		x = xPos;
		y = yPos;
        pathStep = 0;
	}

	public final boolean tryMove(int direction, TileMap textureMap) {
		// Axes are handled independently, so a diagonal can succeed on one axis only. The result
		// is true if either axis moved. direction must be 0..9.
		boolean result = false;

		if(DIRECTIONS[direction][0] == -1) {
			int testX, testY1, testY2;
			
			// Probes the column just left of the box. Probe coordinates wrap once into the map:
			// with width 320, x=3 and offsetC=5, testX becomes -3+320=317. The position itself
			// stops at x=0.
			testX = x - offsetC - 1;
			if(testX < 0) testX += textureMap.pixelWidth; 
			
			testY1 = y - offsetD;
			if(testY1 < 0) testY1 += textureMap.pixelHeight;
			
			// testY1 is the top corner of the left edge and testY2 the bottom corner.
			testY2 = testY1 + offsetA; 
			if(testY2 >= textureMap.pixelHeight) testY2 -= textureMap.pixelHeight;
			
			if(
                !textureMap.isBlockedAtPixel(testX, testY1) &&
                !textureMap.isBlockedAtPixel(testX, testY2) &&
                x > 0
            )
			{
				x--;
				result = true;
			}
		} else
			if(DIRECTIONS[direction][0] == 1) {
				int testX, testY1, testY2;
			
				// The column just right of the box. Here testY1 is the bottom corner and testY2
				// the top one.
				testX = x - offsetC + offsetB + 1;
				if(testX >= textureMap.pixelWidth) testX -= textureMap.pixelWidth; 
				
				testY1 = y - offsetD + offsetA;
				if(testY1 >= textureMap.pixelHeight) testY1 -= textureMap.pixelHeight;
				
				testY2 = testY1 - offsetA; 
				if(testY2 < 0) testY2 += textureMap.pixelHeight;
				
				if(
                    !textureMap.isBlockedAtPixel(testX, testY1) &&
                    !textureMap.isBlockedAtPixel(testX, testY2) &&
                    x < textureMap.pixelWidth - 1
                )
				{
					x++;
					result = true;
				}
				
				
		}

		// The vertical step runs after the horizontal one, so its probes use the already updated
		// x.
		if(DIRECTIONS[direction][1] == -1) {
			int testX1, testX2, testY;
			
			testX1 = x - offsetC;
			if(testX1 < 0) testX1 += textureMap.pixelWidth; 
			
			testY = y - offsetD - 1;
			if(testY < 0) testY += textureMap.pixelHeight;
			
			testX2 = testX1 + offsetB; 
			if(testX2 >= textureMap.pixelWidth) testX2 -= textureMap.pixelWidth;
			
			if(
                !textureMap.isBlockedAtPixel(testX1, testY) &&
                !textureMap.isBlockedAtPixel(testX2, testY) &&
                y > 0
            )
			{
			    y--;
				result = true;
			}
		} else
			if(DIRECTIONS[direction][1] == 1) {
				int testX1, testX2, testY;
			
				testX1 = x - offsetC;
				if(testX1 < 0) testX1 += textureMap.pixelWidth; 
				
				testY = y - offsetD + offsetA + 1;
				if(testY >= textureMap.pixelHeight) testY -= textureMap.pixelHeight;
				
				testX2 = testX1 + offsetB; 
				if(testX2 >= textureMap.pixelWidth) testX2 -= textureMap.pixelWidth;
				
				if(
                    !textureMap.isBlockedAtPixel(testX1, testY) &&
                    !textureMap.isBlockedAtPixel(testX2, testY) &&
                    y < textureMap.pixelHeight - 1
                )
				{
				    y++;
					result = true;
				}
			}

		return result;
	}

	public final int directionTo(int textureX, int textureY) {
		return directionOf(textureX - this.x, textureY - this.y);
	}
	
	public final int horizonY() {
		// A fixed 24 pixels above y.
		return this.y - 24;
	}
	
	public final boolean isMoving() {
		// Index 9 counts as neither moving nor idle.
		return this.direction < 8;
	}
	
	public final boolean isIdle() {
		return this.direction == 8;
	}
	
	// result is an index into DIRECTIONS
	public final static int directionOf(int dx, int dy) {
		// dx=3, dy=-2 gives 1 and then 0 (right up). dx=0, dy=5 gives 3. Both zero stays 8.
		int direction = 8;
		
		if (dx > 0)
			direction = 1;
		else if (dx < 0)
			direction = 5;
			
		if (dy > 0)
			direction = direction == 1 ? 2 : direction == 5 ? 4 : 3;
		else if (dy < 0)
			direction = direction == 1 ? 0 : direction == 5 ? 6 : 7;
		
		return direction;
	}
}
