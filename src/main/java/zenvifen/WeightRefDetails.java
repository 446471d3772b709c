/*
 * A reference weight with plus and minus tolerances, a sold count, an operator and timestamps.
 * Records order by their dt_last_sold text.
 */
package zenvifen;

public class WeightRefDetails implements Comparable<WeightRefDetails> {
    public int weight;
    public int toleranceplus;
    public int toleranceminus;
    public int soldCnt;
    public String dt_last_sold;
    public int operatorId;
    public String dt_manual_update;

    public WeightRefDetails() {
        this.toleranceplus = 0;
        this.toleranceminus = 0;
        this.operatorId = 0;
        this.dt_manual_update = null;
    }

    /**
     * Compares the dt_last_sold strings lexically, which is chronological only when both use the
     * same sortable format. If either is null it returns 0, so a record without a date counts as
     * equal to every other.
     */
    public int compareTo(WeightRefDetails toCompare) {
        if ((dt_last_sold != null) && (toCompare.dt_last_sold != null)) {
            return dt_last_sold.compareTo(toCompare.dt_last_sold);
        } else
            return 0;
    }
}
