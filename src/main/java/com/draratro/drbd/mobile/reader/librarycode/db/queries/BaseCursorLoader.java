package com.draratro.drbd.mobile.reader.librarycode.db.queries;

import android.content.Context;
import android.database.Cursor;

import com.draratro.drbd.reader.android.util.LogAdapter;

import androidx.loader.content.AsyncTaskLoader;

public abstract class BaseCursorLoader extends AsyncTaskLoader {
	private static final String TAG = "BaseCursorLoader";
	public Cursor cursor;

	public BaseCursorLoader(Context context) {
		super(context);
	}

	/* Runs on a worker thread */
	@Override
	public abstract Cursor loadInBackground();

	/* The loader manager starts the loader: the last cursor is delivered again, and a query runs
	 * when there is none yet or the content changed. */
	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(Object result) {
		deliverResult((Cursor) result);
	}

	@Override
	public void onCanceled(Object result) {
		Cursor canceledCursor = (Cursor) result;
		if (canceledCursor != null && !canceledCursor.isClosed()) {
			canceledCursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}

	/**
	 * A result arriving after reset is closed at once and never stored.
	 */
	public void deliverResult(Cursor cursor) {
		LogAdapter.verbose(TAG, "deliverResult()");
		if (isReset()) {
			// An async query came in while the loader is reset
			if (cursor != null) {
				LogAdapter.debug(TAG, "Closing cursor for reset(): " + cursor.toString());
				cursor.close();
			}
			return;
		}
		// The new cursor is stored before delivery so it stays current, and the old one is closed
		// only afterwards, so listeners never see it replaced while still in use.
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;

		if (isStarted()) {
			// The loader's listener takes it directly on the main thread and posts it otherwise.
			super.deliverResult(cursor);
		}
		if (oldCursor != null) {
			// The same cursor delivered twice must not be closed, since it is also the current
			// one.
			if (oldCursor != cursor && !oldCursor.isClosed()) {
				LogAdapter.debug(TAG,
						"Closing old cursor as it is not needed any more: "
								+ oldCursor.toString());
				oldCursor.close();
			}
		}
	}
}
