/*
 * Checks the bulk-purchase helpers of the shop client. It tests which values qualify (2 and 99 do,
 * 1 does not) and how typed amounts parse. It also tests that a plain buy command is left alone
 * and that installing the button into a panel twice adds it only once.
 */
package meltebex;

import game.ShopBulkPurchaseClient;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ShopBulkPurchaseClientTest {
    private ShopBulkPurchaseClientTest() {
    }

    public static void main(String[] args) throws Exception {
        require(ShopBulkPurchaseClient.isBulkEligible(2)
                        && ShopBulkPurchaseClient.isBulkEligible(99)
                        && !ShopBulkPurchaseClient.isBulkEligible(1),
                "only stackable goods support bulk purchase");
        // Surrounding spaces are accepted, while 1, 10000 and non-numeric text all give a negative
        // result, which marks a rejected amount.
        require(ShopBulkPurchaseClient.parseAmount(" 20 ") == 20
                        && ShopBulkPurchaseClient.parseAmount("1") < 0
                        && ShopBulkPurchaseClient.parseAmount("10000") < 0
                        && ShopBulkPurchaseClient.parseAmount("bad") < 0,
                "bulk amount is a bounded integer");
        // Event id 1001 is ActionEvent.ACTION_PERFORMED; a false return for command buy means the
        // helper does not take over the normal single purchase.
        require(!ShopBulkPurchaseClient.handleAction(null,
                        new ActionEvent(new Object(), 1001, "buy")),
                "original single-buy command remains native");
        FakePanel panel = new FakePanel();
        ShopBulkPurchaseClient.install(panel);
        // The 341-high panel must grow by 24 to 365, and the single new component must sit at y
        // 316.
        require(panel.getComponentCount() == 1
                        && panel.getHeight() == 365
                        && panel.getComponent(0).getY() == 316,
                "one native bulk-buy button gets its own footer row");
        ShopBulkPurchaseClient.install(panel);
        require(panel.getComponentCount() == 1,
                "bulk-buy button is never duplicated");
        require(Class.forName("app.ui.panel.ShopPanel").getField(
                "ANYING_SHOP_BULK_PURCHASE_PANEL_V1") != null,
                "legacy shop panel route marker");
        System.out.println("shop bulk purchase client test passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Shop panel stub: a Container that is also an ActionListener, sized 232x341 so the expected
     * height and button y can be checked.
     */
    private static final class FakePanel extends Container implements ActionListener {
        FakePanel() {
            setSize(232, 341);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
        }
    }
}
