/*
 * Fits the 2D affine map dst = M·src + t that best matches a set of point pairs by least squares,
 * and then applies it to new points. fit drops unusable pairs, centres both point sets on their
 * means, solves a 2×2 system for M, recovers t from the means, and records the RMS residual. It
 * returns null rather than a transform whenever the fit is undefined or not finite. The resulting
 * object is immutable and only maps points through transform.
 */
package com.multi.appspace.app.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Least-squares fit of a 2D affine transform from source to destination coordinates.
 */
final class AffineTransform {
    /**
     * Relative tolerance for the singularity test in fit; it is multiplied by a scale of at least
     * 1.
     */
    private static final double EPSILON = 1e-12d;

    /**
     * Row-major 2×3 affine matrix: dstX = m00·x + m01·y + tx and dstY = m10·x + m11·y + ty.
     */
    private final double m00;
    private final double m01;
    private final double tx;
    private final double m10;
    private final double m11;
    private final double ty;
    /**
     * Root-mean-square distance, in destination units, between mapped sample sources and their
     * destinations; 0 for an exact fit.
     */
    private final double rmsError;

    private AffineTransform(double m00, double m01, double tx,
                            double m10, double m11, double ty,
                            double rmsError) {
        this.m00 = m00;
        this.m01 = m01;
        this.tx = tx;
        this.m10 = m10;
        this.m11 = m11;
        this.ty = ty;
        this.rmsError = rmsError;
    }

    /**
     * Returns null for null input, for fewer than three usable samples, for collinear or
     * coincident sources, or for any non-finite result.
     */
    static AffineTransform fit(List<Sample> samples) {
        if (samples == null || samples.size() < 3) {
            return null;
        }

        // Null samples and samples with NaN or infinite coordinates are skipped, so the count of
        // three is checked again after filtering.
        List<Sample> clean = new ArrayList<>(samples.size());
        for (Sample sample : samples) {
            if (sample != null && sample.isValid()) {
                clean.add(sample);
            }
        }
        if (clean.size() < 3) {
            return null;
        }

        double srcMeanX = 0d;
        double srcMeanY = 0d;
        double dstMeanX = 0d;
        double dstMeanY = 0d;
        for (Sample sample : clean) {
            srcMeanX += sample.srcX;
            srcMeanY += sample.srcY;
            dstMeanX += sample.dstX;
            dstMeanY += sample.dstY;
        }
        double n = clean.size();
        srcMeanX /= n;
        srcMeanY /= n;
        dstMeanX /= n;
        dstMeanY /= n;

        // Centred second moments: sxx, syy and sxy describe the source spread, and the other four
        // are cross sums between source offsets (x, y) and destination offsets (u for X, v for Y).
        double sxx = 0d;
        double syy = 0d;
        double sxy = 0d;
        double dsx = 0d;
        double dsy = 0d;
        double dtx = 0d;
        double dty = 0d;
        for (Sample sample : clean) {
            double x = sample.srcX - srcMeanX;
            double y = sample.srcY - srcMeanY;
            double u = sample.dstX - dstMeanX;
            double v = sample.dstY - dstMeanY;

            sxx += x * x;
            sxy += x * y;
            syy += y * y;
            dsx += u * x;
            dsy += u * y;
            dtx += x * v;
            dty += y * v;
        }

        // If all sources lie on one line, det is 0 and the fit is undefined. For example, sources
        // (0,0), (1,0) and (2,0) give syy = 0 and sxy = 0, so null is returned. Scaling the
        // tolerance by the moment products lets the test work at any coordinate magnitude: sxx = 2
        // and syy = 3 give a threshold of 6e-12.
        double det = sxx * syy - sxy * sxy;
        double scale = Math.max(1d, Math.max(Math.abs(sxx * syy), Math.abs(sxy * sxy)));
        if (!isFinite(det) || Math.abs(det) <= scale * EPSILON) {
            return null;
        }

        // Cramer's rule on the normal equations [sxx sxy; sxy syy]·[a; b] = [Σux; Σuy], solved
        // once for the X row and once for the Y row.
        double m00 = (dsx * syy - dsy * sxy) / det;
        double m01 = (dsy * sxx - dsx * sxy) / det;
        double m10 = (dtx * syy - dty * sxy) / det;
        double m11 = (dty * sxx - dtx * sxy) / det;
        // Because the fit used centred data, the translation is whatever maps the source mean
        // exactly onto the destination mean.
        double tx = dstMeanX - m00 * srcMeanX - m01 * srcMeanY;
        double ty = dstMeanY - m10 * srcMeanX - m11 * srcMeanY;

        if (!isFinite(m00) || !isFinite(m01) || !isFinite(tx)
                || !isFinite(m10) || !isFinite(m11) || !isFinite(ty)) {
            return null;
        }

        // The residuals are measured over the filtered samples only, the same set that produced
        // the fit.
        double squaredError = 0d;
        for (Sample sample : clean) {
            double px = m00 * sample.srcX + m01 * sample.srcY + tx;
            double py = m10 * sample.srcX + m11 * sample.srcY + ty;
            double dx = px - sample.dstX;
            double dy = py - sample.dstY;
            squaredError += dx * dx + dy * dy;
        }

        double error = Math.sqrt(squaredError / clean.size());
        if (!isFinite(error)) {
            return null;
        }

        return new AffineTransform(m00, m01, tx, m10, m11, ty, error);
    }

    /**
     * Returns null instead of a point when the input or the mapped output is NaN or infinite.
     */
    PlanePoint transform(double srcX, double srcY) {
        if (!isFinite(srcX) || !isFinite(srcY)) {
            return null;
        }
        double dstX = m00 * srcX + m01 * srcY + tx;
        double dstY = m10 * srcX + m11 * srcY + ty;
        if (!isFinite(dstX) || !isFinite(dstY)) {
            return null;
        }
        return new PlanePoint(dstX, dstY);
    }

    double getRmsError() {
        return rmsError;
    }

    static final class Sample {
        final double srcX;
        final double srcY;
        final double dstX;
        final double dstY;

        Sample(double srcX, double srcY, double dstX, double dstY) {
            this.srcX = srcX;
            this.srcY = srcY;
            this.dstX = dstX;
            this.dstY = dstY;
        }

        boolean isValid() {
            return isFinite(srcX) && isFinite(srcY) && isFinite(dstX) && isFinite(dstY);
        }
    }

    static final class PlanePoint {
        final double x;
        final double y;

        PlanePoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The check works the same as Double.isFinite, done by hand with two tests.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
