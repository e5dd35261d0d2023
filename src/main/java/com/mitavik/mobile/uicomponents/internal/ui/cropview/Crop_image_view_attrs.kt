/*
 * Reads the crop view's styling out of a TypedArray into a CropEdges.Appearance. The public
 * function fills in the top-level tint color and shadow flag, then builds the nested edge and
 * vertex appearances through two private TypedArray extensions, so every value comes from the same
 * array. Attributes that are not set fall back to 0 for colors and sizes and to false for the
 * shadow flag.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview

import android.content.res.TypedArray

import com.mitavik.mobile.uicomponents.R

fun getCropEdgesAppearanceFromAttrs(typedArray: TypedArray): CropEdges.Appearance =
    CropEdges.Appearance().apply {
        // A fallback color of 0 is fully transparent black as an ARGB int, so an unset tint draws
        // nothing visible.
        outsideDrawableTintColor = typedArray.getColor(R.styleable.CropImageView_outsideDrawableTintColor, 0)
        shouldDrawShadow = typedArray.getBoolean(R.styleable.CropImageView_shouldDrawShadow, false)
        edgeAppearance = typedArray.getEdgeAppearance()
        vertexAppearance = typedArray.getVertexAppearance()
    }

private fun TypedArray.getEdgeAppearance() =
    Edge.Appearance().apply {
        // getColorStateList with no default returns null when the attribute is absent, so
        // edgeColorStateList may be null.
        edgeColorStateList = getColorStateList(R.styleable.CropImageView_edgeColor)
        // getDimensionPixelSize converts the dimension to whole pixels, rounding any non-zero
        // value to at least one pixel.
        edgeBorderWidth = getDimensionPixelSize(R.styleable.CropImageView_edgeBorderWidth, 0)
        edgeTouchSlop = getDimensionPixelSize(R.styleable.CropImageView_touchSlop, 0)
        edgeRoundRectFillColor = getColor(R.styleable.CropImageView_edgeRoundRectFillColor, 0)
        edgeRoundRectWidth = getDimensionPixelSize(R.styleable.CropImageView_edgeRoundRectWidth, 0)
        edgeRoundRectHeight = getDimensionPixelSize(R.styleable.CropImageView_edgeRoundRectHeight, 0)
        edgeRoundRectRoundRadius = getDimensionPixelSize(R.styleable.CropImageView_edgeRoundRectRoundRadius, 0)
        edgeRoundRectStrokeColor = getColor(R.styleable.CropImageView_edgeRoundRectStrokeColor, 0)
        edgeRoundRectStrokeWidth = getDimensionPixelSize(R.styleable.CropImageView_edgeRoundRectStrokeWidth, 0)
        edgesOutStrokeColor = getColor(R.styleable.CropImageView_edgesOutStrokeColor, 0)
        edgesOutStrokeWidth = getDimensionPixelSize(R.styleable.CropImageView_edgesOutStrokeWidth, 0)
    }

private fun TypedArray.getVertexAppearance() =
    Vertex.Appearance().apply {
        // As with the edge color, this stays null if vertexColor is not set.
        vertexColorStateList = getColorStateList(R.styleable.CropImageView_vertexColor)
        vertexRadius = getDimensionPixelSize(R.styleable.CropImageView_vertexRadius, 0)
        vertexBorderWidth = getDimensionPixelSize(R.styleable.CropImageView_vertexBorderWidth, 0)
        vertexBorderColor = getColor(R.styleable.CropImageView_vertexBorderColor, 0)
    }
