// Stand-in for the game player, which can't be had here: it shows which game it was given (the
// title in game.org under TempVar.GamePath) and, when closed, goes back to the box.
package main.opalyer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import main.box.MainActive;
import main.rbrs.OWRFile;
import main.rbrs.TempVar;

public class OrgPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OWRFile file = new OWRFile(TempVar.GamePath + "game.org");
		file.readMs();
		TextView text = new TextView(this);
		text.setText(file.read_string());
		file.close_read();
		setContentView(text);
		TempVar.gm = new OGameMain(TempVar.GamePath);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActive.class);
		intent.putExtra("back", true);
		startActivity(intent);
		finish();
	}
}
