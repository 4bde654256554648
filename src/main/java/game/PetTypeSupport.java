/*
 * Returns copies of a label table and a color table, widened to hold index 6, with that slot set
 * to the pet label or color.
 */
package game;

/** Adds the pet category to the label and color tables. */
public final class PetTypeSupport {
    private static final int PET_TYPE = 6;
    private static final int PET_COLOR = 0xFF1FB8FF;
    private PetTypeSupport() {}

    public static String[] extendLabels(String[] source) {
        // Length is at least 7: a null or 4-entry source gives 7 cells, with the unfilled ones
        // left null, while a 10-entry source keeps 10 cells and index 6 is overwritten.
        String[] result = new String[Math.max(PET_TYPE + 1, source == null ? 0 : source.length)];
        if (source != null) System.arraycopy(source, 0, result, 0, source.length);
        result[PET_TYPE] = "宠物";
        return result;
    }

    public static int[] extendColors(int[] source) {
        int[] result = new int[Math.max(PET_TYPE + 1, source == null ? 0 : source.length)];
        if (source != null) System.arraycopy(source, 0, result, 0, source.length);
        result[PET_TYPE] = PET_COLOR;
        return result;
    }
}
