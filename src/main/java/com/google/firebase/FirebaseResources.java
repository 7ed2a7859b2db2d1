package com.google.firebase;

/**
 * Holds resource IDs as int constants in one nested class per resource kind. Each field is a
 * compile-time constant, so javac copies its value into every class that reads it; changing a
 * value here has no effect on callers until they are recompiled too.
 */
public final class FirebaseResources {
    /**
     * No instances: every member is static, and each nested class likewise has only a private
     * constructor.
     */
    private FirebaseResources() {
    }

    /**
     * Every value here also appears inside at least one Styleable array, for example attrRef1
     * (2130968616) as the last entry of arrayRef1. Renumbering an attribute means updating both
     * places.
     */
    public static final class Attr {
        public static final int attrRef1 = 2130968616;
        public static final int attrRef2 = 2130968772;
        public static final int attrRef3 = 2130968867;
        public static final int attrRef4 = 2130968869;
        public static final int attrRef5 = 2130968870;
        public static final int attrRef6 = 2130968871;
        public static final int attrRef7 = 2130968872;
        public static final int attrRef8 = 2130968873;
        public static final int attrRef9 = 2130968874;
        public static final int attrRef10 = 2130968875;
        public static final int attrRef11 = 2130968876;
        public static final int attrRef12 = 2130968877;
        public static final int attrRef13 = 2130968942;
        public static final int attrRef14 = 2130968970;
        public static final int attrRef15 = 2130968971;
        public static final int attrRef16 = 2130968972;
        public static final int attrRef17 = 2130968975;
        public static final int attrRef18 = 2130968976;
        public static final int attrRef19 = 2130968977;
        public static final int attrRef20 = 2130969144;
        public static final int attrRef21 = 2130969263;

        private Attr() {
        }
    }

    public static final class Color2 {
        public static final int colorRef1 = 2131099877;
        public static final int colorRef2 = 2131099878;
        public static final int colorRef3 = 2131099889;
        public static final int colorRef4 = 2131099891;

        private Color2() {
        }
    }

    public static final class Dimen {
        public static final int dimenRef1 = 2131165280;
        public static final int dimenRef2 = 2131165281;
        public static final int dimenRef3 = 2131165282;
        public static final int dimenRef4 = 2131165283;
        public static final int dimenRef5 = 2131165284;
        public static final int dimenRef6 = 2131165285;
        public static final int dimenRef7 = 2131165286;
        public static final int dimenRef8 = 2131165536;
        public static final int dimenRef9 = 2131165537;
        public static final int dimenRef10 = 2131165538;
        public static final int dimenRef11 = 2131165539;
        public static final int dimenRef12 = 2131165540;
        public static final int dimenRef13 = 2131165541;
        public static final int dimenRef14 = 2131165542;
        public static final int dimenRef15 = 2131165544;
        public static final int dimenRef16 = 2131165549;
        public static final int dimenRef17 = 2131165550;
        public static final int dimenRef18 = 2131165552;
        public static final int dimenRef19 = 2131165553;
        public static final int dimenRef20 = 2131165554;
        public static final int dimenRef21 = 2131165555;
        public static final int dimenRef22 = 2131165556;

        private Dimen() {
        }
    }

    public static final class Drawable2 {
        public static final int drawableRef1 = 2131230908;
        public static final int drawableRef2 = 2131230909;
        public static final int drawableRef3 = 2131230910;
        public static final int drawableRef4 = 2131230911;
        public static final int drawableRef5 = 2131230912;
        public static final int drawableRef6 = 2131230913;
        public static final int drawableRef7 = 2131230914;
        public static final int drawableRef8 = 2131230915;
        public static final int drawableRef9 = 2131230916;
        public static final int drawableRef10 = 2131230917;
        public static final int drawableRef11 = 2131230918;
        public static final int drawableRef12 = 2131230919;

        private Drawable2() {
        }
    }

    /**
     * The IDs are unique, but from idRef27 on the values alternate between two ranges (2131296271,
     * then 2131296509, then 2131296272, ...). The numeric suffix says nothing about numeric order.
     */
    public static final class Id {
        public static final int idRef1 = 2131296297;
        public static final int idRef2 = 2131296298;
        public static final int idRef3 = 2131296299;
        public static final int idRef4 = 2131296300;
        public static final int idRef5 = 2131296301;
        public static final int idRef6 = 2131296302;
        public static final int idRef7 = 2131296303;
        public static final int idRef8 = 2131296314;
        public static final int idRef9 = 2131296316;
        public static final int idRef10 = 2131296317;
        public static final int idRef11 = 2131296326;
        public static final int idRef12 = 2131296328;
        public static final int idRef13 = 2131296338;
        public static final int idRef14 = 2131296341;
        public static final int idRef15 = 2131296342;
        public static final int idRef16 = 2131296389;
        public static final int idRef17 = 2131296414;
        public static final int idRef18 = 2131296419;
        public static final int idRef19 = 2131296433;
        public static final int idRef20 = 2131296442;
        public static final int idRef21 = 2131296443;
        public static final int idRef22 = 2131296447;
        public static final int idRef23 = 2131296453;
        public static final int idRef24 = 2131296466;
        public static final int idRef25 = 2131296467;
        public static final int idRef26 = 2131296468;
        public static final int idRef27 = 2131296271;
        public static final int idRef28 = 2131296509;
        public static final int idRef29 = 2131296272;
        public static final int idRef30 = 2131296510;
        public static final int idRef31 = 2131296273;
        public static final int idRef32 = 2131296511;
        public static final int idRef33 = 2131296274;
        public static final int idRef34 = 2131296512;
        public static final int idRef35 = 2131296275;
        public static final int idRef36 = 2131296513;
        public static final int idRef37 = 2131296276;
        public static final int idRef38 = 2131296526;
        public static final int idRef39 = 2131296277;
        public static final int idRef40 = 2131296527;
        public static final int idRef41 = 2131296278;
        public static final int idRef42 = 2131296528;
        public static final int idRef43 = 2131296279;
        public static final int idRef44 = 2131296572;
        public static final int idRef45 = 2131296280;
        public static final int idRef46 = 2131296577;
        public static final int idRef47 = 2131296281;
        public static final int idRef48 = 2131296578;
        public static final int idRef49 = 2131296282;
        public static final int idRef50 = 2131296579;
        public static final int idRef51 = 2131296283;
        public static final int idRef52 = 2131296580;
        public static final int idRef53 = 2131296284;
        public static final int idRef54 = 2131296581;
        public static final int idRef55 = 2131296285;
        public static final int idRef56 = 2131296582;
        public static final int idRef57 = 2131296286;
        public static final int idRef58 = 2131296583;
        public static final int idRef59 = 2131296287;
        public static final int idRef60 = 2131296584;
        public static final int idRef61 = 2131296288;
        public static final int idRef62 = 2131296590;
        public static final int idRef63 = 2131296289;
        public static final int idRef64 = 2131296592;
        public static final int idRef65 = 2131296290;
        public static final int idRef66 = 2131296605;
        public static final int idRef67 = 2131296291;
        public static final int idRef68 = 2131296606;
        public static final int idRef69 = 2131296292;
        public static final int idRef70 = 2131296609;
        public static final int idRef71 = 2131296293;
        public static final int idRef72 = 2131296294;
        public static final int idRef73 = 2131296295;
        public static final int idRef74 = 2131296296;

        private Id() {
        }
    }

    /**
     * Inside FirebaseResources the simple name Integer resolves to this nested class, not
     * java.lang.Integer. Code in this file that needs the boxed type must write java.lang.Integer.
     */
    public static final class Integer {
        public static final int integerRef1 = 2131361801;
        public static final int integerRef2 = 2131361815;

        private Integer() {
        }
    }

    public static final class Layout2 {
        public static final int layoutRef1 = 2131492907;
        public static final int layoutRef2 = 2131492961;
        public static final int layoutRef3 = 2131492962;
        public static final int layoutRef4 = 2131492963;
        public static final int layoutRef5 = 2131492964;
        public static final int layoutRef6 = 2131492965;
        public static final int layoutRef7 = 2131492966;

        private Layout2() {
        }
    }

    public static final class Strings {
        public static final int stringRef1 = 2131755104;
        public static final int stringRef2 = 2131755640;

        private Strings() {
        }
    }

    public static final class Style {
        public static final int styleRef1 = 2131820900;
        public static final int styleRef2 = 2131820901;
        public static final int styleRef3 = 2131820902;
        public static final int styleRef4 = 2131820903;
        public static final int styleRef5 = 2131820904;
        public static final int styleRef6 = 2131821137;
        public static final int styleRef7 = 2131821138;
        public static final int styleRef8 = 2131821246;

        private Style() {
        }
    }

    /**
     * Each array lists attribute IDs in ascending numeric order. The indexRef constants below are
     * positions within these arrays, so inserting, removing or reordering an entry shifts every
     * later index and silently reads the wrong attribute.
     */
    public static final class Styleable {
        /**
         * Only the last entry, 2130968616, is declared in Attr (as attrRef1). The two smaller
         * values are not declared in this file.
         */
        public static final int[] arrayRef1 = { 16843173, 16843551, 2130968616 };
        public static final int[] arrayRef2 = { 2130968942, 2130969144 };
        /**
         * All entries after the first match attrRef14 to attrRef19 in order. The first entry,
         * 16842931, is not declared in Attr.
         */
        public static final int[] arrayRef3 = { 16842931, 2130968970,
                2130968971, 2130968972,
                2130968975, 2130968976,
                2130968977 };
        public static final int[] arrayRef4 = { 2130968869, 2130968870,
                2130968871, 2130968872,
                2130968873, 2130968874 };
        /**
         * This array mixes five values not declared in Attr with attrRef3, attrRef10 to attrRef12
         * and attrRef21. With 10 entries, valid indices run from 0 to 9.
         */
        public static final int[] arrayRef5 = { 16844082, 16844083,
                16844095, 16844143,
                16844144, 2130968867,
                2130968875, 2130968876,
                2130968877, 2130969263 };
        public static final int[] arrayRef6 = { 16843165, 16843166,
                16843169, 16843170,
                16843171, 16843172,
                16843265, 16843275,
                16844048, 16844049,
                16844050, 16844051 };
        public static final int[] arrayRef7 = { 16843173, 16844052 };
        /**
         * The index runs are 3-9, 0-11, 0-1, 0-2, 0-1, 0-6, 0-5 and 0-2. Each run restarts when
         * the next array's positions begin, and the same number recurs across runs. The value
         * alone does not tell which array an index belongs to.
         */
        public static final int indexRef1 = 3;
        public static final int indexRef2 = 4;
        public static final int indexRef3 = 5;
        public static final int indexRef4 = 6;
        public static final int indexRef5 = 7;
        public static final int indexRef6 = 8;
        public static final int indexRef7 = 9;
        public static final int indexRef8 = 0;
        public static final int indexRef9 = 1;
        public static final int indexRef10 = 2;
        public static final int indexRef11 = 3;
        public static final int indexRef12 = 4;
        public static final int indexRef13 = 5;
        public static final int indexRef14 = 6;
        public static final int indexRef15 = 7;
        public static final int indexRef16 = 8;
        public static final int indexRef17 = 9;
        public static final int indexRef18 = 10;
        public static final int indexRef19 = 11;
        public static final int indexRef20 = 0;
        public static final int indexRef21 = 1;
        public static final int indexRef22 = 0;
        public static final int indexRef23 = 1;
        public static final int indexRef24 = 2;
        public static final int indexRef25 = 0;
        public static final int indexRef26 = 1;
        public static final int indexRef27 = 0;
        public static final int indexRef28 = 1;
        public static final int indexRef29 = 2;
        public static final int indexRef30 = 3;
        public static final int indexRef31 = 4;
        public static final int indexRef32 = 5;
        public static final int indexRef33 = 6;
        public static final int indexRef34 = 0;
        public static final int indexRef35 = 1;
        public static final int indexRef36 = 2;
        public static final int indexRef37 = 3;
        public static final int indexRef38 = 4;
        public static final int indexRef39 = 5;
        public static final int indexRef40 = 0;
        public static final int indexRef41 = 1;
        public static final int indexRef42 = 2;

        private Styleable() {
        }
    }
}
