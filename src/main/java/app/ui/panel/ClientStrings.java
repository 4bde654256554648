package app.ui.panel;

/**
 * Ranking titles; title i belongs to ranking i + 1 ("top:" commands, ScoreRankClient.headTitle).
 * Only the first title is known; the others are plain placeholders.
 */
public final class ClientStrings {

    /**
     * The index is the ranking number minus one, so ranking 1 reads strings[0].
     */
    public static final String[] strings = {
        "富翁榜", "排行榜2", "排行榜3", "排行榜4", "排行榜5", "排行榜6",
        "排行榜7", "排行榜8", "排行榜9", "排行榜10", "排行榜11"
    };

    private ClientStrings() {
    }
}
