/*
 * Adds a quick-recycle entry to the shop menu and handles a few menu commands: opening the game's
 * home page in a browser, showing a customer-service or payment contact notice, and closing any
 * open shop before asking RecycleClient to open the low-quality recycle view. handle returns true
 * whenever it recognises the command, even if the action failed, in which case a notice is shown
 * instead. The root, its context, shop panel and notifier are reached by reflection on method
 * names, so failures there fall back or are skipped.
 */
package game;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.net.URI;

public final class ClientQuickAccess {
    public static final String MARKER = "ANYING_CLIENT_QUICK_ACCESS_V1";
    public static final String HOME = "https://game-home.example/";
    public static final String DEFAULT_QQ = "12345678";
    public static final String RECYCLE_COMMAND = "quickRecycle";
    public static final String RECYCLE_SWITCH_MARKER =
            "ANYING_QUICK_RECYCLE_CLOSE_SHOP_V2";

    private ClientQuickAccess() {
    }

    /**
     * Labels and commands are appended the same way, so arrays that already pair up get the new
     * label and command at the same index.
     */
    public static String[] shopLabels(String[] labels) {
        return append(labels, "快捷回收");
    }

    public static String[] shopCommands(String[] commands) {
        return append(commands, RECYCLE_COMMAND);
    }

    /**
     * Returns false only for unknown commands, leaving them to the caller.
     */
    public static boolean handle(Object root, String command) {
        if("webhome".equals(command)) {
            if(!launch(HOME)) {
                show(root, "官网暂时无法打开，请访问 game-home.example");
            }
            return true;
        }
        if("service".equals(command) || "pay".equals(command)) {
            showContact(root, contactMessage(command));
            return true;
        }
        if(RECYCLE_COMMAND.equals(command)) {
            closeOpenShop(root);
            if(!RecycleClient.openLowQuality(root)) {
                show(root, "快捷回收请求未发送，请稍后再试。");
            }
            return true;
        }
        return false;
    }

    /**
     * Hides the shop through root.getContext().getShopPanel(); returns false for a null root, a
     * missing method or a result that is not a Component.
     */
    static boolean closeOpenShop(Object root) {
        if(root == null) {
            return false;
        }
        try {
            Object ui = root.getClass().getMethod("getContext").invoke(root);
            Object shop = ui.getClass().getMethod("getShopPanel").invoke(ui);
            if(!(shop instanceof Component)) {
                return false;
            }
            ((Component) shop).setVisible(false);
            return true;
        } catch(Exception ignored) {
            return false;
        }
    }

    static String contactMessage(String command) {
        if("pay".equals(command)) {
            return "办理平台充值请联系官方客服QQ：" + DEFAULT_QQ
                    + "。添加时请备注游戏账号和角色名，请勿向其他账号付款。";
        }
        return "账号处理、问题反馈或其他帮助，请联系官方客服QQ："
                + DEFAULT_QQ + "。添加时请备注游戏角色名，请勿提供游戏密码。";
    }

    /**
     * Appends value unless already present, returning the same array then; null gives a
     * one-element array.
     */
    private static String[] append(String[] values, String value) {
        if(values == null) {
            return new String[] { value };
        }
        for(int i = 0; i < values.length; i++) {
            if(value.equals(values[i])) {
                return values;
            }
        }
        String[] result = new String[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    /**
     * Tries the desktop browse action first, then the Windows rundll32 handler; the fallback
     * counts as success once the process starts, even if nothing opens.
     */
    private static boolean launch(String url) {
        try {
            if(Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return true;
            }
        } catch(Exception ignored) {
        }
        try {
            Runtime.getRuntime().exec(
                    new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
            return true;
        } catch(Exception ignored) {
            return false;
        }
    }

    /**
     * Uses the notifier's two-button action dialog with no listener; if that can't be called, a
     * plain notice is shown.
     */
    private static void showContact(Object root, String message) {
        try {
            Object dialog = root.getClass().getMethod("getNotifier").invoke(root);
            dialog.getClass().getMethod("showAction",
                    String.class, int.class, String.class, String.class, ActionListener.class)
                    .invoke(dialog, message, new Integer(-1), "确定", "关闭", null);
        } catch(Exception ignored) {
            show(root, message);
        }
    }

    /**
     * If the notifier can't be reached, nothing is shown.
     */
    private static void show(Object root, String message) {
        try {
            Object dialog = root.getClass().getMethod("getNotifier").invoke(root);
            dialog.getClass().getMethod("show", String.class, int.class)
                    .invoke(dialog, message, new Integer(0x00ffffff));
        } catch(Exception ignored) {
        }
    }
}
