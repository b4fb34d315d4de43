/*
 * Displays one poem read from the local database and lets the user page through poems, favourite
 * it, share it and hear a downloaded recitation. reloadPage is the hub: every change of pid ends
 * there, and it cancels the previous PoemInfoTask before starting a new one. That task reads the
 * poem, line and phonetic cursors in the background, writes libUrl, audioUrl, shareText and title
 * for the click handlers, then installs PoemAdapter in the vertical list and NoteAdapter in the
 * horizontal panel. Audio runs in two steps: DownloadTask caches the file and sets nativeUrl, then
 * playAudio drives a single reused MediaPlayer. PhoneCallListener pauses that player through the
 * paused and shouldPlay flags.
 */
package com.taltarix.wenjin.poem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.SharePage;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.GameHallActivity;
import com.taltarix.wenjin.net.Constant;
import com.taltarix.wenjin.setting.TextViewVertical;
import com.taltarix.wenjin.util.NetUtil;
import com.taltarix.wenjin.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * pid names the poem on screen; each navigation path changes it first and then calls reloadPage,
 * so the favourite icon, text, marker and audio state all follow it.
 */
public class PoemDetailActivity extends BaseActivity {

    /**
     * 当前显示的诗词id，默认是-1
     */
    private long pid;

    /**
     * 列表内容
     */
    private ListView content;

    /**
     * 推荐句、作者、注释的横向列表
     */
    private HorizontalListView poemNote;
    /**
     * 底部菜单（隐藏）
     */
    private View menu;
    /**
     * Shown while the menu is hidden; showMenu makes it INVISIBLE rather than GONE, so it keeps
     * its layout space.
     */
    private View menuHandler;
    private ImageView menuFav;
    private ImageView menuPho;
    /**
     * 加载诗词信息的任务
     */
    private PoemInfoTask infoTask;
    /**
     * 在线图书馆链接
     */
    private String libUrl;
    /**
     * 音频的网络路径
     */
    private String audioUrl;

    /**
     * 今日推荐标识
     */
    private View todayButton;
    /**
     * 当天推荐的诗词
     */
    private long today;
    /**
     * 本地音频路径
     */
    private String nativeUrl;

    /**
     * 音频播放器
     */
    private MediaPlayer medPlayer;
    /**
     * Non-null only while a download is running, because onPostExecute sets it back to null;
     * onBellClicked relies on that.
     */
    private DownloadTask downTask;

    /**
     * Switched between the idle and playing drawables by playAudio, its listeners and
     * DownloadTask.
     */
    private ImageView menuAudio;

    /**
     * 来电时暂停朗诵
     */
    private PhoneCallListener phoneCallListener;

    /**
     * Two page panels, exactly one visible at a time; reloadPage always returns to the right one.
     */
    private View right;
    private View left;

    /**
     * When true, previous and next walk the favourites list instead of the poems of the given
     * type.
     */
    private boolean fromFav;
    /**
     * Category passed to the first, last, previous and next poem queries; defaults to 0.
     */
    private int type;
    /**
     * Rebuilt by PoemInfoTask as the recommended lines joined with no separator; empty until the
     * first load finishes.
     */
    private String shareText = "";
    /**
     * Set to the poem name by PoemInfoTask; onShareClicked falls back to shareText only if the
     * name column gives null.
     */
    private String title = "";

    /**
     * 初始化控件，加载数据，获取推荐信息
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poem_detail);
        ShareSDK.initSDK(this);

        todayButton = findViewById(R.id.today_recommend);
        content = (ListView) findViewById(R.id.all_poem);
        menu = findViewById(R.id.menu_area);
        menuHandler = findViewById(R.id.menu_handler);
        menuFav = (ImageView) findViewById(R.id.menu_fav);
        menuPho = (ImageView) findViewById(R.id.menu_pho);
        left = findViewById(R.id.page_left);
        right = findViewById(R.id.page_right);
        poemNote = (HorizontalListView) findViewById(R.id.poem_note_auth_recom);
        poemNote.setOnNextPageRequestedListener(new NextPageListener());

        // Defaults to -1 when the intent has no id; PoemInfoTask then returns false, which shows a
        // toast and finishes the activity.
        pid = getIntent().getLongExtra("id", -1);
        // Local recommendation; reloadPage replaces it whenever getRecommendServerId returns
        // something other than -1.
        today = SQLHelper.getInstance(this).getNativeRecomend();
        menuAudio = (ImageView) findViewById(R.id.menu_audio);

        fromFav = getIntent().getBooleanExtra("fromFav", false);
        type = getIntent().getIntExtra("type", 0);
        // Reads the stored phonetic setting before the first load so the adapter's first draw
        // already uses it.
        initPhoneticBtn();
        // Registered for call-state changes here and unregistered with LISTEN_NONE in onDestroy.
        phoneCallListener = new PhoneCallListener();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        reloadPage();
        // The page opens with the menu collapsed and only its handle showing.
        showMenuHandler();
    }

    /**
     * 重新加载页面，包括文本，推荐，歌曲，喜爱与否
     */
    private void reloadPage() {
        // Forgets the previous poem's local audio file, so the next bell tap downloads this poem's
        // recitation instead of replaying the old one.
        nativeUrl = null;
        boolean addToFavourite = SQLHelper.getInstance(this).isAddToFavourite(pid);
        menuFav.setImageResource(addToFavourite ? R.drawable.menu_fav_added : R.drawable.menu_fav);
        showPageRight();
        if (infoTask != null) {
            // cancel(false) lets the old background read run on but keeps its onPostExecute from
            // running, so its adapters never replace the new poem's.
            infoTask.cancel(false);
        }
        infoTask = new PoemInfoTask();
        infoTask.execute(0);

        // -1 means there is no server value; any other id overrides the local recommendation.
        long recommendServerId = getRecommendServerId();
        if (recommendServerId != -1) {
            today = recommendServerId;
        }
        // The today marker is shown only when this poem is the current recommendation.
        todayButton.setVisibility(today == pid ? View.VISIBLE : View.GONE);
    }

    /**
     * 有链接时打开在线图书馆页面
     */
    public void onLibClicked(View view) {
        // libUrl stays empty until PoemInfoTask has read it, so a tap before that does nothing.
        if (!TextUtils.isEmpty(libUrl)) {
            Intent i = new Intent(this, PoemLiburlActivity.class);
            i.setData(Uri.parse(libUrl));
            startActivity(i);
        }
    }

    /**
     * 分享
     */
    public void onShareClicked(View v) {
        Intent i = new Intent(this, SharePage.class);
        Log.e("title", title + "");
        // The share page receives the poem name as its title and the recommended lines as both
        // text and comment.
        i.putExtra("title", title == null ? shareText : title);
        i.putExtra("titleUrl", "http://www.library.example/share/");
        i.putExtra("text", shareText);
        i.putExtra("comment", shareText);
        i.putExtra("imageUrl", "http://www.library.example/share/");
        startActivity(i);
    }

    /**
     * 打开游戏大厅
     */
    public void onGameClicked(View view) {
        Intent i = new Intent(this, GameHallActivity.class);
        // With CLEAR_TOP, a game hall already in the task is brought forward and the activities
        // above it are finished.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    public void onPageRightClicked(View v) {
        showPageRight();
    }

    public void onPageLeftClicked(View v) {
        showPageLeft();
    }

    /**
     * 隐藏菜单，显示handler
     */
    public void onMenuClicked(View view) {
        showMenuHandler();
    }

    private void showMenuHandler() {
        menu.setVisibility(View.GONE);
        menuHandler.setVisibility(View.VISIBLE);
    }

    private void showMenu() {
        menu.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the handle's space, so the menu appears without shifting the layout
        // around it.
        menuHandler.setVisibility(View.INVISIBLE);
    }

    /**
     * 音频开启与停止
     */
    public void onBellClicked(View view) {
        // Three cases: the poem has no recitation, a download is needed or is running, or the file
        // is cached and playback is toggled.
        if (TextUtils.isEmpty(audioUrl)) {

            showToast("该诗词无朗诵");
        } else if (TextUtils.isEmpty(nativeUrl)) {
            if (downTask == null) {
                downTask = new DownloadTask();
                downTask.execute("");
                Toast.makeText(this, "获取音频...", Toast.LENGTH_LONG).show();
            } else {
                // A running download started for an earlier poem is cancelled and replaced; one
                // for this poem is left alone, so repeated taps start no duplicate downloads.
                if (downTask.downId != pid) {
                    downTask.cancel(false);
                    downTask = new DownloadTask();
                    downTask.execute("");
                    Toast.makeText(this, "正在获取音频...", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "正在获取音频...", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            playAudio(nativeUrl);
        }
    }

    /**
     * 显示菜单
     */
    public void onMenuHandlerClicked(View view) {
        showMenu();
    }

    /**
     * 播放或暂停本地音频
     */
    private MediaPlayer playAudio(String url) {
        // Returns null without touching the player while the activity is finishing or while a
        // ringing call has cleared shouldPlay.
        if (isFinishing() || !shouldPlay) return null;
        // The player is created once and reused, so its listeners are attached only once.
        if (medPlayer == null) {
            medPlayer = new MediaPlayer();
            medPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            medPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A call can start while prepareAsync is pending; in that case playback is not
                    // started.
                    if (!shouldPlay) return;
                    // Paired with sendAppResumeBroadcast on completion and in onDestroy.
                    sendAppPauseBroadcast();
                    menuAudio.setImageResource(R.drawable.menu_audio_playing);
                    mp.start();
                }
            });
            medPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    sendAppResumeBroadcast();
                    menuAudio.setImageResource(R.drawable.menu_audio);
                }
            });
        }
        // Playing means pause and set audioPaused, paused means resume from the same position, and
        // anything else loads the file fresh. In that last case start happens later in onPrepared.
        if (medPlayer.isPlaying()) {
            menuAudio.setImageResource(R.drawable.menu_audio);
            medPlayer.pause();
            audioPaused = true;
        } else {
            if (audioPaused) {
                menuAudio.setImageResource(R.drawable.menu_audio_playing);
                medPlayer.start();
                audioPaused = false;
            } else {
                // reset returns the player to its idle state, the only state in which MediaPlayer
                // accepts setDataSource.
                medPlayer.reset();
                try {
                    // Reads the field nativeUrl; both callers pass that same value as url.
                    medPlayer.setDataSource(nativeUrl);
                    medPlayer.prepareAsync();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        return medPlayer;
    }

    private void showPageLeft() {
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.GONE);
    }

    private void showPageRight() {
        right.setVisibility(View.VISIBLE);
        left.setVisibility(View.GONE);
    }

    public void onBackClicked(View v) {
        finish();
    }

    public void onFavouriteClicked(View v) {
        // Toggles the favourite. The delete result is inverted so that suc always means "is
        // favourite now": a successful delete shows the plain icon and a failed one keeps the
        // added icon.
        boolean suc = SQLHelper.getInstance(this).isAddToFavourite(pid);
        if (suc) {
            suc = SQLHelper.getInstance(this).delFavourite(pid);
            suc = !suc;
        } else {
            suc = SQLHelper.getInstance(this).addToFavourite(pid);
        }
        menuFav.setImageResource(suc ? R.drawable.menu_fav_added : R.drawable.menu_fav);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open menu; the next one leaves the page.
        if (menu.isShown()) showMenuHandler();
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        if (medPlayer != null) {
            // Stops, resets and releases in that order, then nulls the field so later code sees no
            // player; the resume broadcast is sent only if a player existed.
            medPlayer.stop();
            medPlayer.reset();
            medPlayer.release();
            medPlayer = null;
            sendAppResumeBroadcast();
        }

    }

    /**
     * 初始化拼音的状态
     */
    private void initPhoneticBtn() {
        // getPreferences uses a file private to this activity; phonetic rows are shown by default.
        phoneticVisible = getPreferences(MODE_PRIVATE).getBoolean("phonetic", true);
        menuPho.setImageResource(phoneticVisible ? R.drawable.menu_pho : R.drawable.menu_pho_un);
    }

    /**
     * The adapter reads phoneticVisible in getView, so notifyDataSetChanged is enough to recolour
     * the phonetic rows.
     */
    public void onPinyinClicked(View v) {
        phoneticVisible = !phoneticVisible;
        ((BaseAdapter) content.getAdapter()).notifyDataSetChanged();
        final SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
        edit.putBoolean("phonetic", phoneticVisible);
        // commit writes synchronously, so the setting is saved before the icon changes.
        edit.commit();
        menuPho.setImageResource(phoneticVisible ? R.drawable.menu_pho : R.drawable.menu_pho_un);
    }

    public void onPreClicked(View v) {
        prePage();
    }

    /**
     * All five queries run whatever the mode. In favourites mode a result of -1 wraps to
     * getLastPoemInfo. Otherwise ids are compared numerically: with a type spanning 10 to 20, pid
     * 10 is not above firstP and wraps to 20.
     */
    private void prePage() {
        long last = SQLHelper.getInstance(this).getLastPoemInfo();
        long pre = SQLHelper.getInstance(this).getPreFavour(pid);
        long firstP = SQLHelper.getInstance(this).getFirstPoem(type);
        long lastP = SQLHelper.getInstance(this).getLastPoem(type);
        long preP = SQLHelper.getInstance(this).getPrePoem(pid, type);
        if (fromFav) {
            if (pre == -1) {
                pid = last;
            } else {
                pid = pre;
            }
            reloadPage();

        } else {
            if (pid > firstP) {
                pid = preP;
                reloadPage();
            } else {
                pid = lastP;
                reloadPage();
            }
        }
    }

    public void onNextClicked(View v) {
        nextPage();
    }

    /**
     * Mirror of prePage. With lastP 20, pid 20 is not below lastP, so it wraps to firstP; in
     * favourites mode a missing next wraps to getFirstPoemInfo.
     */
    private void nextPage() {
        long first = SQLHelper.getInstance(this).getFirstPoemInfo();
        long next = SQLHelper.getInstance(this).getNextFavour(pid);
        long firstP = SQLHelper.getInstance(this).getFirstPoem(type);
        long lastP = SQLHelper.getInstance(this).getLastPoem(type);
        long nextP = SQLHelper.getInstance(this).getNextPoem(pid, type);
        if (fromFav) {
            if (next != -1) {
                pid = next;
            } else {
                pid = first;
            }
            reloadPage();
        } else {
            if (pid < lastP) {
                pid = nextP;
                reloadPage();
            } else {
                pid = firstP;
                reloadPage();
            }
        }
    }

    /**
     * 下载音频到本地
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Captured when the task is constructed, i.e. the poem shown at the tap; compared with pid
         * in onBellClicked and onPostExecute.
         */
        long downId = pid;
        String tempDownUrl;

        @Override
        protected Boolean doInBackground(String... params) {

            // The cache file goes under packageName/audio/ on external storage when it is mounted,
            // otherwise under the app cache directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 存在SD卡
                tempDownUrl = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + getPackageName() + "/audio/"
                        + getDownName(audioUrl);
            } else {
                tempDownUrl = getCacheDir().getAbsolutePath() + "/"
                        + getPackageName() + "/audio/"
                        + getDownName(audioUrl);
            }
            File down = new File(tempDownUrl);
            // A file already on disk is reused at once, without any network access or size check.
            if (down.exists()) {
                return true;
            }
            if (!NetUtil.isNetAvaliable(PoemDetailActivity.this)) {
                // Toasts cannot be shown from doInBackground, so the handler shows them on the
                // main thread; what 1 means no network.
                handler.sendEmptyMessage(1);
                return false;
            }
            HttpURLConnection httpConn = null;
            FileOutputStream fos = null;
            try {
                // audioUrl holds a relative path that is appended to Constant.HOST.
                final URL url = new URL(Constant.HOST + audioUrl);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setConnectTimeout(10 * 1000);
                httpConn.connect();
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength gives -1 when the server sends no length; the later size
                    // check can then never delete the file.
                    long fileLength = httpConn.getContentLength(); // 获取要下载的文件的总长度
                    // The parent folder is created if missing; if it exists, the file is checked
                    // again in case it appeared meanwhile.
                    if (!down.getParentFile().exists()) {
                        if (!down.getParentFile().mkdirs()) {
                            return false;
                        }
                    } else {
                        if (down.exists()) {
                            return true;
                        }
                    }
                    final BufferedInputStream bis = new BufferedInputStream(
                            httpConn.getInputStream(), 4 * 1024);
                    fos = new FileOutputStream(down);
                    byte[] buffer = new byte[4 * 1024];
                    int current;
                    while ((current = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, current);
                    }
                    bis.close();
                    fos.flush();
                    fos.close();
                    // A short body is thrown away: with a length of 50000 but 30000 bytes written,
                    // the file is deleted and false is returned.
                    if (down.length() < fileLength) {
                        down.delete();
                        return false;
                    }
                } else {
                    // Any non-200 response yields the general network-error toast (what 2).
                    handler.sendEmptyMessage(2);
                    return false;
                }
                return true;
            } catch (Exception e) {
                LogUtil.e(e);
                // a body broken off while being written would otherwise be reused as cached audio
                down.delete();
            } finally {
                try {
                    // Closing a stream that is already closed has no effect, so this is harmless
                    // after the normal path.
                    if (fos != null) fos.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                if (httpConn != null) httpConn.disconnect();
            }
            return false;
        }

        public String getDownName(String url) {
            // Removes backslashes, slashes and colons to flatten the URL into one file name:
            // "audio/12.mp3" becomes "audio12.mp3".
            return url.replace("\\", "").replace("/", "").replace(":", "");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The failure toast appears for every false result, including after a toast already
            // sent through the handler.
            if (result) {
//                未切换诗词且页面未关闭时才播放
                if (downId == pid && !isFinishing()) {
                    // Caching the path means later bell taps play straight away with no new
                    // download.
                    nativeUrl = tempDownUrl;
                    // A player that is playing or user-paused is torn down first; otherwise
                    // playAudio would pause or resume the old audio instead of loading the new
                    // file.
                    if (medPlayer != null && (medPlayer.isPlaying() || audioPaused)) {
                        medPlayer.stop();
                        medPlayer.release();
                        medPlayer = null;
                        audioPaused = false;
                    }
                    playAudio(nativeUrl);
                }
            } else {
                Toast.makeText(PoemDetailActivity.this, "音频获取失败...", Toast.LENGTH_LONG)
                        .show();
            }
            // Cleared on success and on failure, so the next tap may start a fresh download.
            downTask = null;
        }
    }

    /**
     * 诗句与拼音列表的适配器
     */
    private class PoemAdapter extends BaseAdapter {
        /**
         * Row 0 is the title, row 1 its phonetic, row 2 the author, row 3 its phonetic, then
         * alternating poem line and phonetic; even rows are text, odd rows phonetic.
         */
        private List<String> data;

        public PoemAdapter(List<String> phon) {
            this.data = phon;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int postion) {
            return postion;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            TextView text;
            if (convert == null) {
                text = new TextView(getBaseContext());
                text.setLayoutParams(new AbsListView.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                text.setMinLines(1);
            } else {
                text = (TextView) convert;
            }
            // Title large, author small, other even rows medium, every odd (phonetic) row small.
            if (position == 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeLarge));
            } else if (position == 2) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
            } else {
                //诗句
                if (position % 2 == 0) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeMedium));
                } else {//拼音
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
                }
            }
            // position / 2 == 1 holds only for rows 2 and 3, so the author and its phonetic are
            // right-aligned and all other rows centred.
            text.setGravity((position / 2) == 1 ? Gravity.RIGHT : Gravity.CENTER);
            // Hidden phonetic rows are made transparent rather than removed, so each row keeps its
            // height and toggling does not move the poem lines.
            if (phoneticVisible || position % 2 == 0) {
                text.setTextColor(Color.BLACK);
            } else {
                text.setTextColor(Color.TRANSPARENT);
            }
            text.setText(getItem(position));
            return text;
        }

    }

    /**
     * 后台读取诗词内容
     */
    private class PoemInfoTask extends AsyncTask<Integer, String, Boolean> {

        /**
         * Recommended lines joined with a newline after each, for the first page of the note
         * panel.
         */
        String recomend = "";
        List<String> recomLines = new ArrayList<>();
        String author;
        String note;
        List<String> phonetic = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Integer... params) {
            SQLHelper help = SQLHelper.getInstance(getBaseContext());
            // Negative ids, such as the default -1, end the task with false.
            int id = (int) pid;
            if (id < 0) return false;
            final Cursor info = help.getPoemInfo(id);
            info.moveToFirst();
            // These activity fields are written here on the background thread and read later by
            // the lib and bell handlers.
            libUrl = info.getString(info.getColumnIndex("libUrl"));
            audioUrl = info.getString(info.getColumnIndex("audioUrl"));
            final Cursor lines = help.getPoemLines(id);
//          得到推荐句
            final String recom = info.getString(info.getColumnIndex("comLines"));
            // The stored value loses its first and last character and is then split on commas.
            // Each entry is a 1-based line number, so "[2,4]" picks cursor rows 1 and 3. Numbers
            // outside the poem fail moveToPosition and are skipped, as is the one empty entry that
            // an empty list "[]" leaves.
            final String[] recIndex = recom.substring(1, recom.length() - 1).split(",");
            final int lineIndex = lines.getColumnIndex("line");
            // Reset before rebuilding, so text from the previous poem is not carried over.
            shareText = "";
            for (int i = 0; i < recIndex.length; i++) {
                if (!recIndex[i].isEmpty() && lines.moveToPosition(Integer.parseInt(recIndex[i]) - 1)) {
                    final String line = lines.getString(lineIndex);
                    recomLines.add(line);
                    recomend += line + '\n';
                    shareText += line;
                }
            }
//          获取作者与注释
            final String dynasty = info.getString(info.getColumnIndex("dynasty"));
            final String auth = info.getString(info.getColumnIndex("author"));
            final String name = info.getString(info.getColumnIndex("name"));
            title = name;
            // Wraps the dynasty and the name in vertical presentation brackets; dynasty D, author
            // A and name N give "  ︱︵D︶A︽N︾\n\t".
            author = String.format("  ︱︵%s︶%s︽%s︾\n\t", dynasty,auth,name);
            // Full-width and ASCII parentheses both become vertical forms; the ASCII ones are
            // escaped because replaceAll takes a regex.
            author = author.replaceAll("（", "︵");
            author = author.replaceAll("）", "︶");
            author = author.replaceAll("\\(", "︵");
            author = author.replaceAll("\\)", "︶");
            note = info.getString(info.getColumnIndex("annotation"));
            note = note.replaceAll("（", "︵");
            note = note.replaceAll("）", "︶");
            note = note.replaceAll("\\(", "︵");
            note = note.replaceAll("\\)", "︶");
//          按行组合标题、作者、诗句及对应拼音
            Cursor phone = help.getPoemphonetic(id);
            int pIndex = phone.getColumnIndex("line");
            // Each pass adds two entries. For 4 lines, i runs from 0 to 5 and yields 12 entries,
            // the pairs PoemAdapter expects.
            for (int i = 0; i < lines.getCount() + 2; i++) {

                if (i == 0) {
                    //获取标题
                    phonetic.add(name);
                    phone.moveToPosition(i);
                    phonetic.add(phone.getString(pIndex));
                } else if (i == 1) {
                    //作者
                    phonetic.add("--(" + dynasty + ") " + auth);
                    //作者拼音
                    phone.moveToPosition(i);
                    String tmp = phone.getString(pIndex);
                    tmp += " ";
                    phone.moveToPosition(i + 1);
                    tmp += phone.getString(pIndex) + "\n\t";
                    phonetic.add(tmp);
                } else if (i >= 2) {
                    lines.moveToPosition(i - 2);
                    phonetic.add(lines.getString(lineIndex));
                    phone.moveToPosition(i + 1);
                    phonetic.add(phone.getString(pIndex));
                }

            }

            phone.close();
            info.close();
            lines.close();

            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // false only comes from a negative id, in which case the page closes.
            if (result) {
                //显示
                content.setAdapter(new PoemAdapter(phonetic));
                poemNote.setAdapter(new NoteAdapter(recomend, author, note));
            } else {
                showToast("该诗不存在...");
                finish();
            }
        }

    }

    /**
     * Backs the horizontal panel with three fixed pages: recommended lines, author, and
     * annotation.
     */
    private class NoteAdapter extends BaseAdapter {

        String[] data = new String[3];

        public NoteAdapter(String recom, String auth, String note) {
            // A tab is appended to the recommended text.
            data[0] = recom + "\t";
            data[1] = auth;
            data[2] = note;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextViewVertical ver;
            if (convertView == null) {
                ver = new TextViewVertical(getBaseContext());
            } else {
                ver = (TextViewVertical) convertView;
            }
            // Size, typeface and padding are set for every position because views are recycled
            // between pages and would otherwise keep another page's style.
            if (position == 0) {
                ver.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeBigLarge));
                ver.setTypeface(getTypeface());
                ver.setPadding(0, 55, 0, 0);
            } else if (position == 1) {
                ver.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
                ver.setTypeface(Typeface.DEFAULT);
                ver.setPadding(20, 0, 0, 0);
                ver.requestLayout();
            } else {
                ver.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.poem_anotation_text_size));
                ver.setTypeface(Typeface.DEFAULT);
                ver.setPadding(0, 0, 0, 0);
            }
            // The top drawable is cleared for pages 0 and 1, so a recycled annotation view does
            // not carry its image onto them.
            if (position == 2) {
                ver.setDrawableTop(getResources().getDrawable(R.drawable.note_top));
            } else {
                ver.setDrawableTop(null);
            }
            ver.setTextColor(Color.BLACK);
            ver.setTextVertical(data[position]);
            return ver;
        }


    }

    /**
     * 处理下载，网络
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 means no network; any other value, as sent, means the server did not answer
            // OK.
            if (msg.what == 1) {
                Toast.makeText(PoemDetailActivity.this, "无网络,请检查您的网络情况!",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PoemDetailActivity.this, "网络错误,音频获取失败!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private class NextPageListener implements HorizontalListView.onNextPageRequestedListener {

        @Override
        public void onNextPageRequested(boolean left) {
            // Swiping past the edge of the note panel changes poem: left asks for the next poem,
            // anything else for the previous one.
            if (left) nextPage();
            else prePage();
        }
    }

    /**
     * Package-private so PoemAdapter can read it when colouring phonetic rows.
     */
    boolean phoneticVisible = true;
    /**
     * Set only when a call paused the player, separate from audioPaused, which tracks the user's
     * own pause.
     */
    private boolean paused = false;
    /**
     * Cleared while the phone rings; this blocks both playAudio and the start in onPrepared.
     */
    private boolean shouldPlay = true;
    private boolean audioPaused;

    /**
     * Idle resumes and ringing pauses; the off-hook state is ignored, so an answered call keeps
     * the player paused until the line is idle again.
     */
    public class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    resume();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //有来电
                    pause();
                    break;
                default:
                    break;
            }
        }
    }

    private void resume() {
        // Restarts only a player that a call had paused, then allows playback again.
        if (paused) medPlayer.start();
        paused = false;
        shouldPlay = true;
    }

    private void pause() {
        // Only a playing player is paused and marked, but shouldPlay is cleared in any case, so a
        // download that finishes during the call does not start audio.
        if (!paused && medPlayer != null && medPlayer.isPlaying()) {
            medPlayer.pause();
            paused = true;
        }
        shouldPlay = false;
    }

}
