package com.elralio.gcs_amap;

/**
 * Matrix inverse for the compass sphere fit.
 */
public class inv_matrix {

	/** Inverse of the square matrix a by Gauss-Jordan elimination with row pivoting; a is kept */
	public static double[][] inv(double[][] a) {
		int n = a.length;
		double[][] m = new double[n][2 * n];
		for (int i = 0; i < n; i++) {
			System.arraycopy(a[i], 0, m[i], 0, n);
			m[i][n + i] = 1;
		}
		for (int col = 0; col < n; col++) {
			int p = col;
			for (int r = col + 1; r < n; r++) {
				if (Math.abs(m[r][col]) > Math.abs(m[p][col]))
					p = r;
			}
			double[] t = m[p];
			m[p] = m[col];
			m[col] = t;
			double d = m[col][col];
			for (int j = 0; j < 2 * n; j++)
				m[col][j] /= d;
			for (int r = 0; r < n; r++) {
				double f = m[r][col];
				if (r == col || f == 0)
					continue;
				for (int j = 0; j < 2 * n; j++)
					m[r][j] -= f * m[col][j];
			}
		}
		double[][] out = new double[n][n];
		for (int i = 0; i < n; i++)
			System.arraycopy(m[i], n, out[i], 0, n);
		return out;
	}
}
