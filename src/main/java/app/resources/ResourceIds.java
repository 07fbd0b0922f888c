/*
 * Supplies shared static lookup data and computes nothing: hundreds of small int values that act
 * as positions, and int arrays whose entries those positions pick out. Java runs every initializer
 * once, in source order, when the class is first initialized, so all arrays are allocated then and
 * later reads return the same objects. The class is abstract and every member is static, so
 * callers reach the data through the class name, never through an instance. No field is final, so
 * a write from any code changes the value or array reference that every other reader sees from
 * then on.
 */
package app.resources;

// Styled attribute indices and the attribute id arrays they index into.

public abstract
class     ResourceIds
{
        /**
         * These index fields hold values from 0 to 73, and each one means something only as a
         * position in whichever array it is paired with; it must be below that array's length. For
         * instance 6 picks the seventh entry: against styleableIds001, which has 29 entries, that
         * is 2130968895, while against styleableIds005, which has 6 entries and valid positions 0
         * to 5, reading position 6 throws ArrayIndexOutOfBoundsException.
         */
        public static int  intId001  =    6;
        public static int  intId002  =   27;
        /**
         * With no initializer this field takes the Java default of 0, as does every other field
         * below written without a value, such as intId004, intId008 and intId013. Position 0 is
         * the first entry of a non-empty array, but it is out of range for a zero-length array
         * such as styleableIds004, so reading it there throws rather than yielding a default.
         */
        public static int  intId003;
        public static int  intId004;
        public static int  intId005  =    3;
        public static int  intId006  =   13;
        public static int  intId007  =   21;
        public static int  intId008;
        public static int  intId009  =    7;
        public static int  intId010  =   28;
        public static int  intId011  =    1;
        /**
         * Fields with equal values, like intId011 and intId012 (both 1), are still separate static
         * variables, so reassigning one at runtime leaves the other as it was. Each field's value
         * is a position in one particular array, not a shared constant, so code must not swap one
         * such field for another just because their current values match.
         */
        public static int  intId012  =    1;
        public static int  intId013;
        public static int  intId014  =    4;
        public static int  intId015  =   14;
        public static int  intId016  =   22;
        public static int  intId017  =    1;
        public static int  intId018  =    8;
        public static int  intId019  =   29;
        public static int  intId020  =    2;
        public static int  intId021  =    1;
        public static int  intId022  =    5;
        public static int  intId023  =   15;
        public static int  intId024  =   23;
        public static int  intId025  =    2;
        public static int  intId026  =    9;
        public static int  intId027  =   30;
        public static int  intId028  =    3;
        public static int  intId029  =    6;
        public static int  intId030  =   16;
        public static int  intId031  =   24;
        public static int  intId032  =   10;
        public static int  intId033  =   31;
        public static int  intId034  =    7;
        public static int  intId035  =   17;
        public static int  intId036  =   25;
        public static int  intId037  =   11;
        public static int  intId038  =   32;
        public static int  intId039  =    1;
        public static int  intId040;
        public static int  intId041  =    8;
        public static int  intId042  =   18;
        public static int  intId043  =   26;
        public static int  intId044;
        public static int  intId045  =   12;
        public static int  intId046  =   33;
        public static int  intId047  =    2;
        public static int  intId048  =    1;
        public static int  intId049  =    9;
        public static int  intId050  =   19;
        public static int  intId051  =   27;
        public static int  intId052  =    1;
        public static int  intId053  =   13;
        public static int  intId054  =   34;
        public static int  intId055  =    3;
        public static int  intId056  =    2;
        public static int  intId057  =   20;
        public static int  intId058  =   28;
        public static int  intId059  =    2;
        public static int  intId060  =   14;
        public static int  intId061  =   35;
        public static int  intId062  =    4;
        public static int  intId063  =   21;
        public static int  intId064  =   29;
        public static int  intId065  =    3;
        public static int  intId066  =   15;
        public static int  intId067  =   36;
        public static int  intId068  =    5;
        public static int  intId069;
        public static int  intId070  =    2;
        public static int  intId071  =   22;
        public static int  intId072  =   30;
        public static int  intId073  =    4;
        public static int  intId074  =   16;
        public static int  intId075  =   37;
        public static int  intId076  =    7;
        public static int  intId077  =    1;
        public static int  intId078  =    3;
        public static int  intId079  =   23;
        public static int  intId080  =   31;
        public static int  intId081  =    5;
        public static int  intId082  =   17;
        public static int  intId083  =   39;
        public static int  intId084;
        public static int  intId085  =    8;
        public static int  intId086  =    2;
        public static int  intId087  =    4;
        public static int  intId088  =   24;
        public static int  intId089  =   32;
        public static int  intId090  =    6;
        public static int  intId091  =   18;
        public static int  intId092  =   40;
        public static int  intId093  =    1;
        public static int  intId094  =    9;
        public static int  intId095  =    5;
        public static int  intId096  =   25;
        public static int  intId097  =   33;
        public static int  intId098  =    7;
        public static int  intId099  =   19;
        public static int  intId100  =   41;
        public static int  intId101  =    2;
        public static int  intId102  =   10;
        public static int  intId103  =    6;
        public static int  intId104  =   26;
        public static int  intId105  =   34;
        public static int  intId106  =    8;
        public static int  intId107  =   20;
        public static int  intId108;
        public static int  intId109;
        public static int  intId110  =   35;
        public static int  intId111  =    9;
        public static int  intId112  =   21;
        public static int  intId113  =    2;
        public static int  intId114;
        public static int  intId115  =    1;
        public static int  intId116;
        public static int  intId117  =   36;
        public static int  intId118  =   10;
        public static int  intId119  =   23;
        public static int  intId120;
        public static int  intId121  =    3;
        public static int  intId122;
        public static int  intId123  =    1;
        public static int  intId124  =    2;
        public static int  intId125  =    1;
        public static int  intId126  =   37;
        public static int  intId127  =   11;
        public static int  intId128  =    1;
        public static int  intId129  =    4;
        public static int  intId130  =    1;
        public static int  intId131  =    2;
        public static int  intId132  =    3;
        public static int  intId133;
        public static int  intId134  =    2;
        public static int  intId135  =   38;
        public static int  intId136  =   12;
        public static int  intId137  =    2;
        public static int  intId138  =    5;
        public static int  intId139  =    2;
        public static int  intId140  =    3;
        public static int  intId141  =    4;
        public static int  intId142  =    1;
        public static int  intId143  =    3;
        public static int  intId144  =   39;
        public static int  intId145  =   13;
        public static int  intId146  =    6;
        public static int  intId147  =    3;
        public static int  intId148  =    4;
        public static int  intId149  =    2;
        public static int  intId150  =    4;
        public static int  intId151  =   40;
        public static int  intId152  =   14;
        public static int  intId153  =    3;
        public static int  intId154;
        public static int  intId155  =    4;
        public static int  intId156  =    5;
        public static int  intId157  =    3;
        public static int  intId158  =    5;
        public static int  intId159  =   41;
        public static int  intId160  =   15;
        public static int  intId161  =    1;
        public static int  intId162;
        public static int  intId163  =    6;
        public static int  intId164  =    4;
        public static int  intId165  =    6;
        public static int  intId166  =   42;
        public static int  intId167  =   16;
        public static int  intId168;
        public static int  intId169  =    1;
        public static int  intId170  =    7;
        public static int  intId171  =    5;
        public static int  intId172  =    7;
        public static int  intId173  =   43;
        public static int  intId174  =   17;
        public static int  intId175;
        public static int  intId176;
        public static int  intId177  =    8;
        public static int  intId178  =    6;
        public static int  intId179  =    8;
        public static int  intId180  =   44;
        public static int  intId181  =   18;
        public static int  intId182  =    1;
        public static int  intId183;
        public static int  intId184  =    1;
        public static int  intId185  =    9;
        public static int  intId186  =    7;
        public static int  intId187  =    9;
        public static int  intId188  =   45;
        public static int  intId189  =   19;
        public static int  intId190;
        public static int  intId191  =    2;
        public static int  intId192  =    1;
        public static int  intId193  =    2;
        public static int  intId194  =    8;
        public static int  intId195  =   10;
        public static int  intId196  =   46;
        public static int  intId197  =   20;
        public static int  intId198  =    1;
        public static int  intId199  =    2;
        public static int  intId200  =    3;
        public static int  intId201;
        public static int  intId202  =    9;
        public static int  intId203  =   12;
        public static int  intId204  =   47;
        public static int  intId205  =   21;
        public static int  intId206  =    2;
        public static int  intId207;
        public static int  intId208  =    3;
        public static int  intId209  =    4;
        public static int  intId210  =    1;
        public static int  intId211  =   14;
        public static int  intId212  =   48;
        public static int  intId213  =   22;
        public static int  intId214  =    3;
        public static int  intId215  =    1;
        public static int  intId216  =    4;
        public static int  intId217  =    5;
        public static int  intId218  =    2;
        public static int  intId219  =   49;
        public static int  intId220  =   23;
        public static int  intId221  =    4;
        public static int  intId222  =    2;
        public static int  intId223  =    5;
        public static int  intId224  =    6;
        public static int  intId225  =    3;
        public static int  intId226;
        public static int  intId227  =   50;
        public static int  intId228  =   24;
        public static int  intId229  =    5;
        public static int  intId230  =    3;
        public static int  intId231  =    6;
        public static int  intId232  =    4;
        public static int  intId233  =   51;
        public static int  intId234  =   25;
        public static int  intId235  =    6;
        public static int  intId236  =    4;
        public static int  intId237  =    7;
        public static int  intId238;
        public static int  intId239  =    5;
        public static int  intId240;
        public static int  intId241  =   52;
        public static int  intId242  =   26;
        public static int  intId243  =    7;
        public static int  intId244  =    5;
        public static int  intId245  =    8;
        public static int  intId246  =    1;
        public static int  intId247  =    6;
        public static int  intId248  =    1;
        public static int  intId249  =   53;
        public static int  intId250  =    8;
        public static int  intId251  =    6;
        public static int  intId252  =    9;
        public static int  intId253  =    2;
        public static int  intId254  =    7;
        public static int  intId255  =    2;
        public static int  intId256  =   54;
        public static int  intId257  =    1;
        public static int  intId258  =    9;
        public static int  intId259  =    7;
        public static int  intId260  =   10;
        public static int  intId261  =    3;
        public static int  intId262  =   11;
        public static int  intId263  =    3;
        public static int  intId264  =   55;
        public static int  intId265  =    2;
        public static int  intId266  =   10;
        public static int  intId267  =    8;
        public static int  intId268  =   11;
        public static int  intId269  =    4;
        public static int  intId270  =   12;
        public static int  intId271;
        public static int  intId272  =    4;
        public static int  intId273  =   56;
        public static int  intId274  =    3;
        public static int  intId275  =   11;
        public static int  intId276  =    9;
        public static int  intId277  =   12;
        public static int  intId278  =    5;
        public static int  intId279  =    1;
        public static int  intId280  =    5;
        public static int  intId281  =   57;
        public static int  intId282;
        public static int  intId283  =    4;
        public static int  intId284  =   12;
        public static int  intId285  =   10;
        public static int  intId286  =   15;
        public static int  intId287  =    6;
        public static int  intId288;
        public static int  intId289  =    2;
        public static int  intId290  =    6;
        public static int  intId291  =   58;
        public static int  intId292  =    1;
        public static int  intId293  =    5;
        public static int  intId294  =   13;
        public static int  intId295  =   11;
        public static int  intId296  =   16;
        public static int  intId297  =    7;
        public static int  intId298  =    1;
        public static int  intId299;
        public static int  intId300  =    7;
        public static int  intId301  =   59;
        public static int  intId302  =    2;
        public static int  intId303  =    6;
        public static int  intId304  =   14;
        public static int  intId305  =   12;
        public static int  intId306  =    8;
        public static int  intId307  =    2;
        public static int  intId308;
        public static int  intId309  =    8;
        public static int  intId310  =   60;
        public static int  intId311  =    3;
        public static int  intId312  =    7;
        public static int  intId313  =   15;
        public static int  intId314  =   13;
        public static int  intId315;
        public static int  intId316  =    9;
        public static int  intId317  =    3;
        public static int  intId318  =    1;
        public static int  intId319  =    9;
        public static int  intId320  =   61;
        public static int  intId321  =    4;
        public static int  intId322  =    8;
        public static int  intId323  =   16;
        public static int  intId324  =   14;
        public static int  intId325  =   10;
        public static int  intId326  =    4;
        public static int  intId327  =    2;
        public static int  intId328  =   10;
        /**
         * From here on some values pass 63 and reach 73. Index 64 needs an array of at least 65
         * entries, which styleableIds067 (67 entries) meets. Index 73, the largest value in this
         * class, needs 74 or more entries, which only styleableIds019 (127), styleableIds039
         * (109), styleableIds040 (90), styleableIds042 (111) and styleableIds133 (74, so 73 is its
         * last position) provide.
         */
        public static int  intId329  =   64;
        public static int  intId330  =    5;
        public static int  intId331  =    9;
        public static int  intId332  =   17;
        public static int  intId333  =   15;
        public static int  intId334  =   11;
        public static int  intId335  =    6;
        public static int  intId336;
        public static int  intId337  =    3;
        public static int  intId338  =   11;
        public static int  intId339  =   65;
        public static int  intId340  =    6;
        public static int  intId341  =   18;
        public static int  intId342  =   16;
        public static int  intId343  =   12;
        public static int  intId344  =    7;
        public static int  intId345  =    4;
        public static int  intId346  =   12;
        public static int  intId347  =   66;
        public static int  intId348  =    7;
        public static int  intId349  =   19;
        public static int  intId350  =   17;
        public static int  intId351  =   13;
        public static int  intId352  =    8;
        public static int  intId353  =    5;
        public static int  intId354  =   13;
        public static int  intId355  =   67;
        public static int  intId356  =    8;
        public static int  intId357  =   20;
        public static int  intId358  =   18;
        public static int  intId359;
        public static int  intId360  =   14;
        public static int  intId361  =    9;
        public static int  intId362;
        public static int  intId363  =    6;
        public static int  intId364  =   14;
        public static int  intId365  =   68;
        public static int  intId366;
        public static int  intId367  =   21;
        public static int  intId368  =   19;
        public static int  intId369  =    1;
        public static int  intId370  =   15;
        public static int  intId371  =   10;
        public static int  intId372  =    7;
        public static int  intId373  =   15;
        public static int  intId374  =   69;
        public static int  intId375  =    1;
        public static int  intId376  =   22;
        public static int  intId377  =   20;
        public static int  intId378  =    2;
        public static int  intId379  =   16;
        public static int  intId380  =    8;
        public static int  intId381  =   16;
        public static int  intId382  =   70;
        public static int  intId383;
        public static int  intId384  =    2;
        public static int  intId385  =   23;
        public static int  intId386  =   21;
        public static int  intId387  =   19;
        public static int  intId388  =    9;
        public static int  intId389  =   17;
        public static int  intId390  =   71;
        public static int  intId391  =    1;
        public static int  intId392  =    3;
        public static int  intId393  =   24;
        public static int  intId394  =   22;
        public static int  intId395  =   20;
        public static int  intId396;
        public static int  intId397  =   10;
        public static int  intId398  =   18;
        public static int  intId399  =   72;
        public static int  intId400  =    2;
        public static int  intId401  =    4;
        public static int  intId402  =   25;
        public static int  intId403  =   23;
        public static int  intId404  =   21;
        public static int  intId405;
        public static int  intId406  =    1;
        public static int  intId407  =   11;
        public static int  intId408  =   19;
        public static int  intId409  =   73;
        public static int  intId410  =    5;
        public static int  intId411  =   26;
        public static int  intId412  =    1;
        public static int  intId413  =    2;
        public static int  intId414  =   12;
        /**
         * This is the last index field; the arrays follow. Every field above is a mutable static
         * int. A reassignment is not synchronized, so whether another thread sees it depends on
         * the usual Java memory model rules for plain fields.
         */
        public static int  intId415  =   20;

        /**
         * Each non-empty array below keeps its values in strictly ascending order with no repeats,
         * and where both eight-digit values (near 16.8 million) and ten-digit values (near 2.13
         * billion) appear, the smaller ones therefore come first. The largest value, 2130969790,
         * still fits below Integer.MAX_VALUE of 2147483647. Positions matter because the index
         * fields address entries by place: inserting or reordering an entry here shifts every
         * later position, so position 27, currently 2130969713, would then select a different
         * value.
         */
        public static int[]  styleableIds001 = new int[] {2130968648,
2130968655,
2130968656,
2130968892,
2130968893,
2130968894,
2130968895,
2130968896,
2130968897,
2130968938,
2130968957,
2130968958,
2130968995,
2130969116,
2130969124,
2130969130,
2130969131,
2130969135,
2130969149,
2130969172,
2130969292,
2130969416,
2130969465,
2130969475,
2130969476,
2130969587,
2130969591,
2130969713,
2130969727};
        /**
         * A one-entry array: only position 0 is valid, and it yields 16842931. The same value also
         * sits at position 0 of styleableIds044, styleableIds069 and styleableIds102, but those
         * are separate arrays, so an index that fits them may not fit this one.
         */
        public static int[]  styleableIds002 = new int[] {16842931};
        /**
         * A one-entry array holding 16843071 at position 0. The same value opens styleableIds027
         * at position 0 but appears at position 11 in styleableIds039, which shows that one value
         * can occupy different positions in different arrays, and so each array needs its own
         * index.
         */
        public static int[]  styleableIds003 = new int[] {16843071};
        /**
         * A zero-length array: no index is valid, so any element read throws
         * ArrayIndexOutOfBoundsException and a loop over its length runs zero times. It is a
         * distinct object from the other empty array, styleableIds014, so comparing the two with
         * == gives false even though their contents match.
         */
        public static int[]  styleableIds004 = new int[] {};
        public static int[]  styleableIds005 = new int[] {2130968648,
2130968655,
2130968794,
2130969116,
2130969591,
2130969727};
        public static int[]  styleableIds006 = new int[] {2130969022,
2130969156};
        /**
         * Eight entries, positions 0 to 7, with one eight-digit value at position 0 followed by
         * seven ten-digit ones. An index of 3 here yields 2130969281 and an index of 7 yields
         * 2130969541; an index of 8 or more is out of range.
         */
        public static int[]  styleableIds007 = new int[] {16842994,
2130968721,
2130968724,
2130969281,
2130969282,
2130969412,
2130969533,
2130969541};
        /**
         * Six entries, all eight-digit, in the same order as styleableIds124 below. The two are
         * separate array objects: writing to an element of one does not change the other, and ==
         * between them is false, so code that needs them to stay equal must update both.
         */
        public static int[]  styleableIds008 = new int[] {16843036,
16843156,
16843157,
16843158,
16843532,
16843533};
        /**
         * Two entries: 16842960 at position 0 and 16843161 at position 1. The value 16843161 is
         * instead at position 0 in styleableIds010 and styleableIds125, so an index of 1 that
         * selects it here would select a different entry there or fall out of range.
         */
        public static int[]  styleableIds009 = new int[] {16842960,
16843161};
        public static int[]  styleableIds010 = new int[] {16843161,
16843849,
16843850,
16843851};
        public static int[]  styleableIds011 = new int[] {16842964,
16843919,
16844096,
2130968995,
2130969023,
2130969269,
2130969270,
2130969271,
2130969577};
        public static int[]  styleableIds012 = new int[] {2130969568,
2130969569,
2130969573,
2130969574};
        public static int[]  styleableIds013 = new int[] {2130969266,
2130969267,
2130969268};
        /**
         * A second zero-length array; every read of an element throws. Because the field is not
         * final, code could assign a non-empty array here, and only readers that fetch the field
         * after that assignment would see the new contents.
         */
        public static int[]  styleableIds014 = new int[] {};
        public static int[]  styleableIds015 = new int[] {16843033,
2130969557,
2130969710,
2130969711};
        public static int[]  styleableIds016 = new int[] {16843074,
2130969704,
2130969705,
2130969706};
        public static int[]  styleableIds017 = new int[] {16842804,
16843117,
16843118,
16843119,
16843120,
16843666,
16843667};
        /**
         * 22 entries, positions 0 to 21. It begins with 16842804 at position 0, as do
         * styleableIds017, styleableIds030, styleableIds087, styleableIds114, styleableIds115,
         * styleableIds134 and styleableIds136, while the rest are ten-digit values ending at
         * 2130969682 in position 21.
         */
        public static int[]  styleableIds018 = new int[] {16842804,
2130968641,
2130968642,
2130968643,
2130968644,
2130968645,
2130968974,
2130968975,
2130968976,
2130968977,
2130968979,
2130968980,
2130968981,
2130968982,
2130968999,
2130969055,
2130969094,
2130969104,
2130969201,
2130969273,
2130969633,
2130969682};
        /**
         * The longest array, with 127 entries at positions 0 to 126: two eight-digit values at
         * positions 0 and 1, then 125 ten-digit values. Every index value in this class, up to the
         * maximum of 73, is in range here; position 2 holds 2130968576, the smallest ten-digit
         * value in the class.
         */
        public static int[]  styleableIds019 = new int[] {16842839,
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
2130968607,
2130968608,
2130968618,
2130968620,
2130968621,
2130968622,
2130968623,
2130968639,
2130968693,
2130968713,
2130968714,
2130968715,
2130968716,
2130968717,
2130968726,
2130968727,
2130968746,
2130968757,
2130968808,
2130968809,
2130968810,
2130968812,
2130968813,
2130968814,
2130968815,
2130968840,
2130968842,
2130968864,
2130968907,
2130968954,
2130968955,
2130968956,
2130968960,
2130968965,
2130968987,
2130968989,
2130968992,
2130968993,
2130968994,
2130969130,
2130969147,
2130969277,
2130969278,
2130969279,
2130969280,
2130969283,
2130969284,
2130969285,
2130969286,
2130969287,
2130969288,
2130969289,
2130969290,
2130969291,
2130969442,
2130969444,
2130969445,
2130969464,
2130969466,
2130969480,
2130969482,
2130969483,
2130969484,
2130969506,
2130969507,
2130969508,
2130969509,
2130969553,
2130969554,
2130969598,
2130969656,
2130969658,
2130969659,
2130969660,
2130969662,
2130969663,
2130969664,
2130969665,
2130969671,
2130969672,
2130969730,
2130969731,
2130969733,
2130969734,
2130969772,
2130969781,
2130969782,
2130969783,
2130969784,
2130969785,
2130969786,
2130969787,
2130969788,
2130969789,
2130969790};
        public static int[]  styleableIds020 = new int[] {2130968638,
2130968649,
2130968659,
2130968660,
2130968661,
2130968662,
2130968663,
2130968665,
2130968666,
2130968667,
2130968668,
2130968669,
2130968670,
2130968671,
2130968672,
2130968673,
2130968674,
2130968675,
2130969132,
2130969133,
2130969200,
2130969351,
2130969355,
2130969422,
2130969424,
2130969770,
2130969771};
        public static int[]  styleableIds021 = new int[] {16843065,
2130969121,
2130969150,
2130969155,
2130969364,
2130969525,
2130969527,
2130969742,
2130969745,
2130969752};
        public static int[]  styleableIds022 = new int[] {2130968619,
2130968657,
2130968995,
2130969041,
2130969042,
2130969043,
2130969044,
2130969045,
2130969046,
2130969047,
2130969125,
2130969361,
2130969415,
2130969434,
2130969436,
2130969437,
2130969490};
        public static int[]  styleableIds023 = new int[] {16843072,
2130968884,
2130969166,
2130969512,
2130969520};
        public static int[]  styleableIds024 = new int[] {16843039,
16843040,
16843840,
2130968657,
2130968682,
2130968683,
2130968684,
2130968685,
2130968686,
2130968688,
2130968689,
2130968690,
2130968691,
2130969111,
2130969298,
2130969299,
2130969300,
2130969434,
2130969436,
2130969437,
2130969441,
2130969512,
2130969520,
2130969524};
        public static int[]  styleableIds025 = new int[] {2130968624};
        public static int[]  styleableIds026 = new int[] {2130969479,
2130969523};
        public static int[]  styleableIds027 = new int[] {16843071,
16843072,
2130968732,
2130968733,
2130968734,
2130968736,
2130968737,
2130968738,
2130968898,
2130968899,
2130968901,
2130968902,
2130968904};
        public static int[]  styleableIds028 = new int[] {2130968740};
        public static int[]  styleableIds029 = new int[] {16843016,
2130968743,
2130968744,
2130968745};
        public static int[]  styleableIds030 = new int[] {16842804,
16842901,
16842904,
16842923,
16843039,
16843087,
16843237,
2130968749,
2130968750,
2130968754,
2130968755,
2130968758,
2130968759,
2130968760,
2130968762,
2130968763,
2130968764,
2130968765,
2130968766,
2130968767,
2130968768,
2130968773,
2130968774,
2130968775,
2130968777,
2130968787,
2130968788,
2130968789,
2130968790,
2130968791,
2130968792,
2130968793,
2130969011,
2130969122,
2130969137,
2130969141,
2130969495,
2130969512,
2130969520,
2130969530,
2130969673,
2130969683};
        public static int[]  styleableIds031 = new int[] {2130968748,
2130968769,
2130968770,
2130968771,
2130969510,
2130969542,
2130969543};
        public static int[]  styleableIds032 = new int[] {2130969151,
2130969153,
2130969154};
        public static int[]  styleableIds033 = new int[] {2130968783,
2130968786};
        public static int[]  styleableIds034 = new int[] {2130968784,
2130969329,
2130969511};
        public static int[]  styleableIds035 = new int[] {2130968798,
2130968799,
2130968800,
2130968905,
2130969025,
2130969026,
2130969027,
2130969028,
2130969029,
2130969030,
2130969031,
2130969032,
2130969040,
2130969106,
2130969354,
2130969500,
2130969502,
2130969578,
2130969713,
2130969715,
2130969716,
2130969723,
2130969726,
2130969729};
        public static int[]  styleableIds036 = new int[] {2130969210,
2130969211};
        public static int[]  styleableIds037 = new int[] {16843173,
16843551,
16844359,
2130968625,
2130969196};
        public static int[]  styleableIds038 = new int[] {16843015,
2130968718,
2130968729,
2130968730};
        /**
         * 109 entries, positions 0 to 108, with 27 eight-digit values at 0 to 26 and ten-digit
         * values from position 27 (2130968630). It shares a long run with styleableIds042, but
         * that array puts two extra values at positions 13 and 14, so 16843551, at position 13
         * here, sits at position 15 there. The run 2130969212 to 2130969253 is unbroken, then
         * 2130969255 follows; 2130969254 appears instead in styleableIds044 at position 4.
         */
        public static int[]  styleableIds039 = new int[] {16842948,
16842960,
16842972,
16842996,
16842997,
16842999,
16843000,
16843001,
16843002,
16843039,
16843040,
16843071,
16843072,
16843551,
16843552,
16843553,
16843554,
16843555,
16843556,
16843557,
16843558,
16843559,
16843560,
16843701,
16843702,
16843770,
16843840,
2130968630,
2130968677,
2130968678,
2130968679,
2130968742,
2130968888,
2130968973,
2130969074,
2130969075,
2130969076,
2130969077,
2130969078,
2130969079,
2130969080,
2130969081,
2130969082,
2130969083,
2130969084,
2130969085,
2130969086,
2130969088,
2130969089,
2130969090,
2130969091,
2130969092,
2130969212,
2130969213,
2130969214,
2130969215,
2130969216,
2130969217,
2130969218,
2130969219,
2130969220,
2130969221,
2130969222,
2130969223,
2130969224,
2130969225,
2130969226,
2130969227,
2130969228,
2130969229,
2130969230,
2130969231,
2130969232,
2130969233,
2130969234,
2130969235,
2130969236,
2130969237,
2130969238,
2130969239,
2130969240,
2130969241,
2130969242,
2130969243,
2130969244,
2130969245,
2130969246,
2130969247,
2130969248,
2130969249,
2130969250,
2130969251,
2130969252,
2130969253,
2130969255,
2130969256,
2130969257,
2130969258,
2130969259,
2130969260,
2130969261,
2130969262,
2130969406,
2130969407,
2130969451,
2130969458,
2130969757,
2130969759,
2130969773};
        /**
         * 90 entries, positions 0 to 89. It shares the 2130969074 to 2130969092 and 2130969212 to
         * 2130969262 stretches with styleableIds039 and styleableIds042, but its eight-digit part
         * differs from theirs, so equal values fall at different positions. Its last entry,
         * 2130969265, is at position 89.
         */
        public static int[]  styleableIds040 = new int[] {16842948,
16842965,
16842966,
16842967,
16842968,
16842969,
16842972,
16843039,
16843040,
16843071,
16843072,
16843699,
16843700,
16843840,
2130968677,
2130968678,
2130968679,
2130968742,
2130968885,
2130968888,
2130969074,
2130969075,
2130969076,
2130969077,
2130969078,
2130969079,
2130969080,
2130969081,
2130969082,
2130969083,
2130969084,
2130969085,
2130969086,
2130969088,
2130969089,
2130969090,
2130969091,
2130969092,
2130969204,
2130969212,
2130969213,
2130969214,
2130969215,
2130969216,
2130969217,
2130969218,
2130969219,
2130969220,
2130969221,
2130969222,
2130969223,
2130969224,
2130969225,
2130969226,
2130969227,
2130969228,
2130969229,
2130969230,
2130969231,
2130969232,
2130969233,
2130969234,
2130969235,
2130969236,
2130969237,
2130969238,
2130969239,
2130969240,
2130969241,
2130969242,
2130969243,
2130969244,
2130969245,
2130969246,
2130969247,
2130969248,
2130969249,
2130969250,
2130969251,
2130969252,
2130969253,
2130969255,
2130969256,
2130969257,
2130969258,
2130969259,
2130969260,
2130969261,
2130969262,
2130969265};
        public static int[]  styleableIds041 = new int[] {2130968890,
2130969462};
        /**
         * 111 entries, positions 0 to 110, with 29 eight-digit values at 0 to 28 and ten-digit
         * values from position 29. Compared with styleableIds039 it adds 16843189 and 16843190 at
         * positions 13 and 14 and 2130968953 after 2130968888, and it ends at 2130969759 without
         * 2130969773, so an index copied from that array lands two or more places off here.
         */
        public static int[]  styleableIds042 = new int[] {16842948,
16842960,
16842972,
16842996,
16842997,
16842999,
16843000,
16843001,
16843002,
16843039,
16843040,
16843071,
16843072,
16843189,
16843190,
16843551,
16843552,
16843553,
16843554,
16843555,
16843556,
16843557,
16843558,
16843559,
16843560,
16843701,
16843702,
16843770,
16843840,
2130968630,
2130968677,
2130968678,
2130968679,
2130968742,
2130968888,
2130968953,
2130968973,
2130969074,
2130969075,
2130969076,
2130969077,
2130969078,
2130969079,
2130969080,
2130969081,
2130969082,
2130969083,
2130969084,
2130969085,
2130969086,
2130969088,
2130969089,
2130969090,
2130969091,
2130969092,
2130969212,
2130969213,
2130969214,
2130969215,
2130969216,
2130969217,
2130969218,
2130969219,
2130969220,
2130969221,
2130969222,
2130969223,
2130969224,
2130969225,
2130969226,
2130969227,
2130969228,
2130969229,
2130969230,
2130969231,
2130969232,
2130969233,
2130969234,
2130969235,
2130969236,
2130969237,
2130969238,
2130969239,
2130969240,
2130969241,
2130969242,
2130969243,
2130969244,
2130969245,
2130969246,
2130969247,
2130969248,
2130969249,
2130969250,
2130969251,
2130969252,
2130969253,
2130969255,
2130969256,
2130969257,
2130969258,
2130969259,
2130969260,
2130969261,
2130969262,
2130969406,
2130969407,
2130969451,
2130969458,
2130969757,
2130969759};
        public static int[]  styleableIds043 = new int[] {2130969195,
2130969576};
        public static int[]  styleableIds044 = new int[] {16842931,
2130969207,
2130969208,
2130969209,
2130969254,
2130969263,
2130969264};
        public static int[]  styleableIds045 = new int[] {2130968637,
2130968932,
2130968933,
2130968934,
2130968935,
2130968936,
2130968937,
2130968939,
2130968940};
        public static int[]  styleableIds046 = new int[] {2130968635,
2130968636,
2130968676,
2130968807,
2130968978,
2130969110,
2130969552,
2130969685};
        public static int[]  styleableIds047 = new int[] {2130968995};
        public static int[]  styleableIds048 = new int[] {2130968797,
2130968995,
2130969033,
2130969034,
2130969122,
2130969530,
2130969534};
        public static int[]  styleableIds049 = new int[] {2130968680,
2130968681};
        public static int[]  styleableIds050 = new int[] {16842766,
2130968657,
2130968658,
2130968692,
2130968995,
2130969011,
2130969048,
2130969049,
2130969122,
2130969134,
2130969353,
2130969472,
2130969495,
2130969512,
2130969520,
2130969530,
2130969765};
        /**
         * A one-entry array holding 2130968680, which is also position 0 of styleableIds049; that
         * array adds 2130968681 at position 1. Index 0 yields the same value in both, but index 1
         * is valid only in styleableIds049.
         */
        public static int[]  styleableIds051 = new int[] {2130968680};
        public static int[]  styleableIds052 = new int[] {2130969183,
2130969274};
        public static int[]  styleableIds053 = new int[] {2130969095,
2130969096,
2130969097,
2130969098,
2130969099,
2130969100,
2130969101,
2130969102};
        public static int[]  styleableIds054 = new int[] {16844082,
16844083,
16844095,
16844143,
16844144,
2130969093,
2130969103,
2130969104,
2130969105,
2130969764};
        public static int[]  styleableIds055 = new int[] {16843017,
16843264,
2130969108};
        /**
         * Three entries. styleableIds057 holds the same values except 16842960, so 16842961 is at
         * position 2 here but at position 1 there, while 16842755 is at position 0 in both.
         */
        public static int[]  styleableIds056 = new int[] {16842755,
16842960,
16842961};
        public static int[]  styleableIds057 = new int[] {16842755,
16842961};
        public static int[]  styleableIds058 = new int[] {16843165,
16843166,
16843169,
16843170,
16843171,
16843172,
16843265,
16843275,
16844048,
16844049,
16844050,
16844051};
        public static int[]  styleableIds059 = new int[] {16843173,
16844052};
        public static int[]  styleableIds060 = new int[] {2130968627,
2130968711,
2130968906,
2130968927,
2130969432,
2130969496,
2130969497,
2130969498,
2130969775};
        public static int[]  styleableIds061 = new int[] {2130969298,
2130969299,
2130969300,
2130969434,
2130969436,
2130969437,
2130969439,
2130969441};
        /**
         * 18 entries, positions 0 to 17. Positions 1 to 11 here hold the same eleven values, in
         * order, as positions 0 to 10 of styleableIds137, so index n in that array matches index n
         * + 1 here; for example 16843840 is at position 10 there and at position 11 here.
         */
        public static int[]  styleableIds062 = new int[] {16843551,
16843552,
16843553,
16843554,
16843555,
16843556,
16843557,
16843558,
16843559,
16843560,
16843770,
16843840,
2130968931,
2130969109,
2130969406,
2130969408,
2130969757,
2130969759};
        /**
         * 20 entries, positions 0 to 19. Positions 0 to 15 match styleableIds065, but the tail
         * here is 2130969777 to 2130969780 while that array's tail is 2130969776 to 2130969779.
         * Thus 2130969777 is at position 16 here and 17 there, and index 19 yields 2130969780 here
         * but 2130969779 there.
         */
        public static int[]  styleableIds063 = new int[] {16843551,
16843554,
16843555,
16843556,
16843557,
16843558,
16843559,
16843560,
16843770,
16843840,
2130968931,
2130969109,
2130969406,
2130969408,
2130969757,
2130969759,
2130969777,
2130969778,
2130969779,
2130969780};
        public static int[]  styleableIds064 = new int[] {2130968931,
2130968973,
2130969109,
2130969193,
2130969408,
2130969451,
2130969453,
2130969454,
2130969455,
2130969456,
2130969544,
2130969757};
        /**
         * 20 entries, positions 0 to 19; see styleableIds063 for how its tail differs by one
         * value, which moves every shared tail value up one position in this array.
         */
        public static int[]  styleableIds065 = new int[] {16843551,
16843554,
16843555,
16843556,
16843557,
16843558,
16843559,
16843560,
16843770,
16843840,
2130968931,
2130969109,
2130969406,
2130969408,
2130969757,
2130969759,
2130969776,
2130969777,
2130969778,
2130969779};
        public static int[]  styleableIds066 = new int[] {2130969109,
2130969408,
2130969409,
2130969410,
2130969425,
2130969427,
2130969428,
2130969761,
2130969762,
2130969763};
        /**
         * 67 entries, positions 0 to 66, so index values up to 66 fit but 67 to 73 do not. Its run
         * from 2130969212 skips 2130969243, which styleableIds039 includes, so every value after
         * that point sits one place earlier here than the same run's values would in that array.
         */
        public static int[]  styleableIds067 = new int[] {16842948,
16842996,
16842997,
16842999,
16843000,
16843001,
16843002,
16843701,
16843702,
2130968677,
2130968678,
2130968679,
2130968742,
2130968888,
2130969212,
2130969213,
2130969214,
2130969215,
2130969216,
2130969217,
2130969218,
2130969219,
2130969220,
2130969221,
2130969222,
2130969223,
2130969224,
2130969225,
2130969226,
2130969227,
2130969228,
2130969229,
2130969230,
2130969231,
2130969232,
2130969233,
2130969234,
2130969235,
2130969236,
2130969237,
2130969238,
2130969239,
2130969240,
2130969241,
2130969242,
2130969244,
2130969245,
2130969246,
2130969247,
2130969248,
2130969249,
2130969250,
2130969251,
2130969252,
2130969253,
2130969255,
2130969256,
2130969257,
2130969258,
2130969259,
2130969260,
2130969261,
2130969262,
2130969352,
2130969357,
2130969363,
2130969367};
        public static int[]  styleableIds068 = new int[] {16842927,
16842948,
16843046,
16843047,
16843048,
2130968958,
2130968963,
2130969359,
2130969528};
        public static int[]  styleableIds069 = new int[] {16842931,
16842996,
16842997,
16843137};
        public static int[]  styleableIds070 = new int[] {2130969148,
2130969152,
2130969751};
        public static int[]  styleableIds071 = new int[] {16843436,
16843437};
        public static int[]  styleableIds072 = new int[] {2130968650,
2130968651,
2130968652,
2130968653,
2130968657};
        public static int[]  styleableIds073 = new int[] {2130969301,
2130969302,
2130969303,
2130969304,
2130969305,
2130969306};
        public static int[]  styleableIds074 = new int[] {16843296,
16843916,
2130968986,
2130969537,
2130969538,
2130969539,
2130969540};
        public static int[]  styleableIds075 = new int[] {16842964,
16843191,
16843192,
16843193,
16843194,
16843237,
2130968657,
2130968658,
2130968915,
2130968995,
2130969135,
2130969138,
2130969139,
2130969140,
2130969142,
2130969143,
2130969495,
2130969512,
2130969520,
2130969579,
2130969580,
2130969728};
        public static int[]  styleableIds076 = new int[] {16842766,
2130968747,
2130969510,
2130969543};
        public static int[]  styleableIds077 = new int[] {16843277,
2130968657,
2130968942,
2130968943,
2130968944,
2130968945,
2130969421,
2130969481,
2130969795,
2130969796,
2130969797};
        public static int[]  styleableIds078 = new int[] {16843191,
16843192,
16843193,
16843194,
2130969164,
2130969176,
2130969177,
2130969184,
2130969185,
2130969190};
        public static int[]  styleableIds079 = new int[] {16843237,
2130968735,
2130968749,
2130968751,
2130968752,
2130968753,
2130968754,
2130969495,
2130969512,
2130969520,
2130969570,
2130969579,
2130969580};
        public static int[]  styleableIds080 = new int[] {16843015,
2130968718,
2130968720,
2130968722,
2130968723,
2130968729,
2130968741,
2130968756,
2130969012,
2130969019,
2130969767};
        public static int[]  styleableIds081 = new int[] {2130969571,
2130969572};
        public static int[]  styleableIds082 = new int[] {2130968959,
2130968961,
2130968962,
2130968964,
2130969202};
        /**
         * Two entries: 2130968729 at 0 and 2130969767 at 1. styleableIds128 holds only 2130969767,
         * at position 0, and styleableIds080 has these two values at positions 5 and 10, so the
         * index for a given value differs in each array.
         */
        public static int[]  styleableIds083 = new int[] {2130968729,
2130969767};
        /**
         * Two entries, 2130969512 at 0 and 2130969520 at 1. The same adjacent pair appears in many
         * larger arrays at other positions, for example at positions 3 and 4 of styleableIds023,
         * so an index taken from this array cannot be reused with those.
         */
        public static int[]  styleableIds084 = new int[] {2130969512,
2130969520};
        public static int[]  styleableIds085 = new int[] {2130969689,
2130969690,
2130969691,
2130969692,
2130969746,
2130969747,
2130969748};
        /**
         * Three entries that differ from styleableIds087 only at position 0 (16843958 here,
         * 16842804 there); positions 1 and 2 hold 16844159 and 2130969273 in both, so indices 1
         * and 2 read the same values from either array.
         */
        public static int[]  styleableIds086 = new int[] {16843958,
16844159,
2130969273};
        public static int[]  styleableIds087 = new int[] {16842804,
16844159,
2130969273};
        public static int[]  styleableIds088 = new int[] {2130968657,
2130968785,
2130969194};
        public static int[]  styleableIds089 = new int[] {2130969293,
2130969295,
2130969415,
2130969588,
2130969714};
        public static int[]  styleableIds090 = new int[] {16842766,
16842960,
16843156,
16843230,
16843231,
16843232};
        public static int[]  styleableIds091 = new int[] {16842754,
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
2130968609,
2130968611,
2130968626,
2130968891,
2130969142,
2130969143,
2130969423,
2130969526,
2130969736};
        public static int[]  styleableIds092 = new int[] {16842926,
16843052,
16843053,
16843054,
16843055,
16843056,
16843057,
2130969471,
2130969581};
        public static int[]  styleableIds093 = new int[] {2130969368,
2130969369,
2130969370,
2130969371,
2130969372,
2130969373};
        public static int[]  styleableIds094 = new int[] {2130968630,
2130968973,
2130969405,
2130969407,
2130969451,
2130969757};
        public static int[]  styleableIds095 = new int[] {2130969426,
2130969429};
        public static int[]  styleableIds096 = new int[] {2130968633,
2130968928,
2130969204,
2130969374,
2130969406,
2130969531};
        public static int[]  styleableIds097 = new int[] {2130968946,
2130969205};
        public static int[]  styleableIds098 = new int[] {2130969630,
2130969631,
2130969632};
        public static int[]  styleableIds099 = new int[] {16843093,
16843097,
16843173,
2130969297,
2130969512};
        public static int[]  styleableIds100 = new int[] {2130968617,
2130968657,
2130968995,
2130969162,
2130969163,
2130969168,
2130969169,
2130969173,
2130969174,
2130969175,
2130969187,
2130969188,
2130969189,
2130969190,
2130969199,
2130969360};
        public static int[]  styleableIds101 = new int[] {2130969115,
2130969171,
2130969362,
2130969434,
2130969439,
2130969441,
2130969512,
2130969520};
        public static int[]  styleableIds102 = new int[] {16842931,
16842964,
16842973,
16843039,
2130968695,
2130968961,
2130968962,
2130968984,
2130968995,
2130969115,
2130969163,
2130969165,
2130969167,
2130969168,
2130969169,
2130969170,
2130969175,
2130969176,
2130969177,
2130969178,
2130969179,
2130969180,
2130969181,
2130969182,
2130969186,
2130969188,
2130969190,
2130969191,
2130969360,
2130969512,
2130969520,
2130969582,
2130969583,
2130969584,
2130969585,
2130969737};
        public static int[]  styleableIds103 = new int[] {2130968781,
2130969629};
        public static int[]  styleableIds104 = new int[] {2130968966,
2130968967,
2130968968,
2130969272,
2130969348,
2130969356,
2130969411,
2130969419,
2130969430,
2130969738,
2130969739,
2130969740};
        public static int[]  styleableIds105 = new int[] {16843126,
16843465,
2130969431};
        public static int[]  styleableIds106 = new int[] {2130969567};
        public static int[]  styleableIds107 = new int[] {16842972,
16843551,
2130969243,
2130969406,
2130969773};
        public static int[]  styleableIds108 = new int[] {2130969329};
        public static int[]  styleableIds109 = new int[] {2130969365,
2130969769};
        public static int[]  styleableIds110 = new int[] {2130969433,
2130969440};
        public static int[]  styleableIds111 = new int[] {16842948,
16842987,
16842993,
2130969050,
2130969051,
2130969052,
2130969053,
2130969054,
2130969206,
2130969494,
2130969551,
2130969558};
        public static int[]  styleableIds112 = new int[] {2130969157};
        public static int[]  styleableIds113 = new int[] {2130968687};
        public static int[]  styleableIds114 = new int[] {16842804,
16843087,
16843088,
2130968657,
2130968947,
2130968949,
2130968995,
2130969107,
2130969123,
2130969415,
2130969579,
2130969580,
2130969712};
        public static int[]  styleableIds115 = new int[] {16842804,
16842970,
16843039,
16843087,
16843088,
16843296,
16843364,
2130968628,
2130968629,
2130968640,
2130968647,
2130968657,
2130968787,
2130968883,
2130968948,
2130969112,
2130969115,
2130969123,
2130969144,
2130969203,
2130969477,
2130969478,
2130969503,
2130969504,
2130969505,
2130969586,
2130969595,
2130969766,
2130969774};
        public static int[]  styleableIds116 = new int[] {2130968910,
2130968911,
2130968912,
2130968913,
2130968914,
2130968916,
2130968917,
2130968918,
2130968919,
2130968920};
        public static int[]  styleableIds117 = new int[] {2130968898,
2130968899,
2130968900,
2130968901,
2130968902,
2130968903,
2130968904,
2130969512,
2130969520,
2130969579,
2130969580};
        public static int[]  styleableIds118 = new int[] {16843039,
16843040,
16843840,
2130968657,
2130968682,
2130968909,
2130969512,
2130969520};
        public static int[]  styleableIds119 = new int[] {16842766,
16842788,
16843078,
16843486,
16843487,
2130969113,
2130969114,
2130969197,
2130969198,
2130969366,
2130969686,
2130969687,
2130969688,
2130969693,
2130969694,
2130969695,
2130969699,
2130969700,
2130969701,
2130969702,
2130969703,
2130969707,
2130969708,
2130969709,
2130969742,
2130969743,
2130969744,
2130969749,
2130969750,
2130969751};
        public static int[]  styleableIds120 = new int[] {2130969547,
2130969548,
2130969549};
        public static int[]  styleableIds121 = new int[] {16843039,
2130968610,
2130968631,
2130968654,
2130968657,
2130968658,
2130968995,
2130969349,
2130969512,
2130969520};
        public static int[]  styleableIds122 = new int[] {16842930,
16843126,
16843131,
16843362,
2130969465};
        public static int[]  styleableIds123 = new int[] {16842960,
2130968889};
        public static int[]  styleableIds124 = new int[] {16843036,
16843156,
16843157,
16843158,
16843532,
16843533};
        public static int[]  styleableIds125 = new int[] {16843161};
        public static int[]  styleableIds126 = new int[] {2130968950};
        public static int[]  styleableIds127 = new int[] {16843044,
16843045,
16843074,
2130969532,
2130969556,
2130969596,
2130969597,
2130969599,
2130969696,
2130969697,
2130969698,
2130969741,
2130969753,
2130969754};
        public static int[]  styleableIds128 = new int[] {2130969767};
        public static int[]  styleableIds129 = new int[] {16842754,
16842994,
16843087};
        public static int[]  styleableIds130 = new int[] {2130969600,
2130969601,
2130969602,
2130969603,
2130969604,
2130969605,
2130969606,
2130969607,
2130969608,
2130969609,
2130969610,
2130969611,
2130969612,
2130969613,
2130969614,
2130969615,
2130969616,
2130969617,
2130969618,
2130969619,
2130969620,
2130969621,
2130969623,
2130969624,
2130969626,
2130969627,
2130969628};
        public static int[]  styleableIds131 = new int[] {16842901,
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
2130969094,
2130969104,
2130969633,
2130969682};
        public static int[]  styleableIds132 = new int[] {2130969677};
        /**
         * 74 entries, positions 0 to 73, seven eight-digit values at 0 to 6 then ten-digit values.
         * This array is exactly long enough for 73, the largest index value in the class; any
         * index of 74 or more would throw here.
         */
        public static int[]  styleableIds133 = new int[] {16842766,
16842906,
16843039,
16843071,
16843088,
16843095,
16843098,
2130968700,
2130968701,
2130968702,
2130968703,
2130968704,
2130968705,
2130968706,
2130968707,
2130968708,
2130968709,
2130968710,
2130968921,
2130968922,
2130968923,
2130968924,
2130968925,
2130968926,
2130968929,
2130968930,
2130969001,
2130969002,
2130969003,
2130969004,
2130969005,
2130969006,
2130969007,
2130969008,
2130969013,
2130969014,
2130969015,
2130969016,
2130969017,
2130969018,
2130969020,
2130969021,
2130969024,
2130969117,
2130969118,
2130969119,
2130969120,
2130969126,
2130969127,
2130969128,
2130969129,
2130969446,
2130969447,
2130969448,
2130969449,
2130969450,
2130969459,
2130969460,
2130969461,
2130969468,
2130969469,
2130969470,
2130969512,
2130969520,
2130969560,
2130969561,
2130969562,
2130969563,
2130969564,
2130969565,
2130969566,
2130969592,
2130969593,
2130969594};
        public static int[]  styleableIds134 = new int[] {16842804,
2130969009,
2130969010};
        public static int[]  styleableIds135 = new int[] {16842927,
16843072,
2130968719,
2130968795,
2130968796,
2130968892,
2130968893,
2130968894,
2130968895,
2130968896,
2130968897,
2130969292,
2130969294,
2130969350,
2130969360,
2130969413,
2130969414,
2130969465,
2130969587,
2130969589,
2130969590,
2130969713,
2130969717,
2130969718,
2130969719,
2130969720,
2130969721,
2130969722,
2130969724,
2130969725};
        public static int[]  styleableIds136 = new int[] {16842804,
16842904,
16842965,
16842998,
16843071,
16843072,
16843087,
2130968657,
2130969529};
        /**
         * Eleven entries, all eight-digit, at positions 0 to 10: 16843552 to 16843560, then
         * 16843770 and 16843840. They are shifted one place relative to styleableIds062, which has
         * 16843551 in front.
         */
        public static int[]  styleableIds137 = new int[] {16843552,
16843553,
16843554,
16843555,
16843556,
16843557,
16843558,
16843559,
16843560,
16843770,
16843840};
        public static int[]  styleableIds138 = new int[] {16842960,
2130968646,
2130968886,
2130968887,
2130968990,
2130969205,
2130969403,
2130969451,
2130969559,
2130969756,
2130969758};
        public static int[]  styleableIds139 = new int[] {2130968889,
2130969486,
2130969487,
2130969488,
2130969489};
        public static int[]  styleableIds140 = new int[] {16842752,
16842970,
2130969435,
2130969438,
2130969684};
        public static int[]  styleableIds141 = new int[] {16842964,
2130968657,
2130968658};
        /**
         * A one-entry array; only index 0 is valid and it yields 16842948, the same value found at
         * position 0 of styleableIds039, styleableIds040, styleableIds042, styleableIds067 and
         * styleableIds111 and at position 1 of styleableIds068.
         */
        public static int[]  styleableIds142 = new int[] {16842948};
        /**
         * The last array, three entries at positions 0 to 2. Its 16842960 also appears at position
         * 0 of styleableIds009, styleableIds123 and styleableIds138, and at position 1 of
         * styleableIds056, so reading position 0 here returns a value that other arrays keep at
         * different places.
         */
        public static int[]  styleableIds143 = new int[] {16842960,
16842994,
16842995};

}
