/*
 * Runs one pursuit stage of a pseudo-3D road game. Tuning numbers and track tables come from
 * resources, the player's car advances along rows of rowLengthCopy columns, and a pursued object
 * travels distanceCount slices ahead at lateral position trackX, with a counter fuelLeft that
 * contacts and projectiles lower. The constructor reads the tuning numbers, startRace sets the
 * mode targets and resets state, and loadTrack must run before the first updateGame or paintRoad
 * because it builds every table and loads every image those methods touch. Each updateGame call
 * moves the car, resolves contacts, changes the gap by comparing currentSpeed with speedLimit,
 * steers the pursued object and runs a clock that ticks once per eight updates. paintRoad projects
 * maxSprites slices and finishes with paintCar and paintHud, while saveState and loadState copy a
 * fixed list of the shared public fields, many of them static, in one order.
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
 * context and halfWidth, used throughout, are inherited members; the full-screen area used by
 * every setClip and fillRect here is 132 by 176 pixels.
 */
public final class LevelData extends BaseScreen {
	/**
	 * 0 while running; 1 makes updateGame do nothing and makes paintHud draw graphic text 44.
	 * handleKey sets 1 on key 304 and returns to 0 on key 304 or 299, and stopGame also sets 1.
	 */
	public int state = 0;
	/**
	 * While true, updateSpeed lowers currentSpeed by four accelSteps per update instead of raising
	 * it towards targetSpeed; set by pressing key 301 and at the end of a race, cleared when key
	 * 301 is released.
	 */
	public boolean needsReset = false;
	/**
	 * True for each update in which currentSpeed was raised; paintCar then draws smoke at both
	 * wheels if the car is on the road.
	 */
	public boolean jumping = false;
	/**
	 * Nitro in progress: speeds start at 1.5 times maxSpeed, addPenalty subtracts crashPoints
	 * instead of penaltyPoints, and the HUD blinks one extra nitro slot.
	 */
	public boolean boosting = false;
	/**
	 * Held steering keys; while one is set, updateSpeed moves carX by turnAmount in that direction
	 * on every moving update.
	 */
	public boolean steerLeft = false;
	public boolean steerRight = false;
	public boolean finished = false;
	public boolean firstRun = true;
	/**
	 * Read from the parameter resource; each steering press or release puts steerLimit back to
	 * this value. steerLimit falls by one per moving update until it reaches -1: above 1
	 * turnAmount is halved, below 0 it is doubled. With 2: the first update is halved, the next
	 * two are normal, then doubled from the fourth on.
	 */
	public int maxLives = 2;
	public int steerLimit = maxLives;
	/**
	 * Distance travelled into the current column; advanceSegments carries whole columns out of it,
	 * and paintRoad uses it to place the camera between slices.
	 */
	public int distanceOffset = 0;
	/**
	 * Road height at the start of the current column: the sum of the slopeRate values of every
	 * column passed since it was last zeroed.
	 */
	public int baseOffset = 0;
	/**
	 * Horizontal position of the backdrop image; scrollRoad keeps it within one image width either
	 * side of 0 so the copies drawn at scrollX and one width each way cover the screen.
	 */
	public int scrollX = 0;
	/**
	 * Sine and cosine of the current column's slope angle, scaled by 1000000 like sineTable;
	 * updateSpeed uses them to split speed into forward and vertical parts.
	 */
	public int sinValue = 0;
	public int cosValue = 0;
	/**
	 * Slope angle of the current column in degrees, the index used to fetch sinValue and cosValue.
	 */
	public int lineIndex = 0;
	/**
	 * Number of road rows read from the road resource; advanceSegments wraps back to row 1 before
	 * rowIndex reaches segmentCount - 2.
	 */
	public int segmentCount = 0;
	/**
	 * Per road row, which of the 10 column patterns (slopeRate, slopeTable, curveOffsets,
	 * sampleTable) the row uses.
	 */
	public short roadCurves[];
	/**
	 * Per road row, a one-entry array holding 0 when there is no object, or {type, lateral offset}
	 * where type is a 1-based index into animals. Front entries sit at column 0 of the row, back
	 * entries at column midRow.
	 */
	public short frontObjects[][];
	public short backObjects[][];
	/**
	 * Per pattern and column, the bend in degrees added to the road heading for that column;
	 * paintRoad accumulates it and advanceSegments scrolls the backdrop by it.
	 */
	public short curveOffsets[][];
	/**
	 * Per pattern and column, the slope angle in degrees, turned into sinValue and cosValue
	 * through sineTable.
	 */
	public short slopeTable[][];
	/**
	 * Per pattern and column, the rise in road height over the whole column; summed into
	 * baseOffset and zProjected.
	 */
	public short slopeRate[][];
	/**
	 * Per road row, half the drivable width, 40 times the stored code plus one; carX and trackX
	 * are held within plus or minus this value.
	 */
	public short heightLimits[];
	/**
	 * Per pattern, the rise from the start of each column to each of its segmentWidth distance
	 * units, so updateGame can read the road height under the car as baseOffset plus one entry.
	 */
	public short sampleTable[][];
	/**
	 * Backdrop fill, stripe and edge colours, each table indexed by laneIndex with one entry per
	 * course; startRace and loadState copy the selected entries into the fields below.
	 */
	public int skyColors[] = { 12320767, 16708583, 12378622, 11445869, 16777215};
	public int skyGradients[][] = { { 5460819, 107374182}, { 8417630, 10652786}, { 7368540, 9473654}, { 4342335, 5526609}
			, { 10605566, 16777215}};
	public int fogColors[][] = { { 16777215, 0}, { 8348206, 16765440}, { 8348206, 16765440}, { 16763392, 0}
			, { 16711680, 11776947}};
	public int unusedCounts[] = { 9, 7, 6, 4};
	public int gradientTop;
	public int gradientBottom;
	public int lineColorA;
	public int lineColorB;
	public int backgroundColor;
	/**
	 * Number of road slices projected and drawn each frame, and the length of xProjected and
	 * zProjected.
	 */
	public static int maxSprites = 16;
	/**
	 * Columns per road row; column 0 and column midRow are the two places a row can hold an
	 * object.
	 */
	public static int rowLengthCopy = 8;
	/**
	 * Distance units per column, and also the depth step between slices during projection.
	 */
	public static int segmentWidth = 15;
	/**
	 * Slices nearer than this get a roadside marker pair every fourth column.
	 */
	public static int visibleRange = 15;
	public static int midRow = LevelData.rowLengthCopy / 2;
	/**
	 * Slice thresholds at which the marker frame switches from 2 to 1 and from 1 to 0 as paintRoad
	 * walks nearer.
	 */
	public static int warnLine = 9;
	public static int finishLine = 2;
	/**
	 * Starting number of projectile charges (pendingMoves) given by startRace.
	 */
	public static int trackLength = 25;
	/**
	 * Starting nitro charges (nitroCount) given by startRace.
	 */
	public static int stepSize = 5;
	/**
	 * Value resetTrack copies into fuelLeft and the full-width reference of the HUD fuel bar;
	 * startRace takes it from distanceRecords or minSpeeds depending on the mode.
	 */
	public static int targetDistance = 100;
	/**
	 * fuelLeft cost of a normal contact, of a projectile that stops on the pursued object, and of
	 * a contact while boosting.
	 */
	public static int penaltyPoints = 5;
	public static int recoverPoints = 15;
	public static int crashPoints = 10;
	/**
	 * Length in updates of a projectile's burst once it stops (countdown), and of flashTimer when
	 * it stops on the pursued object.
	 */
	public static int hitDelay = 5;
	public static int cooldowns[] = { 15, 15, 15, 15, 15};
	/**
	 * Speed the pursued object holds: while currentSpeed is above it the gap distanceCount
	 * shrinks, while below it the gap grows. resetRace sets it to baseSpeed and updateTimer
	 * doubles it every ten seconds outside the start phase.
	 */
	public static int speedLimit = 9000000;
	public static int baseSpeed;
	/**
	 * Current road row and column of the car; rowIndex starts at 1, which keeps row 0 available
	 * when paintRoad steps one column back.
	 */
	public int rowIndex = 0;
	public int columnIndex = 0;
	/**
	 * Camera height and perspective scale, both read from the parameter resource; horizonScale is
	 * also added to every slice depth, so the nearest slice still has a positive divisor.
	 */
	public int spriteHeight = 15;
	public int horizonScale = 25;
	/**
	 * Number of updates a hit state (hitTimer) or an obstacle alert (alertTimer) lasts.
	 */
	public static int resetDelay = 4;
	/**
	 * Selects the row of the two-row tuning tables; with modeCounter 0 a single timed stage is
	 * scored by time, any other value runs repeated rounds scored by lapCount.
	 */
	public int levelIndex;
	public int modeCounter;
	/**
	 * Per levelIndex and course, the opening gap (speedRecords) and the fuelLeft target
	 * (distanceRecords) for mode 0; overwritten by setup.
	 */
	public static int speedRecords[][] = {
		{ 200, 200, 200, 200, 200}, { 200, 200, 200, 200, 200}};
	public static int distanceRecords[][] = {
		{ 100, 100, 100, 100, 100}, { 100, 100, 100, 100, 100}};
	/**
	 * Per levelIndex for the repeating mode: minTargets, maxTargets and speedStepsA give the
	 * start, cap and step of targetDist; minSpeeds, maxSpeeds and speedStepsB do the same for
	 * targetDistance.
	 */
	public static int minTargets[] = {
		100, 150};
	public static int minSpeeds[] = {
		50, 70};
	public static int maxTargets[] = {
		300, 400};
	public static int maxSpeeds[] = {
		500, 700};
	public static int speedStepsA[] = {
		10, 10};
	public static int speedStepsB[] = {
		10, 10};
	/**
	 * Lowest mode 0 score per levelIndex and course; a smaller scoreCounter replaces it and sets
	 * bestFlag.
	 */
	public static int bestScores[][] = {
		{ 1000, 1000, 1000, 1000, 1000}, { 1000, 1000, 1000, 1000, 1000}};
	/**
	 * Highest lapCount reached in the repeating mode per levelIndex.
	 */
	public static int bestLaps[] = {
		0, 0};
	/**
	 * Rounds completed in the repeating mode.
	 */
	public int lapCount;
	/**
	 * Mode 0 score: seconds spent closing the gap plus seconds spent in the chase; lower beats the
	 * record.
	 */
	public int scoreCounter;
	public boolean bestFlag = false;
	/**
	 * Object behaviours indexed by object type minus one; loadImages fills slots 0, 1, 2, 5 and 6
	 * and makes slot 4 share slot 6, and loadTrack fills slots 3 and 7.
	 */
	public Animal animals[];
	/**
	 * Per levelIndex and hit type, how many eighths of speed a contact removes; setup overwrites
	 * entries 0 to 3 of each row, and column 0 is used for striking the road edge.
	 */
	public static final int penaltyTable[][] = {
		{ 3, 1, 3, 4, 5, 0, 0, 0}, { 3, 2, 4, 5, 6, 0, 0, 0}};
	/**
	 * Smallest gap retreatDistance allows.
	 */
	public static int minDistance = 0;
	/**
	 * Seconds remaining; updateTimer lowers it once every eight updates.
	 */
	public int timeLeft;
	/**
	 * roundTime is the length of the current round and the full-width reference of the timer
	 * markers, stageTime the time given for the chase in mode 0, initTime the time given by
	 * startRace.
	 */
	public static int roundTime = 90;
	public static int stageTime = 90;
	public static int initTime = 90;
	/**
	 * Number of course-specific images loaded for each laneIndex.
	 */
	public static final int tileCounts[] = {
		13, 13, 9, 13, 9};
	public Image tileImages[] = null;
	public Image spriteImages[] = null;
	public Image roadImage = null;
	public Image roadTile = null;
	public Image wheelImage;
	public Image smokeImage = null;
	public Image dustImage = null;
	public Image crashImage = null;
	public Image hudImage = null;
	public Image barImage = null;
	public Image iconImage = null;
	public Image endImage = null;
	public Image startImage = null;
	public Image lightImage = null;
	public Image hornImage = null;
	public Image tileSheet = null;
	public Image bannerImage = null;
	public Image leftArrows[] = null;
	public Image rightArrows[] = null;
	public Image dustSheet = null;
	/**
	 * Width of one frame of the spark-trail strip, taken from the strip's height in loadImages.
	 */
	public static int pixelHeight = 11;
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public static int shadowOffset = 3;
	/**
	 * Course index: selects the colours, the course image set, the setup of animals[3], the road
	 * data block and the record column.
	 */
	public int laneIndex = 0;
	public boolean showMessage = false;
	/**
	 * Graphic text shown under the HUD while showMessage is set; messageX is half its width, so
	 * drawing at halfWidth - messageX centres it.
	 */
	public int messageId = 35;
	public int messageX = 0;
	/**
	 * Nitro charges left; nitroTimer counts the whole seconds of the current boost and
	 * nitroDuration is its length.
	 */
	public int nitroCount = 5;
	public int nitroTimer = 0;
	public static int nitroDuration = 3;
	/**
	 * Road height under the car this update: baseOffset plus the sampleTable entry for the exact
	 * distance into the row.
	 */
	public int targetOffset;
	/**
	 * Static, so shared by every instance: counts updates 0 to 7 between clock ticks, and is saved
	 * with the race.
	 */
	public static int frameCounter = 0;
	/**
	 * True from the start until the car first closes the gap below 12 slices; during this phase
	 * the HUD markers show the gap rather than the time.
	 */
	public static boolean inStart = true;
	/**
	 * Counts down once per clock tick after a round ends, delaying the switch to the next screen
	 * or the next round.
	 */
	public static int exitCounter = 0;
	/**
	 * timeLeft at the start of the current round; three seconds later the message is hidden and
	 * control is given to the player.
	 */
	public static int timeStart = 0;
	/**
	 * Set while speedLimit is doubled by the ten-second rule; cleared when the gap grows past 10
	 * slices or when a nitro starts.
	 */
	public boolean boostActive;
	/**
	 * Columns carried by the current advanceSegments call; the loop stops after four, so one
	 * update never moves more than four columns.
	 */
	public int stepsTaken = 0;
	/**
	 * When true, the car moves one distance unit per update whatever its speed.
	 */
	public boolean frozen = false;
	/**
	 * Projection scratch values for the slice being drawn: depth, height, camera depth minus
	 * horizonScale, and the two camera height values.
	 */
	public int projectionZ;
	public int projectionY;
	public int clipOffset;
	public int clipBase;
	public int screenTop;
	public int screenBase;
	/**
	 * Per slice, the road's accumulated lateral bend and height relative to the nearest slice,
	 * filled at the top of paintRoad.
	 */
	public int xProjected[] = new int[LevelData.maxSprites];
	public int zProjected[] = new int[LevelData.maxSprites];
	/**
	 * How many rows ahead of the current row the slice being processed lies.
	 */
	public int columnStep;
	public int perspectiveX;
	public static int fontLineHeight = 7;
	/**
	 * Set once the chase begins; it shows the HUD progress markers and, in the repeating mode,
	 * lets the next fuel-out count a lap.
	 */
	public boolean lapDone = false;
	/**
	 * HUD pixels per projectile charge and per nitro charge.
	 */
	public static int carSpacing = 10;
	public static int laneHeight = 6;
	/**
	 * HUD layout, computed in loadImages from font heights and image sizes.
	 */
	public static int hudTop;
	public static int timeRowY;
	public static int progressRowY;
	public static int messageRowY;
	public static int barWidth;
	public static int timerWidth;
	public static int scoreX;
	/**
	 * Flipped on every paintHud call to make HUD slots blink.
	 */
	public boolean blink = true;
	/**
	 * Speeds are fixed point with 1000000 per whole unit: top speed, per-update engine change, one
	 * unit and the lowest moving road speed; accelRate, brakeRate and friction are read from the
	 * parameter resource and used as shown in updateSpeed.
	 */
	public static int maxSpeed = 10000000;
	public static int accelStep = 250000;
	public static int speedUnit = 1000000;
	public static int minSpeed = 2000000;
	public static int accelRate = 1;
	public static int brakeRate = 3;
	public static int friction = 5;
	/**
	 * Car's lateral position on the road, 0 in the middle, held within plus or minus heightLimits
	 * of the row.
	 */
	public int carX;
	public int carLeftLimit;
	/**
	 * Car's height coordinate on the same scale as targetOffset; updateTarget adds the vertical
	 * speed each update and snaps it to the road on landing.
	 */
	public int carTargetX;
	/**
	 * Lateral step that updateSlide applies twice per column after a scenery hit of count 1.
	 */
	public int carSlide;
	/**
	 * Camera shift that follows steering, limited to plus or minus 15 and eased back 5 per update.
	 */
	public int carOffsetX;
	/**
	 * Object type of the last hit, used as the penaltyTable column; 0 for the road edge.
	 */
	public int hitIndex;
	/**
	 * Lateral push applied to carX on each of the last two hit updates after a side contact with
	 * the pursued object.
	 */
	public int carDrift;
	public int prevCarX;
	/**
	 * Car's height above the road, 0 on the ground; it raises the car sprite and blocks scenery
	 * contacts above 10 and chase contacts from 10.
	 */
	public int impactAmount;
	/**
	 * Half width of each of the five car frames, used in every collision test.
	 */
	public int carHalfWidths[];
	/**
	 * speedValue is the road speed after slope drag, distanceValue the vertical speed, prevSpeed
	 * the forward speed that moves the car, and currentSpeed the engine speed that eases towards
	 * targetSpeed.
	 */
	public int speedValue;
	public int distanceValue;
	public int prevSpeed;
	public int currentSpeed;
	/**
	 * Heading bias in degrees built by steering and kept near plus or minus 15; paintRoad starts
	 * its bend accumulation from it.
	 */
	public int tilt;
	public int lastSpeed = 0;
	/**
	 * carFrame is the car sprite drawn (0 to 4, 2 straight); carLane is the frame it returns to,
	 * moved to 1 or 3 on curves and by slides.
	 */
	public int carFrame;
	public int carLane;
	public int baseAccel;
	public int targetSpeed = 0;
	public boolean idle = false;
	public Image carFrames[] = null;
	public Image shadowImage = null;
	/**
	 * 1 while on the road, 0 while airborne.
	 */
	public int driveMode;
	/**
	 * Toggles between 0 and 1 on each moving update and lifts the car sprite by that many pixels.
	 */
	public int wheelFrame = 1;
	/**
	 * Horizontal nudge for each car frame.
	 */
	public int carOffsets[] = {5, 3, 0, -3, -5};
	/**
	 * Hit state: hitShow draws the effects, hitTimer counts down from resetDelay, hitType is the
	 * struck object's count (2 for the road edge and the pursued object), hitSide the contact
	 * side, and hitActive marks a contact with the pursued object.
	 */
	public boolean hitShow = false;
	public int hitTimer = 0;
	public int hitType = 0;
	public int hitSide = 0;
	public boolean hitActive = false;
	public boolean tauntFlag = false;
	public Sprite bumpers[];
	/**
	 * Turn flags set by startSlide and cleared by stopSteering; leftAllowed and rightAllowed stop
	 * startSlide from setting a side once endSlide has cancelled it there.
	 */
	public boolean leftTurning;
	public boolean rightTurning;
	public boolean leftAllowed;
	public boolean rightAllowed;
	/**
	 * skidVisible selects arrow image 0 instead of 1; skidFrames counts the paints before it is
	 * shown and hidden.
	 */
	public boolean skidVisible = false;
	public int skidFrames = 0;
	public boolean honking = false;
	/**
	 * Updates left before startSlide may run again; paintCar lowers it, and it pushes the arrow
	 * images outward while it runs.
	 */
	public int smokeTimer = 0;
	public int smokeHalfH;
	public int speedDelta = 0;
	public int turnAmount = 0;
	/**
	 * Slide state: sliding makes advanceSegments call updateSlide, slideLane is the rest frame and
	 * slideFlip alternates the frame each column.
	 */
	public boolean slideFlip = false;
	public int slideLane = 0;
	public boolean sliding = false;
	/**
	 * Gap in slices that the chase opens with, and the full-width reference of the start-phase HUD
	 * markers.
	 */
	public int targetDist = 0;
	/**
	 * Gap between the car and the pursued object in slices; 0 means alongside, the only state in
	 * which contact is tested.
	 */
	public int distanceCount;
	/**
	 * Lateral push applied to trackX during the last two updates of a side contact.
	 */
	public int driftDir;
	/**
	 * Gap at the previous contact test; 0 means the car was already alongside, which makes a
	 * contact a side push rather than a catch-up.
	 */
	public int prevDistance;
	/**
	 * Hit points of the pursued object; contacts and projectiles lower it, and at 0 or below the
	 * round ends and sparks start.
	 */
	public int fuelLeft;
	/**
	 * Column and row of the pursued object, kept distanceCount columns ahead of the car's
	 * position.
	 */
	public int segmentCursor;
	public int rowCursor;
	/**
	 * Lateral position of the pursued object on the same scale as carX; prevTrackOffset holds its
	 * value from before the current update.
	 */
	public int trackX = 0;
	public int prevTrackX;
	/**
	 * Sideways step the pursued object takes each update to move around an object in its path; a
	 * nonzero value also sets roadDirection.
	 */
	public int trackDrift;
	public int prevTrackOffset;
	public int wobbleX;
	public int wobbleY;
	/**
	 * Which way the pursued object's sprite faces: 0 straight, 1 or 2 from the curve sign or
	 * trackDrift, with four sprite frames per direction.
	 */
	public int roadDirection;
	public int roadTurn;
	/**
	 * The pursued object's twelve frames: four depth frames for each of three directions.
	 */
	public Image wheelFrames[] = null;
	public int bumpTimer;
	public int bounceAmount = 2;
	/**
	 * Horizontal nudge for each of the twelve pursued-object frames.
	 */
	public int spriteOffsets[] = {
		0, 0, 0, 0, 0, -5, -4, -3, -2, -1, 
		5, 4, 3, 2, 1
	};
	/**
	 * Fraction of a slice added to the gap, 0 to segmentWidth; it also draws the pursued sprite
	 * deeper between slices.
	 */
	public int subDistance = 0;
	public int spriteHalfWidths[] = null;
	/**
	 * Set when the pursued object touches scenery; obstacleType and obstacleSide select the effect
	 * paintBumper draws, and alertTimer counts its paints.
	 */
	public boolean impactFlag;
	public int alertTimer = 0;
	public int obstacleType;
	public int obstacleSide;
	/**
	 * Paints left of the crash-sprite flash after a projectile stops on the pursued object.
	 */
	public int flashTimer;
	/**
	 * Set once fuelLeft reaches 0; makes updateGame run and paintBumper draw the spark arcs around
	 * the pursued object.
	 */
	public boolean crashFlag;
	public Sprite crashSprites[];
	public Animal ghostAnimal;
	/**
	 * Projectile charges; key 299 spends one and a scenery object of count 5 adds one.
	 */
	public int pendingMoves;
	/**
	 * Projectile state: ghostTimer is its distance ahead of the car in slices, ghostRow and
	 * ghostRowIndex its column and row, ghostX its lateral position, ghostFlag that one exists,
	 * ghostActive that it has stopped, ghostLeft that it stopped on the pursued object, and
	 * ghostDir whether it sits at a front (1) or back (2) object slot.
	 */
	public int ghostX = 0;
	public int ghostTimer = 0;
	public int ghostRow = 0;
	public int ghostRowIndex = 0;
	public boolean ghostFlag;
	public boolean ghostActive;
	public boolean ghostLeft;
	/**
	 * Updates left in the projectile burst.
	 */
	public int countdown;
	public Sprite ghostSprite;
	public int ghostDir;
	// sine of 0..90 degrees, scaled by 1000000
	public static int sineTable[] = {
		0, 17452, 34899, 52335, 69756, 87155, 104528, 121869, 139173, 156434, 
		173648, 190808, 207911, 224951, 241921, 258819, 275637, 292371, 309016, 325568, 
		342020, 358367, 374606, 390731, 406736, 422618, 438371, 453990, 469471, 484809, 
		499999, 515038, 529919, 544639, 559192, 573576, 587785, 601815, 615661, 629320, 
		642787, 656059, 669130, 681998, 694658, 707106, 719339, 731353, 743144, 754709, 
		766044, 777145, 788010, 798635, 809016, 819152, 829037, 838670, 848048, 857167, 
		866025, 874619, 882947, 891006, 898794, 906307, 913545, 920504, 927183, 933580, 
		939692, 945518, 951056, 956304, 961261, 965925, 970295, 974370, 978147, 981627, 
		984807, 987688, 990268, 992546, 994521, 996194, 997564, 998629, 999390, 999847, 
		1000000
	};
	/**
	 * Spark arcs around the pursued object and the random sources that shape them.
	 */
	public Shaker shakers[];
	public Random randomA;
	public Random randomB;
	public Random randomC;
	public int shakeBase;
	public Sprite honkSprite;
	public Random randomD;
	public Random randomE;
	/**
	 * Offsets of the four honk puffs from their anchor; startHonk randomises them and updateHonk
	 * doubles them each step.
	 */
	public int honkX[] = {
		10, 10, 10, 10
	};
	public int honkY[] = {
		10, 10, 10, 10
	};

	/**
	 * Reads the shared font height before setup so HUD text spacing uses it.
	 */
	public LevelData(GameContext ctx) {
		context = ctx;
		fontLineHeight = MonsterPolice.fontHeight[0];
		setup();
		firstRun = false;
	}

	public final void setup() {
		// Numbers are read in a fixed order that must match the resource, each ended by a space;
		// maxSpeed and baseSpeed are scaled to the 1000000-per-unit speed scale. A failure part
		// way leaves every later field at its default. All targets are static, so the values apply
		// to every instance.
		try {
			InputStream inputStream = context.app.getClass().getResourceAsStream("/PAR.txt");
			InputStreamReader isr = new InputStreamReader(inputStream);
			spriteHeight = readNumber(isr);
			horizonScale = readNumber(isr);
			maxLives = readNumber(isr);
			friction = readNumber(isr);
			accelRate = readNumber(isr);
			brakeRate = readNumber(isr);
			maxSpeed = readNumber(isr)*1000000;
			baseSpeed = readNumber(isr)*1000000;
			// This value is read only to keep the order.
			readNumber(isr);
			initTime = readNumber(isr);
			stageTime = readNumber(isr);
			penaltyPoints = readNumber(isr);
			recoverPoints = readNumber(isr);
			crashPoints = readNumber(isr);
			trackLength = readNumber(isr);
			stepSize = readNumber(isr);
			nitroDuration = readNumber(isr);
			roundTime = readNumber(isr);
			// Only entries 0 to 3 of each penaltyTable row come from the resource; entries 4 to 7
			// keep their built-in values.
			for (int i = 0; i < 4; i++) {
				penaltyTable[0][i] = readNumber(isr);
			}
			for (int i = 0; i < 4; i++) {
				penaltyTable[1][i] = readNumber(isr);
			}
			// Each course has a pair: the opening gap, then the fuel target.
			for (int i = 0; i < 5; i++) {
				speedRecords[0][i] = readNumber(isr);
				distanceRecords[0][i] = readNumber(isr);
			}
			minTargets[0] = readNumber(isr);
			minSpeeds[0] = readNumber(isr);
			maxTargets[0] = readNumber(isr);
			maxSpeeds[0] = readNumber(isr);
			speedStepsA[0] = readNumber(isr);
			speedStepsB[0] = readNumber(isr);
			for (int i = 0; i < 5; i++) {
				speedRecords[1][i] = readNumber(isr);
				distanceRecords[1][i] = readNumber(isr);
			}
			minTargets[1] = readNumber(isr);
			minSpeeds[1] = readNumber(isr);
			maxTargets[1] = readNumber(isr);
			maxSpeeds[1] = readNumber(isr);
			speedStepsA[1] = readNumber(isr);
			speedStepsB[1] = readNumber(isr);
			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both targets must be set before resetRace, because resetTrack copies targetDistance into
	 * fuelLeft. Mode 0 takes them from the per-course tables; the repeating mode starts from the
	 * minimums and clears lapCount.
	 */
	public final void startRace(int laneIndex, int levelIndex, int modeCounter) {
		this.levelIndex = levelIndex;
		this.modeCounter = modeCounter;
		this.laneIndex = laneIndex;
		if (modeCounter == 0) {
			targetDistance = distanceRecords[levelIndex][this.laneIndex];
			targetDist = speedRecords[levelIndex][this.laneIndex];
			scoreCounter = 0;
		} else {
			targetDist = minTargets[levelIndex];
			targetDistance = minSpeeds[levelIndex];
			lapCount = 0;
		}
		bestFlag = false;
		// Starting at row 1 keeps row 0 in reach when paintRoad steps one column behind the car.
		rowIndex = 1;
		resetState();
		clearGhost();
		baseOffset = 0;
		backgroundColor = skyColors[this.laneIndex];
		gradientTop = skyGradients[this.laneIndex][0];
		gradientBottom = skyGradients[this.laneIndex][1];
		lineColorA = fogColors[this.laneIndex][0];
		lineColorB = fogColors[this.laneIndex][1];
		// Charges and clock restart from the tuning values; roundTime, timeStart and timeLeft all
		// start at initTime.
		nitroCount = stepSize;
		pendingMoves = trackLength;
		frameCounter = 0;
		int time = initTime;
		roundTime = time;
		timeStart = time;
		timeLeft = time;
		resetRace();
	}

	/**
	 * Starts a round: the pursued object is placed alongside on the side opposite its last
	 * position, the start message is shown, and speeds start at 2 units with idle set, so driving
	 * keys are ignored until updateTimer clears idle three seconds later.
	 */
	public final void resetRace() {
		resetTrack();
		timeStart = roundTime;
		honking = false;
		bestFlag = false;
		showMessage = true;
		messageId = 43;
		messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
		exitCounter = 0;
		inStart = true;
		lapDone = false;
		hitTimer = 0;
		needsReset = false;
		state = 0;
		steerLeft = false;
		steerRight = false;
		boosting = false;
		needsReset = false;
		finished = false;
		idle = true;
		targetSpeed = (2*speedUnit);
		currentSpeed = (2*speedUnit);
		speedValue = (2*speedUnit);
		boostActive = false;
		speedLimit = baseSpeed;
	}

	/**
	 * All 56 general images are fetched with prefix "g" and picked out by fixed index, so the
	 * indices here and in loadSprites, loadBumpers and loadGhost must match that image set.
	 */
	public final void loadImages() {
		tileImages = new Image[56];
		context.loadImages("g", tileImages);
		animals = new Animal[8];
		try {
			hudImage = tileImages[45];
			barImage = tileImages[44];
			iconImage = tileImages[46];
			endImage = tileImages[47];
			startImage = tileImages[48];
			lightImage = tileImages[43];
			hornImage = tileImages[42];
			tileSheet = tileImages[49];
			// Two images per side: index 1 normally, index 0 while skidVisible.
			leftArrows = new Image[2];
			rightArrows = new Image[2];
			leftArrows[0] = tileImages[51];
			rightArrows[0] = tileImages[52];
			leftArrows[1] = tileImages[53];
			rightArrows[1] = tileImages[54];
			tileHeight = tileSheet.getWidth() / 6;
			dustSheet = tileImages[50];
			bannerImage = tileImages[55];
			tileWidth = bannerImage.getWidth() / 3;
			pixelHeight = dustSheet.getHeight();
		} catch (Exception e) {
		}
		// Slots 3 and 7 need the course images and are stored by loadTrack after this returns;
		// slot 4 shares the object in slot 6.
		animals[0] = new Animal(this, tileImages, 21, 4, cooldowns[0], 1, 33, false, 1);
		animals[1] = new Animal(this, tileImages, 25, 4, cooldowns[2], 2, 33, false, 1);
		animals[2] = new Animal(this, tileImages, 29, 4, cooldowns[3], 2, 33, false, 1);
		animals[5] = new Animal(this, tileImages, 33, 4, 0, 5, 33, false, 1);
		animals[6] = new Animal(this, tileImages, 37, 4, 0, 6, 33, false, 1);
		animals[4] = animals[6];
		crashImage = tileImages[18];
		smokeImage = tileImages[19];
		dustImage = tileImages[20];
		int i = 0;
		// HUD rows stack downward from hudTop: the time row below the first font, the progress
		// line below the bar image, then the message row.
		hudTop = 3 + Math.abs(MonsterPolice.fontHeight[0] - MonsterPolice.fontHeight[2]);
		timeRowY = hudTop + MonsterPolice.fontHeight[0] + 7;
		progressRowY = timeRowY + barImage.getHeight() + 7;
		messageRowY = progressRowY + 3 + 7;
		barWidth = barImage.getWidth();
		// Width of three wide digits plus padding, the space kept on the right for the speed
		// readout.
		timerWidth = MonsterPolice.getTextWidth("888", 2, 1) + 6;
		scoreX = 2 + iconImage.getWidth() + 3;
		loadSprites();
		loadHonk();
		loadGhost();
	}

	public final void loadTrack() {
		// Order matters: buildSampleTable reads the slopeRate filled by loadSlopeData, the slope
		// lookup below needs roadCurves from loadRoadData, and loadImages must run before
		// animals[3] and animals[7] are stored because it allocates animals.
		finished = false;
		loadSlopeData();
		buildSampleTable();
		loadRoadData();
		short s;
		// Positive angles read the sine at s and the cosine at 90 - s; zero and negative angles
		// negate the sine read at -s and read the cosine at 90 + s. For -30: sinValue -499999,
		// cosValue 866025.
		if ((s = slopeTable[roadCurves[rowIndex]][columnIndex]) > 0) {
			sinValue = sineTable[s];
			cosValue = sineTable[90 - s];
		} else {
			sinValue = -sineTable[-s];
			cosValue = sineTable[90 + s];
		}
		// Course images are loaded with the course number as their prefix.
		spriteImages = new Image[tileCounts[laneIndex]];
		context.loadImages("" + laneIndex, spriteImages);
		loadImages();
		// animals[3] differs per course in frame count and constructor arguments; courses 0 and 1
		// differ only in its last argument.
		if (laneIndex < 2)
			animals[3] = new Animal(this, spriteImages, 5, 8, cooldowns[4], 3, 33, true, laneIndex != 0 ? -1 : 1);
		else if (laneIndex == 3)
			animals[3] = new Animal(this, spriteImages, 5, 8, cooldowns[4], 2, 33, true, 0);
		else if (laneIndex == 2)
			animals[3] = new Animal(this, spriteImages, 5, 4, cooldowns[4], 3, 33, false, 1);
		else
			animals[3] = new Animal(this, spriteImages, 5, 4, cooldowns[4], 2, 33, false, 1);
		animals[7] = new Animal(this, spriteImages, 2, 3, 15, 0, 33, false, 1);
		wheelImage = spriteImages[0];
		roadTile = spriteImages[1];
		// A 66-pixel-wide strip tiled from the course road tile, which paintRoad draws twice side
		// by side as the ground.
		roadImage = Image.createImage(66, roadTile.getHeight());
		Graphics g = roadImage.getGraphics();
		int tileStep = roadTile.getWidth();
		int i = 0;
		for (int x = 0; x < 66; x += tileStep)
			g.drawImage(roadTile, x, 0, 0);
		// Only the tiled strip is kept.
		roadTile = null;
		loadBumpers();
		messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
	}

	/**
	 * Must follow loadTrack, because it clears spriteImages and the arrays built by loadBumpers,
	 * loadGhost, loadSprites and loadHonk.
	 */
	public final void releaseImages() {
		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = null;
		}

		for (int i = 0; i < 8; i++) {
			animals[i] = null;
		}

		tileImages = null;
		animals = null;
		crashImage = null;
		smokeImage = null;
		dustImage = null;
		wheelImage = null;
		roadTile = null;
		roadImage = null;
		hudImage = null;
		barImage = null;
		iconImage = null;
		endImage = null;
		startImage = null;
		lightImage = null;
		hornImage = null;
		tileSheet = null;
		leftArrows[0] = null;
		rightArrows[0] = null;
		leftArrows[1] = null;
		rightArrows[1] = null;
		leftArrows = null;
		rightArrows = null;
		releaseBumpers();
		releaseGhost();
		releaseSprites();
		releaseHonk();
		for (int i = 0; i < spriteImages.length; i++) {
			spriteImages[i] = null;
		}
		spriteImages = null;
	}

	public final void stopGame() {
		releaseImages();
		releaseRoadData();
		state = 1;
	}

	/**
	 * One frame of simulation, skipped while state is 1. Steps run in this order: speed, forward
	 * distance, column carrying, road height under the car, landing, chase contact, gap change,
	 * pursued object movement, projectile, hit effects, end-of-round drift, sparks, then the
	 * clock. Any exception becomes a RuntimeException with a fixed message.
	 */
	public final void updateGame() {
		int seg = 0;
		try {
			if (state != 1) {
				updateSpeed();
				// Forward distance per update is the forward speed in whole units: a prevSpeed of
				// 5196000 moves 5 units.
				if (frozen)
					distanceOffset++;
				else
					distanceOffset += distancePoints();
				advanceSegments();
				// advanceSegments normally leaves distanceOffset below segmentWidth, so the index
				// stays within the row's 120 entries; column 3 with distanceOffset 4 reads entry
				// 49.
				targetOffset = baseOffset + sampleTable[roadCurves[rowIndex]][columnIndex * segmentWidth + distanceOffset];
				updateTarget(targetOffset);
				checkHit();
				// Going faster than the pursued object closes the gap; going slower widens it, but
				// only while the object still has fuel.
				if (currentSpeed > speedLimit)
					retreatDistance();
				else if (currentSpeed < speedLimit && fuelLeft > 0)
					advanceSubDistance();
				updateTrackPosition();
				if (ghostFlag)
					updateGhost();
				if (hitShow)
					updateHit();
				// Once the object is out of fuel, the car is eased a quarter of the way toward it
				// while more than 70 apart, so carX 200 with trackX 0 becomes 150; carLane shifts
				// so the car sprite leans that way.
				if (finished && fuelLeft <= 0) {
					if (carX > trackX + 70) {
						carX -= carX - trackX >> 2;
						carLane--;
					} else if (carX < trackX - 70) {
						carX -= carX - trackX >> 2;
						carLane++;
					}
				}
				if (crashFlag) {
					updateShakers();
					for (int i = 0; i < 3; i++) {
						crashSprites[i].nextFrame();
					}

				}
				updateTimer();
			}
		} catch (Exception e3) {
			throw new RuntimeException("ERROR IN RUN Stage:0");
		}
	}

	public final void updateTimer() {
		// The body runs once per eight updates, a tick of one second of timeLeft; frameCounter is
		// reset at its end.
		if (frameCounter++ == 7) {
			timeLeft--;
			// The ten-second doubling of speedLimit ends once the gap exceeds 10 slices.
			if (boostActive && distanceCount > 10) {
				boostActive = false;
				speedLimit = baseSpeed;
			}
			// Outside the start phase, each tick on which timeLeft is a multiple of 10 doubles
			// speedLimit.
			if (!inStart && timeLeft % 10 == 0) {
				boostActive = true;
				speedLimit = baseSpeed << 1;
			}
			// Three seconds into a round control starts; in the start phase the gap opens to
			// targetDist, the object cursors are rebuilt for it and the progress markers appear.
			if (timeLeft == timeStart - 3) {
				showMessage = false;
				idle = false;
				if (inStart) {
					distanceCount = targetDist;
					resetSegments();
					targetSpeed = maxSpeed;
					lapDone = true;
				}
			} else if (timeLeft < 0) {
				// Out of time: the end is set up only once, guarded by finished; after that
				// exitCounter falls each tick and the screen changes on the tick it reads -10
				// before the decrement.
				if (!finished) {
					showMessage = true;
					idle = true;
					finished = true;
					needsReset = true;
					targetSpeed = 0;
					if (inStart)
						messageId = 47;
					else {
						stopSteering();
						messageId = 47;
					}
					messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
					MonsterPolice.playSound(1);
				}
				if (exitCounter-- == -10)
					context.setScreen(context.nextScreen);
				firstRun = false;
				stopSteering();
			}
			// The start phase ends when the car brings the gap below 12 slices after control
			// started: scoreCounter gets the seconds spent, and mode 0 restarts the clock at
			// stageTime for the chase.
			if (inStart) {
				if (!idle && distanceCount < 12) {
					scoreCounter = initTime - timeLeft;
					showMessage = true;
					messageId = 45;
					messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
					if (modeCounter == 0)
						timeLeft = stageTime;
					timeStart = timeLeft;
					inStart = false;
					boosting = false;
					stopSteering();
				}
			} else if (fuelLeft <= 0) {
				// Object out of fuel ends the round. Mode 0 adds the chase seconds to scoreCounter
				// once, stores it if lower than the record, and raises unlockedLevels to at least
				// laneIndex + 2; the repeating mode slows to 2 units and counts a lap if the chase
				// had begun.
				showMessage = true;
				messageId = 46;
				messageX = MonsterPolice.getGraphicTextWidth(messageId, 0) >> 1;
				inStart = false;
				if (modeCounter == 0) {
					if (!finished) {
						scoreCounter += stageTime - timeLeft;
						if (scoreCounter < bestScores[levelIndex][laneIndex]) {
							MonsterPolice.playSound(2);
							bestScores[levelIndex][laneIndex] = scoreCounter;
							bestFlag = true;
						}
						if (GameScreen.unlockedLevels < laneIndex + 2)
							GameScreen.unlockedLevels = laneIndex + 2;
					}
					needsReset = true;
					finished = true;
					targetSpeed = 0;
					firstRun = false;
					idle = true;
				} else {
					speedLimit = 2*speedUnit;
					targetSpeed = 2*speedUnit;
					if (lapDone) {
						lapCount++;
						if (lapCount > bestLaps[levelIndex]) {
							bestLaps[levelIndex] = lapCount;
							bestFlag = true;
							MonsterPolice.playSound(2);
						}
					}
				}
				stopSteering();
				lapDone = false;
				// exitCounter is tested before its decrement, so from 0 the test first passes on
				// the fourth tick. Mode 0 then decrements twice per tick and leaves on the
				// seventh; the repeating mode starts the next round on the fourth tick with both
				// targets raised by their steps up to their caps and 45 seconds added, e.g.
				// targetDist 100 with step 10 becomes 110.
				if (exitCounter-- <= -3) {
					if (modeCounter == 0) {
						if (exitCounter-- <= -10)
							context.setScreen(context.nextScreen);
					} else {
						if (targetDist < maxTargets[levelIndex])
							targetDist += speedStepsA[levelIndex];
						if (targetDistance < maxSpeeds[levelIndex])
							targetDistance += speedStepsB[levelIndex];
						roundTime = timeLeft += 45;
						resetRace();
						finished = false;
					}
				}
			}
			frameCounter = 0;
			// Only the tick that takes nitroTimer from 1 to 0 ends the boost; later ticks take it
			// below 0 without effect.
			if (--nitroTimer == 0) {
				clearBoost();
			}
		}
	}

	/**
	 * Ends a nitro boost: the target returns to maxSpeed and any speed above it is clamped, so the
	 * 1.5 times boost speed drops at once.
	 */
	public final void clearBoost() {
		targetSpeed = maxSpeed;
		if (currentSpeed > maxSpeed) {
			currentSpeed = maxSpeed;
			speedValue = maxSpeed;
		}
		boosting = false;
	}

	/**
	 * Tests the car against the scenery object of the current row: layer 1 is the front slot
	 * reached at column 0, any other layer the back slot at midRow. Nothing happens while the car
	 * is more than 10 above the road. The struck animal's count picks the effect: 5 adds a
	 * projectile charge, 6 a nitro charge, 3 also honks, 1 starts a slide, and higher values shove
	 * carX by 20.
	 */
	public final void handleHit(int objectLayer) {
		try {
			if (impactAmount > 10)
				return;
			short objectType;
			if (objectLayer == 1)
				objectType = frontObjects[rowIndex][0];
			else
				objectType = backObjects[rowIndex][0];
			if (objectType > 0) {
				short objectOffset;
				if (objectLayer == 1)
					objectOffset = frontObjects[rowIndex][1];
				else
					objectOffset = backObjects[rowIndex][1];
				// Object positions are stored negated, so the object's x is -objectOffset.
				hitSide = animals[objectType - 1].checkHit(-objectOffset, carX, spriteHalfWidth());
				if (hitSide == 0)
					return;
				hitType = animals[objectType - 1].count;
				hitIndex = objectType;
				if (hitType == 5) {
					pendingMoves++;
					return;
				}
				if (hitType == 6) {
					++nitroCount;
					return;
				}
				if (hitType == 3)
					startHonk();
				// Side 2 moves the car toward negative x and side 1 toward positive x; a count of
				// 1 instead starts a slide and calls endSlide, which may cancel a turn flag.
				if (hitSide == 2) {
					if (hitType > 1)
						carX -= 20;
					else {
						sliding = true;
						slideFlip = true;
						carSlide = -20;
						slideLane = 1;
						endSlide(true);
					}
					applyHitPenalty();
				} else if (hitSide == 1) {
					if (hitType > 1)
						carX += 20;
					else {
						sliding = true;
						slideFlip = true;
						carSlide = 20;
						slideLane = 3;
						endSlide(false);
					}
					applyHitPenalty();
				} else if (hitSide == 3) {
					// Side 3 is a direct hit: the full table penalty and cleared turn flags; a
					// count of 1 also slides the car back toward the middle.
					if (hitType == 1) {
						sliding = true;
						slideFlip = true;
						slideLane = carLane;
						carSlide = carX <= 0 ? 15 : -15;
					}
					applyHitPenalty();
					stopSteering();
				}
				hitShow = true;
				hitTimer = resetDelay;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Advances the hit effect by one update and clears all hit state when hitTimer reaches 0.
	 */
	public final void updateHit() {
		if (--hitTimer <= 0) {
			hitShow = false;
			honking = false;
			hitActive = false;
			carDrift = 0;
			driftDir = 0;
			hitType = 0;
			sliding = false;
			carSlide = 0;
			return;
		}
		if (hitTimer == 2) {
			MonsterPolice.vibrate();
			MonsterPolice.playSound(3);
		}
		// A contact with the pursued object applies carDrift and driftDir only on the last two
		// updates.
		if (hitActive) {
			if (hitTimer <= 2) {
				moveCar();
				moveTrackX();
			}
		} else if (hitType > 1) {
			// A direct scenery hit of count above 1 throws the car upward with twice its whole
			// speed: speedValue 8000000 gives distanceValue 6600000.
			if (hitSide == 3)
				setDistance(speedValueScore() << 1);
		}
		if (hitType == 3 || obstacleType == 3 || honking)
			updateHonk();
	}

	/**
	 * Contact test with the pursued object, run only when alongside (gap 0), not already in a hit
	 * and less than 10 above the road.
	 */
	public final void checkHit() {
		if (distanceCount != 0 || hitTimer != 0 || impactAmount >= 10)
			return;
		sliding = false;
		hitSide = checkCollision(carX, spriteHalfWidth());
		if (hitSide == 0) {
			hitType = 0;
			prevDistance = distanceCount;
			return;
		}
		// Already alongside at the last test, so this is a side contact. The side comes from
		// comparing the car's and the object's positions from before this update; if the car moved
		// sideways it pushes the object away through driftDir and costs it fuel, otherwise the car
		// itself is bounced 40 away.
		if (prevDistance == 0) {
			// An object that was swerving is pushed two slices ahead.
			if (trackDrift != 0)
				advanceTwoSegments();
			if (prevCarX > prevTrackOffset) {
				if (prevCarX != carX) {
					driftDir = -turnAmount;
					addPenalty();
				} else {
					carDrift = 40;
					trackDrift = 0;
					endSlide(false);
				}
				hitSide = 1;
			} else {
				if (prevCarX != carX) {
					driftDir = turnAmount;
					addPenalty();
				} else {
					carDrift = -40;
					trackDrift = 0;
					endSlide(true);
				}
				hitSide = 2;
			}
		} else {
			// Just caught up from behind: the object is pushed two slices ahead, or four while
			// boosting (which also ends the boost), and loses fuel.
			if (boosting) {
				clearBoost();
				advanceTwoSegments();
			}
			addPenalty();
			advanceTwoSegments();
		}
		// Either way the steering keys are released and a type 2 hit runs for resetDelay updates.
		prevDistance = distanceCount;
		hitActive = true;
		steerLeft = false;
		steerRight = false;
		hitShow = true;
		hitType = 2;
		hitTimer = resetDelay;
	}

	/**
	 * Moves the backdrop opposite to dx and wraps it within one image width either side of 0; with
	 * width 100, scrollX 95 and dx -10 gives 105, wrapped to 5.
	 */
	public final void scrollRoad(int dx) {
		int imageWidth = wheelImage.getWidth();
		scrollX -= dx;
		if (scrollX > imageWidth)
			scrollX -= imageWidth;
		else if (scrollX < 0 - imageWidth)
			scrollX += imageWidth;
	}

	/**
	 * Carries whole columns out of distanceOffset, at most four per call. For each one, height is
	 * accumulated, the pursued object's cursor moves with the car so the gap stays the same, rows
	 * wrap, the curve scrolls the backdrop and sets the car's rest frame and the object's facing,
	 * a slide advances, the slope angle is refreshed and the new column's object slot is tested.
	 */
	public final void advanceSegments() {
		for (stepsTaken = 0; distanceOffset >= segmentWidth;) {
			if (stepsTaken++ > 3)
				return;
			// Adds the rise of the column being left, before columnIndex moves, so baseOffset
			// becomes the height at the start of the new column.
			baseOffset += slopeRate[roadCurves[rowIndex]][columnIndex];
			distanceOffset -= segmentWidth;
			columnIndex++;
			++segmentCursor;
			if (segmentCursor >= rowLengthCopy) {
				segmentCursor = 0;
				rowCursor++;
			}
			if (columnIndex % rowLengthCopy == 0) {
				rowIndex++;
				// Wrapping two rows early keeps paintRoad's look-ahead, up to two rows past
				// rowIndex, inside the arrays; the object cursors are then rebuilt from the new
				// position.
				if (rowIndex >= segmentCount - 2) {
					rowIndex = 1;
					columnIndex = 0;
					resetSegments();
				}
				columnIndex = 0;
			}
			short curve = curveOffsets[roadCurves[rowIndex]][columnIndex];
			scrollRoad(curve);
			roadDirection = 0;
			// On a bend one way the rest frame becomes 3 (or 2 when it was below 2), the other way
			// 1 (or 2 when it was above 2); straight columns restore 2.
			if (curve > 0) {
				if (carLane >= 2)
					carLane = 3;
				else
					carLane = 2;
				roadDirection = 1;
			} else if (curve < 0) {
				if (carLane <= 2)
					carLane = 1;
				else
					carLane = 2;
				roadDirection = 2;
			} else {
				carLane = 2;
			}
			// A swerving object faces its swerve direction whatever the curve.
			if (trackDrift < 0)
				roadDirection = 2;
			else if (trackDrift > 0)
				roadDirection = 1;
			if (sliding)
				updateSlide();
			lineIndex = slopeTable[roadCurves[rowIndex]][columnIndex];
			if (lineIndex > 0) {
				sinValue = sineTable[lineIndex];
				cosValue = sineTable[90 - lineIndex];
			} else {
				sinValue = -sineTable[-lineIndex];
				cosValue = sineTable[90 + lineIndex];
			}
			// Column 0 meets the row's front object and column midRow its back object.
			if (columnIndex == 0)
				handleHit(1);
			else if (columnIndex == midRow)
				handleHit(2);
		}
	}

	/**
	 * Draws the frame, projecting the road as maxSprites slices from one column behind the car.
	 * Lateral bend and height are accumulated near to far, then the slices are drawn far to near
	 * so nearer road, markers, objects, the pursued object and the projectile cover farther ones;
	 * car and HUD go on top.
	 */
	public final void paintRoad(Graphics g) {
		int nextY = 0;
		int lastStartX = 0;
		int lastEndX = 0;
		int lastY = 176;
		int row = rowIndex;
		int column = columnIndex;
		if (--column < 0) {
			column += rowLengthCopy;
			row--;
		}
		// The starting heading is tilt minus the part of this column's bend already driven: bend 6
		// with distanceOffset 5 of 15 gives tilt - 2.
		int curveAngle = tilt - 100 * curveOffsets[roadCurves[row]][column] * distanceOffset / segmentWidth / 100;
		clipOffset = distanceOffset;
		screenTop = targetOffset;
		clipBase = clipOffset - horizonScale;
		screenBase = screenTop + spriteHeight;
		g.setClip(0, 0, 132, 176);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 132, 176);
		// While hitTimer is 3 during a hit of type 2 to 4, the whole road is drawn 5 pixels lower.
		if (hitTimer == 3 && hitType > 1 && hitType < 5) {
			switch (hitSide) {
			case 1:
				g.translate(0, 5);
				break;
			case 2:
				g.translate(0, 5);
				break;
			case 3:
				g.translate(0, 5);
				break;
			default:
				break;
			}
		}
		g.setColor(-16777216);
		zProjected[0] = baseOffset;
		xProjected[0] = 0;
		columnStep = 0;
		// accumulate the road's horizontal bend and height for every visible slice
		for (int j = 1; j < maxSprites; j++) {
			// Crossing a row boundary switches to the next row's pattern.
			if ((j + column) % rowLengthCopy == 0)
				columnStep++;
			int angle = curveAngle += curveOffsets[roadCurves[row + columnStep]][(j + column) % rowLengthCopy];
			int sign = 1;
			if (angle < 0) {
				angle = -angle;
				sign = -1;
			}
			// Angles are folded into 0 to 90 with a sign so sineTable can be used, taking 180 -
			// angle past 90. Each slice then shifts 5 * segmentWidth times the sine: at 30 degrees
			// and width 15 that is 37.
			if (angle >= 90)
				angle = 180 - angle;
			xProjected[j] = xProjected[j - 1] + 5 * segmentWidth * sineTable[angle] * sign / 1000000;
			zProjected[j] = zProjected[j - 1]
					+ slopeRate[roadCurves[row + columnStep]][(j + column) % rowLengthCopy];
		}

		try {
			// The far-to-near walk starts at the row of the farthest slice: two rows ahead, or one
			// when column is 0 and the slices end exactly at a row boundary.
			columnStep = maxSprites / rowLengthCopy + (column > 0 ? 0 : -1);
			projectionZ = (maxSprites - 1) * segmentWidth + distanceOffset - distanceOffset % segmentWidth;
			projectionY = zProjected[maxSprites - 1];
			// Horizon height above the screen bottom, from the farthest slice's projected height;
			// the product is scaled by 1000 before dividing. A zero divisor is caught and leaves
			// nextY at 0.
			nextY = 4 * (screenBase - screenTop) + horizonScale * (4 * projectionY - 4 * screenBase) * 1000
					/ (projectionZ - clipBase) / 1000;
		} catch (ArithmeticException e) {
			System.out.println("ArithmeticException Init: " + e.toString());
		}
		// The ground strip fills from the horizon down, and the backdrop copies are clipped above
		// it and stand on the horizon line.
		int horizonY = 176 - nextY;
		g.setClip(0, horizonY, 132, 176);
		g.drawImage(roadImage, 0, horizonY, 20);
		g.drawImage(roadImage, halfWidth, horizonY, 20);
		g.setClip(0, 0, 132, horizonY);
		int imageWidth = wheelImage.getWidth();
		g.drawImage(wheelImage, scrollX, horizonY, 36);
		g.drawImage(wheelImage, scrollX - imageWidth, horizonY, 36);
		if (scrollX + imageWidth < 132)
			g.drawImage(wheelImage, scrollX + imageWidth, horizonY, 36);
		// Road half width for the farthest row, updated as the walk crosses rows.
		short height = heightLimits[row + columnStep];
		int markerFrame = 2;
		int objectFrame = 3;
		int bumperFrame = 3;
		int prevSlope = 0;
		// draw slices from the horizon towards the viewer
		for (int slice = maxSprites - 1; slice >= 0; slice--) {
			try {
				projectionZ = slice * segmentWidth;
				projectionY = zProjected[slice];
				// The projection divisor is the slice depth minus distanceOffset plus
				// horizonScale: slice 1 with distanceOffset 5 and horizonScale 25 gives 35. The
				// road edges are the row's half width shifted by the car's position and camera
				// offset.
				perspectiveX = horizonScale * xProjected[slice] / (projectionZ - clipBase);
				int leftWidth = horizonScale * (height + (carX + carOffsetX)) / (projectionZ - clipBase);
				int rowStartX = halfWidth - leftWidth + perspectiveX;
				int rightWidth = horizonScale * (height - (carX + carOffsetX)) / (projectionZ - clipBase);
				int rowEndX = halfWidth + rightWidth + perspectiveX;
				// Screen y of the slice: camera height plus the slice's height above screenBase,
				// projected and measured up from the bottom.
				int rowBase = 176 - (4 * spriteHeight + 4 * (horizonScale * (projectionY - screenBase))
						/ (projectionZ - clipBase));
				if (slice > 0) {
					// While the previous height step was positive, a step of zero or less repaints
					// the ground strip from lastY down at this slice's base.
					if (prevSlope > 0) {
						int rise;
						if ((rise = zProjected[slice - 1] - zProjected[slice]) <= 0) {
							g.setClip(0, lastY, 132, 176 - lastY);
							g.drawImage(roadImage, 0, rowBase, 20);
							g.drawImage(roadImage, halfWidth, rowBase, 20);
						}
						prevSlope = rise;
					} else
						prevSlope = zProjected[slice - 1] - zProjected[slice];
				}

				// The slice is a trapezoid from this slice's edges up to the previous, farther
				// slice's edges, filled in 3-pixel bands whose ends are interpolated between the
				// two.
				int rowHeight = rowBase - lastY;
				int leftShift = lastStartX - rowStartX;
				int rightShift = rowEndX - lastEndX;

				// Road colour alternates every two columns and edge colour every column, tied to
				// the column so the stripes move with the road.
				if ((column + slice) % 4 != 0 && (column + slice) % 4 != 1)
					g.setColor(gradientBottom);
				else
					g.setColor(gradientTop);
				g.setClip(0, lastY, 132, rowBase - lastY + 1);

				for (int k = 0; k < rowHeight; k += 3) {
					int x = leftShift * k / rowHeight;
					g.fillRect(rowStartX + x, rowBase - k - 2,
							rowEndX - rightShift * k / rowHeight - (rowStartX + x), rowBase - k);
				}
				if ((column + slice) % 2 == 0)
					g.setColor(lineColorA);
				else
					g.setColor(lineColorB);
				g.drawLine(rowStartX - 1, rowBase, lastStartX - 1, lastY);
				g.drawLine(rowEndX + 1, rowBase, lastEndX + 1, lastY);
				// The walk goes far to near and these frame choices persist, so each threshold
				// switches the frame for that slice and all nearer ones.
				if (slice == warnLine)
					markerFrame = 1;
				else if (slice == finishLine)
					markerFrame = 0;
				if (slice == 7)
					objectFrame = 2;
				else if (slice == 3)
					objectFrame = 1;
				else if (slice == 2)
					objectFrame = 0;
				if (slice == 7)
					bumperFrame = 2;
				else if (slice == 2)
					bumperFrame = 1;
				else if (slice == 0)
					bumperFrame = 0;
				g.setClip(0, 0, 132, 176);
				// Marker pairs stand 20 pixels outside both edges every fourth column within
				// visibleRange.
				if (slice < visibleRange && (column + slice) % 4 == 0)
					animals[7].paintPair(g, rowStartX - 20, rowEndX + 20, lastY + 3, markerFrame);
				// Objects are drawn only on slices whose base is above the bottom of the screen;
				// the front slot belongs to column 0 of its row and the back slot to column
				// midRow, each placed at its projected offset.
				if (rowBase < 176) {
					if ((slice + column) % rowLengthCopy == 0) {
						short objectType;
						if ((objectType = frontObjects[row + columnStep][0]) > 0) {
							int dx = animals[objectType - 1].computeOffset(objectFrame);
							dx = horizonScale * (frontObjects[row + columnStep][1] + dx + (carX + carOffsetX))
									/ (projectionZ - clipBase) - perspectiveX;
							animals[objectType - 1].paintFrame(g, halfWidth - dx, rowBase, objectFrame);
						}
					} else {
						short objectType;
						if ((slice + column) % rowLengthCopy == midRow
								&& (objectType = backObjects[row + columnStep][0]) > 0) {
							int dx = animals[objectType - 1].computeOffset(objectFrame);
							dx = horizonScale * (backObjects[row + columnStep][1] + dx + (carX + carOffsetX))
									/ (projectionZ - clipBase) - perspectiveX;
							animals[objectType - 1].paintFrame(g, halfWidth - dx, rowBase, objectFrame);
						}
					}
				}
				// The pursued object is drawn at its gap slice, pushed deeper by subDistance and
				// raised by the height interpolated through the current column.
				if (slice == distanceCount) {
					int bumperZ = projectionZ + subDistance;
					int bumperHeight = zProjected[slice]
							+ distanceOffset * slopeRate[roadCurves[row + columnStep]][(slice + column)
									% rowLengthCopy] / segmentWidth;
					int x2 = horizonScale * (-trackX + carX + carOffsetX) / (bumperZ + horizonScale) - perspectiveX;
					int y2 = 176
							- (4 * spriteHeight + horizonScale * (4 * bumperHeight - 4 * screenBase) / (bumperZ + horizonScale));
					paintBumper(g, halfWidth - x2, y2, bumperFrame, 33);
				}
				// The projectile is drawn at the slice matching its distance ahead.
				if (slice == ghostTimer && ghostFlag) {
					int dx = horizonScale * (-ghostX + (carX + carOffsetX)) / (projectionZ - clipBase) - perspectiveX;
					paintGhost(g, halfWidth - dx, rowBase, 0);
				}
				lastY = rowBase;
				lastStartX = rowStartX;
				lastEndX = rowEndX;
			} catch (ArithmeticException arithmeticException) {
				System.out.println("ArithmeticException: " + arithmeticException.toString());
			}
			// Passing column 0 of a row moves the walk to the nearer row.
			if ((slice + column) % rowLengthCopy == 0) {
				columnStep--;
				height = heightLimits[row + columnStep];
			}
		}
		g.setClip(0, 0, 132, 176);
		paintCar(g);
		paintHud(g);
	}

	/**
	 * HUD drawn over the road; any exception is swallowed.
	 */
	public final void paintHud(Graphics g) {
		try {
			// Progress markers: in the start phase they spread from the centre in proportion to
			// the gap, so gap 50 of targetDist 100 puts them 31 pixels either side; later they
			// follow timeLeft against roundTime from the right.
			if (lapDone) {
				g.setClip(0, 0, 132, 176);
				g.setColor(0);
				g.fillRect(4, progressRowY, 124, 1);
				int startX;
				int endX;
				if (inStart) {
					int start;
					if ((start = distanceCount * 124 / targetDist >> 1) > halfWidth - 5)
						start = halfWidth - 5;
					startX = halfWidth - start;
					endX = halfWidth + start;
				} else {
					int start;
					if ((start = timeLeft * 124 / roundTime >> 1) > halfWidth - 5)
						start = halfWidth - 5;
					startX = (endX = 128 - start) - 2;
				}
				g.drawImage(startImage, startX, progressRowY, 3);
				g.drawImage(endImage, endX, progressRowY, 3);
			}
			// The fuel bar is clipped to fuelLeft's share of its width.
			g.setClip(halfWidth - (barWidth >> 1), 0, fuelLeft * barWidth / targetDistance, 176);
			g.drawImage(barImage, halfWidth, timeRowY, 17);
			blink = !blink;
			// Nitro and projectile icons are revealed by clipping: laneHeight per nitro charge up
			// from the bottom left, carSpacing per projectile charge in from the right; an active
			// boost or projectile blinks one extra slot.
			if (boosting && blink)
				g.setClip(0, 174 - laneHeight * (nitroCount + 1), 132, laneHeight * (nitroCount + 1));
			else
				g.setClip(0, 174 - laneHeight * nitroCount, 132, laneHeight * nitroCount);
			g.drawImage(lightImage, 2, 173, 36);
			if (ghostFlag && blink)
				g.setClip(131 - (pendingMoves + 1) * carSpacing, 0, 132, 176);
			else
				g.setClip(131 - pendingMoves * carSpacing, 0, 132, 176);
			g.drawImage(hornImage, 130, 173, 40);
			g.setClip(0, 0, 132, 176);
			g.drawImage(iconImage, 2, hudTop, 20);
			// Time shows 0 once the race is finished; the speed readout is speedPoints, centred in
			// the space reserved on the right.
			MonsterPolice.drawGraphicText("" + (!finished ? timeLeft : 0), scoreX, 3, 2, 0, g);
			g.setClip(0, 0, 132, 176);
			int digits = MonsterPolice.getTextWidth("" + speedPoints(), 2, 1);
			g.drawImage(hudImage, 132 - timerWidth, hudTop, 24);
			MonsterPolice.drawGraphicText("" + speedPoints(), 132 - (digits + timerWidth >> 1), 3, 2, 0,
					g);
			g.setClip(0, 0, 132, 176);
			// State 1 shows only text 44; otherwise the current message and, after a record, text
			// 48 plus modeCounter one line lower.
			if (state == 1) {
				int width = MonsterPolice.getGraphicTextWidth(44, 0) >> 1;
				MonsterPolice.drawGraphicText(44, 0, halfWidth - width, messageRowY, g);
			} else {
				if (showMessage)
					MonsterPolice.drawGraphicText(messageId, 0, halfWidth - messageX, messageRowY, g);
				if (bestFlag) {
					int width = MonsterPolice.getGraphicTextWidth(48 + modeCounter, 0) >> 1;
					MonsterPolice.drawGraphicText(48 + modeCounter, 0, halfWidth - width, messageRowY
							+ fontLineHeight + 3, g);
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Key 305 always switches screen; in state 1 only 304 and 299 resume; 304 otherwise sets state
	 * 1; 55 and 57 are ignored. Driving keys act only while not idle and not sliding, and once the
	 * race has finished, 299 leaves when exitCounter is below -2. Except on those returns,
	 * pressConsumed is cleared at the end.
	 */
	public final void handleKey(int keyCode) {
		if (keyCode == 305)
			context.setScreen(context.nextScreen);
		else if (state == 1) {
			if (keyCode != 304 && keyCode != 299)
				return;
			state = 0;
		} else if (keyCode == 304) {
			state = 1;
		} else if (keyCode != 55 && keyCode != 57) {
			if (!idle && !sliding) {
				// 301 ends any boost and sets needsReset so speed falls until release; alongside
				// the object it also cuts speed to 70 percent, 9000000 becoming 6300000.
				if (keyCode == 301) {
					boosting = false;
					clearBoost();
					stopSteering();
					if (distanceCount == 0) {
						speedValue = (speedValue / 10) * 7;
						currentSpeed = (currentSpeed / 10) * 7;
					}
					needsReset = true;
				} else if (keyCode == 300) {
					// 300 spends a nitro charge, cancels the ten-second doubling, and sets all
					// three speeds to 1.5 times maxSpeed for nitroDuration ticks.
					if (nitroCount > 0 && !boosting) {
						if (boostActive) {
							boostActive = false;
							speedLimit = baseSpeed;
						}
						MonsterPolice.playSound(4);
						nitroCount--;
						nitroTimer = nitroDuration;
						boosting = true;
						currentSpeed = maxSpeed * 3 / 2;
						speedValue = maxSpeed * 3 / 2;
						targetSpeed = maxSpeed * 3 / 2;
					}
				} else if (keyCode == 299) {
					// 299 spends a projectile charge: with a gap over one slice and none in flight
					// it fires one; alongside, it calls startSlide with true when the car is on
					// the positive side of the object.
					if (pendingMoves > 0) {
						MonsterPolice.playSound(5);
						if (distanceCount > 1 && !ghostFlag) {
							pendingMoves--;
							startGhost();
						} else if (distanceCount == 0) {
							pendingMoves--;
							startSlide(carX > trackX);
						}
					}
				} else if (keyCode == 302) {
					// Steering presses restart the steerLimit ramp and clear any turn flags.
					steerRight = false;
					steerLeft = true;
					stopSteering();
					steerLimit = maxLives;
				} else if (keyCode == 303) {
					steerLeft = false;
					steerRight = true;
					stopSteering();
					steerLimit = maxLives;
				}
			} else if (finished) {
				if (exitCounter < -2 && keyCode == 299)
					context.setScreen(context.nextScreen);
				return;
			}
		}
		context.pressConsumed = false;
	}

	/**
	 * Releasing 301 ends the deceleration; releasing 302 or 303 stops that steering and restarts
	 * the ramp.
	 */
	public final void handleKeyRelease(int keyCode) {
		if (keyCode == 301) {
			needsReset = false;
		} else if (keyCode != 300 && keyCode != 299) {
			if (keyCode == 302) {
				steerLeft = false;
				steerLimit = maxLives;
			} else if (keyCode == 303) {
				steerRight = false;
				steerLimit = maxLives;
			}
		}
		context.releaseConsumed = false;
	}

	/**
	 * Puts the car in the middle, on the road, in frame 2 at 2 speed units, with both turn sides
	 * allowed.
	 */
	public final void resetState() {
		driveMode = 1;
		prevCarX = 0;
		carX = 0;
		carDrift = 0;
		carLeftLimit = 88;
		carTargetX = 0;
		carOffsetX = 0;
		baseAccel = accelRate;
		currentSpeed = 0;
		lastSpeed = 0;
		impactAmount = 0;
		carLane = 2;
		carFrame = carLane;
		prevSpeed = 0;
		distanceValue = 0;
		speedValue = 0;
		idle = true;
		targetSpeed = (2 * speedUnit);
		currentSpeed = (2 * speedUnit);
		speedValue = (2 * speedUnit);
		tauntFlag = false;
		skidFrames = 0;
		leftTurning = false;
		rightTurning = false;
		sliding = false;
		leftAllowed = true;
		rightAllowed = true;
		skidVisible = false;
		smokeTimer = 0;
	}

	/**
	 * Car frames are general images 1 to 5 and the shadow is image 0; the half widths feed every
	 * collision test.
	 */
	public final void loadSprites() {
		try {
			carFrames = new Image[15];
			carHalfWidths = new int[5];
			for (int i = 0; i < 5; i++) {
				carFrames[i] = tileImages[1 + i];
				shadowImage = tileImages[0];
				carHalfWidths[i] = carFrames[i].getWidth() / 2;
			}

			smokeHalfH = carFrames[2].getHeight() >> 1;
		} catch (Exception exception) {
		}
		bumpers = new Sprite[3];
		Random r;
		(r = new Random()).setSeed(System.currentTimeMillis());
		for (int i = 0; i < 3; i++)
			bumpers[i] = new Sprite(this, Math.abs(r.nextInt()) % 6, true, 5);

	}

	public final void releaseSprites() {
		for (int i = 0; i < 5; i++) {
			carFrames[i] = null;
		}
		shadowImage = null;
		carFrames = null;
		for (int i = 0; i < 3; i++) {
			bumpers[i] = null;
		}
		bumpers = null;
	}

	public final void moveCar() {
		carX += carDrift;
	}

	/**
	 * Scales both speeds by (8 - table value) eighths, halving the table value for side contacts 1
	 * and 2. With a table value of 4, a side hit keeps 6/8 and a direct hit 4/8; a factor below 0
	 * is clamped to 0, which stops the car.
	 */
	public final void applyHitPenalty() {
		int factor;
		if (hitSide == 1 || hitSide == 2)
			factor = 8 - (penaltyTable[levelIndex][hitIndex] >> 1);
		else
			factor = 8 - penaltyTable[levelIndex][hitIndex];
		if (factor <= 0) {
			factor = 0;
		}
		speedValue = (speedValue * factor) >> 3;
		currentSpeed = (currentSpeed * factor) >> 3;
	}

	/**
	 * Half width of the car's current frame, the h used in the car's collision tests.
	 */
	public final int spriteHalfWidth() {
		return carHalfWidths[carFrame];
	}

	/**
	 * Sets the turn flag for the given side if smokeTimer is 0 and that side is still allowed, and
	 * then costs the object fuel; a disallowed side leaves both flags cleared. skidFrames becomes
	 * 1 when a turn flag was already set, otherwise 2.
	 */
	public final void startSlide(boolean left) {
		if (smokeTimer > 0)
			return;
		boolean flag = leftTurning || rightTurning;
		if (left) {
			leftTurning = leftAllowed;
			rightTurning = false;
			if (leftTurning)
				addPenalty();
			else
				return;
		} else {
			rightTurning = rightAllowed;
			leftTurning = false;
			if (rightTurning)
				addPenalty();
			else
				return;
		}
		smokeTimer = 2;
		skidVisible = flag;
		if (flag)
			skidFrames = 1;
		else
			skidFrames = 2;
	}

	public final void stopSteering() {
		skidVisible = false;
		rightTurning = false;
		leftTurning = false;
	}

	/**
	 * A contact from the side opposite the active turn cancels that turn, forbids that side until
	 * resetState and honks.
	 */
	public final void endSlide(boolean left) {
		if (leftTurning && !left) {
			leftAllowed = false;
			leftTurning = false;
			startHonk();
		} else if (rightTurning && left) {
			rightAllowed = false;
			rightTurning = false;
			startHonk();
		}
	}

	/**
	 * The car is drawn bottom-centred at y 166 minus its height and wheelFrame, nudged by its
	 * frame and opposite to the camera offset; above height 2 a shadow goes on the ground. Effects
	 * follow the hit state: honk puffs at the contact side, dust for count 1, crash images for
	 * type 2, smoke while accelerating on the road.
	 */
	public final void paintCar(Graphics g) {
		int carRide = carFrame;
		int bounceY = 0;
		int carY = 166 - impactAmount + bounceY;
		int carScreenX = halfWidth + carOffsets[carFrame] - carOffsetX;
		if (impactAmount > 2) {
			g.drawImage(shadowImage, (carScreenX - 1) - (impactAmount >> 1), 171, 33);
			g.setClip(0, 126 - impactAmount + bounceY, 132, 40);
		}
		g.setClip(0, 0, 132, 176);
		int i = 1;
		if (skidVisible)
			i = 0;
		if (leftTurning)
			g.drawImage(leftArrows[i], (carScreenX - carOffsets[carFrame] - carHalfWidths[carFrame]) + (shadowOffset + smokeTimer) * 2, carY
					- smokeHalfH, 40);
		else if (rightTurning)
			g.drawImage(rightArrows[i], (carScreenX - carOffsets[carFrame] + carHalfWidths[carFrame]) - (shadowOffset + smokeTimer) * 2, carY
					- smokeHalfH, 36);
		// skidFrames counts paints: on the paint where it is 1 the skid image is shown, and after
		// it runs out skidVisible is cleared and the count parks at -1.
		if (skidFrames > 0) {
			if (skidFrames == 1)
				skidVisible = true;
			--skidFrames;
		} else {
			skidFrames = -1;
			skidVisible = false;
		}
		g.setClip(0, 0, 132, 176);
		if (hitShow && (hitType == 3 || honking)) {
			if (hitSide == 1)
				paintHonk(g, carScreenX - carOffsets[carFrame] - carHalfWidths[carFrame], carY
						- wheelFrame);
			else if (hitSide == 3)
				paintHonk(g, carScreenX, carY - wheelFrame);
			else if (hitSide == 2)
				paintHonk(g, carScreenX - carOffsets[carFrame] + carHalfWidths[carFrame], carY
						- wheelFrame);
		}

		g.setClip(0, 0, 132, 176);
		if (smokeTimer > 0)
			--smokeTimer;
		g.drawImage(carFrames[carRide], carScreenX, carY - wheelFrame, 33);
		if (hitShow) {
			if (hitType == 1) {
				if (hitSide == 1 || hitSide == 3) {
					g.setClip((carScreenX + wheelFrame + 2 - carHalfWidths[carFrame]) - 20, 0, 20, 176);
					g.drawImage(dustImage, (carScreenX - wheelFrame + 5 - carHalfWidths[carFrame]), carY
							+ 2 + wheelFrame, 33);
				}
				if (hitSide == 2 || hitSide == 3) {
					g.setClip(carScreenX + wheelFrame - 2 + carHalfWidths[carFrame], 0, 20, 176);
					g.drawImage(dustImage, ((carScreenX + wheelFrame) - 5 + carHalfWidths[carFrame]), carY
							+ 2 + wheelFrame, 33);
				}
			} else if (hitType == 2) {
				if (hitSide == 1 || hitSide == 3) {
					g.setClip(carScreenX - wheelFrame + 5 - carHalfWidths[carFrame] - 20, 0, 20, 176);
					g.drawImage(crashImage, (carScreenX - wheelFrame + 5 - carHalfWidths[carFrame]), carY
							+ wheelFrame - 8, 33);
				}
				if (hitSide == 2 || hitSide == 3) {
					g.setClip(carScreenX + wheelFrame - 5 + carHalfWidths[carFrame], 0, 10, 176);
					g.drawImage(crashImage, ((carScreenX + wheelFrame) - 5 + carHalfWidths[carFrame]), carY
							+ wheelFrame - 8, 33);
				}
			}
		} else if (jumping && impactAmount == 0) {
			g.setClip((carScreenX - wheelFrame - carHalfWidths[carFrame]) - 12, 0, 20, 176);
			g.drawImage(smokeImage, (carScreenX - wheelFrame - carHalfWidths[carFrame]) + 8, carY + 2
					+ wheelFrame, 33);
			g.setClip(carScreenX + wheelFrame + carHalfWidths[carFrame] - 8, 0, 20, 176);
			g.drawImage(smokeImage, (carScreenX + wheelFrame + carHalfWidths[carFrame]) - 8, carY
					+ 2 + wheelFrame, 33);
		}
	}

	/**
	 * One whole speed unit is 1000000, so speedPoints is tenths of a unit for the HUD,
	 * speedValueScore whole units, distancePoints the forward and timePoints the vertical
	 * component in whole units.
	 */
	public final int speedPoints() {
		return speedValue / 100000;
	}

	public final int speedValueScore() {
		return speedValue / 1000000;
	}

	public final int distancePoints() {
		return prevSpeed / 1000000;
	}

	public final int timePoints() {
		return distanceValue / 1000000;
	}

	/**
	 * On the road, turnAmount scales with speed from 10 to 30 (20 at half maxSpeed); steering
	 * moves carX and the camera and builds tilt; leaving the road edge bounces the car back 30
	 * with a hit; the engine speed eases toward targetSpeed; and slope drag gives speedValue,
	 * which is split into forward and vertical speed. Airborne, the vertical speed falls by
	 * brakeRate units. The camera offset then eases back.
	 */
	public final void updateSpeed() {
		int e = 0;
		int f = 0;
		prevCarX = carX;
		if (speedValue > 0)
			wheelFrame = wheelFrame == 0 ? 1 : 0;
		if (driveMode == 1) {
			if (speedValue > 0)
				turnAmount = 20 * currentSpeed / maxSpeed + 10;
			else
				turnAmount = 0;
			if (speedValue > 0) {
				if (steerLeft) {
					if (steerLimit > 1)
						turnAmount >>= 1;
					else if (steerLimit < 0)
						turnAmount <<= 1;
					carOffsetX -= turnAmount;
					carX -= turnAmount;
					carFrame = 0;
					if (tilt < 15) {
						tilt += turnAmount / 5;
						scrollRoad(-turnAmount / 5);
					}
					if (steerLimit > 1)
						carFrame = 1;
					else
						carFrame = 0;
				} else if (steerRight) {
					if (steerLimit > 1)
						turnAmount >>= 1;
					else if (steerLimit < 0)
						turnAmount <<= 1;
					carOffsetX += turnAmount;
					carX += turnAmount;
					if (tilt > -15) {
						tilt -= turnAmount / 5;
						scrollRoad(turnAmount / 5);
					}
					if (steerLimit > 1)
						carFrame = 3;
					else
						carFrame = 4;
				} else {
					// With no key held, the first ramp update after a release keeps moving the way
					// the last frame leaned, then the frame snaps back to carLane, and tilt
					// returns toward 0 in fifths of turnAmount.
					if (steerLimit < 1)
						turnAmount >>= 1;
					if (steerLimit > 1) {
						if (carFrame > carLane) {
							carFrame = 3;
							carOffsetX += turnAmount;
							carX += turnAmount;
						} else if (carFrame < carLane) {
							carFrame = 1;
							carOffsetX -= turnAmount;
							carX -= turnAmount;
						}
					} else if (carFrame != carLane)
						carFrame = carLane;
					if (tilt < -5) {
						tilt += turnAmount / 5;
						scrollRoad(-turnAmount / 5);
					} else if (tilt > 5) {
						tilt -= turnAmount / 5;
						scrollRoad(turnAmount / 5);
					} else {
						tilt = 0;
					}
				}
				if (steerLimit >= 0)
					steerLimit--;
				// Past the road edge: pushed back 30, a type 2 hit using penaltyTable column 0,
				// that side's steering released and steerLimit set to 0.
				if (carX > heightLimits[rowIndex]) {
					carOffsetX -= 30;
					carX -= 30;
					hitSide = 2;
					hitType = 2;
					hitShow = true;
					hitTimer = resetDelay;
					hitIndex = 0;
					applyHitPenalty();
					steerRight = false;
					steerLimit = 0;
					hitActive = false;
				} else if (carX < -heightLimits[rowIndex]) {
					carOffsetX += 30;
					carX += 30;
					hitSide = 1;
					hitType = 2;
					hitShow = true;
					hitTimer = resetDelay;
					hitIndex = 0;
					applyHitPenalty();
					steerLeft = false;
					steerLimit = 0;
					hitActive = false;
				}
			}
			jumping = false;
			// Engine speed rises by accelStep up to targetSpeed unless decelerating; above the
			// target or while needsReset it drops by four accelSteps.
			if (!needsReset && currentSpeed <= targetSpeed) {
				if (currentSpeed < targetSpeed) {
					currentSpeed += accelStep;
					if (currentSpeed > targetSpeed)
						currentSpeed = targetSpeed;
					jumping = true;
				}
			} else if (currentSpeed > 0)
				currentSpeed -= accelStep << 2;
			else
				currentSpeed = 0;
			// Because lastSpeed holds the previous speedValue, this leaves speedValue at
			// currentSpeed minus drag when nothing else changed it: on a flat road with accelRate
			// 1, currentSpeed 8000000 gives 7000000. Uphill the friction term adds drag and
			// downhill it adds speed.
			speedDelta = -friction * sinValue - accelRate * cosValue;
			speedDelta += currentSpeed - lastSpeed;
			e = speedDelta;
			speedValue += e;
			// A moving car never drops below minSpeed; only a stopped engine lets speedValue reach
			// 0.
			if (speedValue <= 0) {
				if (currentSpeed > 0)
					speedValue = minSpeed;
				else
					speedValue = 0;
			} else if (speedValue < minSpeed)
				speedValue = minSpeed;
			lastSpeed = speedValue;
			// Dividing both factors by 1000 first keeps the product within int range: 6000000 at
			// cosine 866025 gives 5196000.
			prevSpeed = (speedValue / 1000) * (cosValue / 1000);
			distanceValue = (speedValue / 1000) * (sinValue / 1000);
		} else if (driveMode == 0) {
			// Airborne, the vertical speed drops by brakeRate units each update while the forward
			// speed stays as it was.
			speedDelta = brakeRate * 1000000;
			f = -speedDelta;
			distanceValue += f;
		}
		// Beyond 15 either way the camera offset is clamped; otherwise it eases 5 toward 0 and
		// snaps to 0 within 5.
		if (carOffsetX > 15)
			carOffsetX = 15;
		else if (carOffsetX < -15)
			carOffsetX = -15;
		else if (carOffsetX > 5)
			carOffsetX -= 5;
		else if (carOffsetX < -5)
			carOffsetX += 5;
		else
			carOffsetX = 0;
	}

	/**
	 * Landing test: the car's height moves by the vertical speed; more than 2 above the road makes
	 * it airborne with impactAmount as the gap, otherwise it sits on the road and, on the update
	 * it lands, its whole road speed becomes its forward speed. Height 100 plus 5 over road 100 is
	 * 105, airborne by 5.
	 */
	public final void updateTarget(int offset) {
		int lookAheadTarget;
		if ((lookAheadTarget = carTargetX + timePoints()) > targetOffset + 2) {
			carTargetX = lookAheadTarget;
			impactAmount = lookAheadTarget - targetOffset;
			driveMode = 0;
		} else {
			impactAmount = 0;
			carTargetX = targetOffset;
			if (driveMode == 0) {
				driveMode = 1;
				prevSpeed = speedValue;
			}
		}
	}

	/**
	 * Once per column while sliding: carX moves by twice carSlide, the frame alternates between
	 * slideLane plus or minus one and slideLane, and both are kept in range and on the road.
	 */
	public final void updateSlide() {
		try {
			carX += carSlide << 1;
			if (slideFlip) {
				if (carSlide > 0)
					carLane = slideLane + 1;
				else
					carLane = slideLane - 1;
			} else
				carLane = slideLane;
			slideFlip = !slideFlip;
			if (carLane < 0)
				carLane = 0;
			else if (carLane > 4)
				carLane = 4;
			if (carX > heightLimits[rowIndex])
				carX = heightLimits[rowIndex];
			else if (carX < -heightLimits[rowIndex])
				carX = -heightLimits[rowIndex];
		} catch (Exception exception) {
		}
	}

	/**
	 * Throws the car upward: amount 16 gives 16 * 100000 + 5000000 = 6600000.
	 */
	public final void setDistance(int amount) {
		distanceValue = amount * 100000 + 5000000;
		driveMode = 0;
	}

	/**
	 * Places the pursued object 60 to the side opposite its last position, alongside the car (gap
	 * 0), with full fuel and all effects cleared.
	 */
	public final void resetTrack() {
		bumpTimer = 1;
		if (trackX >= 0) {
			prevTrackOffset = -60;
			trackX = -60;
		} else {
			prevTrackOffset = 60;
			trackX = 60;
		}
		trackDrift = 0;
		prevTrackX = 0;
		wobbleY = 0;
		roadTurn = 0;
		roadDirection = roadTurn;
		distanceCount = 0;
		wobbleX = 0;
		resetSegments();
		impactFlag = false;
		alertTimer = 0;
		fuelLeft = targetDistance;
		crashFlag = false;
		flashTimer = 0;
		impactFlag = false;
	}

	/**
	 * The pursued object's frames are general images 6 to 17.
	 */
	public final void loadBumpers() {
		try {
			wheelFrames = new Image[12];
			spriteHalfWidths = new int[12];
			for (int i = 0; i < 12; i++) {
				wheelFrames[i] = tileImages[6 + i];
				spriteHalfWidths[i] = wheelFrames[i].getWidth() >> 1;
			}

		} catch (Exception exception) {
		}
		Random r;
		(r = new Random()).setSeed(System.currentTimeMillis());
		crashSprites = new Sprite[3];
		crashSprites[0] = new Sprite(this, 0, true, 5);
		for (int i = 1; i < 3; i++) {
			crashSprites[i] = new Sprite(this, Math.abs(r.nextInt()) % 6, true, 5);
		}
	}

	public final void releaseBumpers() {
		for (int i = 0; i < 12; i++) {
			wheelFrames[i] = null;
		}
		wheelFrames = null;
		for (int i = 0; i < 3; i++) {
			crashSprites[i] = null;
		}
		crashSprites = null;
	}

	/**
	 * The second and third arguments are the screen x and y and the last the anchor. Frame is the
	 * depth frame plus 4 times the direction; when the road gives no direction, being more than 40
	 * to one side of the car picks one. Depth 2 facing 1 is frame 6, nudged by -4.
	 */
	public final void paintBumper(Graphics g, int rowBase, int rowStartX, int updateInfo, int rowEndX) {
		int dx = roadDirection;
		if (trackX < carX - 40 && dx == 0)
			dx = 1;
		else if (trackX > carX + 40 && dx == 0)
			dx = 2;
		dx = updateInfo + 4 * dx;
		// While impactFlag is set, the obstacle effect is drawn at the contact side and alertTimer
		// counts it down; otherwise the sprite sits 3 pixels lower.
		if (impactFlag) {
			if (obstacleType == 3) {
				if (obstacleSide == 1)
					paintHonk(g, rowBase - spriteHalfWidths[dx], rowStartX - 5);
				else if (obstacleSide == 3)
					paintHonk(g, rowBase, rowStartX - 5);
				else if (obstacleSide == 2)
					paintHonk(g, rowBase + spriteHalfWidths[dx], rowStartX - 5);
			}
			g.setClip(0, 0, 132, 176);
			g.drawImage(wheelFrames[dx], rowBase + spriteOffsets[dx], rowStartX, rowEndX);
			if (obstacleType == 1) {
				if (obstacleSide == 1 || obstacleSide == 3) {
					g.setClip(rowBase - spriteHalfWidths[dx] - 20, 0, 20, 176);
					g.drawImage(dustImage, rowBase - spriteHalfWidths[dx], rowStartX, 33);
				}
				if (obstacleSide == 2 || obstacleSide == 3) {
					g.setClip(rowBase + spriteHalfWidths[dx], 0, 20, 176);
					g.drawImage(dustImage, rowBase + spriteHalfWidths[dx], rowStartX, 33);
				}
			} else if (obstacleType == 2) {
				if (obstacleSide == 1 || obstacleSide == 3) {
					g.setClip(rowBase - spriteHalfWidths[dx] - 20, 0, 20, 176);
					g.drawImage(crashImage, rowBase - spriteHalfWidths[dx], rowStartX, 33);
				}
				if (obstacleSide == 2 || obstacleSide == 3) {
					g.setClip(rowBase + spriteHalfWidths[dx], 0, 20, 176);
					g.drawImage(crashImage, rowBase + spriteHalfWidths[dx], rowStartX, 33);
				}
			}
			if (--alertTimer == 0)
				impactFlag = false;
		} else {
			g.drawImage(wheelFrames[dx], rowBase + spriteOffsets[dx], rowStartX + 3, rowEndX);
		}
		// Out of fuel, three crash sprites and the spark arcs surround it; a projectile stop
		// flashes the crash sprites for flashTimer paints.
		if (crashFlag) {
			crashSprites[0].setPosition((rowBase + spriteOffsets[dx]) - 6, rowStartX - 6);
			crashSprites[0].draw(g);
			crashSprites[1].setPosition((rowBase + spriteOffsets[dx]) - 2, rowStartX - 14);
			crashSprites[1].draw(g);
			crashSprites[2].setPosition((rowBase + spriteOffsets[dx]) + 8, rowStartX - 10);
			crashSprites[2].draw(g);
			paintShakers(g, rowBase + spriteOffsets[dx], rowStartX - 15);
		}
		if (flashTimer-- > 0) {
			crashSprites[0].setPosition((rowBase + spriteOffsets[dx]) - 6, rowStartX - 6);
			crashSprites[0].draw(g);
			crashSprites[1].setPosition((rowBase + spriteOffsets[dx]) - 2, rowStartX - 14);
			crashSprites[1].draw(g);
			crashSprites[2].setPosition((rowBase + spriteOffsets[dx]) + 8, rowStartX - 10);
			crashSprites[2].draw(g);
		} else
			flashTimer = 0;
	}

	/**
	 * Starts the sparks only if they are not already running.
	 */
	public final void startShake() {
		if (!crashFlag) {
			crashFlag = true;
			startShakers(20);
		}
	}

	/**
	 * A contact while boosting costs crashPoints instead of penaltyPoints; reaching 0 or below
	 * starts the sparks.
	 */
	public final void addPenalty() {
		if (boosting)
			fuelLeft -= crashPoints;
		else
			fuelLeft -= penaltyPoints;
		if (fuelLeft <= 0 && !crashFlag)
			startShake();
	}

	public final void moveTrackX() {
		trackX += driftDir;
	}

	/**
	 * Moves the pursued object. At its column 0 it checks its row's back object with a wide margin
	 * (four half widths) to choose a swerve, and the front object with two half widths for an
	 * impact effect when within two rows; at midRow it swerves for the next row's front object and
	 * checks impact on its own row's back object. The swerve steps frameWidth away from the object
	 * each update while fuel remains; exceptions are swallowed.
	 */
	public final void updateTrackPosition() {
		prevTrackOffset = trackX;
		try {
			if (segmentCursor == 0) {
				short objectType;
				if ((objectType = backObjects[rowCursor][0]) > 0) {
					short objectOffset = backObjects[rowCursor][1];
					obstacleSide = animals[objectType - 1].checkHit(-objectOffset, trackX, spriteHalfWidths[0] << 2);
					if (obstacleSide != 0) {
						trackDrift = animals[objectType - 1].frameWidth;
						if (objectOffset < 0)
							trackDrift = -trackDrift;
					} else
						trackDrift = 0;
				} else
					trackDrift = 0;
				if ((objectType = frontObjects[rowCursor][0]) > 0 && distanceCount < (rowLengthCopy << 1)) {
					short objectOffset = frontObjects[rowCursor][1];
					obstacleSide = animals[objectType - 1].checkHit(-objectOffset, trackX, spriteHalfWidths[0] << 1);
					if (obstacleSide != 0) {
						obstacleType = animals[objectType - 1].count;
						impactFlag = true;
						alertTimer = resetDelay;
						if (obstacleType == 3)
							startHonk();
					}
				}
			} else if (segmentCursor == midRow) {
				short objectType;
				if ((objectType = frontObjects[rowCursor + 1][0]) > 0) {
					short objectOffset = frontObjects[rowCursor + 1][1];
					obstacleSide = animals[objectType - 1].checkHit(-objectOffset, trackX, spriteHalfWidths[0] << 2);
					if (obstacleSide != 0) {
						trackDrift = animals[objectType - 1].frameWidth;
						if (objectOffset < 0)
							trackDrift = -trackDrift;
					} else
						trackDrift = 0;
				} else
					trackDrift = 0;
				if ((objectType = backObjects[rowCursor][0]) > 0 && distanceCount < (rowLengthCopy << 1)) {
					short objectOffset = backObjects[rowCursor][1];
					obstacleSide = animals[objectType - 1].checkHit(-objectOffset, trackX, spriteHalfWidths[0] << 1);
					if (obstacleSide != 0) {
						obstacleType = animals[objectType - 1].count;
						impactFlag = true;
						alertTimer = resetDelay;
						if (obstacleType == 3)
							startHonk();
					}
				}
			}
			// Going past the half width of the car's row puts it 10 back inside.
			short limit = heightLimits[rowIndex];
			if (trackX > limit)
				trackX = limit - 10;
			else if (trackX < -limit)
				trackX = -limit + 10;
			if (fuelLeft > 0)
				trackX += trackDrift;
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns 3 when the span of half width h around w overlaps the pursued object's span around
	 * trackX, else 0. With w 30, h 10, trackX 0 and half width 12: 20 is above 12, so no overlap.
	 */
	public final int checkCollision(int w, int h) {
		int result = 0;
		if (w - h <= trackX + spriteHalfWidths[0] && w + h >= trackX - spriteHalfWidths[0])
			result = 3;
		return result;
	}

	/**
	 * Rebuilds the pursued object's column and row by stepping distanceCount columns forward from
	 * the car, wrapping rows.
	 */
	private void resetSegments() {
		segmentCursor = columnIndex;
		rowCursor = rowIndex;
		int c = distanceCount;
		while (c-- > 0) {
			++segmentCursor;
			if (segmentCursor >= rowLengthCopy) {
				segmentCursor = 0;
				++rowCursor;
			}
		}
	}

	/**
	 * Pushes the object two slices farther; one wrap is enough because the column was below
	 * rowLengthCopy before.
	 */
	public final void advanceTwoSegments() {
		distanceCount += 2;
		segmentCursor += 2;
		if (segmentCursor >= rowLengthCopy) {
			segmentCursor -= rowLengthCopy;
			++rowCursor;
		}
	}

	/**
	 * Widens the gap by the speed deficit in whole units each update, adding a slice once
	 * subDistance passes segmentWidth and dropping the remainder: limit 9000000 and speed 5000000
	 * add 4 each update, a slice on the fourth.
	 */
	public final void advanceSubDistance() {
		subDistance += (speedLimit - currentSpeed) / 1000000;
		if (subDistance > segmentWidth) {
			subDistance = 0;
			distanceCount++;
			segmentCursor++;
			if (segmentCursor >= rowLengthCopy) {
				segmentCursor = 0;
				rowCursor++;
			}
		}
	}

	/**
	 * Narrows the gap by the speed surplus in whole units; each time subDistance goes below 0 a
	 * slice is removed and it restarts at segmentWidth - 1. Reaching minDistance ends any boost
	 * and parks subDistance at 3.
	 */
	public final void retreatDistance() {
		prevDistance = distanceCount;
		if (distanceCount <= minDistance) {
			distanceCount = minDistance;
			clearBoost();
			subDistance = 3;
			return;
		}
		int sd = (currentSpeed - speedLimit) / 1000000;
		subDistance -= sd;
		if (subDistance < 0) {
			subDistance = segmentWidth - 1;
			--distanceCount;
			if (distanceCount <= minDistance) {
				clearBoost();
				subDistance = 3;
			}
			--segmentCursor;
			if (segmentCursor < 0) {
				segmentCursor = rowLengthCopy - 1;
				--rowCursor;
			}
		}
	}

	public final void clearGhost() {
		ghostX = 0;
		ghostDir = 0;
		ghostTimer = 0;
	}

	/**
	 * The projectile uses general image 41.
	 */
	public final void loadGhost() {
		try {
			ghostAnimal = new Animal(this, tileImages, 41, 1, 0, 1, 17, false, 1);
		} catch (Exception exception) {
		}
		ghostSprite = new Sprite(this, 0, true, 5);
	}

	/**
	 * Launches from the car's column and lateral position with no distance travelled.
	 */
	public final void startGhost() {
		ghostTimer = 0;
		ghostRow = columnIndex;
		ghostRowIndex = rowIndex;
		ghostX = carX;
		ghostFlag = true;
		ghostActive = false;
		ghostDir = 0;
	}

	/**
	 * In flight it moves one column per update; after two it steers a quarter of the way toward
	 * trackX and checks each object slot it reaches. It stops on the pursued object once within
	 * one slice of the gap, or bursts after 15 slices. Once stopped, countdown runs from hitDelay:
	 * at 2 the struck scenery slot is emptied, at 0 the projectile ends and, if it stopped on the
	 * object, costs it recoverPoints.
	 */
	public final void updateGhost() {
		if (!ghostActive) {
			++ghostTimer;
			++ghostRow;
			if (ghostRow >= rowLengthCopy) {
				ghostRow = 0;
				ghostRowIndex++;
			}
			if (ghostTimer > 2) {
				ghostX -= ghostX - trackX >> 2;
				if (ghostRow == 0) {
					ghostDir = 1;
					ghostSnap();
				} else if (ghostRow == midRow) {
					ghostDir = 2;
					ghostSnap();
				} else {
					ghostDir = 0;
				}
			}
			if (ghostTimer >= distanceCount - 1) {
				beginGhost(true);
				return;
			}
			if (ghostTimer >= rowLengthCopy * 2 - 1) {
				beginGhost(false);
				return;
			}
		} else {
			if (countdown-- == 0) {
				ghostFlag = false;
				ghostActive = false;
				if (ghostLeft) {
					fuelLeft -= recoverPoints;
					if (fuelLeft <= 0)
						startShake();
					else {
						// A stop that leaves fuel clears the flash and the spark state.
						flashTimer = 0;
						crashFlag = false;
					}
				}
			} else if (countdown == 2) {
				if (ghostDir == 1)
					frontObjects[ghostRowIndex][0] = 0;
				else if (ghostDir == 2)
					backObjects[ghostRowIndex][0] = 0;
			}
			if (!ghostLeft)
				ghostSprite.nextFrame();
			else
				crashSprites[0].nextFrame();
		}
	}

	/**
	 * At an object slot, no contact within 10 clears ghostDir so the slot is not emptied; contact
	 * with an object of count above 1 stops the projectile on it.
	 */
	public final void ghostSnap() {
		short objectType;
		if (ghostDir == 1)
			objectType = frontObjects[ghostRowIndex][0];
		else
			objectType = backObjects[ghostRowIndex][0];
		if (objectType > 0) {
			short objectOffset;
			if (ghostDir == 1)
				objectOffset = frontObjects[ghostRowIndex][1];
			else
				objectOffset = backObjects[ghostRowIndex][1];
			if (animals[objectType - 1].checkHit(-objectOffset, ghostX, 10) == 0)
				ghostDir = 0;
			else if (animals[objectType - 1].count > 1) {
				ghostX = -objectOffset;
				beginGhost(false);
			}
		}
	}

	/**
	 * Stopping on the pursued object starts the flash; stopping elsewhere restarts the burst
	 * sprite.
	 */
	public final void beginGhost(boolean left) {
		ghostLeft = left;
		ghostActive = true;
		if (left)
			flashTimer = hitDelay;
		else
			ghostSprite.resetFrame(0);
		countdown = hitDelay;
		MonsterPolice.playSound(6);
	}

	public final void releaseGhost() {
		ghostAnimal = null;
		ghostSprite = null;
	}

	/**
	 * Draws the burst as three copies around the point, or the projectile itself 15 pixels up
	 * while in flight; a stop on the pursued object is drawn by paintBumper's flash instead.
	 */
	public final void paintGhost(Graphics g, int rowBase, int rowStartX, int updateInfo) {
		if (ghostActive) {
			if (!ghostLeft) {
				ghostSprite.setPosition(rowBase, rowStartX - 2);
				ghostSprite.draw(g);
				ghostSprite.setPosition(rowBase + 3, rowStartX - 10);
				ghostSprite.draw(g);
				ghostSprite.setPosition(rowBase - 5, rowStartX - 6);
				ghostSprite.draw(g);
			}
		} else
			ghostAnimal.paintFrame(g, rowBase, rowStartX - 15, updateInfo);
	}

	/**
	 * The resource holds one block per course, each led by its length, so earlier blocks are
	 * skipped by that count. The row count is two characters, hundreds then units (codes 1 and 23
	 * give 123). Each row then holds a pattern index, a width code (2 gives 120), and front and
	 * back object types, each followed by an offset coded as (c - 50) times 4 when the type is
	 * nonzero, so 60 gives 40.
	 */
	public final void loadRoadData() {
		try {
			InputStream inputStream = context.app.getClass().getResourceAsStream("/r");
			InputStreamReader isr = new InputStreamReader(inputStream);
			for (int i = 0; i < laneIndex; i++) {
				int numChars = readNumber(isr);
				isr.skip(numChars);
			}

			readNumber(isr);
			segmentCount = 100 * isr.read();
			int len2 = isr.read();
			segmentCount += len2;
			roadCurves = null;
			frontObjects = null;
			backObjects = null;
			heightLimits = null;
			roadCurves = new short[segmentCount];
			frontObjects = new short[segmentCount][];
			backObjects = new short[segmentCount][];
			heightLimits = new short[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				roadCurves[i] = (short) isr.read();
				heightLimits[i] = (short) (40 * ((short) isr.read() + 1));
				short objectType;
				if ((objectType = (short) isr.read()) == 0)
					frontObjects[i] = new short[1];
				else
					frontObjects[i] = new short[2];
				frontObjects[i][0] = objectType;
				if (objectType != 0) {
					frontObjects[i][1] = (short) ((isr.read() - 50) * 4);
				}
				if ((objectType = (short) isr.read()) == 0)
					backObjects[i] = new short[1];
				else
					backObjects[i] = new short[2];
				backObjects[i][0] = objectType;
				if (objectType != 0) {
					backObjects[i][1] = (short) ((isr.read() - 50) * 4);
				}
			}

			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sample k of a column is the rise after k + 1 units, linear, with four decimal places kept
	 * through the division: rate 6 gives b 4000, so the samples run 0, 0, 1 and so on up to 6 at k
	 * 14.
	 */
	public final void buildSampleTable() {
		sampleTable = new short[10][];
		//riempio una tabella bidimensionale di numeri
		for (int i = 0; i < 10; i++) {
			sampleTable[i] = new short[rowLengthCopy * segmentWidth];
			for (int j = 0; j < rowLengthCopy; j++) {
				int b = (10000 * slopeRate[i][j])/segmentWidth;
				for (int k = 0; k < segmentWidth; k++) {
					sampleTable[i][j * segmentWidth + k] = (short) (b * (k + 1) / 10000);
				}
			}
		}
	}

	/**
	 * Ten patterns, each stored as three runs of rowLengthCopy characters (rises, slope angles,
	 * then bends), every value coded as character minus 50.
	 */
	public final void loadSlopeData() {
		try {
			InputStream inputStream = context.app.getClass().getResourceAsStream("/e");
			InputStreamReader isr = new InputStreamReader(inputStream);
			slopeRate = new short[10][rowLengthCopy];
			slopeTable = new short[10][rowLengthCopy];
			curveOffsets = new short[10][rowLengthCopy];
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < rowLengthCopy; j++) {
					slopeRate[i][j] = (short) (isr.read() - 50);
				}

				for (int j = 0; j < rowLengthCopy; j++) {
					slopeTable[i][j] = (short) (isr.read() - 50);
				}

				for (int j = 0; j < rowLengthCopy; j++) {
					curveOffsets[i][j] = (short) (isr.read() - 50);
				}

			}

			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void releaseRoadData() {
		for (int i = 0; i < frontObjects.length; i++) {
			frontObjects[i] = null;
			backObjects[i] = null;
		}

		for (int i = 0; i < 10; i++) {
			sampleTable[i] = null;
			slopeRate[i] = null;
			slopeTable[i] = null;
			curveOffsets[i] = null;
		}

		sampleTable = null;
		roadCurves = null;
		frontObjects = null;
		backObjects = null;
		heightLimits = null;
		slopeRate = null;
		slopeTable = null;
		curveOffsets = null;
	}

	// reads a decimal number terminated by a space
	public final short readNumber(InputStreamReader isr) {
		// The first character is kept whatever it is; a parse failure or read error returns 0, and
		// values outside short range wrap. "12 " yields 12.
		short num = 0;
		String numStr = "";
		try {
			char c = (char) isr.read();
			do {
				numStr += c;
			} while ((c = (char) isr.read()) != ' ');
			num = (short) Integer.parseInt(numStr);
		} catch (Exception e) {
		}
		return num;
	}

	/**
	 * Starts three spark arcs: length shakeBase plus 0 to 79, height shakeBase plus 0 to 49,
	 * lifetime 0 to 9, directions alternating from a random first one. The other two generators
	 * are seeded from the clock shifted by 0 to 3 bits.
	 */
	public final void startShakers(int shakeBase) {
		MonsterPolice.vibrate();
		MonsterPolice.playSound(6);
		this.shakeBase = shakeBase;
		randomC = null;
		randomB = null;
		randomA = null;
		randomA = new Random();
		randomA.setSeed(System.currentTimeMillis());
		randomB = new Random();
		randomB.setSeed(System.currentTimeMillis() >> Math.abs(randomA.nextInt()) % 4);
		randomC = new Random();
		randomC.setSeed(System.currentTimeMillis() >> Math.abs(randomB.nextInt()) % 4);
		shakers = new Shaker[5];
		boolean flag = Math.abs(randomA.nextInt()) % 2 == 0;
		for (int j = 0; j < 3; j++) {
			shakers[j] = new Shaker();
			shakers[j].start(this.shakeBase + Math.abs(randomA.nextInt()) % 80, this.shakeBase
					+ Math.abs(randomB.nextInt()) % 50, Math.abs(randomC.nextInt()) % 10, flag);
			flag = !flag;
		}

	}

	public final void paintShakers(Graphics g, int x, int y) {
		for (int j = 0; j < 3; j++)
			shakers[j].paint(g, x, y);

	}

	/**
	 * A spark whose update reports it finished is restarted with new random values.
	 */
	public final void updateShakers() {
		for (int j = 0; j < 3; j++) {
			if (!shakers[j].update()) {
				shakers[j].start(shakeBase + Math.abs(randomA.nextInt()) % 80, shakeBase
						+ Math.abs(randomB.nextInt()) % 50, Math.abs(randomC.nextInt()) % 10,
						Math.abs(randomA.nextInt()) % 2 == 0);
			}
		}
	}

	/**
	 * randomD is seeded from the clock here; randomE is reseeded at each startHonk.
	 */
	public final void loadHonk() {
		honkSprite = null;
		honkSprite = new Sprite(this, -1, false, 3);
		randomE = null;
		randomD = null;
		randomD = new Random();
		randomD.setSeed(System.currentTimeMillis());
		randomE = new Random();
	}

	public final void releaseHonk() {
		honkSprite = null;
		randomE = null;
		randomD = null;
	}

	/**
	 * Randomises four puffs: x from 4 to 6, negated for the last two; y 1 for even puffs and 4 to
	 * 6 for odd ones.
	 */
	public final void startHonk() {
		honkSprite.resetFrame(-1);
		honking = true;
		randomE.setSeed(System.currentTimeMillis() >> Math.abs(randomD.nextInt()) % 4);
		for (int j = 0; j < 4; j++) {
			honkX[j] = 4 + Math.abs(randomD.nextInt()) % 3;
			honkY[j] = j % 2 != 0 ? 4 + Math.abs(randomE.nextInt()) % 3 : 1;
			if (j > 1)
				honkX[j] = -honkX[j];
		}

	}

	/**
	 * Each puff is drawn mirrored about x, eight draws in all.
	 */
	public final void paintHonk(Graphics g, int x, int y) {
		for (int i = 0; i < 4; i++) {
			honkSprite.setPosition(x + honkX[i], y - honkY[i]);
			honkSprite.draw(g);
			honkSprite.setPosition(x - honkX[i], y - honkY[i]);
			honkSprite.draw(g);
		}

	}

	/**
	 * Doubles every offset per step while the sprite has frames left, so 5 becomes 10 then 20 and
	 * the puffs spread.
	 */
	public final void updateHonk() {
		if (honkSprite.frame < honkSprite.frameCount) {
			for (int i = 0; i < 4; i++) {
				honkX[i] += honkX[i];
				honkY[i] += honkY[i];
			}

			honkSprite.nextFrame();
		}
	}

	/**
	 * Writes the race in a fixed field order that loadState reads back entry for entry, so any
	 * change must be made in both. Object cursors are not written because loadState rebuilds them.
	 */
	public final void saveState(DataOutputStream ds) {
		try {
			ds.writeInt(rowIndex);
			ds.writeInt(columnIndex);
			ds.writeInt(distanceOffset);
			ds.writeInt(baseOffset);
			ds.writeInt(nitroCount);
			ds.writeInt(pendingMoves);
			ds.writeInt(laneIndex);
			ds.writeBoolean(showMessage);
			ds.writeBoolean(lapDone);
			ds.writeBoolean(bestFlag);
			ds.writeInt(frameCounter);
			ds.writeInt(timeLeft);
			ds.writeInt(timeStart);
			ds.writeInt(targetDist);
			ds.writeInt(targetDistance);
			ds.writeInt(modeCounter);
			ds.writeInt(levelIndex);
			ds.writeBoolean(boosting);
			ds.writeInt(nitroTimer);
			ds.writeInt(driveMode);
			ds.writeInt(carX);
			ds.writeInt(carDrift);
			ds.writeInt(carLeftLimit);
			ds.writeInt(carTargetX);
			ds.writeInt(carOffsetX);
			ds.writeInt(baseAccel);
			ds.writeInt(currentSpeed);
			ds.writeInt(lastSpeed);
			ds.writeInt(impactAmount);
			ds.writeInt(carLane);
			ds.writeInt(carFrame);
			ds.writeInt(speedValue);
			ds.writeInt(distanceValue);
			ds.writeInt(prevSpeed);
			ds.writeBoolean(idle);
			ds.writeInt(maxSpeed);
			ds.writeInt(targetSpeed);
			ds.writeInt(currentSpeed);
			ds.writeInt(speedValue);
			ds.writeBoolean(tauntFlag);
			ds.writeInt(skidFrames);
			ds.writeBoolean(leftTurning);
			ds.writeBoolean(rightTurning);
			ds.writeBoolean(sliding);
			ds.writeBoolean(leftAllowed);
			ds.writeBoolean(rightAllowed);
			ds.writeBoolean(skidVisible);
			ds.writeInt(smokeTimer);
			ds.writeInt(bumpTimer);
			ds.writeInt(trackX);
			ds.writeInt(prevTrackOffset);
			ds.writeInt(trackDrift);
			ds.writeInt(prevTrackX);
			ds.writeInt(wobbleY);
			ds.writeInt(roadTurn);
			ds.writeInt(roadDirection);
			ds.writeInt(distanceCount);
			ds.writeInt(wobbleX);
			ds.writeBoolean(impactFlag);
			ds.writeInt(alertTimer);
			ds.writeInt(fuelLeft);
			ds.writeBoolean(crashFlag);
			ds.writeInt(flashTimer);
			ds.writeBoolean(impactFlag);
			ds.writeInt(scoreCounter);
			ds.writeInt(lapCount);
			ds.writeInt(roundTime);
			ds.writeBoolean(inStart);
		} catch (Exception db) {
			db.printStackTrace();
		}
	}

	public final boolean loadState() {
		// startRace runs first, so every field not read below keeps its starting value, even when
		// there is no record. Returns false when there is no record or it ends early; in that case
		// the fields read so far stay set.
		byte bin[] = MonsterPolice.readFromRMS("bp_mpR1.01");
		startRace(0, 0, 0);
		if (bin == null)
			return false;
		ByteArrayInputStream bs = new ByteArrayInputStream(bin);
		DataInputStream is = new DataInputStream(bs);
		try {
			rowIndex = is.readInt();
			columnIndex = is.readInt();
			distanceOffset = is.readInt();
			baseOffset = is.readInt();
			nitroCount = is.readInt();
			pendingMoves = is.readInt();
			laneIndex = is.readInt();
			showMessage = is.readBoolean();
			lapDone = is.readBoolean();
			bestFlag = is.readBoolean();
			frameCounter = is.readInt();
			timeLeft = is.readInt();
			timeStart = is.readInt();
			targetDist = is.readInt();
			targetDistance = is.readInt();
			modeCounter = is.readInt();
			levelIndex = is.readInt();
			boosting = is.readBoolean();
			nitroTimer = is.readInt();
			driveMode = is.readInt();
			carX = is.readInt();
			carDrift = is.readInt();
			carLeftLimit = is.readInt();
			carTargetX = is.readInt();
			carOffsetX = is.readInt();
			baseAccel = is.readInt();
			currentSpeed = is.readInt();
			lastSpeed = is.readInt();
			impactAmount = is.readInt();
			carLane = is.readInt();
			carFrame = is.readInt();
			speedValue = is.readInt();
			distanceValue = is.readInt();
			prevSpeed = is.readInt();
			idle = is.readBoolean();
			maxSpeed = is.readInt();
			targetSpeed = is.readInt();
			currentSpeed = is.readInt();
			speedValue = is.readInt();
			tauntFlag = is.readBoolean();
			skidFrames = is.readInt();
			leftTurning = is.readBoolean();
			rightTurning = is.readBoolean();
			sliding = is.readBoolean();
			leftAllowed = is.readBoolean();
			rightAllowed = is.readBoolean();
			skidVisible = is.readBoolean();
			smokeTimer = is.readInt();
			bumpTimer = is.readInt();
			trackX = is.readInt();
			prevTrackOffset = is.readInt();
			trackDrift = is.readInt();
			prevTrackX = is.readInt();
			wobbleY = is.readInt();
			roadTurn = is.readInt();
			roadDirection = is.readInt();
			distanceCount = is.readInt();
			wobbleX = is.readInt();
			// Cursors are rebuilt from the restored position and gap.
			resetSegments();
			impactFlag = is.readBoolean();
			alertTimer = is.readInt();
			fuelLeft = is.readInt();
			crashFlag = is.readBoolean();
			flashTimer = is.readInt();
			impactFlag = is.readBoolean();
			scoreCounter = is.readInt();
			lapCount = is.readInt();
			roundTime = is.readInt();
			inStart = is.readBoolean();
			// Colours are derived again from the restored course.
			backgroundColor = skyColors[laneIndex];
			gradientTop = skyGradients[laneIndex][0];
			gradientBottom = skyGradients[laneIndex][1];
			lineColorA = fogColors[laneIndex][0];
			lineColorB = fogColors[laneIndex][1];
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// sparks flying along a parabolic arc
	public final class Shaker {
		/**
		 * Eleven points along the arc, each with a state: 6 or more draws the spark sprite, 0 to 5
		 * a frame of the dust strip, below 0 nothing.
		 */
		public int offsetsX[];
		public int offsetsY[];
		public int states[];
		public int lifeTime;
		public Sprite sprite;

		{
			offsetsX = new int[11];
			offsetsY = new int[11];
			states = new int[11];
		}

		/**
		 * Lays out 11 points dx apart on a parabola peaking at shakeHeight halfway along: length
		 * 80 and height 40 give depth -25, and the formula gives 40 at x 40. When 4000 times
		 * height is below length squared, depth truncates to 0 and the arc is flat. Only point 0
		 * starts lit.
		 */
		public final void start(int lenCurve, int shakeHeight, int shakeDuration, boolean flipCurve) {
			lifeTime = shakeDuration;
			sprite = null;
			sprite = new Sprite(LevelData.this, 0, true, 5);
			int dx = lenCurve / 11;
			int depth = -(4000 * shakeHeight / (lenCurve * lenCurve));
			states[0] = 6;
			offsetsX[0] = 0;
			offsetsY[0] = 0;
			for (int j = 1; j < 11; j++) {
				states[j] = -1;
				offsetsX[j] = offsetsX[j - 1] + dx;
				offsetsY[j] = depth * offsetsX[j] * (offsetsX[j] - lenCurve) / 1000;
			}

			if (flipCurve) {
				for (int j = 0; j < 11; j++)
					offsetsX[j] = -offsetsX[j];

			}
		}

		/**
		 * Shifts the states one point along, so the head value 6 moves one point per update
		 * followed by dust values 5 to 0, and point 0 then holds -2. Once -2 reaches point 10,
		 * lifeTime counts down and false is returned when it runs out.
		 */
		public final boolean update() {
			for (int j = 10; j >= 1; j--)
				states[j] = states[j - 1];

			if (--states[0] < 0)
				states[0] = -2;
			if (states[10] == -2) {
				if (lifeTime-- <= 0) {
					return false;
				}
				return true;
			}
			return true;
		}

		/**
		 * The end point animates the sprite while lit; dust frames are cut from the strip by
		 * clipping a pixelHeight-wide window and shifting the strip left by state frames.
		 */
		public final void paint(Graphics g, int x, int y) {
			if (states[10] > 0) {
				sprite.setPosition(offsetsX[10] + x, y - offsetsY[10]);
				sprite.draw(g);
				sprite.nextFrame();
			}
			for (int i = 0; i < 10; i++)
				if (states[i] >= 6) {
					sprite.setPosition(offsetsX[i] + x, y - offsetsY[i]);
					sprite.draw(g);
				} else if (states[i] >= 0) {
					g.setClip(x + offsetsX[i] - (LevelData.pixelHeight >> 1), 0,
							LevelData.pixelHeight, 176);
					g.drawImage(dustSheet, x + offsetsX[i] - (LevelData.pixelHeight >> 1)
							- states[i] * LevelData.pixelHeight, y - offsetsY[i], 6);
				}

		}
	}
}
