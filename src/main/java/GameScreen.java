/*
 * Runs the front-end screen: a timed splash and intro, a wait screen while a level starts, a
 * two-tab best-times table, and a tree of menus and text screens. The constructor builds every
 * menu item, menu and screen as static fields, linking each to a parent so BACK can climb the
 * tree. tick advances the splash and intro timers, handleKey moves currentMenu through the tree
 * and starts levels, and paint draws whichever state is active using the layout values set by
 * enterMenu and loadImages. Options, unlocked levels and best times go to a byte stream in
 * saveState and come back from the record store in loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
	// ========================================================
	// =============== Constants ==============================
	// ========================================================
	public static int unlockedLevels=1;

	public static final int bottomMargin			   = 5;
	public static final int centerX                   = HALF_WIDTH;

	/**
	 * Top row of the best-times table, set by loadImages.
	 */
	public static int        menuTop;
	public static String     label                     = "??";
	/**
	 * Vertical position passed to currentMenu.paint, recomputed by updateLayout.
	 */
	public static int baseY							=0;

	public static int		 width;
	public static int        fontHeight;

	// ========================================================
	// =============== Fields =================================
	// ========================================================
	public GameContext       owner;

	/**
	 * splashVisible, introVisible and gameStarting are checked in that order by handleKey and
	 * paint, so the first one that is set decides what a key does and what is drawn.
	 */
	public boolean           splashVisible = true;
	public boolean			 introVisible=true;
	/**
	 * Counted down once per tick; because the test uses the value before decrementing, 30 hides
	 * the splash on the 32nd tick.
	 */
	public int				 splashTimer=10*3;
	public int				 introTimer=10;



	/**
	 * Shared counter that tick moves by pulseStep, bouncing between 0 and 11.
	 */
	public static int pulse=0;
	public static int pulseStep=1;

	// menu items
	public static MenuItem playMenuItem;
	public static MenuItem levelsMenuItem;
	public static MenuItem scoresMenuItem;
	public static MenuItem settingsMenuItem;
	public static MenuItem exitMenuItem;


	public static MenuItem soundMenuItem;
	public static MenuItem backMenuItem;
	public static MenuItem creditsMenuItem;
	public static MenuItem tutorialMenuItem;
	public static MenuItem highScoresMenuItem;
	public static MenuItem modeMenuItem;
	public static OptionItem musicOption;
	public static OptionItem vibrateOption;
	public static OptionItem speedOption;
	public static MenuItem statsMenuItem;
	public static MenuItem rankMenuItem;
	public static MenuItem level1Item;
	public static MenuItem level2Item;
	public static MenuItem level3Item;
	public static MenuItem level4Item;
	public static MenuItem level5Item;


	// menus
	public static Menu mainMenu;
	public static Menu levelMenu;
	public static Menu playMenu;
	public static Menu scoresMenu;
	public static Menu optionsMenu;
	public static Menu aboutMenu;
	public static Menu confirmMenu;
	public static Menu currentMenu;

	// screens
	public static MenuScreen helpScreen;
	public static MenuScreen statsScreen;
	public static MenuScreen rankScreen;
	public static MenuScreen creditsScreen;
	public static MenuScreen tutorialScreen;



	// images
	public Image[] images = null;
	public Image background = null;
	public Image[] splashImages = null;
	public static Image titleImage = null;
	public static Image iconImage = null;
	public static Image panelImage = null;
	public static Image overlayImage = null;

	// credits
	public boolean creditsActive = false;
	public boolean tutorialActive = false;
	public boolean highScoresActive = false;
	public int highScoreTab = 0;

	// wait-screen
	public boolean gameStarting = false;


	/**
	 * Footer layout for the credits and tutorial screens, computed in enterMenu from the width of
	 * label.
	 */
	public int labelWidth, labelOffset;

	// ========================================================
	// =============== Constructor ============================
	// ========================================================
	public GameScreen(GameContext owner)
	{
		fontHeight = MonsterPolice.fontHeight[0];

		try
		{
			this.owner = owner;

			playMenuItem = new MenuItem(0);
			levelsMenuItem = new MenuItem(1);
			scoresMenuItem = new MenuItem(2);
			settingsMenuItem = new MenuItem(3);
			exitMenuItem = new MenuItem(4);

			soundMenuItem = new MenuItem(5);
			soundMenuItem.enabled = false;
			
			
			creditsMenuItem = new MenuItem(7);
			tutorialMenuItem = new MenuItem(8);
			highScoresMenuItem = new MenuItem(9);

			backMenuItem = new MenuItem(28);

			modeMenuItem = new MenuItem(10);
			// These two items are built but not kept or added to any menu.
			new MenuItem( 11);
			new MenuItem( 12);
			musicOption = new OptionItem( 13, 26, 2);
			vibrateOption = new OptionItem( 14, 26, 2);
			speedOption = new OptionItem( 30, 36, 2);


			statsMenuItem = new MenuItem(15);
			rankMenuItem = new MenuItem(32);

			level1Item = new MenuItem(16);
			level2Item = new MenuItem(18);
			level3Item = new MenuItem(20);
			level4Item = new MenuItem(22);
			level5Item = new MenuItem(24);

			// build menus
			mainMenu = new Menu(132, 176);
			mainMenu.addItem(playMenuItem);
			mainMenu.addItem(levelsMenuItem);
			mainMenu.addItem(scoresMenuItem);
			mainMenu.addItem(settingsMenuItem);
			mainMenu.addItem(exitMenuItem);
			currentMenu = mainMenu;

			levelMenu = new Menu(132, 176);
			levelMenu.addItem(soundMenuItem);
			levelMenu.addItem(creditsMenuItem);
			levelMenu.addItem(tutorialMenuItem);
			levelMenu.addItem(highScoresMenuItem);
			levelMenu.addItem(backMenuItem);
			levelMenu.parent = mainMenu;

			scoresMenu = new Menu(132, 176);
			scoresMenu.addItem(modeMenuItem);
			scoresMenu.addItem(backMenuItem);
			scoresMenu.parent = levelMenu;


			playMenu = new Menu(132, 176);
			playMenu.addItem(musicOption);
			playMenu.addItem(vibrateOption);
			playMenu.addItem(speedOption);
			playMenu.addItem(backMenuItem);
			// Option rows take twice the option spacing between them.
			playMenu.itemSpacing = OptionItem.spacing << 1;
			playMenu.parent = mainMenu;

			optionsMenu = new Menu(132, 176);
			optionsMenu.addItem(rankMenuItem);
			optionsMenu.addItem(statsMenuItem);
			optionsMenu.addItem(backMenuItem);
			optionsMenu.parent = mainMenu;

			// The five level items sit here; reaching this menu from the credits screen is how a
			// chosen level is started.
			confirmMenu = new Menu(132, 176);
			confirmMenu.addItem(level1Item);
			confirmMenu.addItem(level2Item);
			confirmMenu.addItem(level3Item);
			confirmMenu.addItem(level4Item);
			confirmMenu.addItem(level5Item);
			confirmMenu.addItem(backMenuItem);
			confirmMenu.parent = levelMenu;

			aboutMenu = new Menu(132, 176);
			aboutMenu.addItem(level1Item);
			aboutMenu.addItem(backMenuItem);
			aboutMenu.parent = levelMenu;

			// build screens
			helpScreen = new MenuScreen(132, 176, 29);
			helpScreen.parent = mainMenu;

			statsScreen = new MenuScreen(132, 176, 31);
			statsScreen.parent = optionsMenu;

			rankScreen = new MenuScreen(132, 176, 33);
			rankScreen.parent = optionsMenu;

			creditsScreen = new MenuScreen(132, 176, 34);
			creditsScreen.parent = levelMenu;

			tutorialScreen = new MenuScreen(132, 176, 35);
			tutorialScreen.parent = levelMenu;
		}
		catch (Exception e)
		{
		}

		splashVisible = true;
	}

	public final void startGame(int level, int extras)
	{
		// Turning soundOn on also enables soundMenuItem the next time enterMenu runs, which lets
		// that item reopen the game.
		owner.game.soundOn=true;
		owner.game.setup( level, speedOption.value, extras);

		// Leaves levelMenu selected at row 1, so returning to the menus lands there.
		currentMenu = levelMenu;
		currentMenu.selectedIndex = 1;

		owner.showGame( owner.game);
		// Blocks all keys and makes paint show the wait text until enterMenu clears it.
		gameStarting = true;
	}

	// ========================================================
	// =============== Screen - Implementation ================
	// ========================================================
	public final void handleKey(int key)
	{
		// During splash or intro any key only dismisses the current stage and does nothing else.
		if (splashVisible)
		{
			splashVisible = false;
			return;
		}
		else if (introVisible)
		{
			introVisible = false;
			return;
		}
		else if (gameStarting)
		{
			return;
		}

		// 305 is BACK; 299 and 304 select, as the switch below shows.
		if (key == 305)
		{
			// BACK
			if (currentMenu != mainMenu)
			{
				currentMenu = currentMenu.parent;
				currentMenu.enter();

				creditsActive = false;
				tutorialActive = false;
				highScoresActive = false;
				return;
			}
			// main menu itself: move the cursor to the last row (exit)
			currentMenu.selectedIndex = ((Menu) currentMenu).items.size()-1;
		}

		if (creditsActive)
		{
			// On the credits screen, select opens the level list at its first row; any other key
			// is swallowed.
			if (key == 299 || key == 304)
			{
				currentMenu = confirmMenu;
				currentMenu.selectedIndex = 0;
				currentMenu.enter();
				creditsActive = false;
			}
			return;
		}
		else if (tutorialActive)
		{
			if (key == 299 || key == 304)
			{
				((MenuScreen) currentMenu).scrollOffset = 0;
				currentMenu = levelMenu;
				currentMenu.enter();
				currentMenu.selectedIndex = 0;

				// Seeding from the clock makes the level picked after the tutorial vary between
				// runs; the level is in 0..4 and the extras flag is 1.
				Random rnd = new Random();
				rnd.setSeed(System.currentTimeMillis());
				startGame(Math.abs(rnd.nextInt())%5,1);
				tutorialActive=false;
				return;
			}
		}
		else if (highScoresActive)
		{
			// On the best-times table, select or any of these other keys flips highScoreTab
			// between 0 and 1; other keys fall through.
			if (key == 299 || key == 304
				|| key == 302 || key == 303
				|| key == 300 || key == 301)
			{
				highScoreTab++;
				if (highScoreTab==2) highScoreTab=0;
				return;
			}
		}

		// Option values are recorded before the key is handled so changes can be detected after
		// it, for vibration and sound feedback.
		int currVibrateOptionValue = vibrateOption.value;
		int currMusicOptionValue = musicOption.value;

		// Text screens take every non-BACK key themselves, for example to scroll.
		if (currentMenu instanceof MenuScreen)
		{
			currentMenu.handleKey( key);
			return;
		}
		else
		{
			switch (key)
			{
			case 299:
			case 304:
				MenuItem item = currentMenu.selectedItem();

				// ignore disabled entries entirely (no sound, no navigation)
				if (!item.enabled)
				{
					return;
				}

				if (item == playMenuItem)
				{
					currentMenu = levelMenu;
					currentMenu.selectedIndex = 1;
					currentMenu.enter();
				}
				else if (item == soundMenuItem)
				{
					// Only reopens the game when one has been started, since soundOn is set by
					// startGame.
					if (owner.game.soundOn)
					{
						currentMenu = levelMenu;
						currentMenu.selectedIndex = 1;
						owner.showGame( owner.game);
						gameStarting = true;
					}
				}
				else if (item == highScoresMenuItem)
				{
					highScoresActive = true;
					currentMenu = scoresMenu;
					currentMenu.selectedIndex = 0;
				}
				else if (item == levelsMenuItem)
				{
					currentMenu = playMenu;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == scoresMenuItem)
				{
					currentMenu = optionsMenu;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == rankMenuItem)
				{
					currentMenu = rankScreen;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == statsMenuItem)
				{
					currentMenu = statsScreen;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == settingsMenuItem)
				{
					currentMenu = helpScreen;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == backMenuItem)
				{
					currentMenu = currentMenu.parent;
					currentMenu.enter();
				}
				else if (item == exitMenuItem)
				{
					owner.exit();
				}
				else if (item == creditsMenuItem)
				{
					creditsActive = true;
					currentMenu = creditsScreen;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == tutorialMenuItem)
				{
					tutorialActive = true;
					currentMenu = tutorialScreen;
					currentMenu.selectedIndex = 0;
					currentMenu.enter();
				}
				else if (item == level1Item)
				{
					startGame( 0, 0);
				}
				else if (item == level2Item)
				{
					startGame( 1, 0);
				}
				else if (item == level3Item)
				{
					startGame( 2, 0);
				}
				else if (item == level4Item)
				{
					startGame( 3, 0);
				}
				else if (item == level5Item)
				{
					startGame( 4, 0);
				}
				else if (item instanceof OptionItem)
				{
					// Every option row advances its value through cycle; the checks after the
					// switch react to the change.
					OptionItem option = (OptionItem) item;
					option.cycle();
				}

				break;

			default:
				currentMenu.handleKey( key);
			}
		}

		int currVibrateOptionValue2 = vibrateOption.value;
		// Vibrates only when the vibrate value drops by exactly one, for example from 1 to 0, and
		// not on other changes.
		if(currVibrateOptionValue2-currVibrateOptionValue==-1)
		{
			MonsterPolice.vibrate();
		}

		// Any change of the music value plays sound 0 as an audible sample.
		if (currMusicOptionValue != musicOption.value)
		{
			MonsterPolice.playSound( 0);
		}
	}

	public final void onKeyReleased(int key)
	{
	}

	public static final void updateLayout()
	{
		// vertically center the current menu below the title area
		final int menuHeight = 65 + (fontHeight<<1);
		baseY = 60 + ((176 - menuHeight) >> 1) - (currentMenu.height >> 1);
	}

	// ========================================================
	// =============== Screen - Paint =========================
	// ========================================================
	public final void paint(Graphics g)
	{
		g.setClip( 0, 0, 132, 176);

		if (splashVisible)
		{
			g.setColor( 0x000000);
			g.fillRect(0,0, 132, 176);
			// Centered on the 176-pixel-high screen at height 88.
			g.drawImage( splashImages[0], HALF_WIDTH, 88, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		else if (introVisible)
		{
			g.drawImage( background, 0, 0, 0);
			return;
		}
		else if (gameStarting)
		{
			g.drawImage( background, 0, 0, 0);
			int width = MonsterPolice.getGraphicTextWidth( 42, 0) >> 1;
			// Wait text 42 is centered horizontally above the footer while gameStarting is set.
			MonsterPolice.drawGraphicText(42,0, HALF_WIDTH - width, 176-fontHeight - bottomMargin-2, g);
			return;
		}
		else if (highScoresActive)
		{
			int xx = 0;
			int cnt=0;
			g.drawImage( background, 0, 0, 0);
			// Title text 36 or 37 follows the selected tab.
			int width = MonsterPolice.getGraphicTextWidth( 36+highScoreTab, 0) >> 1;
			MonsterPolice.drawGraphicText(36+highScoreTab,0, HALF_WIDTH - width, menuTop, g);
			int i;
			for(i=0;i<5;i++)
			{
				String s;
				// Times of 1000 or more are shown as "---"; for example 42 prints "42 SEC."
				// right-aligned at x 122.
				if (LevelData.bestTimes[highScoreTab][i]<1000)
				{
					s=""+ LevelData.bestTimes[highScoreTab][i]+" SEC.";
				}
				else
				{
					s="---";
				}
				width=MonsterPolice.getTextWidth(s, 0,0);
				
				// The row names use text ids 16, 18, 20, 22 and 24, the same ids the level items
				// use, so each row is labelled like its level entry.
				MonsterPolice.drawGraphicText(16+(i<<1),0, 10, menuTop+(cnt+1)*(fontHeight+2), g);
				MonsterPolice.drawGraphicText(s, 122-width, menuTop+(cnt+1)*(fontHeight+2),0, 0, g);
				cnt++;
			}

			String s;

			// A sixth row under the five levels shows the tab's total from LevelData.totals.
			MonsterPolice.drawGraphicText(8,0, 10, menuTop+(cnt+1)*(fontHeight+2), g);
			s=""+ LevelData.totals[highScoreTab];
			width=MonsterPolice.getTextWidth(s, 0,0);
			MonsterPolice.drawGraphicText(s, 122-width, menuTop+(cnt+1)*(fontHeight+2),0, 0, g);

			MonsterPolice.drawGraphicText(41,0, 5, 176 - fontHeight - bottomMargin, g);
			MonsterPolice.drawGraphicText(28,0,  127-MonsterPolice.getGraphicTextWidth(28, 0),  176 - fontHeight - bottomMargin, g);
			return;
		}

		// background
		g.drawImage( background, 0, 0, 0);

		if (creditsActive || tutorialActive)
		{
			MonsterPolice.drawGraphicText(38,0,5, 176 - fontHeight - bottomMargin, g);

			// Text 5 and label are drawn as one centered pair: text 5 starts labelOffset left of
			// centre and label ends labelOffset right of it.
			MonsterPolice.drawGraphicText(5,0, HALF_WIDTH-labelOffset, 176 - fontHeight - bottomMargin-2, g);
			MonsterPolice.drawGraphicText( label, HALF_WIDTH+labelOffset-labelWidth,    176 - fontHeight - bottomMargin-2, 0,1, g);

			MonsterPolice.drawGraphicText(39,0,  127-MonsterPolice.getGraphicTextWidth(39, 0),  176 - fontHeight - bottomMargin, g);
		}
		else
		{
			// Footer soft-key labels depend on the menu: the option menu shows 41 and 28, plain
			// menus show 40 on the left, and every menu except the main one shows 28 on the right.
			if (currentMenu==playMenu)
			{
				MonsterPolice.drawGraphicText(41,0, 5, 176 - fontHeight - bottomMargin, g);
				MonsterPolice.drawGraphicText(28,0,  127-MonsterPolice.getGraphicTextWidth(28, 0),  176 - fontHeight - bottomMargin, g);
			}
			else
			{
				if (!(currentMenu instanceof MenuScreen))
				{
					MonsterPolice.drawGraphicText(40,0, 5, 176 - fontHeight - bottomMargin, g);
				}
				if (currentMenu!=mainMenu)
				{
					MonsterPolice.drawGraphicText(28,0, 127-MonsterPolice.getGraphicTextWidth(28, 0), 176 - fontHeight - bottomMargin, g);
				}
			}

		}

		g.setClip( 0, 0, 132, 176);
		currentMenu.paint( g, centerX, baseY);
	}

	// ========================================================
	// =============== Screen - Resources ================
	// ========================================================
	public final void loadImages()
	{
		images = new Image[7];
		// Image slots used here: 0 background, 1 and 3 splash, 2 title, 4 icon, 5 panel, 6
		// overlay.
		owner.loadImages( "m", images);

		background = images[0];

		// Splash images are only kept while the splash is still due; otherwise their slots are
		// cleared at once.
		if (splashVisible)
		{
			splashImages = new Image[2];
			splashImages[0] = images[1];splashImages[1] = images[3];
		}
		else
		{
			images[1] = null;images[3] = null;
		}


		panelImage = images[5];
		overlayImage = images[6];

		titleImage = images[2];
		iconImage = images[4];

		// top row of the high score table, kept clear of the footer
		menuTop = Math.min(60 + ((176 - (65 + fontHeight + 7)) >> 1) - 4 * (fontHeight + 2), 176 - (5 + fontHeight + 7 + 8 * (fontHeight + 2)));
	}

	public final void enterMenu()
	{
		// Called on each return to the menus: reloads images, clears the credits, tutorial and
		// wait flags, and rebuilds layout-dependent values.
		loadImages();
		creditsActive = false;
		tutorialActive = false;
		gameStarting = false;

		soundMenuItem.enabled = owner.game.soundOn;

		// When soundMenuItem is disabled the selection starts on row 1, since select ignores a
		// disabled row.
		if (soundMenuItem.enabled)
		{
			levelMenu.selectedIndex = 0;
		}
		else
		{
			levelMenu.selectedIndex = 1;
		}

		labelWidth = MonsterPolice.getTextWidth(label, 0, 1);
		// For example, a label 12 wide and text 5 30 wide give labelOffset (12 + 30 + 1) >> 1 =
		// 21.
		labelOffset = (labelWidth + MonsterPolice.getGraphicTextWidth(5, 0) + 1) >> 1;

		// unlockedLevels is a count: a value of 3 enables the first three level items and disables
		// the last two.
		level1Item.enabled = unlockedLevels > 0;
		level2Item.enabled = unlockedLevels > 1;
		level3Item.enabled = unlockedLevels > 2;
		level4Item.enabled = unlockedLevels > 3;
		level5Item.enabled = unlockedLevels > 4;

		updateLayout();

		MonsterPolice.playSound( 0);
	}

	public final void saveState( DataOutputStream out)
	{
		// Field order must match loadState exactly: three option values, soundOn, unlockedLevels,
		// five pairs of best times by tab, then both totals, 65 bytes in all.
		try
		{
			out.writeInt( vibrateOption.value);
			out.writeInt( musicOption.value);
			out.writeInt( speedOption.value);
			out.writeBoolean( owner.game.soundOn);

			out.writeInt( unlockedLevels);
			for (int i=0;i<=4;i++)
			{
				out.writeInt( LevelData.bestTimes[0][i]);
				out.writeInt( LevelData.bestTimes[1][i]);
			}

			out.writeInt( LevelData.totals[0]);
			out.writeInt( LevelData.totals[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final boolean loadState()
	{
		// Returns false when no saved record exists, leaving the defaults in place.
		byte[] state = MonsterPolice.readFromRMS( "bp_mpM1.01");

		if (state != null)
		{
			ByteArrayInputStream bin = new ByteArrayInputStream( state);
			DataInputStream in = new DataInputStream( bin);

			try
			{
				// Fields are assigned as they are read, so if reading fails partway the values
				// read so far stay set while false is returned.
				vibrateOption.value = in.readInt();
				musicOption.value = in.readInt();
				speedOption.value = in.readInt();
				owner.game.soundOn = in.readBoolean();

				unlockedLevels = in.readInt();

				for (int i=0;i<=4;i++)
				{
					LevelData.bestTimes[0][i] = in.readInt();
					LevelData.bestTimes[1][i] = in.readInt();
				}

				LevelData.totals[0] = in.readInt();
				LevelData.totals[1] = in.readInt();

				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}

	public final void releaseImages()
	{
		background = null;
		titleImage = null;
		iconImage = null;

		// Only the first three slots are cleared before the whole array is dropped.
		for (int i = 0; i < 3; ++i)
		{
			images[i] = null;
		}

		images = null;
	}

	public final void stopGame()
	{
		releaseImages();
		// Sound 100 is played when leaving the menus for a game.
		MonsterPolice.playSound( 100);
	}

	
	// ========================================================
	// =============== Screen - Frame-based updates ===========
	// ========================================================
	public final void tick()
	{
		if (splashVisible)
		{
			// A key press may end the splash sooner; the timer only covers the case where none
			// arrives.
			if (splashTimer--<0)
			{
				splashVisible=false;
			}
		}
		else if (introVisible)
		{
			// The intro starts counting only after the splash is gone and hides on its 12th tick
			// from 10; its end also drops the splash images.
			if (introTimer--<0)
			{
				introVisible=false;
				splashImages[0] = null;
				splashImages[1] = null;
				splashImages=null;
			}

		}

		// bounce the pulse counter back and forth
		pulse=pulse+pulseStep;
		// Reversing at 11 and at 0 keeps pulse swinging in 0..11 on every tick, whatever stage is
		// showing.
		if (pulse>10)
		{
			pulseStep=-1;
		}
		else if (pulse<1)
		{
			pulseStep=1;
		}
	}
}
