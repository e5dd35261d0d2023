/*
 * Holds one selectable feature entry: a code, an id, names in three language variants and a
 * selection flag. getName picks one of the three names from the device language through
 * LanguageUtil. The static getIconResourceId maps a feature id to a mipmap icon through a lookup
 * table built on its first call. Instances can be serialized and copied with clone.
 */
package com.brilalix.com.db.model;

import com.brilalix.com.R;
import com.brilalix.com.utils.LanguageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FeatureData implements Serializable, Cloneable {

	/**
	 * Fixed so that serialized copies stay readable after the class is recompiled; changing it
	 * makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2383513020624060248L;

	String code;
	int id;
    String nameEn;
    String nameZhs;
    String nameZht;
    /**
     * Starts true, so a newly built entry counts as selected until setSelected(false) is called.
     */
    private boolean isSelected = true;
    
    /**
     * One table shared by all instances, filled lazily by getIconResourceId rather than when the
     * class loads.
     */
    private static Map<Integer, Integer> map = new HashMap<>();
    
    /**
     * Only ids 1–15 and 17 have icons. Any other id, such as 16, returns 0, which names no
     * resource.
     */
    public static int getIconResourceId(int featureId) {
    	// The empty check makes the fill run once; later calls only look up.
    	if (map.isEmpty()) {
            map.put(1, R.mipmap.pre_branch_icon_001);
            map.put(2, R.mipmap.pre_branch_icon_002);
            map.put(3, R.mipmap.pre_branch_icon_003);
            map.put(4, R.mipmap.pre_branch_icon_004);
            map.put(5, R.mipmap.pre_branch_icon_005);
            map.put(6, R.mipmap.pre_branch_icon_006);
            map.put(7, R.mipmap.pre_branch_icon_007);
            map.put(8, R.mipmap.pre_branch_icon_008);
            map.put(9, R.mipmap.pre_branch_icon_009);
            map.put(10, R.mipmap.pre_branch_icon_010);
            map.put(11, R.mipmap.pre_branch_icon_011);
            map.put(12, R.mipmap.pre_branch_icon_012);
            map.put(13, R.mipmap.pre_branch_icon_013);
            map.put(14, R.mipmap.pre_branch_icon_014);
            map.put(15, R.mipmap.pre_branch_icon_015);
            map.put(17, R.mipmap.pre_branch_icon_017);
        }

        // A missing key gives null from the boxed lookup, which is turned into 0 rather than
        // unboxed.
        Integer icon = map.get(featureId);
        return icon != null ? icon : 0;
    }

    public FeatureData() {

    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    /**
     * English devices get nameEn and Simplified Chinese devices get nameZhs. Every other language
     * falls through to nameZht.
     */
    public String getName() {
        if (LanguageUtil.isEnglishDevice()) {
            return nameEn;
        } else {
            if (LanguageUtil.isSimplifiedChineseDevice()) {
                return nameZhs;
            } else {
                return nameZht;
            }
        }
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameZhs() {
        return nameZhs;
    }

    public String getNameZht() {
        return nameZht;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameZhs(String nameZhs) {
        this.nameZhs = nameZhs;
    }

    public void setNameZht(String nameZht) {
        this.nameZht = nameZht;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    
    
    @Override
    public FeatureData clone() {
    	// Object.clone makes a shallow copy, so the String fields are shared, which is harmless
    	// because Strings are immutable. The class implements Cloneable, so the catch branch is
    	// not expected to run; it is rethrown unchecked so callers need no try.
    	try {
			return (FeatureData)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
    }
}
