/*
 * Decides whether a movement segment passes through a square gate and where along the segment it
 * does so. The segment must start behind the plane (the side opposite the normal) and end on or in
 * front of it. The plane hit is found by linear interpolation of signed distances. That point is
 * then projected onto two in-plane axes built from the normal and checked against the half-width.
 * Every rejection returns NaN, so callers test with Double.isNaN.
 */
package org.zenremex.fpv.race;

/** Segment crossing test against a finite square gate plane. */
public final class RacePlaneCrossing {
    /**
     * One tolerance for degenerate normals, side tests, parallel segments and edge hits.
     */
    private static final double EPSILON = 1.0e-9;

    private RacePlaneCrossing() {
    }

    /**
     * Exact segment/plane intersection limited to the gate's finite aperture.
     * The segment must go from the normal's side of the plane to the other side.
     *
     * @return crossing parameter in {@code [0, 1]} from start to end,
     *         or {@link Double#NaN} when no valid finite-gate crossing exists
     */
    public static double crossingParameter(double fromX, double fromY, double fromZ,
                                           double toX, double toY, double toZ,
                                           double centerX, double centerY, double centerZ,
                                           double normalX, double normalY, double normalZ,
                                           double halfAperture) {
        // The normal is normalised here, so callers may pass any non-zero length; a negative
        // halfAperture is rejected.
        double normalLength = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (normalLength <= EPSILON || halfAperture < 0)
            return Double.NaN;
        normalX /= normalLength;
        normalY /= normalLength;
        normalZ /= normalLength;

        double fromDistance = signedDistance(fromX, fromY, fromZ, centerX, centerY, centerZ, normalX, normalY, normalZ);
        double toDistance = signedDistance(toX, toY, toZ, centerX, centerY, centerZ, normalX, normalY, normalZ);
        // Only travel along the normal counts. With normal (0, 0, 1) at the origin, z from -1 to 1
        // passes, and the reverse returns NaN.
        if (fromDistance >= -EPSILON || toDistance < -EPSILON)
            return Double.NaN;

        double denominator = fromDistance - toDistance;
        // Nearly parallel segment: no reliable crossing.
        if (Math.abs(denominator) <= EPSILON)
            return Double.NaN;

        // This is where the interpolated distance reaches zero. In the example above, -1 / (-1 -
        // 1) gives 0.5.
        double t = fromDistance / denominator;
        if (t < -EPSILON || t > 1.0 + EPSILON)
            return Double.NaN;

        // The crossing point is taken relative to the gate centre.
        double x = fromX + (toX - fromX) * t - centerX;
        double y = fromY + (toY - fromY) * t - centerY;
        double z = fromZ + (toZ - fromZ) * t - centerZ;

        // World up is the reference axis unless the normal is nearly vertical, in which case +Z is
        // used, so the cross product never collapses to near zero.
        double refX = 0;
        double refY = Math.abs(normalY) > 0.99 ? 0 : 1;
        double refZ = Math.abs(normalY) > 0.99 ? 1 : 0;
        // right = ref x normal, which is perpendicular to the normal. For normal (0, 0, 1) this
        // gives (1, 0, 0).
        double rightX = refY * normalZ - refZ * normalY;
        double rightY = refZ * normalX - refX * normalZ;
        double rightZ = refX * normalY - refY * normalX;
        double rightLength = Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        rightX /= rightLength;
        rightY /= rightLength;
        rightZ /= rightLength;
        // up = normal x right is already unit length, because both factors are orthonormal. For
        // the same normal it gives (0, 1, 0).
        double upX = normalY * rightZ - normalZ * rightY;
        double upY = normalZ * rightX - normalX * rightZ;
        double upZ = normalX * rightY - normalY * rightX;
        double horizontal = x * rightX + y * rightY + z * rightZ;
        double vertical = x * upX + y * upY + z * upZ;
        // The check is a square, not a circle. With halfAperture 2, the in-plane point (2, 2),
        // about 2.83 from centre, still passes, while (2.5, 0) fails.
        return Math.abs(horizontal) <= halfAperture + EPSILON && Math.abs(vertical) <= halfAperture + EPSILON
                ? t : Double.NaN;
    }

    /**
     * Returns a positive value on the side the unit normal points to and a negative value behind
     * it.
     */
    private static double signedDistance(double x, double y, double z,
                                         double centerX, double centerY, double centerZ,
                                         double normalX, double normalY, double normalZ) {
        return (x - centerX) * normalX + (y - centerY) * normalY + (z - centerZ) * normalZ;
    }
}
