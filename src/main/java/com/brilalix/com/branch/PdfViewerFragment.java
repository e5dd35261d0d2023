/*
 * Shows a PDF fetched from a URL given in the fragment arguments. initListeners asks ServerApi for
 * it with a PdfHandler, and that handler's message either fills the error area or stores the
 * bytes, loads them into the PDFView and shows the download button when OpenPdfPresenter allows
 * it. Download saves the stored bytes, asking for storage permission first under request code 4100
 * and finishing in onGranted or onActivityResult.
 */
package com.brilalix.com.branch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.webbridge.OpenPdfPresenter;
import com.brilalix.com.widget.pdfviewer.PDFView;

import java.lang.ref.WeakReference;
import java.util.List;

public class PdfViewerFragment extends BaseFragment {
    /**
     * Title
     */
    private TextView titleView;
    /**
     * PDFView
     */
    private PDFView pdfView;
    /**
     * Close button
     */
    private FrameLayout closeButton;

    /**
     * byte array of pdf
     */
    private byte[] pdfData;
    /**
     * Error message container
     */
    private LinearLayout errorLayout;
    /**
     * Error message content
     */
    private TextView errorView;
    /**
     * download pdf
     */
    private FrameLayout downloadButton;

    /**
     * Download pdf
     */
    private void savePdf() {
        // pdfData stays null until PdfHandler receives data, so nothing is saved before a PDF has
        // loaded.
        if (pdfData != null) {
            OpenPdfPresenter.getInstance().downloadPdf(getContext(), pdfData);
        }
    }

    @Override
    public void initView(View container, Bundle savedInstanceState) {
        pdfView = container.findViewById(R.id.pdfView);
        closeButton = container.findViewById(R.id.flClose);
        titleView = container.findViewById(R.id.tvTitle);
        errorView = container.findViewById(R.id.tvErrorMsg);
        errorLayout = container.findViewById(R.id.llError);
        downloadButton = container.findViewById(R.id.flDownload);
        // Content descriptions come from LanguageUtil so the accessibility labels follow the app
        // language.
        closeButton.setContentDescription(LanguageUtil.getLocalizedString(getContext(), R.string.close));
        downloadButton.setContentDescription(LanguageUtil.getLocalizedString(getContext(), R.string.download));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_pdfviewer;
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedPermissions) {
        super.onGranted(requestCode, grantedPermissions);
        // Only the storage request made by the download button uses 4100; other grants are left to
        // the base class.
        if (requestCode == 4100) {
            savePdf();
        }
    }

    @Override
    public void initListeners() {
        // Without arguments no request is sent and the title is not set.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String title = bundle.getString("title");
            String url = bundle.getString("url");
            // A missing "isGet" defaults to true; it is passed with the URL to
            // requestAuthorization.
            boolean isGet = bundle.getBoolean("isGet", true);
            titleView.setText(title);

            ServerApi.getInstance().requestAuthorization(getContext(), isGet, new PdfHandler(this), url);
        }
    }

    @Override
    public void initData() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().goBackFragment(true);
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the PDF has arrived are ignored. Request code 4100 is shared with
                // onActivityResult and onGranted.
                if (pdfData != null) {
                    if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                        savePdf();
                    } else {
                        PermissionHelper.requestPermission(PdfViewerFragment.this, Permissions.WRITE_EXTERNAL_STORAGE, 4100, PdfViewerFragment.this);
                    }
                }
            }
        });
    }

    @Override
    public boolean isFullScreen() {
        // Leaves with goBackFragment(true) and returns true to the caller.
        getMainActivity().goBackFragment(true);
        return true;
    }

    private class PdfHandler extends Handler {
        private WeakReference<BaseFragment> fragmentRef;

        public PdfHandler(BaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores every message except what == 281. The download button is hidden first so it
            // reappears only for loaded data with download allowed; an error message wins over
            // data, no data shows the presenter's default error, and loading is hidden for each
            // handled message, even when the bundle is null.
            if (msg.what == 281) {
                Bundle bundle = msg.getData();
                downloadButton.setVisibility(View.GONE);
                if (bundle != null) {
                    String errMsg = bundle.getString("errorMsg");
                    byte[] data = bundle.getByteArray("data");
                    if (!TextUtils.isEmpty(errMsg)) {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorView.setText(errMsg);
                    } else {
                        if (data != null) {
                            pdfData = data;
                            // Compared as the string "true", so null or any other value keeps the
                            // button hidden.
                            if ("true".equals(OpenPdfPresenter.getInstance().getCanDownload())) {
                                downloadButton.setVisibility(View.VISIBLE);
                            }
                            pdfView.setVisibility(View.VISIBLE);
                            OpenPdfPresenter.getInstance().loadPdf(getContext(), pdfView, data);
                        } else {
                            errorLayout.setVisibility(View.VISIBLE);
                            errorView.setText(OpenPdfPresenter.getInstance().getDefaultErrorMsg());
                        }
                    }
                }
                getMainActivity().hideLoading();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rechecks the permission instead of reading resultCode, and saves only when storage
        // access is now granted.
        if (requestCode == 4100) {
            if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                savePdf();
            }
        }
    }
}
