package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Untextured quad helpers for drawing race gates and ribbons.
 */
public final class RaceFrames {
	private RaceFrames() {
	}

	/** Near-white frame colour. */
	public static final float[] WHITE = { 0.95f, 0.96f, 1.0f };
	/** Near-black frame colour. */
	public static final float[] DARK = { 0.06f, 0.07f, 0.09f };
	/** Bright green highlight. */
	public static final float[] NEXT = { 0.15f, 1.0f, 0.40f };

	public static RenderType type() {
		return RenderTypes.debugQuads();
	}

	/** An orthonormal basis `(right, up, forward)` with forward along the normal. */
	public static Vector3f[] basis(Vector3f normal) {
		Vector3f n = new Vector3f(normal).normalize();
		// A normal near vertical switches the reference to z, since crossing nearly parallel
		// vectors gives a near-zero vector.
		Vector3f ref = Math.abs(n.y) > 0.99f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
		Vector3f right = new Vector3f(ref).cross(n).normalize();
		// n and right are unit vectors at right angles, so up is already unit length. Normalising
		// only trims rounding.
		Vector3f up = new Vector3f(n).cross(right).normalize();
		return new Vector3f[] { right, up, n };
	}

	/**
	 * Converts the RGB channels of an ARGB colour to floats, scaled by
	 * {@code factor} and clamped at one.
	 */
	public static float[] shade(int argb, float factor) {
		// The alpha byte is ignored. For example, 0xFF8040 at factor 1.5 gives 1 (clamped), 0.753
		// and 0.376.
		return new float[] {
				Math.min(1f, ((argb >> 16) & 0xff) / 255f * factor),
				Math.min(1f, ((argb >> 8) & 0xff) / 255f * factor),
				Math.min(1f, (argb & 0xff) / 255f * factor)
		};
	}

	/**
	 * A square gate: four bars around the centre, banded alternately in
	 * {@code main} and {@code alt}.
	 */
	public static void hoop(VertexConsumer vc, Matrix4f m, Vector3f center, Vector3f normal,
			float half, float thickness, float[] main, float[] alt, float alpha) {
		Vector3f[] b = basis(normal);
		Vector3f right = b[0], up = b[1];

		Vector3f depth = new Vector3f(b[2]).mul(thickness);
		Vector3f rimward = new Vector3f(right).mul(thickness);
		Vector3f topward = new Vector3f(up).mul(thickness);

		// Widths are half-extents, so each bar spans ±thickness around its line. Running the top
		// and bottom bars to ±(half + thickness) makes them cover the corners flush with the side
		// bars' outer edges.
		float large = half + thickness;
		// The side bars stop short of the top and bottom bars by one thickness.
		float bar = Math.max(0.01f, half - thickness);
		// Bands are never shorter than 0.55.
		float pitch = Math.max(0.55f, half * 0.3f);

		bar(vc, m, at(center, right, up, -large, -half), at(center, right, up, large, -half), topward, depth, pitch, main, alt, alpha);
		bar(vc, m, at(center, right, up, -large, half), at(center, right, up, large, half), topward, depth, pitch, main, alt, alpha);
		// Side bars swap the two colours.
		bar(vc, m, at(center, right, up, -half, -bar), at(center, right, up, -half, bar), rimward, depth, pitch, alt, main, alpha);
		bar(vc, m, at(center, right, up, half, -bar), at(center, right, up, half, bar), rimward, depth, pitch, alt, main, alpha);
	}

	private static Vector3f at(Vector3f c, Vector3f right, Vector3f up, float u, float v) {
		return new Vector3f(
				c.x + right.x * u + up.x * v,
				c.y + right.y * u + up.y * v,
				c.z + right.z * u + up.z * v);
	}

	private static void bar(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
			Vector3f ex1, Vector3f ex2, float pitch, float[] main, float[] alt, float alpha) {
		Vector3f d = new Vector3f(b).sub(a);
		float length = d.length();
		if (length < 1e-4F)
			return;
		// For example, length 3 with pitch 0.55 gives round(5.45) = 5 bands of 0.6 each. There is
		// always at least one band, and bands alternate starting with main at a.
		int bands = Math.max(1, Math.round(length / pitch));
		Vector3f step = new Vector3f(d).mul(1f / bands);
		Vector3f half = new Vector3f(step).mul(0.5f);
		for (int i = 0; i < bands; i++) {
			Vector3f c = new Vector3f(a).add(new Vector3f(step).mul(i)).add(half);
			float[] col = (i & 1) == 0 ? main : alt;
			box(vc, m, c, half, ex1, ex2, col[0], col[1], col[2], alpha);
		}
	}

	/**
	 * A closed cuboid of quads around {@code c} with half-extents
	 * {@code ex}, {@code ey} and {@code ez}, each face shaded by a fixed light.
	 */
	private static void box(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f ex, Vector3f ey, Vector3f ez,
			float r, float g, float b, float a) {
		face(vc, m, c, ez, ex, ey, r, g, b, a);
		face(vc, m, c, new Vector3f(ez).negate(), ex, ey, r, g, b, a);
		face(vc, m, c, ex, ey, ez, r, g, b, a);
		face(vc, m, c, new Vector3f(ex).negate(), ey, ez, r, g, b, a);
		face(vc, m, c, ey, ez, ex, r, g, b, a);
		face(vc, m, c, new Vector3f(ey).negate(), ez, ex, r, g, b, a);
	}

	private static final Vector3f LIGHT = new Vector3f(0.35f, 1.0f, 0.25f).normalize();

	private static void face(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f out, Vector3f u, Vector3f v,
			float r, float g, float b, float a) {
		Vector3f o = new Vector3f(c).add(out);
		// A zero-length normal gets lv 0, giving mid brightness 0.775.
		float lv = out.lengthSquared() < 1e-8f ? 0f : new Vector3f(out).normalize().dot(LIGHT);
		// Faces turned away from the light keep a minimum brightness.
		float lit = 0.55f + 0.45f * (0.5f + 0.5f * lv);
		float shr = r * lit, shg = g * lit, shb = b * lit;
		vertex(vc, m, o, u, v, -1, -1, shr, shg, shb, a);
		vertex(vc, m, o, u, v, 1, -1, shr, shg, shb, a);
		vertex(vc, m, o, u, v, 1, 1, shr, shg, shb, a);
		vertex(vc, m, o, u, v, -1, 1, shr, shg, shb, a);
	}

	private static void vertex(VertexConsumer vc, Matrix4f m, Vector3f o, Vector3f u, Vector3f v,
			float su, float sv, float r, float g, float b, float a) {
		vc.addVertex(m,
				o.x + u.x * su + v.x * sv,
				o.y + u.y * su + v.y * sv,
				o.z + u.z * su + v.z * sv)
				.setColor(r, g, b, a);
	}

	/**
	 * A ribbon along the given points, drawn as thin square tubes per segment.
	 */
	public static void ribbon(VertexConsumer vc, Matrix4f m, List<Vector3f> pts, float radius,
			float[] color, float alpha, boolean dashed) {
		// Fewer than two points draws nothing. Dashed ribbons skip segments 2, 5, 8 and so on.
		for (int i = 0; i + 1 < pts.size(); i++) {
			// When dashed, every third segment is skipped.
			if (dashed && (i % 3) == 2)
				continue;
			Vector3f a = pts.get(i);
			Vector3f b = pts.get(i + 1);
			Vector3f d = new Vector3f(b).sub(a);
			if (d.lengthSquared() < 1e-8f)
				continue;

			Vector3f dir = new Vector3f(d).normalize();
			// A near-vertical segment switches the reference to x so the cross product stays
			// non-zero.
			Vector3f ref = Math.abs(dir.y) > 0.99f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
			Vector3f ax = new Vector3f(ref).cross(dir).normalize().mul(radius);
			Vector3f ay = new Vector3f(dir).cross(ax).normalize().mul(radius);
			// d is halved in place, which is safe because it is not read again. The half-extents
			// make a square tube 2 × radius wide.
			box(vc, m, new Vector3f(a).add(b).mul(0.5f), d.mul(0.5f), ax, ay, color[0], color[1], color[2], alpha);
		}
	}
}
