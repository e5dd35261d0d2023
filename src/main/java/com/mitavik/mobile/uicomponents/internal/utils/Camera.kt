/*
 * Turns an Area by the negated orientation about point (0.5, 0.5) and returns the result as a new
 * Area.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.graphics.Matrix
import android.graphics.RectF
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat.Area

fun orientArea(area: Area, orientation: Int): Area {
  val rectF = RectF(
    area.left,
    area.top,
    area.right,
    area.bottom
  )
  val matrix = Matrix()
  matrix.setRotate((-orientation).toFloat(), 0.5f, 0.5f)
  // mapRect writes the axis-aligned bounds of the rotated rectangle back into rectF.
  matrix.mapRect(rectF)

  return Area(
    rectF.left,
    rectF.top,
    rectF.right,
    rectF.bottom
  )
}
