/*
 * Loads a sprite set from a ".bin" frame table plus a numbered series of PNG images, and draws one
 * frame at a time by clipping a region out of the matching image. The constructor calls
 * loadFrames, which first reads the frame count, the image count and one 8-byte record per frame
 * through loadFrameData, and then loads fname0.png, fname1.png and so on into frames. drawFrame
 * and the getters index that table at frameNo*8, so they depend on a successful load.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet{
	
   private int frameCount=0;
   private byte imageCount=0;
   private byte[] frameData;
   private Image[] frames;

   public SpriteSet(String fileName){
      this.loadFrames(fileName);
   }

   public static Image loadImage(String fname){
      try{ return Image.createImage(fname); }
      catch (IOException e){ 
    	  System.err.println("Failed loading image "+fname+"! ");
    	  return null;  
      }
   }
   
   /**
    * Little-endian: each byte is taken as unsigned (256 added if negative) and shifted by 8 bits
    * per position, so {0x2C, 0x01} gives 44 + 256 = 300.
    */
   private int bytesToInt(byte[] elem){
          int value = 0;

          for(int i=0; i < elem.length; i++)
             if (elem[i]<0) value += ((256+elem[i]) << (8*i));
             else value += (elem[i] << (8*i));

          return value;
   }

   
   private boolean loadFrameData(String fname){
	      String oldLocation = GameCanvas.currentLocation; 
	      InputStream in;
	      if((in=getClass().getResourceAsStream("/"+fname+".bin")) == null){
	          System.err.println("Leveldata in: '"+fname+".bin' could not be opened");
	          return false;  
	      }
	      GameCanvas.currentLocation="CGFX.ReadData";

	      try{
	         byte[] size=new byte[2];
	         size[0]=(byte)in.read();
	         size[1]=(byte)in.read();
	         frameCount=this.bytesToInt(size);
	         imageCount=(byte)in.read();

	         frameData=new byte[frameCount*8];
	         int got=0, n;
	         while(got<frameData.length && (n=in.read(frameData,got,frameData.length-got))>0) got+=n;
	         if(got != frameCount*8){
	            System.err.println("image data is invalid");
	            in.close();
	            GameCanvas.currentLocation=oldLocation;
	            return false;
	         }
	         in.close();
	      }catch (IOException e){  
	          GameCanvas.currentLocation=oldLocation;
	          return false;
	      }

	      GameCanvas.currentLocation=oldLocation;

	      return true;
   }

   public boolean loadFrames(String fname){
      if (this.loadFrameData(fname)){
         String fileName;
         frames=new Image[imageCount];
         for(int i=0; i<imageCount; i++){
            // With fname "hero" and i = 2, this builds "/hero2.png".
            fileName="/"+fname+Long.toString(i)+".png";
            frames[i]=loadImage(fileName);
         	if(frames[i]==null) return false; 
         }
         return true;
      }
      return false;
   }

   public int getOffsetX(int frameNo){
      return -frameData[(frameNo << 3) + 4];
   }

   public int getOffsetY(int frameNo){
      return -frameData[(frameNo << 3) + 5];
   }

   public int getWidth(int frameNo){
      return frameData[(frameNo << 3) + 2];
   }

   public int getHeight(int frameNo){
      return  frameData[(frameNo << 3) + 3];
   }

   public void drawFrame(Graphics g,int frame, int x, int y) {
      int px=0, py=0, pw=0, ph=0, psx=0, psy=0;
      int ptr;
      byte fx=0;

      if (frame >= frameCount) return;

      ptr=frame<<3;
      // Bilddatenstruktur, 8 Byte pro Frame:
      // 0,1: Position im Bild
      // 2,3: Breite, Höhe
      // 4,5: Versatz
      // 7:   Index des Bildes

      fx=frameData[ptr+6];
      // Subtracting the signed offset bytes gives the frame's top-left corner on screen; for
      // example, x = 50 with offset 8 gives psx = 42.
      psx=x-frameData[ptr+4]; 
      psy=y-frameData[ptr+5];
      pw=getWidth(frame); 
      ph=getHeight(frame);
      
      if(pw<=0 || ph<=0) return;
      
      //Clip am linken und oberen Rand beschneiden
      if(psx<0){ pw+=psx; px=0;}else px=psx;
      if(psy<0){ ph+=psy; py=0;}else py=psy;
      
      g.setClip(px,py,pw,ph);
      px=frameData[ptr];  py=frameData[ptr+1];
      // Source coordinates are stored as unsigned bytes in the range 0..255.
      if(px<0) px=256+px; if(py<0) py=256+py;
      // The whole image is shifted so that its (px, py) region lands on (psx, psy), and the clip
      // set above limits the output to that frame; anchor 0 counts as TOP|LEFT in MIDP.
      g.drawImage(frames[frameData[ptr+7]],psx-px,psy-py,0);
   }
}
