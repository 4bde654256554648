package app.control;

import app.model.Hero;
import app.ui.panel.LoginPanel;
import app.util.PacketBuffer;
import game.LoginRemember;
import game.WingClient;

/**
 * System messages 1 to 9: the server's answers to the login-screen requests. All but 4 and 5 carry
 * bool ok and str text. Code 1 answers a login (request 2) and code 2 a registration (request 3);
 * these are the answers that log in, so the remembered account is saved on their success. The
 * other codes (for example 6, the answer to a password change) only show their text. A refusal
 * shows the server's text on the login window, which lets the user try again. Two codes carry
 * other payloads: 4, the role list (read by the role-select screen), and 5, the hero of the role
 * chosen there (the world follows with message 257). These layouts are this project's choice.
 */
public final class MessageHandler {

    private final GameController game;

    MessageHandler(GameController game) {
        this.game = game;
    }

    public final void handleMessage(int code, PacketBuffer buf) {
        // Codes 4 and 5 return before ok and text are read, because their payloads have other
        // layouts.
        if (code == 4) {
            game.showRoleSelect(buf);
            return;
        }
        if (code == 5) {
            // The hero is read first because enterWorld puts its name in the welcome line.
            readHero(buf);
            game.enterWorld();
            return;
        }
        boolean ok = buf.readBoolean();
        String text = buf.readString();
        LoginPanel panel = game.getLoginPanel();
        // While the login window exists, it shows every answer. Otherwise only a non-empty text
        // becomes a notice.
        if (panel != null) {
            LoginRemember.received(panel, code, ok);
            panel.showResult(ok, text);
        } else if (text.length() > 0) {
            // ARGB colours: -1 is opaque white, and -65536 (0xFFFF0000) is opaque red for a
            // refusal.
            game.getNotifier().show(text, ok ? -1 : -65536);
        }
    }

    /**
     * The chosen role's hero (5): i32 id, str name, u8 class, u8 gender, u8 appearance, i16 level,
     * i32 hp, i32 max hp, i32 mana, i32 max mana, i16 ms per step, u8 GM level, i16 attack time
     * (ms), i16 attack delay (ms), u8 attack range (cells; the scene attacks from that far), i16
     * strength, i16 dexterity, i16 wisdom (Hero.refresh computes the stats from them), then the
     * look part WingClient.readLook reads. Its cell comes with the placement (262 or 524) after
     * the map (257).
     */
    private void readHero(PacketBuffer buf) {
        Hero hero = game.getPlayer();
        hero.id = buf.readInt();
        hero.name = buf.readString();
        // The session keeps the name so that its own chat lines can be told apart.
        game.getSession().localPlayerName = hero.name;
        hero.classIndex = buf.readUnsignedByte();
        hero.genderIndex = buf.readUnsignedByte();
        hero.appearance = buf.readUnsignedByte();
        hero.level = buf.readShort();
        hero.hp = buf.readInt();
        hero.maxHp = buf.readInt();
        hero.mana = buf.readInt();
        hero.maxMana = buf.readInt();
        hero.walkSpeed = buf.readShort();
        hero.gmLevel = buf.readUnsignedByte();
        hero.attackTime = buf.readShort();
        hero.attackDelay = buf.readShort();
        hero.attackRange = buf.readUnsignedByte();
        hero.strength = buf.readShort();
        hero.dexterity = buf.readShort();
        hero.wisdom = buf.readShort();
        // Read last, so the fields above must stay in exactly this order.
        WingClient.readLook(hero, buf);
    }
}
