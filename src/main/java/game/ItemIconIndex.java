/*
 * Maps an item id to the base name of its icon image through one switch statement, keeping no
 * state; ItemIconClient turns the name into the path image/itemicons/<name>.img. Many ids share a
 * name, so the map is many-to-one, and an id with no case yields null, which makes drawItemIcon
 * return false without drawing.
 */
package game;

public final class ItemIconIndex {

    public static final String FIRST_LAUNCH_MARKER =
            "ANYING_FIRST_LAUNCH_ITEM_ICONS_V1";

    private ItemIconIndex() {
    }

    /**
     * All case labels fit in a signed int, the largest being 2000000703. Changing a returned name
     * needs a matching .img entry in the archive, or image() marks the new name missing and the
     * icon is not drawn.
     */
    public static String resource(int itemId) {
        switch (itemId) {
            // Each of these five ids gets a name that embeds the id itself, so each needs its own
            // image file.
            case 1333500201: return "ticket-1333500201";
            case 1333500202: return "ticket-1333500202";
            case 1333500203: return "ticket-1333500203";
            case 1333600101: return "ticket-1333600101";
            case 1333600102: return "ticket-1333600102";
            // Six ids stepping by 30, from 1333740030 to 1333740180, share one image. For example,
            // 1333740090 returns "mythic-jar", while 1333740100 matches no case and returns null.
            case 1333740030: case 1333740060: case 1333740090:
            case 1333740120: case 1333740150: case 1333740180:
                return "mythic-jar";
            // Same layout as the group above, starting at base 1333750030: six ids stepping by 30
            // share one name.
            case 1333750030: case 1333750060: case 1333750090:
            case 1333750120: case 1333750150: case 1333750180:
                return "ancient-jar";
            case 1333770001: return "monthly-card-standard";
            case 1333770002: return "monthly-card-deluxe";
            // The suffix equals the id's last digit, so 1333791005 returns "rift-blueprint-5".
            // There are no cases for ids ending in 1 or 2 in this run, and those return null.
            case 1333791003: return "rift-blueprint-3";
            case 1333791004: return "rift-blueprint-4";
            case 1333791005: return "rift-blueprint-5";
            case 1333791006: return "rift-blueprint-6";
            // Here too the suffix equals the last digit, 1 to 6, with each id getting its own
            // image.
            case 1333792001: return "rift-treasure-1";
            case 1333792002: return "rift-treasure-2";
            case 1333792003: return "rift-treasure-3";
            case 1333792004: return "rift-treasure-4";
            case 1333792005: return "rift-treasure-5";
            case 1333792006: return "rift-treasure-6";
            // Two adjacent ids share one image.
            case 1334000001: case 1334000002: return "pet-incubator";
            // The ids 1334000401 and 1334000402 reuse the images named after 1334000101 and
            // 1334000102, so each of those files serves two ids.
            case 1334000101: case 1334000401: return "pet-egg-1334000101";
            case 1334000102: case 1334000402: return "pet-token-1334000102";
            case 1334000201: return "pet-egg-1334000201";
            case 1334000202: return "pet-token-1334000202";
            case 1334000301: return "pet-egg-1334000301";
            case 1334000302: return "pet-token-1334000302";
            // From here to 1334001902, an id ending in 01 returns "pet-egg-<id>" and one ending in
            // 02 returns "pet-token-<id>". Every id has its own file, so adding a pair means
            // adding two images.
            case 1334001101: return "pet-egg-1334001101";
            case 1334001102: return "pet-token-1334001102";
            case 1334001201: return "pet-egg-1334001201";
            case 1334001202: return "pet-token-1334001202";
            case 1334001301: return "pet-egg-1334001301";
            case 1334001302: return "pet-token-1334001302";
            case 1334001401: return "pet-egg-1334001401";
            case 1334001402: return "pet-token-1334001402";
            case 1334001501: return "pet-egg-1334001501";
            case 1334001502: return "pet-token-1334001502";
            case 1334001601: return "pet-egg-1334001601";
            case 1334001602: return "pet-token-1334001602";
            case 1334001701: return "pet-egg-1334001701";
            case 1334001702: return "pet-token-1334001702";
            case 1334001801: return "pet-egg-1334001801";
            case 1334001802: return "pet-token-1334001802";
            case 1334001901: return "pet-egg-1334001901";
            case 1334001902: return "pet-token-1334001902";
            // Single ids with their own names, listed between the pet pairs and the book run.
            case 1334002601: return "divine-beast-stone";
            case 1334002801: return "pet-egg-1334002801";
            case 1334002901: return "pet-egg-1334002901";
            // The book suffix cannot be computed from the id: 1334010001 gives 60 and 1334010002
            // gives 49. Any new book must be added as an explicit case, not derived by arithmetic.
            case 1334010001: return "beast-book-60";
            case 1334010002: return "beast-book-49";
            case 1334010003: return "beast-book-30";
            case 1334010004: return "beast-book-58";
            case 1334010005: return "beast-book-9";
            case 1334010006: return "beast-book-41";
            case 1334010007: return "beast-book-64";
            case 1334010008: return "beast-book-40";
            case 1334010009: return "beast-book-48";
            case 1334010010: return "beast-book-32";
            case 1334010011: return "beast-book-33";
            // Here each id has a twin 50 higher that returns the same name. For example,
            // 1334010062 returns "beast-book-25", the same as 1334010012.
            case 1334010012: case 1334010062: return "beast-book-25";
            case 1334010013: case 1334010063: return "beast-book-42";
            case 1334010014: case 1334010064: return "beast-book-3";
            case 1334010015: case 1334010065: return "beast-book-8";
            case 1334010016: case 1334010066: return "beast-book-61";
            case 1334010017: case 1334010067: return "beast-book-38";
            // These six ids have no twin and each maps to a single name.
            case 1334010018: return "beast-book-69";
            case 1334010019: return "beast-book-51";
            case 1334010020: return "beast-book-54";
            case 1334010021: return "beast-book-5";
            case 1334010022: return "beast-book-10";
            case 1334010023: return "beast-book-70";
            // The twins in this block are 44 higher: 1334010024 pairs with 1334010068, up through
            // 1334010031 with 1334010075.
            case 1334010024: case 1334010068: return "beast-book-13";
            case 1334010025: case 1334010069: return "beast-book-20";
            case 1334010026: case 1334010070: return "beast-book-26";
            case 1334010027: case 1334010071: return "beast-book-35";
            case 1334010028: case 1334010072: return "beast-book-17";
            case 1334010029: case 1334010073: return "beast-book-6";
            case 1334010030: case 1334010074: return "beast-book-27";
            case 1334010031: case 1334010075: return "beast-book-28";
            // Seventeen single ids, from 1334010032 to 1334010048.
            case 1334010032: return "beast-book-56";
            case 1334010033: return "beast-book-45";
            case 1334010034: return "beast-book-62";
            case 1334010035: return "beast-book-44";
            case 1334010036: return "beast-book-67";
            case 1334010037: return "beast-book-66";
            case 1334010038: return "beast-book-63";
            case 1334010039: return "beast-book-43";
            case 1334010040: return "beast-book-52";
            case 1334010041: return "beast-book-24";
            case 1334010042: return "beast-book-59";
            case 1334010043: return "beast-book-22";
            case 1334010044: return "beast-book-65";
            case 1334010045: return "beast-book-46";
            case 1334010046: return "beast-book-47";
            case 1334010047: return "beast-book-2";
            case 1334010048: return "beast-book-53";
            // The twins in this block are 27 higher: 1334010049 pairs with 1334010076, up through
            // 1334010061 with 1334010088.
            case 1334010049: case 1334010076: return "beast-book-55";
            case 1334010050: case 1334010077: return "beast-book-37";
            case 1334010051: case 1334010078: return "beast-book-36";
            case 1334010052: case 1334010079: return "beast-book-4";
            case 1334010053: case 1334010080: return "beast-book-34";
            case 1334010054: case 1334010081: return "beast-book-29";
            case 1334010055: case 1334010082: return "beast-book-7";
            case 1334010056: case 1334010083: return "beast-book-23";
            case 1334010057: case 1334010084: return "beast-book-14";
            case 1334010058: case 1334010085: return "beast-book-15";
            case 1334010059: case 1334010086: return "beast-book-50";
            case 1334010060: case 1334010087: return "beast-book-31";
            case 1334010061: case 1334010088: return "beast-book-57";
            // The last run maps 1334010089 to 1334010095 one to one, then folds 1334010096 and
            // 1334010097 into "beast-book-16" and 1334010098 and 1334010099 into "beast-book-12".
            case 1334010089: return "beast-book-68";
            case 1334010090: return "beast-book-1";
            case 1334010091: return "beast-book-39";
            case 1334010092: return "beast-book-19";
            case 1334010093: return "beast-book-11";
            case 1334010094: return "beast-book-21";
            case 1334010095: return "beast-book-18";
            case 1334010096: case 1334010097: return "beast-book-16";
            case 1334010098: case 1334010099: return "beast-book-12";
            // Ids in the 1433003xxx range: four ash ids that name themselves and four fragment ids
            // with fixed names.
            case 1433003002: return "yuanbao-crystal";
            case 1433003101: return "ash-1433003101";
            case 1433003102: return "ash-1433003102";
            case 1433003103: return "ash-1433003103";
            case 1433003104: return "ash-1433003104";
            case 1433003201: return "fragment-wing";
            case 1433003202: return "fragment-aura";
            case 1433003203: return "fragment-title";
            case 1433003204: return "fragment-fashion";
            // Each of these three scroll ids embeds its own id in the name.
            case 1632110001: return "late-boss-scroll-1632110001";
            case 1632110002: return "late-boss-scroll-1632110002";
            case 1632110003: return "late-boss-scroll-1632110003";
            // Eleven consecutive ids, 1633082201 to 1633082211, all return "journey-supplies";
            // from 1633082212 onward each id has its own name.
            case 1633082201: case 1633082202: case 1633082203:
            case 1633082204: case 1633082205: case 1633082206:
            case 1633082207: case 1633082208: case 1633082209:
            case 1633082210: case 1633082211:
                return "journey-supplies";
            case 1633082212: return "starter-pet-gift";
            case 1633082213: return "pet-loot-1633082213";
            case 1633082214: return "pet-loot-1633082214";
            case 1633082215: return "pet-loot-1633082215";
            // Two separate bundle images, one per id.
            case 1633089001: return "first-launch-bundle-standard";
            case 1633089002: return "first-launch-bundle-deluxe";
            // Five families follow the jar layout: six ids per family stepping by 30 from base
            // ...030 to ...180, with one image per family. For example, 1633720120 returns
            // "yuanbao-scroll" and 1633700150 returns "experience-scroll".
            case 1633700030: case 1633700060: case 1633700090:
            case 1633700120: case 1633700150: case 1633700180:
                return "experience-scroll";
            case 1633710030: case 1633710060: case 1633710090:
            case 1633710120: case 1633710150: case 1633710180:
                return "money-scroll";
            case 1633720030: case 1633720060: case 1633720090:
            case 1633720120: case 1633720150: case 1633720180:
                return "yuanbao-scroll";
            // This group steps by 20, from 1633730020 to 1633730120, and each id gets its own
            // name, unlike the shared families around it.
            case 1633730020: return "abyss-scroll-1633730020";
            case 1633730040: return "abyss-scroll-1633730040";
            case 1633730060: return "abyss-scroll-1633730060";
            case 1633730080: return "abyss-scroll-1633730080";
            case 1633730100: return "abyss-scroll-1633730100";
            case 1633730120: return "abyss-scroll-1633730120";
            case 1633740030: case 1633740060: case 1633740090:
            case 1633740120: case 1633740150: case 1633740180:
                return "crystal-scroll";
            case 1633750030: case 1633750060: case 1633750090:
            case 1633750120: case 1633750150: case 1633750180:
                return "gem-scroll";
            // Wing ids 2000000100 to 2000000114 name themselves; 2000000103 has no case and
            // returns null.
            case 2000000100: return "wing-2000000100";
            case 2000000101: return "wing-2000000101";
            case 2000000102: return "wing-2000000102";
            case 2000000104: return "wing-2000000104";
            case 2000000105: return "wing-2000000105";
            case 2000000106: return "wing-2000000106";
            case 2000000107: return "wing-2000000107";
            case 2000000108: return "wing-2000000108";
            case 2000000109: return "wing-2000000109";
            case 2000000110: return "wing-2000000110";
            case 2000000111: return "wing-2000000111";
            case 2000000112: return "wing-2000000112";
            case 2000000113: return "wing-2000000113";
            case 2000000114: return "wing-2000000114";
            // Aura ids 2000000200 to 2000000217 name themselves; 2000000204 has no case and
            // returns null.
            case 2000000200: return "aura-2000000200";
            case 2000000201: return "aura-2000000201";
            case 2000000202: return "aura-2000000202";
            case 2000000203: return "aura-2000000203";
            case 2000000205: return "aura-2000000205";
            case 2000000206: return "aura-2000000206";
            case 2000000207: return "aura-2000000207";
            case 2000000208: return "aura-2000000208";
            case 2000000209: return "aura-2000000209";
            case 2000000210: return "aura-2000000210";
            case 2000000211: return "aura-2000000211";
            case 2000000212: return "aura-2000000212";
            case 2000000213: return "aura-2000000213";
            case 2000000214: return "aura-2000000214";
            case 2000000215: return "aura-2000000215";
            case 2000000216: return "aura-2000000216";
            case 2000000217: return "aura-2000000217";
            case 2000000310: return "equipment-drill";
            // Sixty-two contiguous ids, 2000000400 to 2000000461, each return "title-<id>".
            case 2000000400: return "title-2000000400";
            case 2000000401: return "title-2000000401";
            case 2000000402: return "title-2000000402";
            case 2000000403: return "title-2000000403";
            case 2000000404: return "title-2000000404";
            case 2000000405: return "title-2000000405";
            case 2000000406: return "title-2000000406";
            case 2000000407: return "title-2000000407";
            case 2000000408: return "title-2000000408";
            case 2000000409: return "title-2000000409";
            case 2000000410: return "title-2000000410";
            case 2000000411: return "title-2000000411";
            case 2000000412: return "title-2000000412";
            case 2000000413: return "title-2000000413";
            case 2000000414: return "title-2000000414";
            case 2000000415: return "title-2000000415";
            case 2000000416: return "title-2000000416";
            case 2000000417: return "title-2000000417";
            case 2000000418: return "title-2000000418";
            case 2000000419: return "title-2000000419";
            case 2000000420: return "title-2000000420";
            case 2000000421: return "title-2000000421";
            case 2000000422: return "title-2000000422";
            case 2000000423: return "title-2000000423";
            case 2000000424: return "title-2000000424";
            case 2000000425: return "title-2000000425";
            case 2000000426: return "title-2000000426";
            case 2000000427: return "title-2000000427";
            case 2000000428: return "title-2000000428";
            case 2000000429: return "title-2000000429";
            case 2000000430: return "title-2000000430";
            case 2000000431: return "title-2000000431";
            case 2000000432: return "title-2000000432";
            case 2000000433: return "title-2000000433";
            case 2000000434: return "title-2000000434";
            case 2000000435: return "title-2000000435";
            case 2000000436: return "title-2000000436";
            case 2000000437: return "title-2000000437";
            case 2000000438: return "title-2000000438";
            case 2000000439: return "title-2000000439";
            case 2000000440: return "title-2000000440";
            case 2000000441: return "title-2000000441";
            case 2000000442: return "title-2000000442";
            case 2000000443: return "title-2000000443";
            case 2000000444: return "title-2000000444";
            case 2000000445: return "title-2000000445";
            case 2000000446: return "title-2000000446";
            case 2000000447: return "title-2000000447";
            case 2000000448: return "title-2000000448";
            case 2000000449: return "title-2000000449";
            case 2000000450: return "title-2000000450";
            case 2000000451: return "title-2000000451";
            case 2000000452: return "title-2000000452";
            case 2000000453: return "title-2000000453";
            case 2000000454: return "title-2000000454";
            case 2000000455: return "title-2000000455";
            case 2000000456: return "title-2000000456";
            case 2000000457: return "title-2000000457";
            case 2000000458: return "title-2000000458";
            case 2000000459: return "title-2000000459";
            case 2000000460: return "title-2000000460";
            case 2000000461: return "title-2000000461";
            // Every id from 2000000503 to 2000000535 maps to one of treasure-4 through
            // treasure-15, with two to four ids per name. For example, 2000000516 returns
            // "treasure-4", the same as 2000000503.
            case 2000000503: case 2000000516: case 2000000528: case 2000000533:
                return "treasure-4";
            case 2000000504: case 2000000515: case 2000000527: case 2000000534:
                return "treasure-5";
            case 2000000505: case 2000000518: case 2000000535:
                return "treasure-6";
            case 2000000506: case 2000000521: case 2000000530:
                return "treasure-7";
            case 2000000507: case 2000000517: case 2000000529:
                return "treasure-8";
            case 2000000508: case 2000000520: return "treasure-9";
            case 2000000509: case 2000000519: return "treasure-10";
            case 2000000510: case 2000000524: case 2000000531:
                return "treasure-11";
            case 2000000511: case 2000000522: return "treasure-12";
            case 2000000512: case 2000000525: return "treasure-13";
            case 2000000513: case 2000000523: case 2000000532:
                return "treasure-14";
            case 2000000514: case 2000000526: return "treasure-15";
            // Both 2000000600 and 2000000610 give "mount-1", and ids 601 to 609 give a suffix of
            // the last digit plus one. For example, 2000000605 returns "mount-6".
            case 2000000600: case 2000000610: return "mount-1";
            case 2000000601: return "mount-2";
            case 2000000602: return "mount-3";
            case 2000000603: return "mount-4";
            case 2000000604: return "mount-5";
            case 2000000605: return "mount-6";
            case 2000000606: return "mount-7";
            case 2000000607: return "mount-8";
            case 2000000608: return "mount-9";
            case 2000000609: return "mount-10";
            // Two more ids share the final mount image.
            case 2000000611: case 2000000612: return "mount-11";
            // Each frame id names itself.
            case 2000000700: return "avatar-frame-2000000700";
            case 2000000701: return "avatar-frame-2000000701";
            case 2000000702: return "avatar-frame-2000000702";
            case 2000000703: return "avatar-frame-2000000703";
            // No exception is thrown for an unknown id: a negative id or one missing from the list
            // also yields null.
            default: return null;
        }
    }
}
