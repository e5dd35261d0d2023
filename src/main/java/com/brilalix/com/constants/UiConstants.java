package com.brilalix.com.constants;

import com.brilalix.com.R;

/**
 * 统一管理UI相关常量
 */
public class UiConstants {
    // Design baseline size.
    public static final int DESIGN_WIDTH = 888;
    public static final int DESIGN_HEIGHT = 1080;

    // Small action-button height.
    public static final int BUTTON_HEIGHT_SMALL = 40;

    // Small UI text size.
    public static final int TEXT_SIZE_SMALL = 29;

    // One list or dialog item height.
    public static final int ITEM_HEIGHT = 40;

    // Large action-button height.
    public static final int BUTTON_HEIGHT_LARGE = 80;

    // Shared small spacing.
    public static final int MARGIN_SMALL = 30;
    public static final int PADDING_SMALL = 15;

    // Shared two-column layout weights.
    public static final float WEIGHT_LEFT = 0.35f;
    public static final float WEIGHT_RIGHT = 0.65f;

    // Default dialog width.
    public static final int DIALOG_WIDTH = 300;

    // Image and badge sizes.
    public static final int IMAGE_SIZE = 80;
    public static final int BADGE_SIZE = 80;

    // Sentinel for absent numeric values.
    public static final int NO_VALUE = -1;

    // Shared gray and text colors.
    public static final int GRAY_COLOR = R.color.gray;
    public static final int GRAY_TEXT_COLOR = R.color.gray;
    public static final int RIGHT_TEXT_COLOR = R.color.right_text;

    // Shared icon sizes.
    public static final int ICON_SIZE_MEDIUM = 50;
    public static final int ICON_SIZE_LARGE = 50;


    public static final String FULL_LINE_KEY = "KEY_FULLLINE";
}
