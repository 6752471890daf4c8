/*
 * Looks up the platform default charset and the charset named SJIS once, when the class loads, and
 * exposes them as constants. If the platform lacks SJIS, the constant is null rather than the
 * class failing to load.
 */
package app.bitmatrix;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Charsets looked up once at class load; SJIS_CHARSET is null where the platform lacks it.
 */
public abstract class CharacterSets {

    public static final Charset DEFAULT_CHARSET;
    public static final Charset SJIS_CHARSET;

    static {
        DEFAULT_CHARSET = Charset.defaultCharset();
        // c stays null when forName throws, and that null is what SJIS_CHARSET gets.
        Charset c = null;
        try {
            c = Charset.forName("SJIS");
        } catch (UnsupportedCharsetException e) {
            // continue
        }
        SJIS_CHARSET = c;
        try {
            Charset.forName("GB2312");
        } catch (UnsupportedCharsetException e) {
            // continue
        }
        Charset eucJpCharset = null;
        try {
            eucJpCharset = Charset.forName("EUC_JP");
        } catch (UnsupportedCharsetException e) {
            // continue
        }
        boolean isSJIS = SJIS_CHARSET != null && SJIS_CHARSET.equals(DEFAULT_CHARSET);
        if (!isSJIS && eucJpCharset != null) {
            eucJpCharset.equals(DEFAULT_CHARSET);
        }
    }


}
