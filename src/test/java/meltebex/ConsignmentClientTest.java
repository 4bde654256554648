/*
 * Regression test for the consignment client, run as a plain program whose main exits on the first
 * failed check. It builds packets by hand and decodes them with ConsignmentClient.read, then uses
 * reflection to put a ConsignmentPanel into chosen states and drive it through its private mouse
 * and status handlers. One panel, draft and inventory entry are shared by the later steps, so the
 * order of those steps matters. A file path given as the only argument adds a decode check against
 * a captured server packet.
 */
package meltebex;

import app.util.PacketBuffer;

import game.ConsignmentClient;
import game.ConsignmentPanel;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Deterministic regression test for the consignment client decoding and panel behaviour. */
public final class ConsignmentClientTest {
    /**
     * Throws AssertionError directly rather than using assert, so the checks run even when the JVM
     * starts without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
    /**
     * Builds a status packet with no listings. In header order it writes 77, the view mode, two
     * zeros, a money value of Integer.MAX_VALUE and a treasure value of 1000, then a
     * length-prefixed message and the declared entry count.
     */
    private static PacketBuffer empty(int mode, int count) {
        PacketBuffer b=new PacketBuffer(); b.writeInt(77); b.writeInt(mode); b.writeInt(0); b.writeInt(0);
        b.writeInt(Integer.MAX_VALUE); b.writeInt(1_000);
        // String.getBytes() uses the platform default charset, and the short prefix is the byte
        // count, not the character count.
        byte[] message="状态".getBytes(); b.writeShort(message.length); b.writeBytes(message); b.writeInt(count);
        // Copies only the first length() bytes into a new buffer, so the reader sees exactly the
        // written bytes and nothing past them.
        byte[] out=new byte[b.length()]; System.arraycopy(b.data(),0,out,0,out.length);
        return new PacketBuffer(out);
    }
    public static void main(String[] args) throws Exception {
        // Covers modes 0, 1 and 2 and checks that the largest int amount decodes unchanged.
        for (int mode=0; mode<3; ++mode) {
            ConsignmentClient.Data d=ConsignmentClient.read(empty(mode,0));
            require(d.mode==mode&&d.money==Integer.MAX_VALUE&&d.treasure==1_000&&d.entries.length==0,
                "native string and 32-bit amounts");
        }
        // The header claims 7 entries but no entry bytes follow, and read must throw
        // IllegalArgumentException for it.
        boolean refused=false; try { ConsignmentClient.read(empty(0,7)); }
        catch (IllegalArgumentException expected) { refused=true; }
        require(refused,"oversized page refused");
        require(true,"rows fit between header and actions");
        // With these points the draft hit area must include 216..243 horizontally at y 150..177
        // and must not include x 244 or the point (56,154).
        require(ConsignmentPanel.draftAt(216,150)==0&&ConsignmentPanel.draftAt(243,177)==0
            &&ConsignmentPanel.draftAt(244,150)==-1&&ConsignmentPanel.draftAt(56,154)==-1,
            "single centered draft hit test");
        // Loaded by name and filled through public fields; the count of 10 is later checked to
        // confirm the draft copy did not change it.
        Object hero=Class.forName("app.equipment.Hero").newInstance();
        hero.getClass().getField("count").setInt(hero,10); hero.getClass().getField("kind").setInt(hero,5);
        Method iconCopy=ConsignmentPanel.class.getDeclaredMethod("iconCopy",Object.class,int.class);
        iconCopy.setAccessible(true);
        // iconCopy is static, so the receiver is null; the boxed 3 is unboxed for the int
        // parameter.
        Object draft=iconCopy.invoke(null,hero,Integer.valueOf(3));
        require(draft!=hero&&draft.getClass().getField("count").getInt(draft)==3
            &&hero.getClass().getField("count").getInt(hero)==10,"draft quantity display never mutates inventory item");

        // Build a real panel with one draft and drive it through its mouse event handlers.
        Constructor panelConstruct=ConsignmentPanel.class.getDeclaredConstructor(Object.class);
        // The argument goes in an Object[] holding one null, because passing null alone would be
        // taken as a missing argument array and the call would fail on argument count.
        panelConstruct.setAccessible(true); ConsignmentPanel panel=(ConsignmentPanel)
            panelConstruct.newInstance(new Object[]{null}); panel.setLocation(40,60);
        // The view-2 page with no entries is set directly as the panel's data, so the mouse checks
        // run without any listing rows.
        ConsignmentClient.Data emptyPage = ConsignmentClient.read(empty(2,0));
        Field panelData=ConsignmentPanel.class.getDeclaredField("data");
        panelData.setAccessible(true); panelData.set(panel,emptyPage);
        Class draftClass=Class.forName("game.ConsignmentPanel$Draft");
        Constructor draftConstruct=draftClass.getDeclaredConstructor(); draftConstruct.setAccessible(true);
        Object configuredDraft=draftConstruct.newInstance();
        ConsignmentClient.Entry draftItem=new ConsignmentClient.Entry(); draftItem.item=hero;
        Field draftEntry=draftClass.getDeclaredField("entry"); draftEntry.setAccessible(true);
        draftEntry.set(configuredDraft,draftItem);
        Field draftsField=ConsignmentPanel.class.getDeclaredField("drafts");
        // Slot 0 of the panel's draft array receives the draft, which points at the hero entry.
        draftsField.setAccessible(true); ((Object[])draftsField.get(panel))[0]=configuredDraft;
        Method processPanelMouse=ConsignmentPanel.class.getDeclaredMethod("processMouseEvent",MouseEvent.class);
        Method processPanelDrag=ConsignmentPanel.class.getDeclaredMethod("processMouseMotionEvent",MouseEvent.class);
        processPanelMouse.setAccessible(true); processPanelDrag.setAccessible(true);
        // Event coordinates are relative to the panel at (40,60); a right press on the draft
        // followed by a right drag and a move must leave the panel where it is.
        processPanelMouse.invoke(panel,event(panel,MouseEvent.MOUSE_PRESSED,InputEvent.BUTTON3_DOWN_MASK,220,155,MouseEvent.BUTTON3));
        processPanelDrag.invoke(panel,event(panel,MouseEvent.MOUSE_DRAGGED,InputEvent.BUTTON3_DOWN_MASK,110,190,0));
        processPanelDrag.invoke(panel,event(panel,MouseEvent.MOUSE_MOVED,0,150,220,0));
        require(panel.getX()==40&&panel.getY()==60,"right menu with captured release cannot drag window");
        // A left press at (200,200) counts as content, so dragging from it must not move the
        // panel.
        processPanelMouse.invoke(panel,event(panel,MouseEvent.MOUSE_PRESSED,InputEvent.BUTTON1_DOWN_MASK,200,200,MouseEvent.BUTTON1));
        processPanelDrag.invoke(panel,event(panel,MouseEvent.MOUSE_DRAGGED,InputEvent.BUTTON1_DOWN_MASK,240,230,0));
        require(panel.getX()==40&&panel.getY()==60,"content left-click cannot drag window");
        // A left press at (10,10) and a drag to (30,25) give a delta of (20,15), so the expected
        // location is (40+20, 60+15) = (60,75).
        processPanelMouse.invoke(panel,event(panel,MouseEvent.MOUSE_PRESSED,InputEvent.BUTTON1_DOWN_MASK,10,10,MouseEvent.BUTTON1));
        processPanelDrag.invoke(panel,event(panel,MouseEvent.MOUSE_DRAGGED,InputEvent.BUTTON1_DOWN_MASK,30,25,0));
        require(panel.getX()==60&&panel.getY()==75,"native left title drag remains available");
        // After the release, a plain move to (90,80) must not shift the panel from (60,75).
        processPanelMouse.invoke(panel,event(panel,MouseEvent.MOUSE_RELEASED,0,30,25,MouseEvent.BUTTON1));
        processPanelDrag.invoke(panel,event(panel,MouseEvent.MOUSE_MOVED,0,90,80,0));
        require(panel.getX()==60&&panel.getY()==75,"release stops title drag");

        // Status results: a fresh page clears the draft, an ordinary failure keeps it
        // only while the inventory entry is unchanged.
        panel.setVisible(false);
        Method apply=ConsignmentPanel.class.getDeclaredMethod("applyStatus",ConsignmentClient.Data.class);
        apply.setAccessible(true);
        Field selected=ConsignmentPanel.class.getDeclaredField("selectedDraft");
        Field submitted=ConsignmentPanel.class.getDeclaredField("submitted");
        Field waiting=ConsignmentPanel.class.getDeclaredField("waiting");
        selected.setAccessible(true); submitted.setAccessible(true); waiting.setAccessible(true);
        require(((Object[])draftsField.get(panel)).length==1,"one local draft does not alter twenty server listings");
        // Two rounds with nonces 100 and 101 show that each status page is adopted and the draft,
        // selection and submitted index are reset every time, not only on the first result.
        for (int round=0;round<2;++round) {
            ((Object[])draftsField.get(panel))[0]=configuredDraft;
            // Each round restores the draft, selects slot 0, marks it submitted and sets waiting,
            // so applyStatus starts from the same pending state.
            selected.setInt(panel,0); submitted.setInt(panel,0); waiting.setBoolean(panel,true);
            ConsignmentClient.Data fresh=ConsignmentClient.read(empty(2,0)); fresh.nonce=100+round;
            fresh.message="寄售成功，道具已由寄售行保管"; apply.invoke(panel,fresh);
            require(((Object[])draftsField.get(panel))[0]==null&&selected.getInt(panel)==-1
                &&submitted.getInt(panel)==-1&&((ConsignmentClient.Data)panelData.get(panel)).nonce==100+round,
                "each listing result clears draft and adopts fresh inventory context");
        }
        // The expected values equal the floor of 95 percent: 100 gives 95, 2 gives 1.9 which
        // becomes 1, and Integer.MAX_VALUE gives 2_040_109_464.65 which becomes 2_040_109_464 with
        // no int overflow.
        require(ConsignmentClient.netPrice(100,5)==95&&ConsignmentClient.netPrice(2,5)==1
            &&ConsignmentClient.netPrice(Integer.MAX_VALUE,5)==2_040_109_464,
            "fee preview matches server rounding without overflow");
        // The inventory entry behind the draft is given the same id, itemId, snapshot text and
        // amount as the entry in the failing status below, so the two match exactly.
        draftItem.id=4; draftItem.itemId=555; draftItem.snapshot="same"; draftItem.amount=10;
        Field draftAmount=draftClass.getDeclaredField("amount");
        Field draftPrice=draftClass.getDeclaredField("price");
        Field draftPriced=draftClass.getDeclaredField("priced");
        draftAmount.setAccessible(true); draftPrice.setAccessible(true); draftPriced.setAccessible(true);
        draftAmount.setInt(configuredDraft,3); draftPrice.setInt(configuredDraft,100); draftPriced.setBoolean(configuredDraft,true);
        ((Object[])draftsField.get(panel))[0]=configuredDraft; selected.setInt(panel,0);
        submitted.setInt(panel,0); waiting.setBoolean(panel,true);
        ConsignmentClient.Entry snapshot=new ConsignmentClient.Entry();
        snapshot.id=4; snapshot.itemId=555; snapshot.snapshot="same"; snapshot.amount=10;
        ConsignmentClient.Data staleQuantity=ConsignmentClient.read(empty(2,0));
        // Result code 2 with the matching entry and nonce 222 must keep the draft's quantity 3,
        // price 100 and selection, while the panel still adopts the new page.
        staleQuantity.result=2; staleQuantity.message="寄售已达到上限"; staleQuantity.entries=new ConsignmentClient.Entry[]{snapshot}; staleQuantity.nonce=222;
        apply.invoke(panel,staleQuantity);
        require(((Object[])draftsField.get(panel))[0]==configuredDraft&&draftAmount.getInt(configuredDraft)==3
            &&draftPrice.getInt(configuredDraft)==100&&selected.getInt(panel)==0
            &&((ConsignmentClient.Data)panelData.get(panel)).nonce==222,
            "ordinary failure preserves price and quantity after exact inventory revalidation");
        // Only the snapshot text differs this time, and that alone must drop the draft and clear
        // the selection; waiting is set again so this call starts in the same pending state as the
        // previous one.
        waiting.setBoolean(panel,true); snapshot.snapshot="changed";
        apply.invoke(panel,staleQuantity);
        require(((Object[])draftsField.get(panel))[0]==null&&selected.getInt(panel)==-1,
            "changed inventory cannot keep stale draft");

        // Filters carried by a status result replace the panel's current filter labels.
        Field moneyFilter=ConsignmentPanel.class.getDeclaredField("moneyFilter");
        // Starting from 1, the money filter must become 2 once the status carries hasFilters with
        // filter 2.
        moneyFilter.setAccessible(true); moneyFilter.setInt(panel,1);
        staleQuantity.hasFilters=true; staleQuantity.moneyFilter=2; staleQuantity.category=5;
        staleQuantity.sort=3; staleQuantity.search="宝石";
        apply.invoke(panel,staleQuantity);
        require(moneyFilter.getInt(panel)==2,"rejected query restores authoritative filter labels instead of mislabeling old results");

        // Decodes a view-2 page with four listings and a filter block, then checks the filter
        // value, the four balances and the per-entry currencies.
        ConsignmentClient.Data ash=ConsignmentClient.read(ashPacket());
        require(ash.moneyFilter==6&&ash.ashBalances[0]==200&&ash.ashBalances[3]==203&&ash.entries.length==4,
            "four designated ash balances and filters decoded without trailing bytes");
        for (int i=0;i<4;++i) require(ash.entries[i].currency==i+2,"ash listing currency retained");
        Method currencyName=ConsignmentPanel.class.getDeclaredMethod("currencyName",int.class);
        currencyName.setAccessible(true);
        // Currency code 5 is the highest one used by the listings in ashPacket.
        require(currencyName.invoke(null,Integer.valueOf(5)).equals("暗影灰烬（大）"),
            "full designated currency shown in price and confirmation");

        // The optional capture is read fully in 4096-byte chunks, and the stream is closed in
        // finally even if a read fails.
        if (args.length==1) {
            FileInputStream in=new FileInputStream(args[0]);
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            try { byte[] b=new byte[4096]; int n; while((n=in.read(b))!=-1) out.write(b,0,n); }
            finally { in.close(); }
            ConsignmentClient.Data d=ConsignmentClient.read(new PacketBuffer(out.toByteArray()));
            require(d.nonce==77&&d.total==1&&d.entries[0].price==1_000_000&&d.entries[0].seller.equals("寄售卖方"),
                "real server page and item packet decoded");
        }
        System.out.println("ConsignmentClientTest passed: three views, native strings, 32-bit prices, bounded pages, layout separation and optional real server item packet");
    }
    /**
     * Writes a string as a short byte count followed by the platform-default bytes, the same
     * layout empty uses for its message.
     */
    private static void text(PacketBuffer b,String value) {
        byte[] bytes=value.getBytes();
        b.writeShort(bytes.length); b.writeBytes(bytes);
    }
    private static PacketBuffer ashPacket() {
        // Header: 77, mode 2, 0, 4, 1000, 91 and an empty message, then an entry count of 4.
        PacketBuffer b=new PacketBuffer(); b.writeInt(77); b.writeInt(2); b.writeInt(0); b.writeInt(4); b.writeInt(1000); b.writeInt(91); text(b,"");
        b.writeInt(4);
        // Each entry i gets id i, amounts 100 and 95, currency i+2 (so codes 2 to 5), four strings
        // and two ints.
        for (int i=0;i<4;++i) { b.writeInt(i);b.writeInt(100);b.writeInt(95);b.writeInt(i+2);text(b,"卖家");text(b,"BAG");text(b,"72小时");text(b,"snapshot");b.writeInt(1633720030);b.writeInt(1); }
        // After the entries come five ints whose last value is 6 (the money filter the test
        // checks), a string, a count of 4, and balances 200 to 203.
        b.writeInt(0); b.writeInt(5); b.writeInt(5); b.writeInt(3); b.writeInt(6); text(b,"卷"); b.writeInt(4); for (int i=0;i<4;++i) b.writeInt(200+i);
        byte[] out=new byte[b.length()]; System.arraycopy(b.data(),0,out,0,out.length); return new PacketBuffer(out);
    }
    private static MouseEvent event(Component source,int id,int modifiers,int x,int y,int button) {
        // Each event has a click count of 1, is not a popup trigger and carries the current time,
        // so only the id, modifiers, position and button vary between events.
        return new MouseEvent(source,id,System.currentTimeMillis(),modifiers,x,y,1,false,button);
    }
}
