/*
 * A main-method check that the shared palette, the world name color, the pet panel and the token
 * tooltip agree for every quality from 0 to 5. It also checks that non-pet and null visuals keep
 * the native color, that out-of-range qualities fall back to the first entry, and that world
 * labels created or updated from pet data copy the name unchanged. Private methods are reached by
 * reflection, so renaming them breaks this test at run time.
 */
package game;

import app.model.PetVisualData;

/**
 * Checks that every pet-name surface shows the shared quality color, while
 * ordinary monsters keep their native color.
 */
public final class PetQualityColorsTest {
    private PetQualityColorsTest() {}

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    public static void main(String[] args) throws Exception {
        // Indexed by quality, so entry i is the expected color for quality i.
        int[] palette = {
                -1250068, -6297488, -10169345, -2976769, -11428, -27056
        };
        java.lang.reflect.Method tooltipColor =
                PetTokenTooltip.class.getDeclaredMethod("qualityColor", int.class);
        tooltipColor.setAccessible(true);
        PetVisualData visual = new PetVisualData();
        // This id makes worldNameColor return the palette color instead of the native value 7. Id
        // 123 below is treated as an ordinary monster.
        visual.id = 59999001;
        for (int quality = 0; quality < palette.length; quality++) {
            visual.quality = quality;
            int expected = palette[quality];
            require(PetQualityColors.color(quality) == expected, "palette " + quality);
            require(PetQualityColors.worldNameColor(7, visual) == expected,
                    "world pet name " + quality);
            require(PetPanel.qualityColor(quality) == expected, "pet panel " + quality);
            require(((Integer) tooltipColor.invoke(null, quality)).intValue() == expected,
                    "token tooltip " + quality);
        }

        visual.id = 123;
        require(PetQualityColors.worldNameColor(-15584170, visual) == -15584170,
                "ordinary monster native color must be preserved");
        require(PetQualityColors.worldNameColor(42, null) == 42, "null native fallback");
        // Qualities just outside 0 to 5 on either side map to palette[0].
        require(PetQualityColors.color(-1) == palette[0]
                && PetQualityColors.color(6) == palette[0],
                "invalid quality fallback");

        PetClient.PetData data = new PetClient.PetData();
        data.name = "\u795e\u517d\u00b7\u53e4\u9b45";
        data.image = 1;
        data.life = 1;
        data.maxLife = 1;
        java.lang.reflect.Method createMonsterData = PetClient.class.getDeclaredMethod(
                "createMonsterData", PetClient.PetData.class, int.class, int.class);
        createMonsterData.setAccessible(true);
        Object monster = createMonsterData.invoke(null, data, Integer.valueOf(5), Integer.valueOf(6));
        require("\u795e\u517d\u00b7\u53e4\u9b45".equals(monster.getClass().getField("name").get(monster)),
                "created world label has no leading star");
        java.lang.reflect.Method updateVisualData = PetClient.class.getDeclaredMethod(
                "updateVisualData", Object.class, PetClient.PetData.class);
        updateVisualData.setAccessible(true);
        // Reuses the same monster object, so this checks that updateVisualData rewrites the name
        // with no added prefix.
        data.name = "\u65b0\u540d\u5b57";
        updateVisualData.invoke(null, monster, data);
        require("\u65b0\u540d\u5b57".equals(monster.getClass().getField("name").get(monster)),
                "updated world label has no leading star");
        System.out.println("PetQualityColorsTest passed");
    }
}
