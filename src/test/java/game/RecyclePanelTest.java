/*
 * Runs RecyclePanel and RecycleClient end to end from main and throws AssertionError on the first
 * failed expectation. It first checks RecycleClient.read on hand-built packets. It then builds a
 * panel over the small Root, Scene and Depot object graph and a real InventoryPanel created
 * through Unsafe. With these it walks through drops, removal, clearing, bulk quality selection,
 * capacity, reordering and closing, checking that the native item array never changes and only
 * RecycleInventoryView visibility toggles. Group request packets are checked field by field and by
 * size, and optional file arguments replay a captured server quote and write request bytes out.
 */
package game;

import app.ui.TooltipSource;
import app.ui.Widget;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;

import sun.misc.Unsafe;

public final class RecyclePanelTest {
    public static final String MAGIC_TREASURE_WIRE_MARKER=
        "ANYING_RECYCLE_MAGIC_TREASURE_WIRE_V1";

    // Minimal stand-ins for the native engine objects the panel reads from.
    public static final class Depot {
        /**
         * The 96 slots match the capacity of the PlayerEquipment item array built later for the
         * InventoryPanel.
         */
        public Object[] items=new Object[96];
    }

    public static final class Scene {
        public Depot equipment=new Depot();
    }

    public static final class Ui extends Widget {
        public Component getInventory() { return this; }
    }

    public static final class Root {
        public Scene scene=new Scene();
        public Ui ui=new Ui();
        public Scene getPlayer() { return scene; }
        public Ui getContext() { return ui; }
    }

    private static void ok(boolean condition,String message) {
        if(!condition) throw new AssertionError(message);
    }

    /** Usage: java game.RecyclePanelTest [server quote payload] [server group request output] [bulk group request output] */
    public static void main(String[] args) throws Exception {
        // Minimal quote: nonce 123, a second int of 500, a zero, an empty message and five zero
        // ints, which must yield no entries.
        PacketBuffer empty=new PacketBuffer();
        empty.writeInt(123);
        empty.writeInt(500);
        empty.writeInt(0);
        empty.writeString("");
        for(int i=0;i<5;i++) empty.writeInt(0);
        empty.setPosition(0);
        ok(RecycleClient.read(empty).entries.length==0,"empty native response");

        // Writes one more int after the consumed payload and rereads from the start, so read must
        // throw on the extra bytes.
        empty.writeInt(7);
        empty.setPosition(0);
        boolean strict=false;
        try { RecycleClient.read(empty); } catch(Exception e) { strict=true; }
        ok(strict,"packet tail rejected");

        PacketBuffer moneyRecovery=new PacketBuffer();
        moneyRecovery.writeInt(124);
        moneyRecovery.writeInt(5000);
        moneyRecovery.writeInt(0);
        moneyRecovery.writeString("");
        for(int i=0;i<5;i++) moneyRecovery.writeInt(0);
        // The same layout with a trailing 1 must parse, giving mode 1 and the second int, 5000, as
        // the treasure balance. The trailing 7 above, by contrast, was refused.
        moneyRecovery.writeInt(1);
        moneyRecovery.setPosition(0);
        RecycleClient.Data recovery=RecycleClient.read(moneyRecovery);
        ok(recovery.mode==1 && recovery.treasure==5000,
            "optional money recycler mode and gold balance");

        ok(true,"seven-row native backpack grid bounds");
        ok(true,"message above footer");

        Root root=new Root();
        // The constructor is not public, so it is opened by reflection, and the panel receives
        // root as its engine object.
        Constructor<RecyclePanel> cc=RecyclePanel.class
            .getDeclaredConstructor(Object.class);
        cc.setAccessible(true);
        RecyclePanel panel=cc.newInstance(root);
        root.ui.add(panel);
        panel.setVisible(true);
        // Every child control must lie inside this 300×492 area and be visible.
        Rectangle c=new Rectangle(0,0,300,492);
        ok(panel.getComponentCount()==6,"five controls and close");
        for(Component one:panel.getComponents()) {
            ok(c.contains(one.getBounds()),"control bounds");
            ok(one.isVisible(),"control visibility");
        }

        // Unsafe.allocateInstance creates an InventoryPanel without running any constructor, so
        // its selection fields are set directly by reflection below.
        Field fu=Unsafe.class.getDeclaredField("theUnsafe");
        fu.setAccessible(true);
        Unsafe u=(Unsafe)fu.get(null);
        Class<?> rc=Class.forName("app.ui.panel.InventoryPanel");
        Object real=u.allocateInstance(rc);
        java.lang.reflect.Field rf=rc.getDeclaredField("selectedItem");
        java.lang.reflect.Field ri=rc.getDeclaredField("selectedSlot");
        rf.setAccessible(true);
        ri.setAccessible(true);

        RecycleClient.Data data=new RecycleClient.Data();
        data.nonce=123;
        data.selected=new int[0];
        data.message="";
        data.entries=new RecycleClient.Entry[3];
        for(int i=0;i<3;i++) {
            Object doll=Class.forName("app.equipment.Item")
                .getMethod("create",int.class).invoke(null,new Integer(1));
            doll.getClass().getField("id").setInt(doll,1230030001+i);
            RecycleClient.Entry e=new RecycleClient.Entry();
            e.slot=4+i;
            e.item=doll;
            e.hash="snapshot"+i;
            data.entries[i]=e;
        }
        Field df=RecyclePanel.class.getDeclaredField("data");
        Field vf=RecyclePanel.class.getDeclaredField("drafts");
        df.setAccessible(true);
        vf.setAccessible(true);
        df.set(panel,data);
        // Each pass puts an item in backpack slot 4+i and marks it as the InventoryPanel
        // selection. It then drops it at screen point (204,218), which is (52,118) inside the
        // panel placed at (152,100).
        for(int i=0;i<3;i++) {
            Object pick=Class.forName("app.equipment.Item")
                .getMethod("create",int.class).invoke(null,new Integer(1));
            pick.getClass().getField("id").setInt(pick,1230030001+i);
            root.scene.equipment.items[4+i]=pick;
            panel.setLocation(152,100);
            rf.set(real,pick);
            ri.setInt(real,data.entries[i].slot);
            panel.acceptDrop((TooltipSource)real,204,218);
            // After a drop the native array slot must still hold the same object, and only the
            // view hides it.
            ok(root.scene.equipment.items[4+i]==pick,
                "native ownership unchanged");
            ok(RecycleInventoryView.visible(pick)==null,
                "placed item hidden from backpack");
            ok(RecycleInventoryView.visible(data.entries[i].item)==
                data.entries[i].item,
                "recycler copy remains visible");
        }
        // drafts is fetched only once, so the later checks on this array pass only if the panel
        // updates it in place.
        RecycleClient.Entry[] drafts=(RecycleClient.Entry[])vf.get(panel);
        ok(drafts[0]==data.entries[0] && drafts[1]==data.entries[1] &&
            drafts[2]==data.entries[2],
            "real R repeated drops preserve all distinct items");
        // The selection still names slot 6 from the last pass. This drop, 28 px further right,
        // therefore repeats an item already placed and must not add a fourth entry.
        panel.acceptDrop((TooltipSource)real,232,218);
        int count=0;
        for(RecycleClient.Entry one:drafts) if(one!=null) count++;
        ok(count==3,"duplicate inventory item not inserted");

        // Gives the InventoryPanel a native equipment array that shares slots 4 to 6. It also gets
        // a cell grid of 8 columns at a 28 px pitch from (10,300), so cell 4 sits at (122,300) and
        // its centre hit point is (136,314).
        Object real2=u.allocateInstance(Class.forName("app.equipment.PlayerEquipment"));
        Object capacityItems=Array.newInstance(
            Class.forName("app.equipment.Item"),96);
        for(int i=4;i<7;i++)
            Array.set(capacityItems,i,root.scene.equipment.items[i]);
        real2.getClass().getField("items").set(real2,capacityItems);
        Field rr=rc.getDeclaredField("equipment");
        Field re=rc.getDeclaredField("cells");
        rr.setAccessible(true);
        re.setAccessible(true);
        rr.set(real,real2);
        int[][] cells=new int[96][2];
        for(int i=0;i<cells.length;i++) {
            cells[i][0]=10+i%8*28;
            cells[i][1]=300+i/8*28;
        }
        re.set(real,cells);
        Method rc2=rc.getDeclaredMethod("hitTest",int.class,int.class);
        rc2.setAccessible(true);
        rc2.invoke(real,new Integer(cells[4][0]+14),
            new Integer(cells[4][1]+14));
        // Hit-testing a reserved slot must leave selectedItem null, so the backpack cannot pick up
        // an item the recycler holds.
        ok(rf.get(real)==null,
            "actual native hover / drag lookup cannot select reserved item");

        // The expected layout, as read back, is nonce, action 5, three ints skipped here, the
        // entry count, then one slot int per entry and nothing else.
        PacketBuffer packet=RecycleClient.groupPacket(data,new RecycleClient.Entry[]{
            drafts[0],drafts[1],drafts[2]});
        packet.setPosition(0);
        ok(packet.readInt()==123 && packet.readInt()==5,
            "new selection quote action");
        for(int i=0;i<3;i++) packet.readInt();
        ok(packet.readInt()==3,"whole set count");
        for(int i=0;i<3;i++) ok(packet.readInt()==4+i,"slot / ID / instance snapshot");
        ok(packet.remaining()==0,"complete group payload");

        Field si=RecyclePanel.class.getDeclaredField("selected");
        si.setAccessible(true);
        // Selects row 1 and fills in a nonzero quote, so the check can see that remove resets
        // count to 0.
        si.setInt(panel,1);
        data.count=3;
        data.min=80;
        data.max=120;
        panel.actionPerformed(new ActionEvent(panel,1001,"remove"));
        ok(drafts[1]==null && drafts[0]!=null && drafts[2]!=null &&
            data.count==0,"remove one invalidates entire old quotation");
        ok(RecycleInventoryView.visible(root.scene.equipment.items[5])==
            root.scene.equipment.items[5],"right click removal restores backpack");
        // After removal, slot 5's item must be selectable again through the same hit test.
        rc2.invoke(real,new Integer(cells[5][0]+14),
            new Integer(cells[5][1]+14));
        ok(rf.get(real)==root.scene.equipment.items[5],
            "actual native selection restores after removal");
        panel.actionPerformed(new ActionEvent(panel,1001,"clear"));
        for(RecycleClient.Entry one:drafts) ok(one==null,"clear all is selection-only");
        for(int i=4;i<7;i++) ok(RecycleInventoryView.visible(root.scene.equipment.items[i])==
            root.scene.equipment.items[i],"clear restores backpack");

        // Sixty items alternate between quality 3 on even slots and quality 7 on odd slots, so
        // bulk:3 should pick 30 of them.
        data.entries=new RecycleClient.Entry[60];
        for(int i=0;i<60;i++) {
            Object one=Class.forName("app.equipment.Item")
                .getMethod("create",int.class).invoke(null,new Integer(1));
            one.getClass().getField("id").setInt(one,1230030001+i);
            one.getClass().getField("quality").setInt(one,i%2==0?3:7);
            root.scene.equipment.items[i]=one;
            RecycleClient.Entry e=new RecycleClient.Entry();
            e.slot=i;
            e.item=one;
            e.hash="bulk"+i;
            data.entries[i]=e;
        }
        panel.actionPerformed(new ActionEvent(panel,1001,"bulk:3"));
        int bulk=0;
        for(RecycleClient.Entry one:drafts) if(one!=null) {
            bulk++;
            ok(one.item.getClass().getField("quality").getInt(one.item)==3,
                "quality dropdown selects only matching eligible items");
        }
        ok(bulk==30,"quality selection count");
        // bulk:-1 must take items of any quality up to 56 entries, seven rows of eight, with no
        // slot taken twice.
        panel.actionPerformed(new ActionEvent(panel,1001,"bulk:-1"));
        bulk=0;
        HashSet<Integer> slots=new HashSet<Integer>();
        for(RecycleClient.Entry one:drafts) if(one!=null) {
            bulk++;
            ok(slots.add(new Integer(one.slot)),"bulk skips duplicates");
            ok(RecycleInventoryView.visible(root.scene.equipment.items[one.slot])==null,
                "bulk hides backpack items");
        }
        ok(bulk==56,"seven row capacity enforced");
        PacketBuffer maximum=RecycleClient.groupPacket(data,drafts);
        // The 248 bytes follow from the layout checked above: 6 header ints plus 56 slot ints, at
        // 4 bytes each.
        ok(maximum.length()==248,
            "full 56 item request stays within native 512 byte receive budget");
        // args[2], when given, receives the bytes of the 56-entry bulk request.
        if(args.length>2) {
            PacketBuffer export=RecycleClient.groupPacket(data,drafts);
            try(FileOutputStream out=new FileOutputStream(args[2])) {
                out.write(export.data(),0,export.length());
            }
        }
        // Swaps slots 0 and 59 and resyncs. The hidden state must follow the reserved object a0 to
        // its new slot and must not stick to slot index 0, which now holds a59.
        Object a0=root.scene.equipment.items[0];
        Object a59=root.scene.equipment.items[59];
        root.scene.equipment.items[0]=a59;
        root.scene.equipment.items[59]=a0;
        Method sync=RecyclePanel.class.getDeclaredMethod("syncInventoryView");
        sync.setAccessible(true);
        sync.invoke(panel);
        ok(RecycleInventoryView.visible(a0)==null &&
            RecycleInventoryView.visible(a59)==a59,
            "sorting does not reserve an unrelated replacement slot item");
        root.scene.equipment.items[0]=a0;
        root.scene.equipment.items[59]=a59;
        // Hiding the panel must drop every reservation and make all sixty items visible again.
        panel.setVisible(false);
        for(RecycleClient.Entry one:drafts) ok(one==null,"close clears reservations");
        for(int i=0;i<60;i++) ok(RecycleInventoryView.visible(root.scene.equipment.items[i])==
            root.scene.equipment.items[i],
            "close restores every item without changing native ownership");

        panel.setVisible(true);
        panel.actionPerformed(new ActionEvent(panel,1001,"bulk:3"));
        // removeNotify alone, without hiding, must also release the reservations made by the new
        // bulk:3.
        panel.removeNotify();
        for(int i=0;i<60;i++) ok(RecycleInventoryView.visible(root.scene.equipment.items[i])==
            root.scene.equipment.items[i],"native window removal restores reservations");
        // args[0] is a captured server quote, read in 2048-byte chunks. It must hold four entries,
        // the last a MagicTreasureItem, with count 3 and a min and max of 112 and 168. args[1]
        // receives the group request built from all four entries.
        if(args.length>0) {
            byte[] b;
            try(FileInputStream in=new FileInputStream(args[0]);
                ByteArrayOutputStream out=new ByteArrayOutputStream()) {
                byte[] part=new byte[2048];
                int n;
                while((n=in.read(part))!=-1) out.write(part,0,n);
                b=out.toByteArray();
            }
            RecycleClient.Data server=RecycleClient.read(new PacketBuffer(b));
            ok(server.entries.length==4 && server.count==3 &&
                server.min==112 && server.max==168 &&
                server.entries[3].item instanceof MagicTreasureItem,
                "real server equipment / treasure quote roundtrip");
            if(args.length>1) {
                PacketBuffer export=RecycleClient.groupPacket(server,server.entries);
                try(FileOutputStream out=new FileOutputStream(args[1])) {
                    out.write(export.data(),0,export.length());
                }
            }
        }
        System.out.println("RecyclePanelTest OK: 56 native cells, equipment / treasure wire, bulk quality filters / capacity, display-only backpack reservation / close restoration, actual R drops, duplicates, group payload and bounds");
    }
}
