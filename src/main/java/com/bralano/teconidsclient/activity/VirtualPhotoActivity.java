/*
 * Shows a full-screen image carousel or, when the launching intent asks for it, a QR code in its
 * place. onCreate requests READ_PHONE_STATE, then initView reads the "qr_mode" extra: nonzero
 * hides the banner and draws a QR bitmap, zero starts the banner with either
 * GlobalInfo.photo_array_list or the built-in default list. The chosen transition index is stored
 * in shared preferences under "weizhi". The MENU key opens a single-choice dialog that writes that
 * index and applies it at once, and showBanner reads it back on the next start.
 */
package com.bralano.teconidsclient.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralano.teconidsclient.GlideImageLoader;
import com.bralano.teconidsclient.GlobalInfo;
import com.bralano.teconidsclient.R;
import com.bralano.teconidsclient.Utils;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;

import java.util.ArrayList;

/**
 * 默认图片播放，按菜单键设置动画
 */

public class VirtualPhotoActivity extends AppCompatActivity {
    // 组件
    private Banner banner_photo;
    /**
     * The QR image and the banner occupy the screen together; initView makes exactly one of them
     * VISIBLE and the other INVISIBLE.
     */
    private ImageView iv_qr;


    // 基础信息
    private String TAG = GlobalInfo.TAG;

    // 权限请求的识别码
    private static final int REQUEST_READ_PHONE_STATE = 1;

    /**
     * Set at construction to the activity itself; it is used only for the Toast in showBanner.
     */
    private Context mContext = VirtualPhotoActivity.this;
    /**
     * Both are assigned in initView, so showBanner and the animation dialog depend on initView
     * having run first.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // 无用户图片的情况下，播放默认图片
    ArrayList<String> default_image_path_list = new ArrayList<String>();

    // 过渡动画 列表
    private final String[] bannerAnimations = new String[]{"Default", "Accordion", "BackgroundToForeground",
            "ForegroundToBackground", "CubeIn", "CubeOut", "DepthPage", "FlipHorizontal", "FlipVertical",
            "RotateDown", "RotateUp", "ScaleInOut", "Stack", "Tablet", "ZoomIn", "ZoomOut", "ZoomOutSlide"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_photo);
        // The permission request is asynchronous, so initView runs right away without waiting for
        // the user's answer.
        getPermission();

        initView();
    }

    // 初始化视图
    private void initView() {

        // The same preferences file name is used for the stored "weizhi" index that both
        // showBanner and the dialog read.
        pref = VirtualPhotoActivity.this.getSharedPreferences("com.bralano.teconidsclient", MODE_PRIVATE);
        editor = pref.edit();

        iv_qr = findViewById(R.id.iv_qr);
        banner_photo = findViewById(R.id.banner_photo);
        // The default list is filled on every start, even in QR mode where the banner is not
        // shown.
        initDefPicData();
        // The extra defaults to 0 when absent, so a plain launch shows the banner; any nonzero
        // value takes the QR branch.
        int qr_mode = getIntent().getIntExtra("qr_mode", 0);
        if (qr_mode != 0) {
            // INVISIBLE keeps the banner's layout space instead of removing it.
            banner_photo.setVisibility(View.INVISIBLE);
            iv_qr.setVisibility(View.VISIBLE);
            showQR(qr_mode);
        } else {
            banner_photo.setVisibility(View.VISIBLE);
            iv_qr.setVisibility(View.INVISIBLE);
            showBanner();
        }

    }

    // 无用户信息时，播放默认图片集合的地址
    private void initDefPicData() {
        // Six fixed remote image addresses, played only when GlobalInfo.photo_array_list is empty.
        default_image_path_list.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1600758041450&di=1a3798511c082804d720ba6ebe185637&imgtype=0&src=http%3A%2F%2Fgy.nrta.gov.cn%2Fres%2F2020%2F02%2F06%2F11-59-190055-2103691180.jpg");
        default_image_path_list.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1600758218450&di=fe06fa31a723fd64c5a40edf69cc9699&imgtype=0&src=http%3A%2F%2Fmedia.nrta.gov.cn%2Fres%2F2017%2F08%2F31%2F01-06-540521997161086.jpg");
        default_image_path_list.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1600758412805&di=44cbbb3e9a13c5457a7f8f26f2c70cc7&imgtype=0&src=http%3A%2F%2Fimages.wenming.cn%2Fweb_sh%2Fgg1%2F201510%2FW020151029490672468353.jpg");
        default_image_path_list.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1600758270994&di=38845b2afc1e193c3de6e7df39aaafd3&imgtype=0&src=http%3A%2F%2Fi0.hdslb.com%2Fbfs%2Farchive%2F21006824a5127f0045c1801a9635c6a6622ad965.jpg");
        default_image_path_list.add("https://ss3.bdstatic.com/70cFv8Sh_Q1YnxGkpoWK1HF6hhy/it/u=1657004867,1357551184&fm=26&gp=0.jpg");
        default_image_path_list.add("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1600758351262&di=b2359f1d5ec43ccc8b434bfbf573f1bc&imgtype=0&src=http%3A%2F%2Fimages.wenming.cn%2Fweb_wenming%2Fzgwmw_ysp%2Fysp_zhb%2F202004%2FW020200410636703689235.jpg");
    }

    // 显示二维码
    private void showQR(int qr_mode) {
        // Starts empty, so a qr_mode other than 1 or 2 encodes an empty string.
        String qr_msg = "";
        if (qr_mode == 1) {
            qr_msg = GlobalInfo.DEFAULT_APPLET_URL;
        }
        if (qr_mode == 2) {
            // Joins three device values with underscores; for example cust_sn "S1", UUID "U1" and
            // MAC "M1" give "S1_U1_M1".
            qr_msg = Utils.SysUtils.SysInfo.getCust_sn() + "_" + Utils.SysUtils.SysInfo.getUUID() +"_"+ Utils.SysUtils.SysInfo.getLocalEthernetMacAddress();
        }

        // Runs on every showQR call, with this activity as context, before the bitmap is built.
        ZXingLibrary.initDisplayOpinion(VirtualPhotoActivity.this);
        // Builds a 240 by 240 pixel code with the app icon, decoded from resources, passed as the
        // embedded logo.
        Bitmap bitmap = CodeUtils.createImage(qr_msg
                , 240, 240, BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        iv_qr.setImageBitmap(bitmap);
    }

    // 显示广告动画
    private void showBanner() {
        // 初始化banner组件参数
        banner_photo.setImageLoader(new GlideImageLoader())
                .setBannerStyle(0)
                .setDelayTime(8000);
        // 设置动画
        int bannerAnimation = pref.getInt("weizhi", 0);
        // A missing preference yields 0, which maps to Transformer.Default.
        setBannerAnimation(bannerAnimation);

        // 播放数据源
        // 如果没有数据，用默认图片集合，否则播放用户图片集合
        if (GlobalInfo.photo_array_list.isEmpty()) {
            // This notice appears every time the banner starts without user images.
            Toast.makeText(mContext, "无用户内容，播放默认图片集！", Toast.LENGTH_LONG).show();
            banner_photo.setImages(default_image_path_list);
        } else {
            banner_photo.setImages(GlobalInfo.photo_array_list);
        }
        // Started only after the loader, delay, animation and image list are all set.
        banner_photo.start();
    }

    /**
     * 重写按键事件，最下方的提示键 MENU，对应键值为：KEYCODE_MENU = 82
     * @param keyCode  按下的键值
     * @param event    按键事件
     * @return 是否已处理该按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the default menu handling does not run.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true right after opening the dialog keeps the key from reaching the
            // default handler.
            showBannerAnimation();
            return true;
        }
        return  super.onKeyDown(keyCode, event);
    }

    /**
     * 动态读取设备权限的方法
     */
    private void getPermission() {
        // 检查是否有权限
        int permissionCheck = ContextCompat.checkSelfPermission(this
                , Manifest.permission.READ_PHONE_STATE);
        // A request is made only when the permission is not already granted, so restarts after
        // granting skip the prompt.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions(this
                    , new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        }
    }

    // 单选框显示
    private void showBannerAnimation() {
        // The preselected item is the stored index, so the dialog opens on the animation currently
        // in use.
        AlertDialog.Builder dialog = new AlertDialog.Builder(VirtualPhotoActivity.this)
                .setIcon(R.mipmap.icon)
                .setTitle("选择过渡动画")
                // 默认选项的位置
                .setSingleChoiceItems(bannerAnimations, pref.getInt("weizhi", 0)
                        , new DialogInterface.OnClickListener() {
                            // Each tap saves and applies a choice; a single-choice list does not
                            // dismiss the dialog by itself.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which 单击的选项下标
                                Log.d(TAG, "onClick: " + bannerAnimations[which]);
                                // Positions in bannerAnimations are what get stored, so that
                                // array's order and the cases in setBannerAnimation must stay
                                // aligned.
                                editor.putInt("weizhi", which);
                                // apply writes in the background; the animation change below takes
                                // effect without waiting for it.
                                editor.apply();
                                // 设置动画效果
                                setBannerAnimation(which);
                            }
                        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    // 设置选定的动画 for banner
    private void setBannerAnimation(int which) {
        // Maps a stored position to a transformer in the same order as bannerAnimations; for
        // example which = 4 selects CubeIn, the fifth name in the list. A value outside 0 to 16
        // matches no case and leaves the banner's current animation unchanged.
        switch (which) {
            case 0:
                banner_photo.setBannerAnimation(Transformer.Default);
                break;
            case 1:
                banner_photo.setBannerAnimation(Transformer.Accordion);
                break;
            case 2:
                banner_photo.setBannerAnimation(Transformer.BackgroundToForeground);
                break;
            case 3:
                banner_photo.setBannerAnimation(Transformer.ForegroundToBackground);
                break;
            case 4:
                banner_photo.setBannerAnimation(Transformer.CubeIn);
                break;
            case 5:
                banner_photo.setBannerAnimation(Transformer.CubeOut);
                break;
            case 6:
                banner_photo.setBannerAnimation(Transformer.DepthPage);
                break;
            case 7:
                banner_photo.setBannerAnimation(Transformer.FlipHorizontal);
                break;
            case 8:
                banner_photo.setBannerAnimation(Transformer.FlipVertical);
                break;
            case 9:
                banner_photo.setBannerAnimation(Transformer.RotateDown);
                break;
            case 10:
                banner_photo.setBannerAnimation(Transformer.RotateUp);
                break;
            case 11:
                banner_photo.setBannerAnimation(Transformer.ScaleInOut);
                break;
            case 12:
                banner_photo.setBannerAnimation(Transformer.Stack);
                break;
            case 13:
                banner_photo.setBannerAnimation(Transformer.Tablet);
                break;
            case 14:
                banner_photo.setBannerAnimation(Transformer.ZoomIn);
                break;
            case 15:
                banner_photo.setBannerAnimation(Transformer.ZoomOut);
                break;
            case 16:
                banner_photo.setBannerAnimation(Transformer.ZoomOutSlide);
                break;
        }
    }

}
