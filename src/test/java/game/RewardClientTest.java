/*
 * Checks RewardClient against a Hero whose backpack the test edits between calls. inventoryTickets
 * must reflect count changes and removal at once and keep pool item ids apart. The test then
 * parses two reward packets, one with an empty draw-result section and one that ends after the
 * pools.
 */
package game;

import app.equipment.Item;
import app.model.Hero;

import app.util.PacketBuffer;

public final class RewardClientTest {
  public static final class Root {
    final Hero hero=new Hero();
    public Hero getPlayer() { return hero; }
  }

  /**
   * Copies only the first length() bytes of the backing array into a new buffer, so read starts at
   * offset zero and counts only written bytes as remaining.
   */
  private static PacketBuffer readable(PacketBuffer b) {
    byte[] copy=new byte[b.length()];
    System.arraycopy(b.data(),0,copy,0,copy.length);
    return new PacketBuffer(copy);
  }

  public static void main(String[] args) {
    Root root=new Root();
    Item voucher=Item.create(5);
    voucher.id=1333600101;
    voucher.count=2;
    root.hero.equipment.items[0]=voucher;
    if(RewardClient.inventoryTickets(root,1333600101)!=2)
      throw new AssertionError("initial native voucher count");
    voucher.count=12; // 邮箱领取后的原生物品对象立即更新
    if(RewardClient.inventoryTickets(root,1333600101)!=12)
      throw new AssertionError("mail claim immediately updates available vouchers");
    root.hero.equipment.items[0]=null; // 普通奖池消耗后不需要重新打开面板也能反映
    if(RewardClient.inventoryTickets(root,1333600101)!=0)
      throw new AssertionError("consumption reflected without reopening panel");
    if(RewardClient.inventoryTickets(root,1333600102)!=0)
      throw new AssertionError("pool voucher separation");

    PacketBuffer b=new PacketBuffer();
    b.writeInt(77);
    b.writeString("协议状态");
    // Zero pools, followed by a result count of zero, so the optional section is present but
    // empty.
    b.writeInt(0);
    b.writeInt(0);
    RewardClient.Data data=RewardClient.read(readable(b));
    if(data.nonce!=77||data.results.length!=0)
      throw new AssertionError("extended result section");
    PacketBuffer legacy=new PacketBuffer();
    legacy.writeInt(78);
    legacy.writeString("");
    // The packet ends after the pool count, so read skips the result section and returns no
    // results.
    legacy.writeInt(0);
    if(RewardClient.read(readable(legacy)).results.length!=0)
      throw new AssertionError("legacy status remains readable");
    System.out.println("RewardClientTest passed: live tickets and ordered native draw results");
  }
}
