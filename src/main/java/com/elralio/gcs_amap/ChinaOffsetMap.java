/*
 * Loads a grid of offsets from a text stream once, then shifts a longitude and latitude by the
 * offset interpolated from the four grid nodes around the point. The constructor fills every field
 * that GetLonLatAfterOffset and bilinear read afterwards, and nothing changes them later.
 */
package com.elralio.gcs_amap;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Coordinate offset read from a grid in res/raw: chinaoffset turns GPS into map coordinates,
 * antichinaoffset turns map coordinates back into GPS. The grid is text: "lon0 lat0 step cols
 * rows" in degrees, then rows from the south, each cols pairs "dlon,dlat" in 1e-5 degree.
 */
public class ChinaOffsetMap {

	private int lon0, lat0, step, cols, rows;
	private int[] dlon, dlat;

	public ChinaOffsetMap(InputStream in) {
		// Commas and whitespace both separate tokens, so each "dlon,dlat" pair reads as two ints.
		Scanner s = new Scanner(in, "US-ASCII").useDelimiter("[\\s,]+");
		lon0 = s.nextInt();
		lat0 = s.nextInt();
		step = s.nextInt();
		cols = s.nextInt();
		rows = s.nextInt();
		// Node (col, row) sits at index row * cols + col in both arrays, with row 0 the
		// southernmost.
		dlon = new int[cols * rows];
		dlat = new int[cols * rows];
		for (int i = 0; i < cols * rows; i++) {
			dlon[i] = s.nextInt();
			dlat[i] = s.nextInt();
		}
		s.close();
	}

	/** out[0] longitude, out[1] latitude after the offset; a point outside the grid is unchanged */
	public void GetLonLatAfterOffset(double lon, double lat, double[] out) {
		out[0] = lon;
		out[1] = lat;
		double fx = (lon - lon0) / step, fy = (lat - lat0) / step;
		// The test is negated so that a NaN coordinate also counts as outside and comes back
		// unchanged.
		if (!(fx >= 0 && fy >= 0 && fx <= cols - 1 && fy <= rows - 1))
			return;
		// Clamping to cols - 2 and rows - 2 keeps the 2x2 cell inside the grid on the east and
		// north edges: with cols 5 and fx exactly 4, c is 3 and the weight fx - c is 1, so the
		// result is the edge node itself.
		int c = Math.min((int) fx, cols - 2), r = Math.min((int) fy, rows - 2);
		int i = r * cols + c;
		out[0] += bilinear(dlon, i, fx - c, fy - r) / 1e5;
		out[1] += bilinear(dlat, i, fx - c, fy - r) / 1e5;
	}

	private double bilinear(int[] d, int i, double tx, double ty) {
		return (d[i] * (1 - tx) + d[i + 1] * tx) * (1 - ty)
				+ (d[i + cols] * (1 - tx) + d[i + cols + 1] * tx) * ty;
	}
}
