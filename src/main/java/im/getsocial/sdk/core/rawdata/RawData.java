/*
 * Fetches leaderboard data from the server as raw response text rather than parsed resources. Each
 * static method fills the request fields of a new operation object and attaches an observer that
 * reads the status code and body from the operation's communication. It then hands the operation
 * to the shared OperationHandler instance. Results come back only through the supplied
 * OnRawDataListener: the body string on success, or the body or a fixed message on failure.
 * Nothing is returned or cached, so every call builds a new operation.
 */
package im.getsocial.sdk.core.rawdata;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.RawGetLeaderboard;
import im.getsocial.sdk.core.operations.RawGetLeaderboardScores;
import im.getsocial.sdk.core.operations.RawGetLeaderboardsByIds;
import im.getsocial.sdk.core.operations.RawGetLeaderboardsByLimit;

import java.util.Set;

public class RawData {

    /**
     * Requests one leaderboard by id. The observer is attached before execute so it is in place
     * for whatever callback the handler invokes. The anonymous class reaches the response through
     * the captured final operation variable.
     */
    public static void getLeaderboard(final String leaderboardId, final OnRawDataListener onRawDataListener) {
        final RawGetLeaderboard rawGetLeaderboard = new RawGetLeaderboard();
        rawGetLeaderboard.leaderboardId = leaderboardId;
        rawGetLeaderboard.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Integer division sorts the status code: 200 through 399 give 1 and count as
                // success. So 204/200 = 1 passes the body on, while 404/200 = 2 and 199/200 = 0
                // fall through to the failure path.
                if (rawGetLeaderboard.communication.getApiResponseCode() / 200 == 1) {
                    onRawDataListener.onSuccess(rawGetLeaderboard.communication.getResponseBodyAsString());
                } else {
                    // A completed request with any other status is reported like a failed one, so
                    // the listener gets the error response body as its message.
                    onFailure(operation);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // With no communication there is no body to report, so a fixed message is sent
                // instead.
                if (rawGetLeaderboard.communication == null) {
                    onRawDataListener.onFailure("Communications error");
                } else {
                    onRawDataListener.onFailure(rawGetLeaderboard.communication.getResponseBodyAsString());
                }
            }
        });

        // Execution comes last, after every request field and the observer are set.
        OperationHandler.getInstance().execute(rawGetLeaderboard);
    }

    /**
     * Requests several leaderboards by id; the set is assigned to the operation as is. Status
     * handling matches getLeaderboard.
     */
    public static void getLeaderboards(Set<String> leaderboardIds, final OnRawDataListener onRawDataListener) {
        final RawGetLeaderboardsByIds rawGetLeaderboardsByIds = new RawGetLeaderboardsByIds();
        rawGetLeaderboardsByIds.leaderboardIds = leaderboardIds;
        rawGetLeaderboardsByIds.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                if (rawGetLeaderboardsByIds.communication.getApiResponseCode() / 200 == 1) {
                    onRawDataListener.onSuccess(rawGetLeaderboardsByIds.communication.getResponseBodyAsString());
                } else {
                    onFailure(operation);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                onRawDataListener.onFailure(rawGetLeaderboardsByIds.communication == null ? "Communications error" : rawGetLeaderboardsByIds.communication.getResponseBodyAsString());
            }
        });

        OperationHandler.getInstance().execute(rawGetLeaderboardsByIds);
    }

    /**
     * Requests a page of leaderboards given by offset and count, with the same status rules as the
     * other methods.
     */
    public static void getLeaderboards(int offset, int count, final OnRawDataListener onRawDataListener) {
        final RawGetLeaderboardsByLimit rawGetLeaderboardsByLimit = new RawGetLeaderboardsByLimit();
        rawGetLeaderboardsByLimit.offset = offset;
        rawGetLeaderboardsByLimit.count = count;
        rawGetLeaderboardsByLimit.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                if (rawGetLeaderboardsByLimit.communication.getApiResponseCode() / 200 == 1) {
                    onRawDataListener.onSuccess(rawGetLeaderboardsByLimit.communication.getResponseBodyAsString());
                } else {
                    onFailure(operation);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                onRawDataListener.onFailure(rawGetLeaderboardsByLimit.communication == null ? "Communications error" : rawGetLeaderboardsByLimit.communication.getResponseBodyAsString());
            }
        });

        OperationHandler.getInstance().execute(rawGetLeaderboardsByLimit);
    }

    /**
     * Requests a page of scores for one leaderboard; scoreType is passed to the operation
     * unchanged.
     */
    public static void getLeaderboardScores(String leaderboardId, int offset, int count, int scoreType, final OnRawDataListener onRawDataListener) {
        final RawGetLeaderboardScores rawGetLeaderboardScores = new RawGetLeaderboardScores();
        rawGetLeaderboardScores.leaderboardId = leaderboardId;
        rawGetLeaderboardScores.offset = offset;
        rawGetLeaderboardScores.count = count;
        rawGetLeaderboardScores.scoreType = scoreType;
        rawGetLeaderboardScores.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                if (rawGetLeaderboardScores.communication.getApiResponseCode() / 200 == 1) {
                    onRawDataListener.onSuccess(rawGetLeaderboardScores.communication.getResponseBodyAsString());
                } else {
                    onFailure(operation);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                onRawDataListener.onFailure(rawGetLeaderboardScores.communication == null ? "Communications error" : rawGetLeaderboardScores.communication.getResponseBodyAsString());
            }
        });

        OperationHandler.getInstance().execute(rawGetLeaderboardScores);
    }
}
