package com.mitavik.mobile.rtr;

/**
 * Text capture service; engines from load do not create it.
 */
public interface ITextCaptureService extends IRecognitionService {
	interface Callback extends IRecognitionService.Callback {
	}
}
