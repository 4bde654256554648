/*
 * Shows short-lived notifications over the game view: two fixed-size toast stacks (four along the
 * bottom, eight on the right), a row of floating icons, and an embedded ActivityPanel. A new toast
 * takes the first empty slot of its array. When the array is full, the oldest toast is removed and
 * the rest move up one slot before the new toast takes the last slot. tick runs while holding the
 * controller's monitor and advances every toast, icon and the activity panel, removing at most one
 * toast per stack and one icon per call. initPanel must run before tick, because tick uses the
 * panel field.
 */
package app.ui.panel;

import app.control.GameController;
import app.ui.Widget;
import app.util.ObjectList;

public final class NotificationPanel extends Widget {
    private GameController client;
    /**
     * Live toasts fill slots from index 0 with no gaps, since every loop stops at the first null;
     * shiftToasts keeps them contiguous.
     */
    private Toast[] bottomToasts = new Toast[4];
    private Toast[] rightToasts = new Toast[8];
    private ObjectList icons = new ObjectList(8);
    private ActivityPanel panel;

    public NotificationPanel(GameController client) {
        this.client = client;
    }

    /**
     * The activity panel takes this widget's current size, so the bounds should be set before this
     * is called.
     */
    public final void initPanel() {
        this.panel = new ActivityPanel();

        this.panel.setBounds(0, 0, getWidth(), getHeight());
        this.panel.initComponents();
        add(this.panel);
    }

    public final ActivityPanel getPanel() {
        return this.panel;
    }

    public final void showToast(String text) {
        showRightToast(text, -1358954496, -1);
    }

    public final void showRightToast(String text, int bg, int image) {
        addRightToast(new Toast(text, bg, image));
    }

    public final void addRightToast(Toast t) {
        t.setPhase(1);
        placeToast(t, this.rightToasts);
    }

    public final void showBottomToast(String text, int bg, int image) {
        placeToast(new Toast(text, bg, image), this.bottomToasts);
    }

    private void placeToast(Toast toast, Toast[] arr) {
        // find the first free slot
        int i;
        // The empty body leaves i at the first null slot, or at arr.length when every slot is
        // taken.
        for (i = 0; (i < arr.length) && (arr[i] != null); i++) {
            ;
        }
        // When the stack is full, for example with eight right toasts, the oldest is dropped and
        // the new toast goes into slot 7.
        if (i >= arr.length) {
            shiftToasts(arr);
            i = arr.length - 1;
        }
        if (arr == this.rightToasts) {
            // Right toasts start just past the right edge, one 20-pixel row per slot counted up
            // from the bottom, so slot 0 has y equal to height minus 24; the base point keeps that
            // y with x 4.
            toast.setLocation(getWidth() + 4, getHeight() - i * 20 - 4 - 20);
            toast.setBase(4, toast.getY());
        } else {
            // Bottom toasts start centred at mid-height, and their base y is 4 plus 20 per slot,
            // so slot 2 gets base y 44.
            toast.setLocation(getWidth() / 2 - toast.getWidth() / 2, getHeight() / 2);

            toast.setBase(toast.getX(), i * 20 + 4);
        }
        arr[i] = toast;
        add(toast);
    }

    public final void addIcon(FloatingIcon icon) {
        // Icons fill leftward from 54 pixels inside the right edge, 28 pixels apart, so an icon
        // added when two exist sits at width minus 110.
        icon.setBounds(getWidth() - 54 - this.icons.size() * 28, getHeight() - 27, 24, 24);

        add(icon);
        this.icons.add(icon);
    }

    // drops the oldest toast and moves the rest up one slot
    private void shiftToasts(Toast[] arr) {
        remove(arr[0]);

        // Moving a toast toward slot 0 adds 20 to y for right toasts, which stack upward, and
        // subtracts 20 for bottom toasts, which stack downward from y 4.
        int spacing = 20;
        if (arr == this.bottomToasts) {
            spacing = -20;
        }
        int i = 1;
        for (; (i < arr.length) && (arr[i] != null); i++) {
            arr[i].setBase(arr[i].getBaseX(), arr[i].getBaseY() + spacing);
            arr[i].setLocation(arr[i].getX(), arr[i].getY() + spacing);
            arr[(i - 1)] = arr[i];
        }
        // Clears the last slot that held a toast so the array stays contiguous; when only slot 0
        // was filled, slot 0 itself becomes null.
        arr[(i - 1)] = null;
    }

    @Override
    public final void tick(long tick) {
        synchronized (this.client) {
            int i;
            // Once a toast reports it is not alive, shiftToasts drops slot 0 and the loop stops,
            // since the array has just shifted under it.
            for (i = 0; (i < this.rightToasts.length) && (this.rightToasts[i] != null); i++) {
                this.rightToasts[i].tick(tick);
                if (!this.rightToasts[i].isAlive()) {
                    shiftToasts(this.rightToasts);
                    break;
                }
            }
            for (i = 0; (i < this.bottomToasts.length) && (this.bottomToasts[i] != null); i++) {
                this.bottomToasts[i].tick(tick);
                if (!this.bottomToasts[i].isAlive()) {
                    shiftToasts(this.bottomToasts);
                    break;
                }
            }
            int count = this.icons.size();
            for (i = 0; i < count; i++) {
                FloatingIcon icon = (FloatingIcon) this.icons.get(i);

                icon.tick(tick);
                // After an expired icon is removed, each remaining icon is placed again with the
                // addIcon formula to close the gap, and the loop ends for this tick.
                if (!icon.isAlive()) {
                    this.icons.removeAt(i);
                    remove(icon);
                    count--;
                    for (int j = 0; j < count; j++) {
                        icon = (FloatingIcon) this.icons.get(j);
                        icon.setBounds(getWidth() - 54 - j * 28, getHeight() - 27, 24, 24);
                    }
                    break;
                }
            }
            this.panel.tick(tick);
        }
    }
}
