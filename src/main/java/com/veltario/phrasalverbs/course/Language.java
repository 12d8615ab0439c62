/*
 * Enumerates the languages the course can offer, each constant bundling a code string, a display
 * name and a flag drawable resource id. Values are fixed at construction and read only through the
 * three getters, and the enum order is the declaration order below.
 */
package com.veltario.phrasalverbs.course;

import com.veltario.phrasalverb.R;

public enum Language {
    /**
     * Display names are written as Unicode escapes so the source stays ASCII. Some values embed a
     * newline, as FINNISH and RUSSIAN do, so those names split over two lines when shown.
     */
    ARABIC("ar", "\u0627\u064e\u0644\u0652\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629\u064f", R.drawable.flag_ar),
    /**
     * The two Chinese entries differ by region subtag in their codes, zh-TW and zh-CN, and each
     * has its own flag.
     */
    CHINESE("zh-TW", "\u570b\u8a9e", R.drawable.flag_tw),
    CHINESE_MANDARIN("zh-CN", "\u5b98\u8bdd", R.drawable.flag_zh),
    CROATIAN("cr", "hrvatski", R.drawable.flag_cr),
    CZECH("cs", "\u010de\u0161tina", R.drawable.flag_cs),
    DANISH("da", "dansk", R.drawable.flag_da),
    GERMAN("de", "Deutsch", R.drawable.flag_de),
    SPANISH("es", "espa\u00f1ol", R.drawable.flag_es),
    FARSI("fa", "\u0641\u0627\u0631\u0633\u06cc", R.drawable.flag_fa),
    FINNISH("fi", "suomen\nkieli", R.drawable.flag_fi),
    FRENCH("fr", "fran\u00e7ais", R.drawable.flag_fr),
    GREEK("gr", "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", R.drawable.flag_gr),
    HUNGARIAN("hu", "magyar\nnyelv", R.drawable.flag_hu),
    INDONESIAN("in", "bahasa\nIndonesia", R.drawable.flag_in),
    HINDI("hi", "\u092e\u093e\u0928\u0915 \u0939\u093f\u0928\u094d\u0926\u0940", R.drawable.flag_hi),
    ITALIAN("it", "italiano", R.drawable.flag_it),
    JAPANESE("ja", "\u65e5\u672c\u8a9e", R.drawable.flag_ja),
    KOREAN("ko", "\ud55c\uad6d\uc5b4", R.drawable.flag_ko),
    MALAYSIAN("ms", "bahasa\nMalaysia", R.drawable.flag_ms),
    DUTCH("nl", "Nederlands", R.drawable.flag_nl),
    NORWEGIAN("no", "norsk", R.drawable.flag_no),
    POLISH("pl", "polski", R.drawable.flag_pl),
    PORTUGUESE("pt", "portugu\u00eas", R.drawable.flag_pt),
    ROMANIAN("ro", "limba\nrom\u00e2n\u0103", R.drawable.flag_ro),
    RUSSIAN("ru", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439\n\u044f\u0437\u044b\u043a", R.drawable.flag_ru),
    SERBIAN("sb", "\u0441\u0440\u043f\u0441\u043a\u0438", R.drawable.flag_sb),
    SWEDISH("sv", "svenska", R.drawable.flag_sv),
    THAI("th", "\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22", R.drawable.flag_th),
    TURKISH("tr", "T\u00fcrk\u00e7e", R.drawable.flag_tr),
    UKRAINIAN("uk", "\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430\n\u043c\u043e\u0432\u0430", R.drawable.flag_uk),
    VIETNAMESE("vi", "Ti\u1ebfng\nVi\u1ec7t", R.drawable.flag_vi);

    /**
     * Fields are set only by the constructor and never reassigned, so each constant's data stays
     * the same for the life of the app.
     */
    private int flagResId;
    private String code;
    private String nativeName;

    Language(String code, String nativeName, int flagResId) {
        this.code = code;
        this.nativeName = nativeName;
        this.flagResId = flagResId;
    }

    public int getFlagResId() {
        return flagResId;
    }

    /**
     * Returns the code string exactly as declared, with no normalisation or change of case.
     */
    public String getCode() {
        return code;
    }

    public String getNativeName() {
        return nativeName;
    }

}
