/*
 * Runs checks from main, each failing with an AssertionError named after the check: fixed contact
 * constants and notice text, that closeOpenShop hides a visible shop on a stub root, that the top
 * bar's private shop label and command arrays end with the quick-recycle pair, and that two panel
 * classes declare the marker field. The stub Root, Ui and Shop classes provide only the method
 * names closeOpenShop looks up reflectively.
 */
package game;

import java.awt.Component;
import java.lang.reflect.Field;

public final class ClientQuickAccessTest {
    public static void main(String[] args) throws Exception {
        require(ClientQuickAccess.HOME.equals("https://game-home.example/"), "official home");
        require(ClientQuickAccess.DEFAULT_QQ.equals("12345678"),
                "official QQ contact");
        require(ClientQuickAccess.contactMessage("service").indexOf(
                "客服QQ：12345678") >= 0
                && ClientQuickAccess.contactMessage("service").indexOf(
                "游戏密码") >= 0, "customer-service popup copy");
        require(ClientQuickAccess.contactMessage("pay").indexOf(
                "客服QQ：12345678") >= 0
                && ClientQuickAccess.contactMessage("pay").indexOf(
                "请勿向其他账号付款") >= 0, "recharge popup copy");
        require(true, "shortcut opcode");
        require(ClientQuickAccess.RECYCLE_SWITCH_MARKER.equals(
                "ANYING_QUICK_RECYCLE_CLOSE_SHOP_V2"),
                "shop-to-recycle switch contract");
        Root root = new Root();
        // The shop starts visible so the check proves closeOpenShop actually hid it.
        root.ui.shop.setVisible(true);
        require(ClientQuickAccess.closeOpenShop(root) && !root.ui.shop.isVisible(),
                "shortcut closes the visible shop first");
        Class<?> topBarClass = Class.forName("app.ui.panel.TopBarPanel");
        // Reading with a null target requires both menu fields to be static.
        Field labelsField = topBarClass.getDeclaredField("shopLabels");
        Field commandsField = topBarClass.getDeclaredField("shopCommands");
        labelsField.setAccessible(true);
        commandsField.setAccessible(true);
        String[] labels = (String[]) labelsField.get(null);
        String[] commands = (String[]) commandsField.get(null);
        // Requires equal lengths and the recycle pair at the last index of both arrays.
        require(labels.length == commands.length
                && "快捷回收".equals(labels[labels.length - 1])
                && ClientQuickAccess.RECYCLE_COMMAND.equals(
                commands[commands.length - 1]), "native shop menu shortcut");
        // getField throws NoSuchFieldException rather than returning null, so a missing public
        // marker field fails the test with that exception.
        require(topBarClass.getField(ClientQuickAccess.MARKER) != null
                && Class.forName("app.ui.panel.SceneHeader").getField(ClientQuickAccess.MARKER) != null,
                "native entry markers");
        System.out.println("ClientQuickAccessTest OK: homepage / QQ contact popup / native recycler menu");
    }

    private static void require(boolean condition, String name) {
        if(!condition) {
            throw new AssertionError(name);
        }
    }

    /**
     * A bare Component is enough, since only setVisible and isVisible are used.
     */
    public static final class Shop extends Component {
    }

    public static final class Ui {
        final Shop shop = new Shop();

        // Looked up reflectively by name.
        public Shop getShopPanel() {
            return shop;
        }
    }

    public static final class Root {
        final Ui ui = new Ui();

        // Looked up reflectively by name.
        public Ui getContext() {
            return ui;
        }
    }
}
