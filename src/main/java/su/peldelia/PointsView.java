package su.peldelia;

/**
 * Points list display. Indexes are positions as shown, not storage positions.
 */
interface PointsView {
    void onItemChanged2(int index);
    void loadAllData2();
    void scrollToPoint(int index);
    boolean canScrollUp();
    void onItemInserted2(int index);
}
