/*
 * Maps a locale string to one of three entries of a BOCLFStringList and passes that entry to
 * LangString.initString; any other language leaves LangString unchanged.
 */
package com.nortato.string;

import com.nortato.base.Language;
import com.nortato.bean.BOCLFString;
import com.nortato.bean.BOCLFStringList;

public class StringUtils {
    /**
     * 设置语言key
     */
    public static void initString(String local, BOCLFStringList stringList) {
        BOCLFString string = null;
        // Only zh_CN, zh_HK and en_US pick an entry; for any other value, default returns early,
        // so initString is never called with a null string.
        switch (Language.isType(local)) {
            case zh_CN:
                string = stringList.getStringZhs();
                break;
            case zh_HK:
                string = stringList.getStringZht();
                break;
            case en_US:
                string = stringList.getStringEn();
                break;
            default:
                return;
        }
        LangString.initString(string);
    }
}
