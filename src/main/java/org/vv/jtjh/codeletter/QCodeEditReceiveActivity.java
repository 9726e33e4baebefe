/*
 * Edits the text, colors and logo of one QR-code image passed in as the "file" extra, and writes
 * each change back over that same file. onCreate fills the text box from the code decoded out of
 * the image, or from a ".dat" text file with the image's base name when decoding fails. Generating
 * (genCode), picking a logo (camera or album, then a square UCrop crop) and changing colors all
 * rebuild the shared bitmap from the text through qCodeUtils, then call saveAs, which writes both
 * the image and the ".dat" text. Leaving through Back or Up saves once more and returns the file
 * and the isModify flag to the caller.
 */
package org.vv.jtjh.codeletter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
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
import com.hjq.permissions.Permission;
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

public class QCodeEditReceiveActivity extends AppCompatActivity {
    /**
     * Request code for the full-screen editor; its result carries the edited text in the "content"
     * extra and is handled in onActivityResult.
     */
    private static final int EditRequestCode = 0X1234;
    /**
     * 打开系统相机的Request代码
     */
    public static final int REQUEST_CODE_CAMERA = 0x100;
    /**
     * 剪切图片的Request代码
     */
    public static final int REQUEST_CODE_CROP = 0x101;
    /**
     * 打开系统相册的Request代码（本地图片）
     */
    public static final int REQUEST_CODE_ALBUM = 0x102;

    /**
     * Set to true after saveAs writes the image, and handed back to the caller as "isModify" on
     * exit; nothing here resets it to false.
     */
    boolean isModify = false;
    TextView btnLogo, btnShare, btnGen, btnConfig;
    ImageView ivEdit;
    EditText etContent;
    SquareImageView iv;
    /**
     * The image being edited; it is decoded in onCreate and saveAs, overwritten by saveAs, and
     * sent as is by share.
     */
    File file = null;
    /**
     * bitmap is the code currently shown; bitmapLogo is the cropped logo, and while it is non-null
     * every rebuild in genCode and saveAs embeds it.
     */
    Bitmap bitmap, bitmapLogo;
    QCodeUtils qCodeUtils;
    QCodeReader qCodeReader;
    /**
     * Fixed names in the external cache dir: the camera writes the photo to the first and UCrop
     * writes the crop to the second, so each new pick overwrites the previous one.
     */
    File cameraImageFile;
    File cropImageFile;
    /**
     * 相机拍照的输出图片Uri（拍照之后的原图）
     */
    private Uri cameraImageUri;
    /**
     * 剪切图片的输出图片Uri（拍照完的原图剪切之后的结果）
     */
    private Uri cropImageUri;

    /**
     * 打开系统相册选择图片的方法
     */
    final void takePhotoFromAlbum() {
        initTmpImageFile();
        PhotoUtils.openPic(this, REQUEST_CODE_ALBUM);
    }

    /**
     * 初始化相机拍照的目标图片以及剪切之后的目标图片文件夹和文件
     */
    private void initTmpImageFile() {
        if (cameraImageFile == null) {
            // Created once per activity instance; later calls reuse the same paths.
            cameraImageFile = new File(getExternalCacheDir(), "photo.jpg");
        }
        if (cropImageFile == null) {
            cropImageFile = new File(getExternalCacheDir(), "crop_photo.jpg");
        }
    }

    /**
     * 打开照相机的方法
     * 需要注意的地方在于6.0之后的运行时权限检测，加上了运行时权限检测为了不使应用在某些特定的情况下免于崩溃
     */
    final void takePhotoFromCamera() {
        initTmpImageFile();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(this, "org.vv.jtjh.codeletter.fileprovider",
                    cameraImageFile);
        } else {
            cameraImageUri = Uri.fromFile(cameraImageFile);
        }
        //6.0以上需要动态申请相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing the camera is not opened here, and requestPermissions
            // does not open it after a grant either, so the user has to tap the camera option
            // again.
            if (XXPermissions.isHasPermission(this, Permission.CAMERA)) {
                PhotoUtils.takePicture(this, cameraImageUri, REQUEST_CODE_CAMERA);
            } else {
                requestPermissions();
            }
        } else {
            PhotoUtils.takePicture(this, cameraImageUri, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * 权限请求
     */
    private void requestPermissions() {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // With isAll true nothing happens here; only a partial grant shows the
                        // message and the dialog.
                        if (!isAll) {
                            Toast.makeText(QCodeEditReceiveActivity.this, "获取权限成功，部分权限未正常授予，可能无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // quick is true for a permanent denial; the settings page opens and the
                        // dialog is shown as well.
                        if (quick) {
                            Toast.makeText(QCodeEditReceiveActivity.this, "被永久拒绝授权，请手动授予权限", Toast.LENGTH_SHORT).show();
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.gotoPermissionSettings(QCodeEditReceiveActivity.this);
                            showPermissionDeniedDlg();
                        } else {
                            Toast.makeText(QCodeEditReceiveActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法运行", Toast.LENGTH_SHORT).show();
                            showPermissionDeniedDlg();
                        }
                    }
                });
    }

    /**
     * 当申请的权限被拒绝时，询问用户是否授予相机相册权限，以免无法使用
     */
    private void showPermissionDeniedDlg() {
        new AlertDialog.Builder(this)
                .setMessage("缺少相机权限，请授权所需要的权限，否则可能无法运行")
                .setPositiveButton("授权", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    requestPermissions();
                })
                .setNegativeButton("退出", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .show();
    }

    /**
     * The order must match the indices in the menu switch in onCreate: 0 shares, 1 saves.
     */
    String[] optionNames = new String[]{
            "分享",
            "保存到相册",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcode_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);//设置back键有效

        new GDTBanner(this);

        qCodeUtils = new QCodeUtils();
        qCodeReader = new QCodeReader();

        Intent intent = getIntent();
        // May be null when the extra is missing; the loading block at the end of onCreate is then
        // skipped.
        file = (File) intent.getSerializableExtra("file");
        btnLogo = findViewById(R.id.btn_logo);
        btnShare = findViewById(R.id.btn_share);
        btnGen = findViewById(R.id.btn_gen);
        btnConfig = findViewById(R.id.btn_config);
        ivEdit = findViewById(R.id.iv_edit);
        etContent = findViewById(R.id.et_content);
        iv = findViewById(R.id.iv_logo);
        iv.setOnClickListener(v -> {
            // Without a generated code the tap does nothing.
            if (bitmap == null) {
                return;
            }
            new android.app.AlertDialog.Builder(this)
                    .setTitle("分享传递")
                    .setItems(optionNames, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                share();
                                break;
                            case 1:
                                // With false, saveAs writes only if the text differs from the text
                                // decoded from the file.
                                saveAs(false);
                                break;
                            default:
                                break;
                        }
                    })
                    .create()
                    .show();
        });
        ivEdit.setOnClickListener(v -> {
            Intent i = new Intent(this, EditFullReceiveActivity.class);
            i.putExtra("content", etContent.getText().toString());
            // The editor receives the text and the cursor position; its result comes back under
            // EditRequestCode.
            i.putExtra("selection", etContent.getSelectionStart());
            startActivityForResult(i, EditRequestCode);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });
        btnGen.setOnClickListener(v -> {
            String content = etContent.getText().toString();
            // Empty text is refused here; the same check guards the logo and color buttons.
            if ("".equals(content)) {
                Toast.makeText(this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            genCode(content);
        });
        btnLogo.setOnClickListener(v -> {
            if ("".equals(etContent.getText().toString())) {
                Toast.makeText(this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            // The two callbacks only start the camera or album flow; the logo itself is applied in
            // onActivityResult once the crop returns.
            LogoSelDialog dialog = new LogoSelDialog(this, R.style.Logo_Sel_Dialog, new LogoSelDialog.IListener() {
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
            if ("".equals(content)) {
                Toast.makeText(this, "~还没有填写内容~", Toast.LENGTH_SHORT).show();
                return;
            }
            // A color change updates qCodeUtils, then regenerates and saves from the content
            // captured when the button was tapped, not from any later edits.
            QCodeConfigDialog dialog = new QCodeConfigDialog(this, R.style.Logo_Sel_Dialog, (foreColor, backColor) -> {
                qCodeUtils.setForeColor(foreColor);
                qCodeUtils.setBackColor(backColor);
                genCode(content);
                saveAs(true);
            }, qCodeUtils.getForeColor(), qCodeUtils.getBackColor());
            dialog.show();

            //获得手机的宽度
            WindowManager windowManager = getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
            int width = dm.widthPixels;//获取屏幕分辨率宽度
            // The width is applied after show(), widening the dialog window to the full screen
            // width in pixels.
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();  //获取对话框当前的参值
            p.width = width;  //宽度设置为全屏
            dialog.getWindow().setAttributes(p);     //设置生效
        });
        btnShare.setOnClickListener(v -> {
            if (bitmap == null) {
                Toast.makeText(this, "请生成二维码后再分享~", Toast.LENGTH_SHORT).show();
                return;
            }
            share();
        });

        if (file != null && file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A code that does not decode gets its text from the ".dat" file saved beside it: for
            // "abc.png" that is "abc.dat" in the external "images" dir. The name must contain
            // ".png", or lastIndexOf returns -1 and substring throws.
            Result result = new QCodeReader().read(file);
            if (result == null) {
                String fileName = file.getName().substring(0, file.getName().lastIndexOf(".png"));
                String encodeSrc = SDCardHelper.readReceiveContent(new File(getExternalFilesDir("images"),
                        fileName + ".dat"));
                etContent.setText(encodeSrc);
            } else {
                etContent.setText(result.getText());
            }
            iv.setImageBitmap(bitmap);
        }
    }

    private void share() {
        // Same rule as for the camera Uri: a FileProvider content Uri from API 24, a file Uri
        // before.
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(QCodeEditReceiveActivity.this,
                    "org.vv.jtjh.codeletter.fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // 临时授权
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * Rebuilds the code from the text box, with the logo when one is set, then writes the text and
     * the image and sets isModify. Passing true forces this for unchanged text, which color and
     * logo changes need because the decoded text would still match.
     */
    private void saveAs(boolean isConfigChanged) {
        // This compares the MD5 of the text decoded from the current file with the MD5 of the
        // edited text, so an unchanged text with unchanged settings does not write anything and
        // leaves isModify as an earlier save set it.
        // A new code replaces the file, and its text goes to the ".dat" of the same base name,
        // where onCreate looks for it.
        File encodeFile = new File(getExternalFilesDir("images"), file.getName().substring(0, file.getName().lastIndexOf(".png")) + ".dat");
        // The file is decoded again on every call, so the comparison is against what was last
        // written, not against the text at activity start.
        Result result = qCodeReader.read(file);
        if (result != null) {
            String srcMd5 = MD5Utils.toMd5(result.getText());
            String content = etContent.getText().toString();
            String destMd5 = MD5Utils.toMd5(content);
            // Example: decoded "hello", box "hello", isConfigChanged false, so the MD5s match and
            // nothing is written; with box "hello!" they differ and both files are rewritten.
            if (!destMd5.equals(srcMd5) || isConfigChanged) {
                if (bitmapLogo != null) {
                    bitmap = qCodeUtils.createLogo(content, bitmapLogo);
                } else {
                    bitmap = qCodeUtils.create(content);
                }
                SDCardHelper.saveContent(encodeFile, content, "0");
                SDCardHelper.saveImageToGallery(file, bitmap);
                isModify = true;
            }
        } else {
            String content = etContent.getText().toString();
            if (bitmapLogo != null) {
                bitmap = qCodeUtils.createLogo(content, bitmapLogo);
            } else {
                bitmap = qCodeUtils.create(content);
            }
            SDCardHelper.saveContent(encodeFile, content, "0");
            // When the file cannot be decoded, it is replaced all the same.
            SDCardHelper.saveImageToGallery(file, bitmap);
            isModify = true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled camera, album, crop or editor results are all dropped here, leaving the
        // current code as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        switch (requestCode) {
            // The photo is cropped square, at most 800 by 800 pixels; UCrop reports back under
            // UCrop.REQUEST_CROP, not under a request code of this class.
            case REQUEST_CODE_CAMERA://调用相机后返回
                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(cameraImageUri, cropImageUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(QCodeEditReceiveActivity.this);
                break;
            case UCrop.REQUEST_CROP://调用剪切后返回
                String content = etContent.getText().toString();
                if (!"".equals(content)) {
                    // cropImageUri was set by the camera or album branch before the crop started;
                    // the logo is kept in the field, so later rebuilds reuse it until the clear
                    // menu item drops it.
                    bitmapLogo = PhotoUtils.getBitmapFromUri(cropImageUri, QCodeEditReceiveActivity.this);
                    bitmap = qCodeUtils.createLogo(content, bitmapLogo);
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        // saveAs(true) is needed because a logo change leaves the text, and so its
                        // MD5, unchanged.
                        saveAs(true);
                        isModify = true;
                    }
                } else {
                    Toast.makeText(this, "还没有填写内容哦！", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_ALBUM://打开相册后返回
                if (data == null) {
                    return;
                }
                //尽量别直接用相册返回的uri，某些机型可能出现访问问题
                Uri newUri;
                Uri uri = data.getData();
                //然后把这个uri变成自己应用私有的一个uri，这样就可以在以后正常读取访问
                newUri = Uri.fromFile(new File(getExternalFilesDir("images"), "tmp.jpg"));
                // A failed copy is only logged, and the crop below still starts on whatever
                // tmp.jpg holds.
                copyFile(uri, newUri);
                cropImageUri = Uri.fromFile(cropImageFile);
                UCrop.of(newUri, cropImageUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(800, 800)
                        .start(QCodeEditReceiveActivity.this);
                break;
            case EditRequestCode://调用二维码编辑页面返回后更新二维码
                String result = data.getExtras().getString("content");
                // An empty result keeps the old text and code.
                if (result.equals("")) {
                    Toast.makeText(this, "内容不能为空哦~", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The returned text replaces the box, then genCode rebuilds and saves the code
                // from it.
                etContent.setText(result);
                genCode(result);
                saveAs(false);
                break;
            default:
                break;
        }
    }

    /**
     * 把src目录下文件拷贝到desc目录中
     *
     * @param src  源文件目录中的文件Uri
     * @param desc 需要拷贝到desc的文件路径地址
     */
    private void copyFile(Uri src, Uri desc) {
        InputStream ins = null;
        OutputStream ous = null;
        try {
            ins = getContentResolver().openInputStream(src);
            ous = getContentResolver().openOutputStream(desc);
            byte[] buffer = new byte[8192];
            int length = 0;
            if (ins != null && ous != null) {
                // Copies in 8 KB chunks until read returns -1 at end of stream; if either stream
                // could not be opened, nothing is copied.
                while ((length = ins.read(buffer)) > 0) {
                    ous.write(buffer, 0, length);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even after a failed copy; an IOException while closing is
            // only logged.
            try {
                if (ous != null) {
                    ous.close();
                }
                if (ins != null) {
                    ins.close();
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_clear) {
            // Clears the preview and frees both bitmaps; with bitmapLogo null later rebuilds have
            // no logo, and with bitmap null the image tap does nothing and the share button asks
            // for a new code first.
            iv.setImageBitmap(null);

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();//销毁
                bitmap = null;
            }
            if (bitmapLogo != null && !bitmapLogo.isRecycled()) {
                bitmapLogo.recycle();//销毁
                bitmapLogo = null;
            }
            return true;
        } else if (id == android.R.id.home) {
            // Saves pending text edits before returning the file and isModify to the caller; the
            // Back key runs the same steps.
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
        // Only the first key-down counts, so a held Back key saves and finishes once.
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
     * 根据给定的内容生成二维码，是否需要Logo是根据成员Logo是否为空来决定的
     *
     * @param content 二维码内容
     */
    private void genCode(String content) {
        // The logo is embedded whenever bitmapLogo is set, so a code built after a logo pick keeps
        // it.
        if (bitmapLogo != null) {
            bitmap = qCodeUtils.createLogo(content, bitmapLogo);
        } else {
            bitmap = qCodeUtils.create(content);
        }
        // If creation returns null the previous image stays on screen, but saveAs still runs and
        // rebuilds from the text on its own.
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
        saveAs(false);
    }
}
