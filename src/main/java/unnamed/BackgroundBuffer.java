package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ring buffer of bufCols × bufRows tiles: in render modes below 2, map tile (c, r) lives
 * in slot (c % bufCols, r % bufRows), so scrolling only redraws slots of tiles entering
 * the view.
 */
public class BackgroundBuffer extends Level {
   //Spalte und Zeile der aktuellen linken oberen Kachel sowie der zuletzt gezeichneten
   private static int bufTileCol, bufTileRow, lastTileCol, lastTileRow;

   /**
    * Rendermodus der Karte:
    * 0: die Kamera folgt dem Ziel
    * ab 2: der Puffer wird zentriert und ohne Scrollen gezeichnet
    */
   public static int renderMode;

   public static Image bufImage;
   public static Graphics bufGraphics;
   private static short[] bufTiles;
   public static boolean dirty;

   
   //Erzeugt den Hintergrundpuffer
   public static void createBuffer(){
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CBackgroundbuffer.create";
      int cols=bufCols, rows=bufRows;

      bufTiles=null;
      // Forces a full redraw via setupBackbuf.
      dirty=true; 

      try{
         // Same size as bufW × bufH, i.e. bufCols by bufRows tiles.
         bufImage=Image.createImage(viewW + tileW, viewH + tileH);
      }catch(NullPointerException e){
         bufImage=Image.createImage(viewW + tileW, viewH + tileH);
      }

      bufGraphics= bufImage.getGraphics();

      //Indizes-Feld anlegen und mit -1 initialisieren
      bufTiles=new short[cols*rows];
      // -1 never equals an 8-bit tile value, so every slot is drawn on the first pass.
      for(int i=0;i<(cols*rows);i++) bufTiles[i]=-1; 

      GameCanvas.currentLocation=oldLocation;
   }


   //zeichnet den Hintergrundpuffer vollständig
   public static void setupBackbuf(){
      // Draws every visible tile and records the top-left tile in lastTileCol/lastTileRow, which
      // updateBackbuf needs as its starting point. Columns and rows past the map end are skipped.
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CBackgroundbuffer.setupBackbuf";
      int cols=bufCols,rows=bufRows;
      int endCol, endRow;
      int bufCol, bufRow;

      dirty=false;

      //Spalte und Zeile der aktuellen linken oberen Kachel
      bufTileCol=bgOffsetX/tileW;
      bufTileRow=bgOffsetY/tileH;
      endCol=bufTileCol+cols;
      if(endCol > mapCols) endCol = mapCols;
      endRow=bufTileRow+rows;
      if(endRow > mapRows) endRow = mapRows;
      if(renderMode<2){
         bufCol=bufTileCol % cols;
         bufRow=bufTileRow % rows;
      }else{
         // In render modes 2 and above the map is drawn from slot 0 without wrapping, matching the
         // centred drawing in drawBackbuffer.
         bufCol=0; bufRow=0;
      }

      for(int x=bufTileCol;x<endCol;x++){
         int by=bufRow;
         for(int y=bufTileRow;y<endRow;y++){
            drawTileToBackbuf(x,y,bufCol,by);
            if(++by == rows) by=0;
         }
         if(++bufCol == cols) bufCol=0;
      }
      lastTileCol=bufTileCol;
      lastTileRow=bufTileRow;

      GameCanvas.currentLocation=oldLocation;
   }

   /**
    * Draws only what changed since lastTileCol/lastTileRow. The loops start at the current
    * top-left tile and may revisit slots that already hold the right tile; drawTileToBackbuf skips
    * those, so overlapping ranges cost only a lookup.
    */
   public static void updateBackbuf(){
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CBackgroundbuffer.updateBackbuf";
      int surplusCol=-1, surplusRow=-1;
      int movedBy=0;
      int endCol=0;

      //Spalte und Zeile der aktuellen linken oberen Kachel
      bufTileCol=bgOffsetX/tileW;
      bufTileRow=bgOffsetY/tileH;
      //Position im Puffer bestimmen
      int bufCol=bufTileCol % bufCols;
      int bufRow=bufTileRow % bufRows;

      //neu sichtbare Spalten zeichnen
      if (lastTileCol != bufTileCol){
         //In welche Richtung und um wie viele Spalten wurde verschoben?
         if (lastTileCol < bufTileCol){
            // Scrolled right: the first new column is one buffer width past the old left column;
            // movedBy is the number of columns moved.
            surplusCol=lastTileCol+bufCols;
            movedBy=bufTileCol-lastTileCol;
         }
         else{
            movedBy=lastTileCol-bufTileCol;
            surplusCol=bufTileCol;
         }
         endCol=surplusCol + movedBy;
         int endRow = bufTileRow + bufRows;
         if (endCol > lastCol) endCol = mapCols;
         if (endRow > lastRow) endRow = mapRows;
  	  
         for (int x=bufTileCol; x<endCol; x++){
            int by=bufRow;
            for(int y=bufTileRow;y<endRow;y++){
               drawTileToBackbuf(x,y,bufCol,by);
               by++;
               if (by == bufRows) by=0;
            }
            bufCol++;
            if (bufCol == bufCols) bufCol = 0;
         }
      }
  	  
      //neu sichtbare Zeilen zeichnen
      if (lastTileRow != bufTileRow){
         if (lastTileRow < bufTileRow){
            surplusRow=lastTileRow + bufRows;
            movedBy=bufTileRow - lastTileRow;
         }
         else{
            movedBy=lastTileRow - bufTileRow;
            surplusRow=bufTileRow;
         }

         int startCol = bufTileCol;
         if (lastTileCol > bufTileCol) startCol = endCol;
         endCol=bufTileCol + bufCols;
         if (lastTileCol < bufTileCol) endCol = surplusCol-1;
         int endRow = surplusRow + movedBy;

         if (endCol > lastCol) endCol = mapCols;
         if (endRow > lastRow) endRow = mapRows;
         for (int x=startCol; x<endCol; x++){
            int by=bufRow;
            for (int y=bufTileRow; y<endRow; y++){
               drawTileToBackbuf(x,y,bufCol,by);
               by++;
               if (by == bufRows) by = 0;
            }
            bufCol++;
            if (bufCol == bufCols) bufCol = 0;
         }
      }
      // Must match what the buffer now holds, or the next call redraws the wrong slots.
      lastTileCol=bufTileCol;
      lastTileRow=bufTileRow;

      GameCanvas.currentLocation=oldLocation;
   }

   /** 
    * Zeichnet die Kachel an (col, row) der Map an die Stelle (backCol, backRow) im Puffer,
    * sofern dort nicht bereits dieselbe Kachel liegt.
    */
   private static void drawTileToBackbuf(int col, int row, int backCol, int backRow){
      int sourceX, sourceY;
      int tiledata=0, tattr=0, index=0;
      Image sheet;
      int w=tileW, h=tileH;
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CBackgroundbuffer.drawTileToBackbuf";

      //Kachelwert aus der Map holen 
      if(byteTiles){
    	  // Top two bits are the attribute, the low six the tile index: 0xC5 gives attribute 3,
    	  // index 5. In 16-bit maps the split is 2 and 14 bits.
    	  tiledata=tiles8[(col + (row*mapCols))]&0xFF;
    	  tattr=(tiledata&255) >>> 6;
    	  index=tiledata&63; 
      }
      else{
    	  tiledata=tiles16[(col + (row*mapCols))]&0xFFFF;
    	  tattr=(tiledata&0xFFFF) >>> 14;
    	  index=tiledata&0x3FFF;
      }
      
      //Abbruch, wenn Tiledaten gleich sind 
      if(bufTiles[backCol + (backRow*bufCols)] == tiledata){
    	  GameCanvas.currentLocation=oldLocation;
    	  return;
      }

      //Kachelwert im Puffer merken
      bufTiles[backCol + (backRow*bufCols)] = (short)tiledata;

      //Position des zu zeichnenden Tiles
      int destX=backCol*w;
      int destY=backRow*h;

      //Tiles aus dem richtigen Sprite-Sheet holen
      
      sheet=tileSheet1;
      // Without a first sheet, low indices are taken from tileSheet2.
      if(tileSheet1==null) sheet=tileSheet2;
      if (index>=sheet1Count){
    	  // Indices from sheet1Count on are renumbered into the second sheet: with sheet1Count 40,
    	  // index 45 is its tile 5.
    	  index-=sheet1Count;
    	  sheet=tileSheet2;
    	  sourceX=(index % sheet2Cols)*w; 
    	  sourceY=(index / sheet2Cols)*h;
      }
      else{
    	  sourceX=(index % sheet1Cols)*w; 
    	  sourceY=(index / sheet1Cols)*h;
      }

      //Sheet so verschieben, dass die Kachel an der Zielposition liegt
      sourceX=destX-sourceX;
      sourceY=destY-sourceY;

      //das betroffene Tile in den Puffer zeichnen
      bufGraphics.setClip(destX,destY,w,h);
      bufGraphics.drawImage(sheet,sourceX,sourceY, Graphics.TOP|Graphics.LEFT);

      GameCanvas.currentLocation=oldLocation;
   }

   
   public static void drawBackbuffer(Graphics g){
      // Abstand vom Bild-Nullpunkt zum Bildschirm-Nullpunkt
      int offx,offy;
      String oldLocation=GameCanvas.currentLocation;
      GameCanvas.currentLocation="CBackgroundbuffer.drawBackbuffer";

      if(renderMode < 2){
         // Java % keeps the sign, so offx lies in (-bufW, 0]; with bufW 208 and bgOffsetX 250 it
         // is -42.
         offx=-bgOffsetX % bufW; 
         offy=-bgOffsetY % bufH;
      }else{
         // Centred: half the difference between screen and view, zero or negative.
         offx=(screenW-viewW) >> 1; 
         offy=(screenH-viewH) >> 1;
      }
      g.setClip(0,0,screenW,screenH);
      // Puffer viermal versetzt zeichnen, damit der Umbruch des
      // Ringpuffers abgedeckt wird
      g.drawImage(bufImage, offx, offy,  Graphics.TOP | Graphics.LEFT);
      // The copies at +bufW and +bufH show the slots that wrapped around to the buffer's start.
      g.drawImage(bufImage, offx+bufW, offy,  Graphics.TOP | Graphics.LEFT);
      g.drawImage(bufImage, offx, offy+bufH,  Graphics.TOP | Graphics.LEFT);
      g.drawImage(bufImage, offx+bufW, offy+bufH,  Graphics.TOP | Graphics.LEFT);

      GameCanvas.currentLocation=oldLocation;
   }  
  

   
}
