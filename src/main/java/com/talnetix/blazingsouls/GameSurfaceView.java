/*
 * Hosts the game's GL surface and feeds it input. The constructor creates the GameRenderer,
 * enables multi-pointer input in native code when MotionEvent has index-taking getX and getY, may
 * fix a smaller surface size, and reports the screen size with command 16. Touches become command
 * 2 with an action code of 0 for down, 1 for up and 2 for move.
 */
package com.talnetix.blazingsouls;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.talnetix.NativeCalls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class GameSurfaceView extends GLSurfaceView {
    private Method getXMethod;
    private Method getYMethod;
    GameRenderer renderer;
    /**
     * True when getX(int) and getY(int) were found; the reflected methods are then used for every
     * touch.
     */
    private boolean multiTouch;

    public GameSurfaceView(Context context, BlazingSouls activity, int quality, int initialWidth, int initialHeight) {
        super(context);

        this.renderer = new GameRenderer();
        this.renderer.souls = activity;

        // Check for multitouch support
        boolean foundMultitouchMethods = true;
        Class<?> motionEventClass = MotionEvent.class;
        
        try {
            // getMethod throws NoSuchMethodException where these overloads are absent, which
            // leaves the view single-touch.
            getXMethod = motionEventClass.getMethod("getX", int.class);
            getYMethod = motionEventClass.getMethod("getY", int.class);
        } 
        catch (Exception e) {
            foundMultitouchMethods = false;
        }
        
        multiTouch = foundMultitouchMethods;
        if (multiTouch) {
            NativeCalls.SetMultiTouch();
        }

        setRenderer(this.renderer);

        SurfaceHolder holder = this.getHolder();
        int preferredWidth = 0;
        int preferredHeight = 0;
        
        // Quality 0 asks for 640x400 and quality 2 for 512x320, each only when the screen is at
        // least that large; any other value, or a smaller screen, keeps the surface at the view's
        // own size.
        switch (quality) {
            case 0:
                if (initialHeight >= 400 && initialWidth >= 640) {
                    preferredWidth = 640;
                    preferredHeight = 400;
                    holder.setFixedSize(preferredWidth, preferredHeight);
                }
                break;
            
            case 2:
                if (initialWidth >= 512 && initialHeight >= 320) {
                    preferredWidth = 512;
                    preferredHeight = 320;
                    holder.setFixedSize(preferredWidth, preferredHeight);
                }
                break;
                
            default:
                // No quality adjustment needed
                break;
        }

        // Reports the size passed in, not the fixed surface size; onSurfaceChanged later reports
        // the drawing rectangle.
        this.renderer.dispatchCommand(16, initialWidth, initialHeight, 0);
    }

    public final void resizeToDrawingRect() {
        Rect drawingRect = new Rect();
        this.getDrawingRect(drawingRect);
        // right and bottom are sent as the width and height.
        this.renderer.dispatchCommand(16, drawingRect.right, drawingRect.bottom, 0);
    }

    public final void startGame() {
        // Command 12 calls nativeAcceptEula under the frame lock.
        this.renderer.dispatchCommand(12, 0, 0, 0);
    }

    @Override
    public final synchronized boolean onTouchEvent(MotionEvent event) {
        if (!this.multiTouch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.renderer.dispatchCommand(2, (int)event.getX(), (int)event.getY(), 0);
                    break;
                
                case MotionEvent.ACTION_UP:
                    this.renderer.dispatchCommand(2, (int)event.getX(), (int)event.getY(), 1);
                    break;
                
                case MotionEvent.ACTION_MOVE:
                    this.renderer.dispatchCommand(2, (int)event.getX(), (int)event.getY(), 2);
                    break;
                    
                default:
                    break;
            }
        } else {
            try {
                int eventStatus = event.getAction();
                // A second finger lifting gives action 0x0106: the index is 1, and the masked
                // action 6 maps to 1 (up), so that pointer's position is sent.
                int pointerID = (eventStatus & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                eventStatus = eventStatus & MotionEvent.ACTION_MASK;
                // Map pointer down/up (5, 6) onto down/up (0, 1)
                int action = (eventStatus >= 7 || eventStatus <= 4) ? eventStatus : eventStatus - 5;

                float pointerX;
                float pointerY;
                
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        pointerX = (Float) this.getXMethod.invoke(event, pointerID);
                        pointerY = (Float) this.getYMethod.invoke(event, pointerID);
                        renderer.dispatchCommand(2, (int)pointerX, (int)pointerY, 0);
                        return true;
                    
                    case MotionEvent.ACTION_UP:
                        pointerX = (Float) this.getXMethod.invoke(event, pointerID);
                        pointerY = (Float) this.getYMethod.invoke(event, pointerID);
                        renderer.dispatchCommand(2, (int)pointerX, (int)pointerY, 1);
                        return true;
                    
                    // Move events hold 0 in the index bits, so only the first pointer's position
                    // is sent.
                    case MotionEvent.ACTION_MOVE:
                        pointerX = (Float) this.getXMethod.invoke(event, pointerID);
                        pointerY = (Float) this.getYMethod.invoke(event, pointerID);
                        renderer.dispatchCommand(2, (int)pointerX, (int)pointerY, 2);
                        break;
                        
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
