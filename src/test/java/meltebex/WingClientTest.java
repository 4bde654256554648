/*
 * Runs as a standalone main-method test of the wing client code. It builds one WingItem with fixed
 * stats and runs a series of checks against WingClient's static entry points, using fakes whose
 * member names match the names the client looks up by reflection. Several checks seed WingClient's
 * private static maps (EQUIPPED, LOOKS, RESOURCES, SELECTION_LOOKS) by reflection before calling
 * in. The test never clears those maps, so entries from earlier checks stay present for later
 * ones. The first failure throws AssertionError and ends the run; a full pass prints one line.
 */
package meltebex;

import app.equipment.Item;

import app.util.PacketBuffer;

import game.AuraClient;
import game.MagicTreasureClient;
import game.MountClient;
import game.WingClient;
import game.WingItem;

import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class WingClientTest {
	public static void main(String[] args) throws Exception {
		// The goods-type factory must map type 10 to a WingItem before any wing behaviour is
		// tested.
		if (!(Item.create(10) instanceof WingItem)) throw new AssertionError("client goods type 10 factory");
		WingItem item = new WingItem();
		item.strength = 5; item.dexterity = 5; item.wisdom = 5;
		item.minPhysicalDamage = 10; item.maxPhysicalDamage = 20;
		item.minMagicDamage = 10; item.maxMagicDamage = 20;
		item.physicalDefense = 10; item.magicDefense = 10;
		item.lifeRaised = 100; item.manaRaised = 50;
		// stepTime is negative on purpose: the tooltip check expects it shown as 300, and the
		// stats check expects it to cut walkSpeed from 600 to 300.
		item.hittingAbility = 5; item.evadingAbility = 5; item.stepTime = -300;
		TooltipProbe tooltip = new TooltipProbe();
		// TooltipProbe joins every addLine call into one newline-separated buffer, so the check
		// below can search the whole tooltip as one string.
		WingClient.appendTooltip(tooltip, item);
		String text = tooltip.lines.toString();
		// Only three substrings are asserted: the +5 stat, the 10-20 physical damage range, and
		// 300, the magnitude of stepTime -300.
		if (text.indexOf("强壮：+5") < 0 || text.indexOf("物理攻击：10-20") < 0
				|| text.indexOf("提高移动速度：300") < 0) {
			throw new AssertionError("wing tooltip fields: " + text);
		}
		String[] obfuscated = {"app.equipment.PlayerEquipment", "app.model.ClassNames", "app.sprite.UnitSprite",
				"app.ui.panel.GameContext", "app.ui.panel.InventoryPanel", "app.ui.panel.ItemTooltip",
				"game.WingClient", "game.AuraClient", "game.AuraItem",
				"game.PetClient"};
		// Passing false to Class.forName loads each listed class without running its static
		// initializer, so only a missing class fails here.
		for (int i = 0; i < obfuscated.length; i++) {
			Class.forName(obfuscated[i], false, WingClientTest.class.getClassLoader());
		}
		verifyScaledRightClick(item);
		verifySilentWingRemoval(item);
		verifyClientStats(item);
		verifyReflectionCache();
		verifyWorldRenderer();
		verifyAuraLayerOrder();
		verifyTreasurePreservesBackWingLayer();
		verifyWingIconRenderer(item);
		verifySelectionLooks();
		System.out.println("wing client test passed");
	}

	/**
	 * Puts the wing into slot 3 of a 96-slot fake depot. The removal must both return true and
	 * null out that exact slot.
	 */
	private static void verifySilentWingRemoval(WingItem item) {
		FakeDepot depot = new FakeDepot();
		depot.items[3] = item;
		FakePanel panel = new FakePanel(depot, item);
		if (!WingClient.removeInventorySlotSilently(panel, 3) || depot.items[3] != null) {
			throw new AssertionError("wing bag slot was not silently cleared");
		}
	}

	/**
	 * FakeHero starts with every attack, defense, hit and evade field at zero, maxHp 100, maxMana
	 * 50 and walkSpeed 600. Every non-base part of the expected values must therefore come from
	 * applyClientStats.
	 */
	private static void verifyClientStats(WingItem item) throws Exception {
		FakeDepot depot = new FakeDepot();
		FakeHero hero = new FakeHero(depot);
		// EQUIPPED is keyed by the object the hero exposes as its equipment, so this put marks the
		// wing as worn without any equip packet.
		Field equipped = WingClient.class.getDeclaredField("EQUIPPED");
		equipped.setAccessible(true);
		((Map) equipped.get(null)).put(depot, item);
		WingClient.applyClientStats(hero);
		// Expected values are base plus wing: 5 + 5 + 5 = 15 is spread over the paired fields.
		// Life 100 becomes 425 and mana 50 becomes 225, so the bonus goes beyond a plain sum. A
		// stepTime of -300 turns the hero's walkSpeed from 600 into 300.
		if (hero.minAttack != 30 || hero.maxAttack != 55 || hero.minMagic != 25
				|| hero.maxMagic != 45 || hero.defense != 20 || hero.resistance != 20
				|| hero.maxHp != 425 || hero.maxMana != 225
				|| hero.hit != 10 || hero.evade != 10
				|| hero.walkSpeed != 300) {
			throw new AssertionError("client wing bonuses not applied");
		}
	}

	/**
	 * Class.getDeclaredField returns a fresh Field copy on each call. Two identical reference
	 * results from findField therefore show that lookups are cached per class and name.
	 */
	private static void verifyReflectionCache() throws Exception {
		Method method = WingClient.class.getDeclaredMethod("findField",
				Class.class, String.class);
		method.setAccessible(true);
		Field first = (Field) method.invoke(null, FakeHero.class, "walkSpeed");
		Field second = (Field) method.invoke(null, FakeHero.class, "walkSpeed");
		if (first != second) throw new AssertionError("wing renderer did not reuse its reflected fields");
	}

	/**
	 * Look id 1 is stored for the world data, and a resource is stored under "1-walk". Back and
	 * front passes together must draw exactly once, with the source offset recorded as 1000,0 for
	 * the renderer's frameIndex 5 and parentDir 4.
	 */
	private static void verifyWorldRenderer() throws Exception {
		FakeWorldData data = new FakeWorldData();
		FakeRenderer renderer = new FakeRenderer(data);
		FakeGraphics graphics = new FakeGraphics();
		Field looks = WingClient.class.getDeclaredField("LOOKS");
		looks.setAccessible(true);
		((Map) looks.get(null)).put(data, new Integer(1));
		Field resources = WingClient.class.getDeclaredField("RESOURCES");
		resources.setAccessible(true);
		((Map) resources.get(null)).put("1-walk", new Object());
		WingClient.drawWorldBack(renderer, graphics);
		WingClient.drawWorldFront(renderer, graphics);
		if (graphics.draws != 1 || graphics.sourceX != 1000 || graphics.sourceY != 0) {
			throw new AssertionError("cached wing world renderer: draws=" + graphics.draws
					+ ", source=" + graphics.sourceX + "," + graphics.sourceY);
		}
		// Packet 1910 carries the entity id followed by true; afterwards the wing must still draw,
		// so the draw count rises to 2.
		PacketBuffer attack = new PacketBuffer();
		attack.writeInt(data.id);
		attack.writeBoolean(true);
		WingClient.handle(null, 1910, packetInput(attack));
		WingClient.drawWorldBack(renderer, graphics);
		WingClient.drawWorldFront(renderer, graphics);
		if (graphics.draws != 2) throw new AssertionError("native combat state must no longer hide the wing");
		// These motion fields describe an attack animation, with hash set to the current time;
		// neither pass may draw, so the count stays at 2.
		renderer.anim.cost = 2;
		renderer.anim.flags = 800;
		renderer.anim.hash = System.currentTimeMillis();
		WingClient.drawWorldBack(renderer, graphics);
		WingClient.drawWorldFront(renderer, graphics);
		if (graphics.draws != 2) throw new AssertionError("wing must hide during attack animation");
		MountClient.resetAttackAppearanceForTest();
		// With cost back to 1 and ar changed from its default -1 to 3, the wing must draw again,
		// bringing the count to 3.
		renderer.anim.cost = 1;
		data.ar = 3;
		WingClient.drawWorldBack(renderer, graphics);
		WingClient.drawWorldFront(renderer, graphics);
		if (graphics.draws != 3) {
			throw new AssertionError("monster fashion must not hide equipped wing");
		}
	}

	/**
	 * Seeds a wing look and an aura look for the same entity, with aura back resource "A", wing
	 * "W" and aura front resource "F". Across all eight parent directions, the recorded order must
	 * be aura back, then wing, then aura front.
	 */
	private static void verifyAuraLayerOrder() throws Exception {
		FakeWorldData data = new FakeWorldData();
		FakeRenderer renderer = new FakeRenderer(data);
		Field wingLooks = WingClient.class.getDeclaredField("LOOKS");
		wingLooks.setAccessible(true);
		((Map) wingLooks.get(null)).put(data, new Integer(1));
		Field wingResources = WingClient.class.getDeclaredField("RESOURCES");
		wingResources.setAccessible(true);
		((Map) wingResources.get(null)).put("1-walk", "W");
		Field auraLooks = AuraClient.class.getDeclaredField("LOOKS");
		auraLooks.setAccessible(true);
		((Map) auraLooks.get(null)).put(data, new Integer(1));
		Field auraResources = AuraClient.class.getDeclaredField("RESOURCES");
		auraResources.setAccessible(true);
		((Map) auraResources.get(null)).put(new Integer(1), "A");
		Field auraFront = AuraClient.class.getDeclaredField("FRONT_RESOURCES");
		auraFront.setAccessible(true);
		((Map) auraFront.get(null)).put(new Integer(1), "F");
		int[] directions = {4, 5, 3, 0, 1, 2, 6, 7};
		String[] expected = {"AWF", "AWF", "AWF", "AWF", "AWF", "AWF", "AWF", "AWF"};
		for (int i = 0; i < directions.length; i++) {
			renderer.anim.parentDir = directions[i];
			// A fresh graphics fake per direction keeps the order buffer limited to that
			// direction's draws.
			FakeGraphics graphics = new FakeGraphics();
			WingClient.drawWorldBack(renderer, graphics);
			WingClient.drawWorldFront(renderer, graphics);
			if (!expected[i].equals(graphics.order.toString())) {
				throw new AssertionError("wing/aura order direction=" + directions[i]
						+ " expected=" + expected[i] + " actual=" + graphics.order);
			}
		}
	}

	/**
	 * Direction 0 is used with a treasure look read from a packet made of byte 1, seven zero bytes
	 * and an int 0.
	 */
	private static void verifyTreasurePreservesBackWingLayer() throws Exception {
		FakeWorldData data = new FakeWorldData();
		FakeRenderer renderer = new FakeRenderer(data);
		renderer.anim.parentDir = 0;
		Field looks = WingClient.class.getDeclaredField("LOOKS");
		looks.setAccessible(true);
		((Map) looks.get(null)).put(data, new Integer(1));
		Field resources = WingClient.class.getDeclaredField("RESOURCES");
		resources.setAccessible(true);
		((Map) resources.get(null)).put("1-walk", "W");
		PacketBuffer buffer = new PacketBuffer();
		buffer.writeByte(1);
		for (int i = 1; i < 8; i++) buffer.writeByte(0);
		buffer.writeInt(0);
		MagicTreasureClient.readLook(data, packetInput(buffer));
		FakeGraphics graphics = new FakeGraphics();
		WingClient.drawWorldBack(renderer, graphics);
		// The back pass alone must already draw the wing once.
		if (graphics.draws != 1) {
			throw new AssertionError("back wing must remain in its native pre-body pass");
		}
		WingClient.drawWorldFront(renderer, graphics);
		// The front pass must add nothing for this direction.
		if (graphics.draws != 1) {
			throw new AssertionError("back direction must not gain a full post-body wing");
		}
		WingClient.drawTreasureCover(renderer, graphics);
		// The cover pass adds three draws, all counted as "W" cutouts. The single full 200x200
		// draw is the one from the back pass.
		if (graphics.draws != 4 || graphics.fullWingDraws != 1
				|| graphics.cutoutWingDraws != 3) {
			throw new AssertionError("treasure wing cover must exclude owner body: draws="
					+ graphics.draws + ", full=" + graphics.fullWingDraws
					+ ", cutout=" + graphics.cutoutWingDraws);
		}
	}

	/**
	 * drawItemIcon must report success and issue exactly one drawSpriteRegion call.
	 */
	private static void verifyWingIconRenderer(WingItem item) {
		FakeGraphics graphics = new FakeGraphics();
		boolean cached = WingClient.drawItemIcon(graphics, item, 10, 20, false);
		if (!cached || graphics.iconDraws != 1) throw new AssertionError("cached wing icon renderer");
	}

	private static void verifySelectionLooks() throws Exception {
		Object data = new Object();
		PacketBuffer input = new PacketBuffer();
		// Writes a leading byte 1, then eleven bytes where only the second is 7. The check expects
		// [1, 0, 7], so the stored array keeps the leading byte followed by the rest in order;
		// only three entries are asserted.
		input.writeByte(1); for (int index = 0; index < 11; index++) input.writeByte(index == 1 ? 7 : 0);
		byte[] bytes = new byte[input.length()];
		System.arraycopy(input.data(), 0, bytes, 0, bytes.length);
		// A plain Object serves as the key, so the look is stored per key without reading any
		// fields from it.
		WingClient.readSelectionLooks(data, new PacketBuffer(bytes));
		Field looks = WingClient.class.getDeclaredField("SELECTION_LOOKS");
		looks.setAccessible(true);
		int[] actual = (int[]) ((Map) looks.get(null)).get(data);
		if (actual == null || actual[0] != 1 || actual[1] != 0 || actual[2] != 7) {
			throw new AssertionError("character-selection wing looks");
		}
	}

	/**
	 * Copies only the first length() bytes of data() into a new buffer, so reading starts at
	 * offset zero and stops where writing ended.
	 */
	private static PacketBuffer packetInput(PacketBuffer output) {
		byte[] bytes = new byte[output.length()];
		System.arraycopy(output.data(), 0, bytes, 0, bytes.length);
		return new PacketBuffer(bytes);
	}

	private static void verifyScaledRightClick(WingItem item) throws Exception {
		Object depot = new Object();
		FakePanel panel = new FakePanel(depot, item);
		Field equipped = WingClient.class.getDeclaredField("EQUIPPED");
		equipped.setAccessible(true);
		((Map) equipped.get(null)).put(depot, item);
		// Event id 502 is MOUSE_RELEASED and button 3 is the right button; the click lands at
		// 340,170 with a click count of 1.
		boolean consumed = WingClient.handleInventoryMouse(panel,
				new MouseEvent(new Canvas(), 502, System.currentTimeMillis(), 0,
						340, 170, 1, false, 3));
		if (!consumed) throw new AssertionError("selected wing slot right click not handled");
		// The unequip request must go out through panel.root.getServer() with opcode 611.
		if (panel.root.getServer().opcode != 611) {
			throw new AssertionError("wrong wing unequip opcode: " + panel.root.getServer().opcode);
		}
	}

	// The fakes below mirror the game's member names, which the client code resolves by reflection.
	private static final class TooltipProbe {
		/**
		 * Each line ends with a newline and the color argument is ignored, so only the text can be
		 * asserted.
		 */
		private final StringBuffer lines = new StringBuffer();
		private void addLine(String text, int color) { lines.append(text).append('\n'); }
	}

	/**
	 * equipment is the key looked up in EQUIPPED, and selectedItem is the item the right-click
	 * check acts on.
	 */
	public static final class FakePanel {
		private final FakeRoot root = new FakeRoot();
		private final Object equipment;
		private final Object selectedItem;
		/**
		 * The panel's selectedSlot value of 412 feeds the scaled hit test used by the right-click check.
		 */
		private final int selectedSlot = 412;

		private FakePanel(Object owner, Object item) {
			this.equipment = owner;
			this.selectedItem = item;
		}

		public void repaint() {}
	}

	public static final class FakeNetwork {
		/**
		 * Keeps only the last opcode sent, and -1 means nothing was sent.
		 */
		private int opcode = -1;
		public void sendPacket(int opcode, PacketBuffer packet) { this.opcode = opcode; }
	}

	public static final class FakeRoot {
		private final FakeNetwork network = new FakeNetwork();
		public FakeNetwork getServer() { return network; }
	}

	public static final class FakeDepot {
		/**
		 * Provides 96 inventory slots; badge stays null.
		 */
		private final Object[] items = new Object[96];
		private final Object badge = null;
	}

	public static final class FakeHero {
		public final Object equipment;
		public int minAttack, maxAttack, minMagic, maxMagic, defense, resistance;
		public int minPhysicalAttack, maxPhysicalAttack, minMagicAttack, maxMagicAttack;
		public int physicalDefense, magicDefense, maxHp = 100, maxMana = 50;
		/**
		 * The check reads only the short-named fields; the longer physical and magic fields stay
		 * as declared.
		 */
		public int hit, evade, walkSpeed = 600, hp = 100, mana = 50;

		private FakeHero(Object owner) { this.equipment = owner; }
	}

	public static final class FakeWorldData {
		/**
		 * This id is the value written into the 1910 packet, tying that packet to this entity.
		 */
		public int id = 99123;
		public int ar = -1;
		public int hp = 100;
	}

	public static final class FakeMotion {
		/**
		 * cost, flags and hash are the fields the tests change to switch between normal and attack
		 * motion.
		 */
		private int cost = 1;
		private int parentDir = 4;
		private int flags;
		private long hash;
	}

	public static final class FakeRenderer {
		/**
		 * frameIndex 5 is the frame behind the 1000,0 source offset expected in the world renderer
		 * check.
		 */
		private int posX = 300, posY = 300, frameIndex = 5;
		private final FakeMotion anim = new FakeMotion();
		private final FakeWorldData data;

		private FakeRenderer(FakeWorldData data) { this.data = data; }
		public FakeWorldData getInfo() { return data; }
	}

	public static final class FakeGraphics {
		private int draws;
		private int sourceX, sourceY;
		private int iconDraws;
		private int fullWingDraws, cutoutWingDraws;
		private final StringBuffer order = new StringBuffer();

		/**
		 * Every call counts as a draw, and String images are also appended to order. A 200x200
		 * size counts as a full wing draw, while any other size with image "W" counts as a cutout.
		 * The source coordinates are overwritten on each call, so only the last draw's offset is
		 * kept.
		 */
		public void drawSpriteClipped(Object image, int destinationX, int destinationY,
				int sourceX, int sourceY, int width, int height, int first, int last) {
			draws++;
			if (image instanceof String) {
				order.append((String) image);
				if (width == 200 && height == 200) fullWingDraws++;
				else if ("W".equals(image)) cutoutWingDraws++;
			}
			this.sourceX = sourceX;
			this.sourceY = sourceY;
		}

		/**
		 * Counts icon draws only, ignoring every argument.
		 */
		public void drawSpriteRegion(Object image, int x, int y, int width, int height,
				int bag, int index) { iconDraws++; }
	}
}
