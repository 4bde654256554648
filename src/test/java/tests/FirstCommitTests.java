package tests;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Runs the first commit's tests, plain main() programs that throw on failure, one JUnit test each.
 * A test joins the list once the classes it uses compile (README, "Tests").
 */
class FirstCommitTests {

    static final String[] LIST = {
//LIST
        "game.CollectionPanelTest",
        "game.GemRemovePanelTest",
        "game.LoginRememberTest",
        "game.PetModeClientTest",
        "game.TreasureMapNavigationTest",
        "meltebex.AshShopClientTest",
        "meltebex.ClientMultiInstanceTest",
        "meltebex.FirstLaunchMountAnimationTest",
        "meltebex.MapTileRangeClientTest",
        "meltebex.MonsterFashionClientTest",
        "meltebex.MovementTimingTest",
        "meltebex.PetAscensionClientTest",
        "meltebex.QualityVisualsTest",
        "meltebex.RiftEntryClientTest",
        "meltebex.SetBonusAttackClientTest",
        "meltebex.ShopBulkPurchaseClientTest",
        "meltebex.WindowScaleTest",
        "meltebex.WindowSizeMenuTest",
    };

    @TestFactory
    Stream<DynamicTest> firstCommitMains() {
        return Arrays.stream(LIST).map(name -> DynamicTest.dynamicTest(name, () -> {
            try {
                Class.forName(name).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }
}
