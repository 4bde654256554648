/*
 * Turns each class name in LIST into one JUnit dynamic test that calls the class's public static
 * main with an empty argument array. Names are resolved by reflection at run time, so this class
 * refers to none of them in code. A class that cannot be loaded, or has no such main, fails only
 * its own dynamic test.
 */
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

    /**
     * Fully qualified names, each used as its test's display name; tests are created in this
     * order.
     */
    static final String[] LIST = {
//LIST
        "game.CollectionPanelTest",
        "game.DivineBeastPanelTest",
        "game.GemRemovePanelTest",
        "game.LoginRememberTest",
        "game.MonthlyCardPanelTest",
        "game.MonthlyCardTooltipTest",
        "game.PetModeClientTest",
        "game.PetQualityColorsTest",
        "game.PetReleasePromptTest",
        "game.PetRenamePanelTest",
        "game.RecyclePanelTest",
        "game.RewardClientTest",
        "game.RewardPanelTest",
        "game.TreasureMapNavigationTest",
        "meltebex.AppearanceVisibilityClientTest",
        "meltebex.AshShopClientTest",
        "meltebex.AuraClientTest",
        "meltebex.ClientMultiInstanceTest",
        "meltebex.ConsignmentClientTest",
        "meltebex.EquipmentEnhancementClientTest",
        "meltebex.EquipmentGrowthClientTest",
        "meltebex.EquipmentSlotAlignTest",
        "meltebex.FirstLaunchMountAnimationTest",
        "meltebex.ItemIconClientTest",
        "meltebex.MailClientTest",
        "meltebex.MonsterFashionClientTest",
        "meltebex.PetAscensionClientTest",
        "meltebex.PetAttackClientTest",
        "meltebex.QualityIconBorderTest",
        "meltebex.QualityVisualsTest",
        "meltebex.RangerVolleyClientTest",
        "meltebex.RiftAffixClientTest",
        "meltebex.RiftEntryClientTest",
        "meltebex.TitleClientTest",
        "meltebex.WindowScaleTest",
        "meltebex.WindowSizeMenuTest",
        "meltebex.WingClientTest",
    };

    @TestFactory
    Stream<DynamicTest> firstCommitMains() {
        return Arrays.stream(LIST).map(name -> DynamicTest.dynamicTest(name, () -> {
            try {
                // getMethod finds only public methods, and the null target requires main to be
                // static. The array is cast to Object so it is passed as the single String[]
                // argument rather than spread as varargs.
                Class.forName(name).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (InvocationTargetException e) {
                // The exception main threw is rethrown unwrapped, so it fails the test instead of
                // the reflection wrapper; a dynamic test's executable may throw any Throwable.
                throw e.getCause();
            }
        }));
    }
}
