/*
 * Drives a paged consignment-market window. handle decodes an incoming 3702 packet and, on the
 * event thread, finds or builds the panel for that root, applies the server status and shows it.
 * Buttons, popup menus and the game's confirm and input dialogs all call back into
 * actionPerformed, which turns choices into requests through send. send sets waiting, which
 * disables controls until the next packet's applyStatus clears it or the watchdog gives up. Mode 0
 * browses listings, mode 1 shows the player's own, and mode 2 lets one dragged inventory item be
 * priced as a draft and listed.
 */
package game;

import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

/**
 * Acts as the listener for its own buttons, popup menus and dialogs, as a drop target for
 * inventory drags, and as its own painter.
 */
public final class ConsignmentPanel extends BasePanel implements ActionListener, TooltipSource, Renderable {
/**
 * paintTo and rowAt both use ROW_Y and ROW_HEIGHT, so drawn rows and hit-tested rows stay aligned:
 * rows are 36 px tall and start at y 128.
 */
public static final int WIDTH=460,HEIGHT=475,ROW_Y=128,ROW_HEIGHT=36;
/**
 * Top-left corner of the single 28-px draft slot, used by both drawDraftInfo and draftAt.
 */
public static final int DRAFT_X=216,DRAFT_Y=150;
/**
 * Keys are the roots passed to handle, held weakly. Each value is a WeakReference because the
 * panel keeps a strong reference to its root, and a strong value would stop the key from being
 * collected.
 */
private static final Map PANELS=new WeakHashMap();
/**
 * Maps a category menu index to the category id sent to the server, in the same order as
 * CATEGORY_NAMES; for example, index 4 sends 8.
 */
private static final int[] CATEGORIES={0,1,2,3,8,15,16,4,10,12,13,14,6,5};
private static final String[]CATEGORY_NAMES={"全部","武器","防具","饰品","材料","宝石","兽诀","技能书","翅膀","称号","法宝","坐骑","时装","特殊道具"};
/**
 * The index into this array is the sort code sent with each request.
 */
private static final String[]SORT_NAMES={"最新上架","总价从低到高","总价从高到低","单价从低到高","单价从高到低"};
/**
 * The game's context, inventory, notifier and prompt are all looked up by name through root.
 */
private final Object root;private final ActionButton categoryButton,sortButton,buyButton,cancelButton;
private final ActionButton claimButton,previous,next,refreshButton,resetButton,listRefresh;
private final ActionButton currencyButton,searchButton;private final Timer watchdog;private final Component close;
/**
 * There is one draft slot only; acceptDrop always writes slot 0, so a new drop replaces any
 * existing draft.
 */
private final Draft[]drafts=new Draft[1];
/**
 * Holds the row that was selected when a confirmation opened, so the confirmed action applies to
 * that row even if the selection changes in the meantime.
 */
private ConsignmentClient.Entry confirmEntry;
/**
 * selected indexes data.entries and is -1 for none. category and sort are menu indices.
 * moneyFilter is 0 for all, or else one more than a currency code. waiting stays true from a sent
 * request until applyStatus or the watchdog clears it. prompt records which input the open dialog
 * feeds.
 */
private ConsignmentClient.Data data;private int selected=-1,category,sort,moneyFilter;private int selectedDraft=-1,submitted=-1,confirmAction,promptDraft=-1,pendingCurrency;private boolean waiting,titleDragging,menuOpen;private String search="",message="",prompt="";private long sentAt;private Object hovered;

/**
 * setVisible(false) runs here before watchdog is assigned, which is why the override checks for
 * null. controls runs last, once every button exists.
 */
private ConsignmentPanel(Object root){this.root=root;setMovable(true);setBounds(0,40,WIDTH,HEIGHT);setVisible(false);enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK);close=addClose();
// Mode tabs; actionPerformed turns their commands into request modes 0, 1 and 2.
button("浏览寄售","browse",14,40,136,22);button("我的寄售","mine",162,40,136,22);button("上架道具","bag",310,40,136,22);
categoryButton=button("分类：全部","category",14,76,99,20);sortButton=button("最新上架","sort",125,76,99,20);currencyButton=button("币种：全部","currency",236,76,99,20);searchButton=button("搜索名称","search",347,76,99,20);
// buyButton shares its position with refreshButton, which is made on the next line; controls shows
// buy only in mode 0 and refreshButton only in mode 2.
previous=button("上一页","prev",92,362,100,20);next=button("下一页","next",268,362,100,20);resetButton=button("重置","reset",14,362,58,20);listRefresh=button("刷新","refresh",388,362,58,20);buyButton=button("购买整组","buy",154,399,152,22);
// The timer checks every 250 ms. On timeout it also zeroes data.nonce, and because actionPerformed
// ignores everything while nonce is 0, the panel stays inert until a new packet replaces data.
cancelButton=button("下架取回","cancel",70,399,152,22);claimButton=button("领取收益","claim",238,399,152,22);refreshButton=button("刷新寄售","refresh",154,399,152,22);/* gives up on a pending request after 5 seconds */watchdog=new Timer(250,new ActionListener(){@Override public void actionPerformed(ActionEvent event){if(waiting&&System.currentTimeMillis()-sentAt>5000L){waiting=false;if(data!=null)data.nonce=0;message="响应超时，请重新对话核对；不会重复交易。";controls();repaint();}}});controls();}
/**
 * Buttons are always 24 px tall, and y is shifted to centre them in the requested height; for
 * example, a height of 20 moves y up by 2.
 */
private ActionButton button(String text,String command,int x,int y,int width,int height){ActionButton button=ActionButton.create(1,text,command,this,x,y+(height-24)/2,width,24);add(button);return button;}
/**
 * Any reflective failure is rethrown as IllegalStateException, so constructing the panel fails
 * rather than producing one without a close button.
 */
private Component addClose(){/* the game's close button is created reflectively */try{Constructor constructor=Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();constructor.setAccessible(true);Component component=(Component)constructor.newInstance();component.setBounds(437,7,15,15);add(component);return component;}catch(Exception ex){throw new IllegalStateException(ex);}}
/**
 * Hiding stops the watchdog and clears title-drag, menu and tooltip state.
 */
@Override public void setVisible(boolean visible){super.setVisible(visible);if(watchdog!=null){if(visible)watchdog.start();else watchdog.stop();}if(!visible){titleDragging=false;menuOpen=false;hovered=null;clearTooltip();}}

/**
 * Claims only packet 3702 and returns true for it even if decoding fails. The panel is built and
 * shown on the event thread. One panel is kept per root in a weak map and rebuilt when the
 * container returned by call "getContext" changes. Bag mode (2) also opens the inventory beside the panel.
 */
public static boolean handle(final Object root,int packetId,Object payload){if(packetId!=3702)return false;try{final ConsignmentClient.Data data=ConsignmentClient.read(payload);if(root!=null)EventQueue.invokeLater(new Runnable(){@Override public void run(){try{Object parent=PetPanel.call(root,"getContext");if(!(parent instanceof Container))return;WeakReference cached=(WeakReference)PANELS.get(root);ConsignmentPanel panel=cached==null?null:(ConsignmentPanel)cached.get();if(panel==null||panel.getParent()!=parent){panel=new ConsignmentPanel(root);((Container)parent).add(panel,0);PANELS.put(root,new WeakReference(panel));}panel.applyStatus(data);panel.setVisible(true);panel.bringToFront();panel.controls();if(data.mode==2)panel.showInventory(parent);panel.repaint();}catch(Exception ex){ex.printStackTrace();}}});}catch(Exception ex){ex.printStackTrace();}return true;}
/**
 * Filters are reset only when the packet was not answering a request of ours; filters sent by the
 * server then override them, and a category id with no match falls back to index 0. settled means
 * result 1, or result 0 with a message starting with one of the two success texts. A bag-mode
 * draft survives a non-settled reply only if the same bag id still has the same item id, an equal
 * snapshot and at least the drafted amount. All other selection, prompt and confirmation state is
 * cleared.
 */
private void applyStatus(ConsignmentClient.Data update){Draft oldDraft=drafts[0];boolean retryDraft=waiting;if(!retryDraft){search="";moneyFilter=0;sort=0;category=0;}if(update.hasFilters){category=0;for(int i=0;i<CATEGORIES.length;i++)if(CATEGORIES[i]==update.category)category=i;sort=update.sort;moneyFilter=update.moneyFilter;search=update.search;}boolean settled=(update.result==1)||(update.result==0&&(update.message.startsWith("寄售成功")||update.message.startsWith("交易已完成")));data=update;drafts[0]=null;selectedDraft=-1;if(retryDraft&&oldDraft!=null&&update.mode==2&&!settled){ConsignmentClient.Entry current=bagEntry(oldDraft.entry.id);if(current!=null&&current.itemId==oldDraft.entry.itemId&&current.snapshot.equals(oldDraft.entry.snapshot)&&oldDraft.amount<=current.amount){oldDraft.entry.snapshot=current.snapshot;oldDraft.entry.amount=current.amount;drafts[0]=oldDraft;selectedDraft=0;}}submitted=-1;promptDraft=-1;pendingCurrency=0;confirmAction=0;selected=-1;waiting=false;message=update.message;prompt="";menuOpen=false;hovered=null;clearTooltip();if(update.result==2&&oldDraft!=null)message+=(drafts[0]!=null?" 上架信息已保留，可继续操作。":" 道具已变化或无法寄售，请重新拖入。");}
/**
 * Places the inventory at x 460, just right of the panel.
 */
private void showInventory(Object root){try{Component inventory=(Component)PetPanel.call(root,"getInventory");inventory.setLocation(WIDTH,40);inventory.setVisible(true);}catch(Exception ex){ex.printStackTrace();}}
/**
 * Bounds-checked accessors that return null instead of throwing when the index is -1 or out of
 * range after data changes.
 */
private ConsignmentClient.Entry selected(){return data!=null&&selected>=0&&selected<data.entries.length?data.entries[selected]:null;}
private Draft draft(){return selectedDraft>=0&&selectedDraft<drafts.length?drafts[selectedDraft]:null;}
/**
 * Every command is dropped while a request is pending, before any packet has arrived, or after the
 * watchdog has zeroed nonce.
 */
@Override public void actionPerformed(ActionEvent event){if(waiting||data==null||data.nonce==0)return;String command=event.getActionCommand();menuOpen=false;
// The prompt's 取消 (an empty command) changes nothing.
if(command.length()==0)return;
// A confirmation runs the stored action against the row that was selected when the dialog opened.
// confirmAction is cleared in every case.
if("inputMarket".equals(command)){readInput();return;}if("cancelMarket".equals(command)){confirmAction=0;return;}if("confirmMarket".equals(command)){if(confirmAction>0&&confirmEntry!=null)submit(confirmAction,confirmEntry,0,0);confirmAction=0;confirmEntry=null;return;}
// Changing tab clears every filter and asks for page 0 of the new mode.
if("browse".equals(command)||"mine".equals(command)||"bag".equals(command)){search="";moneyFilter=0;sort=0;category=0;refresh("mine".equals(command)?1:"bag".equals(command)?2:0,0);return;}
if("category".equals(command)){String[]names=new String[CATEGORIES.length];for(int i=0;i<names.length;i++)names[i]="category:"+i;showPopupMenu(CATEGORY_NAMES,names,this,14,96);return;}
// The menu index is parsed from the command suffix (for example "category:4") and the list reloads
// from page 0 in the current mode.
if(command.startsWith("category:")){category=Integer.parseInt(command.substring("category:".length()));refresh(data.mode,0);return;}
if("sort".equals(command)){showPopupMenu(SORT_NAMES,new String[]{"sort:0","sort:1","sort:2","sort:3","sort:4"},this,125,96);return;}if(command.startsWith("sort:")){sort=Integer.parseInt(command.substring("sort:".length()));refresh(data.mode,0);return;}
// Filter values 1–6 are one more than the currency codes used by currencyName, which leaves 0 free
// to mean all.
if("currency".equals(command)){showPopupMenu(new String[]{"全部币种","金币商品","元宝商品","暗影灰烬商品","暗影灰烬（小）商品","暗影灰烬（中）商品","暗影灰烬（大）商品"},new String[]{"currency:0","currency:1","currency:2","currency:3","currency:4","currency:5","currency:6"},this,236,96);return;}if(command.startsWith("currency:")){moneyFilter=Integer.parseInt(command.substring("currency:".length()));refresh(data.mode,0);return;}
if("search".equals(command)){prompt="search";input("请输入道具名称（留空显示全部）");return;}
// prev never goes below page 0, refresh repeats the current page, and reset clears the filters
// like a tab change but keeps the mode.
if("prev".equals(command)||"next".equals(command)){refresh(data.mode,Math.max(0,data.page+("next".equals(command)?1:-1)));return;}if("refresh".equals(command)){refresh(data.mode,data.page);return;}if("reset".equals(command)){moneyFilter=0;sort=0;category=0;search="";refresh(data.mode,0);return;}
// Draft commands are routed before the selection check because they act on the draft slot, not on
// a listing row.
if(command.startsWith("draft")){draftAction(command);return;}if(selected()==null){message="请先选择一件道具。";repaint();return;}
// Buying asks for confirmation with action 4, quoting the name, stack count and total price.
if("buy".equals(command))confirm(4,"购买【"+RewardClient.name(selected().item)+"】×"+itemAmount(selected().item)+"，整组售价"+selected().price+currencyName(selected().currency)+"，确认购买吗？");
// Delisting is confirmed first with action 5, while claiming sends action 6 at once with no
// dialog.
if("cancel".equals(command))confirm(5,"下架【"+RewardClient.name(selected().item)+"】并取回背包，确认吗？");if("claim".equals(command))submit(6,selected(),0,0);}

/**
 * Does nothing when no draft is selected. promptDraft records which slot readInput should update.
 */
private void draftAction(String command){Draft current=draft();if(current==null)return;
if("draftRemove".equals(command)){drafts[selectedDraft]=null;message="已取出草稿，道具仍在背包。";repaint();return;}
if("draftAmount".equals(command)){promptDraft=selectedDraft;prompt="amount";input("请输入寄售数量，最多"+current.entry.amount);return;}
// Sets the currency code: gold 0, treasure 1, or the number after "draftAsh:" (2 to 5). The code
// is held in pendingCurrency until a valid price is read.
if("draftGold".equals(command)||"draftTreasure".equals(command)||command.startsWith("draftAsh:")){promptDraft=selectedDraft;pendingCurrency=command.startsWith("draftAsh:")?Integer.parseInt(command.substring("draftAsh:".length())):"draftTreasure".equals(command)?1:0;prompt="price";input("请输入整组"+currencyName(pendingCurrency)+"售价（至少2），成交手续费5%");return;}
// Listing needs a draft priced at 2 or more and a bag entry whose snapshot still equals the one
// captured at drop time. Only then is action 3 sent with the drafted amount and price.
if("draftSubmit".equals(command)){if(!current.priced||current.price<2){message="请先右键选择交易币种并设置价格。";repaint();return;}ConsignmentClient.Entry current2=bagEntry(current.entry.id);if(current2==null||!current2.snapshot.equals(current.entry.snapshot)){message="背包道具已变化，请刷新后重新拖入。";repaint();return;}submitted=selectedDraft;submit(3,current.entry,current.amount,current.price);}}
/**
 * The notifier is reached by reflection and later calls back with confirmMarket or cancelMarket;
 * if it cannot open, a message is shown instead.
 */
private void confirm(int action,String question){try{confirmAction=action;confirmEntry=selected();Object dialog=PetPanel.call(root,"getNotifier");dialog.getClass().getMethod("showAction",new Class[]{String.class,int.class,String.class,String.class,ActionListener.class}).invoke(dialog,new Object[]{question,new Integer(-1),"confirmMarket","cancelMarket",this});}catch(Exception ex){ex.printStackTrace();message="确认窗口暂不可用。";repaint();}}
/**
 * The prompt dialog sends inputMarket back to actionPerformed, which then calls readInput.
 */
private void input(String title){try{Object dialog=PetPanel.call(root,"getPrompt");dialog.getClass().getMethod("open",new Class[]{String.class,String.class,ActionListener.class}).invoke(dialog,new Object[]{title,"inputMarket",this});}catch(Exception ex){ex.printStackTrace();message="输入窗口暂不可用。";repaint();}}
/**
 * The prompt field decides what the text means. A search accepts up to 30 characters. An amount
 * must lie between 1 and the entry's amount, and it refreshes the icon count. A price must be at
 * least 2, and it also fixes the draft's currency. Failed checks show the exception text, and
 * non-numbers show an integer hint.
 */
private void readInput(){try{Object input=PetPanel.call(root,"getPrompt");String value=String.valueOf(PetPanel.call(input,"getText")).trim();if("search".equals(prompt)){if(value.length()>30)throw new IllegalArgumentException("名称最多30字");search=value;refresh(data.mode,0);return;}Draft target=promptDraft>=0?drafts[promptDraft]:null;if(target==null)return;int number=Integer.parseInt(value);if("amount".equals(prompt)){if(number<1||number>target.entry.amount)throw new IllegalArgumentException("寄售数量超出背包数量");target.amount=number;target.icon=iconCopy(target.entry.item,number);}if("price".equals(prompt)){if(number<2)throw new IllegalArgumentException("整组售价至少2");target.entry.currency=pendingCurrency;target.price=number;target.priced=true;}message="已设置，右键选择确认上架。";repaint();}catch(Exception ex){message=(ex instanceof NumberFormatException?"请输入整数。":ex.getMessage());repaint();}}
/**
 * refresh sends the mode itself as the action, together with a page; submit sends an operation
 * code from 3 to 6 with page 0 and the target entry.
 */
private void refresh(int mode,int page){send(mode,page,null,0,0);}private void submit(int action,ConsignmentClient.Entry target,int amount,int price){send(action,0,target,amount,price);}
/**
 * waiting takes whatever ConsignmentClient.request returns, so a request that was not sent leaves
 * the panel usable and shows an error message.
 */
private void send(int action,int requestedPage,ConsignmentClient.Entry target,int amount,int price){waiting=ConsignmentClient.request(root,data,action,requestedPage,CATEGORIES[category],sort,search,target,amount,price,moneyFilter);sentAt=System.currentTimeMillis();message=waiting?"正在确认，请稍候……":"请求未发送，请重新打开寄售行。";controls();repaint();}
/**
 * A page holds six rows: next is enabled while (page+1)*6 < total, so a total of 13 allows pages 0
 * to 2. Cancel needs a LISTED row and claim needs a SOLD one.
 */
private void controls(){int mode=data==null?0:data.mode;categoryButton.setVisible(mode!=2);sortButton.setVisible(mode!=2);currencyButton.setVisible(mode!=2);searchButton.setVisible(mode!=2);currencyButton.setText("币种："+(moneyFilter==1?"金币":moneyFilter==2?"元宝":moneyFilter==3?"灰烬":moneyFilter==4?"小灰烬":moneyFilter==5?"中灰烬":moneyFilter==6?"大灰烬":"全部"));categoryButton.setText("分类："+CATEGORY_NAMES[category]);sortButton.setText(SORT_NAMES[sort]);buyButton.setVisible(mode==0);cancelButton.setVisible(mode==1);claimButton.setVisible(mode==1);refreshButton.setVisible(mode==2);previous.setVisible(mode!=2);next.setVisible(mode!=2);resetButton.setVisible(mode!=2);listRefresh.setVisible(mode!=2);resetButton.setEnabled(!waiting);listRefresh.setEnabled(!waiting);ConsignmentClient.Entry item=selected();buyButton.setEnabled(!waiting&&item!=null);cancelButton.setEnabled(!waiting&&item!=null&&"LISTED".equals(item.state));claimButton.setEnabled(!waiting&&item!=null&&"SOLD".equals(item.state));refreshButton.setEnabled(!waiting);previous.setEnabled(!waiting&&data!=null&&data.page>0);next.setEnabled(!waiting&&data!=null&&(data.page+1)*6<data.total);close.setEnabled(!waiting);}
/**
 * Returns null outside bag mode, so every draft check fails unless the latest data is a bag
 * listing.
 */
private ConsignmentClient.Entry bagEntry(int id){if(data==null||data.mode!=2)return null;for(int i=0;i<data.entries.length;i++)if(data.entries[i].id==id)return data.entries[i];return null;}
/**
 * A drop is accepted only in bag mode, with no pending request, from the inventory panel, and when
 * the dragged item's id matches the listed bag entry. The draft gets a new Entry with copied
 * fields, so setting its currency leaves data.entries untouched, and it starts at the full stack
 * amount.
 */
@Override public void acceptDrop(TooltipSource source,int x,int y){if(waiting||data==null||data.mode!=2||!(source instanceof InventoryPanel)){source.onDragDiscarded();return;}int id=PetHatchPanel.inventorySelection(source);Object item=PetHatchPanel.inventoryItem(root,id);ConsignmentClient.Entry origin=bagEntry(id);if(origin==null||item==null||PetHatchPanel.itemId(item)!=origin.itemId){source.onDragDiscarded();message="该道具不能寄售，请刷新后重试。";repaint();return;}int slot=0;ConsignmentClient.Entry entry=new ConsignmentClient.Entry();entry.id=origin.id;entry.itemId=origin.itemId;entry.amount=origin.amount;entry.snapshot=origin.snapshot;entry.item=item;Draft target=new Draft();target.entry=entry;target.amount=origin.amount;target.icon=iconCopy(item,target.amount);drafts[slot]=target;selectedDraft=slot;source.onDragAccepted();message="右键图标设置价格，再确认上架。";repaint();}
/**
 * getDragData offers the hovered item when a drag starts from this panel.
 */
@Override public void onDragAccepted(){}@Override public Object getDragData(){return hovered;}@Override public void onDragDiscarded(){hovered=null;}
/**
 * Builds a display copy whose count shows the drafted amount; if any reflective step fails, the
 * original item is used as the icon.
 */
private static Object iconCopy(Object item,int amount){try{Class itemType=Class.forName("app.equipment.Item");Object copy=itemType.getMethod("create",new Class[]{int.class}).invoke(null,new Object[]{new Integer(item.getClass().getField("kind").getInt(item))});itemType.getMethod("copyFrom",new Class[]{Class.forName("app.BaseStep")}).invoke(copy,new Object[]{item});copy.getClass().getField("count").setInt(copy,amount);return copy;}catch(Exception ex){return item;}}
/**
 * Falls back to 1 when the count field cannot be read.
 */
private static int itemAmount(Object item){try{return item.getClass().getField("count").getInt(item);}catch(Exception ex){return 1;}}
/**
 * Codes outside 0–5 throw IllegalArgumentException.
 */
static String currencyName(int type){switch(type){case 0:return"金币";case 1:return"元宝";case 2:return"暗影灰烬";case 3:return"暗影灰烬（小）";case 4:return"暗影灰烬（中）";case 5:return"暗影灰烬（大）";default:throw new IllegalArgumentException("寄售币种无效");}}

/**
 * Starts from the filter's currency; a priced draft in bag mode, or failing that a selected row
 * priced in ash, overrides it. For example, moneyFilter 3 with neither gives code 2 and shows
 * ashBalances[0]. Gold, treasure and no filter all show gold and treasure together.
 */
private String balanceText(){int required=moneyFilter-1;Draft current=draft();if(data!=null&&data.mode==2&&current!=null&&current.priced)required=current.entry.currency;else if(selected()!=null&&selected().currency>=2)required=selected().currency;if(data!=null&&required>=2&&required<=5)return currencyName(required)+"："+data.ashBalances[required-2];return"金币："+(data==null?0:data.money)+"　元宝："+(data==null?0:data.treasure);}
/**
 * Drops characters from the end until the text fits; if anything was cut, it drops one more and
 * adds an ellipsis. For example, "ABCDEF" with room for only "ABCD" becomes "ABC…", and null gives
 * an empty string.
 */
private static String fit(String value,int width){String shown=value==null?"":value;while(shown.length()>1&&TextLabel.measureText(shown)>width)shown=shown.substring(0,shown.length()-1);return shown.length()<(value==null?0:value.length())?shown.substring(0,Math.max(1,shown.length()-1))+"…":shown;}
private static void center(RenderCanvas g,String text,int x,int y,int width,int colour){g.drawString(text,x+(width-TextLabel.measureText(text))/2,y,colour);}
/**
 * Bag mode draws the draft slot instead of rows. Browse rows show the seller and remaining time,
 * while the player's own rows show their state and, once sold, the net payout. The page label
 * rounds up to whole pages of six (a total of 13 shows 3) and never shows fewer than one page.
 */
@Override public void paintTo(RenderCanvas g){GameContext.drawWindow(g,"寄售行",WIDTH,HEIGHT);g.drawString(balanceText(),16,107,0xffffd461);PetPanel.nativeBox(g,14,ROW_Y-5,WIDTH-28,224,0x50000000);if(data!=null&&data.mode==2)drawDraftInfo(g);else if(data!=null){for(int i=0;i<data.entries.length;i++){ConsignmentClient.Entry item=data.entries[i];int y=ROW_Y+i*ROW_HEIGHT;if(i==selected)g.shadeRect(18,y-1,WIDTH-36,34,0xff007f8a);PetHatchPanel.drawItem(g,item.item,22,y+3);g.drawString(fit(RewardClient.name(item.item),166),58,y+1,0xffffffff);g.drawString("数量："+itemAmount(item.item),58,y+17,0xff8a8a8a);String price=item.price+currencyName(item.currency);g.drawString(price,WIDTH-22-TextLabel.measureText(price),y+1,0xffffd461);String owner=data.mode==0?fit(item.seller+"　"+item.remaining,195):stateName(item)+("SOLD".equals(item.state)?"　可领"+item.net+currencyName(item.currency):"");g.drawString(fit(owner,195),WIDTH-22-TextLabel.measureText(fit(owner,195)),y+17,0xff8a8a8a);}if(data.entries.length==0)center(g,"暂无符合条件的寄售",14,219,WIDTH-28,0xff8a8a8a);center(g,(data.page+1)+" / "+Math.max(1,(data.total+5)/6),192,366,76,0xffffffff);}
// With no message and a selected row, the footer shows the total, the unit price to two decimals
// and the count; for example, 100 for 3 shows 33.33.
String text=message==null||message.length()==0?(data!=null&&data.mode==2?"道具确认上架后才离开背包。":"寄售72小时；成交手续费5%，收益保留至领取。"):message;if(!waiting&&(message==null||message.length()==0)&&selected()!=null){ConsignmentClient.Entry item=selected();int amount=itemAmount(item.item);text="整组："+item.price+currencyName(item.currency)+"　单价："+new DecimalFormat("0.##").format((double)item.price/Math.max(1,amount))+currencyName(item.currency)+"　数量："+amount;}drawMessage(g,text);super.paintTo(g);}
/**
 * The fee shown is the price minus ConsignmentClient.netPrice at data.taxPercent, so the fee and
 * the expected payout always add up to the price.
 */
private void drawDraftInfo(RenderCanvas g){GameContext.drawSlot(g,DRAFT_X,DRAFT_Y);Draft item=drafts[0];if(item!=null)PetHatchPanel.drawItem(g,item.icon,DRAFT_X+2,DRAFT_Y+1);if(selectedDraft==0)g.shadeRect(DRAFT_X+2,DRAFT_Y+1,24,24,0x8fffffff);if(item==null){center(g,"从右侧背包拖入寄售道具",14,194,WIDTH-28,0xffffffff);center(g,"右键设置数量、金币或元宝价格",14,220,WIDTH-28,0xff8a8a8a);center(g,"确认上架后，道具才进入托管",14,246,WIDTH-28,0xff8a8a8a);return;}center(g,fit(RewardClient.name(item.entry.item),WIDTH-60),14,186,WIDTH-28,0xffffd461);center(g,"寄售数量："+item.amount,14,211,WIDTH-28,0xffffffff);center(g,"交易币种："+(item.priced?currencyName(item.entry.currency):"待选择"),14,237,WIDTH-28,0xffffffff);int net=item.priced?ConsignmentClient.netPrice(item.price,data.taxPercent):0;center(g,"整组售价："+(item.priced?item.price+currencyName(item.entry.currency):"待设置"),14,263,WIDTH-28,0xffffd461);center(g,"成交手续费（"+data.taxPercent+"%）："+(item.priced?item.price-net+currencyName(item.entry.currency):"—"),14,289,WIDTH-28,0xff8a8a8a);center(g,"预计到账："+(item.priced?net+currencyName(item.entry.currency):"—"),14,315,WIDTH-28,0xff00ff00);}
/**
 * Grows each line one character at a time until it exceeds 428 px, then keeps the last length that
 * fitted, but at least one character. The second line gets an ellipsis when text remains, and the
 * text is drawn blue while waiting.
 */
private void drawMessage(RenderCanvas g,String text){/* wraps the message onto at most two lines */int index=0,start=0;while(index<2&&start<text.length()){int end=start+1;while(end<=text.length()&&TextLabel.measureText(text.substring(start,end))<=WIDTH-32)end++;end=Math.max(start+1,end-1);String line=text.substring(start,end);if(index==1&&end<text.length())line=fit(line+"…",WIDTH-32);g.drawString(line,16,432+index*15,waiting?0xff1fb8ff:0xffffffff);start=end;index++;}}
/**
 * The checks run in order, so a SOLD entry reads as sold even when its remaining text is the
 * expiry marker.
 */
private static String stateName(ConsignmentClient.Entry item){return"SOLD".equals(item.state)?"已售出":"BUSY".equals(item.state)?"处理中":"ISOLATED".equals(item.state)?"待核对":"已到期".equals(item.remaining)?"已到期":"寄售中";}
/**
 * The y >= ROW_Y test is needed because integer division rounds toward zero; without it, y from 93
 * to 127 would also give row 0. For example, y 170 gives row 1.
 */
private int rowAt(int x,int y){int row=(y-ROW_Y)/ROW_HEIGHT;return data!=null&&data.mode!=2&&x>=18&&x<WIDTH-18&&y>=ROW_Y&&row>=0&&row<data.entries.length?row:-1;}
/**
 * Hit-tests the 28-px slot; 0 is the only draft index.
 */
public static int draftAt(int x,int y){return x>=DRAFT_X&&x<DRAFT_X+28&&y>=DRAFT_Y&&y<DRAFT_Y+28?0:-1;}
/**
 * A press first sends a synthetic release to the base panel, and a left press in the top 30 px
 * then starts a window drag. Otherwise, when idle, bag mode selects the draft under the pointer
 * and a right-click on it opens the draft menu. Other modes select the row under a left click, or
 * clear the selection outside the rows.
 */
@Override protected void processMouseEvent(MouseEvent event){if(event.getID()==MouseEvent.MOUSE_RELEASED){titleDragging=false;super.processMouseEvent(event);return;}if(event.getID()==MouseEvent.MOUSE_ENTERED)menuOpen=false;if(event.getID()==MouseEvent.MOUSE_EXITED){hovered=null;clearTooltip();}if(event.getID()==MouseEvent.MOUSE_PRESSED){titleDragging=false;menuOpen=false;/* a synthetic release goes to the base panel before the press is handled */super.processMouseEvent(new MouseEvent(this,MouseEvent.MOUSE_RELEASED,event.getWhen(),0,event.getX(),event.getY(),1,false,MouseEvent.BUTTON1));if(event.getButton()==MouseEvent.BUTTON1&&event.getY()<30){titleDragging=true;super.processMouseEvent(event);return;}bringToFront();if(!waiting){if(data!=null&&data.mode==2){selectedDraft=draftAt(event.getX(),event.getY());if(event.getButton()==MouseEvent.BUTTON3&&draft()!=null){hovered=null;clearTooltip();menuOpen=true;showPopupMenu(new String[]{"取出物品","设置数量","设置金币价格","设置元宝价格","设置暗影灰烬价格","设置暗影灰烬（小）价格","设置暗影灰烬（中）价格","设置暗影灰烬（大）价格","确认上架"},new String[]{"draftRemove","draftAmount","draftGold","draftTreasure","draftAsh:2","draftAsh:3","draftAsh:4","draftAsh:5","draftSubmit"},this,event.getX(),event.getY());}}else if(event.getButton()==MouseEvent.BUTTON1)selected=rowAt(event.getX(),event.getY());controls();repaint();}event.consume();return;}super.processMouseEvent(event);}
/**
 * Motion during a title drag goes to the base panel, and tooltips stay hidden while the draft menu
 * is open. The tooltip is rebuilt only when the hovered item object changes.
 */
@Override protected void processMouseMotionEvent(MouseEvent event){if(titleDragging&&event.getID()==MouseEvent.MOUSE_DRAGGED&&(event.getModifiersEx()&MouseEvent.BUTTON1_DOWN_MASK)!=0){super.processMouseMotionEvent(event);return;}if(menuOpen){hovered=null;clearTooltip();return;}int row=rowAt(event.getX(),event.getY());int draft=draftAt(event.getX(),event.getY());Object item=data!=null&&data.mode==2?(draft>=0&&drafts[draft]!=null?drafts[draft].entry.item:null):(row>=0?data.entries[row].item:null);if(item!=hovered){clearTooltip();hovered=item;if(item!=null)showTooltip((Item)item,event.getX(),event.getY());}}
/**
 * Uses the shared item tooltip through reflection; a failure is printed and no tooltip is shown.
 */
private void showTooltip(Item item,int x,int y){try{Class tooltip=Class.forName("app.ui.panel.ItemTooltip");Object instance=tooltip.getMethod("shared",new Class[0]).invoke(null,new Object[0]);tooltip.getMethod("setItem",new Class[]{Item.class,boolean.class,boolean.class,int.class,int.class,boolean.class}).invoke(instance,new Object[]{item,Boolean.FALSE,Boolean.FALSE,new Integer(0),new Integer(0),Boolean.FALSE});showTooltip(null,(Paintable)instance,x,y);}catch(Exception ex){ex.printStackTrace();}}
/**
 * Passing nulls removes the current tooltip.
 */
private void clearTooltip(){showTooltip((Rectangle)null,(Paintable)null,0,0);}
/**
 * entry is the draft's own copy and icon is the display item with the drafted count; priced
 * becomes true only after a valid price has been read.
 */
private static final class Draft{ConsignmentClient.Entry entry;Object icon;int amount;int price;boolean priced;}
}
