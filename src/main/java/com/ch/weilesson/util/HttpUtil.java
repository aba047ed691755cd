/*
 * Network helpers. One sends a multipart file upload with Apache HttpClient, and another
 * form-POSTs a picture as a Base64 data URI and parses a similarity score and a key from the
 * reply. ImageKeyTask runs that lookup off the main thread against the scheme and host of the
 * given address. It then writes the address plus the key into overlay slot 4 of the painter's
 * recorder, and warns in a text view when the score is 100. An address that already holds a key
 * skips the request.
 */
package com.ch.weilesson.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.TextView;

import com.ch.weilesson.painter.Painter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Fills length bytes with '0' (byte 48) and copies s to the right end, so "42" at 5 gives
	 * "00042".
	 */
	public static String padLeft(String s, int length) {
		byte[] bs = new byte[length];
		byte[] ss = s.getBytes();
		Arrays.fill(bs, (byte) 48);
		System.arraycopy(ss, 0, bs, length - ss.length, ss.length);
		return new String(bs);
	}

	public static String sendFile(String urlServer, File file) {
		String s = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			HttpPost httppost = new HttpPost(urlServer);
			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file);

			mpEntity.addPart("file", cbFile);

			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity resEntity = response.getEntity();
			if (resEntity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body of a 200 reply is read as UTF-8. On a refusal or an IOException the
				// method returns null.
				s = EntityUtils.toString(resEntity, "utf-8");
				resEntity.consumeContent();
			}

			httpclient.getConnectionManager().shutdown();
		} catch (IOException e) {
		}
		return s;
	}

	public static String[] getImageKey(String path, String urlServer) {
		// The defaults "-1" and empty are returned if any step throws.
		String[] imageKey = { "-1", "" };
		try {
			// The Base64 text is URL-encoded because the body is form data, where a raw + would be
			// read as a space.
			String data = "data:image/png;base64,"+URLEncoder.encode(imageToBase64(path));
			URL url = new URL(urlServer);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream os = urlConnection.getOutputStream();
			String param = "data=" + data;
			os.write(param.getBytes());

			StringBuffer sb = new StringBuffer();
			// The request is sent and the reply awaited when the input stream is requested.
			InputStream ipuStrm = urlConnection.getInputStream();

			byte[] bytes = new byte[1];

			while (ipuStrm.read(bytes) != -1) {
				sb.append(new String(bytes, "UTF-8"));
			}
			String temp = sb.toString();
			// The quotes, braces, both field labels and all spaces are stripped, and the rest is
			// split on commas. A reply holding maxSimilarity=87, uniqueKey=abc yields [87, abc].
			String[] tempStr = temp.replace("\"{", "").replace("}\"", "").replace("maxSimilarity=", "").replace("uniqueKey=", "").replace(" ", "").trim().split(",");

			// The score is always taken. The key is taken only when there are exactly two fields
			// and the second is not empty, or else it stays empty.
			imageKey[0] = tempStr[0];

			if (tempStr != null && tempStr.length == 2 && !"".equals(tempStr[1])) {
				imageKey[1] = tempStr[1];
			}

			ipuStrm.close();
			os.flush();
			os.close();
		} catch (Exception e) {
			// Also an unreadable picture, whose Base64 text is null.
			e.printStackTrace();
		}

		return imageKey;
	}

	public static AsyncTask ImageKeyTask(TextView Draw_Important_Note, String path, String vServer, Painter painter) {
		return new ImageKeyTask(Draw_Important_Note, path, vServer, painter);
	}

	private static class ImageKeyTask extends AsyncTask<Object, Object, String> {

		private TextView Draw_Important_Note;
		private String path;
		private String vServer;
		private Painter painter;

		public ImageKeyTask(TextView Draw_Important_Note, String path, String vServer, Painter painter) {
			this.Draw_Important_Note = Draw_Important_Note;
			this.path = path;
			this.vServer = vServer;
			this.painter = painter;
		}

		@Override
		protected String doInBackground(Object... params) {
			String url = schemeAndHost(vServer) + "/wx/haoLearn/getImageKey2.jspx";
			// An address that already carries &uniqueKey= is published as it is, with a null score
			// marking that no lookup ran.
			if (vServer.indexOf("&uniqueKey=") != -1) {
				publishProgress(null, vServer);
			} else {
				String[] result = getImageKey(path, url);
				publishProgress(result[0], result[1]);
			}

			return "";
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			try {
				// A null score with the key marker keeps the address unchanged. Otherwise spaces
				// and tabs become %20 before the trimmed key is appended.
				if (values[0] == null && values[1].toString().indexOf("&uniqueKey=") != -1) {
					painter.getRecorder().setOverlay(4, vServer.getBytes());
				} else {
					vServer = vServer.replace(" ", "%20").replace("\t", "%20");
					painter.getRecorder().setOverlay(4, (vServer + "&uniqueKey=" + values[1].toString().trim()).getBytes());
					// A score of 100 marks a question already recorded, so the note shows a
					// warning. A score that is not a number throws after the overlay is set, and
					// it is only logged.
					if (Integer.parseInt(values[0].toString()) == 100) {
						Draw_Important_Note.setText("该题已录过，不能重复录制！");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String schemeAndHost(String str) {
		// 得到//的位置
		int len = str.indexOf(':') + 3;
		// 判断是不是有多个/有的话，就是去头
		len = str.substring(len, str.length()).indexOf('/') + len;
		// 返回定义的协议类型以及地址
		return str.substring(0, len);
	}

	// 文件转换成Base64字符串
	public static String imageToBase64(String path) {
		// Returns null for an empty path or when reading fails. available() is taken as the file
		// size, and one read fills the buffer.
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		InputStream in = null;
		byte[] data = null;
		String s = null;
		// 读取图片字节数组并Base64编码
		try {
			in = new FileInputStream(path);
			data = new byte[in.available()];
			in.read(data);
			// NO_CLOSE has no effect in encodeToString, so the text is wrapped with line breaks as
			// with DEFAULT. URLEncoder escapes those breaks later.
			s = Base64.encodeToString(data, Base64.NO_CLOSE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return s;
	}
}
