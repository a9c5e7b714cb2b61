/*
 * Builds text for upload progress and firmware notes. The language is picked from the default
 * locale: Chinese when the language code is "zh", and English for every other code. The two
 * deprecated methods return plain strings. getUploadingPartiallyDone returns a SpannableString
 * whose done/total count is coloured. getSpannableFirmwareNotes marks a leading WARNING line in
 * red, bold and underlined.
 */
package com.talsaro.sugrcube.tools;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.Locale;

public class HintHelper {
    private static final String LANGUAGE_CHINESE = "zh";

    /**
     * The private constructor stops instances from being created, because every member is static.
     */
    private HintHelper() {
    }

    @Deprecated
    public static String getUploadingHint(long songs, String capacity) {
        String language = Locale.getDefault().getLanguage();
        // Only the language is compared, so Chinese locales for any country take this branch.
        if (language.equals(LANGUAGE_CHINESE)) {
            return "将导入" + songs + "首歌曲，大约会占用" + capacity + "存储空间。";
        } else {
            return songs + " Songs will be transferred, taking up about " + capacity + " of storage space";
        }
    }

    @Deprecated
    public static String getUploadingAllDoneHint(int totalSongs) {
        String language = Locale.getDefault().getLanguage();
        if (language.equals(LANGUAGE_CHINESE)) {
            return "共" + totalSongs + "首，已全部导入";
        } else {
            return totalSongs + " songs all transferred";
        }
    }

    public static SpannableString getUploadingPartiallyDone(int done, int total, int color) {
        SpannableString spannableString;
        String language = Locale.getDefault().getLanguage();
        if (language.equals(LANGUAGE_CHINESE)) {
            String preText = "已导入:";
            String postText = done + "/" + total;
            spannableString = new SpannableString(preText + postText);
            // For done=3, total=10 the text is "已导入:3/10"; preText has 4 characters, so the colour
            // covers indices 4 to 8, which is "3/10".
            spannableString.setSpan(new ForegroundColorSpan(color), preText.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String preText = done + "/" + total;
            String postText = " transferred";
            spannableString = new SpannableString(preText + postText);
            // For done=3, total=10 the text is "3/10 transferred", and the colour covers indices 0
            // to 4, which is "3/10".
            spannableString.setSpan(new ForegroundColorSpan(color), 0, preText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    public static CharSequence getSpannableFirmwareNotes(String notesText) {
        SpannableString spannableString = new SpannableString(notesText);

        // The match is case-sensitive and must be at the very start. All three spans run from
        // index 0 up to, but not including, the first newline; for "WARNING: x\nmore" that is
        // indices 0 to 10. Notes without a newline are returned unstyled.
        if(notesText.startsWith("WARNING")){
            int index = notesText.indexOf('\n');
            if(index != -1) {
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableString;
    }
}
