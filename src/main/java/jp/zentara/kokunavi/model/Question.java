/*
 * Holds one exam question as a serializable record: its text, up to five option texts, up to five
 * correct option numbers (0 meaning unused), classification codes and answer statistics. The four
 * reordering methods permute the option texts in place and remap every positive correct number to
 * its new position, so a later checkAnswer call compares against displayed positions. They act
 * only when randomize_type is nonzero and question_type is not true/false, otherwise returning
 * null. Each call reorders the current, possibly already reordered, options.
 */
package jp.zentara.kokunavi.model;

import android.text.TextUtils;

import java.io.Serializable;

import jp.dorvotro.ptot_core.Util;

public class Question implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TECH_TYPE_OT = 1;
	public static final int TECH_TYPE_PT = 2;
	public static final int TECH_TYPE_COMMON = 3;
	public static final int TECH_TYPE_JT = 4;
	public static final int TECH_TYPE_JT_MOGI = 5;
	public static final int TECH_TYPE_HFI = 30;
	public static final int TECH_TYPE_RFHFI = 20;
	public static final int TECH_TYPE_NS_REQ = 40;
	public static final int TECH_TYPE_NS_COM = 41;
	public static final int TECH_TYPE_NS_SITU = 42;
	public static final int TECH_TYPE_AM_KISO = 61;
	public static final int TECH_TYPE_AM_SP = 62;
	public static final int TECH_TYPE_ST_KISO = 81;
	public static final int TECH_TYPE_ST_SP = 82;
	public static final int TECH_TYPE_RT_KISO = 71;
	public static final int TECH_TYPE_RT_SP = 72;

	public static final int QUESTION_TYPE_CALC = 3;  // calc
	public static final int QUESTION_TYPE_TF = 2;  // TF
	public static final int QUESTION_TYPE_OP4 = 4; // 4 options
	public static final int QUESTION_TYPE_OP5 = 5; // 5 options

	public static final int AM = 1; // 午前
	public static final int PM = 2; // 午後

	public static final int TAXONOMY_EASY = 1; // 易問題
	public static final int TAXONOMY_MIDDLE = 2; // 中問題
	public static final int TAXONOMY_HARD = 3; // 難問題

	public int id;
	public int chapter_id;
	public String chapter_name;
	public String section_name;
	public int section_id;
	public int technical_type; // 技術的区分
	public int practical_type; // 実技区分
	public String question_text;
	public int question_type;
	public int year;
	public String image_name;
	public int ampm_type;
	public String option_text_1;
	public String option_text_2;
	public String option_text_3;
	public String option_text_4;
	public String option_text_5;
	public int correct_number_1;
	public int correct_number_2;
	public int correct_number_3;
	public int correct_number_4;
	public int correct_number_5;
	public int question_number;
	public String exposition_text;
	public int taxonomy; // 段階評価
	public Boolean has_image;
	public Boolean holizonal_char; // 横書き文字Flag
	public Boolean has_error; // 問題文に誤りがある場合はtrueが入る
	public int count; // 出題回数
	public int correct_count; // 正解回数
	public int percentage;
	public int randomize_type;

	/**
	 * Shuffles all five options with a permutation r from Util.randomize, read as: original option
	 * i+1 moves to position r[i]. For example r = {3,1,2,5,4} puts option 1's text in slot 3 and
	 * turns correct_number_1 = 1 into 3. Returns r so the caller can keep the order used.
	 */
	public int[] randomize() {
		if (randomize_type != 0 && question_type != QUESTION_TYPE_TF) {
			int[] x = {1,2,3,4,5};
			int[] r = Util.randomize(x);
			// Every option text, including the fifth, must be non-null here, or the String copy
			// throws NullPointerException.
			String[] option_text_array = {
					new String(option_text_1),
					new String(option_text_2),
					new String(option_text_3),
					new String(option_text_4),
					new String(option_text_5)
			};
			String[] new_option_text_array = new String[5];
			for (int i = 0; i < 5; i++) {
				// Scatters each text to its target slot; every slot is filled only if r holds each
				// of 1 to 5 exactly once.
				new_option_text_array[r[i]-1] = option_text_array[i];
			}
			// Zero marks an unused correct slot and is skipped, since looking up r[-1] would
			// throw.
			if (correct_number_1 > 0) {
				correct_number_1 = r[correct_number_1 - 1];
			}
			if (correct_number_2 > 0) {
				correct_number_2 = r[correct_number_2 - 1];
			}
			if (correct_number_3 > 0) {
				correct_number_3 = r[correct_number_3 - 1];
			}
			if (correct_number_4 > 0) {
				correct_number_4 = r[correct_number_4 - 1];
			}
			if (correct_number_5 > 0) {
				correct_number_5 = r[correct_number_5 - 1];
			}
			option_text_1 = new_option_text_array[0];
			option_text_2 = new_option_text_array[1];
			option_text_3 = new_option_text_array[2];
			option_text_4 = new_option_text_array[3];
			option_text_5 = new_option_text_array[4];
			return r;
		} else {
			return null;
		}
	}

	/**
	 * Same shuffle over only the first four options; option_text_5 and correct_number_5 are left
	 * as they are, and each positive correct number from 1 to 4 must not exceed 4 or the lookup
	 * throws.
	 */
	public int[] randomize4choice() {
		if (randomize_type != 0 && question_type != QUESTION_TYPE_TF) {
			int[] x = {1,2,3,4};
			int[] r = Util.randomize(x);
			String[] option_text_array = {
					new String(option_text_1),
					new String(option_text_2),
					new String(option_text_3),
					new String(option_text_4)
			};
			String[] new_option_text_array = new String[4];
			for (int i = 0; i < 4; i++) {
				new_option_text_array[r[i]-1] = option_text_array[i];
			}
			if (correct_number_1 > 0) {
				correct_number_1 = r[correct_number_1 - 1];
			}
			if (correct_number_2 > 0) {
				correct_number_2 = r[correct_number_2 - 1];
			}
			if (correct_number_3 > 0) {
				correct_number_3 = r[correct_number_3 - 1];
			}
			if (correct_number_4 > 0) {
				correct_number_4 = r[correct_number_4 - 1];
			}
			option_text_1 = new_option_text_array[0];
			option_text_2 = new_option_text_array[1];
			option_text_3 = new_option_text_array[2];
			option_text_4 = new_option_text_array[3];
			return r;
		} else {
			return null;
		}
	}

	/**
	 * Applies a given order instead of a random one: order lists, for each displayed position,
	 * which original option goes there. Returns that order as x, whereas randomize returns the
	 * inverse mapping from original to new position. A null or empty order returns null without
	 * changing anything.
	 */
	public int[] orderOptions(String order) {
		if (randomize_type != 0 && question_type != QUESTION_TYPE_TF) {
			if (TextUtils.isEmpty(order)) {
				return null;
			}
			String[] xx = order.split(",");
			int[] x = new int[5];

			// Parses up to five integers; a non-numeric entry throws NumberFormatException and
			// more than five throw ArrayIndexOutOfBoundsException.
			for (int i = 0; i < xx.length; i++) {
				x[i] = Integer.parseInt(xx[i]);
			}
			// the fifth position is derived from the sum 1+2+3+4+5 when omitted
			if (xx.length < 5) {
				x[4] = 15 - (x[0] + x[1] + x[2] + x[3]);
			}

			String[] option_text_array = {
					new String(option_text_1),
					new String(option_text_2),
					new String(option_text_3),
					new String(option_text_4),
					new String(option_text_5)
			};
			String[] new_option_text_array = new String[5];
			int[] r = new int[5];
			// Builds the inverse r, original position to new, for remapping; e.g. order "2,3,1,4"
			// gives x = {2,3,1,4,5}, slot 1 shows option 2, and r = {3,1,2,4,5}, so
			// correct_number_1 = 1 becomes 3.
			for (int i = 0; i < 5; i++) {
				new_option_text_array[i] = option_text_array[x[i] - 1];
				r[x[i] - 1] = (i + 1);
			}
			if (correct_number_1 > 0) {
				correct_number_1 = r[correct_number_1 - 1];
			}
			if (correct_number_2 > 0) {
				correct_number_2 = r[correct_number_2 - 1];
			}
			if (correct_number_3 > 0) {
				correct_number_3 = r[correct_number_3 - 1];
			}
			if (correct_number_4 > 0) {
				correct_number_4 = r[correct_number_4 - 1];
			}
			if (correct_number_5 > 0) {
				correct_number_5 = r[correct_number_5 - 1];
			}
			option_text_1 = new_option_text_array[0];
			option_text_2 = new_option_text_array[1];
			option_text_3 = new_option_text_array[2];
			option_text_4 = new_option_text_array[3];
			option_text_5 = new_option_text_array[4];
			return x;
		} else {
			return null;
		}
	}

	/**
	 * Four-option version; order needs at least four entries, since fewer throw
	 * ArrayIndexOutOfBoundsException and extras are ignored, and the fifth option and correct
	 * number stay unchanged.
	 */
	public int[] order4Options(String order) {
		if (randomize_type != 0 && question_type != QUESTION_TYPE_TF) {
			if (TextUtils.isEmpty(order)) {
				return null;
			}
			String[] xx = order.split(",");
			int[] x = new int[4];

			for (int i = 0; i < 4; i++) {
				x[i] = Integer.parseInt(xx[i]);
			}

			String[] option_text_array = {
					new String(option_text_1),
					new String(option_text_2),
					new String(option_text_3),
					new String(option_text_4)
			};
			String[] new_option_text_array = new String[4];
			int[] r = new int[4];
			for (int i = 0; i < 4; i++) {
				new_option_text_array[i] = option_text_array[x[i] - 1];
				r[x[i] - 1] = (i + 1);
			}
			if (correct_number_1 > 0) {
				correct_number_1 = r[correct_number_1 - 1];
			}
			if (correct_number_2 > 0) {
				correct_number_2 = r[correct_number_2 - 1];
			}
			if (correct_number_3 > 0) {
				correct_number_3 = r[correct_number_3 - 1];
			}
			if (correct_number_4 > 0) {
				correct_number_4 = r[correct_number_4 - 1];
			}
			option_text_1 = new_option_text_array[0];
			option_text_2 = new_option_text_array[1];
			option_text_3 = new_option_text_array[2];
			option_text_4 = new_option_text_array[3];

			return x;
		} else {
			return null;
		}
	}

	/**
	 * check answer
	 */
	public boolean checkAnswer(int answer_number) {
		// Reads the correct numbers as they stand after any reordering, so answer_number must be a
		// displayed position.
		int[] a = {
				correct_number_1,
				correct_number_2,
				correct_number_3,
				correct_number_4,
				correct_number_5,
		};

		return Util.array_has(a, answer_number);
	}

}
