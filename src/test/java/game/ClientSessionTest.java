package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.model.Hero;
import app.net.AppMessage;
import app.sprite.UnitSprite;
import app.ui.panel.ChatPanel;
import app.util.PacketBuffer;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * The client's jobs against a loopback server played by the test: log in, choose a role and enter
 * the world, walk, chat.
 */
class ClientSessionTest extends ClientHarness {

    /**
     * The login button sends the version check (1) and then the login (2) in its credential
     * envelope; a refusal shows the server's text on the login window and a second press logs in on
     * the same connection; the success and the role list bring up the role-select screen.
     */
    @Test
    void loginButtonSendsVersionThenLoginAndShowsRefusalOrRoleList() throws Exception {
        pressLogin("tester", "secret-17");
        Message version = server.read();
        assertEquals(1, version.code, "first message is the version check");
        int mod = version.data.readInt();
        int quotient = version.data.readInt();
        int rest = version.data.readInt();
        // The version goes out as three ints: for example mod 7, quotient 14, rest 3 stand for 7 ×
        // 14 + 3 = 101.
        assertEquals(AppMessage.version(), mod * quotient + rest, "version split as mod, quotient, remainder");
        Message login = server.read();
        assertEquals(2, login.code, "login follows the version check");
        assertEquals(0xA7, login.data.readUnsignedByte(), "credential envelope marker");
        // The envelope's length must equal exactly the bytes left after it.
        int sealed = login.data.readUnsignedShort();
        assertEquals(login.data.remaining(), sealed, "envelope length covers the rest");
        // ISO-8859-1 maps each byte to one char, so this scans the raw frame for the ASCII
        // password.
        assertFalse(new String(login.data.data(), "ISO-8859-1").contains("secret-17"), "password not sent in clear");

        server.send(1, reply(false, "密码错误"));
        waitFor(() -> shows(game.getLoginPanel(), "密码错误"), "refusal text on the login window");
        assertTrue(game.getLoginPanel().isVisible(), "login window stays for another try");

        pressLogin("tester", "secret-18");
        // read, not await: the very next frame must be the login, with no second version check.
        assertEquals(2, server.read().code, "second try sends only the login");
        server.send(1, reply(true, "登录成功"));
        server.send(4, roleList());
        waitFor(() -> roleSelect() != null && roleSelect().isVisible(), "role-select screen");
        assertFalse(game.getLoginPanel().isVisible(), "login window gives way to the role list");
    }

    /**
     * Choosing the second card and pressing the enter button sends the enter request (4) with that
     * role's id; the hero (5), the map (257, answered by the client's join 257 with the map id) and
     * the placement (262) put the hero on its cell in the scene and show the game screen.
     */
    @Test
    void choosingRoleEntersWorldAndPlacesHero() throws Exception {
        enterWorld();
        Hero hero = game.getPlayer();
        assertEquals("紫霞", hero.name);
        assertEquals("紫霞", game.getSession().localPlayerName, "own name known to chat and member rows");
        assertEquals(300, hero.walkSpeed);
        assertEquals(12, hero.cellX);
        assertEquals(10, hero.cellY);
        UnitSprite sprite = game.getScene().getHero();
        assertNotNull(sprite, "hero sprite in the scene");
        // Cells are 40 × 30 pixels: 12 × 40 + 20 = 500 and 10 × 30 + 15 = 315.
        assertEquals(12 * 40 + 20, sprite.getPixelX(), "sprite at the centre of its cell (x)");
        assertEquals(10 * 30 + 15, sprite.getPixelY(), "sprite at the centre of its cell (y)");
        assertFalse(roleSelect().isVisible(), "role-select screen gives way to the game");
        Container root = game.getLoginPanel().getParent();
        assertSame(root, game.getContext().getParent(), "in-game UI on the root pane");
        assertSame(root, game.getViewport().getParent(), "map view on the root pane");
    }

    /**
     * A ground move makes the scene's update step toward the target: one step (258, direction 6 =
     * east) at a time, the next only after the server confirmed the cell (262), none once there.
     */
    @Test
    void groundMoveSendsOneStepPerConfirmation() throws Exception {
        enterWorld();
        // The scene loader ends its wait for the placement by clearing the move state: a click
        // counts once it is done.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("loadSceneThread")) {
                thread.join(5000);
            }
        }
        game.getScene().moveTowardCell(14, 10);
        Message step = server.await(258);
        // From cell 12 toward 14 the first step is east, to 13.
        assertEquals(6, step.data.readByte(), "first step east");
        assertEquals(13, game.getPlayer().cellX, "client moves itself ahead of the answer");
        // 300 ms of quiet stands for "the client waits for 262".
        server.assertQuiet(258, 300, "no second step before the server confirms the first");
        server.send(262, cell(13, 10));
        assertEquals(6, server.await(258).data.readByte(), "second step east after the confirmation");
        server.send(262, cell(14, 10));
        server.assertQuiet(258, 300, "no step once the target cell is reached");
        assertEquals(14, game.getPlayer().cellX);
    }

    /**
     * A line typed into the chat input under the world tab goes out as world chat (771); a world
     * line from another player (771) shows in the world tab and not in the region tab.
     */
    @Test
    void chatLineGoesOutOnChosenChannelAndIncomingLineShowsInItsTab() throws Exception {
        enterWorld();
        ChatPanel chat = game.getContext().getChatPanel();
        // Six tabs of equal width. The world tab is the fourth (index 3), clicked at its centre.
        int tabWidth = chat.getWidth() / 6;
        chat.dispatchEvent(new MouseEvent(chat, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                3 * tabWidth + tabWidth / 2, 5, 1, false, MouseEvent.BUTTON1));
        assertTrue(chat.getChannels().getChannel("world").isVisible(), "world tab shown");
        chat.input.requestFocus();
        // Typed keys go to the focus owner, so focus must arrive first.
        waitFor(() -> chat.input.isFocusOwner(), "focus in the chat input");
        // The newline sends the line and is not part of the sent text.
        for (char c : "hi 世界\n".toCharArray()) {
            chat.input.dispatchEvent(new KeyEvent(chat.input, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }
        Message line = server.await(771);
        assertEquals("hi 世界", line.data.readString(), "typed line sent as world chat");
        assertEquals("", chat.input.getText(), "input cleared after sending");

        Container world = (Container) chat.getChannels().getChannel("world").getComponent(0);
        Container region = (Container) chat.getChannels().getChannel("region").getComponent(0);
        // Counted before the incoming line, so any row added to the region tab shows up.
        int regionRows = region.getComponentCount();
        PacketBuffer incoming = new PacketBuffer();
        incoming.writeString("路人甲");
        incoming.writeString("大家好");
        incoming.writeShort(-1);
        incoming.writeShort(-256);
        server.send(771, incoming);
        waitFor(() -> hasRowFrom(world, "路人甲"), "incoming world line in the world tab");
        assertEquals(regionRows, region.getComponentCount(), "region tab untouched");
    }
}
