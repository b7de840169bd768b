/*
 * Builds a per-instance table that replaces single characters according to a bit-flag set, then
 * applies it in one pass. configure clears the table and runs the number, space, alphabet, sign
 * and kana builders in that order. Each builder adds target-to-replacement entries for the flags
 * it recognises, and a later entry for the same character replaces an earlier one. convert walks
 * the input once. When KANA_ZENKAKU is set, it first tries to merge a half-width kana and a
 * following ﾞ or ﾟ into one full-width character, otherwise it looks the character up or copies it
 * unchanged. Output is never re-scanned, so mappings do not chain.
 */
package jp.co.fenritia.insuite.system.utils;

import java.util.Hashtable;
import java.util.Vector;

public class KanaConverter {
    /*
     * Flags: 以下の変換に対応
     * 数字 ：半角 → 全角, 全角 → 半角
     * 記号 ：半角 → 全角, 全角 → 半角
     * 特殊記号 ：        半角 → 全角, 全角 → 半角
     * スペース ：半角 → 全角, 全角 → 半角
     * 英大小文字 ：大文字 → 小文字, 小文字 → 大文字
     * 英字文字 ：半角 → 全角, 全角 → 半角
     * 日本語数字 ：全角 → 数字
     * カタカナ ：ひらがな → カタカナ, カタカナ → ひらがな
     */
    public static final int ORIGINAL = 0;

    /**
     * Each flag is a distinct bit, so callers OR them together, and every builder tests them with
     * (flags & X) > 0.
     */
    public static final int NUM_HANKAKU = 0x0001;
    public static final int NUM_ZENKAKU = 0x0002;
    public static final int ALPHABET_HANKAKU = 0x0004;
    public static final int ALPHABET_ZENKAKU = 0x0008;
    public static final int SIGN_HANKAKU = 0x0010;
    public static final int SIGN_ZENKAKU = 0x0020;
    public static final int SPECIAL_CHAR_HANKAKU = 0x0100;
    public static final int SPECIAL_CHAR_ZENKAKU = 0x0200;
    public static final int SPACE_HANKAKU = 0x4000;
    public static final int SPACE_ZENKAKU = 0x8000;
    /**
     * These four only take effect together with KANA_HANKAKU or KANA_ZENKAKU, because both kana
     * builders and the merge step in convert check those two flags first.
     */
    public static final int HIRAGANA_ZENKAKU = 0x10000;
    public static final int KATAKANA_ZENKAKU = 0x20000;
    public static final int KANA_HANKAKU = 0x40000;
    public static final int KANA_ZENKAKU = 0x80000;
    public static final int UPPER_CASE = 0x100000;
    public static final int LOWER_CASE = 0x200000;
    /**
     * Read only inside addNumber's NUM_HANKAKU and NUM_ZENKAKU branches, so on its own it adds
     * nothing.
     */
    public static final int NUM_JP = 0x400000;
    /**
     * When set, convert skips both merge branches, and a half-width base and its mark each go
     * through the table separately.
     */
    public static final int NO_MERGE_VOICE_SOUND_MARK = 0x800000;

    // カナ、英字（数字を除く）
    public static final int HANKAKU_EXCLUDE_NUM = KANA_HANKAKU | ALPHABET_HANKAKU;

    public static final int ZENKAKU_EXCLUDE_NUM = KANA_ZENKAKU | ALPHABET_ZENKAKU;

    // カナ、英字、数字
    public static final int HANKAKU = KANA_HANKAKU | ALPHABET_HANKAKU | NUM_HANKAKU;
    public static final int ZENKAKU = KANA_ZENKAKU | ALPHABET_ZENKAKU | NUM_ZENKAKU;

    /**
     * With both flags set, U+3000 and U+0020 each map to the other, so a single convert pass swaps
     * them.
     */
    private void addSpace() {
        if ((flags & SPACE_HANKAKU) > 0) {
            addChar('　', ' ');
        }
        if ((flags & SPACE_ZENKAKU) > 0) {
            addChar(' ', '　');
        }
    }

    private void addNumber() {
        if ((flags & NUM_HANKAKU) > 0) {
            for (char c = '０'; c <= '９'; c++) {
                // Full-width and ASCII digits differ by a fixed offset, e.g. '５' U+FF15 - 0xFF10 +
                // 0x30 = 0x35, which is '5'.
                addChar(c, (char) (c - 0xFF10 + 0x30));
            }
            if ((flags & NUM_JP) > 0) {
                // The character at index i of JC_ZENKAKU_NUMBER maps to digit i, e.g. 三 at index 3
                // becomes '3'.
                for (int i = 0; i <= 9; i++) {
                    addChar(JC_ZENKAKU_NUMBER.charAt(i), (char) (i + 0x30));
                }
            }
        }
        if ((flags & NUM_ZENKAKU) > 0) {
            for (char c = '0'; c <= '9'; c++) {
                addChar(c, (char) (c - 0x30 + 0xFF10));
            }
            // If both NUM flags and NUM_JP are set, these entries are added second and win for the
            // kanji numerals.
            if ((flags & NUM_JP) > 0) {
                for (int i = 0; i <= 9; i++) {
                    addChar(JC_ZENKAKU_NUMBER.charAt(i), (char) (i + 0xFF10));
                }
            }
        }
    }

    private void addAlphabet() {
        // Entered for ALPHABET_HANKAKU or for either case flag. The plain width branch below runs
        // only when no case flag takes one of the first two branches.
        if (((flags & ALPHABET_HANKAKU) > 0) || ((flags & (UPPER_CASE | LOWER_CASE)) > 0)) {
            if ((flags & UPPER_CASE) > 0 && (flags & ALPHABET_ZENKAKU) == 0) {
                // 半角にするときは大文字にする
                for (char c = 'a'; c <= 'z'; c++) {
                    // ASCII case differs by 0x20, e.g. 'q' 0x71 becomes 'Q' 0x51.
                    addChar(c, (char) (c - 0x20));
                }
                for (char c = 'Ａ'; c <= 'Ｚ'; c++) {
                    addChar(c, (char) (c - 0xFF21 + 0x41));
                }
                for (char c = 'ａ'; c <= 'ｚ'; c++) {
                    addChar(c, (char) (c - 0xFF41 + 0x41));
                }
            } else if ((flags & LOWER_CASE) > 0 && (flags & ALPHABET_ZENKAKU) == 0) {
                // 半角にするときは小文字にする
                for (char c = 'A'; c <= 'Z'; c++) {
                    addChar(c, (char) (c + 0x20));
                }
                for (char c = 'ａ'; c <= 'ｚ'; c++) {
                    addChar(c, (char) (c - 0xFF41 + 0x61));
                }
                for (char c = 'Ａ'; c <= 'Ｚ'; c++) {
                    addChar(c, (char) (c - 0xFF21 + 0x61));
                }
            } else if ((flags & ALPHABET_HANKAKU) > 0) {
                // The loop also passes the full-width punctuation between the two letter ranges,
                // which the filter drops. Upper and lower case share the 0xFEE0 offset, so one
                // formula serves both, e.g. 'ｂ' U+FF42 becomes 0x62, 'b'.
                for (char c = 'Ａ'; c <= 'ｚ'; c++) {
                    if (c >= 'Ａ' && c <= 'Ｚ' || c >= 'ａ' && c <= 'ｚ')
                        addChar(c, (char) (c - 0xFF21 + 0x41));
                }
            }
        }
        // With a case flag and neither width flag, both this block and the one above run. Entries
        // here then replace earlier ones for the same characters.
        if (((flags & ALPHABET_ZENKAKU) > 0) || ((flags & (UPPER_CASE | LOWER_CASE)) > 0)) {
            if ((flags & UPPER_CASE) > 0 && (flags & ALPHABET_HANKAKU) == 0) {
                // 全角にするときは大文字にする
                for (char c = 'ａ'; c <= 'ｚ'; c++) {
                    // Full-width case also differs by 0x20, e.g. 'ａ' U+FF41 becomes U+FF21 'Ａ'.
                    addChar(c, (char) (c - 0x20));
                }
                for (char c = 'A'; c <= 'Z'; c++) {
                    addChar(c, (char) (c + 0xFF21 - 0x41));
                }
                for (char c = 'a'; c <= 'z'; c++) {
                    addChar(c, (char) (c + 0xFF21 - 0x61));
                }
            } else if ((flags & LOWER_CASE) > 0 && (flags & ALPHABET_HANKAKU) == 0) {
                // 全角にするときは小文字にする
                for (char c = 'Ａ'; c <= 'Ｚ'; c++) {
                    addChar(c, (char) (c + 0x20));
                }
                for (char c = 'A'; c <= 'Z'; c++) {
                    addChar(c, (char) (c + 0xFF41 - 0x41));
                }
                for (char c = 'a'; c <= 'z'; c++) {
                    addChar(c, (char) (c + 0xFF41 - 0x61));
                }
            } else if ((flags & ALPHABET_ZENKAKU) > 0) {
                // The loop covers the printable ASCII range, but only letters pass the filter and
                // get the 0xFEE0 offset, e.g. 'A' becomes 'Ａ'.
                for (char c = '!'; c <= '}'; c++) {
                    if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
                        addChar(c, (char) (c + 0xFF21 - 0x41));
                }
            }
        }
    }

    private void addSign() {
        if ((flags & SPECIAL_CHAR_HANKAKU) > 0) {
            for (char[] ca : JC_SPECIAL_ASCII_SYMBOL_HANKAKU) {
                addChar(ca[0], ca[1]);
            }
        }
        if ((flags & SPECIAL_CHAR_ZENKAKU) > 0) {
            for (char[] ca : JC_SPECIAL_ASCII_SYMBOL_ZENKAKU) {
                addChar(ca[0], ca[1]);
            }
        }
        if ((flags & SIGN_HANKAKU) > 0) {
            // Maps full-width punctuation from '！' up to but excluding '｝' by the 0xFEE0 offset,
            // e.g. '＃' U+FF03 becomes '#'. Letters, digits and the three listed characters are
            // skipped.
            for (char c = '！'; c < '｝'; c++) {
                if (c == '＂'
                        || c == '＇'
                        || c == '＼'
                        || ((c >= 'Ａ' && c <= 'Ｚ')
                            || (c >= 'ａ' && c <= 'ｚ'))
                        || ((c >= '０' && c <= '９'))) {
                    continue;
                }
                addChar(c, (char) (c - 0xFF01 + 0x21));
            }
            // U+2212 MINUS SIGN is mapped as well, because it lies outside the offset range above.
            addChar('\u2212', '-');
        }
        if ((flags & SIGN_ZENKAKU) > 0) {
            // Mirror of the loop above, from ASCII to full-width, with the same exclusions.
            for (char c = '!'; c < '}'; c++) {
                if (c == '\"'
                        || c == '\''
                        || c == '\\'
                        || ((c >= 'A' && c <= 'Z')
                            || (c >= 'a' && c <= 'z'))
                        || ((c >= '0' && c <= '9'))) {
                    continue;
                }
                addChar(c, (char) (c + 0xFF01 - 0x21));
            }
        }
    }

    /**
     * 半角カナ
     */
    private void addKanaHankaku() {
        if ((flags & KANA_HANKAKU) > 0) {
            // Both strings hold 8 characters, and addChars pairs them by position.
            addChars(JC_ZENKAKU_KIGOU, stringToArray(JC_HANKAKU_KIGOU));
            // Hiragana is mapped when HIRAGANA_ZENKAKU is set, or when neither HIRAGANA_ZENKAKU
            // nor KANA_ZENKAKU is.
            if ((flags & (HIRAGANA_ZENKAKU | KANA_ZENKAKU)) == 0
                    || (flags & HIRAGANA_ZENKAKU) > 0) {
                // Hiragana
                for (char c = 'ぁ'; c <= 'ん'; c++) {
                    // zenkana2hankana_table has 84 rows. Hiragana ぁ..ん (U+3041..U+3093) uses the
                    // first 83, and katakana ァ..ヴ uses all 84. Each row holds low bytes added to
                    // 0xFF00, and a second byte of 0 means a one-character result.
                    int ii = c - 'ぁ';
                    if (zenkana2hankana_table[ii][1] != 0) {
                        // 2文字の場合
                        addChar(c, "" + ((char) (0xFF00 + zenkana2hankana_table[ii][0])) + ((char) (0xFF00 + zenkana2hankana_table[ii][1])));
                    } else {
                        addChar(c, ((char) (0xFF00 + zenkana2hankana_table[ii][0])));
                    }
                }
            }
            if ((flags & (HIRAGANA_ZENKAKU | KANA_ZENKAKU)) == 0
                    || (flags & KATAKANA_ZENKAKU) > 0) {
                // Katakana
                for (char c = 'ァ'; c <= 'ヴ'; c++) {
                    int ii = c - 'ァ';
                    if (zenkana2hankana_table[ii][1] != 0) {
                        // 2文字の場合
                        addChar(c, "" + ((char) (0xFF00 + zenkana2hankana_table[ii][0])) + ((char) (0xFF00 + zenkana2hankana_table[ii][1])));
                    } else {
                        addChar(c, ((char) (0xFF00 + zenkana2hankana_table[ii][0])));
                    }
                }
            }
        }
    }

    /**
     * 全角カナ
     * カタカナ用とひらがな用の対応付けが必要。
     */
    private void addKanaZenkaku() {
        if ((flags & KANA_ZENKAKU) > 0) {
            // Reverse of the punctuation pairing in addKanaHankaku.
            addChars(JC_HANKAKU_KIGOU, stringToArray(JC_ZENKAKU_KIGOU));
            if ((flags & HIRAGANA_ZENKAKU) > 0) {
                for (char c = '｡'; c <= 'ﾟ'; c++) {
                    // c - 0xFF60 runs 1..63 over ｡..ﾟ, and the table value is an offset from
                    // U+3000. For example, 'ｶ' U+FF76 gives index 22 and U+3000 +
                    // JC_HANKAKU_TO_ZENHIRA[22].
                    addChar(c, (char) ('　' + JC_HANKAKU_TO_ZENHIRA[c - 0xFF60]));
                }
            } else {
                for (char c = '｡'; c <= 'ﾟ'; c++) {
                    addChar(c, (char) ('　' + JC_HANAKU_TO_ZENKAKU[c - 0xFF60]));
                }
            }
            if ((flags & HIRAGANA_ZENKAKU) > 0) {
                for (char c = 'ァ'; c <= 'ン'; c++) {
                    // Katakana and hiragana are 0x60 apart, e.g. 'ァ' U+30A1 becomes 'ぁ' U+3041.
                    addChar(c, (char) (c - 0x60));
                }
            } else if ((flags & KATAKANA_ZENKAKU) > 0) {
                for (char c = 'ぁ'; c <= 'ん'; c++) {
                    addChar(c, (char) (c + 0x60));
                }
            }
        }
    }

    /**
     * Zenkaku entries are added first, so for any character both builders map, the half-width
     * mapping wins.
     */
    private void addKana() {
        addKanaZenkaku();
        addKanaHankaku();
    }

    public KanaConverter(int flags) {
        configure(flags);
    }

    /**
     * flags must be assigned before the builders because they read the field, and clearChars drops
     * entries from any earlier configure.
     */
    public void configure(int flags) {
        this.flags = flags;
        clearChars();
        addNumber();
        addSpace();
        addAlphabet();
        addSign();
        addKana();
    }

    /**
     * One string per char, so a surrogate pair becomes two separate halves.
     */
    public static String[] stringToArray(String chars) {
        String[] out = new String[chars.length()];
        for (int ip = 0; ip < out.length; ip++) {
            out[ip] = chars.substring(ip, ip + 1);
        }
        return out;
    }

    /**
     * A null chars gives null, and a null suffix falls back to the plain split.
     */
    public static String[] stringToArray(String chars, String suffix) {
        if (chars == null) {
            return null;
        }
        if (suffix == null) {
            return stringToArray(chars);
        }
        String[] out = new String[chars.length()];
        for (int ip = 0; ip < out.length; ip++) {
            out[ip] = chars.substring(ip, ip + 1) + suffix;
        }
        return out;
    }

    /**
     * Returns a new converter each time, so the whole table is rebuilt per call.
     */
    public static KanaConverter getInstance(int flags) {
        KanaConverter kcv = new KanaConverter(flags);
        return kcv;
    }

    // ========== フィールドと初期化
    // 対象文字の種類
    private final Hashtable<Character, Integer> targetTable
            = new Hashtable<Character, Integer>();
    // 置き換え値
    private final Vector<String> replaceValues = new Vector<String>();
    // 変換フラグ
    private int flags = 0;

    public void clearChars() {
        targetTable.clear();
        replaceValues.clear();
    }

    /**
     * Appends the value and points the target at its index. Adding the same target again re-points
     * it, and the old value stays in replaceValues unreferenced.
     */
    public void addChar(char target, char replaceTo) {
        int offset = replaceValues.size();
        targetTable.put(target, Integer.valueOf(offset));
        replaceValues.add(String.valueOf(replaceTo));
    }

    public void addChar(char target, String replaceTo) {
        int offset = replaceValues.size();
        targetTable.put(target, Integer.valueOf(offset));
        replaceValues.add(String.valueOf(replaceTo));
    }

    /**
     * replaceTo must have at least target.length() entries, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addChars(String target, String[] replaceTo) {
        int offset = replaceValues.size();
        for (int ip = 0; ip < target.length(); ip++) {
            targetTable.put(target.charAt(ip), Integer.valueOf(offset + ip));
            replaceValues.add(replaceTo[ip]);
        }
    }

    /**
     * Built during static initialisation, before the array fields declared below are assigned. It
     * works only because these flags reach none of those arrays, and adding a kana, NUM_JP or
     * special-char flag here would hit a null array.
     */
    private static final KanaConverter hankakuConverter = new KanaConverter(NUM_HANKAKU | ALPHABET_HANKAKU | SIGN_HANKAKU);

    /**
     * Returns null for null and otherwise reuses the shared instance, which nothing else can
     * reconfigure because it is private.
     */
    public static String hankakuConvert(String org) {
        if (org == null) {
            return null;
        }
        // 半角に変換
        return hankakuConverter.convert(org);
    }

    /**
     * Builds a fresh table on every call through getInstance.
     */
    public static String convert(String org, int flags) {
        KanaConverter kcv = getInstance(flags);
        return kcv.convert(org);
    }

    /**
     * Returns null for null input and "" for an empty string.
     */
    public String convert(String org) {
        if (org == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        char c;
        Character cobj;
        for (int ip = 0; ip < org.length(); ip++) {
            c = org.charAt(ip);

            // 濁点半濁点を結合する
            int cv = ((char) (c - 0xFF60)) & 63;
            // cv is c's offset from U+FF60 kept to 6 bits, which gives 0..63 for half-width kana.
            // For example, 'ｶ' U+FF76 gives 22 and 'ﾊ' U+FF8A gives 42.
            if ((flags & NO_MERGE_VOICE_SOUND_MARK) == 0
                    && (flags & KANA_ZENKAKU) > 0
                    && ip + 1 < org.length()
                    && org.charAt(ip + 1) == 'ﾞ'
                    && (cv == 19 // ｳﾞ→全角ｳﾞは特別対応
                    || cv >= 22 && cv <= 36 // ｶﾞ～ﾄﾞ
                    || cv >= 42 && cv <= 46 // ﾊﾞ～ﾎﾞ
                    )) {
                if ((flags & HIRAGANA_ZENKAKU) > 0) {
                    if (cv == 19) {
                        sb.append('\u3094');
                    } else {
                        // 0x3001 is one above the U+3000 base used in addKanaZenkaku, so a merged
                        // pair gives the code point just after the unmerged one. 'ｶ' with 'ﾞ'
                        // gives U+3001 + table[22].
                        sb.append(((char) (0x3001 + JC_HANKAKU_TO_ZENHIRA[cv])));
                    }
                } else {
                    if (cv == 19) {
                        sb.append('\u30F4');
                    } else {
                        sb.append(((char) (0x3001 + JC_HANAKU_TO_ZENKAKU[cv])));
                    }
                }
                // Skips the ﾞ so it is not converted again on its own.
                ip++;
            } else if ((flags & NO_MERGE_VOICE_SOUND_MARK) == 0
                    && (flags & KANA_ZENKAKU) > 0
                    && ip + 1 < org.length()
                    && org.charAt(ip + 1) == 'ﾟ'
                    && (cv >= 42 && cv <= 46)) {
                if ((flags & HIRAGANA_ZENKAKU) > 0) {
                    // Two above the base, for a pair whose second character is ﾟ.
                    sb.append(((char) (0x3002 + JC_HANKAKU_TO_ZENHIRA[cv])));
                } else {
                    sb.append(((char) (0x3002 + JC_HANAKU_TO_ZENKAKU[cv])));
                }
                ip++;
            } else if (targetTable.containsKey(cobj = Character.valueOf(c))) {
                // 表中に存在したとき
                int offset = targetTable.get(cobj).intValue();
                // The replacement is appended as is, and it may be a two-character string from
                // addKanaHankaku.
                sb.append(replaceValues.get(offset));
            } else {
                // Characters absent from the table pass through unchanged.
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static final char[][] JC_SPECIAL_ASCII_SYMBOL_HANKAKU = new char[][]{};
    private static final char[][] JC_SPECIAL_ASCII_SYMBOL_ZENKAKU = new char[][]{};

    /**
     * Index i holds the kanji numeral for digit i.
     */
    private static final String JC_ZENKAKU_NUMBER = "〇一二三四五六七八九";
    /**
     * Same length and order as JC_ZENKAKU_KIGOU, since the two are paired by position in both
     * directions.
     */
    private static final String JC_HANKAKU_KIGOU = "\uFF64\uFF61\uFF62\uFF9E\uFF9F\uFF63\uFF70\uFF65";
    private static final String JC_ZENKAKU_KIGOU = "、。「゛゜」ー・";
    /**
     * 64 entries indexed by c - 0xFF60. Each value is added to U+3000, plus 1 or 2 in convert when
     * a mark is merged.
     */
    private static final char[] JC_HANAKU_TO_ZENKAKU = new char[]{
            0x0000, 0x0002, 0x000C, 0x000D, 0x0001, 0x00FB, 0x00F2, 0x00A1,
            0x00A3, 0x00A5, 0x00A7, 0x00A9, 0x00E3, 0x00E5, 0x00E7, 0x00C3,
            0x00FC, 0x00A2, 0x00A4, 0x00A6, 0x00A8, 0x00AA, 0x00AB, 0x00AD,
            0x00AF, 0x00B1, 0x00B3, 0x00B5, 0x00B7, 0x00B9, 0x00BB, 0x00BD,
            0x00BF, 0x00C1, 0x00C4, 0x00C6, 0x00C8, 0x00CA, 0x00CB, 0x00CC,
            0x00CD, 0x00CE, 0x00CF, 0x00D2, 0x00D5, 0x00D8, 0x00DB, 0x00DE,
            0x00DF, 0x00E0, 0x00E1, 0x00E2, 0x00E4, 0x00E6, 0x00E8, 0x00E9,
            0x00EA, 0x00EB, 0x00EC, 0x00ED, 0x00EF, 0x00F3, 0x009B, 0x009C};
    /**
     * Same indexing and use as JC_HANAKU_TO_ZENKAKU, but selected when HIRAGANA_ZENKAKU is set.
     */
    private static final char[] JC_HANKAKU_TO_ZENHIRA = new char[]{
            0x0000, 0x0002, 0x000C, 0x000D, 0x0001, 0x00FB, 0x0092, 0x0041,
            0x0043, 0x0045, 0x0047, 0x0049, 0x0083, 0x0085, 0x0087, 0x0063,
            0x00FC, 0x0042, 0x0044, 0x0046, 0x0048, 0x004A, 0x004B, 0x004D,
            0x004F, 0x0051, 0x0053, 0x0055, 0x0057, 0x0059, 0x005B, 0x005D,
            0x005F, 0x0061, 0x0064, 0x0066, 0x0068, 0x006A, 0x006B, 0x006C,
            0x006D, 0x006E, 0x006F, 0x0072, 0x0075, 0x0078, 0x007B, 0x007E,
            0x007F, 0x0080, 0x0081, 0x0082, 0x0084, 0x0086, 0x0088, 0x0089,
            0x008A, 0x008B, 0x008C, 0x008D, 0x008F, 0x0093, 0x009B, 0x009C};

    /**
     * Indexed by the distance from 'ぁ' or 'ァ', so both scripts share the rows.
     */
    private static final char[][] zenkana2hankana_table =
            new char[][]{
            {0x67, 0x00}, {0x71, 0x00}, {0x68, 0x00}, {0x72, 0x00}, {0x69, 0x00}, {0x73, 0x00},
            {0x6A, 0x00}, {0x74, 0x00}, {0x6B, 0x00}, {0x75, 0x00}, {0x76, 0x00}, {0x76, 0x9E},
            {0x77, 0x00}, {0x77, 0x9E}, {0x78, 0x00}, {0x78, 0x9E}, {0x79, 0x00}, {0x79, 0x9E},
            {0x7A, 0x00}, {0x7A, 0x9E}, {0x7B, 0x00}, {0x7B, 0x9E}, {0x7C, 0x00}, {0x7C, 0x9E},
            {0x7D, 0x00}, {0x7D, 0x9E}, {0x7E, 0x00}, {0x7E, 0x9E}, {0x7F, 0x00}, {0x7F, 0x9E},
            {0x80, 0x00}, {0x80, 0x9E}, {0x81, 0x00}, {0x81, 0x9E}, {0x6F, 0x00}, {0x82, 0x00},
            {0x82, 0x9E}, {0x83, 0x00}, {0x83, 0x9E}, {0x84, 0x00}, {0x84, 0x9E}, {0x85, 0x00},
            {0x86, 0x00}, {0x87, 0x00}, {0x88, 0x00}, {0x89, 0x00}, {0x8A, 0x00}, {0x8A, 0x9E},
            {0x8A, 0x9F}, {0x8B, 0x00}, {0x8B, 0x9E}, {0x8B, 0x9F}, {0x8C, 0x00}, {0x8C, 0x9E},
            {0x8C, 0x9F}, {0x8D, 0x00}, {0x8D, 0x9E}, {0x8D, 0x9F}, {0x8E, 0x00}, {0x8E, 0x9E},
            {0x8E, 0x9F}, {0x8F, 0x00}, {0x90, 0x00}, {0x91, 0x00}, {0x92, 0x00}, {0x93, 0x00},
            {0x6C, 0x00}, {0x94, 0x00}, {0x6D, 0x00}, {0x95, 0x00}, {0x6E, 0x00}, {0x96, 0x00},
            {0x97, 0x00}, {0x98, 0x00}, {0x99, 0x00}, {0x9A, 0x00}, {0x9B, 0x00}, {0x9C, 0x00},
            {0x9C, 0x00}, {0x72, 0x00}, {0x74, 0x00}, {0x66, 0x00}, {0x9D, 0x00}, {0x73, 0x9E}};
}
