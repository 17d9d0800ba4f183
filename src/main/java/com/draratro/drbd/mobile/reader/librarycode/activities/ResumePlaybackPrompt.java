/*
 * Shows a dialog asking whether to resume audio or video playback at a saved position, restart it,
 * or stop it. The context, media spec, sound proxy and position are fixed at construction, and the
 * dialog is built only when run() is called. Each button forwards the choice to the proxy.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.epubreader2.media2.IAudioSpec;
import com.draratro.drbd.epubreader2.media2.ISoundProxy;

import app.resources.ResourceIds;

class ResumePlaybackPrompt implements Runnable {
	final Context context;
	final IAudioSpec spec;
	final ISoundProxy proxy;
	final long position;
	final ReaderKitActivity activity;

	ResumePlaybackPrompt(final ReaderKitActivity activity, final Context context, final IAudioSpec spec, final ISoundProxy proxy, final long position) {
		super();
		this.activity = activity;
		this.context = context;
		this.spec = spec;
		this.proxy = proxy;
		this.position = position;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(this.context)
		.setTitle(spec.isVideo() ? ResourceIds.STR_VIDEO_RESUME : ResourceIds.STR_AUDIO_RESUME)
		.setMessage(ResourceIds.STR_RESUME_CONFIRM)
		.setPositiveButton(ResourceIds.STR_RESUME_PLAY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// Resumes at the position stored at construction; playing from the start is the
				// neutral choice.
				proxy.seek_and_play(spec, position);
			}
		})
		.setNeutralButton(ResourceIds.STR_REWIND_FROM_START, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				proxy.play(spec);
			}
		})
		.setNegativeButton(ResourceIds.STR_CANCEL_PLAY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// The cancel button and a back-press cancel close the proxy in the same way, so
				// leaving the dialog without a choice stops the media.
				proxy.close(false);
				dialog.dismiss();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				proxy.close(false);
				dialog.dismiss();
			}
		})
		.create().show();
	}


}
