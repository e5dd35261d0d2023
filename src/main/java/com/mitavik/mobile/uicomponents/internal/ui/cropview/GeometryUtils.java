/*
 * Plane geometry helpers for crop vertices: Euclidean distance, distance from a point to the line
 * through two vertices, the signed side of that line, and a convexity test for a closed vertex
 * list.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import androidx.annotation.NonNull;

import java.util.List;

public class GeometryUtils {
    private GeometryUtils() {
    }

    public static float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    public static float getDistance(@NonNull Vertex vertex1, @NonNull Vertex vertex2) {
        return getDistance(vertex1.x(), vertex1.y(), vertex2.x(), vertex2.y());
    }

    /**
     * Twice the triangle area divided by the base length. For line (0,0)-(10,0) and point (5,3):
     * |−30| / 10 = 3. Coinciding vertices divide by zero.
     */
    public static float getDistanceFromLine(@NonNull Vertex vertex1,
                                            @NonNull Vertex vertex2, float x, float y) {
        return (Math.abs((vertex2.y() - vertex1.y()) * x - (vertex2.x() - vertex1.x()) * y +
                vertex2.x() * vertex1.y() - vertex2.y() * vertex1.x()) / getDistance(vertex1, vertex2));
    }

    /**
     * @return calculated f(x,y). Negative sign means another side in relation to vertex(x,y).
     */
    public static float getValueOnLine(Vertex vertex1,
                                       Vertex vertex2, Vertex vertex) {
        // For line (0,0)-(10,0), point (5,3) gives 30, (5,−3) gives −30, and a point on the line
        // gives 0.
        return (vertex1.y() - vertex2.y()) * vertex.x() +
                (vertex2.x() - vertex1.x()) * vertex.y() +
                vertex1.x() * vertex2.y() -
                vertex2.x() * vertex1.y();
    }

    /**
     * Checks that the cross products of all consecutive edge pairs share the sign
     * of the first non-zero one.
     */
    public static boolean isPolygonConvex(@NonNull List<Vertex> vertices) {
        int vertexCount = vertices.size();

        float crossProduct = 0.0f;

        for (int i = 0; i < vertexCount; i++) {
            Vertex vertex1 = vertices.get(i);
            Vertex vertex2 = vertices.get((i + 1) % vertexCount);
            Vertex vertex3 = vertices.get((i + 2) % vertexCount);

            float edgeDirection = (vertex2.x() - vertex1.x()) * (vertex3.y() - vertex2.y());
            float edgeCrossProduct = (vertex2.y() - vertex1.y()) * (vertex3.x() - vertex2.x());

            // Now the z cross product of (v2−v1) and (v3−v2). For the square
            // (0,0),(1,0),(1,1),(0,1), the first triple gives 1·1 − 0·0 = 1.
            edgeDirection -= edgeCrossProduct;

            if (crossProduct == 0) {
                crossProduct = edgeDirection;
            }

            if (crossProduct > 0 && edgeDirection < 0 ||
                    crossProduct < 0 && edgeDirection > 0) {
                return false;
            }
        }

        // Collinear triples pass. An empty, one-vertex or two-vertex list, or any list where every
        // triple is collinear, returns false.
        return crossProduct != 0;
    }
}
