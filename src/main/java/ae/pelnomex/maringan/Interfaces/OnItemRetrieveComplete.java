package ae.pelnomex.maringan.Interfaces;

/**
 * Carries the total count of matching items, the count this page retrieved and the count now
 * in the list.
 */
public interface OnItemRetrieveComplete {
    void OnItemRetrieveSuccessful(long totalCount, int retrievedCount, int currentCount);
}
