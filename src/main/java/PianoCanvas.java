/*
 * Runs a five-lane falling-note rhythm game on a MIDP Canvas. A thread started by enterScreen
 * loops through repaint and then updateGame every 33 ms until finished is set, while keyPressed
 * and commandAction move the static screenState between the intro, sound prompt, menu, difficulty,
 * song, speed, play, end, help, ranking and about screens. During play, number keys mark lanes in
 * keysDown, updateGame matches them against notes in tiles, moves and spawns notes and ends the
 * round, and paint draws the same state. Song and speed choices read eight unlock flags from a
 * record store, and a false flag stops the loop and calls the midlet's showPayment. Scores are
 * saved through a name form into a ten-record ranking store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// 游戏的绘图区域类，负责绘制各个界面和处理按键
public final class PianoCanvas extends Canvas implements Runnable , CommandListener{
	/**
	 * Shared stop flag for every loop thread started by enterScreen; setting it ends each running
	 * loop after its current pass, and enterScreen clears it before starting a new one.
	 */
	private boolean finished;
    /**
     * Owning midlet, used for its display, for exitGame and for showPayment when a locked item is
     * picked or key 0 is pressed in play.
     */
    private GameMIDlet midlet;
    
    private int screenWidth;
    private int screenHeight;
    /**
     * Current screen: 0 intro logo, 1 main menu, 2 play, 3 end image, 4 help image, 5 ranking, 6
     * sound prompt, 7 about, 9 difficulty, 10 song list, 11 speed. It is static, so its value
     * outlives a single canvas.
     */
    public static byte screenState;
    
    private Random random;
    /**
     * Chosen song, 1 to 6, set when a song is confirmed; it sizes tiles in resetGame, names the
     * music file and is drawn on the play screen.
     */
    private int stage; // 当前场景的关卡数
    /**
     * Notes hit since the last miss; a miss sets it back to 0.
     */
    private int hitCount;  // 连续打的按键数
    /**
     * Judgement shown under the lanes as image "miss" + missLevel / 5: a miss stores 1 (image
     * miss0), an off-window hit 5 (miss1), an in-window hit 10 (miss2).
     */
    private int missLevel;
    /**
     * One flag per lane, set by number keys and cleared by updateGame after the lane has been held
     * for four updates.
     */
    private boolean[] keysDown;
    /**
     * Updates each lane has stayed down; it is reset to 0 together with the lane's keysDown flag.
     */
    private byte[] keyHoldTimes;
    
    /**
     * Note slots, recycled rather than reallocated during a round: a freed slot gets lane -1 and y
     * -20 and is refilled by the spawn step in updateGame.
     */
    private int[][] tiles;
    /**
     * Energy, 10 at the start of each round; each miss takes one point and 0 or less ends the
     * round on the end screen. It is static, like screenState.
     */
    public static int life = 10;  //玩家的能量
    /**
     * Round score; a hit inside the narrow window adds 10 and any other hit adds 20. It is zeroed
     * by resetGame, so commandAction saves it first.
     */
    private int score;
    /**
     * Current player for menu or stage music; each play method closes the old one before creating
     * the next.
     */
    public Player musicPlayer;
    
    /**
     * Animation counter on the play screen: paint advances it to 19, draws glow image 1 for values
     * 1 to 9 and glow image 2 for 10 to 19, then resets it to 0.
     */
    private int glowFrame;
    /**
     * In play, paints since the last hit or miss; the judgement image shows while it is below 5.
     * On the intro screen it counts updates per logo step.
     */
    private int missTimer;
    /**
     * Main-menu row, 0 to 4, wrapping at both ends; the intro screen also uses it to count logo
     * steps.
     */
    private int menuIndex; // 可选菜单的索引
    //排行榜
    private TextField nameField;    // 输入玩家姓名的文本框
    private Form nameForm;          // 输入玩家姓名界面
    private Command okCommand;
    /**
     * Characters used as the place numbers of the ranking rows; paint takes the first five.
     */
    private StringBuffer rankDigits;
    /**
     * Ten names, filled by loadRanks and kept in step with rankScores.
     */
    private String[] rankNames; // 缓存排行榜上的玩家姓名
    /**
     * Ten scores, sorted high to low by loadRanks.
     */
    private int[] rankScores;   // 缓存排行榜上的玩家成绩

    
    // 五条轨道的音符图片编号和x坐标
    private int[][] lanes = new int[][]{{0, 0}, {1, 25}, {2, 48}, {1, 77}, {0, 98}};
    
    // 游戏的参数
    public boolean soundOn;  // 是否需要音效
    /**
     * Set to 3000 on each main-menu paint and lowered by one on each play paint while unpaused; at
     * 0 or below (after the first ten updates) the round is won.
     */
    public int timeLeft;    // 游戏剩余的时间,单位为帧
    // 菜单，整个游戏中需要显示的菜单都在这里
    private char[] soundPrompt = new char[] {"是".charAt(0), "否".charAt(0), "开".charAt(0), "启".charAt(0),
    		"音".charAt(0), "乐".charAt(0), "？".charAt(0), "1".charAt(0), " ".charAt(0), "是".charAt(0), "2".charAt(0), " ".charAt(0), "否".charAt(0)};	
    /**
     * Title in characters 0 to 3, then the three difficulty names as two-character pairs at
     * offsets 4, 6 and 8.
     */
    private char[] difficultyLabels = new char[] {"选".charAt(0), "择".charAt(0), "难".charAt(0), "度".charAt(0), "简".charAt(0), "单".charAt(0), "中".charAt(0), "等".charAt(0), "困".charAt(0), "难".charAt(0)};
    private char[] musicPrompt = new char[] {"请".charAt(0),"选".charAt(0),"择".charAt(0),"音".charAt(0),"乐".charAt(0)};  
    /**
     * Selected row on the difficulty screen (0 to 2) and on the song list (0 to 5); enterScreen
     * and FIRE read it to pick the stage.
     */
    public static byte cursor = 0;  //光标的位置 
    /**
     * Becomes 1 once key 1 or 2 has answered the sound prompt, after which those keys no longer
     * change soundOn or the screen.
     */
    private byte introDone = 0;  //是否已选择过音乐开关 
    private char[] backLabel = new char[] {"返".charAt(0), "回".charAt(0)};	// “返回”标签	
	/**
	 * Fall speed chosen on the speed screen, 1 to 8; notes move songIndex + 1 pixels per update,
	 * and speeds 5 to 8 need unlock flags. Each paint of the difficulty screen puts it back to 1.
	 */
	public static int songIndex = 1;  //选择的下落速度
	/**
	 * Set to 1, 2 or 3 on the difficulty screen; the spawn test in updateGame compares against 100
	 * - difficulty * 10, so 0 spawns nothing.
	 */
	public int difficulty = 0; // 游戏的难度等级（1-3）
	public Font font;
	/**
	 * Energy hint, drawn on the play screen once life is 4 or less.
	 */
	public char[] energyHint = new char[] {"按".charAt(0), "0".charAt(0), "键".charAt(0), "恢".charAt(0), "复".charAt(0), "能".charAt(0), "量".charAt(0)};	
	/**
	 * Pause menu text read as four-character runs from offsets 0, 2, 6 and 10, one per row, so the
	 * first two rows share two characters.
	 */
	public char[] menuLabels = new char[] {"返".charAt(0), "回".charAt(0), "游".charAt(0), "戏".charAt(0), "帮".charAt(0), "助".charAt(0), "关".charAt(0), "于".charAt(0), 
    							 "游".charAt(0), "戏".charAt(0), "回".charAt(0), "主".charAt(0), "菜".charAt(0), "单".charAt(0)};		

	/**
	 * These eight flags are only read when the constructor writes the first unlock record, so that
	 * record starts as eight false values; later checks read the store, not these fields.
	 */
	public boolean unlockedLevel1;  //是否解锁？
	public boolean unlockedLevel2;  //是否解锁？
	public boolean unlockedLevel3;  //是否解锁？
	public boolean unlockedLevel4;  //是否解锁？
	public boolean unlockedLevel5;  //是否解锁？
	public boolean unlockedLevel6;  //是否解锁？		
	public boolean unlockedLevel7;  //是否解锁？
	public boolean unlockedLevel8;  //是否解锁？	
	public boolean paused = false;   //暂停
	/**
	 * Highlighted pause row, 0 to 3: resume, help, about, main menu.
	 */
	public byte pauseCursor = 0;     //暂停的菜单	
	/**
	 * Guard for playMenuMusic, which rebuilds the menu player only while this is true and then
	 * clears it; that lets paint call it on every menu frame without restarting the music.
	 */
	public boolean  musicRestart;
	/**
	 * When true, enterScreen repeats the song or speed confirmation for screen 10 or 11; entering
	 * screen 2 clears it.
	 */
	public boolean loadRequested = false; // 为true时，进入时重新处理歌曲/速度的选择
	/**
	 * Chooses the win image over the default one on the end screen; set when time runs out and
	 * cleared by resetGame.
	 */
	public boolean won = false;
	/**
	 * Lets hideNotify close the player and flag the pause; the end screen clears it on paint and
	 * commandAction sets it again after the name is saved.
	 */
	public boolean canPause = true;
	/**
	 * Set by hideNotify and consumed by showNotify, so music is restored only after the canvas was
	 * actually hidden.
	 */
	public boolean wasHidden = false;
	
	/**
	 * While below 10, updateGame returns before the time-out check, so a round can't be won in its
	 * first ten updates.
	 */
	private int frameCounter; // 本次关卡运行了的帧数（最多计到10）
	/**
	 * Images by resource name, filled lazily by loadImage.
	 */
	private Hashtable imageCache = new Hashtable();
	
    /**
     * Fixes the play area at 240 x 320 whatever the device reports. resetGame runs here while
     * stage is still 0, so tiles first has 5 rows. An empty unlock store is seeded with one record
     * of eight booleans, and enterScreen then starts the loop thread.
     */
    public PianoCanvas(GameMIDlet midlet) {
    	this.midlet = midlet;
        soundOn = false;
        timeLeft = 0;
        screenWidth = 240;
        screenHeight = 320;
        setFullScreenMode(true);
        
		// Only the first five characters are read, one per ranking row shown.
		rankDigits = new StringBuffer("123456789");
		
        keysDown = new boolean[5];
        keyHoldTimes = new byte[5];
        random = new Random();
        resetGame();
    	font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   	 try {       	   
   		 // Opens the unlock store, creating it if needed; each check below reads the first record
   		 // it enumerates.
   		 RecordStore record = RecordStore.openRecordStore("1989", true);   		   		  
           // Runs only on first use; an existing record is left as it is, so earlier unlocks are
           // kept.
           if (record.getNumRecords() == 0) {
        	// 所有关卡默认锁住，false为关闭状态
               ByteArrayOutputStream bo = new ByteArrayOutputStream();
               DataOutputStream o = new DataOutputStream(bo);
               o.writeBoolean(unlockedLevel1);
               o.writeBoolean(unlockedLevel2);
               o.writeBoolean(unlockedLevel3);
               o.writeBoolean(unlockedLevel4);
               o.writeBoolean(unlockedLevel5);
               o.writeBoolean(unlockedLevel6);
               o.writeBoolean(unlockedLevel7);
               o.writeBoolean(unlockedLevel8);
               // Eight bytes, one boolean each, in the order the song and speed checks read them:
               // four song flags, then four speed flags.
               byte[] r = bo.toByteArray();
               record.addRecord(r, 0, r.length);
           }    
           record.closeRecordStore();
       } catch (Exception e) {
           e.printStackTrace();
       }     	             	
        
   	 this.setCommandListener(this);
        // Must run last, since it starts the thread that reads the state set up above.
        this.enterScreen();
    }
    
    // 在歌曲选择界面处要判断所选择的歌曲是否解锁
    // 在速度选择界面处要判断所选择的速度是否解锁
    public final void enterScreen() {
        // The pause menu always opens on its first row after re-entry.
        this.pauseCursor = 0;	  	     	       
        // Returning to play this way leaves the round paused, so the player resumes through the
        // pause menu.
        if(screenState == 2)
        {
        	loadRequested = false;
        	paused = true;  // 回到游戏时先暂停
        }
        // Cleared before the thread starts, otherwise the new loop would exit on its first check.
        this.finished = false;
        if (screenState == 10 && this.loadRequested)  //在歌曲选择界面
        {
        	this.loadRequested = false;
        	boolean level1Unlocked=false;
        	boolean level2Unlocked=false;
        	boolean level3Unlocked=false;
        	boolean level4Unlocked=false;
        	try {
        		RecordStore record = RecordStore.openRecordStore("1989", true);
        		RecordEnumeration re = record.enumerateRecords(null, null, false);
        		// Reads the first record the enumeration returns; the first four booleans gate
        		// songs 3 to 6.
        		DataInputStream i = new DataInputStream(new ByteArrayInputStream(record.getRecord(re.nextRecordId())));
        		level1Unlocked = i.readBoolean();// false表示锁住，true表示已开
        		level2Unlocked = i.readBoolean();
        		level3Unlocked = i.readBoolean();
        		level4Unlocked = i.readBoolean();        		
        		record.closeRecordStore();
        	}
        	catch (Exception e) {
        		e.printStackTrace();
            }
        	// Songs at rows 0 and 1 are free; rows 2 to 5 need flags 1 to 4. For example cursor 3
        	// reads the second flag and on true sets stage 4.
        	switch(cursor) // 所选择的歌曲
        	{
        	case 0:
        		screenState=11;
        		stage=1;
        		break;
        	case 1:
        		screenState=11;
        		stage=2;
        		break;
        	case 2:
        		if(level1Unlocked)
        		{
        		  screenState=11;
                  stage=3; 
             	}
        		else
        		{
        		  // Stops the loop before handing control to the midlet; the thread started below
        		  // then ends on its first check.
        		  this.finished = true;
        		  this.midlet.showPayment();
        		} 
        		break;
        	case 3:
        		if(level2Unlocked)
        		{
	        		screenState=11;
	                stage=4; 
             	}
	       		else
	       		{
	                
	       		  this.finished = true;
	       		  this.midlet.showPayment();
	       		}
        		break;
        	case 4:
        		if(level3Unlocked)
        		{
        		  screenState=11;
                  stage=5; 
             	}
        		else
        		{
        		  this.finished = true;
        		  this.midlet.showPayment();
        		}
        		break;
        	case 5:
        		if(level4Unlocked)
        		{
        		 screenState=11;
                 stage=6; 
             	}
        		else
        		{
        		  this.finished = true;
        		  this.midlet.showPayment();
        		}
        		break;
        	}
        }
        else if (screenState == 11 && this.loadRequested)  //在速度选择界面
        {
        	this.loadRequested = false;
    		boolean level5Unlocked=false;
        	boolean level6Unlocked=false;
        	boolean level7Unlocked=false;
        	boolean level8Unlocked=false;

        	try {
        		RecordStore record = RecordStore.openRecordStore("1989", true);
        		RecordEnumeration re = record.enumerateRecords(null, null, false);
        		DataInputStream i = new DataInputStream(new ByteArrayInputStream(record.getRecord(re.nextRecordId())));
        		// Skips the four song flags to reach the speed flags.
        		i.readBoolean();// false表示锁住，true表示已开
        		i.readBoolean();
        		i.readBoolean();
        		i.readBoolean();        		
        		level5Unlocked = i.readBoolean();  
        		level6Unlocked = i.readBoolean();
        		level7Unlocked = i.readBoolean();
        		level8Unlocked = i.readBoolean();
        		record.closeRecordStore();
        	}
        	catch (Exception e) {
        		e.printStackTrace();
            }
        	// Runs after stage has been picked, so tiles gets 5 + 3 * stage rows, for example 14
        	// for stage 3.
        	this.resetGame();
        	// Speeds 1 to 4 are free; 5 to 8 each need their own flag.
        	switch(songIndex) // 所选择的速度
        	{
        	case 1:
        		screenState=2;
        		playStageMusic();
        		break;
        	case 2:
        		screenState=2;
        		playStageMusic();
        		break;
        	case 3:
        		screenState=2;
        		playStageMusic();
        		break;
        	case 4:
        		screenState=2;
        		playStageMusic();        		
        		break;
        	case 5:
        		if(level5Unlocked)
        		{
        		  screenState=2;
        		  playStageMusic(); 
             	}
        		else
        		{
        		  this.finished = true;
        		  this.midlet.showPayment();
        		}
        		break;
        	case 6:
        		if(level6Unlocked)
        		{
        		  screenState=2;
        		  playStageMusic(); 
             	}
        		else
        		{
        		  this.finished = true;
        		  this.midlet.showPayment();
        		}
        		break;
        	case 7:
        		if(level7Unlocked)
        		{
        		  screenState=2;
        		  playStageMusic(); 
             	}
        		else
        		{
        		  this.finished = true;
        		  this.midlet.showPayment();
        		}
        		break;
        	case 8:
        		if(level8Unlocked)
        		{
        		  screenState=2;
        		  playStageMusic(); 
             	}
        		else
        		{
        		  this.finished = true;
        		  this.midlet.showPayment();
        		}
        		break;
        	}
        }
        // Each call adds a thread; finished is shared, so one stop ends every loop that is
        // running.
        new Thread(this).start();
    }
    
    /**
     * Called when the canvas is hidden. While canPause is set it closes the player outright, so
     * showNotify must build a new one, and during play it opens the pause menu on its first row.
     * With canPause cleared it does nothing, and wasHidden stays unchanged.
     */
    public final void hideNotify() {
    	if(canPause)
    	{
    		if (this.musicPlayer != null)
            {
                this.musicPlayer.close();
            }
        	if(screenState == 2 )   //在游戏中，按下了系统键
        	{
        		this.paused = true;
        		this.pauseCursor = 0;
        		wasHidden = true;
        	}
        	else
        	{
        		wasHidden = true;
        	} 		
    	}
    	
    }
    
    /**
     * Called when the canvas is shown again; acts only if hideNotify flagged the hide. Menu music
     * is rebuilt for the menu and the info or selection screens reached from it, while stage music
     * comes back in play and on the screens opened from the pause menu.
     */
    public final void showNotify() {
    	if(wasHidden)
    	{
        	switch (screenState) {
			case 0:
				break;
			// Only sets the guard; the next menu paint calls playMenuMusic, which rebuilds the
			// player.
			case 1:
				if(this.soundOn) 
				{
					this.musicRestart = true;
				} 				
				break;
			case 2:
				if(this.soundOn) 
				{
					this.playStageMusic();		
				} 	
				break;
			case 3:
				break;
			case 4:
				// Unpaused means the screen was opened from the main menu, so menu music resumes;
				// paused means it came from the pause menu, so the stage tune is rebuilt instead.
				if(!this.paused && this.soundOn)
				{
					this.musicRestart=true;
					this.playMenuMusic();
				}
				else if(this.paused)
				{
					if(soundOn) 
					{
						this.playStageMusic();		
					} 
				}		
				break;
			case 5:
				if(!this.paused && this.soundOn)
				{
					this.musicRestart=true;
					this.playMenuMusic();
				}
				else if(this.paused)
				{
					if(soundOn) 
					{
						this.playStageMusic();		
					} 
				}		
				break;
			case 6:
				break;
			case 7:	
				if(!this.paused && this.soundOn)
				{
					this.musicRestart=true;
					this.playMenuMusic();
				}
				else if(this.paused)
				{
					if(soundOn) 
					{
						this.playStageMusic();		
					} 
				}					
				break;
			case 9:
				if(!this.paused && this.soundOn)
				{
					this.musicRestart=true;
					this.playMenuMusic();
				}
				else if(this.paused)
				{
					if(soundOn) 
					{
						this.playStageMusic();		
					} 
				}					
				break;
			case 10:
				if(!this.paused && this.soundOn)
				{
					this.musicRestart=true;
					this.playMenuMusic();
				}
				else if(this.paused)
				{
					if(soundOn) 
					{
						this.playStageMusic();		
					} 
				}
				break;
			case 11:
				if(!this.paused && this.soundOn)
				{
					this.musicRestart=true;
					this.playMenuMusic();
				}
				else if(this.paused)
				{
					if(soundOn) 
					{
						this.playStageMusic();		
					} 
				}
				break;
			default:
				break;
			}	
		    // Cleared so that a later show without a hide leaves the music alone.
		    wasHidden = false;
    	}
    }

    /**
     * Clears per-round state before a new round or after a round is saved. A fresh tiles array
     * starts every y at 0, so the first note in each slot falls from 0, while recycled slots start
     * from -20.
     */
    private void resetGame() {
        this.won = false;
        // Clears the shared cursor, so the difficulty and song screens open on their first row.
        cursor = 0;
        frameCounter = 0; 	
        missLevel = 0;
        // 5 is the value at which the judgement label stops showing, so no label appears at the
        // start.
        missTimer = 5;
        menuIndex = 0;
        life = 10;
        score = 0;
        // Sized from stage as it stands when this runs: 5 slots plus 3 per stage, so stage 2 gives
        // 11. Choosing the speed runs this again, once the stage is picked.
        tiles = new int[5 + this.stage * 3][3];
        // Releases every lane so nothing carries over from the last round.
        for (int i = 0; i < keyHoldTimes.length; ++i) {
            keyHoldTimes[i] = 0;
            keysDown[i] = false;
        }

        // Marks every slot free and not bursting; y needs no reset here because a new array holds
        // zeros.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i][0] = -1;
            tiles[i][2] = -1;
        }
        hitCount = 0;
    }
    
    /**
     * Builds the looping menu tune only while musicRestart is set, and clears the flag first so
     * later paints leave the running player alone. Any failure is printed and leaves musicPlayer
     * as it was set.
     */
    private void playMenuMusic()
    {
    	if(this.musicRestart)
        {
    		this.musicRestart=false;
	        try {
	        	if(musicPlayer!=null)
	        	{
	        		musicPlayer.close();
	        	}
	        	musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/menu_back.mid"), "audio/midi");
	        	musicPlayer.realize();
	        	// A count of -1 repeats the tune until the player is stopped or closed.
	        	musicPlayer.setLoopCount(-1);
	        	musicPlayer.start();	  			
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }
    
    
    /**
     * Draws the screen given by screenState. Some branches also change state: the end screen
     * clears canPause, the menu resets timeLeft and starts menu music, the play screen advances
     * animations, the countdown and burst frames, and the ranking screen reloads the store on
     * every frame.
     */
    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        // Clears an area larger than the screen, so a device reporting a larger size gets no
        // leftover pixels.
        g.fillRect(0, 0, screenWidth + 100, screenHeight + 100);       
        switch (screenState) {
        case 3:
        	// Closing the player on hide is turned off here; the name form puts it back on once
        	// the score is saved.
        	canPause = false;
        	if(soundOn) 
    		{
    			// Prepares the menu tune to restart once the menu is painted again.
    			musicRestart = true;
    		}        	
        	if(!won)
        	{
        		g.drawImage(this.loadImage("bluedoor"), 0, 0, Graphics.TOP | Graphics.LEFT);	
        	}
        	else
        	{
        		g.drawImage(this.loadImage("win"), 0, 0, Graphics.TOP | Graphics.LEFT);	
        	}
        	
            return;
        case 0:
            g.drawImage(this.loadImage("logo1"), 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        case 1: // 主界面
        	{
	        	// Each round's countdown is set here while the main menu shows, so it starts at
	        	// 3000 whatever the last round left.
	        	if(this.timeLeft != 3000)
	        	{
	        		this.timeLeft = 3000;
	        	} 
	            g.setColor(255, 255, 255);
	            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	            // 绘制主界面中的标题
	            g.drawImage(this.loadImage("title"), 0, 0, Graphics.TOP | Graphics.LEFT);
	            // 绘制主界面中的响应按键
	            this.drawClipped(g, this.loadImage("sdd"), 0, this.menuIndex * 30, 80, 202, 80, 30);
	        	this.playMenuMusic();
            }
            return;
        case 2:
            // Key images for the five lanes along the bottom edge at y 276.
            g.drawImage(this.loadImage("white_key_l"), 0, 276, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.loadImage("blue_key_l"), 27, 276, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.loadImage("yellow_key"), 47, 276, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.loadImage("blue_key_r"), 64, 276, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.loadImage("white_key_l"), 98, 276, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.loadImage("kyt-beijing"), 125, 0, Graphics.TOP | Graphics.LEFT);
            // Advanced once per paint: values 1 to 19 are shown, and the reset below comes after
            // drawing 19, so 0 is never drawn.
            ++this.glowFrame;
            if (this.glowFrame < 20) {
                if (this.glowFrame / 10 == 0) {
                	g.drawImage(this.loadImage("guang1"), 125, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.loadImage("guang2"), 125, 0, Graphics.TOP | Graphics.LEFT);
                }

            }
            // Two 133-pixel frames sit side by side; glowFrame / 10 picks source x 0 for values
            // below 10 and 133 for 10 to 19.
            this.drawClipped(g, this.loadImage("kyt-1"), this.glowFrame/10*133, 0, 126, 20, 133, 237);
            if (this.glowFrame == 19) 
            {
                this.glowFrame = 0;
            }
            // A held lane draws its pressed bar; the outer, blue and centre lanes each have their
            // own image and height.
            for (int i = 0; i < this.keysDown.length; ++i) {
                if (this.keysDown[i]) {
                    if (i == 0) {
                        g.drawImage(this.loadImage("bar_white"), 2, 188, Graphics.TOP | Graphics.LEFT);
                    } else if (i == 4) {
                    	 g.drawImage(this.loadImage("bar_white"), 98, 188, Graphics.TOP | Graphics.LEFT);
                    } else if (i == 1) {
                    	 g.drawImage(this.loadImage("bar_blue"), 27, 171, Graphics.TOP | Graphics.LEFT);
                    } else if (i == 3) {
                        g.drawImage(this.loadImage("bar_blue"), 77, 171, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.loadImage("bar_yellow"), 48, 191, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Shows the judgement for five paints after a hit or miss sets missTimer to 0.
            if (this.missTimer < 5) {
            	++this.missTimer;
            	// Judgement drawn at x 33, y 240 / 2 + 50 = 170.
            	g.drawImage(this.loadImage("miss" + this.missLevel / 5), 33, this.screenWidth / 2 + 50, Graphics.TOP | Graphics.LEFT);
            }

            // A falling slot draws its bar at the lane's x. A bursting slot draws frame
            // tiles[i][2] of a 20 x 20 strip and advances it here in paint, so after frame 4 is
            // drawn the value 5 frees the slot.
            for (int i = 0; i < this.tiles.length; i++) {
                if (this.tiles[i][0] != -1 && this.tiles[i][2] == -1) {
                	g.drawImage(this.loadImage("bar" + this.lanes[this.tiles[i][0]][0]), this.lanes[this.tiles[i][0]][1], this.tiles[i][1], Graphics.TOP | Graphics.LEFT);
                } else if (this.tiles[i][2] != -1 && this.tiles[i][0] != -1) {
                    this.drawClipped(g, this.loadImage("bo_" + this.lanes[this.tiles[i][0]][0]), this.tiles[i][2] * 20, 0, this.lanes[this.tiles[i][0]][1], this.tiles[i][1], 20, 20);
                    ++this.tiles[i][2];
                    if (this.tiles[i][2] > 4) {
                        this.tiles[i][0] = -1;
                        // A freed slot starts 20 pixels above the top, so a new note slides in.
                        this.tiles[i][1] = -20;
                        this.tiles[i][2] = -1;
                    }
                }
            }

            // 连击数
            this.drawNumber(g, loadImage("num1"), this.hitCount, 50, 100, 40,60);
            
            // 分数
            this.drawNumber(g, loadImage("shuzi"), score, 100, 10,11,12);
            
            // 关数
            this.drawNumber(g, loadImage("num1"), this.stage, 200, 5,40,60);
            
            // 能量条
            this.drawClipped(g, loadImage("kyt-blood"), 0, 0, 128, this.screenHeight - 122 + 11*(11 - life), 16, 11*life);
 	        // The energy bar drawn just before this is 11 pixels per life point, with its top at
 	        // 198 + 11 * (11 - life); life 10 covers y 209 to 318 and life 5 covers 264 to 318, so
 	        // its bottom stays fixed. Under 5 points the hint to press key 0 appears.
 	        if(life<=4)
 	        {
 	        	g.setColor(0x00ffffff);
 	        	g.drawChars(energyHint, 0, 7, 0, 100, Graphics.TOP | Graphics.LEFT);
 	        }
            
            // 时间
            if(!this.paused)
            {
              // The countdown runs here in paint, not in updateGame, so it follows repaints and
              // holds while paused.
              this.timeLeft--;
            } 
            // drawNumber draws nothing for 0, so the counter disappears when time runs out.
            this.drawNumber(g, loadImage("shuzi"), this.timeLeft, 220, 300,11,12);
            
            //显示游戏暂停的菜单
            g.setColor(0xff,0x00,0x00);
            // The pause box is drawn over the play field, which is still painted behind it.
            if(this.paused)
            {
            	 // 菜单背景
            	g.setFont(font);
            	g.setColor(0x9AFD);
            	g.fillRect(57, 88, 125, 143);
            	g.setColor(0xffffff);
                g.drawRect(56, 87, 126, 144);  
                
            	// Centred at x 120. The chosen row is drawn in the darker colour. Rows: 0 resume,
            	// 1 help, 2 about, 3 main menu.
            	switch(this.pauseCursor)
                {
                case 0:  
                	g.setColor(0x0d4061);
                	g.drawChars(menuLabels, 0, 4, 120, 93, Graphics.TOP | Graphics.HCENTER); 
                	g.setColor(0xffffff);
	                g.drawChars(menuLabels, 2, 4, 120, 126, Graphics.TOP | Graphics.HCENTER);
	                g.drawChars(menuLabels, 6, 4, 120, 159, Graphics.TOP | Graphics.HCENTER);
	                g.drawChars(menuLabels, 10, 4, 120, 192, Graphics.TOP | Graphics.HCENTER);
	                break;
                case 1:
	                g.setColor(0xffffff);
	                g.drawChars(menuLabels, 0, 4, 120, 93, Graphics.TOP | Graphics.HCENTER);
	                g.setColor(0x0d4061);
	                g.drawChars(menuLabels, 2, 4, 120, 126, Graphics.TOP | Graphics.HCENTER); 
	                g.setColor(0xffffff);
	                g.drawChars(menuLabels, 6, 4, 120, 159, Graphics.TOP | Graphics.HCENTER);
	                g.drawChars(menuLabels, 10, 4, 120, 192, Graphics.TOP | Graphics.HCENTER);
	                break;
                case 2:
                	g.setColor(0xffffff);
                	g.drawChars(menuLabels, 0, 4, 120, 93, Graphics.TOP | Graphics.HCENTER);
	                g.drawChars(menuLabels, 2, 4, 120, 126, Graphics.TOP | Graphics.HCENTER);
	                g.setColor(0x0d4061);
	                g.drawChars(menuLabels, 6, 4, 120, 159, Graphics.TOP | Graphics.HCENTER); 
	                g.setColor(0xffffff);
	                g.drawChars(menuLabels, 10, 4, 120, 192, Graphics.TOP | Graphics.HCENTER);
	                break;  
                case 3:
                	g.setColor(0xffffff);
                	g.drawChars(menuLabels, 0, 4, 120, 93, Graphics.TOP | Graphics.HCENTER); 
	                g.drawChars(menuLabels, 2, 4, 120, 126, Graphics.TOP | Graphics.HCENTER);
	                g.drawChars(menuLabels, 6, 4, 120, 159, Graphics.TOP | Graphics.HCENTER);
	                g.setColor(0x0d4061);
	                g.drawChars(menuLabels, 10, 4, 120, 192, Graphics.TOP | Graphics.HCENTER);
	                break;
                }
            }
            return;
        case 4:
        	g.drawImage(this.loadImage("how"),0, 0, Graphics.TOP | Graphics.LEFT);
        	return;
        case 5:
            // Reloading on each paint picks up a score saved through the name form right before
            // this screen.
            this.loadRanks();
            // 绘制排行榜界面背景
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // 输出排行榜上的玩家姓名和成绩
            g.setColor(0xffffff);
            g.drawString("排行榜", this.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
            // Only places 1 to 5 of the ten loaded are shown, 40 pixels apart.
            for (int i = 0; i < 5; i++) {
                g.drawString("第" + rankDigits.charAt(i) + "名     " + rankNames[i], 5, 40+ (i * 40), Graphics.TOP | Graphics.LEFT);
                g.drawString("" + rankScores[i], 180, 40 + (i * 40), Graphics.TOP | Graphics.LEFT);
            }
            // 绘制返回菜单栏
            g.setColor(0);
            g.fillRect(0, this.screenHeight - 30, this.screenWidth, 30);
            g.setColor(0xffffff);
            g.drawChars(this.backLabel, 0, 2, this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);          
            return;
        // Key 1 or 2 answers this prompt: 1 turns sound on and 2 leaves it off, and both go to the
        // main menu.
        case 6:
        	// 文字颜色
            g.setColor(0xffffff);
            
            // 绘制菜单项
            g.drawChars(this.soundPrompt, 0, 7, this.screenWidth / 2, this.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            g.drawChars(this.soundPrompt, 7, 3, this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawChars(this.soundPrompt, 10, 3, this.screenWidth / 2, this.screenHeight / 2 + 30, Graphics.TOP | Graphics.HCENTER);           
            break;
        case 7:
        	// Plain text about screen; only the back soft key leaves it.
        	g.setColor(0x8d8989);
        	g.drawRect(0, 0, 239, 319);
        	g.setFont(font);
        	g.setColor(0xffffff);
        	g.drawString("关于", this.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
        	g.drawString("发行商:蓝山工作室",this.screenWidth / 2, 80, Graphics.TOP | Graphics.HCENTER);
        	g.drawString("客服电话:020-55550100",this.screenWidth / 2, 130, Graphics.TOP | Graphics.HCENTER);
        	g.drawString("客服邮箱:",this.screenWidth / 2, 182, Graphics.TOP | Graphics.HCENTER);
        	g.drawString("game@bluemountain.example",this.screenWidth / 2, 202, Graphics.TOP | Graphics.HCENTER);
        	g.drawString("网址:wap.bluemountain.example",this.screenWidth / 2, 250, Graphics.TOP | Graphics.HCENTER);
        	g.drawChars(backLabel, 0, 2, this.screenWidth-2, this.screenHeight-2, Graphics.BOTTOM | Graphics.RIGHT);	
            break;
        case 9:
            // Re-setting the speed on every paint means the speed screen always opens at 1.
            songIndex = 1;
        	g.setFont(font);
            g.setColor(0x8d8989);
        	g.drawRect(0, 0, 239, 319);
        	g.fillRect(0, 15, 239, 1);                        
        	g.fillRect(1, 59, 239, 1);                      
        	g.drawRect(0, 100, 53, 160);  
        	g.drawRect(186, 100, 53, 160);
        	// 绘制标题
        	g.setColor(0xbbaa9e);            
            g.drawChars(difficultyLabels, 0, 4, this.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);   
        	g.setColor(0xffffff);                   
            g.drawChars(backLabel, 0, 2, this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        	// cursor selects which of the three difficulty rows gets the highlight colour.
        	switch (cursor) {
        	case 0:
        		g.setColor(0x00deff);
    			g.drawChars(difficultyLabels, 4, 2, this.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
    		    g.setColor(0xffffff);
    			g.drawChars(difficultyLabels, 6, 2, this.screenWidth / 2, 170, Graphics.TOP | Graphics.HCENTER);
    			g.drawChars(difficultyLabels, 8, 2, this.screenWidth / 2, 220, Graphics.TOP | Graphics.HCENTER);
    			break;
    		case 1:
    			g.setColor(0xffffff);
    			g.drawChars(difficultyLabels, 4, 2, this.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
    			g.setColor(0x00deff);
    			g.drawChars(difficultyLabels, 6, 2, this.screenWidth / 2, 170, Graphics.TOP | Graphics.HCENTER);
    			g.setColor(0xffffff);
    			g.drawChars(difficultyLabels, 8, 2, this.screenWidth / 2, 220, Graphics.TOP | Graphics.HCENTER);
    			break;
    		case 2:
    			g.setColor(0xffffff);
    			g.drawChars(difficultyLabels, 4, 2, this.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
    			g.drawChars(difficultyLabels, 6, 2, this.screenWidth / 2, 170, Graphics.TOP | Graphics.HCENTER);
    			g.setColor(0x00deff);
    			g.drawChars(difficultyLabels, 8, 2, this.screenWidth / 2, 220, Graphics.TOP | Graphics.HCENTER);
    			break;              
    		}        		                             	 
            break;
        case 10:  
        	g.setFont(font);
        	g.setColor(0x8d8989);
        	g.drawRect(0, 0, 239, 319);  
        	g.setColor(0xbbaa9e);
            g.drawChars(musicPrompt, 0, 5, this.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawChars(backLabel, 0, 2, this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    		// Six song rows 35 pixels apart from y 60; cursor 0 to 5 picks the highlighted one.
    		switch (cursor) {
    		case 0:
    			g.setColor(0x00deff);
    			g.drawString("01.        璀璨星空",  50, 60, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0xffffff);
    		    g.drawString("02.        如风岁月", 50, 95, Graphics.TOP | Graphics.LEFT);    			
    			g.drawString("03.        彩虹天空", 50, 130, Graphics.TOP | Graphics.LEFT);
    			g.drawString("04.        跳跳糖", 50, 165, Graphics.TOP | Graphics.LEFT);
    			g.drawString("05.        豬豬历险记 ", 50, 200, Graphics.TOP | Graphics.LEFT);
    			g.drawString("06.        蛋糕里的虫子", 50, 235, Graphics.TOP | Graphics.LEFT);
    			break;
    		case 1:
    			g.setColor(0xffffff);
    			g.drawString("01.        璀璨星空", 50, 60, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0x00deff);
    			g.drawString("02.        如风岁月", 50, 95, Graphics.TOP | Graphics.LEFT);        	
    			g.setColor(0xffffff);
    			g.drawString("03.        彩虹天空", 50, 130, Graphics.TOP | Graphics.LEFT);
    			g.drawString("04.        跳跳糖", 50, 165, Graphics.TOP | Graphics.LEFT);
    			g.drawString("05.        豬豬历险记 ", 50, 200, Graphics.TOP | Graphics.LEFT);
    			g.drawString("06.        蛋糕里的虫子", 50, 235, Graphics.TOP | Graphics.LEFT);
    			break;
    		case 2:
    			g.setColor(0xffffff);
    			g.drawString("01.        璀璨星空", 50, 60, Graphics.TOP | Graphics.LEFT);
    			g.drawString("02.        如风岁月", 50, 95, Graphics.TOP | Graphics.LEFT);      			
    			g.setColor(0x00deff);
    			g.drawString("03.        彩虹天空", 50, 130, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0xffffff);
    			g.drawString("04.        跳跳糖", 50, 165, Graphics.TOP | Graphics.LEFT);
    			g.drawString("05.        豬豬历险记 ", 50, 200, Graphics.TOP | Graphics.LEFT);
    			g.drawString("06.        蛋糕里的虫子", 50, 235, Graphics.TOP | Graphics.LEFT);
    			break;
    		case 3:
    			g.setColor(0xffffff);
    			g.drawString("01.        璀璨星空", 50, 60, Graphics.TOP | Graphics.LEFT);
    			g.drawString("02.        如风岁月", 50, 95, Graphics.TOP | Graphics.LEFT);
    			g.drawString("03.        彩虹天空", 50, 130, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0x00deff);
    			g.drawString("04.        跳跳糖", 50, 165, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0xffffff);
    			g.drawString("05.        豬豬历险记 ", 50, 200, Graphics.TOP | Graphics.LEFT);
    			g.drawString("06.        蛋糕里的虫子", 50, 235, Graphics.TOP | Graphics.LEFT);
    			break;
    		case 4:
    			g.setColor(0xffffff);
    			g.drawString("01.        璀璨星空", 50, 60, Graphics.TOP | Graphics.LEFT);
    			g.drawString("02.        如风岁月", 50, 95, Graphics.TOP | Graphics.LEFT);
    			g.drawString("03.        彩虹天空", 50, 130, Graphics.TOP | Graphics.LEFT);
    			g.drawString("04.        跳跳糖", 50, 165, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0x00deff);
    			g.drawString("05.        豬豬历险记 ", 50, 200, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0xffffff);
    			g.drawString("06.        蛋糕里的虫子", 50, 235, Graphics.TOP | Graphics.LEFT);
    			break;
    		case 5:
    			g.setColor(0xffffff);
    			g.drawString("01.        璀璨星空", 50, 60, Graphics.TOP | Graphics.LEFT);
    			g.drawString("02.        如风岁月", 50, 95, Graphics.TOP | Graphics.LEFT);
    			g.drawString("03.        彩虹天空", 50, 130, Graphics.TOP | Graphics.LEFT);
    			g.drawString("04.        跳跳糖", 50, 165, Graphics.TOP | Graphics.LEFT);
    			g.drawString("05.        豬豬历险记 ", 50, 200, Graphics.TOP | Graphics.LEFT);
    			g.setColor(0x00deff);
    			g.drawString("06.        蛋糕里的虫子", 50, 235, Graphics.TOP | Graphics.LEFT);
    			break;
    		}    			          	 
    		break;
        case 11:
        	g.setFont(font);
            g.setColor(0x8d8989);
        	g.drawRect(0, 0, 239, 319);            	
            g.setColor(0xffffff);
            g.drawChars(backLabel, 0, 2, this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);          
            g.setColor(0xbbaa9e);
            // Shows the current speed; up and down wrap it within 1 to 8.
            g.drawString("上下键选择速度", 120, 60, Graphics.TOP | Graphics.HCENTER);
            g.drawString("X     "+songIndex, 120, 160, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

	// 从右往左逐位绘制数字，为0时不绘制
    private void drawNumber(Graphics g, Image img, int num, int right, int top, int charw, int charh) {
        // Zero returns early, so neither a lone 0 nor a score of 0 is drawn.
        if (num == 0) {
            return;
        }
        int n = num;
        // The digit count sets how many digits are drawn, leftward from the right edge.
        int len_n = String.valueOf(n).length();

        for (int i = 0; i < len_n; i++) {
            // Each digit d is cut from source x d * charw, so the strip must hold 0 to 9 left to
            // right. For 305 with width 11, 5 is drawn at right, 0 at right - 11 and 3 at right -
            // 22.
            this.drawClipped(g, img, n % 10 * charw, 0, right - charw * i, top, charw, charh);
            n /= 10; // 去掉已画的最低位
        }
    }
    

    /**
     * Loop body of each thread started by enterScreen: it requests a repaint, updates state and
     * sleeps 33 ms, giving at most about 30 passes a second. repaint only queues the paint, so
     * updateGame may run before or after it.
     */
    public final void run() {
    	// 游戏的主循环部分 
    	while (!finished) {
        	// 重绘画布
            this.repaint();
            this.updateGame();
            try {
            	Thread.sleep(33L);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short; the loop still checks finished.
                System.out.println(e.getMessage());
            }
        }
    }

    // 更新游戏数据


	private void updateGame() {
        // Only the intro, end and play screens change over time; the other screens change only on
        // keys.
        switch (screenState) {
        // missTimer starts at 5 from resetGame, so the first logo step waits 36 updates and the
        // next 41; after two steps the intro hands over to the sound prompt.
        case 0: // 开机画面动画效果
        	++this.missTimer;
        	if (this.missTimer <= 40) {
        		break;
        	}
        	++this.menuIndex;
        	this.missTimer = 0;
        	if (this.menuIndex != 2){
        		break;
        	}
        	this.menuIndex = 0;
        	// Restores the values resetGame gave them, so the play screen's judgement label stays
        	// hidden.
        	this.missTimer = 5;
        	screenState = 6;
        	break;
        case 3:
        	// Stops the player on each update while the end screen shows; an exception is only
        	// printed.
        	if(soundOn)
        	{
        		try {
                   	musicPlayer.stop();	
        		}catch (MediaException e) {
        			System.out.println(e.getMessage());
        		}
            }
        	break;
        case 2:  // 在游戏进行时
        	// Hits are checked before misses, so a note just past 276 can still be hit in the
        	// update where it would count as a miss.
        	if(!paused) // 游戏没暂停
        	{
        		// 根据键盘输入判断是否打对音符了
        		for (int i = 0; i < this.keysDown.length; i++) {
        		// 若有按键按下了
	                if (this.keysDown[i]) {	                	
	                    // Each held lane claims at most one note per update, the first matching
	                    // slot in array order. Because a lane stays held for four updates, one
	                    // press can claim one further note in each of them.
	                    for (int j = 0; j < this.tiles.length; j++) {
	                    	// 若j这格是i轨道的音符，已落到260以下且没爆炸，则算打中
	                    	//tiles[j][0]表示该音符在哪条轨道，-1表示空闲；
	                    	//tiles[j][1]表示该音符的y坐标；
	                    	//tiles[j][2]为-1表示正常下落，否则为爆炸动画的帧数
	                        if (this.tiles[j][0] == i && 260 < this.tiles[j][1] && this.tiles[j][2] == -1) {
	                        	// 连击数加1
	                        	++this.hitCount;
	                            // Starts the burst animation at frame 0; paint advances it and
	                            // frees the slot.
	                            this.tiles[j][2] = 0;
	                            this.missTimer = 0;
	                            // y 267 to 275 gives missLevel 10 and 10 points; 261 to 266 or 276
	                            // and below the miss line gives missLevel 5 and 20 points.
	                            if (this.tiles[j][1] > 266 && this.tiles[j][1] < 276) {
	                                this.missLevel = 10;
	                                score += 10;
	                            } else {
	                                this.missLevel = 5;
	                                score += 20;
	                            }
	                            break;
	                        }
	                    }
	                    // 按键按下的动画保持几帧后松开
	                    if (++this.keyHoldTimes[i] > 3) {
	                        this.keysDown[i] = false;
	                        this.keyHoldTimes[i] = 0;
	                    }
	                }
	            }
        		// 连击失败
	            for (int i = 0; i < this.tiles.length; i++) {
	            	// Free slots neither move nor miss.
	            	if (this.tiles[i][0] == -1) {
	                    continue;
	                }
	            	// 若miss了
	                if (this.tiles[i][1] > 276 && this.tiles[i][2] == -1) {
	                	this.tiles[i][0] = -1;
	                	this.tiles[i][1] = -20;
	                	// MISS
	                    this.missLevel = 1;
	                    this.missTimer = 0;
	                    this.hitCount = 0;
	                    --life;		             
	                }
	                // 若没爆炸
	                if (this.tiles[i][2] == -1) {
	                	this.tiles[i][1] += songIndex+1; 
	                }
	            }			
        		// 随机在第一个空闲位置放一个音符
	            int i = 0;
        		while (i < this.tiles.length) {
                    if (this.tiles[i][0] == -1) {
                    	// 如果是第一关的话
                        if (this.stage == 1 && this.random.nextInt() % 93 > 100-difficulty*10) {
                            // Picks a lane from 0 to 4; the slot keeps its current y.
                            this.tiles[i][0] = Math.abs(this.random.nextInt() % 5);
                        }
                        // 第2到4关
                        if ((this.stage < 5) && (this.stage != 1) && this.random.nextInt() % 93 > 100-difficulty*10) {
                            this.tiles[i][0] = Math.abs(this.random.nextInt() % 5);
                        }
                        // 第5、6关
                        if ((this.stage >= 5 && this.stage < 7) && this.random.nextInt() % 93 > 100-difficulty*10) {
                            this.tiles[i][0] = Math.abs(this.random.nextInt() % 5);
                        }
                        break;
                    }
                    ++i;
                }
	            // Running out of energy shows the end screen with won still false; the checks
	            // below can still run in the same update.
	            if (this.life <= 0) 
	            {
	                screenState = 3;
	                if(this.soundOn)
	                {
	                	try {
		                   	musicPlayer.stop();
	                   	}catch (MediaException e) {
	    	    			System.out.println(e.getMessage());
	    	    		}	                   	
	                }
	            }
	            // Returns early for the first ten updates of a round, so the time-out check waits.
	            if (this.frameCounter < 10) {
	                ++this.frameCounter;
	                return;
	            }
	            // 时间用完则该关成功
	            if (this.timeLeft <= 0) 
	            {
	            	this.won=true;
	            	if(this.soundOn)
	                {
	                	try {
		                   	musicPlayer.stop();	                   		                   	
		    			}catch (MediaException e) {
		    				System.out.println(e.getMessage());
		    			}	                   	
	                } 
	                screenState = 3;                
	            }   				 
        	}
            break;
        }
    }

	/**
	 * Builds a fresh name form each time the end screen's back soft key is pressed; the name field
	 * holds up to 3 characters and starts filled. Its OK command goes to commandAction, which
	 * saves the score.
	 */
	private void showNameForm() 
	{ 
        nameForm = new Form("请输入玩家姓名");
        nameField = new TextField("姓名", "玩家", 3, TextField.ANY);
        nameForm.append(nameField);
        nameForm.setCommandListener(this);
        okCommand = new Command("确定", Command.SCREEN, 1);
        nameForm.addCommand(okCommand);
        midlet.display.setCurrent(nameForm);		
	}
	
	/**
	 * Handles each press in two passes, first by game action (arrows and fire) and then by raw key
	 * code, so a key mapped to a game action is still checked against the number keys below.
	 */
	public final void keyPressed(int keyCode){		
		// 获取游戏动作
        switch (this.getGameAction(keyCode)) {
        // Each screen wraps its own index: menu 0 to 4, difficulty 0 to 2, songs 0 to 5, speed 1
        // to 8 and pause rows 0 to 3.
        case DOWN:
        	// 游戏主选单界面中使用了一些方向键
        	if (screenState == 1) {
        		++this.menuIndex;
        		if(this.menuIndex>4)
        		{
        			this.menuIndex=0;
        		}  
        	}
        	if(screenState == 9)
        	{
        		++cursor;
	               if (cursor > 2)
	               {
	               	cursor = 0;
	               }
        	}
            if(screenState==10) 
            {           
                ++cursor;
                if(cursor>5) 
                {
                	cursor=0;
                }
            }
            if(screenState == 11)
            {
            	++songIndex;
                if (songIndex > 8) 
                {
                	songIndex = 1;
                }
            }
            if(screenState == 2)
            {
            	++this.pauseCursor;
	            if (this.pauseCursor > 3) 
	            {
	            	this.pauseCursor = 0;
	            }
            }
            break;
        // cursor is a byte, so going below 0 gives -1, which the checks below wrap to the last
        // row.
        case UP:
        	// 游戏主界面中使用了一些方向键
        	if (screenState == 1) {
        	   	 --this.menuIndex;
                 if (this.menuIndex < 0) 
                 {
                   	this.menuIndex = 4;
                 }
        	}
        	if(screenState == 9)
        	{
        		--cursor;
                if(cursor<0)
                {
                	cursor=2;
                }
        	}        	        	
	        if(screenState==10) 
	        {
	             --cursor;
	             if(cursor<0) 
	             {
	             	cursor=5;
	             }
	        }
	        if(screenState == 11)
            {
                --songIndex;
                if (songIndex < 1) {
                	songIndex = 8;
                }
            }
	        if(screenState == 2)
	        {	        			        	
	        	// Unlike DOWN, UP changes the pause row only while the pause menu is open.
	        	if(paused)
                {
                	--this.pauseCursor;
		            if (this.pauseCursor < 0) 
		            {
		            	this.pauseCursor = 3;
		            }
	            }	        			        	
	        }	        					
            break;
        // Left and right move only the main-menu row, wrapping the same way as up and down.
        case LEFT:
        	if(screenState==1){
        		--this.menuIndex;
                if (this.menuIndex < 0) 
                {
                	this.menuIndex = 4;
                }
        	}
            break;
        case RIGHT:
        	// 游戏主界面中使用了一些方向键
        	if (screenState == 1) {
        		++this.menuIndex;
        		if(this.menuIndex>4)
        		{
        			this.menuIndex=0;
        		}  
        	}
            break;
        case FIRE:
            if(screenState==1) 
            {
                // Menu rows lead to difficulty, help, ranking and about; row 4 asks the midlet to
                // exit.
                if(this.menuIndex==0) 
                {
                	screenState=9;
                }
                else if(this.menuIndex==1)
                {
                	screenState=4;
                }
                else if(this.menuIndex==2) 
                {
                	screenState=5; 
                }
                else if(this.menuIndex==3) 
                {
                	screenState=7; 
                }
                else if(this.menuIndex==4) 
                {
                    midlet.exitGame();
                }
            }               
            else if(screenState==2) 
            {     
            	if(paused)
                {
                	switch(this.pauseCursor)
	                {
	                case 0:
	                	this.paused = false;
	                	break;
	                case 1:
	                	screenState=4;
		                break;
	                case 2:
		                screenState=7;
		                break;
	                // Abandons the round: the menu tune is queued, the state reset and the pause
	                // closed before the menu shows.
	                case 3:
	                	screenState=1;
	                	if(soundOn) 
	                    {
	                    	musicRestart=true;
	                    }
	                    this.resetGame();
	                	this.pauseCursor=0;
	                	paused=false;
		                break;
	            }
                }
            }
            else if(screenState == 9)
            {
            	// The row sets difficulty 1 to 3, and cursor is cleared so the song list opens on
            	// its first row.
            	switch(cursor)
                {
                case 0: 
                	screenState = 10; 
                	this.difficulty = 1;
                	cursor = 0;                	
                	break;               
                case 1:
                	screenState = 10;  
                	this.difficulty = 2;
                	cursor = 0;
                	break;		
                case 2:
                	screenState = 10;  
                	this.difficulty = 3;
                	cursor = 0;
                	break;		
			    }  
            }
            else if(screenState == 10)
            {
            	// 在选择歌曲界面，会判断所选歌曲是否已解锁
            	//未解锁时停止主循环并交给midlet处理
	       		 boolean level1Unlocked=false;
	           	 boolean level2Unlocked=false;
		         boolean level3Unlocked=false;
		         boolean level4Unlocked=false;
	        	try {
	        		RecordStore record = RecordStore.openRecordStore("1989", true);
	        		RecordEnumeration re = record.enumerateRecords(null, null, false);
	        		DataInputStream i = new DataInputStream(new ByteArrayInputStream(record.getRecord(re.nextRecordId())));
	        		level1Unlocked = i.readBoolean();// false表示锁住，true表示已开
	        		level2Unlocked = i.readBoolean();
	        		level3Unlocked = i.readBoolean();
	        		level4Unlocked = i.readBoolean();        		
	        		record.closeRecordStore();
	        	}
	        	catch (Exception e) {
	        		e.printStackTrace();
	            }
            	// Rows 0 and 1 give stages 1 and 2 freely; rows 2 to 5 give stages 3 to 6 only
            	// when their flag is true.
            	switch(cursor) // 所选择的歌曲
            	{
	        	case 0:
	        		screenState=11;
	        		stage=1;
	        		break;
	        	case 1:
	        		screenState=11;
	        		stage=2;
	        		break;
	        	case 2:
	        		if(level1Unlocked)
	        		{
	        		  screenState=11;
	                  stage=3; 
	             	}
	        		else
	        		{
	        		  this.finished = true;
	        		  this.midlet.showPayment();
	        		} 
	        		break;
	        	case 3:
	        		if(level2Unlocked)
	        		{
		        		screenState=11;
		                stage=4; 
	             	}
		       		else
		       		{		                
		       		  this.finished = true;
		       		  this.midlet.showPayment();
		       		}
	        		break;
	        	case 4:
	        		if(level3Unlocked)
	        		{
	        		  screenState=11;
	                  stage=5; 
	             	}
	        		else
	        		{
	        		  this.finished = true;
	        		  this.midlet.showPayment();
	        		}
	        		break;
	        	case 5:
	        		if(level4Unlocked)
	        		{
	        		 screenState=11;
	                 stage=6; 
	             	}
	        		else
	        		{
	        		  this.finished = true;
	        		  this.midlet.showPayment();
	        		}
	        		break;
            	}
            }
            else if(screenState == 11)
            {
          		 // Same speed check as in enterScreen; the four song flags are skipped to reach
          		 // the four speed flags.
          		 boolean level5Unlocked=false;
	        	 boolean level6Unlocked=false;
	        	 boolean level7Unlocked=false;
	        	 boolean level8Unlocked=false;
              		try {
                		RecordStore record = RecordStore.openRecordStore("1989", true);
                		RecordEnumeration re = record.enumerateRecords(null, null, false);
                		DataInputStream i = new DataInputStream(new ByteArrayInputStream(record.getRecord(re.nextRecordId())));
                		i.readBoolean();// false表示锁住，true表示已开
                		i.readBoolean();
                		i.readBoolean();
                		i.readBoolean();        		
                		level5Unlocked = i.readBoolean();  
                		level6Unlocked = i.readBoolean();
                		level7Unlocked = i.readBoolean();
                		level8Unlocked = i.readBoolean();
                		record.closeRecordStore();
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                    }
                	// Sizes tiles for the stage just chosen and clears the previous round, before
                	// playStageMusic runs.
                	this.resetGame();
                	switch(songIndex) // 所选择的速度
                	{
                	case 1:
                		screenState=2;
                		playStageMusic();
                		break;
                	case 2:
                		screenState=2;
                		playStageMusic();
                		break;
                	case 3:
                		screenState=2;
                		playStageMusic();
                		break;
                	case 4:
                		screenState=2;
                		playStageMusic();        		
                		break;
                	case 5:
                		if(level5Unlocked)
                		{
                		  screenState=2;
                		  playStageMusic(); 
                     	}
                		else
                		{
                		  this.finished = true;
                		  this.midlet.showPayment();
                		}
                		break;
                	case 6:
                		if(level6Unlocked)
                		{
                		  screenState=2; 
                		  playStageMusic();  
                     	}
                		else
                		{
                		  this.finished = true;
                		  this.midlet.showPayment();
                		}
                		break;
                	case 7:
                		if(level7Unlocked)
                		{
                		  screenState=2;
                		  playStageMusic(); 
                     	}
                		else
                		{
                		  this.finished = true;
                		  this.midlet.showPayment();
                		}
                		break;
                	case 8:
                		if(level8Unlocked)
                		{
                		  screenState=2;
                		  playStageMusic(); 
                     	}
                		else
                		{
                		  this.finished = true;
                		  this.midlet.showPayment();
                		}
                		break;
                	}            
            }
        }
        // Number keys act on the play lanes and the sound prompt; the two soft keys use their
        // device codes, -7 and -6.
        switch (keyCode) 
        {          
        // Key 0 during unpaused play stops the loop and hands over to the midlet's payment screen,
        // as the energy hint says.
        case KEY_NUM0:
        	if((screenState == 2) && (!paused))
        	{
        		this.finished = true;
        		this.midlet.showPayment();
        	}
        	break;
        case KEY_NUM1:
            // Any screen other than the intro takes the first answer to the sound prompt; later
            // presses of key 1 only act as a lane key.
            if (this.introDone == 0 && screenState != 0) 
            {
                this.soundOn = true;
                screenState = 1;
                this.introDone = 1;
                this.musicRestart = true;
            }
            if (screenState == 2 && !paused) {
            	if(!this.keysDown[0])
            	{
            		this.keysDown[0] = true;
            	}
            }
            break;
        // Keys 1, 4, 5, 6 and 3 press lanes 0 to 4 from left to right.
        case KEY_NUM3:
        	if(screenState == 2 && !paused) {
            	if(!this.keysDown[4])
            	{
            		this.keysDown[4] = true;
            	}
            }
            break;
        case KEY_NUM4:
        	if(screenState == 2 && !paused) 
        	{
        		if(!this.keysDown[1])
            	{
        			this.keysDown[1] = true;
            	}
            }
            break;
        case KEY_NUM5:
        	// After key 0 stops the loop during play, key 5 clears the stop flag and re-enters
        	// through enterScreen, which starts a new thread and pauses the round.
        	if (screenState == 2 && finished) 
        	{
        		finished = false;
                this.enterScreen();
                return;
        	}
        	if(!this.keysDown[2] && !paused)
            {
                this.keysDown[2] = true;
            }
            break;
        case KEY_NUM6:
        	if(screenState == 2 && !paused) {
        		if(!this.keysDown[3])
        		{
        			this.keysDown[3] = true;
        		}
            }
            break;
        // Key 2 answers the sound prompt with sound off; it has no lane.
        case KEY_NUM2:
        	if (this.introDone == 0 && screenState != 0) 
        	{
                this.soundOn = false;
                screenState = 1;
                this.introDone = 1;
            }
            break;        
        // From any info or selection screen, back goes to the main menu, or returns to the paused
        // round when it was opened from the pause menu. On the end screen it opens the name form
        // instead.
        case -7: // 软键：返回，结束画面时输入姓名
        	if (screenState == 4||screenState==5||screenState==7||screenState==10||screenState==11||screenState==9) 
        	{
        		if(!paused)
        		{
        			screenState = 1;
        			cursor = 0;
		        }
		        else
		        {
		        	screenState = 2;
		        }
            }
            else if(screenState == 3)
            {
        		    showNameForm();
            }          
            break;
        // Of the screen states in use, only 2 and 6 pass the test, and a player must exist and the
        // loop must be running; an open pause menu is left as it is.
        case -6: // 软键：打开暂停菜单
            if (screenState != 1 && screenState!=0 && musicPlayer != null && screenState!=3&& screenState!=9 && screenState!=10 && screenState!=11 && !this.finished && screenState!=4&& screenState!=5&& screenState!=7) {
            	if (!this.paused){
            		this.paused = true;
            		this.pauseCursor = 0;
            	}
            }
            break;
        default:
            break;
        }
	}

	/**
	 * Loads "/" + name + ".png" on first use and keeps it. If loading fails nothing is stored, so
	 * the call returns null and the next call tries again.
	 */
	private Image loadImage(String name) {
		if (!this.imageCache.containsKey(name)) {
			try {
				this.imageCache.put(name, Image.createImage("/"+name+".png"));
			}
			catch (IOException e) {
				System.out.println("Image load fail" + e.getMessage());
			}
		}
		return (Image)this.imageCache.get(name);
	}

	private void drawClipped(Graphics g, Image img, int srcX, int srcY, int destX, int destY, int w, int h){
		// The clip is the destination rectangle. The image is shifted so (srcX, srcY) lands at
		// (destX, destY).
		g.setClip(destX, destY, w, h);
        // Drawing the image at dest - src puts source point (srcX, srcY) at the destination; with
        // srcX 133 and destX 126, the image's left edge lands at x -7.
        g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores a full-screen clip, so later drawing is not cut to this rectangle.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Swaps in the tune for the current stage, for example "/music3.mid" for stage 3. The player
     * is always created and realized, but it only starts when sound is on. Only IO and media
     * failures are caught and printed.
     */
    private void playStageMusic()
    {
    	if(musicPlayer!=null)
        {
    		musicPlayer.close();
        }
        try {
        	// stage must already be set; resetGame and a stage choice come before each call.
        	musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music" + this.stage + ".mid"), "audio/midi");
        	musicPlayer.realize();
            if (this.soundOn) 
            {
                // The guard is set so that the next menu paint rebuilds the menu tune instead of
                // keeping this one.
                this.musicRestart = true;
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } catch (MediaException e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Reloads the sorted list and inserts the entry before the first lower score, so a tie goes
     * below the existing entry. For scores 50, 30, 0 and a new 30, it lands at place 3 and the old
     * 0 moves down. A score no higher than every entry changes nothing.
     */
    private void addRankEntry(String name, int newScore) {
        this.loadRanks();
        for (int i = 0; i < this.rankScores.length; i++) {
            if (this.rankScores[i] < newScore) {
                // Shifts lower places down by one from the bottom up; the old tenth entry is
                // dropped.
                for (int j = this.rankScores.length - 2; j >= i; j--) {
                	rankNames[j + 1] = rankNames[j];
                    this.rankScores[j + 1] = this.rankScores[j];
                }
                rankNames[i] = name;
                this.rankScores[i] = newScore;
                try {
                    RecordStore rs = RecordStore.openRecordStore("000", true);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream o = new DataOutputStream(bo);
                    // Place j goes to record id j + 1, the layout loadRanks reads; the buffer is
                    // reset after each record so every record holds one entry.
                    for (int j = 0; j < 10; j++) {
                        o.writeUTF(rankNames[j]);
                        o.writeInt(rankScores[j]);
                        byte[] r = bo.toByteArray();
                        rs.setRecord(j + 1, r, 0, r.length);
                        bo.reset();
                    }
                    rs.closeRecordStore();
                    // Ends the outer search after the first insert, whether saving worked or
                    // failed.
                    break;
                } catch (RecordStoreFullException e) {
                    System.out.println(e.getMessage());
                    break;
                } catch (RecordStoreNotFoundException e) {
                    System.out.println(e.getMessage());
                    break;
                } catch (RecordStoreException e) {
                    System.out.println(e.getMessage());
                    break;
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    break;
                }
            }
        }
    }
    
    /**
     * Rebuilds both arrays from the ranking store and sorts them high to low, keeping each name
     * with its score. An empty store is first seeded with ten identical zero-score records. A
     * failure is only printed and leaves any unread places unset.
     */
    private void loadRanks() {
        this.rankNames = new String[10];
        this.rankScores = new int[10];
		try {
			RecordStore rs = RecordStore.openRecordStore("000", true);
			// Seeding happens only on first use; the ten adds give record ids 1 to 10, the layout
			// addRankEntry overwrites.
			if (rs.getNumRecords() == 0) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(bo);
				o.writeUTF("如风");
				o.writeInt(0);
				byte[] r = bo.toByteArray();
				for (int j = 0; j < 10; j++) {
					rs.addRecord(r, 0, r.length);
				}
				o.close();
				bo.close();
			}
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				// Record id i + 1 holds place i, as addRankEntry writes it, whatever order the
				// enumeration gives.
				int i = re.nextRecordId() - 1;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 1)));
	            this.rankNames[i] = in.readUTF();
	            this.rankScores[i] = in.readInt();
	        }
	        rs.closeRecordStore();
	    } catch (Exception e) {
	        System.out.println(e.getMessage());
	    }
        // Bubble sort, descending; it swaps only on a strictly lower score, so equal scores keep
        // their order.
        for (int i = 0; i < this.rankScores.length - 1; i++) {
            for (int j = 0; j < this.rankScores.length - i - 1; j++) {
                if (this.rankScores[j] < this.rankScores[j + 1]) {
                    final int temp = this.rankScores[j];
                    final String tempName = this.rankNames[j];
                    this.rankScores[j] = this.rankScores[j + 1];
                    this.rankNames[j] = this.rankNames[j + 1];
                    this.rankScores[j + 1] = temp;
                    this.rankNames[j + 1] = tempName;
                }
            }
        }
    }

    /**
     * Handles the name form's OK command, matched by its label. The score is saved before
     * resetGame zeroes it, the ranking screen is chosen, and the canvas is shown again with the
     * loop still running.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c.getLabel().equals("确定")) {
        	// 保存成绩并清空游戏数据
        	this.canPause = true;
            // The command and form are dropped, so the next round's end builds a new form.
            nameForm.removeCommand(okCommand);
            this.addRankEntry(nameField.getString(), this.score);
            screenState = 5;
            nameForm = null;
            okCommand = null;
            resetGame();
            // 显示游戏画布
            midlet.display.setCurrent(this);
        }
    }
}
