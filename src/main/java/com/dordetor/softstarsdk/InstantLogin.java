/*
 * Shows a full-screen, borderless dialog with the account id and recovery code from the launching
 * intent. It saves a picture of that dialog to external storage, and reports a successful login by
 * broadcast when the user taps the button. onCreate reads the four extras, resolves the layout and
 * view ids by name at run time, and starts the capture only when a Uid is present. If write access
 * is missing, it requests it with code 1, and onRequestPermissionsResult resumes the capture. Back
 * is swallowed and outside touches do not close the dialog, so the button is the only way out.
 */
package com.dordetor.softstarsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstantLogin extends Activity {

    /**
     * Resource ids looked up by name in onCreate; getIdentifier yields 0 when the name is not
     * found in this package's resources.
     */
    private int screenshotViewId, layoutId;
    /**
     * Copied from the launch intent: uid and recoveryId are shown and captured in the picture,
     * while guid and token are only forwarded in the success broadcast.
     */
    private String uid, recoveryId, guid, token;
    private TextView uidView, passwordView;
    private Button loginButton;
    private LinearLayout captureLayout;

    //取得App名稱
    private static String getAppName(Context context) {
        // Returned unchanged if the package lookup throws, because appInfo then stays null and the
        // label is never read.
        String AppName = "Unknown";
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context
                    .getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {}
        if (appInfo != null) {
            AppName = (String) (pm.getApplicationLabel(appInfo));
        }

        return AppName;
    }

    //截圖UID、密碼
    private void takeScreenshot() {

        // The layout is measured with UNSPECIFIED specs and laid out at its own measured size, so
        // the drawing cache has real dimensions even when this runs from onCreate, before the
        // first layout pass.
        captureLayout.setDrawingCacheEnabled(true);
        captureLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        captureLayout.layout(0, 0, captureLayout.getMeasuredWidth(), captureLayout.getMeasuredHeight());
        captureLayout.buildDrawingCache(true);
        // The copy is taken while the cache is still enabled; the cache is switched off on the
        // next line.
        Bitmap save_bitmap = Bitmap.createBitmap(captureLayout.getDrawingCache());
        captureLayout.setDrawingCacheEnabled(false);

        // Minute-level stamp: two captures in the same minute get the same file name, and the
        // second overwrites the first because FileOutputStream truncates an existing file.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy_HH_mm");
        Date curDate = new Date(System.currentTimeMillis());// 獲取當前時間
        String timeStamp = sdf.format(curDate); //存檔檔名
        String directory = Environment.getExternalStorageDirectory() + File.separator + "Pictures/Screenshots"; //存放路徑
        String fileName = "/screenshot-" + getAppName(this) + "-" + timeStamp + ".jpg";
        File file_path = new File(directory);

        //檢查資料夾是否存在
        if (file_path.exists()) { //資料夾存在
            saveBitmap(directory, fileName, save_bitmap);
        } else { //資料夾不存在
            // If Pictures/Screenshots cannot be created, a Screenshots folder at the storage root
            // is used instead; that mkdir result is not checked, so a failure there shows up only
            // as the error toast from saveBitmap.
            if (file_path.mkdirs()) { //資料夾創建成功
                saveBitmap(directory, fileName, save_bitmap);
            } else { //資料夾創建失敗
                directory = Environment.getExternalStorageDirectory() + File.separator + "Screenshots";
                new File(directory).mkdir();
                saveBitmap(directory, fileName, save_bitmap);
            }
        }
    }

    //存檔
    private void saveBitmap (String directory, String fileName, Bitmap save_bitmap) {
        File f = new File(directory, fileName);
        try {
            FileOutputStream out = new FileOutputStream(f);

            // Written as JPEG at quality 100; any failure to open or write the file is caught
            // below and reported by toast instead of being thrown, so the dialog stays usable.
            save_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();
            Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty override consumes Back, so the dialog can only be left through the login button.
     */
    @Override
    public void onBackPressed() {
        //disable the back button
        return;
    }

    //建立登入畫面
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent i = getIntent();
        uid = i.getStringExtra("Uid");
        recoveryId = i.getStringExtra("RecoveryID");
        guid = i.getStringExtra("Guid");
        token = i.getStringExtra("Token");

        // Layout and view ids are resolved by name against this package's resources at run time
        // rather than through a generated resource class.
        layoutId = getResources().getIdentifier("showuid_dialog", "layout", getPackageName());
        screenshotViewId = getResources().getIdentifier("screenshot", "id", getPackageName());
        int uidViewId = getResources().getIdentifier("showUID", "id", getPackageName());
        int passwordViewId = getResources().getIdentifier("showPwd", "id", getPackageName());
        int loginButtonId = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());

        this.setContentView(layoutId);

        this.setFinishOnTouchOutside(false); //點選對話框外不取消對話框

        // Set transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Initial controllers
        uidView = (TextView)findViewById(uidViewId);
        passwordView = (TextView)findViewById(passwordViewId);
        loginButton = (Button)findViewById(loginButtonId);
        captureLayout = (LinearLayout)findViewById(screenshotViewId);

        uidView.setText(uid);
        passwordView.setText(recoveryId);

        // Sends Guid and Token in a broadcast restricted by setPackage to receivers in this app,
        // then closes the dialog.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //登入SDK
                Intent intent = new Intent();
                intent.putExtra("Guid", guid);
                intent.putExtra("Token", token);
                intent.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                finish();
            }
        });

        // No capture when the intent carried no Uid. On API 23 and later the write permission is
        // checked at run time; below that it is granted at install time, so the capture runs
        // directly.
        if (uid != null) {
            //截圖
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //取得寫入外部儲存體權限
                    takeScreenshot();
                } else {
                    // Request code 1 must match the case in onRequestPermissionsResult, which
                    // resumes the capture once access is granted.
                    ActivityCompat.requestPermissions(InstantLogin.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }

            } else {//6.0以下版本
                takeScreenshot();
            }
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty result array counts as a denial and only shows the error toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot();
                } else {
                    Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass; nothing is saved or restored
     * here.
     */
    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

}
