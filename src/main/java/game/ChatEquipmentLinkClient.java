/*
 * Lets a shift left-click on an item in the player's own bag put a bracketed item name into the
 * chat input, and records each inserted name with its bag or equipment slot in a shared pending
 * list. encode later swaps those names for slot tokens and empties the list. For received text,
 * parse turns link markers into bracketed names with Link ranges. request sends a 4-character
 * token to the server, keyed to the row and click point, and handle reads the matching RESULT
 * packet, decodes the item and shows it on that row. Pending links and outstanding requests are
 * static collections, each guarded by its own lock, and the UI objects are reached through
 * reflection on named fields and methods searched up the class hierarchy.
 */
package game;

import app.equipment.Item;

import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChatEquipmentLinkClient
{
    public static final String MARKER = "ANYING_CHAT_EQUIPMENT_LINK_V1";
    public static final String FIRST_CLICK_MARKER = "ANYING_CHAT_EQUIPMENT_FIRST_CLICK_V2";

    /**
     * Packet ids: request sends REQUEST, and handle accepts only RESULT.
     */
    public static final int REQUEST = 3901;
    public static final int RESULT = 3902;
    /**
     * Control characters used as delimiters: SLOT_BEGIN and SLOT_END wrap a slot number in text
     * produced by encode, while LINK_BEGIN and LINK_END wrap a token, quality digit and name in
     * text read by parse.
     */
    public static final char SLOT_BEGIN = (char) 29;
    public static final char SLOT_END = (char) 30;
    public static final char LINK_BEGIN = (char) 28;
    public static final char LINK_END = (char) 31;

    /**
     * Cap on pending links, checked in shiftClick before a new one is added.
     */
    private static final int MAX_LINKS = 3;
    /**
     * Pending entries in insertion order, shared by shiftClick, encode and addPendingForTest, and
     * always accessed while locked on itself.
     */
    private static final List PENDING = new ArrayList();
    /**
     * Token to PendingView for requests still awaiting a RESULT packet; it is a plain HashMap, so
     * every access holds its lock.
     */
    private static final Map REQUESTS = new HashMap();

    private ChatEquipmentLinkClient()
    {
    }

    /**
     * Returns true when the event is consumed, either because a link was added or because a notice
     * was shown, and false to let normal handling continue. Only a left-button press with shift
     * held qualifies.
     */
    public static boolean shiftClick(Object input, MouseEvent event)
    {
        if (input == null || event == null || event.getID() != MouseEvent.MOUSE_PRESSED
            || !event.isShiftDown() || (event.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
        {
            return false;
        }
        try
        {
            // Links are taken only from the player's own bag.
            if (!booleanField(input, "ownBag"))
            {
                return false;
            }
            // hitTest is run at the click point first, so selectedItem reflects the item under the
            // cursor rather than an earlier selection.
            if (!refreshSelection(input, event.getX(), event.getY()))
            {
                return false;
            }
            Object item = field(input, "selectedItem");
            if (!(item instanceof Item))
            {
                return false;
            }
            int quality = ((Item) item).kind;
            // Kinds outside 1 to 3 get a notice but still return true, so the click is consumed.
            if (quality < 1 || quality > 3)
            {
                notice(field(input, "root"), "\u53ea\u6709\u6b66\u5668\u3001\u9632\u5177\u548c\u9996\u9970\u53ef\u4ee5\u53d1\u9001\u5230\u804a\u5929\u9891\u9053");
                return true;
            }
            Object menu = field(input, "root");
            // A negative slot means the item is neither in the grid nor in a known equipment
            // field, so the click falls through.
            int slot = slot(input, item);
            if (slot < 0)
            {
                return false;
            }
            Object chat = call(call(menu, "getContext"), "getChatPanel");
            Object textField = field(chat, "input");
            if (textField == null)
            {
                return false;
            }
            Method getText = textField.getClass().getMethod("getText");
            Method setText = textField.getClass().getMethod("setText", new Class[]{String.class});
            String old = (String) getText.invoke(textField, new Object[0]);
            String visible = "[" + ((Item) item).name + "]";
            synchronized (PENDING)
            {
                // Both limits are checked under the lock before adding. Example: 85 existing
                // characters plus "[Axe]" (5) plus 1 for a possible separating space gives 91,
                // which is still within 92.
                if (PENDING.size() >= MAX_LINKS)
                {
                    notice(menu, "\u6bcf\u6761\u6d88\u606f\u6700\u591a\u53d1\u90013\u4ef6\u88c5\u5907");
                    return true;
                }
                if (old.length() + visible.length() + 1 > 92)
                {
                    notice(menu, "\u804a\u5929\u5185\u5bb9\u8fc7\u957f\uff0c\u65e0\u6cd5\u7ee7\u7eed\u6dfb\u52a0\u88c5\u5907");
                    return true;
                }
                PENDING.add(new Pending(slot, visible));
            }
            // A space is added only when the text ends in a non-whitespace character, which keeps
            // the bracketed name separate from earlier text.
            if (old.length() > 0 && !Character.isWhitespace(old.charAt(old.length() - 1)))
            {
                old += " ";
            }
            setText.invoke(textField, new Object[]{old + visible});
            ((Component) textField).requestFocus();
            return true;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the first occurrence of each pending name with SLOT_BEGIN + slot + SLOT_END, then
     * empties the pending list whether or not each name was found. Example: with pending (12,
     * "[Axe]"), "hi [Axe]" becomes "hi " + char 29 + "12" + char 30. Null text returns an empty
     * string and leaves the pending list untouched.
     */
    public static String encode(String text)
    {
        if (text == null)
        {
            return "";
        }
        synchronized (PENDING)
        {
            String result = text;
            // Entries apply in insertion order to the progressively rewritten string, so two
            // identical names map to two occurrences from left to right.
            for (int i = 0; i < PENDING.size(); i++)
            {
                Pending pending = (Pending) PENDING.get(i);
                int index = result.indexOf(pending.visible);
                if (index >= 0)
                {
                    String token = String.valueOf(SLOT_BEGIN) + pending.slot + SLOT_END;
                    result = result.substring(0, index) + token
                        + result.substring(index + pending.visible.length());
                }
            }
            PENDING.clear();
            return result;
        }
    }

    /**
     * Records the row and click point, so the reply can be shown there. Tokens must be exactly 4
     * characters. A second request with the same token replaces the earlier view, and a failed
     * send removes the entry and shows a notice.
     */
    public static void request(Object chatMenu, ChatMessageRow row, String token,
        int sourceX, int sourceY)
    {
        if (chatMenu == null || row == null || token == null || token.length() != 4)
        {
            return;
        }
        PacketBuffer out = new PacketBuffer();
        out.writeString(token);
        synchronized (REQUESTS)
        {
            // The entry is stored before sendPacket, so it already exists whenever the reply is
            // read.
            REQUESTS.put(token, new PendingView(row, sourceX, sourceY, System.currentTimeMillis()));
        }
        if (!PetClient.sendPacket(chatMenu, REQUEST, out))
        {
            synchronized (REQUESTS)
            {
                REQUESTS.remove(token);
            }
            notice(chatMenu, "\u88c5\u5907\u4fe1\u606f\u8bf7\u6c42\u53d1\u9001\u5931\u8d25");
        }
    }

    /**
     * Returns false only for ids other than RESULT; every RESULT packet counts as handled, even
     * one that fails. Body order: token, ok flag and message, then on success the item in native
     * form followed by its detail block, with no bytes left over.
     */
    public static boolean handle(Object chatMenu, int clientId, Object bytes)
    {
        if (clientId != RESULT)
        {
            return false;
        }
        try
        {
            PacketBuffer in = (PacketBuffer) bytes;
            String token = in.readString();
            boolean ok = in.readBoolean();
            String message = in.readString();
            PendingView view;
            synchronized (REQUESTS)
            {
                // Expired requests are purged first, so a reply to a request older than 60 seconds
                // finds no view; the item is still decoded but not shown.
                cleanupRequests();
                view = (PendingView) REQUESTS.remove(token);
            }
            if (!ok)
            {
                // An empty server message falls back to a fixed notice.
                notice(chatMenu, message.length() == 0 ? "\u88c5\u5907\u94fe\u63a5\u5df2\u5931\u6548" : message);
                return true;
            }
            Object item = RewardClient.readNativeItem(in);
            Class.forName("app.equipment.Item").getMethod("readDetail", new Class[]{PacketBuffer.class}).invoke(item, new Object[]{in});
            // Trailing bytes count as a malformed reply and go to the catch, which shows a
            // read-failure notice.
            if (in.remaining() != 0)
            {
                throw new IllegalArgumentException("\u88c5\u5907\u94fe\u63a5\u56de\u5305\u5b58\u5728\u591a\u4f59\u6570\u636e");
            }
            if (view != null)
            {
                view.row.showLinkedItem(item, view.x, view.y);
            }
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            notice(chatMenu, "\u88c5\u5907\u4fe1\u606f\u8bfb\u53d6\u5931\u8d25");
        }
        return true;
    }

    /**
     * Each LINK_BEGIN…LINK_END span whose inner text has at least 6 characters, with a digit at
     * position 4, becomes "[name]". Other spans, and an unterminated LINK_BEGIN, are kept
     * verbatim. Example: "ab" + char 28 + "XY9Z2Sword" + char 31 gives "ab[Sword]" with token
     * "XY9Z", quality 2, start 2 and end 9.
     */
    public static Parsed parse(String text)
    {
        if (text == null)
        {
            text = "";
        }
        StringBuffer visible = new StringBuffer();
        List links = new ArrayList();
        int index = 0;
        while (index < text.length())
        {
            int begin = text.indexOf(LINK_BEGIN, index);
            if (begin < 0)
            {
                visible.append(text.substring(index));
                break;
            }
            visible.append(text.substring(index, begin));
            int end = text.indexOf(LINK_END, begin + 1);
            if (end < 0)
            {
                visible.append(text.substring(begin));
                break;
            }
            // 链接内容：4 位令牌、1 位品质数字、其后为装备名
            String inner = text.substring(begin + 1, end);
            if (inner.length() >= 6 && inner.charAt(4) >= '0' && inner.charAt(4) <= '9')
            {
                String token = inner.substring(0, 4);
                int quality = inner.charAt(4) - '0';
                String name = inner.substring(5);
                // start and end index into the visible text, with end exclusive, which matches
                // Link.contains.
                int start = visible.length();
                visible.append('[').append(name).append(']');
                links.add(new Link(token, quality, start, visible.length()));
            }
            else
            {
                visible.append(text.substring(begin, end + 1));
            }
            // Scanning resumes after the closing delimiter, so spans never nest.
            index = end + 1;
        }
        return new Parsed(visible.toString(), (Link[]) links.toArray(new Link[links.size()]));
    }

    static void addPendingForTest(int slot, String visible)
    {
        synchronized (PENDING)
        {
            PENDING.add(new Pending(slot, visible));
        }
    }

    /**
     * Invokes hitTest(int, int) on the input for its side effects, finding it anywhere up the
     * class hierarchy. Returns false when the method is absent or throws.
     */
    static boolean refreshSelection(Object input, int mouseX, int mouseY)
    {
        try
        {
            Method method = declaredMethod(input.getClass(), "hitTest", new Class[]{Integer.TYPE, Integer.TYPE});
            if (method == null)
            {
                return false;
            }
            method.setAccessible(true);
            method.invoke(input, new Object[]{new Integer(mouseX), new Integer(mouseY)});
            return true;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Values 0 to 95 from the selectedSlot field are returned directly; otherwise the selected object is
     * matched against eleven render fields, giving 10001 to 10011. Returns -1 when nothing
     * matches.
     */
    private static int slot(Object input, Object selected) throws Exception
    {
        int grid = intField(input, "selectedSlot");
        if (grid >= 0 && grid < 96)
        {
            return grid;
        }
        Object render = field(input, "equipment");
        // The array order fixes the numbering: index i yields 10001 + i, so reordering changes the
        // slot numbers that are produced. Matching is by identity, not equals.
        String[] fields = new String[]{"badge", "pet", "primaryWeapon", "secondaryWeapon", "tertiaryWeapon", "quaternaryWeapon", "helmet", "chestplate", "gloves", "boots", "cape"};
        for (int i = 0; i < fields.length; i++)
        {
            if (field(render, fields[i]) == selected)
            {
                return 10001 + i;
            }
        }
        return -1;
    }

    /**
     * The caller must hold the REQUESTS lock. Drops entries created more than 60000 ms ago,
     * iterating a snapshot of the keys so removal does not disturb the loop.
     */
    private static void cleanupRequests()
    {
        long now = System.currentTimeMillis();
        Object[] keys = REQUESTS.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            PendingView view = (PendingView) REQUESTS.get(keys[i]);
            if (view == null || view.created < now - 60000L)
            {
                REQUESTS.remove(keys[i]);
            }
        }
    }

    /**
     * Shows the message through getNotifier().show(String, int) on the UI object with a fixed int
     * argument. Every failure is swallowed, so a notice never breaks its caller.
     */
    private static void notice(Object ui, String message)
    {
        try
        {
            call(ui, "getNotifier").getClass().getMethod("show", new Class[]{String.class, Integer.TYPE})
                .invoke(call(ui, "getNotifier"), new Object[]{message, new Integer(0xffff0000)});
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Calls a public no-argument method by name; exceptions propagate to the caller's catch.
     */
    private static Object call(Object target, String name) throws Exception
    {
        return target.getClass().getMethod(name, new Class[0]).invoke(target, new Object[0]);
    }

    /**
     * Reads a field from the object's class or any superclass, bypassing access checks, and throws
     * NoSuchFieldException when none matches.
     */
    private static Object field(Object target, String name) throws Exception
    {
        Field f = declaredField(target.getClass(), name);
        if (f == null)
        {
            throw new NoSuchFieldException(name);
        }
        f.setAccessible(true);
        return f.get(target);
    }

    private static int intField(Object target, String name) throws Exception
    {
        Field f = declaredField(target.getClass(), name);
        f.setAccessible(true);
        return f.getInt(target);
    }

    private static boolean booleanField(Object target, String name) throws Exception
    {
        Field f = declaredField(target.getClass(), name);
        f.setAccessible(true);
        return f.getBoolean(target);
    }

    /**
     * Walks from owner up through its superclasses and returns the first declared field with this
     * name, or null.
     */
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

    /**
     * Like declaredField, but matches a declared method by name and exact parameter types.
     */
    private static Method declaredMethod(Class owner, String name, Class[] args)
    {
        Class current = owner;
        while (current != null)
        {
            try
            {
                return current.getDeclaredMethod(name, args);
            }
            catch (NoSuchMethodException ignored)
            {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * One link span within Parsed.text: the token and quality come from the marker, start is
     * inclusive and end is exclusive.
     */
    public static final class Link
    {
        public final String token;
        public final int quality;
        public final int start;
        public final int end;

        Link(String token, int quality, int start, int end)
        {
            this.token = token;
            this.quality = quality;
            this.start = start;
            this.end = end;
        }

        public boolean contains(int index)
        {
            return index >= this.start && index < this.end;
        }
    }

    /**
     * Result of parse: the display text plus its links in order of appearance. links is an empty
     * array, not null, when there are none.
     */
    public static final class Parsed
    {
        public final String text;
        public final Link[] links;

        Parsed(String text, Link[] links)
        {
            this.text = text;
            this.links = links;
        }
    }

    /**
     * A bracketed name inserted into the chat input, paired with the slot it stands for.
     */
    private static final class Pending
    {
        final int slot;
        final String visible;

        Pending(int slot, String visible)
        {
            this.slot = slot;
            this.visible = visible;
        }
    }

    /**
     * Where to show a requested item: the row, the click point, and the request time in
     * milliseconds used for the 60-second expiry.
     */
    private static final class PendingView
    {
        final ChatMessageRow row;
        final int x;
        final int y;
        final long created;

        PendingView(ChatMessageRow row, int x, int y, long created)
        {
            this.row = row;
            this.x = x;
            this.y = y;
            this.created = created;
        }
    }
}
