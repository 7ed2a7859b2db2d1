/*
 * Holds integer Android resource ids grouped by resource kind in nested holder classes, plus
 * Styleable attribute arrays and index constants. Nothing is computed: every member is a
 * compile-time constant or a fixed array literal. No nested class can be instantiated, because
 * each has only a private constructor. Several Attr values are repeated as literals inside the
 * Styleable arrays, so the two must be kept in step by hand. Array order and index constants must
 * also agree.
 */
package app.resources3;

@SuppressWarnings("unused")
public final class AppResources {

    /**
     * A pure constant holder; the private constructor blocks instances, and every nested class
     * repeats the same pattern.
     */
    private AppResources() {
    }

    /**
     * Attribute ids. For example, attr1's value 2130968616 is also the last entry of
     * styleableAttrs1, so changing one value means changing it in both places.
     */
    public static final class Attr {
        public static final int attr1 = 2130968616;
        public static final int attr2 = 2130968867;
        public static final int attr3 = 2130968869;
        public static final int attr4 = 2130968870;
        public static final int attr5 = 2130968871;
        public static final int attr6 = 2130968872;
        public static final int attr7 = 2130968873;
        public static final int attr8 = 2130968874;
        public static final int attr9 = 2130968875;
        public static final int attr10 = 2130968876;
        public static final int attr11 = 2130968877;
        public static final int attr12 = 2130969263;

        private Attr() {
        }
    }

    /**
     * Boolean ids. Like every int here, these are compile-time constants, so Java copies the
     * literal into each caller; callers must be recompiled when a value changes.
     */
    public static final class Bool {
        public static final int bool1 = 2131099877;
        public static final int bool2 = 2131099878;
        public static final int bool3 = 2131099889;
        public static final int bool4 = 2131099891;

        private Bool() {
        }
    }

    /**
     * Dimension ids. They ascend but are not contiguous: dimen7 is 2131165286 and dimen8 jumps to
     * 2131165536. No id can be derived by adding an offset to another.
     */
    public static final class Dimen {
        public static final int dimen1 = 2131165280;
        public static final int dimen2 = 2131165281;
        public static final int dimen3 = 2131165282;
        public static final int dimen4 = 2131165283;
        public static final int dimen5 = 2131165284;
        public static final int dimen6 = 2131165285;
        public static final int dimen7 = 2131165286;
        public static final int dimen8 = 2131165536;
        public static final int dimen9 = 2131165537;
        public static final int dimen10 = 2131165538;
        public static final int dimen11 = 2131165539;
        public static final int dimen12 = 2131165540;
        public static final int dimen13 = 2131165541;
        public static final int dimen14 = 2131165542;
        public static final int dimen15 = 2131165544;
        public static final int dimen16 = 2131165549;
        public static final int dimen17 = 2131165550;
        public static final int dimen18 = 2131165552;
        public static final int dimen19 = 2131165553;
        public static final int dimen20 = 2131165554;
        public static final int dimen21 = 2131165555;
        public static final int dimen22 = 2131165556;

        private Dimen() {
        }
    }

    /**
     * Twelve drawable ids that happen to run consecutively from 2131230908 to 2131230919. Nothing
     * here guarantees that stays true, so refer to them by name.
     */
    public static final class Drawable2 {
        public static final int drawable1 = 2131230908;
        public static final int drawable2 = 2131230909;
        public static final int drawable3 = 2131230910;
        public static final int drawable4 = 2131230911;
        public static final int drawable5 = 2131230912;
        public static final int drawable6 = 2131230913;
        public static final int drawable7 = 2131230914;
        public static final int drawable8 = 2131230915;
        public static final int drawable9 = 2131230916;
        public static final int drawable10 = 2131230917;
        public static final int drawable11 = 2131230918;
        public static final int drawable12 = 2131230919;

        private Drawable2() {
        }
    }

    /**
     * View ids. Each constant in this class holds a distinct value, which a switch over them
     * needs, since Java rejects duplicate case labels.
     */
    public static final class Id {
        public static final int idUpperA = 2131296297;
        public static final int idUpperB = 2131296298;
        public static final int idUpperC = 2131296299;
        public static final int idUpperD = 2131296300;
        public static final int idUpperE = 2131296301;
        public static final int idUpperF = 2131296302;
        public static final int idUpperG = 2131296303;
        public static final int idUpperH = 2131296314;
        public static final int idUpperI = 2131296316;
        public static final int idUpperJ = 2131296317;
        public static final int idUpperK = 2131296326;
        public static final int idUpperL = 2131296328;
        public static final int idUpperM = 2131296338;
        public static final int idUpperN = 2131296341;
        public static final int idUpperO = 2131296389;
        public static final int idUpperP = 2131296414;
        public static final int idUpperQ = 2131296433;
        public static final int idUpperR = 2131296442;
        public static final int idUpperS = 2131296443;
        public static final int idUpperT = 2131296447;
        public static final int idUpperU = 2131296453;
        public static final int idUpperV = 2131296467;
        public static final int idUpperW = 2131296468;
        public static final int idUpperX = 2131296510;
        public static final int idUpperY = 2131296511;
        public static final int idUpperZ = 2131296512;
        /**
         * idLower1 to idLower26 run consecutively from 2131296271 to 2131296296, just below
         * idUpperA; the b variants sit higher and are not consecutive.
         */
        public static final int idLower1 = 2131296271;
        public static final int idLower1b = 2131296513;
        public static final int idLower2 = 2131296272;
        public static final int idLower2b = 2131296527;
        public static final int idLower3 = 2131296273;
        public static final int idLower3b = 2131296528;
        public static final int idLower4 = 2131296274;
        public static final int idLower4b = 2131296577;
        public static final int idLower5 = 2131296275;
        public static final int idLower5b = 2131296578;
        public static final int idLower6 = 2131296276;
        public static final int idLower6b = 2131296579;
        public static final int idLower7 = 2131296277;
        public static final int idLower7b = 2131296580;
        public static final int idLower8 = 2131296278;
        public static final int idLower8b = 2131296581;
        public static final int idLower9 = 2131296279;
        public static final int idLower9b = 2131296582;
        public static final int idLower10 = 2131296280;
        public static final int idLower10b = 2131296583;
        public static final int idLower11 = 2131296281;
        public static final int idLower11b = 2131296584;
        public static final int idLower12 = 2131296282;
        public static final int idLower12b = 2131296590;
        public static final int idLower13 = 2131296283;
        public static final int idLower13b = 2131296592;
        public static final int idLower14 = 2131296284;
        public static final int idLower14b = 2131296605;
        public static final int idLower15 = 2131296285;
        public static final int idLower15b = 2131296606;
        public static final int idLower16 = 2131296286;
        public static final int idLower17 = 2131296287;
        public static final int idLower18 = 2131296288;
        public static final int idLower19 = 2131296289;
        public static final int idLower20 = 2131296290;
        public static final int idLower21 = 2131296291;
        public static final int idLower22 = 2131296292;
        public static final int idLower23 = 2131296293;
        public static final int idLower24 = 2131296294;
        public static final int idLower25 = 2131296295;
        public static final int idLower26 = 2131296296;

        private Id() {
        }
    }

    public static final class Raw {
        public static final int raw1 = 2131361815;

        private Raw() {
        }
    }

    /**
     * layout1 stands apart; layout2 to layout7 run consecutively from 2131492961.
     */
    public static final class Layout2 {
        public static final int layout1 = 2131492907;
        public static final int layout2 = 2131492961;
        public static final int layout3 = 2131492962;
        public static final int layout4 = 2131492963;
        public static final int layout5 = 2131492964;
        public static final int layout6 = 2131492965;
        public static final int layout7 = 2131492966;

        private Layout2() {
        }
    }

    public static final class Text {
        public static final int text1 = 2131755640;

        private Text() {
        }
    }

    /**
     * Two consecutive runs: 2131820900 to 2131820904, then, after a gap of 233, 2131821137 to
     * 2131821138.
     */
    public static final class Plurals {
        public static final int plurals1 = 2131820900;
        public static final int plurals2 = 2131820901;
        public static final int plurals3 = 2131820902;
        public static final int plurals4 = 2131820903;
        public static final int plurals5 = 2131820904;
        public static final int plurals6 = 2131821137;
        public static final int plurals7 = 2131821138;

        private Plurals() {
        }
    }

    /**
     * Pairs int arrays of attribute ids with index constants. A TypedArray obtained for one of
     * these arrays keeps the array's order, so an index constant names a position, not an
     * attribute.
     */
    public static final class Styleable {

        /**
         * styleIndex1 to styleIndex9 cover 3 to 11. An index is only valid below the length of its
         * array, and 11 fits only the twelve-entry styleableAttrs4.
         */
        public static final int styleIndex1 = 3;
        public static final int styleIndex2 = 4;
        public static final int styleIndex3 = 5;
        public static final int styleIndex4 = 6;
        public static final int styleIndex5 = 7;
        public static final int styleIndex6 = 8;
        public static final int styleIndex7 = 9;
        public static final int styleIndex8 = 10;
        public static final int styleIndex9 = 11;
        /**
         * Numbering restarts at 0 here and again later. The runs 0 to 5 and 0 to 9 exactly span
         * the lengths of styleableAttrs2 and styleableAttrs3.
         */
        public static final int styleIndex10 = 0;
        public static final int styleIndex11 = 1;
        public static final int styleIndex12 = 0;
        public static final int styleIndex13 = 1;
        public static final int styleIndex14 = 2;
        public static final int styleIndex15 = 0;
        public static final int styleIndex16 = 1;
        public static final int styleIndex17 = 2;
        public static final int styleIndex18 = 3;
        public static final int styleIndex19 = 4;
        public static final int styleIndex20 = 5;
        public static final int styleIndex21 = 0;
        public static final int styleIndex22 = 1;
        public static final int styleIndex23 = 2;
        public static final int styleIndex24 = 3;
        public static final int styleIndex25 = 4;
        public static final int styleIndex26 = 5;
        public static final int styleIndex27 = 6;
        public static final int styleIndex28 = 7;
        public static final int styleIndex29 = 8;
        public static final int styleIndex30 = 9;
        public static final int styleIndex31 = 0;
        public static final int styleIndex32 = 1;
        public static final int styleIndex33 = 2;
        /**
         * Every array is sorted ascending. Inserting an id mid-array shifts each later entry's
         * position, so the index constants would then point at different attributes.
         */
        public static final int[] styleableAttrs1 = {
                16843173, 16843551, 2130968616
        };
        /**
         * Holds exactly the values of Attr.attr3 to Attr.attr8, written as literals.
         */
        public static final int[] styleableAttrs2 = {
                2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874
        };
        /**
         * Ends with the literal values of attr2, attr9, attr10, attr11 and attr12, in that order.
         */
        public static final int[] styleableAttrs3 = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130968867, 2130968875, 2130968876, 2130968877, 2130969263
        };
        public static final int[] styleableAttrs4 = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };
        /**
         * Only two entries, so only indices 0 and 1 are valid against it; its first value also
         * opens styleableAttrs1.
         */
        public static final int[] styleableAttrs5 = {
                16843173, 16844052
        };

        private Styleable() {
        }
    }

}
