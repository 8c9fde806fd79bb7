package com.beldavel.LLSocialGPGS.util;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows which snapshots are open, so that a snapshot is opened again only once it is closed.
 * Each call returns the client's own Task.
 */
public class LLSnapshotCoordinator {
	private static final Result CLOSED = new Result() {
		@Override
		public Status getStatus() {
			return Status.RESULT_SUCCESS;
		}
	};

	/** The open snapshots by name, each with the callers waiting for it to close. */
	private final Map<String, List<TaskCompletionSource<Result>>> _open = new HashMap<>();

	private LLSnapshotCoordinator() {}

	public static LLSnapshotCoordinator getInstance() {
		return Singleton.instance;
	}

	/** Completes at once when the snapshot is closed, otherwise when it closes. */
	public synchronized Task<Result> waitForClosed(String name) {
		List<TaskCompletionSource<Result>> waiting = _open.get(name);
		if (waiting == null) {
			return Tasks.forResult(CLOSED);
		}
		TaskCompletionSource<Result> closed = new TaskCompletionSource<>();
		waiting.add(closed);
		return closed.getTask();
	}

	public synchronized Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, final String name, boolean createIfNotFound, int conflictPolicy) {
		setOpen(name);
		return client.open(name, createIfNotFound, conflictPolicy).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
			@Override
			public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> done) {
				// A failed open, or one answered with a conflict, leaves nothing open to close later.
				if (!done.isSuccessful() || done.getResult().isConflict()) {
					setClosed(name);
				}
			}
		});
	}

	public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		return closeWhenDone(client.commitAndClose(snapshot, change), snapshot.getMetadata().getUniqueName());
	}

	public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
		return closeWhenDone(client.discardAndClose(snapshot), snapshot.getMetadata().getUniqueName());
	}

	/** A deleted snapshot is no longer open. */
	public Task<String> delete(SnapshotsClient client, SnapshotMetadata metadata) {
		return closeWhenDone(client.delete(metadata), metadata.getUniqueName());
	}

	private <T> Task<T> closeWhenDone(Task<T> task, final String name) {
		return task.addOnCompleteListener(new OnCompleteListener<T>() {
			@Override
			public void onComplete(Task<T> done) {
				setClosed(name);
			}
		});
	}

	private synchronized void setOpen(String name) {
		if (!_open.containsKey(name)) {
			_open.put(name, new ArrayList<TaskCompletionSource<Result>>());
		}
	}

	/** The first caller waiting for the snapshot takes it over, still open; with none, it is closed. */
	private synchronized void setClosed(String name) {
		List<TaskCompletionSource<Result>> waiting = _open.get(name);
		if (waiting == null || waiting.isEmpty()) {
			_open.remove(name);
		} else {
			waiting.remove(0).setResult(CLOSED);
		}
	}

	private static class Singleton {
		private static final LLSnapshotCoordinator instance = new LLSnapshotCoordinator();
	}
}
