/*
 * Lists the QR-code images saved in the app's external "images" dir, newest first, and lets the
 * user open or delete them. A tap opens the editor with the file and waits for its result; a long
 * press deletes the image and its ".dat" text after confirmation. Each change (a deletion, the
 * refresh item, or an editor result with isModify true) builds a new adapter from a fresh
 * directory listing instead of updating the old one.
 */
package org.vv.jtjh.codeletter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Arrays;

import org.vv.business.GDTBanner;

public class QCodeHistoryActivity extends AppCompatActivity {
    /**
     * Request code for the editor started by a tap; onActivityResult reacts only to this code.
     */
    private static final int ShowDetailsRequestCode = 0X1238;
    private static final String TAG = QCodeHistoryActivity.class.getSimpleName();
    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcode_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new GDTBanner(this);
        lv = findViewById(R.id.lv);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent(this, QCodeEditActivity.class);
            File file = (File) parent.getAdapter().getItem(position);
            i.putExtra("file", file);
            startActivityForResult(i, ShowDetailsRequestCode);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });
        // Returning true consumes the long press, so the item's click listener does not also open
        // the editor.
        lv.setOnItemLongClickListener((parent, view, position, id) -> {
            File file = (File) parent.getAdapter().getItem(position);
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle("确定要删除吗？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        File encodeSrcDir = getExternalFilesDir("images");
                        // For "abc.png" the text file is "abc.dat" in the same dir; a name without
                        // ".png" would make substring throw.
                        String fileName = file.getName().substring(0, file.getName().lastIndexOf(".png"));
                        File encodeFile = new File(encodeSrcDir, fileName + ".dat");
                        // The results of both deletes are ignored; the list is rebuilt from disk,
                        // so it shows whatever actually remains.
                        file.delete();
                        encodeFile.delete();
                        QCodeHistoryAdapter qCodeAdapter = new QCodeHistoryAdapter(this,
                                R.layout.gv_item_history, getAllFiles(), lv);
                        lv.setAdapter(qCodeAdapter);
                    })
                    .setNegativeButton("取消", (dialog, which) -> {})
                    .create();
            dlg.show();
            return true;
        });

        File[] files = getAllFiles();
        QCodeHistoryAdapter qCodeAdapter = new QCodeHistoryAdapter(this,
                R.layout.gv_item_history, files, lv);
        lv.setAdapter(qCodeAdapter);
    }

    private File[] getAllFiles() {
        File file = getExternalFilesDir("images");
        // Only names ending in ".png" are listed, so "tmp.jpg" and the ".dat" files in the same
        // dir stay out of the list; every name is logged, matched or not.
        File[] files = file.listFiles((dir, filename) -> {
            Log.d(TAG, filename);
            if (filename.endsWith(".png")) {
                return true;
            }
            return false;
        });
        // Newest files come first.
        Arrays.sort(files, (o1, o2) -> {
            // Example: times 200 and 100 give -1, so the file modified at 200 sorts first; equal
            // times give 0.
            if (o1.lastModified() > o2.lastModified()) {
                return -1;
            }
            return o1.lastModified() == o2.lastModified() ? 0 : 1;
        });
        return files;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qcode_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        } else if (id == R.id.action_refresh) {
            // Rebuilds the list from disk, picking up files added or removed since it was last
            // built.
            QCodeHistoryAdapter qCodeAdapter = new QCodeHistoryAdapter(this, R.layout.gv_item_history,
                    getAllFiles(), lv);
            lv.setAdapter(qCodeAdapter);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down finishes, with the same slide-out animation as the Up button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ShowDetailsRequestCode) {
            // resultCode is not checked; any result that carries data is read.
            if (data == null) {
                return;
            }
            Bundle extras = data.getExtras();
            // A missing "isModify" extra reads as false, so the list is left as it was.
            boolean result = extras.getBoolean("isModify");
            if (result) {
                QCodeHistoryAdapter qCodeAdapter = new QCodeHistoryAdapter(this,
                        R.layout.gv_item_history, getAllFiles(), lv);
                lv.setAdapter(qCodeAdapter);
            }
        }
    }
}
