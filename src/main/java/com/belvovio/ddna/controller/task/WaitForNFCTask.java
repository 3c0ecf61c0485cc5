/*
 * Blocks a background thread until the NFC activity reports a tag, optionally showing an
 * uncancelable wait dialog meanwhile. It then dismisses the dialog and tells the registered
 * listener whether a card was found. The activity is held through a weak reference, and the
 * background thread and the discovery callback coordinate through one lock and its condition.
 */
package com.belvovio.ddna.controller.task;

import android.nfc.Tag;
import android.os.AsyncTask;

import com.belvovio.android.scardlibrary.NfcDiscoverListener;
import com.belvovio.android.scardlibrary.manager.NfcDeviceManager;
import com.belvovio.ddna.R;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.NFCActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WaitForNFCTask extends AsyncTask<Void, Boolean, Boolean>{
	private final Lock lock = new ReentrantLock();
    private final Condition ready = lock.newCondition();
    private final WeakReference<NFCActivity> activity;
	private OnSmartcardDetectedListener onSmartcardDetectedListener;
    private CustomProgressDialog _pd = null;
    private boolean showLoading = true;
	/**
	 * Receives the outcome in onPostExecute, and it must be set before the task finishes because
	 * it is called without a null check.
	 */
	public abstract static class OnSmartcardDetectedListener {
		public abstract void onSmartcardDetected(boolean cardOk);
	}
	
    
	public WaitForNFCTask(NFCActivity parentActivity) {
		this.activity = new WeakReference<NFCActivity>(parentActivity);
    }
	
	public WaitForNFCTask(NFCActivity parentActivity, boolean showLoading) {
		this.activity = new WeakReference<NFCActivity>(parentActivity);
		this.showLoading = showLoading;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showLoading) {
			activity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A dialog still showing from an earlier run is dismissed before a new one is
					// created.
					if (_pd!=null && _pd.isShowing()) {
						_pd.dismiss();
					}
					_pd = new CustomProgressDialog(activity.get());
					_pd.setCanceledOnTouchOutside(false);
					_pd.setMessage(activity.get().getString(R.string.wait));
					_pd.setCancelable(false);
					_pd.show();
				}
			});
		}
	};
	/**
	 * Written in the discovery callback and read after the wait ends, and it becomes true only
	 * when a non-null tag arrives.
	 */
	boolean cardDetected = false;
	@Override
	protected Boolean doInBackground(Void... params){
		NfcDeviceManager.tearDown();
		try {
			// The lock is taken before registering the listener, so a callback on another thread
			// blocks until await releases the lock, and its signal cannot be lost.
			lock.lock();
			try {
			activity.get().waitForTag(new NfcDiscoverListener() {
	            @Override
	            public void onTagDiscovered(Tag tag) {
	                lock.lock();
	                if( tag != null) {
	                    cardDetected = true;
	                    activity.get().setCardPresent(true);
	                }else{
	                    // A null tag tears down the activity's NFC state and still signals, so the
	                    // task ends with false.
	                    activity.get().tearDown();
	                }
	                ready.signal();
	                lock.unlock();
	            }

	            @Override
	            public void onTagRemoved(Tag tag) {
	                Logger.debug("----- onTagRemoved()");
	            }
	        });

				// If the wait is interrupted, the trace is printed and the task returns whatever
				// cardDetected holds.
				ready.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}finally{
				lock.unlock();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cardDetected;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (showLoading) {
			if ( _pd!=null && _pd.isShowing()){
	            _pd.dismiss();
	        }
		}
        onSmartcardDetectedListener.onSmartcardDetected(result);
	}
	
	public void setSmartcardDetectedListener(OnSmartcardDetectedListener onSmartcardDetectedListener) {
		this.onSmartcardDetectedListener = onSmartcardDetectedListener;
	}

}
