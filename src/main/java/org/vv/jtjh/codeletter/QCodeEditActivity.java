/*
 * Lets the user edit a QR code image passed in through the intent extra "file", then regenerate,
 * recolor, add a logo, share or save it. On start the image is decoded to fill the text field, or
 * the text is read from a matching .dat file when decoding fails. Shared state links the flows:
 * `file` is both share source and save target, `bitmap` holds the code on screen, and `bitmapLogo`
 * is reused by every later regeneration. The logo path runs camera or album, then UCrop, then
 * REQUEST_CROP in onActivityResult, then createLogo and saveAs(true). Back and home both call
 * saveAs(false) and return `file` and `isModify` to the caller.
 */
package org.vv.jtjh.codeletter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.zxing.Result;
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
import org.vv.qcode.QCodeReader;
import org.vv.qcode.QCodeUtils;

public class QCodeEditActivity extends AppCompatActivity {
    /**
     * onActivityResult tells the full-screen editor's result apart from the camera, album and crop
     * results by this code, so it must not equal any of them.
     */
    private static final int EditRequestCode = 0x1234;

    public static final int REQUEST_CODE_CAMERA = 256;
    public static final int REQUEST_CODE_ALBUM = 258;

    TextView btnLogo, btnShare, btnGen, btnConfig;
    ImageView ivEdit;
    SquareImageView iv;
    EditText etContent;
    QCodeUtils qCodeUtils;

    QCodeReader qCodeReader;
    /**
     * Once a cropped logo is stored in bitmapLogo, genCode, saveAs and the crop handler all embed
     * it, until the clear menu item recycles it and sets it to null.
     */
    Bitmap bitmap, bitmapLogo;

    /**
     * 二维码内容是否已被修改并重新保存
     */
    boolean isModify = false;
    /**
     * This same file is what share() sends and what saveAs passes to
     * SDCardHelper.saveImageToGallery.
     */
    File file = null; //从上一个UI中接收过来
    /**
     * The camera result carries no URI back, so the REQUEST_CODE_CAMERA case reads this field, set
     * in takePhotoFromCamera, as the crop source.
     */
    private Uri cameraImageUri;
    private Uri cropImageUri;
    File cameraImageFile, cropImageFile;
    /**
     * 通过图库选择照片
     */
    final void takePhotoFromAlbum() {
        // Must run before the album result arrives, because that case builds its crop destination
        // from cropImageFile.
        initTmpImageFile();
        PhotoUtils.openPic(this, REQUEST_CODE_ALBUM);
    }

    private void initTmpImageFile() {
        // Files are created lazily with fixed names in the external cache, so each capture or crop
        // reuses the same path.
        if (cameraImageFile == null)
            cameraImageFile = new File(getExternalCacheDir(), "photo.jpg");
        if (cropImageFile == null)
            cropImageFile = new File(getExternalCacheDir(), "crop_photo.jpg");
    }

    /**
     * 拍照
     */
    final void takePhotoFromCamera() {
        initTmpImageFile();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果在Android7.0以上,使用FileProvider获取Uri
            cameraImageUri = FileProvider.getUriForFile(this, "org.vv.jtjh.codeletter.fileprovider", cameraImageFile);
        } else {
            cameraImageUri = Uri.fromFile(cameraImageFile);
        }

        // Below Android 6.0 there are no runtime permissions, so the camera is launched directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (XXPermissions.isHasPermission(this, "android.permission.CAMERA")) {
                PhotoUtils.takePicture(this, cameraImageUri, REQUEST_CODE_CAMERA);
            } else {
                // The camera is not launched from the permission callback, so after granting the
                // user has to pick the camera option again.
                requestPermissions();
            }
        } else {
            PhotoUtils.takePicture(this, cameraImageUri, REQUEST_CODE_CAMERA);
        }
    }

    private void requestPermissions() {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // When every requested permission is granted, nothing else happens here.
                        if (!all) {
                            Toast.makeText(QCodeEditActivity.this, "获取权限成功，部分权限未正常授予，可能无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        // A permanent denial opens the app's settings page and still shows the
                        // denial dialog.
                        if (never) {
                            Toast.makeText(QCodeEditActivity.this, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.gotoPermissionSettings(QCodeEditActivity.this);
                            showPermissionDeniedDlg();
                        } else {
                            Toast.makeText(QCodeEditActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }
                });
    }

    /**
     * The positive button calls requestPermissions again, so the request and dialog can repeat
     * until permission is granted or the user picks the exit button.
     */
    private void showPermissionDeniedDlg() {
        new AlertDialog.Builder(this).setMessage("缺少相机权限，请授权所需要的权限，否则可能无法运行")
                .setPositiveButton("授权", (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    requestPermissions(); //授权相机权限
                })
                .setNegativeButton("退出", (DialogInterface dialog, int which) -> dialog.dismiss()).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcode_edit);

        new GDTBanner(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        qCodeUtils = new QCodeUtils();
        qCodeReader = new QCodeReader();

        // May be null; the loading block below checks for null and existence, but saveAs and share
        // use it without a check.
        file = (File) getIntent().getSerializableExtra("file");

        btnLogo = findViewById(R.id.btn_logo);
        btnShare = findViewById(R.id.btn_share);
        btnGen = findViewById(R.id.btn_gen);
        btnConfig = findViewById(R.id.btn_config);
        ivEdit = findViewById(R.id.iv_edit);
        etContent = findViewById(R.id.et_content);
        iv = findViewById(R.id.iv_logo);

        // Only after a code exists; the chosen index follows optionNames, so 0 shares and 1 calls
        // saveAs(false).
        iv.setOnClickListener((View v) -> {
            if (bitmap == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(QCodeEditActivity.this);
            builder.setTitle("分享传递");
            builder.setItems(optionNames, (DialogInterface dialog, int which) -> {
                switch (which) {
                    case 0:
                        share();
                        break;
                    case 1:
                        saveAs(false);
                        break;
                }
            });
            builder.create().show();
        });

        // Sends the text and caret position; the edited text comes back in onActivityResult under
        // EditRequestCode.
        ivEdit.setOnClickListener((View v) -> {
            Intent intent = new Intent(QCodeEditActivity.this, EditFullReceiveActivity.class);
            intent.putExtra("content", etContent.getText().toString());
            intent.putExtra("selection", etContent.getSelectionStart());
            startActivityForResult(intent, EditRequestCode);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        // Generating from an empty field is refused here before genCode runs.
        btnGen.setOnClickListener((View v) -> {
            String content = etContent.getText().toString();
            if ("".equals(content)) {
                Toast.makeText(QCodeEditActivity.this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            genCode(content);
        });

        btnLogo.setOnClickListener((View v) -> {
            String content = etContent.getText().toString();
            if ("".equals(content)) {
                Toast.makeText(QCodeEditActivity.this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            //获取Logo：提供两种选择，相机拍摄，相册选择
            LogoSelDialog logoSelDialog = new LogoSelDialog(this, R.style.Logo_Sel_Dialog, new LogoSelDialog.IListener() {
                @Override
                public void cameraClick() { //拍摄图标
                    takePhotoFromCamera();
                }

                @Override
                public void albumClick() { //从图库中选中图标
                    takePhotoFromAlbum();
                }
            });
            logoSelDialog.show();

        });

        btnConfig.setOnClickListener((View v) -> {
            String content = etContent.getText().toString();
            if ("".equals(content)) {
                Toast.makeText(QCodeEditActivity.this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog opens with the current colors; setColors stores the new ones,
            // regenerates, then forces saveAs(true) so the image is rewritten even though the text
            // did not change.
            QCodeConfigDialog qCodeConfigDialog = new QCodeConfigDialog(QCodeEditActivity.this, R.style.Logo_Sel_Dialog,
                    new QCodeConfigDialog.IListener() {
                        @Override
                        public void setColors(int foreColor, int backColor) {
                            qCodeUtils.setForeColor(foreColor);
                            qCodeUtils.setBackColor(backColor);
                            genCode(content);
                            saveAs(true);
                        }
                    }, qCodeUtils.getForeColor(), qCodeUtils.getBackColor());
            qCodeConfigDialog.show();

            // Width is set after show(), stretching the dialog window to the full screen width in
            // pixels.
            WindowManager windowManager = getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;//获取屏幕分辨率宽度
            WindowManager.LayoutParams layoutParams = qCodeConfigDialog.getWindow().getAttributes();
            layoutParams.width = width;
            qCodeConfigDialog.getWindow().setAttributes(layoutParams);

        });

        btnShare.setOnClickListener((View v) -> {
            if (bitmap == null) {
                Toast.makeText(QCodeEditActivity.this, "请生成二维码后再分享~", Toast.LENGTH_SHORT).show();
                return;
            }
            share();
        });
        // If decoding fails, the text comes from a .dat file named after the image in the "images"
        // folder, for example "card.png" gives "card.dat".
        if (file != null && file.exists()) {
            this.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Result result = qCodeReader.read(file);
            if (result == null) {
                String fileName = file.getName();
                String name = fileName.substring(0, file.getName().lastIndexOf(".png")) + ".dat";
                File contentFile = new File(getExternalFilesDir("images"), name);
                String value = SDCardHelper.readContent(contentFile);
                etContent.setText(value);
            } else {
                etContent.setText(result.getText());
            }
            iv.setImageBitmap(this.bitmap);
        }
    }

    /**
     * Shares the image stored in file, not the bitmap in memory, so any change must be saved first
     * to appear in the shared image.
     */
    private void share() {
        Uri shareUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareUri = FileProvider.getUriForFile(QCodeEditActivity.this, "org.vv.jtjh.codeletter.fileprovider", file);
        } else {
            shareUri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(shareUri, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授予接收方读取该Uri的权限
        startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * The order must match the switch in the image click listener: index 0 shares, index 1 saves.
     */
    String[] optionNames = {"分享", "保存到相册"};

    /**
     * 分两种情况：
     * ①原文件中能识别出二维码内容
     * ②原文件中识别不出二维码内容
     *
     * @param isAlter 是否强制把当前内描述另存为图片
     */
    private void saveAs(boolean isAlter) {
        // The name must contain ".png", since the part before its last occurrence becomes the .dat
        // name, as "a.png" gives "a.dat".
        File contentFile = new File(getExternalFilesDir("images"), file.getName().substring(0, file.getName().lastIndexOf(".png")) + ".dat");
        // The image is decoded again on every call, so the comparison is against what was last
        // written, not against the initial text.
        Result result = qCodeReader.read(this.file);
        if (result != null) {
            String contentMd5 = MD5Utils.toMd5(result.getText());
            String currentTxt = etContent.getText().toString();
            String currentTxtMd5 = MD5Utils.toMd5(currentTxt);
            // Compares the MD5 of the decoded text with the MD5 of the edited text. If they are
            // equal and the save is not forced, nothing is regenerated or written and isModify
            // keeps what an earlier save set.
            if (currentTxtMd5.equals(contentMd5) && !isAlter) { //未曾修改,也不是强制修改
                return;
            }
            //重新生成二维码
            if (bitmapLogo != null) {
                this.bitmap = qCodeUtils.createLogo(currentTxt, bitmapLogo);
            } else {
                this.bitmap = qCodeUtils.create(currentTxt);
            }
            //保存二维码内容
            SDCardHelper.saveContent(contentFile, currentTxt, "0");
            //保存到相册
            SDCardHelper.saveImageToGallery(file, bitmap);
            isModify = true;
        } else {//原先没有
            String currentTxt = etContent.getText().toString();
            //重新生成二维码
            if (bitmapLogo != null) {
                this.bitmap = qCodeUtils.createLogo(currentTxt, bitmapLogo);
            } else {
                this.bitmap = qCodeUtils.create(currentTxt);
            }
            //保存二维码内容
            SDCardHelper.saveContent(contentFile, currentTxt, "0");
            //保存到相册
            SDCardHelper.saveImageToGallery(file, bitmap);
            isModify = true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, album, crop or editor result is ignored, leaving the current code
        // and logo unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_ALBUM://相册
                if (data == null)
                    return;

                Uri fromAlbumUri = data.getData();
                // The picked content URI is first copied to a local file so UCrop gets a file URI
                // as its source.
                File localAlbumFile = new File(getExternalFilesDir("images"), "tmp.jpg");
                Uri localAlbumUri = Uri.fromFile(localAlbumFile);
                copyFile(fromAlbumUri, localAlbumUri);
                cropImageUri = Uri.fromFile(cropImageFile);
                // Crops to a 1:1 square of at most 800 by 800 pixels; the result returns under
                // UCrop.REQUEST_CROP.
                UCrop.of(localAlbumUri, cropImageUri)
                        .withAspectRatio(1, 1) //设置比例
                        .withMaxResultSize(800, 800) //设置最大裁剪区域大小
                        .start(this);
                break;
            case REQUEST_CODE_CAMERA://拍照
                // The camera has written the photo to cameraImageUri, which is now passed to UCrop
                // as the source.
                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(cameraImageUri, cropImageUri)
                        .withAspectRatio(1, 1) //设置比例
                        .withMaxResultSize(800, 800) //设置最大裁剪区域大小
                        .start(this);
                break;
            case UCrop.REQUEST_CROP: //裁剪结束
                // A logo is only applied when there is text to encode; otherwise the cropped image
                // is not loaded.
                String content = etContent.getText().toString();
                if ("".equals(content)) {
                    Toast.makeText(this, "还没有填写内容哦！", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri resultUri = UCrop.getOutput(data);
                this.bitmapLogo = PhotoUtils.getBitmapFromUri(resultUri, this);

                // saveAs(true) then regenerates from the field text and this logo again and writes
                // the result, even if the text did not change.
                this.bitmap = qCodeUtils.createLogo(content, bitmapLogo);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    //保存到SD卡特定内描述文件夹
                    saveAs(true);
                    isModify = true;
                }
                break;
            case EditRequestCode:
                // An empty edit is rejected and the field keeps its old text.
                String newContent = data.getExtras().getString("content");
                if (newContent.equals("")) {
                    Toast.makeText(this, "内容不能为空哦~", Toast.LENGTH_SHORT).show();
                } else {
                    etContent.setText(newContent);
                    genCode(newContent);
                    // genCode has already called saveAs(false) and written the new text, so this
                    // call decodes the same text, finds equal MD5s and returns.
                    saveAs(false);
                }
                break;
        }
    }

    /**
     * 把二维码logo从公共空间内拷贝到二维码生成器位置的空间
     */
    private void copyFile(Uri fromUri, Uri toUri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(fromUri);
            outputStream = getContentResolver().openOutputStream(toUri);
            byte[] buffer = new byte[8192];
            int len = 0;
            if (inputStream != null && outputStream != null) {
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Output is closed before input; one close exception is printed and skips the
                // second close.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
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

        // Only the in-memory bitmaps are released; the stored image and .dat file stay as they
        // are. Later generation then draws without a logo.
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
        } else if (id == android.R.id.home) {
            saveAs(false);
            Intent intent = new Intent();
            intent.putExtra("file", file);
            intent.putExtra("isModify", isModify);
            setResult(RESULT_OK, intent);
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
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero limits this to the first key event, so holding back does not save
        // and finish repeatedly; the work matches the home button branch.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveAs(false);
            Intent intent = new Intent();
            intent.putExtra("file", file);
            intent.putExtra("isModify", isModify);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 生成二维码
     *
     * @param content 二维码内容
     */
    private void genCode(String content) {
        // With a stored logo the code is built through createLogo, otherwise plain. A null result
        // leaves the previous image on screen, and saveAs(false) writes only when the text differs
        // from what the stored image decodes to.
        if (bitmapLogo != null) {
            this.bitmap = qCodeUtils.createLogo(content, bitmapLogo);
        } else {
            this.bitmap = qCodeUtils.create(content);
        }
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
        saveAs(false); //执行时就顺便保存了
    }
}
