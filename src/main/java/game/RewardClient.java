/*
 * Parses a reward-pool packet from a PacketBuffer into plain Data, Pool and Prize holders, and
 * offers small helpers for the panel that shows the result. read checks each count and probability
 * as it goes. It throws IllegalArgumentException on the first bad value or on leftover bytes, so a
 * caller gets either a fully checked Data or an exception. inventoryTickets counts matching items
 * in the hero's backpack on every call, apart from anything in the packet.
 */
package game;

import app.equipment.Item;
import app.model.Hero;

import app.util.PacketBuffer;

public final class RewardClient {
  public static final String RESULT_MARKER="ANYING_REWARD_ORDERED_RESULTS_V2";

  private RewardClient() {}

  public static final class Prize {
    public Object item; public int chance;
  }

  public static final class Pool {
    public int id,tickets; public String name;
    public Prize[] prizes;
  }

  public static final class Data {
    public int nonce; public String message; public Pool[] pools; public Object[] results=new Object[0];
  }

  /**
   * Wire order: nonce, message and pool count (0 to 2). Each pool then carries id, name, tickets
   * and prize count (0 to 80). Each prize is an item type id for Item.create, the item's own body,
   * and a chance in basis points.
   */
  public static Data read(Object source) {
    PacketBuffer b=(PacketBuffer)source;
    Data data=new Data();
    data.nonce=b.readInt();
    data.message=b.readString();
    int count=b.readInt();
    if(count<0||count>2)
      throw new IllegalArgumentException("奖池数无效");
    data.pools=new Pool[count];
    for(int i=0;i<count;i++) {
      Pool pool=new Pool();
      pool.id=b.readInt();
      pool.name=b.readString();
      pool.tickets=b.readInt();
      int prizes=b.readInt();
      if(prizes<0||prizes>80)
        throw new IllegalArgumentException("奖品数无效");
      pool.prizes=new Prize[prizes];
      int total=0;
      for(int j=0;j<prizes;j++) {
        Prize prize=new Prize();
        Object item=Item.create(b.readInt());
        if(item==null)
          throw new IllegalArgumentException("奖品类型无效");
        ((Item)item).readFrom(b);
        prize.item=item;
        prize.chance=b.readInt();
        if(prize.chance<=0||prize.chance>10_000)
          throw new IllegalArgumentException("概率无效");
        total+=prize.chance;
        pool.prizes[j]=prize;
      }
      // A non-empty pool's chances must add up to exactly 10000, that is 100.00%. For example
      // 2500+7500 passes and 2500+7000 throws. A pool with no prizes skips this check.
      if(prizes>0&&total!=10_000)
        throw new IllegalArgumentException("奖池概率不完整");
      data.pools[i]=pool;
    }
    // The draw-result section is optional, so a packet that ends right after the pools still
    // parses, with zero results.
    if(b.remaining()!=0) {
      int results=b.readInt();
      // Only 0, 1 or 10 results are accepted.
      if(results!=0&&results!=1&&results!=10)
        throw new IllegalArgumentException("抽取结果数量无效");
      data.results=new Object[results];
      for(int i=0;i<results;i++) {
        Object result=Item.create(b.readInt());
        if(result==null)
          throw new IllegalArgumentException("抽取结果类型无效");
        ((Item)result).readFrom(b);
        data.results[i]=result;
      }
    }
    // Bytes left after the result section make the whole packet invalid.
    if(b.remaining()!=0)
      throw new IllegalArgumentException("奖池消息多余数据");
    return data;
  }

  public static String name(Object item) {
    // Any reflection failure, including a missing name field, yields an empty name.
    try {
      return (String)item.getClass().getField("name").get(item);
    } catch(Exception ex) {
      return "";
    }
  }

  public static int inventoryTickets(Object engine,int poolItemId) {
    try {
      Hero hero=(Hero)PetPanel.call(engine,"getPlayer");
      // The count is summed as a long and clamped, so many stacks cannot wrap to a negative int.
      // That keeps -1 for a failed lookup or cast.
      long total=0L;
      for(int i=0;i<hero.equipment.items.length;i++) {
        Item item=hero.equipment.items[i];
        if(item!=null&&item.id==poolItemId&&item.count>0)
          total+=item.count;
      }
      return (int)Math.min(Integer.MAX_VALUE,total);
    } catch(Exception ex) {
      return -1;
    }
  }

  /**
   * Formats basis points as a percentage with two decimals. 1234 gives "12.34%", and 505 gives
   * "5.05%" because remainders under 10 get a leading zero.
   */
  public static String percent(int basisPoints) {
    return basisPoints/100+"."+(basisPoints%100<10?"0":"")+
      basisPoints%100+"%";
  }

  /**
   * Uses the same type-then-body decoding as the prize and result items in read.
   */
  public static Object readNativeItem(PacketBuffer b) {
    Item item=Item.create(b.readInt());
    if(item==null)
      throw new IllegalArgumentException("物品类型无效");
    item.readFrom(b);
    return item;
  }
}
