/*
 * Holds fixed data only: 217 int constants and 28 int arrays, all public static final, with no
 * methods and no code that reads them. Every constant is a small non-negative number from 0 to
 * 124. Every array lists large id values in strictly ascending order, so any values below
 * 17,000,000 come before those above 2,130,000,000. The constants are compile-time constants that
 * other classes copy in when they are compiled, while the arrays are built when the class is
 * initialised and then shared by reference. A constant is a usable position in an array only when
 * it is below that array's length.
 */
package purchase;

// Attribute index constants and the attribute id arrays they index into.
public final class IconDrawer {
    /**
     * Many constants share a value, and 0 alone is held by more than twenty of them, but each is
     * an independent name, so changing one leaves the others unchanged. As a position, 21 fits
     * only the arrays with 22 or more values: idArray001 (29), idArray017 (23), idArray025 (30)
     * and idArray010 (126). It does not fit idArray009, whose 21 values end at position 20.
     */
    public static final int constantValue001 = 21;
    public static final int constantValue002 = 11;
    public static final int constantValue003 = 13;
    public static final int constantValue004 = 1;
    public static final int constantValue005 = 0;
    public static final int constantValue006 = 3;
    public static final int constantValue007 = 2;
    public static final int constantValue008 = 10;
    public static final int constantValue009 = 2;
    public static final int constantValue010 = 3;
    public static final int constantValue011 = 15;
    public static final int constantValue012 = 3;
    public static final int constantValue013 = 10;
    /**
     * At 116 this is past the end of every array except idArray010, whose 126 values run from
     * position 0 to 125; there it picks 2130969456.
     */
    public static final int constantValue014 = 116;
    public static final int constantValue015 = 20;
    public static final int constantValue016 = 0;
    public static final int constantValue017 = 4;
    public static final int constantValue018 = 5;
    public static final int constantValue019 = 11;
    public static final int constantValue020 = 5;
    public static final int constantValue021 = 1;
    public static final int constantValue022 = 1;
    public static final int constantValue023 = 7;
    public static final int constantValue024 = 9;
    public static final int constantValue025 = 0;
    public static final int constantValue026 = 6;
    public static final int constantValue027 = 6;
    public static final int constantValue028 = 6;
    public static final int constantValue029 = 0;
    /**
     * Shows that a value's position depends on its array: at position 17, idArray025 holds
     * 2130969224, and that same value sits at position 22 of idArray001 and position 4 of
     * idArray022.
     */
    public static final int constantValue030 = 17;
    public static final int constantValue031 = 0;
    public static final int constantValue032 = 0;
    public static final int constantValue033 = 5;
    public static final int constantValue034 = 4;
    public static final int constantValue035 = 13;
    public static final int constantValue036 = 14;
    public static final int constantValue037 = 16;
    public static final int constantValue038 = 0;
    public static final int constantValue039 = 4;
    public static final int constantValue040 = 0;
    public static final int constantValue041 = 1;
    public static final int constantValue042 = 0;
    public static final int constantValue043 = 0;
    public static final int constantValue044 = 0;
    public static final int constantValue045 = 4;
    public static final int constantValue046 = 4;
    /**
     * Position 22 is the last one in idArray017, whose 23 values end there, and it picks
     * 2130969224 in idArray001.
     */
    public static final int constantValue047 = 22;
    public static final int constantValue048 = 3;
    public static final int constantValue049 = 1;
    public static final int constantValue050 = 7;
    public static final int constantValue051 = 16;
    public static final int constantValue052 = 2;
    public static final int constantValue053 = 3;
    public static final int constantValue054 = 5;
    public static final int constantValue055 = 4;
    public static final int constantValue056 = 5;
    public static final int constantValue057 = 11;
    public static final int constantValue058 = 1;
    public static final int constantValue059 = 12;
    public static final int constantValue060 = 0;
    public static final int constantValue061 = 25;
    public static final int constantValue062 = 1;
    public static final int constantValue063 = 24;
    public static final int constantValue064 = 115;
    public static final int constantValue065 = 2;
    public static final int constantValue066 = 10;
    public static final int constantValue067 = 7;
    public static final int constantValue068 = 1;
    public static final int constantValue069 = 10;
    public static final int constantValue070 = 1;
    public static final int constantValue071 = 3;
    public static final int constantValue072 = 117;
    public static final int constantValue073 = 2;
    public static final int constantValue074 = 120;
    public static final int constantValue075 = 0;
    public static final int constantValue076 = 0;
    public static final int constantValue077 = 0;
    public static final int constantValue078 = 0;
    public static final int constantValue079 = 2;
    public static final int constantValue080 = 3;
    public static final int constantValue081 = 17;
    public static final int constantValue082 = 2;
    public static final int constantValue083 = 3;
    public static final int constantValue084 = 2;
    public static final int constantValue085 = 12;
    public static final int constantValue086 = 3;
    public static final int constantValue087 = 25;
    public static final int constantValue088 = 5;
    public static final int constantValue089 = 7;
    public static final int constantValue090 = 15;
    public static final int constantValue091 = 4;
    public static final int constantValue092 = 11;
    public static final int constantValue093 = 8;
    public static final int constantValue094 = 2;
    public static final int constantValue095 = 12;
    public static final int constantValue096 = 14;
    /**
     * 28 is the last position of idArray001, whose 29 values end with 2130969413, and it is also
     * in range for idArray025 and idArray010.
     */
    public static final int constantValue097 = 28;
    public static final int constantValue098 = 4;
    public static final int constantValue099 = 1;
    public static final int constantValue100 = 0;
    public static final int constantValue101 = 9;
    public static final int constantValue102 = 0;
    public static final int constantValue103 = 8;
    public static final int constantValue104 = 121;
    public static final int constantValue105 = 22;
    public static final int constantValue106 = 7;
    public static final int constantValue107 = 26;
    public static final int constantValue108 = 0;
    public static final int constantValue109 = 6;
    public static final int constantValue110 = 2;
    public static final int constantValue111 = 0;
    public static final int constantValue112 = 13;
    public static final int constantValue113 = 13;
    public static final int constantValue114 = 3;
    public static final int constantValue115 = 1;
    public static final int constantValue116 = 2;
    public static final int constantValue117 = 14;
    public static final int constantValue118 = 6;
    public static final int constantValue119 = 2;
    public static final int constantValue120 = 7;
    /**
     * The only constant between 29 and 114, so idArray010 is the one array where it is in range;
     * there position 84 holds 2130969104, which also appears at position 20 of idArray001 and
     * position 11 of idArray025.
     */
    public static final int constantValue121 = 84;
    public static final int constantValue122 = 2;
    public static final int constantValue123 = 5;
    public static final int constantValue124 = 119;
    public static final int constantValue125 = 5;
    public static final int constantValue126 = 3;
    public static final int constantValue127 = 3;
    public static final int constantValue128 = 15;
    public static final int constantValue129 = 12;
    public static final int constantValue130 = 18;
    public static final int constantValue131 = 3;
    public static final int constantValue132 = 1;
    public static final int constantValue133 = 11;
    public static final int constantValue134 = 1;
    public static final int constantValue135 = 13;
    public static final int constantValue136 = 7;
    public static final int constantValue137 = 2;
    public static final int constantValue138 = 19;
    public static final int constantValue139 = 9;
    public static final int constantValue140 = 6;
    public static final int constantValue141 = 22;
    public static final int constantValue142 = 10;
    public static final int constantValue143 = 4;
    public static final int constantValue144 = 12;
    /**
     * 29 is one past the last position of idArray001, so it is in range only for idArray025, where
     * it picks that array's last value 2130969412, and for idArray010.
     */
    public static final int constantValue145 = 29;
    public static final int constantValue146 = 1;
    public static final int constantValue147 = 6;
    public static final int constantValue148 = 15;
    public static final int constantValue149 = 10;
    public static final int constantValue150 = 5;
    public static final int constantValue151 = 13;
    public static final int constantValue152 = 5;
    public static final int constantValue153 = 16;
    /**
     * The largest constant; in idArray010 it picks 2130969464, one short of the last position,
     * 125.
     */
    public static final int constantValue154 = 124;
    public static final int constantValue155 = 14;
    public static final int constantValue156 = 26;
    public static final int constantValue157 = 3;
    public static final int constantValue158 = 1;
    /**
     * Each value from 114 to 124 is held by exactly one constant, and together with 84 these are
     * the only constants above 29. In idArray010 this one picks 2130969418.
     */
    public static final int constantValue159 = 114;
    public static final int constantValue160 = 12;
    public static final int constantValue161 = 8;
    public static final int constantValue162 = 27;
    public static final int constantValue163 = 8;
    public static final int constantValue164 = 3;
    public static final int constantValue165 = 1;
    public static final int constantValue166 = 0;
    public static final int constantValue167 = 17;
    public static final int constantValue168 = 15;
    public static final int constantValue169 = 5;
    public static final int constantValue170 = 5;
    public static final int constantValue171 = 8;
    public static final int constantValue172 = 2;
    public static final int constantValue173 = 122;
    public static final int constantValue174 = 4;
    public static final int constantValue175 = 11;
    public static final int constantValue176 = 8;
    public static final int constantValue177 = 3;
    public static final int constantValue178 = 3;
    public static final int constantValue179 = 1;
    public static final int constantValue180 = 0;
    public static final int constantValue181 = 14;
    public static final int constantValue182 = 0;
    public static final int constantValue183 = 9;
    public static final int constantValue184 = 28;
    public static final int constantValue185 = 2;
    public static final int constantValue186 = 1;
    public static final int constantValue187 = 18;
    public static final int constantValue188 = 27;
    public static final int constantValue189 = 2;
    public static final int constantValue190 = 10;
    public static final int constantValue191 = 9;
    public static final int constantValue192 = 7;
    public static final int constantValue193 = 17;
    public static final int constantValue194 = 4;
    public static final int constantValue195 = 18;
    public static final int constantValue196 = 19;
    public static final int constantValue197 = 8;
    public static final int constantValue198 = 123;
    public static final int constantValue199 = 1;
    public static final int constantValue200 = 20;
    public static final int constantValue201 = 4;
    public static final int constantValue202 = 6;
    public static final int constantValue203 = 21;
    public static final int constantValue204 = 7;
    public static final int constantValue205 = 23;
    public static final int constantValue206 = 0;
    public static final int constantValue207 = 118;
    public static final int constantValue208 = 1;
    public static final int constantValue209 = 20;
    public static final int constantValue210 = 2;
    public static final int constantValue211 = 0;
    public static final int constantValue212 = 13;
    public static final int constantValue213 = 14;
    public static final int constantValue214 = 2;
    public static final int constantValue215 = 4;
    public static final int constantValue216 = 9;
    /**
     * Like every constant above, this is a compile-time constant, so a class compiled against it
     * keeps its own copy of 12, and a new value here reaches that class only when it is
     * recompiled.
     */
    public static final int constantValue217 = 12;

    /**
     * Unlike the constants, this array is created when the class is first initialised, in
     * declaration order with the other arrays, and every user shares that one instance. Final
     * fixes only the reference, so an element write is seen by all users. Its 29 values all lie in
     * the upper range. 2130968634 and 2130969413 are also the first and last values of idArray004.
     * The run 2130968782 to 2130968787 fills positions 3 to 8 here but 5 to 10 in idArray025.
     */
    public static final int[] idArray001 = new int[] {
        2130968634,
        2130968642,
        2130968643,
        2130968782,
        2130968783,
        2130968784,
        2130968785,
        2130968786,
        2130968787,
        2130968823,
        2130968839,
        2130968840,
        2130968868,
        2130968953,
        2130968959,
        2130968965,
        2130968966,
        2130968969,
        2130968981,
        2130968996,
        2130969104,
        2130969175,
        2130969224,
        2130969232,
        2130969233,
        2130969313,
        2130969316,
        2130969403,
        2130969413
    };

    static {
        int i = 7 << 1;
    }

    /**
     * A single value, so only position 0 is in range. The same value opens idArray014.
     */
    public static final int[] idArray002 = new int[] {
        16842931
    };

    /**
     * Holds one value, so any position other than 0 falls outside it.
     */
    public static final int[] idArray003 = new int[] {
        16843071
    };

    /**
     * Six values in positions 0 to 5, all also present in idArray001 except 2130968745.
     */
    public static final int[] idArray004 = new int[] {
        2130968634,
        2130968642,
        2130968745,
        2130968953,
        2130969316,
        2130969413
    };

    /**
     * One small value at position 0, then seven large ones. That first value also appears at
     * position 1 of idArray028.
     */
    public static final int[] idArray005 = new int[] {
        16842994,
        2130968689,
        2130968690,
        2130969093,
        2130969094,
        2130969172,
        2130969277,
        2130969279
    };

    /**
     * Four values: one small, then three large ones ending at 2130969402.
     */
    public static final int[] idArray006 = new int[] {
        16843033,
        2130969292,
        2130969401,
        2130969402
    };

    /**
     * Four values; 16843074 at position 0 also sits at position 2 of idArray023.
     */
    public static final int[] idArray007 = new int[] {
        16843074,
        2130969398,
        2130969399,
        2130969400
    };

    /**
     * Seven values, all in the lower range. 16842804 at position 0 also opens idArray009.
     */
    public static final int[] idArray008 = new int[] {
        16842804,
        16843117,
        16843118,
        16843119,
        16843120,
        16843666,
        16843667
    };

    /**
     * 21 values in positions 0 to 20. 2130968935, 2130968943, 2130969356 and 2130969384 sit here
     * at positions 15, 16, 19 and 20, and they also close idArray024 at positions 12 to 15.
     */
    public static final int[] idArray009 = new int[] {
        16842804,
        2130968628,
        2130968629,
        2130968630,
        2130968631,
        2130968632,
        2130968852,
        2130968853,
        2130968854,
        2130968855,
        2130968857,
        2130968858,
        2130968859,
        2130968860,
        2130968911,
        2130968935,
        2130968943,
        2130969017,
        2130969087,
        2130969356,
        2130969384
    };

    /**
     * The longest array, with 126 values in positions 0 to 125, and the only one long enough for
     * constants of 30 and above. Two small values come first, then 124 large ones. Long runs are
     * consecutive, such as 2130968576 to 2130968588 at positions 2 to 14, so inserting a value
     * anywhere shifts every later position by one.
     */
    public static final int[] idArray010 = new int[] {
        16842839,
        16842926,
        2130968576,
        2130968577,
        2130968578,
        2130968579,
        2130968580,
        2130968581,
        2130968582,
        2130968583,
        2130968584,
        2130968585,
        2130968586,
        2130968587,
        2130968588,
        2130968590,
        2130968591,
        2130968592,
        2130968593,
        2130968594,
        2130968595,
        2130968596,
        2130968597,
        2130968598,
        2130968599,
        2130968600,
        2130968601,
        2130968602,
        2130968603,
        2130968604,
        2130968605,
        2130968606,
        2130968610,
        2130968611,
        2130968612,
        2130968613,
        2130968614,
        2130968627,
        2130968665,
        2130968682,
        2130968683,
        2130968684,
        2130968685,
        2130968686,
        2130968692,
        2130968693,
        2130968706,
        2130968713,
        2130968751,
        2130968752,
        2130968753,
        2130968754,
        2130968755,
        2130968756,
        2130968757,
        2130968764,
        2130968765,
        2130968772,
        2130968795,
        2130968836,
        2130968837,
        2130968838,
        2130968841,
        2130968843,
        2130968862,
        2130968863,
        2130968865,
        2130968866,
        2130968867,
        2130968965,
        2130968980,
        2130969089,
        2130969090,
        2130969091,
        2130969092,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969102,
        2130969103,
        2130969202,
        2130969203,
        2130969204,
        2130969223,
        2130969225,
        2130969236,
        2130969238,
        2130969239,
        2130969240,
        2130969259,
        2130969260,
        2130969261,
        2130969262,
        2130969289,
        2130969290,
        2130969324,
        2130969367,
        2130969369,
        2130969370,
        2130969371,
        2130969373,
        2130969374,
        2130969375,
        2130969376,
        2130969379,
        2130969380,
        2130969415,
        2130969416,
        2130969417,
        2130969418,
        2130969444,
        2130969456,
        2130969457,
        2130969458,
        2130969459,
        2130969460,
        2130969461,
        2130969462,
        2130969463,
        2130969464,
        2130969465
    };

    /**
     * A single large value, so only position 0 is in range.
     */
    public static final int[] idArray011 = new int[] {
        2130968615
    };

    /**
     * Four values: one small, then three large.
     */
    public static final int[] idArray012 = new int[] {
        16843015,
        2130968687,
        2130968694,
        2130968695
    };

    /**
     * Nine values, five small then four large. 2130968840 at position 5 also sits at position 11
     * of idArray001.
     */
    public static final int[] idArray013 = new int[] {
        16842927,
        16842948,
        16843046,
        16843047,
        16843048,
        2130968840,
        2130968842,
        2130969152,
        2130969273
    };

    /**
     * Four values, all in the lower range. Position 0 holds the same value as idArray002.
     */
    public static final int[] idArray014 = new int[] {
        16842931,
        16842996,
        16842997,
        16843137
    };

    /**
     * Two consecutive values, so only positions 0 and 1 are in range.
     */
    public static final int[] idArray015 = new int[] {
        16843436,
        16843437
    };

    /**
     * Six values, all in the lower range. All but the last, 16843232, also appear in idArray017,
     * and 16842960 also opens idArray028.
     */
    public static final int[] idArray016 = new int[] {
        16842766,
        16842960,
        16843156,
        16843230,
        16843231,
        16843232
    };

    /**
     * 23 values in positions 0 to 22: thirteen small ones, then ten large ones.
     */
    public static final int[] idArray017 = new int[] {
        16842754,
        16842766,
        16842960,
        16843014,
        16843156,
        16843230,
        16843231,
        16843233,
        16843234,
        16843235,
        16843236,
        16843237,
        16843375,
        2130968589,
        2130968607,
        2130968609,
        2130968617,
        2130968781,
        2130968975,
        2130968976,
        2130969179,
        2130969272,
        2130969420
    };

    /**
     * Nine values. 16842926 at position 0 also sits at position 1 of idArray010.
     */
    public static final int[] idArray018 = new int[] {
        16842926,
        16843052,
        16843053,
        16843054,
        16843055,
        16843056,
        16843057,
        2130969229,
        2130969311
    };

    /**
     * Three values. 16843126 at position 0 also sits at position 1 of idArray022.
     */
    public static final int[] idArray019 = new int[] {
        16843126,
        16843465,
        2130969192
    };

    /**
     * Two large values, so only positions 0 and 1 are in range.
     */
    public static final int[] idArray020 = new int[] {
        2130969195,
        2130969201
    };

    /**
     * 17 values in positions 0 to 16, four small then thirteen large. 16842970 at position 0 is
     * also at position 1 of idArray026.
     */
    public static final int[] idArray021 = new int[] {
        16842970,
        16843039,
        16843296,
        16843364,
        2130968738,
        2130968773,
        2130968831,
        2130968949,
        2130968977,
        2130969019,
        2130969234,
        2130969235,
        2130969257,
        2130969258,
        2130969312,
        2130969320,
        2130969446
    };

    /**
     * Five values, four small then 2130969224 at position 4.
     */
    public static final int[] idArray022 = new int[] {
        16842930,
        16843126,
        16843131,
        16843362,
        2130969224
    };

    /**
     * 14 values in positions 0 to 13, three small then eleven large.
     */
    public static final int[] idArray023 = new int[] {
        16843044,
        16843045,
        16843074,
        2130969276,
        2130969291,
        2130969322,
        2130969323,
        2130969325,
        2130969392,
        2130969393,
        2130969394,
        2130969424,
        2130969429,
        2130969430
    };

    /**
     * 16 values: twelve in the lower range at positions 0 to 11, then four large ones shared with
     * idArray009.
     */
    public static final int[] idArray024 = new int[] {
        16842901,
        16842902,
        16842903,
        16842904,
        16842906,
        16842907,
        16843105,
        16843106,
        16843107,
        16843108,
        16843692,
        16844165,
        2130968935,
        2130968943,
        2130969356,
        2130969384
    };

    /**
     * 30 values in positions 0 to 29, the longest after idArray010, so constant 29 is in range
     * here.
     */
    public static final int[] idArray025 = new int[] {
        16842927,
        16843072,
        2130968688,
        2130968746,
        2130968747,
        2130968782,
        2130968783,
        2130968784,
        2130968785,
        2130968786,
        2130968787,
        2130969104,
        2130969105,
        2130969145,
        2130969153,
        2130969173,
        2130969174,
        2130969224,
        2130969313,
        2130969314,
        2130969315,
        2130969403,
        2130969405,
        2130969406,
        2130969407,
        2130969408,
        2130969409,
        2130969410,
        2130969411,
        2130969412
    };

    /**
     * Five values. 16842752 at position 0 is the smallest value in any array here.
     */
    public static final int[] idArray026 = new int[] {
        16842752,
        16842970,
        2130969197,
        2130969200,
        2130969386
    };

    /**
     * Three values, one small then two consecutive large ones.
     */
    public static final int[] idArray027 = new int[] {
        16842964,
        2130968644,
        2130968645
    };

    /**
     * Three values, all in the lower range. 16842994 and 16842995 are consecutive, and the first
     * of them also opens idArray005.
     */
    public static final int[] idArray028 = new int[] {
        16842960,
        16842994,
        16842995
    };
}
