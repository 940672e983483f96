/*
 * Runs a support chat screen over a Socket.IO connection. onCreate connects, registers listeners
 * for incoming messages, chat history and a transfer event, then emits "borrower" with the user
 * and agent names from the launching intent. Typed text is shown at once as an outgoing bubble and
 * emitted as a "receive_borrower_message" JSON event. A picked image is decoded at half size,
 * JPEG-encoded to Base64 and posted over HTTP on a worker thread; the returned image URL is shown
 * and emitted the same way. Socket listeners parse on the socket's thread and post list changes to
 * the main thread, and some of them check the adapter field that onDestroy nulls.
 */
package muse.linghuakoudai;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lib.utils.GetPathFromUri4kitkat;

import muse.linghuakoudai.Kefu.adapter.ChatAdapter;
import muse.linghuakoudai.Kefu.model.ChatModel;
import muse.linghuakoudai.Kefu.model.ItemModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KefuActivity extends AppCompatActivity {
    /**
     * content is the trimmed input kept by the text watcher and read by the send button; photoPath
     * and base64_img carry a picked image through decoding to upload; body and type are scratch
     * fields for the incoming-message listener.
     */
    private String username,kefu_name,type,content,body,photoPath,base64_img;
    /**
     * Last parsed chat record, written on the socket thread and read by the runnable that listener
     * posts afterwards.
     */
    private JSONArray jsonArray;
    /**
     * Instance field, so every new activity instance starts at false and onCreate takes the
     * connect branch.
     */
    public boolean isConnect = false;
    private ChatAdapter adapter ;
    private RecyclerView recyclerView ;
    private EditText et;
    private TextView tvSend,imageSend;
    private ImageView photoImageView;
    private static final int TAKE_PHOTO = 0;
    /**
     * Request code matched in onActivityResult for the image picker.
     */
    private static final int PICK_PHOTO = 1;
    private Uri photoUri;
    /**
     * Sent as the "platform" form parameter with each image upload.
     */
    private String platform = "linghuakoudai";
    private Socket mSocket;
    {
        // Runs before onCreate; the server URI comes from the "kefu.server" system property or the
        // default. IO.socket only builds the client, and connecting waits for onCreate. On a
        // malformed URI mSocket stays null.
        try {
            mSocket = IO.socket(System.getProperty("kefu.server", "https://support.example:3024/"));
        } catch (URISyntaxException e) {
            Toast.makeText(this,"客服系统无法连接，请话联系客服",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the two extras, connects, and attaches the three listeners before emitting
        // "borrower", so the server's reply to that emit finds its handlers registered. Either
        // extra is null if the launcher omitted it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kf);

        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        kefu_name = intent.getStringExtra("kefu_name");

        if(!isConnect) {
            mSocket.connect();
            isConnect = true;
            mSocket.on("receive_kefu_message", receive_kefu_message);
            mSocket.on("borrower_chat_record", borrower_chat_record);
            mSocket.on("zhuanjie_kefu", zhuanjie_kefu);
            mSocket.emit("borrower", username, kefu_name);
        } else {
            Toast.makeText(this,"已经连接",Toast.LENGTH_SHORT).show();
        }

        // initView creates the adapter that the posted runnables add rows to.
        setToolBar(kefu_name);
        initView();
    }

    @Override
    protected void onDestroy() {
        // recyclerView and adapter are nulled so runnables posted after closing can see it through
        // the adapter == null checks.
        super.onDestroy();
        recyclerView = null;
        adapter = null;
        mSocket.disconnect();
        // The library keeps the first socket for a URL, so its listeners would keep this screen alive.
        mSocket.off();
    }

    /**
     * Hides the action bar's own title, logo and home icon and shows the agent name in the
     * layout's title view; the back icon finishes the activity.
     */
    private void setToolBar(String kefu_name) {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        TextView tv = findViewById(R.id.toolbar_title);
        tv.setText(kefu_name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initView() {
        recyclerView = findViewById(R.id.recylerView);
        et = findViewById(R.id.et);
        tvSend = findViewById(R.id.tvSend);
        imageSend = findViewById(R.id.imageSend);

        // Fixed size tells the RecyclerView its own bounds do not change when rows are added.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A fresh adapter for each creation; all chat rows go through it.
        recyclerView.setAdapter(adapter = new ChatAdapter());

        // Listeners are attached only after the views they use are bound.
        initData();
    }

    private void initData(){
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Stores the trimmed text, so input made only of spaces counts as empty when
                // sending.
                content = s.toString().trim();
            }
        });

        imageSend.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // Any picker app may answer; its content URI comes back through onActivityResult
                // under PICK_PHOTO.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });

        tvSend.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // content is null until the first edit, so tapping send before typing also shows
                // the toast.
                if(content == null || content.isEmpty()) {
                    Toast.makeText(KefuActivity.this,"请输入消息内容",Toast.LENGTH_SHORT).show();
                } else {
                    // The bubble is added locally before the emit and does not wait for the
                    // server; view type 1002 is the one the history listener uses when the
                    // addresser equals username.
                    ArrayList<ItemModel> data  = new ArrayList<>();
                    ChatModel model = new ChatModel() ;
                    model.setIcon("http://support.example/src/img/profle.png");
                    model.setContent(content);
                    model.setContentType("plant");
                    data.add(new ItemModel(1002,model));
                    adapter.addAll(data);
                    // The same four keys the history listener reads back: addresser, recipient,
                    // type and body.
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("addresser",username);
                        jo.put("recipient",kefu_name);
                        jo.put("type","plant");
                        jo.put("body",content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("receive_borrower_message",jo);
                    // Clearing the field fires the watcher, which sets content to "", so a second
                    // tap without new typing shows the toast instead of resending.
                    et.setText("");
                    hideKeyboard(et);
                    // Last index is count minus one; with 5 rows it scrolls to position 4.
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });
    }

    private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when an input method is active for the window.
        if (imm.isActive()){
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    private File createImgFile() {
        // The name is "img_" plus the time to the second plus ".jpg", so two calls within the same
        // second resolve to one file and the second deletes and recreates it.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + ".jpg";
        File imageStorageDir = null;

        // Uses the external storage root when mounted, otherwise the app's external pictures
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            imageStorageDir = Environment.getExternalStorageDirectory();
        } else {
            imageStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        File tmpFile = new File(imageStorageDir, imageFileName);

        try {
            if(tmpFile.exists()){
                tmpFile.delete();
            }
            tmpFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Records the absolute path so compressImageBitmap can decode from it.
        photoPath = tmpFile.getAbsolutePath();
        return tmpFile;
    }

    private void compressImageBitmap() {
        if (photoPath != null && photoPath != "") {
            Bitmap compressedImage = null;
            BitmapFactory.Options originalOption = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension: a 4000x3000 photo decodes as 2000x1500, a
            // quarter of the pixels.
            originalOption.inSampleSize = 2;
            originalOption.inJustDecodeBounds = false;
            // 16 KB scratch buffer the decoder reuses while reading.
            originalOption.inTempStorage = new byte[16 * 1024];
            InputStream is = null;

            try {
                compressedImage = BitmapFactory.decodeFile(photoPath, originalOption);

                // decodeFile returns null when it cannot read or decode the path; the stream
                // decode is a second attempt with the same options.
                if (compressedImage == null) {
                    try {
                        is = new FileInputStream(photoPath);
                        compressedImage = BitmapFactory.decodeStream(is, null, originalOption);
                        is.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }
            String base64_image = bitmapToBase64(compressedImage);

            if(base64_image != "" && base64_image != null) {
                base64_img = base64_image;
                updateImage();
            } else {
                Toast.makeText(this,"图片异常，请联系客服",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Network I/O runs on a new thread because Android rejects it on the main thread. The response
     * is URL-decoded and wrapped in brackets so a single object parses as a one-element array:
     * {"image_url":"x"} becomes [{"image_url":"x"}]. Network errors, bad JSON and a missing key
     * all land in the catch, which shows a toast on the main thread.
     */
    private void updateImage() {
        Thread t=new Thread() {
            @Override
            public void run() {
                try {
                    // The endpoint comes from the "kefu.upload" system property or the default.
                    String url = System.getProperty("kefu.upload", "https://media.example/Fast/index/image_to_oss");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("base64", base64_img);
                    params.put("platform", platform);
                    String strResult = HttpUtils.submitPostData(url, params, "utf-8");
                    strResult = "[" + URLDecoder.decode(strResult, "UTF-8") + "]";
                    final JSONArray jsonArray = new JSONArray(strResult);
                    final JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // A local, so the text watcher's content is not replaced by the URL.
                    final String image_url = jsonObject.getString("image_url");

                    // Views may only be changed on the main thread, so the row and emit are posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The screen was closed while the upload ran.
                            if (adapter == null) return;
                            ArrayList<ItemModel> data  = new ArrayList<>();
                            ChatModel model = new ChatModel() ;
                            model.setContentType("image");
                            model.setIcon("http://support.example/src/img/profle.png");
                            model.setContent(image_url);
                            data.add(new ItemModel(1002,model));
                            adapter.addAll(data);
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("addresser",username);
                                jo.put("recipient",kefu_name);
                                jo.put("type","image");
                                jo.put("body",image_url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Emitted only after a successful upload, with the hosted URL as body
                            // and "image" as type.
                            mSocket.emit("receive_borrower_message",jo);
                            et.setText("");
                            hideKeyboard(et);
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(KefuActivity.this,"图片异常，请联系客服",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        t.start();
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the file at photoUri so galleries list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(photoUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns another result code and leaves all fields untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_PHOTO:
                    photoUri = data.getData();
                    // The helper turns the content URI into a file path, which compressImageBitmap
                    // needs for decodeFile; decoding then starts the upload.
                    photoPath = GetPathFromUri4kitkat.getPath(this, photoUri);
                    compressImageBitmap();
                    break;
            }
        }
    }

    /**
     * Listener for "zhuanjie_kefu"; it casts the first argument to String, so another type throws
     * ClassCastException.
     */
    private Emitter.Listener zhuanjie_kefu = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final String p = (String) args[0];
        }
    };


    /**
     * Handles the chat history; parsing runs on the socket thread, while building rows waits for
     * the main thread.
     */
    private Emitter.Listener borrower_chat_record = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            String p = (String) args[0];
            try
            {
                // the record arrives as URL-encoded, comma-separated objects; wrap them into an array
                p = "["+URLDecoder.decode(p,"UTF-8")+"]";
                // If parsing fails, the record is logged and the list stays as it is.
                jsonArray = new JSONArray(p);
            }
            catch (Exception e)
            {
                Log.d("KefuActivity", "borrower_chat_record: " + e);
                return;
            }

            // replaceAll swaps the whole list, so rows added locally before the history arrived
            // are replaced by it.
            KefuActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ItemModel> data  = new ArrayList<>();
                    String body_p,addresser,recipient,contentType;
                    JSONObject jsonObject ;
                    try {
                        // Each element needs body, addresser, recipient and type; one missing key
                        // throws, skips replaceAll, and the list stays as before.
                        for(int i = 0 ; i < jsonArray.length() ; i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            body_p = jsonObject.getString("body");
                            addresser = jsonObject.getString("addresser");
                            recipient = jsonObject.getString("recipient");
                            contentType = jsonObject.getString("type");
                            ChatModel model = new ChatModel() ;
                            model.setContentType(contentType);
                            // Messages whose addresser equals username get type 1002 with the own
                            // icon, the rest 1001 with the agent icon.
                            if(addresser.equals(username)) {
                                model.setIcon("http://support.example/src/img/profle.png");
                                model.setContent(body_p);
                                data.add(new ItemModel(1002,model));
                            } else {
                                model.setIcon("http://support.example/src/img/avatar.png");
                                model.setContent(body_p);
                                data.add(new ItemModel(1001,model));
                            }
                        }
                        adapter.replaceAll(data);
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            });

        }
    };

    /**
     * Handles one incoming agent message; the first argument must be a JSONObject.
     */
    private Emitter.Listener receive_kefu_message = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject jo = (JSONObject)args[0];
            String addresser;

            try {
                addresser = jo.getString("addresser");
                body = jo.getString("body");
                // The body arrives URL-encoded: "a+b%21" decodes to "a b!".
                body = URLDecoder.decode(body, "UTF-8");
                type = jo.getString("type");
            } catch (Exception e) {
                Log.d("KefuActivity", "receive_kefu_message: " + e);
                return;
            }
            // The next message overwrites the fields before this runnable may run: it shows copies.
            final String shownBody = body, shownType = type;

            KefuActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen was closed before this ran.
                    if (adapter == null) return;
                    ArrayList<ItemModel> data  = new ArrayList<>();
                    ChatModel model = new ChatModel() ;
                    model.setIcon("http://support.example/src/img/avatar.png");
                    model.setContent(shownBody);
                    model.setContentType(shownType);
                    // View type 1001 puts the message on the agent's side, as in the history
                    // listener.
                    data.add(new ItemModel(1001,model));
                    adapter.addAll(data);
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            });
        }
    };

    /**
     * Returns null for a null bitmap, which callers treat as failure. JPEG quality 50 trades
     * detail for size, and Base64.DEFAULT breaks the output into lines of 76 characters.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so this second flush and close
                // after the try block change nothing.
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reverse of bitmapToBase64; Base64.decode throws IllegalArgumentException on malformed input,
     * and decodeByteArray returns null when the bytes are not an image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
