/*
 * Chooses name colours for pets drawn in the world according to their quality.
 */
package game;

import app.model.PetVisualData;

public final class PetQualityColors {
    public static final String MARKER = "ANYING_PET_QUALITY_NAME_COLORS_V1";
    private static final int PET_RENDER_ID = 59999001;
    private static final int[] COLORS = new int[]{
            -1250068, -6297488, -10169345, -2976769, -11428, -27056
    };

    private PetQualityColors() {
    }

    public static int color(int quality) {
        // Covers qualities 0 to 5; any other value falls back to the colour for quality 0.
        return quality >= 0 && quality < COLORS.length ? COLORS[quality] : COLORS[0];
    }

    public static int worldNameColor(int defaultColor, PetVisualData visual) {
        // Only visuals whose id equals PET_RENDER_ID are recoloured. Null visuals and all others
        // keep defaultColor.
        return visual != null && visual.id == PET_RENDER_ID ? color(visual.quality) : defaultColor;
    }
}
