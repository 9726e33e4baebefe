/*
 * Creates a shareable code letter on the server and shows it as a QR code image that can be
 * recoloured, given a logo, saved or shared. onCreate builds a CodeLetter from the text stored
 * under "content_secret" in the "save" preferences and from the optional "password" extra, then
 * uploads it through GenCode. When the upload succeeds, the returned id is stored under "id" and
 * its page URL is encoded into the QR image. The qCodeCache field stays null until then, and
 * sharing, recolouring and adding a logo all wait for it. The camera and album paths both pass
 * through UCrop, and its square result is embedded as a logo in every later rebuild.
 */
package org.vv.jtjh.codeletter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.vv.business.GDTBanner;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.business.WeixinTools;
import org.vv.qcode.QCodeUtils;
import org.vv.vo.CodeLetter;
import org.vv.vo.QCodeCache;

public class SecretCreateStep3Activity extends AppCompatActivity {
    private static final String TAG = SecretCreateStep3Activity.class.getSimpleName();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * onActivityResult switches on these request codes (256 and 258) and on UCrop.REQUEST_CROP, so
     * the three values must be distinct.
     */
    public static final int REQUEST_CODE_CAMERA = 0x100;
    public static final int REQUEST_CODE_ALBUM = 0x102;

    /**
     * Both files are created lazily with fixed names in the external cache, so each new photo or
     * crop overwrites the previous one.
     */
    File cameraImageFile;   // 相机拍照得到的图片
    File cropImageFile; // 剪裁后得到的图片
    private Uri cameraImageUri;
    private Uri cropImageUri;

    // 显示二维码
    SquareImageView iv;

    // 工具栏
    TextView btnLogo;
    TextView btnShare;
    TextView btnConfig;
    TextView btnShareWeixin;

    String[] optionNames = {"分享", "另存为..."};

    /**
     * bitmap is the QR image currently shown. Once bitmapLogo is set by a crop, every later
     * rebuild embeds it.
     */
    Bitmap bitmap, bitmapLogo;
    QCodeUtils qCodeUtils;
    /**
     * Null until GenCode succeeds. Its URL is the only input used to redraw the code locally.
     */
    QCodeCache qCodeCache;  // 生成的二维码缓存
    String id = "", content;
    String password;
    WeixinTools weixinTools;


    /**
     * 从相册中选取图片
     */
    final void takePhotoFromAlbum() {
        // 创建文件并打开相册
        initTmpImageFile();
        PhotoUtils.openPic(this, REQUEST_CODE_ALBUM);

    }

    /**
     * Only fills in the File objects and creates nothing on disk. The camera app and UCrop write
     * to these paths later.
     */
    private void initTmpImageFile() {
        if (cameraImageFile == null) {
            cameraImageFile = new File(getExternalCacheDir(), "photo.jpg");
        }
        if (cropImageFile == null) {
            cropImageFile = new File(getExternalCacheDir(), "crop_photo.jpg");
        }

    }

    /**
     * 拍照获取图片
     */
    final void takePhotoFromCamera() {
        // 创建文件并打开相机
        initTmpImageFile();

        //版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(SecretCreateStep3Activity.this, "org.vv.jtjh.codeletter.fileprovider", cameraImageFile);
        } else {
            cameraImageUri = Uri.fromFile(cameraImageFile);
        }

        // 检测相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //有权限
            if (XXPermissions.isHasPermission(this, Manifest.permission.CAMERA)) {
                PhotoUtils.takePicture(SecretCreateStep3Activity.this, cameraImageUri, REQUEST_CODE_CAMERA);
            } else {
                //没有权限
                requestPermissions();
            }
        } else {
            PhotoUtils.takePicture(SecretCreateStep3Activity.this, cameraImageUri, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * 请求相机权限(android6.0及以上版本)
     */
    private void requestPermissions() {
        Log.d(TAG, "checkAndRequestPermission()");
        XXPermissions.with(this)
                .permission(Manifest.permission.CAMERA)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // This callback acts only when the grant was partial. A full grant needs
                        // no further step here.
                        if (!isAll) {
                            Log.d(TAG, "获取权限成功，部分权限未正常授予");
                            Toast.makeText(SecretCreateStep3Activity.this, "获取权限成功，部分权限未正常授予，可能无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // quick means the permission was refused permanently. The settings page is
                        // opened and the dialog is shown as well.
                        if (quick) {
                            Log.d(TAG, "被永久拒绝授权，请手动授予权限");
                            Toast.makeText(SecretCreateStep3Activity.this, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.gotoPermissionSettings(SecretCreateStep3Activity.this);

                            showPermissionDeniedDlg();
                        } else {
                            Log.d(TAG, "应用缺少必要的权限，请授权所需要的权限");
                            Toast.makeText(SecretCreateStep3Activity.this, "缺少必要的权限，请授权所需要的权限，否则无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }

                    }
                });

    }

    /**
     * Pressing the positive button calls requestPermissions again, so the prompt can repeat until
     * the user picks the negative button.
     */
    private void showPermissionDeniedDlg() {
        new AlertDialog.Builder(this).setMessage("缺少相机权限，请授权所需要的权限，否则可能无法运行")
                .setPositiveButton("授权", (dialog, which) -> {
                    dialog.dismiss();
                    requestPermissions();
                })
                .setNegativeButton("退出", (dialog, which) -> {
                    dialog.dismiss();

                })
                .show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_qcode_step3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // banner
        new GDTBanner(this);

        qCodeUtils = new QCodeUtils();

        // 工具栏按钮
        btnLogo = findViewById(R.id.btn_logo);
        btnShare = findViewById(R.id.btn_share);
        btnConfig = findViewById(R.id.btn_config);
        btnShareWeixin = findViewById(R.id.btn_share_weixin);
        // 显示二维码
        iv = findViewById(R.id.iv_logo);

        // Taps are ignored until a bitmap exists. Item 0 shares the image and item 1 only saves
        // it.
        iv.setOnClickListener(v -> {
            if (bitmap == null) return;
            AlertDialog dlg = new AlertDialog.Builder(SecretCreateStep3Activity.this)
                    .setTitle("分享传递")
                    .setItems(optionNames, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                share();
                                break;
                            case 1:
                                saveAs();
                                break;
                        }

                    })
                    .create();
            dlg.show();
        });

        btnLogo.setOnClickListener(v -> {
            LogoSelDialog sd = new LogoSelDialog(SecretCreateStep3Activity.this, R.style.Logo_Sel_Dialog, new LogoSelDialog.IListener() {
                @Override
                public void cameraClick() {
                    takePhotoFromCamera();
                }

                @Override
                public void albumClick() {
                    takePhotoFromAlbum();
                }
            });
            sd.show();
        });

        btnConfig.setOnClickListener(v -> {
            QCodeConfigDialog dlg = new QCodeConfigDialog(SecretCreateStep3Activity.this, R.style.Logo_Sel_Dialog, new QCodeConfigDialog.IListener() {
                @Override
                public void setColors(int foreColor, int backColor) {
                    // Changing the colours redraws from the cached URL through genCode. No new
                    // server request is made.
                    qCodeUtils.setForeColor(foreColor);
                    qCodeUtils.setBackColor(backColor);
                    genCode();
                }
            }, qCodeUtils.getForeColor(), qCodeUtils.getBackColor());
            dlg.show();

            // Sets the dialog window width to the screen's full pixel width. For example, a
            // 1080-pixel-wide display gives a 1080-pixel dialog.
            WindowManager wm = SecretCreateStep3Activity.this.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
            params.width = width;
            dlg.getWindow().setAttributes(params);
        });

        btnShare.setOnClickListener(v -> {
            // This button checks bitmap, but the WeChat button checks qCodeCache. Both are set on
            // the same successful upload.
            if (bitmap == null) {
                Toast.makeText(SecretCreateStep3Activity.this, "请生成二维码后再分享~", Toast.LENGTH_SHORT).show();
                return;
            }
            share();

        });
        btnShareWeixin.setOnClickListener(v -> {
            if (qCodeCache == null) {
                Toast.makeText(SecretCreateStep3Activity.this, "请生成二维码后再分享~", Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(SecretCreateStep3Activity.this)
                    .setMessage("选择发送类型")
                    .setPositiveButton("发送给好友", (di, which) -> {
                        // The boolean selects between the two targets: false for the positive
                        // button, true for the negative one. The letter's h5 URL is what gets
                        // sent.
                        weixinTools.sendToWX(getIntent(), false, qCodeCache.getUrl());
                        di.dismiss();
                    })
                    .setNegativeButton("发送到朋友圈", (di, which) -> {
                        weixinTools.sendToWX(getIntent(), true, qCodeCache.getUrl());
                        di.dismiss();
                    })
                    .show();
        });

        content = getIntent().getStringExtra("content");
        // The password extra decides whether the letter is secret. When the extra is absent, the
        // password is sent as an empty string with secret false.
        if (getIntent().hasExtra("password"))
            password = getIntent().getStringExtra("password");
        else password = null;


        // A fresh id candidate is the MD5 of the current milliseconds joined with a random number
        // from 0 to 9999. For example, "123456" and 42 hash the string "12345642".
        String newId = MD5Utils.toMd5(String.valueOf(System.currentTimeMillis()) + new Random().nextInt(10000));
        SharedPreferences sp = getSharedPreferences("save", Context.MODE_PRIVATE);

        String content_secret = sp.getString("content_secret", "");
        // A stored id from an earlier successful upload is reused, so reopening this screen sends
        // the same id again. The fresh hash is used only when nothing is stored.
        id = sp.getString("id", null);
        CodeLetter codeLetter = new CodeLetter();
        codeLetter.setSendDate(new Date());
        codeLetter.setId(id != null ? id : newId);
        codeLetter.setCodeParams("");
        codeLetter.setContent(content_secret);
        codeLetter.setShowTimes(0);
        codeLetter.setOpen(false);
        if (password == null) {
            codeLetter.setPassword("");
            codeLetter.setSecret(false);
        } else {
            codeLetter.setPassword(password);
            codeLetter.setSecret(true);
        }
        codeLetter.setTemplateId(1);

        // Sets up the upload to run off the main thread. weixinTools is assigned after this call,
        // while onPostExecute always runs later on the main thread.
        new GenCode().execute(codeLetter);

        weixinTools = new WeixinTools(this);
    }

    /**
     * Posts the letter and turns the server's answer into a QCodeCache, drawing the QR bitmap in
     * the background. It returns null on any failure, and the caller reads that null as a network
     * problem.
     */
    class GenCode extends AsyncTask<CodeLetter, Void, QCodeCache> {

        @Override
        protected QCodeCache doInBackground(CodeLetter... params) {
            String result = null;
            CodeLetter codeLetter = params[0];
            OkHttpClient client = new OkHttpClient();

            // 发送请求
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Each CodeLetter field is sent as a form field. The booleans and numbers are turned
            // into text, and "open" is always sent as "false".
            RequestBody body = formBuilder.add("id", codeLetter.getId())
                    .add("templateId", "" + codeLetter.getTemplateId())
                    .add("content", codeLetter.getContent())
                    .add("codeParams", codeLetter.getCodeParams())
                    .add("showTimes", "" + codeLetter.getShowTimes())
                    .add("secret", String.valueOf(codeLetter.isSecret()))
                    .add("password", codeLetter.getPassword())
                    .add("open", "false")
                    .build();
            Request request = new Request.Builder().url(Constants.server() + "/qcode/codeLetter/createByJson")
                    .header("contentType", "application/json")
                    .post(body).build();
            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null response means the call threw. A non-2xx response is closed and ends with a
            // null result.
            if (response != null && response.isSuccessful()) {
                try {
                    result = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.out.println("服务器响应为: " + result);
                if (result != null) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // 响应不是Json数据时解析失败, 这里暂不处理
                        boolean success = resultObj.getBoolean("success");
                        if (success) {
                            JSONObject resultData = resultObj.getJSONObject("data");
                            String newId = resultData.getString("id");
                            // The code encodes the server's public page for the letter, for
                            // example server() + "/qcode/codeLetter/h5/abc" for the id "abc".
                            String url = Constants.server() + "/qcode/codeLetter/h5/" + newId;
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            // sendDate is read as epoch milliseconds and formatted as a day in the
                            // device locale, for example 2024-05-01.
                            String date = df.format(new Date(resultData.getLong("sendDate")));

                            QCodeCache qCodeCache = new QCodeCache();
                            // Writes the bitmap field from the background thread. onPostExecute
                            // then shows that same field.
                            if (bitmapLogo != null)
                                bitmap = qCodeUtils.createLogo(url, bitmapLogo);
                            else
                                bitmap = qCodeUtils.create(url);


                            qCodeCache.setId(newId);
                            qCodeCache.setBitmap(bitmap);
                            qCodeCache.setCodeFormat("QR_CODE");
                            qCodeCache.setContent(codeLetter.getContent());
                            qCodeCache.setDate(date);
                            qCodeCache.setUrl(url);

                            return qCodeCache;
                        }
                    } catch (JSONException e) {

                    }
                }
            } else if (response != null) {
                response.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(QCodeCache result) {
            super.onPostExecute(result);
            // A null result leaves qCodeCache null, so the share, colour and logo actions stay
            // blocked.
            if (result == null) {
                Toast.makeText(SecretCreateStep3Activity.this, "无法访问网络，请检查网络是否连接", Toast.LENGTH_SHORT).show();
                return;
            }
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            }
            qCodeCache = result;
            SharedPreferences sp = getSharedPreferences("save", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The server's id replaces any stored one, so the next visit sends this id.
            editor.putString("id", qCodeCache.getId());
            editor.apply();

        }
    }

    /**
     * ACTION_SEND carries the image both as data and as EXTRA_STREAM. Apps in the chooser can read
     * either one.
     */
    private void shareImage(File file) {
        Uri uri;
        //版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "org.vv.jtjh.codeletter.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag, the receiving app could not open the FileProvider content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * The image is shared only after it has been written to disk by saveAs.
     */
    private void share() {
        String path = saveAs();
        assert path != null;
        File fileShare = new File(path);

        if (fileShare.exists()) {
            Log.d(TAG, fileShare.getAbsolutePath());
            shareImage(fileShare);
        }
    }

    private String saveAs() {
        String result = null;
        // Returns null and writes nothing until both the bitmap and the server answer exist.
        if (bitmap != null && qCodeCache != null) {
            // The file name is the MD5 of the letter URL, so saving the same letter again
            // overwrites the same .dat and .png pair.
            String fileName = MD5Utils.toMd5(qCodeCache.getUrl());
            File fileInfo = new File(getExternalFilesDir("images"), fileName + ".dat");
            // A side file stores the letter text next to the image under the same base name.
            SDCardHelper.saveContent(fileInfo, qCodeCache.getContent(), "1");
            File file = new File(getExternalFilesDir("images"), fileName + ".png");
            SDCardHelper.saveImageToGallery(file, qCodeCache.getBitmap());
            if (file.exists()) {
                Log.d(TAG, "exist!");
            }
            result = file.getAbsolutePath();
        }
        return result;
    }


    /**
     * Redraws the QR image from the cached URL with the current colours, and with the logo if one
     * has been chosen. The new bitmap is stored back into the cache so that saving and sharing use
     * it.
     */
    private void genCode() {
        if (qCodeCache == null) return; // the colours wait for the server's answer
        // 显示二维码
        if (bitmapLogo != null)
            bitmap = qCodeUtils.createLogo(qCodeCache.getUrl(), bitmapLogo);
        else
            bitmap = qCodeUtils.create(qCodeCache.getUrl());
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
        qCodeCache.setBitmap(bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed camera, album or crop result is ignored. The previous logo and
        // code stay as they were.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // The photo written to cameraImageUri is cropped to a square of at most 800 by 800
                // pixels. For example, a 3000 by 2000 photo becomes a square that is 800 pixels or
                // smaller.
                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(cameraImageUri, cropImageUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(this);
                break;

            case REQUEST_CODE_ALBUM:
                if (data == null) {
                    return;
                }
                Uri albumUri = data.getData(); // 原始的相册图片路径Uri

                // 这里将原始Uri拷贝一份出来进行裁剪
                Uri copyUri = Uri.fromFile(new File(getExternalFilesDir("images"), "tmp.jpg"));

                copyFile(albumUri, copyUri);

                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(copyUri, cropImageUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(SecretCreateStep3Activity.this);

                break;
            // Adding a logo needs the letter URL, so the crop is dropped until the upload has
            // succeeded.
            case UCrop.REQUEST_CROP:
                if (qCodeCache == null) {
                    Toast.makeText(SecretCreateStep3Activity.this, "还没有填写内容哦！", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri resultUri = UCrop.getOutput(data);
                bitmapLogo = PhotoUtils.getBitmapFromUri(resultUri, this);
                // This path always embeds the logo. It keeps the current colours because
                // qCodeUtils still holds them.
                bitmap = qCodeUtils.createLogo(qCodeCache.getUrl(), bitmapLogo);
                qCodeCache.setBitmap(bitmap);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                }
                break;
        }


    }

    /**
     * 从一个Uri将内容拷贝到另一个Uri
     *
     * @param srcUri  原始Uri
     * @param destUri 目标Uri
     */
    private void copyFile(Uri srcUri, Uri destUri) {
        // Both streams are closed by try-with-resources. A null stream skips the copy, and an
        // IOException is only printed.
        try (InputStream inputStream = getContentResolver().openInputStream(srcUri);
             OutputStream os = getContentResolver().openOutputStream(destUri)) {
            //创建缓冲区
            byte[] buffer = new byte[8192];
            int length;
            if (os != null) {
                //循环读取
                if (inputStream == null) {
                    return;
                }
                // Copies in chunks of up to 8192 bytes. For example, a 20000-byte image is written
                // as 8192, 8192 and then 3616 bytes.
                while ((length = inputStream.read(buffer)) > 0) {
                    //一边读一边写
                    os.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // 自定义的退出动画
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 自定义的返回动画
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key finishes the activity. Repeated events fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 结束当前的Activity
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);

            return true;
        }


        return super.onKeyDown(keyCode, event);
    }


}
