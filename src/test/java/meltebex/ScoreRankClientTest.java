/*
 * Runs as a plain main program that checks the score-rank client against the real UI classes
 * through reflection, throwing AssertionError at the first failed check. It first reads the static
 * menu arrays and the title mapping, then encodes one score row by hand and decodes it, and
 * optionally decodes a captured frame from a file. Next it feeds frames to a reflectively built
 * RankPanel and inspects its header, row and width. It ends by sending a legacy frame that must
 * restore the old layout. All later checks share one panel instance, so each depends on the state
 * the earlier ones leave.
 */
package meltebex;

import app.util.PacketBuffer;
import app.ui.Paintable;
import app.ui.Widget;

import game.ScoreRankClient;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ScoreRankClientTest {
    private static void ok(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Returns the declared field with access checks turned off, so private and static members of
     * the panel classes can be read; an unknown name throws NoSuchFieldException.
     */
    private static Field field(Class type, String name) throws Exception {
        Field declared = type.getDeclaredField(name);
        declared.setAccessible(true);
        return declared;
    }

    public static void main(String[] args) throws Exception {
        Class menuClass = Class.forName("app.ui.panel.TopBarPanel");
        // Both arrays are static, hence get(null); they must have equal length so each label has a
        // command, and the third-from-last label and the last command are checked so the score
        // entries sit at the end of the arrays.
        String[] labels = (String[])field(menuClass, "rankLabels").get(null);
        String[] actions = (String[])field(menuClass, "rankCommands").get(null);
        ok(labels.length == actions.length
                && "宠物榜".equals(labels[labels.length - 3])
                && "top:14".equals(actions[actions.length - 1]),
                "actual native rank menu categories and commands");
        // Rank 1 and ranks 12 to 14 map to titles, and an id with no title, such as 20, must give
        // the empty string rather than null, since equals on "" rejects null.
        ok("富翁榜".equals(ScoreRankClient.headTitle(1))
                && "宠物榜".equals(ScoreRankClient.headTitle(12))
                && "装备榜".equals(ScoreRankClient.headTitle(13))
                && "战力榜".equals(ScoreRankClient.headTitle(14))
                && "".equals(ScoreRankClient.headTitle(20)),
                "head title mapping keeps old ranks and adds score ranks");

        // Hand-built frame: rank byte 13, a byte 1, two ints, two strings, a byte 120, then the
        // int pair 0 and 0xB2D05E00, ended by a short 0.
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeByte(13);
        buffer.writeByte(1);
        buffer.writeInt(0);
        buffer.writeInt(123);
        buffer.writeString("主人");
        buffer.writeString("装备");
        buffer.writeByte(120);
        buffer.writeInt(0);
        buffer.writeInt(0xB2D05E00);
        buffer.writeShort(0);
        // The expected 3000000000 is the unsigned value of the low int 0xB2D05E00 under a high int
        // of 0; read as a signed int it would be negative.
        ok(ScoreRankClient.read(buffer).rows[0].score == 3000000000L,
                "native extension retains unsigned low 32-bit score");

        // An optional first argument names a file holding a captured server frame; it is copied
        // whole into memory in 2048-byte chunks and must decode to 20 rows with a first score of
        // 3000000024.
        if (args.length > 0) {
            FileInputStream real = new FileInputStream(args[0]);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            try {
                for (int length; (length = real.read(chunk)) != -1;) {
                    output.write(chunk, 0, length);
                }
            } finally {
                // close sits in finally so the file handle is released even when read throws.
                real.close();
            }
            ScoreRankClient.Data realData = ScoreRankClient.read(new PacketBuffer(output.toByteArray()));
            ok(realData.rows.length == 20 && realData.rows[0].score == 3000000024L,
                    "real server native rank wire decoded");
        }

        Class rankClass = Class.forName("app.ui.panel.RankPanel");
        // The first declared constructor is given a single null argument, so this expects that
        // constructor to take exactly one reference parameter.
        Constructor constructor = rankClass.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        Object ui = constructor.newInstance(new Object[]{null});
        // getMethod finds only public methods, so a must be public on the panel or inherited from
        // a superclass.
        Method build = rankClass.getMethod("a");
        build.invoke(ui);
        // A short 0 is appended to the same buffer the earlier read already took, and populate
        // must still return true for it.
        buffer.writeShort(0);
        boolean applied = ScoreRankClient.populate(ui, buffer);
        ok(applied, "actual native rank frame handles score row");
        // The object in field f is fetched once and reused in the loop below, so each loop pass
        // inspects that same object after a new populate.
        Object rowPanel = field(rankClass, "f").get(ui);
        Method count = rowPanel.getClass().getMethod("a");
        count.setAccessible(true);
        ok(((Integer)count.invoke(rowPanel)).intValue() == 1,
                "actual native row and gold whisper control appended");
        // A score frame widens the panel to 480; the legacy frame at the end must bring it back to
        // 350.
        ok(((Component)ui).getWidth() == 480, "score columns fit long values");

        // Ranks 12 to 14 each get the same one-row frame with only the rank byte changed; TITLES
        // is indexed from rank 12, so its first three entries belong to these ranks.
        for (int rank = 12; rank <= 14; rank++) {
            PacketBuffer scoreFrame = new PacketBuffer();
            scoreFrame.writeByte(rank);
            scoreFrame.writeByte(1);
            scoreFrame.writeInt(0);
            scoreFrame.writeInt(123);
            scoreFrame.writeString("主人");
            scoreFrame.writeString("装备");
            scoreFrame.writeByte(120);
            scoreFrame.writeInt(0);
            scoreFrame.writeInt(0xB2D05E00);
            scoreFrame.writeShort(0);
            ScoreRankClient.populate(ui, scoreFrame);
            ok(ScoreRankClient.TITLES[rank - 12].equals(field(rankClass, "d").get(ui)),
                    "rank title has no update copy");
            Container header = (Container)field(rankClass, "e").get(ui);
            // Rank 14 expects one header cell fewer than ranks 12 and 13, 4 against 5, and the row
            // check below expects the same counts.
            ok(header.getComponentCount() == (rank == 14 ? 4 : 5),
                    "power has no duplicate owner column");
            Component[] headerCells = header.getComponents();
            for (int i = 0; i < headerCells.length; i++) {
                // Each header cell is cast to Widget, so a cell of another type fails with
                // ClassCastException instead of the assertion message.
                Paintable icon = ((Widget)headerCells[i]).getIcon();
                ok(field(icon.getClass(), "color").getInt(icon) == -527356,
                        "header uses original rank yellow");
                if (rank == 14) {
                    ok(!"主人".equals(field(icon.getClass(), "text").get(icon)),
                            "power header removes owner");
                }
            }
            Object rowLabels = field(rowPanel.getClass(), "d").get(rowPanel);
            Container values = (Container)((Object[])rowLabels)[0];
            ok(values.getComponentCount() == (rank == 14 ? 4 : 5),
                    "power row removes repeated owner text");
            // The last row cell is the whisper control; even for rank 14, where the owner cell is
            // gone, its command must still name the owner string sent in the frame.
            Component action = values.getComponent(values.getComponentCount() - 1);
            ok("whisper:主人".equals(field(action.getClass(), "command").get(action)),
                    "original whisper target preserved without owner column");
        }

        // A frame with rank byte 1 and a short 0 must make populate return false, drop the width
        // from 480 back to 350, and leave exactly 3 direct children after all the earlier score
        // frames.
        PacketBuffer legacy = new PacketBuffer();
        legacy.writeByte(1);
        legacy.writeShort(0);
        ok(!ScoreRankClient.populate(ui, legacy) && ((Component)ui).getWidth() == 350,
                "legacy rank frame restores dimensions without duplicate controls");
        ok(((Container)ui).getComponentCount() == 3,
                "rank category switching does not duplicate native controls");
        System.out.println("ScoreRankClientTest OK: actual menu / native frame / restore / long values / bidirectional rank fixture");
    }
}
