/*
 * Loads image sets on one background daemon thread and stores them in the sprite classes' static
 * image tables. Callers hand a key to load, which records it in a shared set, queues it and starts
 * the worker on first use. The worker takes keys one at a time under the queue lock, then loads
 * each outside the lock so that callers of load do not wait on file reading. Each branch of
 * loadNow adds the set's pak archive, then fetches its .img entries into slots whose counts come
 * from the target arrays' lengths.
 */
package app.control;

import app.sprite.ActorSprite;
import app.sprite.CombatTag;
import app.sprite.GroundLootLabel;
import app.sprite.MonsterSprite;
import app.sprite.Nameplate;
import app.sprite.NpcSprite;
import app.sprite.SpriteEffect;
import app.sprite.TrailMarker;
import app.sprite.UnitSprite;
import app.ui.ResourceLoader;
import app.ui.Sprite;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Loads the scene's image sets by key on a background thread and fills the sprite classes' image
 * tables. Keys: "effect" (effects, numbers, arrows, signs, ground icons, auras), "npc",
 * "resource", "monster:&lt;id&gt;" and "hero:&lt;class&gt;&lt;gender&gt;&lt;appearance&gt;" (one
 * digit each for class and gender). Each set comes from its pak archive of .img entries; a key is
 * loaded once.
 */
public final class AssetLoader implements Runnable {

    /**
     * Keeps every key ever queued, so a repeated key returns at once, even one whose load threw.
     */
    private static final Set requested = new HashSet();
    /**
     * Pending keys in request order; also the lock and wait monitor that load and run share.
     */
    private static final LinkedList queue = new LinkedList();
    private static Thread worker;

    private AssetLoader() {
    }

    /** Queues the image set named by key, unless it was asked for before. */
    public static void load(String key) {
        // One lock covers the duplicate check, the enqueue and the worker start, so two callers
        // cannot start two workers.
        synchronized (queue) {
            if (!requested.add(key)) {
                return;
            }
            queue.addLast(key);
            if (worker == null) {
                worker = new Thread(new AssetLoader(), "AssetLoader");
                // Daemon, so the waiting worker does not keep the program alive.
                worker.setDaemon(true);
                worker.start();
            }
            queue.notifyAll();
        }
    }

    @Override
    public final void run() {
        while (true) {
            String key;
            synchronized (queue) {
                // Waiting in a loop re-checks the queue after each wake-up, because a wake-up does
                // not guarantee a key.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                key = (String) queue.removeFirst();
            }
            try {
                loadNow(key);
            } catch (Throwable e) {
                System.out.println("AssetLoader: " + key + " failed: " + e);
            }
        }
    }

    private static Sprite image(String path) {
        return ResourceLoader.DEFAULT.get(path);
    }

    private static void loadNow(String key) {
        ResourceLoader loader = ResourceLoader.DEFAULT;
        if (key.equals("effect")) {
            loader.addArchive("pak/effect.zip");
            for (int i = 0; i < SpriteEffect.sprites.length; ++i) {
                // Effect files are numbered from 1, so slot 0 holds 1.img.
                SpriteEffect.sprites[i] = image("image/effect/" + (i + 1) + ".img");
            }
            ActorSprite.numberImage = image("image/effect/number.img");
            ActorSprite.shadowImage = image("image/effect/shadow.img");
            TrailMarker.marker = image("image/effect/arrow.img");
            CombatTag.sprite = image("image/effect/sign.img");
            GroundLootLabel.sprite = image("image/effect/icon.img");
            for (int i = 0; i < UnitSprite.auraImages.length; ++i) {
                UnitSprite.auraImages[i] = image("image/effect/aura" + i + ".img");
            }
            // Starts at 1, so slot 0 of effectImages is never filled here.
            for (int i = 1; i < UnitSprite.effectImages.length; ++i) {
                UnitSprite.effectImages[i] = image("image/effect/unit" + i + ".img");
            }
        } else if (key.equals("npc")) {
            loader.addArchive("pak/npc.zip");
            for (int i = 0; i < NpcSprite.frames.length; ++i) {
                NpcSprite.frames[i] = image("image/npc/" + i + ".img");
            }
        } else if (key.equals("resource")) {
            loader.addArchive("pak/resource.zip");
            for (int i = 0; i < Nameplate.sprites.length; ++i) {
                Nameplate.sprites[i] = image("image/resource/" + i + ".img");
            }
        } else if (key.startsWith("monster:")) {
            // Skips the 8 characters of "monster:", so "monster:12" gives id 12,
            // pak/monster/12.zip and image/monster/12_0.img, 12_1.img, and so on.
            int id = Integer.parseInt(key.substring(8));
            if (id < 0 || id >= MonsterSprite.frames.length) {
                // An id with no slot loads nothing.
                return;
            }
            loader.addArchive("pak/monster/" + id + ".zip");
            Sprite[] states = MonsterSprite.frames[id];
            for (int s = 0; s < states.length; ++s) {
                states[s] = image("image/monster/" + id + "_" + s + ".img");
            }
        } else if (key.startsWith("hero:") && key.length() >= 8) {
            int heroClass = key.charAt(5) - '0';
            int gender = key.charAt(6) - '0';
            int appearance = Integer.parseInt(key.substring(7));
            // Two rows per class, one per gender; "hero:105" gives class 1, gender 0, appearance 5
            // and row 2.
            int row = (heroClass << 1) + gender;
            if (row < 0 || row >= UnitSprite.frames.length || appearance < 0
                    || appearance >= UnitSprite.frames[row].length) {
                return;
            }
            // The digits after "hero:" name the archive and images, so "hero:105" reads
            // pak/hero/105.zip and image/hero/105_0.img onwards.
            String name = key.substring(5);
            loader.addArchive("pak/hero/" + name + ".zip");
            Sprite[] states = UnitSprite.frames[row][appearance];
            for (int s = 0; s < states.length; ++s) {
                states[s] = image("image/hero/" + name + "_" + s + ".img");
            }
        }
    }
}
