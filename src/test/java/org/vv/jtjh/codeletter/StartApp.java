package org.vv.jtjh.codeletter;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vv.server.LetterServer;

/**
 * Starts the app on this machine (README): the letter server stand-in, then the launcher activity
 * under Robolectric with codeletter.server pointing at that server; prints what the home screen shows.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		LetterServer server = new LetterServer(Integer.getInteger("codeletter.port", 0));
		server.start();
		System.setProperty("codeletter.server", server.getUrl());
		System.out.println("letter server stand-in at " + Constants.server());

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Toolbar toolbar = home.findViewById(R.id.toolbar);
		System.out.println("started " + launch.getComponent().getClassName());
		System.out.println("title: " + toolbar.getTitle());
		int[][] rows = {{R.id.iv_create, R.id.iv_capture}, {R.id.iv_list, R.id.iv_receive_history},
				{R.id.iv_create_secret, R.id.iv_words}};
		for (int[] row : rows)
		{
			StringBuilder line = new StringBuilder("tiles:");
			for (int tile : row)
			{
				ViewGroup frame = (ViewGroup) home.findViewById(tile).getParent();
				line.append(" [").append(((TextView) frame.getChildAt(1)).getText()).append(']');
			}
			System.out.println(line);
		}
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}
		server.stop();
	}
}
