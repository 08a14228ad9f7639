package unnamed;

import MyGame.CGame;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state for the map, camera and tilesets; BackgroundBuffer reads and writes the same
 * fields. Every method saves GameCanvas.currentLocation, sets its own label and restores the old
 * value before returning, so the label names the innermost running method.
 */
public abstract class Level {
   /** 'Referenz' auf die Spiel-Klasse, damit später Ressourcen geöffnet werden können */ 
   public static Class resourceClass;
   /**
    * In diesen Arrays werden die Tiles der Map gespeichert. Bei 16-Bit-Leveldaten
    * werden 2 Byte pro Tile verwendet.
    * 
    * Das erste Byte entspricht dem L-Byte, das zweite dem H.
    * Wenn 'tiles8' null ist so muss 'tiles16' eine gültige Referenz enthalten und umgekehrt.
 	*/
   public static byte[] tiles8;
   public static short[] tiles16;
   /**
    * True when the level file stored one byte per tile; selects which of tiles8 and tiles16 is in
    * use.
    */
   public static boolean byteTiles;
   /** In diesem Datenblock werden zusätzliche Informationen zu einzelnen Kacheln mitgespeichert. */
   public static byte[] tileAttrs;
   /** Bildschirmbreite */
   public static int screenW;
   /** Bildschirmhöhe */
   public static int screenH;
   /** Spaltenzahl der Karte */
   public static int mapCols;
   /** Zeilenzahl der Karte */
   public static int mapRows;
   /** Anzahl an Kacheln auf der Map */
   public static int mapSize;
   /** Pixelbreite der Karte */
   public static int mapPixW;
   /** Pixelhöhe der Karte */
   public static int mapPixH;
   /** Kachelbreite */
   public static int tileW;
   /** Kachelhöhe */
   public static int tileH;
   /** Breite des sichtbaren Ausschnitts der Map */
   public static int viewW;
   /** Höhe des sichtbaren Ausschnitts der Map */
   public static int viewH;
   /** Linke, rechte, obere und untere Begrenzung des maximalen Scroll-Bereichs der Karte.
    * Die Werte liegen um 7 Bit verschoben (Festkomma).
    */
   public static int minScrollX, maxScrollX, minScrollY, maxScrollY;
   /** Spaltenanzahl des sichtbaren Ausschnitts der Map */
   public static int viewCols;
   /** Zeilenanzahl des sichtbaren Ausschnitts der Map */
   public static int viewRows;
   /** Spalten des Puffers */
   public static int bufCols;
   /** Zeilen des Puffers */
   public static int bufRows;
   /** Index der letzten Map-Spalte */
   public static int lastCol;
   /** Index der letzten Map-Zeile */
   public static int lastRow;
   /** Breite und Höhe des Puffers in Pixeln */
   public static int bufW, bufH;
   /** Spaltenanzahl der beiden Tilesets und Kachelanzahl des ersten Tilesets */
   public static int sheet2Cols, sheet1Cols, sheet1Count;
   /** Versatz des Hintergrunds, Kameraposition, Zielposition und Abstand zum Ziel */
   public static int bgOffsetX, bgOffsetY, camX, camY, targetX, targetY, deltaX, deltaY;
   /**
    * Divisor for camera easing: each update moves the camera by 1/smoothing of the remaining
    * distance. Must not be zero.
    */
   public static int smoothing=8;
   public static int tileTimer;
   public static int dirtyFlag;
   /** Bezugspunkt der Kamera für den Versatz des Hintergrunds */
   public static int originX, originY;
   /** Sprite-Sheet-Bilder und Puffer für PNG-Data zum laden und erzeugen der Bilder */
   public static Image tileSheet1, tileSheet2;
   public static byte[] pngBuffer;
   /** Feld zum Zwischenspeichern der Palette-Chunk-Daten im PNG */
   public static byte[] paletteChunk;
   private static int bytesRead=0;
   private static boolean loaded=false;
   /** Wenn 'true', wird die Karte gescrollt und der Puffer aktualisiert */
   public static boolean running=false;
   /** Wenn 'true', wird das Overlay gezeichnet. */
   public static boolean overlayVisible=false;
   public static boolean paused = false;
   
   /**
    * Diese Funktion muss (einmalig) aufgerufen werden,
    * bevor es möglich ist, irgendwelche Grafikdateien zu laden.
    * @param resourceClass Die Klasse, über die Ressourcen geöffnet werden.
    */
   public static void setResourceClass(Class resourceClass){
	   Level.resourceClass=resourceClass;
   }
   
	/**
	 * Lädt ein Tileset aus einer PNG-Datei in einen Puffer.
	 */
	public static boolean loadTileset(String imgFname){
	      String oldLocation=GameCanvas.currentLocation;
	      GameCanvas.currentLocation="CLevel.readImageAsByteArray";
	
	      // The whole PNG must fit in this buffer; a PNG that fills it exactly is reported as
	      // possibly truncated.
	      int maxsize=9000;
	      pngBuffer = new byte[maxsize];
	      int pos=0;
	      InputStream in;
	      if((in=resourceClass.getResourceAsStream("/"+imgFname+".png")) == null){
	          System.err.println("Failed reading InputStream: "+imgFname+".png");
	          CGame.shutdown(); 
	      }
	
	      try{
	    	     // bytesRead is later the length handed to createTileImage, so it must stay
	    	     // untouched until then.
	    	     bytesRead=0;
	    	     while(bytesRead<maxsize && (pos=in.read(pngBuffer,bytesRead,maxsize-bytesRead))>0) bytesRead+=pos;
	    	     if(bytesRead==maxsize)
	    	        System.err.println("PNG-Datei zu gross!");
	    	     in.close();
	      }catch(Exception e){
	    	     System.err.println("Failed creating tileset "+imgFname+"!");
	             e.printStackTrace();
	      }
	     
	      GameCanvas.currentLocation=oldLocation;
	      return true;
   }
   /**
    * Liest den Block "PLTE" aus dem PNG in einen Puffer.
    */
   public static void readPaletteChunk() {
	      String oldLocation=GameCanvas.currentLocation;
	      GameCanvas.currentLocation="CLevel.readPngPlteChunk";
	      int currentPosition=0, currentSavesPos=0;
	
	      paletteChunk = new byte[772];
	      currentPosition=findPaletteChunk();
	      for(int i=0;i<772;i++){
	         paletteChunk[currentSavesPos]=pngBuffer[currentPosition];
	         currentPosition++;
	         currentSavesPos++;
	      }
	      GameCanvas.currentLocation=oldLocation;
   }
   
   
   /**
    * Kopiert einen gespeicherten PNG-Block "PLTE" zurück in den Puffer
    */
   public static void copyPaletteChunk() {
      // Overwrites the same 772 bytes of the PNG now in pngBuffer with the saved ones, so this
      // image is built with the earlier palette. The saved copy is dropped afterwards;
      // readPaletteChunk must run again before another copy.
      int currentPosition=0, currentSavesPos=0;
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CLevel.copyPngPlteChunk";
 
      currentPosition=findPaletteChunk();
      for(int i=0;i<772;i++){
         pngBuffer[currentPosition]=paletteChunk[currentSavesPos];
         currentPosition++;
         currentSavesPos++;
      }
      paletteChunk=null;
      GameCanvas.currentLocation=oldLocation;
   }

   /**
    * Returns the index just past the 'PLTE' byte sequence, where the chunk data begins.
    */
   private static int findPaletteChunk() {
      int currentByte=0, currentPosition=0; 
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CLevel.findPngPlteChunk";

      //'PLTE'-Signatur zum Auffinden der Palette in der PNG-Datei
      byte[] searchSig=new byte[]{80, 76, 84, 69}; 
      boolean found=false;
      do{
         if (searchSig[currentByte]==pngBuffer[currentPosition]) {currentByte++; if(currentByte==4) { found=true; currentByte=0;}}
         else currentByte=0;
         currentPosition++;
      }while(!found);
      GameCanvas.currentLocation=oldLocation;
      return currentPosition;
   }
    
    public static void createTileImage(int imgNo){
	      String oldLocation = GameCanvas.currentLocation;
	      GameCanvas.currentLocation="CLevel.CreateImageFromByteArray";


	      // imgNo 0 fills tileSheet1, any other value fills tileSheet2. Only the first bytesRead
	      // bytes are decoded.
	      if(imgNo==0) tileSheet1 = Image.createImage (pngBuffer, 0, bytesRead);
	      else tileSheet2 = Image.createImage(pngBuffer, 0, bytesRead);

	      // The buffer is released after decoding, so loadTileset must run again before the next
	      // image.
	      bytesRead=0;
	      pngBuffer=null;

	      GameCanvas.currentLocation=oldLocation;
   }

   /**
    * File layout: columns, rows, tile width, tile height (one byte each, so at most 255), a format
    * byte (1 = one byte per tile, else two), the tiles row by row, then a flag byte and, if it is
    * 1, one attribute byte per tile.
    */
   public static boolean loadLevelData(String fileName) {
	      String oldLocation=GameCanvas.currentLocation;
	      GameCanvas.currentLocation="CLevel.readLevelData";
	
	      InputStream in;
	      if((in=resourceClass.getResourceAsStream("/"+fileName+".bin")) == null){
	          System.err.println("Failed reading InputStream: "+fileName+".bin");
	          CGame.shutdown(); 
	      }
	      
	      int lvlByte1=0;
	      int tDat1, tDat2;
	
	      try{
	         //erste 2 Bytes - Breite und Höhe der Karte in Tiles
	         mapCols = in.read(); 
	         mapRows = in.read();
	         //nächste 2 Bytes - Breite und Höhe einer Kachel
	         tileW = in.read();
	         tileH = in.read();
	         
	         // Tiles are indexed as col + row*mapCols.
	         mapSize=mapCols*mapRows;

	         //Datenart 8-Bit=1, 16-Bit=0 den jeweiligen Arrays zuordnen, nachfolgende Tile-informationen verarbeiten
	         tDat1=in.read();
	         if((byte)tDat1==1){
	            //ein Byte pro Kachel
	            tiles8=new byte[mapSize];
	            tiles16=null;
	            byteTiles=true;
	            for(int i=0;i<mapSize;i++){
	               lvlByte1=in.read();
	               tiles8[i]=(byte)lvlByte1;
	            }
	         }
	         else{
	            //zwei Bytes pro Kachel, L-Byte zuerst
	            tiles16=new short[mapSize];
	            tiles8=null;
	            byteTiles=false;
	            for(int i=0;i<mapSize;i++){
	               tDat1=in.read(); tDat2=in.read();
	               // Low byte first: bytes 0x34, 0x12 give 0x1234. The sign-extended low byte is
	               // masked to 8 bits before the high byte is ORed in.
	               tiles16[i]=(byte)tDat1;
	               tiles16[i]&=0x00FF;
	               tiles16[i]|=(((byte)tDat2<<8)&0xFF00);
	            }
	         }
	         //Attribut-Array mit Daten belegen
	         tileAttrs=new byte[mapSize];
	         tDat1=in.read();
	         // Without the flag the attribute array stays all zero.
	         if((byte)tDat1==1){
	          for(int i=0;i<mapSize;i++){
	        	  lvlByte1=in.read();
	              tileAttrs[i]=(byte)lvlByte1;
	          }
	         }

	         
	         in.close(); in=null; 
	         
	      }catch(IOException e){
	    	  System.err.println("Failed reading level data: "+fileName+".bin");  
	          CGame.shutdown();
	      }
	
	      GameCanvas.currentLocation=oldLocation;
	     
	      return true;
   }
   
   
   
   /**
    * Derives all view and buffer sizes from the map and screen; call after loadLevelData and after
    * screenW/screenH are set, and before createBuffer. Also sets the tile sheets' column counts
    * (so the sheets come first) and puts origin, camera and target at the top-left scroll bound.
    */
   public static void updateLevelMetrics(){
	      //Daten der Map bestimmen 
	      mapPixW = mapCols*tileW;
	      mapPixH = mapRows*tileH;
	      //sichtbaren Ausschnitt auf ganze Kacheln aufrunden
	      if((screenW%tileW)==0) viewW=screenW; 
	      else viewW=screenW+tileW;
	      // A whole tile is added when the screen is not a multiple of the tile size: screenW 180
	      // and tileW 16 give viewW 196 and viewCols 12, covering 192 pixels.
	      if((screenH%tileH)==0) viewH=screenH; 
	      else viewH=screenH+tileH;
	
	      //Grenzen des Scroll-Bereichs
	      minScrollX=screenW<<6;
	      // Bounds are camera centre positions in 7-bit fixed point; screenW<<6 is half the screen
	      // width shifted by 7. With screenW 176 and mapPixW 640: min 11264 (88 px), max
	      // 81920-11264 = 70656 (552 px).
	      maxScrollX=(mapPixW<<7)-minScrollX;
	      minScrollY=screenH<<6;
	      maxScrollY=(mapPixH<<7)-minScrollY;
	
	      //der Puffer ist eine Spalte und eine Zeile größer als der sichtbare Ausschnitt
	      viewCols=viewW/tileW;
	      viewRows=viewH/tileH;
	      // The extra column and row hold tiles that scroll in while the view sits between tile
	      // boundaries.
	      bufCols=viewCols+1;
	      bufRows=viewRows+1;
	      //Index der letzten Spalte und Zeile der Map
	      lastCol=mapCols-1;
	      lastRow=mapRows-1;
	      //Größe des Puffers
	      bufW=bufCols*tileW;
	      bufH=bufRows*tileH;
	      //Spaltenzahl der Tilesets; ohne erstes Tileset gehören alle Indizes zum zweiten
	      sheet1Count=0;
	      if(tileSheet1!=null){ sheet1Cols=tileSheet1.getWidth()/tileW; sheet1Count=sheet1Cols*(tileSheet1.getHeight()/tileH); }
	      if(tileSheet2!=null) sheet2Cols=tileSheet2.getWidth()/tileW;
	      //Bezugspunkt ist die linke obere Scroll-Grenze, dort beginnen Kamera und Ziel
	      originX=camX=targetX=minScrollX;
	      originY=camY=targetY=minScrollY;
   }

   /**
    * Keeps the target inside the scroll bounds so the camera never centres closer than half a
    * screen to a map edge.
    */
   public static void clampTarget(){
	      if (targetX<minScrollX) targetX = minScrollX;
	      else if (targetX>maxScrollX) targetX = maxScrollX;
	      if (targetY<minScrollY) targetY = minScrollY;
	      else if (targetY>maxScrollY) targetY = maxScrollY;
   }    

   public static void updateLevel(){
	      String oldLocation;
	      oldLocation=GameCanvas.currentLocation;
	      GameCanvas.currentLocation="CLevel.process";
	
	      //Karte nur scrollen, wenn 'running' gesetzt ist
	      if(running){  
	         if (BackgroundBuffer.renderMode==0) {
	            // Only render mode 0 chases the target; other modes leave camX/camY unchanged
	            // here.
	            deltaX = targetX - camX ;
	            deltaY = targetY - camY ;
	            // Integer division: once the remaining distance is below smoothing fixed-point
	            // units (under 1/16 pixel at 8) the camera stops short of the target.
	            camX += deltaX/smoothing ;
	            camY += deltaY/smoothing ;
	         }
	         // Converts fixed point to whole pixels relative to originX/originY; >> rounds
	         // negative values down.
	         bgOffsetX=(camX - originX) >> 7;
	         bgOffsetY=(camY - originY) >> 7; 
	         // Must follow the offset update, since the buffer is refreshed for the new
	         // bgOffsetX/bgOffsetY.
	         if(BackgroundBuffer.dirty) BackgroundBuffer.setupBackbuf();
	         BackgroundBuffer.updateBackbuf();
	      }
	      Overlay.updateOverlay();
	      GameCanvas.currentLocation=oldLocation;
   }

//#################---    Grafik-Teil    ---#################


   public static void drawLevel(Graphics g){
	      // The overlay is drawn after the background so it lies on top.
	      BackgroundBuffer.drawBackbuffer(g);
	      if (overlayVisible) Overlay.drawOverlay(g);
   }
}
