/*
 * Deletes the given paths on an AsyncTask background thread, then hands one combined result to the
 * callback on the main thread.
 */
package com.music.JubinNautiyalSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Callback for the end of a delete.
	 */
	public interface DeleteCallback {
		/**
		 * @param success true when every file was deleted
		 */
		void onDeleted(boolean success);
	}

	// Result callback
	private final DeleteCallback callback;

	/**
	 * @param callback told of the result
	 */
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		// Delete each path, remembering any failure
		for (String path : paths) {
			// Uses &= rather than && so every path is still tried after a failure; one failed
			// delete makes the result false, and an empty path list gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
