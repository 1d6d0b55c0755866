/*
 * Login screen: fills the id and password fields from a one-row "Hint_User" table in the "YHBY"
 * database, then starts a login over the shared status listener. Signing in saves the typed values
 * to User's static fields and to that row, prepares the listener and its thread, and calls
 * doLogin. doLogin shows a progress dialog, passes this activity as the login callback, and starts
 * a 15-second timer. The answer arrives in action(signal, signExisted), which opens MainActivity
 * or shows an alert. If the timer fires while the dialog is still up, timeOut instead shows an
 * alert and restarts this screen. State is shared through static fields (user, changed, id, pwd)
 * and the inherited statusListener, statusThread and handler.
 */
package cn.hi8.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.hi8.R;
import cn.hi8.api.DataBaseHelper;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.User;
import cn.hi8.util.CheckUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Login extends BaseActivity implements StatusListener.LoginListener {
    private static final String LOG_TAG = "Login";

    private EditText username;

    private EditText password;

    private Button loginButton;

    private Button getIDButton;

    private ProgressDialog progressDialog = null;

    /**
     * Loaded from LocalAccessor in onCreate. doLogin attempts the login only while its mark flag
     * is set.
     */
    public static User user;

    private final static int MARK = Menu.FIRST;

    /**
     * Only the sign-in handler sets this, to true. Nothing in this class sets it back to false.
     */
    public static boolean changed = false;    //表示登录用户与注销后登录用户是同一用户，无需删除聊天历史
    /**
     * The id and password read from Hint_User in onCreate; both stay null until a row with values
     * has been read.
     */
    private static String id = null;
    private static String pwd = null;

    LocalAccessor localAccessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        localAccessor = LocalAccessor.getInstance(this);
        // Set on every creation of this screen, including re-creation.
        ContactStatus.loginStatus = true;
        user = LocalAccessor.getInstance(this).getUser();
        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_btn);
        getIDButton = (Button) findViewById(R.id.get_hi8_id_btn);
        getIDButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Login.this, Register.class);
                startActivity(intent);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The check compares against "" exactly, so text made only of spaces passes and
                // goes on to the network check.
                if (username.getText().toString().equals("") || password.getText().toString().equals("")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    alert.setTitle(R.string.login_dialog_title);
                    alert.setMessage(R.string.login_empty_alert);
                    alert.setPositiveButton(R.string.tryagain_btn, listener);
                    alert.show();
                } else if (CheckUtils.checkNetwork(Login.this)) {
                    // These static fields are written before initSocketClient and login run, so
                    // the values typed now are the ones used.
                    User.password = password.getText().toString();
                    User.YHBY_ID = username.getText().toString();
                    if (!user.mark && statusListener.sc != null) { // a Login made again (the screen turned): the last one's connection never marks this user
                        destroyStatusListener();
                        statusListener = StatusListener.getInstance();
                        statusListener.setInternetInterruptListener(Login.this);
                    }
                    statusListener.initSocketClient();// 登录验证服务启动
                    // The prefill row is overwritten before the result is known, so even a
                    // rejected attempt replaces the saved id and password.
                    UpdateTable(User.YHBY_ID, User.password);
                    // Compares against the id read at startup. For example, if the saved id was
                    // "alice" and "bob" is typed, changed becomes true; typing "alice" again
                    // leaves it as it was.
                    if (!(username.getText().toString().equals(id))) changed = true;
                    // The status thread is started only once. destroyStatusListener nulls it, so
                    // only after that does a sign-in start a fresh thread.
                    if (statusThread == null) {
                        statusThread = new Thread(statusListener);
                        statusThread.start();
                    }
                    doLogin();
                }
            }

        });

        String sdpath = Environment.getExternalStorageDirectory() + "/";
        File file = new File(sdpath + "Hi8Image" + "/");
        // The Hi8Image folder on external storage is created when missing; the mkdirs result is
        // only logged, and a failure does not stop the screen.
        if (!file.exists()) {
            boolean b = file.mkdirs();
            Log.i("create dir", b + "");
        }

        Boolean exist = tabbleIsExist("Hint_User");
        // CreateTable also inserts row 1, so SelectTable below finds a row on the first run.
        if (exist == false) {
            CreateTable();
        }

        Map<String, Object> map = SelectTable();
        // The map is empty only when SelectTable had to insert the row just now; otherwise the
        // saved values go into both the fields and the static id/pwd.
        if (!map.isEmpty()) {
            id = map.get("userID").toString();
            pwd = map.get("userPWD").toString();
            username.setText(id);
            password.setText(pwd);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        // Back does not close the screen; it opens the inherited MENU_EXIT dialog and reports the
        // key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.showDialog(MENU_EXIT);
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MARK, MENU_EXIT, 1, R.string.exit_btn);
        return true;
    }


    /**
     * Attempts the login only while user.mark is set. The first login call that does not throw
     * starts the timer thread and returns. An exception ends the loop and falls through to
     * handler(), which dismisses the dialog. Without a network the method goes straight to
     * handler().
     */
    private void doLogin() {
        progressDialog = ProgressDialog.show(
                this,
                getString(R.string.wait),
                getString(R.string.login_dialog_message),
                true
        );
        if (CheckUtils.checkNetwork(this)) {
            boolean isFinished = true;
            while (isFinished) {
                if (user.mark) {
                    if (statusListener.isConnected()) {
                        if (ContactStatus.debuging) Log.w(LOG_TAG, "yes connected");
                        else if (ContactStatus.debuging) Log.w(LOG_TAG, "no connected");
                    }
                    try {
                        statusListener.login(user, this);
                        // The timer calls timeOut from a background thread after 15 seconds, or
                        // earlier if interrupted. timeOut posts its UI work through handler.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    TimeUnit.SECONDS.sleep(15);
                                } catch (InterruptedException e) {
                                }
                                timeOut();
                            }
                        }).start();
                        return;
                    } catch (Exception e) {
                        if (ContactStatus.debuging)
                            Log.e(LOG_TAG, "Login failed", e);
                        isFinished = false;
                    }
                }
            }
        }
        this.handler();
    }

    /**
     * Shuts down and drops the listener, interrupts the status thread, then resets
     * StatusListener's static state and the contact list's expand state. The nulled fields make
     * the next sign-in build a new thread.
     */
    private void destroyStatusListener() {
        if (statusListener != null) {
            statusListener.shutdown();    // 关闭线程，关闭Thread
            statusListener = null;
        }
        if (statusThread != null) {
            statusThread.interrupt();
            statusThread = null;
        }
        StatusListener.reset();
        ContactAdapter.cleanExpendStatus();
    }

    private void timeOut() {
        // A dialog that is still showing means action has not dismissed it. This check is what
        // keeps a timeout from acting after a login that already finished.
        if (progressDialog.isShowing()) {
            statusListener.setLoginListener(null);
            progressDialog.dismiss();
            handler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            destroyStatusListener();
                            Intent intent = new Intent();
                            intent.setClass(Login.this, Login.class);
                            startActivity(intent);
                            finish();
                        }
                    };
                    // ContactStatus.wrong chooses the wrong-credentials message over the timeout
                    // message and is cleared once shown. Either button tears the listener down and
                    // reopens Login as a new activity before finishing this one.
                    boolean result = ContactStatus.wrong;
                    if (result) {
                        alert.setTitle(R.string.login_dialog_title);
                        alert.setMessage(R.string.login_incorrect_alert);
                        alert.setPositiveButton(R.string.tryagain_btn,
                                listener);
                        alert.show();
                        ContactStatus.wrong = false;
                    } else {
                        if (ContactStatus.debuging)
                            Log.w(LOG_TAG, "login timeout!");
                        alert.setTitle(R.string.login_dialog_title);
                        alert.setMessage(R.string.login_timeout_alert);
                        alert.setPositiveButton(R.string.tryagain_btn,
                                listener);
                        alert.show();
                    }
                }
            });
        }
    }

    public void handler() {
        handler.post(new Runnable() { // on the UI thread, once doLogin has shown the dialog
            public void run() {
                if (progressDialog != null) { // none when Sign in was never pressed
                    progressDialog.dismiss();
                }
            }
        });
        // Overrides the base handler: queues the dialog dismissal first, then runs the inherited
        // handler.
        super.handler();
    }

    /**
     * Login callback from the status listener. It dismisses the dialog directly, not through
     * handler. On success it opens MainActivity and finishes Login; otherwise it posts an alert,
     * with signExisted choosing between the signed-in-elsewhere message and the wrong-credentials
     * message.
     */
    public void action(boolean signal, final boolean signExisted) {
        progressDialog.dismiss();
        if (signal) {
            Intent i = new Intent(this, MainActivity.class);

            if (ContactStatus.debuging)
                Log.i(LOG_TAG, "Login Success");
            startActivity(i);
            finish();
        } else {
            handler.post(new Runnable() {
                public void run() {

                    AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    if (signExisted) {
                        if (ContactStatus.debuging) Log.w(LOG_TAG, "User had signed from other device");
                        alert.setTitle(R.string.login_dialog_title);
                        alert.setMessage(R.string.login_existed_alert);
                        alert.setPositiveButton(R.string.ok_btn, listener);
                    } else {
                        if (ContactStatus.debuging) Log.w(LOG_TAG, "UserID OR Password is not correct!");
                        alert.setTitle(R.string.login_dialog_title);
                        alert.setMessage(R.string.login_incorrect_alert);
                        alert.setPositiveButton(R.string.tryagain_btn, listener);
                    }
                    alert.show();

                }
            });
        }
    }

    /**
     * Opens and closes the database through DataBaseHelper, and relies on that to create the
     * table, then inserts the single row.
     */
    public void CreateTable() {
        DataBaseHelper dbHelper = new DataBaseHelper(this, "YHBY");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.close();
        InsertTable();
    }

    public void InsertTable() {
        ContentValues values = new ContentValues();
        // Row id 1 is the only row; every read and update in this class addresses id=1.
        values.put("id", 1);
        values.put("userID", "");
        values.put("userPWD", "");
        DataBaseHelper dbHelper = new DataBaseHelper(this, "YHBY");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert("Hint_User", null, values);
        db.close();
    }

    public void UpdateTable(String ID, String PWD) {
        DataBaseHelper dbHelper = new DataBaseHelper(this, "YHBY");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userID", ID);
        values.put("userPWD", PWD);
        // If row 1 is missing, this updates zero rows and reports nothing.
        db.update("Hint_User", values, "id=?", new String[]{"1"});
        db.close();
    }


    /**
     * Reads row 1 into a map with keys userID and userPWD. If the row is missing, it inserts an
     * empty one and returns an empty map. The while loop runs at most once because hashint is
     * cleared inside it.
     */
    public Map<String, Object> SelectTable() {
        Map<String, Object> map = new HashMap<String, Object>();
        DataBaseHelper dbHelper = new DataBaseHelper(this, "YHBY");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("Hint_User", new String[]{"id", "userID", "userPWD"},
                "id=?", new String[]{"1"}, null, null, null);
        Boolean hashint = cursor.moveToNext();

        if (hashint == false) {
            InsertTable();
        }

        while (hashint) {
            String userID = cursor.getString(cursor.getColumnIndex("userID"));
            String userPWD = cursor.getString(cursor.getColumnIndex("userPWD"));
            map.put("userID", userID);
            map.put("userPWD", userPWD);
            hashint = false;
        }
        cursor.close();
        db.close();

        return map;
    }

    /**
     * Counts the sqlite_master entries of type table with the trimmed name. A null name returns
     * false, and any exception from the query is swallowed, which leaves the result false.
     */
    public boolean tabbleIsExist(String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        DataBaseHelper dbHelper = new DataBaseHelper(this, "YHBY");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
            cursor = db.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
        }
        cursor.close();
        db.close();
        return result;
    }

    public void init() {
        Intent it = new Intent("cn.hi8.api.MainService");
        startService(it);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. startService on a service that is already running just delivers
        // another start request.
        init();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
