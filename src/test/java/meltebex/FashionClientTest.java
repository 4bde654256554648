/*
 * Checks FashionClient's fashion stats using FakeFashion, FakeDepot and FakeHero classes that
 * carry the client's field names and INT32_MARKER. One case puts a Stats record straight into the
 * private static STATS map and applies it. The other writes the stats into a PacketBuffer and runs
 * it through readDepotNetwork before applying, which covers 32-bit values and negative interval
 * deltas. Each case uses its own FakeFashion, which keeps Object identity equality, so the first
 * case's entry stays in STATS but is never the one found by the second.
 */
package meltebex;

import app.util.PacketBuffer;

import game.FashionClient;

public final class FashionClientTest {
    public static final String INT32_MARKER = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";

    private FashionClientTest() {}

    public static void main(String[] args) throws Exception {
        verifyDirectCalculation();
        verifySignedNetworkRoundTrip();
        System.out.println("FashionClientTest OK");
    }

    private static void verifyDirectCalculation() throws Exception {
        FakeFashion fashion = new FakeFashion();
        fashion.id = 1900060301;
        // Every stat gets a different value, so a value applied to the wrong hero field changes
        // the expected totals below.
        FashionClient.Stats stats = new FashionClient.Stats();
        stats.itemId = fashion.id;
        stats.strength = 2;
        stats.dexterity = 3;
        stats.wisdom = 4;
        stats.minPhysicalDamage = 5;
        stats.maxPhysicalDamage = 6;
        stats.minMagicDamage = 7;
        stats.maxMagicDamage = 8;
        stats.physicalDefense = 9;
        stats.magicDefense = 10;
        stats.lifeRaised = 11;
        stats.manaRaised = 12;
        stats.hittingAbility = 13;
        stats.evadingAbility = 14;
        // Negative attack and step times shorten intervals: 1000 - 100 = 900 for attackTime and
        // 600 - 200 = 400 for walkSpeed; attack range 5 + 2 = 7 for attackRange.
        stats.attackTime = -100;
        stats.stepTime = -200;
        stats.attackRange = 2;

        // STATS is private and static, so it is opened by reflection and read with a null
        // receiver. The unchecked cast assumes a map keyed by the fashion object.
        java.lang.reflect.Field statsField = FashionClient.class.getDeclaredField("STATS");
        statsField.setAccessible(true);
        ((java.util.Map<Object, FashionClient.Stats>) statsField.get(null)).put(fashion, stats);

        // FakeHero.equipment holds the depot and the depot's badge holds the fashion, which links
        // the hero to the fashion key in STATS.
        FakeHero hero = new FakeHero(new FakeDepot(fashion));
        FashionClient.applyClientStats(hero);

        require(hero.minAttack == 15 && hero.maxAttack == 22
                && hero.minMagic == 19 && hero.maxMagic == 28, "attack stats");
        require(hero.defense == 15 && hero.resistance == 18
                && hero.maxHp == 201 && hero.maxMana == 212, "defense and resource stats");
        require(hero.hit == 16 && hero.evade == 17, "accuracy stats");
        require(hero.attackTime == 900 && hero.walkSpeed == 400
                && hero.attackRange == 7, "attack/movement interval and range");
    }

    private static void verifySignedNetworkRoundTrip() throws Exception {
        FakeFashion fashion = new FakeFashion();
        fashion.id = 1900060301;
        FakeDepot depot = new FakeDepot(fashion);
        FakeHero hero = new FakeHero(depot);
        // registerHero links this depot to this hero before the buffer is read.
        FashionClient.registerHero(depot, hero);

        // Writes signed 1, unsigned 10001, the fashion id, 13 unsigned stats, then signed -100,
        // -200 and 2. readDepotNetwork must consume the values in this order.
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeSigned(1);
        buffer.writeUnsigned(10001);
        buffer.writeUnsigned(fashion.id);
        // The 13 values line up with the 13 stats set by hand in the first case, strength through
        // evadingAbility. Only the first is non-zero, and 120000 is above 65535, so it survives
        // only a 32-bit read.
        for (int i = 0; i < 13; i++) {
            buffer.writeUnsigned(i == 0 ? 120000 : 0);
        }
        buffer.writeSigned(-100);
        buffer.writeSigned(-200);
        buffer.writeSigned(2);

        FashionClient.readDepotNetwork(depot, buffer);
        java.lang.reflect.Field statsField = FashionClient.class.getDeclaredField("STATS");
        statsField.setAccessible(true);
        FashionClient.Stats stats = ((java.util.Map<Object, FashionClient.Stats>)
                statsField.get(null)).get(fashion);
        require(stats != null && stats.strength == 120000, "32-bit fashion stat round trip");
        // Only the intervals and range are checked here. The -100, -200 and 2 deltas must give the
        // same 900, 400 and 7 as the first case.
        FashionClient.applyClientStats(hero);
        require(hero.attackTime == 900 && hero.walkSpeed == 400
                && hero.attackRange == 7, "signed network interval round trip");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    // The fakes copy the native client's field and method names, which FashionClient reaches by name.
    public static final class FakeFashion {
        public static final String INT32_MARKER = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
        public int id;
    }

    public static final class FakeDepot {
        public static final String INT32_MARKER = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
        public Object badge;
        /**
         * The depot has 96 item cells, all empty.
         */
        public Object[] items = new Object[96];

        FakeDepot(Object fashion) {
            badge = fashion;
        }
    }

    public static final class FakeHero {
        public static final String INT32_MARKER = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
        public Object equipment;
        public int minAttack;
        public int maxAttack;
        public int minMagic;
        public int maxMagic;
        public int defense;
        public int resistance;
        public int minPhysicalAttack;
        public int maxPhysicalAttack;
        public int minMagicAttack;
        public int maxMagicAttack;
        public int physicalDefense;
        public int magicDefense;
        public int maxHp = 100;
        public int maxMana = 100;
        public int hit;
        public int evade;
        /**
         * These defaults are the baselines that the expected values build on: 1000 - 100 gives 900
         * and 600 - 200 gives 400.
         */
        public int attackTime = 1000;
        public int walkSpeed = 600;
        public int attackRange = 5;
        public int hp = 100;
        public int mana = 100;

        FakeHero(Object depot) {
            equipment = depot;
        }

        /**
         * Does nothing, so the test sees the stat fields exactly as applyClientStats leaves them.
         */
        public void refresh() {
        }
    }
}
