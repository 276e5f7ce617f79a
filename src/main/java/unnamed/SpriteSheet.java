/*
 * Loads one strip of equal-width frames from a stream and draws it with the MIDP drawRegion call.
 * The constructor reads the image path, region bounds, frame count and a list of per-frame ints.
 * It checks that the region fits inside the cached image, then derives the frame width and the
 * half sizes the draw methods use as anchors. isTransparentAt maps a point inside one frame to
 * image coordinates for a pixel check.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  public Image image;
  public String imagePath;

  public int regionX;
  public int regionY;
  public int regionWidth;
  public int regionHeight;
  public int frameCount;
  public int frameWidth;
  public int frameDataLength;
  public int[] frameData;
  public short halfWidth;
  public short halfHeight;

  public SpriteSheet(DataInputStream stream)
    throws IOException
  {
    this.imagePath = stream.readUTF();
    this.image = ImageCache.getImage(this.imagePath);
    this.regionX = stream.readInt();
    this.regionY = stream.readInt();
    this.regionWidth = stream.readInt();
    this.regionHeight = stream.readInt();
    this.frameCount = stream.readInt();
    this.frameDataLength = stream.readInt();

    // Rejects regions that run past the image edge. For example, regionX 10 with regionWidth 60 on
    // an image 64 wide gives 70 > 64 and throws.
    if (this.regionX + this.regionWidth > this.image.getWidth()) {
      throw new IOException(this.imagePath + " image is wrong width params rx = " + this.regionX + " rw = " + this.regionWidth + " img.getWidth() = " + this.image.getWidth());
    }
    if (this.regionY + this.regionHeight > this.image.getHeight()) {
      throw new IOException(this.imagePath + " image is wrong height params ry = " + this.regionY + " rh = " + this.regionHeight + " img.getHeight() = " + this.image.getHeight());
    }

    // Integer division: a 100-pixel region with 3 frames gives frameWidth 33 and leaves a 1-pixel
    // remainder. A frameCount of zero throws ArithmeticException here.
    this.frameWidth = (this.regionWidth / this.frameCount);
    this.frameData = new int[stream.readInt()];
    for (int i = 0; i < this.frameData.length; i++) {
      this.frameData[i] = stream.readInt();
    }
    this.halfWidth = ((short)(this.frameWidth / 2));
    this.halfHeight = ((short)(this.regionHeight / 2));
  }

  public final void draw(Graphics g, int x, int y, int frame)
  {
    // The draw methods copy the same frameWidth by regionHeight area from regionX, regionY and
    // pass frame as drawRegion's transform argument. They differ only in how x and y are anchored.
    g.drawRegion(this.image, this.regionX, this.regionY, this.frameWidth, this.regionHeight, frame, x, y, 0);
  }

  public final void drawCentered(Graphics g, int centerX, int centerY, int frame)
  {
    g.drawRegion(this.image, this.regionX, this.regionY, this.frameWidth, this.regionHeight, frame, centerX - this.halfWidth, centerY - this.halfHeight, 0);
  }

  public final void drawBottomAligned(Graphics g, int centerX, int bottomY, int frame)
  {
    g.drawRegion(this.image, this.regionX, this.regionY, this.frameWidth, this.regionHeight, frame, centerX - this.halfWidth, bottomY - this.regionHeight, 0);
  }

  public final int getFrameValue(int index)
  {
    // An index past the end returns 0, but a negative index still throws.
    return this.frameData.length - 1 >= index ? this.frameData[index] : 0;
  }

  /**
   * Coordinates outside one frame, or any error during the check, count as transparent.
   */
  public final boolean isTransparentAt(int x, int y, int frame, boolean mirrored)
  {
    if ((x < 0) || (y < 0) || (x >= this.frameWidth) || (y >= this.regionHeight)) {
      return true;
    }
    try
    {
      Settings.getInstance();
      // The frame number shifts the source column by frameWidth*frame. mirrored flips x within the
      // frame, so x 0 in a 16-wide frame reads column 15.
      return Settings.isTransparentPixel(
        this.image, 
        this.regionX + (this.frameWidth * frame + (mirrored ? 
        this.frameWidth - 1 - x : 
        x)), this.regionY + y);
    }
    catch (Exception e) {
      e.printStackTrace();
    }return true;
  }
}
