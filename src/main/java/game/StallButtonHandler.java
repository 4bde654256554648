/*
 * Reads the player's level through the inventory panel's root object. Above 10, it fetches the
 * stall panel from the context and opens it; otherwise it shows the level message through the
 * notifier. Every lookup is reflective, and any failure is printed instead of escaping the event
 * handler.
 */
package game;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** 背包摆摊按钮：低等级时展示原生提示，达到条件后打开原生摆摊窗口。 */
public final class StallButtonHandler implements ActionListener {
    private static final String LEVEL_MESSAGE = "需要角色等级高于10级才可以使用此功能";
    private final Object inventoryPanel;

    public StallButtonHandler(Object inventoryPanel) {
        this.inventoryPanel = inventoryPanel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            Object root = field(inventoryPanel, "root");
            Object hero = invokeNoArgs(root, "getPlayer");
            // The test is strictly greater than 10, so level 10 gets the message and level 11
            // opens the stall.
            if (intField(hero, "level") > 10) {
                Object sceneController = invokeNoArgs(root, "getContext");
                Object openByHero = invokeNoArgs(sceneController, "getStallPanel");
                invokeNoArgs(openByHero, "open");
            } else {
                Object messages = invokeNoArgs(root, "getNotifier");
                invoke(messages, "show", new Class[]{String.class, Integer.TYPE},
                        new Object[]{LEVEL_MESSAGE, new Integer(0x00FFFFFF)});
            }
        } catch (Throwable failure) {
            failure.printStackTrace();
        }
    }

    private static Object invokeNoArgs(Object target, String methodName) throws Exception {
        return invoke(target, methodName, new Class[0], new Object[0]);
    }

    private static Object invoke(Object target, String methodName, Class[] parameterTypes,
            Object[] arguments) throws Exception {
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        // setAccessible lets a public method be invoked even when its declaring class isn't
        // public.
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    private static int intField(Object target, String name) throws Exception {
        // getField finds only public fields, including inherited ones, so level must be public.
        Field field = target.getClass().getField(name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    /**
     * Walks up from the runtime class, so a field declared in any superclass is still found.
     * NoSuchFieldException is thrown only after every class has been tried.
     */
    private static Object field(Object target, String name) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
