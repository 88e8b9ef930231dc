/*
 * Runs a timed-press minigame as a state machine: update() advances one state per frame and
 * paint() draws whatever the same fields describe. Targets scroll toward a centre mark, and the
 * player presses the action keys as each one passes. After the final target is hit, holding the
 * keys raises a swing angle, and releasing them turns the accumulated score into a per-level
 * result. Six levels make up a run, with standings against four random opponent scores. Progress
 * goes to persistent storage through saveProgress, and state 1 reads it back in the same slot
 * order.
 */
import javax.microedition.lcdui.Graphics;

public final class HammerThrowScene extends MinigameScene {

	private AnimatedSprite background;
	private AnimatedSprite bottomBar;
	private AnimatedSprite titleLogo;
	private AnimatedSprite subtitle;
	private AnimatedSprite arrows;
	private AnimatedSprite topBar;
	private AnimatedSprite header;
	private AnimatedSprite dial;
	private AnimatedSprite chips;
	private AnimatedSprite knob;
	private AnimatedSprite indicator;
	private AnimatedSprite needle;
	private AnimatedSprite modeIcon;
	private AnimatedSprite directionIcon;
	private AnimatedSprite cloudTile;
	private AnimatedSprite medal;
	private AnimatedSprite groundTile;
	private AnimatedSprite marker;
	private AnimatedSprite arrow;
	/**
	 * Per-frame pixel offsets for the marker sprite, indexed by the marker frame 0..7 that paint
	 * derives; both tables have eight entries to cover that range.
	 */
	private static final int markerOffsetY[] = new int[]{-1, 0, -5, -6, -11, -21, -23, -23};
	private static final int markerOffsetX[] = new int[]{-5, -5, -5, -5, -5, -5, -18, -31};
	private AnimatedSprite okButton;
	private AnimatedSprite cancelButton;
	private AnimatedSprite retryButton;
	private AnimatedSprite titleBanner;
	private AnimatedSprite avatar;
	private AnimatedSprite badge;
	/**
	 * Nineteen entries each, indexed by the dense badge frame paint computes from the avatar
	 * frame, which ranges 0..18.
	 */
	private int badgeOffsetY[];
	private int badgeOffsetX[];
	/**
	 * Avatar frame sequences; the animation step at the end of update chains flash, spin, pause
	 * (repeated), result, then final or low, and low is followed by end.
	 */
	private static final int idleFrames[] = new int[]{0};
	private static final int flashFrames[] = new int[]{1, 2, 3, 4, 5, 6};
	private static final int spinFrames[] = new int[]{7, 8, 9, 10, 11, 12};
	private static final int pauseFrames[] = new int[]{13, 14, 15, 16, 17};
	private static final int resultFrames[] = new int[]{18, 19, 20, 21, 22};
	private static final int finalFrame[] = new int[]{22};
	private static final int lowFrames[] = new int[]{23, 24};
	private static final int endFrames[] = new int[]{25, 26};
	/**
	 * Always points at one of the static sequences above, because update tells them apart by
	 * reference (==), not by content.
	 */
	private int frames[];
	private int frameIndex;
	/**
	 * Milliseconds per avatar frame, chosen in initRings so the whole sequence spans the time the
	 * targets take to scroll in.
	 */
	private int frameDelay;
	/**
	 * Number of extra passes through pauseFrames before the last, shortened pass leads into
	 * resultFrames.
	 */
	private int loopsLeft;
	private boolean blinkOn;
	/**
	 * 1 means a miss or a failed level; 2, 3 and 4 are graded from the level score in state 6 and
	 * pick the text shown in state 7.
	 */
	private int rating;
	/**
	 * Fixed point scaled by 1024; starts at 14070, which paint treats as the meter origin, and
	 * climbs in state 10 to the level score divided by 100.
	 */
	private int meterValue;
	/**
	 * One slot per level: -1 means not yet played and 0 means missed.
	 */
	private int scores[];
	private int currentLevel;
	/**
	 * Swing angle in degrees scaled by 1024, capped at 90 degrees so that swingPosition >> 10
	 * always stays inside the 91-entry angleTable.
	 */
	private int swingPosition;
	/**
	 * Set once the final target has been hit; from then on, a press raises the angle instead of
	 * striking targets.
	 */
	private boolean shotInFlight;
	/**
	 * 0 before the final target is hit, 1 if it was struck in the outer band, 2 if struck in the
	 * inner or middle band; it sets the angle tolerance (10 or 15 degrees) and the gauge
	 * highlight.
	 */
	private int hitType;
	/**
	 * Four opponent scores, kept in descending order by startNewRun so the rank searches can stop
	 * at the first score beaten.
	 */
	private int targetScores[];
	/**
	 * Indices into the country name table used by the standings rows.
	 */
	private int targetCountries[];
	private int score;
	/**
	 * Random value from -5 to 5 (nextInt() % 6) that shifts the ideal release angle away from 40
	 * degrees.
	 */
	private int offset;
	/**
	 * Screen point that ring position 0 maps to; hits are judged by a ring's distance from this
	 * point.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Horizontal distance of each target from centerX, in pixels scaled by 1024; it shrinks every
	 * frame at scrollSpeed.
	 */
	private int ringPositions[];
	/**
	 * Also the indicator frame drawn for each target: 4 pending, 5 pending final target, 11 inner
	 * or middle hit, 1 outer hit, 0 missed.
	 */
	private int ringTypes[];
	/**
	 * Pixels per second scaled by 1024; set to 0 once the final target is hit.
	 */
	private int scrollSpeed;
	/**
	 * Hit bands in pixels scaled by 1024: inner 2, middle 6 and outer 15 pixels from centre.
	 */
	private int innerRadius;
	private int middleRadius;
	private int outerRadius;
	/**
	 * Horizontal scroll of the result dial, scaled by 1024; state 10 lowers it toward 0.
	 */
	private int scrollX;
	/**
	 * Refreshed at the top of each update: newly pressed keys here, and the result of
	 * getPressedKeys in releasedKeys.
	 */
	private int pressedKeys;
	private int releasedKeys;
	/**
	 * Set when leaving pause so that the first frame after the restored state is skipped whole.
	 */
	private boolean skipNextUpdate;
	private boolean retryChosen;
	private boolean qualified;
	// quarter-circle lookup scaled by 1024, indexed in degrees
	private static final int angleTable[] =
	{
		0, 8, 26, 44, 62, 80, 98, 115, 133, 151,
		169, 186, 204, 221, 239, 256, 273, 290, 307, 324,
		341, 358, 375, 391, 408, 424, 440, 456, 472, 488,
		504, 519, 535, 550, 565, 579, 594, 609, 623, 637,
		651, 665, 678, 691, 704, 717, 730, 742, 754, 766,
		778, 790, 801, 812, 823, 833, 843, 853, 863, 873,
		882, 891, 899, 908, 916, 924, 931, 939, 946, 952,
		959, 965, 971, 976, 981, 986, 991, 995, 999, 1003,
		1006, 1009, 1012, 1015, 1017, 1019, 1020, 1022, 1023, 1023,
		1023
	};
	/**
	 * Snapshot taken by pause and handleKey before entering state 200, and restored by state 200
	 * when play resumes.
	 */
	private int savedState;
	private int savedSubState;
	private boolean savedSelectionChanged;
	/**
	 * Attempt count captured on entering play; selects the heading text of the standings table.
	 */
	private int trialRound;

	/**
	 * Sprites, scores and ring arrays stay null until state 1 creates them, so startNewRun and
	 * initRings must not run before that state.
	 */
	public HammerThrowScene()
	{
		background = null;
		bottomBar = null;
		titleLogo = null;
		subtitle = null;
		arrows = null;
		topBar = null;
		header = null;
		dial = null;
		chips = null;
		knob = null;
		indicator = null;
		needle = null;
		modeIcon = null;
		directionIcon = null;
		cloudTile = null;
		groundTile = null;
		marker = null;
		arrow = null;
		okButton = null;
		cancelButton = null;
		retryButton = null;
		titleBanner = null;
		badge = null;
		badgeOffsetY = new int[] {
			80, 51, 50, 58, 51, 2, 49, 47, -10, 46, 
			69, 38, -15, 6, 57, 91, 40, 97, 51
		};
		badgeOffsetX = new int[] {
			46, 7, 1, -17, 46, 43, 5, 50, 46, -23, 
			-30, 63, 54, -7, -49, 6, 56, 26, 54
		};
		frames = null;
		scores = null;
		targetScores = new int[4];
		targetCountries = new int[4];
		ringPositions = null;
		ringTypes = null;
		pressedKeys = 0;
		releasedKeys = 0;
		qualified = false;
	}

	protected final void setSelection(int newSelection)
	{
		// resetKeys is called only when the selection really changes, so reselecting the current
		// state leaves key state untouched.
		if(selection != newSelection)
			BitmapFontRenderer.resetKeys();
		super.setSelection(newSelection);
	}

	public final int translateKey(int x)
	{
		// While the pause overlay (state 200) is active, keys go through the shared stage
		// context's translation; in every other state they pass through unchanged.
		if(state == 200)
			return StageContext.getInstance().translateKey(x);
		else
			return x;
	}

	/**
	 * Handles the pause key: if not already in some screens, enters simple pause.
	 */
	public final void handleKey(int keyCode, boolean keyPressed)
	{
		// Only a press of this one key code counts, and never during start-up states 0–2 or while
		// already paused.
		if(!keyPressed || keyCode != 0x400000 || state == 200 || state <= 2 || selection == 200)
			return;
		else
		{
			// State, selection and selectionChanged are stored before switching to 200, so state
			// 200 can put back exactly the frame that was interrupted.
			PageManager.beginPause();
			savedState = state;
			savedSubState = selection;
			savedSelectionChanged = selectionChanged;
			setSelection(200);
			PageManager.setSuspended(true);
			return;
		}
	}

	/**
	 * Resets the level counter and every score slot to -1, then draws four opponent scores and
	 * countries and lays out the targets for the first level.
	 */
	private void startNewRun()
	{
		// In trial mode, -1 attempts marks a fresh run, which counts as attempt 0.
		if(isTrialMode() && getAttempts() == -1)
			setAttempts(0);
		currentLevel = -1;
		for(int i = 0; i < scores.length; i++)
			scores[i] = -1;
		rating = 1;
		// The minimum score rises with the trial attempt: 7536, 7852 or 8280; outside trial mode
		// it is always 7536.
		int minScore = 0;
		if(getAttempts() == 0 || !isTrialMode())
			minScore = 0x1d70;
		else
		if(getAttempts() == 1 || !isTrialMode())
			minScore = 0x1eac;
		else
		if(getAttempts() == 2 || !isTrialMode())
			minScore = 0x2058;
		for(int i = 0; i < targetScores.length; i++)
		{
			// Math.abs of the remainder gives 0..1999, so each target falls in
			// minScore-2000..minScore-1; with minScore 7536 that is 5536..7535.
			targetScores[i] = Math.abs(BitmapFontRenderer.random.nextInt() % 2000);
			targetScores[i] = (minScore - 2000) + targetScores[i];
		}

		// Swaps whenever a later entry is larger, which sorts descending; for example, 6000, 7000,
		// 5600, 6500 becomes 7000, 6500, 6000, 5600.
		for(int i = 0; i < targetScores.length; i++)
		{
			for(int j = i; j < targetScores.length; j++)
			{
				if(targetScores[j] > targetScores[i])
				{
					int temp = targetScores[j];
					targetScores[j] = targetScores[i];
					targetScores[i] = temp;
				}
			}

		}

		// Country values index the 32-entry country name table in paint (0..31).
		for(int i = 0; i < targetCountries.length; i++)
			targetCountries[i] = Math.abs(BitmapFontRenderer.random.nextInt() % 32);

		initRings();
	}

	/**
	 * Writes target trailer values back to persistent storage.
	 */
	private void saveProgress()
	{
		// Slot layout from the trailer offset: four target scores, four countries, six level
		// scores, then the current level; state 1 reads back the first three groups in the same
		// order.
		int address = getTrailerOffset();
		for(int i = 0; i < targetScores.length; i++)
		{
			BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address), targetScores[i]);
			address++;
		}

		for(int i = 0; i < targetCountries.length; i++)
		{
			BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address), targetCountries[i]);
			address++;
		}

		for(int i = 0; i < scores.length; i++)
		{
			BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address), scores[i]);
			address++;
		}

		// A level of -1 (no level started) is stored as 0.
		if(currentLevel >= 0)
			BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address), currentLevel);
		else
			BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address), 0);
	}

	/**
	 * Places the targets for one level, resets per-level fields and picks the avatar timing to
	 * match the time the targets take to arrive.
	 */
	private void initRings()
	{
		// The gap between targets shrinks by step each time: with four targets step is 22186,
		// giving gaps of about 175, 153 and 131 pixels. The loop needs at least two targets, or
		// the division fails.
		int step = 0x10400 / (ringPositions.length - 1);
		int distance = 65;
		ringPositions[0] = 0x2bc00;
		ringTypes[0] = 4;
		for(int i = 1; i < ringPositions.length; i++)
		{
			ringPositions[i] = (ringPositions[i - 1] + 0x2bc00) + distance;
			ringTypes[i] = 4;
			distance -= step;
		}

		// Only the last target gets type 5; hitting it is what ends the striking phase.
		ringTypes[ringPositions.length - 1] = 5;
		scrollSpeed = 0x2e400;
		innerRadius = 0x800;
		middleRadius = 0x1800;
		outerRadius = 0x3c00;
		swingPosition = 0;
		shotInFlight = false;
		hitType = 0;
		// The offset is written as ASCII text, a digit for its magnitude followed by 'm' and a
		// zero terminator, for the HUD to draw.
		offset = BitmapFontRenderer.random.nextInt() % 6;

		int offsetText = BitmapFontRenderer.resolveAddress(-2080047093);
		BitmapFontRenderer.setByte(offsetText, (byte)(Math.abs(offset) + 48));
		BitmapFontRenderer.setByte(offsetText + 1, (byte) 109);
		BitmapFontRenderer.setByte(offsetText + 2, (byte) 0);
		score = 0;
		frames = idleFrames;
		frameIndex = 0;
		// Time in milliseconds until the last target reaches the outer band. For the start values:
		// 635077 / 185 = 3432, then 3432 * 1000 >> 10 = 3351 ms.
		int lastDistance = ringPositions[ringPositions.length - 1] - outerRadius;
		int lastTime = ((lastDistance / (scrollSpeed >> 10)) * 1000) >> 10;
		boolean ready = false;
		int loops = 1;
		// Each extra pause loop adds five frames. The search stops at the first loop count whose
		// frame delay is at least as close to 250 ms as the next count's. With 3351 ms: 10 frames
		// give 335 and 15 give 223, so it moves on; 15 frames give 223 and 20 give 167, so it
		// stops with frameDelay 223 and loopsLeft 1.
		do
		{
			if(ready)
				break;
			int frameTime = lastTime / ((loops - 1) * pauseFrames.length + 2 + 1 + 1 + spinFrames.length);
			int nextFrameTime = lastTime / (loops * pauseFrames.length + 2 + 1 + 1 + spinFrames.length);
			if(Math.abs(250 - frameTime) <= Math.abs(250 - nextFrameTime))
			{
				ready = true;
				frameDelay = frameTime;
				loopsLeft = loops - 1;
			}
			loops++;
		} while(true);
		blinkOn = false;
		// Lines the dial's right edge up with the right of the screen; state 10 scrolls it left
		// from there.
		scrollX = (dial.getWidth() - BitmapFontRenderer.getWidth()) << 10;

		meterValue = 0x36f6;
	}

	/**
	 * Per-frame update logic.
	 */
	public final void update()
	{
		// Skips the first frame after resuming from pause, so the restored state does not act on
		// the key that closed the overlay.
		if(skipNextUpdate)
		{
			skipNextUpdate = false;
			return;
		}
		// Keys are sampled once here and every state below reads these copies.
		pressedKeys = BitmapFontRenderer.getNewlyPressedKeys();
		releasedKeys = BitmapFontRenderer.getPressedKeys();
		// Start-up states 0 and 1 come before medal is created, so the sound call is skipped there.
		if(state > 1)
			playSelectionSound(qualified, medal.getCurrentFrame());
		// The states below use selectionChanged to do their one-time entry work.
		updateSelectionChanged();
		switch(state)
		{
		case 0: // '\0'
			// Loading runs until tickLoading reports it is done.
			if(tickLoading())
				setSelection(1);
			break;

		case 1: // '\001'
			if(selectionChanged)
			{
				// Creates every sprite once; the avatar's image is loaded, wrapped in a sprite and
				// then disposed, keyed by the grade.
				background = new AnimatedSprite(-2146697093);
				titleLogo = new AnimatedSprite(-2146697084);
				subtitle = new AnimatedSprite(-2146697083);
				arrows = new AnimatedSprite(-2146697085);
				bottomBar = new AnimatedSprite(-2146697075);
				header = new AnimatedSprite(-2146697092);
				topBar = new AnimatedSprite(-2146697132);
				dial = new AnimatedSprite(-2146697090);
				chips = new AnimatedSprite(-2146697086);
				indicator = new AnimatedSprite(-2146697138);
				knob = new AnimatedSprite(-2146697079);
				needle = new AnimatedSprite(-2146697078);
				modeIcon = new AnimatedSprite(-2146697080);
				directionIcon = new AnimatedSprite(-2146697081);
				cloudTile = new AnimatedSprite(-2146697136);
				groundTile = new AnimatedSprite(-2146697091);
				okButton = new AnimatedSprite(-2146697089);
				cancelButton = new AnimatedSprite(-2146697087);
				retryButton = new AnimatedSprite(-2146697088);
				marker = new AnimatedSprite(-2146697076);
				arrow = new AnimatedSprite(-2146697082);
				titleBanner = new AnimatedSprite(-2146697134);
				badge = new AnimatedSprite(-2146697077);
				BitmapFontRenderer.loadImage(-2146697074 + getGrade());
				avatar = new AnimatedSprite(-2146697074 + getGrade());
				BitmapFontRenderer.disposeImage(-2146697074 + getGrade());
				medal = new AnimatedSprite(-2146697137);
				loadImages();
				// The score and ring arrays are allocated here, before startNewRun or initRings
				// read their lengths.
				scores = new int[6];
				int barTop = 4 + topBar.getHeight();
				centerX = BitmapFontRenderer.getWidth() / 2;
				centerY = BitmapFontRenderer.getHeight() - 1 - 2 - indicator.getHeight() / 2;
				ringPositions = new int[4];
				ringTypes = new int[4];
				modeIcon.setPosition(BitmapFontRenderer.getWidth() - modeIcon.getWidth() - 4, barTop);
				directionIcon.setPosition(BitmapFontRenderer.getWidth() - directionIcon.getWidth() - 4 - 4, barTop + 11);
				topBar.setPosition(0, 0);
				header.setPosition(0, topBar.getHeight());
				background.setPosition(0, BitmapFontRenderer.getHeight() - 2 - 4 - indicator.getHeight() - background.getHeight());
				subtitle.setPosition((BitmapFontRenderer.getWidth() - subtitle.getWidth()) / 2, 150);
				titleLogo.setPosition(0, 193);
				int avatarX = (BitmapFontRenderer.getWidth() - avatar.getWidth()) / 2;
				int avatarY = background.getY() + background.getHeight() - 19 - avatar.getHeight();
				avatar.setPosition(avatarX, avatarY);
				// -1 attempts means there is no saved run. Otherwise the run is rebuilt from
				// storage, and currentLevel becomes the last slot whose score is not -1.
				if(getAttempts() == -1)
				{
					if(isTrialMode())
						setAttempts(0);
					startNewRun();
				} else
				{
					int address = getTrailerOffset();
					for(int i = 0; i < targetScores.length; i++)
					{
						targetScores[i] = BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(address));
						address++;
					}

					for(int i = 0; i < targetCountries.length; i++)
					{
						targetCountries[i] = BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(address));
						address++;
					}

					currentLevel = -1;
					for(int i = 0; i < scores.length; i++)
					{
						scores[i] = BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(address));
						address++;
						if(scores[i] != -1)
						{
							currentLevel = i;
							rating = 1;
						}
					}

					initRings();
				}
				// Saves at once, so storage matches the run that was just created or reloaded.
				saveProgress();
				saveStageData();
				setSelection(2);
			}
			break;

		case 2: // '\002'
			// Runs the fade, then opens on the standings table (state 51).
			if(selectionChanged)
				resetFade();
			else
			if(updateFade())
			{
				setSelection(51);
				trialRound = getAttempts();
				PageManager.setLayerVisibility(1, 0);
			}
			break;

		case 3: // '\003'
			if(selectionChanged)
			{
				// Entering this state is what advances currentLevel. Timer 0 drives the avatar and
				// timer 1 blinks the prompt every 500 ms.
				trialRound = getAttempts();
				PageManager.setLayerVisibility(1, 0);
				currentLevel++;
				frames = idleFrames;
				frameIndex = 0;
				PageManager.setTimer(0, frameDelay);
				PageManager.setTimer(1, 500L);
				blinkOn = true;
			}
			if(PageManager.isTimerExpired(1))
			{
				blinkOn = !blinkOn;
				PageManager.setTimer(1, 500L);
			}
			// The same action-key mask is used throughout; here either a new press or a held key
			// starts the level.
			if(((pressedKeys | releasedKeys) & 0x210200) != 0)
				setSelection(5);
			break;

		case 5: // '\005'
			if(selectionChanged)
			{
				// The move to state 6 happens in the animation step below, once the flash sequence
				// finishes.
				frames = flashFrames;
				frameIndex = 0;
				PageManager.setTimer(0, frameDelay);
			}
			break;

		case 6: // '\006'
			// A new press checks every pending target within the outer band, so one press can
			// strike more than one target.
			if((pressedKeys & 0x210200) != 0 && !shotInFlight)
			{
				for(int i = 0; i < ringPositions.length; i++)
				{
					if(ringTypes[i] != 4 && ringTypes[i] != 5)
						continue;
					if(Math.abs(ringPositions[i]) >= outerRadius)
						continue;
					boolean scored = false;
					// The inner and middle bands have the same result (type 11, sound 10); only
					// the outer band gives type 1 with sound 11.
					if(Math.abs(ringPositions[i]) < innerRadius)
					{
						if(ringTypes[i] == 4)
							scored = true;
						ringTypes[i] = 11;
						PageManager.playTrack(10, false);
					} else
					if(Math.abs(ringPositions[i]) < middleRadius)
					{
						if(ringTypes[i] == 4)
							scored = true;
						ringTypes[i] = 11;
						PageManager.playTrack(10, false);
					} else
					if(Math.abs(ringPositions[i]) < outerRadius)
					{
						if(ringTypes[i] == 4)
							scored = true;
						ringTypes[i] = 1;
						PageManager.playTrack(11, false);
					}
					// Only a type 4 target scores, so the final target adds nothing. Points grow
					// as a target gets closer to centre: at distance 0, (15360 / 4 * 30000) /
					// 15360 = 7500, shifted left by 2 gives 30000; at 6 pixels the same steps give
					// 18000.
					if(scored)
					{
						int distance = Math.abs(Math.abs(ringPositions[i]) - outerRadius);
						score += ((distance / 4 * 30000) / outerRadius) << 2;
					}
					// Hitting the final target stops the scroll, pauses the engine and switches
					// the next presses to raising the swing angle.
					if(i == ringTypes.length - 1 && ringTypes[i] != 5)
					{
						if(ringTypes[i] == 11)
							hitType = 2;
						else
							hitType = 1;
						scrollSpeed = 0;
						PageManager.beginPause();
						shotInFlight = true;
					}
				}

			} else
			if(((pressedKeys | releasedKeys) & 0x210200) != 0 && shotInFlight && (swingPosition >> 10) < 90)
			{
				// Holding the keys raises the angle by 20 degrees per second of frame time, capped
				// at 90 degrees.
				swingPosition += (20480 * BitmapFontRenderer.getFrameTime()) / 1000;
				if(swingPosition > 0x16800)
					swingPosition = 0x16800;
			} else
			if(shotInFlight)
			{
				// On release, the ideal angle is 40 minus offset. The bonus rises to 20% as the
				// angle nears it: with hitType 1, diff 0 gives delta 10, so 20% of score; with
				// diff 10 there is no bonus.
				int diff = Math.abs((40 - (swingPosition >> 10)) - offset);
				if(hitType == 1 && diff <= 10 || hitType == 2 && diff <= 15)
				{
					if(hitType == 1)
					{
						int delta = Math.abs(diff - 10);
						score += ((delta * 20) / 10 * score) / 100;
					} else
					{
						int delta = Math.abs(diff - 15);
						score += ((delta * 20) / 15 * score) / 100;
					}
					// Below 25600 raw points the level counts as a miss. Otherwise the level score
					// is raw * 85 >> 10, capped at 8480: for example, 80000 raw gives 6640, which
					// rates 3.
					if(score >= 0x6400)
					{
						scores[currentLevel] = Math.min((score * 85) >> 10, 8480);
						if(scores[currentLevel] >= 6800)
							rating = 4;
						else
						if(scores[currentLevel] >= 5950)
							rating = 3;
						else
							rating = 2;
					} else
					{
						rating = 1;
						scores[currentLevel] = 0;
					}
				} else
				{
					rating = 1;
					scores[currentLevel] = 0;
				}
				// Ends the pause that began when the final target was hit.
				setSelection(7);
				shotInFlight = false;
				PageManager.endPause();
			}
			// Targets keep moving every frame of this state, though at speed 0 once the final
			// target is hit.
			updateRings();
			break;

		case 7: // '\007'
			if(selectionChanged)
				PageManager.setTimer(1, 2500L);
			if(PageManager.isTimerExpired(1) && rating != 1)
				setSelection(10);
			else
			if((pressedKeys & 0x210200) != 0 && rating == 1)
				setSelection(50);
			if(rating == 1)
				updateRings();
			break;

		case 10: // '\n'
			if(selectionChanged)
				PageManager.setLayerVisibility(-1, 0);
			boolean done = false;
			// The meter rises 15 units per second while the dial scrolls left at 25 pixels per
			// second. For a score of 6640, the meter climbs from 13 to 66, which takes about 3.5
			// seconds.
			if((meterValue >> 10) < scores[currentLevel] / 100)
			{
				scrollX -= (25600 * BitmapFontRenderer.getFrameTime()) / 1000;
				if(scrollX < 0)
					scrollX = 0;
				meterValue += (15360 * BitmapFontRenderer.getFrameTime()) / 1000;
				if((meterValue >> 10) >= scores[currentLevel] / 100)
				{
					meterValue = (scores[currentLevel] / 100) << 10;
					// Timer 1 holds the finished meter for 750 ms; timer 0 sets how long paint
					// shows marker frame 6 before frame 7.
					PageManager.setTimer(1, 750L);
					PageManager.setTimer(0, 150L);
				}
			} else
			{
				// If the meter already stands at the target, it only waits for timer 1, which may
				// already have run out.
				meterValue = (scores[currentLevel] / 100) << 10;
				done = PageManager.isTimerExpired(1);
			}
			if(done)
			{
				PageManager.setLayerVisibility(1, 0);
				setSelection(50);
			}
			break;

		case 50: // '2'
			if(selectionChanged)
			{
				saveProgress();
				saveStageData();
				// The new-record banner blinks for 2.5 seconds only when isNewRecord accepts this
				// level's score.
				if(isNewRecord(scores[currentLevel]))
					PageManager.setTimer(1, 2500L);
				else
					PageManager.setTimer(1, 0L);
			}
			if((pressedKeys & 0x210200) != 0)
			{
				// After the third level (index 2), the mid-run standings are shown; after the
				// sixth, the final standings. Other levels go straight to the next ready screen.
				if(currentLevel == 2)
				{
					setSelection(51);
				} else
				if(currentLevel < 5)
				{
					initRings();
					setSelection(3);
				} else
				{
					setSelection(51);
				}
			}
			break;

		case 51: // '3'
			// After the last level, rank is the index of the first opponent score below the best
			// level score. For opponents 7000, 6500, 6000, 5600 and a best of 6640, rank is 1.
			// Ranks 0–2 qualify.
			if(selectionChanged && currentLevel >= 5)
			{
				int bestScore = 0;
				for(int i = 0; i < scores.length; i++)
				{
					if(scores[i] > bestScore)
						bestScore = scores[i];
				}

				int rank = targetScores.length;
				for(int i = targetScores.length - 1; i >= 0; i--)
				{
					if(targetScores[i] < bestScore)
						rank = i;
				}

				if(rank < 3)
					qualified = true;
				else
					qualified = false;
				if(qualified && isTrialMode() && getAttempts() + 1 > 2)
					medal.setCurrentFrame(rank);
			}
			if((pressedKeys & 0x210200) != 0)
			{
				// Levels below 5 continue the run; this is also how the standings shown after the
				// fade (level -1) lead into level 0.
				if(currentLevel < 5)
				{
					initRings();
					setSelection(3);
				} else
				if(qualified && isTrialMode())
				{
					// A qualifying trial run goes to the next attempt (90) until its third
					// attempt, which ends in state 100. Any other finished run resets attempts and
					// offers a retry (80).
					if(getAttempts() + 1 > 2)
					{
						setAttempts(-1);
						setSelection(100);
					} else
					{
						setSelection(90);
					}
				} else
				{
					setAttempts(-1);
					setSelection(80);
				}
				saveProgress();
				saveStageData();
			}
			break;

		case 80: // 'P'
			if(selectionChanged)
				retryChosen = true;
			if((pressedKeys & 0x210200) != 0)
			{
				if(retryChosen)
				{
					startNewRun();
					setSelection(3);
				} else
				{
					setSelection(999);
				}
			} else
			if((pressedKeys & 0x104) != 0 || (pressedKeys & 0x408) != 0)
				retryChosen = !retryChosen;
			break;

		case 90: // 'Z'
			if((pressedKeys & 0x210200) != 0)
			{
				// Counts the attempt before startNewRun, so the run uses the minimum score for the
				// new attempt.
				setAttempts(getAttempts() + 1);
				startNewRun();
				setSelection(3);
			}
			break;

		case 100: // 'd'
			if((pressedKeys & 0x210200) != 0)
				setSelection(999);
			break;

		case 200: // '\310'
			if(selectionChanged)
				initState();
			int result;
			// A positive result restores the snapshot directly, without setSelection, so entry
			// work is not redone and selectionChanged keeps its saved value. A negative result
			// quits.
			if((result = updateState()) > 0)
			{
				PageManager.endPause();
				skipNextUpdate = true;
				state = savedState;
				selection = savedSubState;
				selectionChanged = savedSelectionChanged;
				// State 10 hides the layer on entry, so resuming into it must hide the layer
				// again.
				if(state == 10)
					PageManager.setLayerVisibility(-1, 0);
				else
					PageManager.setLayerVisibility(1, 0);
				PageManager.setSuspended(false);
			} else
			if(result < 0)
			{
				PageManager.endPause();
				setSelection(999);
			}
			break;

		case 999: // 'Ϸ'
			// Saves and releases images on every frame spent in this state.
			saveProgress();
			releaseImages();
			break;
		}
		// Avatar animation on timer 0, for states 2 to 9 only.
		if(state > 1 && state < 10)
		{
			if(PageManager.isTimerExpired(0))
			{
				PageManager.setTimer(0, frameDelay);
				frameIndex++;
				if(frameIndex >= frames.length)
				{
					frameIndex = 0;
					// The end of the flash sequence is also what starts the play state.
					if(frames == flashFrames)
					{
						setSelection(6);
						frames = spinFrames;
					} else
					if(frames == spinFrames)
						frames = pauseFrames;
					else
					if(frames == pauseFrames)
						loopsLeft--;
					else
					if(frames == resultFrames)
					{
						if(rating == 1)
							frames = finalFrame;
						else
							frames = lowFrames;
					} else
					if(frames == lowFrames)
						frames = endFrames;
				}
				// On the last pass, once frameIndex has advanced to 3, the sequence jumps to the
				// result frames, so that pass shows only the first three pause frames.
				if(frames == pauseFrames && frameIndex - 1 == 2 && loopsLeft <= 0)
				{
					frameIndex = 0;
					frames = resultFrames;
				}
			}
		}
		PageManager.update();
	}

	/**
	 * Enters pause mode, saving current state for later resume.
	 */
	public final void pause()
	{
		// Same guard and snapshot as the pause key in handleKey, but with no key check.
		if(state == 200 || state <= 2 || selection == 200)
			return;
		else {
			PageManager.beginPause();
			savedState = state;
			savedSubState = selection;
			savedSelectionChanged = selectionChanged;
			setSelection(200);
			PageManager.setSuspended(true);
			return;
		}
	}

	/**
	 * While still loading, sets the fullScreen flag.
	 */
	public final void resume()
	{
		// Only the loading state reacts to resume.
		if(state == 0)
			fullScreen = true;
	}

	/**
	 * Draws the current frame: the scene of the state (state > 1), each state's overlays and the
	 * engine's UI layer (state >= 2).
	 */
	public final void paint(Graphics g)
	{
		// During loading only the progress display is drawn.
		if(state == 0)
		{
			drawLoadingProgress(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
		if(state > 1 && state < 999)
		{
			// While paused, the scene of the interrupted state is drawn under the overlay.
			int state = this.state;
			if(this.state == 200)
				state = savedState;
			// The result dial is drawn for states from 10 on, once a level has started, except in
			// the table, retry and end states when the last level was a miss (rating 1); those
			// show the playfield instead.
			if(state >= 10 && (state != 50 || rating != 1) && (state != 51 || rating != 1) && (state != 80 || rating != 1) && (state != 90 || rating != 1) && (state != 100 || rating != 1) && currentLevel != -1)
			{
				int offsetX = -(scrollX >> 10);
				int offsetY = BitmapFontRenderer.getHeight() - dial.getHeight();
				int dialW = dial.getWidth();
				dial.setPosition(offsetX, offsetY);
				dial.draw(g);
				int posX = offsetX + 121;
				int posY = offsetY + 205;
				// Draws four chip frames in reverse (3 down to 0), each 80 pixels right and 27
				// pixels higher than the last.
				for(int i = 0; i < 4; i++)
				{
					chips.setCurrentFrame(4 - i - 1);
					chips.setPosition(posX, posY);
					chips.draw(g);
					posX += 80;
					posY -= 27;
				}

				int topOffset = (offsetX + 110) - arrows.getWidth() / 2;
				int topOffsetY = offsetY + 50;
				arrows.setPosition(topOffset, topOffsetY);
				arrows.draw(g);
				topOffset = (offsetX + 255) - arrows.getWidth() / 2;
				topOffsetY = offsetY + 115;
				arrows.setPosition(topOffset, topOffsetY);
				arrows.draw(g);
				int cloudCount = cloudTile.getFrameCount();
				// Wraps the scroll by the width of the whole frame strip, so tiling starts between
				// minus one strip width and 0. For example, 3 frames of width 40 with a scroll of
				// 130 start at -10. Frame 0 is always first.
				int cloudOffsetX = -((scrollX >> 10) + cloudTile.getWidth() * cloudCount) % (cloudTile.getWidth() * cloudCount);
				int cloudFrame = 0;
				while(cloudOffsetX < BitmapFontRenderer.getWidth())
				{
					cloudTile.setCurrentFrame(cloudFrame);
					cloudTile.setPosition(cloudOffsetX, groundTile.getHeight());
					cloudTile.draw(g);
					cloudOffsetX += cloudTile.getWidth();
					cloudFrame = (cloudFrame + 1) % cloudCount;
				}
				int floorCount = groundTile.getFrameCount();
				int floorOffsetX = -((scrollX >> 10) + groundTile.getWidth() * floorCount) % (groundTile.getWidth() * floorCount);
				int floorFrame = 0;
				while(floorOffsetX < BitmapFontRenderer.getWidth())
				{
					groundTile.setCurrentFrame(floorFrame);
					groundTile.setPosition(floorOffsetX, 0);
					groundTile.draw(g);
					floorOffsetX += groundTile.getWidth();
					floorFrame = (floorFrame + 1) % floorCount;
				}

				okButton.setPosition(146, 249);
				cancelButton.setPosition(156, 249);
				// The two buttons share a 50×50 clip box. The cancel frame shows when the level
				// score is below the third opponent score, except in state 10.
				BitmapFontRenderer.intersectClipWith(g, BitmapFontRenderer.getClipRect(), 185, 251, 50, 50);
				if(this.state != 10 && scores[currentLevel] < targetScores[2])
					cancelButton.draw(g);
				else
					okButton.draw(g);
				BitmapFontRenderer.saveClip(g, BitmapFontRenderer.getClipRect());
				// Two nested rectangles form a two-pixel border around the box.
				for(int i = 0; i < 2; i++)
					g.drawRect(i + 185, i + 249, 52 - (i << 1), 52 - (i << 1));

				// Maps the meter to dial coordinates: each whole meter unit moves about 4.15
				// pixels left and 0.8 pixels down. For meter 66, meterX is dialW - 217 and meterY
				// is 112.
				int meterX = dialW + ((meterValue - 14070) * -4248 >> 20);
				int meterY = 71 + ((meterValue - 14070) * 819 >> 20);
				arrow.setPosition(offsetX + meterX - 5, offsetY + meterY);

				// travelX and zoneTypeSelectedX are in pixels scaled by 128. baseY is a parabola
				// in travelX whose vertex sits at zoneTypeSelectedX, which grows with the level
				// score. targetY corrects it so that, when the meter reaches the final score,
				// ballY lands exactly on the meter point.
				int zoneTypeSelectedX = (((dialW << 10) - 58369 >> 3) * scores[currentLevel]) / 10000 / 2;
				int travelX = dialW - meterX << 7;
				int baseY = 71 * ((travelX - zoneTypeSelectedX) * (travelX - zoneTypeSelectedX) >> 7) / zoneTypeSelectedX;
				int targetMeter = scores[currentLevel] / 100 << 10;
				int targetX = dialW - (dialW + ((targetMeter - 14070) * -4248 >> 20)) << 7;
				int targetY = (71 + ((targetMeter - 14070) * 819 >> 20) << 7) - 71 * ((targetX - zoneTypeSelectedX) * (targetX - zoneTypeSelectedX) >> 7) / zoneTypeSelectedX;
				int ballY = baseY + meterValue * targetY / ((scores[currentLevel] << 10) / 100);
				int fullWeight;
				// Marker frames 0–2 come before the vertex and 3–5 between the vertex and the end
				// point. At the end, frame 6 shows while timer 0 runs, then frame 7.
				if(travelX < zoneTypeSelectedX)
					fullWeight = travelX / (zoneTypeSelectedX / 3);
				else
				if(travelX < targetX)
					fullWeight = (travelX - zoneTypeSelectedX) / ((targetX - zoneTypeSelectedX) / 3) + 3;
				else
				if(!PageManager.isTimerExpired(0))
					fullWeight = 6;
				else
					fullWeight = 7;
				marker.setCurrentFrame(fullWeight);
				marker.setPosition(offsetX + meterX + markerOffsetX[fullWeight], offsetY + (ballY >> 7) + markerOffsetY[fullWeight]);
				// The arrow is hidden once the marker shows its last frame.
				if(fullWeight < marker.getFrameCount() - 1)
					arrow.draw(g);
				marker.draw(g);
			} else
			{
				background.setPosition(0, background.getY());
				background.setCurrentFrame(0);
				background.draw(g);
				background.setCurrentFrame(1);
				background.setPosition(background.getWidth(), background.getY());
				background.draw(g);
				header.draw(g);
				subtitle.draw(g);
				titleLogo.draw(g);
				arrows.setPosition(55 - arrows.getWidth() / 2, 188);
				arrows.draw(g);
				arrows.setPosition((BitmapFontRenderer.getWidth() - 55) - arrows.getWidth() / 2, 188);
				arrows.draw(g);
				topBar.draw(g);
				g.setColor(0x8000ff);
				// Two lines just above the bottom edge and two more one indicator height higher
				// frame the target track.
				int lineY = BitmapFontRenderer.getHeight() - 1;
				for(int i = 0; i < 2; i++)
					g.drawLine(0, --lineY, BitmapFontRenderer.getWidth(), lineY);

				lineY -= indicator.getHeight();
				for(int i = 0; i < 2; i++)
					g.drawLine(0, --lineY, BitmapFontRenderer.getWidth(), lineY);

				// Indicator frame 3 marks the hit point, with one knob frame above it and one
				// below.
				indicator.setCurrentFrame(3);
				indicator.setPosition(centerX - indicator.getWidth() / 2, centerY - indicator.getHeight() / 2);
				indicator.draw(g);
				knob.setPosition(centerX - knob.getWidth() / 2, centerY - indicator.getHeight() / 4 - knob.getHeight());
				knob.setCurrentFrame(0);
				knob.draw(g);
				knob.setPosition(centerX - knob.getWidth() / 2, centerY + indicator.getHeight() / 4);
				knob.setCurrentFrame(1);
				knob.draw(g);
				modeIcon.draw(g);
				// The direction icon shows the sign of the offset and is hidden when the offset is
				// 0.
				if(offset != 0)
				{
					if(offset < 0)
						directionIcon.setCurrentFrame(0);
					else
						directionIcon.setCurrentFrame(1);
					directionIcon.draw(g);
				}
				BitmapFontRenderer.setFont(6);
				int offsetText = BitmapFontRenderer.resolveAddress(-2080047093);
				BitmapFontRenderer.drawText(g, offsetText, (modeIcon.getX() + modeIcon.getWidth()) - BitmapFontRenderer.getStringWidth(offsetText, true) - 4, (modeIcon.getY() + modeIcon.getHeight()) - 11 - 10 - BitmapFontRenderer.getLineHeight(), 0);
				int barTop = 4 + topBar.getHeight();
				// Score is capped at 100 in fixed point, so the fill width is 0..122 pixels: 30000
				// points fill 35 pixels.
				int progressWidth = Math.min(score, 0x19000);
				g.setColor(0x505050);
				g.fillRect(4, barTop, 124, 12);
				g.setColor(0xff7c02);
				g.fillRect(5, barTop, (progressWidth * 122) / 100 >> 10, 12);
				g.setColor(0);
				g.drawRect(4, barTop, 124, 12);
				BitmapFontRenderer.setFont(6);
				int barLabel = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265771));
				BitmapFontRenderer.drawText(g, barLabel, 4, barTop + 12 + 1, 0);
				int scopeY = 6 + indicator.getHeight();
				int scopeX = (BitmapFontRenderer.getWidth() - 4) - 41;
				int scopeBottom = BitmapFontRenderer.getHeight() - 8 - 24;
				scopeBottom -= scopeY;
				int currentType = -1;
				// The loop runs downward, so currentType ends as the type of the lowest-index
				// target still past the right screen edge; the box previews that target.
				for(int i = ringPositions.length - 1; i >= 0; i--)
				{
					if(ringPositions[i] + (centerX << 10) > BitmapFontRenderer.getWidth() << 10)
						currentType = ringTypes[i];
				}

				g.setColor(0);
				g.fillRect(scopeX, scopeBottom, 41, 24);
				g.setColor(0xffffff);
				g.drawRect(scopeX, scopeBottom, 41, 24);
				if(currentType != -1)
				{
					indicator.setPosition(scopeX + 20 - indicator.getWidth() / 2, scopeBottom + 12 - indicator.getHeight() / 2);
					indicator.setCurrentFrame(currentType);
					indicator.draw(g);
				}
				int growthY = 6 + indicator.getHeight();
				growthY = BitmapFontRenderer.getHeight() - growthY;
				growthY -= 8;
				g.setColor(0x333333);
				// A quarter-circle gauge of radius 42 centred at (4, growthY). It highlights 20–60
				// degrees for hitType 2 and 26–54 degrees for hitType 1.
				g.fillArc(-38, growthY - 42, 84, 84, 0, 90);
				if(hitType == 2)
				{
					g.setColor(15407360);
					g.fillArc(-38, growthY - 42, 84, 84, 20, 40);
				} else
				if(hitType == 1)
				{
					g.setColor(36587);
					g.fillArc(-38, growthY - 42, 84, 84, 26, 28);
				}
				if(hitType == 2 || hitType == 1)
				{
					g.setColor(0xfd9900);
					// Reading the table at 90 minus the angle gives the other axis, so this line
					// runs from the centre at 40 degrees with radius 42; it does not include the
					// offset.
					g.drawLine(4, growthY, 4 + (angleTable[(angleTable.length - 1 - 40)] * 84 / 2 >> 10), growthY - (angleTable[40] * 84 / 2 >> 10));
				}
				g.setColor(0);
				g.drawArc(-38, growthY - 42, 84, 84, 0, 90);
				g.drawLine(3, growthY, 3, growthY - 42);
				g.drawLine(3, growthY, 47, growthY);
				BitmapFontRenderer.setFont(6);
				int angleLabel = BitmapFontRenderer.resolveAddress(-2013265770);
				BitmapFontRenderer.drawText(g, angleLabel, 4, (growthY - 42) - BitmapFontRenderer.getLineHeight() - 1, 0);
				BitmapFontRenderer.setFont(6);
				int angleText = BitmapFontRenderer.resolveAddress(-2080047091);
				// Angle text: the tens digit (blank below 10), the units digit, a fixed symbol
				// byte and a zero terminator.
				if((swingPosition >> 10) < 10)
					BitmapFontRenderer.setByte(angleText, (byte) 32);
				else
					BitmapFontRenderer.setByte(angleText, (byte)((((swingPosition >> 10) / 10) % 10) + 48));
				BitmapFontRenderer.setByte(angleText + 1, (byte)(((swingPosition >> 10) % 10) + 48));
				BitmapFontRenderer.setByte(angleText + 2, (byte) -80);
				BitmapFontRenderer.setByte(angleText + 3, (byte) 0);
				BitmapFontRenderer.drawText(g, angleText, (46 - BitmapFontRenderer.getStringWidth(angleText, true)) - 6, growthY - BitmapFontRenderer.getLineHeight(), 0);
				// The needle sits at the current swing angle on the same radius, using the same
				// table lookup as the 40-degree line.
				scopeX = 4 + (angleTable[(angleTable.length - 1 - (swingPosition >> 10))] * 84 / 2 >> 10);
				scopeY = growthY - (angleTable[swingPosition >> 10] * 84 / 2 >> 10);
				needle.setPosition(scopeX - needle.getWidth() / 2, scopeY - needle.getHeight() / 2);
				needle.draw(g);
				bottomBar.setPosition(0, BitmapFontRenderer.getHeight() - 16 - bottomBar.getHeight());
				bottomBar.draw(g);
				bottomBar.setPosition(BitmapFontRenderer.getWidth() - bottomBar.getWidth(), BitmapFontRenderer.getHeight() - 16 - bottomBar.getHeight());
				bottomBar.draw(g);
				int avatarFrame = frames[frameIndex];
				avatar.setCurrentFrame(avatarFrame);
				avatar.draw(g);
				// Only avatar frames whose bit is set in this mask (0–2 and 4–19) get a badge.
				// badgeFrame counts the set bits below the avatar frame, so avatar frame 5 uses
				// badge entry 4.
				if(((1 << avatarFrame) & 0xffff7) != 0)
				{
					int badgeFrame = 0;
					for(int i = 0; i < frames[frameIndex]; i++)
					{
						if(((1 << i) & 0xffff7) != 0)
							badgeFrame++;
					}
					badge.setCurrentFrame(badgeFrame);
					badge.setPosition(avatar.getX() + badgeOffsetX[badgeFrame], avatar.getY() + badgeOffsetY[badgeFrame]);
					badge.draw(g);
				}
			}
		}
		// Per-state overlays, drawn over the scene.
		switch(this.state)
		{
		case 2: // '\002'
			drawFadeEdges(g);
			break;

		case 3: // '\003'
			if(blinkOn)
			{
				// blinkOn flips every 500 ms in state 3.
				int blinkText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265778));
				BitmapFontRenderer.setFont(4);
				BitmapFontRenderer.drawText(g, blinkText, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(blinkText, true) / 2, (BitmapFontRenderer.getHeight() * 3) / 8 - BitmapFontRenderer.getLineHeight(), 0);
			}
			break;

		case 5: // '\005'
			int readyText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265777));
			BitmapFontRenderer.setFont(4);
			BitmapFontRenderer.drawText(g, readyText, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(readyText, true) / 2, (BitmapFontRenderer.getHeight() * 3) / 8 - BitmapFontRenderer.getLineHeight(), 0);
			break;

		case 6: // '\006'
			paintRings(g);
			break;

		case 7: // '\007'
			int ratingText = 0;
			paintRings(g);
			BitmapFontRenderer.setFont(4);
			// The text id follows the rating; rating 1 uses the same text as a missed cell in the
			// score table.
			if(rating == 1)
				ratingText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265776));
			else
			if(rating == 2)
				ratingText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265774));
			else
			if(rating == 3)
				ratingText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265773));
			else
			if(rating == 4)
				ratingText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265772));
			BitmapFontRenderer.drawText(g, ratingText, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(ratingText, true) / 2, (BitmapFontRenderer.getHeight() * 3) / 8 - BitmapFontRenderer.getLineHeight(), 0);
			break;

		case 50: // '2'
			int textAddress = BitmapFontRenderer.resolveAddress(-2080047090);
			BitmapFontRenderer.setFont(6);
			int h = BitmapFontRenderer.getHeight() / 2 - 24 - 44 - 2;
			h -= 8;
			h++;
			g.setColor(0xffffff);
			g.fillRect(0, h, BitmapFontRenderer.getWidth(), 24);
			titleBanner.setPosition(BitmapFontRenderer.getWidth() / 2 - titleBanner.getWidth() / 2, h + 12 - titleBanner.getHeight() / 2);
			titleBanner.draw(g);
			h += 24;
			g.setColor(0x1f2);
			g.fillRect(0, h, BitmapFontRenderer.getWidth(), 22);
			int headerTextY = h + 11 - BitmapFontRenderer.getLineHeight() / 2;
			// Six equal columns: a header row with the level numbers 1–6, then a row of scores up
			// to the current level.
			int colW = BitmapFontRenderer.getWidth() / 6;
			int headerColX = colW / 2;
			for(int i = 0; i < 6; i++)
			{
				BitmapFontRenderer.setByte(textAddress, (byte)(48 + i + 1));
				BitmapFontRenderer.setByte(textAddress + 1, (byte) 0);
				BitmapFontRenderer.drawText(g, textAddress, headerColX - BitmapFontRenderer.getStringWidth(textAddress, true) / 2, headerTextY, 0);
				headerColX += colW;
			}

			h += 22;
			g.setColor(0x5734);
			g.fillRect(0, h, BitmapFontRenderer.getWidth(), 22);
			int rowTextY = h + 11 - BitmapFontRenderer.getLineHeight() / 2;
			colW = BitmapFontRenderer.getWidth() / 6;
			int scoreColX = colW / 2;
			for(int i = 0; i <= currentLevel; i++)
			{
				// Misses (0) are shown on red with the miss text. Other scores are formatted as in
				// writeRecord, with the current level in a lighter colour.
				if(scores[i] <= 0)
				{
					g.setColor(0x882f2b);
					g.fillRect(scoreColX - colW / 2, h, colW, 22);
					int missTextId = -2013265776;
					BitmapFontRenderer.drawText(g, BitmapFontRenderer.resolveAddress(PageManager.applyOffset(missTextId)), scoreColX - BitmapFontRenderer.getStringWidth(BitmapFontRenderer.resolveAddress(PageManager.applyOffset(missTextId)), true) / 2, rowTextY, 0);
				} else
				{
					if(i < currentLevel)
						g.setColor(0x5734);
					else
						g.setColor(0x9a5c);
					g.fillRect(scoreColX - colW / 2, h, colW, 22);
					BitmapFontRenderer.setByte(textAddress, (byte)((((scores[i] % 10000) / 1000) + 48)));
					BitmapFontRenderer.setByte(textAddress + 1, (byte)(((scores[i] % 1000) / 100) + 48));
					BitmapFontRenderer.setByte(textAddress + 2, (byte) 46);
					BitmapFontRenderer.setByte(textAddress + 3, (byte)(((scores[i] % 100) / 10) + 48));
					BitmapFontRenderer.setByte(textAddress + 4, (byte) 0);
					BitmapFontRenderer.drawText(g, textAddress, scoreColX - BitmapFontRenderer.getStringWidth(textAddress, true) / 2, rowTextY, 0);
				}
				scoreColX += colW;
			}

			// Timer 1 was set to 2.5 seconds only for a new record; the banner shows during the
			// second half of each second until it runs out.
			if(!PageManager.isTimerExpired(1) && BitmapFontRenderer.getTime() % 1000L >= 500L)
			{
				BitmapFontRenderer.setFont(5);
				int bx = BitmapFontRenderer.getWidth() / 2 - 114;
				int bhdr = 4 + BitmapFontRenderer.getLineHeight();
				int by = BitmapFontRenderer.getHeight() / 2 - 24 - 44 - 2;
				by -= bhdr;
				g.setColor(15269708);
				g.fillRect(bx, by, 228, bhdr);
				by += 2;
				int recordText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265779));
				BitmapFontRenderer.drawText(g, recordText, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(recordText, true) / 2, by, 0);
			}
			break;

		case 51: // '3'
			BitmapFontRenderer.setFont(6);
			int x = BitmapFontRenderer.getWidth() / 2 - 115;
			int y = BitmapFontRenderer.getHeight() / 2 - 72;
			g.setColor(0xffffff);
			g.drawRect(x, y, 229, 144);
			x++;
			y++;
			g.setColor(0xffffff);
			g.fillRect(x, y, 228, 24);
			titleBanner.setPosition(BitmapFontRenderer.getWidth() / 2 - titleBanner.getWidth() / 2, y + 12 - titleBanner.getHeight() / 2);
			titleBanner.draw(g);
			y += 24;
			g.setColor(0x1f2);
			g.fillRect(x, y, 228, 19);
			// The heading text is chosen by trialRound.
			int headingText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265787) + trialRound + 1);
			int headingTextY = y + 9 - BitmapFontRenderer.getLineHeight() / 2;
			BitmapFontRenderer.drawText(g, headingText, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(headingText, true) / 2, headingTextY, 0);
			y += 19;
			int bestScore = 0;
			for(int i = 0; i < scores.length; i++)
			{
				if(scores[i] > bestScore)
					bestScore = scores[i];
			}

			// highlightRank is found as in state 51; without any level played, it stays 4, which
			// puts the player in the last row.
			int highlightRank = targetScores.length;
			for(int i = targetScores.length - 1; i >= 0; i--)
			{
				if(targetScores[i] < bestScore)
					highlightRank = i;
			}

			int targetIndex = 0;
			// Five rows: the player fills the highlightRank row and the four opponents fill the
			// rest in order. The top three rows are coloured once play has begun.
			for(int i = 0; i < 5; i++)
			{
				if(i == highlightRank)
					g.setColor(0xc40000);
				else
				if(currentLevel != -1 && i < 3)
					g.setColor(0x9a5c);
				else
					g.setColor(0x5734);
				g.fillRect(x, y, 228, 20);
				int rankTextY = y + 10 - BitmapFontRenderer.getLineHeight() / 2;
				int rankText = BitmapFontRenderer.resolveAddress(-2080047090);
				BitmapFontRenderer.setByte(rankText, (byte)(i + 1 + 48));
				BitmapFontRenderer.setByte(rankText + 1, (byte) 0);
				BitmapFontRenderer.drawText(g, rankText, x + 75, rankTextY, 0);
				int rowScore = 0;
				int nameText = 0;
				if(i == highlightRank)
				{
					rowScore = bestScore;
					nameText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265858) + getCountry());
				} else
				{
					rowScore = targetScores[targetIndex];
					nameText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265858) + targetCountries[targetIndex]);
					targetIndex++;
				}
				int rowTextY2 = y + 10 - BitmapFontRenderer.getLineHeight() / 2;
				BitmapFontRenderer.drawText(g, nameText, x + 105, rowTextY2, 0);
				int scoreText = BitmapFontRenderer.resolveAddress(-2080047090);
				// Before the first level, every row shows 0.
				if(currentLevel == -1)
					writeRecord(scoreText, 0);
				else
					writeRecord(scoreText, rowScore);
				BitmapFontRenderer.drawText(g, scoreText, x + 140, rowTextY2, 0);
				y += 20;
			}

			break;

		case 80: // 'P'
			// The retry prompt uses the retry sprite when qualified, otherwise the cancel sprite.
			if(qualified)
				drawTitleWithButtons(g, retryButton, startImageId, retryChosen);
			else
				drawTitleWithButtons(g, cancelButton, startImageId, retryChosen);
			break;

		case 90: // 'Z'
			drawCenteredTitle(g, okButton, cursorImageId);
			break;

		case 100: // 'd'
			drawHeaderPair(g, retryButton, medal, backImageId);
			break;
		}
		if(state == 200)
			drawState(g);
		// The engine's root layer is drawn last, over everything else, in every state from 2 on.
		if(state >= 2)
			PageManager.rootLayer.paint(g);
	}

	/**
	 * Draws each target with its type as the indicator frame at centerX plus its position, then
	 * covers both ends of the track with the bottom bars.
	 */
	private void paintRings(Graphics g)
	{
		for(int i = 0; i < ringPositions.length; i++)
		{
			indicator.setCurrentFrame(ringTypes[i]);
			indicator.setPosition(centerX + (ringPositions[i] >> 10) - indicator.getWidth() / 2, centerY - indicator.getHeight() / 2);
			indicator.draw(g);
		}

		bottomBar.setPosition(0, BitmapFontRenderer.getHeight() - 16 - bottomBar.getHeight());
		bottomBar.draw(g);
		bottomBar.setPosition(BitmapFontRenderer.getWidth() - bottomBar.getWidth(), BitmapFontRenderer.getHeight() - 16 - bottomBar.getHeight());
		bottomBar.draw(g);
	}

	/**
	 * Writes value as two digits, a period and one digit with a zero terminator, so five bytes:
	 * 6640 becomes "66.4". Only value % 10000 is shown, so 12345 becomes "23.4".
	 */
	public static void writeRecord(int address, int value)
	{
		BitmapFontRenderer.setByte(address, (byte)((((value % 10000) / 1000) + 48)));
		BitmapFontRenderer.setByte(address + 1, (byte)(((value % 1000) / 100) + 48));
		BitmapFontRenderer.setByte(address + 2, (byte) 46);
		BitmapFontRenderer.setByte(address + 3, (byte)(((value % 100) / 10) + 48));
		BitmapFontRenderer.setByte(address + 4, (byte) 0);
	}

	/**
	 * Moves every target left by scrollSpeed times the frame time; at 185 pixels per second and a
	 * 50 ms frame, that is 9472, or about 9.25 pixels.
	 */
	private void updateRings()
	{
		for(int i = 0; i < ringPositions.length; i++)
		{
			// A pending target that has passed the centre mark by more than half the indicator
			// width is marked missed with sound 12. If it is the final target, the level fails and
			// moves to the result state.
			if(ringPositions[i] + ((indicator.getWidth() / 2) << 10) < 0 && (ringTypes[i] == 4 || ringTypes[i] == 5))
			{
				if(i == ringTypes.length - 1)
				{
					rating = 1;
					scores[currentLevel] = 0;
					setSelection(7);
				}
				ringTypes[i] = 0;
				PageManager.playTrack(12, false);
			}
			ringPositions[i] -= (scrollSpeed * BitmapFontRenderer.getFrameTime()) / 1000;
		}

	}

}
