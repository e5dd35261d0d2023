/*
 * Holds analytics events as a list of EventBean records, each with five text fields.
 * GaEventRecorder builds each EventBean from an event code, a formatted timestamp, the interval as
 * decimal text, a category from RandomUtils.classifyEventCode and the error message. It queues
 * them in GlobalConfig.pendingEvents.
 */
package com.alrodor.sdklibrary.bean;

import java.io.Serializable;
import java.util.List;

public class GAEventParams implements Serializable {
    /**
     * The list is kept by reference: the constructor and setData store the given list and getData
     * returns it, so later changes to that list show here.
     */
    public List<EventBean> data;

    public  GAEventParams(List<EventBean> data){
        this.data = data;
    }


    public List<EventBean> getData() {
        return data;
    }

    public void setData(List<EventBean> data) {
        this.data = data;
    }

    /**
     * Gives Object's default text, the class name and hash code, so no event content appears in
     * it.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * errorCode receives the errorMsg argument of GaEventRecorder.recordEvent, and interval is
     * text, e.g. 1500 arrives as "1500".
     */
    public static  class EventBean implements Serializable {
        private String code;
        private String time;
        private String interval;
        private String eventCategoryCode;
        private String errorCode;

        public EventBean(String code,String time,String interval,String eventCategoryCode,String errorCode){
            this.code = code;
            this.time = time;
            this.interval = interval;
            this.eventCategoryCode = eventCategoryCode;
            this.errorCode = errorCode;
        }


        public String getCode() {
            return code;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getEventCategoryCode() {
            return eventCategoryCode;
        }

        public String getInterval() {
            return interval;
        }

        public String getTime() {
            return time;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public void setEventCategoryCode(String eventCategoryCode) {
            this.eventCategoryCode = eventCategoryCode;
        }

        public void setInterval(String interval) {
            this.interval = interval;
        }

        public void setTime(String time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
