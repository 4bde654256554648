/*
 * Shows a movable, initially hidden window where the player picks a tier and a mode and then
 * enters. open hands the work to the AWT event thread, where openNow finds the root's content
 * container, reuses the panel cached for that root if it is still attached there, reloads its
 * status from RiftEntryClient and shows it. The enter button's action sends the chosen tier and
 * mode to RiftEntryClient.enter and hides the panel. Both nested dropdown widgets expand by
 * growing their own bounds downward to reveal rows, and share the drawing helpers and arrow sprite
 * coordinates. The card artwork is loaded lazily on first paint and shared by every panel.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;

import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.ScrollBar;
import app.ui.Sprite;
import app.ui.SpriteFrame;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves as its own ActionListener, reacting only to the enter button's "enter" command.
 */
public final class RiftEntryPanel extends BasePanel implements ActionListener {
    public static final String MARKER="ANYING_SHADOW_RIFT_NATIVE_ENTRY_PANEL_V1";
    public static final String TRANSPARENT_MARKER="ANYING_SHADOW_RIFT_NATIVE_TRANSPARENT_ENTRY_V2";
    public static final String COMPACT_COPY_MARKER="ANYING_SHADOW_RIFT_ENTRY_COMPACT_PLAYER_COPY_V3";
    public static final String ARTWORK_MARKER="ANYING_SHADOW_RIFT_ENTRY_CARD_ART_V4";
    public static final String TYPE_DROPDOWN_MARKER="ANYING_SHADOW_RIFT_TYPE_DROPDOWN_V5";
    public static final String NATIVE_MENU_STYLE_MARKER="ANYING_SHADOW_RIFT_NATIVE_MENU_DROPDOWNS_V6";
    public static final String MENU_HOVER_MARKER="ANYING_SHADOW_RIFT_BLACK_DEFAULT_BLUE_HOVER_V7";
    public static final String TIER_SCROLLBAR_MARKER="ANYING_SHADOW_RIFT_TIER_NATIVE_SCROLLBAR_V8";
    public static final String ENTRY_ART_ARCHIVE="pak/rift-entry.zip";
    public static final String ENTRY_ART_PATH="image/rift/entry-card.img";
    /**
     * PANEL_X and PANEL_Y place the panel in its parent container; the other layout constants are
     * offsets inside the panel.
     */
    public static final int PANEL_X=180,PANEL_Y=50,PANEL_WIDTH=320,PANEL_HEIGHT=455;
    public static final int CARD_X=60,CARD_Y=52,CARD_WIDTH=200,CARD_HEIGHT=220;
    public static final int ART_X=70,ART_Y=62,ART_SIZE=180;
    /**
     * The mode selector sits above the tier selector. When both modes are listed, its expanded
     * rows run from y 304 to 340, which overlaps the tier row at 310.
     */
    public static final int SELECT_X=40,MODE_SELECT_Y=285,SELECT_Y=310,SELECT_WIDTH=240,SELECT_HEIGHT=19;
    public static final int ENTER_X=248,ENTER_Y=430,ENTER_WIDTH=66,ENTER_HEIGHT=19;
    public static final int CONTROL_FILL=1079332160,SELECTED_FILL=1617648198,MENU_FILL=-15722732,MENU_SELECTED_FILL=-16743517,MENU_SEPARATOR=-11908548,MENU_TEXT=-2301840;
    /**
     * Each arrow row in the UI atlas holds three 16-pixel states side by side: normal at x 194,
     * hover at 210 and pressed at 226. The up row is at y 42 and the down row at y 72.
     */
    public static final int ARROW_SIZE=16,ARROW_SOURCE_X=194,ARROW_SOURCE_Y_UP=42,ARROW_SOURCE_Y_DOWN=72;
    /**
     * Maps each root to a WeakReference to its panel. Because the panel holds its root strongly, a
     * strong value would keep its own weak key alive.
     */
    private static final Map PANELS=new WeakHashMap();
    /**
     * Works with entryArt as a double-checked lazy load. The flag is set even when loading fails,
     * so a missing image is never retried and paint just skips it.
     */
    private static volatile boolean artLoadAttempted;
    private static volatile Sprite entryArt;
    /**
     * Kept for the status lookup in reload and the enter call.
     */
    private final Object root;
    private final TierSelector selector;
    private final ModeSelector modeSelector;
    private final ActionButton enterButton;
    /**
     * Both selectors are inserted at child index 0 after the button; the mode selector goes in
     * last, so it ends up first in the child order.
     */
    private RiftEntryPanel(final Object root) { this.root=root; setMovable(true); setVisible(false); setBounds(0,0,PANEL_WIDTH,PANEL_HEIGHT); addNativeCloseButton(); enterButton=GoldButtons.create(2,"进入秘境","enter",this,ENTER_X,ENTER_Y,ENTER_WIDTH,ENTER_HEIGHT); add(enterButton); selector=new TierSelector(); selector.setBounds(SELECT_X,SELECT_Y,SELECT_WIDTH,SELECT_HEIGHT); add(selector,0); modeSelector=new ModeSelector(); modeSelector.setBounds(SELECT_X,MODE_SELECT_Y,SELECT_WIDTH,SELECT_HEIGHT); add(modeSelector,0); }
    /**
     * Can be called from any thread, since creating, attaching and showing the panel all happen
     * later on the event thread.
     */
    public static void open(final Object root) { EventQueue.invokeLater(new Runnable(){public void run(){openNow(root);}}); }
    // the root exposes its content container through a method named "getContext"
    private static synchronized void openNow(final Object root) { try { final Object content=root.getClass().getMethod("getContext").invoke(root); if(!(content instanceof Container)) return; final Container parent=(Container)content; WeakReference cached=(WeakReference)PANELS.get(root); RiftEntryPanel panel=cached==null?null:(RiftEntryPanel)cached.get(); if(panel==null||panel.getParent()!=parent) { panel=new RiftEntryPanel(root); panel.setLocation(PANEL_X,PANEL_Y); parent.add(panel,0); PANELS.put(root,new WeakReference(panel)); } panel.reload(); panel.setLocation(PANEL_X,PANEL_Y); panel.setVisible(true); panel.refresh(); } catch(Throwable error) { error.printStackTrace(); } }
    /**
     * If the status is null, the selectors keep their previous values, or their defaults on a new
     * panel (tier 1, both modes).
     */
    private void reload() { final RiftEntryClient.Status status=RiftEntryClient.status(root); if(status!=null) { selector.setTiers(status.minimumTier,status.maximumVisibleTier(),status.selectedTier); modeSelector.setModes(status.modeMask,status.selectedMode); } repaint(); }
    /**
     * The panel is only hidden, not removed, so the next open reuses it and refreshes its
     * selections through reload.
     */
    @Override public void actionPerformed(final ActionEvent event) { if("enter".equals(event.getActionCommand())) { RiftEntryClient.enter(root,selector.selectedTier(),modeSelector.selectedMode()); setVisible(false); } }
    /**
     * Backgrounds, texts and the card art are drawn first, and super.paintTo runs last so that
     * child controls (button, dropdowns, close button) appear on top. The first paint is what
     * triggers the art load.
     */
    @Override public void paintTo(final RenderCanvas canvas) { GameContext.drawWindow(canvas,"暗影裂缝",getWidth(),getHeight()); drawCentered(canvas,"选择秘境",0,37,320,MENU_TEXT); PetPanel.nativeBox(canvas,CARD_X,CARD_Y,CARD_WIDTH,CARD_HEIGHT,0); ensureEntryArt(); if(entryArt!=null) canvas.drawSpriteAt(entryArt,ART_X,ART_Y); drawCentered(canvas,"暗影裂缝",CARD_X,250,CARD_WIDTH,MENU_TEXT); PetPanel.nativeBox(canvas,24,350,272,62,0); drawCentered(canvas,"90级起，每位成员消耗对应邀请函",24,362,272,MENU_TEXT); drawCentered(canvas,"在限定时间内击杀怪物，召唤并击败首领。",24,386,272,-1); super.paintTo(canvas); }
    /**
     * The second check inside the lock stops two threads that both passed the unlocked check from
     * loading twice. A null result is turned into an exception only so that it gets printed; the
     * finally block still marks the attempt.
     */
    private static void ensureEntryArt() { if(artLoadAttempted) return; synchronized(RiftEntryPanel.class) { if(artLoadAttempted) return; try { ResourceLoader.DEFAULT.addArchive(ENTRY_ART_ARCHIVE); entryArt=ResourceLoader.DEFAULT.load(ENTRY_ART_PATH,false); if(entryArt==null) throw new IllegalStateException("rift entry card artwork missing"); } catch(Throwable error) { error.printStackTrace(); } finally { artLoadAttempted=true; } } }
    /**
     * Computes left = x + (width - textWidth) / 2 using integer division. For example, width 272
     * at x 24 with text 100 wide gives 24 + 86 = 110. Text wider than the box starts left of x.
     */
    private static void drawCentered(final RenderCanvas canvas,final String text,final int x,final int y,final int width,final int color) { canvas.drawString(text,x+(width-TextLabel.measureText(text))/2,y,color); }
    /**
     * The text is centred in SELECT_WIDTH - 18 = 222 pixels so it stays clear of the 18-pixel
     * arrow zone on the right. hovered swaps the whole fill colour.
     */
    private static void drawMenuSelection(final RenderCanvas canvas,final String text,final boolean hovered) { canvas.shadeRect(0,0,SELECT_WIDTH,SELECT_HEIGHT,hovered?MENU_SELECTED_FILL:MENU_FILL); canvas.drawFrame(0,0,SELECT_WIDTH,SELECT_HEIGHT,MENU_SEPARATOR); drawCentered(canvas,text,0,3,SELECT_WIDTH-18,MENU_TEXT); }
    /**
     * The up and down buttons take the same three-state atlas strips as the dropdown arrows. The
     * thumb uses two 14x40 frames with a null middle entry.
     */
    private static void skinScrollBar(final ScrollBar scrollBar) { scrollBar.setUpImages(new Paintable[]{new SpriteFrame(GameContext.uiAtlas,ARROW_SOURCE_X,ARROW_SOURCE_Y_UP,ARROW_SIZE,ARROW_SIZE),new SpriteFrame(GameContext.uiAtlas,ARROW_SOURCE_X+ARROW_SIZE,ARROW_SOURCE_Y_UP,ARROW_SIZE,ARROW_SIZE),new SpriteFrame(GameContext.uiAtlas,ARROW_SOURCE_X+ARROW_SIZE*2,ARROW_SOURCE_Y_UP,ARROW_SIZE,ARROW_SIZE)}); scrollBar.setDownImages(new Paintable[]{new SpriteFrame(GameContext.uiAtlas,ARROW_SOURCE_X,ARROW_SOURCE_Y_DOWN,ARROW_SIZE,ARROW_SIZE),new SpriteFrame(GameContext.uiAtlas,ARROW_SOURCE_X+ARROW_SIZE,ARROW_SOURCE_Y_DOWN,ARROW_SIZE,ARROW_SIZE),new SpriteFrame(GameContext.uiAtlas,ARROW_SOURCE_X+ARROW_SIZE*2,ARROW_SOURCE_Y_DOWN,ARROW_SIZE,ARROW_SIZE)}); scrollBar.setThumbImages(new Paintable[]{new SpriteFrame(GameContext.uiAtlas,159,45,14,40),null,new SpriteFrame(GameContext.uiAtlas,175,45,14,40)}); }
    // the game's close button has no public constructor, so it is created reflectively
    private void addNativeCloseButton() { try { final Constructor constructor=Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor(); constructor.setAccessible(true); final Component button=(Component)constructor.newInstance(); button.setBounds(297,7,15,15); add(button); } catch(Throwable error) { throw new IllegalStateException("无法创建裂隙入口关闭按钮",error); } }
    /**
     * Dropdown over at most two modes, where bit 0 of modeMask enables mode 0 and bit 1 enables
     * mode 1.
     */
    private final class ModeSelector extends Widget {
        private static final int ROW_HEIGHT=18;
        /**
         * A mask of 3 lists both modes until a status arrives. hoveredRow -1 means no row is
         * hovered.
         */
        private int modeMask=3,selected,hoveredRow=-1;
        private boolean expanded,arrowHover,arrowPressed,controlHover;
        ModeSelector() { enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK); }
        /**
         * Only the low two bits are kept, and a requested mode whose bit is clear falls back to
         * the first enabled mode. For example, mask 2 with selectedMode 0 selects mode 1. Mask 0
         * also yields mode 1, but with an empty list.
         */
        void setModes(final int mask,final int selectedMode) { modeMask=mask&3; selected=(modeMask&(1<<selectedMode))!=0?selectedMode:firstMode(modeMask); expanded=false; updateHeight(); }
        int selectedMode() { return selected; }
        /**
         * The arrow is drawn at (223, 1), inside the 18-pixel arrow zone. Rows are listed only for
         * enabled bits and are packed, so with mask 2 mode 1 appears on row 0.
         */
        @Override public void paintTo(final RenderCanvas canvas) { drawMenuSelection(canvas,modeName(selected),controlHover); final int sourceX=arrowPressed?ARROW_SOURCE_X+ARROW_SIZE*2:arrowHover?ARROW_SOURCE_X+ARROW_SIZE:ARROW_SOURCE_X; final int sourceY=expanded?ARROW_SOURCE_Y_UP:ARROW_SOURCE_Y_DOWN; if(GameContext.uiAtlas!=null) canvas.drawSpriteRegion(GameContext.uiAtlas,223,1,sourceX,sourceY,ARROW_SIZE,ARROW_SIZE); if(expanded) { final int count=modeCount(),children=count*ROW_HEIGHT,top=SELECT_HEIGHT; canvas.shadeRect(0,top,SELECT_WIDTH,children,MENU_FILL); canvas.drawFrame(0,top,SELECT_WIDTH,children,MENU_SEPARATOR); int row=0; for(int index=0;index<=1;index++) if((modeMask&(1<<index))!=0) { final int y=top+row*ROW_HEIGHT; if(row==hoveredRow) canvas.shadeRect(0,y,SELECT_WIDTH,ROW_HEIGHT,MENU_SELECTED_FILL); if(row>0) canvas.drawLine(1,y,SELECT_WIDTH-2,y,MENU_SEPARATOR); drawCentered(canvas,modeName(index),0,y+2,SELECT_WIDTH-18,MENU_TEXT); row++; } } super.paintTo(canvas); }
        /**
         * Only a left-button release acts: on the header row it toggles the list, and in the list
         * it maps the row back to a mode by counting enabled bits in order. The event is consumed
         * so it goes no further, while other events fall through to the superclass.
         */
        @Override protected void processMouseEvent(final MouseEvent event) { final boolean overArrow=event.getX()>=SELECT_WIDTH-18&&event.getY()<SELECT_HEIGHT; if(event.getID()==MouseEvent.MOUSE_ENTERED) updateHover(event); else if(event.getID()==MouseEvent.MOUSE_EXITED) { arrowHover=false; arrowPressed=false; controlHover=false; hoveredRow=-1; repaint(); } else if(event.getID()==MouseEvent.MOUSE_PRESSED) { arrowPressed=overArrow; repaint(); } if(event.getID()==MouseEvent.MOUSE_RELEASED&&event.getButton()==MouseEvent.BUTTON1) { arrowPressed=false; if(event.getY()<SELECT_HEIGHT) { expanded=!expanded; hoveredRow=-1; updateHeight(); } else if(expanded) { final int row=(event.getY()-SELECT_HEIGHT)/ROW_HEIGHT; for(int index=0,current=0;index<=1;index++) if((modeMask&(1<<index))!=0) { if(current==row) { selected=index; expanded=false; hoveredRow=-1; updateHeight(); break; } current++; } } event.consume(); return; } super.processMouseEvent(event); }
        @Override protected void processMouseMotionEvent(final MouseEvent event) { updateHover(event); super.processMouseMotionEvent(event); }
        /**
         * Works out the header, arrow and row hover state from the pointer position, and repaints
         * only when one of them changes, so constant mouse motion does not flood repaints.
         */
        private void updateHover(final MouseEvent event) { final boolean newControlHover=event.getY()>=0&&event.getY()<SELECT_HEIGHT; final boolean newArrowHover=newControlHover&&event.getX()>=SELECT_WIDTH-18; int row=-1; if(expanded&&event.getY()>=SELECT_HEIGHT) { final int candidate=(event.getY()-SELECT_HEIGHT)/ROW_HEIGHT; if(candidate>=0&&candidate<modeCount()) row=candidate; } if(newControlHover!=controlHover||newArrowHover!=arrowHover||row!=hoveredRow) { controlHover=newControlHover; arrowHover=newArrowHover; hoveredRow=row; repaint(); } }
        private int firstMode(final int mask) { return (mask&1)!=0?0:1; }
        private String modeName(final int mode) { return mode==0?"普通秘境":"强化秘境"; }
        private int modeCount() { int count=0; for(int index=0;index<=1;index++) if((modeMask&(1<<index))!=0) count++; return count; }
        /**
         * The widget's own height grows so that clicks on the list rows land on it. With both
         * modes listed, it becomes 19 + 2 × 18 = 55.
         */
        private void updateHeight() { setBounds(SELECT_X,MODE_SELECT_Y,SELECT_WIDTH,SELECT_HEIGHT+(expanded?modeCount()*ROW_HEIGHT:0)); repaint(); }
    }
    /**
     * Dropdown over the tiers from minimum to maximum, showing a window of at most seven rows that
     * starts offset rows after minimum. A scrollbar and the mouse wheel move that window.
     */
    private final class TierSelector extends Widget implements AdjustmentListener {
        private static final int MAX_VISIBLE=7,SCROLL_WIDTH=16,ROW_HEIGHT=18;
        /**
         * offset counts visible-window rows from minimum, so the row at index r shows tier minimum
         * + offset + r.
         */
        private int minimum=1,maximum=1,selected=1,offset,hoveredRow=-1;
        private boolean expanded,arrowHover,arrowPressed,controlHover;
        private final ScrollBar scrollBar;
        /**
         * The scrollbar range starts at 0..0 and is resized by updateHeight. A block step of 6
         * scrolls one row short of a full window.
         */
        TierSelector() { enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK|AWTEvent.MOUSE_WHEEL_EVENT_MASK); scrollBar=new ScrollBar(1); skinScrollBar(scrollBar); scrollBar.setMinimum(0); scrollBar.setMaximum(0); scrollBar.setUnitIncrement(1); scrollBar.setBlockIncrement(MAX_VISIBLE-1); scrollBar.addAdjustmentListener(this); add(scrollBar); }
        /**
         * Clamps every input: a maximum below minimum is raised to it, and the selection is forced
         * into range. With tiers 1..20 and selectedTier 25, selected becomes 20, offset is clamped
         * to at most 13, and keepSelectedVisible then sets offset 13 so tiers 14 to 20 show.
         */
        void setTiers(final int minimumTier,final int maximumTier,final int selectedTier) { minimum=minimumTier; maximum=Math.max(minimumTier,maximumTier); selected=Math.max(minimum,Math.min(selectedTier,maximum)); offset=Math.max(0,Math.min(offset,tierCount()-visibleCount())); keepSelectedVisible(); updateHeight(); }
        int selectedTier() { return selected; }
        /**
         * Row labels are computed from the current window, so scrolling changes only offset and
         * needs no per-row state.
         */
        @Override public void paintTo(final RenderCanvas canvas) { drawMenuSelection(canvas,"第 "+selected+" 层",controlHover); final int sourceX=arrowPressed?ARROW_SOURCE_X+ARROW_SIZE*2:arrowHover?ARROW_SOURCE_X+ARROW_SIZE:ARROW_SOURCE_X; final int sourceY=expanded?ARROW_SOURCE_Y_UP:ARROW_SOURCE_Y_DOWN; if(GameContext.uiAtlas!=null) canvas.drawSpriteRegion(GameContext.uiAtlas,223,1,sourceX,sourceY,ARROW_SIZE,ARROW_SIZE); if(expanded) { final int visible=visibleCount(),children=visible*ROW_HEIGHT,top=SELECT_HEIGHT; canvas.shadeRect(0,top,SELECT_WIDTH,children,MENU_FILL); canvas.drawFrame(0,top,SELECT_WIDTH,children,MENU_SEPARATOR); for(int row=0;row<visible;row++) { final int tier=minimum+offset+row,y=top+row*ROW_HEIGHT; if(row==hoveredRow) canvas.shadeRect(0,y,SELECT_WIDTH,ROW_HEIGHT,MENU_SELECTED_FILL); if(row>0) canvas.drawLine(1,y,SELECT_WIDTH-2,y,MENU_SEPARATOR); drawCentered(canvas,"第 "+tier+" 层",0,y+2,SELECT_WIDTH-18,MENU_TEXT); } } super.paintTo(canvas); }
        /**
         * A list click selects minimum + offset + row, so it must use the same offset that paint
         * used; rows past visibleCount are ignored.
         */
        @Override protected void processMouseEvent(final MouseEvent event) { final boolean overArrow=event.getX()>=SELECT_WIDTH-18&&event.getY()<SELECT_HEIGHT; if(event.getID()==MouseEvent.MOUSE_ENTERED) updateHover(event); else if(event.getID()==MouseEvent.MOUSE_EXITED) { arrowHover=false; arrowPressed=false; controlHover=false; hoveredRow=-1; repaint(); } else if(event.getID()==MouseEvent.MOUSE_PRESSED) { arrowPressed=overArrow; repaint(); } if(event.getID()==MouseEvent.MOUSE_RELEASED&&event.getButton()==MouseEvent.BUTTON1) { arrowPressed=false; final int y=event.getY(); if(y<SELECT_HEIGHT) { expanded=!expanded; hoveredRow=-1; updateHeight(); } else if(expanded) { final int row=(y-SELECT_HEIGHT)/ROW_HEIGHT; if(row>=0&&row<visibleCount()) { selected=minimum+offset+row; expanded=false; hoveredRow=-1; updateHeight(); } } event.consume(); return; } super.processMouseEvent(event); }
        @Override protected void processMouseMotionEvent(final MouseEvent event) { updateHover(event); super.processMouseMotionEvent(event); }
        /**
         * Candidate rows are bounded by visibleCount, so the pointer below the last row clears the
         * hover.
         */
        private void updateHover(final MouseEvent event) { final boolean newControlHover=event.getY()>=0&&event.getY()<SELECT_HEIGHT; final boolean newArrowHover=newControlHover&&event.getX()>=SELECT_WIDTH-18; int row=-1; if(expanded&&event.getY()>=SELECT_HEIGHT) { final int candidate=(event.getY()-SELECT_HEIGHT)/ROW_HEIGHT; if(candidate>=0&&candidate<visibleCount()) row=candidate; } if(newControlHover!=controlHover||newArrowHover!=arrowHover||row!=hoveredRow) { controlHover=newControlHover; arrowHover=newArrowHover; hoveredRow=row; repaint(); } }
        /**
         * Wheel scrolling acts only while expanded and when there are more than seven tiers. Each
         * rotation step moves offset by one within 0 to tierCount - 7, and the scrollbar is moved
         * to match.
         */
        @Override protected void processMouseWheelEvent(final MouseWheelEvent event) { if(expanded&&tierCount()>MAX_VISIBLE) { offset=Math.max(0,Math.min(tierCount()-MAX_VISIBLE,offset+event.getWheelRotation())); scrollBar.setValue(offset); hoveredRow=-1; repaint(); event.consume(); return; } super.processMouseWheelEvent(event); }
        /**
         * tierCount is inclusive: tiers 3..9 give 7.
         */
        private int tierCount() { return maximum-minimum+1; } private int visibleCount() { return Math.min(MAX_VISIBLE,tierCount()); }
        /**
         * Called when the scrollbar moves; its value is used directly as the window offset.
         */
        @Override public void adjustmentValueChanged(final AdjustmentEvent event) { offset=event.getValue(); hoveredRow=-1; repaint(); }
        /**
         * Shifts the window just enough to contain the selection. For example, with minimum 1,
         * offset 0 and 7 visible, selecting 10 gives offset 10 - 1 - 7 + 1 = 3, showing tiers 4 to
         * 10.
         */
        private void keepSelectedVisible() { if(selected<minimum+offset) offset=selected-minimum; else if(selected>=minimum+offset+visibleCount()) offset=selected-minimum-visibleCount()+1; }
        /**
         * Syncs the scrollbar with the tier range and resizes the widget. For 20 tiers, the
         * scrollbar maximum is 13 and the expanded height is 19 + 7 × 18 = 145. The scrollbar
         * shows only while expanded with something to scroll.
         */
        private void updateHeight() { final int height=SELECT_HEIGHT+(expanded?visibleCount()*ROW_HEIGHT:0); final int maximumOffset=Math.max(0,tierCount()-visibleCount()); scrollBar.setMaximum(maximumOffset); scrollBar.setBounds(SELECT_WIDTH-SCROLL_WIDTH,SELECT_HEIGHT,SCROLL_WIDTH,visibleCount()*ROW_HEIGHT); scrollBar.setValue(Math.min(offset,maximumOffset)); scrollBar.setVisible(expanded&&maximumOffset>0); setBounds(SELECT_X,SELECT_Y,SELECT_WIDTH,height); repaint(); }
    }
}
