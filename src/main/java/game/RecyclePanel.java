/*
 * Gathers inventory items into a grid as one batch, gets a quote for the batch and then trades it
 * through RecycleClient requests. Incoming messages reach handle, which parses the payload and
 * then, on the event thread, reuses or creates one panel per root and passes it the data through
 * apply. Drops from the inventory panel, bulk selection and the right-click menu fill the drafts
 * grid. Each such edit discards the current quote, so trading is only offered when the quoted
 * count equals the number of drafted items. While a request is pending the controls stay locked
 * until apply delivers a reply or the watchdog gives up, and the reserved items are handed to
 * RecycleInventoryView whenever the grid or the visibility changes.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TextLabel;
import app.ui.TooltipSource;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

/**
 * Serves as action listener for its own buttons and for the confirmation dialog, as a drag source
 * and drop target through TooltipSource, and as a renderable through paintTo.
 */
public final class RecyclePanel extends BasePanel implements ActionListener, TooltipSource, Renderable {
    public static final String MARKER="ANYING_RECYCLE_NATIVE_PANEL_V1";
    public static final String GRID_MARKER="ANYING_RECYCLE_SELECTED_GRID_V1";
    public static final String MAGIC_TREASURE_MARKER="ANYING_RECYCLE_MAGIC_TREASURE_COPY_V1";
    /**
     * The grid is 8 by 7 cells of 28 px starting at (38,104), so its 56 cells cover x 38 to 261
     * and y 104 to 299; CAPACITY caps one batch.
     */
    static final int WIDTH=300,HEIGHT=492,GRID_X=38,GRID_Y=104,COLUMNS=8,ROWS=7,GAP=28,CAPACITY=COLUMNS*ROWS;
    /**
     * Keys are roots held weakly. Each value wraps the panel in a WeakReference because the panel
     * holds its root strongly, and a strong value would keep the key alive.
     */
    private static final Map PANELS=new WeakHashMap();
    private final Object root;
    private RecycleClient.Data data;
    /**
     * Parallel to reserved and indexed by grid cell: drafts holds the quoted entry and reserved
     * the matching inventory item object, and both are null for an empty cell.
     */
    private final RecycleClient.Entry[]drafts=new RecycleClient.Entry[CAPACITY];
    private final Object[]reserved=new Object[CAPACITY];
    /**
     * Item under the pointer, which is also returned as this panel's drag data.
     */
    private Object hover;
    /**
     * Cell of the last mouse press, or -1 outside the grid; the remove command reads it.
     */
    private int selected=-1;
    private boolean waiting,dragging,confirming,menu;
    /**
     * Time begin last ran, read by the watchdog.
     */
    private long sent;
    private String message="";
    private final ActionButton estimate,trade,clear,refresh,bulk;
    private final Component close;
    private final Timer watchdog;
    private RecyclePanel(Object root){
        // setVisible(false) runs here before the watchdog and the buttons exist, which is why
        // setVisible and controls check for null.
        this.root=root;setBounds(0,40,WIDTH,HEIGHT);setMovable(true);setVisible(false);
        // 48 combines MOUSE_EVENT_MASK (16) and MOUSE_MOTION_EVENT_MASK (32), so the process
        // methods below get mouse events even without listeners.
        enableEvents(48L);
        close=closeButton();bulk=button("\u6279\u91cf\u9009\u62e9\uff1a\u5168\u90e8\u53ef\u56de\u6536","bulk",38,72,224);
        estimate=button("\u7edf\u4e00\u4f30\u4ef7","estimate",18,348,118);clear=button("\u6e05\u7a7a\u9009\u62e9","clear",164,348,118);
        trade=button("\u786e\u8ba4\u6210\u4ea4","trade",18,383,118);refresh=button("\u5237\u65b0\u80cc\u5305","refresh",164,383,118);
        // gives up on a pending request after five seconds
        watchdog=new Timer(250,new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event){
                // The timer fires every 250 ms, so a timeout is noticed between 5.0 and about 5.25
                // seconds after begin stamped sent.
                if(waiting&&System.currentTimeMillis()-sent>5000L){
                    // Zeroing nonce makes controls report not ready, so every button except close
                    // stays disabled until apply brings fresh data.
                    waiting=false;if(data!=null)data.nonce=0;
                    message="\u54cd\u5e94\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u5bf9\u8bdd\u6838\u5bf9\uff0c\u52ff\u91cd\u590d\u56de\u6536\u3002";controls();repaint();
                }
            }
        });controls();
    }
    private ActionButton button(String text,String action,int x,int y,int width){
        // The button reports its action command to this panel's actionPerformed; its height is
        // fixed at 24.
        ActionButton value=ActionButton.create(1,text,action,this,x,y,width,24);
        add(value);return value;
    }
    private Component closeButton(){
        // The close button class is loaded by name through its declared no-argument constructor;
        // any failure aborts construction with IllegalStateException.
        try{Constructor constructor=Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();constructor.setAccessible(true);
            Component value=(Component)constructor.newInstance();value.setBounds(WIDTH-23,7,15,15);add(value);return value;
        }catch(Exception first){throw new IllegalStateException(first);}
    }
    public static boolean handle(final Object root,int code,Object payload){
        // Only code 3802 is consumed. For it the method returns true even if parsing or display
        // fails, because errors are only printed.
        if(code!=3802)return false;
        try{
            // The payload is parsed on the calling thread, while all component work is deferred to
            // the event thread.
            final RecycleClient.Data data=RecycleClient.read(payload);
            EventQueue.invokeLater(new Runnable(){@Override public void run(){
                try{
                    Object host=PetPanel.call(root,"getContext");if(!(host instanceof Container))return;
                    WeakReference cached=(WeakReference)PANELS.get(root);RecyclePanel panel=cached==null?null:(RecyclePanel)cached.get();
                    // A cached panel is reused only while it is still a child of the current
                    // context; otherwise a new one is inserted at index 0 and cached.
                    if(panel==null||panel.getParent()!=host){panel=new RecyclePanel(root);((Container)host).add(panel,0);PANELS.put(root,new WeakReference(panel));}
                    // The inventory is moved to x = WIDTH so it sits just right of this panel,
                    // which spans x 0 to 299.
                    panel.apply(data);panel.setVisible(true);panel.bringToFront();Component inventory=(Component)PetPanel.call(host,"getInventory");inventory.setLocation(WIDTH,40);inventory.setVisible(true);
                }catch(Exception error){error.printStackTrace();}
            }});
        }catch(Exception error){error.printStackTrace();}
        return true;
    }
    private void apply(RecycleClient.Data next){
        // awaiting keeps the state from before the reset, because the draft rule below needs it.
        boolean awaiting=waiting;data=next;menu=confirming=waiting=false;hover=null;clearTooltip();
        // keep drafted entries only while a quote was pending and the item is unchanged
        for(int i=0;i<drafts.length;i++){RecycleClient.Entry old=drafts[i];RecycleClient.Entry fresh=old==null?null:find(old.slot);drafts[i]=awaiting&&next.result!=1&&fresh!=null&&old.hash.equals(fresh.hash)?fresh:null;reserved[i]=drafts[i]==null?null:PetHatchPanel.inventoryItem(root,drafts[i].slot);}
        message=next.message;syncInventoryView();controls();repaint();
    }
    private RecycleClient.Entry find(int slot){
        // Linear search by inventory slot; returns null without data or when the slot is not among
        // the entries.
        if(data!=null)for(int i=0;i<data.entries.length;i++)if(data.entries[i].slot==slot)return data.entries[i];
        return null;
    }
    /**
     * Mode 1 picks the first currency label, the first bulk option list and the first rejection
     * message; any other mode picks the second.
     */
    private boolean money(){return data!=null&&data.mode==1;}
    private String currency(){return money()?"\u91d1\u5e01":"\u5143\u5b9d";}
    @Override
    public void setVisible(boolean visible){super.setVisible(visible);if(watchdog!=null)if(visible)watchdog.start();else watchdog.stop();if(!visible){menu=confirming=dragging=false;hover=null;clearTooltip();Arrays.fill(drafts,null);Arrays.fill(reserved,null);invalidateQuote();}syncInventoryView();}
    @Override
    public void removeNotify(){setVisible(false);super.removeNotify();}
    private void syncInventoryView(){
        // The view gets the current reserved array while visible and a release otherwise; a failed
        // inventory lookup for the repaint is ignored.
        if(isVisible())RecycleInventoryView.reserve(this,reserved);else RecycleInventoryView.release(this);
        try{((Component)PetPanel.call(PetPanel.call(root,"getContext"),"getInventory")).repaint();}catch(Exception ignored){}
    }
    static int gridAt(int x,int y){
        // Right and bottom edges are excluded, so x = 262 already gives -1.
        if(x<GRID_X||y<GRID_Y||x>=GRID_X+COLUMNS*GAP||y>=GRID_Y+ROWS*GAP)return -1;
        // Row-major index from panel-local coordinates; for (127,163): (163-104)/28 = 2 and
        // (127-38)/28 = 3, giving 2*8+3 = 19.
        return (y-GRID_Y)/GAP*COLUMNS+(x-GRID_X)/GAP;
    }
    /**
     * Zeroing count disables trade until a new quote arrives; confirmation mode is also left.
     */
    private void invalidateQuote(){if(data!=null){data.max=data.min=data.count=0;data.selected=new int[0];}confirming=false;controls();}
    private int count(){int value=0;for(int i=0;i<drafts.length;i++)if(drafts[i]!=null)value++;return value;}
    private RecycleClient.Entry[]selection(){
        // Packs the non-null drafts in cell order into an array of length count().
        RecycleClient.Entry[]value=new RecycleClient.Entry[count()];int index=0;
        for(int i=0;i<drafts.length;i++)if(drafts[i]!=null)value[index++]=drafts[i];return value;
    }
    @Override
    public void actionPerformed(ActionEvent event){
        // Any command clears the menu flag so hover tracking resumes.
        String action=event.getActionCommand();menu=false;
        // Cancel is handled before the lock check so the confirmation can always be dismissed.
        if("cancelRecycle".equals(action)){confirming=false;controls();return;}
        // Everything else is ignored while waiting, without data, or after the watchdog zeroed
        // nonce.
        if(waiting||data==null||data.nonce==0)return;
        // Confirm counts only in confirmation mode and sends action 3.
        if("confirmRecycle".equals(action)&&confirming){confirming=false;send(3);return;}
        if(confirming)return;
        // Each option's command carries a quality number after "bulk:", with -1 meaning any; the
        // list shown depends on the mode.
        if("bulk".equals(action)){menu=true;if(money())showPopupMenu(new String[]{"\u5168\u90e8\u53ef\u56de\u6536","\u666e\u901a","\u4f18\u79c0","\u7cbe\u826f"},new String[]{"bulk:-1","bulk:0","bulk:1","bulk:2"},this,GRID_X,GRID_Y-8);else showPopupMenu(new String[]{"\u5168\u90e8\u53ef\u56de\u6536","\u53f2\u8bd7","\u4f20\u5947","\u4f20\u8bf4","\u795e\u8bdd","\u592a\u53e4","\u6c38\u6052"},new String[]{"bulk:-1","bulk:3","bulk:4","bulk:5","bulk:7","bulk:8","bulk:9"},this,GRID_X,GRID_Y-8);return;}
        if(action.startsWith("bulk:")){bulkSelect(Integer.parseInt(action.substring(5)));return;}
        // waiting takes requestGroup's result, and begin then stamps the time and reports whether
        // the request went out.
        if("estimate".equals(action)){if(count()==0){message="\u5148\u628a\u88c5\u5907\u6216\u6cd5\u5b9d\u653e\u8fdb\u683c\u5b50\uff0c\u8ba9\u6211\u4e00\u8d77\u77a7\u77a7\u6210\u8272\uff01";repaint();return;}waiting=RecycleClient.requestGroup(root,data,selection());begin();return;}
        if("clear".equals(action)){Arrays.fill(drafts,null);Arrays.fill(reserved,null);invalidateQuote();syncInventoryView();message="\u5df2\u6e05\u7a7a\u9009\u62e9\uff0c\u7269\u54c1\u5df2\u56de\u5230\u80cc\u5305\u3002";repaint();return;}
        if("remove".equals(action)){if(selected>=0){drafts[selected]=null;reserved[selected]=null;invalidateQuote();syncInventoryView();message="\u5df2\u53d6\u51fa\uff0c\u7269\u54c1\u5df2\u56de\u5230\u80cc\u5305\u3002";repaint();}return;}
        if("refresh".equals(action)){invalidateQuote();send(0);return;}
        // A quote for 5 items allows trade only while exactly 5 cells are filled; after any edit
        // the count is 0 and trade is refused.
        if("trade".equals(action)&&data.count>0&&data.count==count()){
            // The notifier's showAction is called reflectively with this panel as listener, so its
            // answers return as confirmRecycle or cancelRecycle; if the call throws, confirmation
            // mode is undone.
            try{confirming=true;controls();Object host=PetPanel.call(root,"getNotifier");host.getClass().getMethod("showAction",new Class[]{String.class,Integer.TYPE,String.class,String.class,ActionListener.class}).invoke(host,new Object[]{"\u8fd9\u6279"+data.count+"\u4ef6\u7269\u54c1\u4f30\u4ef7"+data.min+"\uff5e"+data.max+currency()+"\u3002\u6210\u4ea4\u540e\u5168\u90e8\u53d6\u8d70\uff0c\u65e0\u6cd5\u53d6\u56de\uff1b\u5b9e\u9645\u6240\u5f97\u5728\u8303\u56f4\u5185\u968f\u673a\u7ed3\u7b97\u3002\u8fd9\u5c31\u6210\u4ea4\uff1f",new Integer(-1),"confirmRecycle","cancelRecycle",this});}catch(Exception error){confirming=false;message="\u786e\u8ba4\u7a97\u53e3\u6682\u4e0d\u53ef\u7528\u3002";controls();repaint();}
        }
    }
    private void bulkSelect(int quality){
        // Takes entries in order whose item still sits in its slot with the same id and whose
        // quality matches, skips slots already drafted and fills the first free cells.
        int added=0;
        for(int i=0;i<data.entries.length;i++){
            RecycleClient.Entry entry=data.entries[i];Object item=PetHatchPanel.inventoryItem(root,entry.slot);
            if(item==null||PetHatchPanel.itemId(item)!=PetHatchPanel.itemId(entry.item))continue;
            // item quality, read reflectively
            int value;try{value=entry.item.getClass().getField("quality").getInt(entry.item);}catch(Exception ignored){continue;}
            if(quality!=-1&&value!=quality)continue;
            boolean exists=false;for(int j=0;j<drafts.length;j++)if(drafts[j]!=null&&drafts[j].slot==entry.slot)exists=true;
            if(exists)continue;
            int free=-1;for(int j=0;j<drafts.length;j++)if(drafts[j]==null){free=j;break;}
            // Once no cell is free, the remaining entries are not examined.
            if(free<0)break;drafts[free]=entry;reserved[free]=item;added++;
        }
        invalidateQuote();syncInventoryView();message="\u5df2\u81ea\u52a8\u653e\u5165"+added+"\u4ef6\u7269\u54c1\uff0c\u5171"+count()+"\u4ef6\uff1b\u6bcf\u6279\u6700\u591a"+CAPACITY+"\u4ef6\u3002";repaint();
    }
    /**
     * Sends the action with fixed extra arguments -1, 0, 0, then locks the controls through begin.
     */
    private void send(int action){waiting=RecycleClient.request(root,data,action,-1,0,0);begin();}
    private void begin(){
        // sent is stamped even if nothing went out; the watchdog only acts while waiting is true.
        sent=System.currentTimeMillis();
        message=waiting?"\u638c\u67dc\u6b63\u5728\u7ffb\u8d26\u672c\uff0c\u8bf7\u7a0d\u5019\u2026\u2026":"\u8bf7\u6c42\u672a\u53d1\u9001\uff0c\u8bf7\u91cd\u65b0\u5bf9\u8bdd\u3002";
        controls();repaint();
    }
    private void controls(){
        // estimate is null only during construction, before the buttons exist.
        if(estimate==null)return;boolean ready=!waiting&&!confirming&&data!=null&&data.nonce!=0;
        // close depends only on the lock flags, so the panel can be closed after a timeout.
        estimate.setEnabled(ready&&count()>0);clear.setEnabled(ready&&count()>0);trade.setEnabled(ready&&data.count>0&&data.count==count());bulk.setEnabled(ready);refresh.setEnabled(ready);close.setEnabled(!waiting&&!confirming);
    }
    @Override
    public void acceptDrop(TooltipSource source,int x,int y){
        // Drop coordinates arrive in the parent's space, hence the subtraction of the panel
        // position before gridAt.
        int index=gridAt(x-getX(),y-getY());
        // Each rejection calls onDragDiscarded so the source can take its item back.
        if(waiting||confirming||data==null||index<0||!(source instanceof InventoryPanel)){source.onDragDiscarded();return;}
        int slot=PetHatchPanel.inventorySelection(source);Object item=source.getDragData();RecycleClient.Entry entry=find(slot);
        // The source's selected slot must be among the entries and hold an item with the same id
        // as the entry's.
        if(entry==null||item==null||PetHatchPanel.itemId(item)!=PetHatchPanel.itemId(entry.item)){source.onDragDiscarded();message=money()?"\u53ea\u6536\u666e\u901a\u3001\u4f18\u79c0\u3001\u7cbe\u826f\u88c5\u5907\u6216\u6cd5\u5b9d\uff0c\u6709\u5b9d\u77f3\u8bf7\u5148\u6458\u9664\u3002":"\u53ea\u6536\u53f2\u8bd7\u4ee5\u4e0a\u88c5\u5907\u6216\u6cd5\u5b9d\uff0c\u6709\u5b9d\u77f3\u8bf7\u5148\u6458\u9664\u3002";repaint();return;}
        for(int i=0;i<drafts.length;i++)if(drafts[i]!=null&&drafts[i].slot==slot){source.onDragDiscarded();message="\u8fd9\u4ef6\u7269\u54c1\u5df2\u7ecf\u653e\u5165\u4e86\u3002";repaint();return;}
        // The cell under the pointer is preferred; if it is occupied, the first empty cell is
        // used. With cells 0 to 4 and 19 filled, a drop on 19 lands in 5.
        int free=drafts[index]==null?index:-1;
        if(free<0)for(int i=0;i<drafts.length;i++)if(drafts[i]==null){free=i;break;}
        if(free<0){source.onDragDiscarded();message="\u683c\u5b50\u5df2\u6ee1\uff0c\u8bf7\u5148\u6210\u4ea4\u6216\u53d6\u51fa\u7269\u54c1\u3002";repaint();return;}
        // Placing an item discards any earlier quote, so a new estimate is needed before trade.
        drafts[free]=entry;reserved[free]=item;source.onDragAccepted();invalidateQuote();syncInventoryView();message="\u5df2\u653e\u5165"+count()+"\u4ef6\u7269\u54c1\uff0c\u53ef\u7ee7\u7eed\u6dfb\u52a0\u540e\u7edf\u4e00\u4f30\u4ef7\u3002";repaint();
    }
    @Override
    public void onDragAccepted(){}
    @Override
    public Object getDragData(){return hover;}
    @Override
    public void onDragDiscarded(){hover=null;}
    /**
     * Item of the draft in the cell under the pointer, or null for an empty cell or outside the
     * grid.
     */
    private Object hovered(int x,int y){int index=gridAt(x,y);return index>=0&&drafts[index]!=null?drafts[index].item:null;}
    @Override
    protected void processMouseEvent(MouseEvent event){
        if(event.getID()==MouseEvent.MOUSE_EXITED){hover=null;clearTooltip();}
        // A synthetic left-button release goes to the base class first. Left presses in the top 30
        // px go to it for window dragging, while other presses bring the panel forward, are
        // consumed and set selected. A right press on a filled cell opens the remove and estimate
        // menu unless locked.
        if(event.getID()==MouseEvent.MOUSE_PRESSED){dragging=false;super.processMouseEvent(new MouseEvent(this,MouseEvent.MOUSE_RELEASED,event.getWhen(),0,event.getX(),event.getY(),1,false,MouseEvent.BUTTON1));if(event.getButton()==MouseEvent.BUTTON1&&event.getY()<30){dragging=true;super.processMouseEvent(event);return;}bringToFront();if(waiting||confirming){event.consume();return;}selected=gridAt(event.getX(),event.getY());if(event.getButton()==MouseEvent.BUTTON3&&selected>=0&&drafts[selected]!=null){menu=true;hover=null;clearTooltip();showPopupMenu(new String[]{"\u53d6\u51fa\u7269\u54c1","\u7edf\u4e00\u4f30\u4ef7"},new String[]{"remove","estimate"},this,event.getX(),event.getY());}event.consume();return;}
        super.processMouseEvent(event);
    }
    @Override
    protected void processMouseMotionEvent(MouseEvent event){
        // Drags are passed to the base class only while the left button is held and the press
        // started in the title strip.
        if(dragging&&event.getID()==MouseEvent.MOUSE_DRAGGED&&(event.getModifiersEx()&MouseEvent.BUTTON1_DOWN_MASK)!=0){super.processMouseMotionEvent(event);return;}
        // While a popup is open the hover stays frozen, and the tooltip is rebuilt only when the
        // item under the pointer changes by identity.
        if(menu)return;Object next=hovered(event.getX(),event.getY());if(next==hover)return;clearTooltip();hover=next;
        // The shared tooltip is found by class name, given the item, and shown at the pointer;
        // errors are only printed.
        if(next!=null)try{Class tip=Class.forName("app.ui.panel.ItemTooltip");Object tooltip=tip.getMethod("shared",new Class[0]).invoke(null,new Object[0]);tip.getMethod("setItem",new Class[]{Item.class,Boolean.TYPE,Boolean.TYPE,Integer.TYPE,Integer.TYPE,Boolean.TYPE}).invoke(tooltip,new Object[]{next,Boolean.FALSE,Boolean.FALSE,new Integer(0),new Integer(0),Boolean.FALSE});showTooltip(null,(Paintable)tooltip,event.getX(),event.getY());}catch(Exception error){error.printStackTrace();}
    }
    private void clearTooltip(){showTooltip((Rectangle)null,(Paintable)null,0,0);}
    /**
     * Drops trailing characters until the text fits, never below one character, so the wrap loop
     * below always advances.
     */
    private static String fit(String value,int width){while(value.length()>1&&TextLabel.measureText(value)>width)value=value.substring(0,value.length()-1);return value;}
    @Override
    public void paintTo(RenderCanvas canvas){
        GameContext.drawWindow(canvas,money()?"\u88c5\u5907\u56de\u6536\u5546":"\u56de\u6536\u4f7f\u8005",WIDTH,HEIGHT);
        canvas.drawString(currency()+"\uff1a"+(data==null?0:data.treasure),16,40,-11167);
        canvas.drawString("\u653e\u5165\u88c5\u5907\u6216\u6cd5\u5b9d\uff0c\u4e00\u8d77\u4f30\u4ef7\uff1b\u53f3\u952e\u53ef\u53d6\u51fa\u3002",16,57,-1);
        // Column is i%8 and row i/8, so cell 19 is drawn at x = 38+3*28 = 122 and y = 104+2*28 =
        // 160.
        for(int i=0;i<CAPACITY;i++){int x=GRID_X+i%COLUMNS*GAP,y=GRID_Y+i/COLUMNS*GAP;GameContext.drawSlot(canvas,x,y);if(drafts[i]!=null)PetHatchPanel.drawItem(canvas,drafts[i].item,x+2,y+1);}
        canvas.drawString("\u5df2\u653e\u5165\uff1a"+count()+" / "+CAPACITY+"\u4ef6",16,310,-1);
        // The range is shown only while the quote count is positive.
        canvas.drawString(data!=null&&data.count>0?"\u9884\u8ba1\u53ef\u5f97\uff1a"+data.min+"\uff5e"+data.max+currency():"\u9884\u8ba1\u53ef\u5f97\uff1a\u8bf7\u7edf\u4e00\u4f30\u4ef7",16,328,-11167);
        String text=message.length()==0?"\u5173\u95ed\u9875\u9762\uff0c\u7269\u54c1\u56de\u5230\u80cc\u5305\u3002":message;
        // wrap the message over at most three lines
        for(int line=0,from=0;line<3&&from<text.length();line++){String row=fit(text.substring(from),268);canvas.drawString(row,16,423+line*15,-1);from+=row.length();}
        // The base painting runs last, after the window, grid and texts.
        super.paintTo(canvas);
    }
}
