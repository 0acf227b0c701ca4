/*
 * Full-screen canvas that runs the game: the constructor starts a thread that calls
 * game.updateFrame, repaints synchronously and sleeps 35 ms per frame until gameThread no longer
 * names it, while paint hands each frame to game.paint. Key presses go to IceHockey.keyEvent and
 * are also folded into the static keyState bitmask that getKeyState returns. At startup loadSplash
 * must run first to size IceHockey.images and load the splash picture; loadNextImage then fills
 * one slot per call, drawLoading shows progress, and freeSplash drops the splash image.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends FullCanvas implements Runnable 
{
	public 	Player  player  = null;
	
	/**
	 * Volatile so run sees the change made by stopThread; only the thread equal to this field
	 * keeps looping.
	 */
	private volatile Thread gameThread = null;
	private IceHockey game;
	/**
	 * Number keys use 0x2000 for 1, 0x4000 for 2, 0x8000 for 3, 0x80000 for 7 and 0x200000 for 9.
	 */
	public static  int  	keyState = 0;
	private int 			splashStep = 0, loadIndex = 0, imageCount;
	public static  Image 	splashImage =null;

	/**
	 * Indexes match IceHockey.images, so inserting or removing a name shifts every slot after it
	 * and the skip list in loadNextImage.
	 */
	public static final String[] imageNames ={"puck", "goalt", "goalb", "shadow", "highlights", "arrows", "goal", "FightingFrames","sk3/1Bskate_ALL","sk3/1Bstandcel_ALL","sk3/1Bhit_ALL","sk3/1Bfaceoff_ALL","sk3/1Bfall_ALL", 
	                 "","","","","","","","","","","","","","","","","","","","","","","","","","","","",
					 "rink/bottom", "rink/circle", "rink/circleedge", "rink/goalareabottom", "rink/goalareatop", 
					 "rink/left", "rink/lineblue", "rink/linered", "rink/right", "rink/top",
					 "back", "cornericon", "forward", "left", "right", "star", "vs", "TeamLogosA", "TeamLogosB", 
					 "tm","rink/CenterIce","teamarrowup","teamarrowdown","rink/NHLcentrelogo","pause"};
	public GameScreen(IceHockey owner) 
	{
		game = owner;
		startThread();
	}

    //Stop and close player if it is still running
    public final void stopPlayer(){try{if(player!= null){player.stop();player.close();player=null;}}catch(Exception e){}}

    /**
     * Always clears the flag when shown, while hideNotify sets it back only when
     * IceHockey.hockeyScreen is null.
     */
    public final void showNotify()
	{	
		if(IceHockey.isGameRunning) IceHockey.isGameRunning = false;
	}
	
	public final void hideNotify()
	{	
		// Only a match pauses; the menus keep their screen, which release would leave unpaintable.
		if(IceHockey.hockeyScreen == null) IceHockey.isGameRunning = true; //on pause
	}

	public final static void clipToScreen(Graphics g)
	{
		g.setClip(0,0,IceHockey.screenWidth,IceHockey.screenHeight);
	}
	
	public final void paint(Graphics g)
	{	 
		if(Runtime.getRuntime().freeMemory() / 1024 < 50) System.gc();//if less than 50 KB free memory then call GC
			
		game.paint(g);//send graphics object to main game
	}

	public final static int getKeyState()
	{
		return keyState;
	}
	
	public final void keyPressed(int key)
	{
		// IceHockey gets the raw code and its game action before the key is translated below.
		IceHockey.keyEvent(key, getGameAction(key));//check key & check if direction key

		switch(key)//keep number keys 1, 3, 7 and 9 as their key codes
		{
			case KEY_NUM9:
				break;
			case KEY_NUM1:
				break;
			case KEY_NUM3:
				break;
			case KEY_NUM7:
				break;
			default:
				key = getGameAction(key);//standard get keys
		}

		// bits: 1 left, 2 right, 4 up, 8 down
		switch (key) 
		{            
			case LEFT:
				// Each direction clears its opposite, so pressing left then right leaves only bit
				// 2 set.
				keyState &= ~2;
				keyState |= 1;
				return;
			case RIGHT:
				keyState &= ~1;
				keyState |= 2;
				return;
			case UP:
				keyState &= ~8;
				keyState |= 4;
				return;
			case DOWN:
				keyState &= ~4;
				keyState |= 8;
				return;
			case KEY_NUM1:
				keyState |= 0x2000;
				return;	
			case KEY_NUM2:
				keyState |= 0x4000;
				return;	
			case KEY_NUM3:
				keyState |= 0x8000;
				return;	
			case KEY_NUM7:
				keyState |= 0x80000;
				return;	
			case KEY_NUM9:
				keyState |= 0x200000;
				return;	
		}
	}

	public final void keyReleased(int key)
	{
		switch (key)//keep number keys 1, 3, 7 and 9 as their key codes
		{
			case KEY_NUM9:
				break;
			case KEY_NUM1:
				break;
			case KEY_NUM3:
				break;
			case KEY_NUM7:
				break;
			default:
				key = getGameAction(key);//standard get keys
		}

		switch (key) 
		{            
			case LEFT:
				// Releasing either key of an axis clears both bits, so after left then right,
				// releasing left also clears the still-held right.
				keyState &= ~1;
				keyState &= ~2;
				return;
			case RIGHT:
				keyState &= ~2;
				keyState &= ~1;
				return;
			case UP:
				keyState &= ~4;
				keyState &= ~8;
				return;
			case DOWN:
				keyState &= ~8;
				keyState &= ~4;
				return;
			case KEY_NUM1:
				keyState &= ~0x2000;
				return;	
			case KEY_NUM2:
				keyState &= ~0x4000;
				return;	
			case KEY_NUM3:
				keyState &= ~0x8000;
				return;	
			case KEY_NUM7:
				keyState &= ~0x80000;
				return;	
			case KEY_NUM9:
				keyState &= ~0x200000;
				return;	
		}
	}
	
	public final void stopGame()
	{
		stopThread();
	}

	public final synchronized void startThread() 
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final synchronized void stopThread()
	{
		// run sees this at its next loop test and ends after the current frame; the thread is not
		// interrupted.
		gameThread = null;
	}
	
	public final void repaintNow()
	{
		repaint();
		// Blocks until the pending paint has finished.
		serviceRepaints();
	}
	
	//Main game loop
	public final void run() 
	{
		Thread thisThread = Thread.currentThread();
		
		try
		{
			// Ends after stopThread, or after a later startThread replaces this thread.
			while (thisThread == gameThread) 
			{
				game.updateFrame(); // update the game frame
				repaint();//paints and calls the graphics class	
				serviceRepaints();
				// Any exception, including an interrupted sleep, ends the loop silently.
				Thread.sleep(35);
			}
		}
		catch(Exception e){}
	}

	//************************************************************************************************//
	//Loading Splash screen functions
	public final void loadSplash()
    {
		System.gc();
		imageCount = imageNames.length;
		// The splashStep increment below lets drawLoading run only after imageCount is set,
		// keeping its division from being by zero.
		IceHockey.images = new Image[imageCount];        
		try
		{
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception e) 
		{
			System.out.println("Error loading splash.png");
			e.printStackTrace();
		}
		splashStep++;
    }

    public final void drawLoading(Graphics g)  //draw splash page with loading % bar
    {
    	if(splashStep > 0)
    	{
	    	if(splashImage != null) g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    	
	    	//draw version
	    	g.setColor(0);
	    	// Black text, then white text one pixel lower and to the right, gives the version a
	    	// dark shadow.
	    	g.drawString(IceHockey.appVersion, 0, 0, Graphics.TOP | Graphics.LEFT);
	    	g.setColor(0xffffff);
	    	g.drawString(IceHockey.appVersion, 1, 1, Graphics.TOP | Graphics.LEFT);

			 //draw progress bar
	    	int width = IceHockey.screenWidth * (loadIndex * 100) / imageCount / 100;
	    	// Green is width plus 25, wrapping past 255; width 88 gives 113.
	    	g.setColor(0xdc, (width+25) & 0xff, 0x00);	    	
	    	g.fillRect(0, IceHockey.screenHeight - 5, width, 5);
			// Leaves the large font and red set on g when this returns.
			g.setFont(HockeyScreen.largeFont);
			
			g.setColor(0xff0000); //RED
    	}
    }

    public final int loadNextImage()
    {
        if(loadIndex == 0) System.gc();
        // Returns 1 once every slot has been tried and 0 after each single attempt; before
        // loadSplash imageCount is 0, so it returns 1 at once.
        if (loadIndex >= imageCount)   return 1;
        try 
        {
        	// Indices 13 to 40 and the five listed slots are never loaded and stay null.
        	if((loadIndex >= 13 && loadIndex <= 40)||loadIndex == 44 || loadIndex == 46 || loadIndex == 55 || loadIndex == 62|| loadIndex == 63) ;
            else IceHockey.images[loadIndex] = Image.createImage("/"+imageNames[loadIndex]+".png");         
        } 
        catch (Exception e)         
        {
        	System.out.println("Error loading pngs in LOAD_Tick: " + imageNames[loadIndex] + loadIndex);
            e.printStackTrace();
        }
        // Advances even after a failure, so a missing file leaves a null slot instead of being
        // retried forever.
        loadIndex++;
        return 0;
    }

    public final void freeSplash()
    {
    	splashImage = null;
    	System.gc();
    }
	
}
