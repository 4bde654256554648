/*
 * Runs the client side of the game's network link. The first send opens the socket through
 * connect, writes a version check and starts a reader thread on run. That thread takes messages
 * one at a time and routes each by its numeric code range to handlers for notices, chat, map,
 * hero, lobby, exchange, class list, service menu, equipment and social requests, all while
 * holding the game controller's lock. The send methods build a packet and hand it to sendPacket,
 * which passes it through the credential envelope and then through connect. The connection and the
 * running flag are the shared state: close clears running so the loop ends quietly, while a
 * dropped link shows a notice and nulls the connection so the next send reconnects.
 */
package app.control;

import app.ui.panel.GameContext;
import app.ui.panel.RequestDialog;
import app.ui.panel.ChatPanel;
import app.ui.panel.ServiceMenu;
import app.ui.panel.ChannelManager;
import app.ui.panel.WhisperPanel;
import app.ui.panel.NoticeDialog;
import app.net.NetClient;
import app.net.AppMessage;
import app.util.PacketBuffer;
import app.equipment.Armor;
import app.equipment.Badge;
import app.equipment.EquipmentItem;
import app.equipment.Inventory;
import app.equipment.Item;
import app.equipment.PlayerEquipment;
import app.equipment.QuestItem;
import app.equipment.Skill;
import app.equipment.Weapon;
import app.model.Hero;
import app.model.ClassNames;
import app.model.Step;
import app.sprite.UnitSprite;

import game.ChatEquipmentLinkClient;
import game.CredentialEnvelope;
import game.AutoHangInline;
import game.GemClient;
import game.GemRebirthClient;
import game.PetClient;

import java.io.IOException;

/**
 * 消息处理线程，网络数据异步接收
 */
public final class ServerConnection implements Runnable {

    private static final String ANYING_CLIENT_VERSION_TICKET_V1 = "ANYING_CLIENT_VERSION_TICKET_V1";

    /**
     * The controller whose lock each handled message runs under; the handlers update its scene,
     * context, player, messages and notifier.
     */
    private GameController game;
    /**
     * Null until the first send opens it in connect. It is set back to null by init and by a drop
     * seen at the end of run, so the next send reconnects.
     */
    private NetClient connection;
    /**
     * True while the receive loop runs. run sets it and close clears it, which is how the end of
     * run tells a requested close (no notice) from a server drop (notice shown).
     */
    private boolean running;

    public static final String ANYING_AUTH_ENVELOPE_V1 = "ANYING_AUTH_ENVELOPE_V1";
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1";
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
    public static final String ANYING_EQUIPMENT_PERFECTION_FULL_PACKET_CLIENT_V2 = "ANYING_EQUIPMENT_PERFECTION_FULL_PACKET_CLIENT_V2";
    private static final String ANYING_CHAT_EQUIPMENT_LINK_CLIENT_PATCH_V1 = "ANYING_CHAT_EQUIPMENT_LINK_CLIENT_PATCH_V1";

    /**
     * 构造一个消息处理对象
     */
    public ServerConnection(GameController controller) {
        game = controller;
    }

    /**
     * Makes the connection ready for a new session: any old socket is closed and the next send
     * connects afresh.
     */
    public final void init() {
        // close clears running before the reference is dropped, so a reader woken by the socket
        // closing ends without treating this as a drop and showing the disconnect notice.
        close();
        connection = null;
    }

    /**
     * 关闭网络连接
     */
    public final void close() {
        // Cleared first so that a receive loop blocked on this socket, woken by the close below,
        // leaves without reporting a server drop.
        running = false;
        if (connection != null) {
            connection.getConnection().close();
        }
    }

    /**
     * 消息处理方法
     */
    @Override
    public final void run() {
        // Set here on the reader thread; connect checks this flag before it starts another reader.
        running = true;
        System.currentTimeMillis();

        // The loop ends when close clears running, when the link reports itself no longer
        // connected, or when receive throws an IOException.
        while (running && connection.isConnected()) {
            try {
                // Blocks until the next whole message arrives. An IOException here ends the loop,
                // while any other failure during handling is caught for this message alone below.
                final AppMessage msg = connection.receive();
                try {
                    // 游戏消息由单线程同步执行
                    synchronized (game) {
                        // Each message is handled to its end under the controller's lock, so other
                        // code that locks the controller never sees a message half applied.
                        final int code = msg.getType();
                        final PacketBuffer buf = msg.getBuffer();
                        // Every message is offered to the pet client first, whatever its code,
                        // before the range dispatch below; any reads it makes come out of the same
                        // buffer the handlers then read.
                        PetClient.handle(game, code, buf);
                        // Code 0 goes to connect with a null message instead of a handler. Any
                        // other code below 10, negative codes included, goes to the system
                        // handler.
                        if (code == 0) {
                            connect(null);
                        } else if (code < 10) {
                            // 系统消息
                            if (game.getMessageHandler() == null) {
                                // The system handler is created lazily, so the first system
                                // message builds it before use and later ones reuse it.
                                game.initMessageHandler();
                            }
                            game.getMessageHandler().handleMessage(code, buf);
                        } else if (code < 255) {
                            // 提示信息
                            ChatPanel systemChannel = null;
                            // The system chat channel is looked up only when a context exists.
                            // Before that, notices in this range reach the notifier or message
                            // area alone and are not echoed to chat.
                            if (game.getContext() != null) {
                                systemChannel = game.getContext().getChatPanel().getChannels().getChannel("system");
                            }
                            // Codes 11 to 15 share one layout: a string, then an i16 colour. 12
                            // and 13 show on the notifier, 14 and 11 in the message area, 15 on
                            // the notifier only, and all but 15 are echoed to the system channel
                            // under a bracketed tag.
                            if (code == 12) {
                                final String text = buf.readString();
                                int color = buf.readShort();
                                // Zero selects this code's default colour; a non-zero i16 is
                                // sign-extended to int and used unchanged.
                                if (color == 0) {
                                    color = -3253018;
                                }
                                game.getNotifier().show(text, color);
                                if (systemChannel != null) {
                                    systemChannel.addMessage("【警告】", color, text, -1);
                                }
                            } else if (code == 13) {
                                final String text = buf.readString();
                                int color = buf.readShort();
                                if (color == 0) {
                                    color = -456930;
                                }
                                game.getNotifier().show(text, color);
                                if (systemChannel != null) {
                                    systemChannel.addMessage("【错误】", color, text, -1);
                                }
                            } else if (code == 14) {
                                final String text = buf.readString();
                                int color = buf.readShort();
                                if (color == 0) {
                                    color = -5632;
                                }
                                // Code 14 is the only code in this range that goes through
                                // announce rather than show.
                                game.getMessages().announce(text, -1627389952, color);
                                if (systemChannel != null) {
                                    systemChannel.addMessage("【公告】", color, text, -1);
                                }
                            } else if (code == 11) {
                                final String text = buf.readString();
                                int color = buf.readShort();
                                if (color == 0) {
                                    color = -16058001;
                                }
                                game.getMessages().show(text, -1627389952, color);
                                if (systemChannel != null) {
                                    systemChannel.addMessage("【信息】", color, text, -1);
                                }
                            } else if (code == 20) {
                                // Code 20 carries a single string and no colour; it becomes the
                                // scene's chat text.
                                final String text = buf.readString();
                                game.getScene().setChatText(text);
                            } else if (code == 15) {
                                final String text = buf.readString();
                                int color = buf.readShort();
                                if (color == 0) {
                                    color = -16711936;
                                }
                                // Code 15 reaches the notifier only and is never echoed to the
                                // system channel.
                                game.getNotifier().show(text, color);
                            } else if (code == 30) {
                                // 管理员要求退出游戏
                                final int seconds = buf.readShort();
                                // For a hero whose gmLevel is above 0 the notice names all
                                // players; otherwise it addresses the reader.
                                String target = "你";
                                if (game.getPlayer().gmLevel > 0) {
                                    target = "全部玩家";
                                }
                                // Zero seconds means now: a hero with gmLevel 0 is disconnected at
                                // once, while a GM hero stays connected and sees nothing. Any
                                // other value only warns, so 30 produces a notice asking the
                                // reader to leave in 30 seconds.
                                if (seconds == 0) {
                                    if (game.getPlayer().gmLevel == 0) {
                                        // The loop sees the link down on its next check with
                                        // running still true, so the player also gets the
                                        // server-drop notice at the end of run.
                                        connection.disconnect();
                                    }
                                } else {
                                    game.getNotifier().show("游戏管理员要求" + target + "在" + seconds + "秒后退出游戏",
                                            -65536);
                                }
                            }
                        } else if (code >= 256 && code < 356) {
                            // 地图
                            handleMapMessage(code, buf);
                        } else if (code >= 768 && code < 868) {
                            // 聊天消息
                            final GameContext context = game.getContext();
                            // Chat codes assume a game context exists; its channel manager and
                            // whisper panel are fetched before any field is read.
                            final ChannelManager channels = context.getChatPanel().getChannels();
                            final WhisperPanel whisperController = context.getWhisperPanel();

                            // Read ahead of the switch for every chat code, so each case's own
                            // fields follow these two strings on the wire.
                            final String sender = buf.readString();// 发送人
                            final String msg1 = buf.readString();// 说话内容
                            final Hero village = game.getPlayer();

                            switch (code) {
                            case 769: {
                                // 密语
                                final int color = buf.readShort();
                                // Whispers from a blocked sender are dropped: nothing is posted,
                                // cached or popped up, and no reply is sent.
                                if (!village.relations.isBlocked(sender)) {
                                    channels.post("whisper", sender, color, "说：" + msg1);

                                    // 缓存密语
                                    whisperController.addWhisper(sender, color, "说：" + msg1);

                                    // The popup is skipped only when the whisper window is open
                                    // and aimed at this sender; the whisper has already been
                                    // posted and cached above either way.
                                    if (whisperController.isVisible()
                                            && whisperController.getWhisperTarget().equals(sender)) {
                                        break;
                                    }
                                    // 弹出密语提示
                                    final String text = "『" + sender + " 』对你发来密语！点击这里察看";
                                    // A type 1 notice named after the sender; attach gives it the
                                    // controller before it is queued in the message area.
                                    final NoticeDialog notice = new NoticeDialog(1, text, -1627389952, -2951667);
                                    notice.attach(game);
                                    notice.setName(sender);
                                    game.getMessages().add(notice);
                                }
                                break;
                            }
                            case 770: {
                                // Region chat puts an i16 z ahead of the colour, and z is passed
                                // on to the channel as an extra argument.
                                final int z = buf.readShort();
                                final int color = buf.readShort();
                                if (!village.relations.isBlocked(sender)) {
                                    channels.post("region", sender, color, "说：" + msg1, z);
                                }
                                break;
                            }
                            case 771: {
                                // World chat has no block check. Java evaluates call arguments
                                // left to right, so the colour is read after z, the same order as
                                // region chat.
                                final int z = buf.readShort();
                                channels.post("world", sender, buf.readShort(), "说：" + msg1, z);
                                break;
                            }
                            case 772: {
                                final int color = buf.readShort();
                                // The team channel: its sender is one of the hero's team.
                                game.getContext().getTeamPanel().addMember(sender);
                                // The sender joins the team panel before the block check, so a
                                // blocked team member is still listed while their text is hidden.
                                if (!village.relations.isBlocked(sender)) {
                                    channels.post("team", sender, color, "说：" + msg1);
                                }
                                break;
                            }
                            case 773: {
                                final int color = buf.readShort();
                                if (!village.relations.isBlocked(sender)) {
                                    channels.post("guild", sender, color, "说：" + msg1);
                                }
                                break;
                            }
                            case 774: {
                                // After the two common strings the broadcast carries a content
                                // string, a u8 skill id, two i32 coordinates and an i32 boss id,
                                // all handed to the message board.
                                final String content = buf.readString();
                                final int skillId = buf.readByte();
                                final int cx = buf.readInt();
                                final int cy = buf.readInt();
                                final int bossId = buf.readInt();

                                // XXX 替换为发送人，YYY 替换为内容
                                String text = msg1.replaceAll("XXX", sender);
                                // replaceAll takes its first argument as a regular expression; XXX
                                // and YYY have no special characters, so they match literally.
                                // With template "XXX 击败了 YYY", sender A and content B, the text
                                // becomes "A 击败了 B".
                                text = text.replaceAll("YYY", content);

                                game.getMessages().getBoard().add(sender, content, text, skillId, cx, cy, bossId);

                                // 聊天系统广播
                                channels.getChannel("region").addText(text, -256);
                                break;
                            }
                            default:
                                break;
                            }
                        } else if (code >= 512 && code < 612) {
                            // 角色
                            handleGameMessage(code, buf);
                        } else if (code >= 1024 && code < 1124) {
                            // 大厅
                            handleLobbyMessage(code, buf);
                        } else if (code >= 1280 && code < 1380) {
                            // 交换面板
                            handleExchangeMessage(code, buf);
                        } else if (code >= 1536 && code < 1636) {
                            // 职业列表
                            handleClassMessage(code, buf);
                        } else if (code >= 2048 && code < 2148) {
                            // 服务菜单
                            final ServiceMenu menu = game.getContext().getServiceMenu();

                            // Each service-menu code has its own fixed layout; 2056 and 2058 carry
                            // no payload at all.
                            switch (code) {
                            case 2049:
                                menu.setLabel(buf.readString());
                                break;
                            case 2050:
                                // Two u8 values then an i32, read in argument order.
                                menu.setLayout(buf.readByte(), buf.readByte(), buf.readInt());
                                break;
                            case 2051:
                                menu.setPosition(buf.readShort(), buf.readShort());
                                break;
                            case 2052:
                                menu.setSize(buf.readByte(), buf.readByte());
                                break;
                            case 2053: {
                                // Here the item's type is read as a u8, while 1816 and 1283 read
                                // it as an i32. The item's own fields come next, then its gem
                                // data, in that order.
                                final int slot = buf.readByte();
                                final int itemId = buf.readByte();
                                final Item item = Item.create(itemId);
                                item.readFrom(buf);
                                GemClient.readFullNetwork(item, buf);
                                menu.setItem(slot, item);
                                break;
                            }
                            case 2054:
                                menu.setScale(buf.readShort());
                                break;
                            case 2055:
                                menu.setMode(buf.readByte());
                                break;
                            case 2056:
                                menu.reset();
                                break;
                            case 2057:
                                menu.setTitle(buf.readString());
                                break;
                            case 2058:
                                menu.close();
                                // Closing the service menu also refreshes the shortcut bar.
                                game.getContext().getShortcutBar().update();
                                break;
                            case 2059:
                                // The forge opens in a mode (u8; 2059 and 2060 are this project's choice)
                                game.getContext().getForge().open(buf.readByte());
                                break;
                            case 2060:
                                game.getContext().getForge().readResult(buf);
                                break;
                            default:
                                break;
                            }
                        } else if (code >= 1792 && code < 1892) {
                            // 公会
                            switch (code) {
                            // Codes 1793 to 1819 act on the context's equipment view. A case whose
                            // call takes nothing from the buffer reads no payload, so any bytes
                            // sent with such a code would trigger the leftover-bytes notice.
                            case 1793:
                                game.getContext().getAchievementPanel().refresh();
                                break;
                            case 1794:
                                game.getContext().getEquipment().readEquipment(buf);
                                break;
                            case 1795:
                                game.getContext().getEquipment().readFrom(buf);
                                break;
                            case 1796:
                                game.getContext().getEquipment().getMaxAttack();
                                break;
                            case 1797:
                                game.getContext().getEquipment().readBackpack(buf);
                                break;
                            case 1798: {
                                final String name = buf.readString();
                                final int flag = buf.readInt();
                                final int amount1 = buf.readInt();
                                final int min = buf.readInt();
                                game.getContext().getEquipment().addItem(name, flag, amount1, min);
                                break;
                            }
                            case 1799: {
                                final String label = buf.readString();
                                game.getContext().getEquipment().removeItem(label);
                                break;
                            }
                            case 1800: {
                                final int max = buf.readShort();
                                game.getContext().getEquipment().sumItemValue(max);
                                break;
                            }
                            case 1801: {
                                final String value = buf.readString();
                                final int index = buf.readInt();
                                final int level = buf.readInt();
                                final int count1 = buf.readInt();
                                game.getContext().getEquipment().setItem(value, index, level, count1);
                                break;
                            }
                            case 1802: {
                                final String name2 = buf.readString();
                                game.getContext().getEquipment().useItem(name2);
                                break;
                            }
                            case 1803: {
                                final String message = buf.readString();
                                final int value2 = buf.readInt();
                                game.getContext().getEquipment().equipItem(message, value2);
                                break;
                            }
                            case 1804: {
                                final String id = buf.readString();
                                final int count2 = buf.readInt();
                                game.getContext().getEquipment().fillItem(id, count2);
                                break;
                            }
                            case 1805: {
                                final String entry = buf.readString();
                                final int amount = buf.readShort();
                                game.getContext().getEquipment().moveItem(entry, amount);
                                break;
                            }
                            case 1806: {
                                final String key = buf.readString();
                                final int damage = buf.readShort();
                                final int slotCount1 = buf.readShort();
                                game.getContext().getEquipment().swapItem(key, damage, slotCount1);
                                break;
                            }
                            case 1807:
                                game.getContext().getEquipment().getMinDefense();
                                break;
                            case 1808:
                                game.getContext().getEquipment().getMaxDefense();
                                break;
                            case 1809:
                                game.getContext().getEquipment().addTag(buf.readString());
                                break;
                            case 1810:
                                game.getContext().getEquipment().removeTag(buf.readString());
                                break;
                            case 1811: {
                                final String label1 = buf.readString();
                                final int count3 = buf.readInt();
                                game.getContext().getEquipment().addCount(label1, count3);
                                break;
                            }
                            case 1812: {
                                final String key1 = buf.readString();
                                game.getContext().getEquipment().clearEntry(key1);
                                break;
                            }
                            case 1813: {
                                final String value3 = buf.readString();
                                final String label2 = buf.readString();
                                final int index2 = buf.readShort();
                                game.getContext().getEquipment().addRecord(value3, label2, index2);
                                break;
                            }
                            case 1814: {
                                final String message1 = buf.readString();
                                game.getContext().getEquipment().discard(message1);
                                break;
                            }
                            case 1815: {
                                final int amount2 = buf.readShort();
                                game.getContext().getEquipment().detachWeapon(amount2);
                                break;
                            }
                            case 1816: {
                                final int position = buf.readInt();
                                // The item type is an i32 here, and the item's gem data follows
                                // its fields before the trailing label string.
                                final Item target = Item.create(buf.readInt());
                                target.readFrom(buf);
                                GemClient.readFullNetwork(target, buf);
                                final String label3 = buf.readString();
                                game.getContext().getEquipment().setEntry(position, target, label3);
                                break;
                            }
                            case 1817: {
                                final int index3 = buf.readInt();
                                game.getContext().getEquipment().indexOfItemId(index3);
                                break;
                            }
                            case 1818: {
                                final String key2 = buf.readString();
                                final int damage2 = buf.readShort();
                                final int count4 = buf.readShort();
                                game.getContext().getEquipment().addEntry(key2, damage2, count4);
                                break;
                            }
                            case 1819:
                                // The prompt carries the conveyToGuildSign command with the scene
                                // as its target; nothing is sent from this handler.
                                game.getNotifier().showAction(
                                        "公会事件：会长要求所有会员立即集合到公会标志所在位置。你要执行此动作，前往该处吗（会长和副会长以外的成员会消耗公会1000资金）？",
                                        65535, "conveyToGuildSign", "", game.getScene());
                                break;
                            default:
                                break;
                            }
                        } else if (code >= 2560 && code < 2660) {
                            // 状态窗口与社交请求
                            switch (code) {
                            // Codes 2561, 2562, 2564, 2565 and 2567 hand the buffer to a panel to
                            // read; 2563 is a request from another player.
                            case 2561:
                                game.getContext().getShopPanel().readFrom(buf);
                                break;
                            case 2562:
                                game.getContext().getPetPanel().readFrom(buf);
                                break;
                            case 2563: {
                                final String tradeKey = buf.readString();// 请求标识，以对方名字开头
                                final String remark = buf.readString();// 留言

                                // 判断是否被黑名单
                                final String rank = tradeKey.substring(0, tradeKey.indexOf('-'));
                                // A blocked requester is refused by sending the key back through
                                // sendBoolText (code 2562) with false, and no notice or dialog is
                                // shown.
                                if (game.getPlayer().relations.isBlocked(rank)) {
                                    // 拒绝请求
                                    sendBoolText(tradeKey, false);
                                    break;
                                }
                                // A type 2 notice and a request dialog are both queued, each given
                                // the key; the notice also keeps the remark as its content.
                                final NoticeDialog notice = new NoticeDialog(2, "有玩家向你发送请求，点这里查看", -1627324672, -1);
                                notice.setName(tradeKey);
                                notice.setContent(remark);
                                notice.attach(game);
                                game.getMessages().add(notice);

                                final RequestDialog dialog = new RequestDialog(game, remark, tradeKey);
                                game.getMessages().add(dialog);
                                break;
                            }
                            case 2564:
                                game.getContext().getFriendPanel().readFrom(buf);
                                break;
                            case 2565:
                                game.getContext().getRankPanel().readFrom(buf);
                                break;
                            case 2567:
                                // GM player list (code: this project's choice)
                                game.getContext().getPlayerListPanel().readFrom(buf);
                                break;
                            default:
                                break;
                            }
                        }
                        // Bytes a handler left unread mean client and server disagree on this
                        // code's layout. The notice shows the count and the code in hex, so 3
                        // bytes left on code 1281 show 剩余字节=3;类型=501.
                        if (buf.remaining() > 0) {
                            final String err1 = "异常，处理消息[剩余字节=" + buf.remaining() + ";类型=" + Integer.toHexString(code)
                                    + "]这可能是您的客户端程序与服务器不兼容，请关闭后重新运行。";
                            game.getNotifier().show(err1, -1);
                        }
                    }
                } catch (Exception e) {
                    // A failure while handling one message is printed and shown with the message,
                    // and the loop moves on to the next message instead of dropping the link.
                    e.printStackTrace();
                    game.getNotifier().show("程序异常：" + e.getClass().getName() + ";" + e.getMessage() + ";" + msg,
                            -65536);
                    System.out.println(msg);
                }
            } catch (IOException e) {
                // An IOException from receive ends the loop; the shutdown below runs only if close
                // has not already cleared running.
                e.printStackTrace();
                break;
            }
        }

        // Reached with running still true only when the link dropped rather than being closed. The
        // connection is nulled so the next send reconnects and starts a new reader.
        if (running) {
            game.getNotifier().show("连接被服务器断开！", -65536);
            connection.getConnection().close();
            connection = null;
            running = false;
        }
    }

    /**
     * Opens the link if needed, then sends msg. The first call connects (through the proxy named
     * by the proxyHost and proxyPort system properties when proxyHost is set and the client is not
     * in a browser), sends the version check and starts the reader; later calls only send. Returns
     * false, after a notice, when no link could be opened.
     */
    private boolean connect(final AppMessage msg) {
        if (connection == null) {
            final String ip = game.getConfig().getHost2();
            final int port = game.getConfig().getPort();
            try {
                if (!game.getConfig().isInBrowser() && System.getProperty("proxyHost", "").length() > 0) {
                    final String proxyHost = System.getProperty("proxyHost");
                    final int proxyPort = Integer.parseInt(System.getProperty("proxyPort"));

                    connection = new NetClient(proxyHost, proxyPort, "", "", ip, port);
                } else {
                    connection = new NetClient(ip, port);
                }

                // 发送版本号验证
                final PacketBuffer buf = newPacket();
                // The version goes out as a random divisor with its quotient and remainder. mod is
                // an integer from 10 to 1009, and mod * quotient + remainder gives back ver: ver
                // 12345 with mod 100 sends 100, 123, 45, and 100 * 123 + 45 = 12345.
                final int ver = AppMessage.version();
                final int mod = (int) (Math.random() * 1000.0 + 10.0);
                buf.writeInt(mod);
                buf.writeInt(ver / mod);
                buf.writeInt(ver % mod);
                // A string from the anying.versionTicket system property follows, empty when that
                // property is not set.
                buf.writeString(System.getProperty("anying.versionTicket", ""));
                // sendPacket re-enters connect, which now finds the connection set and sends at
                // once, so the version check goes out before msg.
                this.sendPacket(1, buf);

                // A new reader thread starts only when no loop is running; the new thread sets
                // running itself once its run begins.
                if (!running) {
                    new Thread(this, "IslandClient MessageHelper").start();
                }
            } catch (IOException e) {
                // A failed attempt leaves connection null, so the send below is skipped and false
                // is returned; the next send tries to connect again.
                game.getNotifier().show("尝试连接服务器[" + ip + "]失败:" + e.getClass().getName() + ";" + e.getMessage(),
                        -65536);
            } catch (SecurityException e) {
                game.getNotifier().show("连接服务器[" + ip + "]被系统禁止，请检查您的安全设置，并联系我们的服务人员。", -65536);
            }
        }
        if (connection != null) {
            connection.send(msg);
            System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Every send method ends here. The buffer the credential envelope returns for this type, not
     * the caller's, is what goes out, and the first send of a session also opens the link.
     */
    public final void sendPacket(final int type, PacketBuffer buf) {
        buf = CredentialEnvelope.upgrade(type, buf);
        connect(new AppMessage(type, buf));
    }

    /**
     * The login request (2): str account, str password. sendPacket wraps it in the credential
     * envelope; the first send connects and sends the version check (1) before it.
     */
    public final void sendLogin(final String account, final String password) {
        final PacketBuffer buf = newPacket();
        buf.writeString(account);
        buf.writeString(password);
        sendPacket(2, buf);
    }

    /**
     * The enter request (4) of the role-select screen: i32 role id. The server answers with the
     * hero's data (system message 5) and then the map (257). The code and layout are this
     * project's choice; the client's code does not show the server's.
     */
    public final void sendEnterRole(final int roleId) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(roleId);
        sendPacket(4, buf);
    }

    public final void sendTriple(final int x, final int y, final int z) {
        final PacketBuffer buf = newPacket();
        buf.writeShort(x);
        buf.writeShort(y);
        buf.writeShort(z);
        sendPacket(513, buf);
    }

    public final void sendInt(final int value) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(value);
        sendPacket(524, buf);
    }

    /**
     * A non-negative index sends one u8 under 514. A negative index switches to 523 and sends slot
     * as an i32 instead, so index -1 with slot 40 sends 523 carrying 40.
     */
    public final void sendMove(final int index, final int slot) {
        final PacketBuffer buf = newPacket();
        if (index >= 0) {
            buf.writeByte(index);
            sendPacket(514, buf);
        } else {
            buf.writeInt(slot);
            sendPacket(523, buf);
        }
    }

    public final void sendBagItem(final int index) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(index);
        sendPacket(515, buf);
    }

    public final void sendPoint(final int type, int amount) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(type);
        buf.writeByte(amount);
        sendPacket(517, buf);
    }

    public final void sendStat(final int amount) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(amount);
        sendPacket(518, buf);
    }

    /**
     * The mode byte is 1 when gold is positive, else 2 when splintQuantity is positive, else 0,
     * and the i32 after it is the matching amount. Gold 0 with splintQuantity 5 sends mode 2 and
     * 5; both zero send mode 0 and 0; gold wins when both are positive.
     */
    public final void sendSplit(final int itemIndex, final int gold, final int splintQuantity) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(itemIndex);
        buf.writeByte(gold > 0 ? 1 : splintQuantity > 0 ? 2 : 0);
        buf.writeInt(gold > 0 ? gold : splintQuantity);
        sendPacket(522, buf);
    }

    public final void sendDepot(final int amount) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(amount);
        sendPacket(526, buf);
    }

    public final void sendLearnSkill(final int id, final int learnMode) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(id);
        buf.writeInt(learnMode);
        sendPacket(529, buf);
    }

    public final void sendUseSkill(final int index) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(index);
        sendPacket(530, buf);
    }

    public final void sendText(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(528, buf);
    }

    public final void sendNameText(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(527, buf);
    }

    /**
     * Passes a null buffer to sendPacket. sendClearBag (536), sendDataRequest (559),
     * sendClosePanel (1283), requestStatus (1793), sendRefresh (1811) and sendLogout (2052) do the
     * same.
     */
    public final void sendSkillReset() {
        sendPacket(531, null);
    }

    public final void sendEquipSlot(final int equipIndex) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(equipIndex);
        sendPacket(532, buf);
    }

    public final void sendUnequip(final int equipIndex) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(equipIndex);
        sendPacket(533, buf);
    }

    public final void sendSwap(final int slotIndex, final int attrIndex) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(slotIndex);
        buf.writeInt(attrIndex);
        sendPacket(534, buf);
    }

    public final void sendSelect(final int index) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(index);
        sendPacket(535, buf);
    }

    public final void sendClearBag() {
        sendPacket(536, null);
    }

    public final void sendStoreIn(final int index, final int slot) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(index);
        buf.writeByte(slot);
        sendPacket(539, buf);
    }

    /** Stores the bag slot's item in the warehouse slot: its reply, 540, is "把物品存入仓库". */
    public final void sendStoreOut(final int slot, final int index) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(slot);
        buf.writeByte(index);
        sendPacket(540, buf);
    }

    /**
     * Unlike the payload-free sends, this one hands sendPacket a new empty buffer rather than
     * null.
     */
    public final void sendSync() {
        final PacketBuffer buf = newPacket();
        sendPacket(551, buf);
    }

    /** Takes the warehouse slot's item out to the bag slot: its reply, 541, is "把物品从仓库中取出". */
    public final void sendStoreMove(final int index, final int slot) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(index);
        buf.writeByte(slot);
        sendPacket(541, buf);
    }

    public final void sendExpandStore(final int size) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(size);
        sendPacket(542, buf);
    }

    public final void sendAcceptQuest(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(543, buf);
    }

    public final void sendSubmitQuest(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(544, buf);
    }

    public final void sendAbandonQuest(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(545, buf);
    }

    public final void sendQuestInfo(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(546, buf);
    }

    public final void sendAddFriend(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(547, buf);
    }

    public final void sendRemoveFriend(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(548, buf);
    }

    public final void sendAddEnemy(final String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(549, buf);
    }

    /**
     * Built with an explicit starting size instead of newPacket's 256: a u8 choice followed by an
     * i16 value.
     */
    public final void sendDepotTrade(final int choose, final int value) {
        final PacketBuffer buf = new PacketBuffer(1);
        buf.writeByte(choose);
        buf.writeShort(value);
        sendPacket(554, buf);
    }

    public final void sendTradeOffer(final int slotIndex, final int gold, final int score) {
        final PacketBuffer buf = new PacketBuffer(9);
        buf.writeByte(slotIndex);
        buf.writeInt(gold);
        buf.writeInt(score);
        sendPacket(556, buf);
    }

    public final void sendDataRequest() {
        sendPacket(559, null);
    }

    /**
     * Ends a relation: u8 type (2 enemy, 3 blocked, as the 560/561 notices number them), then the
     * player's name (this project's choice: the first commit wrote the type alone, which cannot
     * say whom; the server's 561 notice carries the type and the name).
     */
    public final void sendRemoveRelation(final int type, final String name) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(type);
        buf.writeString(name);
        sendPacket(561, buf);
    }

    public final void sendLinkItem(final int index, final int type) {
        final PacketBuffer buf = newPacket();
        buf.writeShort(index);
        buf.writeShort(type);
        sendPacket(562, buf);
    }

    public final void sendRequestDetail(final int inventorySlot) {
        final PacketBuffer buf = newPacket();
        buf.writeShort(inventorySlot);
        sendPacket(563, buf);
    }

    public final void sendAddItem(final int index, final int slot) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(index);
        buf.writeByte(slot);
        sendPacket(259, buf);
    }

    public final void sendDrop(final int id) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(id);
        sendPacket(260, buf);
    }

    public final void sendLocate(final int tx, final int s, final int facing) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(tx);
        buf.writeByte(s);
        buf.writeByte(facing);
        sendPacket(266, buf);
    }

    public final void sendRequestPos(final int nodeId, final int index) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(nodeId);
        buf.writeInt(index);
        sendPacket(267, buf);
    }

    public final void sendRequestArea(final int x, final int y) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(x);
        buf.writeInt(y);
        sendPacket(268, buf);
    }

    public final void sendMapJoin(final int segment) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(segment);
        sendPacket(257, buf);
    }

    public final void sendMapLeave(final int direction) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(direction);
        sendPacket(258, buf);
    }

    /**
     * The text passes through the chat equipment-link encoder before it is written, as it does for
     * every chat send from 769 to 773 below.
     */
    public final void sendEquipLink(final String text) {
        final String encoded = ChatEquipmentLinkClient.encode(text);
        final PacketBuffer buf = newPacket();
        buf.writeString(encoded);
        sendPacket(262, buf);
    }

    public final void sendMonsterAttack(final int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventory);
        sendPacket(270, buf);
    }

    public final void sendNpcTalk(final int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventory);
        sendPacket(263, buf);
    }

    public final void sendMoveTo(final int x, final int y) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(x);
        buf.writeByte(y);
        sendPacket(265, buf);
    }

    public final void sendItemUse(final int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventory);
        sendPacket(271, buf);
    }

    public final void sendHeroSelect(final int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventory);
        sendPacket(261, buf);
    }

    public final void sendSlotInfo(final int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(inventory);
        sendPacket(1025, buf);
    }

    public final void sendGroupInvite(final int code) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(code);
        sendPacket(272, buf);
    }

    /** 关闭 on the NPC's service menu (ServiceMenu). */
    public final void sendClosePanel() {
        sendPacket(1283, null);
    }

    /**
     * Picks a u8 slot of the NPC's window shown: a service-menu slot, or a good to buy (the buy
     * that ShopBulkPurchaseClient sends with an i32 amount after the slot).
     */
    public final void sendOpenPanel(final int slot) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(slot);
        sendPacket(1281, buf);
    }

    /** Sells: the u8 bag slot and i16 count that the sale's reply, 549, gives back. */
    public final void sendPanelSelect(final int skillId, final int index1) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(skillId);
        buf.writeShort(index1);
        sendPacket(1282, buf);
    }

    /**
     * Only the line is encoded; the target name is written as given.
     */
    public final void sendWhisper(final String name, final String line) {
        final String encoded = ChatEquipmentLinkClient.encode(line);
        final PacketBuffer buf = newPacket();
        buf.writeString(name);
        buf.writeString(encoded);
        sendPacket(769, buf);
    }

    public final void sendRegionChat(final String message) {
        final String encoded = ChatEquipmentLinkClient.encode(message);
        final PacketBuffer buf = newPacket();
        buf.writeString(encoded);
        sendPacket(770, buf);
    }

    public final void sendWorldChat(final String text) {
        final String encoded = ChatEquipmentLinkClient.encode(text);
        final PacketBuffer buf = newPacket();
        buf.writeString(encoded);
        sendPacket(771, buf);
    }

    public final void sendTeamChat(final String text) {
        final String encoded = ChatEquipmentLinkClient.encode(text);
        final PacketBuffer buf = newPacket();
        buf.writeString(encoded);
        sendPacket(772, buf);
    }

    public final void sendGuildChat(final String text) {
        final String encoded = ChatEquipmentLinkClient.encode(text);
        final PacketBuffer buf = newPacket();
        buf.writeString(encoded);
        sendPacket(773, buf);
    }

    /**
     * Shares code 774 with the incoming boss broadcast, but the outgoing layout is an i32, a
     * string and two u8 values.
     */
    public final void sendRecord(final int entity, final String name, final int x, final int y) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(entity);
        buf.writeString(name);
        buf.writeByte(x);
        buf.writeByte(y);
        sendPacket(774, buf);
    }

    /** Asks for the player list of 1537-1546 (职业列表, ClassPanel), which 1537 opens. */
    public final void sendOpenClassList(final int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventory);
        sendPacket(1537, buf);
    }

    public final void requestStatus() {
        sendPacket(1793, null);
    }

    /**
     * Starts from a 32-byte buffer; the name is the only field.
     */
    public final void sendNameQuery(String name) {
        final PacketBuffer buf = new PacketBuffer(32);
        buf.writeString(name);
        sendPacket(1799, buf);
    }

    public final void sendNameCount(String name, int gold) {
        final PacketBuffer buf = new PacketBuffer(32);
        buf.writeString(name);
        buf.writeByte(gold);
        sendPacket(1798, buf);
    }

    public final void sendNamePoint(int amount) {
        final PacketBuffer buf = new PacketBuffer(4);
        buf.writeInt(amount);
        sendPacket(1805, buf);
    }

    public final void sendRefresh() {
        sendPacket(1811, null);
    }

    public final void sendLogout() {
        sendPacket(2052, null);
    }

    public final void sendHeroPos(int a, int b) {
        final PacketBuffer buf = newPacket();
        buf.writeShort(a);
        buf.writeShort(b);
        sendPacket(2049, buf);
    }

    public final void sendGuildMember(int a) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(a);
        sendPacket(2051, buf);
    }

    public final void sendGuildInfo(int id) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(id);
        sendPacket(2050, buf);
    }

    /**
     * The guild sends use codes 2305 to 2348 plus 2356 and 2357, each writing its arguments in
     * parameter order with the widths shown. Any reply comes back through run like every other
     * message.
     */
    public final void sendGuildOpen(int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventory);
        sendPacket(2305, buf);
    }

    public final void sendGuildEdit(int pos) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(pos);
        sendPacket(2306, buf);
    }

    public final void sendGuildKick(int index) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(index);
        sendPacket(2307, buf);
    }

    public final void sendGuildName(String name) {
        final PacketBuffer buf = newPacket();
        buf.writeString(name);
        sendPacket(2311, buf);
    }

    public final void sendGuildNote(String value) {
        final PacketBuffer buf = newPacket();
        buf.writeString(value);
        sendPacket(2312, buf);
    }

    public final void sendGuildMotd(String value) {
        final PacketBuffer buf = newPacket();
        buf.writeString(value);
        sendPacket(2314, buf);
    }

    public final void sendGuildJoin(String value) {
        final PacketBuffer buf = newPacket();
        buf.writeString(value);
        sendPacket(2313, buf);
    }

    public final void sendGuildLeave(String value) {
        final PacketBuffer buf = newPacket();
        buf.writeString(value);
        sendPacket(2315, buf);
    }

    public final void sendGuildRank(int rank) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(rank);
        sendPacket(2316, buf);
    }

    public final void sendGuildInvite(String text, int gold) {
        final PacketBuffer buf = newPacket();
        buf.writeString(text);
        buf.writeInt(gold);
        sendPacket(2317, buf);
    }

    public final void sendGuildFund(String name, int gold) {
        final PacketBuffer buf = newPacket();
        buf.writeString(name);
        buf.writeInt(gold);
        sendPacket(2356, buf);
    }

    public final void sendGuildPromote(String name, int level) {
        final PacketBuffer buf = newPacket();
        buf.writeString(name);
        buf.writeInt(level);
        sendPacket(2357, buf);
    }

    /**
     * sendGuildBan uses 2319 and sendGuildUnban 2318, so the codes run opposite to the order of
     * the methods.
     */
    public final void sendGuildBan(int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(inventory);
        sendPacket(2319, buf);
    }

    public final void sendGuildUnban(int inventory) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(inventory);
        sendPacket(2318, buf);
    }

    public final void sendGuildSkill(int amount) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(amount);
        sendPacket(2320, buf);
    }

    public final void sendGuildAnnounce(String message) {
        final PacketBuffer buf = newPacket();
        buf.writeString(message);
        sendPacket(2308, buf);
    }

    public final void sendGuildSet(int sel, int index) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(sel);
        buf.writeByte(index);
        sendPacket(2310, buf);
    }

    public final void sendGuildStore(int itemId) {
        final PacketBuffer buf = newPacket();
        buf.writeByte(itemId);
        sendPacket(2322, buf);
    }

    public final void sendGuildTax(int amount) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(amount);
        sendPacket(2324, buf);
    }

    public final void sendGuildTag(String tag) {
        final PacketBuffer buf = newPacket();
        buf.writeString(tag);
        sendPacket(2327, buf);
    }

    public final void sendGuildRename(String targetName) {
        final PacketBuffer buf = newPacket();
        buf.writeString(targetName);
        sendPacket(2331, buf);
    }

    public final void sendGuildGift(String sender, int row) {
        final PacketBuffer buf = newPacket();
        buf.writeString(sender);
        buf.writeInt(row);
        sendPacket(2332, buf);
    }

    public final void sendGuildQuery(String text) {
        final PacketBuffer buf = newPacket();
        buf.writeString(text);
        sendPacket(2374, buf);
    }

    public final void sendGuildKickName(String memberName) {
        final PacketBuffer buf = newPacket();
        buf.writeString(memberName);
        sendPacket(2333, buf);
    }

    public final void sendGuildBuy(String text, int count1) {
        final PacketBuffer buf = newPacket();
        buf.writeString(text);
        buf.writeInt(count1);
        sendPacket(2375, buf);
    }

    public final void sendGuildApply(String guildName) {
        final PacketBuffer buf = newPacket();
        buf.writeString(guildName);
        sendPacket(2334, buf);
    }

    public final void sendGuildReject(String applicantName) {
        final PacketBuffer buf = newPacket();
        buf.writeString(applicantName);
        sendPacket(2335, buf);
    }

    public final void sendGuildAccept(String applicantName) {
        final PacketBuffer buf = newPacket();
        buf.writeString(applicantName);
        sendPacket(2336, buf);
    }

    public final void sendGuildTransfer(String name, int gold) {
        final PacketBuffer buf = newPacket();
        buf.writeString(name);
        buf.writeInt(gold);
        sendPacket(2337, buf);
    }

    public final void sendGuildVote(String leaderName) {
        final PacketBuffer buf = newPacket();
        buf.writeString(leaderName);
        sendPacket(2338, buf);
    }

    public final void sendGuildRole(String guildId, int row) {
        final PacketBuffer buf = newPacket();
        buf.writeString(guildId);
        buf.writeInt(row);
        sendPacket(2339, buf);
    }

    public final void sendGuildPerk(String memberName, int entity) {
        final PacketBuffer buf = newPacket();
        buf.writeString(memberName);
        buf.writeInt(entity);
        sendPacket(2340, buf);
    }

    public final void sendGuildBuild(int x, int y, int cost) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(cost);
        sendPacket(2341, buf);
    }

    public final void sendGuildDisband(String guildId) {
        final PacketBuffer buf = newPacket();
        buf.writeString(guildId);
        sendPacket(2342, buf);
    }

    public final void sendGuildMark(int tx) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(tx);
        sendPacket(2343, buf);
    }

    public final void sendGuildRoll(int inventorySlot) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventorySlot);
        sendPacket(2344, buf);
    }

    public final void sendGuildTrade(int inventorySlot) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventorySlot);
        sendPacket(2345, buf);
    }

    public final void sendGuildWar(int inventorySlot) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventorySlot);
        sendPacket(2346, buf);
    }

    public final void sendGuildAlly(String guildId, int id) {
        final PacketBuffer buf = newPacket();
        buf.writeString(guildId);
        buf.writeInt(id);
        sendPacket(2348, buf);
    }

    /**
     * Arena sends use 2350 to 2358, skipping the two guild codes 2356 and 2357. Values are i32,
     * except the second field of 2352 and 2353, which is i16.
     */
    public final void sendArenaJoin(int row, int gold) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(row);
        buf.writeInt(gold);
        sendPacket(2350, buf);
    }

    public final void sendArenaLeave(int inventoryIndex, int targetId) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventoryIndex);
        buf.writeInt(targetId);
        sendPacket(2351, buf);
    }

    public final void sendArenaBet(int inventorySlot, int row) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventorySlot);
        buf.writeShort(row);
        sendPacket(2352, buf);
    }

    public final void sendArenaReward(int gold, int amount) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(gold);
        buf.writeShort(amount);
        sendPacket(2353, buf);
    }

    public final void sendArenaRank(int targetId, int col) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(targetId);
        buf.writeInt(col);
        sendPacket(2354, buf);
    }

    public final void sendArenaScore(int id, int value) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(id);
        buf.writeInt(value);
        sendPacket(2355, buf);
    }

    public final void sendArenaStart(int inventorySlot) {
        final PacketBuffer buf = newPacket();
        buf.writeInt(inventorySlot);
        sendPacket(2358, buf);
    }

    /**
     * Answers a request key with accept or refuse; the 2563 handler calls it with false to refuse
     * blocked requesters without asking the player.
     */
    public final void sendBoolText(String text, boolean set) {
        final PacketBuffer buf = new PacketBuffer(64);
        buf.writeString(text);
        buf.writeBoolean(set);
        sendPacket(2562, buf);
    }

    public final void sendTradeRequest(String value) {
        final PacketBuffer buf = new PacketBuffer(18);
        buf.writeString(value);
        sendPacket(2564, buf);
    }

    public final void sendTradeAccept(int slot) {
        final PacketBuffer buf = new PacketBuffer(1);
        buf.writeByte(slot);
        sendPacket(2566, buf);
    }

    public final void sendTradeItem(String name) {
        final PacketBuffer buf = newPacket();
        buf.writeString(name);
        sendPacket(2568, buf);
    }

    public final void sendTradeCancel(String command) {
        final PacketBuffer buf = new PacketBuffer(32);
        buf.writeString(command);
        sendPacket(2570, buf);
    }

    public final void sendTradeGold(int value) {
        final PacketBuffer buf = new PacketBuffer(4);
        buf.writeInt(value);
        sendPacket(2571, buf);
    }

    /**
     * 角色消息
     */
    private void handleGameMessage(int code, PacketBuffer buf) {
        // The hero is fetched once per message, so every case below acts on the player object
        // current when the message arrived.
        final Hero self = game.getPlayer();

        switch (code) {
        case 513: {
            // 获得经验值
            final int exp = buf.readShort();
            // The flag changes only the wording: when set, the line names the team bonus.
            final boolean bonus = buf.readBoolean();
            // The level is taken before setExp so that a level-up caused by this gain can be
            // detected below.
            final int oldLevel = self.level;
            self.setExp(exp);
            game.getContext().refreshHero();

            String msg;
            if (bonus) {
                msg = "你获得组队额外奖励经验" + exp + "点经验。";
            } else {
                msg = "你获得" + exp + "点经验。";
            }
            game.getMessages().add(msg);
            game.getContext().getChatPanel().getChannels().post("system", msg);

            // A changed level adds a second line to chat and the message area and refreshes the
            // hero in the scene; level 9 before and 10 after shows 你的等级提升到10.
            if (oldLevel != self.level) {
                final String text = "你的等级提升到" + self.level;
                game.getContext().getChatPanel().getChannels().post("system", text);
                game.getMessages().add(text);
                game.getScene().refreshSelf();
            }
            break;
        }
        case 514: {
            final int p1 = buf.readShort();
            final int p2 = buf.readShort();
            game.getContext().getInventory().updateSlot(p1, p2);
            break;
        }
        case 515: {
            // 放入背包物品
            final int slot = buf.readByte();
            // A null item from create skips the rest of the case, leaving its fields unread, so
            // the leftover-bytes notice follows.
            final Item item = Item.create(buf.readByte());
            if (item != null) {
                item.readFrom(buf);
                GemClient.readFullNetwork(item, buf);
                game.getContext().getInventory().moveTo(slot, item);
                game.getContext().getShortcutBar().update();
            }
            break;
        }
        case 516: {
            final int slot = buf.readByte();
            game.getContext().getInventory().removeAt(slot);
            game.getContext().getShortcutBar().update();
            break;
        }
        case 517:
            game.getScene().setHeroHp(buf.readShort());
            break;
        case 518: {
            final int old = self.points;
            // Only a rise shows a floating number: points going from 10 to 14 float 4 over the
            // hero, while a drop or no change shows nothing.
            self.points = buf.readShort();
            final int gain = self.points - old;
            if (gain > 0) {
                game.getScene().getHero().addFloatingNumber(3, gain, 100);
            }
            break;
        }
        case 519: {
            // 装备翅膀
            final int slot14 = buf.readByte();
            // The bag slot is acted on only when it holds a kind 2 item; otherwise the case just
            // repaints the inventory.
            final Item item = self.equipment.items[slot14];
            if (item != null && item.kind == 2) {
                final PlayerEquipment equipment = self.equipment;
                final Weapon wing = (Weapon) item;
                // Whatever was worn at the wing's level is detached first and then lands in the
                // bag slot the wing came from, so equipping swaps the two. Levels 1 to 4 choose
                // the primary to quaternary slot.
                final Weapon old = equipment.detachWeapon(wing.level);
                switch (wing.level) {
                case 1:
                    equipment.primaryWeapon = wing;
                    break;
                case 2:
                    equipment.secondaryWeapon = wing;
                    break;
                case 3:
                    equipment.tertiaryWeapon = wing;
                    break;
                case 4:
                    equipment.quaternaryWeapon = wing;
                    break;
                default:
                    break;
                }
                equipment.items[slot14] = old;
                self.refresh();
                // Sprite frames are indexed by class times two plus gender, then appearance. When
                // that first frame is missing, the load key is built by string concatenation of
                // the three numbers: class 2, gender 1, appearance 3 give row 5 and key hero:213.
                if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                    AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
                }
                // The scene's aura for the hero is reset from self.aura after refresh.
                game.getScene().setAura(self.id, self.aura);
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 520: {
            // 装备坐骑
            final int slot15 = buf.readByte();
            final Item item = self.equipment.items[slot15];
            // The bag slot must hold a kind 1 item; the detached mount, null when none was worn,
            // takes its bag slot.
            if (item != null && item.kind == 1) {
                final EquipmentItem pet = self.equipment.detachPet();
                self.equipment.pet = (EquipmentItem) item;
                self.equipment.items[slot15] = pet;
                self.refresh();
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 521: {
            // 卸下翅膀
            final int level = buf.readByte();
            // The free bag slot is found before the wing is detached, and the wing is then placed
            // there.
            final int emptySlot1 = self.equipment.firstEmptySlot();
            final Weapon wings1 = self.equipment.detachWeapon(level);
            self.equipment.items[emptySlot1] = wings1;
            self.refresh();
            game.getContext().getInventory().repaint();
            if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
            }
            game.getScene().setAura(self.id, self.aura);
            break;
        }
        case 522: {
            // 卸下坐骑
            final int emptySlot0 = self.equipment.firstEmptySlot();
            final EquipmentItem pet1 = self.equipment.detachPet();
            self.equipment.items[emptySlot0] = pet1;
            self.refresh();
            game.getContext().getInventory().repaint();
            break;
        }
        case 523: {
            // 道具1叠加到道具2
            final int index1 = buf.readByte();
            final int index2 = buf.readByte();
            final Item item1 = self.equipment.items[index1];
            final Item item2 = self.equipment.items[index2];
            // Items merge only when both slots are filled with the same id and it stacks above 1.
            // With maxStack 99, counts 60 and 50 leave 11 in the first slot and 99 in the second;
            // counts 30 and 20 give 50 in the second and empty the first. Anything else swaps the
            // two slots.
            if (item1 != null && item2 != null && item1.id == item2.id && item1.maxStack > 1) {
                if (item1.count + item2.count > item1.maxStack) {
                    item1.count = item1.count + item2.count - item1.maxStack;
                    item2.count = item1.maxStack;
                } else {
                    item2.count = item1.count + item2.count;
                    self.equipment.items[index1] = null;
                }
            } else {
                // 不能叠加，交换位置
                final Item temp = self.equipment.items[index1];
                self.equipment.items[index1] = self.equipment.items[index2];
                self.equipment.items[index2] = temp;
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 524: {
            final int x1 = buf.readInt();
            final int y1 = buf.readInt();
            game.getScene().teleportSelf(x1, y1);
            break;
        }
        case 525:
            // 重生
            self.rebirth(buf.readByte());
            // The usable worn items' inherited effects are added to the hero's for good.
            GemRebirthClient.absorb(self);
            // refresh runs after absorb, so the recomputed hero includes what absorb added; the
            // hero panel refresh and the notice follow.
            self.refresh();
            game.getContext().refreshHero();
            game.getNotifier().show("恭喜恭喜，你获得了重生，请好好把握，分配你的属性吧！", -16711936);
            break;
        case 526: {
            final PlayerEquipment depot = self.equipment;
            // The whole equipment block is reread, followed by the hero's gem data, in that order.
            depot.readFrom(buf);
            GemClient.readHeroNetwork(self, buf);
            break;
        }
        case 527:
            self.skills.readFrom(buf);
            // The auto-hang settings are reloaded from the controller right after the new skill
            // list is in place.
            AutoHangInline.reload(game);
            break;
        case 528:
            self.shortcuts.readFrom(buf);
            break;
        case 529: {
            // 学习技能
            final Skill skill = Skill.create(buf.readByte());
            skill.readFrom(buf);
            self.skills.add(skill);
            game.getContext().getSkillManager().add(skill);
            game.getMessages().add("你学会了技能：" + skill.name);
            break;
        }
        case 530: {
            final int index = buf.readShort();
            final int index7 = buf.readByte();
            final int effect = buf.readShort();
            // index picks the skill from the hero's own list; index7 and effect are passed through
            // unchanged.
            game.getContext().getSkillManager().useSkill(self.skills.get(index), index7, effect);
            break;
        }
        case 531: {
            // 升级技能
            final int id1 = buf.readShort();
            final Skill skill2 = Skill.create(buf.readByte());
            skill2.readFrom(buf);
            // The skill manager replaces the skill with id1 by the newly read one.
            game.getContext().getSkillManager().upgrade(id1, skill2);
            game.getMessages().add("你的技能〖" + skill2.name + "〗升级了");
            game.getNotifier().show("你的技能升级了！", -1);
            break;
        }
        case 533: {
            // A fresh inventory is read and handed to the inventory panel in place of its previous
            // one.
            final Inventory inventory = new Inventory();
            inventory.readFrom(buf);
            game.getInventoryPanel().setInventory(inventory);
            break;
        }
        case 534: {
            final int id = buf.readShort();
            game.getInventoryPanel().removeInventoryItem(id);
            break;
        }
        case 535:
            // 设置GM等级
            self.gmLevel = buf.readInt();
            // A positive level announces the new GM level; zero or a negative value announces its
            // removal.
            if (self.gmLevel > 0) {
                game.getMessages().show("你的GM等级被设置为" + self.gmLevel, -1895825408, -16711681);
                break;
            }
            game.getMessages().show("你的GM等级被取消了", -1895825408, -16711681);
            break;
        case 536: {
            // 强制卸下翅膀
            final int level = buf.readByte();
            // Forced removal detaches the wing without placing it in the bag, unlike 521.
            self.equipment.detachWeapon(level);
            self.refresh();
            game.getScene().setAura(self.id, self.aura);
            if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 537:
            // 强制下坐骑
            self.equipment.detachPet();
            // As with 536, the detached mount is not moved into the bag.
            self.refresh();
            game.getContext().getInventory().repaint();
            break;
        case 538:
            game.getContext().getDepotPanel().refresh();
            break;
        case 539:
            // 更新仓库道具
            game.getStore().items.readFrom(buf);
            game.getContext().getDepotPanel().open();
            break;
        case 540: {
            // 把物品存入仓库
            final int slot9 = buf.readInt();
            final int slot10 = buf.readInt();
            final int amount = buf.readShort();
            final Item item = self.equipment.items[slot9];
            // Storing the whole stack moves the item object itself and empties the bag slot. A
            // partial store builds a new item of the same kind, copies the fields and sets the
            // stored amount: a stack of 10 storing 3 leaves 7 in the bag and 3 in the warehouse.
            if (item.count == amount) {
                self.equipment.items[slot9] = null;
                game.getStore().items.slots[slot10] = item;
                break;
            }
            item.count -= amount;
            game.getStore().items.slots[slot10] = Item.create(item.kind);
            game.getStore().items.slots[slot10].copyFrom(item);
            game.getStore().items.slots[slot10].count = amount;
            break;
        }
        case 541: {
            // 把物品从仓库中取出
            final int oldId = buf.readInt();
            final int newId = buf.readInt();
            // The item is moved into the bag only when newId is a valid bag index; the warehouse
            // slot is cleared in both cases.
            if (newId < self.equipment.items.length) {
                game.getContext().getInventory().moveTo(newId, game.getStore().items.slots[oldId]);
            }
            game.getStore().items.slots[oldId] = null;
            break;
        }
        case 542:
            // 增加仓库空间
            game.getStore().items.capacity = buf.readInt();
            game.getNotifier().show("你仓库的容量提升了", -16711681);
            break;
        case 543: {
            // 接任务
            final QuestItem quest = new QuestItem();
            quest.readFrom(buf);
            // The quest joins the hero's list only when hasQuests is set; the quest panel gets it
            // in every case.
            if (self.quests.hasQuests) {
                self.quests.entries.add(quest);
            }
            game.getContext().getQuestPanel().add(quest);
            game.getMessages().show("你接受了任务：" + quest.name, -1895825408, -7799040);
            break;
        }
        case 544: {
            final int id0 = buf.readShort();
            game.getContext().getQuestPanel().complete(id0);
            break;
        }
        case 545: {
            final int id4 = buf.readShort();
            final int action = buf.readShort();
            game.getContext().getQuestPanel().remove(id4, action);
            break;
        }
        case 546:
            // 更新任务信息
            self.quests.readFrom(buf);
            game.getContext().getQuestPanel().refresh();
            break;
        case 549: {
            // 出售物品
            final int index = buf.readByte();
            final int repurchase = buf.readByte();
            final int amount3 = buf.readShort();
            // A partial sale splits amount3 off the bag item and files that part with both panels;
            // a full sale files the bag item itself and empties its slot.
            if (self.equipment.items[index].count != amount3) {
                // 只卖出部分物品
                final Item part = self.equipment.items[index].split(amount3);
                game.getContext().getSellPanel().add(repurchase, part);
                game.getContext().getStorePanel().add(repurchase, part);
                break;
            }
            game.getContext().getSellPanel().add(repurchase, self.equipment.items[index]);
            game.getContext().getStorePanel().add(repurchase, self.equipment.items[index]);
            self.equipment.items[index] = null;
            break;
        }
        case 550: {
            // 回购物品
            final int selectedIndex = buf.readByte();
            final int moveToIndex = buf.readByte();
            final Item item3 = game.getContext().getSellPanel().take(selectedIndex);
            final Item item4 = game.getContext().getStorePanel().get(selectedIndex);
            // The sell panel's taken item wins; the store panel's entry is used only when take
            // returned null.
            final Item item = item3 != null ? item3 : item4;
            // An empty target slot receives the item; an occupied one only gains its count, so 5
            // already there plus 3 bought back gives 8.
            if (self.equipment.items[moveToIndex] == null) {
                self.equipment.items[moveToIndex] = item;
                break;
            }
            self.equipment.items[moveToIndex].count += item.count;
            break;
        }
        case 551: {
            // 同步出售和回购数据
            final int length = buf.readByte();
            // A u8 count of boolean flags, then a boolean saying whether a full item (i32 type,
            // fields, gem data) follows.
            final boolean[] remains = new boolean[length];
            for (int i = 0; i < length; i++) {
                remains[i] = buf.readBoolean();
            }
            Item reCharge = null;
            if (buf.readBoolean()) {
                final Item created = Item.create(buf.readInt());
                reCharge = created;
                created.readFrom(buf);
                GemClient.readFullNetwork(created, buf);
            }
            game.getContext().getSellPanel().sync(remains, reCharge);
            break;
        }
        case 552: {
            // 穿戴护甲
            final int slot11 = buf.readByte();
            final int slot12 = buf.readByte();
            final Item item = self.equipment.items[slot11];
            if (item != null && item.kind == 3) {
                final Armor exchange = (Armor) item;
                final PlayerEquipment equipment = self.equipment;
                Armor armor = null;
                switch (exchange.slotType) {
                case 1:
                    // For slotType 1, slot12 of 1 or 2 names the exact slot to replace. Any other
                    // value fills the helmet, else the chestplate, when empty, and otherwise
                    // replaces the helmet. slotType 3 does the same with boots and cape, and
                    // slotType 2 always replaces the gloves.
                    if (slot12 == 1) {
                        armor = equipment.helmet;
                        equipment.helmet = exchange;
                    } else if (slot12 == 2) {
                        armor = equipment.chestplate;
                        equipment.chestplate = exchange;
                    } else if (equipment.helmet == null) {
                        equipment.helmet = exchange;
                    } else if (equipment.chestplate == null) {
                        equipment.chestplate = exchange;
                    } else {
                        armor = equipment.helmet;
                        equipment.helmet = exchange;
                    }
                    break;
                case 2:
                    armor = equipment.gloves;
                    equipment.gloves = exchange;
                    break;
                case 3:
                    if (slot12 == 1) {
                        armor = equipment.boots;
                        equipment.boots = exchange;
                    } else if (slot12 == 2) {
                        armor = equipment.cape;
                        equipment.cape = exchange;
                    } else if (equipment.boots == null) {
                        equipment.boots = exchange;
                    } else if (equipment.cape == null) {
                        equipment.cape = exchange;
                    } else {
                        armor = equipment.boots;
                        equipment.boots = exchange;
                    }
                    break;
                default:
                    break;
                }
                // The replaced piece, or null when the chosen slot was empty, goes back into the
                // bag slot the new armour came from.
                self.equipment.items[slot11] = armor;
                self.refresh();
                game.getScene().setAura(self.id, self.aura);
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 553: {
            // 卸下护甲
            final int slot7 = buf.readByte();
            final int slot1 = buf.readByte();
            // detachArmor gets both bytes as read, and the removed piece goes to the first empty
            // bag slot.
            final Armor dress = self.equipment.detachArmor(slot7, slot1);
            final int emptySlot = self.equipment.firstEmptySlot();
            self.equipment.items[emptySlot] = dress;
            self.refresh();
            game.getScene().setAura(self.id, self.aura);
            game.getContext().getInventory().repaint();
            break;
        }
        case 554: {
            // 强制卸下护甲
            final int slot0 = buf.readByte();
            final int mode = buf.readByte();
            // Forced removal: the detached piece is not placed back in the bag.
            self.equipment.detachArmor(slot0, mode);
            self.refresh();
            game.getScene().setAura(self.id, self.aura);
            game.getContext().getInventory().repaint();
            break;
        }
        case 555: {
            // 使用物品增加技能经验
            final int slot4 = buf.readShort();
            final int slot5 = buf.readByte();
            final Skill skill = self.skills.get(slot4);
            // The bag item is read as an app.equipment.Hero, and its data value is added to the
            // skill's exp.
            final app.equipment.Hero book = (app.equipment.Hero) self.equipment.items[slot5];
            skill.exp += book.data;
            // Exp is capped at expNeeded: 80 plus 30 with 100 needed becomes 100 and shows the
            // maximum message, while 80 plus 10 shows 90 of 100.
            if (skill.exp > skill.expNeeded) {
                skill.exp = skill.expNeeded;
            }
            if (skill.exp < skill.expNeeded) {
                final String msg = "你的技能『" + skill.name + "』经验增加到：" + skill.exp + "，升级技能共需要" + skill.expNeeded;
                game.getMessages().show(msg, -1895788289, -16711936);
                break;
            }
            final String msg = "你的技能『" + skill.name + "』已经达到最大经验值得，您可以将其升级到下一等级技能了";
            game.getMessages().show(msg, -1895788289, -16711936);
            break;
        }
        case 556: {
            // 充值结果
            final int f0 = buf.readShort();
            final int m0 = buf.readShort();
            final String f1 = buf.readString();
            // Success and failure are checked independently: a positive count shows success, a
            // non-empty reason shows the recharge prompt, and one message can show both.
            if (f0 > 0) {
                game.getNotifier().show("充值成功[充值数量=" + f0 + ";账户余额=" + m0 + "]", -256);
            }
            if (f1.length() > 0) {
                game.getNotifier().showAction("充值失败[" + f1 + ";余额=" + m0 + "]  现在去平台为帐户充值吗？", -1,
                        "gotoPay", "", game.getContext().getInventory());
            }
            break;
        }
        case 558:
            // The single byte is read and dropped so the leftover-bytes check stays quiet.
            buf.readByte();
            break;
        case 559:
            // 更新附加属性
            switch (buf.readByte()) {
            // Types other than 26 to 29 have no value read here; the shortcut bar and hero panel
            // are refreshed for every type.
            case 26:
                self.bonusStrength = buf.readShort();
                break;
            // 27 to 29: the hero's states, drawn from the icon sheet's columns 27 to 29 (x 648,
            // 672, 696) by the status bar (this project's reading of the types).
            case 27:
                self.firstBuff = buf.readShort();
                break;
            case 28:
                self.secondBuff = buf.readShort();
                break;
            case 29:
                self.thirdBuff = buf.readShort();
                break;
            default:
                break;
            }
            game.getContext().getShortcutBar().refresh();
            game.getContext().refreshHero();
            break;
        case 560: {
            final int type = buf.readByte();
            final String name = buf.readString();
            // Type 1 is friend, 2 enemy, 3 blocked; any other type still consumes the name but
            // posts nothing.
            switch (type) {
            case 1:
                game.getContext().getChatPanel().getChannels().post("system", name, 0, "将你加为好友", -16711936);
                break;
            case 2:
                game.getContext().getChatPanel().getChannels().post("system", name, 0, "将你设为仇人", -16711936);
                break;
            case 3:
                game.getContext().getChatPanel().getChannels().post("system", name, 0, "将你加入黑名单", -16711936);
                break;
            default:
                break;
            }
            break;
        }
        case 561: {
            final int type = buf.readByte();
            final String name = buf.readString();
            switch (type) {
            case 1:
                game.getContext().getChatPanel().getChannels().post("system", name, 0, "将你从好友名单删除", -16711936);
                break;
            case 2:
                game.getContext().getChatPanel().getChannels().post("system", name, 0, "将你解除仇人", -16711936);
                break;
            case 3:
                game.getContext().getChatPanel().getChannels().post("system", name, 0, "将你从黑名单中删除", -16711936);
                break;
            default:
                break;
            }
            break;
        }
        case 562: {
            final String name = buf.readString();
            final int value = buf.readInt();
            final int type = buf.readByte();
            final String text1 = buf.readString();
            final String text2 = buf.readString();
            game.getContext().getFriendPanel().showProfile(name, value, type, text1, text2);
            break;
        }
        case 563: {
            // 更换勋章
            final int slot21 = buf.readByte();
            final Badge badge = self.equipment.badge;
            // The bag item becomes the badge, and the previous badge, null when none was worn,
            // takes its bag slot.
            self.equipment.badge = (Badge) self.equipment.items[slot21];
            self.equipment.items[slot21] = badge;
            self.refresh();
            if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 564: {
            // 卸下勋章
            final int emptySlot2 = self.equipment.firstEmptySlot();
            // The badge goes to the first empty bag slot and the worn badge is cleared.
            self.equipment.items[emptySlot2] = self.equipment.badge;
            self.equipment.badge = null;
            self.refresh();
            if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
            }
            game.getContext().getInventory().repaint();
            break;
        }
        case 565:
            // 强制卸下勋章
            self.equipment.badge = null;
            self.refresh();
            if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
            }
            break;
        case 566: {
            // 设置快捷栏
            final int slot24 = buf.readInt();
            final int kind = buf.readShort();
            final int value = buf.readInt();
            // kinds and values are parallel arrays indexed by the same slot; only that slot of the
            // bar is redrawn.
            self.shortcuts.kinds[slot24] = kind;
            self.shortcuts.values[slot24] = value;
            game.getContext().getShortcutBar().refreshShortcut(slot24);
            break;
        }
        case 567: {
            // 查询物品详细信息，10001以上表示身上装备位置
            final int slot16 = buf.readShort();
            // Values from 0 to the bag length minus 1 are bag slots and 10001 to 10011 are worn
            // slots, so 10003 is the primary weapon and 10011 the cape. Negative values, and
            // values matching neither, read no detail.
            if (slot16 >= 0) {
                final PlayerEquipment equipment = self.equipment;
                final Item item = slot16 < equipment.items.length && slot16 >= 0 ? equipment.items[slot16]
                        : slot16 == 10001 ? equipment.badge
                        : slot16 == 10002 ? equipment.pet
                        : slot16 == 10003 ? equipment.primaryWeapon
                        : slot16 == 10004 ? equipment.secondaryWeapon
                        : slot16 == 10005 ? equipment.tertiaryWeapon
                        : slot16 == 10006 ? equipment.quaternaryWeapon
                        : slot16 == 10007 ? equipment.helmet
                        : slot16 == 10008 ? equipment.chestplate
                        : slot16 == 10009 ? equipment.gloves
                        : slot16 == 10010 ? equipment.boots
                        : slot16 == 10011 ? equipment.cape : null;
                if (item != null) {
                    // Detail fields are read into the found item only; when no item is found they
                    // stay unread.
                    item.readDetail(buf);
                    game.getContext().getInventory().refreshDetail(item);
                }
            }
            break;
        }
        case 568:
            self.flag = buf.readBoolean();
            break;
        case 569:
            // 更新血量
            self.setHp(buf.readInt());
            // The hero's hp is set first and the scene copy is then taken from self.hp.
            game.getScene().setHeroHp(self.hp);
            game.getContext().refreshHero();
            game.getContext().getQuestPanel().refreshTracking();
            if (UnitSprite.frames[(self.classIndex << 1) + self.genderIndex][self.appearance][0] == null) {
                AssetLoader.load("hero:" + self.classIndex + self.genderIndex + self.appearance);
            }
            break;
        case 570:
            game.getContext().getStorePanel().clear();
            break;
        case 571: {
            final Item item = Item.create(buf.readInt());
            item.readFrom(buf);
            GemClient.readFullNetwork(item, buf);
            game.getContext().getStorePanel().addItem(item);
            break;
        }
        case 572: {
            // 把物品放入个人商店
            final int bagSlot = buf.readInt();
            final int storeSlot = buf.readInt();
            final int amount1 = buf.readInt();
            final Item item0 = self.equipment.items[bagSlot];
            // Listing the whole stack moves the bag item into the shop slot and empties the bag
            // slot. Listing part builds a copy with the listed count and lowers the bag count: 10
            // with 4 listed leaves 6 in the bag.
            if (amount1 == item0.count) {
                self.equipment.personalShop[storeSlot] = self.equipment.items[bagSlot];
                // Shop entries get slotY 0 in both branches.
                self.equipment.personalShop[storeSlot].slotY = 0;
                self.equipment.items[bagSlot] = null;
            } else {
                self.equipment.personalShop[storeSlot] = Item.create(item0.kind);
                self.equipment.personalShop[storeSlot].copyFrom(item0);
                self.equipment.personalShop[storeSlot].slotY = 0;
                self.equipment.personalShop[storeSlot].count = amount1;
                item0.count -= amount1;
            }
            game.getContext().getInventory().repaint();
            game.getContext().getPersonalShop().repaint();
            break;
        }
        case 573: {
            // 回收个人商店物品
            final int storeSlot0 = buf.readInt();
            final int bagSlot0 = buf.readInt();
            // Into an empty bag slot the shop item moves as it is; into an occupied one only its
            // count is added. Both paths then read the two i16 positions, so the payload is
            // consumed either way.
            if (self.equipment.items[bagSlot0] == null) {
                self.equipment.items[bagSlot0] = self.equipment.personalShop[storeSlot0];
                self.equipment.items[bagSlot0].slotX = buf.readShort();
                self.equipment.items[bagSlot0].slotY = buf.readShort();
                self.equipment.personalShop[storeSlot0] = null;
            } else {
                self.equipment.items[bagSlot0].count += self.equipment.personalShop[storeSlot0].count;
                self.equipment.items[bagSlot0].slotX = buf.readShort();
                self.equipment.items[bagSlot0].slotY = buf.readShort();
                self.equipment.personalShop[storeSlot0] = null;
            }
            game.getContext().getInventory().repaint();
            game.getContext().getPersonalShop().repaint();
            break;
        }
        case 574: {
            // 个人商店物品被购买
            final int slot19 = buf.readInt();
            final int cost = buf.readShort();
            final int value = buf.readShort();
            final String buyer = buf.readString();
            // cost, shown in the message as 金币价格, is added to equipment.version, and value, shown
            // as 元宝价格, to shop.gold.
            self.equipment.version += cost;
            self.shop.gold += value;
            final Item item0 = self.equipment.personalShop[slot19];
            self.equipment.personalShop[slot19] = null;
            game.getContext().getPersonalShop().repaint();
            final String msg = "购买了你个人商店中的物品[名字=" + item0.name + ";金币价格=" + cost + ";元宝价格=" + value + "]";
            game.getContext().getChatPanel().getChannels().post("system", buyer, 0, msg);
            game.getContext().getPersonalShop().clear();
            break;
        }
        case 575: {
            final int id2 = buf.readShort();
            final Skill skill3 = Skill.create(buf.readByte());
            skill3.readFrom(buf);
            // The exp follows the skill's own fields and overrides whatever readFrom set, as the
            // id does.
            skill3.exp = buf.readShort();
            skill3.id = id2;
            game.getContext().getSkillManager().upgrade(id2, skill3);
            break;
        }
        case 576: {
            final int slotIdx = buf.readInt();
            game.getContext().getSellPanel().remove(slotIdx);
            break;
        }
        case 577:
            self.equipment.readPersonalShop(buf);
            break;
        case 578: {
            self.equipment.personalShopSize = buf.readInt();
            final String msg = "你的个人商店容量改变为：" + self.equipment.personalShopSize;
            game.getContext().getChatPanel().getChannels().getChannel("system").addLine(msg);
            game.getMessages().add(msg);
            break;
        }
        case 579: {
            // The i64 is narrowed to int before being handed to the sell panel.
            final int idd = (int) buf.readLong();
            final int level1 = buf.readShort();
            final String entryPoint = buf.readString();
            game.getContext().getSellPanel().add(idd, level1, entryPoint);
            break;
        }
        case 580: {
            final int from = buf.readInt();
            final int to = buf.readInt();
            game.getContext().getInventory().moveSlot(from, to);
            game.getContext().getShortcutBar().update();
            break;
        }
        case 581: {
            // 坐骑剩余次数减一，用完后刷新角色
            buf.readShort();
            final EquipmentItem pet = game.getPlayer().equipment.pet;
            // Only a mount with uses left is counted down; reaching 0 refreshes the hero, so 1
            // left becomes 0 and triggers refresh. The i16 at the front is read and ignored.
            if (pet != null && pet.durationLeft > 0) {
                pet.durationLeft--;
                if (pet.durationLeft <= 0) {
                    game.getPlayer().refresh();
                }
            }
            break;
        }
        case 584:
            game.getPlayer().refresh();
            break;
        case 585:
            game.getContext().getInventory().setVisibleFlag(true);
            break;
        default:
            break;
        }
    }

    /**
     * 大厅消息
     */
    private void handleLobbyMessage(int code, PacketBuffer buf) {
        // Only 1025 is handled; any other lobby code reads nothing.
        if (code == 1025) {
            final String sessionToken = buf.readString();
            final String text2 = buf.readString();
            final int count1 = buf.readShort();
            // A u8 option count, then that many option strings, passed with the other fields to
            // the lobby.
            final int length = buf.readByte();
            final String[] options = new String[length];
            for (int i = 0; i < length; i++) {
                options[i] = buf.readString();
            }
            game.getLobby().open(sessionToken, text2, count1, options);
        }
    }

    /**
     * 地图消息
     */
    private void handleMapMessage(int code, PacketBuffer buf) {
        // Map messages read their fields inline in argument order; the scene methods receive the
        // values as read or scaled.
        final SceneController scene = game.getScene();
        final Hero self = game.getPlayer();

        switch (code) {
        case 257:
            // 添加玩家
            scene.enterScene(buf.readShort(), buf.readString(), buf.readByte());
            break;
        case 258: {
            final int index = buf.readShort();
            game.getInventoryPanel().remove(index);
            break;
        }
        case 259: {
            final int kind = buf.readByte();
            // Step.create chooses the entity from the u8 kind, and the entity reads its own fields
            // before the scene adds it.
            final Step step = Step.create(kind);
            step.readFrom(buf);
            scene.addEntity(step);
            break;
        }
        case 260:
            scene.removeEntity(buf.readShort());
            break;
        case 261:
            // A unit id (i16) followed by five i32 values, read left to right.
            scene.updateUnitPosition(buf.readShort(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt());
            break;
        case 262:
            scene.moveSelfTo(buf.readInt(), buf.readInt());
            break;
        case 263:
            // The u8 is multiplied by 100 before the scene gets it, so 7 becomes 700.
            scene.moveMonsterWithTrail(buf.readShort(), buf.readInt(), buf.readInt(), buf.readByte() * 100, buf.readByte());
            break;
        case 264:
            scene.moveUnitTo(buf.readShort(), buf.readInt(), buf.readInt(), buf.readByte() * 100, buf.readByte());
            break;
        case 265:
            // This one scales an i32 by 50, so 4 becomes 200.
            scene.playMonsterAttack(buf.readShort(), buf.readInt(), buf.readInt(), buf.readInt() * 50, buf.readInt());
            break;
        case 266:
            scene.moveUnit(buf.readShort(), buf.readInt(), buf.readInt(), buf.readInt() * 50, buf.readInt());
            break;
        case 267:
            // Both trailing i32 values are scaled by 100, as in the area effect below.
            scene.addEffect(0, buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt() * 100,
                    buf.readInt() * 100);
            break;
        case 268: {
            // 区域光效
            final int centerX = buf.readInt();
            final int centerY = buf.readInt();
            final int minX = buf.readInt();
            final int maxX = buf.readInt();
            final int minY = buf.readInt();
            final int maxY = buf.readInt();
            final boolean fill = buf.readBoolean();
            final int effectId = buf.readInt();
            final int delay = buf.readInt() * 100;
            final int duration = buf.readInt() * 100;
            // With fill set every tile of the rectangle gets the effect: x 3 to 7 and y 4 to 6
            // give 15 effects.
            if (fill) {
                // 整个矩形
                for (int i = minX; i <= maxX; i++) {
                    for (int j = minY; j <= maxY; j++) {
                        scene.addEffect(0, i, j, effectId, delay, duration);
                    }
                }
                break;
            }
            // 十字形
            for (int i = minX; i <= maxX; i++) {
                scene.addEffect(0, i, centerY, effectId, delay, duration);
            }
            for (int j = minY; j <= maxY; j++) {
                // The cross draws the row at centerY and then the column at centerX, skipping the
                // centre so it is not added twice. With centre (5, 5), x 3 to 7 and y 4 to 6, that
                // is 5 row tiles plus (5, 4) and (5, 6), 7 effects.
                if (j != centerY) {
                    scene.addEffect(0, centerX, j, effectId, delay, duration);
                }
            }
            break;
        }
        case 269:
            // The i64 is narrowed to int before it reaches the scene, here and in 270 and 291.
            scene.applyMonsterDamage(buf.readShort(), buf.readShort(), buf.readShort(), buf.readShort(), (int) buf.readLong());
            break;
        case 270:
            scene.applyUnitDamage(buf.readShort(), buf.readShort(), buf.readShort(), buf.readShort(), (int) buf.readLong());
            break;
        case 271:
            scene.showChatBubble(buf.readShort(), buf.readShort(), buf.readString());
            break;
        case 272: {
            final String message = buf.readString();
            game.getNotifier().show(message, -16711921);
            break;
        }
        case 273: {
            final int slot5 = buf.readShort();
            final int id5 = buf.readInt();
            final int hp5 = buf.readShort();
            // The single hp value is passed as both of the unit's vitals.
            scene.setUnitVitals(slot5, id5, hp5, hp5);
            break;
        }
        case 274:
            scene.showMonsterFloat(buf.readShort(), buf.readShort(), buf.readShort());
            break;
        case 275:
            scene.setUnitHp(buf.readShort(), buf.readShort(), buf.readShort());
            break;
        case 276:
            scene.setUnitVitals(buf.readShort(), buf.readInt(), buf.readShort(), buf.readShort());
            break;
        case 277:
            game.getContext().getPetPanel().update(buf);
            break;
        case 278:
            scene.setMonsterId(buf.readShort(), buf.readShort());
            break;
        case 279:
            scene.setAppearance(buf.readShort(), buf.readByte(), buf.readInt(), buf.readShort());
            break;
        case 280:
            scene.applyNpcDamage(buf.readShort(), buf.readInt(), buf.readShort());
            break;
        case 281:
            scene.setAura(buf.readShort(), buf.readShort());
            break;
        case 282: {
            // 查看他人装备
            final String command = buf.readString();
            // A new equipment object holds the other player's gear, so the hero's own equipment is
            // untouched.
            final PlayerEquipment equipment = new PlayerEquipment();
            equipment.readEquipment(buf);
            game.getContext().getInventory().show(command, equipment);
            break;
        }
        case 283:
            scene.setGender(buf.readShort(), buf.readByte());
            break;
        case 284: {
            // 击杀通知
            final String killer = buf.readString();
            final String victim = buf.readString();
            // When the hero is the killer only one line is posted, and nothing is announced.
            if (killer.equals(self.name)) {
                game.getContext().getChatPanel().getChannels().post("system", victim, 0, "被你杀死了", -61167);
                break;
            }
            if (victim.equals(self.name)) {
                game.getContext().getChatPanel().getChannels().post("system", killer, 0, "残忍地杀害了你！", -61167);
                // When the hero is the victim, a killer who is neither friend nor enemy is added
                // to the block list through the friend panel.
                if (!game.getPlayer().relations.isFriend(killer) && !self.relations.isEnemy(killer)) {
                    game.getContext().getFriendPanel().blockName(killer);
                }
                break;
            }
            // A kill between two other players goes to the system channel and is also announced in
            // the message area.
            game.getContext().getChatPanel().getChannels().post("system", killer, 0, "狠心地把", victim, 0, "杀死了",
                    -61167);
            game.getMessages().announce(killer + "狠心地把" + victim + "杀死了", -1627389952, 15867019);
            break;
        }
        case 285:
            scene.setAppearanceAndMonster(buf.readShort(), buf.readByte(), buf.readShort());
            break;
        case 286:
            scene.moveNpc(buf.readShort(), buf.readBoolean(), buf.readInt(), buf.readInt());
            break;
        case 287:
            scene.applyAttackMove(buf.readInt(), buf.readInt(), buf.readInt());
            break;
        case 288:
            scene.handleDeath(buf.readShort(), buf.readBoolean());
            break;
        case 289: {
            final int id9 = buf.readShort();
            final int id20 = buf.readInt();
            int bossCode = 0;
            int cx = 0;
            String bossMap = "";
            // The boss fields come only when id20 is positive; otherwise zeros and an empty map
            // name are passed.
            if (id20 > 0) {
                bossCode = buf.readInt();
                cx = buf.readInt();
                bossMap = buf.readString();
            }
            scene.setUnitTitle(id9, id20, bossCode, cx, bossMap);
            break;
        }
        case 290:
            scene.setUnitChat(buf.readShort(), buf.readString());
            break;
        case 291:
            scene.moveUnitToGround(buf.readShort(), buf.readShort(), (int) buf.readLong());
            break;
        case 292:
            scene.setUnitMaxHp(buf.readShort(), buf.readShort(), buf.readShort());
            break;
        case 294:
            scene.setKarma(buf.readShort(), buf.readShort());
            break;
        case 295: {
            // 查看他人装备编号
            final int id3 = buf.readShort();
            final int[] ids = new int[20];
            // One i16 per entry of the hero's slots array is read, so the expected payload length
            // follows the hero's slot count.
            for (int slotIndex = 0; slotIndex < self.slots.length; slotIndex++) {
                ids[slotIndex] = buf.readShort();
            }
            scene.setAttributes(id3, ids);
            break;
        }
        case 296:
            scene.setMaxHp(buf.readShort(), buf.readShort());
            break;
        default:
            break;
        }
    }

    /**
     * 交换面板消息
     */
    private void handleExchangeMessage(int code, PacketBuffer buf) {
        if (code == 1281) {
            final int id = buf.readShort();
            final String title = buf.readString();
            final int first = buf.readInt();
            final int second = buf.readInt();
            // Every slot takes at least its kind byte, so a count above the bytes left cannot be
            // valid; the check rejects it, and negative counts, before the array is sized.
            final int count = buf.readInt();
            // 每个格子至少占一个字节
            if (count < 0 || count > buf.remaining()) {
                throw new IllegalArgumentException("物品数量异常：" + count);
            }
            final Item[] items = new Item[count];
            for (int i = 0; i < count; i++) {
                // A negative kind marks an empty slot that has no further bytes; any other kind is
                // followed by the item's fields and gem data.
                final int kind = buf.readByte();
                // 负数表示空格子
                if (kind >= 0) {
                    items[i] = Item.create(kind);
                    final Item item = items[i];
                    item.readFrom(buf);
                    GemClient.readFullNetwork(item, buf);
                }
            }
            game.getContext().getExchangePanel().open(id, title, first, second, items);
            return;
        }
        if (code == 1283) {
            final int slot = buf.readInt();
            // The item type is an i32 here, followed by the item's fields and gem data.
            final Item item = Item.create(buf.readInt());
            item.readFrom(buf);
            GemClient.readFullNetwork(item, buf);
            game.getContext().getExchangePanel().setItem(slot, item);
            return;
        }
        if (code == 1284) {
            final int slot = buf.readInt();
            game.getContext().getExchangePanel().removeItem(slot);
            return;
        }
        if (code == 1285) {
            final int p1 = buf.readShort();
            final int p2 = buf.readShort();
            game.getContext().getExchangePanel().update(p1, p2);
            return;
        }
        // 1282 carries no payload and only hides the exchange panel.
        if (code == 1282) {
            game.getContext().getExchangePanel().setVisible(false);
        }
    }

    /**
     * 职业列表消息
     */
    private void handleClassMessage(int code, PacketBuffer buf) {
        switch (code) {
        case 1537:
            game.getContext().getClassPanel().reset();
            break;
        case 1538: {
            // 显示职业列表
            final int count2 = buf.readByte();
            // Each entry is an i16 id, a name, an i32 level and two i16 values, rank then status;
            // 1540 reads one entry in the same order.
            final ClassNames[] classes2 = new ClassNames[count2];
            for (int i2 = 0; i2 < count2; i2++) {
                classes2[i2] = new ClassNames();
                classes2[i2].id = buf.readShort();
                classes2[i2].name = buf.readString();
                classes2[i2].level = buf.readInt();
                classes2[i2].rank = buf.readShort();
                classes2[i2].status = buf.readShort();
            }
            game.getContext().getClassPanel().setClasses(classes2);
            break;
        }
        case 1539:
            game.getContext().getClassPanel().clear();
            break;
        case 1540: {
            // 增加一个
            final ClassNames classes3 = new ClassNames();
            classes3.id = buf.readShort();
            classes3.name = buf.readString();
            classes3.level = buf.readInt();
            classes3.rank = buf.readShort();
            classes3.status = buf.readShort();
            game.getContext().getClassPanel().addClass(classes3);
            break;
        }
        case 1541: {
            // 移除一个
            final int classId0 = buf.readShort();
            game.getContext().getClassPanel().removeClass(classId0);
            break;
        }
        case 1543: {
            final int classId2 = buf.readShort();
            // The class id comes first, then its new level as an i16.
            final int o = buf.readShort();
            game.getContext().getClassPanel().setClassLevel(classId2, o);
            break;
        }
        case 1544: {
            final int classId5 = buf.readShort();
            final int x8 = buf.readInt();
            final int y7 = buf.readShort();
            game.getContext().getClassPanel().setClassRank(classId5, x8, y7);
            break;
        }
        case 1546: {
            final int classId6 = buf.readShort();
            final int o12 = buf.readShort();
            game.getContext().getClassPanel().setClassStatus(classId6, o12);
            break;
        }
        default:
            break;
        }
    }

    /**
     * 创建数据包对象
     */
    private static PacketBuffer newPacket() {
        // Each call returns a new buffer starting at 256 bytes, so no two packets share one.
        final PacketBuffer b = new PacketBuffer(256);
        return b;
    }

}
