/*
 * Turns the text typed in the EditText into a QR code bitmap through QCodeUtils, optionally with a
 * square logo, and lets the user share or save it. A logo comes from the camera or gallery via
 * LogoSelDialog, passes through onActivityResult into a UCrop square crop, and the crop result is
 * rendered at once. Two fields carry the state: bitmap holds the last generated code, and
 * bitmapLogo holds the current logo. genCode embeds bitmapLogo whenever it is set. The typed text
 * is written to the "save" preferences on every pause and read back on every resume.
 */
package org.vv.jtjh.codeletter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
import java.util.List;

import org.vv.business.GDTBanner;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeUtils;

public class QCodeCreateActivity extends AppCompatActivity {
    private static final String TAG = QCodeCreateActivity.class.getSimpleName() ;

    /**
     * Order matters: in the image-tap dialog, index 0 calls share() and index 1 calls saveAs().
     */
    String[] optionNames = new String[]{"分享", "另存为..."};
    TextView btnGen;
    TextView btnLogo;
    TextView btnShare;

    TextView btnConfig;
    /**
     * Last generated code; null before the first generation and after the clear menu action, which
     * the image tap and share button check.
     */
    Bitmap bitmap;
    /**
     * Cropped logo; once set it is embedded by every later genCode call until the clear action
     * recycles it.
     */
    Bitmap bitmapLogo;
    QCodeUtils qCodeUtils;
    SquareImageView iv;
    EditText etContent;
    ImageView ivEdit;

    /**
     * 拍照的照片存储位置
     */
    File cameraImageFile;
    /**
     * Kept so that the camera result branch in onActivityResult can hand the same photo to the
     * cropper.
     */
    private Uri cameraImageUri;
    File cropImageFile;
    private Uri cropImageUri;
    /**
     * Request codes that let onActivityResult tell camera results from gallery results.
     */
    public static final int REQUEST_CODE_CAMERA = 0x100;
    public static final int REQUEST_CODE_ALBUM = 0x102;

    /**
     * 从相册获取图片
     */
    final void takePhotoFromAlbum() {
        // The crop target file must exist before onActivityResult builds cropImageUri from it.
        initTmpImageFile();
        PhotoUtils.openPic(this, REQUEST_CODE_ALBUM);
    }

    /**
     * Only builds File paths in the external cache dir and creates nothing on disk. It runs lazily
     * once, so every later photo and crop reuses and overwrites the same two paths.
     */
    private void initTmpImageFile() {
        /**
         * 传递给 相机 拍照时保存的图片文件
         */
        if (cameraImageFile == null) {
            cameraImageFile = new File(getExternalCacheDir(), "photo.jpg");
        }
        /**
         * 保存剪贴后的文件
         */
        if (cropImageFile == null) {
            cropImageFile = new File(getExternalCacheDir(), "crop_photo.jpg");
        }
    }

    /**
     * 点击拍照
     */
    final void takePhotoFromCamera() {
        initTmpImageFile();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            cameraImageUri = FileProvider.getUriForFile(this, "org.vv.jtjh.codeletter.fileprovider", cameraImageFile);
        } else {
            cameraImageUri = Uri.fromFile(cameraImageFile);
        }
        // Runtime permission checks exist only from Android 6.0; below that the camera is launched
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (XXPermissions.isHasPermission(this, "android.permission.CAMERA")) {
                PhotoUtils.takePicture(this, cameraImageUri, REQUEST_CODE_CAMERA);
            } else {
                // This only asks for the permission; none of the callbacks below launch the
                // camera, so the user taps the photo option again after granting.
                requestPermissions();
            }
        } else {
            PhotoUtils.takePicture(this, cameraImageUri, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * 请求相机权限
     */
    private void requestPermissions() {
        Log.d(TAG, "checkAndRequestPermission()");
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // A full grant does nothing here; only a partial grant is reported.
                        if (!isAll) {
                            Log.d(TAG, "获取权限成功，部分权限未正常授予");
                            Toast.makeText(QCodeCreateActivity.this, "获取权限成功，部分权限未正常授予，可能无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // When quick is true the settings page is opened and the denial dialog
                        // still follows; otherwise only the toast and dialog appear.
                        if (quick) {
                            Log.d(TAG, "被永久拒绝授权，请手动授予权限");
                            Toast.makeText(QCodeCreateActivity.this, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.gotoPermissionSettings(QCodeCreateActivity.this);
                            showPermissionDeniedDlg();
                        } else {
                            Log.d(TAG, "应用缺少必要的权限，请授权所需要的权限");
                            Toast.makeText(QCodeCreateActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }
                });
    }

    /**
     * The positive button calls requestPermissions again, so the ask/deny cycle repeats until the
     * user grants or picks the dismiss button.
     */
    private void showPermissionDeniedDlg() {
        new AlertDialog.Builder(QCodeCreateActivity.this).setMessage("缺少相机权限，请授权所需要的权限，否则可能无法运行")
                .setPositiveButton("授权", (dialog, which) -> {
                    dialog.dismiss();
                    requestPermissions();

                }).setNegativeButton("退出", (dialog, which) -> dialog.dismiss()).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcode_create);
        // Constructed only for its effect on this activity; the instance is not kept.
        new GDTBanner(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        // 左上角的返回箭头
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        qCodeUtils = new QCodeUtils();
        btnLogo = findViewById(R.id.btn_logo);
        btnShare = findViewById(R.id.btn_share);
        btnGen = findViewById(R.id.btn_gen);
        btnConfig = findViewById(R.id.btn_config);
        ivEdit = findViewById(R.id.iv_edit);
        etContent = findViewById(R.id.et_content);
        iv = findViewById(R.id.iv_logo);
        // Tapping the image does nothing until a code has been generated.
        iv.setOnClickListener(v -> {
            if (bitmap == null) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(QCodeCreateActivity.this)
                    .setTitle("分享传递")
                    .setItems(optionNames, (di, which) -> {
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
            dialog.show();
        });

        ivEdit.setOnClickListener(v -> {
            Intent intent = new Intent(QCodeCreateActivity.this, EditFullActivity.class);
            // Only the cursor position is passed, not the text. Leaving triggers onPause, which
            // saves the text, and returning triggers onResume, which reloads etContent from the
            // same preferences.
            intent.putExtra("selection", etContent.getSelectionStart());
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        btnGen.setOnClickListener(v -> {
            String content = etContent.getText().toString();
            // Only the exact empty string is rejected; whitespace-only text still produces a code.
            if("".equals(content)) {
                Toast.makeText(QCodeCreateActivity.this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            genCode(content);
        });
        btnLogo.setOnClickListener(v -> {
            // Text is required up front because the crop result renders a logo code immediately
            // from the current text.
            if ("".equals(etContent.getText().toString())) {
                Toast.makeText(QCodeCreateActivity.this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            LogoSelDialog dialog = new LogoSelDialog(QCodeCreateActivity.this, R.style.Logo_Sel_Dialog, new LogoSelDialog.IListener() {
                @Override
                public void cameraClick() {
                    takePhotoFromCamera();
                }

                @Override
                public void albumClick() {
                    takePhotoFromAlbum();
                }
            });
            dialog.show();
        });
        btnConfig.setOnClickListener(v -> {
            String content = etContent.getText().toString();
            if("".equals(content)) {
                Toast.makeText(QCodeCreateActivity.this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            // The chosen colors are stored in qCodeUtils, so later genCode calls keep them. The
            // code is regenerated from the text read when the button was pressed.
            QCodeConfigDialog dialog = new QCodeConfigDialog(QCodeCreateActivity.this, R.style.Logo_Sel_Dialog, (foreColor, backColor) -> {
                qCodeUtils.setForeColor(foreColor);
                qCodeUtils.setBackColor(backColor);
                genCode(content);
            }, qCodeUtils.getForeColor(), qCodeUtils.getBackColor());
            dialog.show();

            // 设置宽度
            WindowManager wm = getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            //给dialog设置宽度
            WindowManager.LayoutParams params =
                    dialog.getWindow().getAttributes();
            params.width = dm.widthPixels;
            dialog.getWindow().setAttributes(params);
        });
        btnShare.setOnClickListener(v -> {
            if (bitmap == null) {
                Toast.makeText(QCodeCreateActivity.this, "请生成二维码后再分享~", Toast.LENGTH_SHORT).show();
                return;
            }
            share();
        });
    }

    /**
     * Writes the image through saveAs and then shares that file. A null or missing file aborts
     * with a toast.
     */
    private void share() {
        File fs = saveAs();

        if (fs == null || !fs.exists()) {
            ToastUtils.showShort(this, "Image file is not exists！");
            return;
        }

        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            fileUri = FileProvider.getUriForFile(this, "org.vv.jtjh.codeletter.fileprovider", fs);
        } else {
            fileUri = Uri.fromFile(fs);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setDataAndType(fileUri, "image/*");
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Without the read grant, the receiving app could not open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "share"));
    }

    /**
     * The file name is the MD5 of the text, so the same text overwrites the same pair of files: a
     * .dat file holding the text and a .png file holding bitmap, both in the app's "images"
     * folder. The File is returned whether or not the writes succeeded, which is why share checks
     * exists().
     */
    private File saveAs() {
        String content = etContent.getText().toString();
        String fileName = MD5Utils.toMd5(content);
        SDCardHelper.saveContent(new File(getExternalFilesDir("images"), fileName + ".dat"), content, "0");
        File f = new File(getExternalFilesDir("images"), fileName + ".png");
        SDCardHelper.saveImageToGallery(f, bitmap);

        return f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any non-OK result, including a cancelled camera, gallery or crop, ends handling here.
        switch (resultCode) {
            case RESULT_OK:
                break;
            default:
                return;
        }
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // The camera photo becomes the crop input, and the crop output goes to the cache
                // file.
                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(cameraImageUri, cropImageUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(QCodeCreateActivity.this);
                break;
            case UCrop.REQUEST_CROP:
                // The text is re-read when the crop returns; if it has been emptied, the cropped
                // logo is dropped and bitmapLogo keeps its old value.
                String content = etContent.getText().toString();
                if ("".equals(content)) {
                    Toast.makeText(this, "还没有填写内容哦！", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri cropOutUri = UCrop.getOutput(data);
                bitmapLogo = PhotoUtils.getBitmapFromUri(cropOutUri, this);
                // Replaces the shown code. The logo stays in bitmapLogo, so later Generate or
                // color changes still embed it.
                bitmap = qCodeUtils.createLogo(content, bitmapLogo);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                }
                break;
            case REQUEST_CODE_ALBUM:
                // No data means the gallery returned no selection.
                if (data == null) {
                    return;
                }
                Uri tmpImgUri = data.getData();

                // The gallery item is first copied into the app's own tmp.jpg, overwriting any
                // earlier copy, and that file becomes the crop input.
                Uri fileUri = Uri.fromFile(new File(getExternalFilesDir("images"), "tmp.jpg"));

                copyFile(tmpImgUri, fileUri);
                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(fileUri, cropImageUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(QCodeCreateActivity.this);

                break;
        }
    }

    /**
     * Streams the content through an 8 KB buffer. If either stream is null nothing is copied, and
     * IO errors are only printed. Either way the caller still starts the crop on whatever tmp.jpg
     * holds.
     */
    private void copyFile(Uri inputUri, Uri outputUri) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getContentResolver().openInputStream(inputUri);
            os = getContentResolver().openOutputStream(outputUri);
            byte[] buffer = new byte[8192];
            int length;

            if (is != null && os != null) {
                // read returns -1 at end of stream, which stops the loop.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The output is closed first, and any failure while closing it is ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qcode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The view is cleared before the bitmaps are recycled, so it never draws a recycled
        // bitmap. Nulling bitmapLogo makes the next genCode produce a plain code, and the text is
        // left in place.
        if (id == R.id.action_clear) {
            iv.setImageBitmap(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            if (bitmapLogo != null && !bitmapLogo.isRecycled()) {
                bitmapLogo.recycle();
                bitmapLogo = null;
            }
            return true;
        }
        // The toolbar arrow behaves like the back key, closing with the same right-slide
        // animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the text across the edit screen, the camera, the gallery and
        // the cropper.
        saveEdit();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume overwrites etContent with the stored value, which the preceding pause saved.
        resumeEdit();
        super.onResume();
    }

    private void resumeEdit() {
        SharedPreferences preferences = getSharedPreferences("save", MODE_PRIVATE);
        // On first launch nothing is stored, so the field starts empty.
        String content = preferences.getString("content", "");
        etContent.setText(content);
    }

    private void saveEdit() {
        String content = etContent.getText().toString();

        SharedPreferences.Editor editor = getSharedPreferences("save", MODE_PRIVATE).edit();
        editor.putString("content", content);
        // commit writes synchronously, so the text is on disk before onPause returns.
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores the auto-repeated events sent while the key is held.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  // 去掉重复事件
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 生成二维码
     *
     * @param content 内容
     */
    private void genCode(String content) {
        // The logo variant is chosen whenever a logo is held. If creation returns null, bitmap
        // becomes null while the view keeps the previous image, and share then asks the user to
        // generate first.
        if (bitmapLogo == null) {
            // 创建二维码
            bitmap = qCodeUtils.create(content);
        } else {
            // 创建带logo二维码
            bitmap = qCodeUtils.createLogo(content, bitmapLogo);
        }
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
    }
}
