/*
 * Cross-checks treasure arithmetic between the packaged server and the client. Server classes are
 * loaded from the archive in their own loader, a server MagicTreasure is filled by reflection, and
 * the server's scaledStat and scaledContact produce the expected values. The same object is then
 * written by its writeTo into the server class loaded as packetClass. The bytes are parsed by the
 * client's MagicTreasureItem.readFrom, and MagicTreasureClient's results and tooltip text must
 * match the server numbers. The balance marker check comes first, so a version mismatch is
 * reported before any number comparison.
 */
package meltebex;

import app.util.PacketBuffer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the packaged server classes and computes the treasure bonuses with the
 * server arithmetic, then serializes the server treasure object through the
 * client wire parser and compares against the client display arithmetic.
 */
public final class MagicTreasureBalanceParityTest {
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    public static void main(String[] args) throws Exception {
        // An environment variable can point at another server archive; the default path is
        // relative to the working directory.
        String archive = System.getenv("ANYING_PREFLIGHT_SERVER_ARCHIVE");
        if (archive == null) archive = "ESSamp/server/server.jar";
        // A null parent leaves only the bootstrap loader behind this one, so server classes
        // resolve from the archive and never from the test class path.
        URLClassLoader loader = new URLClassLoader(
                new URL[] { new File(archive).toURI().toURL() }, null);
        Class treasureClass = loader.loadClass("game.treasure.MagicTreasure");
        Class packetClass = loader.loadClass("daff.a.c");
        Class systemClass = loader.loadClass("game.treasure.MagicTreasureSystem");
        // getField finds only public fields, and get(null) reads a static one; the literal must
        // equal the server's constant exactly.
        require("ANYING_MAGIC_TREASURE_STATS_X2_CONTACT_X4_V1"
                .equals(systemClass.getField("BALANCE_MARKER").get(null)),
                "client and server publish the same treasure balance version");

        // newInstance needs an accessible no-argument constructor. The int fields are then set
        // through set below.
        Object serverTreasure = treasureClass.newInstance();
        set(treasureClass, serverTreasure, "id", 2000000530);
        set(treasureClass, serverTreasure, "quality", 9);
        set(treasureClass, serverTreasure, "strength", 20);
        set(treasureClass, serverTreasure, "maxPhysicalDamage", 100);
        set(treasureClass, serverTreasure, "contactMaxDamage", 250);
        set(treasureClass, serverTreasure, "increaseLevel", 10);
        set(treasureClass, serverTreasure, "increaseStatPercent", 10);
        set(treasureClass, serverTreasure, "increaseContactPercent", 10);
        set(treasureClass, serverTreasure, "perfection", 150);

        // Integer.TYPE matches a primitive int parameter; both methods are invoked with a null
        // receiver, so they must be static.
        java.lang.reflect.Method scaledStat = systemClass.getMethod(
                "scaledStat", treasureClass, Integer.TYPE);
        java.lang.reflect.Method scaledContact = systemClass.getMethod(
                "scaledContact", treasureClass, Integer.TYPE);
        // The bases passed in (20, 100, 250) equal the fields set above, so the client, working
        // from the parsed fields, is compared like for like.
        int expectedStrength = ((Integer) scaledStat.invoke(
                null, serverTreasure, new Integer(20))).intValue();
        int expectedMaxPhysical = ((Integer) scaledStat.invoke(
                null, serverTreasure, new Integer(100))).intValue();
        int expectedContact = ((Integer) scaledContact.invoke(
                null, serverTreasure, new Integer(250))).intValue();

        Object packet = packetClass.newInstance();
        treasureClass.getMethod("writeTo", packetClass)
                .invoke(serverTreasure, packet);
        // wire keeps the first length bytes of the array returned by l(), with length taken from
        // f().
        int length = ((Integer) packetClass.getMethod("f")
                .invoke(packet)).intValue();
        byte[] wire = new byte[length];
        System.arraycopy((byte[]) packetClass.getMethod("l").invoke(packet),
                0, wire, 0, length);

        game.MagicTreasureItem item =
                new game.MagicTreasureItem();
        // The client parses the server's bytes, so the checks below cover field order and encoding
        // on both sides.
        item.readFrom(new PacketBuffer(wire));
        require(item.quality == 9 && item.increaseLevel == 10
                && item.perfection == 150,
                "quality, enhancement and perfection survive the actual wire");
        require(game.MagicTreasureClient.scaledStat(
                        item, item.strength) == expectedStrength
                && game.MagicTreasureClient.scaledStat(
                        item, item.maxPhysicalDamage) == expectedMaxPhysical,
                "server bonus attributes and client tooltip use one effective multiplier");
        require(game.MagicTreasureClient.scaledContact(
                        item, item.contactMaxDamage) == expectedContact,
                "server contact result matches client tooltip after the second doubling");

        // The tooltip collector from MagicTreasureClientTest records each added line. The loop
        // then looks for the decimal text of the server's contact value inside any line.
        MagicTreasureClientTest.FakeTooltipPanel panel =
                new MagicTreasureClientTest.FakeTooltipPanel();
        require(game.MagicTreasureClient.appendTooltip(panel, item),
                "native tooltip accepts the wire item");
        boolean foundContactLine = false;
        for (int line = 0; line < panel.lines.size(); line++) {
            if (String.valueOf(panel.lines.get(line)).indexOf(
                    String.valueOf(expectedContact)) >= 0) {
                foundContactLine = true;
            }
        }
        require(foundContactLine,
                "player-visible contact range includes the server's current maximum");
        System.out.println("MagicTreasureBalanceParityTest passed");
    }

    /**
     * Sets a public int field by name, starting at type and moving up through superclasses. When
     * no class up to Object has it, NoSuchFieldException with the field name ends the run.
     */
    private static void set(Class type, Object target, String name, int value)
            throws Exception {
        Class current = type;
        while (current != null) {
            try {
                current.getField(name).setInt(target, value);
                return;
            } catch (NoSuchFieldException expected) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
