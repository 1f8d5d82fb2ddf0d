/*
 * Holds a fixed table of named int values and int arrays with no methods or logic of its own. The
 * 230 CONST_ fields are compile-time constants, so their values are copied into the code that
 * reads them. The 26 ARR_ fields start unassigned and get their arrays once, in the static block
 * at the end, when the class is first initialized. Nothing in this class ties a CONST_ value to
 * any ARR_ array, and no field reads another.
 */
package app.purchase;

/**
 * Declared final so it cannot be subclassed. Every member is static, so callers read values
 * through the class name and no instance state is involved.
 */
public final class ResourceIds {
    /**
     * Each CONST_ field is a static final int with a literal initializer, which makes it a
     * constant variable. The compiler copies the value into every class that reads it, so editing
     * a number here does not reach those callers until they are recompiled too. Reading one of
     * these fields also does not start this class's static initializer.
     */
    public static final int CONST_001 = 0;
    /**
     * Values across CONST_001 to CONST_230 run from 0 to 61 and repeat freely. For example, 0 is
     * held by CONST_001, CONST_003, CONST_017 and others, so a number seen at runtime cannot be
     * traced back to a single name.
     */
    public static final int CONST_002 = 55;
    public static final int CONST_003 = 0;
    public static final int CONST_004 = 23;
    public static final int CONST_005 = 1;
    public static final int CONST_006 = 50;
    public static final int CONST_007 = 20;
    public static final int CONST_008 = 8;
    public static final int CONST_009 = 22;
    public static final int CONST_010 = 29;
    public static final int CONST_011 = 11;
    public static final int CONST_012 = 2;
    public static final int CONST_013 = 9;
    public static final int CONST_014 = 13;
    public static final int CONST_015 = 4;
    public static final int CONST_016 = 1;
    public static final int CONST_017 = 0;
    public static final int CONST_018 = 1;
    public static final int CONST_019 = 17;
    public static final int CONST_020 = 2;
    public static final int CONST_021 = 1;
    public static final int CONST_022 = 8;
    public static final int CONST_023 = 21;
    public static final int CONST_024 = 43;
    public static final int CONST_025 = 38;
    public static final int CONST_026 = 18;
    public static final int CONST_027 = 7;
    public static final int CONST_028 = 0;
    public static final int CONST_029 = 8;
    public static final int CONST_030 = 46;
    public static final int CONST_031 = 6;
    public static final int CONST_032 = 0;
    public static final int CONST_033 = 4;
    public static final int CONST_034 = 3;
    public static final int CONST_035 = 1;
    public static final int CONST_036 = 0;
    public static final int CONST_037 = 4;
    public static final int CONST_038 = 3;
    public static final int CONST_039 = 10;
    public static final int CONST_040 = 7;
    public static final int CONST_041 = 51;
    public static final int CONST_042 = 5;
    public static final int CONST_043 = 4;
    public static final int CONST_044 = 31;
    public static final int CONST_045 = 1;
    public static final int CONST_046 = 44;
    public static final int CONST_047 = 34;
    public static final int CONST_048 = 9;
    public static final int CONST_049 = 16;
    public static final int CONST_050 = 6;
    public static final int CONST_051 = 28;
    public static final int CONST_052 = 1;
    public static final int CONST_053 = 0;
    public static final int CONST_054 = 4;
    public static final int CONST_055 = 14;
    public static final int CONST_056 = 3;
    public static final int CONST_057 = 8;
    public static final int CONST_058 = 0;
    public static final int CONST_059 = 0;
    public static final int CONST_060 = 26;
    public static final int CONST_061 = 11;
    public static final int CONST_062 = 32;
    public static final int CONST_063 = 36;
    public static final int CONST_064 = 8;
    public static final int CONST_065 = 2;
    public static final int CONST_066 = 3;
    public static final int CONST_067 = 4;
    public static final int CONST_068 = 1;
    public static final int CONST_069 = 3;
    public static final int CONST_070 = 5;
    public static final int CONST_071 = 3;
    public static final int CONST_072 = 10;
    public static final int CONST_073 = 23;
    public static final int CONST_074 = 12;
    public static final int CONST_075 = 11;
    public static final int CONST_076 = 15;
    public static final int CONST_077 = 15;
    public static final int CONST_078 = 0;
    public static final int CONST_079 = 3;
    public static final int CONST_080 = 57;
    public static final int CONST_081 = 5;
    public static final int CONST_082 = 24;
    public static final int CONST_083 = 29;
    public static final int CONST_084 = 48;
    public static final int CONST_085 = 30;
    public static final int CONST_086 = 2;
    public static final int CONST_087 = 54;
    public static final int CONST_088 = 5;
    public static final int CONST_089 = 10;
    public static final int CONST_090 = 37;
    public static final int CONST_091 = 45;
    public static final int CONST_092 = 2;
    public static final int CONST_093 = 8;
    public static final int CONST_094 = 12;
    public static final int CONST_095 = 7;
    public static final int CONST_096 = 4;
    public static final int CONST_097 = 0;
    public static final int CONST_098 = 14;
    public static final int CONST_099 = 24;
    public static final int CONST_100 = 10;
    public static final int CONST_101 = 1;
    public static final int CONST_102 = 35;
    public static final int CONST_103 = 1;
    public static final int CONST_104 = 14;
    public static final int CONST_105 = 2;
    public static final int CONST_106 = 6;
    public static final int CONST_107 = 7;
    public static final int CONST_108 = 16;
    public static final int CONST_109 = 1;
    public static final int CONST_110 = 1;
    public static final int CONST_111 = 38;
    public static final int CONST_112 = 12;
    public static final int CONST_113 = 1;
    public static final int CONST_114 = 60;
    public static final int CONST_115 = 25;
    public static final int CONST_116 = 5;
    public static final int CONST_117 = 15;
    public static final int CONST_118 = 13;
    public static final int CONST_119 = 19;
    public static final int CONST_120 = 2;
    public static final int CONST_121 = 5;
    public static final int CONST_122 = 6;
    public static final int CONST_123 = 6;
    public static final int CONST_124 = 28;
    public static final int CONST_125 = 5;
    /**
     * At 61 this is the largest CONST_ value. Any value from 0 to 61 is a valid position in
     * ARR_25, which has 62 entries, while ARR_07, with one entry, accepts only 0.
     */
    public static final int CONST_126 = 61;
    public static final int CONST_127 = 12;
    public static final int CONST_128 = 18;
    public static final int CONST_129 = 16;
    public static final int CONST_130 = 0;
    public static final int CONST_131 = 0;
    public static final int CONST_132 = 27;
    public static final int CONST_133 = 30;
    public static final int CONST_134 = 6;
    public static final int CONST_135 = 42;
    public static final int CONST_136 = 0;
    public static final int CONST_137 = 7;
    public static final int CONST_138 = 27;
    public static final int CONST_139 = 0;
    public static final int CONST_140 = 0;
    public static final int CONST_141 = 0;
    public static final int CONST_142 = 31;
    public static final int CONST_143 = 8;
    public static final int CONST_144 = 19;
    public static final int CONST_145 = 59;
    public static final int CONST_146 = 10;
    public static final int CONST_147 = 9;
    public static final int CONST_148 = 16;
    public static final int CONST_149 = 4;
    public static final int CONST_150 = 41;
    public static final int CONST_151 = 0;
    public static final int CONST_152 = 3;
    public static final int CONST_153 = 3;
    public static final int CONST_154 = 12;
    public static final int CONST_155 = 11;
    public static final int CONST_156 = 9;
    public static final int CONST_157 = 6;
    public static final int CONST_158 = 9;
    public static final int CONST_159 = 26;
    public static final int CONST_160 = 39;
    public static final int CONST_161 = 1;
    public static final int CONST_162 = 22;
    public static final int CONST_163 = 7;
    public static final int CONST_164 = 3;
    public static final int CONST_165 = 25;
    public static final int CONST_166 = 1;
    public static final int CONST_167 = 49;
    public static final int CONST_168 = 9;
    public static final int CONST_169 = 39;
    public static final int CONST_170 = 7;
    public static final int CONST_171 = 34;
    public static final int CONST_172 = 21;
    public static final int CONST_173 = 2;
    public static final int CONST_174 = 4;
    public static final int CONST_175 = 9;
    public static final int CONST_176 = 7;
    public static final int CONST_177 = 36;
    public static final int CONST_178 = 1;
    public static final int CONST_179 = 5;
    public static final int CONST_180 = 2;
    public static final int CONST_181 = 17;
    public static final int CONST_182 = 14;
    public static final int CONST_183 = 1;
    public static final int CONST_184 = 0;
    public static final int CONST_185 = 4;
    public static final int CONST_186 = 40;
    public static final int CONST_187 = 1;
    public static final int CONST_188 = 0;
    public static final int CONST_189 = 7;
    public static final int CONST_190 = 0;
    public static final int CONST_191 = 2;
    public static final int CONST_192 = 40;
    public static final int CONST_193 = 4;
    public static final int CONST_194 = 3;
    public static final int CONST_195 = 47;
    public static final int CONST_196 = 2;
    public static final int CONST_197 = 0;
    public static final int CONST_198 = 15;
    public static final int CONST_199 = 0;
    public static final int CONST_200 = 6;
    public static final int CONST_201 = 8;
    public static final int CONST_202 = 10;
    public static final int CONST_203 = 6;
    public static final int CONST_204 = 19;
    public static final int CONST_205 = 1;
    public static final int CONST_206 = 0;
    public static final int CONST_207 = 1;
    public static final int CONST_208 = 5;
    public static final int CONST_209 = 20;
    public static final int CONST_210 = 2;
    public static final int CONST_211 = 0;
    public static final int CONST_212 = 9;
    public static final int CONST_213 = 5;
    public static final int CONST_214 = 5;
    public static final int CONST_215 = 33;
    public static final int CONST_216 = 20;
    public static final int CONST_217 = 35;
    public static final int CONST_218 = 13;
    public static final int CONST_219 = 11;
    public static final int CONST_220 = 7;
    public static final int CONST_221 = 32;
    public static final int CONST_222 = 2;
    public static final int CONST_223 = 1;
    public static final int CONST_224 = 6;
    public static final int CONST_225 = 6;
    public static final int CONST_226 = 58;
    public static final int CONST_227 = 33;
    public static final int CONST_228 = 56;
    public static final int CONST_229 = 2;
    /**
     * Last of the numbered constants. Numbering runs without gaps from 001, and the suffix says
     * nothing about the size of the value.
     */
    public static final int CONST_230 = 8;
    /**
     * The ARR_ fields are blank finals, declared without a value and assigned exactly once in the
     * static block below. The compiler enforces this, so dropping or doubling an assignment there
     * fails compilation. final fixes only the reference, so the elements keep the values set below
     * only as long as no code writes into the arrays.
     */
    public static final int[] ARR_01;
    public static final int[] ARR_02;
    public static final int[] ARR_03;
    public static final int[] ARR_04;
    public static final int[] ARR_05;
    public static final int[] ARR_06;
    public static final int[] ARR_07;
    public static final int[] ARR_08;
    public static final int[] ARR_09;
    public static final int[] ARR_10;
    public static final int[] ARR_11;
    public static final int[] ARR_12;
    public static final int[] ARR_13;
    public static final int[] ARR_14;
    public static final int[] ARR_15;
    public static final int[] ARR_16;
    public static final int[] ARR_17;
    public static final int[] ARR_18;
    public static final int[] ARR_19;
    public static final int[] ARR_20;
    public static final int[] ARR_21;
    public static final int[] ARR_22;
    public static final int[] ARR_23;
    public static final int[] ARR_24;
    public static final int[] ARR_25;
    /**
     * Closes the list of 26 array fields, each of which has exactly one matching assignment in the
     * static block.
     */
    public static final int[] ARR_26;

    static {
        // The block runs once, when the JVM first initializes the class, for example on the first
        // read of any ARR_ field, and its assignments run top to bottom. Every array lists its
        // values in strictly ascending order, with values below 17,000,000 ahead of those above
        // 2,130,000,000. A new entry has to be placed by value to keep that order.
        ARR_01 = new int[]{2130969082, 2130969083};
        // Has 13 entries. Its last two values, 2130969267 and 2130969270, are the pair that makes
        // up ARR_16, and the same pair also appears near the end of ARR_03, ARR_06, ARR_11 and
        // ARR_25.
        ARR_02 = new int[]{16843840, 2130968644, 2130968655, 2130968656, 2130968657, 2130968658, 2130968659,
                2130968661, 2130968662, 2130968663, 2130968948, 2130969267, 2130969270};
        // With 41 entries this is the second longest array, so valid positions run from 0 to 40.
        // The first six values are from the lower range.
        ARR_03 = new int[]{16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968709, 2130968710,
                2130968711, 2130968712, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720,
                2130968721, 2130968722, 2130968723, 2130968724, 2130968729, 2130968730, 2130968731, 2130968733,
                2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968879,
                2130968958, 2130968970, 2130968974, 2130969248, 2130969267, 2130969270, 2130969274, 2130969381,
                2130969385};
        // Has 7 entries, all from the upper range, with valid positions 0 to 6.
        ARR_04 = new int[]{2130968708, 2130968725, 2130968726, 2130968727, 2130969263, 2130969280, 2130969281};
        // Has two entries. Its first value alone makes up ARR_07, which is a separate array
        // object.
        ARR_05 = new int[]{2130968653, 2130968654};
        // Has 17 entries and, like ARR_25, starts with 16842766, the only value from the lower
        // range here.
        ARR_06 = new int[]{16842766, 2130968644, 2130968645, 2130968664, 2130968868, 2130968879, 2130968904,
                2130968905, 2130968958, 2130968968, 2130969148, 2130969230, 2130969248, 2130969267, 2130969270,
                2130969274, 2130969440};
        // A single-element array, so only position 0 is valid. Arrays.equals against ARR_05
        // returns false because the lengths differ, 1 against 2.
        ARR_07 = new int[]{2130968653};
        ARR_08 = new int[]{2130969005, 2130969088};
        // Has three entries: two from the lower range, then one from the upper.
        ARR_09 = new int[]{16843017, 16843264, 2130968945};
        // Has a single entry from the lower range, so reading position 1 throws
        // ArrayIndexOutOfBoundsException.
        ARR_10 = new int[]{16843296};
        // Has 21 entries. Its second to fifth values, 16843191 through 16843194, are also the
        // first four values of ARR_13.
        ARR_11 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968644, 2130968645,
                2130968802, 2130968868, 2130968969, 2130968971, 2130968972, 2130968973, 2130968975, 2130968976,
                2130969248, 2130969267, 2130969270, 2130969309, 2130969310};
        ARR_12 = new int[]{16843277, 2130968826, 2130968827, 2130968828, 2130968829, 2130969237, 2130969466,
                2130969467, 2130969468};
        // Has 10 entries: the four values it shares with ARR_11 come first, then six from the
        // upper range.
        ARR_13 = new int[]{16843191, 16843192, 16843193, 16843194, 2130968989, 2130968998, 2130968999, 2130969006,
                2130969007, 2130969011};
        // ARR_14 and ARR_15 hold the same two values but are built as separate arrays. So ARR_14
        // == ARR_15 is false while Arrays.equals(ARR_14, ARR_15) is true, and writing into one
        // leaves the other unchanged.
        ARR_14 = new int[]{2130968694, 2130969441};
        ARR_15 = new int[]{2130968694, 2130969441};
        ARR_16 = new int[]{2130969267, 2130969270};
        // ARR_17's two values are the last two of ARR_18. ARR_18 puts 16842804 in front, which
        // keeps the ascending order.
        ARR_17 = new int[]{16844159, 2130969087};
        ARR_18 = new int[]{16842804, 16844159, 2130969087};
        ARR_19 = new int[]{2130968660};
        // Has 10 entries, all from the upper range. They are consecutive except for a gap after
        // 2130968801, where ARR_11 holds 2130968802.
        ARR_20 = new int[]{2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968803,
                2130968804, 2130968805, 2130968806, 2130968807};
        // Has 8 entries. Only the first, 16843039, is from the lower range, and ARR_03 holds it
        // too.
        ARR_21 = new int[]{16843039, 2130968608, 2130968620, 2130968641, 2130968644, 2130968645,
                2130968868, 2130969144};
        // Holds only the second value of ARR_14 and ARR_15, in a third separate array.
        ARR_22 = new int[]{2130969441};
        // Has 16 entries: 12 from the lower range, then 4 from the upper.
        ARR_23 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
                16843106, 16843107, 16843108, 16843692, 16844165, 2130968935, 2130968943, 2130969356, 2130969384};
        ARR_24 = new int[]{2130969382};
        // With 62 entries this is the longest array, so its last valid position is 61. Many
        // entries come in consecutive runs, such as 2130968670 through 2130968680.
        ARR_25 = new int[]{16842766, 16842906, 16843088, 2130968670, 2130968671, 2130968672, 2130968673,
                2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968808,
                2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968871, 2130968872, 2130968873,
                2130968874, 2130968875, 2130968876, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884,
                2130968885, 2130968886, 2130968954, 2130968955, 2130968956, 2130968957, 2130968961, 2130968962,
                2130968963, 2130968964, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969218,
                2130969219, 2130969220, 2130969226, 2130969227, 2130969228, 2130969267, 2130969270, 2130969295,
                2130969296, 2130969297, 2130969298, 2130969299, 2130969317, 2130969318, 2130969319};
        // Last assignment in the block. Its first value, 16842804, is also the first value of
        // ARR_03 and ARR_18.
        ARR_26 = new int[]{16842804, 2130968877, 2130968878};
    }
}
