package com.dalsabex.libproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnoro.sdk.R;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.callback.DebouncedClickListener;
import com.dalsabex.libproject.config.AppConfig;
import com.dalsabex.libproject.http.callback.VerifyCallback;
import com.dalsabex.libproject.http.task.LivenessTask;
import com.dalsabex.libproject.livelib.enums.Permissions;
import com.dalsabex.libproject.livelib.permission.PermissionCallback;
import com.dalsabex.libproject.livelib.permission.PermissionRequester;
import com.dalsabex.libproject.livelib.util.FileUtil;
import com.dalsabex.libproject.livelib.util.SoundPlayer;
import com.dalsabex.libproject.model.FrpApiModel;
import com.dalsabex.libproject.model.basebean.ApiBuilder;
import com.dalsabex.libproject.model.basebean.BaseResponseBean;

/**
 * Start screen of the liveness check. onCreate sets the layout and wires the start and play
 * buttons, then calls loadWebLinks, requestConfig and submitRequest in that order. All three read
 * requestData, which must already come from loadRequestData, and its language must be non-null.
 * The web link chosen from the bundled FRPConfig.json can be replaced by server tutorial URLs once
 * the config request succeeds. Starting the check opens FRPLiveCheckActivity and closes this
 * screen, while the play button opens FrpWebActivity on top of it.
 */
public class FRPIndexActivity extends BaseActivity {
    private FRPRequestData requestData;
    private TextView playButton;
    private TextView startButton;
    private String language;

    /**
     * Reads the bundled FRPConfig.json and picks webLinkE, webLinkT or webLinkS by the language
     * letter. Any other letter returns early and leaves AppConfig.currentWebLink as it was.
     */
    private void loadWebLinks() {
        //启动动画链接
        String json=FileUtil.readFile("FRPConfig.json",getApplicationContext());
        JSONObject jsonObject=JSON.parseObject(json);
        language=requestData.getLanguage();
        String key;
        if(language.equals("E")){
            key="webLinkE";
        }else if(language.equals("T")){
            key="webLinkT";
        }else if(language.equals("S")){
            key="webLinkS";
        }else{
            return;
        }
        AppConfig.currentWebLink = jsonObject.getString(key);
    }


    private void requestConfig() {
        // Fetches server switches through LivenessTask. A failure is ignored, so the screen keeps
        // the link and button state it already has.
        new LivenessTask(this,requestData, new VerifyCallback() {

            @Override
            public void onSuccess(BaseResponseBean baseResponseBean) {
                String voiceOnOff = baseResponseBean.getVoiceOnOff();
                String videoOnOff = baseResponseBean.getVideoOnOff();

                //进入视频教程
                String tutorialVideoUrlE = baseResponseBean.getTutorialVideoUrlE();
                String tutorialVideoUrlS = baseResponseBean.getTutorialVideoUrlS();
                String tutorialVideoUrlT = baseResponseBean.getTutorialVideoUrlT();

                String mbkhkTrackOnOff = baseResponseBean.getMbkhkTrackOnOff();
                String trackingFlag = baseResponseBean.getTrackingFlag();
                // Exact matches only: "true" turns tracking on, while "TRUE" or null leaves it
                // off, and the mbkhk switch needs exactly "ON".
                AppConfig.isTracking="true".equals(trackingFlag);
                AppConfig.mbkhkTrackEnabled="ON".equals(mbkhkTrackOnOff);

                //关闭欢迎语音
                if(AppConfig.ON_VALUE.equals(voiceOnOff)){
                    SoundPlayer.getInstance().release();
                }

                //关闭动画链接
                if(AppConfig.ON_VALUE.equals(videoOnOff)){
                    playButton.setVisibility(View.GONE);
                }
                // Server tutorials replace the local link only when all three URLs are present. E
                // and S pick their own URL, and every other language, including those loadWebLinks
                // skipped, gets the T URL.
                if(!TextUtils.isEmpty(tutorialVideoUrlE)&&!TextUtils.isEmpty(tutorialVideoUrlS)&&!TextUtils.isEmpty(tutorialVideoUrlT)){
                    if(language.equals("E")){
                        AppConfig.currentWebLink=tutorialVideoUrlE;
                    }else if(language.equals("S")){
                        AppConfig.currentWebLink=tutorialVideoUrlS;
                    }else {
                        AppConfig.currentWebLink=tutorialVideoUrlT;
                    }
                }
                AppConfig.isMp4Tutorial=AppConfig.currentWebLink.endsWith(".mp4");
            }

            @Override
            public void onFailure(String code, String msg) {

            }
        }).execute();
    }

    private void submitRequest() {
        // Sends requestData as a log entry through FrpApiModel; nothing here reads a response.
        FrpApiModel.getInstance().sendLog(ApiBuilder.build().param(requestData));
    }

    private void initViews() {
        startButton = (TextView) findViewById(R.id.tvStart);
        playButton = (TextView) findViewById(R.id.tvPlay);

        // Both buttons use DebouncedClickListener, so taps less than a second apart after an
        // accepted tap are dropped.
        startButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                //开始video活体检测
                PermissionRequester.of(FRPIndexActivity.this)
                        .setPermissions(Permissions.CAMERA.getPermission())
                        .request(new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // Both buttons are disabled before launching, so no further tap
                                // can start a second check while this screen finishes.
                                startButton.setEnabled(false);
                                playButton.setEnabled(false);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("FRPRequestData",requestData);
                                launchActivity(FRPLiveCheckActivity.class,bundle);
                                finish();
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
            }
        });

        playButton.setOnClickListener(new DebouncedClickListener(){

            @Override
            public void onDebouncedClick(View v) {
                // Start is disabled at once and enabled again when the delayed task runs 500 ms
                // later, just as the web screen opens.
                startButton.setEnabled(false);
                //加载WebView
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setEnabled(true);
                        // Sets web-link mode and stops the sound player before FrpWebActivity
                        // opens, and passes the same requestData in its bundle.
                        AppConfig.isWebLinkMode=true;
                        SoundPlayer.getInstance().stop();
                        Intent intent=new Intent(FRPIndexActivity.this,FrpWebActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("FRPRequestData",requestData);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                },500);
            }
        });
    }

    @Override
    protected FRPRequestData loadRequestData() {
        // requestData is read by loadWebLinks, requestConfig and submitRequest.
        requestData = (FRPRequestData) getIntent().getSerializableExtra("FRPRequestData");
        return requestData;
    }

    @Override
    public void quitSdk() {
        reportQuit();
    }

    private void reportQuit() {
        // The exit dialog receives the fixed code "PJ001" with the message "SDK：QUIT".
        showExitDialog("PJ001","SDK：QUIT");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudwalk_layout_facedect_start);
        initViews();
        setTitle(R.string.cloudwalk_live_title);
        //启动动画链接
        loadWebLinks();
        requestConfig();
        submitRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared SoundPlayer so playback does not continue after the screen is gone.
        SoundPlayer.getInstance().stop();

    }
}
