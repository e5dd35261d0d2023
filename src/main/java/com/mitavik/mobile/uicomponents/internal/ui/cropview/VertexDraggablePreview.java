/*
 * Lets a vertex drag show a preview around the moving vertex and hide it on release.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import androidx.annotation.NonNull;

public interface VertexDraggablePreview {

    void hide();

    void show(@NonNull CropEdges cropEdges, @NonNull Vertex vertex);
}
