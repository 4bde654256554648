/*
 * A main-method test builds the panel through its private constructor with a plain Object root. It
 * checks that the panel starts hidden, has 12 child controls inside the 530 by 535 frame, and that
 * hiding leaves the animation timer stopped. A failed check throws an AssertionError.
 */
package game;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.Timer;

public final class CollectionPanelTest {
    private static void require(boolean condition, String message) { if (!condition) throw new AssertionError(message); }
    public static void main(String[] args) throws Exception {
        Constructor ctor = CollectionPanel.class.getDeclaredConstructor(new Class[] {Object.class});
        ctor.setAccessible(true); CollectionPanel panel = (CollectionPanel)ctor.newInstance(new Object[] {new Object()});
        // The 12 controls are six category and total buttons plus six navigation and action
        // buttons.
        require(!panel.isVisible(), "no visible test window"); Rectangle content = new Rectangle(0, 0, CollectionPanel.WIDTH, CollectionPanel.HEIGHT); Component[] children = panel.getComponents(); require(children.length == 12, "native category/navigation/action controls");
        for (int i = 0; i < children.length; i++) require(content.contains(children[i].getBounds()), "control within frame");
        // The private final timer is read through reflection to check its running state.
        Field animation = CollectionPanel.class.getDeclaredField("animation"); animation.setAccessible(true); panel.setVisible(false); require(!((Timer)animation.get(panel)).isRunning(), "hidden animation stopped"); panel.removeNotify();
        System.out.println("CollectionPanelTest passed: native components, bounds, invisible construction, timer lifecycle");
    }
}
