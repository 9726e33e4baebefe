/*
 * Shows a received message and its date, passed in the starting intent's extras under "msg" and
 * "date", plus an optional QR code image under "bitmap". onCreate must call initView before
 * initIntent, because initIntent writes into the views that initView looks up. When an image is
 * present, the shown text, original image and a regenerated QR code image are saved to the app's
 * external "images" directory. Without an image, the image view is hidden. The toolbar's up button
 * closes the screen with a right-slide animation.
 */
package org.vv.jtjh.codeletter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import org.vv.business.GDTBanner;
import org.vv.business.MD5Utils;
import org.vv.business.SDCardHelper;
import org.vv.qcode.QCodeUtils;

public class CaptureShowActivity extends AppCompatActivity
{


	private TextView tv;
	private TextView tvDate;
	private ImageView ivLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show);

		new GDTBanner(this);

		// Setup the toolbar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_activity_show);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		initView();
		initIntent();

	}

	private void initView()
	{
		tv = findViewById(R.id.tv_content);
		tvDate = findViewById(R.id.tv_date);
		ivLogo = findViewById(R.id.iv_logo);
	}

	private void initIntent()
	{
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null )
		{
			String str = bundle.getString("msg");
			String regex = "&quot;|&amp;|&lt;|&gt;|&nbsp;";
			// The listed HTML entities are removed rather than decoded, so "a&amp;b" becomes "ab".
			str = str.replaceAll(regex, "");
			tv.setText( str );
			tvDate.setText( bundle.getString("date") );
			Parcelable parcelable = bundle.getParcelable("bitmap");

			if(parcelable != null)
			{
				Bitmap b = (Bitmap) parcelable;
				{
					// The text is read back from the view after the entities were removed, so the
					// file names and the regenerated code are built from the cleaned text, not
					// from the raw extra.
					String data = tv.getText().toString();
					// All three files share one prefix, the MD5 of the shown text; for text "ab"
					// they are that MD5 plus "_original.png", ".dat" and ".png". The same message
					// received twice therefore overwrites the same files.
					String fileName = MD5Utils.toMd5(data) + "_original.png";
					String md5FileName = MD5Utils.toMd5(data) + ".dat";
					SDCardHelper.saveReceiveContent(new File(getExternalFilesDir("images"), md5FileName), data, "0");
					SDCardHelper.saveReceiveImageToGallery(new File(getExternalFilesDir("images"),
									  fileName), b);


					// A fresh QR code is encoded from the cleaned text, so it can differ from the
					// received image if any entities were removed.
					Bitmap bitmap = new QCodeUtils().create(data);

					String twoCodeFileName = MD5Utils.toMd5(data) + ".png";
					SDCardHelper.saveReceiveImageToGallery(new File(getExternalFilesDir("images"),
									  twoCodeFileName), bitmap);

					ivLogo.setImageBitmap( b );

					Toast.makeText(this, "二维码原始图片已自动保存", Toast.LENGTH_SHORT).show();
				}
			}
			else 
			{
				ivLogo.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No menu is inflated, so the action bar shows no items; the up button is still routed to
		// onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{		
				finish();
				overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			}
			// After the up case the switch falls through to return true, marking the event as
			// handled.
			break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}


}
