/*
 * Runs one chase stage: the car drives along a track built from segments of eight rows, and the
 * monster is kept a whole number of rows ahead of it. startRound and prepareStage load the level
 * tables, images and starting state. After that, update advances one frame: speed and steering,
 * track position, contact, the gap to the monster, the monster, the shot and crash effects, and
 * then tick, which runs the round clock every eight frames. paint projects the rows from far to
 * near using the shared segmentIndex, rowIndex and trackOffset, then draws the car and HUD. Key
 * handlers only set flags and counters that update reads, and saveState and restoreState must
 * write and read the same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole stage as public fields that its methods share. Most counters change once per
 * frame. remaining, boostTimer and endCountdown change only when tick fires.
 */
public final class Backdrop extends Screen {
    /**
     * A value of 1 means paused: update does nothing and drawHud shows message 44. keyPressed
     * clears it only on key 304 or 299.
     */
    public int pauseState = 0;
    /**
     * Set by key 301 and when a stage ends. While it is set, updateSpeed lowers throttle by
     * 1,000,000 a frame instead of raising it.
     */
    public boolean braking = false;
    /**
     * Recomputed on each grounded frame and true only when throttle rose that frame; drawCar then
     * draws dust beside the wheels.
     */
    public boolean accelerating = false;
    public boolean boosting = false;
    public boolean steerLeft = false;
    public boolean steerRight = false;
    /**
     * Set when the clock runs out or the second leg is won in mode 0. It zeroes the HUD clock, and
     * keyPressed then accepts only key 299 for leaving.
     */
    public boolean stageOver = false;
    /**
     * Only the field initializer sets this to true; the constructor and the end of a stage clear
     * it.
     */
    public boolean inProgress = true;
    /**
     * Read from the parameter resource. turnDelay restarts from this value whenever a steer key is
     * pressed or released.
     */
    public int steerDelay = 2;
    /**
     * Counts down once per grounded moving frame and stops at -1. updateSpeed uses it to pick
     * half, normal or double turning rate.
     */
    public int turnDelay = steerDelay;
    /**
     * Sub-row progress. advanceTrack turns each full stepSize into one row, so it normally stays
     * between 0 and stepSize - 1.
     */
    public int trackOffset = 0;
    /**
     * Sum of heightTable over all rows already passed. horizonY adds the interpolated part of the
     * current row to it.
     */
    public int scrollOffset = 0;
    /**
     * Horizontal scroll of the ground image. scrollGround keeps it within about one image width
     * either side of 0.
     */
    public int groundX = 0;
    /**
     * Sine of the current row's slope angle, with the angle's sign. slopeY holds the sine of 90
     * minus the angle's size and so stays positive.
     */
    public int slopeX = 0;
    public int slopeY = 0;
    /**
     * Slope angle of the current row in degrees, taken from slopeTable whenever advanceTrack
     * enters a row.
     */
    public int rowSlope = 0;
    /**
     * Number of segments in the loaded track. advanceTrack wraps back to segment 1 two segments
     * before this count.
     */
    public int segmentCount = 0;

    // level geometry
    public short[] segmentType;
    /**
     * Per segment, either {type} or {type, x}. Type 0 means no obstacle. The obstacle sits on row
     * 0 of the segment.
     */
    public short[][] startObstacles;
    /**
     * Same layout as startObstacles, for the obstacle on midRow of each segment.
     */
    public short[][] midObstacles;
    /**
     * [segment type][row]: the turn in degrees that each row adds to the running road angle, as
     * used as a sine table index in paint.
     */
    public short[][] bendTable;
    /**
     * [segment type][row]: slope angle in degrees, turned into slopeX and slopeY.
     */
    public short[][] slopeTable;
    /**
     * [segment type][row]: height change of each row, accumulated into scrollOffset and rowHeight.
     */
    public short[][] heightTable;
    /**
     * Per segment, chooses the roadside animation sprites[10 + side]. With twelve sprite slots,
     * only 0 and 1 index inside the array.
     */
    public short[] sideType;
    /**
     * Per segment, the half width of the road. The car bounces back once carX passes plus or minus
     * this value, and the monster is put back inside it.
     */
    public short[] segmentLimit;
    /**
     * Built by buildHeightSteps: for each segment type, the height reached after every one of the
     * 8 × 15 sub-steps.
     */
    public short[][] heightSteps;

    // per-arena palettes
    public int[] skyColors = {12320767, 16708583, 12378622, 11445869, 16777215};
    /**
     * Per arena, the two road band colours that paint alternates in pairs of rows. edgeColors
     * below alternate on every row.
     */
    public int[][] roadColors = {{5460819, 107374182}, {8417630, 10652786}, {7368540, 9473654}, {4342335, 5526609},
            {10605566, 16777215}};
    public int[][] edgeColors = {{16777215, 0}, {8348206, 16765440}, {8348206, 16765440}, {16763392, 0}, {16711680, 11776947}};
    /**
     * Copied from the palettes for the current arena by startRound and restoreState.
     */
    public int roadColorA;
    public int roadColorB;
    public int edgeColorA;
    public int edgeColorB;
    public int skyColor;

    /**
     * Rows drawn ahead of the car. rowShiftX and rowHeight have this length.
     */
    public static int visibleRows = 16;
    /**
     * Rows per segment. Row counters for the car, monster and shot wrap at this value and move the
     * segment on.
     */
    public static int rowsPerSegment = 8;
    /**
     * Sub-steps per row. It is the unit of trackOffset, distanceFraction and the heightSteps
     * index.
     */
    public static int stepSize = 15;
    /**
     * Roadside animations are drawn only on rows with i below this value, so row 15 never gets
     * one.
     */
    public static int spriteRange = 15;
    /**
     * Row of a segment that holds the middle obstacle: 4 when there are 8 rows per segment.
     */
    public static int midRow = Backdrop.rowsPerSegment / 2;
    /**
     * Both start values are replaced by loadParameters and copied into shots and boostsLeft by
     * startRound.
     */
    public static int startShots = 25;
    public static int startBoosts = 5;
    /**
     * Stamina the monster starts each round with. It is also the denominator of the stamina bar in
     * drawHud.
     */
    public static int staminaMax = 100;
    /**
     * Stamina lost per ram or claw hit. boostDamage replaces it during a boost, and shotDamage is
     * lost per shot hit.
     */
    public static int damageRate = 5;
    public static int shotDamage = 15;
    public static int boostDamage = 10;
    /**
     * Frames that a shot explosion lasts, and the frames of monster sparks after a shot hit.
     */
    public static int holdTicks = 5;
    public static int[] animDelays = {15, 15, 15, 15, 15};
    /**
     * The monster's speed in the fixed-point scale, compared with the car's throttle each frame.
     * resetRound sets it to baseChaseSpeed, and surges double it.
     */
    public static int chaseSpeed = 9000000;
    public static int baseChaseSpeed;
    /**
     * Car's current segment and its row 0 to 7 within it. They are shared by update, paint and the
     * monster and shot row counters.
     */
    public int segmentIndex;
    public int rowIndex;
    /**
     * Camera height and camera distance for the projection. cameraDistance is the numerator of
     * every perspective divide in paint.
     */
    public int heightOffset;
    public int cameraDistance;
    /**
     * Frames that a crash lasts in updateCrash, counted by hitTimer.
     */
    public static int hitFrames = 4;
    /**
     * Index 0 or 1 into every per-difficulty table.
     */
    public int difficulty;
    /**
     * 0 plays a level for its best time. Any other value is the endless chase, which keeps a
     * streak count.
     */
    public int mode;
    public int[] frameOffsets;

    // level configuration, indexed [difficulty][arena] or [difficulty]
    public static int[][] startDistances = {{200, 200, 200, 200, 200}, {200, 200, 200, 200, 200}};
    /**
     * [difficulty][arena] starting stamina. startDistances above gives the rows ahead the monster
     * starts for the first leg.
     */
    public static int[][] staminaLevels = {{100, 100, 100, 100, 100}, {100, 100, 100, 100, 100}};
    public static int[] endlessStartDistance = {100, 150};
    public static int[] endlessStamina = {50, 70};
    /**
     * Endless mode raises startDistance and staminaMax by these steps after each win until they
     * reach these caps.
     */
    public static int[] startDistanceCap = {300, 400};
    public static int[] staminaCap = {500, 700};
    public static int[] startDistanceStep = {10, 10};
    public static int[] staminaStep = {10, 10};
    /**
     * [difficulty][levelIndex] best totals in ticks. A lower elapsedTime replaces an entry when a
     * mode 0 round is won.
     */
    public static int[][] bestTimes = {{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000},
            {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}};
    public static int[] bestStreaks = {0, 0};
    /**
     * Wins in a row in endless mode. bestStreaks keeps the highest value per difficulty.
     */
    public int streakCount;
    /**
     * Ticks used on the first leg plus ticks spent of restTime on the second.
     */
    public int elapsedTime;
    public boolean highScoreFlag;
    /**
     * Slots 0 to 6 are shared animations from the main sheet, with 4 and 6 the same object. Slots
     * 7 to 9 hold the arena's obstacles and 10 and 11 its roadside animations, both set by
     * prepareStage. Obstacle type t uses slot t - 1.
     */
    public Animation[] sprites;
    public int monsterType;
    public Animation[] obstacleAnims;
    public Animation[] roadAnims;
    /**
     * [difficulty][obstacleIndex]: eighths of speed that applyPenalty removes. Index 0 is used for
     * the road edges.
     */
    public static final int[][] damageTable = {{3, 1, 3, 4, 2, 0, 0, 0, 2, 4, 5}, {3, 2, 4, 5, 3, 0, 0, 0, 3, 5, 5}};
    public static int minDistance = 0;
    /**
     * Round clock in ticks. It drops by one every eight frames and can go below 0 when time runs
     * out.
     */
    public int remaining;
    /**
     * Full length of the second-leg time bar in drawHud. Endless rounds set it to the carried-over
     * clock.
     */
    public static int roundTime = 90;
    public static int restTime = 90;
    public static int startTime = 90;
    /**
     * Number of images loaded for each of the five arenas.
     */
    public static final int[] imageCounts = {35, 25, 25, 25, 30};
    public Image[] images;
    public Image[] laneImages;
    /**
     * [arena][image] sets. laneImages points at the current arena's set.
     */
    public Image[][] arenaImages;
    /**
     * Half-screen-wide strip of the arena's road tile, built in prepareStage and drawn twice side
     * by side.
     */
    public Image roadImage;
    public Image tileImage;
    public Image groundImage;
    public Image dustImage;
    public Image skidImage;
    public Image hitImage;
    public Image speedIcon;
    public Image progressMarker;
    public Image remainingIcon;
    public Image rightFlag;
    public Image leftFlag;
    public Image boostGauge;
    public Image shotsGauge;
    public Image burstImage;
    public Image starImage;
    public Image[] leftSwingImages;
    public Image[] rightSwingImages;
    public Image flashImage;
    /**
     * Width of one cell in the flash sheet used by Splash.draw. It is taken from the sheet's
     * height.
     */
    public static int sparkSize = 11;
    public static int starFrameWidth = 16;
    public static int burstFrameWidth = 16;
    public static int swingSpacing = 3;
    /**
     * Arena 0 to 4 selects images and palettes. levelIndex 0 to 9 selects the track record and
     * best time.
     */
    public int arena;
    public int levelIndex;
    public boolean showMessage;
    /**
     * Message drawn by drawHud. messageX holds half its width so the text is centred at centerX -
     * messageX.
     */
    public int messageId;
    public int messageX;
    public int boostsLeft;
    /**
     * Ticks left of the current boost. tick ends the boost when this reaches 0.
     */
    public int boostTimer;
    public static int boostDuration = 3;
    /**
     * Road height under the car this frame: scrollOffset plus the interpolated height within the
     * row.
     */
    public int horizonY;
    /**
     * Frames since the last tick, 0 to 7. It is static and saved and restored explicitly.
     */
    public static int tickCounter = 0;
    /**
     * True until the car first closes within 12 rows. After that the second leg wears down
     * stamina.
     */
    public static boolean onFirstLeg = true;
    /**
     * Ticks since the stage ended, counted down from 0. tick uses it to time the return to the
     * menu or the next endless round.
     */
    public static int endCountdown = 0;
    /**
     * Clock value when the current leg began. The intro ends three ticks after it.
     */
    public static int startRemaining = 0;
    /**
     * True during a chase surge, when chaseSpeed is twice baseChaseSpeed.
     */
    public boolean doubleSpeed;
    public int advanceCount;
    /**
     * When set, update moves one sub-step per frame whatever the speed.
     */
    public boolean coasting;
    /**
     * Working values of paint, kept as fields between its steps.
     */
    public int depth;
    public int rowY;
    public int trackPos;
    public int nearDepth;
    public int horizonRow;
    public int baseRow;
    /**
     * Per visible row, the accumulated sideways shift from bends and the accumulated height, both
     * filled at the start of paint.
     */
    public int[] rowShiftX;
    public int[] rowHeight;
    /**
     * In paint, how many segment boundaries lie between the base segment and the row being
     * handled.
     */
    public int segmentOffset;
    public int perspectiveShift;
    public static int fontHeight = 7;
    public boolean showProgress;
    public static int shotSpacing = 10;
    public static int boostStep = 6;

    // hud layout
    public static int hudTop;
    /**
     * HUD positions and widths computed once in loadImages from the font and image sizes.
     */
    public static int progressY;
    public static int chaseBarY;
    public static int messageY;
    public static int markerWidth;
    public static int speedWidth;
    public static int remainingX;
    public boolean blink;

    // speeds are fixed point, scaled by 1000000
    public static int maxSpeed = 10000000;
    /**
     * Throttle gained per frame. speedUnit is 1.0 in the fixed-point scale, and no positive speed
     * drops below minSpeed.
     */
    public static int speedStep = 250000;
    public static int speedUnit = 1000000;
    public static int minSpeed = 2000000;
    /**
     * Weights of the slope terms in the speed update. gravity is in whole units removed from
     * verticalSpeed per airborne frame.
     */
    public static int slopeFactorY = 1;
    public static int gravity = 3;
    public static int slopeFactorX = 5;

    // car state
    public int carX;
    public int carBaseY;
    /**
     * Height of the car's underside. On the ground it equals horizonY, and in the air it follows
     * the vertical steps.
     */
    public int groundLevel;
    /**
     * Sideways push per row during a wobble after a light hit. updateSteer moves carX by twice
     * this value.
     */
    public int steerDelta;
    /**
     * Lag between car and camera, between -15 and 15. Steering adds to it together with carX,
     * paint adds it to carX, and drawCar subtracts it from the car's screen x.
     */
    public int carOffsetX;
    /**
     * Row of damageTable used by applyPenalty: the obstacle type of the last hit, or 0 for a road
     * edge.
     */
    public int obstacleIndex;
    /**
     * Sideways movement per slide frame after side contact with the monster, 40 or -40.
     */
    public int slideSpeed;
    /**
     * carX at the start of the frame. tryHit compares it with carX to tell a ram from a passive
     * touch.
     */
    public int prevCarX;
    /**
     * Height of the car above the road. Above 10 it clears obstacles and the monster, and above 2
     * the jump shadow is drawn.
     */
    public int airHeight;
    /**
     * Half width of each of the five car frames, used in collisions and to place effects.
     */
    public int[] carHalfWidths;
    /**
     * Fixed-point speeds: speed is the car's actual speed, throttle what the controls ask for, and
     * forwardSpeed and verticalSpeed the parts along and up the slope.
     */
    public int speed;
    public int verticalSpeed;
    public int forwardSpeed;
    public int throttle;
    /**
     * Tilt of the road view in degrees. paint starts the road angle from it.
     */
    public int skew;
    /**
     * Speed at the end of the last grounded frame. It cancels out of the speed update so that
     * speed follows throttle.
     */
    public int prevSpeed;
    /**
     * Lean frame 0 to 4 drawn this frame. baseFrame is the frame the car settles to, set by bends
     * and wobbles.
     */
    public int carFrame;
    public int baseFrame;
    public int rollFactor;
    /**
     * Highest throttle allowed: 2 units during intros and stage ends, maxSpeed in play, and 1.5 ×
     * maxSpeed during a boost.
     */
    public int throttleCap;
    /**
     * True while controls are locked, during the first three ticks of a leg and after a stage
     * ends.
     */
    public boolean introActive;
    public Image[] carImages;
    public Image[] shadowImages;
    public Image jumpShadow;
    /**
     * 1 on the road and 0 in the air. updateSpeed applies controls and slope only at 1.
     */
    public int onGround;
    /**
     * Alternates between 0 and 1 each moving frame, bobbing the car image by one pixel.
     */
    public int wheelPhase;
    /**
     * Horizontal offset of the car image for each lean frame.
     */
    public int[] carOffsets;
    /**
     * Crash state set by obstacle, edge and monster contact. hitKind and hitSide pick the effects,
     * and hitTimer counts the frames.
     */
    public boolean hitActive;
    public int hitTimer;
    public int hitKind;
    public int hitSide;
    /**
     * When set, updateCrash slides the car by slideSpeed and the monster by monsterShift on the
     * last crash frames.
     */
    public boolean slideActive;
    public boolean spareFlag;
    /**
     * Three strips created with random start values in loadSprites.
     */
    public ScrollStrip[] crowdStrips;
    /**
     * Which claw is raised. Only one is raised at a time, and applySwing sets them.
     */
    public boolean leftSwing;
    public boolean rightSwing;
    /**
     * Whether each claw may still be raised. releaseSwing clears one, and only resetState sets
     * them back.
     */
    public boolean leftAllowed;
    public boolean rightAllowed;
    /**
     * When set, drawCar draws claw frame 0 instead of 1.
     */
    public boolean blinkOff;
    /**
     * Painted frames left in the claw wobble. It rests at -1 when idle.
     */
    public int wobbleTicks;
    /**
     * Set by startStars and cleared at the end of a crash. It keeps the stars animating and drawn.
     */
    public boolean shaking;
    /**
     * Painted frames before another swing is allowed. It also slides the claw in drawCar.
     */
    public int swingTimer;
    public int carHalfHeight;
    public int accel;
    /**
     * Sideways step of the current frame. It also gives the push a sideways ram applies to the
     * monster.
     */
    public int lateralDelta;
    /**
     * Alternates on each wobble row between steerLane ± 1 and steerLane as the base frame.
     */
    public boolean steerFlip;
    public int steerLane;
    public boolean steering;

    // monster state
    public int startDistance;
    /**
     * Rows between car and monster. 0 means they share a row, and paint draws the monster on row i
     * when i equals this value.
     */
    public int monsterDistance;
    /**
     * Sideways push given to the monster by a ram and applied by moveMonster.
     */
    public int monsterShift;
    /**
     * monsterDistance on the previous check. tryHit uses 0 to mean the two were already side by
     * side.
     */
    public int prevDistance;
    /**
     * The monster's remaining stamina. At 0 or below it is defeated and the second leg is won.
     */
    public int stamina;
    /**
     * Track row and segment under the monster. They move with the car's rows and with changes of
     * distance, so they stay monsterDistance rows ahead.
     */
    public int monsterRow;
    public int monsterSegment;
    /**
     * The monster's sideways position in the same units as carX.
     */
    public int monsterX;
    public int monsterDrift;
    /**
     * Sideways speed per frame, chosen from obstacles ahead in updateMonster. It is 0 when the way
     * is clear.
     */
    public int monsterSpeed;
    public int prevMonsterX;
    public int monsterLag;
    public int monsterLift;
    /**
     * Sprite turn of the monster: 0 straight, 1 and 2 the two sides. Bends and monsterSpeed set
     * it.
     */
    public int monsterTurn;
    public int monsterTurnBase;
    public Image[] monsterImages;
    public int monsterState;
    public int monsterPhase;
    /**
     * Extra x shift for each of the 15 monster frames.
     */
    public int[] monsterShiftX;
    /**
     * Sub-row progress of the gap, 0 to about stepSize. It also adds depth when the monster is
     * drawn.
     */
    public int distanceFraction;
    /**
     * Half width of each monster frame. Collisions use frame 0.
     */
    public int[] monsterHalfWidths;
    /**
     * Monster hit effect state, counted down in drawMonster once per painted frame.
     */
    public boolean monsterHit;
    public int monsterHitTimer;
    public int monsterHitKind;
    public int monsterHitSide;
    /**
     * Painted frames of sparks around the monster after a shot hits it.
     */
    public int sparkTimer;
    /**
     * Set when stamina runs out. The monster then shows sparks and splashes every frame.
     */
    public boolean monsterDown;
    /**
     * Three strips used for the sparks around the monster.
     */
    public ScrollStrip[] monsterStrips;
    /**
     * First image of each monster type's 15 frames in the main sheet.
     */
    public static final int[] monsterImageBase = {58, 58, 58, 58, 58};

    // shot state
    public Animation shotAnim;
    /**
     * Shots in stock. The HUD shows one gauge step per shot.
     */
    public int shots;
    /**
     * Shot's sideways position and rows travelled. shotRow and shotSegment track its place on the
     * track.
     */
    public int shotX;
    public int shotDistance;
    public int shotRow;
    public int shotSegment;
    /**
     * Shot state: flying while active and not exploding, then holdTicks frames of explosion.
     */
    public boolean shotActive;
    public boolean shotExploding;
    public boolean shotHitMonster;
    /**
     * Explosion frames left, counted in updateShot.
     */
    public int shotTimer;
    public ScrollStrip shotStrip;
    /**
     * Which obstacle row the shot is on: 1 for the start obstacle, 2 for the middle one, 0 for
     * neither. It decides what an explosion removes.
     */
    public int shotSide;

    // sine of 0..90 degrees, scaled by 1000000
    public static int[] sineTable = {0, 17452, 34899, 52335, 69756, 87155, 104528, 121869, 139173, 156434, 173648, 190808,
            207911, 224951, 241921, 258819, 275637, 292371, 309016, 325568, 342020, 358367, 374606, 390731, 406736,
            422618, 438371, 453990, 469471, 484809, 499999, 515038, 529919, 544639, 559192, 573576, 587785, 601815,
            615661, 629320, 642787, 656059, 669130, 681998, 694658, 707106, 719339, 731353, 743144, 754709, 766044,
            777145, 788010, 798635, 809016, 819152, 829037, 838670, 848048, 857167, 866025, 874619, 882947, 891006,
            898794, 906307, 913545, 920504, 927183, 933580, 939692, 945518, 951056, 956304, 961261, 965925, 970295,
            974370, 978147, 981627, 984807, 987688, 990268, 992546, 994521, 996194, 997564, 998629, 999390, 999847,
            1000000};
    /**
     * Defeat splashes. startSplashes fills the first three slots.
     */
    public Splash[] splashes;
    public Random splashRandomA;
    public Random splashRandomB;
    public Random splashRandomC;
    /**
     * Minimum width and height of each splash arc.
     */
    public int splashBase;
    public ScrollStrip starStrip;
    public Random starRandomA;
    public Random starRandomB;
    /**
     * Offsets of the four star pairs around a hit point. They are doubled on each animation step.
     */
    public int[] starOffsetX;
    public int[] starOffsetY;

    /**
     * Sets defaults, then loadParameters overwrites the tunable ones. Images and level tables are
     * not loaded here, so loadImages, startRound and prepareStage have to run before update or
     * paint.
     */
    public Backdrop(GameHost host) {
        frameOffsets = new int[]{9, 7, 6, 4};
        segmentIndex = 0;
        rowIndex = 0;
        heightOffset = 15;
        cameraDistance = 25;
        highScoreFlag = false;
        images = null;
        laneImages = null;
        arenaImages = null;
        roadImage = null;
        tileImage = null;
        dustImage = null;
        skidImage = null;
        hitImage = null;
        speedIcon = null;
        progressMarker = null;
        remainingIcon = null;
        rightFlag = null;
        leftFlag = null;
        boostGauge = null;
        shotsGauge = null;
        burstImage = null;
        starImage = null;
        leftSwingImages = null;
        rightSwingImages = null;
        flashImage = null;
        arena = 0;
        levelIndex = 0;
        showMessage = false;
        messageId = 35;
        messageX = 0;
        boostsLeft = 5;
        boostTimer = 0;
        advanceCount = 0;
        coasting = false;
        rowShiftX = new int[visibleRows];
        rowHeight = new int[visibleRows];
        showProgress = false;
        blink = true;
        prevSpeed = 0;
        throttleCap = 0;
        introActive = false;
        carImages = null;
        shadowImages = null;
        jumpShadow = null;
        wheelPhase = 1;
        carOffsets = new int[]{5, 3, 0, -3, -5};
        hitActive = false;
        hitTimer = 0;
        hitKind = 0;
        hitSide = 0;
        slideActive = false;
        spareFlag = false;
        blinkOff = false;
        wobbleTicks = 0;
        shaking = false;
        swingTimer = 0;
        accel = 0;
        lateralDelta = 0;
        steerFlip = false;
        steerLane = 0;
        steering = false;
        startDistance = 0;
        monsterX = 0;
        monsterImages = null;
        monsterPhase = 2;
        monsterShiftX = new int[]{0, 0, 0, 0, 0, -5, -4, -3, -2, -1, 5, 4, 3, 2, 1};
        distanceFraction = 0;
        monsterHalfWidths = null;
        monsterHitTimer = 0;
        shotX = 0;
        shotDistance = 0;
        shotRow = 0;
        shotSegment = 0;
        starOffsetX = new int[]{10, 10, 10, 10};
        starOffsetY = new int[]{10, 10, 10, 10};
        this.host = host;
        // The static fontHeight is taken from the first font and spaces the high score line below
        // the message.
        fontHeight = MonsterPolice.fontHeight[0];
        loadParameters();
        inProgress = false;
    }

    /**
     * Reads space-terminated numbers from the parameter resource in a fixed order. Each value's
     * position in the file decides which field it sets, so the file and this sequence must change
     * together. On any exception the trace is printed and the fields not yet read keep their
     * defaults.
     */
    private void loadParameters() {
        try {
            InputStream stream = GameHost.midlet.getClass().getResourceAsStream("/PAR.txt");
            InputStreamReader reader = new InputStreamReader(stream);
            heightOffset = readShort(reader);
            cameraDistance = readShort(reader);
            steerDelay = readShort(reader);
            slopeFactorX = readShort(reader);
            slopeFactorY = readShort(reader);
            gravity = readShort(reader);
            // Speeds in the file are in whole units, so 10 becomes 10,000,000 in the fixed-point
            // scale.
            maxSpeed = readShort(reader) * speedUnit;
            baseChaseSpeed = readShort(reader) * speedUnit;
            // One number is read and dropped so the following values stay aligned.
            readShort(reader);
            startTime = readShort(reader);
            restTime = readShort(reader);
            damageRate = readShort(reader);
            shotDamage = readShort(reader);
            boostDamage = readShort(reader);
            startShots = readShort(reader);
            startBoosts = readShort(reader);
            boostDuration = readShort(reader);
            roundTime = readShort(reader);
            // Only the first four damage entries per difficulty come from the file. The rest keep
            // their initial values.
            for (int i = 0; i < 4; i++) {
                damageTable[0][i] = readShort(reader);
            }
            for (int i = 0; i < 4; i++) {
                damageTable[1][i] = readShort(reader);
            }
            // Five arenas, read as pairs of start distance and stamina.
            for (int i = 0; i < 5; i++) {
                startDistances[0][i] = readShort(reader);
                staminaLevels[0][i] = readShort(reader);
            }
            endlessStartDistance[0] = readShort(reader);
            endlessStamina[0] = readShort(reader);
            startDistanceCap[0] = readShort(reader);
            staminaCap[0] = readShort(reader);
            startDistanceStep[0] = readShort(reader);
            staminaStep[0] = readShort(reader);
            for (int i = 0; i < 5; i++) {
                startDistances[1][i] = readShort(reader);
                staminaLevels[1][i] = readShort(reader);
            }
            endlessStartDistance[1] = readShort(reader);
            endlessStamina[1] = readShort(reader);
            startDistanceCap[1] = readShort(reader);
            staminaCap[1] = readShort(reader);
            startDistanceStep[1] = readShort(reader);
            staminaStep[1] = readShort(reader);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up a round. Levels 5 to 9 reuse arenas 0 to 4 but keep their own levelIndex for track
     * data and best times. Mode 0 takes distance and stamina from the per-arena tables, and any
     * other mode takes them per difficulty. It must run before prepareStage, which reads
     * levelIndex and arena.
     */
    public final void startRound(int level, int difficulty, int mode) {
        this.difficulty = difficulty;
        this.mode = mode;
        arena = level;
        levelIndex = level;
        if (level >= 5) {
            arena = level - 5;
        }
        if (mode == 0) {
            staminaMax = staminaLevels[difficulty][arena];
            startDistance = startDistances[difficulty][arena];
            elapsedTime = 0;
        } else {
            startDistance = endlessStartDistance[difficulty];
            staminaMax = endlessStamina[difficulty];
            streakCount = 0;
        }
        highScoreFlag = false;
        // Starts on segment 1, the same segment advanceTrack restarts on.
        segmentIndex = 1;
        resetState();
        resetShot();
        scrollOffset = 0;
        skyColor = skyColors[arena];
        roadColorA = roadColors[arena][0];
        roadColorB = roadColors[arena][1];
        edgeColorA = edgeColors[arena][0];
        edgeColorB = edgeColors[arena][1];
        boostsLeft = startBoosts;
        shots = startShots;
        tickCounter = 0;
        // startTime sets roundTime, startRemaining and remaining together, so the bar and the
        // intro check begin from the same value.
        int time = startTime;
        roundTime = time;
        startRemaining = time;
        remaining = time;
        monsterType = 0;
        resetRound();
    }

    /**
     * Puts the chase back at its start. The monster is alongside with full stamina, the car is
     * capped at 2 units under the intro lock, and message 43 shows. In endless mode the monster
     * type cycles 0 to 4 and its images are reloaded. In mode 0 the type follows the arena, and
     * prepareStage loads it.
     */
    private void resetRound() {
        initMonster();
        startRemaining = roundTime;
        shaking = false;
        highScoreFlag = false;
        showMessage = true;
        messageId = 43;
        messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
        endCountdown = 0;
        onFirstLeg = true;
        showProgress = false;
        hitTimer = 0;
        braking = false;
        pauseState = 0;
        steerLeft = false;
        steerRight = false;
        boosting = false;
        braking = false;
        stageOver = false;
        introActive = true;
        throttleCap = 2 * speedUnit;
        throttle = 2 * speedUnit;
        speed = 2 * speedUnit;
        doubleSpeed = false;
        // A surge left over from the last round is cancelled.
        chaseSpeed = baseChaseSpeed;
        if (mode == 0) {
            monsterType = arena;
            return;
        }
        monsterType++;
        if (monsterType > 4) {
            monsterType = 0;
        }
        loadMonster();
    }

    /**
     * Loads the 133-image main sheet and the five arena sets, builds the Animation objects and
     * lays out the HUD. Fixed indices give each image its role (0 to 4 car, 5 to 9 shadows, 40
     * onward effects and HUD, 58 onward monster), so the image resource and these numbers must
     * change together.
     */
    public final void loadImages() {
        images = new Image[133];
        host.loadImages("g", images);
        sprites = new Animation[12];
        try {
            speedIcon = images[45];
            progressMarker = images[44];
            remainingIcon = images[46];
            rightFlag = images[47];
            leftFlag = images[48];
            boostGauge = images[43];
            shotsGauge = images[42];
            burstImage = images[49];
            leftSwingImages = new Image[2];
            rightSwingImages = new Image[2];
            leftSwingImages[0] = images[51];
            rightSwingImages[0] = images[52];
            leftSwingImages[1] = images[53];
            rightSwingImages[1] = images[54];
            // burstImage holds six frames side by side and starImage three, so each frame width is
            // the sheet width divided by that count.
            burstFrameWidth = burstImage.getWidth() / 6;
            flashImage = images[50];
            starImage = images[55];
            starFrameWidth = starImage.getWidth() / 3;
            sparkSize = flashImage.getHeight();
        } catch (Exception e) {}
        hitImage = images[40];
        dustImage = images[56];
        skidImage = images[57];
        sprites[0] = new Animation(this, images, 10, 5, animDelays[0], 1, 33, false, 1);
        sprites[1] = new Animation(this, images, 20, 5, animDelays[2], 2, 33, false, 1);
        sprites[2] = new Animation(this, images, 35, 5, animDelays[3], 2, 33, false, 1);
        sprites[3] = new Animation(this, images, 15, 5, animDelays[2], 4, 33, false, 1);
        sprites[5] = new Animation(this, images, 25, 5, 0, 5, 33, false, 1);
        sprites[6] = new Animation(this, images, 30, 5, 0, 6, 33, false, 1);
        // Slot 4 shares the Animation object of slot 6.
        sprites[4] = sprites[6];
        arenaImages = new Image[5][];
        // Arena sets load under the names "0" to "4", with sizes from imageCounts.
        for (int i = 0; i < 5; i++) {
            arenaImages[i] = new Image[imageCounts[i]];
            host.loadImages(String.valueOf(i), arenaImages[i]);
        }
        obstacleAnims = new Animation[13];
        obstacleAnims[0] = new Animation(this, arenaImages[0], 10, 15, animDelays[4], 3, 33, true, 1);
        obstacleAnims[1] = new Animation(this, arenaImages[0], 25, 5, animDelays[4], 2, 33, false, 1);
        obstacleAnims[2] = new Animation(this, arenaImages[0], 30, 5, animDelays[4], 2, 33, false, 1);
        obstacleAnims[3] = new Animation(this, arenaImages[1], 10, 10, animDelays[4], 3, 33, true, -1);
        obstacleAnims[4] = new Animation(this, arenaImages[1], 20, 5, animDelays[4], 2, 33, false, 1);
        obstacleAnims[5] = new Animation(this, arenaImages[2], 10, 5, animDelays[4], 3, 33, false, 1);
        obstacleAnims[6] = new Animation(this, arenaImages[2], 15, 5, animDelays[4], 2, 33, false, 1);
        obstacleAnims[7] = new Animation(this, arenaImages[2], 20, 5, animDelays[4], 2, 33, false, 1);
        obstacleAnims[10] = new Animation(this, arenaImages[4], 10, 10, animDelays[4], 3, 33, true, -1);
        obstacleAnims[11] = new Animation(this, arenaImages[4], 20, 5, animDelays[4], 2, 33, false, 1);
        obstacleAnims[12] = new Animation(this, arenaImages[4], 25, 5, animDelays[4], 2, 33, false, 1);
        roadAnims = new Animation[10];
        // Two roadside animations per arena go into roadAnims[2 * i] and [2 * i + 1]. Arena 3 gets
        // none.
        for (int i = 0; i < 5; i++) {
            if (i != 3) {
                roadAnims[2 * i] = new Animation(this, arenaImages[i], 2, 4, 0, 0, 33, false, 1);
                roadAnims[2 * i + 1] = new Animation(this, arenaImages[i], 6, 4, 0, 0, 33, false, 1);
            }
        }
        // The strip's height is that of arena 0's tile, and its width is half the screen.
        roadImage = Image.createImage(Screen.centerX, arenaImages[0][1].getHeight());
        hudTop = 4 + Math.abs(MonsterPolice.fontHeight[0] - MonsterPolice.fontHeight[2]);
        progressY = hudTop + MonsterPolice.fontHeight[0] + 8;
        chaseBarY = progressY + progressMarker.getHeight() + 8;
        messageY = chaseBarY + 3 + 8;
        markerWidth = progressMarker.getWidth();
        // Space for the speed readout is the width of three digits plus 10 pixels.
        speedWidth = MonsterPolice.getTextWidth("888", 2, 1) + 10;
        remainingX = 3 + remainingIcon.getWidth() + 5;
        loadSprites();
        loadStars();
        loadShot();
    }

    /**
     * Builds everything that depends on the level: segment tables, height steps, the track, the
     * current row's slope, the arena sprites and the road texture. loadSegments has to come before
     * buildHeightSteps, which reads heightTable, and the slope lookup needs the track's
     * segmentType.
     */
    public final void prepareStage() {
        stageOver = false;
        loadSegments();
        buildHeightSteps();
        loadTrack();
        short slope;
        // A positive angle a gives slopeX = sin a and slopeY = sin(90 - a); for a = 30 that is
        // 499999 and 866025. A negative angle negates slopeX and uses sin(90 + a), so slopeY stays
        // positive.
        if ((slope = slopeTable[segmentType[segmentIndex]][rowIndex]) > 0) {
            slopeX = sineTable[slope];
            slopeY = sineTable[90 - slope];
        } else {
            slopeX = -sineTable[-slope];
            slopeY = sineTable[90 + slope];
        }
        // Obstacle type t in the track is drawn and tested with sprites[t - 1], so these slots
        // give the track's obstacle codes their arena-specific look.
        laneImages = arenaImages[arena];
        if (arena == 0) {
            sprites[7] = obstacleAnims[0];
            sprites[8] = obstacleAnims[1];
            sprites[9] = obstacleAnims[2];
        } else if (arena == 1) {
            sprites[7] = obstacleAnims[3];
            sprites[8] = obstacleAnims[4];
        } else if (arena == 2) {
            sprites[7] = obstacleAnims[5];
            sprites[8] = obstacleAnims[6];
            sprites[9] = obstacleAnims[7];
        } else if (arena == 3) {
            sprites[7] = obstacleAnims[8];
            sprites[8] = obstacleAnims[9];
        } else if (arena == 4) {
            sprites[7] = obstacleAnims[10];
            sprites[8] = obstacleAnims[11];
            sprites[9] = obstacleAnims[12];
        }
        sprites[10] = roadAnims[arena * 2];
        sprites[11] = roadAnims[arena * 2 + 1];
        groundImage = laneImages[0];
        tileImage = laneImages[1];
        // tile the road texture into one strip as wide as half the screen
        Graphics graphics = roadImage.getGraphics();
        // The tile is repeated across the strip, and the last copy is cut off at the strip's edge.
        int width = tileImage.getWidth();
        for (int x = 0; x < Screen.centerX; x += width) {
            graphics.drawImage(tileImage, x, 0, 0);
        }
        // Only the tiled strip is kept, and the reference to the tile is dropped.
        tileImage = null;
        loadMonster();
        messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
    }

    /**
     * Drops the level tables and marks the stage paused. update and paint read those tables, so
     * prepareStage has to rebuild them before the stage is drawn or advanced again.
     */
    public final void pause() {
        releaseTables();
        pauseState = 1;
    }

    /**
     * Advances one frame in a fixed order. horizonY must be computed after advanceTrack and before
     * updateAir, which compares the car's height with it. tryHit must come before the gap update,
     * which changes monsterDistance.
     */
    public final void update() {
        try {
            if (pauseState != 1) {
                updateSpeed();
                if (coasting) {
                    trackOffset++;
                } else {
                    // The forward step is the whole part of forwardSpeed. For example, 9,000,000
                    // moves 9 of the 15 sub-steps of a row.
                    trackOffset += getForwardStep();
                }
                advanceTrack();
                // Adds the height gained so far inside the current row, so horizonY rises
                // smoothly. For example, row 2 with trackOffset 7 reads index 37.
                horizonY = scrollOffset + heightSteps[segmentType[segmentIndex]][rowIndex * stepSize + trackOffset];
                updateAir();
                tryHit();
                // The gap shrinks while throttle beats the chase speed and grows while it is
                // lower. A monster with no stamina left no longer pulls away.
                if (throttle > chaseSpeed) {
                    closeGap();
                } else if (throttle < chaseSpeed && stamina > 0) {
                    increaseGap();
                }
                updateMonster();
                if (shotActive) {
                    updateShot();
                }
                if (hitActive) {
                    updateCrash();
                }
                // after winning the car drifts towards the monster
                if (stageOver && stamina <= 0) {
                    // Minus binds tighter than shift, so this removes a quarter of the gap each
                    // frame. For example, carX 200 and monsterX 0 give 150. Within 70 units the
                    // car stops closing in.
                    if (carX > monsterX + 70) {
                        carX -= carX - monsterX >> 2;
                        // The lean moves one frame per step toward the monster while the car
                        // closes in.
                        baseFrame--;
                    } else if (carX < monsterX - 70) {
                        carX -= carX - monsterX >> 2;
                        baseFrame++;
                    }
                }
                // After defeat the splashes and the three spark strips keep animating every frame.
                if (monsterDown) {
                    updateSplashes();
                    for (int i = 0; i < 3; i++) {
                        monsterStrips[i].advance();
                    }
                }
                tick();
            }
        } catch (Exception e) {
            throw new RuntimeException("ERROR IN RUN Stage:0");
        }
    }

    // runs the round clock once every eight frames
    private void tick() {
        // The post-increment makes the body run when the counter was 7, so everything below
        // happens once every eight frames. tickCounter is set back to 0 near the end of the body.
        if (tickCounter++ == 7) {
            remaining--;
            // A surge ends on the next tick once the monster is more than 10 rows ahead. Otherwise
            // it goes on.
            if (doubleSpeed && monsterDistance > 10) {
                doubleSpeed = false;
                chaseSpeed = baseChaseSpeed;
            }
            // On the second leg, each tick where remaining is a multiple of ten (60, 50, 40 and so
            // on) doubles the chase speed.
            if (!onFirstLeg && remaining % 10 == 0) {
                doubleSpeed = true;
                chaseSpeed = baseChaseSpeed << 1;
            }
            // Three ticks after a leg starts, the intro lock lifts. On the first leg the monster
            // is then placed startDistance rows ahead, its track row is recomputed, and the car's
            // cap rises to maxSpeed.
            if (remaining == startRemaining - 3) {
                showMessage = false;
                introActive = false;
                if (onFirstLeg) {
                    monsterDistance = startDistance;
                    syncTrackPos();
                    throttleCap = maxSpeed;
                    showProgress = true;
                }
            } else if (remaining < 0) {
                if (!stageOver) {
                    showMessage = true;
                    introActive = true;
                    stageOver = true;
                    braking = true;
                    throttleCap = 0;
                    if (onFirstLeg) {
                        messageId = 47;
                    } else {
                        clearSwing();
                        messageId = 47;
                    }
                    messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
                    MonsterPolice.playSound(1);
                }
                if (endCountdown-- == -10) {
                    host.setScreen(host.menuScreen);
                }
                inProgress = false;
                clearSwing();
            }
            // The first leg ends once the car is within 12 rows after the intro. elapsedTime
            // records the ticks used, and mode 0 restarts the clock at restTime for the second
            // leg.
            if (onFirstLeg) {
                if (!introActive && monsterDistance < 12) {
                    elapsedTime = startTime - remaining;
                    showMessage = true;
                    messageId = 45;
                    messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
                    if (mode == 0) {
                        remaining = restTime;
                    }
                    startRemaining = remaining;
                    onFirstLeg = false;
                    boosting = false;
                    clearSwing();
                }
            } else if (stamina <= 0) {
                showMessage = true;
                messageId = 46;
                messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
                onFirstLeg = false;
                if (mode == 0) {
                    if (!stageOver) {
                        // The total is first-leg ticks plus ticks spent of restTime. For example,
                        // 40 and then 25 of 90 gives 65, which is stored if it is below the best
                        // for this difficulty and level.
                        elapsedTime += restTime - remaining;
                        // arena takes the level number here, so bestTimes is indexed by level 0 to
                        // 9. The palettes were already copied in startRound.
                        arena = levelIndex;
                        if (elapsedTime < bestTimes[difficulty][arena]) {
                            MonsterPolice.playSound(2);
                            bestTimes[difficulty][arena] = elapsedTime;
                            highScoreFlag = true;
                        }
                        // Unlocks the next level. A count that lands on 4 or 9 moves on to 5 or
                        // 10.
                        if (MenuScreen.unlockedLevels < arena + 2) {
                            MenuScreen.unlockedLevels = arena + 2;
                        }
                        if (MenuScreen.unlockedLevels == 4 || MenuScreen.unlockedLevels == 9) {
                            MenuScreen.unlockedLevels++;
                        }
                    }
                    braking = true;
                    stageOver = true;
                    throttleCap = 0;
                    inProgress = false;
                    introActive = true;
                } else {
                    // In endless mode both the monster and the car's cap drop to 2 units until the
                    // next round starts.
                    chaseSpeed = 2 * speedUnit;
                    throttleCap = 2 * speedUnit;
                    // showProgress is cleared a few lines below, so the streak counts only on the
                    // first winning tick.
                    if (showProgress) {
                        streakCount++;
                        if (streakCount > bestStreaks[difficulty]) {
                            bestStreaks[difficulty] = streakCount;
                            highScoreFlag = true;
                            MonsterPolice.playSound(2);
                        }
                    }
                }
                clearSwing();
                showProgress = false;
                // Here endCountdown drops once per tick. In mode 0, once it has passed -3 it drops
                // a second time in the same tick, and the menu opens when that second test reaches
                // -10, on the seventh tick after the win. Endless mode restarts on the fourth
                // tick.
                if (endCountdown-- <= -3) {
                    if (mode == 0) {
                        if (endCountdown-- <= -10) {
                            host.setScreen(host.menuScreen);
                        }
                    } else {
                        if (startDistance < startDistanceCap[difficulty]) {
                            startDistance += startDistanceStep[difficulty];
                        }
                        if (staminaMax < staminaCap[difficulty]) {
                            staminaMax += staminaStep[difficulty];
                        }
                        // The clock carries over with 45 ticks added. roundTime follows, and
                        // resetRound copies it into startRemaining, so the time bar starts full
                        // and the intro check works.
                        roundTime = remaining += 45;
                        resetRound();
                        stageOver = false;
                    }
                }
            }
            tickCounter = 0;
            // boostTimer counts ticks, so boostDuration 3 ends a boost 24 frames later. Once the
            // timer has passed 0 it keeps falling and does not end a boost again until it is
            // reset.
            if (--boostTimer == 0) {
                endBoost();
            }
        }
    }

    /**
     * Restores the normal cap and brings a throttle and speed above maxSpeed back down, for
     * example 15,000,000 to 10,000,000. When no boost was running, only the cap changes.
     */
    private void endBoost() {
        throttleCap = maxSpeed;
        if (throttle > maxSpeed) {
            throttle = maxSpeed;
            speed = maxSpeed;
        }
        boosting = false;
    }

    // row 1 checks the obstacle at the start of a segment, row 2 the one in the middle
    private void checkCollision(int row) {
        // Tests the car against the obstacle of the row just entered and applies its effect. Kind
        // 5 gives a shot, kind 6 a boost, and other kinds push or wobble the car and cut its
        // speed. A car more than 10 above the road passes over.
        try {
            if (airHeight > 10) {
                return;
            }
            short type;
            if (row == 1) {
                // Slot [1] exists only when slot [0] is above 0, so the type is read and tested
                // before the offset.
                type = startObstacles[segmentIndex][0];
            } else {
                type = midObstacles[segmentIndex][0];
            }
            if (type <= 0) {
                return;
            }
            short offset;
            if (row == 1) {
                offset = startObstacles[segmentIndex][1];
            } else {
                offset = midObstacles[segmentIndex][1];
            }
            // The obstacle's x is the negated stored offset, matching paint. collide returns 0 for
            // a miss and 1, 2 or 3 for the side touched.
            hitSide = sprites[type - 1].collide(-offset, carX, getHalfWidth());
            if (hitSide == 0) {
                return;
            }
            hitKind = sprites[type - 1].kind;
            obstacleIndex = type;
            // Pickups do not start a crash. Kind 5 returns here, and kind 6 falls through to the
            // boost increment at the end.
            if (hitKind == 5) {
                shots++;
                return;
            }
            if (hitKind != 6) {
                if (hitKind == 3) {
                    startStars();
                }
                // For heavier kinds, side 2 moves the car 20 toward negative x and side 1 moves it
                // 20 toward positive x. Kinds 0 and 1 instead start a wobble of 40 units per row
                // through updateSteer and take away the claw on the touched side.
                if (hitSide == 2) {
                    if (hitKind > 1) {
                        carX -= 20;
                    } else {
                        steering = true;
                        steerFlip = true;
                        steerDelta = -20;
                        steerLane = 1;
                        releaseSwing(true);
                    }
                    applyPenalty();
                } else if (hitSide == 1) {
                    if (hitKind > 1) {
                        carX += 20;
                    } else {
                        steering = true;
                        steerFlip = true;
                        steerDelta = 20;
                        steerLane = 3;
                        releaseSwing(false);
                    }
                    applyPenalty();
                } else if (hitSide == 3) {
                    if (hitKind == 1) {
                        steering = true;
                        steerFlip = true;
                        steerLane = baseFrame;
                        steerDelta = carX > 0 ? -15 : 15;
                    }
                    applyPenalty();
                    clearSwing();
                }
                // The next hitFrames frames run the crash effects in updateCrash.
                hitActive = true;
                hitTimer = hitFrames;
                return;
            }
            boostsLeft++;
        } catch (Exception e) {
        }
    }

    /**
     * Runs once per frame while hitActive, counting hitTimer down. With hitFrames 4 it sees 3, 2,
     * 1 and then 0, which clears every crash field. Vibration and sound come at 2. A slide moves
     * the car and monster only at 2 and 1, for example 40 a frame for 80 units in all.
     */
    private void updateCrash() {
        if (--hitTimer <= 0) {
            hitActive = false;
            shaking = false;
            slideActive = false;
            slideSpeed = 0;
            monsterShift = 0;
            hitKind = 0;
            steering = false;
            steerDelta = 0;
            return;
        }
        if (hitTimer == 2) {
            MonsterPolice.vibrate();
            MonsterPolice.playSound(3);
        }
        if (slideActive) {
            if (hitTimer <= 2) {
                updateSlide();
                moveMonster();
            }
        } else if (hitKind > 1 && hitSide == 3) {
            // A heavy head-on hit throws the car up in proportion to speed. Speed 8,000,000 gives
            // strength 16 and verticalSpeed 6,600,000, and the launch is set again on each
            // remaining crash frame.
            jump(getPowerLevel() << 1);
        }
        // Stars keep animating while either the car or the monster has a kind-3 hit, or while
        // shaking is set.
        if (hitKind == 3 || monsterHitKind == 3 || shaking) {
            updateStars();
        }
    }

    // collision between the car and the monster when they share a row
    private void tryHit() {
        // Acts only when the monster shares the car's row, no crash is running and the car is
        // below 10. hitTest decides contact from the x overlap alone and returns 3 or 0.
        if (monsterDistance == 0 && hitTimer == 0 && airHeight < 10) {
            steering = false;
            hitSide = hitTest(carX, getHalfWidth());
            if (hitSide == 0) {
                hitKind = 0;
                prevDistance = monsterDistance;
                return;
            }
            // prevDistance 0 means the two were already side by side. If the car moved sideways it
            // rams the monster by lateralDelta and hurts it. If not, it slides away 40 a frame and
            // loses the claw facing the monster. hitSide records the car's touched side: 1 when
            // the monster is on its negative-x side, 2 otherwise.
            if (prevDistance == 0) {
                // A monster already moving sideways is pushed two rows ahead first.
                if (monsterSpeed != 0) {
                    advanceBy2();
                }
                if (prevCarX > prevMonsterX) {
                    if (prevCarX != carX) {
                        monsterShift = -lateralDelta;
                        damageMonster();
                    } else {
                        slideSpeed = 40;
                        monsterSpeed = 0;
                        releaseSwing(false);
                    }
                    hitSide = 1;
                } else {
                    if (prevCarX != carX) {
                        monsterShift = lateralDelta;
                        damageMonster();
                    } else {
                        slideSpeed = -40;
                        monsterSpeed = 0;
                        releaseSwing(true);
                    }
                    hitSide = 2;
                }
            } else {
                if (boosting) {
                    endBoost();
                    advanceBy2();
                }
                damageMonster();
                advanceBy2();
            }
            prevDistance = monsterDistance;
            // slideActive makes updateCrash apply slideSpeed and monsterShift on its last two
            // frames.
            slideActive = true;
            steerLeft = false;
            steerRight = false;
            hitActive = true;
            hitKind = 2;
            hitTimer = hitFrames;
        }
    }

    /**
     * Moves the ground opposite to the shift and wraps by one image width. For example, width 100,
     * groundX 95 and shift -10 give 105, which wraps to 5. paint draws three copies around
     * groundX, so the wrap never shows a gap.
     */
    private void scrollGround(int shift) {
        int width = groundImage.getWidth();
        groundX -= shift;
        if (groundX > width) {
            groundX -= width;
            return;
        }
        if (groundX < 0 - width) {
            groundX += width;
        }
    }

    /**
     * Turns whole rows of trackOffset into row steps. Each row adds its height to scrollOffset and
     * moves the monster's track row along with the car's, so monsterDistance stays the same. It
     * then applies the new row's bend, lean and slope and tests obstacles on rows 0 and midRow.
     */
    private void advanceTrack() {
        advanceCount = 0;
        while (trackOffset >= stepSize) {
            // The check comes before counting, so the fifth pass returns and at most four rows are
            // stepped per call. For example, trackOffset 70 steps four rows and leaves 10 for the
            // next frame.
            if (advanceCount++ > 3) {
                return;
            }
            // The height of the row being left is added before rowIndex moves.
            scrollOffset += heightTable[segmentType[segmentIndex]][rowIndex];
            trackOffset -= stepSize;
            rowIndex++;
            monsterRow++;
            if (monsterRow >= rowsPerSegment) {
                monsterRow = 0;
                monsterSegment++;
            }
            // Every eighth row starts a new segment, so rowIndex runs 0 to 7 within each segment.
            if (rowIndex % rowsPerSegment == 0) {
                segmentIndex++;
                // The wrap keeps segmentIndex at most segmentCount - 3. paint reads up to two
                // segments further (segmentOffset up to 2), and updateMonster reads monsterSegment +
                // 1, so both stay inside the arrays. The restart uses segment 1 because paint also
                // reads segment - 1.
                if (segmentIndex >= segmentCount - 2) {
                    segmentIndex = 1;
                    rowIndex = 0;
                    syncTrackPos();
                }
                rowIndex = 0;
            }
            // The new row's bend scrolls the ground by that many pixels and sets the base lean. A
            // positive bend gives frame 2 or 3, a negative one 1 or 2, whichever is nearer the
            // previous lean, and a straight row gives 2.
            short bend = bendTable[segmentType[segmentIndex]][rowIndex];
            scrollGround(bend);
            monsterTurn = 0;
            if (bend > 0) {
                if (baseFrame >= 2) {
                    baseFrame = 3;
                } else {
                    baseFrame = 2;
                }
                monsterTurn = 1;
            } else if (bend < 0) {
                if (baseFrame <= 2) {
                    baseFrame = 1;
                } else {
                    baseFrame = 2;
                }
                monsterTurn = 2;
            } else {
                baseFrame = 2;
            }
            // A monster moving sideways turns its sprite that way, overriding the bend.
            if (monsterSpeed < 0) {
                monsterTurn = 2;
            } else if (monsterSpeed > 0) {
                monsterTurn = 1;
            }
            // A wobble from a light obstacle advances once per row, not once per frame.
            if (steering) {
                updateSteer();
            }
            rowSlope = slopeTable[segmentType[segmentIndex]][rowIndex];
            if (rowSlope > 0) {
                slopeX = sineTable[rowSlope];
                slopeY = sineTable[90 - rowSlope];
            } else {
                slopeX = -sineTable[-rowSlope];
                slopeY = sineTable[90 + rowSlope];
            }
            // Row 0 of a segment tests startObstacles and skips the midRow test.
            if (rowIndex == 0) {
                checkCollision(1);
                continue;
            }
            if (rowIndex == midRow) {
                checkCollision(2);
            }
        }
    }

    /**
     * Projects the visible rows with a perspective divide: a value at depth d lands cameraDistance
     * × value / (d - nearDepth) from the screen centre. First it sums each row's sideways shift
     * and height. Then it fills sky, road texture and ground. Finally it walks the rows from far
     * to near, drawing road bands, edges, roadside sprites, obstacles, the monster and the shot,
     * before the car and HUD.
     */
    public final void paint(Graphics graphics) {
        int groundLift = 0;
        int prevLeftX = 0;
        int prevRightX = 0;
        int prevY = 204;
        int segment = segmentIndex;
        int row = rowIndex;
        // Rows are counted from the one before rowIndex. When rowIndex is 0 this wraps to the last
        // row of the previous segment.
        if (--row < 0) {
            row += rowsPerSegment;
            segment--;
        }
        // The starting angle is the car's skew minus the part of the current bend already covered.
        // For example, bend 6 with trackOffset 10 removes 4 degrees.
        int angle = skew - 100 * bendTable[segmentType[segment]][row] * trackOffset / stepSize / 100;
        trackPos = trackOffset;
        horizonRow = horizonY;
        nearDepth = trackPos - cameraDistance;
        baseRow = horizonRow + heightOffset;
        // The drawing area is 176 by 204 pixels, with y growing downward and 204 the bottom edge.
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, 176, 204);
        // On the frame where hitTimer is 3 after a heavy crash, the whole picture drops 5 pixels
        // for the rest of this paint.
        if (hitTimer == 3 && hitKind > 1 && hitKind < 5) {
            switch (hitSide) {
                case 1:
                    graphics.translate(0, 5);
                    break;
                case 2:
                    graphics.translate(0, 5);
                    break;
                case 3:
                    graphics.translate(0, 5);
                    break;
                default:
                    break;
            }
        }
        graphics.setColor(-16777216);
        // accumulate lateral shift and height of every visible row
        rowHeight[0] = scrollOffset;
        // Each row's shift is the previous shift plus 75 times the sine of the running angle. For
        // example, an angle of 30 adds 37 units.
        rowShiftX[0] = 0;
        segmentOffset = 0;
        for (int i = 1; i < visibleRows; i++) {
            // segmentOffset counts the boundaries crossed, so each row reads the tables of the
            // segment it lies in.
            if ((i + row) % rowsPerSegment == 0) {
                segmentOffset++;
            }
            int rowAngle = angle += bendTable[segmentType[segment + segmentOffset]][(i + row) % rowsPerSegment];
            int sign = 1;
            if (rowAngle < 0) {
                rowAngle = -rowAngle;
                sign = -1;
            }
            // Angles of 90 or more fold back to 180 - angle so the index stays inside the 91-entry
            // table. The sign is put back in the product.
            if (rowAngle >= 90) {
                rowAngle = 180 - rowAngle;
            }
            rowShiftX[i] = rowShiftX[i - 1] + 5 * stepSize * sineTable[rowAngle] * sign / 1000000;
            rowHeight[i] = rowHeight[i - 1] + heightTable[segmentType[segment + segmentOffset]][(i + row) % rowsPerSegment];
        }
        try {
            // The far row is 15 rows ahead. It lies two segments on when row is above 0, and one
            // segment on when row is 0.
            segmentOffset = visibleRows / rowsPerSegment + (row > 0 ? 0 : -1);
            // The far row's depth is 225 sub-steps plus trackOffset rounded down to a whole row,
            // which is 225 while trackOffset is below stepSize.
            depth = (visibleRows - 1) * stepSize + trackOffset - trackOffset % stepSize;
            rowY = rowHeight[visibleRows - 1];
            // groundLift is the far row's height above the bottom edge, found with the same
            // projection as the rows. The horizon is drawn there.
            groundLift = 6 * (baseRow - horizonRow) + cameraDistance * (6 * rowY - 6 * baseRow) * 1000 / (depth - nearDepth) / 1000;
        } catch (ArithmeticException e) {
            System.out.println("ArithmeticException Init: " + e);
        }
        // The road texture fills from the horizon down and the ground image sits above it. The two
        // clips keep each in its part.
        int horizon = 204 - groundLift;
        graphics.setClip(0, horizon, 176, 204);
        graphics.drawImage(roadImage, 0, horizon, 20);
        graphics.drawImage(roadImage, Screen.centerX, horizon, 20);
        graphics.setClip(0, 0, 176, horizon);
        int width = groundImage.getWidth();
        // Anchor 36 is bottom-left in MIDP, so the ground's bottom edge sits on the horizon. The
        // third copy is needed only when groundX leaves a gap on the right.
        graphics.drawImage(groundImage, groundX, horizon, 36);
        graphics.drawImage(groundImage, groundX - width, horizon, 36);
        if (groundX + width < 176) {
            graphics.drawImage(groundImage, groundX + width, horizon, 36);
        }
        // limit and side start with the far row's segment and step back each time the loop passes
        // row 0 of a segment.
        short limit = segmentLimit[segment + segmentOffset];
        short side = sideType[segment + segmentOffset];
        // Sprite sizes start at the farthest frame and switch to nearer frames as i passes fixed
        // rows.
        int lampFrame = 3;
        int obstacleFrame = 4;
        int monsterFrame = 4;
        int heightStep = 0;
        // draw rows from far to near
        for (int i = visibleRows - 1; i >= 0; i--) {
            try {
                // Row i lies i × 15 sub-steps ahead. Since nearDepth is trackOffset -
                // cameraDistance, the divisor is i × 15 + cameraDistance - trackOffset. For row 2,
                // cameraDistance 25 and trackOffset 7 that is 48.
                depth = i * stepSize;
                rowY = rowHeight[i];
                // A zero divisor here is caught below. Only that row's drawing is lost, but limit,
                // side and segmentOffset still advance after the catch.
                perspectiveShift = cameraDistance * rowShiftX[i] / (depth - nearDepth);
                // Edges are measured from the car: the left edge lies limit + carX to the left and
                // the right edge limit - carX to the right. Moving the car therefore shifts the
                // road the other way on screen.
                int leftOffset = cameraDistance * (limit + (carX + carOffsetX)) / (depth - nearDepth);
                int leftX = Screen.centerX - leftOffset + perspectiveShift;
                int rightOffset = cameraDistance * (limit - (carX + carOffsetX)) / (depth - nearDepth);
                int rightX = Screen.centerX + rightOffset + perspectiveShift;
                // Screen y is 204 minus the camera height (6 × heightOffset) and minus the row's
                // projected height above baseRow, with 6 as the vertical scale.
                int y = 204 - (6 * heightOffset + 6 * (cameraDistance * (rowY - baseRow)) / (depth - nearDepth));
                // When the rise between rows turns from positive to zero or negative, the road
                // texture is redrawn from the previous row down, over what farther rows drew
                // there.
                if (i > 0) {
                    if (heightStep > 0) {
                        int step;
                        if ((step = rowHeight[i - 1] - rowHeight[i]) <= 0) {
                            graphics.setClip(0, prevY, 176, 204 - prevY);
                            graphics.drawImage(roadImage, 0, y, 20);
                            graphics.drawImage(roadImage, Screen.centerX, y, 20);
                        }
                        heightStep = step;
                    } else {
                        heightStep = rowHeight[i - 1] - rowHeight[i];
                    }
                }
                int rowSpan = y - prevY;
                int leftSpan = prevLeftX - leftX;
                int rightSpan = rightX - prevRightX;
                // Rows change colour in pairs: when row + i is 0 or 1 modulo 4 the first colour is
                // used, and when it is 2 or 3 the second.
                if ((row + i) % 4 != 0 && (row + i) % 4 != 1) {
                    graphics.setColor(roadColorB);
                } else {
                    graphics.setColor(roadColorA);
                }
                // The clip is the band between this row and the farther one. Each fillRect runs
                // from the interpolated left edge to the interpolated right edge and reaches
                // downward, so bars every 3 pixels overlap and fill the band.
                graphics.setClip(0, prevY, 176, y - prevY + 1);
                for (int j = 0; j < rowSpan; j += 3) {
                    int dx = leftSpan * j / rowSpan;
                    graphics.fillRect(leftX + dx, y - j - 2, rightX - rightSpan * j / rowSpan - (leftX + dx), y - j);
                }
                if ((row + i) % 2 == 0) {
                    graphics.setColor(edgeColorA);
                } else {
                    graphics.setColor(edgeColorB);
                }
                // Edges are drawn one pixel outside the road, from this row to the farther one.
                graphics.drawLine(leftX - 1, y, prevLeftX - 1, prevY);
                graphics.drawLine(rightX + 1, y, prevRightX + 1, prevY);
                // pick sprite sizes by distance
                if (i == 11) {
                    // Roadside frames: rows 15 to 12 use frame 3, rows 11 to 9 frame 2, rows 8 to
                    // 4 frame 1 and rows 3 to 0 frame 0.
                    lampFrame = 2;
                } else if (i == 8) {
                    lampFrame = 1;
                } else if (i == 3) {
                    lampFrame = 0;
                }
                if (i == 11) {
                    // Obstacle frames: 4 for rows 15 to 12, 3 for rows 11 to 8, 2 for rows 7 to 4,
                    // 1 for row 3 and 0 for rows 2 to 0.
                    obstacleFrame = 3;
                } else if (i == 7) {
                    obstacleFrame = 2;
                } else if (i == 3) {
                    obstacleFrame = 1;
                } else if (i == 2) {
                    obstacleFrame = 0;
                }
                if (i == 11) {
                    // Monster frames: 4 for rows 15 to 12, 3 for rows 11 to 8, 2 for rows 7 to 3,
                    // 1 for rows 2 and 1, and 0 when it shares the car's row.
                    monsterFrame = 3;
                } else if (i == 7) {
                    monsterFrame = 2;
                } else if (i == 2) {
                    monsterFrame = 1;
                } else if (i == 0) {
                    monsterFrame = 0;
                }
                graphics.setClip(0, 0, 176, 204);
                // Roadside animations appear on every third track row, 20 pixels outside each
                // edge, with slot 10 or 11 chosen by the segment's side type.
                if (i < spriteRange && (row + i) % 3 == 0) {
                    sprites[10 + side].draw(graphics, leftX - 20, rightX + 20, prevY + 3, lampFrame);
                }
                if (y < 204) {
                    // Obstacles from startObstacles sit on the first row of a segment and those
                    // from midObstacles on midRow. This matches checkCollision(1) and
                    // checkCollision(2). Slot [1] holding the x position exists only when slot [0]
                    // is above 0, so it is read only after that test.
                    if ((i + row) % rowsPerSegment == 0) {
                        short type;
                        if ((type = startObstacles[segment + segmentOffset][0]) > 0) {
                            int span = sprites[type - 1].spanOf(obstacleFrame);
                            // The obstacle's x is its stored offset plus the sprite's span at this
                            // size, projected like the road edges and shifted by the bend.
                            int offset = cameraDistance * (startObstacles[segment + segmentOffset][1] + span + (carX + carOffsetX)) / (depth - nearDepth) - perspectiveShift;
                            sprites[type - 1].draw(graphics, Screen.centerX - offset, y, obstacleFrame);
                        }
                    } else {
                        short type;
                        if ((i + row) % rowsPerSegment == midRow && (type = midObstacles[segment + segmentOffset][0]) > 0) {
                            int span = sprites[type - 1].spanOf(obstacleFrame);
                            int offset = cameraDistance * (midObstacles[segment + segmentOffset][1] + span + (carX + carOffsetX)) / (depth - nearDepth) - perspectiveShift;
                            sprites[type - 1].draw(graphics, Screen.centerX - offset, y, obstacleFrame);
                        }
                    }
                }
                // The monster is drawn on its row with distanceFraction added to its depth and its
                // height interpolated by trackOffset. Its divisor is monsterDepth + cameraDistance
                // rather than the row's own.
                if (i == monsterDistance) {
                    int monsterDepth = depth + distanceFraction;
                    int monsterHeight = rowHeight[i] + trackOffset * heightTable[segmentType[segment + segmentOffset]][(i + row) % rowsPerSegment] / stepSize;
                    int offset = cameraDistance * (-monsterX + carX + carOffsetX) / (monsterDepth + cameraDistance) - perspectiveShift;
                    int monsterY = 204 - (6 * heightOffset + cameraDistance * (6 * monsterHeight - 6 * baseRow) / (monsterDepth + cameraDistance));
                    drawMonster(graphics, Screen.centerX - offset, monsterY, monsterFrame, 33);
                }
                // The flying shot is drawn on the row it has reached, at its own x.
                if (i == shotDistance && shotActive) {
                    int offset = cameraDistance * (-shotX + (carX + carOffsetX)) / (depth - nearDepth) - perspectiveShift;
                    drawShot(graphics, Screen.centerX - offset, y, 0);
                }
                // This row becomes the farther neighbour of the next, nearer row.
                prevY = y;
                prevLeftX = leftX;
                prevRightX = rightX;
            } catch (ArithmeticException e) {
                System.out.println("ArithmeticException: " + e);
            }
            // Passing row 0 of a segment on the way nearer switches to the previous segment's
            // width and roadside type.
            if ((i + row) % rowsPerSegment == 0) {
                segmentOffset--;
                limit = segmentLimit[segment + segmentOffset];
                side = sideType[segment + segmentOffset];
            }
        }
        graphics.setClip(0, 0, 176, 204);
        // The car and HUD are drawn last, over the road.
        drawCar(graphics);
        drawHud(graphics);
    }

    /**
     * Draws the chase bar, stamina marker, boost and shot gauges, clock, speed and messages. Each
     * part sets its own clip, and an exception ends the HUD for that frame.
     */
    private void drawHud(Graphics graphics) {
        try {
            if (showProgress) {
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);
                graphics.fillRect(4, chaseBarY, 168, 1);
                int leftX;
                int rightX;
                if (onFirstLeg) {
                    int half;
                    // On the first leg both flags close in on the centre as the gap shrinks.
                    // Distance 100 of 200 gives a half width of 42, capped at centerX - 5.
                    if ((half = monsterDistance * 168 / startDistance >> 1) > Screen.centerX - 5) {
                        half = Screen.centerX - 5;
                    }
                    leftX = Screen.centerX - half;
                    rightX = Screen.centerX + half;
                } else {
                    int half;
                    if ((half = remaining * 168 / roundTime >> 1) > Screen.centerX - 5) {
                        half = Screen.centerX - 5;
                    }
                    // On the second leg the right flag moves left from 172 as remaining falls, and
                    // the left flag sits 2 pixels to its left.
                    leftX = (rightX = 172 - half) - 2;
                }
                graphics.drawImage(leftFlag, leftX, chaseBarY, 3);
                graphics.drawImage(rightFlag, rightX, chaseBarY, 3);
            }
            // The clip shows the marker from its left edge in proportion to stamina. Stamina 50 of
            // 100 on a 60-pixel marker shows 30 pixels. Anchor 17 centres the marker at the top.
            graphics.setClip(Screen.centerX - (markerWidth >> 1), 0, stamina * markerWidth / staminaMax, 204);
            graphics.drawImage(progressMarker, Screen.centerX, progressY, 17);
            // blink flips on every paint, so the blinking gauge steps show on every other frame.
            blink = !blink;
            // The boost gauge shows 6 pixels per boost, rising from y 202. While a boost runs, one
            // extra step blinks for the boost in use.
            if (boosting && blink) {
                graphics.setClip(0, 202 - boostStep * (boostsLeft + 1), 176, boostStep * (boostsLeft + 1));
            } else {
                graphics.setClip(0, 202 - boostStep * boostsLeft, 176, boostStep * boostsLeft);
            }
            graphics.drawImage(boostGauge, 2, 201, 36);
            // The shot gauge shows 10 pixels per shot, leftward from x 175, with one extra
            // blinking step while a shot is in flight.
            if (shotActive && blink) {
                graphics.setClip(175 - (shots + 1) * shotSpacing, 0, 176, 204);
            } else {
                graphics.setClip(175 - shots * shotSpacing, 0, 176, 204);
            }
            graphics.drawImage(shotsGauge, 174, 201, 40);
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(remainingIcon, 3, hudTop, 20);
            // The clock reads 0 once the stage is over.
            MonsterPolice.drawGraphicText(String.valueOf(!stageOver ? remaining : 0), remainingX, 4, 2, 0,
                    graphics);
            graphics.setClip(0, 0, 176, 204);
            // Speed shows as speed / 100000, so 10,000,000 shows as 100. It is centred in the
            // space reserved at the right.
            int textWidth = MonsterPolice.getTextWidth(String.valueOf(getDisplaySpeed()), 2, 1);
            graphics.drawImage(speedIcon, 176 - speedWidth, hudTop, 24);
            MonsterPolice.drawGraphicText(String.valueOf(getDisplaySpeed()),
                    176 - (textWidth + speedWidth >> 1), 4, 2, 0, graphics);
            graphics.setClip(0, 0, 176, 204);
            if (pauseState == 1) {
                int half = MonsterPolice.getGraphicTextWidth(44, 0) >> 1;
                MonsterPolice.drawGraphicText(44, 0, Screen.centerX - half, messageY, graphics);
            } else {
                if (showMessage) {
                    MonsterPolice.drawGraphicText(messageId, 0, Screen.centerX - messageX, messageY, graphics);
                }
                if (highScoreFlag) {
                    // The high-score line uses message 48 + mode, one line below the main message.
                    int half = MonsterPolice.getGraphicTextWidth(48 + mode, 0) >> 1;
                    MonsterPolice.drawGraphicText(48 + mode, 0, Screen.centerX - half, messageY + fontHeight + 3, graphics);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares key codes as numbers. 305 always returns to the menu, 304 pauses, 55 jumps, and
     * with controls live 301 brakes, 300 boosts, 299 fires or swings, and 302 and 303 steer.
     * Controls are ignored during the intro and while a wobble runs. The stage-over branch and
     * keys ignored while paused return before host.keyPending is cleared.
     */
    public final void keyPressed(int key) {
        if (key == 305) {
            host.setScreen(host.menuScreen);
        } else if (pauseState == 1) {
            if (key != 304 && key != 299) {
                return;
            }
            // Only 304 or 299 resume from pause. Any other key returns above.
            pauseState = 0;
        } else if (key == 304) {
            pauseState = 1;
        } else if (key == 55) {
            // Strength 250 gives verticalSpeed 30,000,000: a step of 30 on the first frame, then
            // less by gravity each frame.
            jump(250);
        } else if (key != 57) {
            if (!introActive && !steering) {
                if (key == 301) {
                    boosting = false;
                    endBoost();
                    clearSwing();
                    // Braking beside the monster cuts speed and throttle to 70% at once, for
                    // example 10,000,000 to 7,000,000. Dividing first keeps the product in range.
                    if (monsterDistance == 0) {
                        speed = speed / 10 * 7;
                        throttle = throttle / 10 * 7;
                    }
                    braking = true;
                } else if (key == 300) {
                    // A boost needs one in stock and no boost running. It cancels a surge and sets
                    // speed, throttle and cap to 1.5 × maxSpeed for boostDuration ticks.
                    if (boostsLeft > 0 && !boosting) {
                        if (doubleSpeed) {
                            doubleSpeed = false;
                            chaseSpeed = baseChaseSpeed;
                        }
                        MonsterPolice.playSound(4);
                        boostsLeft--;
                        boostTimer = boostDuration;
                        boosting = true;
                        throttle = maxSpeed * 3 / 2;
                        speed = maxSpeed * 3 / 2;
                        throttleCap = maxSpeed * 3 / 2;
                    }
                } else if (key == 299) {
                    // A shot is fired when the monster is at least two rows ahead and no shot is
                    // in flight. Beside the monster the shot is spent on a claw swing toward the
                    // monster's side. At distance 1 only the sound plays.
                    if (shots > 0) {
                        MonsterPolice.playSound(5);
                        if (monsterDistance > 1 && !shotActive) {
                            shots--;
                            fireShot();
                        } else if (monsterDistance == 0) {
                            shots--;
                            applySwing(carX > monsterX);
                        }
                    }
                } else if (key == 302) {
                    steerRight = false;
                    steerLeft = true;
                    clearSwing();
                    // turnDelay restarts, so each new turn begins at half rate.
                    turnDelay = steerDelay;
                } else if (key == 303) {
                    steerLeft = false;
                    steerRight = true;
                    clearSwing();
                    turnDelay = steerDelay;
                }
            } else if (stageOver) {
                // After the stage ends, key 299 leaves once the countdown has passed -2.
                if (endCountdown < -2 && key == 299) {
                    host.setScreen(host.menuScreen);
                }
                return;
            }
        }
        host.keyPending = false;
    }

    /**
     * Stops braking or steering. Releasing a steer key resets turnDelay, which lets updateSpeed
     * carry the lean for one more frame. The boost and fire keys do nothing on release.
     */
    public final void keyReleased(int key) {
        if (key == 301) {
            braking = false;
        } else if (key != 300 && key != 299) {
            if (key == 302) {
                steerLeft = false;
                turnDelay = steerDelay;
            } else if (key == 303) {
                steerRight = false;
                turnDelay = steerDelay;
            }
        }
        host.releasePending = false;
    }

    /**
     * Puts the car at x 0 in upright frame 2 at 2 units under the intro lock. Both claws are
     * allowed again and none is raised.
     */
    private void resetState() {
        onGround = 1;
        prevCarX = 0;
        carX = 0;
        slideSpeed = 0;
        carBaseY = 102;
        groundLevel = 0;
        carOffsetX = 0;
        rollFactor = slopeFactorY;
        throttle = 0;
        prevSpeed = 0;
        airHeight = 0;
        baseFrame = 2;
        carFrame = baseFrame;
        forwardSpeed = 0;
        verticalSpeed = 0;
        speed = 0;
        introActive = true;
        throttleCap = 2 * speedUnit;
        throttle = 2 * speedUnit;
        speed = 2 * speedUnit;
        spareFlag = false;
        wobbleTicks = 0;
        leftSwing = false;
        rightSwing = false;
        steering = false;
        leftAllowed = true;
        rightAllowed = true;
        blinkOff = false;
        swingTimer = 0;
    }

    /**
     * Car frames come from images 0 to 4 and their shadows from 5 to 9. If loading fails the rest
     * is skipped, and the crowd strips are still built, each with a random value 0 to 5.
     */
    private void loadSprites() {
        try {
            carImages = new Image[15];
            carHalfWidths = new int[5];
            for (int i = 0; i < 5; i++) {
                carImages[i] = images[i];
                carHalfWidths[i] = carImages[i].getWidth() / 2;
            }
            shadowImages = new Image[15];
            for (int i = 0; i < 5; i++) {
                shadowImages[i] = images[5 + i];
            }
            // The airborne shadow reuses image 7, the shadow of frame 2.
            jumpShadow = images[7];
            carHalfHeight = carImages[2].getHeight() >> 1;
        } catch (Exception e) {}
        crowdStrips = new ScrollStrip[3];
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 3; i++) {
            crowdStrips[i] = new ScrollStrip(this, Math.abs(random.nextInt()) % 6, true, 5);
        }
    }

    /**
     * Runs on the last two crash frames while a slide is active.
     */
    private void updateSlide() {
        carX += slideSpeed;
    }

    // scales speed and throttle down by the obstacle's damage, in eighths
    private void applyPenalty() {
        // Side contacts (1 or 2) use half the table value, rounded down; other sides use all of
        // it. Damage 3 leaves 5/8 head-on, taking 8,000,000 to 5,000,000, and 7/8 on a side,
        // giving 7,000,000. Factors below 0 are clamped to 0.
        int factor;
        if (hitSide != 1 && hitSide != 2) {
            factor = 8 - damageTable[difficulty][obstacleIndex];
        } else {
            factor = 8 - (damageTable[difficulty][obstacleIndex] >> 1);
        }
        int clamped = factor > 0 ? factor : 0;
        speed = speed * clamped >> 3;
        throttle = throttle * clamped >> 3;
    }

    /**
     * Half width of the car's current lean frame.
     */
    private int getHalfWidth() {
        return carHalfWidths[carFrame];
    }

    /**
     * swingTimer gives two painted frames between swings. A side lost through releaseSwing stays
     * blocked until resetState.
     */
    private void applySwing(boolean left) {
        // A swing needs swingTimer at 0 and the claw on that side still allowed. A refused swing
        // also lowers the other claw. Each swing that lands costs the monster stamina. A swing
        // while another is raised sets blinkOff and a one-frame wobble; a fresh swing gives a
        // two-frame wobble.
        if (swingTimer > 0) {
            return;
        }
        boolean wasSwinging = leftSwing || rightSwing;
        if (left) {
            leftSwing = leftAllowed;
            rightSwing = false;
            if (!leftSwing) {
                return;
            }
            damageMonster();
        } else {
            rightSwing = rightAllowed;
            leftSwing = false;
            if (!rightSwing) {
                return;
            }
            damageMonster();
        }
        swingTimer = 2;
        blinkOff = wasSwinging;
        if (wasSwinging) {
            wobbleTicks = 1;
            return;
        }
        wobbleTicks = 2;
    }

    /**
     * Lowers both claws without changing which sides are allowed.
     */
    private void clearSwing() {
        blinkOff = false;
        rightSwing = false;
        leftSwing = false;
    }

    /**
     * Only a raised claw can be lost. With no claw raised on that side, the call does nothing.
     */
    private void releaseSwing(boolean rightSide) {
        if (leftSwing && !rightSide) {
            leftAllowed = false;
            leftSwing = false;
            startStars();
            return;
        }
        if (rightSwing && rightSide) {
            rightAllowed = false;
            rightSwing = false;
            startStars();
        }
    }

    /**
     * Draws the shadow, claws, stars, car, and skid, hit or dust effects around the car's bottom
     * centre, lifted by airHeight. wobbleTicks, blinkOff and swingTimer also change here, so their
     * timing follows painted frames.
     */
    private void drawCar(Graphics graphics) {
        int frame = carFrame;
        // y 190 is the car's bottom on the road, and a jump raises it by airHeight.
        int y = 190 - airHeight;
        int x = Screen.centerX + carOffsets[carFrame] - carOffsetX;
        // Above height 2 the jump shadow is drawn at y 199, shifted left by half the height.
        // Otherwise the lean frame's own shadow is used.
        if (airHeight > 2) {
            graphics.drawImage(jumpShadow, x - 1 - (airHeight >> 1), 199, 33);
            graphics.setClip(0, 154 - airHeight, 176, 40);
        } else {
            graphics.drawImage(shadowImages[frame], x - 1, 193, 33);
        }
        graphics.setClip(0, 0, 176, 204);
        int clawFrame = 1;
        if (blinkOff) {
            clawFrame = 0;
        }
        if (leftSwing) {
            // The claw slides in as swingTimer falls. With spacing 3 and timer 2, its right edge
            // sits 10 pixels in from the car's left edge, then 8, then 6.
            graphics.drawImage(leftSwingImages[clawFrame], x - carOffsets[carFrame] - carHalfWidths[carFrame] + (swingSpacing + swingTimer) * 2, y - carHalfHeight, 40);
        } else if (rightSwing) {
            graphics.drawImage(rightSwingImages[clawFrame], x - carOffsets[carFrame] + carHalfWidths[carFrame] - (swingSpacing + swingTimer) * 2, y - carHalfHeight, 36);
        }
        // A count of 2 gives one frame with the claw unchanged and then blinkOff on the next.
        // After that the count rests at -1 and blinkOff clears.
        if (wobbleTicks > 0) {
            if (wobbleTicks == 1) {
                blinkOff = true;
            }
            wobbleTicks--;
        } else {
            wobbleTicks = -1;
            blinkOff = false;
        }
        graphics.setClip(0, 0, 176, 204);
        if (hitActive && (hitKind == 3 || shaking)) {
            if (hitSide == 1) {
                drawStars(graphics, x - carOffsets[carFrame] - carHalfWidths[carFrame], y - wheelPhase);
            } else if (hitSide == 3) {
                drawStars(graphics, x, y - wheelPhase);
            } else if (hitSide == 2) {
                drawStars(graphics, x - carOffsets[carFrame] + carHalfWidths[carFrame], y - wheelPhase);
            }
        }
        graphics.setClip(0, 0, 176, 204);
        if (swingTimer > 0) {
            swingTimer--;
        }
        // wheelPhase lifts the car one pixel on alternate frames while it moves.
        graphics.drawImage(carImages[frame], x, y - wheelPhase, 33);
        if (hitActive) {
            // Light hits draw skid marks and kind 2 draws the hit image, each clipped to a narrow
            // strip beside the touched side. Side 3 draws both.
            if (hitKind == 1) {
                if (hitSide == 1 || hitSide == 3) {
                    graphics.setClip(x + wheelPhase + 2 - carHalfWidths[carFrame] - 20, 0, 20, 204);
                    graphics.drawImage(skidImage, x - wheelPhase + 5 - carHalfWidths[carFrame], y + 2 + wheelPhase, 33);
                }
                if (hitSide == 2 || hitSide == 3) {
                    graphics.setClip(x + wheelPhase - 2 + carHalfWidths[carFrame], 0, 20, 204);
                    graphics.drawImage(skidImage, x + wheelPhase - 5 + carHalfWidths[carFrame], y + 2 + wheelPhase, 33);
                    return;
                }
            } else if (hitKind == 2) {
                if (hitSide == 1 || hitSide == 3) {
                    graphics.setClip(x - wheelPhase + 5 - carHalfWidths[carFrame] - 20, 0, 20, 204);
                    graphics.drawImage(hitImage, x - wheelPhase + 5 - carHalfWidths[carFrame], y + wheelPhase - 8, 33);
                }
                if (hitSide == 2 || hitSide == 3) {
                    graphics.setClip(x + wheelPhase - 5 + carHalfWidths[carFrame], 0, 10, 204);
                    graphics.drawImage(hitImage, x + wheelPhase - 5 + carHalfWidths[carFrame], y + wheelPhase - 8, 33);
                    return;
                }
            }
        } else if (accelerating && airHeight == 0) {
            graphics.setClip(x - wheelPhase - carHalfWidths[carFrame] - 12, 0, 20, 204);
            graphics.drawImage(dustImage, x - wheelPhase - carHalfWidths[carFrame] + 8, y + 2 + wheelPhase, 33);
            graphics.setClip(x + wheelPhase + carHalfWidths[carFrame] - 8, 0, 20, 204);
            graphics.drawImage(dustImage, x + wheelPhase + carHalfWidths[carFrame] - 8, y + 2 + wheelPhase, 33);
        }
    }

    /**
     * Tenths of a unit, shown on the HUD.
     */
    private int getDisplaySpeed() {
        return speed / 100000;
    }

    /**
     * Whole units of speed; for example 8,750,000 gives 8.
     */
    private int getPowerLevel() {
        return speed / speedUnit;
    }

    /**
     * Whole sub-steps per frame, truncated toward zero.
     */
    private int getForwardStep() {
        return forwardSpeed / speedUnit;
    }

    private int getVerticalStep() {
        return verticalSpeed / speedUnit;
    }

    /**
     * Runs the car's controls and physics for one frame. On the ground it applies steering to carX
     * and the camera offset, bounces off the road edges, moves throttle toward throttleCap and
     * derives speed and its parts from the slope. In the air only gravity acts. It ends by easing
     * carOffsetX back toward 0.
     */
    private void updateSpeed() {
        prevCarX = carX;
        if (speed > 0) {
            wheelPhase = wheelPhase == 0 ? 1 : 0;
        }
        if (onGround == 1) {
            if (speed > 0) {
                // The sideways step grows with throttle, from 10 at rest to 30 at maxSpeed. For
                // example, throttle 5,000,000 of 10,000,000 gives 20.
                lateralDelta = 20 * throttle / maxSpeed + 10;
            } else {
                lateralDelta = 0;
            }
            if (speed > 0) {
                // With steerDelay 2 and full throttle the car moves 15, 30, 30 and then 60 per
                // frame as turnDelay counts 2, 1, 0 and -1. The first frame shows the half-lean
                // frame 1, or 3 when turning the other way.
                if (steerLeft) {
                    if (turnDelay > 1) {
                        lateralDelta >>= 1;
                    } else if (turnDelay < 0) {
                        lateralDelta <<= 1;
                    }
                    carOffsetX -= lateralDelta;
                    carX -= lateralDelta;
                    carFrame = 0;
                    // While turning, skew grows by a fifth of the step up to about 15, and the
                    // ground scrolls the opposite way.
                    if (skew < 15) {
                        skew += lateralDelta / 5;
                        scrollGround(-lateralDelta / 5);
                    }
                    if (turnDelay > 1) {
                        carFrame = 1;
                    } else {
                        carFrame = 0;
                    }
                } else if (steerRight) {
                    if (turnDelay > 1) {
                        lateralDelta >>= 1;
                    } else if (turnDelay < 0) {
                        lateralDelta <<= 1;
                    }
                    carOffsetX += lateralDelta;
                    carX += lateralDelta;
                    if (skew > -15) {
                        skew -= lateralDelta / 5;
                        scrollGround(lateralDelta / 5);
                    }
                    if (turnDelay > 1) {
                        carFrame = 3;
                    } else {
                        carFrame = 4;
                    }
                } else {
                    // With no steer key, the frame right after a release (turnDelay still 2) keeps
                    // drifting in the lean direction at full step. Later frames return to the base
                    // lean and unwind skew in fifth-steps, snapping to 0 within ±5.
                    if (turnDelay < 1) {
                        lateralDelta >>= 1;
                    }
                    if (turnDelay > 1) {
                        if (carFrame > baseFrame) {
                            carFrame = 3;
                            carOffsetX += lateralDelta;
                            carX += lateralDelta;
                        } else if (carFrame < baseFrame) {
                            carFrame = 1;
                            carOffsetX -= lateralDelta;
                            carX -= lateralDelta;
                        }
                    } else if (carFrame != baseFrame) {
                        carFrame = baseFrame;
                    }
                    if (skew < -5) {
                        skew += lateralDelta / 5;
                        scrollGround(-lateralDelta / 5);
                    } else if (skew > 5) {
                        skew -= lateralDelta / 5;
                        scrollGround(lateralDelta / 5);
                    } else {
                        skew = 0;
                    }
                }
                // turnDelay stops at -1, where turning runs at double rate.
                if (turnDelay >= 0) {
                    turnDelay--;
                }
                // bounce off the road edges
                if (carX > segmentLimit[segmentIndex]) {
                    carOffsetX -= 30;
                    carX -= 30;
                    hitSide = 2;
                    hitKind = 2;
                    hitActive = true;
                    hitTimer = hitFrames;
                    obstacleIndex = 0;
                    applyPenalty();
                    steerRight = false;
                    turnDelay = 0;
                    slideActive = false;
                } else if (carX < -segmentLimit[segmentIndex]) {
                    carOffsetX += 30;
                    carX += 30;
                    hitSide = 1;
                    hitKind = 2;
                    hitActive = true;
                    hitTimer = hitFrames;
                    obstacleIndex = 0;
                    applyPenalty();
                    steerLeft = false;
                    turnDelay = 0;
                    slideActive = false;
                }
            }
            accelerating = false;
            // Throttle gains 250,000 a frame up to throttleCap, taking 32 frames from 2,000,000 to
            // 10,000,000. While braking or above the cap it loses 1,000,000 a frame toward 0.
            if (!braking && throttle <= throttleCap) {
                if (throttle < throttleCap) {
                    throttle += speedStep;
                    if (throttle > throttleCap) {
                        throttle = throttleCap;
                    }
                    accelerating = true;
                }
            } else if (throttle > 0) {
                throttle -= speedStep << 2;
            } else {
                throttle = 0;
            }
            // prevSpeed equals last frame's speed unless something else changed speed, so the new
            // speed is throttle minus slope drag plus any outside change. On the flat, slopeY is
            // 1,000,000, so slopeFactorY 1 turns throttle 10,000,000 into speed 9,000,000. A
            // positive slope adds drag through slopeX and a negative one reduces it.
            accel = -slopeFactorX * slopeX - slopeFactorY * slopeY;
            accel += throttle - prevSpeed;
            speed += accel;
            // Any positive speed is at least minSpeed, 2,000,000. Speed is 0 only when it fell to
            // 0 or below with no throttle.
            if (speed <= 0) {
                if (throttle > 0) {
                    speed = minSpeed;
                } else {
                    speed = 0;
                }
            } else if (speed < minSpeed) {
                speed = minSpeed;
            }
            prevSpeed = speed;
            // Each factor is divided by 1000 first so the product fits in an int. 9,000,000 and
            // 1,000,000 give 9000 × 1000 = 9,000,000, a forward step of 9.
            forwardSpeed = speed / 1000 * (slopeY / 1000);
            verticalSpeed = speed / 1000 * (slopeX / 1000);
        } else if (onGround == 0) {
            // In the air verticalSpeed loses gravity × 1,000,000 each frame, while forwardSpeed
            // keeps its value from take-off.
            accel = gravity * speedUnit;
            verticalSpeed -= accel;
        }
        // The camera offset is clamped to ±15 and left there that frame. Otherwise it eases 5 a
        // frame toward 0 and becomes 0 within ±5.
        if (carOffsetX > 15) {
            carOffsetX = 15;
            return;
        }
        if (carOffsetX < -15) {
            carOffsetX = -15;
            return;
        }
        if (carOffsetX > 5) {
            carOffsetX -= 5;
            return;
        }
        if (carOffsetX < -5) {
            carOffsetX += 5;
            return;
        }
        carOffsetX = 0;
    }

    /**
     * Moves the car's height by its vertical step and compares it with the road height horizonY.
     * More than 2 above the road means airborne. Otherwise the car snaps to the road, and on
     * landing forwardSpeed takes the full speed. On the ground groundLevel matches horizonY each
     * frame, so the car lifts off wherever its vertical step beats the road's rise by more than 2.
     */
    private void updateAir() {
        int level;
        if ((level = groundLevel + getVerticalStep()) > horizonY + 2) {
            groundLevel = level;
            airHeight = level - horizonY;
            onGround = 0;
            return;
        }
        airHeight = 0;
        groundLevel = horizonY;
        if (onGround == 0) {
            onGround = 1;
            forwardSpeed = speed;
        }
    }

    /**
     * One step of the wobble after a light hit, run once per row. carX moves by 2 × steerDelta (40
     * for a delta of 20), and baseFrame alternates between steerLane ± 1 and steerLane, clamped to
     * frames 0 to 4 and to the road width. It repeats until updateCrash or tryHit clears steering.
     */
    private void updateSteer() {
        try {
            carX += steerDelta << 1;
            if (steerFlip) {
                if (steerDelta > 0) {
                    baseFrame = steerLane + 1;
                } else {
                    baseFrame = steerLane - 1;
                }
            } else {
                baseFrame = steerLane;
            }
            steerFlip = !steerFlip;
            if (baseFrame < 0) {
                baseFrame = 0;
            } else if (baseFrame > 4) {
                baseFrame = 4;
            }
            if (carX > segmentLimit[segmentIndex]) {
                carX = segmentLimit[segmentIndex];
            } else if (carX < -segmentLimit[segmentIndex]) {
                carX = -segmentLimit[segmentIndex];
            }
        } catch (Exception e) {
        }
    }

    /**
     * Launch speed is 100,000 per point of strength plus 5,000,000, so 16 gives 6,600,000. With
     * onGround at 0, updateSpeed then applies gravity.
     */
    private void jump(int strength) {
        verticalSpeed = strength * 100000 + 5000000;
        onGround = 0;
    }

    /**
     * Places the monster alongside the car (distance 0), 60 to the side opposite its last x, with
     * no sideways motion. It refills stamina to staminaMax, clears hit and defeat state, and
     * aligns its track row with the car's.
     */
    private void initMonster() {
        monsterState = 1;
        if (monsterX >= 0) {
            prevMonsterX = -60;
            monsterX = -60;
        } else {
            prevMonsterX = 60;
            monsterX = 60;
        }
        monsterSpeed = 0;
        monsterDrift = 0;
        monsterLift = 0;
        monsterTurnBase = 0;
        monsterTurn = monsterTurnBase;
        monsterDistance = 0;
        monsterLag = 0;
        syncTrackPos();
        monsterHit = false;
        monsterHitTimer = 0;
        stamina = staminaMax;
        monsterDown = false;
        sparkTimer = 0;
        monsterHit = false;
    }

    /**
     * Loads the type's 15 frames from monsterImageBase, laid out as 5 sizes for each of 3 turns,
     * with half widths for collisions. Strip 0 starts from 0 and the other two from random values
     * 0 to 5.
     */
    private void loadMonster() {
        try {
            monsterImages = new Image[15];
            monsterHalfWidths = new int[15];
            for (int i = 0; i < 15; i++) {
                monsterImages[i] = images[monsterImageBase[monsterType] + i];
                monsterHalfWidths[i] = monsterImages[i].getWidth() >> 1;
            }
        } catch (Exception e) {}
        Random random = new Random(System.currentTimeMillis());
        monsterStrips = new ScrollStrip[3];
        monsterStrips[0] = new ScrollStrip(this, 0, true, 5);
        for (int i = 1; i < 3; i++) {
            monsterStrips[i] = new ScrollStrip(this, Math.abs(random.nextInt()) % 6, true, 5);
        }
    }

    /**
     * Uses frame sizeFrame + 5 × turn. turn is the monster's own sideways turn or, when it has
     * none, depends on which side of the car it is beyond 40 units. While hit it draws stars for
     * kind 3, skids for kind 1 and the hit image for kind 2 on the touched side, and counts
     * monsterHitTimer down once per paint. The spark strips follow.
     */
    private void drawMonster(Graphics graphics, int x, int y, int sizeFrame, int anchor) {
        int turn = monsterTurn;
        if (monsterX < carX - 40 && turn == 0) {
            turn = 1;
        } else if (monsterX > carX + 40 && turn == 0) {
            turn = 2;
        }
        int frame = sizeFrame + 5 * turn;
        if (monsterHit) {
            if (monsterHitKind == 3) {
                if (monsterHitSide == 1) {
                    drawStars(graphics, x - monsterHalfWidths[frame], y - 5);
                } else if (monsterHitSide == 3) {
                    drawStars(graphics, x, y - 5);
                } else if (monsterHitSide == 2) {
                    drawStars(graphics, x + monsterHalfWidths[frame], y - 5);
                }
            }
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(monsterImages[frame], x + monsterShiftX[frame], y, anchor);
            if (monsterHitKind == 1) {
                if (monsterHitSide == 1 || monsterHitSide == 3) {
                    graphics.setClip(x - monsterHalfWidths[frame] - 20, 0, 20, 204);
                    graphics.drawImage(skidImage, x - monsterHalfWidths[frame], y, 33);
                }
                if (monsterHitSide == 2 || monsterHitSide == 3) {
                    graphics.setClip(x + monsterHalfWidths[frame], 0, 20, 204);
                    graphics.drawImage(skidImage, x + monsterHalfWidths[frame], y, 33);
                }
            } else if (monsterHitKind == 2) {
                if (monsterHitSide == 1 || monsterHitSide == 3) {
                    graphics.setClip(x - monsterHalfWidths[frame] - 20, 0, 20, 204);
                    graphics.drawImage(hitImage, x - monsterHalfWidths[frame], y, 33);
                }
                if (monsterHitSide == 2 || monsterHitSide == 3) {
                    graphics.setClip(x + monsterHalfWidths[frame], 0, 20, 204);
                    graphics.drawImage(hitImage, x + monsterHalfWidths[frame], y, 33);
                }
            }
            if (--monsterHitTimer == 0) {
                monsterHit = false;
            }
        } else {
            // Unhurt, the monster is drawn 3 pixels lower than when hit.
            graphics.drawImage(monsterImages[frame], x + monsterShiftX[frame], y + 3, anchor);
        }
        if (monsterDown) {
            monsterStrips[0].setPosition(x + monsterShiftX[frame] - 6, y - 6);
            monsterStrips[0].draw(graphics);
            monsterStrips[1].setPosition(x + monsterShiftX[frame] - 2, y - 14);
            monsterStrips[1].draw(graphics);
            monsterStrips[2].setPosition(x + monsterShiftX[frame] + 8, y - 10);
            monsterStrips[2].draw(graphics);
            drawSplashes(graphics, x + monsterShiftX[frame], y - 15);
        }
        // sparkTimer counts painted frames. The post-decrement leaves -1 after the last spark
        // frame, and that is set back to 0 here.
        if (sparkTimer-- > 0) {
            monsterStrips[0].setPosition(x + monsterShiftX[frame] - 6, y - 6);
            monsterStrips[0].draw(graphics);
            monsterStrips[1].setPosition(x + monsterShiftX[frame] - 2, y - 14);
            monsterStrips[1].draw(graphics);
            monsterStrips[2].setPosition(x + monsterShiftX[frame] + 8, y - 10);
            monsterStrips[2].draw(graphics);
            return;
        }
        sparkTimer = 0;
    }

    /**
     * The defeat effect starts only while monsterDown is clear, so repeated damage does not
     * restart the splashes.
     */
    private void defeatMonster() {
        if (!monsterDown) {
            monsterDown = true;
            startSplashes(20);
        }
    }

    /**
     * Removes boostDamage during a boost and damageRate otherwise. Stamina may go below 0, and at
     * 0 or less the monster is defeated.
     */
    private void damageMonster() {
        if (boosting) {
            stamina -= boostDamage;
        } else {
            stamina -= damageRate;
        }
        if (stamina <= 0 && !monsterDown) {
            defeatMonster();
        }
    }

    /**
     * Pushes the monster by the sideways ram set in tryHit, on the slide frames.
     */
    private void moveMonster() {
        monsterX += monsterShift;
    }

    // steers the monster around obstacles ahead of it and checks the ones it runs into
    private void updateMonster() {
        // Works on the monster's own track row. At row 0 it looks half a segment ahead, at the
        // middle obstacle, with four times its half width to choose a sideways speed, and tests
        // the obstacle on its own row with twice its half width for a hit. At midRow it looks
        // ahead to the next segment's first obstacle and tests the middle one. Hits are checked
        // only within 16 rows of the car.
        prevMonsterX = monsterX;
        try {
            if (monsterRow == 0) {
                short type;
                if ((type = midObstacles[monsterSegment][0]) > 0) {
                    short offset = midObstacles[monsterSegment][1];
                    monsterHitSide = sprites[type - 1].collide(-offset, monsterX, monsterHalfWidths[0] << 2);
                    if (monsterHitSide != 0) {
                        // The sideways speed comes from the obstacle's Animation and is negated
                        // for obstacles stored with a negative offset.
                        monsterSpeed = sprites[type - 1].lateral;
                        if (offset < 0) {
                            monsterSpeed = -monsterSpeed;
                        }
                    } else {
                        monsterSpeed = 0;
                    }
                } else {
                    monsterSpeed = 0;
                }
                short nearType;
                if ((nearType = startObstacles[monsterSegment][0]) > 0 && monsterDistance < rowsPerSegment << 1) {
                    short offset = startObstacles[monsterSegment][1];
                    monsterHitSide = sprites[nearType - 1].collide(-offset, monsterX, monsterHalfWidths[0] << 1);
                    if (monsterHitSide != 0) {
                        monsterHitKind = sprites[nearType - 1].kind;
                        monsterHit = true;
                        monsterHitTimer = hitFrames;
                        if (monsterHitKind == 3) {
                            startStars();
                        }
                    }
                }
            } else if (monsterRow == midRow) {
                short type;
                if ((type = startObstacles[monsterSegment + 1][0]) > 0) {
                    short offset = startObstacles[monsterSegment + 1][1];
                    monsterHitSide = sprites[type - 1].collide(-offset, monsterX, monsterHalfWidths[0] << 2);
                    if (monsterHitSide != 0) {
                        monsterSpeed = sprites[type - 1].lateral;
                        if (offset < 0) {
                            monsterSpeed = -monsterSpeed;
                        }
                    } else {
                        monsterSpeed = 0;
                    }
                } else {
                    monsterSpeed = 0;
                }
                short nearType;
                if ((nearType = midObstacles[monsterSegment][0]) > 0 && monsterDistance < rowsPerSegment << 1) {
                    short offset = midObstacles[monsterSegment][1];
                    monsterHitSide = sprites[nearType - 1].collide(-offset, monsterX, monsterHalfWidths[0] << 1);
                    if (monsterHitSide != 0) {
                        monsterHitKind = sprites[nearType - 1].kind;
                        monsterHit = true;
                        monsterHitTimer = hitFrames;
                        if (monsterHitKind == 3) {
                            startStars();
                        }
                    }
                }
            }
            // The road width comes from the car's segment, and a monster past it is put back 10
            // inside.
            short limit = segmentLimit[segmentIndex];
            if (monsterX > limit) {
                monsterX = limit - 10;
            } else if (monsterX < -limit) {
                monsterX = -limit + 10;
            }
            // A monster with no stamina left stops moving sideways.
            if (stamina > 0) {
                monsterX += monsterSpeed;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 3 when the x ranges of car and monster overlap, and 0 otherwise. A car at 0 with
     * half width 15 and a monster at 30 with half width 20 overlap, since -15 ≤ 50 and 15 ≥ 10.
     */
    private int hitTest(int x, int halfWidth) {
        int side = 0;
        if (x - halfWidth <= monsterX + monsterHalfWidths[0] && x + halfWidth >= monsterX - monsterHalfWidths[0]) {
            side = 3;
        }
        return side;
    }

    // places the monster's track position monsterDistance rows ahead of the car
    private void syncTrackPos() {
        // Walks monsterDistance rows from the car's row, wrapping every 8. For example, row 6 with
        // distance 5 gives row 3 of the next segment.
        monsterRow = rowIndex;
        monsterSegment = segmentIndex;
        int steps = monsterDistance;
        while (steps-- > 0) {
            monsterRow++;
            if (monsterRow >= rowsPerSegment) {
                monsterRow = 0;
                monsterSegment++;
            }
        }
    }

    /**
     * Moves the monster two rows ahead and keeps its track row in step. Subtracting 8 instead of
     * zeroing turns row 7 plus 2 into row 1.
     */
    private void advanceBy2() {
        monsterDistance += 2;
        monsterRow += 2;
        if (monsterRow >= rowsPerSegment) {
            monsterRow -= rowsPerSegment;
            monsterSegment++;
        }
    }

    /**
     * Collects the speed difference in sub-steps. Chase 9,000,000 against throttle 6,000,000 adds
     * 3 a frame. Once the total exceeds stepSize, at 18 after six frames, the monster moves one
     * row ahead and the excess is dropped.
     */
    private void increaseGap() {
        distanceFraction += (chaseSpeed - throttle) / speedUnit;
        if (distanceFraction > stepSize) {
            distanceFraction = 0;
            monsterDistance++;
            monsterRow++;
            if (monsterRow >= rowsPerSegment) {
                monsterRow = 0;
                monsterSegment++;
            }
        }
    }

    /**
     * The reverse of increaseGap: the car's surplus in whole units is taken from distanceFraction.
     * Each time it goes below 0 the monster comes one row closer, and the fraction restarts at 14.
     * At minDistance, 0, the gap stops shrinking, a boost ends, and the fraction is set to 3.
     */
    private void closeGap() {
        prevDistance = monsterDistance;
        if (monsterDistance <= minDistance) {
            monsterDistance = minDistance;
            endBoost();
            distanceFraction = 3;
            return;
        }
        int step = (throttle - chaseSpeed) / speedUnit;
        distanceFraction -= step;
        if (distanceFraction < 0) {
            distanceFraction = stepSize - 1;
            monsterDistance--;
            if (monsterDistance <= minDistance) {
                endBoost();
                distanceFraction = 3;
            }
            monsterRow--;
            if (monsterRow < 0) {
                monsterRow = rowsPerSegment - 1;
                monsterSegment--;
            }
        }
    }

    /**
     * Puts the shot's position back on the car's row and clears its side.
     */
    private void resetShot() {
        shotX = 0;
        shotSide = 0;
        shotDistance = 0;
    }

    /**
     * The flying shot uses image 41, and its explosion on an obstacle uses shotStrip.
     */
    private void loadShot() {
        try {
            shotAnim = new Animation(this, images, 41, 1, 0, 1, 17, false, 1);
        } catch (Exception e) {}
        shotStrip = new ScrollStrip(this, 0, true, 5);
    }

    /**
     * Launches from the car's row and x. updateShot then moves it one row per frame.
     */
    private void fireShot() {
        shotDistance = 0;
        shotRow = rowIndex;
        shotSegment = segmentIndex;
        shotX = carX;
        shotActive = true;
        shotExploding = false;
        shotSide = 0;
    }

    /**
     * A flying shot advances one row a frame. After two rows it steers a quarter of the way to
     * monsterX each frame, and on rows 0 and midRow it tests that row's obstacle. It explodes on
     * the monster one row before reaching it, or misses after 15 rows. While exploding it counts
     * down holdTicks, removes the struck obstacle at 2 and applies monster damage at the end.
     */
    private void updateShot() {
        if (!shotExploding) {
            shotDistance++;
            shotRow++;
            if (shotRow >= rowsPerSegment) {
                shotRow = 0;
                shotSegment++;
            }
            if (shotDistance > 2) {
                shotX -= shotX - monsterX >> 2;
                if (shotRow == 0) {
                    shotSide = 1;
                    checkShotHit();
                } else if (shotRow == midRow) {
                    shotSide = 2;
                    checkShotHit();
                } else {
                    shotSide = 0;
                }
            }
            if (shotDistance >= monsterDistance - 1) {
                explodeShot(true);
                return;
            }
            if (shotDistance >= rowsPerSegment * 2 - 1) {
                explodeShot(false);
                return;
            }
        } else {
            // With holdTicks 5 the explosion ends on the sixth call. The obstacle removal comes on
            // the call where the timer drops to 2.
            if (shotTimer-- == 0) {
                shotActive = false;
                shotExploding = false;
                // Damage lands only when the explosion ends. A surviving monster has its sparks
                // and its down flag cleared.
                if (shotHitMonster) {
                    stamina -= shotDamage;
                    if (stamina <= 0) {
                        defeatMonster();
                    } else {
                        sparkTimer = 0;
                        monsterDown = false;
                    }
                }
            } else if (shotTimer == 2) {
                // the destroyed obstacle is removed from the track
                if (shotSide == 1) {
                    startObstacles[shotSegment][0] = 0;
                } else if (shotSide == 2) {
                    midObstacles[shotSegment][0] = 0;
                }
            }
            // The explosion animates either the obstacle burst or the monster's first spark strip.
            if (!shotHitMonster) {
                shotStrip.advance();
                return;
            }
            monsterStrips[0].advance();
        }
    }

    /**
     * Tests the shot against the obstacle on its row with half width 10. A miss clears shotSide,
     * so nothing is removed. Only kinds above 1 stop the shot, which then snaps to the obstacle's
     * x and explodes; lighter ones let it pass.
     */
    private void checkShotHit() {
        short type;
        if (shotSide == 1) {
            type = startObstacles[shotSegment][0];
        } else {
            type = midObstacles[shotSegment][0];
        }
        if (type > 0) {
            short offset;
            if (shotSide == 1) {
                offset = startObstacles[shotSegment][1];
            } else {
                offset = midObstacles[shotSegment][1];
            }
            if (sprites[type - 1].collide(-offset, shotX, 10) == 0) {
                shotSide = 0;
                return;
            }
            if (sprites[type - 1].kind > 1) {
                shotX = -offset;
                explodeShot(false);
            }
        }
    }

    /**
     * Switches to the explosion for holdTicks frames. A monster hit shows as sparks through
     * sparkTimer, and a miss restarts shotStrip.
     */
    private void explodeShot(boolean hitMonster) {
        shotHitMonster = hitMonster;
        shotExploding = true;
        if (hitMonster) {
            sparkTimer = holdTicks;
        } else {
            shotStrip.reset(0);
        }
        shotTimer = holdTicks;
        MonsterPolice.playSound(6);
    }

    /**
     * A flying shot is drawn 15 pixels above its row. An obstacle explosion draws shotStrip three
     * times in a small cluster. A monster explosion draws nothing here, because drawMonster shows
     * it.
     */
    private void drawShot(Graphics graphics, int x, int y, int frame) {
        if (shotExploding) {
            if (!shotHitMonster) {
                shotStrip.setPosition(x, y - 2);
                shotStrip.draw(graphics);
                shotStrip.setPosition(x + 3, y - 10);
                shotStrip.draw(graphics);
                shotStrip.setPosition(x - 5, y - 6);
                shotStrip.draw(graphics);
                return;
            }
        } else {
            shotAnim.draw(graphics, x, y - 15, frame);
        }
    }

    /**
     * Reads the track for levelIndex from a text resource. Each value is one character code,
     * except record lengths, which are space-terminated numbers. Each segment holds a type, a
     * roadside type, a width code and two obstacles. A failure prints the trace and leaves the
     * arrays as far as they were read.
     */
    private void loadTrack() {
        try {
            InputStream stream = GameHost.midlet.getClass().getResourceAsStream("/r");
            InputStreamReader reader = new InputStreamReader(stream);
            // skip the records of the preceding levels
            for (int i = 0; i < levelIndex; i++) {
                // Each earlier level record starts with its length, which is read and then skipped
                // over.
                reader.skip(readShort(reader));
            }
            // This level's own length is read and not used.
            readShort(reader);
            // The segment count is two characters in base 100, so codes 1 and 20 give 120.
            segmentCount = 100 * reader.read();
            segmentCount += reader.read();
            segmentType = null;
            sideType = null;
            startObstacles = null;
            midObstacles = null;
            segmentLimit = null;
            segmentType = new short[segmentCount];
            sideType = new short[segmentCount];
            startObstacles = new short[segmentCount][];
            midObstacles = new short[segmentCount][];
            segmentLimit = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentType[i] = (short) reader.read();
                sideType[i] = (short) reader.read();
                // Width code c gives a half width of 50 × (c + 1); for example 3 gives 200.
                segmentLimit[i] = (short) (50 * (reader.read() + 1));
                short startType;
                if ((startType = (short) reader.read()) == 0) {
                    startObstacles[i] = new short[1];
                } else {
                    startObstacles[i] = new short[2];
                }
                startObstacles[i][0] = startType;
                if (startType != 0) {
                    // Position code p gives (p - 50) × 5, so 60 gives 50 and 40 gives -50.
                    startObstacles[i][1] = (short) ((reader.read() - 50) * 5);
                }
                short midType;
                if ((midType = (short) reader.read()) == 0) {
                    midObstacles[i] = new short[1];
                } else {
                    midObstacles[i] = new short[2];
                }
                midObstacles[i][0] = midType;
                if (midType != 0) {
                    midObstacles[i][1] = (short) ((reader.read() - 50) * 5);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // interpolates the height of every row in stepSize sub steps
    private void buildHeightSteps() {
        // Fills heightSteps[type][row × 15 + k] with the height gained after k + 1 of the row's 15
        // sub-steps, scaled by 10000 for precision. A row height of 6 gives 4000 per step, so k =
        // 0 gives 0, k = 4 gives 2 and k = 14 gives 6.
        heightSteps = new short[10][];
        for (int i = 0; i < 10; i++) {
            heightSteps[i] = new short[rowsPerSegment * stepSize];
            for (int j = 0; j < rowsPerSegment; j++) {
                int step = 10000 * heightTable[i][j] / stepSize;
                for (int k = 0; k < stepSize; k++) {
                    heightSteps[i][j * stepSize + k] = (short) (step * (k + 1) / 10000);
                }
            }
        }
    }

    /**
     * Reads ten segment types, each as eight heights, eight slopes and eight bends, one character
     * per value with 50 subtracted. A code of 53 gives 3 and 47 gives -3.
     */
    private void loadSegments() {
        try {
            InputStream stream = GameHost.midlet.getClass().getResourceAsStream("/e");
            InputStreamReader reader = new InputStreamReader(stream);
            heightTable = new short[10][rowsPerSegment];
            slopeTable = new short[10][rowsPerSegment];
            bendTable = new short[10][rowsPerSegment];
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < rowsPerSegment; j++) {
                    heightTable[i][j] = (short) (reader.read() - 50);
                }
                for (int j = 0; j < rowsPerSegment; j++) {
                    slopeTable[i][j] = (short) (reader.read() - 50);
                }
                for (int j = 0; j < rowsPerSegment; j++) {
                    bendTable[i][j] = (short) (reader.read() - 50);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every per-level table. prepareStage rebuilds them all.
     */
    private void releaseTables() {
        for (int i = 0; i < startObstacles.length; i++) {
            startObstacles[i] = null;
            midObstacles[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            heightSteps[i] = null;
            heightTable[i] = null;
            slopeTable[i] = null;
            bendTable[i] = null;
        }
        heightSteps = null;
        segmentType = null;
        sideType = null;
        startObstacles = null;
        midObstacles = null;
        segmentLimit = null;
        heightTable = null;
        slopeTable = null;
        bendTable = null;
    }

    // reads a space terminated number
    private static short readShort(InputStreamReader reader) {
        // Collects characters up to a space, taking the first one in any case, and parses them.
        // "25 " gives 25 and "-5 " gives -5. A parse failure returns 0, and the result is cast to
        // short.
        short value = 0;
        String text = "";
        try {
            char c = (char) reader.read();
            do {
                text += c;
            } while ((c = (char) reader.read()) != ' ');
            value = (short) Integer.parseInt(text);
        } catch (Exception e) {}
        return value;
    }

    /**
     * Starts the defeat effect with vibration and sound. Three Random generators are seeded from
     * the clock, the second and third shifted right by 0 to 3 bits. The three splashes get widths
     * base + 0 to 79, heights base + 0 to 49 and 0 to 9 repeats, alternating left and right.
     */
    private void startSplashes(int base) {
        MonsterPolice.vibrate();
        MonsterPolice.playSound(6);
        splashBase = base;
        splashRandomC = null;
        splashRandomB = null;
        splashRandomA = null;
        splashRandomA = new Random();
        splashRandomA.setSeed(System.currentTimeMillis());
        splashRandomB = new Random();
        splashRandomB.setSeed(System.currentTimeMillis() >> Math.abs(splashRandomA.nextInt()) % 4);
        splashRandomC = new Random();
        splashRandomC.setSeed(System.currentTimeMillis() >> Math.abs(splashRandomB.nextInt()) % 4);
        splashes = new Splash[5];
        boolean mirrored = Math.abs(splashRandomA.nextInt()) % 2 == 0;
        for (int i = 0; i < 3; i++) {
            splashes[i] = new Splash();
            splashes[i].reset(splashBase + Math.abs(splashRandomA.nextInt()) % 80, splashBase + Math.abs(splashRandomB.nextInt()) % 50,
                    Math.abs(splashRandomC.nextInt()) % 10, mirrored);
            mirrored = !mirrored;
        }
    }

    private void drawSplashes(Graphics graphics, int x, int y) {
        for (int i = 0; i < 3; i++) {
            splashes[i].draw(graphics, x, y);
        }
    }

    /**
     * A splash that has finished its repeats restarts with a new random shape and direction, so
     * the fountain keeps going while the monster is down.
     */
    private void updateSplashes() {
        for (int i = 0; i < 3; i++) {
            if (!splashes[i].advance()) {
                splashes[i].reset(splashBase + Math.abs(splashRandomA.nextInt()) % 80, splashBase + Math.abs(splashRandomB.nextInt()) % 50,
                        Math.abs(splashRandomC.nextInt()) % 10, Math.abs(splashRandomA.nextInt()) % 2 == 0);
            }
        }
    }

    /**
     * starRandomB is seeded again in each startStars from starRandomA and the clock.
     */
    private void loadStars() {
        starStrip = null;
        starStrip = new ScrollStrip(this, -1, false, 3);
        starRandomB = null;
        starRandomA = null;
        starRandomA = new Random();
        starRandomA.setSeed(System.currentTimeMillis());
        starRandomB = new Random();
    }

    /**
     * Places four star pairs: x offsets 4 to 6, y offsets 1 for even pairs and 4 to 6 for odd
     * ones. It also sets shaking. drawStars mirrors each x, so eight stars appear.
     */
    private void startStars() {
        starStrip.reset(-1);
        shaking = true;
        starRandomB.setSeed(System.currentTimeMillis() >> Math.abs(starRandomA.nextInt()) % 4);
        for (int i = 0; i < 4; i++) {
            starOffsetX[i] = 4 + Math.abs(starRandomA.nextInt()) % 3;
            starOffsetY[i] = i % 2 == 0 ? 1 : 4 + Math.abs(starRandomB.nextInt()) % 3;
            if (i > 1) {
                starOffsetX[i] = -starOffsetX[i];
            }
        }
    }

    private void drawStars(Graphics graphics, int x, int y) {
        for (int i = 0; i < 4; i++) {
            starStrip.setPosition(x + starOffsetX[i], y - starOffsetY[i]);
            starStrip.draw(graphics);
            starStrip.setPosition(x - starOffsetX[i], y - starOffsetY[i]);
            starStrip.draw(graphics);
        }
    }

    /**
     * Each step doubles every offset, for example 4, 8, 16, so the stars fly outward until
     * starStrip reaches its last frame.
     */
    private void updateStars() {
        if (starStrip.frame < starStrip.frameCount) {
            for (int i = 0; i < 4; i++) {
                starOffsetX[i] += starOffsetX[i];
                starOffsetY[i] += starOffsetY[i];
            }
            starStrip.advance();
        }
    }

    /**
     * Writes the round as a flat sequence of ints and booleans. restoreState reads exactly this
     * order, so adding or moving a field means changing both. throttle, speed and monsterHit
     * appear twice and are read twice. Static fields such as maxSpeed, tickCounter and onFirstLeg
     * are included. A write error prints the trace and skips the rest.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(segmentIndex);
            stream.writeInt(rowIndex);
            stream.writeInt(trackOffset);
            stream.writeInt(scrollOffset);
            stream.writeInt(boostsLeft);
            stream.writeInt(shots);
            stream.writeInt(arena);
            stream.writeInt(levelIndex);
            stream.writeBoolean(showMessage);
            stream.writeBoolean(showProgress);
            stream.writeBoolean(highScoreFlag);
            stream.writeInt(tickCounter);
            stream.writeInt(remaining);
            stream.writeInt(startRemaining);
            stream.writeInt(startDistance);
            stream.writeInt(staminaMax);
            stream.writeInt(mode);
            stream.writeInt(difficulty);
            stream.writeBoolean(boosting);
            stream.writeInt(boostTimer);
            stream.writeInt(onGround);
            stream.writeInt(carX);
            stream.writeInt(slideSpeed);
            stream.writeInt(carBaseY);
            stream.writeInt(groundLevel);
            stream.writeInt(carOffsetX);
            stream.writeInt(rollFactor);
            stream.writeInt(throttle);
            stream.writeInt(prevSpeed);
            stream.writeInt(airHeight);
            stream.writeInt(baseFrame);
            stream.writeInt(carFrame);
            stream.writeInt(speed);
            stream.writeInt(verticalSpeed);
            stream.writeInt(forwardSpeed);
            stream.writeBoolean(introActive);
            stream.writeInt(maxSpeed);
            stream.writeInt(throttleCap);
            stream.writeInt(throttle);
            stream.writeInt(speed);
            stream.writeBoolean(spareFlag);
            stream.writeInt(wobbleTicks);
            stream.writeBoolean(leftSwing);
            stream.writeBoolean(rightSwing);
            stream.writeBoolean(steering);
            stream.writeBoolean(leftAllowed);
            stream.writeBoolean(rightAllowed);
            stream.writeBoolean(blinkOff);
            stream.writeInt(swingTimer);
            stream.writeInt(monsterState);
            stream.writeInt(monsterX);
            stream.writeInt(prevMonsterX);
            stream.writeInt(monsterSpeed);
            stream.writeInt(monsterDrift);
            stream.writeInt(monsterLift);
            stream.writeInt(monsterTurnBase);
            stream.writeInt(monsterTurn);
            stream.writeInt(monsterDistance);
            stream.writeInt(monsterLag);
            stream.writeBoolean(monsterHit);
            stream.writeInt(monsterHitTimer);
            stream.writeInt(stamina);
            stream.writeBoolean(monsterDown);
            stream.writeInt(sparkTimer);
            stream.writeBoolean(monsterHit);
            stream.writeInt(elapsedTime);
            stream.writeInt(streakCount);
            stream.writeInt(roundTime);
            stream.writeBoolean(onFirstLeg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the saved bytes, resets the round through startRound and overwrites the fields in
     * saveState's order. It returns true only when every field was read. With no data it returns
     * false; after an error partway through it returns false with the reset round partly
     * overwritten.
     */
    public final boolean restoreState() {
        byte[] data = MonsterPolice.readFromRMS("bp_mpR1.01");
        // Resets the round first. The colours follow the restored arena.
        startRound(0, 0, 0);
        if (data != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            try {
                segmentIndex = stream.readInt();
                rowIndex = stream.readInt();
                trackOffset = stream.readInt();
                scrollOffset = stream.readInt();
                boostsLeft = stream.readInt();
                shots = stream.readInt();
                arena = stream.readInt();
                levelIndex = stream.readInt();
                showMessage = stream.readBoolean();
                showProgress = stream.readBoolean();
                highScoreFlag = stream.readBoolean();
                tickCounter = stream.readInt();
                remaining = stream.readInt();
                startRemaining = stream.readInt();
                startDistance = stream.readInt();
                staminaMax = stream.readInt();
                mode = stream.readInt();
                difficulty = stream.readInt();
                boosting = stream.readBoolean();
                boostTimer = stream.readInt();
                onGround = stream.readInt();
                carX = stream.readInt();
                slideSpeed = stream.readInt();
                carBaseY = stream.readInt();
                groundLevel = stream.readInt();
                carOffsetX = stream.readInt();
                rollFactor = stream.readInt();
                throttle = stream.readInt();
                prevSpeed = stream.readInt();
                airHeight = stream.readInt();
                baseFrame = stream.readInt();
                carFrame = stream.readInt();
                speed = stream.readInt();
                verticalSpeed = stream.readInt();
                forwardSpeed = stream.readInt();
                introActive = stream.readBoolean();
                maxSpeed = stream.readInt();
                throttleCap = stream.readInt();
                throttle = stream.readInt();
                speed = stream.readInt();
                spareFlag = stream.readBoolean();
                wobbleTicks = stream.readInt();
                leftSwing = stream.readBoolean();
                rightSwing = stream.readBoolean();
                steering = stream.readBoolean();
                leftAllowed = stream.readBoolean();
                rightAllowed = stream.readBoolean();
                blinkOff = stream.readBoolean();
                swingTimer = stream.readInt();
                monsterState = stream.readInt();
                monsterX = stream.readInt();
                prevMonsterX = stream.readInt();
                monsterSpeed = stream.readInt();
                monsterDrift = stream.readInt();
                monsterLift = stream.readInt();
                monsterTurnBase = stream.readInt();
                monsterTurn = stream.readInt();
                monsterDistance = stream.readInt();
                monsterLag = stream.readInt();
                // Runs here because segmentIndex, rowIndex and monsterDistance are already read.
                // It rebuilds the monster's track row, which is not saved.
                syncTrackPos();
                monsterHit = stream.readBoolean();
                monsterHitTimer = stream.readInt();
                stamina = stream.readInt();
                monsterDown = stream.readBoolean();
                sparkTimer = stream.readInt();
                monsterHit = stream.readBoolean();
                elapsedTime = stream.readInt();
                streakCount = stream.readInt();
                roundTime = stream.readInt();
                onFirstLeg = stream.readBoolean();
                skyColor = skyColors[arena];
                roadColorA = roadColors[arena][0];
                roadColorB = roadColors[arena][1];
                edgeColorA = edgeColors[arena][0];
                edgeColorB = edgeColors[arena][1];
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // a fountain of sparks thrown when the monster is defeated
    private final class Splash {
        /**
         * xs and ys hold 11 points along the arc. frames holds each point's state: 0 to 5 is a
         * flash cell, 6 is the head drawn with strip, -1 is idle and -2 is finished.
         */
        public int[] xs;
        public int[] ys;
        public int[] frames;
        public int repeats;
        public ScrollStrip strip;
        Splash() {
            xs = new int[11];
            ys = new int[11];
            frames = new int[11];
        }

        /**
         * Lays the 11 points along a parabola that is 0 at x 0 and at width: curve = -4000 ×
         * height / width², and y = curve × x × (x - width) / 1000. For width 66 and height 30 the
         * step is 6 and curve is -27, so x 30 gives y 29. Mirroring flips the points to negative
         * x.
         */
        public final void reset(int width, int height, int repeats, boolean mirrored) {
            this.repeats = repeats;
            strip = null;
            strip = new ScrollStrip(Backdrop.this, 0, true, 5);
            int step = width / 11;
            int curve = -(4000 * height / (width * width));
            frames[0] = 6;
            xs[0] = 0;
            ys[0] = 0;
            // points on a parabola through 0 and width
            for (int i = 1; i < 11; i++) {
                frames[i] = -1;
                xs[i] = xs[i - 1] + step;
                ys[i] = curve * xs[i] * (xs[i] - width) / 1000;
            }
            if (mirrored) {
                for (int i = 0; i < 11; i++) {
                    xs[i] = -xs[i];
                }
            }
        }

        /**
         * Shifts each point's state one place along the arc and counts the head down from 5 to 0,
         * after which it stays at -2. Once -2 reaches the last point, each call lowers repeats,
         * and the call that finds repeats at 0 or below returns false. repeats therefore delays
         * the restart by that many frames.
         */
        public final boolean advance() {
            for (int i = 10; i >= 1; i--) {
                frames[i] = frames[i - 1];
            }
            if (--frames[0] < 0) {
                frames[0] = -2;
            }
            if (frames[10] == -2) {
                if (repeats-- <= 0) {
                    return false;
                }
                return true;
            }
            return true;
        }

        /**
         * While its state is above 0, the last point draws and advances strip. Other points draw
         * strip for state 6, and for states 0 to 5 a single cell of flashImage: the sheet is
         * shifted left by state × sparkSize under a one-cell clip. Anchor 6 is vertical-centre
         * left in MIDP.
         */
        public final void draw(Graphics graphics, int x, int y) {
            if (frames[10] > 0) {
                strip.setPosition(xs[10] + x, y - ys[10]);
                strip.draw(graphics);
                strip.advance();
            }
            for (int i = 0; i < 10; i++) {
                if (frames[i] >= 6) {
                    strip.setPosition(xs[i] + x, y - ys[i]);
                    strip.draw(graphics);
                } else if (frames[i] >= 0) {
                    graphics.setClip(x + xs[i] - (Backdrop.sparkSize >> 1), 0, Backdrop.sparkSize, 204);
                    graphics.drawImage(flashImage, x + xs[i] - (Backdrop.sparkSize >> 1) - frames[i] * Backdrop.sparkSize, y - ys[i], 6);
                }
            }
        }
    }
}
