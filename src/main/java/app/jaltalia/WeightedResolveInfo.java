/*
 * Pairs a ResolveInfo with a mutable float weight used for ranking. equals, hashCode and compareTo
 * read only the weight, so entries for different activities with equal weights count as equal.
 * Changing weight while an entry sits in a hashed or sorted collection changes its hash and its
 * order.
 */
package app.jaltalia;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
    final AppListModel owner;

    public final ResolveInfo resolveInfo;

    public float weight;

    public WeightedResolveInfo(AppListModel owner, ResolveInfo resolveInfo) {
        this.owner = owner;
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final WeightedResolveInfo otherCasted = (WeightedResolveInfo) other;
        // Comparing bit patterns makes NaN equal to itself and keeps 0.0 and -0.0 apart.
        if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(otherCasted.weight)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 31;
        hash = hash + Float.floatToIntBits(this.weight);
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("resolveInfo:" + this.resolveInfo.toString());
        // BigDecimal prints the exact binary value of the float, e.g. 0.1f shows as
        // 0.100000001490116119384765625.
        sb.append("; weight:" + new BigDecimal(this.weight));
        sb.append("]");
        return sb.toString();
    }

    public final int compareTo(Object other) {
        WeightedResolveInfo otherCasted = (WeightedResolveInfo) other;
        // For non-negative weights the bit patterns grow with the value, so heavier entries sort
        // first. E.g. this 2.0 against other 1.0 gives 0x3F800000 - 0x40000000, which is negative.
        return Float.floatToIntBits(otherCasted.weight) - Float.floatToIntBits(this.weight);
    }
}
