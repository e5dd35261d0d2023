/*
 * Holds the fields of one server reply as plain strings, filled and read through getter and setter
 * pairs with no parsing, checks or defaults, so any field that is never set stays null. The outer
 * class carries the result and message, on/off switches, tutorial video links, and numbered token
 * and sequence values. The nested RequestResult is a separate holder with its own, partly
 * overlapping set of fields, and the outer class does not reference it here. Both implement
 * Serializable, so instances can pass through Java serialization.
 */
package com.dalsabex.libproject.model.basebean;

import java.io.Serializable;

/**
 * 
 * 请求报文返回的封装类
 *
 */
@SuppressWarnings("serial")
public class BaseResponseBean implements Serializable {

	/**
	 * Result status text from the reply; like every field here it is kept as a String, and nothing
	 * in this class interprets it.
	 */
	private String result;
	
	private String message;

	/**
	 * The on/off switches and the tracking flag are stored as given; whatever values mean on or
	 * off is decided by the code that reads them, not here.
	 */
	private String videoOnOff;
	private String voiceOnOff;
	private String trackingFlag;

	/**
	 * The three tutorial video URLs are separate fields with no shared lookup, so code that picks
	 * one must call the matching getter itself.
	 */
	private String mbkhkTrackOnOff;
	private String tutorialVideoUrlT;
	private String tutorialVideoUrlS;
	private String tutorialVideoUrlE;
	
	/**
	 * Unlike the fields above, these are public and also have getters and setters, so they can be
	 * read or written directly or through the accessors; both paths touch the same field.
	 */
	public String tokenEncry2;
	public String tokenEncry3;
	
	public String frpSeqNum2;
	public String frpSeqNum3;

	/**
	 * Twelve numbered slots instead of an array: each index has its own field and accessor pair.
	 * Adding a slot means adding a field, a getter and a setter, and code that walks the slots
	 * must name each one.
	 */
	public String selfieSeqNum1;
	public String selfieSeqNum2;
	public String selfieSeqNum3;
	public String selfieSeqNum4;
	public String selfieSeqNum5;
	public String selfieSeqNum6;
	public String selfieSeqNum7;
	public String selfieSeqNum8;
	public String selfieSeqNum9;
	public String selfieSeqNum10;
	public String selfieSeqNum11;
	public String selfieSeqNum12;
	/**
	 * Same twelve-slot layout for the tokens; nothing in this class ties a token to the sequence
	 * number with the same index.
	 */
	public String selfieToken1;
	public String selfieToken2;
	public String selfieToken3;
	public String selfieToken4;
	public String selfieToken5;
	public String selfieToken6;
	public String selfieToken7;
	public String selfieToken8;
	public String selfieToken9;
	public String selfieToken10;
	public String selfieToken11;
	public String selfieToken12;
	

	/**
	 * Each getter returns its field as stored, null if never set, and each setter overwrites it
	 * without checks.
	 */
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getVideoOnOff() {
		return videoOnOff;
	}
	public void setVideoOnOff(String videoOnOff) {
		this.videoOnOff = videoOnOff;
	}
	public String getVoiceOnOff() {
		return voiceOnOff;
	}
	public void setVoiceOnOff(String voiceOnOff) {
		this.voiceOnOff = voiceOnOff;
	}
	public String getTrackingFlag() {
		return trackingFlag;
	}
	public void setTrackingFlag(String trackingFlag) {
		this.trackingFlag = trackingFlag;
	}
	public String getMbkhkTrackOnOff() {
		return mbkhkTrackOnOff;
	}
	public void setMbkhkTrackOnOff(String mbkhkTrackOnOff) {
		this.mbkhkTrackOnOff = mbkhkTrackOnOff;
	}
	public String getTutorialVideoUrlT() {
		return tutorialVideoUrlT;
	}
	public void setTutorialVideoUrlT(String tutorialVideoUrlT) {
		this.tutorialVideoUrlT = tutorialVideoUrlT;
	}
	public String getTutorialVideoUrlS() {
		return tutorialVideoUrlS;
	}
	public void setTutorialVideoUrlS(String tutorialVideoUrlS) {
		this.tutorialVideoUrlS = tutorialVideoUrlS;
	}
	public String getTutorialVideoUrlE() {
		return tutorialVideoUrlE;
	}
	public void setTutorialVideoUrlE(String tutorialVideoUrlE) {
		this.tutorialVideoUrlE = tutorialVideoUrlE;
	}
	public String getTokenEncry2() {
		return tokenEncry2;
	}
	public void setTokenEncry2(String tokenEncry2) {
		this.tokenEncry2 = tokenEncry2;
	}
	public String getTokenEncry3() {
		return tokenEncry3;
	}
	public void setTokenEncry3(String tokenEncry3) {
		this.tokenEncry3 = tokenEncry3;
	}
	public String getFrpSeqNum2() {
		return frpSeqNum2;
	}
	public void setFrpSeqNum2(String frpSeqNum2) {
		this.frpSeqNum2 = frpSeqNum2;
	}
	public String getFrpSeqNum3() {
		return frpSeqNum3;
	}
	public void setFrpSeqNum3(String frpSeqNum3) {
		this.frpSeqNum3 = frpSeqNum3;
	}
	
	/**
	 * The numbered setters take a parameter named str but otherwise behave like the accessors
	 * above.
	 */
	public String getSelfieSeqNum1() {
		return selfieSeqNum1;
	}
	public void setSelfieSeqNum1(String str) {
		this.selfieSeqNum1 = str;
	}
	public String getSelfieSeqNum2() {
		return selfieSeqNum2;
	}
	public void setSelfieSeqNum2(String str) {
		this.selfieSeqNum2 = str;
	}
	public String getSelfieSeqNum3() {
		return selfieSeqNum3;
	}
	public void setSelfieSeqNum3(String str) {
		this.selfieSeqNum3 = str;
	}
	public String getSelfieSeqNum4() {
		return selfieSeqNum4;
	}
	public void setSelfieSeqNum4(String str) {
		this.selfieSeqNum4 = str;
	}
	public String getSelfieSeqNum5() {
		return selfieSeqNum5;
	}
	public void setSelfieSeqNum5(String str) {
		this.selfieSeqNum5 = str;
	}
	public String getSelfieSeqNum6() {
		return selfieSeqNum6;
	}
	public void setSelfieSeqNum6(String str) {
		this.selfieSeqNum6 = str;
	}
	public String getSelfieSeqNum7() {
		return selfieSeqNum7;
	}
	public void setSelfieSeqNum7(String str) {
		this.selfieSeqNum7 = str;
	}
	public String getSelfieSeqNum8() {
		return selfieSeqNum8;
	}
	public void setSelfieSeqNum8(String str) {
		this.selfieSeqNum8 = str;
	}
	public String getSelfieSeqNum9() {
		return selfieSeqNum9;
	}
	public void setSelfieSeqNum9(String str) {
		this.selfieSeqNum9 = str;
	}
	public String getSelfieSeqNum10() {
		return selfieSeqNum10;
	}
	public void setSelfieSeqNum10(String str) {
		this.selfieSeqNum10 = str;
	}
	public String getSelfieSeqNum11() {
		return selfieSeqNum11;
	}
	public void setSelfieSeqNum11(String str) {
		this.selfieSeqNum11 = str;
	}
	public String getSelfieSeqNum12() {
		return selfieSeqNum12;
	}
	public void setSelfieSeqNum12(String str) {
		this.selfieSeqNum12 = str;
	}
	
	public String getSelfieToken1() {
		return selfieToken1;
	}
	public void setSelfieToken1(String str) {
		this.selfieToken1 = str;
	}
	public String getSelfieToken2() {
		return selfieToken2;
	}
	public void setSelfieToken2(String str) {
		this.selfieToken2 = str;
	}
	public String getSelfieToken3() {
		return selfieToken3;
	}
	public void setSelfieToken3(String str) {
		this.selfieToken3 = str;
	}
	public String getSelfieToken4() {
		return selfieToken4;
	}
	public void setSelfieToken4(String str) {
		this.selfieToken4 = str;
	}
	public String getSelfieToken5() {
		return selfieToken5;
	}
	public void setSelfieToken5(String str) {
		this.selfieToken5 = str;
	}
	public String getSelfieToken6() {
		return selfieToken6;
	}
	public void setSelfieToken6(String str) {
		this.selfieToken6 = str;
	}
	public String getSelfieToken7() {
		return selfieToken7;
	}
	public void setSelfieToken7(String str) {
		this.selfieToken7 = str;
	}
	public String getSelfieToken8() {
		return selfieToken8;
	}
	public void setSelfieToken8(String str) {
		this.selfieToken8 = str;
	}
	public String getSelfieToken9() {
		return selfieToken9;
	}
	public void setSelfieToken9(String str) {
		this.selfieToken9 = str;
	}
	public String getSelfieToken10() {
		return selfieToken10;
	}
	public void setSelfieToken10(String str) {
		this.selfieToken10 = str;
	}
	public String getSelfieToken11() {
		return selfieToken11;
	}
	public void setSelfieToken11(String str) {
		this.selfieToken11 = str;
	}
	public String getSelfieToken12() {
		return selfieToken12;
	}
	public void setSelfieToken12(String str) {
		this.selfieToken12 = str;
	}

	/**
	 * Static nested class, so it can be created without an outer instance and does not carry one
	 * when serialized. Like the outer class it declares no serialVersionUID, so the runtime
	 * computes one from the class shape, and adding or removing a field can make previously
	 * serialized copies unreadable.
	 */
	public static class RequestResult implements Serializable {

		private String videoOnOff;

		private String voiceOnOff;

		private String trackingFlag;

		/**
		 * Three encrypted token slots here, while the outer class has only slots 2 and 3; each
		 * class keeps its own copies, with no link between them.
		 */
		private String tokenEncry1;

		private String tokenEncry2;

		private String tokenEncry3;

		private String metaDataEncry;

		private String metaDataNum;

		private String idvSeqNum1;

		private String idvSeqNum2;

		private String idvSeqNum3;

		private String idvSeqNum4;

		/**
		 * FID slots exist only for indexes 1 and 4, while sequence numbers run from 1 to 4.
		 */
		private String idvFID1;

		private String idvFID4;

		private String ewahkTrackOnOff;

		private String idvTncPrompt2;

		private String importantNotice;

		private String tutorialVideoUrlT;

		private String tutorialVideoUrlS;

		private String tutorialVideoUrlE;

		/**
		 * The only array field in either class.
		 */
		private String[] deviceModelList;

		/**
		 * Uses the C-style array declarator after the parameter list, which Java treats the same
		 * as declaring String[] as the return type. It returns the stored array itself, so changes
		 * the caller makes show through this object.
		 */
		public String getDeviceModelList()[]{
			return deviceModelList;

		}

		public String getEwahkTrackOnOff() {
			return ewahkTrackOnOff;
		}

		public String getIdvFID1() {
			return idvFID1;
		}

		public String getIdvFID4() {
			return idvFID4;
		}

		public String getIdvSeqNum1() {
			return idvSeqNum1;
		}

		public String getIdvSeqNum2() {
			return idvSeqNum2;
		}

		public String getIdvSeqNum3() {
			return idvSeqNum3;
		}

		public String getIdvSeqNum4() {
			return idvSeqNum4;
		}

		public String getIdvTncPrompt2() {
			return idvTncPrompt2;
		}

		public String getImportantNotice() {
			return importantNotice;
		}

		public String getMetaDataEncry() {
			return metaDataEncry;
		}

		public String getMetaDataNum() {
			return metaDataNum;
		}

		public String getTokenEncry1() {
			return tokenEncry1;
		}

		public String getTokenEncry2() {
			return tokenEncry2;
		}

		public String getTokenEncry3() {
			return tokenEncry3;
		}

		public String getTrackingFlag() {
			return trackingFlag;
		}

		public String getTutorialVideoUrlE() {
			return tutorialVideoUrlE;
		}

		public String getTutorialVideoUrlS() {
			return tutorialVideoUrlS;
		}

		public String getTutorialVideoUrlT() {
			return tutorialVideoUrlT;
		}

		public String getVideoOnOff() {
			return videoOnOff;
		}

		public String getVoiceOnOff() {
			return voiceOnOff;
		}
		/**
		 * Stores the given array reference without copying, so later changes to the caller's array
		 * are seen here; null is accepted.
		 */
		public void setDeviceModelList(String[] deviceModelList) {
			this.deviceModelList = deviceModelList;
		}

		public void setEwahkTrackOnOff(String ewahkTrackOnOff) {
			this.ewahkTrackOnOff = ewahkTrackOnOff;
		}

		public void setIdvFID1(String idvFID1) {
			this.idvFID1 = idvFID1;
		}

		public void setIdvFID4(String idvFID4) {
			this.idvFID4 = idvFID4;
		}

		public void setIdvSeqNum1(String idvSeqNum1) {
			this.idvSeqNum1 = idvSeqNum1;
		}

		public void setIdvSeqNum2(String idvSeqNum2) {
			this.idvSeqNum2 = idvSeqNum2;
		}

		public void setIdvSeqNum3(String idvSeqNum3) {
			this.idvSeqNum3 = idvSeqNum3;
		}

		public void setIdvSeqNum4(String idvSeqNum4) {
			this.idvSeqNum4 = idvSeqNum4;
		}

		public void setIdvTncPrompt2(String idvTncPrompt2) {
			this.idvTncPrompt2 = idvTncPrompt2;
		}

		public void setImportantNotice(String importantNotice) {
			this.importantNotice = importantNotice;
		}

		public void setMetaDataEncry(String metaDataEncry) {
			this.metaDataEncry = metaDataEncry;
		}

		public void setMetaDataNum(String metaDataNum) {
			this.metaDataNum = metaDataNum;
		}

		public void setTokenEncry1(String tokenEncry1) {
			this.tokenEncry1 = tokenEncry1;
		}

		public void setTokenEncry2(String tokenEncry2) {
			this.tokenEncry2 = tokenEncry2;
		}

		public void setTokenEncry3(String tokenEncry3) {
			this.tokenEncry3 = tokenEncry3;
		}

		public void setTrackingFlag(String trackingFlag) {
			this.trackingFlag = trackingFlag;
		}

		public void setTutorialVideoUrlE(String tutorialVideoUrlE) {
			this.tutorialVideoUrlE = tutorialVideoUrlE;
		}

		public void setTutorialVideoUrlS(String tutorialVideoUrlS) {
			this.tutorialVideoUrlS = tutorialVideoUrlS;
		}

		public void setTutorialVideoUrlT(String tutorialVideoUrlT) {
			this.tutorialVideoUrlT = tutorialVideoUrlT;
		}

		/**
		 * Like every setter in this class, it overwrites the field with no check, so passing null
		 * clears it.
		 */
		public void setVideoOnOff(String videoOnOff) {
			this.videoOnOff = videoOnOff;
		}

		public void setVoiceOnOff(String voiceOnOff) {
			this.voiceOnOff = voiceOnOff;
		}
	}
}
