/*
 * Wraps a platform Image as a drawable rectangular region: loaded from bytes or resource ids,
 * created blank, or cut out of another sprite so that many frames share one image. Each draw call
 * copies just the region given by offsetX, offsetY, width and height, and split carves a sheet
 * into equal frames left to right, top to bottom. drawRgb is a static helper for blending raw
 * pixel arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage
{

   private Image image;
   /**
    * Holds one transform, 0 (no transform), so drawFrameIndexed only accepts index 0.
    */
   private int[] frameTransforms = new int[]{0};
   private int offsetX;
   private int offsetY;
   public short width;
   public short height;

   public SpriteImage(byte[] data)
   {
      this.loadImage(data);
   }
   
   public SpriteImage(int resourceId)
   {
      this.loadImage(ResourceLoader.getResource(resourceId));
   }
   
   public SpriteImage(String path)
   {
      this.loadImage(ResourceLoader.getResourceByName(path));
   }
   
   /**
    * A blank mutable image whose Graphics other code can draw into.
    */
   public SpriteImage(int width, int height)
   {
      this.image = Image.createImage(width, height);
      this.width = (short) width;
      this.height = (short) height;
   }
   
   public final Graphics getGraphics()
   {
      return this.image.getGraphics();
   }
   
   /**
    * On failure, such as null data, image stays null and width and height stay 0.
    */
   private void loadImage(byte[] data) {
      try {
         this.image = Image.createImage(data, 0, data.length);
         this.width = (short) this.image.getWidth();
         this.height = (short) this.image.getHeight();
      } catch (Exception ignored) {
      }
   }
   
   /**
    * Shares the parent's Image; x and y are offsets into that image, not into the parent's region.
    */
   public SpriteImage(SpriteImage sprite, int x, int y, int w, int h)
   {
      this.width = (short) w;
      this.height = (short) h;
      this.image = sprite.image;
      this.offsetX = x;
      this.offsetY = y;
   }
   
   public SpriteImage(SpriteImage sprite, int x, int y, int w, int h, int num)
   {
      this.width = (short) w;
      this.height = (short) h;
      this.image = sprite.image;
      this.offsetX = x;
      this.offsetY = y;
   }
   
   public final SpriteImage[] split(int columns)
   {
      // A 96-wide sheet split(4) gives four 24x full-height frames.
      return this.splitGrid(this.width / columns, this.height);
   }
   
   private SpriteImage[] splitGrid(int cellWidth, int cellHeight)
   {
      // Integer division drops leftovers: a 50-wide sheet with 16-wide cells gives 3 columns.
      // Cells add this sprite's own offsets, so splitting a sub-sprite stays inside it.
      int cols = this.width / cellWidth;
      int rows = this.height / cellHeight;
      SpriteImage[] result = new SpriteImage[cols * rows];
      int index = 0;
      
      for (int row = 0; row < rows; ++row) {
         for (int col = 0; col < cols; ++col) {
            result[index++] = new SpriteImage(this, this.offsetX + col * cellWidth, this.offsetY + row * cellHeight, cellWidth, cellHeight);
         }
      }
      
      return result;
   }
   
   public final void draw(Graphics g, int x, int y)
   {
      this.drawFrame(g, x, y, Graphics.LEFT | Graphics.TOP);
   }
   
   public final void drawFrame(Graphics g, int x, int y, int anchor)
   {
      g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, this.frameTransforms[0], x, y, anchor);
   }
   
   public final void drawFrameIndexed(Graphics g, int x, int y, int index)
   {
      int frame = this.frameTransforms[index];
      g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, frame, x, y, Graphics.LEFT | Graphics.TOP);
   }
   
   public final void drawTransformed(Graphics g, int x, int y, int transform)
   {
      g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, transform, x, y, Graphics.LEFT | Graphics.TOP);
   }
   
   public final void drawSubImageAt(Graphics g, int x, int y)
   {
      // Draws the whole backing image shifted so the region's corner lands on x, y; pixels outside
      // the region are drawn too.
      g.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.LEFT | Graphics.TOP);
   }
   
   public static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha)
   {
      // The host's drawRGB writes the pixels over the screen without blending their alpha, so
      // they go through an image, which it does blend.
      int[] pixels = new int[w * h];
      for (int row = 0; row < h; row++) {
         // Rows are packed to width w, since scanlength may be wider than the copied area.
         System.arraycopy(rgb, offset + row * scanlength, pixels, row * w, w);
      }
      g.drawImage(Image.createRGBImage(pixels, w, h, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
   }
}
