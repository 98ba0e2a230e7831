package com.ixterex.mbbnsjd001lite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers a purchase code with the registration server (R.string.url_register_pcode). The code is
 * posted as the form field "pcode"; the server answers "OK" when it registers the code, and
 * otherwise with the message that tells why not. Only a registered code returns RESULT_OK.
 */
public class UpgradeActivity extends Activity {

	private static final String REGISTERED = "OK";

	private EditText mInputEditText;
	private TextView mTextMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);

		mInputEditText = (EditText)this.findViewById(R.id.edittext_input);
		mTextMessage = (TextView)this.findViewById(R.id.textview_message);

		ImageButton btnOk = (ImageButton)this.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String pcode = mInputEditText.getText().toString().trim();
				if (pcode.length() == 0) {
					mTextMessage.setText(R.string.msg_no_input_pcode);
					return;
				}

				mTextMessage.setText(R.string.msg_registering);
				final String url = getResources().getString(R.string.url_register_pcode);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String reply = registerPurchaseCode(url, pcode);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onRegisterReply(reply);
							}
						});
					}
				}).start();
			}
		});
	}

	// A null reply means the server could not be reached.
	private void onRegisterReply(String reply) {
		if (reply == null) {
			mTextMessage.setText(R.string.msg_register_download_error);
		} else if (REGISTERED.equals(reply.trim())) {
			Toast.makeText(this, R.string.msg_register_successfully, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		} else {
			mTextMessage.setText(reply);
		}
	}

	// Returns the server's reply, or null when it can't be had.
	private static String registerPurchaseCode(String url, String pcode) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(("pcode=" + URLEncoder.encode(pcode, "UTF-8")).getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			CatalogActivity.copyFile(in, reply);
			in.close();
			connection.disconnect();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
