/*
 * Turns bracketed emoji names such as "[kiss]" in text into inline images, and stops the cursor
 * from resting inside such a token. emojiResIds maps each name to a drawable, and a static block
 * builds one alternation regex from its keys. applyEmojiSpans scans a Spannable with that regex
 * and attaches a scaled ImageSpan over every match. moveCursorPastEmoji checks whether the
 * EditText's cursor lies inside a known bracketed name and, if so, moves it to just past the ']'.
 * The map is filled in textual order before the pattern block runs, which the pattern relies on.
 */
package com.dordador.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.dordador.imagetalk.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiSpanner {

	/**
	 * Emoji 资源表
	 */
	public static final HashMap<String, Integer> emojiResIds = new LinkedHashMap<String, Integer>();
	static {
		// A LinkedHashMap keeps insertion order, so the regex alternatives follow this listing
		// order.
		emojiResIds.put("微笑", R.drawable.e00a);
		emojiResIds.put("大笑", R.drawable.e01a);
		emojiResIds.put("色色", R.drawable.e02a);
		emojiResIds.put("龇牙", R.drawable.e03a);
		emojiResIds.put("可爱", R.drawable.e04a);
		emojiResIds.put("淘气", R.drawable.e05a);
		emojiResIds.put("坏笑", R.drawable.e06a);
		emojiResIds.put("惊吓", R.drawable.e07a);
		emojiResIds.put("吼吼", R.drawable.e08a);
		emojiResIds.put("憨笑", R.drawable.e09a);
		emojiResIds.put("吃惊", R.drawable.e10a);
		emojiResIds.put("尖叫", R.drawable.e11a);
		emojiResIds.put("略汗", R.drawable.e12a);
		emojiResIds.put("汗", R.drawable.e13a);
		emojiResIds.put("无语", R.drawable.e14a);
		emojiResIds.put("沮丧", R.drawable.e15a);
		emojiResIds.put("伤心", R.drawable.e16a);
		emojiResIds.put("流泪", R.drawable.e17a);
		emojiResIds.put("大哭", R.drawable.e18a);
		emojiResIds.put("痛哭", R.drawable.e19a);
		emojiResIds.put("晕", R.drawable.e20a);
		emojiResIds.put("生气", R.drawable.e21a);
		emojiResIds.put("发火", R.drawable.e22a);
		emojiResIds.put("亲亲", R.drawable.e23a);
		emojiResIds.put("睡觉", R.drawable.e24a);
		emojiResIds.put("酣睡", R.drawable.e25a);
		emojiResIds.put("吐舌", R.drawable.e26a);
		emojiResIds.put("安逸", R.drawable.e27a);
		emojiResIds.put("闭目", R.drawable.e28a);
		emojiResIds.put("衰", R.drawable.e29a);
		emojiResIds.put("抠鼻", R.drawable.e30a);
		emojiResIds.put("鄙视", R.drawable.e31a);
		emojiResIds.put("唱歌", R.drawable.e32a);
		emojiResIds.put("瞅", R.drawable.e33a);
		emojiResIds.put("抓狂", R.drawable.e34a);
		emojiResIds.put("害羞", R.drawable.e35a);
		emojiResIds.put("黑线", R.drawable.e36a);
		emojiResIds.put("囧", R.drawable.e37a);
		emojiResIds.put("苦", R.drawable.e38a);
		emojiResIds.put("酷", R.drawable.e39a);
		emojiResIds.put("萌", R.drawable.e40a);
		emojiResIds.put("疑问", R.drawable.e41a);
		emojiResIds.put("石化", R.drawable.e42a);
		emojiResIds.put("望天", R.drawable.e43a);
		emojiResIds.put("阴险", R.drawable.e44a);
		emojiResIds.put("扮鬼", R.drawable.e45a);
		emojiResIds.put("OMG", R.drawable.e46a);
		emojiResIds.put("爆发", R.drawable.e47a);
		emojiResIds.put("太阳", R.drawable.e00b);
		emojiResIds.put("月亮", R.drawable.e01b);
		emojiResIds.put("星星", R.drawable.e02b);
		emojiResIds.put("闪电", R.drawable.e03b);
		emojiResIds.put("火焰", R.drawable.e04b);
		emojiResIds.put("kiss", R.drawable.e00c);
		emojiResIds.put("飞吻", R.drawable.e01c);
		emojiResIds.put("红心", R.drawable.e02c);
		emojiResIds.put("心碎", R.drawable.e03c);
		emojiResIds.put("叹号", R.drawable.e04c);
		emojiResIds.put("问号", R.drawable.e05c);
		emojiResIds.put("音乐", R.drawable.e06c);
		emojiResIds.put("猪头", R.drawable.e00d);
		emojiResIds.put("便便", R.drawable.e01d);
		emojiResIds.put("骷髅", R.drawable.e02d);
		emojiResIds.put("炸弹", R.drawable.e03d);
		emojiResIds.put("飞碟", R.drawable.e04d);
		emojiResIds.put("外星人", R.drawable.e05d);
		emojiResIds.put("奥特曼", R.drawable.e06d);
		emojiResIds.put("四爷", R.drawable.e07d);
		emojiResIds.put("蛋糕", R.drawable.e00e);
		emojiResIds.put("礼物", R.drawable.e01e);
		emojiResIds.put("铃铛", R.drawable.e02e);
		emojiResIds.put("玫瑰", R.drawable.e03e);
		emojiResIds.put("驯鹿", R.drawable.e04e);
		emojiResIds.put("圣诞老人", R.drawable.e05e);
		emojiResIds.put("圣诞树", R.drawable.e06e);
		emojiResIds.put("糖果", R.drawable.e07e);
		emojiResIds.put("长筒袜", R.drawable.e08e);
		emojiResIds.put("香槟", R.drawable.e09e);
		emojiResIds.put("雪花", R.drawable.e10e);
		emojiResIds.put("雪人", R.drawable.e11e);
	}

	/** Lazily built emoji regex, used by the cursor handling */
	public static String cachedRegex = null;
	/**
	 * Compiled once from emojiResIds in the static block below. Later changes to the public map do
	 * not reach it.
	 */
	public final static Pattern emojiPattern;

	/**
	 * Build the reg string from set of terms
	 * 
	 * e.g. for terms "a" and "b": "(\\[a\\]|\\[b\\])"
	 * 
	 * @param emojiResIds
	 *            The map whose keys are the terms
	 * @return Reg string, or null if the map is null or empty
	 */
	private static final String buildEmojiRegex(
			HashMap<String, Integer> emojiResIds) {
		// An empty map gives null, which Pattern.compile would reject, so the map must be filled
		// before the static block runs.
		if (emojiResIds == null || emojiResIds.size() == 0) {
			return null;
		}
		// Join set of terms
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("(");
		// Add brackets before each term
		Set<String> keySet = emojiResIds.keySet();
		if (keySet != null) {
			String[] terms = keySet.toArray(new String[keySet.size()]);
			for (int i = 0; i < terms.length; i++) {
				String term = terms[i];
				// Names are appended unescaped, so a new name with regex metacharacters would
				// change the pattern. Only the brackets around each name are escaped.
				strBuffer.append("\\[").append(term).append("\\]");
				if (i != terms.length - 1) {
					// A '|' goes between terms but not after the last, so no empty alternative is
					// formed.
					strBuffer.append("|");
				}
			}
			strBuffer.append(")");
			return strBuffer.toString();
		}
		return null;
	}
	
	/** Initialize */
	static {
		// (\[微笑\]|\[大笑\]|\[色色\]|\[龇牙\]|\[可爱\]|\[淘气\]|\[坏笑\]|\[惊吓\]|\[吼吼\]|\[憨笑\]|\[吃惊\]|\[尖叫\]|\[略汗\]|\[汗\]|\[无语\]|\[沮丧\]|\[伤心\]|\[流泪\]|\[大哭\]|\[痛哭\]|\[晕\]|\[生气\]|\[发火\]|\[亲亲\]|\[睡觉\]|\[酣睡\]|\[吐舌\]|\[安逸\]|\[闭目\]|\[衰\]|\[抠鼻\]|\[鄙视\]|\[唱歌\]|\[瞅\]|\[抓狂\]|\[害羞\]|\[黑线\]|\[囧\]|\[苦\]|\[酷\]|\[萌\]|\[疑问\]|\[石化\]|\[望天\]|\[阴险\]|\[扮鬼\]|\[OMG\]|\[爆发\]|\[太阳\]|\[月亮\]|\[星星\]|\[闪电\]|\[火焰\]|\[kiss\]|\[飞吻\]|\[红心\]|\[心碎\]|\[叹号\]|\[问号\]|\[音乐\]|\[猪头\]|\[便便\]|\[骷髅\]|\[炸弹\]|\[飞碟\]|\[外星人\]|\[奥特曼\]|\[四爷\]|\[蛋糕\]|\[礼物\]|\[铃铛\]|\[玫瑰\]|\[驯鹿\]|\[圣诞老人\]|\[圣诞树\]|\[糖果\]|\[长筒袜\]|\[香槟\]|\[雪花\]|\[雪人\])
		emojiPattern = Pattern.compile(buildEmojiRegex(emojiResIds));
	}
	
	/**
	 * Apply a set of spans into spannable
	 */
	public static void applyEmojiSpans(Spannable spannable, Context context) {
		// Matches are found left to right and never overlap. Text between matches is left as it
		// is.
		Matcher m = emojiPattern.matcher(spannable);
		while (m.find()) {
			// Span to set
			int begin = m.start();
			int end = m.end();
			String res = m.group();
			// Removing every bracket gives back the map key, so "[kiss]" becomes "kiss". The
			// pattern was built from the same keys.
			String name = res.replaceAll("[\\[\\]]", "");
			Drawable drawable = context.getResources().getDrawable(emojiResIds.get(name));
			if (drawable != null && drawable instanceof BitmapDrawable) {
				BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
				int intrinsicWidth = bmpDrawable.getIntrinsicWidth();
				int intrinsicHeight = bmpDrawable.getIntrinsicHeight();
				// Bitmaps are scaled to two thirds of their intrinsic size with integer division,
				// so 48x48 becomes 32x32. Other drawables keep the bounds they already have.
				drawable.setBounds(0, 0, intrinsicWidth * 2 / 3, intrinsicHeight * 2 / 3);
			}
			if (drawable != null) {
				// ALIGN_BOTTOM lines the image up with the bottom of the line. EXCLUSIVE_EXCLUSIVE
				// keeps text typed at either edge outside the span.
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), begin, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	/**
	 * 将光标移动到跳过Emoij 表情字符串以后
	 * @param cha 不能为null的文本内容
	 * @param editText
	 */
	public static final void moveCursorPastEmoji(CharSequence cha, EditText editText) {
		// The cursor comes from the EditText but the characters come from cha, so cha has to match
		// the EditText's current text.
		int selectionStart = Selection.getSelectionStart(editText.getText());
		int emojiStart = -1;
		// A ']' right before the cursor means the cursor already sits just after a token, so
		// nothing moves.
		if (selectionStart - 1 >= 0 && cha.charAt(selectionStart - 1) == ']') {
			// Already inside emoji's end, skip this case
		} else {
			// 检测是否光标位于Emoji 中间位置
			int i = selectionStart - 1;
			// Scans back from the character before the cursor to the nearest '['. It does not stop
			// at a ']', so the '[' found may belong to an earlier token.
			while (i >= 0) {
				if (cha.charAt(i) == '[') {
					emojiStart = i;
					break;
				}
				i--;
			}

			// 取结尾符号 ]
			int emojiEnd = -1;
			// The scan starts one before the cursor. With the cursor at 0, i is -1 and the i >= 0
			// guard skips that index.
			i = selectionStart - 1;
			while (i < cha.length()) {
				if (i >= 0 && cha.charAt(i) == ']') {
					emojiEnd = i + 1; // 额外加一位，才能结尾（...]...）
					break;
				}
				i++;
			}
			
			if (emojiStart < 0 || emojiEnd < 0) {
				// 无任何表情文件
				emojiStart = -1;
			} else {
				// 检测 [ 与 ] 之间是否为表情
				String subEmoji = cha.subSequence(emojiStart, emojiEnd).toString();
				if (!TextUtils.isEmpty(subEmoji)) {
					// Built on first need from the current map. String.matches compiles this
					// string again on each call.
					if (TextUtils.isEmpty(cachedRegex)) {
						cachedRegex = buildEmojiRegex(emojiResIds); 
					}
					// The whole substring must equal one alternative. With the cursor just after
					// the space in "[kiss] [OMG]", the range covers both tokens, fails to match,
					// and the cursor stays.
					if (!subEmoji.matches(cachedRegex)) {
						// 该位置不是emoji
						emojiStart = -1;
					}
				} else {
					// 该位置不是emoji
					emojiStart = -1;
				}
			}
		}
		// 获取到精确的某个Emoij 表情位置
		if (emojiStart >= 0) {
			// 遍历跳过后续字符
			for (int emojiEnd = emojiStart; emojiEnd < cha.length(); emojiEnd++) {
				// The first ']' after the '[' is the one found above, since a matched name holds
				// no brackets. The cursor lands just past it, at 7 in the "x[kiss]y" example.
				if (cha.charAt(emojiEnd) == ']') {
					int targetPosition = emojiEnd + 1;
					// targetPosition can equal cha.length(), which is a valid cursor index at the
					// end of the text.
					if (targetPosition <= cha.length() && targetPosition >= 0) {
						// 必须跳过 ]，否则无法继续输入
						Selection.setSelection(editText.getText(), targetPosition);
						return;
					}
				}
			}
		}
	}

}
