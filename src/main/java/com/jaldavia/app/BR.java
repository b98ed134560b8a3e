/*
 * Fixed integer ids, 0 to 13, one for each data-binding variable; InnerBrLookup in
 * DataBinderMapperImpl maps each id back to its name.
 */
package com.jaldavia.app;

/**
 * Ids of the data-binding variables, as the bindings use them (setVariable and
 * notifyPropertyChanged).
 */
public class BR {
    /**
     * Id 0 is reserved for _all, which in data binding stands for every variable at once.
     */
    public static final int _all = 0;

    public static final int enabled = 1;

    public static final int nativeAd = 2;

    public static final int extrasVisible = 3;

    public static final int deleteListener = 4;

    public static final int subtitle = 5;

    public static final int loading = 6;

    public static final int position = 7;

    public static final int location = 8;

    public static final int buttonText = 9;

    public static final int skipVisible = 10;

    public static final int swiped = 11;

    public static final int value = 12;

    public static final int textResource = 13;
}
