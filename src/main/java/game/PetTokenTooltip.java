/*
 * Adds pet-token detail lines to an item tooltip by calling the tooltip's own addLine(String, int)
 * through reflection. Only a Hero item with subType 42 is handled. append looks the token up in
 * PetClient's cache. On a miss it writes a placeholder line, and asks PetClient for the detail
 * when a root can be resolved from the tooltip's hero field. On a hit it writes an id, quality and
 * score header, six aptitude values, the birth skills, the trade wording and a shop-sale warning.
 */
package game;

import app.equipment.Hero;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Appends native tooltip lines for pet-token items. */
public final class PetTokenTooltip {
    public static final String ANYING_PET_QUALITY_NAME_COLORS_V1 = "ANYING_PET_QUALITY_NAME_COLORS_V1";

    private PetTokenTooltip() {}

    public static void append(Object tooltip, Object item) {
        if (!(item instanceof Hero) || ((Hero) item).subType != 42) return;
        try {
            int tokenId = ((Hero) item).data;
            Object service = field(tooltip, "hero");
            Object root = PetClient.rootForHero(service);
            PetClient.TokenData token = PetClient.token(tokenId);
            // A cache miss writes one placeholder line and returns; the full lines appear only
            // when a later call finds the token cached.
            if (token == null) {
                if (root != null) {
                    PetClient.requestTokenDetail(root, tokenId);
                    line(tooltip, "宠物实例 #" + tokenId + "（详情加载中…）", 0xFFDCE070);
                } else {
                    line(tooltip, "宠物实例 #" + tokenId + "（等待角色数据同步…）", 0xFFDCE070);
                }
                return;
            }
            line(tooltip, "实例 #" + token.id + "  " + qualityName(token.quality)
                    + "  评分 " + PetClient.displayScore(token.qualityScore, token.skillRoots), qualityColor(token.quality));
            line(tooltip, "成长 " + token.growth + "  攻击 " + token.attackApt
                    + "  防御 " + token.defenseApt, 0xFFFFFFFF);
            line(tooltip, "生命 " + token.lifeApt + "  法力 " + token.manaApt
                    + "  速度 " + token.speedApt, 0xFFFFFFFF);
            StringBuffer skills = new StringBuffer("出生技能：");
            for (int i = 0; i < token.skillNames.length; i++) {
                String skill = token.skillNames[i];
                if (skill != null && skill.length() > 0) {
                    // Any length above the five-character prefix means a skill is already present,
                    // so a separator goes first; for example, names {A, null, "", B} give the
                    // prefix followed by A、B.
                    if (skills.length() > 5) skills.append('、');
                    skills.append(skill);
                }
            }
            // Length still equal to the prefix means no name passed the null and empty filter, so
            // the none marker is added.
            if (skills.length() == 5) skills.append("无");
            line(tooltip, skills.toString(), 0xFFDCE070);
            // Both trade and store flags must be positive to show the tradable wording.
            boolean entrusted = ((Hero) item).tradable > 0 && ((Hero) item).storable > 0;
            line(tooltip, entrusted ? "未契约：可交易/摆摊/存仓库；丢弃即放生，不会落地"
                    : "初契未契约宠物：不可交易或存仓；丢弃即放生", 0xFF00FF00);
            line(tooltip, "该物品不可出售给商店", 0xFFFF0000);
        } catch (Throwable ignored) {}
    }

    private static void line(Object tooltip, String text, int color) throws Exception {
        // getDeclaredMethod searches only the tooltip's runtime class, not its superclasses; if
        // addLine is missing it throws, and append's catch silently stops with any earlier lines
        // kept.
        Method method = tooltip.getClass().getDeclaredMethod("addLine", new Class<?>[] {
            String.class, Integer.TYPE });
        method.setAccessible(true);
        method.invoke(tooltip, new Object[] { text, new Integer(color) });
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String qualityName(int quality) {
        String[] names = { "普通", "精品", "卓越", "完美", "神品", "传说" };
        // Indexes 0 to 5 map to names; anything else, such as -1 or 6, gives the unknown label.
        return quality >= 0 && quality < names.length ? names[quality] : "未知";
    }

    private static int qualityColor(int quality) { return PetQualityColors.color(quality); }
}
