/*
 * Drives the ID verification requests through IdvApiModel and turns their callbacks into results
 * for the caller. startVerification shows a spinner and requests sequence numbers. Each successful
 * step arrives in onResult, writes its output into the shared requestData and starts the next
 * request, so later requests carry the IDs from earlier ones. A failure ends the chain in
 * onFailure. skipVerification runs a single check that reports success with empty strings.
 */
package com.alrodor.sdklibrary.presenter;

import android.app.Activity;
import android.content.Context;

import com.alrodor.sdklibrary.bean.IdvImageData;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.listener.StatusListener;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.ResultCallback;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.model.basebean.BaseResponseBean;
import com.alrodor.sdklibrary.view.IDVLoadingProgress;

/**
 * Runs the verification request chain and reports the outcome to its listener.ResultCallback, or to
 * StatusListener for command 109.
 */
public class IdvVerifyPresenter implements ResultCallback {

	/**
	 * Result of the latest 102, 107 or 109 response; each such response overwrites it.
	 */
	private BaseResponseBean.RequestResult result;

	public IdvVerifyPresenter(Context context, IdvRequestData requestData, com.alrodor.sdklibrary.listener.ResultCallback callback) {
		this.requestData = requestData;
		activity = (Activity) context;
		listener = callback;
	}

	/**
	 * Only the constructor that takes image data creates the spinner, which is why dismissProgress
	 * checks for null.
	 */
	private IDVLoadingProgress progressView;
	private com.alrodor.sdklibrary.listener.ResultCallback listener;

	private IdvImageData imageData;
	private IdvRequestData requestData;
	private Activity activity;

	private StatusListener verifyCallback;

	public IdvVerifyPresenter(Context context, IdvRequestData requestData, IdvImageData imageData, com.alrodor.sdklibrary.listener.ResultCallback callback) {
		this.requestData = requestData;
		this.imageData = imageData;
		activity = (Activity) context;
		listener = callback;
		// Non-cancelable, so the spinner stays until the code dismisses it on command 107 or 109
		// or on a failure.
		progressView = IDVLoadingProgress.create(context)
				.setStyle(IDVLoadingProgress.Style.SPIN_INDETERMINATE)
				.setCancelable(false)
				.setLineWidth(2)
				.setDimAmount(0.5f);
	}

	private void dismissProgress() {
		if (progressView != null) {
			if (progressView.isShowing()) {
				progressView.dismiss();
			}
		}
	}

	/**
	 * Relies on the image-data constructor, since that constructor is the one that creates
	 * progressView and supplies the pictures.
	 */
	public void startVerification() {
		progressView.show();
		IdvApiModel.getInstance().getSeqNum(
				ApiBuilder.build()
						.param(requestData)
						.context(activity)
						.command(102),
				this);
	}

	// Chain: sequence numbers, three ID images, metadata image, then capture
	@Override
	public void onResult(int cmd, Object data) {
		switch (cmd) {
		case 102:
			// The sequence numbers and encrypted tokens are copied into requestData so the
			// following uploads send them.
			result = ((BaseResponseBean) data).getResult();
			requestData.setIdvSeqNum1(result.getIdvSeqNum1());
			requestData.setIdvSeqNum2(result.getIdvSeqNum2());
			requestData.setIdvSeqNum3(result.getIdvSeqNum3());
			requestData.setMetaDataNum(result.getMetaDataNum());
			requestData.setTokenEncry1(result.getTokenEncry1());
			requestData.setTokenEncry2(result.getTokenEncry2());
			requestData.setTokenEncry3(result.getTokenEncry3());
			requestData.setMetaDataEncry(result.getMetaDataEncry());

			// The number argument is the image slot: 1 to 3 for the three ID pictures and 4 for
			// the metadata picture. Each upload returns a string that is stored as that slot's
			// file ID.
			IdvApiModel.getInstance().uploadImage(
					ApiBuilder.build()
							.param(requestData)
							.context(activity)
							.command(103),
					1,
					imageData.getPic1(),
					this);
			break;
		case 103:
			requestData.setIdvFID1((String) data);
			IdvApiModel.getInstance().uploadImage(
					ApiBuilder.build()
							.param(requestData)
							.context(activity)
							.command(104),
					2,
					imageData.getPic2(),
					this);
			break;
		case 104:
			requestData.setIdvFID2((String) data);
			IdvApiModel.getInstance().uploadImage(
					ApiBuilder.build()
							.param(requestData)
							.context(activity)
							.command(105),
					3,
					imageData.getPic3(),
					this);
			break;
		case 105:
			requestData.setIdvFID3((String) data);
			IdvApiModel.getInstance().uploadImage(
					ApiBuilder.build()
							.param(requestData)
							.context(activity)
							.command(106),
					4,
					imageData.getMetaPic(),
					this);
			break;
		case 106:
			requestData.setMetaDataFID((String) data);
			IdvApiModel.getInstance().captureIdImage(
					ApiBuilder.build()
							.param(requestData)
							.context(activity)
							.command(107),
					this);
			break;
		case 107:
			dismissProgress();
			result = ((BaseResponseBean) data).getResult();
			// Success is reported here after sequence numbers, four uploads and the capture step
			// have all succeeded; the caller receives the capture response's fourth sequence
			// number and file ID.
			listener.onSuccess(result.getIdvSeqNum4(), result.getIdvFID4());
			break;
		case 108:
			// Reached from skipVerification; the success carries empty strings because no upload
			// took place.
			listener.onSuccess("", "");
			break;
		case 109:
			dismissProgress();
			result = ((BaseResponseBean) data).getResult();
			verifyCallback.onMessage(result.getVerifyVender());
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(int cmd, String errorCode, String errorMessage) {
		dismissProgress();
		// A failure of command 109 goes to the status listener and every other failure to the
		// result listener, so only one of the two is told.
		if (cmd == 109) {
			verifyCallback.onStatus(errorCode, errorMessage);
		} else {
			listener.onFailure(errorCode, errorMessage);
		}
		// A failed capture step is also logged to the server as command 100, with the error code,
		// after the caller has been told.
		if (cmd == 107) {
			IdvApiModel.getInstance().sendSimpleLog(
					ApiBuilder.build()
							.param(requestData)
							.context(activity)
							.command(100),
					"CaptureIDImage error, pass error = " + errorCode);
		}
	}

	/**
	 * Shows no spinner; the response arrives as command 108 and ends either in onSuccess with
	 * empty strings or in onFailure.
	 */
	public void skipVerification() {
		IdvApiModel.getInstance().checkId(
				ApiBuilder.build()
						.param(requestData)
						.context(activity)
						.command(108),
				this);
	}
}
