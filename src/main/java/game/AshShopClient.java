/*
 * Parses the ash shop message and sends buy requests. read takes, in order, a nonce, a message
 * string, up to 4 item balances and up to 80 products, each read through
 * RewardClient.readNativeItem. It rejects malformed data by throwing IllegalArgumentException. buy
 * writes entry id, currency id and quantity and sends them as packet BUY through PetClient.
 */
package game;

import app.util.PacketBuffer;

public final class AshShopClient {
   public static final int OPEN = 1994;
   public static final int BUY = 1995;
   public static final int RESULT = 1997;
   public static final String ANYING_ASH_SHOP_CAPACITY_80_V1 = "ANYING_ASH_SHOP_CAPACITY_80_V1";

   private AshShopClient() {
   }

   /**
    * It throws on a count out of range, a negative balance, a product with an entry id or cost of
    * 0 or less, or bytes left over. The message must be a PacketBuffer.
    */
   public static AshShopClient.Data read(Object message) {
      PacketBuffer buffer = (PacketBuffer)message;
      AshShopClient.Data data = new AshShopClient.Data();
      data.nonce = buffer.readInt();
      data.message = buffer.readString();
      int balanceCount = buffer.readInt();
      // A count of 0 to 4 is accepted. A count of 5 or -1 throws before any balance is read.
      if(balanceCount >= 0 && balanceCount <= 4) {
         data.balances = new AshShopClient.Balance[balanceCount];

         for(int index = 0; index < balanceCount; ++index) {
            AshShopClient.Balance balance = new AshShopClient.Balance();
            balance.item = readItem(buffer);
            balance.amount = buffer.readInt();
            if(balance.amount < 0) {
               throw new IllegalArgumentException("灰烬余额无效");
            }

            data.balances[index] = balance;
         }

         int productCount = buffer.readInt();
         // A count of 0 to 80 is accepted, so 81 throws.
         if(productCount >= 0 && productCount <= 80) {
            data.products = new AshShopClient.Product[productCount];

            for(int index = 0; index < productCount; ++index) {
               AshShopClient.Product product = new AshShopClient.Product();
               product.entryId = buffer.readInt();
               product.currencyId = buffer.readInt();
               product.cost = buffer.readInt();
               product.item = readItem(buffer);
               if(product.entryId <= 0 || product.cost <= 0) {
                  throw new IllegalArgumentException("灰烬商品无效");
               }

               data.products[index] = product;
            }

            // The message must be read exactly to its end, so trailing bytes fail even when every
            // entry is valid.
            if(buffer.remaining() != 0) {
               throw new IllegalArgumentException("灰烬商店消息存在多余数据");
            } else {
               return data;
            }
         } else {
            throw new IllegalArgumentException("灰烬商品数量无效");
         }
      } else {
         throw new IllegalArgumentException("灰烬余额数量无效");
      }
   }

   private static Object readItem(PacketBuffer buffer) {
      return RewardClient.readNativeItem(buffer);
   }

   static boolean buy(Object root, int entryId, int currencyId) {
      return buy(root, entryId, currencyId, 1);
   }

   /**
    * It returns PetClient.sendPacket's result. The three-argument overload passes a quantity of 1.
    */
   static boolean buy(Object root, int entryId, int currencyId, int quantity) {
      PacketBuffer packet = new PacketBuffer();
      packet.writeInt(entryId);
      packet.writeInt(currencyId);
      packet.writeInt(quantity);
      return PetClient.sendPacket(root, BUY, packet);
   }

   /**
    * A new Data has an empty message and empty arrays, and read replaces the arrays only after
    * their counts pass the range checks.
    */
   public static final class Data {
      public int nonce;
      public String message = "";
      public AshShopClient.Balance[] balances;
      public AshShopClient.Product[] products;

      public Data() {
         this.balances = new AshShopClient.Balance[0];
         this.products = new AshShopClient.Product[0];
      }
   }

   public static final class Product {
      public int entryId;
      public int currencyId;
      public int cost;
      public Object item;
   }

   public static final class Balance {
      public Object item;
      public int amount;
   }
}
