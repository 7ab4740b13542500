/*
 * Lets touch handlers detect events carrying more than one pointer. getPointerCount is looked up
 * once by reflection in a lazily created shared instance. If the lookup or the call fails, every
 * event is treated as single-pointer.
 */
package org.fendetra.widget;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MultiTouchController {
    private static MultiTouchController sInstance = null;
    private Method mGetPointerCount;

    private MultiTouchController() {
        try {
            mGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
        } catch (Exception e) {
        }
    }

    public static MultiTouchController getInstance() {
        if (sInstance == null) {
            sInstance = new MultiTouchController();
        }
        return sInstance;
    }

    /**
     * Returns false only for events with two or more pointers, so callers skip multi-finger
     * gestures.
     */
    public boolean handle(MotionEvent ev) {
        if (mGetPointerCount != null) {
            try {
                Integer pointerCount = (Integer) mGetPointerCount.invoke(ev);
                if (pointerCount.intValue() > 1) {
                    return false;
                }
            } catch (Exception e) {
            }
        }
        return true;
    }
}
