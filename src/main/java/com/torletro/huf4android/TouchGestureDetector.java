/*
 * Turns raw MotionEvents into either single-pointer tracking or a two-pointer pinch and rotate
 * gesture reported to a GestureListener. The first pointer down becomes the primary and starts
 * mouse mode 0; a second pointer becomes the secondary and switches to gesture mode 1, and any
 * further pointers are ignored. In gesture mode each move reports scale and rotation relative to
 * where both pointers first landed, and lifting either pointer reports a final event before the
 * remaining pointer becomes the primary again in mouse mode. All tracking lives in the instance
 * fields, so one detector should receive one view's event stream in order.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.view.MotionEvent;

public final class TouchGestureDetector {

    protected GestureListener listener;
    
    //-------------------------------------------
    // Touch State Machine - Constants
    //-------------------------------------------
    protected int defaultMode = 1;
    /**
     * Set by startMode: 0 tracks the primary pointer only, 1 reports two-pointer gestures on every
     * move.
     */
    protected int touchMode = 0;    // 0 = Mouse Mode, 1 = Gesture Mode
    
    //-------------------------------------------
    // Touch Position Parameters
    //-------------------------------------------
    protected int primaryPointerId = -1;
    /**
     * -1 means no pointer is tracked; ids, not indexes, are stored because a pointer's index can
     * change between events.
     */
    protected int secondaryPointerId = -1;

    /**
     * Last stored positions; in mouse mode they move only in steps over 5 px, in gesture mode they
     * follow every move.
     */
    protected float primaryX = 0.0f;
    protected float primaryY = 0.0f;
    protected float secondaryX = 0.0f;
    protected float secondaryY = 0.0f;
    
    /**
     * Where each pointer landed; scale, rotation and the reported center are all measured from
     * these.
     */
    protected float initialPrimaryX = 0.0f;
    protected float initialPrimaryY = 0.0f;
    protected float initialSecondaryX = 0.0f;
    protected float initialSecondaryY = 0.0f;
    
    public TouchGestureDetector(GestureListener listener) {
        super();
        this.listener = listener;
    }
    
    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }
    
    /**
     * Ratio of the current pointer distance to the initial one, e.g. (0,0)-(100,0) spread to
     * (0,0)-(150,0) gives 1.5; coinciding initial points give a zero divisor, so the result is
     * infinite or NaN.
     */
    private static float scale(float px1, float py1, float px2, float py2,
            float x1, float y1, float x2, float y2) {
        float dist = distance(px1, py1, px2, py2);
        float newDist = distance(x1, y1, x2, y2);
        return newDist / dist;
    }
    
    /**
     * acos gives 0 to pi from the x offset over the distance; when the second point is lower on
     * screen it is mirrored to 2pi minus that, so the result covers 0 to 2pi with y treated as
     * pointing up.
     */
    private static float angle(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        double rad = Math.acos(x / distance(x1, y1, x2, y2));
        if (y1 - y2 < 0) {
            rad = 2 * Math.PI - rad;
        }
        return (float) rad;
    }
    
    /**
     * Initial angle minus current angle, wrapped into about -180..180, in degrees. Example:
     * (0,0)-(100,0) turning to (0,0)-(0,100) gives 0 - 3pi/2, wrapped to pi/2, so a clockwise turn
     * on screen reports +90.
     */
    private static float rotate(float px1, float py1, float px2, float py2,
            float x1, float y1, float x2, float y2) {
        final double TWO_PI = Math.PI * 2;
        float rotation;
        rotation = angle(px1, py1, px2, py2) - angle(x1, y1, x2, y2);
        if (rotation > Math.PI) {
            rotation -= TWO_PI;
        } else if (rotation < -Math.PI) {
            rotation += TWO_PI;
        }

        Log.d("detectGesture", "diff = " + Math.toDegrees(rotation) 
                + ", original degree:" + Math.toDegrees(angle(px1, py1, px2, py2)) 
                + ", current degree:" + Math.toDegrees(angle(x1, y1, x2, y2)));
        
        return (float) Math.toDegrees(rotation);
    }

    private void resetPrimary() {
        primaryX = 0.0f;
        primaryY = 0.0f;
        initialPrimaryX = 0.0f;
        initialPrimaryY = 0.0f;
        primaryPointerId = -1;
    }
    
    private void resetSecondary() {
        secondaryX = 0.0f;
        secondaryY = 0.0f;
        initialSecondaryX = 0.0f;
        initialSecondaryY = 0.0f;
        secondaryPointerId = -1;
    }
    
    /**
     * Makes the given pointer the only tracked one, in mouse mode, with its initial and current
     * positions both at (x, y).
     */
    private void startGesture(final float x, final float y, final int id) {
        startMode(0);
        primaryPointerId = id;
        initialPrimaryX = primaryX = x;
        initialPrimaryY = primaryY = y;
        resetSecondary();
    }

    private void startMode(final int mode) {
        touchMode = mode;
        Log.d("onTouch", (mode==0?"Mouse":"Gesture")+" mode start");
    }

    /**
     * Gesture events go out only from the two-pointer paths: type 0 when the secondary lands, 1 on
     * each move in gesture mode, 2 when one of the two lifts.
     */
    public final void onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        
        // Switch on MotionEvent's ACTION_* constants.
        switch (action & MotionEvent.ACTION_MASK) {
        // The first pointer of a new touch always restarts tracking, dropping any previous state.
        case MotionEvent.ACTION_DOWN: {
            float x = event.getX();
            float y = event.getY();
            int pointerId = event.getPointerId(0);
            
            startGesture(x, y, pointerId);
            Log.d("onTouch", "ACTION_DOWN");
            break;
        }
            
        case MotionEvent.ACTION_UP: {
            
            // Nothing to finish when the primary was already released or never assigned.
            if (primaryPointerId == -1) {
                Log.w("onTouch", "ACTION_UP: Ignore the 3rd or later pointer: "
                        + this.primaryPointerId + ", " + this.secondaryPointerId);
                return;
            }

            int thisPointerIndex = event.findPointerIndex(primaryPointerId);
            float x = event.getX(thisPointerIndex);
            float y = event.getY(thisPointerIndex);
            Log.d("onTouch", "ACTION_UP, id: " + primaryPointerId + " index:" + thisPointerIndex);

            // A tap means ending within 1 px of both the last stored and the initial position;
            // either way only a log line results before tracking is cleared.
            if (Math.abs(this.primaryX - x) < 1.0f
                    && Math.abs(this.primaryY - y) < 1.0f
                    && Math.abs(this.initialPrimaryX - x) < 1.0f
                    && Math.abs(this.initialPrimaryY - y) < 1.0f) {
                // Tap: no action
            }
            else {
                Log.d("onTouch", "ACTION_UP"+"not tap");
            }
            
            resetPrimary();

            break;
        }
            
        case MotionEvent.ACTION_MOVE: {

            if (primaryPointerId == -1) {
                Log.w("onTouch", "ACTION_MOVE: Ignore the 3rd or later pointer: "
                        + this.primaryPointerId + ", " + this.secondaryPointerId);
                return;
            }

            // Both pointer ids are looked up each time because their indexes in the event may
            // differ from earlier events.
            if (touchMode == 1) {
                int primaryIndex = event.findPointerIndex(primaryPointerId);
                int secondaryIndex = event.findPointerIndex(secondaryPointerId);

                // Get the primary and secondary point coordinates.
                float px = event.getX(primaryIndex);
                float py = event.getY(primaryIndex);
                float sx = event.getX(secondaryIndex);
                float sy = event.getY(secondaryIndex);
                primaryX = px;
                primaryY = py;
                secondaryX = sx;
                secondaryY = sy;
                
                float scale = scale(initialPrimaryX, initialPrimaryY, initialSecondaryX, initialSecondaryY, primaryX, primaryY, secondaryX, secondaryY);
                float degree = rotate(initialPrimaryX, initialPrimaryY, initialSecondaryX, initialSecondaryY, primaryX, primaryY, secondaryX, secondaryY);
                            
                // The center reported is the midpoint of where the two pointers first landed, not
                // of their current positions.
                float centerX = (initialPrimaryX + initialSecondaryX)/2;
                float centerY = (initialPrimaryY + initialSecondaryY)/2;
                                
                listener.onGesture(1, scale, degree, centerX, centerY);
            }
            else {
                // Get the primary pointer current x, y coordinate.
                int index = event.findPointerIndex(primaryPointerId);
                float x1 = event.getX(index);
                float y1 = event.getY(index);

                // Pan threshold
                if (x1 > (primaryX + 5.0f) ||
                    y1 > (primaryY + 5.0f) ||
                    x1 < (primaryX + -5.0f) ||
                    y1 < (primaryY + -5.0f))
                {
                    // The stored position moves only when the pointer leaves a 5 px box around it,
                    // e.g. from x 100 a move to 104 is ignored and to 106 is stored.
                    primaryX = x1;
                    primaryY = y1;
                }
            }
            
            break;
        }
            
        // Clears both pointers but leaves touchMode, so the next ACTION_DOWN sets the mode again.
        case MotionEvent.ACTION_CANCEL: {
            resetPrimary();
            resetSecondary();
        }
        
            break;
            
        case MotionEvent.ACTION_POINTER_DOWN: {

            //
            // Get current index of the pointer
            //
            int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) 
                    >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    
            // The index comes from the action bits, since ACTION_POINTER_DOWN carries the index of
            // the pointer that just went down.
            int pointerId = event.getPointerId(index);
            float x1 = event.getX(index);
            float y1 = event.getY(index);
            
            // Handle ACTION_DOWN if primary pointer is not assigned.
            if (primaryPointerId == -1) {
                // A pointer landing while no primary is tracked, e.g. after the first one lifted,
                // starts a fresh mouse-mode touch.
                Log.d("onTouch", "ACTION_DOWN");
                startGesture(x1, y1, pointerId);
                
                break;
            }
            else if (secondaryPointerId != -1 && pointerId != primaryPointerId && pointerId != secondaryPointerId) {
                // A secondary is already tracked, so a third pointer is dropped.
                Log.w("onTouch", "ACTION_POINTER_DOWN: Ignore the 3rd or later pointer: "
                        + pointerId + ", " + this.primaryPointerId + ", " + this.secondaryPointerId);
                return;
            }
            
            // From here the new pointer becomes the secondary and its landing point is the
            // reference for scale and rotation.
            startMode(1);
            
            // Assigned to second pointer id
            secondaryPointerId = pointerId;
            
            // Initialize the initial and current y position, x position.
            initialSecondaryX = secondaryX = x1;
            initialSecondaryY = secondaryY = y1;

            Log.d("onTouch", "ACTION_POINTER_DOWN, id:" + pointerId + " index:" + index);
            
            // Start event with neutral values: scale 1, rotation 0, center (0,0).
            listener.onGesture(0, 1.0f, 0.0f, 0.0f, 0.0f);

        }
            
            break;
            
        case MotionEvent.ACTION_POINTER_UP: {

            //
            // Get the latest pointer index
            //
            int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) 
                    >> MotionEvent.ACTION_POINTER_ID_SHIFT;
          
            int pointerId = event.getPointerId(index);

            //
            // 0. Handle the pointer up event
            // There are only primary pointer in the mouse mode.
            // Check pointerId is primary pointer here.
            //
            if (primaryPointerId == pointerId && secondaryPointerId == -1) {
                // The only tracked pointer lifted while another pointer stays down; handled like
                // ACTION_UP.
                int thisPointerIndex = event.findPointerIndex(primaryPointerId);
                float x1 = event.getX(thisPointerIndex);
                float y1 = event.getY(thisPointerIndex);
                Log.d("onTouch", "ACTION_UP, id: " + primaryPointerId + " index:" + thisPointerIndex);

                if (Math.abs(this.primaryX - x1) < 1.0f
                        && Math.abs(this.primaryY - y1) < 1.0f
                        && Math.abs(this.initialPrimaryX - x1) < 1.0f
                        && Math.abs(this.initialPrimaryY - y1) < 1.0f) {
                    // Tap: no action
                }
                else {
                    Log.d("onTouch", "ACTION_UP"+"not tap");
                }
                
                resetPrimary();
                
                break;
            }
            
            // 1. Ignore the pointer that is neither primary nor secondary
            if (pointerId != primaryPointerId && pointerId != secondaryPointerId) {
                // A third or later pointer lifted; the tracked pair is unaffected.
                Log.w("onTouch", "ACTION_POINTER_UP: Ignore the 3rd or later pointer: "
                        + pointerId + ", " + this.primaryPointerId + ", " + this.secondaryPointerId);
                return;
            }

            // 2. Trigger gesture handle for the primary or secondary pointer
            float px = this.primaryX;
            // Uses the positions stored by the last move, not this event's coordinates, so the
            // final values match the last type 1 report.
            float py = this.primaryY;
            float sx = this.secondaryX;
            float sy = this.secondaryY;
            
            float scale = scale(initialPrimaryX, initialPrimaryY, initialSecondaryX, initialSecondaryY,
                    px, py, sx, sy);
            float degree = rotate(initialPrimaryX, initialPrimaryY, initialSecondaryX, initialSecondaryY,
                    px, py, sx, sy);
            float centerX = (initialPrimaryX + initialSecondaryX)/2;
            float centerY = (initialPrimaryY + initialSecondaryY)/2;
            
            // End of the two-pointer gesture; reported before tracking is reset below.
            listener.onGesture(2, scale, degree, centerX, centerY);

            Log.d("onTouch", "ACTION_POINTER_UP, id:" + pointerId + " index:" + index);
            
            // 3. Switch back to the mouse mode with the remaining pointer.
            // If the primary pointer is up, switch secondary to the primary
            if (pointerId == this.primaryPointerId) {
                // The arguments are read before startGesture clears the secondary, so the
                // remaining pointer keeps its id and last position as the new primary.
                startGesture(this.secondaryX, this.secondaryY, this.secondaryPointerId);
            }
            else
            {
                // If the secondary pointer is up, keep the primary
                startGesture(this.primaryX, this.primaryY, this.primaryPointerId);
            }
        }
        
            break;
        }
    }
}
