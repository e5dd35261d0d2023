/*
 * Decides whether the handset model is on a server-side whitelist. isDeviceWhitelisted runs the
 * list download on an AsyncTask and waits for it. It then compares Build.MODEL exactly against
 * each entry's build model.
 */
package com.telletro.boc.authapp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.http.HttpApiClient;
import com.telletro.boc.authapp.model.BuildModel;
import com.telletro.boc.authapp.model.DeviceModelList;

import java.util.concurrent.ExecutionException;

public class IsInDeviceListTask {

	private Context context;

	public IsInDeviceListTask(Context context) {
		this.context = context;
	}

	private boolean isDeviceWhitelisted() {
		try {
			// execute().get() blocks the calling thread until the background fetch returns.
			DeviceModelList deviceModelList = new AsyncTask<Void, Void, DeviceModelList>() {

				protected DeviceModelList fetchDeviceList(Void... params) {
					// Server and communication errors are printed and turned into null, which the
					// caller reads as not whitelisted.
					try {

						HttpApiClient apiClient = new HttpApiClient(context);
						return apiClient.getDeviceList();
					} catch (ServerError e) {
						e.printStackTrace();
					} catch (CommunicationsException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected DeviceModelList doInBackground(Void... params) {
					return fetchDeviceList(params);
				}
			}.execute().get();
			// A null list, a missing whitelist or no exact, case-sensitive match gives false, as
			// does an interrupted or failed wait.
			if (deviceModelList != null && deviceModelList.getAosWhitelistDaonList() != null) {
				for (BuildModel model : deviceModelList.getAosWhitelistDaonList()) {
					if (Build.MODEL.equals(model.getBuildModel())) {
						return true;
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	public boolean process() {
		return isDeviceWhitelisted();
	}
}
