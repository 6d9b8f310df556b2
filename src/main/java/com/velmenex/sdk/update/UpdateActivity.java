/*
 * Chains UpdateManager callbacks through one listener, each step starting the next and every
 * failure or dead end finishing the activity. The APK path runs check, download, then either
 * patches the installed APK and installs the result or installs a downloaded APK directly; the
 * resource path runs query, download, unzip, manifest, move preparation and move. The text view
 * names the current step and the bar shows download percent.
 */
package com.velmenex.sdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one update with an UpdateManager and shows its progress, then finishes. The extra
 * com.velmenex.sdk.update.action says which: UpdateManager.Action.UPDATE_APK (the default) downloads the
 * new version's patch, or else its APK, and hands the APK to the installer; UPDATE_RESOURCE downloads the
 * resource zip and moves its files into the external files dir with a new manifest.properties.
 */
public class UpdateActivity extends Activity {
	private static final String TAG = "UpdateActivity";
	public static final String EXTRA_ACTION = "com.velmenex.sdk.update.action";

	private UpdateManager mUpdateManager;
	private TextView mTextView;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mTextView = new TextView(this);
		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(mTextView);
		layout.addView(mProgressBar);
		setContentView(layout);

		mUpdateManager = new UpdateManager(this);
		// Any value other than UPDATE_RESOURCE, a missing extra included, takes the APK path.
		mUpdateManager.setAction(getIntent().getIntExtra(EXTRA_ACTION, UpdateManager.Action.UPDATE_APK));
		mUpdateManager.setListener(mListener);
		mTextView.setText("Checking for updates");
		if (mUpdateManager.getAction() == UpdateManager.Action.UPDATE_RESOURCE) {
			mUpdateManager.askForNewResources();
		} else {
			mUpdateManager.checkForNewVersion();
		}
		// Checked after the request starts, so with updates disabled the activity finishes at
		// once.
		if (!mUpdateManager.isUpdateEnabled()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		mUpdateManager.onDestroy();
		super.onDestroy();
	}

	/** The first listed file of the first type that has one. */
	private UpdateManager.UpdateFile findFile(int... types) {
		// Types are tried in argument order before list order, so a patch anywhere in the list
		// wins over an APK listed ahead of it.
		for (int type : types) {
			for (UpdateManager.UpdateFile file : mUpdateManager.getFileList()) {
				if (file.mType == type) {
					return file;
				}
			}
		}
		return null;
	}

	private void download(UpdateManager.UpdateFile file) {
		// null means the list has no file of the wanted type, so there is nothing to do.
		if (file == null) {
			finish();
			return;
		}
		mTextView.setText("Downloading " + file.mName);
		try {
			mUpdateManager.downloadFile(file);
		} catch (Exception e) {
			// A download that cannot start is logged and ends the activity.
			Log.e(TAG, "Cannot download " + file.mName, e);
			finish();
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// The installer runs in its own task, and this activity finishes right after starting it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private final UpdateManager.UpdateListener mListener = new UpdateManager.DefaultUpdateListener() {
		@Override
		public void onNewVersionAvailable() {
			download(findFile(UpdateManager.UpdateFile.TYPE_PATCH, UpdateManager.UpdateFile.TYPE_APK));
		}

		@Override
		public void onNoVersionAvailable() {
			finish();
		}

		@Override
		public void onQueryResourcesSuccessed() {
			download(findFile(UpdateManager.UpdateFile.TYPE_PACKAGE));
		}

		@Override
		public void onQueryResourcesFailed() {
			finish();
		}

		@Override
		public void onDownloadProgress(UpdateManager.UpdateFile file, long progress) {
			// Percent of the listed size: 512 of 2048 bytes gives 25; Math.max keeps a size of 0
			// from dividing by zero.
			mProgressBar.setProgress((int) (progress * 100 / Math.max(file.mSize, 1)));
		}

		@Override
		public void onDownloadSuccess(UpdateManager.UpdateFile file, File localFile) {
			if (file.mType == UpdateManager.UpdateFile.TYPE_PATCH) {
				mTextView.setText("Patching");
				File apk = new File(localFile.getParentFile(), getPackageName() + ".apk");
				// The whole download is one bsdiff patch (offset 0, its full length, flag bit 0
				// set) applied to the installed APK at getPackageCodePath, writing a file named
				// after the package with .apk beside the download.
				mUpdateManager.applyPatch(localFile, null, new SolarPatch.Record(file.mName, 0, localFile.length(), 1),
						new File(getPackageCodePath()), apk);
			} else if (file.mType == UpdateManager.UpdateFile.TYPE_APK) {
				install(localFile);
			} else {
				mTextView.setText("Unpacking");
				try {
					mUpdateManager.unzipFile(file, localFile);
				} catch (Exception e) {
					Log.e(TAG, "Cannot unzip " + localFile, e);
					finish();
				}
			}
		}

		@Override
		public void onDownloadError(UpdateManager.UpdateFile file, File localFile) {
			finish();
		}

		@Override
		public void onPatchSuccessed(UpdateManager.PatchState state) {
			// mOutputDir is handed to the installer as the patched APK file.
			install(state.mOutputDir);
		}

		@Override
		public void onPatchFailed(UpdateManager.PatchState state) {
			finish();
		}

		@Override
		public void onUnzipSuccessed(UpdateManager.UnzipState state) {
			try {
				// Copies the unzipped list so the manifest path can join it without changing
				// state.mFiles, which the manifest is built from; the manifest then moves along
				// with the files.
				ArrayList<String> files = new ArrayList<String>(state.mFiles);
				files.add(mUpdateManager.generateResourceManifest(state.mFiles));
				mUpdateManager.optimizeMove(files, mUpdateManager.getExternalFilesDir());
			} catch (IOException e) {
				Log.e(TAG, "Cannot write the resource manifest", e);
				finish();
			}
		}

		@Override
		public void onUnzipFailed(UpdateManager.UnzipState state) {
			finish();
		}

		@Override
		public void onMovePrepared(UpdateManager.MovePrepareState state) {
			mTextView.setText("Moving files");
			// Moves the prepared files into the state's output dir; success and failure both
			// finish the activity.
			mUpdateManager.moveFiles(state.mOptimizedFiles, state.mOutputDir);
		}

		@Override
		public void onMoveSuccessed() {
			finish();
		}

		@Override
		public void onMoveFailed() {
			finish();
		}
	};
}
