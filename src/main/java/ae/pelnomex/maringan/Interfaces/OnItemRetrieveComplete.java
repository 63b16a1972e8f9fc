package ae.pelnomex.maringan.Interfaces;

/**
 * Carries the retrieved item's id plus its item and list view positions.
 */
public interface OnItemRetrieveComplete {
    void OnItemRetrieveSuccessful(long itemId, int itemPosition, int listViewPosition);
}
