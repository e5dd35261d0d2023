package com.belnoro.chat.enity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @see  Channel#CHANNEL_MORTGAGE
 */
/**
 * <p/>
 *   <option value="">大 众</option>
 *                                        <option value="1">财 富</option>
 *                                        <option value="2">私 人</option>
 *                                        <option value="3"> iFree</option>
 *                                        <option value="4">Enrich</option>
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Segment {
    /**
     * Members of an annotation are implicitly public static final, so these modifiers change
     * nothing. Compare values with equals.
     */
    public static final String Mass = "";
    public static final String Wealth_Management_1 = "1";
    public static final String Wealth_Management_2 = "2";
    public static final String IFree = "3";
    public static final String Enrich= "4";
}
