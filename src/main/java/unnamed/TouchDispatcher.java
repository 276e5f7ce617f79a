/*
 * Keeps a list of widgets and routes pointer events to them, testing the last-added widget first.
 * pointerPressed gives focus to the topmost non-propagating widget that was hit. pointerDragged
 * ends the tap candidate once movement exceeds Settings.tapSlop and feeds drag deltas to the
 * focused widget. pointerReleased either flings, after a drag, or taps via onActivate and
 * onPointerTapped. Position samples from the drag feed the fling speed. update and paint go over
 * the same list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TouchDispatcher {
    private Vector widgets = new Vector();
    /**
     * True from a press until the pointer leaves the tap slop or is released. A release while it
     * is still true counts as a tap.
     */
    private boolean pressed = false;
    private int pressX = 0;
    private int pressY = 0;
    /**
     * Id of the widget that took the press; -1 means none.
     */
    public int focusedId = 0;
    /**
     * Previous drag position. -1 means there is no baseline, so the next move only records one.
     */
    private int lastX = -1;
    private int lastY = -1;
    private boolean dragging = false;
    /**
     * Entries are long[]{coordinate, millis}. At most 12 are kept, and the list is cleared when
     * the direction reverses.
     */
    private Vector xSamples = new Vector();
    private Vector ySamples = new Vector();
    /**
     * Delta of the previous drag step; its sign is compared to detect a reversal.
     */
    private int dragDx = 0;
    private int dragDy = 0;
    
    public final void update(int deltaTicks) {
	for(Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
	    Widget w;
	    if((w = (Widget)e.nextElement()).visible) {
		w.update();
	    }
	}
    }

    public final void paint(Graphics g) {
	for(Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
	    Widget w;
	    // A widget is painted only when both clipped and visible are set.
	    if((w = (Widget)e.nextElement()).clipped && w.visible) {
    	    w.paint(g);
	    }
	}
    }

    public final void clear() {
	this.widgets.removeAllElements();
    }
    
    public final void add(Widget w) {
        // Any widget with the same id is replaced first, which keeps ids unique. The new one is
        // appended, so it is hit-tested first.
        removeById(w.id);
        this.widgets.addElement(w);
    }

    private void removeById(int id) {
        // Walking backwards keeps indexes valid while elements are removed.
        for(int i = this.widgets.size() - 1; i >= 0; --i) {
            Widget w;
            if((w = (Widget)this.widgets.elementAt(i)).id == id) {
                this.widgets.removeElementAt(i);
            }
        }
    }

    public final Widget findById(int id) {
        for(Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
            Widget w;
            if((w = (Widget)e.nextElement()).id == id) {
            	return w;
            }
        }
        return null;
    }
    
    /**
     * Returns whether a widget here took the key. The widgets take pointer input only (their
     * InputHandler has no key callback), so every key goes on to the screen.
     */
    public final boolean keyPressed(int code, int type) {
        return false;
    }

    public final boolean pointerDragged(int x, int y) {
        boolean consumed = false;

        int i;
        // Propagate to listeners
        for(i = this.widgets.size() - 1; i >= 0; i--) {
            Widget w;
	    	if((w = (Widget)this.widgets.elementAt(i)).visible && !w.disabled && w.contains(x, y)) {
	    	    if(w.contentDelegate != null) {
        		    w.contentDelegate.onPointerEvent(w, x - w.contentX, y - w.contentY, false);
        	    }
                consumed = true;

                if(!w.propagates) {
                    break;
                }
    	    }
        }
        
        Settings.refresh();
        int tapSlop = Settings.tapSlop();
        // Still inside the slop around the press point, so this remains a possible tap. For
        // example, with tapSlop 8, a press at (100,100) and a move to (105,96), the method returns
        // here without updating lastX.
        if(pressed && Math.abs(pressX - x) <= tapSlop && Math.abs(pressY - y) <= tapSlop) {
            return consumed;
        }

        // Release hover
        if(pressed) {
            // The first move beyond the slop ends the tap. The focused widget is reset and told it
            // lost focus, but focusedId stays so the drag still goes to it.
            pressed = false;
            if(focusedId >= 0) {
                Widget w;
                if((w = findById(focusedId)) != null) {
                    w.state = 0;
                    if(w.contentDelegate != null) {
                        w.contentDelegate.onFocusLost(w);
                    }
                }
            }
            // The press point becomes the drag baseline, so the first delta covers the whole move
            // from the press.
            lastX = pressX;
            lastY = pressY;
        }
        
        if(lastX >= 0 && lastY >= 0) {
            dragging = true;

            // With a baseline at x=100 and x=120, dx is 20.
            int dx = x - lastX;
            int dy = y - lastY;

            if(focusedId >= 0) {
                Widget w;
                if((w = findById(focusedId)) != null) {
                    w.stopScroll();
                    if(w.contentDelegate != null) {
                        w.contentDelegate.onDragRegion(w, dx, dy, x - w.contentX, y - w.contentY);
                    }
                }
                    
                // A sign reversal clears the samples, so the fling speed covers only movement in
                // the current direction.
                if(dragDx > 0 && dx < 0 || dragDx < 0 && dx > 0) {
                    xSamples.removeAllElements();
                }
                if(dragDy > 0 && dy < 0 || dragDy < 0 && dy > 0) {
                    ySamples.removeAllElements();
                }
                dragDx = dx;
                dragDy = dy;
                
                xSamples.addElement(new long[] {x, System.currentTimeMillis()});
                ySamples.addElement(new long[] {y, System.currentTimeMillis()});
                
                // The oldest sample is dropped so no more than 12 remain.
                if(xSamples.size() > 12) {
                    xSamples.removeElementAt(0);
                }
                if(ySamples.size() > 12) {
                    ySamples.removeElementAt(0);
                }
            }
        }
        
        lastX = x;
        lastY = y;
        
        return consumed;
    }
    
    public final boolean pointerPressed(int x, int y) {
        int i;
    
        // First pass: hit widgets get onPointerEvent(..., true), top first, stopping after the
        // first non-propagating one.
        for(i = this.widgets.size() - 1; i >= 0; i--) {
            Widget w;
	    	if((w = (Widget)this.widgets.elementAt(i)).visible && !w.disabled && w.contains(x, y)) {
	    	    if(w.contentDelegate != null) {
        		    w.contentDelegate.onPointerEvent(w, x - w.contentX, y - w.contentY, true);
        	    }

                if(!w.propagates) {
                    break;
                }
    	    }
        }

        // Resets the widget that had focus from the previous gesture.
        if(focusedId >= 0) {
            Widget w;
            if((w = findById(focusedId)) != null) {
                w.state = 0;
            }
        }
        dragging = false;
        pressed = true;
        pressX = x;
        pressY = y;
        focusedId = -1;
        
        dragDx = 0;
        dragDy = 0;
        xSamples.removeAllElements();
        ySamples.removeAllElements();
        
        long ms = System.currentTimeMillis();
        // The press point seeds the samples used for the fling.
        xSamples.addElement(new long[] {x, ms});
        ySamples.addElement(new long[] {y, ms});
        
        boolean consumed = false;
        
        for(i = this.widgets.size() - 1; i >= 0; i--) {
            Widget w;
	    	if((w = (Widget)this.widgets.elementAt(i)).visible && !w.disabled && w.contains(x, y)) {
	    	    // Only a non-propagating widget takes focus. If only propagating widgets are hit,
	    	    // focusedId stays -1 and later drags and taps reach no widget.
	    	    if(!w.propagates) {
	    	        w.state = 1;
	    	        focusedId = w.id;
	    	    }
        		w.stopScroll();
	    	    if(w.contentDelegate != null) {
        		    w.contentDelegate.onPointerPressed(w, x - w.contentX, y - w.contentY);
        	    }

                consumed = true;
                
                if(!w.propagates) {
                    break;
                }
            }
        }

        return consumed;
    }
    
    public final void pointerReleased(int x, int y) {
        int i;

        // Hit widgets get onPointerReleased, top first.
        for(i = this.widgets.size() - 1; i >= 0; i--) {
            Widget w;
	    	if((w = (Widget)this.widgets.elementAt(i)).visible && !w.disabled && w.contains(x, y)) {
	    	    if(w.contentDelegate != null) {
        		    w.contentDelegate.onPointerReleased(w);
        	    }
                
                if(!w.propagates) {
                    break;
                }
    	    }
        }

        Widget w;
        if(focusedId >= 0 && (w = findById(focusedId)) != null) {
            w.state = 0;
        }
        
        // Local copy; the field is cleared before any callbacks run.
        int focusedId = this.focusedId;
        this.focusedId = -1;
        
        // A fling is considered only after a real drag with a focused widget.
        if(dragging && focusedId >= 0) {
            int dx = 0;
            int dy = 0;
            
            long ms = System.currentTimeMillis();
            // The release point is added with the current time, so the window below always
            // contains at least this sample.
            xSamples.addElement(new long[] {x, ms});
            ySamples.addElement(new long[] {y, ms});
            
            {
                long [] s = null;
                long [] sample;
                
                // oldest sample within the last 250 ms
                for(i = xSamples.size() - 1; i >= 0 && (sample = (long [])xSamples.elementAt(i))[1] >= ms - 250; --i) {
                    s = sample;
                }
                
                if(s != null) {
                    int distance = (int)(x - s[0]);
                    long duration = ms - s[1];
                    if(distance != 0) {
                        // Computed as duration*100/distance. A sample 180 ms old at x=40 and a
                        // release at x=100 give 18000/60 = 300. The value is negative when moving
                        // left and stays 0 when distance is 0.
                        dx = (int)(duration * 100 / distance);
                    }
                }
            }

            {
                long [] s = null;
                long [] sample;
                
                // oldest sample within the last 250 ms
                for(i = ySamples.size() - 1; i >= 0 && (sample = (long [])ySamples.elementAt(i))[1] >= ms - 250; --i) {
                    s = sample;
                }
                
                if(s != null) {
                    int distance = (int)(y - s[0]);
                    long duration = ms - s[1];
                    if(distance != 0) {
                        dy = (int)(duration * 100 / distance);
                    }
                }
            }
            
            // startScroll and onFling run only when at least one axis produced a value.
            if(dx != 0 || dy != 0) {
                if((w = findById(focusedId)) != null) {
                    w.startScroll(dx, dy);
                    if(w.contentDelegate != null) {
                        w.contentDelegate.onFling(w, dx, dy);
                    }
                }
            }
        }
        
        // The baseline is cleared so a later move without a press starts fresh.
        lastX = -1;
        lastY = -1;
        dragging = false;
        
        // The press already ended through a drag beyond the slop, so there is no tap.
        if(!pressed) {
            return;
        }
        
        pressed = false;
        
        Settings.refresh();
        int tapSlop = Settings.tapSlop();
        // The release landed outside the slop without a drag ending the press, so the widget only
        // loses focus.
        if(Math.abs(pressX - x) > tapSlop || Math.abs(pressY - y) > tapSlop) {
            // Release hover
            if(focusedId >= 0 && (w = findById(focusedId)) != null && w.contentDelegate != null) {
                w.contentDelegate.onFocusLost(w);
            }
            return;
        }
        
        // Tap: onActivate fires for a visible widget. onPointerTapped follows only if the release
        // point is still inside an enabled widget. onFocusLost always ends the tap.
        if(focusedId >= 0 && (w = findById(focusedId)) != null) {
            if(w.contentDelegate != null && w.visible) {
                w.contentDelegate.onActivate(w);
                if(!w.disabled && w.contains(x, y)) {
                    w.contentDelegate.onPointerTapped(w, x - w.contentX, y - w.contentY);
                }
            }
            if(w != null && w.contentDelegate != null) {
                w.contentDelegate.onFocusLost(w);
            }
        }
    }    
}
