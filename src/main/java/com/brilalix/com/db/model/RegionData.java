/*
 * Describes one district within a region: an id, a region id, a display order, and district and
 * region names in three language variants. districtName and regionName return the name for the
 * device language via LanguageUtil. Each picks English or Simplified Chinese when the device uses
 * one of them, and Traditional Chinese for every other language. No constructor is declared, so
 * instances start with zero ids and null names until the setters or same-package code fill the
 * package-private fields.
 */
package com.brilalix.com.db.model;

import com.brilalix.com.utils.LanguageUtil;

import java.io.Serializable;

public class RegionData implements Serializable {
	private static final long serialVersionUID = 7299997030372373970L;
	/**
	 * Stored only; nothing in this class sorts by it.
	 */
	int displayOrder;
	String districtNameEn;
	String districtNameZhs;
	String districtNameZht;
	int id;
	int regionId;
	String regionNameEn;
	String regionNameZhs;
	String regionNameZht;

	/**
	 * Uses the same choice as regionName. The Traditional Chinese name is the fallback for any
	 * language other than English or Simplified Chinese, so it returns null if only the other two
	 * names were set.
	 */
	public String districtName() {
		if (LanguageUtil.isEnglishDevice()) {
			return this.districtNameEn;
		} else if (LanguageUtil.isSimplifiedChineseDevice()) {
			return this.districtNameZhs;
		} else {
			return this.districtNameZht;
		}
	}

	public int getDisplayOrder() {
		return this.displayOrder;
	}

	public String getDistrictNameEn() {
		return this.districtNameEn;
	}

	public String getDistrictNameZhs() {
		return this.districtNameZhs;
	}
	
	public String getDistrictNameZht() {
		return this.districtNameZht;
	}

	public int getId() {
		return this.id;
	}

	public int getRegionId() {
		return this.regionId;
	}

	public String getRegionNameEn() {
		return this.regionNameEn;
	}

	public String getRegionNameZhs() {
		return this.regionNameZhs;
	}
	
	public String getRegionNameZht() {
		return this.regionNameZht;
	}

	public String regionName() {
		if (LanguageUtil.isEnglishDevice()) {
			return this.regionNameEn;
		} else if (LanguageUtil.isSimplifiedChineseDevice()) {
			return this.regionNameZhs;
		} else {
			return this.regionNameZht;
		}
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public void setDistrictNameEn(String districtNameEn) {
		this.districtNameEn = districtNameEn;
	}

	public void setDistrictNameZhs(String districtNameZhs) {
		this.districtNameZhs = districtNameZhs;
	}

	public void setDistrictNameZht(String districtNameZht) {
		this.districtNameZht = districtNameZht;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public void setRegionNameEn(String regionNameEn) {
		this.regionNameEn = regionNameEn;
	}

	public void setRegionNameZhs(String regionNameZhs) {
		this.regionNameZhs = regionNameZhs;
	}
	
	public void setRegionNameZht(String regionNameZht) {
		this.regionNameZht = regionNameZht;
	}
}
