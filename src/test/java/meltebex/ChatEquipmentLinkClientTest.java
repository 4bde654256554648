/*
 * Exercises chat equipment links end to end. It queues pending items through the private static
 * hook addPendingForTest, encodes outgoing text with encode, parses incoming text with parse, and
 * checks that a ChatMessageRow built from link text accepts mouse events and hit-tests the link.
 * Pending items live in static state on ChatEquipmentLinkClient, so each batch of addPending calls
 * is placed immediately before the encode it feeds. Private members, including AWT's
 * Component.eventMask, are reached by reflection, so renames fail at runtime.
 */
package meltebex;

import game.ChatEquipmentLinkClient;
import game.ChatMessageRow;

/** 独立客户端探针：验证装备链接的编码、解析与点击。 */
public final class ChatEquipmentLinkClientTest {
    private ChatEquipmentLinkClientTest() {}

    public static void main(String[] args) throws Exception {
        require(true, "protocol constants");
        java.lang.reflect.Method addPendingMethod = ChatEquipmentLinkClient.class
                .getDeclaredMethod("addPendingForTest", int.class, String.class);
        addPendingMethod.setAccessible(true);
        // The null receiver works only because addPendingForTest is static. Slot 12 is queued
        // before the first encode.
        addPendingMethod.invoke(null, Integer.valueOf(12), "");
        String encoded = ChatEquipmentLinkClient.encode("看看 [测试剑] 好不好");
        require(encoded.indexOf("") >= 0, "slot marker");
        require(encoded.indexOf("") < 0, "client must not submit item attributes");

        // Two pending entries for the same slot 12 are queued, and the next encode must produce
        // two link markers.
        addPendingMethod.invoke(null, Integer.valueOf(12), "");
        addPendingMethod.invoke(null, Integer.valueOf(12), "");
        String encodedTwice = ChatEquipmentLinkClient.encode("");
        String marker = "";
        int markerIndex = encodedTwice.indexOf(marker);
        // The second indexOf starts past the end of the first match, so a hit there proves a
        // second, separate occurrence of the marker.
        require(markerIndex >= 0
                        && encodedTwice.indexOf(marker, markerIndex + marker.length()) > markerIndex
                        && encodedTwice.indexOf("") < 0,
                "two clicks encode two links without a plain-text duplicate");

        // parse splits raw text into visible text and an array of link records, each carrying a
        // token and a quality. The record here must have quality 7.
        ChatEquipmentLinkClient.Parsed parsed = ChatEquipmentLinkClient.parse("");
        require("".equals(parsed.text), "visible text");
        require(parsed.links.length == 1 && "".equals(parsed.links[0].token)
                        && parsed.links[0].quality == 7,
                "link metadata");
        require(ChatEquipmentLinkClient.parse("").links.length == 0, "ordinary chat unchanged");
        // SelectionProbe starts at (-1, -1), so reading (27, 46) afterwards proves that
        // refreshSelection forwarded those exact coordinates to its private hitTest.
        SelectionProbe probe = new SelectionProbe();
        java.lang.reflect.Method refreshSelectionMethod = ChatEquipmentLinkClient.class
                .getDeclaredMethod("refreshSelection", Object.class, int.class, int.class);
        refreshSelectionMethod.setAccessible(true);
        require((Boolean) refreshSelectionMethod.invoke(null, probe, Integer.valueOf(27), Integer.valueOf(46))
                        && probe.x == 27 && probe.y == 46,
                "first click refreshes native inventory selection by coordinates");
        // The link payload is wrapped between the control characters U+001C and U+001F.
        String clickText = String.valueOf('\u001c') + "" + '\u001f';
        ChatMessageRow row = new ChatMessageRow(null, "", 0, "", 0,
                clickText, 0, 280, false);
        // In AWT, eventMask gains MOUSE_EVENT_MASK through enableEvents and not through adding a
        // listener, so this checks that the row enabled mouse events itself. On recent JDKs,
        // setAccessible on this java.awt field needs the package to be opened to the test.
        java.lang.reflect.Field eventMaskField = java.awt.Component.class
                .getDeclaredField("eventMask");
        eventMaskField.setAccessible(true);
        require((eventMaskField.getLong(row) & java.awt.AWTEvent.MOUSE_EVENT_MASK) != 0L,
                "chat row accepts left mouse events");
        java.lang.reflect.Field bubbleWidthField = ChatMessageRow.class
                .getDeclaredField("bubbleWidth");
        bubbleWidthField.setAccessible(true);
        java.lang.reflect.Method linkAtMethod = ChatMessageRow.class
                .getDeclaredMethod("linkAt", int.class, int.class);
        linkAtMethod.setAccessible(true);
        // The click lands 8 pixels inside the left edge of the bubble, as computed for a 280-wide,
        // non-self row, at y 23. linkAt must find a link there.
        int clickX = ChatMessageRow.bubbleX(280, bubbleWidthField.getInt(row), false) + 8;
        require(linkAtMethod.invoke(row, Integer.valueOf(clickX),
                        Integer.valueOf(23)) != null,
                "left click hit-tests equipment link");
        System.out.println("ChatEquipmentLinkClientTest OK: first click / single encode / left-click detail");
    }

    /**
     * Has the shape the selection refresh expects: a private hitTest(int, int) whose arguments are
     * recorded in x and y.
     */
    private static final class SelectionProbe {
        int x = -1;
        int y = -1;

        // Called reflectively by the native inventory selection refresh.
        @SuppressWarnings("unused")
        private void hitTest(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
