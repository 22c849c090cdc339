package bd.nexus.io.affycel;

import legacy.bd.util.Pair;

class Quadratic {
    /**
     * Find points of intersection of two quadratics.
     */
    static Pair<Double, Double> intersect(
            double a1, double b1, double c1,
            double a2, double b2, double c2) {
        // Both curves are equal where the difference of their coefficients is a root.
        return solve(a1 - a2, b1 - b2, c1 - c2);
    }

    /**
     * Standard quadratic formula with conditions to ensure
     * that crazy values are not encountered.
     */
    static Pair<Double, Double> solve(
            double a, double b, double c) {
        // With no squared term the equation is linear and its single root is returned twice; with
        // neither term there is no root and null is returned.
        if (a == 0) {
            if (b == 0) return null;
            return Pair.create(-c / b, -c / b);
        } else {
            double m = b * b - 4 * a * c;
            // A negative discriminant means no real intersection, so null is returned.
            if (m < 0) return null;
            double sm = Math.sqrt(m);
            // For positive a the first element is the smaller root.
            return Pair.create(
                    (-b - sm) / (2 * a),
                    (-b + sm) / (2 * a));
        }
    }
}
