/*
 * Thin entry point that forwards chat-file download and upload to ChatApi unchanged. It also
 * defines FileType2, whose extension string ChatApi.uploadFile sends as the filetype parameter.
 */
package com.belnoro.sdk.http;

import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.task.HttpUtils;

/**
 * request  网络请求
 */
public class HttpFacade {

    public static void fetchChatFile(ChatMessage chatMessage, HttpUtils.StreamCallBack streamCallBack) {
        ChatApi.fetchChatFile(chatMessage, streamCallBack);
    }

    public static void uploadFile(FileType2 fileType, String filePath, HttpUtils.StringCallBack stringCallBack) {
        ChatApi.uploadFile(fileType, filePath, stringCallBack);
    }

    //上传附件的附件类型
    public static enum FileType2 {
        IMAGE(0, "jpg"),
        VOICE(1, "mp3"),
        VIDEO(2, "mp4"),
        DOC(3, "doc"),
        DOCX(4, "docx"),
        PDF(5, "pdf"),
        XLS(6, "xls"),
        XLSX(7, "xlsx"),
        PPT(8, "ppt"),
        PPTX(9, "pptx"),
        TXT(10, "txt"),
        RTF(11, "rtf"),
        XPS(12, "xps"),
        KEY(13, "key"),
        NUMBER(14, "numbers"),
        PAGE(15, "pages"),
        CSV(16, "csv");
        /**
         * index runs from 0 to 16 in declaration order, matching ordinal(). The setters change a
         * constant for the whole process, so every later upload of that type sees the new value.
         */
        private int index;
        private String type;

        FileType2(int index, String type) {
            this.index = index;
            this.type = type;
        }

        public int getIndex() {
            return index;
        }

        public String getType() {
            return type;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setType(String type) {
            this.type = type;
        }

    }
}
