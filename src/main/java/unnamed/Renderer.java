/*
 * Draws a scrolling football field, steers the camera, and runs the scoreboard, the action menu
 * and the on-screen markers, all through static state. initLayout must run before initAssets,
 * initHud and resetLayout, because they read the rectangles it builds; initAssets and initHud
 * spread their setup over load steps gated by Geometry.loadStepPending. updateCamera walks a
 * five-phase state machine driven by RouteLoader.matchState to choose a scroll target, then eases
 * scrollX and scrollY toward it, and projectPosition turns world coordinates into screen points
 * from that scroll. tick advances the timers, the clock text, marker placement and the menu
 * animation. handleKey, addAction, openActionMenu and closeMenu move menuState between its four
 * values, and drawScreen, drawLabels, drawOverlay and the marker draws paint the result.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Renderer
{

    /**
     * Screen area copied from Input.screenArea and then adjusted by Input.layout; initLayout
     * derives hudRect and screenBounds from it.
     */
    static Rect screenRect;
    private static Rect hudRect;
    static Rect screenBounds;
    /**
     * Half the width and half the height of screenBounds. projectPosition and
     * getOffsetX/getOffsetY subtract these from the scroll, so scrollX and scrollY name the world
     * pixel shown at the screen centre.
     */
    private static int originX;
    private static int originY;
    /**
     * Number of 60-pixel rows that drawScreen paints, computed once in initAssets from the view
     * height.
     */
    private static int rowCount;
    /**
     * tensDigit through rowFieldY are scratch values for each row, written and read only inside
     * drawScreen.
     */
    private static int tensDigit;
    private static int fieldRow;
    private static int rowIndex;
    private static int numberX;
    private static int rowY;
    private static int rowFieldY;
    private static Image yardNumberSprite;
    private static Image yardMarkSprite;
    /**
     * Scratch rectangle reused for each intersection test and each clip in drawScreen.
     */
    private static Rect markerRect;
    private static Rect viewRect;
    /**
     * Scroll offset reduced to one tile: x modulo 328 and y modulo 60.
     */
    private static Point scrollPhase;
    private static Point drawPos;
    /**
     * Shifts from a yard number to its small arrow: one for rows past midfield, the other for rows
     * before it.
     */
    private static Point arrowOffsetBelow;
    private static Point arrowOffsetAbove;
    private static Vec3 tmpVector;
    private static Point tmpPoint;
    /**
     * Scroll limits set by resetLayout; setClampedX and setClampedY keep the targets inside them.
     */
    private static int maxScrollX;
    private static int minScrollX;
    private static int maxScrollY;
    private static int minScrollY;
    /**
     * Current phase, 0 to 4, of the updateCamera state machine. resetLayout starts it at 4, and
     * drawScreen skips the marker line while it is 4.
     */
    private static int cameraPhase;
    /**
     * Current scroll, which moves toward targetX/targetY by at most 10 per axis on each
     * updateCamera call.
     */
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    /**
     * Counts passes of the phase loop that end in the phase they started in, and resets on any
     * phase change; phase 0 snaps the scroll to the target while it is 0.
     */
    private static int settleTimer;
    private static Point cameraPos;
    /**
     * Text ids appended after a 1-based number. They are indexed by Config.quarter and
     * Config.down, so both must be 0 to 3 when used; updateScoreboard checks this before indexing.
     */
    private static int ordinalSuffixIds[] = {
        228, 229, 230, 231
    };
    private static Rect panelRect;
    private static int lastSeconds;
    /**
     * Seven scoreboard strings: 0 and 1 the scores, 2 the quarter, 3 the clock, 4 down and
     * distance, 5 ball position, 6 timeouts. updateScoreboard and tick fill them, and drawLabels
     * draws them.
     */
    private static Sequence textLabels[];
    private static Font fontRef;
    private static Cursor offscreenMarker;
    private static boolean offscreenMarkerShown;
    /**
     * Four markers that point at receivers. setReceiverMarkers shows them, and tick places them
     * while receiverMarkersShown is set.
     */
    static Cursor receiverMarkers[];
    private static boolean receiverMarkersShown;
    static Roster phaseTimerA;
    static Roster phaseTimerB;
    /**
     * Frames left before the current message is cleared. While it is non-zero, canOpenMenu refuses
     * the menu.
     */
    private static int messageTimer;
    static boolean messageShown;
    /**
     * Colours for the target mark. showTargetMark picks one by threat level and stores it in
     * highlightColor.
     */
    private static int lowThreatColor = 0x3e50d;
    private static int midThreatColor = 0xd8e503;
    private static int highThreatColor = 0xe91024;
    private static boolean targetMarkShown;
    private static Vec3 targetMarkPos;
    private static Point targetMarkScreen;
    private static int highlightColor;
    private static Point markerPoint;
    /**
     * Frame stamps in RouteLoader.stateFrames units. canOpenMenu waits 10 frames after
     * lastResetTime, and handleKey ignores confirmation until 10 frames after lastOpenTime.
     */
    private static int lastResetTime;
    private static int lastOpenTime;
    /**
     * Output buffer for Unit.findNearestEnemy; canOpenMenu compares only index 0 against its
     * distance threshold.
     */
    private static int nearestDist[] = new int[2];
    /**
     * Menu state: 3 collects offered actions with the menu closed, 0 is opening, 1 is open, 2 is
     * closing. tick animates slotCodes[0] between them.
     */
    private static int menuState;
    /**
     * Index of the highlighted action among the itemCount filled slots, counted from slotCodes[1].
     */
    private static int selectedIndex;
    private static int hoverSlot;
    static int itemCount;
    private static Image arrowSprites[] = new Image[4];
    /**
     * Display text for each action code 0 to 16, indexed directly by code.
     */
    private static Sequence actionLabels[] = new Sequence[17];
    /**
     * Slot 0 holds the menu's open amount, which tick steps by 33 toward 127. Slots 1 to 6 hold
     * offered action codes, with -1 marking an empty slot, so at most six actions fit.
     */
    private static int slotCodes[] = new int[7];
    /**
     * Set by canOpenMenu when an enemy is within range; it makes the prompt icon larger and makes
     * it blink.
     */
    private static boolean highlightActive;
    private static Sequence descriptionText = new Sequence(32);
    /**
     * Keeps the first two initHud steps from reallocating objects on later calls.
     */
    private static boolean firstInit = true;
    private static Rect listRect;
    private static Sequence timeText;

    static
    {
        new Sequence(128);
        new Sequence(128);
        // Reused buffer in which tick formats the mm:ss clock before copying it into
        // textLabels[3].
        timeText = new Sequence(16);
    }

    public Renderer()
    {
    }

    /**
     * Builds the layout rectangles: a HUD strip 17 pixels tall at full width, and bounds equal to
     * the adjusted screen area. The origin is half the bounds, so 240 by 320 bounds give an origin
     * of (120, 160).
     */
    static final void initLayout()
    {
        screenRect = new Rect();
        screenRect.setFrom(Input.screenArea);
        Input.layout.apply(screenRect);
        hudRect = new Rect();
        hudRect.set(screenRect.y, screenRect.x, screenRect.width, 17);
        screenBounds = new Rect();
        screenBounds.set(screenRect.y, screenRect.x, screenRect.width, screenRect.height);
        originX = screenBounds.width / 2;
        originY = screenBounds.height / 2;
    }

    /**
     * Maps world to screen. Each axis is multiplied by 512 and divided by 16384, which divides it
     * by 32, and height (y) is subtracted from depth (z). The scroll is then shifted onto the
     * origin. Example: z 6400, y 320, scrollY 200 and originY 160 give 200 − 10 = 190, then 190 −
     * 40 = 150. The shift by 9 overflows int once a coordinate's magnitude reaches 2^22.
     */
    static final void projectPosition(Vec3 vec, Point out)
    {
        out.x = (vec.x << 9) / 16384;
        out.y = (vec.z << 9) / 16384;
        out.y -= (vec.y << 9) / 16384;
        out.x -= scrollX - originX;
        out.y -= scrollY - originY;
    }

    /**
     * Runs as two load steps. Each runs only when Geometry.loadStepPending reports one is due,
     * ends with Engine.loadStep, and sends any exception to Geometry.onLoadError. The null checks
     * let a repeated load reuse the objects and images already built.
     */
    static final void initAssets()
    {
        if(Geometry.loadStepPending())
        {
            try
            {
                if(viewRect == null)
                {
                    markerRect = new Rect();
                    scrollPhase = new Point();
                    drawPos = new Point();
                    arrowOffsetBelow = new Point();
                    arrowOffsetBelow.set(3, 12, true);
                    arrowOffsetAbove = new Point();
                    arrowOffsetAbove.set(3, -8, true);
                    viewRect = new Rect();
                    viewRect.set(0, 0, screenBounds.width, screenBounds.height);
                    // Covers the view height plus two rows, rounded up: a 320-pixel view gives
                    // (320 + 119) / 60 = 7 rows, so partly visible rows at both edges are still
                    // painted.
                    rowCount = (viewRect.height + 60 * 2 - 1) / 60;
                    tmpVector = new Vec3();
                    tmpPoint = new Point();
                }
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                if(yardNumberSprite == null)
                {
                    yardNumberSprite = Sound.loadImage(32);
                    yardMarkSprite = Sound.loadImage(33);
                }
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
    }

    static final void drawScreen(Painter canvas, int offsetX, int offsetY)
    {
        // Rows repeat every 60 pixels. offsetY 135 gives phase 15, so the first row starts at y
        // −15. Java's % keeps the sign, so a negative offset gives a negative phase.
        scrollPhase.x = offsetX % 328;
        scrollPhase.y = offsetY % 60;
        numberX = 0;
        if(drawPos.x > 0)
        {
            numberX = drawPos.x;
        }
        if(numberX > viewRect.width)
        {
            numberX = viewRect.width;
        }
        // When the view reaches above the field top (offsetY ≤ 0), the band −offsetY pixels tall
        // is filled, edged with a 4-pixel line, and a goal post is drawn centred on field x 160,
        // which is screen x 160 − offsetX.
        if(offsetY <= 0)
        {
            int goalX = 160 - offsetX;
            int top = -offsetY;
            canvas.setClip(0, 0, viewRect.width, top);
            canvas.setColor(0);
            canvas.fillRect(0, 0, viewRect.width, top);
            canvas.setColor(0xd0d0d0);
            canvas.fillRect(0, top - 4, viewRect.width, 4);
            int stemX = goalX - 2;
            int stemY = top - 23;
            int crossX = goalX - 22;
            int crossY = top - 29;
            int leftX = goalX - 31;
            goalX += 24;
            int postTop = top - 68;
            canvas.setColor(0xffff00);
            canvas.fillRect(stemX,  stemY, 5, 23);
            canvas.fillRect(crossX,  crossY + 3, 46, 3);
            canvas.fillRect(leftX + 5,  postTop, 4, 45);
            canvas.fillRect(goalX,  postTop, 4, 45);
        }
        rowIndex = 0;
        while (rowIndex < rowCount)
        {
            drawPos.x = -4 - scrollPhase.x;
            // rowFieldY is the row's y in field pixels; it decides below whether the row is an end
            // zone or a playing row.
            drawPos.y = rowIndex * 60 - scrollPhase.y;
            rowFieldY = offsetY + drawPos.y;
            rowY = 0;
            if(drawPos.y > 0)
            {
                rowY = drawPos.y;
            }
            if(rowY > viewRect.height)
            {
                rowY = viewRect.height;
            }
            canvas.setClip(viewRect.y, viewRect.x, viewRect.width, viewRect.height);
            // Field y below 60 or at 660 and above is end zone: a flat fill, a top line only on
            // the far side, and a side strip when the view reaches past the left edge (offsetX <
            // 0) or the right edge (offsetX > 320 − width).
            if(rowFieldY < 60 || rowFieldY >= 660)
            {
                canvas.setColor(0x347100);
                canvas.fillRect(0, drawPos.y, viewRect.width, 60);
                canvas.setColor(0xd0d0d0);
                if(rowFieldY >= 660)
                {
                    canvas.drawLine(0, drawPos.y, viewRect.width, drawPos.y);
                }
                if(offsetX < 0)
                {
                    canvas.fillRect(0, drawPos.y, -offsetX, 60);
                } else
                if(offsetX > 320 - viewRect.width)
                {
                    canvas.fillRect(320 - offsetX, drawPos.y, 4, 60);
                }
            } else
            {
                // A playing row: two 30-pixel halves in different shades, 4-pixel side lines at x
                // and x + 324, and yard-mark sprites at four fixed x offsets in both halves.
                canvas.setColor(0x528c32);
                canvas.fillRect(drawPos.x + 4, drawPos.y, 320, 30);
                canvas.setColor(0x145200);
                canvas.fillRect(drawPos.x + 4, drawPos.y + 30, 320, 30);
                canvas.setColor(0xd0d0d0);
                canvas.fillRect(drawPos.x, drawPos.y, 4, 60);
                canvas.fillRect(drawPos.x + 4 + 320, drawPos.y, 4, 60);
                canvas.drawImage(yardMarkSprite, drawPos.x + 3 - 1, drawPos.y - 1, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 3 - 1, drawPos.y - 1 + 30, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 119 - 1, drawPos.y - 1, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 119 - 1, drawPos.y - 1 + 30, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 204 - 1, drawPos.y - 1, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 204 - 1, drawPos.y - 1 + 30, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 321 - 1, drawPos.y - 1, 20);
                canvas.drawImage(yardMarkSprite, drawPos.x + 321 - 1, drawPos.y - 1 + 30, 20);
            }
            // side markers are only drawn when a field edge is in view
            if(offsetX <= 69)
            {
                // Markers sit at field x 56 near the left edge, or at field x 251 when the view's
                // right side passes 251. With offsetX 20 the left markers land at screen x 36.
                numberX = 56 - offsetX;
            } else
            if(offsetX + viewRect.width > 251)
            {
                numberX = 251 - offsetX;
            } else
            {
                // Neither edge is in view, so the row index must be advanced here: continue skips
                // the increment at the loop's end, and without this the loop would never end.
                rowIndex++;
                continue;
            }
            // Field row for this screen row; only rows 2 to 10 carry yard numbers. Example:
            // offsetY 135 and rowIndex 2 give (135 + 120) / 60 = 4.
            fieldRow = (offsetY + rowIndex * 60) / 60;
            if(fieldRow > 1 && fieldRow < 11)
            {
                rowY = rowIndex * 60 - scrollPhase.y - 1 + 3;
                drawPos.x = numberX;
                drawPos.y = rowY;
                // yardNumberSprite is a tall strip of 13 by 9 cells. Clipping to markerRect shows
                // one cell, and drawing the strip higher by cell index × 9 selects which one.
                markerRect.set(drawPos.x, drawPos.y, 13, 9);
                if(markerRect.intersects(viewRect))
                {
                    canvas.setClip(markerRect.y, markerRect.x, markerRect.width, markerRect.height);
                    canvas.drawImage(yardNumberSprite, drawPos.x, drawPos.y, 20);
                }
                // Rows past 6 get an arrow below the number, and rows before 6 get one above; row
                // 6 gets none. Both arrows come from the 7 by 7 area 54 pixels down the strip, and
                // the lower one is also drawn 7 pixels further left.
                if(fieldRow > 6)
                {
                    drawPos.add(arrowOffsetBelow, false);
                    markerRect.set(drawPos.x, drawPos.y, 7, 7);
                    if(markerRect.intersects(viewRect))
                    {
                        canvas.setClip(markerRect.y, markerRect.x, markerRect.width, markerRect.height);
                        canvas.drawImage(yardNumberSprite, drawPos.x - 7, drawPos.y - 54, 20);
                    }
                }
                rowY -= 12;
                drawPos.x = numberX;
                drawPos.y = rowY;
                markerRect.set(drawPos.x, drawPos.y, 13, 9);
                if(markerRect.intersects(viewRect))
                {
                    // The cell index rises toward row 6 from both ends: rows 2 to 6 give 1 to 5,
                    // and rows 7 to 10 give 4 to 1. Row 9 gives 11 − 9 = 2, which draws the cell
                    // 18 pixels down.
                    if(fieldRow < 7)
                    {
                        tensDigit = fieldRow - 1;
                    } else
                    {
                        tensDigit = 11 - fieldRow;
                    }
                    canvas.setClip(markerRect.y, markerRect.x, markerRect.width, markerRect.height);
                    canvas.drawImage(yardNumberSprite, drawPos.x, drawPos.y - tensDigit * 9, 20);
                }
                if(fieldRow < 6)
                {
                    drawPos.add(arrowOffsetAbove, false);
                    markerRect.set(drawPos.x, drawPos.y, 7, 7);
                    if(markerRect.intersects(viewRect))
                    {
                        canvas.setClip(markerRect.y, markerRect.x, markerRect.width, markerRect.height);
                        canvas.drawImage(yardNumberSprite, drawPos.x, drawPos.y - 54, 20);
                    }
                }
            }
            rowIndex++;
        }
        // The marker line at Config.marker is drawn only when RouteLoader.enabledFlag is set, the
        // camera is out of phase 4, and Config.line exceeds the marker. Only the projected y is
        // used, so only z is written.
        if(RouteLoader.enabledFlag && cameraPhase != 4 && Config.line > Config.marker)
        {
            tmpVector.z = Config.marker;
            projectPosition(tmpVector, tmpPoint);
            drawPos.x = 0;
            drawPos.y = tmpPoint.y;
            canvas.setColor(0xff8000);
            markerRect.set(0, drawPos.y, viewRect.width, 2);
            if(markerRect.intersects(viewRect))
            {
                canvas.setClip(markerRect.y, markerRect.x, markerRect.width, markerRect.height);
                canvas.fillRect(0, drawPos.y, viewRect.width, 2);
            }
        }
        if(targetMarkShown)
        {
            canvas.setClip(viewRect.y, viewRect.x, viewRect.width, viewRect.height);
            // The mark is projected again on each draw, so it follows the scroll. It is a 15 by 8
            // cross in highlightColor.
            projectPosition(targetMarkPos, targetMarkScreen);
            canvas.setColor(highlightColor);
            canvas.drawLine(targetMarkScreen.x, targetMarkScreen.y, targetMarkScreen.x + 15, targetMarkScreen.y + 8);
            canvas.drawLine(targetMarkScreen.x + 15, targetMarkScreen.y, targetMarkScreen.x, targetMarkScreen.y + 8);
        }
    }

    static final void resetLayout()
    {
        // Scroll limits centre the field: width 320 plus 4 horizontally and height 720 vertically.
        // Bounds 240 by 320 give maxScrollX 4 + 40 = 44 (min −44) and maxScrollY 200 (min −200).
        minScrollX = -(maxScrollX = 4 + (320 - screenBounds.width) / 2);
        minScrollY = -(maxScrollY = (720 - screenBounds.height) / 2);
        // Starts idle in phase 4 at scroll (0, 0), with the target equal to the scroll so nothing
        // moves until a phase sets a new target.
        cameraPhase = 4;
        scrollX = 0;
        scrollY = 0;
        targetX = scrollX;
        targetY = scrollY;
        settleTimer = 0;
        if(cameraPos == null)
        {
            cameraPos = new Point();
        }
    }

    /**
     * Stores value as the horizontal scroll target, kept within [minScrollX, maxScrollX]; 60 with
     * a maximum of 44 becomes 44.
     */
    private static final void setClampedX(int value)
    {
        Renderer.targetX = value;
        if(value < minScrollX)
        {
            Renderer.targetX = minScrollX;
        }
        if(Renderer.targetX > maxScrollX)
        {
            Renderer.targetX = maxScrollX;
        }
    }

    /**
     * Works like setClampedX, but the lower bound reaches 50 further in camera mode 256 and 30
     * further otherwise, so the view can go past the negative-y scroll limit.
     */
    private static final void setClampedY(int value)
    {
        targetY = value;
        int minY = Renderer.minScrollY;
        if(CameraController.mode == 256)
        {
            minY -= 50;
        } else
        {
            minY -= 30;
        }
        if(targetY < minY)
        {
            targetY = minY;
        }
        if(targetY > maxScrollY)
        {
            targetY = maxScrollY;
        }
    }

    /**
     * Repeats the phase switch until a phase reports it is finished. A phase that changes
     * cameraPhase reports 0, so the new phase is evaluated in the same call. Phases advance 4 → 0
     * → 1 → 2 → 3 → 4 as RouteLoader.matchState and stateFrames change, and each finished phase
     * leaves a clamped target for the easing below.
     */
    static final void updateCamera()
    {
        int done = 0;
        while(done == 0)
        {
            int lastMode = Renderer.cameraPhase;
            switch(Renderer.cameraPhase)
            {
            case 0: // '\0'
            {
                int finished;
                // Phase 0 covers the time before play state 4. Once matchState is 4 it hands over
                // to phase 1, but only when stateFrames is non-zero; on frame 0 it just finishes.
                if(RouteLoader.matchState == 4)
                {
                    if(RouteLoader.stateFrames != 0)
                    {
                        Renderer.cameraPhase = 1;
                        finished = 0;
                    } else
                    {
                        finished = 1;
                    }
                } else
                {
                    if(CameraController.mode == 32)
                    {
                        cameraPos.x = CameraController.position.x;
                        cameraPos.y = CameraController.position.z;
                    } else
                    {
                        int index;
                        if(Config.playType == 1)
                        {
                            // Units are stored 11 per side, so index 0 or 11 is the first unit of
                            // a side; play type 1 frames the side opposite quarterbackTeam.
                            index = (RouteLoader.quarterbackTeam ^ 1) * 11;
                        } else
                        {
                            index = RouteLoader.quarterbackTeam * 11;
                        }
                        Unit unit = RouteLoader.units[index];
                        cameraPos.x = unit.position.x;
                        cameraPos.y = unit.position.z;
                        if(RouteLoader.getDirection() >= 0)
                        {
                            // A non-negative RouteLoader.getDirection() shifts the view a third of
                            // Geometry.viewHeight toward negative z.
                            cameraPos.y -= Geometry.viewHeight / 3;
                        }
                        if(RouteLoader.hasBallHolder())
                        {
                            Vec3 pos;
                            clampToBounds((pos = RouteLoader.getBallHolder().position).x, pos.z, cameraPos);
                        }
                        if(RouteLoader.hasBallHolder())
                        {
                            Vec3 pos;
                            clampToBounds((pos = RouteLoader.getBallHolder().position).x, pos.z, cameraPos);
                        }
                    }
                    setClampedX((cameraPos.x << 9) / 16384);
                    setClampedY((cameraPos.y << 9) / 16384);
                    // settleTimer is 0 on the first pass after a phase change, and after
                    // resetLayout, so entering phase 0 jumps the scroll to its target instead of
                    // easing.
                    if(settleTimer == 0)
                    {
                        snapTarget();
                    }
                    finished = 1;
                }
                done = finished;
                break;
            }

            case 1: // '\001'
            {
                int finished;
                // Phase 1 follows the camera target during play. It hands over to phase 2 once
                // receiver selection starts or RouteLoader.hasNoResult turns false.
                if(!RouteLoader.receiverSelect && RouteLoader.hasNoResult())
                {
                    Unit unit = RouteLoader.getCameraTarget();
                    int tx = 0;
                    int ty = 0;
                    // A non-zero useFocus makes clampToBounds keep (tx, ty) in view. With no
                    // camera target it uses the controller's target point, but only when
                    // possession is 0 and the target mark is shown; otherwise it uses the ball
                    // holder.
                    int useFocus = 0;
                    if(CameraController.mode == 32)
                    {
                        cameraPos.x = CameraController.position.x;
                        cameraPos.y = CameraController.position.z;
                    } else
                    {
                        if(unit == null)
                        {
                            if(CameraController.targetIndex != -1)
                            {
                                unit = RouteLoader.units[CameraController.targetIndex];
                            }
                            tx = CameraController.targetX;
                            ty = CameraController.targetY;
                            useFocus = Config.possession == 0 && targetMarkShown ? 1 : 0;
                        }
                        if(unit != null)
                        {
                            cameraPos.x = unit.position.x;
                            // Frames the unit with the view shifted a sixth of its height toward
                            // positive z.
                            cameraPos.y = unit.position.z + Geometry.viewHeight / 6;
                            if(useFocus == 0 && RouteLoader.hasBallHolder())
                            {
                                Vec3 pos;
                                tx = (pos = RouteLoader.getBallHolder().position).x;
                                ty = pos.z;
                                useFocus = 1;
                            }
                        } else
                        {
                            cameraPos.x = CameraController.position.x;
                            cameraPos.y = CameraController.position.z;
                        }
                        if(useFocus != 0)
                        {
                            clampToBounds(tx, ty, cameraPos);
                        }
                    }
                    setClampedX((cameraPos.x << 9) / 16384);
                    setClampedY((cameraPos.y << 9) / 16384);
                    finished = 1;
                } else
                {
                    Renderer.cameraPhase = 2;
                    finished = 0;
                }
                done = finished;
                break;
            }

            case 2: // '\002'
            {
                int finished;
                // Phase 2 runs while matchState stays 4. The view goes to a held ball's holder,
                // otherwise to the controller's target unit (mode 2, quarterbackTeam 1), otherwise
                // to the controller position.
                if(RouteLoader.matchState != 4)
                {
                    if(RouteLoader.stateFrames == 0)
                    {
                        finished = 1;
                    } else
                    {
                        Renderer.cameraPhase = 3;
                        finished = 0;
                    }
                } else
                {
                    int followBall = 1;
                    if(RouteLoader.ballHeld)
                    {
                        followBall = 0;
                    }
                    if(RouteLoader.quarterbackTeam == 1 && CameraController.mode == 2 && CameraController.targetIndex != -1)
                    {
                        followBall = 0;
                        cameraPos.x = RouteLoader.units[CameraController.targetIndex].position.x;
                        cameraPos.y = RouteLoader.units[CameraController.targetIndex].position.z;
                    }
                    if(RouteLoader.ballHeld)
                    {
                        Vec3 pos = RouteLoader.getBallHolder().position;
                        cameraPos.x = pos.x;
                        cameraPos.y = pos.z;
                    } else
                    if(followBall != 0)
                    {
                        cameraPos.x = CameraController.position.x;
                        // The offset depends on whether quarterbackTeam matches Config.possession:
                        // a sixth of the view toward positive z when they differ, a third toward
                        // negative z when they match.
                        if(RouteLoader.quarterbackTeam != Config.possession)
                        {
                            cameraPos.y = CameraController.position.z + Geometry.viewHeight / 6;
                        } else
                        {
                            cameraPos.y = CameraController.position.z - Geometry.viewHeight / 3;
                        }
                    }
                    // In mode 128, with possession non-zero and the ball not held, the view sits
                    // on getBallHolder's position and is clamped so the controller's target point
                    // stays in frame.
                    if(CameraController.mode == 128 && Config.possession != 0 && !RouteLoader.ballHeld)
                    {
                        Vec3 pos = RouteLoader.getBallHolder().position;
                        cameraPos.x = pos.x;
                        cameraPos.y = pos.z + Geometry.viewHeight / 6;
                        clampToBounds(CameraController.targetX, CameraController.targetY, cameraPos);
                    }
                    setClampedX((cameraPos.x << 9) / 16384);
                    setClampedY((cameraPos.y << 9) / 16384);
                    finished = 1;
                }
                done = finished;
                break;
            }

            case 3: // '\003'
            {
                // Phase 3 covers matchState 5 and leaves for phase 4 once the state changes on a
                // non-zero frame. The second clamp runs last, so the controller position wins when
                // it and the ball holder cannot both fit.
                int finished;
                if(RouteLoader.matchState != 5)
                {
                    if(RouteLoader.stateFrames == 0)
                    {
                        finished = 1;
                    } else
                    {
                        Renderer.cameraPhase = 4;
                        finished = 0;
                    }
                } else
                {
                    cameraPos.x = CameraController.position.x;
                    cameraPos.y = CameraController.position.z - Geometry.viewHeight / 3;
                    if(RouteLoader.hasActiveUnit())
                    {
                        Vec3 pos;
                        clampToBounds((pos = RouteLoader.getBallHolder().position).x, pos.z, cameraPos);
                    }
                    clampToBounds(CameraController.position.x, CameraController.position.z, cameraPos);
                    setClampedX((cameraPos.x << 9) / 16384);
                    setClampedY((cameraPos.y << 9) / 16384);
                    finished = 1;
                }
                done = finished;
                break;
            }

            case 4: // '\004'
            {
                int finished;
                // Phase 4 idles while matchState is 2 and hands over to phase 0 otherwise.
                if(RouteLoader.matchState != 2)
                {
                    Renderer.cameraPhase = 0;
                    finished = 0;
                } else
                {
                    finished = 1;
                }
                done = finished;
                break;
            }
            }
            // Counts passes that stay in one phase, and resets to 0 on any change.
            if(Renderer.cameraPhase == lastMode)
            {
                settleTimer++;
            } else
            {
                settleTimer = 0;
            }
        }
        // move towards the target by at most 10 units per axis
        int dx = targetX - scrollX;
        int dy = targetY - scrollY;
        int ax = dx;
        if(dx < 0)
        {
            ax = -ax;
        }
        int ay = dy;
        if(dy < 0)
        {
            ay = -ay;
        }
        if(ax <= ay)
        {
            ax = ay;
        }
        // The step is scaled by the larger axis so its direction is kept: dx 30 and dy −15 give a
        // step of (10, −5). Division truncates, so the smaller axis may creep slowly until both
        // are within 10, and then the last step lands exactly.
        if(ax > 10)
        {
            dx = dx * 10 / ax;
            dy = dy * 10 / ax;
        }
        if(dx != 0 || dy != 0)
        {
            scrollX += dx;
            scrollY += dy;
        }
    }

    /**
     * Jumps the scroll straight to the target with no easing; phase 0 calls it while settleTimer
     * is 0.
     */
    static final void snapTarget()
    {
        scrollX = targetX;
        scrollY = targetY;
    }

    /**
     * Screen offset of the view's top-left corner: scroll minus origin, the same shift
     * projectPosition applies. It suits drawScreen's offset arguments.
     */
    static final int getOffsetX()
    {
        return scrollX - originX;
    }

    static final int getOffsetY()
    {
        return scrollY - originY;
    }

    /**
     * Moves p so the point (x, y) stays inside the view with margins: 640 on both sides
     * horizontally, 1280 on the negative-y side and 640 on the positive side. Example: viewWidth
     * 7680 and x 0 limit p.x to [−3200, 3200]. If the window is too small for the margins, the
     * lower bound wins because it is tested first.
     */
    private static final void clampToBounds(int x, int y, Point p)
    {
        int maxX = x + Geometry.viewWidth / 2 - 640;
        int minX = x - Geometry.viewWidth / 2 + 640;
        int maxY = y + Geometry.viewHeight / 2 - 1280;
        int minY = y - Geometry.viewHeight / 2 + 640;
        if(p.x < minX)
        {
            p.x = minX;
        } else
        if(p.x > maxX)
        {
            p.x = maxX;
        }
        if(p.y < minY)
        {
            p.y = minY;
        } else
        if(p.y > maxY)
        {
            p.y = maxY;
        }
    }

    static final void drawPassMeter(Painter canvas)
    {
        // The full time shrinks as the quarterback's primaryRate falls below 7: 4000 − (7 − rate)
        // × 500, so rate 5 gives 3000. fill is passTimeout as a fraction in 1/256 units, with
        // negatives raised to 0.
        int fullTime = 4000 - (7 - RouteLoader.getQuarterback().profile.primaryRate) * 500;
        int fill;
        if((fill = (RouteLoader.passTimeout << 8) / fullTime) < 0)
        {
            fill = 0;
        }
        int barWidth = fill * Geometry.meterWidth >> 8;
        int red;
        int green;
        // Below 192/256, red is full and green rises from 0; from 192 up, green is full and red
        // falls. Example: fill 96 gives green 256 − (96 × 256) / 192 = 128.
        if(fill < 192)
        {
            red = 255;
            green = 256 - (192 - fill << 8) / 192;
        } else
        {
            red = (256 - fill << 8) / 64;
            green = 255;
        }
        canvas.setColor(red << 16 | green << 8);
        int footer = StatusBar.height;
        // The clip and the bar are both raised by StatusBar.height so the meter sits above the
        // status bar.
        canvas.setClip(0, Geometry.meterClipY - footer, Geometry.meterClipWidth, 15);
        canvas.fillRect(31, Geometry.meterY - footer, barWidth, 7);
        Sequence seq = Sound.getText(13);
        // 与 StatusBar.draw 同一锚点：两处画的同一软键标签重合
        if(StatusBar.softKeyCommands[1] != 119)
        {
            Input.drawTextBox(canvas, Geometry.font, 0xffffff, seq, StatusBar.labelRects[1], 10);
        } else
        {
            Input.drawTextBox(canvas, Geometry.font, 0xffffff, seq, StatusBar.labelRects[0], 6);
        }
    }

    static final void drawLabels(Painter canvas)
    {
        canvas.setClip(hudRect.y, hudRect.x, hudRect.width, hudRect.height);
        Input.drawBox(canvas, hudRect, 0, true);
        // Rows sit a quarter and three quarters of the way down panelRect; height 17 gives offsets
        // 4 and 12. Row 2 reuses the score column x2 so the two scores line up. panelRect exists
        // only after initHud.
        int row1Y = panelRect.x + panelRect.height / 4;
        // 中心位置按 128 像素宽、小号字排开：上行 队名 比分 暂停 档数与距离，下行 队名 比分 节 时间 球的位置
        int x1 = panelRect.y + 9;
        Input.drawText(canvas, fontRef, 0xffffff, Config.home.name, x1, row1Y, 3);
        int x2 = x1 + 18;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[0], x2, row1Y, 3);
        int x3 = x2 + 22;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[6], x3, row1Y, 3);
        int x4 = x3 + 46;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[4], x4, row1Y, 3);
        int row2Y = row1Y + panelRect.height / 2;
        Input.drawText(canvas, fontRef, 0xffffff, Config.away.name, x1, row2Y, 3);
        int x6 = x2;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[1], x6, row2Y, 3);
        int x7 = x6 + 19;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[2], x7, row2Y, 3);
        int x8 = x7 + 26;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[3], x8, row2Y, 3);
        int x9 = x8 + 34;
        Input.drawText(canvas, fontRef, 0xffffff, textLabels[5], x9, row2Y, 3);
    }

    /**
     * Rebuilds every label except 3, the clock, which tick owns, from Config and RouteLoader; it
     * is meant to run again whenever score, quarter, down or line changes.
     */
    static final void updateScoreboard()
    {
        textLabels[0].setLength(0);
        textLabels[0].append(Config.scores[0]);
        textLabels[1].setLength(0);
        textLabels[1].append(Config.scores[1]);
        textLabels[2].setLength(0);
        // Quarters 0 to 3 print as 1 to 4 with an ordinal suffix; 4 and above print OT, which also
        // keeps ordinalSuffixIds in range.
        if(Config.quarter >= 4)
        {
            textLabels[2].append("OT");
        } else
        {
            textLabels[2].append(Config.quarter + 1);
            Sound.appendText(ordinalSuffixIds[Config.quarter], textLabels[2]);
        }
        // Down and distance appear only for downs 0 to 3 outside play type 1; otherwise labels 4
        // and 5 are emptied.
        if(Config.down < 4 && Config.playType != 1)
        {
            int toGo;
            // Distance is |marker − line| / 192, held to 1..99: a gap of 1920 shows 10, and a gap
            // of 100 shows 1.
            if((toGo = Math.abs(Config.marker - Config.line) / 192) > 99)
            {
                toGo = 99;
            }
            if(toGo < 1)
            {
                toGo = 1;
            }
            textLabels[4].setLength(0);
            textLabels[4].append(Config.down + 1);
            Sound.appendText(ordinalSuffixIds[Config.down], textLabels[4]);
            textLabels[4].append(" AND ");
            textLabels[4].append(toGo);
            int fromMidfield;
            // line / 192 is the signed count from midfield. Positive counts name quarterbackTeam,
            // others the opposing side, and the number shown is 50 minus the count. Example: line
            // −3840 gives −20, the other side, and 30. Counts of 0, including lines within 191 of
            // zero, print THE 50.
            int side = (fromMidfield = Config.line / 192) > 0 ? RouteLoader.quarterbackTeam : RouteLoader.quarterbackTeam ^ 1;
            if(fromMidfield < 0)
            {
                fromMidfield = -fromMidfield;
            }
            int yardLine = 50 - fromMidfield;
            textLabels[5].setLength(0);
            if(yardLine == 50)
            {
                textLabels[5].append("THE 50");
            } else
            {
                Sequence name;
                if(side == 1)
                {
                    name = Config.away.name;
                } else
                {
                    name = Config.home.name;
                }
                textLabels[5].append(name);
                textLabels[5].append(Sound.separator);
                textLabels[5].append(yardLine);
            }
        } else
        {
            textLabels[4].setLength(0);
            textLabels[5].setLength(0);
        }
        textLabels[6].setLength(0);
        textLabels[6].append("TO: ");
        textLabels[6].append(Config.timeouts);
    }

    static final boolean handleKey(int keys)
    {
        // Command 119 closes the menu, stops a running clock, sets Config flag 1 and moves
        // Geometry to state 6; key handling then continues as usual.
        if(Input.commandPressed && Input.command == 119)
        {
            closeMenu();
            if(RouteLoader.clockRunning)
            {
                RouteLoader.stopClock();
            }
            Config.setFlag(1, true);
            Geometry.setState(6);
        }
        // While collecting, only the 0x1010 bits act: they start receiver selection for
        // quarterbackTeam 1 when canOpenMenu allows. Returning true here ends handling for the
        // frame.
        if(menuState == 3)
        {
            if((keys & 0x1010) != 0 && RouteLoader.quarterbackTeam == 1 && canOpenMenu())
            {
                RouteLoader.setReceiverSelect(true);
            }
            return true;
        }
        // Navigation works only once the menu is fully open. 0x804 moves up and 0x2008 moves down,
        // both wrapping (index 0 of 3 goes to 2). Each move resets the open amount to 0, and tick
        // raises it by 33, so the next move is taken four ticks later.
        if(slotCodes[0] >= 127)
        {
            if((keys & 0x804) != 0)
            {
                slotCodes[0] = 0;
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                } else
                {
                    selectedIndex = itemCount - 1;
                }
            }
            if((keys & 0x2008) != 0)
            {
                slotCodes[0] = 0;
                if(selectedIndex < itemCount - 1)
                {
                    selectedIndex++;
                } else
                {
                    selectedIndex = 0;
                }
            }
        }
        // Keys also reach the active unit when it belongs to the side other than quarterbackTeam.
        if(keys != 0 && RouteLoader.hasActiveUnit() && RouteLoader.quarterbackTeam != RouteLoader.getActiveUnit().side)
        {
            RouteLoader.getActiveUnit().onInput(keys);
        }
        if(Input.commandPressed && Input.command == 13)
        {
            closeMenu();
        }
        // The 0x1010 bits confirm the highlighted action, but only more than 10 frames after
        // lastOpenTime. setMenuTimes leaves lastOpenTime at 100000, so confirming waits until
        // openActionMenu stamps a real frame.
        if((keys & 0x1010) != 0 && RouteLoader.stateFrames - lastOpenTime > 10)
        {
            if(RouteLoader.quarterbackTeam != 0)
            {
                RouteLoader.setControlled(RouteLoader.candidates[RouteLoader.candidateIndex]);
            }
            RouteLoader.passAiming = false;
            RouteLoader.passMode = false;
            // The slot's code picks the move. Codes without a case, such as 3 and 13, do nothing,
            // but every code is still stored as chosenAction before resetMenu returns the menu to
            // collecting.
            switch(slotCodes[1 + selectedIndex])
            {
            default:
                break;

            case 0: // '\0'
                RouteLoader.getActiveUnit().hurdle();
                break;

            case 1: // '\001'
                RouteLoader.getActiveUnit().stiffArm();
                break;

            case 2: // '\002'
                RouteLoader.getActiveUnit().spin();
                break;

            case 4: // '\004'
                RouteLoader.getActiveUnit().hardCount();
                break;

            case 5: // '\005'
                RouteLoader.getActiveUnit().dive();
                break;

            case 6: // '\006'
                RouteLoader.getActiveUnit().speedBurst();
                break;

            case 7: // '\007'
                RouteLoader.getActiveUnit().intercept();
                break;

            case 8: // '\b'
                RouteLoader.getActiveUnit().swat();
                break;

            case 9: // '\t'
                RouteLoader.getActiveUnit().stripBall();
                break;

            case 10: // '\n'
                RouteLoader.getActiveUnit().diveTackle();
                break;

            case 11: // '\013'
                RouteLoader.getActiveUnit().coverUp();
                break;

            case 12: // '\f'
                RouteLoader.getActiveUnit().runOutOfBounds();
                break;

            case 14: // '\016'
                RouteLoader.getActiveUnit().shedBlock();
                break;

            case 15: // '\017'
                RouteLoader.getActiveUnit().bullRush();
                break;

            case 16: // '\020'
                RouteLoader.getActiveUnit().swimMove();
                break;
            }
            RouteLoader.getActiveUnit().chosenAction = slotCodes[1 + selectedIndex];
            resetMenu();
        }
        return false;
    }

    // 动作菜单收集阶段（menuState 3）加入一个动作项，由 Unit.offerActions 逐项调用
    static final boolean addAction(int code)
    {
        // Code 4 is refused, as is any offer made outside the collecting state or while
        // canOpenMenu is false.
        if(code == 4)
        {
            return false;
        }
        if(menuState != 3)
        {
            return false;
        }
        if(!canOpenMenu())
        {
            return false;
        }
        // Fills the first free slot among 1 to 6 and refuses a seventh offer. selectedIndex moves
        // to the middle item: after the third offer, itemCount 3 gives index 1.
        for(int i = 0; i < 6; i++)
        {
            if(slotCodes[i + 1] == -1)
            {
                slotCodes[i + 1] = code;
                selectedIndex = ++itemCount >> 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Places both stamps far from any real frame. lastResetTime −100000 lets canOpenMenu's
     * 10-frame wait pass at once, and lastOpenTime 100000 holds back confirmation in handleKey
     * until openActionMenu stamps it.
     */
    static final void setMenuTimes()
    {
        lastResetTime = -100000;
        lastOpenTime = 100000;
    }

    // 清空动作项，回到收集阶段（menuState 3）
    static final void resetMenu()
    {
        // Slot 0 is cleared too, so the open amount reads −1 until an opening animates it.
        // Stamping lastResetTime makes canOpenMenu return false for frames 1 to 9 after the reset,
        // though not on the reset frame itself.
        for(int i = 0; i < 7; i++)
        {
            slotCodes[i] = -1;
        }
        menuState = 3;
        itemCount = 0;
        selectedIndex = 0;
        lastResetTime = RouteLoader.stateFrames;
        Input.clearSoftkey(13);
    }

    // 收集完毕后打开动作菜单：慢动作并锁住方向键，直到选中或关闭（已打开的菜单不重新打开，确认键留给菜单选定动作）
    static final void openActionMenu()
    {
        if(menuState != 3 || !canOpenMenu())
        {
            return;
        }
        // tick holds passTimeout at 10 on each tick while menuState is not 3, so the 100 set here
        // lasts only until the next tick.
        menuState = 0;
        lastOpenTime = RouteLoader.stateFrames;
        RouteLoader.passAiming = true;
        RouteLoader.passMode = true;
        RouteLoader.passTimeout = 100;
        RouteLoader.setSpeed(25);
        RouteLoader.setSelectionMode(0);
        Input.setSoftkey(13, 4);
    }

    /**
     * Starts the closing animation: tick lowers slotCodes[0] by 33 per tick and calls resetMenu
     * once it falls below 0.
     */
    private static void closeMenu()
    {
        menuState = 2;
        RouteLoader.passAiming = false;
        RouteLoader.passMode = false;
        Input.clearSoftkey(13);
    }

    /**
     * In the collecting state it can show the controlled unit's last action while that action is
     * still in effect. In other states except closing it shows the highlighted action, or text 77
     * when nothing was offered. Then it draws the prompt icon, or the arrows and the unit marker.
     */
    static final void drawOverlay(Painter canvas)
    {
        canvas.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        int showText = 0;
        Sound.textBuffer.setLength(0);
        if(menuState == 3)
        {
            int hover;
            boolean showLastAction;
            // hoverSlot is the action last highlighted in an open menu. Each case checks that the
            // action is still in effect, through sprite flag bits or the unit's own checks; codes
            // without a case count as not in effect.
            if((hover = hoverSlot) != -1 && RouteLoader.matchState == 4 && RouteLoader.hasControlled() && RouteLoader.units[RouteLoader.controlledIndex].cooldownTimer > 0)
            {
                boolean inEffect = false;
                Unit unit = RouteLoader.units[RouteLoader.controlledIndex];
                switch(hover)
                {
                default:
                    break;

                case 0: // '\0'
                    inEffect = (unit.sprite.flags & 0x10) != 0;
                    break;

                case 1: // '\001'
                    inEffect = (unit.sprite.flags & 0x20) != 0;
                    break;

                case 2: // '\002'
                    inEffect = (unit.sprite.flags & 0x300) != 0;
                    break;

                case 5: // '\005'
                    inEffect = (unit.sprite.flags & 0x80) != 0;
                    break;

                case 6: // '\006'
                    inEffect = unit.isBursting();
                    break;

                case 7: // '\007'
                    inEffect = unit.interceptBonus() > 0;
                    break;

                case 8: // '\b'
                    inEffect = unit.swatActiveBonus() > 0;
                    break;
                }
                showLastAction = inEffect;
            } else
            {
                showLastAction = false;
            }
            if(showLastAction && RouteLoader.quarterbackTeam == 0 && RouteLoader.hasControlled() && RouteLoader.getControlled().cooldownTimer > 0)
            {
                // actionLabels is indexed by chosenAction, so this relies on chosenAction being a
                // code from 0 to 16.
                Sound.textBuffer.append(actionLabels[RouteLoader.getControlled().chosenAction]);
                showText = 1;
            }
        } else
        if(menuState != 2)
        {
            if(itemCount == 0)
            {
                Sound.appendText(77, Sound.textBuffer);
            } else
            {
                Sound.textBuffer.append(actionLabels[slotCodes[1 + selectedIndex]]);
            }
            showText = 1;
        }
        // Collecting with the menu available: the prompt icon is centred 11 pixels above the
        // status bar. With highlightActive it grows to 16 pixels, moves 3 pixels up and left, and
        // switches colour every two frames.
        if(canOpenMenu() && menuState == 3)
        {
            if(showText != 0)
            {
                drawPanel(canvas, Sound.textBuffer);
            } else
            {
                descriptionText.setLength(0);
            }
            int blink = 0;
            if(highlightActive)
            {
                blink = RouteLoader.stateFrames >> 1 & 1;
            }
            if(blink == 0)
            {
                canvas.setColor(0xff00);
            } else
            {
                canvas.setColor(0xffff00);
            }
            // Centres an 11-pixel icon: canvas width 240 gives (240 − 11) >> 1 = 114.
            int cx = GameCanvas.instance.getWidth() - 11 >> 1;
            int cy = GameCanvas.instance.getHeight() - StatusBar.height - 11;
            if(highlightActive)
            {
                cx -= 3;
                cy -= 3;
                canvas.drawRect(cx, cy, 16, 16);
                canvas.drawLine(cx + 7, cy + 4, cx + 9, cy + 4);
                canvas.drawLine(cx + 6, cy + 5, cx + 10, cy + 5);
                canvas.drawLine(cx + 5, cy + 6, cx + 11, cy + 6);
                canvas.drawLine(cx + 4, cy + 7, cx + 12, cy + 7);
                canvas.drawLine(cx + 3, cy + 8, cx + 13, cy + 8);
                canvas.drawLine(cx + 2, cy + 9, cx + 14, cy + 9);
                canvas.drawLine(cx + 1, cy + 10, cx + 15, cy + 10);
                canvas.drawLine(cx + 1, cy + 11, cx + 15, cy + 11);
                canvas.drawLine(cx + 1, cy + 12, cx + 15, cy + 12);
                canvas.drawLine(cx + 1, cy + 13, cx + 15, cy + 13);
            } else
            {
                canvas.drawRect(cx, cy, 10, 10);
                canvas.drawLine(cx + 5, cy + 2, cx + 5, cy + 2);
                canvas.drawLine(cx + 4, cy + 3, cx + 6, cy + 3);
                canvas.drawLine(cx + 3, cy + 4, cx + 7, cy + 4);
                canvas.drawLine(cx + 2, cy + 5, cx + 8, cy + 5);
                canvas.drawLine(cx + 1, cy + 6, cx + 9, cy + 6);
                canvas.drawLine(cx + 1, cy + 7, cx + 9, cy + 7);
            }
        } else
        if(menuState == 3)
        {
            if(showText != 0)
            {
                drawPanel(canvas, Sound.textBuffer);
            } else
            {
                descriptionText.setLength(0);
            }
        } else
        {
            // Menu opening, open or closing: hoverSlot remembers the highlighted code for the
            // collecting-state check above. Arrows appear only when there is more than one item.
            hoverSlot = slotCodes[1 + selectedIndex];
            if(showText != 0)
            {
                drawPanel(canvas, Sound.textBuffer);
            } else
            {
                descriptionText.setLength(0);
            }
            if(itemCount > 1)
            {
                int arrowY = GameCanvas.instance.getHeight() - StatusBar.height - 17;
                canvas.drawImage(arrowSprites[0], 5, arrowY + 3 + 5, 0);
                canvas.drawImage(arrowSprites[1], GameCanvas.instance.getWidth() - 6 - 5, arrowY + 3 + 5, 0);
            }
            // The marker over the active unit blinks: it is hidden whenever bit value 4 of
            // stateFrames is set, so it shows for four frames and hides for four.
            if(RouteLoader.hasActiveUnit() && menuState != 3 && (RouteLoader.stateFrames & 4) == 0)
            {
                Unit unit = RouteLoader.getActiveUnit();
                projectPosition(unit.position, markerPoint);
                canvas.setColor(0xffff00);
                // Four shrinking lines (9, 7, 5 and 3 pixels wide) form a triangle whose top-left
                // starts 5 pixels left of and 7 above the unit's projected point.
                int x = (markerPoint.x - 2 - 3);
                int x2 = x + 8;
                int y = markerPoint.y - 1 - 6;
                for(int i = 0; i < 4; i++)
                {
                    canvas.drawLine(x, y, x2, y);
                    x++;
                    x2--;
                    y++;
                }
            }
        }
    }

    /**
     * Copies seq into descriptionText and draws a box just above the status bar, one font line
     * plus 1% of the canvas height tall (font 14 on 320 gives 17), with the text at anchor 3. It
     * then calls Sound.formatText(13, seq) and draws descriptionText again at anchor 1. Outside
     * the collecting state, seq also goes into a softkey label area.
     */
    private static void drawPanel(Painter canvas, Sequence seq)
    {
        descriptionText.setLength(0);
        descriptionText.append(seq);
        canvas.setColor(0);
        int h = Geometry.font.getHeight() + 1 * GameCanvas.instance.getHeight() / 100;
        listRect.set(0, GameCanvas.instance.getHeight() - StatusBar.height - h, GameCanvas.instance.getWidth(), h);
        Input.drawBox(canvas, listRect, 0, true);
        Input.drawTextBox(canvas, Geometry.font, 0xffffff, descriptionText, listRect, 3);
        Sound.formatText(13, seq);
        Input.drawTextBox(canvas, Geometry.font, 0xffffff, descriptionText, listRect, 1);
        if(menuState != 3)
        {
            if(StatusBar.softKeyCommands[1] != 119)
            {
                Input.drawTextBox(canvas, Geometry.font, 0xffffff, seq, StatusBar.labelRects[1], 10);
            } else
            {
                Input.drawTextBox(canvas, Geometry.font, 0xffffff, seq, StatusBar.labelRects[0], 6);
            }
        }
    }

    /**
     * Decides whether actions may be offered. As a side effect it sets highlightActive when
     * nearestDist[0] is below 331776 (576 squared). An early false within 9 frames of resetMenu
     * returns before highlightActive is cleared, so the old value stays.
     */
    private static boolean canOpenMenu()
    {
        if(RouteLoader.stateFrames != lastResetTime && RouteLoader.stateFrames - lastResetTime < 10)
        {
            return false;
        }
        highlightActive = false;
        if(RouteLoader.matchState != 4)
        {
            return false;
        }
        // Camera modes 4, 32, 64, 128 and 256 block the menu, as does a pending message.
        switch(CameraController.mode)
        {
        case 4: // '\004'
        case 32: // ' '
        case 64: // '@'
        case 128: // '\200'
        case 256: // '\u0100'
            return false;

        default:
            if(messageTimer != 0)
            {
                return false;
            }
            // For quarterbackTeam 0 the controlled unit decides: no controlled unit, role 4, or a
            // running cooldown gives false.
            if(RouteLoader.quarterbackTeam == 0)
            {
                if(RouteLoader.hasControlled())
                {
                    Unit unit;
                    if((unit = RouteLoader.getControlled()).role == 4)
                    {
                        return false;
                    }
                    if(unit.cooldownTimer <= 0)
                    {
                        unit.findNearestEnemy(nearestDist, true, false);
                        if(nearestDist[0] < 331776)
                        {
                            highlightActive = true;
                        }
                        return true;
                    }
                }
                return false;
            }
            // Otherwise the result is always true. The loop stops at the first of units 0 to 10
            // whose receiverScore is below 14745600, after the highlight test; if none qualifies,
            // true is returned with no highlight test.
            for(int i = 0; i < 11; i++)
            {
                if(RouteLoader.receiverScore(RouteLoader.units[i]) >= 14745600)
                {
                    continue;
                }
                // In mode 2 both the camera target's nearest enemy and its distance to the player
                // must be under the threshold. During receiver selection only the controlled
                // unit's nearest enemy is checked.
                if(CameraController.mode == 2)
                {
                    Unit unit;
                    (unit = RouteLoader.getCameraTarget()).findNearestEnemy(nearestDist, true, false);
                    if(nearestDist[0] < 331776 && unit.distanceSqToPlayer() < 331776)
                    {
                        highlightActive = true;
                    }
                } else
                if(RouteLoader.receiverSelect)
                {
                    RouteLoader.getControlled().findNearestEnemy(nearestDist, true, false);
                    if(nearestDist[0] < 331776)
                    {
                        highlightActive = true;
                    }
                }
                return true;
            }

            return true;
        }
    }

    /**
     * Seven load steps, each run when Geometry.loadStepPending allows, each ending in
     * Engine.loadStep, with any exception sent to Geometry.onLoadError. The first two allocate
     * objects once, guarded by firstInit, which the second step clears. The later steps reset HUD
     * and menu state and reload labels and arrow sprites on every call.
     */
    static final void initHud()
    {
        if(Geometry.loadStepPending())
        {
            try
            {
                if(firstInit)
                {
                    targetMarkShown = false;
                    targetMarkPos = new Vec3();
                    targetMarkScreen = new Point();
                    highlightColor = lowThreatColor;
                    phaseTimerA = new Roster(0);
                    phaseTimerB = new Roster(4);
                }
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                if(firstInit)
                {
                    receiverMarkers = new Cursor[4];
                    for(int i = 0; i < 4; i++)
                    {
                        receiverMarkers[i] = new Cursor(i);
                    }
                    offscreenMarker = new Cursor(5);
                    markerPoint = new Point();
                    firstInit = false;
                }
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                // Per-match reset: the Roster timers, the target mark and both marker kinds start
                // hidden or cleared.
                phaseTimerA.reset();
                phaseTimerB.reset();
                targetMarkShown = false;
                receiverMarkersShown = false;
                offscreenMarkerShown = false;
                if(panelRect == null)
                {
                    panelRect = new Rect();
                    // Inset 2% of the canvas width on each side of the HUD strip: width 240 gives
                    // 480 / 100 = 4, so the panel is hudRect.width − 8 wide.
                    panelRect.set(hudRect.y + 2 * GameCanvas.instance.getWidth() / 100, hudRect.x, hudRect.width - (2 * GameCanvas.instance.getWidth() / 100 << 1), hudRect.height);
                    new Rect();
                    textLabels = new Sequence[7];
                    for(int i = 0; i < 7; i++)
                    {
                        textLabels[i] = new Sequence(32);
                    }
                    fontRef = Geometry.font;
                }
                lastSeconds = 0;
                // Emptying the clock label makes the next tick rebuild it even if the second count
                // has not changed.
                textLabels[3].setLength(0);
                updateScoreboard();
                clearMessage();
                // setReceiverMarkers reads receiverMarkers, which the second step creates, so this
                // step must run after it.
                setReceiverMarkers(false);
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                if(listRect == null)
                {
                    listRect = new Rect();
                }
                // Starts the menu collecting with every slot empty and nothing hovered, matching
                // the state resetMenu produces.
                menuState = 3;
                selectedIndex = 0;
                itemCount = 0;
                hoverSlot = -1;
                for(int i = 0; i < 7; i++)
                {
                    slotCodes[i] = -1;
                }
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                // actionLabels is indexed by action code; the text ids do not follow code order
                // (code 6 uses 248, codes 11 and 12 are swapped).
                actionLabels[0] = null;
                actionLabels[0] = Sound.getText(232);
                actionLabels[1] = Sound.getText(233);
                actionLabels[2] = Sound.getText(234);
                actionLabels[3] = Sound.getText(235);
                actionLabels[4] = Sound.getText(236);
                actionLabels[5] = Sound.getText(237);
                actionLabels[6] = Sound.getText(248);
                actionLabels[7] = Sound.getText(238);
                actionLabels[8] = Sound.getText(239);
                actionLabels[9] = Sound.getText(240);
                actionLabels[10] = Sound.getText(241);
                actionLabels[11] = Sound.getText(246);
                actionLabels[12] = Sound.getText(245);
                actionLabels[13] = Sound.getText(242);
                actionLabels[14] = Sound.getText(243);
                actionLabels[15] = Sound.getText(244);
                actionLabels[16] = Sound.getText(247);
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                Image sheet = Sound.loadImage(34);
                // Cuts two 6 by 11 cells at x 0 and 17, and two 11 by 6 cells at (7, 0) and (7,
                // 5), from one sheet; drawOverlay draws the first two as side arrows.
                arrowSprites[0] = Sound.subImage(sheet, 0, 0, 6, 11);
                arrowSprites[1] = Sound.subImage(sheet, 17, 0, 6, 11);
                arrowSprites[2] = Sound.subImage(sheet, 7, 0, 11, 6);
                arrowSprites[3] = Sound.subImage(sheet, 7, 5, 11, 6);
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
        if(Geometry.loadStepPending())
        {
            try
            {
                setMenuTimes();
                descriptionText.setLength(0);
                Engine.loadStep();
            }
            catch(Exception _ex)
            {
                Geometry.onLoadError();
            }
        }
    }

    static final void tick()
    {
        // Counts messageTimer down and clears the message when it reaches 0; a timer already at 0
        // stays idle.
        if(messageTimer > 0 && --messageTimer == 0)
        {
            clearMessage();
        }
        // Clock in whole seconds, rounded up: Config.clock 61001 gives 62, shown as 01:02. The
        // text is rebuilt only when the second changes or the label is empty.
        int seconds = (Config.clock + 1000 - 1) / 1000;
        if(lastSeconds != seconds || textLabels[3].length() == 0)
        {
            lastSeconds = seconds;
            textLabels[3].setLength(0);
            int sec = seconds % 60;
            int min = seconds / 60;
            timeText.setLength(0);
            if(min < 10)
            {
                timeText.append(0);
            }
            timeText.append(min);
            timeText.append(":");
            if(sec < 10)
            {
                timeText.append(0);
            }
            timeText.append(sec);
            textLabels[3].append(timeText);
        }
        phaseTimerA.update();
        phaseTimerB.update();
        Unit unit = RouteLoader.getActiveUnit();
        // Shows the off-screen marker when the active unit leaves the view with margin 10, hides
        // it when the unit returns, and always hides it in camera mode 32. The active unit is
        // dereferenced directly, so one must exist whenever tick runs.
        if(offscreenMarkerShown)
        {
            if(!unit.isOffScreen(10))
            {
                offscreenMarker.setVisible(false);
                offscreenMarkerShown = false;
            }
        } else
        if(unit.isOffScreen(10))
        {
            offscreenMarker.setVisible(true);
            offscreenMarkerShown = true;
        }
        if(CameraController.mode == 32)
        {
            offscreenMarker.setVisible(false);
            offscreenMarkerShown = false;
        }
        if(offscreenMarkerShown)
        {
            // Pins the marker to the screen. The projected point is moved down 7 and clamped to
            // 9..Geometry.maxMarkerX and 9..maxMarkerY, and the direction from the pinned spot to
            // the true point aims the marker. Projected x −50 pins to 9, giving dx −59.
            projectPosition(unit.position, markerPoint);
            int px = markerPoint.x;
            int py = markerPoint.y;
            py += 7;
            if(px < 9)
            {
                px = 9;
            }
            if(px > Geometry.maxMarkerX)
            {
                px = Geometry.maxMarkerX;
            }
            if(py < 9)
            {
                py = 9;
            }
            if(py > Geometry.maxMarkerY)
            {
                py = Geometry.maxMarkerY;
            }
            int dir = Geometry.direction(markerPoint.x - px, markerPoint.y - py, false);
            offscreenMarker.configure(dir, unit.threatLevel(), px, py);
        }
        if(receiverMarkersShown)
        {
            for(int i = 0; i < 4; i++)
            {
                // A receiver id of −1 hides that marker; the others are pinned the same way as the
                // off-screen marker.
                if(RouteLoader.receiverIds[i] == -1)
                {
                    receiverMarkers[i].setVisible(false);
                    continue;
                }
                Unit other;
                projectPosition((other = RouteLoader.units[RouteLoader.receiverIds[i]]).position, markerPoint);
                int px = markerPoint.x;
                int py = markerPoint.y;
                py += 7;
                if(px < 9)
                {
                    px = 9;
                }
                if(px > Geometry.maxMarkerX)
                {
                    px = Geometry.maxMarkerX;
                }
                if(py < 9)
                {
                    py = 9;
                }
                if(py > Geometry.maxMarkerY)
                {
                    py = Geometry.maxMarkerY;
                }
                int dir = Geometry.direction(markerPoint.x - px, markerPoint.y - py, false);
                receiverMarkers[i].configure(dir, other.threatLevel(), px, py);
            }
        }
        // While not collecting, passTimeout is held at 10 and slotCodes[0] moves 33 per tick.
        // Opening reaches 127 after four ticks from 0 or −1 and enters state 1. Closing from 127
        // gives 94, 61, 28, −5, then resets the menu.
        if(menuState != 3)
        {
            RouteLoader.passTimeout = 10;
            if(menuState == 0)
            {
                slotCodes[0] += 33;
                if(slotCodes[0] > 127)
                {
                    slotCodes[0] = 127;
                    menuState = 1;
                }
            } else
            if(menuState == 2)
            {
                slotCodes[0] -= 33;
                if(slotCodes[0] < 0)
                {
                    resetMenu();
                }
            } else
            {
                if(slotCodes[0] < 127)
                {
                    slotCodes[0] += 33;
                }
                if(slotCodes[0] >= 127)
                {
                    slotCodes[0] = 127;
                }
            }
        } else
        // 菜单收起后传球计时才走：走完即结束瞄准与防守换人
        if(RouteLoader.passTimeout > 0 && (RouteLoader.passTimeout -= Engine.elapsed) <= 0)
        {
            // Engine.elapsed is subtracted, so these timers count elapsed time rather than ticks;
            // a timer already at 0 or below is left alone.
            RouteLoader.endPassAim();
            RouteLoader.setReceiverSelect(false);
        }
        // When releaseTimer runs out it clears passReleased, in the same way.
        if(RouteLoader.releaseTimer > 0 && (RouteLoader.releaseTimer -= Engine.elapsed) <= 0)
        {
            RouteLoader.passReleased = false;
        }
    }

    /**
     * Shows or hides all four receiver markers at once and records the flag that tells tick
     * whether to keep placing them.
     */
    static final void setReceiverMarkers(boolean visible)
    {
        for(int i = 0; i < 4; i++)
        {
            receiverMarkers[i].setVisible(visible);
        }

        Renderer.receiverMarkersShown = visible;
    }

    static final void drawReceiverMarkers(Painter canvas)
    {
        for(int i = 0; i < 4; i++)
        {
            receiverMarkers[i].draw(canvas);
        }
    }

    static final void drawOffscreenMarker(Painter canvas)
    {
        offscreenMarker.draw(canvas);
    }

    /**
     * Turns both Roster timers on or off together; tick still calls update on both either way.
     */
    static final void setPhaseTimersEnabled(boolean active)
    {
        phaseTimerA.enabled = active;
        phaseTimerB.enabled = active;
    }

    /**
     * Picks the mark colour from threat (0 low, 1 mid, anything else high) and places the mark on
     * the ground at field (x, 0, y). drawScreen projects it on each draw until hideTargetMark.
     */
    static final void showTargetMark(int x, int y, int threat)
    {
        if(threat == 0)
        {
            highlightColor = lowThreatColor;
        } else
        if(threat == 1)
        {
            highlightColor = midThreatColor;
        } else
        {
            highlightColor = highThreatColor;
        }
        targetMarkPos.z = 0;
        targetMarkPos.y = 0;
        targetMarkPos.x = 0;
        targetMarkPos.x += x;
        targetMarkPos.z += y;
        targetMarkShown = true;
    }

    static final void hideTargetMark()
    {
        targetMarkShown = false;
    }

    /**
     * Clears the flag, the countdown and Input's message text together, so canOpenMenu stops being
     * blocked at once.
     */
    static final void clearMessage()
    {
        messageShown = false;
        messageTimer = 0;
        Input.message.setLength(0);
    }

    /**
     * Shows Input's message for the given number of ticks in a box 10 pixels narrower and 40
     * pixels shorter than screenBounds (240 by 320 gives 230 by 280). canOpenMenu refuses the menu
     * until tick clears the message.
     */
    static final void showMessage(int frames)
    {
        messageShown = true;
        Renderer.messageTimer = frames;
        Rect rect;
        (rect = new Rect()).set(screenBounds.y + 5, screenBounds.x + 20, screenBounds.width - 10, screenBounds.height - 40);
        Input.showMessage(Geometry.font, rect, 1);
    }
}
