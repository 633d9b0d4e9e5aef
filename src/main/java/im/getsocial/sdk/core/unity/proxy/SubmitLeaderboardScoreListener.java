/*
 * Bridge callback pair: an int rank on success, or the exception on failure.
 */
package im.getsocial.sdk.core.unity.proxy;

/**
 * Unity's side of a score submission: the new rank, or why it failed.
 */
public interface SubmitLeaderboardScoreListener {
    void onSuccess(int newRank);

    void onFailure(Exception exception);
}
