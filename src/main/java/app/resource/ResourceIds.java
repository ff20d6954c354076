/*
 * Holds two groups of shared values as public static fields with no methods: scalar ints INDEX_1
 * to INDEX_381 and int arrays STYLEABLE_1 to STYLEABLE_71, which callers read directly by name.
 * Every field is set by its own initializer when the class is initialized, and the first read of
 * any field starts that, because none of them is a constant variable. No field is final, so code
 * in any package can reassign a field or overwrite an array element, and later readers get the
 * changed value. Values repeat across names and across arrays, so no field can be identified by
 * its value alone.
 */
package app.resource;

/**
 * Being abstract only stops direct instantiation, since the class has no abstract methods. The
 * implicit no-argument constructor still lets a subclass be instantiated, though such instances
 * add nothing because every member is static. A subclass can name these fields without qualifying
 * them, since static fields are inherited.
 */
public abstract class ResourceIds
{
    /**
     * Each INDEX_ field is a plain int without final, so javac does not copy its value into
     * calling classes. A read fetches the field at run time: if INDEX_1 is reassigned from 10 to
     * 11, every later read returns 11 without recompiling callers. A first read of INDEX_1 also
     * runs every initializer in the class, including the allocation of all 71 arrays.
     */
    public static int INDEX_1 = 10;
    /**
     * INDEX_2 holds 17, as do INDEX_14 and INDEX_35. A map or lookup keyed by these values
     * therefore gets one entry for all three, and a value of 17 cannot tell which name produced
     * it.
     */
    public static int INDEX_2 = 17;
    public static int INDEX_3 = 13;
    public static int INDEX_4 = 23;
    public static int INDEX_5 = 7;
    public static int INDEX_6 = 2;
    public static int INDEX_7 = 16;
    public static int INDEX_8 = 70;
    public static int INDEX_9 = 11;
    public static int INDEX_10 = 18;
    public static int INDEX_11 = 14;
    public static int INDEX_12 = 8;
    public static int INDEX_13 = 3;
    public static int INDEX_14 = 17;
    public static int INDEX_15 = 71;
    public static int INDEX_16 = 12;
    public static int INDEX_17 = 19;
    public static int INDEX_18 = 15;
    /**
     * INDEX_19 is 0, and many other fields also hold 0, among them INDEX_27, INDEX_51, INDEX_54
     * and INDEX_64. Zero is an ordinary value here, so it cannot mark a field as unset, and a 0
     * read back gives no hint which field it came from.
     */
    public static int INDEX_19 = 0;
    public static int INDEX_20 = 9;
    public static int INDEX_21 = 4;
    public static int INDEX_22 = 18;
    public static int INDEX_23 = 72;
    public static int INDEX_24 = 13;
    public static int INDEX_25 = 20;
    public static int INDEX_26 = 16;
    public static int INDEX_27 = 0;
    public static int INDEX_28 = 1;
    public static int INDEX_29 = 10;
    public static int INDEX_30 = 5;
    public static int INDEX_31 = 19;
    public static int INDEX_32 = 73;
    public static int INDEX_33 = 14;
    public static int INDEX_34 = 21;
    public static int INDEX_35 = 17;
    public static int INDEX_36 = 1;
    public static int INDEX_37 = 2;
    public static int INDEX_38 = 6;
    public static int INDEX_39 = 20;
    /**
     * INDEX_40 holds 74, the largest INDEX_ value, and the smallest is 0, so every INDEX_ value
     * lies in 0 to 74. Such a value is an in-range position only for an array with at least 75
     * elements, as STYLEABLE_69 has. STYLEABLE_1 has 9 elements, so reading STYLEABLE_1[74] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int INDEX_40 = 74;
    public static int INDEX_41 = 15;
    public static int INDEX_42 = 22;
    public static int INDEX_43 = 18;
    public static int INDEX_44 = 2;
    public static int INDEX_45 = 3;
    public static int INDEX_46 = 7;
    public static int INDEX_47 = 21;
    public static int INDEX_48 = 23;
    public static int INDEX_49 = 19;
    public static int INDEX_50 = 4;
    public static int INDEX_51 = 0;
    public static int INDEX_52 = 8;
    public static int INDEX_53 = 22;
    public static int INDEX_54 = 0;
    public static int INDEX_55 = 24;
    public static int INDEX_56 = 20;
    public static int INDEX_57 = 5;
    public static int INDEX_58 = 1;
    public static int INDEX_59 = 9;
    public static int INDEX_60 = 23;
    public static int INDEX_61 = 1;
    public static int INDEX_62 = 25;
    public static int INDEX_63 = 21;
    public static int INDEX_64 = 0;
    public static int INDEX_65 = 2;
    public static int INDEX_66 = 24;
    public static int INDEX_67 = 2;
    public static int INDEX_68 = 0;
    public static int INDEX_69 = 26;
    public static int INDEX_70 = 22;
    public static int INDEX_71 = 1;
    public static int INDEX_72 = 0;
    public static int INDEX_73 = 3;
    public static int INDEX_74 = 25;
    public static int INDEX_75 = 1;
    public static int INDEX_76 = 27;
    public static int INDEX_77 = 23;
    public static int INDEX_78 = 2;
    /**
     * INDEX_78, INDEX_79, INDEX_80 and INDEX_82 all hold 2. Reassigning one of them leaves the
     * others at 2, because each is a separate int field and the language keeps no link between
     * fields that happen to share a value.
     */
    public static int INDEX_79 = 2;
    public static int INDEX_80 = 2;
    public static int INDEX_81 = 26;
    public static int INDEX_82 = 2;
    public static int INDEX_83 = 28;
    public static int INDEX_84 = 24;
    public static int INDEX_85 = 3;
    public static int INDEX_86 = 4;
    public static int INDEX_87 = 0;
    public static int INDEX_88 = 3;
    public static int INDEX_89 = 27;
    public static int INDEX_90 = 3;
    public static int INDEX_91 = 29;
    public static int INDEX_92 = 25;
    public static int INDEX_93 = 4;
    public static int INDEX_94 = 7;
    /**
     * None of these fields can be used as a case label in a switch. A case label must be a
     * constant expression, and a static field without final is not one, so branching on them needs
     * if-else comparisons or a map.
     */
    public static int INDEX_95 = 1;
    public static int INDEX_96 = 4;
    public static int INDEX_97 = 28;
    public static int INDEX_98 = 4;
    public static int INDEX_99 = 30;
    public static int INDEX_100 = 26;
    public static int INDEX_101 = 5;
    public static int INDEX_102 = 29;
    public static int INDEX_103 = 5;
    public static int INDEX_104 = 31;
    public static int INDEX_105 = 27;
    public static int INDEX_106 = 1;
    public static int INDEX_107 = 0;
    public static int INDEX_108 = 6;
    public static int INDEX_109 = 30;
    public static int INDEX_110 = 6;
    public static int INDEX_111 = 32;
    public static int INDEX_112 = 28;
    public static int INDEX_113 = 0;
    public static int INDEX_114 = 2;
    public static int INDEX_115 = 1;
    public static int INDEX_116 = 31;
    public static int INDEX_117 = 7;
    public static int INDEX_118 = 33;
    public static int INDEX_119 = 29;
    public static int INDEX_120 = 1;
    public static int INDEX_121 = 3;
    public static int INDEX_122 = 32;
    public static int INDEX_123 = 8;
    public static int INDEX_124 = 34;
    public static int INDEX_125 = 30;
    public static int INDEX_126 = 2;
    public static int INDEX_127 = 4;
    public static int INDEX_128 = 0;
    public static int INDEX_129 = 33;
    public static int INDEX_130 = 9;
    public static int INDEX_131 = 35;
    public static int INDEX_132 = 31;
    public static int INDEX_133 = 3;
    public static int INDEX_134 = 5;
    public static int INDEX_135 = 1;
    public static int INDEX_136 = 0;
    public static int INDEX_137 = 34;
    public static int INDEX_138 = 10;
    public static int INDEX_139 = 36;
    public static int INDEX_140 = 32;
    public static int INDEX_141 = 4;
    public static int INDEX_142 = 7;
    public static int INDEX_143 = 1;
    public static int INDEX_144 = 35;
    public static int INDEX_145 = 11;
    public static int INDEX_146 = 37;
    public static int INDEX_147 = 8;
    public static int INDEX_148 = 2;
    public static int INDEX_149 = 36;
    public static int INDEX_150 = 12;
    public static int INDEX_151 = 39;
    public static int INDEX_152 = 0;
    public static int INDEX_153 = 9;
    public static int INDEX_154 = 0;
    public static int INDEX_155 = 3;
    public static int INDEX_156 = 37;
    public static int INDEX_157 = 13;
    public static int INDEX_158 = 40;
    public static int INDEX_159 = 1;
    public static int INDEX_160 = 0;
    public static int INDEX_161 = 10;
    public static int INDEX_162 = 1;
    public static int INDEX_163 = 4;
    public static int INDEX_164 = 38;
    public static int INDEX_165 = 14;
    public static int INDEX_166 = 41;
    public static int INDEX_167 = 1;
    public static int INDEX_168 = 2;
    public static int INDEX_169 = 5;
    public static int INDEX_170 = 39;
    public static int INDEX_171 = 15;
    public static int INDEX_172 = 2;
    public static int INDEX_173 = 0;
    public static int INDEX_174 = 3;
    public static int INDEX_175 = 6;
    public static int INDEX_176 = 40;
    public static int INDEX_177 = 16;
    public static int INDEX_178 = 0;
    public static int INDEX_179 = 3;
    public static int INDEX_180 = 1;
    public static int INDEX_181 = 4;
    public static int INDEX_182 = 7;
    public static int INDEX_183 = 41;
    public static int INDEX_184 = 17;
    public static int INDEX_185 = 0;
    public static int INDEX_186 = 2;
    public static int INDEX_187 = 4;
    public static int INDEX_188 = 2;
    public static int INDEX_189 = 8;
    public static int INDEX_190 = 42;
    public static int INDEX_191 = 0;
    public static int INDEX_192 = 18;
    public static int INDEX_193 = 1;
    public static int INDEX_194 = 3;
    /**
     * The fields are neither final nor volatile, so the Java memory model does not promise that a
     * write made by one thread is seen by another. Threads that both reassign and read these
     * fields need some other happens-before link between them, such as a shared lock.
     */
    public static int INDEX_195 = 5;
    public static int INDEX_196 = 3;
    public static int INDEX_197 = 0;
    public static int INDEX_198 = 9;
    public static int INDEX_199 = 43;
    public static int INDEX_200 = 1;
    public static int INDEX_201 = 19;
    public static int INDEX_202 = 2;
    public static int INDEX_203 = 4;
    public static int INDEX_204 = 6;
    public static int INDEX_205 = 4;
    public static int INDEX_206 = 1;
    public static int INDEX_207 = 44;
    public static int INDEX_208 = 2;
    public static int INDEX_209 = 20;
    public static int INDEX_210 = 3;
    public static int INDEX_211 = 5;
    public static int INDEX_212 = 5;
    public static int INDEX_213 = 2;
    public static int INDEX_214 = 0;
    public static int INDEX_215 = 45;
    public static int INDEX_216 = 3;
    public static int INDEX_217 = 21;
    public static int INDEX_218 = 4;
    public static int INDEX_219 = 6;
    public static int INDEX_220 = 0;
    public static int INDEX_221 = 6;
    public static int INDEX_222 = 46;
    public static int INDEX_223 = 4;
    public static int INDEX_224 = 22;
    public static int INDEX_225 = 1;
    public static int INDEX_226 = 7;
    public static int INDEX_227 = 47;
    public static int INDEX_228 = 5;
    public static int INDEX_229 = 24;
    public static int INDEX_230 = 0;
    public static int INDEX_231 = 0;
    public static int INDEX_232 = 2;
    public static int INDEX_233 = 8;
    public static int INDEX_234 = 0;
    public static int INDEX_235 = 48;
    public static int INDEX_236 = 6;
    public static int INDEX_237 = 1;
    public static int INDEX_238 = 1;
    public static int INDEX_239 = 3;
    public static int INDEX_240 = 9;
    public static int INDEX_241 = 1;
    public static int INDEX_242 = 49;
    public static int INDEX_243 = 7;
    public static int INDEX_244 = 0;
    public static int INDEX_245 = 4;
    public static int INDEX_246 = 2;
    public static int INDEX_247 = 0;
    public static int INDEX_248 = 50;
    public static int INDEX_249 = 8;
    public static int INDEX_250 = 0;
    public static int INDEX_251 = 0;
    public static int INDEX_252 = 5;
    public static int INDEX_253 = 0;
    public static int INDEX_254 = 3;
    public static int INDEX_255 = 51;
    public static int INDEX_256 = 0;
    public static int INDEX_257 = 1;
    public static int INDEX_258 = 1;
    public static int INDEX_259 = 6;
    public static int INDEX_260 = 1;
    public static int INDEX_261 = 4;
    public static int INDEX_262 = 0;
    public static int INDEX_263 = 52;
    public static int INDEX_264 = 1;
    public static int INDEX_265 = 2;
    public static int INDEX_266 = 2;
    public static int INDEX_267 = 7;
    public static int INDEX_268 = 2;
    public static int INDEX_269 = 1;
    public static int INDEX_270 = 53;
    public static int INDEX_271 = 0;
    public static int INDEX_272 = 3;
    public static int INDEX_273 = 3;
    public static int INDEX_274 = 8;
    public static int INDEX_275 = 3;
    public static int INDEX_276 = 2;
    public static int INDEX_277 = 54;
    public static int INDEX_278 = 1;
    public static int INDEX_279 = 4;
    public static int INDEX_280 = 0;
    public static int INDEX_281 = 4;
    public static int INDEX_282 = 9;
    public static int INDEX_283 = 4;
    public static int INDEX_284 = 3;
    public static int INDEX_285 = 55;
    public static int INDEX_286 = 2;
    public static int INDEX_287 = 5;
    public static int INDEX_288 = 1;
    public static int INDEX_289 = 5;
    public static int INDEX_290 = 10;
    public static int INDEX_291 = 5;
    public static int INDEX_292 = 4;
    public static int INDEX_293 = 56;
    public static int INDEX_294 = 6;
    public static int INDEX_295 = 2;
    public static int INDEX_296 = 6;
    public static int INDEX_297 = 11;
    public static int INDEX_298 = 6;
    public static int INDEX_299 = 5;
    public static int INDEX_300 = 57;
    public static int INDEX_301 = 7;
    public static int INDEX_302 = 3;
    public static int INDEX_303 = 7;
    public static int INDEX_304 = 12;
    public static int INDEX_305 = 7;
    public static int INDEX_306 = 0;
    public static int INDEX_307 = 6;
    public static int INDEX_308 = 58;
    public static int INDEX_309 = 1;
    public static int INDEX_310 = 8;
    public static int INDEX_311 = 4;
    public static int INDEX_312 = 8;
    public static int INDEX_313 = 13;
    public static int INDEX_314 = 11;
    public static int INDEX_315 = 7;
    public static int INDEX_316 = 59;
    public static int INDEX_317 = 2;
    public static int INDEX_318 = 9;
    public static int INDEX_319 = 5;
    public static int INDEX_320 = 9;
    public static int INDEX_321 = 14;
    public static int INDEX_322 = 12;
    public static int INDEX_323 = 8;
    public static int INDEX_324 = 60;
    public static int INDEX_325 = 3;
    public static int INDEX_326 = 10;
    public static int INDEX_327 = 6;
    public static int INDEX_328 = 10;
    public static int INDEX_329 = 15;
    public static int INDEX_330 = 9;
    public static int INDEX_331 = 61;
    public static int INDEX_332 = 4;
    public static int INDEX_333 = 11;
    public static int INDEX_334 = 7;
    public static int INDEX_335 = 11;
    public static int INDEX_336 = 16;
    public static int INDEX_337 = 0;
    public static int INDEX_338 = 0;
    public static int INDEX_339 = 10;
    public static int INDEX_340 = 62;
    public static int INDEX_341 = 5;
    public static int INDEX_342 = 12;
    public static int INDEX_343 = 8;
    public static int INDEX_344 = 12;
    public static int INDEX_345 = 17;
    public static int INDEX_346 = 1;
    public static int INDEX_347 = 11;
    /**
     * INDEX_340 holds 62, and the next larger value, 65, first appears here. No INDEX_ field holds
     * 63 or 64, so the INDEX_ values do not cover every integer from 0 to 74, and a check that
     * expects each of those values to appear would fail on these two.
     */
    public static int INDEX_348 = 65;
    public static int INDEX_349 = 6;
    public static int INDEX_350 = 13;
    public static int INDEX_351 = 9;
    public static int INDEX_352 = 15;
    public static int INDEX_353 = 18;
    public static int INDEX_354 = 2;
    public static int INDEX_355 = 12;
    public static int INDEX_356 = 66;
    public static int INDEX_357 = 7;
    public static int INDEX_358 = 14;
    public static int INDEX_359 = 10;
    public static int INDEX_360 = 16;
    public static int INDEX_361 = 19;
    public static int INDEX_362 = 3;
    public static int INDEX_363 = 13;
    public static int INDEX_364 = 67;
    public static int INDEX_365 = 8;
    public static int INDEX_366 = 15;
    public static int INDEX_367 = 11;
    public static int INDEX_368 = 21;
    public static int INDEX_369 = 4;
    public static int INDEX_370 = 0;
    public static int INDEX_371 = 14;
    public static int INDEX_372 = 68;
    public static int INDEX_373 = 9;
    public static int INDEX_374 = 16;
    public static int INDEX_375 = 12;
    public static int INDEX_376 = 0;
    public static int INDEX_377 = 22;
    public static int INDEX_378 = 6;
    public static int INDEX_379 = 1;
    public static int INDEX_380 = 15;
    /**
     * As the last INDEX_ initializer, this one runs after all earlier ones. Static initializers
     * run in textual order, but none of them reads another field, so the order does not change any
     * stored value.
     */
    public static int INDEX_381 = 69;
    /**
     * Each STYLEABLE_ field refers to one int array, created once during class initialization. The
     * elements can be written, so a store into STYLEABLE_1[0] changes what every holder of that
     * reference reads. Assigning a new array to the field leaves older copies of the reference
     * pointing at the old array. STYLEABLE_1 has 9 elements, so valid positions run from 0 to 8.
     */
    public static int[] STYLEABLE_1 = {16842964, 16843919, 16844096, 2130969037, 2130969066, 2130969355, 2130969356, 2130969357, 2130969711};
    public static int[] STYLEABLE_2 = {2130969702, 2130969703, 2130969707, 2130969708};
    public static int[] STYLEABLE_3 = {2130969351, 2130969352, 2130969353};
    /**
     * Each array with more than one element is written in strictly ascending order with no
     * repeats. That order is what java.util.Arrays.binarySearch needs. An element inserted out of
     * order would make such a search return wrong positions or miss values. STYLEABLE_4 has 28
     * elements, positions 0 to 27.
     */
    public static int[] STYLEABLE_4 = {2130968637, 2130968649, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130969196, 2130969197, 2130969279, 2130969446, 2130969450, 2130969532, 2130969534, 2130969949, 2130969950};
    public static int[] STYLEABLE_5 = {16843065, 2130969181, 2130969220, 2130969223, 2130969228, 2130969460, 2130969654, 2130969656, 2130969911, 2130969914, 2130969931, 2130969959, 2130969965, 2130969967, 2130969968, 2130969969};
    public static int[] STYLEABLE_6 = {2130968617, 2130968657, 2130969037, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969185, 2130969456, 2130969525, 2130969546, 2130969548, 2130969549, 2130969607};
    public static int[] STYLEABLE_7 = {16843072, 2130968909, 2130969241, 2130969630, 2130969641};
    public static int[] STYLEABLE_8 = {16843039, 16843040, 16843840, 2130968657, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968690, 2130968691, 2130968692, 2130968693, 2130969170, 2130969384, 2130969385, 2130969386, 2130969546, 2130969548, 2130969549, 2130969553, 2130969630, 2130969641, 2130969653};
    public static int[] STYLEABLE_9 = {2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753};
    /**
     * STYLEABLE_10 has 42 elements, positions 0 to 41. Its length, like that of every array here,
     * is fixed when the array is created. Adding an element in this initializer changes the length
     * and moves every later element up one position, so any position computed for the old layout
     * then points at a different element.
     */
    public static int[] STYLEABLE_10 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968763, 2130968764, 2130968768, 2130968769, 2130968772, 2130968773, 2130968774, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968787, 2130968788, 2130968789, 2130968791, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130969054, 2130969182, 2130969200, 2130969205, 2130969609, 2130969630, 2130969641, 2130969659, 2130969831, 2130969846};
    public static int[] STYLEABLE_11 = {2130968762, 2130968783, 2130968784, 2130968785, 2130969627, 2130969671, 2130969672};
    public static int[] STYLEABLE_12 = {2130969219, 2130969222, 2130969224, 2130969226, 2130969227};
    /**
     * STYLEABLE_13 has 2 elements, so only positions 0 and 1 are valid. Reading position 2 throws
     * ArrayIndexOutOfBoundsException; it does not return 0.
     */
    public static int[] STYLEABLE_13 = {2130968802, 2130968805};
    public static int[] STYLEABLE_14 = {2130968803, 2130969418, 2130969628};
    public static int[] STYLEABLE_15 = {2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968949, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969099, 2130969165, 2130969449, 2130969616, 2130969618, 2130969712, 2130969723, 2130969725, 2130969881, 2130969883, 2130969884, 2130969891, 2130969892, 2130969895, 2130969898};
    /**
     * Arrays compare by identity under == and equals, so STYLEABLE_16.equals(new int[]{2130969289,
     * 2130969290}) is false even though the contents match. java.util.Arrays.equals compares
     * element by element and returns true in that case.
     */
    public static int[] STYLEABLE_16 = {2130969289, 2130969290};
    public static int[] STYLEABLE_17 = {2130968657, 2130969546, 2130969553};
    public static int[] STYLEABLE_18 = {2130968817, 2130969037, 2130969089, 2130969090, 2130969182, 2130969659, 2130969663};
    public static int[] STYLEABLE_19 = {2130968681, 2130968682};
    public static int[] STYLEABLE_20 = {16842766, 2130968657, 2130968658, 2130968697, 2130969037, 2130969054, 2130969107, 2130969108, 2130969182, 2130969198, 2130969448, 2130969584, 2130969609, 2130969630, 2130969641, 2130969659, 2130969945};
    /**
     * STYLEABLE_21 holds a single element, equal to STYLEABLE_19[0], but the two are distinct
     * arrays. A write into one leaves the other unchanged, and STYLEABLE_21 == STYLEABLE_19 is
     * false. No array in the class is empty, so position 0 exists in each of them.
     */
    public static int[] STYLEABLE_21 = {2130968681};
    public static int[] STYLEABLE_22 = {2130968657, 2130969382, 2130969384, 2130969385, 2130969386};
    public static int[] STYLEABLE_23 = {2130969193, 2130969360};
    public static int[] STYLEABLE_24 = {16843017, 16843264, 2130969167};
    public static int[] STYLEABLE_25 = {2130969382, 2130969384, 2130969385, 2130969386, 2130969546, 2130969548, 2130969549, 2130969551, 2130969553};
    public static int[] STYLEABLE_26 = {2130969218, 2130969225, 2130969927, 2130969929, 2130969930};
    public static int[] STYLEABLE_27 = {2130968916, 2130968917, 2130968932, 2130969223, 2130969227};
    public static int[] STYLEABLE_28 = {2130968650, 2130968651, 2130968652, 2130968653, 2130968657};
    public static int[] STYLEABLE_29 = {2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392};
    public static int[] STYLEABLE_30 = {16843296, 16843916, 2130969029, 2130969666, 2130969667, 2130969668, 2130969669};
    public static int[] STYLEABLE_31 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968959, 2130969037, 2130969199, 2130969201, 2130969203, 2130969204, 2130969206, 2130969207, 2130969542, 2130969609, 2130969630, 2130969641, 2130969714, 2130969715, 2130969897};
    /**
     * STYLEABLE_32 and STYLEABLE_33 share their first two elements and differ at position 2, where
     * they hold 2130968730 and 2130968761. Arrays.mismatch on the pair therefore returns 2, and
     * Arrays.equals returns false.
     */
    public static int[] STYLEABLE_32 = {16842766, 16843027, 2130968730, 2130969230, 2130969630, 2130969641};
    public static int[] STYLEABLE_33 = {16842766, 16843027, 2130968761, 2130969230, 2130969627, 2130969630, 2130969641, 2130969672};
    public static int[] STYLEABLE_34 = {16843277, 2130968657, 2130968987, 2130968988, 2130968989, 2130968990, 2130969531, 2130969594, 2130969985, 2130969986, 2130969987};
    public static int[] STYLEABLE_35 = {16843191, 16843192, 16843193, 16843194, 2130969238, 2130969252, 2130969253, 2130969260, 2130969261, 2130969266};
    public static int[] STYLEABLE_36 = {16843237, 2130968738, 2130968763, 2130968765, 2130968766, 2130968767, 2130968768, 2130969609, 2130969630, 2130969641, 2130969704, 2130969714, 2130969715};
    public static int[] STYLEABLE_37 = {16843015, 2130968722, 2130968724, 2130968726, 2130968727, 2130968733, 2130968754, 2130968770, 2130969055, 2130969062, 2130969947};
    public static int[] STYLEABLE_38 = {2130969705, 2130969706};
    public static int[] STYLEABLE_39 = {2130969004, 2130969006, 2130969007, 2130969009, 2130969281};
    public static int[] STYLEABLE_40 = {2130968733, 2130969947};
    /**
     * Both values in STYLEABLE_41 also appear, in the same order, inside many other arrays, such
     * as STYLEABLE_7, STYLEABLE_8 and STYLEABLE_10. Each array holds its own copy of these ints,
     * so changing STYLEABLE_41[0] leaves the matching elements of those arrays unchanged.
     */
    public static int[] STYLEABLE_41 = {2130969630, 2130969641};
    public static int[] STYLEABLE_42 = {2130968986, 2130969713};
    public static int[] STYLEABLE_43 = {2130969856, 2130969857, 2130969858, 2130969859, 2130969916, 2130969917, 2130969918};
    public static int[] STYLEABLE_44 = {16843958, 16844144, 16844159, 2130969163, 2130969359};
    public static int[] STYLEABLE_45 = {16842804, 16844159, 2130969359};
    public static int[] STYLEABLE_46 = {2130968657, 2130968804, 2130969270};
    public static int[] STYLEABLE_47 = {2130969379, 2130969381, 2130969525, 2130969724, 2130969882};
    public static int[] STYLEABLE_48 = {16843093, 16843097, 16843173, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969074, 2130969088, 2130969383, 2130969630};
    public static int[] STYLEABLE_49 = {2130968615, 2130968657, 2130969037, 2130969194, 2130969195, 2130969202, 2130969236, 2130969237, 2130969239, 2130969242, 2130969244, 2130969245, 2130969249, 2130969250, 2130969251, 2130969263, 2130969264, 2130969265, 2130969266, 2130969274, 2130969275, 2130969278, 2130969453, 2130969455};
    public static int[] STYLEABLE_50 = {2130968816, 2130968941, 2130969066, 2130969073, 2130969075, 2130969076, 2130969174, 2130969175, 2130969247, 2130969259, 2130969457, 2130969546, 2130969551, 2130969553, 2130969619, 2130969630, 2130969641, 2130969721};
    public static int[] STYLEABLE_51 = {16842931, 16842964, 16842973, 16843039, 2130968700, 2130969006, 2130969007, 2130969027, 2130969037, 2130969051, 2130969174, 2130969237, 2130969240, 2130969243, 2130969244, 2130969245, 2130969246, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969262, 2130969264, 2130969266, 2130969267, 2130969455, 2130969630, 2130969641, 2130969699, 2130969717, 2130969718, 2130969719, 2130969720, 2130969906};
    /**
     * The single element of STYLEABLE_52 equals STYLEABLE_14[1]. Arrays.binarySearch(STYLEABLE_14,
     * STYLEABLE_52[0]) returns 1, a worked case of the ascending order that such a search relies
     * on.
     */
    public static int[] STYLEABLE_52 = {2130969418};
    public static int[] STYLEABLE_53 = {2130969461, 2130969948};
    public static int[] STYLEABLE_54 = {2130969231};
    public static int[] STYLEABLE_55 = {2130968689};
    public static int[] STYLEABLE_56 = {16842804, 16843039, 16843087, 16843088, 2130968657, 2130968992, 2130968994, 2130969037, 2130969166, 2130969183, 2130969355, 2130969356, 2130969525, 2130969714, 2130969715, 2130969828, 2130969880};
    public static int[] STYLEABLE_57 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968627, 2130968628, 2130968640, 2130968647, 2130968657, 2130968806, 2130968908, 2130968993, 2130969171, 2130969174, 2130969183, 2130969208, 2130969282, 2130969590, 2130969591, 2130969620, 2130969621, 2130969622, 2130969722, 2130969732, 2130969946, 2130969957};
    public static int[] STYLEABLE_58 = {2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964};
    public static int[] STYLEABLE_59 = {2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130969630, 2130969641, 2130969714, 2130969715};
    public static int[] STYLEABLE_60 = {16843039, 16843040, 16843840, 2130968657, 2130968683, 2130968953, 2130969630, 2130969641};
    public static int[] STYLEABLE_61 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968755, 2130969172, 2130969173, 2130969273, 2130969276, 2130969462, 2130969853, 2130969854, 2130969855, 2130969860, 2130969861, 2130969862, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969874, 2130969875, 2130969876, 2130969877, 2130969911, 2130969912, 2130969913, 2130969915, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969928, 2130969930};
    public static int[] STYLEABLE_62 = {2130969675, 2130969676, 2130969677};
    public static int[] STYLEABLE_63 = {16843039, 2130968613, 2130968630, 2130968654, 2130968657, 2130968658, 2130969037, 2130969444, 2130969630, 2130969641};
    public static int[] STYLEABLE_64 = {2130969970};
    public static int[] STYLEABLE_65 = {2130969947};
    public static int[] STYLEABLE_66 = {16842754, 16842994, 16843087};
    /**
     * STYLEABLE_67 has 27 elements, positions 0 to 26. Its values run in steps of one for the
     * first 22 elements and then skip, so an element's position cannot be worked out by
     * subtracting the first element from it.
     */
    public static int[] STYLEABLE_67 = {2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969760, 2130969761, 2130969763, 2130969764, 2130969765};
    public static int[] STYLEABLE_68 = {2130969836};
    /**
     * STYLEABLE_69 is the longest array here, with 75 elements at positions 0 to 74, so every
     * INDEX_ value is an in-range position in it. Any reference to this array obtained elsewhere
     * is the same shared instance; clone() gives an independent copy that can be changed without
     * affecting this field.
     */
    public static int[] STYLEABLE_69 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968973, 2130968974, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969063, 2130969064, 2130969072, 2130969177, 2130969178, 2130969179, 2130969180, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969570, 2130969571, 2130969572, 2130969580, 2130969581, 2130969582, 2130969630, 2130969641, 2130969692, 2130969693, 2130969694, 2130969695, 2130969696, 2130969697, 2130969698, 2130969729, 2130969730, 2130969731};
    public static int[] STYLEABLE_70 = {16842804, 2130969052, 2130969053};
    /**
     * STYLEABLE_71 shares its first element with STYLEABLE_56, STYLEABLE_57 and STYLEABLE_70, yet
     * each is a separate array, so a write to one leaves the others unchanged. Its nine elements
     * sit at positions 0 to 8.
     */
    public static int[] STYLEABLE_71 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657, 2130969658};
}
