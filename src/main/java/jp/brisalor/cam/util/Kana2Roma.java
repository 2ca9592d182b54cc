/*
 * Converts katakana text to uppercase romaji by looking it up in one fixed table that the
 * constructor fills. kana2roma scans from left to right and tries a two-character entry before a
 * one-character one. For the small tsu it doubles the next consonant, and it copies any character
 * the table lacks unchanged.
 */
package jp.brisalor.cam.util;

import java.util.HashMap;
import java.util.Map;

public class Kana2Roma {

	/**
	 * Keys are one- or two-character katakana strings and values are their romaji. kana2roma only
	 * reads it.
	 */
	Map romaji = new HashMap();

	public Kana2Roma() {
		romaji.put("ア", "A");
		romaji.put("イ", "I");
		romaji.put("ウ", "U");
		romaji.put("エ", "E");
		romaji.put("オ", "O");
		romaji.put("カ", "KA");
		romaji.put("キ", "KI");
		romaji.put("ク", "KU");
		romaji.put("ケ", "KE");
		romaji.put("コ", "KO");
		romaji.put("サ", "SA");
		romaji.put("シ", "SHI");
		romaji.put("ス", "SU");
		romaji.put("セ", "SE");
		romaji.put("ソ", "SO");
		romaji.put("タ", "TA");
		romaji.put("チ", "CHI");
		romaji.put("ツ", "TU");
		romaji.put("テ", "TE");
		romaji.put("ト", "TO");
		romaji.put("ナ", "NA");
		romaji.put("ニ", "NI");
		romaji.put("ヌ", "NU");
		romaji.put("ネ", "NE");
		romaji.put("ノ", "NO");
		romaji.put("ハ", "HA");
		romaji.put("ヒ", "HI");
		romaji.put("フ", "FU");
		romaji.put("ヘ", "HE");
		romaji.put("ホ", "HO");
		romaji.put("マ", "MA");
		romaji.put("ミ", "MI");
		romaji.put("ム", "MU");
		romaji.put("メ", "ME");
		romaji.put("モ", "MO");
		romaji.put("ヤ", "YA");
		romaji.put("ユ", "YU");
		romaji.put("ヨ", "YO");
		romaji.put("ラ", "RA");
		romaji.put("リ", "RI");
		romaji.put("ル", "RU");
		romaji.put("レ", "RE");
		romaji.put("ロ", "RO");
		romaji.put("ワ", "WA");
		romaji.put("ヲ", "WO");
		romaji.put("ン", "N");

		romaji.put("ガ", "GA");
		romaji.put("ギ", "GI");
		romaji.put("グ", "GU");
		romaji.put("ゲ", "GE");
		romaji.put("ゴ", "GO");
		romaji.put("ザ", "ZA");
		romaji.put("ジ", "ZI");
		romaji.put("ズ", "ZU");
		romaji.put("ゼ", "ZE");
		romaji.put("ゾ", "ZO");
		romaji.put("ダ", "DA");
		romaji.put("ヂ", "DI");
		romaji.put("ヅ", "DU");
		romaji.put("デ", "DE");
		romaji.put("ド", "DO");
		romaji.put("バ", "BA");
		romaji.put("ビ", "BI");
		romaji.put("ブ", "BU");
		romaji.put("ベ", "BE");
		romaji.put("ボ", "BO");

		romaji.put("パ", "PA");
		romaji.put("ピ", "PI");
		romaji.put("プ", "PU");
		romaji.put("ペ", "PE");
		romaji.put("ポ", "PO");

		// Two-character entries for contracted sounds, which are tried first, so キャ gives KYA
		// rather than KI followed by an unmapped small ャ.
		romaji.put("キャ", "KYA");
		romaji.put("キュ", "KYU");
		romaji.put("キョ", "KYO");
		romaji.put("シャ", "SYA");
		romaji.put("シュ", "SYU");
		romaji.put("ショ", "SYO");
		romaji.put("チャ", "TYA");
		romaji.put("チュ", "TYU");
		romaji.put("チョ", "TYO");
		romaji.put("ニャ", "NYA");
		romaji.put("ニュ", "NYU");
		romaji.put("ニョ", "NYO");
		romaji.put("ヒャ", "HYA");
		romaji.put("ヒュ", "HYU");
		romaji.put("ヒョ", "HYO");
		romaji.put("リャ", "RYA");
		romaji.put("リュ", "RYU");
		romaji.put("リョ", "RYO");
		romaji.put("ギャ", "GYA");
		romaji.put("ギュ", "GYU");
		romaji.put("ギョ", "GYO");
		romaji.put("ジャ", "ZYA");
		romaji.put("ジュ", "ZYU");
		romaji.put("ジョ", "ZYO");
		romaji.put("ヂャ", "DYA");
		romaji.put("ヂュ", "DYU");
		romaji.put("ヂョ", "DYO");
		romaji.put("ビャ", "BYA");
		romaji.put("ビュ", "BYU");
		romaji.put("ビョ", "BYO");
		romaji.put("ピャ", "PYA");
		romaji.put("ピュ", "PYU");
		romaji.put("ピョ", "PYO");

		// The long-vowel mark maps to a hyphen, so ラーメン becomes RA-MEN.
		romaji.put("ー", "-");
		
	}

	/**
	 * Returns an empty string for null or empty input. Example: キャット gives KYA, then T for ッ
	 * before ト, then TO, so the result is KYATTO.
	 */
	public String kana2roma(String kana) {
		if (kana == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < kana.length(); i++) {
			// A two-character lookup is only tried while i + 2 fits inside the string; the last
			// character takes the single-character branch below.
			if (i <= kana.length() - 2) {
				if (romaji.containsKey(kana.substring(i, i + 2))) {
					result.append(romaji.get(kana.substring(i, i + 2)));
					// Skips the second character of the matched pair, which the loop's own
					// increment would otherwise visit next.
					i++;
				} else if (romaji.containsKey(kana.substring(i, i + 1))) {
					result.append(romaji.get(kana.substring(i, i + 1)));
				} else if (kana.charAt(i) == 'ッ' && romaji.containsKey(kana.substring(i + 1, i + 2))) {
					// 促音は次の文字の子音を重ねる
					String next = romaji.get(kana.substring(i + 1, i + 2)).toString();
					// Small tsu has no table entry of its own. ッチ emits T here, giving TCHI, while
					// a following vowel-only syllable such as ア adds nothing.
					if (next.startsWith("CH")) {
						result.append('T');
					} else if ("AIUEO".indexOf(next.charAt(0)) < 0) {
						result.append(next.charAt(0));
					}
				} else {
					// Any other character, including hiragana and a ッ followed by an unmapped
					// character, is copied as it is.
					result.append(kana.charAt(i));
				}

			} else if (romaji.containsKey(kana.substring(i, i + 1))) {
				// Only a single-character lookup fits at the last position, so a trailing ッ is
				// copied raw.
				result.append(romaji.get(kana.substring(i, i + 1)));
			} else {
				result.append(kana.charAt(i));
			}
		}
		return result.toString();
	}
}
