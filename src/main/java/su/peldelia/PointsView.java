/*
 * Operations a points display offers for refreshing, inserting, scrolling and checking scroll
 * state.
 */
package su.peldelia;

interface PointsView {
    void onItemChanged(int index);
    void loadAllData();
    void scrollToPoint(int index);
    boolean canScrollUp();
    void onItemInserted(int index);
}
