/*
 * Builds ChatMessageRow widgets for chat messages and appends them to the panel's message renderer
 * through the reflectively found methods contentHeight, trimOldRows and addRow. Each added row is
 * also recorded per chat object in a weak map. A daemon timer, started when the class initialises,
 * reads that map and repaints rows with animated profiles every 80 ms. profileUpdated reads the
 * same map to repaint rows for one hero or for all heroes.
 */
package game;

import app.ui.Widget;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/** 向聊天面板添加消息行，并定时重绘带动画头像的行。 */
public final class ChatMessageClient
{
    public static final String MARKER = "ANYING_CHAT_SELF_RIGHT_PROFILE_V1";
    public static final String LOCAL_ECHO_MARKER = "ANYING_CHAT_LOCAL_SELF_ECHO_V1";
    public static final String ANIMATION_REPAINT_MARKER = "ANYING_CHAT_ANIMATED_FRAME_REPAINT_V1";
    public static final long ANIMATION_TICK_MS = 80L;
    /**
     * Chat object to its list of remembered rows. Weak keys let a discarded chat be collected
     * along with its list, and every access locks on the map.
     */
    private static final Map ROWS = new WeakHashMap();
    /**
     * Set in the static initialiser, so the timer starts when the class is first initialised.
     */
    private static final Timer ANIMATION_TIMER = startAnimationTimer();

    private ChatMessageClient()
    {
    }

    /**
     * A daemon timer, so it does not keep the JVM alive; it first runs after one tick and then at
     * a fixed rate.
     */
    private static Timer startAnimationTimer()
    {
        Timer timer = new Timer("anying-chat-avatar-animation", true);
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                repaintAnimatedRows();
            }
        }, ANIMATION_TICK_MS, ANIMATION_TICK_MS);
        return timer;
    }

    /**
     * Collects rows while holding the lock and repaints them after releasing it, so no repaint
     * runs with the map locked.
     */
    private static void repaintAnimatedRows()
    {
        java.util.ArrayList animated = new java.util.ArrayList();
        synchronized (ROWS)
        {
            for (Object value : ROWS.values())
            {
                if (!(value instanceof List))
                {
                    continue;
                }
                List rows = (List) value;
                for (int index = 0; index < rows.size(); index++)
                {
                    Object row = rows.get(index);
                    if (row instanceof ChatMessageRow && ((ChatMessageRow) row).hasAnimatedProfile())
                    {
                        animated.add(row);
                    }
                }
            }
        }
        for (int i = 0; i < animated.size(); i++)
        {
            ((ChatMessageRow) animated.get(i)).repaint();
        }
    }

    /**
     * Convenience form with an empty prefix name and a prefix GM flag of 0.
     */
    public static boolean add(Object chatMenu, String messageName, int messageGm,
        String text, int visibleTextCharacters)
    {
        return add(chatMenu, "", 0, messageName, messageGm, text, visibleTextCharacters);
    }

    /**
     * Acts only when the text starts with one of two fixed prefixes. The name and GM flag come
     * from the current hero, and the visible character count is 0. Returns false on any failure.
     */
    public static boolean addLocalSelfEcho(Object chatMenu, String text)
    {
        if (text == null || (!text.startsWith("\u4f60\u8bf4\uff1a") && !text.startsWith("你说:")))
        {
            return false;
        }
        try
        {
            Object chat = fieldValue(chatMenu, "root");
            String name = PlayerProfileClient.currentHeroName(chat);
            if (!PlayerProfileClient.validHeroName(name))
            {
                return false;
            }
            return add(chatMenu, "", 0, name, PlayerProfileClient.currentHeroIsGm(chat) ? 1 : 0, text, 0);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the row was added; it returns false for a null menu, an invalid name,
     * a missing field or method, or any exception.
     */
    public static boolean add(Object chatMenu, String prefixName, int prefixGm,
        String messageName, int messageGm, String text, int visibleTextCharacters)
    {
        try
        {
            if (chatMenu == null || !PlayerProfileClient.validHeroName(messageName))
            {
                return false;
            }
            Object chat = fieldValue(chatMenu, "root");
            Object render = fieldValue(chatMenu, "messages");
            if (chat == null || render == null || !(chatMenu instanceof Component))
            {
                return false;
            }
            // Row width is the panel width minus 24, but never below 120: a 400-pixel panel gives
            // 376, and a 100-pixel panel gives 120.
            int width = Math.max(120, ((Component) chatMenu).getWidth() - 24);
            boolean selfRight = PlayerProfileClient.isSelf(chat, messageName);
            ChatMessageRow row = new ChatMessageRow(chat, prefixName, prefixGm,
                messageName, messageGm, text, visibleTextCharacters, width, selfRight);
            Method renderedHeight = declaredMethod(render.getClass(), "contentHeight", new Class[0]);
            Method trimRows = declaredMethod(render.getClass(), "trimOldRows", new Class[0]);
            Method drawRow = declaredMethod(render.getClass(), "addRow", new Class[]{
                Widget.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
            if (renderedHeight == null || trimRows == null || drawRow == null)
            {
                return false;
            }
            renderedHeight.setAccessible(true);
            trimRows.setAccessible(true);
            drawRow.setAccessible(true);
            // Once the content height exceeds 256, old rows are trimmed before the new one is
            // added.
            if (((Integer) renderedHeight.invoke(render)).intValue() > 256)
            {
                trimRows.invoke(render);
            }
            drawRow.invoke(render, new Object[]{row, new Integer(4), new Integer(4), new Integer(4)});
            // remember runs after addRow, so only rows that were actually added are tracked for
            // repaint.
            remember(chat, row);
            PlayerProfileClient.requestChatProfile(chat, messageName);
            ((Component) chatMenu).repaint();
            return true;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Repaints each row of this chat whose heroName equals name, or every row when name is null or
     * empty. Walks backwards, so removing non-row entries does not skip any item.
     */
    static void profileUpdated(Object chat, String name)
    {
        synchronized (ROWS)
        {
            List rows = (List) ROWS.get(chat);
            if (rows == null)
            {
                return;
            }
            for (int i = rows.size() - 1; i >= 0; i--)
            {
                Object value = rows.get(i);
                if (!(value instanceof ChatMessageRow))
                {
                    rows.remove(i);
                    continue;
                }
                ChatMessageRow row = (ChatMessageRow) value;
                if (name == null || name.length() == 0 || name.equals(row.heroName()))
                {
                    row.repaint();
                }
            }
        }
    }

    /**
     * Creates the list on first use and keeps only the 512 newest rows, dropping from the front.
     */
    private static void remember(Object chat, ChatMessageRow row)
    {
        synchronized (ROWS)
        {
            List rows = (List) ROWS.get(chat);
            if (rows == null)
            {
                rows = new ArrayList();
                ROWS.put(chat, rows);
            }
            rows.add(row);
            while (rows.size() > 512)
            {
                rows.remove(0);
            }
        }
    }

    /**
     * Returns null, rather than throwing, when no field with this name exists in the class
     * hierarchy.
     */
    private static Object fieldValue(Object target, String name) throws Exception
    {
        Field field = declaredField(target.getClass(), name);
        if (field == null)
        {
            return null;
        }
        field.setAccessible(true);
        return field.get(target);
    }

    private static Field declaredField(Class owner, String name)
    {
        Class current = owner;
        while (current != null)
        {
            try
            {
                return current.getDeclaredField(name);
            }
            catch (NoSuchFieldException ignored)
            {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Method declaredMethod(Class owner, String name, Class[] arguments)
    {
        Class current = owner;
        while (current != null)
        {
            try
            {
                return current.getDeclaredMethod(name, arguments);
            }
            catch (NoSuchMethodException ignored)
            {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
