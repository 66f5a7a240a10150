/*
 * Runs an activity sign-up screen. It loads the user's sign-up state from the server, takes an
 * avatar picture and the entrant's details, and records a voice take that the server mixes with a
 * chosen backing track before the work is submitted. Server replies decide which of four panels
 * (firstView to fourView) is shown, and a sign-up that can already be displayed redirects to
 * ActivityUserFragment. The recorder button follows recorderBtnStatus, and isPlayRecorder says
 * whether the one shared mediaPlayer holds the mixed work or a backing-track preview.
 * isChangeConfig marks a changed track or volume so that the next play asks for a new mix, while a
 * main-thread Handler re-posts a 200 ms timer that animates a ripple image and the progress bar.
 */
package cn.com.torleren.xiaohe.ActivityFragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.core.content.FileProvider;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.CropImage.CropImage;
import cn.com.torleren.xiaohe.Util.FunctionCallback;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.View.PlayAndChoiceDialogView;
import cn.com.torleren.xiaohe.View.PopUpWithChoiceView;
import cn.com.torleren.xiaohe.View.WebImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click listener set in bindView is this fragment, so all taps go through onClick and are
 * dispatched by view id.
 */
public class ActivityJoinUpFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Activity id taken from the fragment arguments and sent with every request.
     */
    private String id;
    /**
     * Backing-track list from signupInfo, one object per track with name and src. The
     * accompaniment dialog is built from it.
     */
    private JSONArray accompany;
    /**
     * Existing sign-up record from the server. When it holds an id, joinActivity accepts a submit
     * without a new picture.
     */
    private JSONObject join;
    private TextView titleTextView;
    private LinearLayout firstView;
    private LinearLayout secondView;
    private LinearLayout thirdView;
    private LinearLayout fourView;
    private WebImageView avatarView;
    private EditText nameEdit;
    private EditText telephoneEdit;
    private EditText workEdit;
    private LinearLayout playLinear;
    private TextView recordDuration;
    private TextView nextActionTip;
    private TextView beginTimeView;
    private TextView endTimeView;
    private SeekBar processBar;
    private LinearLayout configView;
    private SeekBar voiceSeekBar;
    private SeekBar accompanySeekBar;
    private Button uploadRecordBtn;
    private ProgressBar preparePlay;
    private ImageView recordVoice;
    private ImageView recordRipple;

    /**
     * Set after the first redirect to the user centre, so a later resume that still finds no user
     * closes the screen.
     */
    private Boolean isRedirectLogin = false;
    /**
     * Avatar file: the camera's output or a copy of the album pick. Its path goes to the cropper,
     * and joinActivity uploads it.
     */
    private File mFileTemp;

    /**
     * Local .aac file of the latest take. It is uploaded for the first mix and deleted when the
     * take is removed.
     */
    private String recorderFilePath;
    private MediaRecorder mMediaRecorder;
    /**
     * Ripple levels by elapsed time, keyed "k" plus milliseconds since recording began. Filled on
     * each recording tick and looked up again during playback.
     */
    private JSONObject timeRipples;
    /**
     * While recording this is the start time. While playing it is moved back by the track
     * position, so now minus beginTime equals the position.
     */
    private long beginTime;
    private Boolean isPlayRecorder = true;  //是否播放录音作品
    private Boolean isChangeConfig = false; //更改了音乐、音量配置，需要重新合成作品
    /**
     * Single player shared by work playback and track previews. It is null whenever released.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // currentView is a field of the base fragment. Every later findViewById depends on this
        // inflate.
        currentView = inflater.inflate(R.layout.activity_join_up, container, false);
        setTextViewText(R.id.appTitle, "活动报名");
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        currentView.findViewById(R.id.shareBtn).setVisibility(View.GONE);
        // The fragment must be created with arguments holding "id", because getArguments() is used
        // without a null check.
        id = getArguments().getString("id");

        // Views have to be bound here, before onResume's request callback touches configView, the
        // edit fields and the panels.
        bindView();
        playOrPauseMusic(MusicStatus.STOP);
        return currentView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The user id is read on each resume, so the check below also runs after coming back from
        // the user centre or from a picker.
        final String userId = getUserId();
        // With no user, the first resume opens the user centre. If the user comes back still
        // without an id, the screen closes instead of redirecting again (posted, as a back press
        // cannot run while the fragments are being resumed).
        if(userId.length() == 0) {
            if(isRedirectLogin) mHandler.post(this::historyBack);
            else{
                isRedirectLogin = true;
                doUserCenter();
            }
        }else{
            // Request bodies are lists of two-element [key, value] lists, which is the shape
            // request takes here and in the other calls.
            ArrayList<ArrayList> bodyParams = new ArrayList<>();
            bodyParams.add(new ArrayList<String>() {{
                add("userId");
                add(userId);
            }});
            bodyParams.add(new ArrayList<String>() {{
                add("id");
                add(id);
            }});
            // The reply is read in order: info.accompany, info.title, join, then isVerify. A
            // missing required key throws JSONException, which is only logged and skips all the
            // steps after it.
            request("Activity/signupInfo", bodyParams, new Function() {
                @Override
                public Object apply(Object param) {
                    try{
                        JSONObject jsonObject = (JSONObject) param;
                        JSONObject info = jsonObject.getJSONObject("info");
                        JSONArray accompany = info.getJSONArray("accompany");
                        ActivityJoinUpFragment.this.accompany = accompany;
                        // The first track becomes the default, so a mix made without opening the
                        // dialog still sends a track src.
                        if(accompany.length() > 0){
                            JSONObject first = accompany.getJSONObject(0);
                            String fileName = first.getString("name");
                            TextView title = configView.findViewById(R.id.accompanyText);
                            title.setText("伴奏：" + fileName);
                            accompanyFilePath = first.getString("src");
                        }else{  //无伴奏
                            // With no tracks, both the change button and the row holding the
                            // accompaniment volume bar are hidden.
                            configView.findViewById(R.id.changeAccompany).setVisibility(View.GONE);
                            LinearLayout parentView = (LinearLayout) configView.findViewById(R.id.accompanySeekBar).getParent();
                            parentView.setVisibility(View.GONE);
                        }
                        if(info.has("title")) {
                            titleTextView.setText(info.getString("title"));
                        }
                        JSONObject join = jsonObject.getJSONObject("join");
                        ActivityJoinUpFragment.this.join = join;
                        // A join with an id means the user has already signed up.
                        if(join.has("id")) {
                            if(join.getInt("display") == 1){ //已报名、作品可展示
                                ActivityUserFragment newFragment = new ActivityUserFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("id", id);
                                bundle.putString("vote", join.getString("id"));
                                newFragment.setArguments(bundle);
                                // Returning here ends the callback before the isVerify check,
                                // because this screen is being replaced.
                                redirectThenClose(newFragment);
                                return "";
                            }else {
                                // A sign-up that cannot be displayed yet is loaded into the fields
                                // so it can be edited and submitted again.
                                nameEdit.setText(join.getString("name"));
                                telephoneEdit.setText(join.getString("phone"));
                                workEdit.setText(join.getString("title"));
                                avatarView.setImageURL(join.getString("pic"));
                            }
                        }
                        // When isVerify is true only the fourth panel stays visible. getBoolean
                        // throws if the key is missing, which lands in the catch.
                        Boolean isVerify = jsonObject.getBoolean("isVerify");
                        if(isVerify) {
                            firstView.setVisibility(View.GONE);
                            secondView.setVisibility(View.GONE);
                            thirdView.setVisibility(View.GONE);
                            fourView.setVisibility(View.VISIBLE);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
    }
    /**
     * Caches the views and wires the listeners. processBar seeks the playing work, while both
     * volume bars share voiceBarListener, which only flags a new mix.
     */
    private void bindView(){
        titleTextView = currentView.findViewById(R.id.title);
        firstView = currentView.findViewById(R.id.firstView);
        secondView = currentView.findViewById(R.id.secondView);
        thirdView = currentView.findViewById(R.id.thirdView);
        fourView = currentView.findViewById(R.id.fourView);
        playLinear = currentView.findViewById(R.id.playLinear);
        configView = currentView.findViewById(R.id.configView);
        preparePlay = currentView.findViewById(R.id.preparePlay);
        recordVoice = currentView.findViewById(R.id.recordVoice);

        avatarView = currentView.findViewById(R.id.imageView);
        avatarView.setOnClickListener(this);
        currentView.findViewById(R.id.imageViewBtn).setOnClickListener(this);
        currentView.findViewById(R.id.joinBtn).setOnClickListener(this);
        currentView.findViewById(R.id.recorderBtn).setOnClickListener(this);

        nameEdit = currentView.findViewById(R.id.name);
        telephoneEdit = currentView.findViewById(R.id.telephone);
        workEdit = currentView.findViewById(R.id.work);

        recordRipple = currentView.findViewById(R.id.recordRipple);
        recordDuration = currentView.findViewById(R.id.recordDuration);
        beginTimeView = currentView.findViewById(R.id.beginTime);
        endTimeView = currentView.findViewById(R.id.endTime);
        nextActionTip = currentView.findViewById(R.id.nextActionTip);
        processBar = currentView.findViewById(R.id.processBar);
        voiceSeekBar = currentView.findViewById(R.id.voiceSeekBar);
        accompanySeekBar = currentView.findViewById(R.id.accompanySeekBar);

        processBar.setOnSeekBarChangeListener(seekBarListener);
        voiceSeekBar.setOnSeekBarChangeListener(voiceBarListener);
        accompanySeekBar.setOnSeekBarChangeListener(voiceBarListener);

        uploadRecordBtn = currentView.findViewById(R.id.uploadRecord);
        uploadRecordBtn.setOnClickListener(this);
        configView.findViewById(R.id.changeAccompany).setOnClickListener(this);
        configView.findViewById(R.id.accompany).setOnClickListener(this);
        configView.findViewById(R.id.voice).setOnClickListener(this);
        configView.findViewById(R.id.removeRecord).setOnClickListener(this);
    }
    /**
     * Shows a picture-source popup. The "secondItem" action opens the album and any other action
     * opens the camera, in both cases only after the storage and camera permissions (request code
     * 1011) are granted. A denial does nothing.
     */
    private void makePhotoOrPics(){
        // currentContext is filled lazily from getContext() when it is still null.
        if(currentContext == null) currentContext = getContext();
        PopUpWithChoiceView popUpWithChoiceView = new PopUpWithChoiceView(currentContext, R.layout.photo_or_pics_dialog, new PopUpWithChoiceView.OnPopViewItemClicked() {
            @Override
            public void clickedCallback(final String action) {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1011, "APP正在申请相机、相册（存储）权限，以实现报名参与我社朗读月活动，您可以点击“确定”按钮以便继续操作，或者“取消”按钮。",
                        new FunctionCallback.onCallback() {
                            @Override
                            public void granted() {
                                if(action.equals("secondItem")) grantedAuthToAlbum();
                                else grantedAuthToCamera();
                            }
                            @Override
                            public void denied() {

                            }
                        });
            }
        });
        popUpWithChoiceView.show();
    }

    /**
     * Album pick with request code 101. onActivityResult copies the returned content into a local
     * file.
     */
    private void grantedAuthToAlbum(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 101);
    }
    /**
     * Camera capture with request code 102. The camera writes straight into mFileTemp through
     * EXTRA_OUTPUT.
     */
    private void grantedAuthToCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        mFileTemp = new File(Environment.getExternalStorageDirectory(), "xiaohe_" + new Date().getTime() + ".jpg");

        try{
            // The file from createOriImageFile replaces the one built above. If it throws, the
            // earlier file is used.
            mFileTemp = createOriImageFile();
        }catch (IOException e){
            e.printStackTrace();
        }
        // FileProvider turns the file into a content URI. The authority string has to match a
        // provider declared for the app.
        Uri uri = FileProvider.getUriForFile(currentContext, "cn.com.torleren.xiaohe.provider", mFileTemp);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 102);
    }
    /**
     * Makes an OriPicture folder under the app's external Pictures directory when it is missing.
     * createTempFile adds a random part to the timestamp prefix, so two shots within the same
     * second still get different files.
     */
    private File createOriImageFile() throws IOException {
        String timeStamp = "xiaohe_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File dir = new File(currentContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture");
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return File.createTempFile(timeStamp, ".jpg", dir);
    }
    /**
     * Shown when recording permissions are refused.
     */
    private void deniedAuth(){
        toast(currentContext, "请先允许授权才能继续参与活动");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK is handled. Cancelled pickers and crops fall straight through to super.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 101:
                    try{
                        // The picked image arrives as a content URI, so it is copied into the
                        // app's files directory to give the cropper a plain path. Any failure,
                        // including a null Intent, shows a file-missing toast.
                        mFileTemp = new File(currentContext.getFilesDir(), "xiaohe_" + new Date().getTime() + ".jpg");
                        InputStream inputStream = currentContext.getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        photoClip();
                    }catch (Exception e){
                        toast(currentContext, "文件不存在");
                    }
                    break;
                case 102:
                    photoClip();
                    break;
                case 103:
                    //返回数据判断是否为null
                    String path = data.getStringExtra("image-path");
                    if(path == null) {
                        return;
                    }
                    // The bitmap is decoded from mFileTemp, which is the path handed to the
                    // cropper.
                    Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
                    avatarView.setImageBitmap(bitmap);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Copies in 1 KB chunks until read returns -1. The streams are not closed here, so the caller
     * closes them.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while((len = input.read(buffer)) != -1){
            output.write(buffer, 0, len);
        }
    }
    /**
     * Opens the cropper on mFileTemp with a 1:1 aspect and scaling. Its result comes back under
     * request code 103.
     */
    private void photoClip(){
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 103);
    }

    /**
     * Submits the sign-up. A picture is needed unless a join record with an id already exists, and
     * the checks run in order (name, mobile number, work title), each showing a toast and
     * returning before any request is sent.
     */
    public void joinActivity(){
        ArrayList<ArrayList> bodyParams = new ArrayList<>();
        String filePath;
        // A camera left without a shot leaves mFileTemp empty, which is no picture.
        if(mFileTemp != null && mFileTemp.length() > 0) filePath = mFileTemp.getPath();
        else filePath = "";
        // Example: a first sign-up with no picture shows the upload-picture toast, while editing
        // an existing join may keep its server picture and send no UPLOAD_FILE entry.
        if((join != null && join.has("id")) || !filePath.equals("")){
            final String recorderFilePathString = filePath;
            if(!filePath.equals("")) bodyParams.add(new ArrayList<String>(){{
                add("UPLOAD_FILE");
                add(recorderFilePathString);
            }});

            bodyParams.add(new ArrayList<String>(){{
                add("userId");
                add(getUserId());
            }});
            bodyParams.add(new ArrayList<String>(){{
                add("id");
                add(id);
            }});
            final String name = nameEdit.getText().toString().trim();
            final String telephone = telephoneEdit.getText().toString().trim();
            final String work = workEdit.getText().toString().trim();
            if(name.length() == 0){
                toast(currentContext,"请输入参赛者姓名");
                return;
            }
            if(!Common.isMobile(telephone)) {
                toast(currentContext,"手机格式不正确");
                return;
            }
            if(work.length() == 0){
                toast(currentContext,"请输入参赛者作品名");
                return;
            }
            bodyParams.add(new ArrayList<String>(){{
                add("name");
                add(name);
            }});
            bodyParams.add(new ArrayList<String>(){{
                add("telephone");
                add(telephone);
            }});
            bodyParams.add(new ArrayList<String>(){{
                add("work");
                add(work);
            }});
            bodyParams.add(new ArrayList<String>(){{
                add("action");
                add("join");
            }});
            // A "success" status moves to the second panel. Any other status leaves the form as it
            // is.
            request("Activity/signupInfo", bodyParams, new Function() {
                @Override
                public Object apply(Object param) {
                    try{
                        JSONObject jsonObject = (JSONObject) param;
                        if(jsonObject.getString("status").equals("success")){
                            firstView.setVisibility(View.GONE);
                            secondView.setVisibility(View.VISIBLE);
                            thirdView.setVisibility(View.GONE);
                            fourView.setVisibility(View.GONE);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }else toast(currentContext,"请先上传图片");
    }
    @Override
    public void onClick(View v) {
        // imageView and imageViewBtn share the picture chooser. The accompany and voice ids are
        // the two tabs of the settings panel.
        switch (v.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.imageView:
            case R.id.imageViewBtn:
                makePhotoOrPics();
                break;
            case R.id.joinBtn:
                joinActivity();
                break;
            case R.id.changeAccompany:
                changeAccompanyDialog();
                break;
            case R.id.accompany:
            case R.id.voice:
                changeAccompanyTabs(v.getId() == R.id.accompany);
                break;
            case R.id.recorderBtn:
                recordOrPlayAction();
                break;
            case R.id.removeRecord:
                removeRecord();
                break;
            case R.id.uploadRecord:
                uploadRecord();
                break;
        }
    }

    /**
     * The dialog reports each item with an action of confirm, cancel or play. Play previews a
     * track through the shared player with isPlayRecorder set to false, and the callback gets the
     * new playing state as a Boolean.
     */
    private void changeAccompanyDialog(){
        // A preview loads its track into accompanyFilePath, so the choice made before is kept here.
        final String chosenFilePath = accompanyFilePath;
        PlayAndChoiceDialogView playAndChoiceDialogView = new PlayAndChoiceDialogView(getContext(), accompany, new PlayAndChoiceDialogView.OnViewItemClicked() {
            @Override
            public void clickedCallback(JSONObject item, Function callback) {
                try{
                    String action = item.getString("action");
                    if(action.equals("confirm")) {
                        String name = item.getString("name");
                        TextView title = configView.findViewById(R.id.accompanyText);
                        title.setText("伴奏：" + name);
                        // This local variable shadows the field, so the field is written
                        // explicitly below.
                        String accompanyFilePath = item.getString("src");
                        // A re-mix is needed when the chosen source differs from the one chosen
                        // before. Picking the same track leaves isChangeConfig as it was.
                        if(!chosenFilePath.equals(accompanyFilePath)) isChangeConfig = true;
                        ActivityJoinUpFragment.this.accompanyFilePath = accompanyFilePath;
                        // With no take (state 0) the button stays on recording.
                        if(isChangeConfig && recorderBtnStatus != 0) {
                            recorderBtnStatus = 2;
                            updateRecordRipple(0);
                            nextActionTip.setText("合成并播放");
                        }
                        // Closing the dialog drops the preview player, so the next play of the
                        // work builds a fresh player.
                        releasePlayer(false);
                    }else if(action.equals("cancel")) {
                        // Example: with track A chosen, previewing B sets accompanyFilePath to B,
                        // and cancel restores A.
                        accompanyFilePath = chosenFilePath;
                        releasePlayer(false);
                    }else if(action.equals("play")) {
                        // If the player still holds the work, it is released before the preview
                        // takes it over.
                        if(isPlayRecorder && mediaPlayer != null) {
                            releasePlayer(false);
                        }
                        isPlayRecorder = false;

                        String path = item.getString("src");
                        Boolean isPlaying = false;
                        if(mediaPlayer != null) isPlaying = mediaPlayer.isPlaying();
                        // Tapping play on the track already loaded toggles pause and resume
                        // instead of loading it again.
                        if(accompanyFilePath.equals(path) && mediaPlayer != null) {
                            if(isPlaying) mediaPlayer.pause();
                            else {
                                mediaPlayer.start();
                            }
                            callback.apply(!isPlaying);
                        }else{
                            // A different track is loaded and started. initMediaPlayer calls back
                            // with true once playback starts and with false when the preview ends.
                            accompanyFilePath = path;
                            initMediaPlayer(new Function() {
                                @Override
                                public Object apply(Object param) {
                                    return callback.apply(param);
                                }
                            }, true);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        playAndChoiceDialogView.show();
    }

    /**
     * Shows one result panel and hides the other. The active tab gets the rounded tab drawable and
     * the other tab a transparent colour.
     */
    private void changeAccompanyTabs(Boolean showAccompany){
        configView.findViewById(R.id.accompanyResult).setVisibility(showAccompany ? View.VISIBLE : View.GONE);
        configView.findViewById(R.id.voiceResult).setVisibility(showAccompany ? View.GONE : View.VISIBLE);
        if(currentContext == null) currentContext = getContext();
        Resources resources = currentContext.getResources();
        configView.findViewById(R.id.accompany).setBackground(resources.getDrawable(showAccompany ? R.drawable.activity_join_up_tab_radius : R.color.tranparent, null));
        configView.findViewById(R.id.voice).setBackground(resources.getDrawable(showAccompany ? R.color.tranparent : R.drawable.activity_join_up_tab_radius, null));
    }
    /**
     * Button state: 0 ready to record, 1 recording, 2 take ready to mix or play, 3 playing the
     * work.
     */
    private int recorderBtnStatus = 0;
    /**
     * Every tap asks for the microphone and storage permissions (request code 1012). When they are
     * granted, the action is chosen by the current state.
     */
    private void recordOrPlayAction(){
        FunctionCallback.onCallback functionCallback = new FunctionCallback.onCallback() {
            @Override
            public void granted() {
                if(recorderBtnStatus == 0) startRecord();
                else if(recorderBtnStatus == 1) stopRecord();
                else if(recorderBtnStatus == 2) startPlayer();
                else if(recorderBtnStatus == 3) pausePlayer();
            }
            @Override
            public void denied() {
                deniedAuth();
            }
        };
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        }, 1012, "APP正在申请录音、文件存储权限，以实现报名参与我社朗读月活动，您可以点击“确定”按钮以便继续操作，或者“取消”按钮。", functionCallback);
    }
    /**
     * Records AAC_ELD audio in an ADTS container at 44.1 kHz, 96 kbps, stereo, into a timestamped
     * file under the app's external Music/activity folder. MediaRecorder needs the source, then
     * the output format, then the encoder and file, then prepare before start.
     */
    private void startRecord(){
        if(recorderBtnStatus != 0) return;
        if(mMediaRecorder == null) mMediaRecorder = new MediaRecorder();
        try{
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setAudioSamplingRate(44100);
            mMediaRecorder.setAudioEncodingBitRate(96000);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD);
            mMediaRecorder.setAudioChannels(2);
            String SDPath;
            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".aac";
            SDPath = currentContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/activity/";
            File fileFolder = new File(SDPath);
            if(!fileFolder.exists()) fileFolder.mkdirs();
            recorderFilePath = fileFolder.getAbsolutePath() + "/" + fileName;
            mMediaRecorder.setOutputFile(recorderFilePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            // The state moves to recording only after start succeeds. A failure leaves it at 0.
            recorderBtnStatus = 1;
            beginTime = System.currentTimeMillis();
            nextActionTip.setText("点击结束录音");
            configView.setVisibility(View.GONE);
            playLinear.setVisibility(View.GONE);
            uploadRecordBtn.setVisibility(View.GONE);
            recordDuration.setVisibility(View.VISIBLE);
            // Each take starts a fresh ripple map, so playback only finds levels from this take.
            timeRipples = new JSONObject();
            updateRecorderStatus();
        }catch (IllegalStateException e){
            recorderBtnStatus = 0;
            // releaseRecorder(true) also deletes the partial file and any mixed work on the
            // server.
            releaseRecorder(true);
            toast(currentContext, "录音失败");
        }catch (IOException e){
            recorderBtnStatus = 0;
            releaseRecorder(true);
            toast(currentContext, "录音失败了");
        }
    }
    /**
     * Posts to the main looper, so the timer's view updates run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The timer chain keeps going only while the state is 1 or 3. In any other state nothing
     * re-posts it and it stops.
     */
    private final Runnable mStatusTimer = new Runnable() {
        @Override
        public void run() {
            if(recorderBtnStatus == 1) updateRecorderStatus();
            else if(recorderBtnStatus == 3) updateMediaPlayerStatus();
        }
    };
    /**
     * Turns the peak amplitude into a ripple level: amplitude/100, then 10·log10 of it, truncated
     * and halved. Example: 1000 gives 10, which is 10 dB, which is level 5. 32767 gives 327, about
     * 25.1 dB, truncated to 25 and halved to 12, which shows the largest ripple. Peaks up to 199
     * give 0.
     */
    private void updateRecorderStatus(){
        if(mMediaRecorder == null) return;
        int time_volume_rate = 0;
        if(recorderBtnStatus == 1){
            int volume = mMediaRecorder.getMaxAmplitude() / 100;
            if(volume > 1){
                double db = (10 * Math.log10(volume));
                time_volume_rate = (int) db / 2;
            }
        }
        updateRecordRipple(time_volume_rate);
        // Re-posted every 200 ms while recording. The key written below uses the same tick spacing
        // that playback matches against.
        mHandler.postDelayed(mStatusTimer, 200);

        long nowTime = System.currentTimeMillis();
        long used = nowTime - beginTime;
        // Milliseconds are cast to int and turned into whole seconds before formatting.
        String usedTime = formatTime(((int)used) / 1000);
        recordDuration.setText(usedTime.substring(3));  //去掉小时位

        try {
            // Example: 1400 ms into the take at level 3 stores "k1400": 3.
            timeRipples.put("k" + used, time_volume_rate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Levels 0 to 9 pick the image with the same number. Any other value, including the 12 above,
     * uses record_ripple10.
     */
    private void updateRecordRipple(int rate){
        switch (rate) {
            case 0:
                recordRipple.setImageResource(R.mipmap.record_ripple0);
                break;
            case 1:
                recordRipple.setImageResource(R.mipmap.record_ripple1);
                break;
            case 2:
                recordRipple.setImageResource(R.mipmap.record_ripple2);
                break;
            case 3:
                recordRipple.setImageResource(R.mipmap.record_ripple3);
                break;
            case 4:
                recordRipple.setImageResource(R.mipmap.record_ripple4);
                break;
            case 5:
                recordRipple.setImageResource(R.mipmap.record_ripple5);
                break;
            case 6:
                recordRipple.setImageResource(R.mipmap.record_ripple6);
                break;
            case 7:
                recordRipple.setImageResource(R.mipmap.record_ripple7);
                break;
            case 8:
                recordRipple.setImageResource(R.mipmap.record_ripple8);
                break;
            case 9:
                recordRipple.setImageResource(R.mipmap.record_ripple9);
                break;
            default:
                recordRipple.setImageResource(R.mipmap.record_ripple10);
        }
    }
    /**
     * Ends the take and keeps the file. Setting isPlayRecorder and isChangeConfig makes the first
     * play upload and mix it. The length shown here comes from the wall clock until the server's
     * duration replaces it.
     */
    private void stopRecord(){
        releaseRecorder(false);
        recorderBtnStatus = 2;
        nextActionTip.setText("合成并播放");
        configView.setVisibility(View.VISIBLE);
        isPlayRecorder = isChangeConfig = true;
        long nowTime = System.currentTimeMillis();
        long used = nowTime - beginTime;
        String usedTime = formatTime((int)used / 1000).substring(3);  //去掉小时位
        recordDuration.setText(usedTime);
        recordRipple.setImageResource(R.mipmap.record_ripple0);

        playLinear.setVisibility(View.VISIBLE);
        uploadRecordBtn.setVisibility(View.VISIBLE);
        recordDuration.setVisibility(View.GONE);
        beginTimeView.setText("00:00");
        endTimeView.setText(usedTime);
        processBar.setProgress(0);
    }
    /**
     * stop() can throw a RuntimeException, for example when almost nothing was recorded, so the
     * catch resets before releasing. Either way the recorder ends up null.
     */
    private void releaseRecorder(Boolean removeFile){
        if(mMediaRecorder == null) return;
        try{
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }catch (RuntimeException e){
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // Removing the file also asks the server to delete the mixed work.
        if(removeFile){
            removeWorkPath();
            File file = new File(recorderFilePath);
            if(file.exists()) file.delete();
        }
    }
    /**
     * src of the chosen track. It briefly holds the src of whatever track is being previewed.
     */
    private String accompanyFilePath = "";
    /**
     * Server path of the mixed work. It stays empty until the first successful mix.
     */
    private String workPath = "";
    private Boolean isProcess = false;  //正在拖动进度条
    /**
     * The callback gets true when playback starts (needPlay), "prepared" when the player is ready
     * without playing, and false when a preview ends. reset, setDataSource and prepareAsync run on
     * a new thread, and the listeners fire later.
     */
    private void initMediaPlayer(final Function callback, final Boolean needPlay){
//        1）录音播放    isPlayRecorder = true
//        2）更改伴奏播放 isPlayRecorder = false
//        3）生成的作品合成 isPlayRecorder = true
        if(isPlayRecorder && recorderBtnStatus != 2) return; //isPlayRecorder表示当前正播放作品合成，recorderBtnStatus = 2表示当前作品已完成等待播放。
        // Made here on the main thread, so a tap there sees the player the loading thread uses.
        if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // The work URL gets a random query, so each load requests a different URL. A
                    // preview uses the track src unchanged.
                    String path = isPlayRecorder ? workPath + "?v=" + Math.random() : accompanyFilePath;
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            if(needPlay){
                                callback.apply(true);
                                mediaPlayer.start();
                            }else{
                                callback.apply("prepared");
                            }
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) { //播放结束
                            // When the work ends the button goes back to state 2. The tip reads
                            // mix-and-play if settings changed during playback, and play-work
                            // otherwise.
                            if(isPlayRecorder) {
                                recorderBtnStatus = 2;
                                updateRecordRipple(0);
                                nextActionTip.setText(isChangeConfig ? "合成并播放" : "点击播放作品");
                            }else {
                                callback.apply(false);
                            }
                        }
                    });
                    // Started once both listeners are set, so a quick prepare is not missed.
                    mediaPlayer.prepareAsync(); //异步加载
                } catch (IOException e) {
                    // A load failure releases the player. In work mode this also puts the button
                    // back to state 0.
                    releasePlayer(true);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * Plays the work. If the track or volumes changed it first asks the server for a new mix,
     * otherwise it replays the existing one. A preview player is dropped first, because the same
     * player is reused.
     */
    private void startPlayer(){
        if(!isPlayRecorder) releasePlayer(false);
        isPlayRecorder = true;
        if(recorderBtnStatus != 2) return;
        if(isChangeConfig){
            if(mediaPlayer != null){
                beginTimeView.setText("00:00");
                processBar.setProgress(0);
            }
            // Dropping the old player makes playWork build a new one for the new workPath.
            releasePlayer(false);
            ArrayList<ArrayList> bodyParams = new ArrayList<>();
            // The first mix uploads the local take. Later mixes reuse the server copy by sending
            // workPath as recorder.
            if(workPath.length() == 0) bodyParams.add(new ArrayList<String>() {{
                add("UPLOAD_FILE");
                add(recorderFilePath);
            }});
            else bodyParams.add(new ArrayList<String>() {{
                add("recorder");
                add(workPath);
            }});
            bodyParams.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});
            bodyParams.add(new ArrayList<String>() {{
                add("id");
                add(id);
            }});
            bodyParams.add(new ArrayList<String>() {{
                add("accompany");
                add(accompanyFilePath);
            }});
            // Both volume values are the raw progress of their seek bars.
            bodyParams.add(new ArrayList<String>() {{
                add("recorderVoice");
                add(voiceSeekBar.getProgress() + "");
            }});
            bodyParams.add(new ArrayList<String>() {{
                add("accompanyVoice");
                add(accompanySeekBar.getProgress() + "");
            }});
            final AlertDialog dialog = showLoading("作品合成中...");
            // The first callback handles replies and the second is given to request as well. Each
            // failure path, whether bad status, parse error or the second callback, shows the same
            // alert.
            request("Activity/generatework", bodyParams, new Function() {
                @Override
                public Object apply(Object param) {
                    dialog.dismiss();
                    try{
                        JSONObject jsonObject = (JSONObject) param;
                        if(jsonObject.getString("status").equals("success")){
                            JSONObject info = jsonObject.getJSONObject("info");
                            int duration = info.getInt("duration");
                            // The duration is in seconds and replaces the wall-clock length only
                            // when positive.
                            if(duration > 0) {
                                String durationText = formatTime(duration).substring(3);    //去掉小时位
                                recordDuration.setText(durationText);
                                endTimeView.setText(durationText);
                            }
                            workPath = info.getString("path");
                            isChangeConfig = false;
                            playWork();
                        }else alertMessage("系统提醒", "作品生成失败，可尝试以下方案：\n1.使用wifi上传作品；\n2.朗读时间不宜太长，建议保证在5分钟内。", "确定", null, null, null);
                    }catch (JSONException e){
                        e.printStackTrace();
                        alertMessage("系统提醒", "作品生成失败，可尝试以下方案：\n1.使用wifi上传作品；\n2.朗读时间不宜太长，建议保证在5分钟内。", "确定", null, null, null);
                    }
                    return null;
                }
            }, new Function() {
                @Override
                public Object apply(Object param) {
                    alertMessage("系统提醒", "作品生成失败，可尝试以下方案：\n1.使用wifi上传作品；\n2.朗读时间不宜太长，建议保证在5分钟内。", "确定", null, null, null);
                    return null;
                }
            });
        }else {
            playWork();
        }
    }
    /**
     * Shows a loading spinner until the work is ready. A new player is created and started on
     * "prepared", while an existing player (a paused work) resumes at once.
     */
    private void playWork(){
        // Only the work is played from here, never a preview. A second tap while the work is still
        // loading (preparePlay shown) waits for it.
        if(!isPlayRecorder || (mediaPlayer != null && preparePlay.getVisibility() == View.VISIBLE)) return;
        preparePlay.setVisibility(View.VISIBLE);
        recordVoice.setVisibility(View.GONE);
        nextActionTip.setText("缓冲中...");
        if(mediaPlayer == null){
            initMediaPlayer(new Function() {
                @Override
                public Object apply(Object param) {
                    if(((String)param).equals("prepared")) playRecorderCallback();
                    return null;
                }
            }, false);
        }else{
            playRecorderCallback();
        }
    }
    /**
     * Starts the loaded work and restarts the timer chain. Must run only once mediaPlayer is
     * prepared.
     */
    private void playRecorderCallback(){
        preparePlay.setVisibility(View.GONE);
        recordVoice.setVisibility(View.VISIBLE);
        recorderBtnStatus = 3;
        mediaPlayer.start();
        nextActionTip.setText("点击暂停录音");
        // beginTime is set back by the track position, so a resume goes on with the ripple lookup.
        beginTime = System.currentTimeMillis() - mediaPlayer.getCurrentPosition();
        updateMediaPlayerStatus();
    }
    /**
     * Stops the chain once playback is paused or has finished. Otherwise it finds the recorded
     * level for the current time, updates the label and bar unless the user is dragging, and
     * re-posts itself.
     */
    private void updateMediaPlayerStatus(){
        if(mediaPlayer == null || !mediaPlayer.isPlaying()) return;
        Boolean match = true;
        int rippleRate = 0;
        long nowTime = System.currentTimeMillis();
        // Elapsed time counts wall-clock milliseconds since beginTime, which playRecorderCallback
        // and a seek set so that it follows the track position.
        long used = nowTime - beginTime;
        Iterator iterator = timeRipples.keys();
        while(iterator.hasNext()) {
            String key = iterator.next().toString();
            if(!timeRipples.has(key)){
                match = false;
                break;
            }
            long keyTime = Long.parseLong(key.substring(1));
            // Matches a key recorded in the 200 ms before now. Example: 1530 ms elapsed with keys
            // k1400 and k1600 picks k1400, since 1530−1400=130.
            if(used > keyTime && used - keyTime < 200) {
                try{
                    rippleRate = timeRipples.getInt(key);
                }catch (JSONException e){
                    e.printStackTrace();
                    continue;
                }
                break;
            }
        }
        if(match){
            if(!isProcess){
                int currentPosition = mediaPlayer.getCurrentPosition();
                int totalDuration = mediaPlayer.getDuration();
                beginTimeView.setText(formatTime(currentPosition / 1000).substring(3));    //去掉小时位
                // Progress is the position in thousandths of the duration. Example: 30 s of 120 s
                // gives 250.
                processBar.setProgress(currentPosition * 1000 / totalDuration);
            }
            mHandler.postDelayed(mStatusTimer, 200);
            updateRecordRipple(rippleRate);
        }
    }
    /**
     * Acts only while the work is playing (state 3) and sends the button back to state 2.
     */
    private void pausePlayer(){
        if(mediaPlayer == null) return;
        if(recorderBtnStatus == 3) {
            mediaPlayer.pause();
            recorderBtnStatus = 2;
            nextActionTip.setText(isChangeConfig ? "合成并播放" : "点击播放作品");
            updateRecordRipple(0);
        }
    }
    /**
     * With resetAction the work state drops to 0, as used on load errors, removal and destroy.
     * Without it, a playing work is paused to state 2. Preview mode leaves the state alone.
     */
    private void releasePlayer(Boolean resetAction){
        if(mediaPlayer == null) return;
        if(isPlayRecorder && resetAction) recorderBtnStatus = 0;
        // A playing work is paused first, so the button goes back to play (state 2).
        else if(isPlayRecorder) pausePlayer();
        if(mediaPlayer.isPlaying()) mediaPlayer.pause();
        mediaPlayer.release();
        mediaPlayer = null;
    }
    /**
     * Progress maps back to milliseconds. Example: 500 of a 120000 ms track gives 60000.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {  //播放录音作品
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(mediaPlayer != null){
                int seekPosition = seekBar.getProgress() * mediaPlayer.getDuration() / 1000;
                beginTimeView.setText(formatTime(seekPosition / 1000).substring(3));    //去掉小时位
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While dragging, updateMediaPlayerStatus stops moving the bar so it does not fight
            // the thumb.
            isProcess = true;
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(mediaPlayer == null) return;
            Boolean isPlaying = mediaPlayer.isPlaying();
            int seekPosition = seekBar.getProgress() * mediaPlayer.getDuration() / 1000;
            isProcess = false;
            // Releasing the thumb on a paused work starts it again. The timer chain is only
            // restarted below in that case, because a playing work already has one running.
            if(!isPlaying) {
                recorderBtnStatus = 3;
                mediaPlayer.start();
                nextActionTip.setText("点击暂停录音");
            }
            mediaPlayer.seekTo(seekPosition);
            // Re-bases beginTime so the ripple lookup follows the new position.
            beginTime = System.currentTimeMillis() - seekPosition;
            beginTimeView.setText(formatTime(seekPosition / 1000).substring(3));    //去掉小时位
            if(!isPlaying) updateMediaPlayerStatus();
        }
    };
    /**
     * Changing either volume only marks that the next play needs a new mix.
     */
    private final SeekBar.OnSeekBarChangeListener voiceBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isChangeConfig = true;
        }
    };
    /**
     * Needs a mixed work first and refuses while recording. Playback is paused before asking for
     * confirmation, and the confirm action is wired to the negative button.
     */
    private void uploadRecord(){
        if(workPath == null || workPath.equals("")) {
            toast(currentContext, "请先合成作品");
            return;
        }
        if(recorderBtnStatus == 1) {
            toast(currentContext, "请先暂停录音");
            return;
        }
        pausePlayer();
        if(mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        AlertDialog.Builder dialog = new AlertDialog.Builder(currentContext);
        dialog.setMessage("您确定要上传录音作品吗？");
        dialog.setNeutralButton("取消", null);
        dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialogUpload();
            }
        });
        dialog.show();
    }
    /**
     * Submits the mixed work's server path with action merge_voice. On success only the fourth
     * panel is shown.
     */
    private void dialogUpload(){
        ArrayList<ArrayList> bodyParams = new ArrayList<>();
        bodyParams.add(new ArrayList<String>() {{
            add("work");
            add(workPath);
        }});
        bodyParams.add(new ArrayList<String>() {{
            add("userId");
            add(getUserId());
        }});
        bodyParams.add(new ArrayList<String>() {{
            add("id");
            add(id);
        }});
        bodyParams.add(new ArrayList<String>() {{
            add("action");
            add("merge_voice");
        }});
        request("Activity/signupInfo", bodyParams, new Function() {
            @Override
            public Object apply(Object param) {
                try{
                    JSONObject jsonObject = (JSONObject) param;
                    if(jsonObject.getString("status").equals("success")){
                        firstView.setVisibility(View.GONE);
                        secondView.setVisibility(View.GONE);
                        thirdView.setVisibility(View.GONE);
                        fourView.setVisibility(View.VISIBLE);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * After confirmation, deletes the server work and the local take, releases the player with a
     * reset, and returns every recording view to the ready-to-record layout.
     */
    private void removeRecord(){
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
        builder.setTitle("删除录音提醒");
        builder.setMessage("您确定要删除录音作品吗？");
        builder.setNeutralButton("取消", null);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeWorkPath();
                File file = new File(recorderFilePath);
                if(file.exists()) file.delete();

                releasePlayer(true);

                recorderBtnStatus = 0;
                nextActionTip.setText("点击开始录音");
                recordDuration.setText("00:00");
                recordRipple.setImageResource(R.mipmap.record_ripple0);

                playLinear.setVisibility(View.GONE);
                uploadRecordBtn.setVisibility(View.GONE);
                recordDuration.setVisibility(View.VISIBLE);
                beginTimeView.setText("00:00");
                endTimeView.setText("00:00");
                processBar.setProgress(0);
            }
        });
        builder.show();
    }
    /**
     * workPath is cleared before the request is sent, and the request gets no callback, so the UI
     * does not wait for the delete.
     */
    private void removeWorkPath(){
        if(workPath.length() == 0) return;
        ArrayList<ArrayList> bodyParams = new ArrayList<>();
        bodyParams.add(new ArrayList<String>() {{
            add("recorder");
            add(workPath);
        }});
        workPath = "";
        request("Activity/delwork", bodyParams, null);
    }

    /**
     * releaseRecorder only acts while a recording is running, in which case its file and any mixed
     * work are removed. The player is released with a reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRecorder(true);
        releasePlayer(true);
    }
}
