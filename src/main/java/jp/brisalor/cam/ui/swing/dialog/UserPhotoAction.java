/*
 * Fetches another user's profile photo through the XMLAction request, and skips the fetch when the
 * hash of the stored photo file already matches the hash the user advertises.
 * getUserPhotoIfPriorityMiddle filters by run mode, sort level, version and online state. It
 * allows one request per user every two minutes through the shared userUpdateTime map, then queues
 * getUserPhoto on the two-thread pool. getUserPhoto answers from the stored file, clears stored
 * data when no hash is advertised, or calls perform and writes the returned data to a photo file
 * and a thumbnail. Each shown path reports to the optional CompleteListener, with null on a skip
 * or failure.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.ErrorHandler;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;

public class UserPhotoAction extends XMLAction {
	public final static String AvailableVersion = "3.00.00";
	/**
	 * Shared by all callers; with two threads, any further queued fetches wait for a free thread.
	 */
	public static ExecutorService threadPool = Executors.newFixedThreadPool(2);
	private static HashMap<String, Long> userUpdateTime = new HashMap<String, Long>();

	public static void getUserPhotoIfPriorityMiddle(final User addUser) {
		if (RuntimeUtil.isRunningServerMode()) {
			return;
		}
		// Users with a sort level below 2 are not fetched here; for example, level 1 returns at
		// once.
		if (addUser.getSortLevel() < 2) {
			return;
		}
		if (!addUser.isAboveVersion(AvailableVersion)) {
			return;
		}
		if (addUser.isOffline()) {
			return;
		}

		// A user with no entry keeps 0, so diff is the whole current epoch time and the first
		// request always passes.
		long userUpdate = 0;
		if (userUpdateTime.containsKey(addUser.getUserId())) {
			userUpdate = userUpdateTime.get(addUser.getUserId());
		}
		long diff = System.currentTimeMillis() - userUpdate;
		// The window is 120000 ms; a second request 90000 ms after the first is dropped.
		if (diff < (2 * 60 * 1000)) {
			// 2分以内は更新しない
			LoggerMan.getLogger().fine("not update UI diff=" + diff);
			return;
		}
		// The time is stored before the task is queued, so a fetch that later fails still blocks
		// retries for two minutes.
		userUpdateTime.put(addUser.getUserId(), System.currentTimeMillis());

		try {
			threadPool.execute(new Runnable() {

				/**
				 * {@inheritDoc}
				 */
				public void run() {
					getUserPhoto(addUser.getUserId(), addUser.getPhotoHash(), null);
				}
			});
		} catch (Exception e1) {
			LoggerMan.getLogger().warning(e1.toString());
		}
	}

	/**
	 * Resolves the user's photo path and passes it to completeListener, which may be null; it gets
	 * null when the user is unknown, too old or has no photo.
	 */
	public static void getUserPhoto(final String connectUserID, final String photoHash, final CompleteListener completeListener) {
		final User connectUser = UserManager.get(connectUserID);
		if (connectUser == null) {
			fireOnCompleteWithNull(completeListener);
			return;
		}
		if (!connectUser.isAboveVersion(AvailableVersion)) {
			fireOnCompleteWithNull(completeListener);
			return;
		}
		// An empty hash means the user has no photo, so stored data is removed for others; for
		// oneself the code falls through to the file hash check.
		if (!StringUtil.isExist(photoHash)) {
			if (!connectUser.isOneself()) {
				UIUtils.removeUserPhotoData(connectUser.getUserId());
				fireOnCompleteWithNull(completeListener);
				return;
			}
		}

		String path = Main.getInstance().getUserPhotoPath(connectUser.getUserId());
		// The local file's hash matches the advertised one, so the stored file is current and is
		// returned without a request.
		if (RuntimeUtil.getHash(path).equals(photoHash)) {
			if (completeListener != null) {
				completeListener.onComplete(path);
			}
			return;
		}

		UserPhotoAction action = new UserPhotoAction();
		action.perform(connectUser, new CompleteListener() {

			/**
			 * {@inheritDoc}
			 */
			public void onComplete(Object ret) {
				if (ret == null) {
					fireOnCompleteWithNull(completeListener);
					return;
				}
				// Stays false until the listener has the path, so a later thumbnail failure does
				// not send a second onComplete(null).
				boolean notified = false;
				try {
					String userPhotoPath = UIUtils.makeUserPhotoData(connectUser.getUserId(), ret.toString());
					notified = true;
					if (completeListener != null) {
						completeListener.onComplete(userPhotoPath);
					}
					// Runs after notifying, so the listener gets the photo path even when
					// thumbnail creation throws.
					UIUtils.makeUserThumbnail(connectUser.getUserId());
				} catch (Exception e) {
					ErrorHandler.dispose(e);
					if (!notified) {
						fireOnCompleteWithNull(completeListener);
					}
				}
			}

			/**
			 * {@inheritDoc}
			 */
			public void onError(Exception e) {
				ErrorHandler.dispose(e);
				fireOnCompleteWithNull(completeListener);
			}
		});

	}

	private static void fireOnCompleteWithNull(CompleteListener completeListener) {
		if (completeListener != null) {
			completeListener.onComplete(null);
		}
	}

	/**
	 * The request payload is the photo data reference taken from ApplicationConfig.
	 */
	@Override
	public Object createSendObject() {
		return ApplicationConfig.getInstance().refUserPhotoData();
	}
}
