/*
 * Registration screen run as its own activity. It pushes itself onto TempVar.allActivities, checks
 * that both password fields match, posts the form and shows the returned text as a toast. Register
 * returns a message rather than a flag, and onClick decides success by looking for the success
 * phrase in it.
 */
package main.alone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.opalyer_low.R;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

import org.json.JSONObject;

public class ARegister extends Activity implements View.OnClickListener {

	EditText username;
	EditText password;
	EditText again;
	EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so that back buttons popping TempVar.allActivities can finish this activity.
		TempVar.allActivities.add(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alone_register);
		Init();
	}

	public void Init() {
		Button back = (Button) findViewById(R.id.a_loginback);
		back.setOnClickListener(this);
		Button register = (Button) findViewById(R.id.l_loginbutton);
		register.setOnClickListener(this);
		username = (EditText) findViewById(R.id.r_username1);
		password = (EditText) findViewById(R.id.r_password1);
		again = (EditText) findViewById(R.id.r_again1);
		email = (EditText) findViewById(R.id.r_email1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.a_loginback) {
			TempVar.allActivities.get(TempVar.allActivities.size() - 1)
					.finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() - 1);
		} else if (v.getId() == R.id.l_loginbutton) {
			// Compared as plain strings, so two empty fields count as a match.
			if (password.getText().toString()
					.equals(again.getText().toString())) {

				String rs = Register();
				Toast.makeText(this, rs, Toast.LENGTH_SHORT).show();
				// Success is recognised only by the phrase Register returns for a positive status;
				// server messages without it keep the screen open.
				if (rs.indexOf("注册成功") >= 0) {
					TempVar.allActivities.get(
							TempVar.allActivities.size() - 1).finish();
					TempVar.allActivities
							.remove(TempVar.allActivities.size() - 1);
				}

			} else {
				Toast.makeText(this, "两次密码输入不一致，请效验后重新输入", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public String Register() {
		// The fields are URL-encoded into the form body and the token goes in the query; the reply
		// is awaited in the click handler before the toast.
		String rs = OWeb.PostUrl(DWebConfig.apiBase + "?action=register&token="
				+ DRemberValue.Login.token, "username="
				+ URLEncoder.encode(username.getText().toString()) + "&password="
				+ URLEncoder.encode(password.getText().toString()) + "&email="
				+ URLEncoder.encode(email.getText().toString()));
		if (rs != null) {
			try {
				JSONObject json = new JSONObject(rs);
				// Any positive status counts as success and stores the entered name and password
				// in DRemberValue.Login.
				if (json.getInt("status") > 0) {
					DRemberValue.Login.userName = username.getText().toString();
					DRemberValue.Login.password = password.getText().toString();
					return "注册成功，感谢您使用示例游戏中心:>";
				} else {
					// For a status of 0 or below, the server's own message is shown.
					return json.getString("msg");
				}
			} catch (Exception e) {
			}
		} else {
			return "网络连接失败:<";
		}
		// Reached only when the reply is not JSON or lacks the expected fields.
		return "不能解析的网络异常数据:<";
	}
}
