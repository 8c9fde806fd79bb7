/*
 * Saves, loads and deletes one Play Games saved-game snapshot that holds a JSON string, reporting
 * results through the two callbacks given to setCallbacks. Every operation first goes through
 * waitForClosedAndOpen, which asks the snapshot coordinator to wait until the snapshot is closed
 * and then opens it with the last-known-good conflict policy. A save writes the bytes, then
 * commits and closes. A load reads the contents, reports them, then discards and closes. A delete
 * removes the snapshot by its metadata. _isSaving and _isLoading keep each kind to one run at a
 * time; a repeated request, or any request while not signed in or without an activity, gets
 * failure at once. setCallbacks must run before any save or load, because every save and load path
 * calls those callbacks.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;
import com.beldavel.LLSocialGPGS.util.LLSnapshotCoordinator;

import java.io.IOException;

public class LLSavedGamesGPGS {
    private static final String TAG = "LLSavedGamesGPGS";

    /**
     * Set from saveGameProgress until the commit ends or a failure is reported. It refuses a
     * second save and makes deleteGameProgress do nothing.
     */
    private boolean _isSaving;
    /**
     * Set from loadGameProgress until the contents are read, a conflict is seen, or a failure is
     * reported through invokeCallbackFailedAndReset.
     */
    private boolean _isLoading;
    /**
     * Proxies built by setCallbacks; they are null until it is called.
     */
    private BeldaVelCallbackProxy _callbackSaved;
    private BeldaVelCallbackProxy _callbackLoaded;
    /**
     * The single snapshot name that save, load and delete all use.
     */
    private String GAME_PROGRESS_SNAPSHOT_NAME = "Game_Progress";

    private LLSavedGamesGPGS() {
        LLCustomDebug.logDebug(TAG, "Start LLSavedGamesGPGS");
    }

    public static void LLSavedGamesGPGSDeleteGameProgress() {
        LLSavedGamesGPGS.getInstance().deleteGameProgress();
    }

    public static void LLSavedGamesGPGSInit() {
        LLSavedGamesGPGS.getInstance().initialize();
    }

    public static void LLSavedGamesGPGSLoadGameProgress() {
        LLSavedGamesGPGS.getInstance().loadGameProgress();
    }

    public static void LLSavedGamesGPGSSaveGameProgress(String json) {
        LLSavedGamesGPGS.getInstance().saveGameProgress(json);
    }

    public static void LLSavedGamesGPGSSetCallbacks(ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded) {
        LLSavedGamesGPGS.getInstance().setCallbacks(callbackSaved, callbackLoaded);
    }

    private static class Singleton {
        private static final LLSavedGamesGPGS instance = new LLSavedGamesGPGS();

        private static LLSavedGamesGPGS getInstance() {
            return instance;
        }
    }

    private void deleteGameProgress() {
        // A delete has no callback, so skipping it here while a save runs or without a client goes
        // unreported.
        if (!_isSaving && getSnapshotsClient() != null) {
            deleteSnapshot();
        }
    }

    private void deleteSnapshot() {
        LLCustomDebug.logDebug(TAG, "Delete game progress snapshot");

        // Neither save nor load is flagged, so a failed wait or open is only logged and no flag is
        // touched.
        waitForClosedAndOpen(GAME_PROGRESS_SNAPSHOT_NAME, false, false).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                // A conflict carries no snapshot, so there is nothing to delete.
                if (result.isConflict()) {
                    LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                    return;
                }
                LLCustomDebug.logDebug(TAG, "Snapshot found, deleting...");
                LLSnapshotCoordinator.getInstance().delete(getSnapshotsClient(), result.getData().getMetadata());
            }
        });
    }

    private Activity getCurrentActivity() {
        // The activity comes from LLActivity's static field rather than from a reference held
        // here.
        return LLActivity.selfInstance;
    }

    private static LLSavedGamesGPGS getInstance() {
        return LLSavedGamesGPGS.Singleton.getInstance();
    }

    /**
     * A new client is built on each call. Null means no activity or no signed-in account, and
     * callers treat it as "cannot run now".
     */
    private SnapshotsClient getSnapshotsClient() {
        SnapshotsClient snapshotsClient = null;

        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()) {
            snapshotsClient = Games.getSnapshotsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }

        return snapshotsClient;
    }

    private void initialize() {
        LLCustomDebug.logDebug(TAG, "LLSavedGamesGPGS initialize");
    }

    /**
     * Reports the failure to the operation that met it, a save or a load, and clears only its
     * flag, so one running beside it is untouched. A delete is neither, and nothing is reported.
     */
    private void invokeCallbackFailedAndReset(boolean isSave, boolean isLoad) {
        // Example: a failed open during a save, with isSave true, reports false to the saved
        // callback and clears only _isSaving, so a load running at the same time keeps going.
        if (isSave) {
            _callbackSaved.OnCallback(false);
            _isSaving = false;
        } else if (isLoad) {
            _callbackLoaded.OnCallback("");
            _isLoading = false;
        }
    }

    private void loadGameProgress() {
        // Example: a second load while the first is still open gets "" at once and leaves
        // _isLoading set for the first one.
        if (_isLoading || getSnapshotsClient() == null) {
            _callbackLoaded.OnCallback("");
            return;
        }

        // Set before the asynchronous chain starts, so a load requested while this one is in
        // flight is refused.
        _isLoading = true;

        loadSnapshot(GAME_PROGRESS_SNAPSHOT_NAME);
    }

    private void loadSnapshot(final String snapshotName) {
        waitForClosedAndOpen(snapshotName, false, true).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                if (result.isConflict()) {
                    LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                    // A conflict yields no snapshot to read, so the load ends here with "".
                    _isLoading = false;
                    _callbackLoaded.OnCallback("");
                } else {
                    Snapshot snapshot = result.getData();

                    // The contents are read before discardAndClose, while the snapshot is still
                    // open. Discarding closes the snapshot without writing anything back.
                    readSavedGame(snapshot);
                    LLSnapshotCoordinator.getInstance()
                            .discardAndClose(getSnapshotsClient(), snapshot)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    LLCustomDebug.logDebug(TAG, "There was a problem discarding the snapshot! " + e);
                                }
                            });
                }
            }
        });
    }

    private void readSavedGame(Snapshot snapshot) {
        // Cleared first, so both the read and the error branch leave the load finished.
        _isLoading = false;

        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            // new String uses the platform default charset, the same one getBytes uses in
            // saveGameProgress, so text saved and loaded on one device round-trips unchanged.
            String savedJSON = (data == null ? "" : new String(data));
            LLCustomDebug.logDebug(TAG, "Snapshot loaded. " + snapshot.getMetadata().getUniqueName() + ", json: \n" + savedJSON);

            _callbackLoaded.OnCallback(savedJSON);
        } catch (IOException e) {
            LLCustomDebug.logDebug(TAG, "Error while reading snapshot contents: " + e);
            _callbackLoaded.OnCallback("");
        }
    }

    private void saveGameProgress(String json) {
        if (_isSaving || getSnapshotsClient() == null) {
            _callbackSaved.OnCallback(false);
            return;
        }

        // Set before the chain starts, so a second save or a delete requested meanwhile is
        // refused.
        _isSaving = true;

        saveSnapshot(GAME_PROGRESS_SNAPSHOT_NAME, json.getBytes());
    }

    private void saveSnapshot(final String snapshotName, final byte[] data) {
        waitForClosedAndOpen(snapshotName, true, false).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(@NonNull SnapshotsClient.DataOrConflict<Snapshot> result) {
                if (result.isConflict()) {
                    LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                    _isSaving = false;
                    _callbackSaved.OnCallback(false);
                } else {
                    Snapshot snapshot = result.getData();
                    // _isSaving stays set here; writeSnapshot clears it when the commit ends.
                    writeSnapshot(snapshot, data);
                }
            }
        });
    }

    private void setCallbacks(ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded) {
        _callbackSaved = new BeldaVelCallbackProxy(callbackSaved, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackLoaded = new BeldaVelCallbackProxy(callbackLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * Each failure listener resets the flag of the operation that asked, a save or a load, and
     * reports failure to it. A delete is neither, so its failures are only logged.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final String snapshotName, final boolean isSave, final boolean isLoad) {
        LLCustomDebug.logDebug(TAG, "Opening snapshot using name " + snapshotName);

        return LLSnapshotCoordinator.getInstance()
                .waitForClosed(snapshotName)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LLCustomDebug.logDebug(TAG, "There was a problem waiting for the file to close! " + e);
                        invokeCallbackFailedAndReset(isSave, isLoad);
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                        // A failed wait has been reported above, so no open follows it.
                        if (!task.isSuccessful()) {
                            // Rethrowing fails the returned task with the wait's own exception
                            // without reporting it a second time.
                            throw task.getException();
                        }
                        return LLSnapshotCoordinator.getInstance()
                                .open(getSnapshotsClient(), snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_LAST_KNOWN_GOOD)
                                .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                LLCustomDebug.logDebug(TAG, "There was a problem opening the current save file. Error: " + e);
                                                // A failed open is reported the same way as a failed
                                                // wait, to the operation that asked.
                                                invokeCallbackFailedAndReset(isSave, isLoad);
                                            }
                                        }
                                );
                    }
                });
    }

    private void writeSnapshot(Snapshot snapshot, byte[] data) {
        LLCustomDebug.logDebug(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
        snapshot.getSnapshotContents().writeBytes(data);

        // The change sets no fields, so the commit changes only the contents and leaves the
        // metadata as it is.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();

        LLSnapshotCoordinator.getInstance()
                .commitAndClose(getSnapshotsClient(), snapshot, metadataChange)
                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                        // Cleared on both outcomes before reporting, so the next save is accepted
                        // either way.
                        _isSaving = false;

                        if (task.isSuccessful()) {
                            LLCustomDebug.logDebug(TAG, "Snapshot saved!");
                            _callbackSaved.OnCallback(true);
                        } else {
                            LLCustomDebug.logDebug(TAG, "There was a problem writing the snapshot! " + task.getException());
                            _callbackSaved.OnCallback(false);
                        }
                    }
                });
    }
}
