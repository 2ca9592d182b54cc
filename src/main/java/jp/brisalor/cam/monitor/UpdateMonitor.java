/*
 * Batches saves of several kinds of persistent state. Callers mark a kind through the setUpdateFlg
 * methods. A background loop wakes every 60 seconds and, while enableFlg is true, runs
 * updateIfNeeded. That method takes and clears the marked set under its lock, then runs the
 * matching saver registered by startMonitor. Marking one kind several times between passes still
 * gives a single save.
 */
package jp.brisalor.cam.monitor;

import app.common.ErrorHandler;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.TCPServer;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class UpdateMonitor {
	public static enum Type {
		MessagePane,
		MessageStatus,
		Location,
		TCPPermission,
	}

	/**
	 * Filled only by startMonitor; updateIfNeeded looks up each marked kind here.
	 */
	private static HashMap<Type, RunLaterMonitor> Updators = new HashMap<Type, RunLaterMonitor>();
	/**
	 * Kinds marked since the last pass; every access locks on this set.
	 */
	private static HashSet<Type> UpdateReserve = new HashSet<Type>();
	
	/**
	 * When false, the loop keeps sleeping but skips saving, leaving marks queued.
	 */
	public static boolean enableFlg = true;
	
    public static void startMonitor() {
    	Updators.put(Type.MessagePane, new RunLaterMonitor(60) { public void execue() throws Throwable { UIUtils.savePane(false); }});
    	Updators.put(Type.MessageStatus, new RunLaterMonitor(60) { public void execue() throws Throwable { MessageStatusMgr.save(); }});
    	Updators.put(Type.Location, new RunLaterMonitor(60) { public void execue() throws Throwable { XMLPersistence.store(SaveWindow.getLocation()); }});
    	Updators.put(Type.TCPPermission, new RunLaterMonitor(60) { public void execue() throws Throwable { TCPServer.savePermission(); }});

		RuntimeUtils.runLater(new Runnable() {
			@Override
			public void run() {
				while (true){
					RuntimeUtils.sleepSec(60);
					if (!enableFlg) continue;
					updateIfNeeded();
				}
			}
		});
	}

    public static void setUpdateFlgMessagePane() {
    	setUpdateFlg(Type.MessagePane);
    }
    public static void setUpdateFlgMessageStatus() {
    	setUpdateFlg(Type.MessageStatus);
    }
    public static void setUpdateFlgLocation() {
    	setUpdateFlg(Type.Location);
    }
    public static void setUpdateFlgTCPPermission() {
    	setUpdateFlg(Type.TCPPermission);
    }

    private static void setUpdateFlg(Type type) {
    	synchronized (UpdateReserve) {
    		UpdateReserve.add(type);
    	}
	}

	public static void updateIfNeeded() {
    	
		HashSet<Type> reserved;
		synchronized (UpdateReserve) {
			// Copying then clearing inside the lock means marks made during the saves land in the
			// emptied set and wait for the next pass.
			reserved = new HashSet<Type>(UpdateReserve);
			UpdateReserve.clear();
		}
		Iterator<Type> it = reserved.iterator();
		while (it.hasNext()) {
			try {
				Type type = it.next();
				RunLaterMonitor monitor = Updators.get(type);
				monitor.execue();

				System.gc();

			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
				// Returning here puts every reserved type back, so on the next pass every
				// reserved type runs again, including ones already saved.
				synchronized (UpdateReserve) {
					UpdateReserve.addAll(reserved);
				}
				return;
			} catch (Throwable e) {
				// Other failures are reported and the loop moves on to the next kind; the failed
				// kind is not marked again.
				ErrorHandler.dispose(e);
			}
		}
	}
	
    abstract static class RunLaterMonitor extends RunLaterExec {
		public int intervalSec = 0;
		
		public RunLaterMonitor(int intervalSec) {
			this.intervalSec = intervalSec;
		}
    }
}
