/*
 * Fetches the user's QR code string from a remote member API, draws it as an image and lets the
 * user share that image. init opens the SQLite helper into a static field, starts a background
 * thread that runs getQrcode, and shows a loading dialog. The thread hands the raw response text
 * to handlerQrcode on the main thread. That handler parses the JSON, renders the "qrcode" value as
 * a bitmap, shows it with its ID, and saves it as a jpg whose path goes into imgPath for sharing.
 * The dialog is dismissed in the handler's finally block whatever the outcome.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.decoding.QrCode;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class QrcodeActivity extends Activity {
	private String TAG = "QrcodeActivity";
	private LoadingDialog operatingDialog;
	/**
	 * Static and replaced on each init, so it holds the helper from the most recent instance of
	 * this screen.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private String imgPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qrcode);
		init();

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		QrcodeActivity.iBraceletplusHelper = new IBraceletplusSQLiteHelper(QrcodeActivity.this,
				"ibraceletplus.db", null, 5);
		TextView tvQrcodeShare = (TextView) findViewById(R.id.tvQrcodeShare);
		tvQrcodeShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareQrcode(QrcodeActivity.this);
			}
		});
		TextView tvQrcodeOk = (TextView) findViewById(R.id.tvQrcodeOk);
		tvQrcodeOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The thread starts before the dialog is created, but its message is handled on the main
		// thread only after init returns, so operatingDialog already exists when the handler
		// dismisses it.
		new Thread(runnableQrcode).start();
		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(R.string.sport_moments_get_server_data));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	private void shareQrcode(Context context) {
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(imgPath);// 确保SDcard下面存在此张图片
		oks.show(context);
	}

	/**
	 * Created during field initialisation on the main thread, so it binds to the main looper and
	 * handleMessage may touch views.
	 */
	Handler handlerQrcode = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Expects error_code as a string holding a number, e.g. "200"; a numeric JSON
				// value, or an empty result from a failed request, throws and lands in the catch.
				int resultCode = Integer.valueOf((String) jsonObj.get("error_code"));
				Log.w(TAG, "ble qrcode result : " + resultCode);
				if (resultCode == 200) {
					QrCode qrCode = new QrCode();
					String qrcodeString = jsonObj.getJSONObject("body").getString("qrcode");
					Bitmap mBitmap = qrCode.createQRImage(qrcodeString);
					ImageView ivMyQrcode = (ImageView) findViewById(R.id.ivMyQrcode);
					ivMyQrcode.setImageBitmap(mBitmap);
					TextView tvMyqcode = (TextView) findViewById(R.id.tvMyqcode);
					tvMyqcode.setText("ID: " + qrcodeString);
					// If the directory call returns an empty string, no file name is added and no
					// image is saved.
					imgPath = SysUtils.createSDCardDir("/smartwristband2/imgs");
					if (imgPath.length() != 0) {
						imgPath = imgPath + "/qrcode.jpg";
						SysUtils.saveMyBitmap(mBitmap, imgPath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				operatingDialog.dismiss();
			}
			return true;
		}
	});

	Runnable runnableQrcode = new Runnable() {
		@Override
		public void run() {
			// The network call runs on this background thread because Android rejects network
			// access on the main thread.
			String result = getQrcode();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handlerQrcode.sendMessage(msg);
		}
	};

	/**
	 * Posts a JSON command to the member API and returns the response body, or "" on any
	 * exception.
	 */
	private String getQrcode() {
		String result = "";
		String url = "http://api.vendor.example:8081/ronaldo-member";
		HttpPost httpRequest = new HttpPost(url);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("action_cmd","get_qrcode");
			// The current time in milliseconds, sent as a string, serves as the request's sequence
			// id.
			jsonObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonObj.put("version", SysUtils.getApiVersion());
			JSONObject jsonObjBody = new JSONObject();
			jsonObjBody.put("vid", "YOUR_VID");
			// tid is the stored "passport" value, with "" passed as the fallback.
			jsonObjBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(
					QrcodeActivity.iBraceletplusHelper, "passport", ""));
			jsonObj.put("body", jsonObjBody);
			httpRequest.setEntity(new StringEntity(jsonObj.toString()));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
