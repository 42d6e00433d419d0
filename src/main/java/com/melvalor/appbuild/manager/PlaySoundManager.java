/*
 * Plays chat sound clips given either as a local path or as an http URL, caching downloaded clips
 * in a per-app, per-user folder on external storage. play() resolves the source: local paths and
 * already-cached files are posted straight to the handler. Missing remote files are fetched on a
 * background DownloadSound thread, which posts the file once the copy finishes. The handler runs
 * on the looper of the thread that built the manager and is the only place where the shared
 * MediaPlayer is reset, prepared and started. downloadTask lists URLs being fetched, so a repeated
 * play() for a listed URL starts no second download.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melvalor.xuanwen.test.ApplicationManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaySoundManager {
	private static final String TAG = "PlaySoundManager";
	private static final int WHAT_PLAY = 1;

	private Handler handler = null;
	private Context cxt = null;

	private MediaPlayer mMediaPlayer = null;
	/**
	 * Ends in a separator, so file names are appended to it directly.
	 */
	private String baseSoundPath = "";

	/**
	 * Synchronized because download threads add and remove entries while play() checks it from the
	 * caller's thread.
	 */
	private List<String> downloadTask = Collections.synchronizedList(new ArrayList<String>());

	public interface PlaySoundFinishedListener{
		public void onSoundFinished();
	}

	/**
	 * Replaced on every non-blank play(), so only the latest caller is told when a clip ends.
	 */
	private PlaySoundFinishedListener playSoundFinishedListener=null;

	public PlaySoundManager(Context ctx, MediaPlayer player) {
		this.cxt = ctx;
		this.mMediaPlayer = player;

		String appName = ApplicationManager.getInstance(ctx).getAppLabel();
		String userId = UserManager.getInstance(ctx).getUser().username;
		// For app label X and user U this gives <external storage>/msgcopy/X/chat/U/.
		baseSoundPath = Environment.getExternalStorageDirectory()
				+ File.separator + "msgcopy" + File.separator + appName
				+ File.separator + "chat" + File.separator + userId + File.separator;

		// The no-argument Handler binds to the current thread's looper, so the manager must be
		// constructed on a thread that has one, and playback runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_PLAY:
					String path = (String) msg.obj;
					File file = new File(path);
					// A missing file, or a player that is still playing, turns the message into a
					// no-op with no callback.
					if (file.exists()) {
						if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
							try {
								// reset() returns the player to idle, which setDataSource requires
								// after an earlier clip or after the stop() in play().
								mMediaPlayer.reset();
								mMediaPlayer.setDataSource(file.getPath());
								mMediaPlayer.prepare();
								mMediaPlayer.start();
								// The completion listener is attached after start(); an exception
								// anywhere from reset through start is only printed.
								mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mediaPlayer) {
										if(playSoundFinishedListener!=null){
											playSoundFinishedListener.onSoundFinished();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;

				default:
					break;
				}
			}
		};
	}

	private void notifyPlay(String filePath) {
		Message message = new Message();
		message.what = WHAT_PLAY;
		message.obj = filePath;
		handler.sendMessage(message);
	}

	public void play(String url,PlaySoundFinishedListener playSoundFinishedListener) {
		if (!CommonUtil.isBlank(url)) {
			this.playSoundFinishedListener=playSoundFinishedListener;
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// Any url starting with "http", https included, is treated as remote; everything else
			// goes to the handler as a local path.
			if (url.startsWith("http")) {
				if (downloadTask.contains(url)) {
					LogUtil.i(TAG, "file in download task...");
				} else {
					// The cache name is the text after the last slash, e.g. a URL ending in
					// /voice/a1.amr is cached as a1.amr, so two URLs with the same last segment
					// share one file.
					String fileName = url.substring(url.lastIndexOf("/") + 1);
					File fileLocal = new File(baseSoundPath + fileName);
					if (fileLocal.exists()) {
						// play sound
						LogUtil.i(TAG, "file had downloaded, play it now");
						notifyPlay(baseSoundPath + fileName);
					} else {
						LogUtil.i(TAG, "file not found, start download...");
						// The download thread requests playback itself, so play() returns without
						// waiting.
						new Thread(new DownloadSound(url)).start();
					}
				}
			} else {
				notifyPlay(url);
			}
		}
	}

	private class DownloadSound implements Runnable {

		private String url = "";

		public DownloadSound(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			LogUtil.i(TAG, "downloading " + this.url);
			// The URL is listed only once this thread starts running, and it is removed after the
			// download finishes or fails.
			downloadTask.add(url);

			OutputStream os = null;
			InputStream is = null;
			String fileName = this.url.substring(this.url.lastIndexOf("/") + 1);
			File fileLocal = new File(baseSoundPath + fileName);
			try {
				if (!fileLocal.getParentFile().exists()
						&& !fileLocal.getParentFile().mkdirs()) {
				}
				try {
					// An existing file is deleted and recreated so the copy always starts from an
					// empty file.
					if (!fileLocal.exists()) {
						fileLocal.createNewFile();
					} else {
						fileLocal.delete();
						fileLocal.createNewFile();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				URL urlConnet = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) urlConnet.openConnection();
				conn.setRequestMethod("GET");
				// Timeouts are 15 s to connect and 30 s per read; either one throws into the catch
				// that deletes the partial file.
				conn.setConnectTimeout(1000 * 15);
				conn.setReadTimeout(1000 * 30);
				is = conn.getInputStream();
				os = new FileOutputStream(fileLocal);
				// Copies in 1024-byte chunks until read() returns -1 at end of stream.
				byte[] tmp = new byte[1024];
				int count = 0;
				while ((count = is.read(tmp)) != -1) {
					os.write(tmp, 0, count);
				}

				LogUtil.i(TAG, "download finished\nurl: " + this.url + "\nlocal: "
						+ fileLocal.getPath());
				// Playback is requested only after the copy loop completes; on an exception the
				// partial file is deleted so a later play() downloads it again.
				notifyPlay(fileLocal.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				fileLocal.delete();
			} finally {
				// Both streams are closed whether the copy finished or failed.
				try {
					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			downloadTask.remove(this.url);
		}

	}
}
