/*
 * Holds two kinds of fixed data: int arrays of attribute ids, and int constants that are meant to
 * be positions within such arrays. The class has no methods, and nothing here ties a position
 * constant to a particular array. That pairing lives entirely in the calling code, so a constant
 * is only meaningful against the array layout it was counted from. The arrays are built once, when
 * the class is initialized. The index constants are compile-time constants, which Java copies into
 * every class that uses them. Reordering, inserting or removing an id therefore means re-counting
 * the affected positions and recompiling every user.
 */
package com.mibevia.beep;

/**
 * Styleable attribute id arrays and the attribute indexes into them.
 */
public final class StyleableAttrs {

    /**
     * Holds 29 ids, so valid positions run from 0 to 28. The entries ascend, so
     * Arrays.binarySearch(styleableIdsA, 2130969151) returns 13. A missing id such as 2130968850
     * falls between positions 2 and 3, giving insertion point 3, so the search returns -(3)-1 =
     * -4. Any position constant used with this array must stay below 29. A constant of 29 or more
     * throws ArrayIndexOutOfBoundsException at the read, not at compile time.
     */
    public static final int[] styleableIdsA = {2130968689, 2130968696, 2130968697, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968981, 2130969000, 2130969001, 2130969033, 2130969151, 2130969159, 2130969165, 2130969166, 2130969170, 2130969189, 2130969212, 2130969337, 2130969468, 2130969518, 2130969525, 2130969526, 2130969646, 2130969650, 2130969786, 2130969800};
    /**
     * A single-entry array: position 0 is the only valid index. An index constant with any other
     * value, such as 1, throws when used with this array.
     */
    public static final int[] styleableIdsB = {16842931};
    public static final int[] styleableIdsC = {16843071};
    /**
     * An empty array: its length is 0, so every index throws ArrayIndexOutOfBoundsException,
     * including 0. A loop bounded by its length runs zero times. Code that reads a fixed position
     * from it must check the length first.
     */
    public static final int[] styleableIdsD = {};
    /**
     * Five of these six ids also appear in styleableIdsA, but at different positions. For example,
     * 2130969151 is position 3 here but position 13 in styleableIdsA, and 2130969800 is position 5
     * here but 28 there. A position constant counted against one array gives a different id, or
     * throws, when applied to the other. 2130968850, at position 2, is the one id not found in
     * styleableIdsA.
     */
    public static final int[] styleableIdsE = {2130968689, 2130968696, 2130968850, 2130969151, 2130969650, 2130969800};
    public static final int[] styleableIdsF = {2130969060, 2130969196};
    /**
     * Eight ascending entries: one value near 16.8 million at position 0, followed by seven values
     * above two billion at positions 1 to 7. Because the order ascends, any id added from the
     * lower range would go before all the larger ones. That would shift every later position by
     * one.
     */
    public static final int[] styleableIdsG = {16842994, 2130968764, 2130968767, 2130969326, 2130969327, 2130969464, 2130969590, 2130969598};
    /**
     * Holds exactly the same six ids, in the same order, as styleableIdsH6 further down. A
     * position constant therefore gives the same id in either array. They are still two separate
     * array objects, created by two initializers. So styleableIdsH == styleableIdsH6 is false
     * while Arrays.equals on them is true, and a write to an element of one leaves the other
     * unchanged.
     */
    public static final int[] styleableIdsH = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * The id 16843161 sits at position 1 here, at position 0 in styleableIdsJ and at position 0 in
     * styleableIdsI6. The same id thus needs index 1 or index 0 depending on which array is read.
     */
    public static final int[] styleableIdsI = {16842960, 16843161};
    public static final int[] styleableIdsJ = {16843161, 16843849, 16843850, 16843851};
    /**
     * Nine ascending entries: three values near 16.8 million occupy positions 0 to 2, and six
     * values above two billion occupy positions 3 to 8. 2130969033 at position 3 also appears in
     * several other arrays, such as styleableIdsA (position 12) and styleableIdsY2 (position 0).
     */
    public static final int[] styleableIdsK = {16842964, 16843919, 16844096, 2130969033, 2130969061, 2130969315, 2130969316, 2130969317, 2130969636};
    public static final int[] styleableIdsU = {2130969627, 2130969628, 2130969632, 2130969633};
    public static final int[] styleableIdsV = {2130969311, 2130969312, 2130969313};
    /**
     * A second empty array, with the same zero-length behaviour as styleableIdsD. It is a distinct
     * object, so styleableIdsD == styleableIdsZ is false even though both have length 0.
     */
    public static final int[] styleableIdsZ = {};
    public static final int[] styleableIdsBigA = {16843033, 2130969616, 2130969783, 2130969784};
    public static final int[] styleableIdsBigB = {16843074, 2130969777, 2130969778, 2130969779};
    /**
     * Holds only values from the lower range, all near 16.8 million. styleableIdsA, by contrast,
     * holds only values above two billion. Both kinds fit in a Java int, whose maximum is
     * 2147483647. The largest literal in this class, 2130969871 in styleableIdsBigS3, stays below
     * that limit, so no literal needs a long suffix. A literal of 2147483648 or more would not
     * compile in an int array.
     */
    public static final int[] styleableIdsBigC = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Twenty-two ascending entries: 16842804 at position 0, then 21 values above two billion at
     * positions 1 to 21. The run from 2130969013 to 2130969021 skips 2130969017. As a result,
     * 2130969018 sits at position 10 rather than the 11 a plain count from 2130969013 would
     * suggest.
     */
    public static final int[] styleableIdsBigD = {16842804, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969037, 2130969093, 2130969129, 2130969138, 2130969240, 2130969319, 2130969692, 2130969747};
    /**
     * Well over a hundred ascending entries, starting with two lower-range values at positions 0
     * and 1. The run beginning at 2130968581 (position 2) reaches 2130968593 at position 14, skips
     * 2130968594, and continues with 2130968595 at position 15. Every id after a gap sits at a
     * position that cannot be worked out by subtracting from the run's first value. Counting is
     * the only reliable way to derive an index into this array.
     */
    public static final int[] styleableIdsBigE = {16842839, 16842926, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968618, 2130968659, 2130968660, 2130968661, 2130968662, 2130968680, 2130968737, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968769, 2130968770, 2130968797, 2130968808, 2130968863, 2130968864, 2130968865, 2130968867, 2130968868, 2130968869, 2130968870, 2130968895, 2130968897, 2130968919, 2130968950, 2130968997, 2130968998, 2130968999, 2130969003, 2130969008, 2130969026, 2130969027, 2130969030, 2130969031, 2130969032, 2130969165, 2130969183, 2130969322, 2130969323, 2130969324, 2130969325, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969495, 2130969496, 2130969497, 2130969517, 2130969519, 2130969533, 2130969535, 2130969536, 2130969537, 2130969562, 2130969563, 2130969564, 2130969565, 2130969608, 2130969609, 2130969657, 2130969715, 2130969717, 2130969718, 2130969719, 2130969721, 2130969722, 2130969723, 2130969724, 2130969735, 2130969736, 2130969803, 2130969804, 2130969806, 2130969807, 2130969845, 2130969859, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868};
    public static final int[] styleableIdsBigF = {2130968678, 2130968690, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130969167, 2130969168, 2130969239, 2130969395, 2130969399, 2130969474, 2130969476, 2130969843, 2130969844};
    public static final int[] styleableIdsH0 = {16843065, 2130969156, 2130969190, 2130969195, 2130969408, 2130969582, 2130969584, 2130969815, 2130969818, 2130969825};
    public static final int[] styleableIdsI0 = {2130968619, 2130968698, 2130969033, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969160, 2130969404, 2130969467, 2130969487, 2130969489, 2130969490, 2130969547};
    public static final int[] styleableIdsJ0 = {16843072, 2130968925, 2130969206, 2130969569, 2130969577};
    public static final int[] styleableIdsK0 = {16843039, 16843040, 16843840, 2130968698, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968729, 2130968730, 2130968731, 2130968732, 2130969145, 2130969342, 2130969343, 2130969344, 2130969487, 2130969489, 2130969490, 2130969494, 2130969569, 2130969577, 2130969581};
    /**
     * A one-element array: only position 0 is valid, and it yields 2130968663.
     */
    public static final int[] styleableIdsBigI0 = {2130968663};
    public static final int[] styleableIdsBigJ0 = {2130969532, 2130969580};
    public static final int[] styleableIdsBigK0 = {16843071, 16843072, 2130968773, 2130968774, 2130968775, 2130968777, 2130968778, 2130968779, 2130968941, 2130968942, 2130968944, 2130968945, 2130968947};
    public static final int[] styleableIdsBigL0 = {2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791};
    public static final int[] styleableIdsBigN0 = {16843016, 2130968794, 2130968795, 2130968796};
    /**
     * Seven lower-range ids fill positions 0 to 6, and the larger ids start at position 7 with
     * 2130968800. Adding one lower-range id would push every larger id up by one. Any position
     * constant at 7 or above that was counted against this array would then read a different id.
     */
    public static final int[] styleableIdsBigO0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968800, 2130968801, 2130968805, 2130968806, 2130968809, 2130968810, 2130968811, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968824, 2130968825, 2130968826, 2130968828, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130969049, 2130969157, 2130969171, 2130969175, 2130969549, 2130969569, 2130969577, 2130969587, 2130969737, 2130969752};
    public static final int[] styleableIdsD1 = {2130968799, 2130968820, 2130968821, 2130968822, 2130969566, 2130969599, 2130969600};
    public static final int[] styleableIdsE1 = {2130969191, 2130969193, 2130969194};
    public static final int[] styleableIdsF1 = {2130968839, 2130968842};
    public static final int[] styleableIdsI1 = {2130968840, 2130969373, 2130969567};
    public static final int[] styleableIdsM1 = {2130968854, 2130968855, 2130968856, 2130968948, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969078, 2130969140, 2130969398, 2130969556, 2130969558, 2130969637, 2130969786, 2130969788, 2130969789, 2130969796, 2130969799, 2130969802};
    public static final int[] styleableIdsL2 = {2130969249, 2130969250};
    public static final int[] styleableIdsO2 = {16843173, 16843551, 16844359, 2130968664, 2130969235};
    public static final int[] styleableIdsP2 = {16843015, 2130968761, 2130968771, 2130968772};
    /**
     * Over a hundred ascending ids. This array and styleableIdsR2, styleableIdsT2 and
     * styleableIdsBigY2 share a long middle run of values from 2130969251 upward. The runs are not
     * identical: this array and styleableIdsR2 include 2130969269 and 2130969292, while
     * styleableIdsT2 has neither. Each array also carries its own extra entries, so a given shared
     * id sits at a different position in each. A position constant must not be reused across these
     * look-alike arrays.
     */
    public static final int[] styleableIdsQ2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968667, 2130968670, 2130968718, 2130968719, 2130968720, 2130968793, 2130968930, 2130968931, 2130969012, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969147, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969309, 2130969314, 2130969458, 2130969459, 2130969503, 2130969510, 2130969515, 2130969527, 2130969528, 2130969529, 2130969828, 2130969830, 2130969832, 2130969850};
    /**
     * Starts like styleableIdsQ2 with 16842948 at position 0, but at position 1 it has 16842965
     * where styleableIdsQ2 has 16842960. From that point the positions of equal ids already differ
     * between the two arrays.
     */
    public static final int[] styleableIdsR2 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968718, 2130968719, 2130968720, 2130968793, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968927, 2130968930, 2130968931, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969147, 2130969243, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969309, 2130969310, 2130969314};
    public static final int[] styleableIdsS2 = {2130968933, 2130969514};
    /**
     * Compared with styleableIdsQ2, this array adds 16843189 and 16843190 among the lower-range
     * ids. Inside the shared run it goes from 2130969268 directly to 2130969270, and from
     * 2130969291 directly to 2130969293. Each such gap lowers the position of every following
     * shared id by one relative to a gap-free run.
     */
    public static final int[] styleableIdsT2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968667, 2130968670, 2130968718, 2130968719, 2130968720, 2130968793, 2130968926, 2130968930, 2130968931, 2130968996, 2130969012, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969147, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969309, 2130969314, 2130969458, 2130969459, 2130969503, 2130969510, 2130969515, 2130969529, 2130969830, 2130969832};
    public static final int[] styleableIdsU2 = {2130969234, 2130969635};
    public static final int[] styleableIdsV2 = {16842931, 2130969246, 2130969247, 2130969248, 2130969297, 2130969307, 2130969308};
    public static final int[] styleableIdsW2 = {2130968677, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968982, 2130968983, 2130968984, 2130969406};
    public static final int[] styleableIdsX2 = {2130968675, 2130968676, 2130968717, 2130968862, 2130969017, 2130969144, 2130969607, 2130969758};
    public static final int[] styleableIdsY2 = {2130969033};
    public static final int[] styleableIdsZ2 = {2130968853, 2130969033, 2130969071, 2130969072, 2130969157, 2130969587, 2130969591};
    /**
     * styleableIdsBigE2 holds just this array's first entry, 2130968721. Position 0 therefore
     * gives the same id in both arrays, while position 1 exists only here.
     */
    public static final int[] styleableIdsBigA2 = {2130968721, 2130968722};
    public static final int[] styleableIdsBigD2 = {16842766, 2130968698, 2130968699, 2130968736, 2130969033, 2130969049, 2130969086, 2130969087, 2130969157, 2130969169, 2130969397, 2130969524, 2130969549, 2130969569, 2130969577, 2130969587, 2130969839};
    public static final int[] styleableIdsBigE2 = {2130968721};
    public static final int[] styleableIdsBigG2 = {2130969223, 2130969320};
    public static final int[] styleableIdsBigH2 = {2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136};
    public static final int[] styleableIdsBigI2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969128, 2130969137, 2130969138, 2130969139, 2130969837};
    public static final int[] styleableIdsBigJ2 = {16843017, 16843264, 2130969142};
    /**
     * Three ascending lower-range ids. styleableIdsBigO2 is this array without its middle entry,
     * 16842960. So 16842961 is position 2 here but position 1 there, while 16842755 stays at
     * position 0 in both.
     */
    public static final int[] styleableIdsBigN2 = {16842755, 16842960, 16842961};
    public static final int[] styleableIdsBigO2 = {16842755, 16842961};
    /**
     * Twelve lower-range ids, all from 16843165 to 16844051, in ascending order, so valid
     * positions run from 0 to 11.
     */
    public static final int[] styleableIdsBigP2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] styleableIdsBigQ2 = {16843173, 16844052};
    public static final int[] styleableIdsBigR2 = {2130968666, 2130968733, 2130968755, 2130968949, 2130968970, 2130969184, 2130969185, 2130969186, 2130969187, 2130969485, 2130969551, 2130969552, 2130969553, 2130969852};
    /**
     * Overlaps styleableIdsK0, which contains 2130969342, 2130969343, 2130969344, 2130969487,
     * 2130969489, 2130969490 and 2130969494 but not 2130969492. Here 2130969492 sits at position
     * 6, so 2130969494 moves to position 7.
     */
    public static final int[] styleableIdsBigS2 = {2130969342, 2130969343, 2130969344, 2130969487, 2130969489, 2130969490, 2130969492, 2130969494};
    public static final int[] styleableIdsBigT2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968974, 2130969143, 2130969458, 2130969460, 2130969828, 2130969830, 2130969832};
    /**
     * Has 21 entries, and its first 16 are identical to those of styleableIdsBigW2. The two arrays
     * then diverge: from position 16 on, this array holds 2130969854 to 2130969858, while
     * styleableIdsBigW2 holds 2130969853 to 2130969857. Index 16 thus reads 2130969854 here but
     * 2130969853 there, although both arrays have the same length.
     */
    public static final int[] styleableIdsBigU2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968974, 2130969143, 2130969458, 2130969460, 2130969830, 2130969832, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858};
    public static final int[] styleableIdsBigV2 = {2130968974, 2130969012, 2130969143, 2130969232, 2130969460, 2130969503, 2130969505, 2130969506, 2130969507, 2130969508, 2130969601, 2130969830};
    public static final int[] styleableIdsBigW2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968974, 2130969143, 2130969458, 2130969460, 2130969830, 2130969832, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857};
    public static final int[] styleableIdsBigX2 = {2130969143, 2130969460, 2130969461, 2130969462, 2130969477, 2130969479, 2130969480, 2130969834, 2130969835, 2130969836, 2130969847, 2130969848, 2130969849};
    /**
     * Seventy-six ascending entries by count: nine lower-range ids, then larger ids up to
     * 2130969411 at position 75. Its shared run with styleableIdsQ2 goes from 2130969284 directly
     * to 2130969286. Every later shared id therefore sits one place earlier than it would in a run
     * without that gap.
     */
    public static final int[] styleableIdsBigY2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968718, 2130968719, 2130968720, 2130968793, 2130968930, 2130968931, 2130969147, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969309, 2130969314, 2130969396, 2130969401, 2130969407, 2130969411};
    public static final int[] styleableIdsBigZ2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969001, 2130969006, 2130969402, 2130969585};
    public static final int[] styleableIdsA3 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] styleableIdsB3 = {2130969188, 2130969192, 2130969824};
    public static final int[] styleableIdsC3 = {16843436, 16843437};
    public static final int[] styleableIdsD3 = {2130968691, 2130968692, 2130968693, 2130968694, 2130968698};
    public static final int[] styleableIdsJ3 = {2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350};
    public static final int[] styleableIdsK3 = {16843296, 16843916, 2130969025, 2130969594, 2130969595, 2130969596, 2130969597};
    public static final int[] styleableIdsS3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968698, 2130968699, 2130968958, 2130969033, 2130969170, 2130969172, 2130969173, 2130969174, 2130969176, 2130969177, 2130969549, 2130969569, 2130969577, 2130969638, 2130969639, 2130969801};
    /**
     * 2130969566 and 2130969600 also appear in styleableIdsD1, at positions 4 and 6 there. Here
     * they sit at positions 2 and 3, which again shows that positions do not carry over between
     * arrays.
     */
    public static final int[] styleableIdsBigN3 = {16842766, 2130968798, 2130969566, 2130969600};
    public static final int[] styleableIdsBigS3 = {16843277, 2130968698, 2130968985, 2130968986, 2130968987, 2130968988, 2130969473, 2130969534, 2130969869, 2130969870, 2130969871};
    public static final int[] styleableIdsC4 = {16843191, 16843192, 16843193, 16843194, 2130969204, 2130969216, 2130969217, 2130969224, 2130969225, 2130969230};
    public static final int[] styleableIdsN4 = {16843237, 2130968776, 2130968800, 2130968802, 2130968803, 2130968804, 2130968805, 2130969549, 2130969569, 2130969577, 2130969629, 2130969638, 2130969639};
    public static final int[] styleableIdsO4 = {16843015, 2130968761, 2130968763, 2130968765, 2130968766, 2130968771, 2130968792, 2130968807, 2130969050, 2130969057, 2130969841};
    public static final int[] styleableIdsZ4 = {2130969630, 2130969631};
    public static final int[] styleableIdsBigA4 = {2130969002, 2130969004, 2130969005, 2130969007, 2130969241};
    public static final int[] styleableIdsBigB4 = {2130968771, 2130969841};
    /**
     * The pair 2130969569, 2130969577 appears in this same order inside several longer arrays,
     * such as styleableIdsK0, styleableIdsBigO0 and styleableIdsJ7. Only in this array are the two
     * ids at positions 0 and 1.
     */
    public static final int[] styleableIdsBigE4 = {2130969569, 2130969577};
    public static final int[] styleableIdsBigH4 = {2130969762, 2130969763, 2130969764, 2130969765, 2130969819, 2130969820, 2130969821};
    /**
     * styleableIdsBigM4 differs from this array only at position 0 (16842804 instead of 16843958).
     * Positions 1 and 2 give the same two ids, 16844159 and 2130969319, in both arrays.
     */
    public static final int[] styleableIdsBigI4 = {16843958, 16844159, 2130969319};
    public static final int[] styleableIdsBigM4 = {16842804, 16844159, 2130969319};
    public static final int[] styleableIdsBigQ4 = {2130968698, 2130968841, 2130969233};
    public static final int[] styleableIdsBigR4 = {2130969338, 2130969340, 2130969467, 2130969647, 2130969787};
    /**
     * Every id here except 16843232 also appears in styleableIdsBigY4, which has 16843233 where
     * this array has 16843232. This array is not a prefix of styleableIdsBigY4, because that array
     * already has 16842754 at position 0.
     */
    public static final int[] styleableIdsBigX4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] styleableIdsBigY4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968594, 2130968614, 2130968616, 2130968665, 2130968934, 2130969176, 2130969177, 2130969475, 2130969583, 2130969809};
    public static final int[] styleableIdsBigZ4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969523, 2130969640};
    public static final int[] styleableIdsA5 = {2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417};
    public static final int[] styleableIdsB5 = {2130968667, 2130968670, 2130969012, 2130969457, 2130969459, 2130969503, 2130969527, 2130969528, 2130969529, 2130969830};
    public static final int[] styleableIdsC5 = {2130969478, 2130969481};
    public static final int[] styleableIdsD5 = {2130968673, 2130968971, 2130969243, 2130969418, 2130969458, 2130969588};
    public static final int[] styleableIdsE5 = {2130968989, 2130969244};
    public static final int[] styleableIdsF5 = {2130969689, 2130969690, 2130969691};
    public static final int[] styleableIdsG5 = {16843093, 16843097, 16843173, 2130969341, 2130969569};
    public static final int[] styleableIdsH5 = {2130968617, 2130968698, 2130969033, 2130969202, 2130969203, 2130969208, 2130969209, 2130969213, 2130969214, 2130969215, 2130969227, 2130969228, 2130969229, 2130969230, 2130969238, 2130969403};
    public static final int[] styleableIdsI5 = {2130969150, 2130969211, 2130969405, 2130969487, 2130969492, 2130969494, 2130969569, 2130969577};
    public static final int[] styleableIdsJ5 = {16842931, 16842964, 16842973, 16843039, 2130968739, 2130969004, 2130969005, 2130969023, 2130969033, 2130969150, 2130969203, 2130969205, 2130969207, 2130969208, 2130969209, 2130969210, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969226, 2130969228, 2130969230, 2130969231, 2130969403, 2130969569, 2130969577, 2130969641, 2130969642, 2130969643, 2130969644, 2130969810};
    public static final int[] styleableIdsK5 = {2130968838, 2130969688};
    public static final int[] styleableIdsL5 = {2130968679, 2130969009, 2130969010, 2130969011, 2130969318, 2130969392, 2130969400, 2130969463, 2130969471, 2130969483, 2130969550, 2130969611, 2130969612, 2130969613, 2130969614, 2130969615, 2130969811, 2130969812, 2130969813};
    public static final int[] styleableIdsM5 = {16843126, 16843465, 2130969484};
    public static final int[] styleableIdsN5 = {2130969626};
    /**
     * Five ascending ids: two lower-range values at positions 0 and 1, and three larger ones at
     * positions 2 to 4. 2130969285 and 2130969850 here also belong to the long shared run in
     * styleableIdsQ2.
     */
    public static final int[] styleableIdsO5 = {16842972, 16843551, 2130969285, 2130969458, 2130969850};
    public static final int[] styleableIdsP5 = {2130969373};
    public static final int[] styleableIdsR5 = {2130969409, 2130969842};
    public static final int[] styleableIdsS5 = {2130969486, 2130969493};
    public static final int[] styleableIdsT5 = {16842948, 16842987, 16842993, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969245, 2130969548, 2130969606, 2130969617};
    public static final int[] styleableIdsV5 = {2130969197};
    public static final int[] styleableIdsW5 = {2130968728};
    public static final int[] styleableIdsY5 = {16842804, 16843087, 16843088, 2130968698, 2130968990, 2130968992, 2130969033, 2130969141, 2130969158, 2130969467, 2130969638, 2130969639, 2130969785};
    public static final int[] styleableIdsZ5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968668, 2130968669, 2130968681, 2130968688, 2130968698, 2130968843, 2130968924, 2130968991, 2130969146, 2130969150, 2130969158, 2130969178, 2130969242, 2130969530, 2130969531, 2130969559, 2130969560, 2130969561, 2130969645, 2130969654, 2130969840, 2130969851};
    public static final int[] styleableIdsBigA5 = {2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963};
    public static final int[] styleableIdsBigL5 = {2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130969569, 2130969577, 2130969638, 2130969639};
    public static final int[] styleableIdsBigM5 = {16843039, 16843040, 16843840, 2130968698, 2130968723, 2130968952, 2130969569, 2130969577};
    /**
     * Thirty entries, with five lower-range ids at positions 0 to 4. The larger ids run in short
     * consecutive groups, such as 2130969759 to 2130969761, separated by gaps. Any count of
     * positions must be taken entry by entry.
     */
    public static final int[] styleableIdsBigS5 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969148, 2130969149, 2130969236, 2130969237, 2130969410, 2130969759, 2130969760, 2130969761, 2130969766, 2130969767, 2130969768, 2130969772, 2130969773, 2130969774, 2130969775, 2130969776, 2130969780, 2130969781, 2130969782, 2130969815, 2130969816, 2130969817, 2130969822, 2130969823, 2130969824};
    public static final int[] styleableIdsBigT5 = {2130969603, 2130969604, 2130969605};
    public static final int[] styleableIdsBigU5 = {16843039, 2130968615, 2130968671, 2130968695, 2130968698, 2130968699, 2130969033, 2130969393, 2130969569, 2130969577};
    public static final int[] styleableIdsF6 = {16842930, 16843126, 16843131, 16843362, 2130969518};
    /**
     * 2130968932, at position 1 here, is also the first entry of styleableIdsBigM8, where it sits
     * at position 0.
     */
    public static final int[] styleableIdsG6 = {16842960, 2130968932};
    /**
     * Identical in content and order to styleableIdsH, so every valid position (0 to 5) reads the
     * same id from both arrays. Edits must be applied to both for that to stay true.
     */
    public static final int[] styleableIdsH6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * A one-element copy of the value at styleableIdsI position 1. Here it is read with index 0.
     */
    public static final int[] styleableIdsI6 = {16843161};
    public static final int[] styleableIdsJ6 = {2130968993};
    public static final int[] styleableIdsK6 = {16843044, 16843045, 16843074, 2130969589, 2130969610, 2130969655, 2130969656, 2130969658, 2130969769, 2130969770, 2130969771, 2130969814, 2130969826, 2130969827};
    public static final int[] styleableIdsL6 = {2130969841};
    public static final int[] styleableIdsN6 = {16842754, 16842994, 16843087};
    public static final int[] styleableIdsR6 = {2130969659, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680, 2130969682, 2130969683, 2130969685, 2130969686, 2130969687};
    public static final int[] styleableIdsBigT6 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969129, 2130969138, 2130969692, 2130969747};
    public static final int[] styleableIdsH7 = {2130969742};
    /**
     * Seventy-four ascending entries by count: seven lower-range ids at positions 0 to 6, then
     * larger ids up to 2130969653 at position 73. The largest index constant in this class, 73, is
     * therefore exactly the last valid position of this array. The same value used with any
     * shorter array, such as the 29-entry styleableIdsA, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableIdsJ7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968972, 2130968973, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969058, 2130969059, 2130969062, 2130969152, 2130969153, 2130969154, 2130969155, 2130969161, 2130969162, 2130969163, 2130969164, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969511, 2130969512, 2130969513, 2130969520, 2130969521, 2130969522, 2130969569, 2130969577, 2130969619, 2130969620, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969651, 2130969652, 2130969653};
    public static final int[] styleableIdsBigE8 = {16842804, 2130969047, 2130969048};
    public static final int[] styleableIdsBigI8 = {16842927, 16843072, 2130968762, 2130968851, 2130968852, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130969337, 2130969339, 2130969394, 2130969403, 2130969465, 2130969466, 2130969518, 2130969646, 2130969648, 2130969649, 2130969786, 2130969790, 2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969797, 2130969798};
    public static final int[] styleableIdsBigJ8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968698, 2130969586};
    public static final int[] styleableIdsBigK8 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969828};
    public static final int[] styleableIdsBigL8 = {16842960, 2130968687, 2130968928, 2130968929, 2130969028, 2130969244, 2130969455, 2130969503, 2130969618, 2130969829, 2130969831};
    /**
     * Five ascending entries beginning with 2130968932, followed by the consecutive ids 2130969543
     * to 2130969546 at positions 1 to 4.
     */
    public static final int[] styleableIdsBigM8 = {2130968932, 2130969543, 2130969544, 2130969545, 2130969546};
    public static final int[] styleableIdsBigN8 = {16842752, 16842970, 2130969488, 2130969491, 2130969757};
    public static final int[] styleableIdsBigO8 = {16842964, 2130968698, 2130968699};
    /**
     * A single entry, 16842948. The same value is position 0 of styleableIdsQ2, styleableIdsR2,
     * styleableIdsT2, styleableIdsBigY2 and styleableIdsT5, and position 1 of styleableIdsBigZ2.
     */
    public static final int[] styleableIdsBigP8 = {16842948};
    public static final int[] styleableIdsBigQ8 = {16842960, 16842994, 16842995};
    /**
     * From here on the class holds position constants. Each is a static final int with a literal
     * initializer, so Java treats it as a constant variable and copies the value into every class
     * that reads it. A class compiled against an old value keeps using that value until it is
     * recompiled. Each constant is a bare position: with a 29-entry array such as styleableIdsA,
     * the value 15 reads 2130969165.
     */
    public static final int attrIndexA0 = 15;
    public static final int attrIndexA1 = 39;
    public static final int attrIndexA3 = 7;
    public static final int attrIndexA6 = 8;
    public static final int attrIndexA7 = 16;
    /**
     * A position of 70 can be read only from an array of at least 71 entries. Among the arrays
     * above, only the very long ones qualify: styleableIdsBigE, styleableIdsQ2, styleableIdsR2,
     * styleableIdsT2, styleableIdsBigY2 and styleableIdsJ7.
     */
    public static final int attrIndexA8 = 70;
    public static final int attrIndexB0 = 16;
    public static final int attrIndexB1 = 40;
    /**
     * A value of 0 reads the first entry of any non-empty array. Several constants in this class
     * share that value, and it still throws against styleableIdsD or styleableIdsZ.
     */
    public static final int attrIndexB2 = 0;
    public static final int attrIndexB3 = 8;
    public static final int attrIndexB5 = 0;
    public static final int attrIndexB6 = 9;
    public static final int attrIndexB7 = 17;
    public static final int attrIndexB8 = 71;
    public static final int attrIndexC0 = 17;
    public static final int attrIndexC1 = 41;
    public static final int attrIndexC2 = 1;
    public static final int attrIndexC3 = 9;
    public static final int attrIndexC4 = 0;
    public static final int attrIndexC5 = 1;
    public static final int attrIndexC6 = 10;
    public static final int attrIndexC7 = 18;
    public static final int attrIndexC8 = 72;
    public static final int attrIndexD0 = 18;
    public static final int attrIndexD3 = 10;
    public static final int attrIndexD4 = 1;
    public static final int attrIndexD5 = 2;
    public static final int attrIndexD6 = 11;
    public static final int attrIndexD7 = 19;
    public static final int attrIndexD8 = 73;
    public static final int attrIndexE0 = 19;
    public static final int attrIndexE3 = 11;
    public static final int attrIndexE5 = 3;
    public static final int attrIndexE6 = 12;
    public static final int attrIndexE7 = 20;
    /**
     * This constant and attrIndexLa0 both hold 20, and attrIndexG0 and attrIndexLb0 both hold 21.
     * Equal values read the same id only when they are applied to the same array, and nothing in
     * this class records which array each constant targets.
     */
    public static final int attrIndexF0 = 20;
    public static final int attrIndexF2 = 0;
    public static final int attrIndexF3 = 12;
    public static final int attrIndexF4 = 0;
    public static final int attrIndexF5 = 4;
    public static final int attrIndexF6 = 13;
    public static final int attrIndexF7 = 21;
    /**
     * Holds 0 while attrIndexE8, the next value in the same naming pattern, holds 73. Nothing here
     * requires constants with similar names to hold nearby values, so each value has to be checked
     * against its own array.
     */
    public static final int attrIndexF8 = 0;
    public static final int attrIndexG = 0;
    public static final int attrIndexG0 = 21;
    public static final int attrIndexG1 = 0;
    public static final int attrIndexG3 = 13;
    public static final int attrIndexG4 = 1;
    public static final int attrIndexG5 = 5;
    public static final int attrIndexG6 = 14;
    public static final int attrIndexG7 = 22;
    public static final int attrIndexG8 = 1;
    public static final int attrIndexH = 1;
    public static final int attrIndexH0 = 23;
    public static final int attrIndexH1 = 1;
    public static final int attrIndexH3 = 14;
    public static final int attrIndexH5 = 6;
    public static final int attrIndexH6 = 15;
    public static final int attrIndexH7 = 23;
    public static final int attrIndexH8 = 2;
    public static final int attrIndexI = 2;
    public static final int attrIndexI3 = 15;
    public static final int attrIndexI5 = 7;
    public static final int attrIndexI6 = 16;
    public static final int attrIndexI7 = 24;
    public static final int attrIndexJ = 3;
    public static final int attrIndexJ1 = 0;
    public static final int attrIndexJ3 = 16;
    public static final int attrIndexJ4 = 0;
    public static final int attrIndexJ5 = 8;
    public static final int attrIndexJ6 = 17;
    public static final int attrIndexJ7 = 25;
    public static final int attrIndexK = 4;
    public static final int attrIndexK1 = 1;
    public static final int attrIndexK2 = 0;
    public static final int attrIndexK3 = 19;
    public static final int attrIndexK4 = 1;
    public static final int attrIndexK5 = 9;
    public static final int attrIndexK6 = 18;
    public static final int attrIndexK7 = 26;
    public static final int attrIndexL = 5;
    public static final int attrIndexL1 = 2;
    public static final int attrIndexL2 = 1;
    public static final int attrIndexL3 = 20;
    public static final int attrIndexL4 = 2;
    public static final int attrIndexL6 = 19;
    public static final int attrIndexL7 = 27;
    public static final int attrIndexM = 6;
    /**
     * Constants holding small values such as 0 to 2 fit any array with at least three entries.
     * They are still tied to a particular layout: position 0 is 16842931 in styleableIdsA3 but
     * 2130968689 in styleableIdsA.
     */
    public static final int attrIndexM0 = 0;
    public static final int attrIndexM2 = 2;
    public static final int attrIndexM3 = 21;
    public static final int attrIndexM6 = 20;
    public static final int attrIndexM7 = 28;
    public static final int attrIndexN = 7;
    public static final int attrIndexN1 = 0;
    public static final int attrIndexN4 = 0;
    public static final int attrIndexN5 = 2;
    public static final int attrIndexN6 = 21;
    public static final int attrIndexN7 = 29;
    public static final int attrIndexO = 8;
    public static final int attrIndexO1 = 1;
    public static final int attrIndexO3 = 0;
    public static final int attrIndexO4 = 1;
    public static final int attrIndexO5 = 3;
    public static final int attrIndexO6 = 22;
    public static final int attrIndexO7 = 30;
    public static final int attrIndexP = 9;
    public static final int attrIndexP0 = 0;
    public static final int attrIndexP1 = 2;
    public static final int attrIndexP3 = 1;
    public static final int attrIndexP4 = 2;
    public static final int attrIndexP5 = 4;
    public static final int attrIndexP6 = 23;
    public static final int attrIndexP7 = 31;
    public static final int attrIndexQ = 10;
    public static final int attrIndexQ0 = 1;
    public static final int attrIndexQ1 = 3;
    public static final int attrIndexQ3 = 2;
    public static final int attrIndexQ5 = 5;
    public static final int attrIndexQ6 = 24;
    public static final int attrIndexQ7 = 32;
    public static final int attrIndexR = 11;
    public static final int attrIndexR0 = 3;
    public static final int attrIndexR1 = 4;
    public static final int attrIndexR3 = 3;
    public static final int attrIndexR5 = 6;
    public static final int attrIndexR6 = 25;
    public static final int attrIndexR7 = 33;
    public static final int attrIndexS = 12;
    public static final int attrIndexS0 = 4;
    public static final int attrIndexS1 = 5;
    public static final int attrIndexS4 = 0;
    public static final int attrIndexS6 = 26;
    public static final int attrIndexS7 = 34;
    public static final int attrIndexT = 13;
    public static final int attrIndexT0 = 5;
    public static final int attrIndexT1 = 6;
    public static final int attrIndexT3 = 1;
    public static final int attrIndexT4 = 1;
    public static final int attrIndexT7 = 35;
    public static final int attrIndexU = 14;
    public static final int attrIndexU0 = 6;
    public static final int attrIndexU1 = 7;
    public static final int attrIndexU3 = 2;
    public static final int attrIndexU4 = 2;
    public static final int attrIndexU6 = 0;
    public static final int attrIndexU7 = 36;
    public static final int attrIndexV = 15;
    public static final int attrIndexV0 = 7;
    public static final int attrIndexV1 = 8;
    public static final int attrIndexV3 = 3;
    public static final int attrIndexV4 = 3;
    public static final int attrIndexV5 = 0;
    public static final int attrIndexV6 = 1;
    public static final int attrIndexV7 = 37;
    public static final int attrIndexW = 16;
    public static final int attrIndexW0 = 8;
    public static final int attrIndexW1 = 9;
    public static final int attrIndexW3 = 4;
    public static final int attrIndexW4 = 4;
    public static final int attrIndexW5 = 1;
    public static final int attrIndexW6 = 2;
    public static final int attrIndexW7 = 38;
    public static final int attrIndexX = 17;
    public static final int attrIndexX0 = 9;
    public static final int attrIndexX1 = 10;
    public static final int attrIndexX3 = 5;
    public static final int attrIndexX5 = 2;
    public static final int attrIndexX6 = 3;
    public static final int attrIndexX7 = 39;
    public static final int attrIndexY = 18;
    public static final int attrIndexY0 = 10;
    public static final int attrIndexY1 = 11;
    public static final int attrIndexY3 = 7;
    public static final int attrIndexY5 = 3;
    public static final int attrIndexY6 = 4;
    public static final int attrIndexY7 = 40;
    public static final int attrIndexZ = 19;
    public static final int attrIndexZ0 = 11;
    public static final int attrIndexZ1 = 12;
    public static final int attrIndexZ3 = 8;
    public static final int attrIndexZ5 = 4;
    public static final int attrIndexZ6 = 5;
    public static final int attrIndexZ7 = 41;
    public static final int attrIndexLa0 = 20;
    public static final int attrIndexLa1 = 12;
    public static final int attrIndexLa2 = 13;
    public static final int attrIndexLa4 = 9;
    public static final int attrIndexLa6 = 5;
    public static final int attrIndexLa7 = 6;
    public static final int attrIndexLa8 = 42;
    public static final int attrIndexLb0 = 21;
    public static final int attrIndexLb1 = 13;
    public static final int attrIndexLb2 = 14;
    public static final int attrIndexLb4 = 10;
    public static final int attrIndexLb6 = 6;
    public static final int attrIndexLb7 = 7;
    public static final int attrIndexLb8 = 43;
    public static final int attrIndexLc0 = 22;
    public static final int attrIndexLc1 = 14;
    public static final int attrIndexLc2 = 15;
    public static final int attrIndexLc6 = 7;
    public static final int attrIndexLc7 = 8;
    public static final int attrIndexLc8 = 44;
    public static final int attrIndexLd0 = 23;
    public static final int attrIndexLd1 = 15;
    public static final int attrIndexLd2 = 16;
    public static final int attrIndexLd4 = 0;
    public static final int attrIndexLd6 = 8;
    public static final int attrIndexLd7 = 9;
    public static final int attrIndexLd8 = 45;
    public static final int attrIndexLe0 = 24;
    public static final int attrIndexLe1 = 16;
    public static final int attrIndexLe2 = 17;
    public static final int attrIndexLe3 = 0;
    public static final int attrIndexLe4 = 1;
    public static final int attrIndexLe6 = 9;
    public static final int attrIndexLe7 = 10;
    public static final int attrIndexLe8 = 46;
    public static final int attrIndexLf0 = 25;
    public static final int attrIndexLf1 = 17;
    public static final int attrIndexLf2 = 18;
    public static final int attrIndexLf3 = 1;
    public static final int attrIndexLf4 = 2;
    public static final int attrIndexLf7 = 12;
    public static final int attrIndexLf8 = 47;
    public static final int attrIndexLg0 = 26;
    public static final int attrIndexLg1 = 18;
    public static final int attrIndexLg2 = 19;
    public static final int attrIndexLg3 = 2;
    public static final int attrIndexLg4 = 3;
    public static final int attrIndexLg7 = 14;
    public static final int attrIndexLg8 = 48;
    public static final int attrIndexLh1 = 19;
    public static final int attrIndexLh2 = 20;
    public static final int attrIndexLh3 = 3;
    public static final int attrIndexLh4 = 4;
    public static final int attrIndexLh8 = 49;
    public static final int attrIndexLi1 = 20;
    public static final int attrIndexLi2 = 21;
    public static final int attrIndexLi3 = 4;
    public static final int attrIndexLi4 = 5;
    /**
     * attrIndexLi7 and attrIndexLk7 both hold 0. A one-entry array such as styleableIdsH7 or
     * styleableIdsL6 accepts position 0 and nothing else.
     */
    public static final int attrIndexLi7 = 0;
    public static final int attrIndexLi8 = 50;
    public static final int attrIndexLj1 = 21;
    public static final int attrIndexLj2 = 22;
    public static final int attrIndexLj4 = 6;
    public static final int attrIndexLj8 = 51;
    public static final int attrIndexLk1 = 22;
    public static final int attrIndexLk2 = 23;
    public static final int attrIndexLk4 = 7;
    public static final int attrIndexLk7 = 0;
    public static final int attrIndexLk8 = 52;
    /**
     * This group runs 0 to 8 for attrIndexLl through attrIndexLt, then attrIndexLw starts again at
     * 0. Each constant is an independent literal. Changing one does not move any other, so after
     * an array edit each affected constant has to be updated by hand.
     */
    public static final int attrIndexLl = 0;
    public static final int attrIndexLl0 = 0;
    public static final int attrIndexLl1 = 23;
    public static final int attrIndexLl3 = 0;
    public static final int attrIndexLl4 = 8;
    public static final int attrIndexLl7 = 1;
    public static final int attrIndexLl8 = 53;
    public static final int attrIndexLm = 1;
    public static final int attrIndexLm0 = 1;
    public static final int attrIndexLm1 = 24;
    public static final int attrIndexLm2 = 0;
    public static final int attrIndexLm3 = 1;
    public static final int attrIndexLm4 = 9;
    public static final int attrIndexLm6 = 0;
    public static final int attrIndexLm7 = 2;
    public static final int attrIndexLm8 = 54;
    public static final int attrIndexLn = 2;
    public static final int attrIndexLn0 = 2;
    public static final int attrIndexLn1 = 25;
    public static final int attrIndexLn2 = 1;
    public static final int attrIndexLn3 = 2;
    public static final int attrIndexLn7 = 3;
    public static final int attrIndexLn8 = 55;
    public static final int attrIndexLo = 3;
    public static final int attrIndexLo0 = 3;
    public static final int attrIndexLo1 = 26;
    public static final int attrIndexLo3 = 3;
    public static final int attrIndexLo6 = 0;
    public static final int attrIndexLo7 = 4;
    public static final int attrIndexLo8 = 56;
    public static final int attrIndexLp = 4;
    public static final int attrIndexLp0 = 4;
    public static final int attrIndexLp1 = 27;
    public static final int attrIndexLp3 = 4;
    public static final int attrIndexLp4 = 0;
    public static final int attrIndexLp6 = 1;
    public static final int attrIndexLp7 = 5;
    public static final int attrIndexLp8 = 57;
    public static final int attrIndexLq = 5;
    public static final int attrIndexLq0 = 5;
    public static final int attrIndexLq1 = 28;
    public static final int attrIndexLq3 = 5;
    public static final int attrIndexLq4 = 1;
    /**
     * attrIndexLq5, attrIndexLu5 and attrIndexLx5 all hold 0, while attrIndexW5 holds 1. Each is
     * valid for any non-empty array, including one-entry arrays such as styleableIdsN5, but only
     * when applied to the intended layout.
     */
    public static final int attrIndexLq5 = 0;
    public static final int attrIndexLq6 = 2;
    public static final int attrIndexLq7 = 6;
    public static final int attrIndexLq8 = 58;
    public static final int attrIndexLr = 6;
    public static final int attrIndexLr0 = 6;
    public static final int attrIndexLr1 = 29;
    public static final int attrIndexLr3 = 6;
    public static final int attrIndexLr4 = 2;
    public static final int attrIndexLr7 = 7;
    public static final int attrIndexLr8 = 59;
    public static final int attrIndexLs = 7;
    public static final int attrIndexLs0 = 7;
    public static final int attrIndexLs1 = 30;
    public static final int attrIndexLs4 = 3;
    public static final int attrIndexLs6 = 0;
    public static final int attrIndexLs7 = 8;
    public static final int attrIndexLs8 = 60;
    public static final int attrIndexLt = 8;
    public static final int attrIndexLt0 = 8;
    public static final int attrIndexLt1 = 31;
    public static final int attrIndexLt3 = 0;
    public static final int attrIndexLt4 = 4;
    public static final int attrIndexLt6 = 1;
    public static final int attrIndexLt7 = 9;
    public static final int attrIndexLt8 = 61;
    public static final int attrIndexLu0 = 9;
    public static final int attrIndexLu1 = 32;
    public static final int attrIndexLu3 = 1;
    public static final int attrIndexLu4 = 6;
    public static final int attrIndexLu5 = 0;
    public static final int attrIndexLu6 = 2;
    public static final int attrIndexLu7 = 10;
    /**
     * Holds 64, while attrIndexLt8 holds 61. No index constant in this class holds 62 or 63, so
     * those positions of any long array have no named index here. Reading them would need an
     * expression or a new constant.
     */
    public static final int attrIndexLu8 = 64;
    public static final int attrIndexLv0 = 10;
    public static final int attrIndexLv1 = 33;
    public static final int attrIndexLv3 = 2;
    public static final int attrIndexLv4 = 7;
    public static final int attrIndexLv6 = 3;
    public static final int attrIndexLv7 = 11;
    public static final int attrIndexLv8 = 65;
    public static final int attrIndexLw = 0;
    public static final int attrIndexLw0 = 11;
    public static final int attrIndexLw1 = 34;
    public static final int attrIndexLw3 = 3;
    public static final int attrIndexLw4 = 8;
    public static final int attrIndexLw6 = 4;
    public static final int attrIndexLw7 = 12;
    public static final int attrIndexLw8 = 66;
    public static final int attrIndexLx = 1;
    public static final int attrIndexLx0 = 12;
    public static final int attrIndexLx1 = 35;
    public static final int attrIndexLx3 = 4;
    public static final int attrIndexLx4 = 9;
    public static final int attrIndexLx5 = 0;
    public static final int attrIndexLx6 = 5;
    public static final int attrIndexLx7 = 13;
    public static final int attrIndexLx8 = 67;
    public static final int attrIndexLy = 2;
    public static final int attrIndexLy0 = 13;
    public static final int attrIndexLy1 = 36;
    public static final int attrIndexLy3 = 5;
    public static final int attrIndexLy4 = 10;
    public static final int attrIndexLy6 = 6;
    public static final int attrIndexLy7 = 14;
    public static final int attrIndexLy8 = 68;
    public static final int attrIndexLz0 = 14;
    public static final int attrIndexLz1 = 37;
    public static final int attrIndexLz3 = 6;
    public static final int attrIndexLz6 = 7;
    public static final int attrIndexLz7 = 15;
    /**
     * The last constant, 69, is valid only for arrays of at least 70 entries. That includes
     * styleableIdsJ7, whose position 69 holds 2130969625, but excludes every array of 70 entries
     * or fewer. Like every constant here, it is computed from nothing: it is a fixed number that
     * must be re-counted if its target array changes.
     */
    public static final int attrIndexLz8 = 69;
}
