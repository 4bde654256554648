/*
 * Temporarily replaces the static ActorSprite.numberImage and shadowImage with a synthetic Atlas,
 * drives floating numbers on an Actor through addFloatingNumber, update and drawFloatingNumbers,
 * and restores the originals in finally. With --expect-legacy-crash it instead requires drawing a
 * six-digit heal to throw NullPointerException, then returns. Otherwise it checks glyph offsets,
 * centering and colors for the listed amounts, and then runs a full 781309 heal lifecycle and a
 * full damage lifecycle over timed updates. head reads the actor's current floating-number event
 * by reflection.
 */
package meltebex;

import app.model.Hero;
import app.sprite.ActorSprite;

import app.ui.RenderCanvas;
import app.ui.RleImage;
import app.ui.Sprite;

import java.lang.reflect.Field;
import java.util.Arrays;

/** 注入合成数字图集，回归伤害/治愈数字在 32 位范围内的无崩溃渲染。 */
public final class CombatFloatingNumbersTest {
    /**
     * Fixes the position at (180, 55) and returns its own Hero from getInfo, so hp changes made by
     * the floating-number lifecycle are visible in hero.hp. draw does nothing, so only the number
     * renderer touches the surface.
     */
    static class Actor extends ActorSprite {
        final Hero hero = new Hero();

        Actor() {
            this.posX = 180;
            this.posY = 55;
        }

        @Override
        public app.model.Actor getInfo() {
            return this.hero;
        }

        @Override
        public void draw(RenderCanvas canvas) {
        }
    }

    /**
     * Builds a 286 by 112 image in which each row is one run: a header short combining 0x1000 with
     * the width, followed by one pixel per column. The color changes every 26 columns, matching
     * the 26-pixel digit spacing checked below.
     */
    static class Atlas extends RleImage {
        Atlas() {
            this.width = 286;
            this.baseHeight = 112;
            this.height = 112;
            this.tiles = new short[this.height][];
            for (int y = 0; y < this.height; y++) {
                this.tiles[y] = new short[this.width + 1];
                this.tiles[y][0] = (short)(0x1000 | this.width);
                for (int x = 1; x <= this.width; x++) {
                    this.tiles[y][x] = RenderCanvas.toRgb555(-12285918 + ((x / 26) % 10) * 459520);
                }
            }
        }
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, which is why head passes
     * ActorSprite.class and not the subclass.
     */
    static Field field(Class type, String name) throws Exception {
        Field result = type.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    static Object head(Actor actor) throws Exception {
        return field(ActorSprite.class, "").get(actor);
    }

    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    public static void main(String[] args) throws Exception {
        // The originals are saved so that finally can restore them even after the early return on
        // the legacy path or after a failed check.
        Sprite oldNumbers = ActorSprite.numberImage;
        Sprite oldShadow = ActorSprite.shadowImage;
        ActorSprite.numberImage = new Atlas();
        ActorSprite.shadowImage = new Atlas();
        try {
            if (args.length > 0 && args[0].equals("--expect-legacy-crash")) {
                Actor crash = new Actor();
                crash.addFloatingNumber(2, 781309, 0);
                Object event = head(crash);
                field(event.getClass(), "").setInt(event, 240);
                check(field(event.getClass(), "").get(event) == null, "legacy six-digit event has no glyph array");
                try {
                    crash.drawFloatingNumbers(new QualityIconBorderTest.Surface(384));
                    throw new AssertionError("legacy crash not reproduced");
                } catch (NullPointerException expected) {
                    System.out.println("REPRODUCED original client render-thread crash on 781309 resurrection heal");
                    return;
                }
            }

            int[] amounts = {};
            int[] colors = {};
            int cases = 0;
            for (int color = 0; color < 4; color++) {
                for (int value : amounts) {
                    Actor actor = new Actor();
                    actor.addFloatingNumber(color, value, 0);
                    Object event = head(actor);
                    Class type = event.getClass();
                    int[] glyphs = (int[])field(type, "").get(event);
                    // The magnitude is taken as a long so that Integer.MIN_VALUE becomes
                    // 2147483648 (10 digits) instead of overflowing back to a negative number.
                    String expected = String.valueOf(Math.abs((long) value));
                    check(glyphs != null && glyphs.length == expected.length(), "all int magnitudes have glyphs");
                    for (int i = 0; i < glyphs.length; i++) {
                        // Each glyph is the digit times 26. For example, 781309 would give 182,
                        // 208, 26, 78, 0, 234.
                        check(glyphs[i] == (expected.charAt(i) - '0') * 26, "native digit atlas coordinate");
                    }
                    // Centering shifts left by 8 per digit plus one. Five digits give 30 - 48 =
                    // -18, and six digits give -26.
                    check(field(type, "").getInt(event) == 30 - (glyphs.length + 1) * 8,
                            "centering follows digit width");
                    check(field(type, "").getInt(event) == colors[color]
                                    && field(type, "").getInt(event) == value,
                            "native colors and combat amount untouched");
                    QualityIconBorderTest.Surface surface = new QualityIconBorderTest.Surface(384);
                    // The surface is snapshotted before drawing, then drawn once, drawn twice more
                    // after the field change, and compared, so the renderer must actually change
                    // pixels.
                    short[] before = surface.copy();
                    actor.drawFloatingNumbers(surface);
                    field(type, "").setInt(event, 240);
                    actor.drawFloatingNumbers(surface);
                    actor.drawFloatingNumbers(surface);
                    check(!Arrays.equals(before, surface.copy()), "actual native floating renderer draws nonempty pixels");
                    cases++;
                }
            }

            // The clock is started at start, and then 100 updates 16 ms apart cover 1.6 s. Within
            // that time the heal event must be removed and hero hp must reach 781309 from 0.
            Actor heal = new Actor();
            long start = System.currentTimeMillis();
            heal.update(start);
            heal.hero.hp = 0;
            heal.setBaseValue(781309);
            heal.addFloatingNumber(2, 781309, 0);
            for (int i = 1; i <= 100; i++) {
                heal.update(start + i * 16L);
                heal.drawFloatingNumbers(new QualityIconBorderTest.Surface(384));
            }
            check(head(heal) == null && heal.hero.hp == 781309, "native healing lifecycle completes and the render loop stays alive");

            // The clock continues from step 101 so that time never goes backwards. A 781309 damage
            // number must likewise expire and leave hp at 0.
            heal.hero.hp = 781309;
            heal.setBaseValue(0);
            heal.addFloatingNumber(0, 781309, 0);
            for (int i = 101; i <= 201; i++) {
                heal.update(start + i * 16L);
                heal.drawFloatingNumbers(new QualityIconBorderTest.Surface(384));
            }
            check(head(heal) == null && heal.hero.hp == 0, "large damage lifecycle also completes");
            System.out.println("CombatFloatingNumbersTest passed: " + cases + " real native draw cases, 32-bit bounds, original five-digit layout/colors, 781309 healing/damage fade and removal");
        } finally {
            ActorSprite.numberImage = oldNumbers;
            ActorSprite.shadowImage = oldShadow;
        }
    }
}
