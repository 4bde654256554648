package app.sprite;

import app.model.Actor;
import app.model.PetVisualData;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import game.CombatVitals;
import game.PetAscensionClient;
import game.PetQualityColors;

/**
 * Scene sprite of a monster (the world pet included), described by a PetVisualData record: its
 * animated body from the monster sheets, name, hp bar and rising numbers.
 */
public final class MonsterSprite extends ActorSprite {

    /**
     * Body sheets by sprite id, then state 0-4 (idle, walk, attack, -, death). Each sheet holds
     * 150 by 150 cells: the row is (facing + 4) % 8, the column the frame.
     */
    public static final Sprite[][] frames = new Sprite[1000][5];

    /** Ring drawn under pets (category 6); set by PetClient once loaded. */
    public static Sprite petAura;

    /** How long a corpse lies before it leaves the world (ms). */
    private static final long CORPSE_TIME = 3000L;

    private PetVisualData data;
    private int nameWidth;
    /** When the corpse was first drawn; 0 while alive. */
    private long deathTime;

    public final void setData(PetVisualData data) {
        this.data = data;
        this.posX = world.cellToPixelX(data.cellX);
        this.posY = world.cellToPixelY(data.cellY);
        this.nameWidth = data.name == null ? 0 : TextLabel.measureText(data.name);
        this.anim.parentDir = data.facing;
        this.anim.cost = 0;
        this.baseValue = data.hp;
        this.frameInterval = 200;
    }

    public final PetVisualData getData() {
        return this.data;
    }

    @Override
    public final Actor getInfo() {
        return this.data;
    }

    /** Pixel x where projectiles leave the monster. */
    public final int getScreenX() {
        return this.posX;
    }

    /** Pixel y where projectiles leave the monster, 40 pixels above its feet. */
    public final int getScreenY() {
        return this.posY - 40;
    }

    @Override
    public final int getRows() {
        return this.data.hp > 0 ? 2 : 1;
    }

    @Override
    public final void draw(RenderCanvas g) {
        int status = this.anim.cost;
        int dir = this.anim.parentDir;
        // The 150 by 150 cell sits so that the monster's feet are 75 pixels right of and 87 pixels
        // below its top-left corner.
        int x = this.posX - 75;
        int y = this.posY - 87;
        // State 5 uses the attack sheet (state 2).
        if (status == 5) {
            status = 2;
        }
        // The ring is drawn before the body so the body covers it. It appears only for living pets
        // whose ring image has loaded.
        if (this.data.category == 6 && petAura != null && this.data.hp > 0) {
            g.drawSpriteClipped(petAura, this.posX - petAura.getWidth() / 2, this.posY - petAura.getHeight() / 2,
                    0, 0, petAura.getWidth(), petAura.getHeight(), 5, 0);
        }
        Sprite[] frame = frames[this.data.spriteId];
        // While the sheet is not loaded, a half-transparent black 60 by 60 box (0x7F000000) stands
        // in for the body.
        if (frame[status] == null) {
            g.shadeRect(x + 45, y + 37, 60, 60, 2130706432);
            return;
        }
        // A monster is drawn as a corpse only once both the record's hp and baseValue are 0 or
        // below.
        if (this.data.hp <= 0 && this.baseValue <= 0) {
            if (frame[4] != null) {
                g.drawSpriteAt(frame[4], x, y);
            } else if (shadowImage != null) {
                g.drawSpriteAlpha(shadowImage, this.posX - 32, this.posY - 46, 64, 0, 64, 64, 255);
            }
            return;
        }
        PetAscensionClient.drawTurnBack(g, this.data, this.posX, this.posY);
        // frameIndex wraps over this state's frame count. The row comes from the facing: facing 0
        // uses row 4, and facing 5 uses row 1.
        int column = this.frameIndex % this.frameSpeeds[status];
        int row = (dir + 4) % 8;
        if (world.getHoverNode() == this) {
            g.drawSpriteClipped(frame[status], x, y, column * 150, row * 150, 150, 150, 2, 32);
        } else {
            g.drawSpriteClipped(frame[status], x, y, column * 150, row * 150, 150, 150, 0, 0);
        }
        PetAscensionClient.drawTurnFront(g, this.data, this.posX, this.posY);
    }

    @Override
    public final void drawOverlay(RenderCanvas g) {
        if (this.data.hp > 0 && (world.showBars || world.getHoverNode() == this)) {
            int barY = this.posY - 64;
            // The bar is 100 pixels wide. The red part is the hp percentage, and black fills the
            // rest.
            int w = CombatVitals.percent(this.data.hp, this.data.maxHp);
            g.shadeRect(this.posX - 50, barY, w, 2, -65536);
            g.shadeRect(this.posX - 50 + w, barY, 100 - w, 2, -16777216);
            if (this.data.name != null) {
                SceneContext.drawName(g, this.data.name, this.posX - this.nameWidth / 2, barY - 14,
                        PetQualityColors.worldNameColor(-1, this.data));
            }
        }
        this.drawFloatingNumbers(g);
    }

    /**
     * A dead monster has already left the scene's monster list (SceneController.applyMonsterDamage),
     * so no removal message finds it: its corpse lies for CORPSE_TIME once its numbers have shown,
     * then leaves the world. A corpse is not hovered, so it cannot be picked as a target.
     */
    @Override
    public final void update(long now) {
        super.update(now);
        if (this.data.hp <= 0 && this.baseValue <= 0) {
            // The first update after death records the time. The corpse turns inactive once more
            // than CORPSE_TIME (3 s) has passed since then.
            if (this.deathTime == 0L) {
                this.deathTime = now;
            } else if (now - this.deathTime > CORPSE_TIME) {
                this.active = false;
            }
        } else {
            // The death time is reset if hp or baseValue goes above 0 again.
            this.deathTime = 0L;
        }
        int px = world.getMouseX();
        int py = world.getMouseY();
        // The hit box is 40 pixels wide and runs from 60 above the feet to 5 below them. It only
        // counts while baseValue is above 0.
        this.hovered = this.baseValue > 0 && px > this.posX - 20 && px < this.posX + 20 && py > this.posY - 60 && py < this.posY + 5;
    }
}
