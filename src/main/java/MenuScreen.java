/*
 * Runs the game's front-end menus: a splash and logo phase counted down by update, then a tree of
 * Menu and InfoMenu objects built once in the constructor, linked through their parent fields,
 * with the static `current` marking the one shown. keyPressed filters keys through mode flags
 * (splash, logo, stageStarting, tutorialActive, randomActive, scoresActive) before passing them to
 * the selected item, and paint checks the same flags in much the same order to choose what to
 * draw. Starting a stage hands the screen to game.race and sets stageStarting until refreshMenu
 * clears it. refreshMenu also recomputes which items are enabled from unlockedLevels and race
 * state, then positions the menu. saveState and loadState move options, progress and Backdrop best
 * times through one fixed field order, and loadImages must run before paint because it fills
 * background and the splash images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {

  /* Settings */
  public static int unlockedLevels = 1;
  /** The gap kept between the bottom soft-key labels and the screen edge. */
  public static final int margin = 5;
  /**
   * Y of the score-tab title, set in loadImages. Each row below it sits a further fontHeight + 2
   * pixels down.
   */
  public static int scoreTop;
  /**
   * Drawn in the tutorial and endless footer. Its pixel width is cached in nameWidth by
   * refreshMenu, so set it before refreshMenu runs.
   */
  public static String playerName = "??";
  /**
   * Top y that paint passes to current.paint. It is set only by layoutMenu.
   */
  public static int menuY = 0;
  /**
   * Copied from MonsterPolice.fontHeight[0] in the constructor. Every footer and score-row
   * position is derived from it.
   */
  public static int fontHeight;

  public GameHost game;

  /* Screens */
  public boolean showingSplash = true;
  public boolean showingLogo = true;
  /**
   * update compares the old value before decrementing, so 30 keeps the splash for 31 updates and
   * clears it on the 32nd. 10 likewise ends the logo on the 12th update after that.
   */
  public int splashTicks = 30;
  public int logoTicks = 10;

  /* Animation */
  public static int animTick = 0;
  /**
   * Starting from 0, animTick climbs to 11, where animStep flips to -1. It then falls to 0 and
   * climbs again, so it stays within 0..11.
   */
  public static int animStep = 1;

  /* Options */
  public static MenuItem newGameItem, optionsItem, bonusItem, scoresItem, exitItem, backItem, continueItem, tutorialItem, endlessItem, bestTimesItem, resetItem;
  public static ValueItem sfxOption, vibrateOption, difficultyOption;

  /* Extras */
  public static MenuItem extraItem, achievementsItem, level1Item, level2Item, level3Item, level4Item,
      level5Item, level6Item, level7Item, level8Item, level9Item, level10Item, levelsAItem, levelsBItem;

  /* Menus */
  public static Menu levelsMenuA, levelsMenuB, mainMenu, playMenu, optionsMenu, bestTimesMenu, bonusMenu, chapterMenu,
      levelGroupMenu, current;

  /**
   * While one of these is current, keyPressed sends keys to its own keyPressed for scrolling. The
   * back key returns to the parent set in the constructor.
   */
  public static InfoMenu scoresScreen, extrasScreen, achievementsScreen, tutorialScreen, endlessScreen;

  /* Graphics */
  public Image[] images = null;
  public Image background = null;
  public Image[] splashImages = null;
  public static Image titleImage = null;
  public static Image iconImage = null;
  public static Image spriteImage = null;
  public static Image digitImage = null;

  /**
   * Mode flags that keyPressed checks before normal item handling. The back key clears all three
   * at once.
   */
  public boolean tutorialActive = false;
  public boolean randomActive = false;
  public boolean scoresActive = false;
  /**
   * Score tab 0..3. tabIndex >> 1 picks the Backdrop row, and odd tabs show entries 5-9 of that
   * row while even tabs show entries 0-4.
   */
  public int tabIndex = 0;
  public boolean stageStarting = false;
  /**
   * nameWidth and nameHalfWidth are computed in refreshMenu from playerName and graphic text 5.
   * paint uses them to center the footer.
   */
  public int nameWidth;
  public int nameHalfWidth;
  public static int extraValue;

  /**
   * Recreates every static item and menu, so any earlier MenuScreen's menus are replaced. Items
   * are shared: backItem sits in every submenu and level1Item in two menus, so enabling one
   * changes it everywhere it appears.
   */
  public MenuScreen(GameHost g) {
    fontHeight = MonsterPolice.fontHeight[0];
    try {
      game = g;

      /* Top level menu items */
      newGameItem = new MenuItem(0);
      optionsItem = new MenuItem(1);
      bonusItem = new MenuItem(2);
      scoresItem = new MenuItem(3);
      exitItem = new MenuItem(4);

      continueItem = new MenuItem(5);
      // Starts disabled. refreshMenu later enables it only while game.race.inProgress is true.
      continueItem.enabled = false;
      tutorialItem = new MenuItem(7);
      endlessItem = new MenuItem(8);
      bestTimesItem = new MenuItem(9);
      backItem = new MenuItem(28);

      resetItem = new MenuItem(10);

      sfxOption = new ValueItem(13, 26, 2);
      vibrateOption = new ValueItem(14, 26, 2);
      difficultyOption = new ValueItem(30, 36, 2);

      /* Extras */
      extraItem = new MenuItem(15);
      achievementsItem = new MenuItem(32);
      level1Item = new MenuItem(16);
      level2Item = new MenuItem(18);
      level3Item = new MenuItem(20);
      level4Item = new MenuItem(22);
      level5Item = new MenuItem(24);
      level6Item = new MenuItem(50);
      level7Item = new MenuItem(52);
      level8Item = new MenuItem(54);
      level9Item = new MenuItem(56);
      level10Item = new MenuItem(58);
      levelsAItem = new MenuItem(60);
      levelsBItem = new MenuItem(61);

      /* Create menus */
      mainMenu = new Menu(176, 204);
      mainMenu.add(newGameItem);
      mainMenu.add(optionsItem);
      mainMenu.add(bonusItem);
      mainMenu.add(scoresItem);
      mainMenu.add(exitItem);
      // The menu shown first once the splash and logo end.
      current = mainMenu;

      playMenu = new Menu(176, 204);
      playMenu.add(continueItem);
      playMenu.add(tutorialItem);
      playMenu.add(endlessItem);
      playMenu.add(bestTimesItem);
      playMenu.add(backItem);
      // parent links drive both the back key and backItem, which both move `current` to
      // `current.parent`.
      playMenu.parent = mainMenu;

      bestTimesMenu = new Menu(176, 204);
      bestTimesMenu.add(resetItem);
      bestTimesMenu.add(backItem);
      bestTimesMenu.parent = playMenu;

      optionsMenu = new Menu(176, 204);
      optionsMenu.add(sfxOption);
      optionsMenu.add(vibrateOption);
      optionsMenu.add(difficultyOption);
      optionsMenu.add(backItem);
      // Options rows are spaced at twice ValueItem.step.
      optionsMenu.spacing = ValueItem.step << 1;
      optionsMenu.parent = mainMenu;

      bonusMenu = new Menu(176, 204);
      bonusMenu.add(achievementsItem);
      bonusMenu.add(extraItem);
      bonusMenu.add(backItem);
      bonusMenu.parent = mainMenu;

      levelGroupMenu = new Menu(176, 204);
      levelGroupMenu.add(levelsAItem);
      levelGroupMenu.add(levelsBItem);

      levelsMenuA = new Menu(176, 204);
      levelsMenuA.add(level1Item);
      levelsMenuA.add(level2Item);
      levelsMenuA.add(level3Item);
      levelsMenuA.add(level5Item);
      levelsMenuA.add(backItem);
      levelsMenuA.parent = levelGroupMenu;

      levelsMenuB = new Menu(176, 204);
      levelsMenuB.add(level6Item);
      levelsMenuB.add(level7Item);
      levelsMenuB.add(level8Item);
      levelsMenuB.add(level10Item);
      levelsMenuB.add(backItem);
      levelsMenuB.parent = levelGroupMenu;

      // backItem is added after the two level menus are built, but still sits last in
      // levelGroupMenu: levels 1-5 at 0, levels 6-10 at 1, back at 2. One backItem serves every
      // menu because it always returns to `current.parent`.
      levelGroupMenu.add(backItem);
      levelGroupMenu.parent = playMenu;

      // Shares level1Item with levelsMenuA, so it is enabled under the same unlockedLevels rule.
      chapterMenu = new Menu(176, 204);
      chapterMenu.add(level1Item);
      chapterMenu.add(backItem);
      chapterMenu.parent = playMenu;

      scoresScreen = new InfoMenu(176, 204, 29);
      scoresScreen.parent = mainMenu;
      extrasScreen = new InfoMenu(176, 204, 31);
      extrasScreen.parent = bonusMenu;
      achievementsScreen = new InfoMenu(176, 204, 33);
      achievementsScreen.parent = bonusMenu;
      tutorialScreen = new InfoMenu(176, 204, 34);
      tutorialScreen.parent = playMenu;
      endlessScreen = new InfoMenu(176, 204, 35);
      endlessScreen.parent = playMenu;
    } catch (Exception e) {
    }

    /* show the splash screen first */
    showingSplash = true;
  }

  /**
   * Sets the flag that refreshMenu uses to enable continueItem. stageStarting then blocks keys and
   * paints the loading text until refreshMenu clears it.
   */
  private void startStage(int stage, int mode) {
    game.race.inProgress = true;
    // Level items pass mode 0 and the endless screen passes mode 1. The current difficulty option
    // value is read at the moment the stage starts.
    game.race.startRound(stage, difficultyOption.value, mode);
    current = playMenu;
    // Leaves the play menu positioned for when the menu returns. refreshMenu then re-picks the
    // cursor from inProgress.
    current.cursor = 1;
    game.setScreen(game.race);
    stageStarting = true;
  }

  public final void keyPressed(int key) {
    // Order matters: each earlier check returns before later ones can act on the same key.
    System.out.flush();
    
		/* ignore all keypresses during first screen (splash) */
    if (showingSplash) {
      // The first key only ends the splash early and is consumed. The same holds for the logo
      // below.
      showingSplash = false;
      return;
    }

		/* ignore all keypresses during first screen (logo) */
    if (showingLogo) {
      showingLogo = false;
      return;
    }

		/* wait for stage to begin */
    if (stageStarting) return;

		/* logic for when a user wants to return to previous screen */
    if (key == 305) {
      if (current != mainMenu) {
        current = current.parent;
        Menu.notifyChange();
        tutorialActive = false;
        randomActive = false;
        scoresActive = false;
        return;
      }
      /* we are in main menu, so shortcut to last item */
      current.cursor = current.items.size() - 1;
    }

		/* logic for tutorialActive screen */
    if (tutorialActive) {
      // Confirm keys 299 and 304 open the level groups on levels 1-5. Every other key is consumed
      // here, so the tutorial screen cannot scroll, unlike the endless screen.
      if (key == 299 || key == 304) {
        current = levelGroupMenu;
        current.cursor = 0;
        Menu.notifyChange();
        tutorialActive = false;
      }
      return;
    }
    
    /* logic for random play */
    if (randomActive) {
        // Only the confirm keys leave this screen. Other keys fall through so the endless screen
        // can still scroll.
        if (key == 299 || key == 304) {
          ((InfoMenu) current).scroll=0;
          current = playMenu;
          Menu.notifyChange();
          current.cursor=0;
          // Seeded from the clock, so each confirm picks a fresh stage.
          Random random = new Random(System.currentTimeMillis());
          // Picks 0–9 with 3 and 8 (arena 3) remapped to 4 and 9, so those two are twice as
          // likely as any other.
          int stage = Math.abs(random.nextInt()) % 10;
          if(stage % 5 == 3) stage++;
          startStage(stage, 1);
          randomActive = false;
          return;
        }
    }
    
    /* logic for scores tab */
    if (scoresActive) {
      // Any of keys 299-304 advances the tab, wrapping 3 to 0. Other keys fall through to
      // bestTimesMenu.
      if (key == 299 || key == 304 || key == 302 || key == 303 || key == 300 || key == 301) {
        tabIndex++;
        if (tabIndex >= 4) tabIndex = 0;
        return;
      }
    }

    // Snapshot before the key is handled. The checks at the end compare against it to give
    // feedback for option changes.
    int prevVibrate = vibrateOption.value, prevSound = sfxOption.value;

    if (current instanceof InfoMenu) {
    		/* menu is info menu, so control scrolling */
      current.keyPressed(key);
    } else if (key == 299 || key == 304) {
      MenuItem item = (MenuItem) current.selectedItem();
      // Disabled items swallow the confirm key, which keeps locked levels and a disabled
      // continueItem inert.
      if (!item.enabled) return;

      /* confirmed, get selected item */
      if (item == newGameItem) {
        current = playMenu;
        current.cursor = 1;
        Menu.notifyChange();
      } else if (item == continueItem) {
        // Does nothing unless a race is in progress; otherwise continueItem stays disabled.
        if (game.race.inProgress) {
          current = playMenu;
          current.cursor = 1;
          game.setScreen(game.race);
          // Unlike startStage, this resumes the running race without calling startRound.
          stageStarting = true;
        }
      } else if (item == bestTimesItem) {
        // scoresActive makes paint draw the score table instead of bestTimesMenu.
        scoresActive = true;
        current = bestTimesMenu;
        current.cursor = 0;
      } else if (item == optionsItem) {
        current = optionsMenu;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == bonusItem) {
        current = bonusMenu;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == achievementsItem) {
        current = achievementsScreen;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == extraItem) {
        current = extrasScreen;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == scoresItem) {
        current = scoresScreen;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == backItem) {
        // Shared backItem returns to the parent of whichever menu holds it.
        current = current.parent;
        Menu.notifyChange();
      } else if (item == exitItem) {
        /* exit game */
        game.quit();
      } else if (item == tutorialItem) {
        tutorialActive = true;
        current = tutorialScreen;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == endlessItem) {
        randomActive = true;
        current = endlessScreen;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == level1Item) {
        // Each level item starts stage index level-1 in mode 0, e.g. level7Item starts stage 6.
        startStage(0, 0);
      } else if (item == level2Item) {
        startStage(1, 0);
      } else if (item == level3Item) {
        startStage(2, 0);
      } else if (item == level4Item) {
        startStage(3, 0);
      } else if (item == level5Item) {
        startStage(4, 0);
      } else if (item == level6Item) {
        startStage(5, 0);
      } else if (item == level7Item) {
        startStage(6, 0);
      } else if (item == level8Item) {
        startStage(7, 0);
      } else if (item == level9Item) {
        startStage(8, 0);
      } else if (item == level10Item) {
        startStage(9, 0);
      } else if (item == levelsAItem) {
        current = levelsMenuA;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item == levelsBItem) {
        current = levelsMenuB;
        current.cursor = 0;
        Menu.notifyChange();
      } else if (item instanceof ValueItem) {
        ((ValueItem) item).change();
      }
    } 
    else {
      current.keyPressed(key);
    }

		/* check if we should vibrate */
    if (vibrateOption.value - prevVibrate == -1) MonsterPolice.vibrate();
    if (prevSound != sfxOption.value) MonsterPolice.playSound(0);
  }

  public final void keyReleased(int key) {
  }

  /**
   * Centers the current menu on y. With fontHeight 12: height = 111, y = 80 + (93 >> 1) = 126,
   * menuY = 126 - contentHeight / 2. Because it reads current.contentHeight, menuY reflects
   * whichever menu was current when it last ran.
   */
  public static void layoutMenu() {
    int height = 87 + (fontHeight << 1);
    int y = 80 + ((204 - height) >> 1);
    menuY = y - (current.contentHeight >> 1);
  }

  public final void paint(Graphics g) {
    g.setClip(0, 0, 176, 204);

    /* splash screen */
    if (showingSplash) {
      g.setColor(0x0);
      g.fillRect(0, 0, 176, 204);
      // 102 is half of the 204-pixel height, so the splash image is centered both ways.
      g.drawImage(splashImages[0], Screen.centerX, 102, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }

		/* logo screen */
    if (showingLogo) {
      g.drawImage(background, 0, 0, 0);
      return;
    }

		/* check if stage is starting */
    if (stageStarting) {
      g.drawImage(background, 0, 0, 0);
      // Half the width of text 42, used to center the loading text above the bottom margin.
      int width = MonsterPolice.getGraphicTextWidth(42, 0) >> 1;
      MonsterPolice.drawGraphicText(42, 0, Screen.centerX - width, 204 - fontHeight
          - margin - 2, g);
      return;
    }
    
    else if (scoresActive) {
      int tabOffset;
      String timeText;
      int rowPos = 0;
      
      /* draw background */
      g.drawImage(background, 0, 0, 0);

      /* draw main text */
      int width = MonsterPolice.getGraphicTextWidth(62+tabIndex, 0) >> 1;
      // Title text id 62 + tabIndex gives one heading per tab, 62..65.
      MonsterPolice.drawGraphicText(62+tabIndex, 0, Screen.centerX - width, scoreTop, g);
      
      
      if(tabIndex == 0 || tabIndex == 2)
        tabOffset=0;
      else
        tabOffset=5;
      
      for (int i = 0; i < 5; i++) {
        // Times of 1000 or more show as "---". For example, 45 is drawn as "45 SEC.".
        if (Backdrop.bestTimes[tabIndex >> 1][tabOffset+i] < 1000) {
          timeText = Backdrop.bestTimes[tabIndex >> 1][tabOffset+i] + " SEC.";
        
        } else {
          timeText = "---";
        }
        // Entry 3 is skipped. rowPos advances only for drawn rows, so no gap is left.
        if(i != 3){
        	width = MonsterPolice.getTextWidth(timeText,0,0);
        	// Label ids are 16 + 2i: 16, 18, 20, 24 once i = 3 is skipped. Rows step fontHeight +
        	// 2, so with fontHeight 12 the four rows sit 14, 28, 42 and 56 pixels below scoreTop.
        	MonsterPolice.drawGraphicText(16+(i<<1), 0, 10, scoreTop + (1 + rowPos) * (fontHeight + 2), g);
        	// Right-aligned so the text ends 10 pixels from the 176-pixel right edge.
        	MonsterPolice.drawGraphicText(timeText, 176-10-width, scoreTop + (1 + rowPos) * (fontHeight + 2), 0, 0, g);
        	rowPos++;
        }
      }
      
      /* bonus scores */
      MonsterPolice.drawGraphicText(8, 0, 10, scoreTop + (1 + rowPos) * (fontHeight + 2), g);
      // The streak row takes the slot after the last time row, at rowPos 4.
      timeText = Backdrop.bestStreaks[tabIndex >> 1] + "";
      width = MonsterPolice.getTextWidth(timeText,0,0);
      MonsterPolice.drawGraphicText(timeText, 176-10-width, scoreTop + (1 + rowPos) * (fontHeight + 2), 0, 0, g);

      /* draw additional buttons */
      MonsterPolice.drawGraphicText(41, 0, 10 - 3, 204 - fontHeight - margin, g);
      MonsterPolice.drawGraphicText(28, 0, 169 - MonsterPolice.getGraphicTextWidth(28, 0), 204
          - fontHeight - margin, g);
      
      return;
    }
    /* draw background first */
    g.drawImage(background, 0, 0, 0);

		/* if we're in the tutorialActive screen */
    if (tutorialActive || randomActive) {
      MonsterPolice.drawGraphicText(38, 0, 7, 204 - fontHeight - margin, g);
      // nameHalfWidth spans label 5, the name and 1 pixel. With label 30 and name 20, half = 25:
      // the label starts at centerX - 25 and the name at centerX + 5, ending at centerX + 25, so
      // the pair is centered.
      MonsterPolice.drawGraphicText(5, 0, Screen.centerX - nameHalfWidth, 204
          - fontHeight - margin - 2, g);
      MonsterPolice.drawGraphicText(playerName, Screen.centerX + nameHalfWidth - nameWidth, 204
          - fontHeight - margin - 2, 0, 1, g);
      MonsterPolice.drawGraphicText(39, 0, 169 - MonsterPolice.getGraphicTextWidth(39, 0), 204
          - fontHeight - margin, g);

    } else {
      // Left soft-key label: text 41 on options, none on info screens, text 40 elsewhere.
      if (current == optionsMenu) {
      			/* we don't want a select button here */
        MonsterPolice.drawGraphicText(41, 0, 7, 204 - fontHeight - margin, g);
      } else if (current instanceof InfoMenu) {
      			/* we don't want a select button here */
      } else {
        MonsterPolice.drawGraphicText(40, 0, 7, 204 - fontHeight - margin, g);
      }
      // The right label uses text 28, the same id as backItem, and is hidden on the main menu
      // because it has no parent.
      if (current != mainMenu) {
        MonsterPolice.drawGraphicText(28, 0, 169 - MonsterPolice.getGraphicTextWidth(28, 0), 204
            - fontHeight - margin, g);
      }
    }

    /* draw menu */
    g.setClip(0, 0, 176, 204);
    // centerX comes from Screen. menuY was last set by layoutMenu.
    current.paint(g, centerX, menuY);
  }

  public final void loadImages() {
    images = new Image[7];
    // Loads seven images under prefix "m": 0 background, 1 and 3 splash, 2 title, 4 icon, 5
    // sprites, 6 digits.
    game.loadImages("m", images);
    background = images[0];

    // The splash images are kept only while the splash is still pending. Otherwise their slots are
    // released at once.
    if (showingSplash) {
      splashImages = new Image[2];
      splashImages[0] = images[1];
      splashImages[1] = images[3];
    } else {
      images[1] = null;
      images[3] = null;
    }

    spriteImage = images[5];
    digitImage = images[6];
    titleImage = images[2];
    iconImage = images[4];

    /* calculate score top position */
    int height = 87 + fontHeight + 8;
    int y = 80 + ((204 - height) >> 1);
    scoreTop = Math.min(y - 4 * (fontHeight + 2), 204
        - (7 + fontHeight + 8 + 8 * (fontHeight + 2)));
  }

  public final void refreshMenu() {
    /* reset screen states */
    tutorialActive = false;
    randomActive = false;
    stageStarting = false;

    continueItem.enabled = game.race.inProgress;
    // continueItem is at index 0. When it is disabled, the cursor starts on the tutorial item.
    if (continueItem.enabled) playMenu.cursor = 0;
    else playMenu.cursor = 1;

    nameWidth = MonsterPolice.getTextWidth(playerName, 0, 1);
    nameHalfWidth = (nameWidth + MonsterPolice.getGraphicTextWidth(5, 0) + 1) >> 1;

    // Ten independent thresholds, so raising unlockedLevels by one enables exactly one more item.
    level1Item.enabled = unlockedLevels > 0;
    level2Item.enabled = unlockedLevels > 1;
    level3Item.enabled = unlockedLevels > 2;
    level4Item.enabled = unlockedLevels > 3;
    level5Item.enabled = unlockedLevels > 4;
    level6Item.enabled = unlockedLevels > 5;
    level7Item.enabled = unlockedLevels > 6;
    level8Item.enabled = unlockedLevels > 7;
    level9Item.enabled = unlockedLevels > 8;
    level10Item.enabled = unlockedLevels > 9;

    // Must follow any change to `current`, since layoutMenu reads its contentHeight.
    layoutMenu();

		/* play sound (depending on setting) */
    MonsterPolice.playSound(0);
  }

  /**
   * Field order must match loadState exactly. The times are interleaved as [0][i], [1][i] for i =
   * 0..9. An exception stops the write part-way.
   */
  public final void saveState(DataOutputStream out) {
    try {
      /* write options */
      out.writeInt(vibrateOption.value);
      out.writeInt(sfxOption.value);
      out.writeInt(difficultyOption.value);
      out.writeBoolean(game.race.inProgress);

      /* write unlocked levels */
      out.writeInt(unlockedLevels);

      /* write best times and bonus scores */
      for (int i = 0; i <= 9; i++) {
        out.writeInt(Backdrop.bestTimes[0][i]);
        out.writeInt(Backdrop.bestTimes[1][i]);            
      }
      out.writeInt(Backdrop.bestStreaks[0]);
      out.writeInt(Backdrop.bestStreaks[1]);
    
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final boolean loadState() {
    // Returns false when readFromRMS gives null or any read throws. Fields read before a failure
    // keep their new values, e.g. a record that ends after unlockedLevels leaves the times
    // unchanged.
    byte[] data = MonsterPolice.readFromRMS("bp_mpM1.01");
    if (data != null) {
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      DataInputStream dataIn = new DataInputStream(in);
      boolean res = true;
      try {
        vibrateOption.value = dataIn.readInt();
        sfxOption.value = dataIn.readInt();
        difficultyOption.value = dataIn.readInt();
        game.race.inProgress = dataIn.readBoolean();
        unlockedLevels = dataIn.readInt();
        
        for (int i = 0; i <= 9; i++) {
          Backdrop.bestTimes[0][i] = dataIn.readInt();
          Backdrop.bestTimes[1][i] = dataIn.readInt();
        }
        Backdrop.bestStreaks[0] = dataIn.readInt();
        Backdrop.bestStreaks[1] = dataIn.readInt();
        
      } catch (Exception e) {
        res = false;
      }

      return res;
    }

    return false;
  }

  public final void playMusic() {
    MonsterPolice.playSound(100);
  }

  public final void update() {
    /* check if we need to move onto menu screen yet */
    if (showingSplash) {
      // Counts down once per update. keyPressed can end the splash sooner.
      if (splashTicks-- < 0) showingSplash = false;
    } else if (showingLogo) {
      // The logo countdown starts only on the update after the splash ends, because of the else.
      if (logoTicks-- < 0) {
        showingLogo = false;
        // Drops the splash images once both intro screens are over, since paint no longer reaches
        // the splash branch.
        splashImages[0] = null;
        splashImages[1] = null;
        splashImages = null;
      }
    }

    // Bounces animTick between 0 and 11 by flipping animStep at each end.
    animTick += animStep;
    if (animTick > 10) {
      animStep = -1;
    } else if (animTick < 1) {
      animStep = 1;
    }
  }
}
